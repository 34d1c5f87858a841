package com.jaltatia.collaboration.businessdata.api;

import java.util.List;
import java.util.Map;

/**
 * All three lookup exceptions here are checked, so callers must catch or declare them.
 * getClusterProfileID() returns a boxed Long that is null when no profile is applied; unboxing it
 * straight into a long then throws NullPointerException. getClusterProfileName() is null in the
 * same case. The two map methods key their results by service name and hold the LUS Locator as the
 * value. The lookups named ByName and ByClusterName still take a parameter called clusterID, so
 * pass the same identifier both expect. getLusLocatorForCluster and getClusterHostByName document
 * an empty string for an unmatched cluster. getClusterFqdnByClusterName documents an exception
 * instead, so callers must handle both outcomes separately.
 */
public interface ClusterData
{

    /**
     * This method retrieves the value of the specified attribute name.
     *
     * @param attributeName The name of the attribute name whose value needs to be returned.
     * @return The value of the attribute. If the attribute is not found then the value will be null.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     */
    public String getClusterAttribute(final String attributeName) throws NoAttributeFoundException;

    /**
     * This method retrieves the values of all the attribute names and returns it in a list.
     * @return The attribute names and its values that are stored in the list.
     */
    public List<String> getClusterAttributeList();

    /**
     * This method return an encrypted attribute value.
     * This method provides a generic capability to retrieve the encrypted value of an attribute.
     *
     * @param attributeName The name of the attribute [Password or Key].
     * @return The decrypted value of the attribute in String format. If the attribute is not found then the value will be null.
     * @throws NoAttributeFoundException Thrown when no value is found for the attribute.
     */
    public String getClusterEncryptedAttribute(final String attributeName) throws NoAttributeFoundException;

    /**
     * This method retrieves the Cluster Name.
     * @return The Cluster Name.
     */
    public String getClusterName();

    /**
     * This method retrieves the Cluster Domain Name.
     * @return The Cluster Domain Name.
     */
    public String getClusterDomainName();

    /**
     * This method retrieves the hostname of the cluster.
     * @return The hostname of the cluster.
     */
    public String getClusterHost();

    /**
     * This method retrieves the Cluster Description.
     * @return The Cluster Description.
     */
    public String getClusterDescription();

    /**
     * This method retrieves the Cluster Profile ID. When no profile is applied to the cluster, the cluster profile ID value will be null.
     * @return The Cluster Profile ID.
     */
    public Long getClusterProfileID();

    /**
     * This method retrieves the Cluster Profile Name. When no profile is applied to the cluster, the cluster profile name value will be null.
     * @return The Cluster Profile Name.
     */
    public String getClusterProfileName();

    /**
     * This method returns the LUS Locator value for the cluster of the specified cluster ID. If no value associated
     * with the cluster ID then an empty string will be returned.
     * @param clusterID The ID of the cluster whose LUS Locators are required.
     * @return The LUS Locator value corresponding to the specified cluster ID.
     * @throws ClusterNotFoundException Thrown when no value is found for the cluster.
     */
    public String getLusLocatorForCluster(final String clusterID) throws ClusterNotFoundException;

    /**
     * This method returns the LUS Locators for the installed services that is associated with a cluster.
     * The service name is used as the key of the map, and the value of the map is the LUS Locator value. If the
     * specified service name is not installed on the cluster then an empty string will be returned.
     * @param serviceName The name of the installed service whose LUS Locators are required.
     * @return The LUS Locators corresponding to the specified service name.
     * @throws ServiceNotFoundException Thrown when the specified service is not found in the cluster profile.
     */
    public Map<String, String> getLusLocatorsForInstalledService(final String serviceName) throws ServiceNotFoundException;

    /**
     * This method returns the LUS Locators of all the installed services that is associated with a cluster.
     * The service name is used as the key of the map, and the value of the map is the LUS Locator value.
     * @return The LUS Locators corresponding to all installed services.
     */
    public Map<String, String> getLusLocators();

    /**
     * This method returns the host name of the cluster of the specified cluster ID. If no value associated
     * with the cluster ID then an empty string will be returned.
     * @param clusterID The ID of the cluster whose host is required.
     * @return The host name corresponding to the specified cluster.
     * @throws ClusterNotFoundException Thrown when no host name is found for the cluster.
     *
     */
    public String getClusterHostByName( final String clusterID ) throws ClusterNotFoundException;

    /**
     * This method returns the FQDN of the cluster of the specified cluster ID. If no value associated
     * with the cluster ID then an exception will be thrown.
     * @param clusterID The ID of the cluster whose host is required.
     * @return The FQDN corresponding to the specified cluster.
     * @throws ClusterNotFoundException Thrown when no FQDN is found for the cluster.
     *
     */
    public String getClusterFqdnByClusterName(final String clusterID) throws ClusterNotFoundException;

}
