package com.jaltatia.asm.datamgr.objectapi.ppm;

/**
 * This class defines constant values used by the PPMObjectAPI class.
 * 
 */
public class PPMObjectAPIConstants {

    /**
     * Time unit is millisecond
     */
    public static final long DB_QUERY_TIMEOUT = 30 * 1000;

    /**
     * Ten thousand rows. This is an int, unlike the long millisecond timeout above.
     */
    public static final int DB_QUERY_FETCHSIZE = 10000;
}
