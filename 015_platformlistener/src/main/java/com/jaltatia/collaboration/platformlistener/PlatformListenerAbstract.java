package com.jaltatia.collaboration.platformlistener;

/**
 * Clients wishing to listen on events from the IEE can
 * extend this class in order to implement only the
 * {@link PlatformListener} methods that they are interested in.
 */
public abstract class PlatformListenerAbstract implements PlatformListener {

    /**
     * Every callback is empty, so a subclass overrides only the events it needs and all others are
     * ignored.
     */
    @Override
    public void dataGridStateChanged(DatagridStateChangeEvent datagridStateChangeEvent) {
    }

    @Override
    public void clusterDbStateChanged(ClusterDbStateChangeEvent clusterDbStateChangeEvent) {
    }

    @Override
    public void reliableEventingStateChanged(ReliableEventingStateChangeEvent reliableEventingStateChangeEvent) {
    }

    @Override
    public void certificateStoreUpdated() {
    }

    @Override
    public void securityConfigurationUpdated(SecurityConfigUpdatedEvent securityConfigUpdatedEvent) {
    }
}
