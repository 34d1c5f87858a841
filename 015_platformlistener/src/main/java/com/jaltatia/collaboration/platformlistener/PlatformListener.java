package com.jaltatia.collaboration.platformlistener;

/**
 * This interface defines all the callback methods
 * an implementing class <b>can</b> implement.
 * If an app only cares about certain methods,
 * extending the abstract class
 * {@link PlatformListenerAbstract} is recommended
 */
public interface PlatformListener {

    /**
     * This method is invoked when the state of the datagrid changes in the IEE instance that this client
     * is deployed with
     *
     * @param datagridStateChangeEvent {@link DatagridStateChangeEvent}
     */
    public void dataGridStateChanged(DatagridStateChangeEvent datagridStateChangeEvent);

    /**
     * This method is invoked when the state of the clustered DB changes. Once the state has changed to UP,
     * the subscribers are free to issue DB calls where necessary.
     * <p> When the DB state has changed to DOWN, any pending DB tasks should be failed, and the app should start procedure
     * for clearing/redirecting dialogs.
     *
     * @param clusterDbStateChangeEvent {@link ClusterDbStateChangeEvent}
     */
    public void clusterDbStateChanged(ClusterDbStateChangeEvent clusterDbStateChangeEvent);

    /**
     * This method is invoked when the state of the IEE Cluster changes.
     *
     * @param reliableEventingStateChangeEvent {@link ReliableEventingStateChangeEvent}
     */
    public void reliableEventingStateChanged(ReliableEventingStateChangeEvent reliableEventingStateChangeEvent);

    /**
     * This method is invoked when the certificate stores are updated. When this method is invoked any post-tasks
     * following certificate updates can be performed.
     */
    public void certificateStoreUpdated();

    /**
     *  This method is invoked when the security configuration has been updated. When this method is invoked any post-tasks
     *  following security configuration updates can be performed.
     */
    public void securityConfigurationUpdated(SecurityConfigUpdatedEvent securityConfigUpdatedEvent);
}
