/*
 * Fixed set of CCS request kinds, six GET_ constants then three SET_ constants, with no fields or
 * behaviour of their own.
 */
package com.jaltatia.asm.ppm.mega.model;

/**
 * Enums for CCS requests
 */
public enum CCSRequestVariants {
    GET_STATION,
    GET_DIAL_PLAN,
    GET_LOCATIONS,
    GET_DEVICE_DATA,
    GET_DEVICE_IDENTITY_DATA,
    GET_VOLUME_SETTINGS,
    SET_DEVICE_DATA,
    SET_DEVICE_IDENTITY,
    SET_DEVICE_CONFIG,
}
