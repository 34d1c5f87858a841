package com.jaltatia.asm.ppm.mega.model;

import java.io.Serializable;

/**
 * Device data of a station's terminal by MAC address (write-only CCS resource "DeviceDataByMacAddress"). The project reads none of its
 * members; its JSON properties are kept as they come.
 */
public class DeviceDataByMacAddress extends JsonPropertiesModel implements Serializable {

    private static final long serialVersionUID = -445363681616962640L;
}
