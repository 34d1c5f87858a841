package com.jaltatia.collaboration.platformlistener;

/**
 * Used to indicate state of the IEE's Datagrid
 */
public enum DatagridState {
    /**
     * The Datagrid is up and running.
     */
    UP,
    /**
     * The Datagrid is down (not running).
     */
    DOWN
}
