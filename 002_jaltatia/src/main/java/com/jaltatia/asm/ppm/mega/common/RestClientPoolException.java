/*
 * Checked exception for failures of the REST client pool, carrying a message, an underlying cause,
 * or both, each passed unchanged to Exception.
 */
package com.jaltatia.asm.ppm.mega.common;

public class RestClientPoolException extends Exception {

    /**
     * Class serial version UID
     */
    private static final long serialVersionUID = 8936252115326641769L;

    public RestClientPoolException(String message) {
        super(message);
    }

    public RestClientPoolException(Throwable cause) {
        super(cause);
    }

    public RestClientPoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
