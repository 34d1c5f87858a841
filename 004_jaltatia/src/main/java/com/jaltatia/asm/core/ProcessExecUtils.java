package com.jaltatia.asm.core;

import com.jaltatia.asm.jni.JniExec;
import com.jaltatia.asm.jni.JniExecException;
import com.jaltatia.asm.jni.JniExecFilePointer;
import com.jaltatia.common.logging.client.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

/**
 * This class is a utility class with functions that can "spawn" processes (i.e., run OS commands) and
 * capture their output.
 */
public class ProcessExecUtils {
    /**
     * Shared by all calls; spawnCapture checks the finer and finest levels once per call and
     * reuses the result.
     */
    private static final Logger log = AsmLogger.getLogger(ProcessExecUtils.class);

    /**
     * Encapsulates the <code>Status</code> of running an OS process (i.e., whether there was a failure).
     */
    public static class Status {
        private Integer waitStatus;
        private String output;
        private Throwable cause;

        /**
         * @param waitStatus the wait status of the process, or null if it is not known
         * @param output the captured output or an error description
         * @param cause the exception that caused a failure, or null
         */
        public Status(Integer waitStatus, String output, Throwable cause) {
            this.waitStatus = waitStatus;
            this.output = output;
            this.cause = cause;
        }

        /**
         * @return the wait status of the corresponding OS process, or null if it is not known.
         */
        public Integer getWaitStatus() {
            return waitStatus;
        }

        /**
         * @param waitStatus the waitStatus to set
         */
        public void setWaitStatus(Integer waitStatus) {
            this.waitStatus = waitStatus;
        }

        /**
         * @return describes possible data returned from successful calls or the reason for errors not returned
         *          through the <em>cause</em>. If no data was returned, this may be the empty string. If
         *          there was some kind of exception not corresponding to the WaitStatus, information about
         *          the exception may be forthcoming from calling <em>getCause()</em>.
         */
        public String getOutput() {
            return output;
        }

        /**
         * @param output the output to set
         */
        public void setOutput(String output) {
            this.output = output;
        }

        /**
         * @return a throwable with extra information about why the call failed.
         */
        public Throwable getCause() {
            return cause;
        }

        /**
         * @param cause the cause to set
         */
        public void setCause(Throwable cause) {
            this.cause = cause;
        }

        @Override
        public String toString() {
            return "Status [waitStatus=" + waitStatus + ", output=" + output + ", cause=" + cause + "]";
        }
    }

    /**
     * Create, exec, and capture output from specified command line.
     *
     * @param args
     *            first element is the program name to spawn and the rest are the arguments to pass to the
     *            spawned process.
     * @param envMap
     *            is the environment to pass to popene; if null, then nothing is done with the environment.
     * @return status information about the command execution, not null
     */
    public static Status spawnCapture(String[] args, Map<String, String> envMap) {
        // Runs args as a child process with its output piped back. Every failure becomes a Status
        // with a null wait status and a cause instead of an exception. A non-zero wait status is
        // still returned as success, with a null cause.
        final String fcn_name = "spawnCapture";
        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();

        JniExec jniExec = new JniExec();
        JniExecFilePointer fp = null;
        Integer waitStatus = null;
        String output = null;

        if (isFiner) {
            log.finer(fcn_name + ": enter, args="
                        + Arrays.toString(args) + ", environ.length=" + (envMap == null ? 0 : envMap.size()));
        }

        // A null map gives a null array here, while an empty map gives an empty array. popene
        // receives whichever one results.
        String[] environ = createEnvironArray(envMap);

        try {
            // If popene fails there is no handle, so pclose is skipped and the method returns at
            // once.
            fp = jniExec.popene(args, environ, "r");
        } catch (JniExecException e) {
            String message = fcn_name + ": popene() for failed for command " + Arrays.toString(args);
            log.error(message, e.getCause());
            return new Status(null, message, e);
        }

        if (isFinest) {
            log.finest(fcn_name + ": pOpene() succeeded");
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            // Reads the child's output through the descriptor behind fp. The wrappers below are
            // closed in the finally block before pclose.
            fis = new FileInputStream(fp.getFD());
            bis = new BufferedInputStream(fis);
            isr = new InputStreamReader(bis);
            br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();

            try {
                // Each line gets a '\n' appended, so a last line without a newline gains one. No
                // output at all gives "".
                do {
                    String line = br.readLine();

                    if (isFinest) {
                        log.finest(fcn_name + ": readLine=" + line);
                    }

                    // Null is end of stream, and only this branch sets output on the success path.
                    if (line == null) {
                        output = sb.toString();

                        break;
                    }

                    sb.append(line);
                    sb.append('\n');
                } while (true);
            } catch (IOException e) {
                String message = fcn_name + ": br.readLine threw IOException";
                log.error(message, e);
                // The finally block still runs after this return, so the streams are closed and
                // pclose is called. A pclose failure there replaces this Status.
                return new Status(null, message, e);
            }
        } finally {
            // Records which close is running, so the log can name the one that threw.
            String closing = null;
            try {
                if (br != null) {
                    closing = "br.close()";
                    br.close();
                }

                if (isr != null) {
                    closing = "isr.close()";
                    isr.close();
                }

                if (bis != null) {
                    closing = "bis.close()";
                    bis.close();
                }

                if (fis != null) {
                    closing = "fis.close()";
                    fis.close();
                }
            } catch (IOException e) {
                log.error(fcn_name + ": " + closing
                        + " failed with IOException: ", e);
            }

            // A failure to close the process overrides any other result.
            try {
                // Runs on every path once popene has succeeded, including after a read failure.
                waitStatus = jniExec.pclose(fp);
            } catch (JniExecException e) {
                String message = fcn_name + ": jniExec.pclose() threw JniExecException";
                log.error(message, e);
                // A return inside finally also discards any unchecked exception thrown in the try
                // block above.
                return new Status(null, message, e);
            }

            if (isFinest) {
                log.finest(fcn_name + ": waitStatus=" + waitStatus);
            }
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, waitStatus=" + waitStatus);
        }

        // Reached only when reading and pclose both succeeded; output is non-null here.
        return new Status(waitStatus, output, null);
    }

    /**
     * Returns an environment array for passing to executed processes. The array will be in an
     * implementation specific order; Therefore, it will be impossible to consistently access an environment
     * element by numeric index.
     *
     * @param envMap
     *            a <code>Map</code> containing variable names (keys) and their values.
     * @return the environment array, or null if envMap is null.
     */
    public static String[] createEnvironArray(Map<String, String> envMap) {
        if (envMap == null) {
            return null;
        }

        // Order follows the map's entrySet iteration.
        String[] environ = new String[envMap.size()];
        int i = 0;

        for (Map.Entry<String, String> entry : envMap.entrySet()) {
            // Builds NAME=value, e.g. "PATH" and "/bin" give "PATH=/bin". A null value becomes the
            // text "null".
            environ[i] = entry.getKey() + '=' + entry.getValue();
            ++i;
        }

        return environ;
    }
}
