package com.jaltatia.collaboration.platformlistener;

/**
 * Used to indicate state of the IEE's Datagrid
 *
 */
public final class DatagridStateChangeEvent extends PlatformStateChangeEvent {

    /**
     * Not null-checked; a null state passed to the constructor is returned unchanged by
     * getDatagridState.
     */
    private final DatagridState datagridState;

    /**
     * @param datagridState the state of the Datagrid
     * @param info more information on the state
     * @param updateTime when the event was sent. Used to identify which event is the latest if multiple callbacks are
     * invoked at the same time.
     */
    public DatagridStateChangeEvent(DatagridState datagridState, String info, long updateTime) {
        // The base class keeps info and updateTime.
        super(info, updateTime);
        this.datagridState = datagridState;
    }

    /**
     * Gets the state of the datagrid
     * @return datagridState a DatagridState enum representing the state of the datagrid.
     */
    public DatagridState getDatagridState() {
        return datagridState;
    }


}
