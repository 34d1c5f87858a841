package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An office location (CCS resource "megaOfficeLocation"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MegaOfficeLocation implements Serializable {

    private static final long serialVersionUID = -2219724388333390735L;
}
