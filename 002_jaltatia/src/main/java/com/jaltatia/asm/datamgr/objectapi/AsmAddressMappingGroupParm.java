/*
 * Immutable, serializable holder of an address-mapping group's id and name.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * An address-mapping group: id and name.
 */
public class AsmAddressMappingGroupParm implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is boxed, so it may be null, in which case toString prints "id=null".
     */
    private final Long id;
    private final String name;

    public AsmAddressMappingGroupParm(Long id, String name) {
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
        // There is no equals or hashCode, so equal groups stay distinct in sets.
        return "AsmAddressMappingGroupParm [" + "id=" + id + ", " + "name=" + name + "]";
    }
}
