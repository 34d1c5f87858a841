package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * VLAN parameters of mega locations and devices. The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class VlanParameters extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = -2039119943687723724L;
}
