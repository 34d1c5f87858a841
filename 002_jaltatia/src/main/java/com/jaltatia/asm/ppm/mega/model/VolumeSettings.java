package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * Volume settings of a terminal (write-only CCS resource "volumeSettings"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class VolumeSettings extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = 5377197318101497525L;
}
