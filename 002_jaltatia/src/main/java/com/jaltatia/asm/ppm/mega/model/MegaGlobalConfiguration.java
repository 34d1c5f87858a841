package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * A global configuration entry (CCS resource "megaGlobalConfiguration"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class MegaGlobalConfiguration extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = -792723338049442008L;
}
