package com.jaltatia.asm.datamgr.datadistributionlayer;

/**
 * An interface for entities that implement a callback to pass a queued message for processing.
 *
 * @param <E> Message to be processed
 */
public interface DDLProcessingIntfc<E> {

    /**
     * Callback to consume the message (the argument to this method.)
     *
     * @param msg Message to be processed
     */
    public void execute(E msg);
}
