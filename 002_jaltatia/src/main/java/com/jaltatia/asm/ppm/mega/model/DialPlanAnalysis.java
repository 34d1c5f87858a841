package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A dial plan analysis entry (CCS resource "dialPlanAnalysis"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DialPlanAnalysis implements Serializable {

    private static final long serialVersionUID = 8390539026135319669L;
}
