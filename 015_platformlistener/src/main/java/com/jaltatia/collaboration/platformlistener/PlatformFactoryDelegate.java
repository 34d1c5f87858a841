package com.jaltatia.collaboration.platformlistener;

/**
 * Classes who wish to act as the delegate for platform listener classes must implement this
 * interface.
 */
public interface PlatformFactoryDelegate {

    /**
     * This method is called to get the ReliableEventingState from a delegate
     */
    ReliableEventingState getReliableEventingState();

    /**
     * This method is called to get the DatagridState from a delegate
     */
    DatagridState getDatagridState();

    /**
     * This method is called to get the ClusterDbState from a delegate
     */
    ClusterDbState getClusterDbState();
}
