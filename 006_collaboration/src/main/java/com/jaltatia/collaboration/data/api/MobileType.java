package com.jaltatia.collaboration.data.api;

/**
 * This class represents the mobile types supported. 
 */
public enum MobileType
{

    /** The ec500. */
    EC500, 
    /** The mobile. */
    MOBILE
}
