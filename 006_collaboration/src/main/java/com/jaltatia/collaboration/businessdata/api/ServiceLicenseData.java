package com.jaltatia.collaboration.businessdata.api;

import java.util.Map;

/**
 * This interface provides the ability to retrieve the backend service licensing information from CS Platform.
 *
 */
public interface ServiceLicenseData
{
	 /**
     * This method retrieves the token status of a backend service.
     * If the 'serviceName' parameter has is passed empty or null, then details of the currently executing service are returned.
     * @param serviceNamePE The backend Service name whose status is required.
     * @param serviceMajorVersionNumberPE The requested service's major version number.
     * @return True, if token is available for the service, else False.
     * @throws ServiceNotFoundException Thrown when the service with the specified version number is not found on the current cluster.
     */
    public Boolean hasValidToken ( String serviceNamePE ,
            String serviceMajorVersionNumberPE ) throws ServiceNotFoundException;

    /**
     * This method retrieves the currently executing service's token status.
     * This method is equivalent to hasValidToken(srvcName, srvcVersion) when called with the srvcName and srvcVersion of the currently executing service
     * @return true, if token is available for the service, else false.
     * @throws ServiceNotFoundException Thrown when the currently executing service cannot be identified. Earlier versions may be deploying duplicate services, so it maybe required to specify the service name and version number
     */
    public Boolean hasValidToken () throws ServiceNotFoundException;

    /**
     * This method retrieves the token status of all the available major versions of the specified service.
     * Returns the token status of all the versions of the specified service. If no version information is specified in the request parameter, all versions are queried and their status returned.
     * @param serviceName The name of the backend for which the status is required.
     * @return A map of version number and token status respectively.
     * @throws ServiceNotFoundException Thrown when the specified service is not found.
     */
    public Map<String, Boolean> getTokenStatusForAllVersions ( String serviceName ) throws ServiceNotFoundException;

    /**
     * This method retrieves the currently executing service's License Mode.
     * The license modes will be licensed or unlicensed.
     * @return The license mode of the backend service if license is free return as 'Unlicensed',
     * else return as 'Licensed'
     * @throws ServiceNotFoundException Thrown when the currently executing service cannot be identified.
     */
    public String getLicenseMode () throws ServiceNotFoundException;

    /**
     * This method retrieves the license mode of the specified service.
     * This method returns the license mode of the specified service.
     * @param serviceName The service name whose license mode is required.
     * @param major The service's major version.
     * @return The license mode of the requested service if license is free return as 'Unlicensed',
     * else return as 'Licensed'.
     * @throws ServiceNotFoundException Thrown when the service with the specified version number is not found on the current cluster. This
     * maybe due to the scenario of duplicate services. It is possible that the current version of the service is being queries, which has not yet been deployed.
     */
    public String getLicenseMode ( String serviceName ,
            String major ) throws ServiceNotFoundException;

    /**
     * This method retrieves the license mode of all the available major versions of the specified service.
     * If no version information is specified in the request parameter, all versions are queried and their status returned.
     * @param serviceName The name of the backend for which license mode is required.
     * @return A map of version number and license mode respectively.
     * @throws ServiceNotFoundException Thrown when the specified service is not found.
     */
    public Map<String, String> getLicenseModeForAllVersions ( String serviceName ) throws ServiceNotFoundException;

}
