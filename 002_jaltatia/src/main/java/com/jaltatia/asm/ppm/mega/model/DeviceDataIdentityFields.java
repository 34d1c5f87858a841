package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * Identity fields of a station's terminal (write-only CCS resource "deviceDataIdentityFields"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class DeviceDataIdentityFields extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = -868196408185819179L;
}
