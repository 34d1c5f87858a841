/*
 * Checked exception that holds only the message passed to its constructor.
 */
package com.jaltatia.zephyr.platform.dao.common.exception;

public class NoChannelFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoChannelFoundException(String msg) {
        super(msg);
    }
}
