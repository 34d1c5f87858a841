package com.jaltatia.collaboration.dal.factory;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.businessdata.api.ClusterData;
import com.jaltatia.collaboration.businessdata.api.ServiceData;
import com.jaltatia.collaboration.businessdata.api.ServiceLicenseData;
import com.jaltatia.collaboration.businessdata.api.SystemGlobalData;
import com.jaltatia.collaboration.data.api.UserData;
import com.jaltatia.collaboration.data.api.impl.UserDataImpl;
import com.jaltatia.zephyr.platform.dal.api.ClusterDataImpl;
import com.jaltatia.zephyr.platform.dal.api.EnterpriseDataImpl;
import com.jaltatia.zephyr.platform.dal.api.ServiceDataImpl;
import com.jaltatia.zephyr.platform.dal.api.ServiceLicenseDataImpl;

/**
 * Convenience factory to allow service to obtain {@link ServiceData}
 * and {@link ClusterData} instances.
 */
public final class CollaborationDataFactory {

    private CollaborationDataFactory() {
        // private constructor prevents instantiation of this class.
    }

    /**
     * Registers the given data manager with the DMFactory instance.
     *
     * @param dataManager the data manager to register
     */
    public static void register(Object dataManager) {
        // This class keeps no state of its own. The registration goes to the DMFactory instance
        // returned by getInstance().
        DMFactory.getInstance().register(dataManager);
    }

    /**
     * Retrieve the service data instance for a given service.
     *
     * @param serviceName the service name
     * @param serviceVersion the service version
     * @return The {@link ServiceData} instance for the service.
     */
    public static ServiceData getServiceData(final String serviceName, final String serviceVersion) {
        // Every call builds a new ServiceDataImpl from the unchecked name and version. Nothing
        // here is cached or shared between calls.
        return new ServiceDataImpl(serviceName, serviceVersion);
    }

    /**
     * Retrieve a {@link ClusterData} instance.
     *
     * @return a new {@link ClusterData} instance.
     */
    public static ClusterData getClusterData() {
        return new ClusterDataImpl();
    }

    /**
     * Retrieve the system-wide representation of {@link SystemGlobalData}.
     *
     * @return the system-wide representation of {@link SystemGlobalData}.
     */
    public static SystemGlobalData getSystemGlobalData() {
        // SystemGlobalData is backed by EnterpriseDataImpl. A new object is built on every call,
        // so callers should not count on getting the same instance back.
        return new EnterpriseDataImpl();
    }

    /**
     * Retrieve the system-wide representation of {@link com.jaltatia.collaboration.data.api.UserData}.
     *
     * @return the system-wide representation of {@link com.jaltatia.collaboration.data.api.UserData}.
     */
    public static UserData getUserData() {
        return new UserDataImpl();
    }

    /**
     * Retrieve the representation of {@link ServiceLicenseData} for a
     * given service.
     * @param serviceName the service-name for which to obtain the service-license-data instance.
     * @return the representation of {@link ServiceLicenseData}.
     */
    public static ServiceLicenseData getServiceLicenseData(final String serviceName) {
        return new ServiceLicenseDataImpl(serviceName);
    }

    /**
     * Same as the single-argument form, but the service version is passed through as well. Neither
     * argument is checked here, so null or empty values reach ServiceLicenseDataImpl as given.
     */
    public static ServiceLicenseData getServiceLicenseData(final String serviceName, final String serviceVersion) {
        return new ServiceLicenseDataImpl(serviceName, serviceVersion);
    }
}
