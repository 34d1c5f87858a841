package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A global configuration entry (CCS resource "megaGlobalConfiguration"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MegaGlobalConfiguration implements Serializable {

    private static final long serialVersionUID = -792723338049442008L;
}
