/*
 * Carries one Type value, set only by the constructor, for PPMAgent.ppmNotify to receive.
 */
package com.jaltatia.asm.ppm;

/**
 * PPM Agent Notification object.
 */
public class PPMNotification {
    private PPMNotification.Type type;
    
    public static enum Type {
        CASSANDRA_RUNNING
    }

    public PPMNotification(PPMNotification.Type type) {
        // Null is stored without a check.
        this.type = type;
    }

    public PPMNotification.Type getType() {
        return type;
    }
    

}
