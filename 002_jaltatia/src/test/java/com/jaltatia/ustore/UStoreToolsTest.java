/*
 * Runs UStoreRepairRequestFile and UStoreAgentStatus as separate JVMs on the test classpath and
 * checks their exit codes and printed lines. run points each tool at its file through an
 * environment variable. Each run is a new process, so the only state carried between commands is
 * that file. The repair-request test adds two entries, lists them, clears them, and checks that a
 * missing argument or unknown command exits with 1. The agent-status test sets, queries and clears
 * a marker and checks the RC= line printed each time.
 */
package com.jaltatia.ustore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line tools, each run as its own JVM with the file named by its environment variable. */
class UStoreToolsTest {

    /**
     * A new directory per test, so files never carry over between tests.
     */
    @TempDir
    Path dir;

    /** Runs the main with the variable set; returns exit code and stdout lines. */
    private static List<String> run(String envVar, Path file, Class<?> main, String... args) throws Exception {
        // The child uses the same java binary and classpath as the test JVM, so the tool classes
        // resolve as they do here.
        List<String> cmd = new java.util.ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        // stderr is dropped so only stdout lines are returned; the environment is inherited from
        // the test process with the one variable added.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put(envVar, file.toString());
        Process p = pb.start();
        // stdout is read to the end before waitFor so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Split on any line break, with the exit code inserted at index 0. For get the result is
        // e.g. ["0", "global_user_dc:contact", "loadbalancer"].
        List<String> lines = new java.util.ArrayList<>(Arrays.asList(out.split("\\R")));
        lines.add(0, String.valueOf(p.waitFor()));
        return lines;
    }

    @Test
    void repairRequestFileAddGetClear() throws Exception {
        Path file = dir.resolve("repair.req");
        String var = "CASSANDRA_REPAIRREQUEST_FILE";
        assertEquals("0", run(var, file, UStoreRepairRequestFile.class, "add", "global_user_dc:contact").get(0));
        assertEquals("0", run(var, file, UStoreRepairRequestFile.class, "add", "loadbalancer").get(0));
        List<String> get = run(var, file, UStoreRepairRequestFile.class, "get");
        assertTrue(get.containsAll(Arrays.asList("0", "global_user_dc:contact", "loadbalancer")), get.toString());
        assertEquals("0", run(var, file, UStoreRepairRequestFile.class, "clear").get(0));
        // Either outcome of clear is accepted: the file removed, or left with no lines.
        assertTrue(!Files.exists(file) || Files.readAllLines(file).isEmpty());
        assertEquals("1", run(var, file, UStoreRepairRequestFile.class, "add").get(0)); // missing argument
        assertEquals("1", run(var, file, UStoreRepairRequestFile.class, "list").get(0)); // unknown command
    }

    @Test
    void agentStatusSetQueryClear() throws Exception {
        Path file = dir.resolve("init.complete");
        String var = "USTORE_INITCOMPLETE_FILE";
        // Query before any set must report false; the following calls check set, query and clear
        // in that order.
        assertTrue(run(var, file, UStoreAgentStatus.class, "i").contains("RC=false"));
        assertTrue(run(var, file, UStoreAgentStatus.class, "s").contains("RC=true"));
        assertTrue(run(var, file, UStoreAgentStatus.class, "i").contains("RC=true"));
        assertTrue(run(var, file, UStoreAgentStatus.class, "c").contains("RC=true"));
        assertTrue(run(var, file, UStoreAgentStatus.class, "i").contains("RC=false"));
    }
}
