/*
 * Immutable, serializable id and name of one application system type.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * An application system type of an RTS host.
 */
public class RtsApplicationSystemType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is boxed, so it may be null. With no equals or hashCode, objects compare by identity.
     */
    private final Long id;
    private final String name;

    public RtsApplicationSystemType(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "RtsApplicationSystemType [" + "id=" + id + ", " + "name=" + name + "]";
    }
}
