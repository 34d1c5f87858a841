package com.jaltatia.asm.datamgr.objectapi;

/**
 * Represents a local user
 */
public class LocalUser extends LocalObject {

    /**
     * The primary key is passed unchanged to LocalObject; this class adds no fields.
     */
    public LocalUser(final long pk) {
        super(pk);
    }

}
