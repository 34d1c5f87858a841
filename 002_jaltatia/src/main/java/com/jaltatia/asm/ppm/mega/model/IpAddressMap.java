package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * An IP address map entry of a mega location. The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class IpAddressMap extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = -5400666402170143951L;
}
