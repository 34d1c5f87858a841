package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * VLAN parameters of mega locations and devices. No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VlanParameters implements Serializable {

    private static final long serialVersionUID = -2039119943687723724L;
}
