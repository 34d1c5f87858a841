package com.jaltatia.watchd.jft;

/**
 * The constants class
 * 
 */
public class WdConstants {

    /** The alternative to passing the appName to the constructor. */
    static final String WD_APPNAME = "WD_APPNAME";
    
    /** The opcode for sending a heartbeat to the server */
    static final int WD_HBEAT_SVR = 20;
}
