package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Base of the objects that mark something as local to this Session Manager, by id.
 */
public class LocalObject implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final long id;

    public LocalObject(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
