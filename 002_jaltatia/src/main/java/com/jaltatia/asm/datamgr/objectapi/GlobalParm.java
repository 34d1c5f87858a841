/*
 * Immutable pairing of a parameter name with a value of any type.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A named parameter value (global or local settings row).
 */
public class GlobalParm implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String param;
    /**
     * The value is typed Object, so readers cast it to the type they expect. toString prints it
     * through its own toString, or "null".
     */
    private final Object value;

    public GlobalParm(String param, Object value) {
        this.param = param;
        this.value = value;
    }

    public String getParam() {
        return param;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "GlobalParm [" + "param=" + param + ", " + "value=" + value + "]";
    }
}
