package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A terminal group (CCS resource "megaTerminalGroup"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MegaTerminalGroup implements Serializable {

    private static final long serialVersionUID = 545198181100374566L;
}
