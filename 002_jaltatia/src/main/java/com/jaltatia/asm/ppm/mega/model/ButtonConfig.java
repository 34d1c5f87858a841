package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * A button of a station (write-only CCS resource "buttonConfig"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class ButtonConfig extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = -8742514861359412280L;
}
