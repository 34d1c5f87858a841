package com.jaltatia.asm.core;

/**
 * This class is used to process the int status returned by the Posix wait (3) function.
 */
public class WaitStatus {
    // Core dump flag bit of a wait status.
    private static final int __WCOREFLAG = 0200;

    /**
     * @param status
     * @return <code>true</code> if the termination signal bits are zero (an orderly exit).
     */
    public static boolean WIFEXITED(final int status) {
        // Example: 0x0100 has zero signal bits, so it counts as exited, with exit code 1.
        return (WTERMSIG(status) == 0);
    }

    /**
     * @param status
     * @return <code>true</code> if the termination signal bits are non-zero and not 0x7f.
     */
    public static boolean WIFSIGNALED(final int status) {
        // A stopped status has 0x7f in these bits, so it is excluded here.
        return ((status & 0x7f) != 0) && ((status & 0x7f) != 0x7f);
    }

    /**
     * @param status
     * @return <code>true</code> if the low byte of the status is 0x7f (the process was stopped).
     */
    public static boolean WIFSTOPPED(final int status) {
        return ((status & 0xff) == 0x7f);
    }

    /**
     * @param status
     * @return the exit code, bits 15 to 8 of the status.
     */
    public static int WEXITSTATUS(final int status) {
        // Example: 0x0200 gives exit code 2.
        return ((status & 0xff00) >> 8);
    }

    /**
     * @param status
     * @return the termination signal, bits 6 to 0 of the status.
     */
    public static int WTERMSIG(final int status) {
        return (status & 0x7f);
    }
    
    /**
     * @param status
     * @return the stop signal, which is held in the same bits as the exit code.
     */
    public static int WSTOPSIG(final int status) {
        return WEXITSTATUS(status);
    }

    /**
     * @param status
     * @return <code>true</code> if the process dumped core.
     */
    public static boolean WCOREDUMP(final int status) {
        // The flag is an octal literal: 0200 is 0x80, bit 7.
        return ((status & __WCOREFLAG) != 0);
    }

    /**
     * Checks exited, then signaled, then stopped, in that order; the first match wins.
     */
    public static String asString(int status) {
        StringBuilder sb = new StringBuilder();
        
        if (WIFEXITED(status)) {
            sb.append("exited with exit code=");
            sb.append(WEXITSTATUS(status));
        } else if (WIFSIGNALED(status)) {
            sb.append("signaled with signal number=");
            sb.append(WTERMSIG(status));

            if (WCOREDUMP(status)) {
                sb.append(", core file dumped");
            }
        } else if (WIFSTOPPED(status)) {
            sb.append("stopped with signal number=");
            sb.append(WSTOPSIG(status));
        } else {
            sb.append("unknown status=0x");
            // Hex without padding, e.g. "unknown status=0x7f".
            sb.append(Integer.toString(status, 16));
        }
        
        return sb.toString();
    }
}
