package com.jaltatia.asm.ppm.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Device data of a station's terminal by MAC address (write-only CCS resource "DeviceDataByMacAddress"). No field of it is read by
 * the project; JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceDataByMacAddress implements Serializable {

    private static final long serialVersionUID = -445363681616962640L;
}
