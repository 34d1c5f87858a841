/*
 * Immutable, serializable id and name of an origination digit pattern set.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A named set of origination digit patterns.
 */
public class OriginationDigitPatternSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is primitive and never null. Without equals or hashCode, two sets with the same id
     * are separate objects.
     */
    private final long id;
    private final String name;

    public OriginationDigitPatternSet(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "OriginationDigitPatternSet [" + "id=" + id + ", " + "name=" + name + "]";
    }
}
