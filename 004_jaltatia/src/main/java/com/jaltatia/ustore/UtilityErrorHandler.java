/*
 * Writes ustore utility errors to standard error. The one-argument error delegates to the
 * two-argument form, and a null message or null exception just skips its part, so error(null,
 * null) prints nothing.
 */
package com.jaltatia.ustore;

/**
 * Error handler that writes ustore utility errors to standard error.
 */
public class UtilityErrorHandler implements AsmDBMgr.ErrorHandler {

    @Override
    public void error(String msg) {
        this.error(msg, null);
    }

    @Override
    public void error(String msg, Exception e) {
        if (msg != null) {
            System.err.print(msg);
            System.err.print('\n');
        }

        if (e != null) {
            System.err.append("Received Exception:").append(e.toString())
                    .append(" : ");
            e.printStackTrace(System.err);
            System.err.print('\n');
        }
    }
}
