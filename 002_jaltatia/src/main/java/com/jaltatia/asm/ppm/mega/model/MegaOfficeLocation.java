package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * An office location (CCS resource "megaOfficeLocation"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class MegaOfficeLocation extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = -2219724388333390735L;
}
