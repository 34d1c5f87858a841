package com.jaltatia.ustore.client;

/**
 *  listener for ustore changes
 */
public interface UStoreChangeEventListener {
    
    /**
     * Data changed List.
     */
    public enum ChangeEventType {
        /**
         * A listener receives exactly one of these per processChangeEvent call.
         */
        INSERT,
        UPDATE,
        DELETE
    }
    
    /**
     * Callback method to receive change event
     *
     *
     * @param keyspace - keyspace
     * @param table - table
     * @param key - key
     * @param eventType - operation
     */
    public void processChangeEvent(String keyspace, String table,  String key, ChangeEventType eventType);
}
