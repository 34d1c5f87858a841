package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * A terminal group (CCS resource "megaTerminalGroup"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class MegaTerminalGroup extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = 545198181100374566L;
}
