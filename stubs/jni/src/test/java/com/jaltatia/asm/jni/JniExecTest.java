/*
 * Checks commands, memory locking and OS figures through the jni classes; an exit code comes back
 * as a wait status of code times 256, so exit 3 gives 768.
 */
package com.jaltatia.asm.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.core.ProcessExecUtils;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** OS commands, memory lock and OS figures through libJniExec.so (stubs/jni). */
class JniExecTest {

    @Test
    void commandOutputIsCapturedThroughPopene() {
        ProcessExecUtils.Status st = ProcessExecUtils.spawnCapture(
                new String[] {"/bin/sh", "-c", "echo $GREETING; exit 3"}, Map.of("GREETING", "hello"));
        assertEquals("hello\n", st.getOutput());
        assertEquals(3 << 8, st.getWaitStatus().intValue());
    }

    @Test
    void execReturnsWaitStatusAndPipeFeedsStdin() throws Exception {
        JniExec je = new JniExec();
        assertEquals(0, je.exec(new String[] {"/bin/true"}));
        assertEquals(127 << 8, je.exec(new String[] {"/no/such/program"}));
        JniExecFilePointer fp = je.popen(new String[] {"/bin/sh", "-c", "read l; test \"$l\" = ok"}, "w");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(fp.getFD())) {
            out.write("ok\n".getBytes());
        }
        assertEquals(0, je.pclose(fp));
        assertThrows(JniExecException.class, () -> je.popen(new String[] {"/bin/true"}, "x"));
    }

    @Test
    void memoryLockAndOsFigures() throws Exception {
        MLockAll ml = new MLockAll();
        ml.mlocksegment(4096);
        assertThrows(MLockAllException.class, () -> ml.mlockall(0));
        assertNotEquals(MLockAll.MCL_CURRENT, MLockAll.MCL_FUTURE);

        OperatingSystemMXBean os = new OperatingSystemMXBean();
        assertTrue(os.getAvailableProcessors() > 0);
        long total = os.getTotalPhysicalMemorySize();
        assertTrue(total > 0 && os.getFreePhysicalMemorySize() <= total);
        assertNotNull(os.getLoads());
        assertTrue(os.getUptime() > 0 && os.getNumProcesses() > 0);
    }
}
