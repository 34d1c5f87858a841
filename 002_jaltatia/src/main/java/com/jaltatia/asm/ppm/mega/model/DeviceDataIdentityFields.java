package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Identity fields of a station's terminal (write-only CCS resource "deviceDataIdentityFields"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceDataIdentityFields implements Serializable {

    private static final long serialVersionUID = -868196408185819179L;
}
