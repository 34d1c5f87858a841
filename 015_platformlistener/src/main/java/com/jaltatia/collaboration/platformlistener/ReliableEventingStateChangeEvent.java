package com.jaltatia.collaboration.platformlistener;

/**
 * Used to indicate state of the IEE Cluster
 *
 */
public final class ReliableEventingStateChangeEvent extends PlatformStateChangeEvent {

    /**
     * Not null-checked; a null state passed to the constructor is returned unchanged by
     * getReliableEventingState.
     */
    private final ReliableEventingState reliableEventingState;

    /**
     * @param reliableEventingState the state of the IEE cluster
     * @param info more information on the state
     * @param updateTime when the event was sent. Used to identify which event is the latest if multiple callbacks
     *                   are invoked at the same time.
     */
    public ReliableEventingStateChangeEvent(ReliableEventingState reliableEventingState, String info, long updateTime) {
        // The base class keeps info and updateTime, which it returns as a Date.
        super(info, updateTime);
        this.reliableEventingState = reliableEventingState;
    }

    /**
     * Gets the state of the IEE Cluster
     * @return reliableEventingState a ReliableEventingState enum representing the state of the IEE cluster.
     */
    public ReliableEventingState getReliableEventingState() {
        return reliableEventingState;
    }


}
