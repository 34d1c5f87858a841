/*
 * Runs a fixed setup script under sudo with the -a flag as a Runnable task, logging failures
 * instead of throwing them. Output and errors share one stream, which is drained to its end before
 * the exit code is read, so a nonzero code, an I/O failure or an interruption is only logged.
 */
package com.jaltatia.zephyr.platform.dm.utilities;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.InputStream;

public class RunHttpCorsFile implements Runnable {
    private static final Logger log = AsmLogger.getLogger(RunHttpCorsFile.class);
    @Override
    public void run() {
        String[] command = new String[]{"sudo","/opt/Jaltatia/aura/bin/setupService.sh","-a"};
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing stdin gives the script end-of-input if it tries to read.
            process.getOutputStream().close();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[1024];
                while (in.read(buffer) != -1) {
                    // consume script output so the process does not block
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log.error("Script to add HTTP CORS entry exited with code " + exitCode);
            }
        }catch (IOException e) {
            log.error("Exception while  trying to execute the script to add HTTP CORS entry."+e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the thrown InterruptedException so callers
            // can still see it.
            Thread.currentThread().interrupt();
            log.error("Interrupted while waiting for the script to add HTTP CORS entry."+e.getMessage());
        }

    }
}
