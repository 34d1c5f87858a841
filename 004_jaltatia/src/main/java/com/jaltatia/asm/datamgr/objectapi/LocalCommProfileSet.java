package com.jaltatia.asm.datamgr.objectapi;

/**
 * Represents information for a local communication profile set
 */
public class LocalCommProfileSet extends LocalObject {

    /**
     * The primary key is passed unchanged to LocalObject; this class adds no fields.
     */
    public LocalCommProfileSet(final long pk) {
        super(pk);
    }

   }
