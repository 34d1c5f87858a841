package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * A dial plan analysis entry (CCS resource "dialPlanAnalysis"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class DialPlanAnalysis extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = 8390539026135319669L;
}
