package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * A one-touch dial of a station (write-only CCS resource "oneTouchDial"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class OneTouchDial extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = -8738681121152269347L;
}
