package com.jaltatia.collaboration.platformlistener;

/**
 * Used to indicate state of the DB in the IEE cluster
 *
 */
public final class ClusterDbStateChangeEvent extends PlatformStateChangeEvent {

    /**
     * Not null-checked; a null state passed to the constructor is returned unchanged by
     * getClusterDbState.
     */
    private final ClusterDbState clusterDbState;

    /**
     * @param clusterDbState the state of the DB in the IEE cluster
     * @param info more information on the state
     * @param updateTime when the event was sent. Used to identify which event is the latest if multiple callbacks
     *                   are invoked at the same time.
     */
    public ClusterDbStateChangeEvent(ClusterDbState clusterDbState, String info, long updateTime) {
        // The base class keeps info and updateTime.
        super(info, updateTime);
        this.clusterDbState = clusterDbState;
    }

    /**
     * Gets the state of the Cluster Db
     * @return clusterDbState a ClusterDbState enum representing the state of the cluster DB.
     */
    public ClusterDbState getClusterDbState() {
        return clusterDbState;
    }


}
