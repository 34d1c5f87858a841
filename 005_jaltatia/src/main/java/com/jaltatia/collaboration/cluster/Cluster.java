package com.jaltatia.collaboration.cluster;

import java.security.ProviderException;
import java.util.List;

/**
 * This class is used to get details of all nodes available in the cluster to which the application is being deployed
 * via the Service Platform.
 *
 */
public final class Cluster
{
    /**
     * Volatile so a thread that sees a non-null value also sees the fully built delegate.
     */
    private static volatile ClusterDelegate clusterDelegate;
    private static String clusterDelegateImpl = "com.jaltatia.collaboration.cluster.ClusterDelegateImpl";

    /**
     * Private constructor
     */
    private Cluster() {

    }

    /*
     * Get an instance of ClusterDelegate.
     */
    private static ClusterDelegate getClusterDelegate()
    {
        // Created on first use. If loading or creation fails the field stays null, so the next
        // call tries again.
        if (clusterDelegate == null)
        {
            synchronized (Cluster.class)
            {
                if (clusterDelegate != null)
                {
                    return clusterDelegate;
                }
                Class<?> clazz;
                try
                {
                    // Loaded by name, so this class has no compile-time link to the
                    // implementation.
                    clazz = Class.forName(clusterDelegateImpl);
                }
                catch (Exception e)
                {
                    // Wrapped in the unchecked ProviderException, so callers of getNodeStatus get
                    // this rather than NodeStatusException.
                    throw new ProviderException("Failed to find delegate class for Cluster ", e);
                }
                try
                {
                    clusterDelegate = (ClusterDelegate) clazz.newInstance();
                }
                catch (Exception e)
                {
                    throw new ProviderException("Failed to create delegate class for Cluster ", e);
                }
            }
        }
        return clusterDelegate;
    }

    /**
     * This method is used to get information about the nodes present in the Cluster.
     * For each node the status of the node and the IPv4 or IPv6 address of the node
     * will be provided.
     *
     * @return List of status of each node in the cluster.
     * @throws NodeStatusException
     */
    public static List<NodeStatus> getNodeStatus() throws NodeStatusException
    {
        return getClusterDelegate().getNodeStatus();
    }

}
