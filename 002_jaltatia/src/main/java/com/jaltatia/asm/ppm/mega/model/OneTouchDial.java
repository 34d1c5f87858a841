package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A one-touch dial of a station (write-only CCS resource "oneTouchDial"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class OneTouchDial implements Serializable {

    private static final long serialVersionUID = -8738681121152269347L;
}
