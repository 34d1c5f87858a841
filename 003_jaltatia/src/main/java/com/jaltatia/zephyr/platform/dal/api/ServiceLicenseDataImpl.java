/*
 * Reads license token and license mode data for services from ZephyrDM, fetched through DMFactory
 * on every call. The name and version fixed by the constructor feed the no-argument hasValidToken
 * and getLicenseMode. The overloads that take a name and version use their parameters, which
 * shadow those fields, and never touch the stored values. Each result is passed through from the
 * data manager unchanged, and a warning is logged when a single token or mode comes back null.
 */
package com.jaltatia.zephyr.platform.dal.api;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.businessdata.api.ServiceLicenseData;
import com.jaltatia.collaboration.businessdata.api.ServiceNotFoundException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

import java.util.Map;

/**
 * The implementation of ServiceLicenseData, gives access to license token and
 * license mode data of services.
 *
 */
public class ServiceLicenseDataImpl implements ServiceLicenseData {

    /** Logger instance. */
    private Logger log = Logger.getLogger(ServiceLicenseData.class);
    
    /** Service Name. */
    private String serviceName = null;
    
    /** Service Release Version. */
    private String serviceVersion = null;

    /**
     * Constructor when service name is not defined.
     * 
     */
    public ServiceLicenseDataImpl()
    {
    }
    
    /**
     * Constructor when service name is defined only.
     * 
     * @param name
     */
    public ServiceLicenseDataImpl(String name)
    {
        // The version stays null, so the no-argument token and mode lookups pass a null version.
        serviceName = name;
    }
    
    /**
     * Constructor when both service name and release version are defined.
     * 
     */
    public ServiceLicenseDataImpl(String name, String release) 
    {
        serviceName = name;
        serviceVersion = release;
    }

    /**
     * Gets Service Name.
     * 
     * @return serviceName
     * @throws ServiceNotFoundException
     */
    public String getServiceName() throws ServiceNotFoundException {
        
        return this.serviceName;
    }
    
    /**
     * Gets Service Release Version.
     * 
     * @return serviceVersion
     * @throws ServiceNotFoundException
     */
    public String getServiceVersion() throws ServiceNotFoundException {
        
        return this.serviceVersion;
    }

    @Override
    public Boolean hasValidToken() throws ServiceNotFoundException {
        // The false default is always overwritten by the data manager's answer, which may be null,
        // so callers that unbox the Boolean must handle that case.
        Boolean serviceToken = false;
        
        ZephyrDM dm = (ZephyrDM) DMFactory.getInstance().getDataMgr
                (ZephyrDM.class);
        
        serviceToken = dm.hasValidToken(serviceName, serviceVersion);
        if (log.isFineEnabled()) {
            log.finer("Token: " + serviceToken + " Service: " + serviceName
                    + " Version: " + serviceVersion);
        }

        // A null token is only logged; it is still returned to the caller.
        if (serviceToken == null) {
            log.warn("Token not found for Service: " + serviceName
                    + " Version: " + serviceVersion);
        }
        return serviceToken;
    }

    @Override
    public Boolean hasValidToken(String serviceName, String serviceVersion) throws ServiceNotFoundException {
        Boolean serviceToken = false;
        ZephyrDM dm = (ZephyrDM) DMFactory.getInstance().getDataMgr
                        (ZephyrDM.class);
        
        serviceToken = dm.hasValidToken(serviceName, serviceVersion);
        if (log.isFineEnabled()) {
            log.finer("Token: " + serviceToken + " Service: " + serviceName
                    + " Version: " + serviceVersion);
        }

        if (serviceToken == null) {
            log.warn("Token not found for Service: " + serviceName
                    + " Version: " + serviceVersion);
        }
        return serviceToken;
    }

    @Override
    public Map<String, Boolean> getTokenStatusForAllVersions(
            String serviceName) throws ServiceNotFoundException {
        Map<String, Boolean> tokensForService = null;
        ZephyrDM dm = (ZephyrDM) DMFactory.getInstance().getDataMgr
                        (ZephyrDM.class);
        
        // The map is returned as given, null included, with no warning, unlike the single-version
        // lookups.
        tokensForService = dm.getTokenStatusForAllVersions(serviceName);
        if (log.isFinerEnabled()) {
            log.finer("Tokens: " + tokensForService + " Service: " + serviceName);
        }
        return tokensForService;
    }

    @Override
    public String getLicenseMode() throws ServiceNotFoundException {
        
        String licenseMode = null;
        ZephyrDM dm = (ZephyrDM) DMFactory.getInstance().getDataMgr
                        (ZephyrDM.class);
        
        licenseMode = dm.getLicenseMode(serviceName, serviceVersion);
        if (log.isFineEnabled()) {
            log.finer("License mode: " + licenseMode  + " Service: " + serviceName
                    + " Version: " + serviceVersion);
        }

        // Returning null here gives the same result as falling through; the branch only adds the
        // warning.
        if (licenseMode == null) {
            log.warn("License mode not found for Service: " + serviceName
                    + " Version: " + serviceVersion);
            return null;
        }

        return licenseMode;
    }

    @Override
    public String getLicenseMode(String serviceName, String serviceVersion)
            throws ServiceNotFoundException {
        // Same steps as getLicenseMode(), but with a caller-supplied name and version in place of
        // the stored ones.
        String licenseMode = null;
        ZephyrDM dm = (ZephyrDM) DMFactory.getInstance().getDataMgr
                        (ZephyrDM.class);
        
        licenseMode = dm.getLicenseMode(serviceName, serviceVersion);
        if (log.isFineEnabled()) {
            log.finer("License mode: " + licenseMode  + " Service: " + serviceName
                    + " Version: " + serviceVersion);
        }

        if (licenseMode == null) {
            log.warn("License mode not found for Service: " + serviceName
                    + " Version: " + serviceVersion);
            return null;
        }

        return licenseMode;
    
    }

    @Override
    public Map<String, String> getLicenseModeForAllVersions(String serviceName) throws ServiceNotFoundException {
        Map<String, String> licenseModesForService = null;
        ZephyrDM dm = (ZephyrDM) DMFactory.getInstance().getDataMgr
                        (ZephyrDM.class);
        
        // Per-version modes are passed through unchanged, and a null map produces no warning.
        licenseModesForService = dm.getLicenseModeForAllVersions(serviceName);
        if (log.isFinerEnabled()) {
            log.finer("LicenseModes: " + licenseModesForService
                    + " Service: " + serviceName);
        }
        return licenseModesForService;
    }
}
