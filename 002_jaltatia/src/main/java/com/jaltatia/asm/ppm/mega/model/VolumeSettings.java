package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Volume settings of a terminal (write-only CCS resource "volumeSettings"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VolumeSettings implements Serializable {

    private static final long serialVersionUID = 5377197318101497525L;
}
