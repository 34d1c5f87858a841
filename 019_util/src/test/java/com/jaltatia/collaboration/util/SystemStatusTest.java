/*
 * Exercises SystemStatus's two static inputs: an install.properties file it reads on demand, and a
 * status pipe whose '|'-separated lines a background listener applies. Each test writes its input
 * under a fresh JUnit temp directory, points SystemStatus at it through static setters, then polls
 * a getter until the listener has caught up.
 */
package com.jaltatia.collaboration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemStatusTest {
    @TempDir
    Path dir;

    @Test
    void readsInstallPropertiesAndStatusPipe() throws Exception {
        // Only the Release key is written; the expected SDK version is not in the file, so it
        // comes from SystemStatus itself.
        Path props = Files.writeString(dir.resolve("install.properties"), "Release=8.1.2\n");
        SystemStatus.setINSTALLPROPS(props.toString());
        SystemStatus.reReadInstallProperties();
        assertEquals("8.1.2", SystemStatus.getPlatformVersion());
        assertEquals("3.0", SystemStatus.getSdkVersionOnPlatform());

        // A good line, then a malformed one: fields before the bad number take their new values.
        Path pipe = Files.writeString(dir.resolve("sol_pipe"),
                "42|true|false|55|70|All good|10|20|30|40|50\n7|false|true|oops|1|x\n");
        // The listener reads asynchronously, so the test waits for the second line's cpu value 7.
        // Values after that line's unparsable "oops", such as memory 55 and status "All good",
        // remain as the first line set them.
        SystemStatus.setPipe(pipe.toString());
        long end = System.currentTimeMillis() + 15000;
        while (SystemStatus.getCpuOccupancy() != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(7, SystemStatus.getCpuOccupancy());
        assertTrue(SystemStatus.isInDenyNewService());
        assertEquals(55, SystemStatus.getMemoryUtilization());
        assertEquals(70, SystemStatus.getMaxDiskUtilization());
        assertEquals(30, SystemStatus.getDiskUtilization(SystemStatus.DiskVolume.DATA));
        assertEquals("All good", SystemStatus.getStatusMessage());
    }

    @Test
    void shortLineDoesNotStopTheListener() throws Exception {
        // A line with only two fields must still update the cpu value and keep the listener
        // reading, which the later rewrite of the same file checks.
        Path pipe = Files.writeString(dir.resolve("short_pipe"), "5|true\n");
        SystemStatus.setPipe(pipe.toString());
        waitForCpu(5);
        Files.writeString(pipe, "6|false|false|1|2|back\n");
        waitForCpu(6);
        assertEquals(6, SystemStatus.getCpuOccupancy());
        assertEquals("back", SystemStatus.getStatusMessage());
    }

    /**
     * Returns when the value appears or after 15 seconds, without failing either way, so the
     * assertions that follow must report a listener that never caught up.
     */
    private static void waitForCpu(int cpu) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (SystemStatus.getCpuOccupancy() != cpu && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }
}
