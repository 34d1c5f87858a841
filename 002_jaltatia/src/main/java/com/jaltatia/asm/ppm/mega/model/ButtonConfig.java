package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A button of a station (write-only CCS resource "buttonConfig"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ButtonConfig implements Serializable {

    private static final long serialVersionUID = -8742514861359412280L;
}
