package com.jaltatia.collaboration.platformlistener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.ProviderException;

/**
 * This class gives access to the platform states through a
 * {@link PlatformFactoryDelegate} implementation that is loaded by name.
 * 
 */
public final class PlatformFactory {

    /**
     * Name of the class implementing delegate
     */
    private static String platformFactoryImplName = "com.jaltatia.collaboration.platformlistener.PlatformFactoryImpl";

    private static PlatformFactoryDelegate delegate = null;

    private static Object lock = new Object();

    private PlatformFactory() {
    }

    /**
     * This method is utilized to get an instance of the implementing class.
     * The implementing class is cached for future use.
     *
     * @return the cached delegate instance
     */
    private static PlatformFactoryDelegate getPlatformFactoryDelegate() {
        // All lookup and construction happen under one lock, so threads racing on the first call
        // create at most one delegate.
        synchronized (lock) {
            // A failed attempt throws ProviderException and leaves delegate null, so the next call
            // retries the whole load.
            if (delegate == null) {
                final Class<?> clazz;
                try {
                    // The implementation is looked up by name at runtime and must be on the
                    // classpath when the first state query runs.
                    clazz = Class.forName(platformFactoryImplName);
                }
                catch (final ClassNotFoundException e) {
                    throw new ProviderException("failed to find delegate class: " + platformFactoryImplName, e);
                }

                final Constructor<?> constructor;
                try {
                    // Only a public no-argument constructor is accepted.
                    constructor = clazz.getConstructor();
                }
                catch (final NoSuchMethodException | SecurityException e) {
                    throw new ProviderException(
                            "failed to find the default constructor of the delegate class: " + platformFactoryImplName,
                            e);
                }

                try {
                    // A ClassCastException here means the class was found and built but does not
                    // implement PlatformFactoryDelegate.
                    delegate = (PlatformFactoryDelegate) constructor.newInstance();
                }
                catch (final InstantiationException | IllegalAccessException | IllegalArgumentException |
                        InvocationTargetException | ClassCastException e) {
                    throw new ProviderException("failed to instanstiate the delegate class: " + platformFactoryImplName, e);
                }
            }
        }
        return delegate;
    }

    /**
     * An app which needs to detect an IEE cluster state should call this API
     * <p>
     *     It obtains the delegate and calls getReliableEventingState on it
     * @return {@linkplain ReliableEventingState} which is state of the IEE Cluster
     */
    public static ReliableEventingState getReliableEventingState() {
        // Only the delegate is cached; each call asks it for the current state again.
        return getPlatformFactoryDelegate().getReliableEventingState();
    }

    /**
     * An app which needs to detect IEE's Datagrid state should call this API
     * <p> It obtains the delegate and calls getDatagridState on it
     * @return {@linkplain DatagridState} which is state of the IEE's Datagrid
     */
    public static DatagridState getDatagridState(){
        return getPlatformFactoryDelegate().getDatagridState();
    }

    /**
     * An app which needs to detect DB state should call this API
     *
     * @return ClusterDbState which indicates the current state of the IEE DB.
     */
    public static ClusterDbState getClusterDbState() {
        return getPlatformFactoryDelegate().getClusterDbState();
    }

}
