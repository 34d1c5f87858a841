/*
 * Reads cluster-level data for the platform. Plain attribute and identity lookups are forwarded to
 * the ClusterAttributeDAO, while the lookup-locator methods build "host:port" strings themselves.
 * Each DAO is fetched again from the ZephyrDM obtained through DMFactory on every call, so the
 * object keeps no state beyond its logger. There are three locator entry points: one cluster by
 * name, the clusters running a named service, and all clusters. Each resolves cluster IDs and
 * calls getLookupLocatorsStr once per ID. That helper checks the cluster's GridRequired attribute,
 * gathers the cluster's lookup-service instances and pairs each host with the low end of the
 * PortsToOpen range.
 */
package com.jaltatia.zephyr.platform.dal.api;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.businessdata.api.ClusterData;
import com.jaltatia.collaboration.businessdata.api.ClusterNotFoundException;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.collaboration.businessdata.api.ServiceNotFoundException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusClusterService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusInstance;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.Cluster;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ClusterAttribute;
import com.jaltatia.zephyr.platform.dao.AusInstanceDAO;
import com.jaltatia.zephyr.platform.dao.AusServiceDAO;
import com.jaltatia.zephyr.platform.dao.ClusterAttributeDAO;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A ClusterData class provides accessors to read data relative to a particular
 * cluster
 */
public class ClusterDataImpl implements ClusterData {

    /** Minimum required number of lookup service instances*/
    private static final int REQUIRE_NUMBER_OF_LOOKUPLOCATORS = 1;
    
    /** Cluster attribute name holding the port range to open for a cluster*/
    public static final String PORT_TO_OPEN = "PortsToOpen";
    
    /** The logger for this class */
    private Logger logger = Logger.getLogger(ClusterDataImpl.class);

    /**
     * Default constructor
     */
    public ClusterDataImpl() {
    }

    /**
     * Method to return ClusterAttribute DAO for given service instance
     *
     * @return ClusterAttributeDAO
     */
    protected final ClusterAttributeDAO getClusterAttributeDAO() {
    	// The data manager and its DAO are looked up on every call; nothing is cached in this
    	// object.
    	ZephyrDM dm = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
        return dm.getClusterAttributeDAO();
    }

    /**
     * Method to return Service DAO for given service instance
     *
     * @return AusServiceDAO
     */
    protected final AusServiceDAO getAusServiceDAO() {
    	// Same per-call lookup as getClusterAttributeDAO, here for the service DAO used by the
    	// service existence and deployment checks.
    	ZephyrDM dm = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
        return dm.getAusServiceDAO();
    }

    /**
     * The getters from here to getClusterProfileName each log at fine level and return the DAO's
     * answer unchanged; nothing is caught here, so whatever the DAO throws reaches the caller.
     */
    @Override
    public final String getClusterAttribute(final String attrName)
    		throws NoAttributeFoundException {
        logger.fine("Getting attribute value for " + attrName);
        return getClusterAttributeDAO().getClusterAttribute(attrName);
    }

    @Override
    public final List<String> getClusterAttributeList() {
        logger.fine("Getting the list of cluster attributes");
        return getClusterAttributeDAO().getClusterAttributeList();
    }

    @Override
    public final String getClusterEncryptedAttribute(final String attrName)
            throws NoAttributeFoundException {
        logger.fine("Getting encrypted attribute value for " + attrName);
        return getClusterAttributeDAO().getClusterEncryptedAttribute(attrName);
    }

    @Override
    public final String getClusterName() {
        logger.fine("Getting cluster name for the current Jaltatia Breeze instance");
        return getClusterAttributeDAO().getClusterName();
    }

    @Override
    public final String getClusterDomainName() {
        logger.fine("Getting cluster domain name for the current Jaltatia Breeze instance");
        return getClusterAttributeDAO().getClusterDomainName();
    }

    @Override
    public final String getClusterHost() {
        logger.fine("Getting cluster host for the current Jaltatia Breeze instance");
        return getClusterAttributeDAO().getClusterHost();
    }

    @Override
    public final String getClusterDescription() {
        logger.fine("Getting cluster description for the current Jaltatia Breeze instance");
        return getClusterAttributeDAO().getClusterDescription();
    }

    @Override
    public final Long getClusterProfileID() {
        logger.fine("Getting cluster profile ID for the current Jaltatia Breeze instance");
        return getClusterAttributeDAO().getClusterProfileID();
    }

    @Override
    public final String getClusterProfileName() {
        logger.fine("Getting cluster profile name for the current Jaltatia Breeze instance");
        return getClusterAttributeDAO().getClusterProfileName();
    }

    @Override
    public final String getLusLocatorForCluster(final String clusterName)
            throws ClusterNotFoundException {

        String lookupLocatorStr = null;

        if (logger.isFineEnabled()) {
            logger.fine("Getting LUS Locator String for the cluster " + clusterName);
        }

        // A null name is rejected with ClusterNotFoundException before any DAO access. A known
        // cluster whose GridRequired is unset or "false", or which has no lookup instances, yields
        // an empty string rather than an exception.
        if (clusterName != null) {

            //Get cluster ID
            Long clusterId = getClusterAttributeDAO().getClusterIDByClusterName(clusterName);

            // An unknown name maps to a null ID, which is reported as ClusterNotFoundException
            // instead of being passed on to getLookupLocatorsStr.
            if (clusterId == null) {
                throw new ClusterNotFoundException("There is no cluster with name " + clusterName);
            }

            //Create the Lus Locator String
            lookupLocatorStr = getLookupLocatorsStr(clusterId);

        } else {
            throw new ClusterNotFoundException("Null value provided for cluster name");
        }

        return lookupLocatorStr;
    }

    @Override
    public final Map<String, String> getLusLocatorsForInstalledService(
            final String serviceName) throws ServiceNotFoundException {

        String lookupLocatorStr;

        if (logger.isFineEnabled()) {
            logger.fine("Getting LUS Locator String for the cluster on which particular service"
                    + serviceName + " is installed ");
        }
        // Two separate checks follow: checkServiceExists matches the name against every known
        // service, and only then does lookforServiceInClusters find the clusters whose deployed
        // services carry that service's ID.
        if (serviceName != null) {

            //Check if the service exists
            boolean isServiceExists = checkServiceExists(serviceName);

            //If the servicename is valid
            if (isServiceExists) {

                // An existing service that is deployed in no cluster gives an empty list, so the
                // method returns an empty map rather than throwing.
                List<Long> clusters = lookforServiceInClusters(serviceName);
                Map<String, String> mapClusterLusLocator = new HashMap<>();

                Iterator<Long> iterator = clusters.iterator();
                while (iterator.hasNext()) {
                    Long clusterId = iterator.next();
                    lookupLocatorStr = getLookupLocatorsStr(clusterId);
                    /*to retrieve cluster name based on clusterId */
                    String name = getClusterAttributeDAO().getClusterMap().get(clusterId).getName();
                    // The map is keyed by cluster name, so if two cluster IDs share a name, the
                    // later one in iteration order replaces the earlier entry.
                    mapClusterLusLocator.put(name, lookupLocatorStr);
                }
                return mapClusterLusLocator;

            } else {
                throw new ServiceNotFoundException("No service was found with name " + serviceName);
            }

        } else {
            throw new ServiceNotFoundException("Null value provided for service name");
        }

    }

    @Override
    public final Map<String, String> getLusLocators() {

        //Check if any cluster exists, then only create LUS Locator String for each Cluster
        if (logger.isFineEnabled()) {
            logger.fine("Getting LUS Locator String for all clusters");
        }

        Map<String, String> mapClusterLusLocator = new HashMap<>();

        // Every cluster in the DAO's map gets an entry, including clusters that need no grid,
        // whose value is the empty string. An empty cluster map gives an empty result.
        Map<Long, Cluster> mapAllClusters = getClusterAttributeDAO().getClusterMap();

        Iterator<Map.Entry<Long, Cluster>> iterator = mapAllClusters.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry<Long, Cluster> entry = iterator.next();
            String lookupLocatorStr = getLookupLocatorsStr(entry.getKey());
            String clusternName = entry.getValue().getName();
            mapClusterLusLocator.put(clusternName, lookupLocatorStr);

        }

        return mapClusterLusLocator;

    }

    /**
     * Builds the comma-separated lookup locator list for one cluster. The result is empty when
     * GridRequired is off or when fewer than REQUIRE_NUMBER_OF_LOOKUPLOCATORS lookup instances
     * exist. Any other failure, including the exceptions thrown inside this try, is logged and
     * rethrown wrapped in a RuntimeException.
     */
    private String getLookupLocatorsStr(final Long clusterId) {

        String lookupLocators = "";
        try {

            ZephyrDM dm = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
            ClusterAttributeDAO clusterAttrDao = dm.getClusterAttributeDAO();
            AusInstanceDAO ausInstanceDAO = dm.getAusInstanceDAO();

            // The check throws when the DAO is missing or has no attributes for this cluster.
            // False only means no grid is required, and then no instance or port lookup is done.
            if (!checkPrerequisitesForLus(clusterId, clusterAttrDao)) {
                return lookupLocators;
            }

            List<AusInstance> ausInstanceListoflus = new ArrayList<>();
            // The instances are copied into a new list, so the loop below iterates this list
            // rather than the collection the DAO returned.
            ausInstanceListoflus.addAll(ausInstanceDAO.getLookUpService(clusterId));

            // The port is fetched before the instance count check, so the PortsToOpen lookup runs
            // even when the early return below follows. getGSLUSPort reports failures inside its
            // try as null rather than throwing.
            String lusPort = getGSLUSPort(clusterId);

            if (ausInstanceListoflus.size() < REQUIRE_NUMBER_OF_LOOKUPLOCATORS) {
                logger.info("getLookupLocatorsStr: the no of Breeze instances for cluster Id"
                        + " is less than " + REQUIRE_NUMBER_OF_LOOKUPLOCATORS);
                return lookupLocators;
            }
            // A null port here comes from a missing or unparsable PortsToOpen value. The exception
            // is caught below and rewrapped, so callers receive a RuntimeException whose cause is
            // this one.
            if (lusPort == null) {
                throw new RuntimeException("getLookupLocatorsStr: Unable to get LUS Port value for " + clusterId
                        + " DAO might not be ready");
            }
            // build Lookup Locators string (host:port, comma separated)
            StringBuffer buf = new StringBuffer();
            // Every host shares the same port. Example: hosts h1 and h2 with port 4174 give
            // "h1:4174,h2:4174", because the comma is added only before the second and later
            // entries.
            for (AusInstance entry : ausInstanceListoflus) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append(entry.getManagementAccessPointHostName());
                buf.append(":");
                buf.append(lusPort);
            }
            lookupLocators = buf.toString();

        } catch (Exception e) {
            logger.error("getLookupLocatorsStr failed", e);
            throw new RuntimeException(e);
        }
        return lookupLocators;

    }

    /**
     * Returns false when GridRequired's override value is null or exactly "false". Because
     * contentEquals compares case-sensitively, any other value, including "FALSE", counts as
     * required.
     */
    private boolean checkPrerequisitesForLus(Long clusterId, ClusterAttributeDAO clusterAttrDao) {
        // A null DAO, or a cluster ID absent from the attribute map, is logged and raised as a
        // RuntimeException rather than treated as grid not required.
        if ((clusterAttrDao == null) || (!clusterAttrDao.getClusterIdToAttributeMap().containsKey(clusterId))) {
            logger.error("getLookupLocatorsStr: getClusterAttributeDAO failed, no data found for clusterId "
                    + clusterId + " DAO might not be ready");
            throw new RuntimeException("getLookupLocatorsStr: getClusterAttributeDAO failed, no data found for clusterId "
                    + clusterId + " DAO might not be ready");
        }
        // The per-cluster attribute map is raw-typed, so the entry is cast to ClusterAttribute,
        // and only its override value is consulted.
        String isGridRequired = ((ClusterAttribute) ((Map) clusterAttrDao.getClusterIdToAttributeMap()
                .get(clusterId)).get("GridRequired")).getOverrideValue();
        if (isGridRequired == null || isGridRequired.contentEquals("false")) {
            return false;
        }
        return true;
    }

    /**
     * Returns the lower bound of the cluster's PortsToOpen range as a string, or null when
     * anything inside the try fails, because the catch logs and does not rethrow.
     */
    private String getGSLUSPort(final Long clusterId) {
        String lusPort = null;
        ZephyrDM dm = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
        ClusterAttributeDAO clusterAttrDao = dm.getClusterAttributeDAO();
        try {
            if (clusterAttrDao == null) {
                logger.error("getGSPorts: getClusterAttributeDAO failed, DAO might not be ready");
                throw new RuntimeException("getGSPorts: Unable to get reference for "
                        + "ClusterAttributeDAO failed, DAO might not be ready");
            }
            String portRange = ((ClusterAttribute) ((Map) clusterAttrDao
                    .getClusterIdToAttributeMap().get(clusterId)).get(PORT_TO_OPEN)).getOverrideValue();
            // Example: " 4174 - 4180" splits into " 4174 " and " 4180", and trimming and parsing
            // the first gives "4174". A value without a dash is parsed whole. Reformatting the
            // parsed Integer drops leading zeros, so "04174" becomes "4174". A non-numeric value
            // raises NumberFormatException and ends in a null result.
            String ports[] = portRange.split("-");
            //We are naively assuming the LUS port be the lowest number in the range
            Integer firstPort = Integer.valueOf(ports[0].trim());
            lusPort = firstPort.toString();
        } catch (Exception e) {
            logger.error("getGSPorts failed", e);
        }
        return lusPort;
    }

    /**
     * A linear scan over all services that returns true on the first exact, case-sensitive name
     * match; an empty service map gives false.
     */
    private boolean checkServiceExists(String serviceName) {

        Map<Long, AusService> ausServiceList = getAusServiceDAO().getAllAusServicesMap();

        Iterator<Map.Entry<Long, AusService>> it = ausServiceList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, AusService> entry = it.next();
            if (entry.getValue().getName().contentEquals(serviceName)) {

                return true;
            }
        }
        return false;

    }

    /**
     * Collects the IDs of clusters whose service map contains the service's ID. If the name
     * resolves to no ID, checkServiceIdInClusterServiceMap rejects every cluster and the list is
     * empty.
     */
    private List<Long> lookforServiceInClusters(String serviceName) {

        List<Long> servicesInstalledinCluster = new ArrayList<>();
        Map<Long, Map<String, AusClusterService>> mapClusterService = getAusServiceDAO().getClusterIdToServiceMap();
        Long serviceId = getAusServiceDAO().getServiceIDByServiceName(serviceName);

        Iterator<Map.Entry<Long, Map<String, AusClusterService>>> iterator = mapClusterService.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Map<String, AusClusterService>> entry = iterator.next();

            //check if the given service is deployed in this cluster
            if (checkServiceIdInClusterServiceMap(serviceId, entry.getValue())) {
                servicesInstalledinCluster.add(entry.getKey());
            }
        }
        return servicesInstalledinCluster;
    }

    /**
     * A null ID, a null map or an empty map all return false. Entries with a null service or a
     * null service ID are skipped rather than compared.
     */
    private boolean checkServiceIdInClusterServiceMap(Long serviceId, Map<String, AusClusterService> clusterServiceMap) {

        if (serviceId == null || clusterServiceMap == null || clusterServiceMap.size() == 0) {
            return false;
        }
        Iterator<Map.Entry<String, AusClusterService>> iterator = clusterServiceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            AusClusterService ausClusterService = iterator.next().getValue();
            if (ausClusterService != null && ausClusterService.getServiceId() != null
                    && ausClusterService.getServiceId().equals(serviceId)) {

                return true;
            }
        }
        return false;
    }

	/**
	 * Forwards the name straight to the DAO, without the null check that getLusLocatorForCluster
	 * performs.
	 */
	public final String getClusterHostByName(final String clusterName)
			throws ClusterNotFoundException {
        logger.fine("getClusterHostByName: Getting cluster IP for given clusterName");
        return getClusterAttributeDAO().getClusterHostByName(clusterName);
	}
	
	
	/**
	 * Like getClusterHostByName, a direct pass-through to the DAO that returns its value
	 * unchanged.
	 */
	public final String getClusterFqdnByClusterName(final String clusterName)
			throws ClusterNotFoundException {
        logger.fine("getClusterFqdnByClusterName: Getting cluster FQDN for the given clusterName");
        return getClusterAttributeDAO().getClusterFqdnByClusterName(clusterName);
	}

}
