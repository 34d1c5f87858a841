/*
 * Checked exception that carries only a caller-supplied message and adds no other state.
 */
package com.jaltatia.zephyr.platform.dao.common.exception;

public class MultipleEntryException extends Exception {
    private static final long serialVersionUID = 1277186168108603302L;

    public MultipleEntryException(String msg) {
        super(msg);
    }
}
