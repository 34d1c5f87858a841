/*
 * Caches services, service versions, template links, cluster installs, attribute defaults, cluster
 * overrides and routing rules from the database in concurrent maps, and keeps those maps current
 * from table change events. init runs every bulk query first, builds the derived lookup maps in
 * local variables, and swaps them all in under the write lock. updateDAO sends each change event,
 * by table name, to code that re-reads the affected rows and patches the maps in place, calling
 * reinit when anything fails. Lookups turn Latest and Default version rows into the version
 * flagged latest or preferred in this instance's own cluster. Two static listener lists hear about
 * service and attribute changes.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusClusterService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusInstance;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusTemplateService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ClusterDefaultAttribute;
import com.jaltatia.zephyr.platform.dal.api.objectapi.DefaultAttribute;
import com.jaltatia.zephyr.platform.dal.api.objectapi.NamedService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ServiceRoutingRule;
import com.jaltatia.zephyr.platform.dm.AbstractDMListener;
import com.jaltatia.zephyr.platform.dm.AusPlatformServiceDM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relies on inherited members it does not declare: dataSource runs every SQL query with a
 * ResultSetMapper, lock guards the caches with separate read and write locks, setStatus records
 * init success or failure, and reinit is called whenever an incremental update throws. Most public
 * lookups read the maps under the read lock, but several (getService, the cluster-service finders,
 * getServiceAttributeList) read them with no lock at all.
 */
public class AusServiceDAO extends DataAccessObject {

    /**
     * Used two ways: setGlobalServiceID needs a service whose name matches this value ignoring
     * case and whose type matches it exactly, and updateAttributeListeners treats this service
     * name as a broadcast that reaches every attribute listener instead of one service's
     * listeners.
     */
    private static final String GLOBAL = "Global";

    /**
     * Static, so every instance shares one value and the most recent init of any instance decides
     * it. It keeps the value 1 until setGlobalServiceID finds a matching service, and it also
     * keeps its old value when a later init finds none. It holds a zr_service id, not a
     * service-version id.
     */
    private static long globalServiceID = 1L;

    /**
     * Attribute name compared ignoring case in getServiceAttribute, so that a missing attribute of
     * this name is logged as a warning instead of an error.
     */
    private static final String STARTAPPONINSTALL = "StartOnInstall";
    public long getGlobalServiceID() {
        return globalServiceID;
    }

    private static final Logger LOG = AsmLogger.getLogger(AusServiceDAO.class);

    /*
     * Table names
     */
    protected static final String TEMPLATE_SERVICE = "zr_join_template_service";
    /**
     * These table-name constants are compared with the event's table name in updateDAO, and most
     * of them are returned by getDependentTables. SERVICE_ROUTING_RULE_TABLE is not in that list;
     * routing rules are refreshed through zr_service_version events instead.
     */
    protected static final String SERVICE_VERSION = "zr_service_version";
    protected static final String SERVICE = "zr_service";
    protected static final String NAMED_SERVICE = "zr_named_service";
    protected static final String DEFAULT_SERVICE_ATTRIBUTE = "zr_join_service_metadata";
    protected static final String ATTRIBUTE_META_TABLE = "zr_attribute_metadata";
    protected static final String ATTR_VALIDATION_RULE = "zr_validation_rule";
    protected static final String CLUSTER_SERVICE_MAP_TABLE = "zr_map_sversion_cluster";
    protected static final String CLUSTER_DEFAULT_ATTR_TABLE = "zr_map_sattribute_cluster";
    protected static final String APPLICATION_NAME = "application_name";
    protected static final String BUNDLE_VERSION = "zr_bundle_version";
    protected static final String BUNDLE_SERVICEVERSION_MAP_TABLE = "zr_map_bundle_sversion";
    protected static final String BUNDLE_VERVISE_DEPENDENCY = "zr_bundle_service_dependency";
    protected static final String SERVICE_ROUTING_RULE_TABLE = "zr_service_version_routing_rule";
    /**
     * Version types of placeholder version rows. Lookups replace a row of either type with the
     * concrete version flagged latest (LATEST) or preferred (DEFAULT) in this instance's cluster,
     * and these rows are left out of serviceIdToServiceMap.
     */
    protected static final String LATEST = "Latest";
    protected static final String DEFAULT = "Default";
    /**
     * Bound as the validation_type parameter of getAllDefaultAttributesByValidationType, both in
     * init and when the encrypted map is rebuilt in updateDAO.
     */
    protected static final String ENCRYPTED_TYPE = "ENCRYPTED_STRING";
    /**
     * Column name read by RSMgetClusterOverriddenValue from the SELECT * rows of
     * getClusterOverriddenAttrVal.
     */
    protected static final String CLUSTER_OVERIDDEN_VAL = "cluster_override_value";
    /**
     * Used as both the column label read and the map key written in RSMgetServiceNameForPU, so the
     * PU info maps carry the same key as the query column.
     */
    protected static final String SERVICE_NAME = "service_name";

    /**
     * A CopyOnWriteArrayList, so that updateAttributeListeners can call removeListener in the
     * middle of its for-each loop: the loop walks a snapshot and never throws
     * ConcurrentModificationException. Being static, listeners registered through any instance
     * receive events from every instance.
     */
    protected static final List<DMListener> ATTRIBUTE_LISTENERS = new CopyOnWriteArrayList<DMListener>();
    /**
     * Same copy-on-write and static sharing as ATTRIBUTE_LISTENERS. This list is walked by both
     * updateListeners overloads, which unregister a listener from it while still iterating.
     */
    protected static final List<DMListener> SERVICE_LISTENERS = new CopyOnWriteArrayList<DMListener>();

    /*
     * SQL
     */
    protected static final String getAllDefaultsAttributes =
            "SELECT join_table.service_id, attribute_table.attribute_name, attribute_table.factory_default_value"
                    + ", attribute_table.enterprise_override_value, attribute_table.id"
                    + " FROM zr_attribute_metadata attribute_table"
                    + " JOIN zr_join_service_metadata join_table "
                    + " ON attribute_table.id = join_table.attribute_metadata_id";

    /**
     * Same columns as getAllDefaultsAttributes, joined through zr_validation_rule and limited to
     * one validation type. With ENCRYPTED_TYPE bound, its rows become
     * defaultEncryptedAttributeMap, which is the set that isEncryptedAttribute tests.
     */
    protected static final String getAllDefaultAttributesByValidationType =
            "SELECT join_table.service_id, attribute_table.attribute_name, attribute_table.factory_default_value"
                    + ", attribute_table.enterprise_override_value, attribute_table.id"
                    + " FROM zr_attribute_metadata attribute_table"
                    + " JOIN zr_join_service_metadata join_table "
                    + " ON attribute_table.id = join_table.attribute_metadata_id"
                    + " JOIN zr_validation_rule rule_table ON attribute_table.validation_rule_id = rule_table.id"
                    + " WHERE rule_table.validation_type= ?";

    /**
     * Returns one row for each service joined to the given attribute metadata id. The mapper used
     * with it keeps only the last row, so an attribute linked to two services gives back a single
     * DefaultAttribute.
     */
    protected static final String getAllDefaultAttributesByAttributeID =
            "SELECT join_table.service_id, attribute_table.attribute_name, attribute_table.factory_default_value"
                    + ", attribute_table.enterprise_override_value, attribute_table.id"
                    + " FROM zr_attribute_metadata attribute_table"
                    + " JOIN zr_join_service_metadata join_table "
                    + " ON attribute_table.id = join_table.attribute_metadata_id where attribute_table.id = ?";

    /**
     * Each cluster override row, joined back to its service through zr_join_service_metadata. The
     * map_cluster.id column arrives labelled id, and getClusterDefaultAttributeMapper uses it as
     * the row key of tempClusterDefaultAttrMap.
     */
    protected static final String getAllClusterDefaultAttributes =
            "SELECT map_cluster.id, join_table.service_id, attribute_table.attribute_name, map_cluster.cluster_id"
                    + ", map_cluster.cluster_override_value FROM zr_attribute_metadata attribute_table"
                    + " JOIN zr_join_service_metadata join_table"
                    + " ON attribute_table.id = join_table.attribute_metadata_id"
                    + " JOIN zr_map_sattribute_cluster map_cluster"
                    + " ON attribute_table.id = map_cluster.sattribute_id";

    /**
     * Same columns as getAllClusterDefaultAttributes, limited to a single
     * zr_map_sattribute_cluster row id. It feeds getAttributeClusterMapTable when an override row
     * is inserted or updated.
     */
    protected static final String getAllClusterDefaultAttributesByMapTableID =
            "SELECT map_cluster.id, join_table.service_id, attribute_table.attribute_name, map_cluster.cluster_id"
                    + ", map_cluster.cluster_override_value FROM zr_attribute_metadata attribute_table"
                    + " JOIN zr_join_service_metadata join_table"
                    + " ON attribute_table.id = join_table.attribute_metadata_id"
                    + " JOIN zr_map_sattribute_cluster map_cluster"
                    + " ON attribute_table.id = map_cluster.sattribute_id where map_cluster.id = ?";

    /**
     * One row per service version, carrying that version's zr_service columns. The alias
     * zr_service_id is where each AusService gets its service id, while service_version.id becomes
     * its own id. Other code reaches this text only through getAllServicesQuery.
     */
    private static final String getAllServices =
            "SELECT service_version.id, service.id as zr_service_id, service.service_name, service.service_type"
                    + ", service.latest_version, service.recommended_version, version_type"
                    + ", version_string, application_name, orig_order, term_order"
                    + ", service_version.trust_status, orig_group, term_group, fs_component"
                    + ", up_component, to_state, service.deployment_type"
                    + " FROM zr_service_version service_version"
                    + " JOIN zr_service service ON service_id = service.id";

    /**
     * Same columns as getAllServices for one version id. updateDAO uses it for zr_service_version
     * inserts and updates.
     */
    protected static final String getAllServicesById =
            "SELECT service_version.id, service.id as zr_service_id, service.service_name, service.service_type"
                    + ", service.latest_version, service.recommended_version, version_type"
                    + ", version_string, application_name, orig_order, term_order"
                    + ", service_version.trust_status, orig_group, term_group, fs_component"
                    + ", up_component, to_state, service.deployment_type"
                    + " FROM zr_service_version service_version"
                    + " JOIN zr_service service ON service_id = service.id WHERE service_version.id = ?";

    /**
     * Same columns for every version of one zr_service id. updateDAO uses it for every zr_service
     * event, deletes included.
     */
    protected static final String getAllServiceVersionsForService =
            "SELECT service_version.id, service.id as zr_service_id, service.service_name, service.service_type"
                    + ", service.latest_version, service.recommended_version, version_type"
                    + ", version_string, application_name, orig_order, term_order"
                    + ", service_version.trust_status, orig_group, term_group, fs_component"
                    + ", up_component, to_state, service.deployment_type"
                    + " FROM zr_service_version service_version"
                    + " JOIN zr_service service ON service_id = service.id WHERE service_id = ?";

    /**
     * Every template-to-service-version link row, keyed later by its own id. The
     * service_version_id column becomes the link's service id.
     */
    protected static final String getAllTemplateService =
            "SELECT id, template_id, service_version_id, enabled, orig_order, term_order"
                    + " FROM zr_join_template_service";

    /**
     * The ORDER BY sets the order of orderedNamedServices, which init and every zr_named_service
     * event replace as a whole list, lowest rank first.
     */
    protected static final String getAllNamedServicesOrderRankAsc =
            "SELECT id, version, handle_pattern, rank, service_version_id, feature_tag, template_id"
                    + " FROM zr_named_service ORDER BY rank ASC";

    /**
     * One link row by its id. updateDAO re-reads it after dropping the cached copy.
     */
    protected static final String getAllTemplateServiceById =
            "SELECT id, template_id, service_version_id, enabled, orig_order, term_order"
                    + " FROM zr_join_template_service WHERE id = ?";

    /**
     * Matches service_name with SQL equality, unlike the cache scans in this class, which ignore
     * case. getAllServicesByServiceName is its only caller here.
     */
    protected static final String getAllServiceVersionsForServiceName =
            "SELECT service_version.id, service.id as zr_service_id, service.service_name"
                    + ", service.service_type, service.latest_version, service.recommended_version"
                    + ", version_type, version_string, application_name, orig_order, term_order"
                    + ", service_version.trust_status, orig_group, term_group, fs_component, up_component"
                    + ", to_state, service.deployment_type FROM zr_service_version service_version"
                    + " JOIN zr_service service ON service_id = service.id WHERE service.service_name = ?";

    /**
     * Rows of zr_map_sversion_cluster, joined to zr_service_version to pick up service_id and
     * application_name. The mapper nests them by cluster id and then by application name.
     */
    protected static final String getAllClusterService =
            "SELECT map_sversion.id, cluster_id, sversion_id, sversion_table.service_id, "
                    + " application_name, map_sversion.is_latest, map_sversion.is_preferred"
                    + " FROM zr_map_sversion_cluster map_sversion"
                    + " JOIN zr_service_version sversion_table ON sversion_id=sversion_table.id";

    /**
     * A single cluster install row by its map-table id, used by handleClusterServiceTableUpdates
     * on insert and update.
     */
    protected static final String getClusterServiceByMapTableId = "SELECT map_sversion.id, cluster_id"
            + ", sversion_id, sversion_table.service_id, "
            + " application_name, map_sversion.is_latest, map_sversion.is_preferred"
            + " FROM zr_map_sversion_cluster map_sversion"
            + " JOIN zr_service_version sversion_table ON sversion_id=sversion_table.id"
            + " WHERE map_sversion.id = ?";

    /**
     * Every routing rule with its version string and service name, which loadServiceRoutingRuleMap
     * uses as the two keys of serviceNameToRoutingRuleMap.
     */
    protected static final String getServiceRoutingRulesForService =
            "SELECT routing_rule.id as service_routing_rule_id, routing_rule.description, routing_rule.event_package"
                    + ", routing_rule.imgateway, routing_rule.wildcard_comparison, routing_rule.skip_sequencing"
                    + ", routing_rule.service_version_id, sversion_table.version_string as service_version"
                    + ", service_table.service_name as service_name"
                    + " FROM zr_service_version_routing_rule routing_rule"
                    + " JOIN zr_service_version sversion_table ON routing_rule.service_version_id = sversion_table.id"
                    + " JOIN zr_service service_table ON sversion_table.service_id = service_table.id";

    /**
     * Filters on routing_rule.service_version_id, not on the rule's own id, so
     * handleServiceRoutingRuleTableUpdates must pass the id of a zr_service_version row; it
     * returns every rule of that version.
     */
    protected static final String getServiceRoutingRulesForServiceById =
            "SELECT routing_rule.id as service_routing_rule_id, routing_rule.description"
                    + ", routing_rule.event_package, routing_rule.imgateway, routing_rule.wildcard_comparison"
                    + ", routing_rule.skip_sequencing, routing_rule.service_version_id"
                    + ", sversion_table.version_string as service_version, service_table.service_name as service_name"
                    + " FROM zr_service_version_routing_rule routing_rule"
                    + " JOIN zr_service_version sversion_table ON routing_rule.service_version_id"
                    + " = sversion_table.id JOIN zr_service service_table ON sversion_table.service_id"
                    + " = service_table.id WHERE routing_rule.service_version_id = ?";

    /**
     * Application names of the service versions that the bundles in the given cluster declare as
     * dependencies of the given service version. Parameters go in the order cluster id, then
     * service-version id.
     */
    protected static final String getDependencybyServiceVersionIdAndClusterId =
            "SELECT sv.application_name FROM zr_service_version AS sv, zr_bundle_version AS bv"
                    + " , zr_map_bundle_sversion AS mbv, zr_bundle_service_dependency AS bsd"
                    + " WHERE bv.bundle_id=mbv.bundle_id AND mbv.id=bsd.bundle_sversion_id"
                    + " AND sv.id=bsd.sversion_id AND bv.cluster_id=? AND mbv.sversion_id=?";

    /**
     * Parameters are bound in the order cluster name, attribute name, service name, which matches
     * the array built in getClusterOverrideValueOfAttribute. Names are matched by SQL equality
     * through nested subqueries.
     */
    protected static final String getClusterOverriddenAttrVal = "SELECT * from zr_map_sattribute_cluster"
            + " WHERE (cluster_id IN (SELECT id FROM zr_cluster WHERE name=?)"
            + " AND sattribute_id"
            + " IN (SELECT id FROM zr_attribute_metadata WHERE attribute_name=? AND"
            + " id IN (SELECT attribute_metadata_id FROM zr_join_service_metadata WHERE service_id"
            + " IN (SELECT id FROM zr_service WHERE service_name=?))))";
    /**
     * One row per distinct service name, version string and log space for a PU name; the aliases
     * service_version and pu_log_space become keys in the result maps.
     */
    protected static final String getServiceNameForPU = "SELECT DISTINCT service_name, sv.version_string"
            + " as service_version, pu.log_space as pu_log_space FROM zr_service_pu pu"
            + ", zr_service_version sv, zr_service s WHERE pu.service_version_id = sv.id"
            + " AND sv.service_id = s.id"
            + " AND pu.pu_name = ? ";
    /**
     * Keyed by service-version id. It holds every version row, Latest and Default placeholders
     * included, and it is the collection that the finders resolve version ids against.
     */
    private Map<Long, AusService> serviceMap = new ConcurrentHashMap<Long, AusService>();
    // Map from serviceId to Map of serviceVersionID to AusService
    private Map<Long, Map<Long, AusService>> serviceIdToServiceMap =
            new ConcurrentHashMap<Long, Map<Long, AusService>>();
    /**
     * Keyed by the link row id from zr_join_template_service.
     */
    private Map<Long, AusTemplateService> templateServiceMap =
            new ConcurrentHashMap<Long, AusTemplateService>();
    private final Map<Long, AusClusterService> clusterServiceMap;
    /**
     * Template id, then service-version id, then link. Filled by loadServiceListByTemplate and
     * kept in step with templateServiceMap by updateDAO.
     */
    private Map<Long, Map<Long, AusTemplateService>> templateToServiceMap =
            new ConcurrentHashMap<Long, Map<Long, AusTemplateService>>();
    /**
     * Cluster id, then application name, then install row. A cluster keeps one entry per
     * application name, so a later row with the same name replaces an earlier one.
     */
    private Map<Long, Map<String, AusClusterService>> clusterIdToServiceMap;
    /**
     * Application name to service-version id, for every version row including Latest and Default
     * placeholders. When two rows share a name, the one loaded last wins.
     */
    private Map<String, Long> applicationToIdMap = new ConcurrentHashMap<String, Long>();
    /**
     * zr_service id, then attribute name, then default. Versions of one service share one
     * attribute set.
     */
    private Map<Long, Map<String, DefaultAttribute>> defaultAttributeMap;
    /**
     * The subset of default attributes whose validation type is ENCRYPTED_TYPE, with the same
     * two-level keys as defaultAttributeMap.
     */
    private Map<Long, Map<String, DefaultAttribute>> defaultEncryptedAttributeMap;

    /**
     * zr_service id, then cluster id, then attribute name, then override. Every cluster-override
     * lookup and update goes through this map.
     */
    private Map<Long, Map<Long, Map<String, ClusterDefaultAttribute>>>
    servcIdToClusterIdToClusterDefaultAttrMap;
    /**
     * Final and only allocated in the constructor; init never replaces it, and it is reachable
     * only through its getter.
     */
    private final Map<Long, Map<Long, Map<String, ClusterDefaultAttribute>>>
    servcIdTolusterIdToClusterDefaultEncryptedAttrMap;

    /**
     * Map-table row id, then zr_service id, then override. The delete path of
     * handleClusterDefaultAttrUpdate uses it to find the service and cluster of a row that can no
     * longer be queried.
     */
    private Map<Long, Map<Long, ClusterDefaultAttribute>> clusterDefaultAttrMap;
    /**
     * Final and filled as a side effect of getClusterDefaultAttributeMapper. init assigns this
     * same object to clusterDefaultAttrMap, so after init both names refer to one map.
     */
    private final Map<Long, Map<Long, ClusterDefaultAttribute>> tempClusterDefaultAttrMap;
    /**
     * Final; only allocated in the constructor and exposed by its getter.
     */
    private final Map<Long, ClusterDefaultAttribute> clusterDefaultEncyptedAttrMap;
    private final Map<Long, ClusterDefaultAttribute> tempClusterDefaultEncryptedAttrMap;
    /**
     * Service name, then version string, then that version's rules in query order.
     */
    private Map<String, Map<String, List<ServiceRoutingRule>>> serviceNameToRoutingRuleMap;

    /**
     * Starts as an empty list so getAllNamedServices never returns null before init; later it is
     * replaced as a whole, never changed in place.
     */
    private List<NamedService> orderedNamedServices = new ArrayList<NamedService>();

    /**
     * @return the templateToServiceMap
     */
    public Map<Long, Map<Long, AusTemplateService>> getTemplateToServiceMap() {
        // Like the other getters below, this hands back the live cache object with no lock and no
        // copy, so callers see later in-place updates and anything they change alters the cache.
        return templateToServiceMap;
    }

    public Map<Long, Map<String, AusClusterService>> getClusterIdToServiceMap() {
        return clusterIdToServiceMap;
    }

    public Map<String, Long> getApplicationToIdMap() {
        return applicationToIdMap;
    }

    public Map<Long, Map<String, DefaultAttribute>> getDefaultAttributeMap() {
        return defaultAttributeMap;
    }

    public Map<Long, Map<String, DefaultAttribute>> getDefaultEncryptedAttributeMap() {
        return defaultEncryptedAttributeMap;
    }

    public Map<Long, Map<Long, Map<String, ClusterDefaultAttribute>>>
    getServcIdToClusterIdToClusterDefaultAttrMap() {
        return servcIdToClusterIdToClusterDefaultAttrMap;
    }

    public Map<Long, Map<Long, Map<String, ClusterDefaultAttribute>>>
    getServcIdTolusterIdToClusterDefaultEncryptedAttrMap() {
        return servcIdTolusterIdToClusterDefaultEncryptedAttrMap;
    }

    public Map<Long, Map<Long, ClusterDefaultAttribute>> getClusterDefaultAttrMap() {
        return clusterDefaultAttrMap;
    }

    protected void setClusterDefaultAttrMap(
            Map<Long, Map<Long, ClusterDefaultAttribute>> clusterDefaultAttrMap) {
        // Replaces the reference without taking the lock, so readers of the map may still hold the
        // previous object.
        this.clusterDefaultAttrMap = clusterDefaultAttrMap;
    }

    public Map<Long, AusService> getServiceMap() {
        return serviceMap;
    }

    public Map<Long, Map<Long, AusService>> getServiceIdToServiceMap() {
        return serviceIdToServiceMap;
    }

    public Map<Long, AusTemplateService> getTemplateServiceMap() {
        return templateServiceMap;
    }

    public Map<Long, AusClusterService> getClusterServiceMap() {
        return clusterServiceMap;
    }

    public Map<Long, Map<Long, ClusterDefaultAttribute>> getTempClusterDefaultAttrMap() {
        return tempClusterDefaultAttrMap;
    }

    public Map<Long, ClusterDefaultAttribute> getClusterDefaultEncyptedAttrMap() {
        return clusterDefaultEncyptedAttrMap;
    }

    public Map<Long, ClusterDefaultAttribute> getTempClusterDefaultEncryptedAttrMap() {
        return tempClusterDefaultEncryptedAttrMap;
    }

    public Map<String, Map<String, List<ServiceRoutingRule>>> getServiceNameToRoutingRuleMap() {
        return serviceNameToRoutingRuleMap;
    }

    public List<NamedService> getOrderedNamedServices() {
        return orderedNamedServices;
    }

    /**
     * Allocates every map the constructor owns so the getters return empty maps, not null, before
     * init runs. init later swaps most of them for freshly loaded maps, but the final fields stay
     * the objects created here.
     */
    public AusServiceDAO() {
        super(true);
        defaultAttributeMap = new ConcurrentHashMap<Long, Map<String, DefaultAttribute>>();
        defaultEncryptedAttributeMap = new ConcurrentHashMap<Long, Map<String, DefaultAttribute>>();
        servcIdToClusterIdToClusterDefaultAttrMap = new ConcurrentHashMap<Long, Map<Long,
                Map<String, ClusterDefaultAttribute>>>();
        servcIdTolusterIdToClusterDefaultEncryptedAttrMap = new ConcurrentHashMap<Long,
                Map<Long, Map<String, ClusterDefaultAttribute>>>();
        clusterDefaultAttrMap = new ConcurrentHashMap<Long, Map<Long, ClusterDefaultAttribute>>();
        tempClusterDefaultAttrMap = new ConcurrentHashMap<Long,
                Map<Long, ClusterDefaultAttribute>>();
        clusterDefaultEncyptedAttrMap = new ConcurrentHashMap<Long,
                ClusterDefaultAttribute>();
        tempClusterDefaultEncryptedAttrMap = new ConcurrentHashMap<Long,
                ClusterDefaultAttribute>();
        clusterServiceMap = new ConcurrentHashMap<Long, AusClusterService>();
        clusterIdToServiceMap = new ConcurrentHashMap<Long, Map<String, AusClusterService>>();
        serviceNameToRoutingRuleMap = new ConcurrentHashMap<String,
                Map<String, List<ServiceRoutingRule>>>();
    }

    /**
     * Create and return a new ResultSetMapper that maps rows from a ResultSet into a
     * List<String> of application names. The ResultSetMapper does not need to be thread safe.
     * @return a new ResultSetMapper
     */
    protected ResultSetMapper getServiceDependency() {
        return new RSMgetServiceDependency();
    }

    protected ResultSetMapper getServiceMapper() {
        // Like the other factory methods here, this returns a new mapper on each call; the mapper
        // keeps no state between calls.
        return new RSMgetServiceMapper();
    }

    protected ResultSetMapper getTemplateServiceMapper() {
        return new RSMgetTemplateServiceMapper();
    }

    protected ResultSetMapper getClusterIdToServiceMapper() {
        return new RSMgetClusterIdToServiceMapper();
    }

    protected ResultSetMapper getNamedServiceMapper() {
        return new RSMgetNameServiceMapper();
    }

    protected ResultSetMapper getDefaultAttributeMapper() {
        // Builds one DefaultAttribute per row, in row order. Duplicates are kept, and
        // loadDefaultAttributeMap then keeps the last one for each service and attribute name. The
        // Long casts on getObject expect the driver to return Long for both id columns.
        return new ResultSetMapper() {

            public List<DefaultAttribute> mapResults(ResultSet results) throws SQLException,
                    DMException {
                List<DefaultAttribute> list = new ArrayList<DefaultAttribute>();
                while (results.next()) {
                    Long id = (Long) results.getObject("service_id");
                    Long attributeId = (Long) results.getObject("id");
                    list.add(new DefaultAttribute(id, results.getString("attribute_name"), results
                            .getString("factory_default_value"), results
                            .getString("enterprise_override_value"), attributeId));
                }
                return list;
            }
        };
    }

    protected ResultSetMapper getClusterDefaultAttributeMapper() {

        // Returns service id, then cluster id, then attribute name, then override, and also writes
        // into the tempClusterDefaultAttrMap field. In the returned map a later row with the same
        // service, cluster and name replaces an earlier one; in the field only the first row for
        // each row id and service id is kept.
        return new ResultSetMapper() {
            public Map<Long, Map<Long, Map<String, ClusterDefaultAttribute>>> mapResults(
                    ResultSet results)
                    throws SQLException, DMException {
                Map<Long, Map<Long, Map<String, ClusterDefaultAttribute>>> serviceIdToClusterIdAttrMap =
                        new ConcurrentHashMap<Long, Map<Long, Map<String, ClusterDefaultAttribute>>>();
                ClusterDefaultAttribute clustDefAttr = null;
                while (results.next()) {
                    Long serviceId = (Long) results.getObject("service_id");

                    // attributes of the service with id 1 are skipped
                    if (serviceId == 1L) {
                        continue;
                    }

                    // getLong returns 0 for SQL NULL, so a NULL id or cluster_id is keyed as 0
                    // rather than left null.
                    Long id = results.getLong("id");
                    Long clusterId = results.getLong("cluster_id");
                    String attrName = results.getString("attribute_name");
                    clustDefAttr = new ClusterDefaultAttribute(id, serviceId, clusterId,
                            attrName, results.getString("cluster_override_value"));

                    // Creates the inner maps on first use. Example: rows (service 5, cluster 2,
                    // attribute a) and (5, 2, b) share one inner map holding both a and b.
                    if (serviceIdToClusterIdAttrMap.get(serviceId) == null) {
                        serviceIdToClusterIdAttrMap.put(serviceId,
                                new ConcurrentHashMap<Long, Map<String, ClusterDefaultAttribute>>());
                    }
                    if (serviceIdToClusterIdAttrMap.get(serviceId).get(clusterId) == null) {
                        serviceIdToClusterIdAttrMap.get(serviceId).put(clusterId,
                                new ConcurrentHashMap<String, ClusterDefaultAttribute>());
                    }
                    serviceIdToClusterIdAttrMap.get(serviceId).get(clusterId).put(attrName,
                            clustDefAttr);

                    // Side effect on the field: because it is never cleared here, entries from an
                    // earlier init are still present when init assigns it to
                    // clusterDefaultAttrMap.
                    if (tempClusterDefaultAttrMap.get(id) == null) {
                        tempClusterDefaultAttrMap.put(id, new ConcurrentHashMap<Long,
                                ClusterDefaultAttribute>());
                    }
                    if (tempClusterDefaultAttrMap.get(id).get(serviceId) == null) {
                        tempClusterDefaultAttrMap.get(id).put(serviceId,
                                clustDefAttr);
                    }
                }
                return serviceIdToClusterIdAttrMap;
            }
        };
    }
    protected ResultSetMapper getServiceRoutingRuleMapper() {
        return new RSMgetServiceRoutingRuleMapper();
    }

    protected ResultSetMapper getServiceRoutingRuleMapperById() {
        return new RSMgetServiceRoutineRuleMapperById ();
    }

    @SuppressWarnings("unchecked")
    public void init() {
        Map<Long, AusService> tmpMap;
        Map<Long, Map<Long, AusService>> tmpServiceIdToServiceMap =
                new ConcurrentHashMap<Long, Map<Long, AusService>>();
        Map<Long, AusTemplateService> tmpTmplSvcMap;
        Map<Long, Map<Long, AusTemplateService>> tmpTemplateToServiceMap =
                new ConcurrentHashMap<Long, Map<Long, AusTemplateService>>();
        Map<Long, Map<String, AusClusterService>> tmpClusterIdToServiceMap = null;

        Map<String, Long> tmpApplicationToIdMap = new ConcurrentHashMap<String, Long>();
        List<NamedService> tmpOrderedNamedService = null;
        Map<Long, Map<String, DefaultAttribute>> tempDefaultAttrMap =
                new ConcurrentHashMap<Long, Map<String, DefaultAttribute>>();
        Map<Long, Map<String, DefaultAttribute>> tempDefaultEncryptedAttrMap =
                new ConcurrentHashMap<Long, Map<String, DefaultAttribute>>();
        Map<Long, Map<Long, Map<String, ClusterDefaultAttribute>>>
        tempSvcIdToClusterDefaultAttrMap = null;
        Map<String, Map<String, List<ServiceRoutingRule>>> tmpServiceNameToRoutingRuleMap =
                new ConcurrentHashMap<String, Map<String, List<ServiceRoutingRule>>>();
        List<ServiceRoutingRule> tmpSrvRoutingList;
        try {
            // One empty parameter array is shared by every query below that takes no parameters.
            Object[] params = new Object[] {};
            tmpMap = (Map<Long, AusService>) dataSource.executeQuery(getAllServices, params,
                    getServiceMapper());

            tmpTmplSvcMap =
                    (Map<Long, AusTemplateService>) dataSource.executeQuery(getAllTemplateService,
                            params, getTemplateServiceMapper());

            tmpClusterIdToServiceMap =
                    (Map<Long, Map<String, AusClusterService>>) dataSource.executeQuery(
                            getAllClusterService, params, getClusterIdToServiceMapper());

            tmpOrderedNamedService =
                    (List<NamedService>) dataSource.executeQuery(getAllNamedServicesOrderRankAsc,
                            params, getNamedServiceMapper());

            List<DefaultAttribute> tmpDefaultAttrList =
                    (List<DefaultAttribute>) dataSource.executeQuery(getAllDefaultsAttributes,
                            params, getDefaultAttributeMapper());
            List<DefaultAttribute> tmpDefaultEncryptedAttrList =
                    (List<DefaultAttribute>) dataSource.executeQuery(
                            getAllDefaultAttributesByValidationType, new Object[] {ENCRYPTED_TYPE},
                            getDefaultAttributeMapper());
            tmpSrvRoutingList = (List<ServiceRoutingRule>) dataSource.executeQuery(
                    getServiceRoutingRulesForService, params, getServiceRoutingRuleMapper());

            // This query also refills tempClusterDefaultAttrMap through the mapper's side effect,
            // before the write lock is taken.
            tempSvcIdToClusterDefaultAttrMap = (Map<Long,
                    Map<Long, Map<String, ClusterDefaultAttribute>>>) dataSource.executeQuery(
                    getAllClusterDefaultAttributes, params, getClusterDefaultAttributeMapper());

            //loadServiceList
            loadServiceListByTemplate(tmpTmplSvcMap, tmpTemplateToServiceMap);

            //loadAccessingMapForApplicationNameToServiceID
            loadAccessingMapForApplicationNameToServiceID(tmpMap, tmpApplicationToIdMap,
                    tmpServiceIdToServiceMap);
            //loadDefaultAttributeMap
            loadDefaultAttributeMap(tmpDefaultAttrList, tempDefaultAttrMap);

            // Groups the routing rules by service name and version string into the local map that
            // is swapped in below.
            loadServiceRoutingRuleMap(tmpSrvRoutingList, tmpServiceNameToRoutingRuleMap);

            //loadDefaultEncryptedAttributeMap
            loadDefaultEncryptedAttribute(tmpDefaultEncryptedAttrList, tempDefaultEncryptedAttrMap);

        } catch (DMException e) {
            // Returns before the swap, so callers keep reading the caches from the last successful
            // load.
            this.setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        this.setStatus(DataMgr.Status.OKAY);
        lock.acquireWriteLock();
        try {
            serviceMap = tmpMap;
            serviceIdToServiceMap = tmpServiceIdToServiceMap;
            templateServiceMap = tmpTmplSvcMap;
            templateToServiceMap = tmpTemplateToServiceMap;
            clusterIdToServiceMap = tmpClusterIdToServiceMap;
            applicationToIdMap = tmpApplicationToIdMap;
            orderedNamedServices = tmpOrderedNamedService;
            defaultAttributeMap = tempDefaultAttrMap;
            defaultEncryptedAttributeMap = tempDefaultEncryptedAttrMap;
            servcIdToClusterIdToClusterDefaultAttrMap = tempSvcIdToClusterDefaultAttrMap;
            // Assigns the same map object the cluster-default mapper filled, keyed by map-table
            // row id and then service id.
            clusterDefaultAttrMap = tempClusterDefaultAttrMap;
            serviceNameToRoutingRuleMap = tmpServiceNameToRoutingRuleMap;
            // Must stay after the serviceMap assignment, since it scans the field and not the
            // local map.
            setGlobalServiceID();
        } finally {
            lock.releaseWriteLock();
        }

    }

    public void loadDefaultEncryptedAttribute(
            List<DefaultAttribute> tmpDefaultEncryptedAttrList,
            Map<Long, Map<String, DefaultAttribute>> tempDefaultEncryptedAttrMap) {
        for (DefaultAttribute attribute : tmpDefaultEncryptedAttrList) {
            if (tempDefaultEncryptedAttrMap.get(attribute.getService_id()) == null) {
                tempDefaultEncryptedAttrMap.put(attribute.getService_id(),
                        new ConcurrentHashMap<String, DefaultAttribute>());
            }
            tempDefaultEncryptedAttrMap.get(attribute.getService_id())
            .put(attribute.getAttributeName(), attribute);
        }
    }

    public void loadServiceRoutingRuleMap(List<ServiceRoutingRule> tmpSrvRoutingList,
            Map<String, Map<String, List<ServiceRoutingRule>>> tmpServiceNameToRoutingRuleMap) {
        for (ServiceRoutingRule serviceRoutingRule : tmpSrvRoutingList) {
            if (tmpServiceNameToRoutingRuleMap.get(serviceRoutingRule.getServiceName()) == null) {
                tmpServiceNameToRoutingRuleMap.put(serviceRoutingRule.getServiceName(),
                        new ConcurrentHashMap<String, List<ServiceRoutingRule>>());
            }
            if (tmpServiceNameToRoutingRuleMap.get(serviceRoutingRule.getServiceName())
                    .get(serviceRoutingRule.getServiceVersion()) == null) {
                tmpServiceNameToRoutingRuleMap.get(serviceRoutingRule.getServiceName()).put(
                        serviceRoutingRule.getServiceVersion(), new ArrayList<ServiceRoutingRule>());
            }
            tmpServiceNameToRoutingRuleMap.get(serviceRoutingRule.getServiceName()).get(
                    serviceRoutingRule.getServiceVersion()).add(serviceRoutingRule);
        }
    }

    public void loadServiceListByTemplate(Map<Long, AusTemplateService> tmpTmplSvcMap,
            Map<Long, Map<Long, AusTemplateService>> tmpTemplateToServiceMap) {
        for (AusTemplateService ts : tmpTmplSvcMap.values()) {
            if (tmpTemplateToServiceMap.get(ts.getTemplateId()) == null) {
                tmpTemplateToServiceMap.put(ts.getTemplateId(),
                        new ConcurrentHashMap<Long, AusTemplateService>());
            }
            tmpTemplateToServiceMap.get(ts.getTemplateId()).put(ts.getServiceId(), ts);
        }
    }

    public void loadDefaultAttributeMap(List<DefaultAttribute> tmpDefaultAttrList,
            Map<Long, Map<String, DefaultAttribute>> tempDefaultAttrMap) {
        for (DefaultAttribute attribute : tmpDefaultAttrList) {
            if (tempDefaultAttrMap.get(attribute.getService_id()) == null) {
                tempDefaultAttrMap.put(attribute.getService_id(),
                        new ConcurrentHashMap<String, DefaultAttribute>());
            }
            tempDefaultAttrMap.get(attribute.getService_id()).put(attribute.getAttributeName(),
                    attribute);
        }
    }

    public void loadAccessingMapForApplicationNameToServiceID(Map<Long, AusService> tmpMap,
            Map<String, Long> tmpApplicationToIdMap,
            Map<Long, Map<Long, AusService>> tmpServiceIdToServiceMap) {
        for (AusService svc : tmpMap.values()) {
            tmpApplicationToIdMap.put(svc.getApplicationName(), svc.getId());
            // Latest and Default entries are not added to the service-id map
            if (LATEST.equals(svc.getVersionType()) || DEFAULT.equals(svc.getVersionType())) {
                continue;
            }
            Map<Long, AusService> tmpServiceMap = tmpServiceIdToServiceMap.get(svc.getService_id());
            if (tmpServiceMap == null) {
                tmpServiceMap = new ConcurrentHashMap<Long, AusService>();
                tmpServiceIdToServiceMap.put(svc.getService_id(), tmpServiceMap);
            }
            tmpServiceMap.put(svc.getId(), svc);
        }
    }

    private void setGlobalServiceID () {
        // Scans every cached version. When several match, the last one in iteration order wins;
        // when none match, globalServiceID keeps its earlier value. It stores the zr_service id of
        // the matching row.
        for (AusService service : serviceMap.values()) {
            if (GLOBAL.equalsIgnoreCase(service.getName())
                    && GLOBAL.equals(service.getServiceType())) {
                if (LOG.isFinerEnabled()) {
                    LOG.finer("global service is" + service);
                }
                globalServiceID = service.getService_id();
            }
        }
    }
    @SMConsole(description = "Get all Aus Services")
    public Map<Long, AusService> getAllAusServicesMap() {
        return this.serviceMap;
    }

    @SMConsole(description = "Get all Aus Templates to Service mappings")
    public Map<Long, Map<Long, AusTemplateService>> getAllAusTemplateToServicesMap() {
        return this.templateToServiceMap;
    }

    @SMConsole(description = "Get all enabled Aus Services for a given templateID", parameterNames = {
            "templateId"
    })
    public List<AusService> getAllServices(long templateId) {
        List<AusService> services = null;
        try {
            lock.acquireReadLock();
            services = new ArrayList<AusService>();
            Map<Long, AusTemplateService> tmplMap = templateToServiceMap.get(templateId);
            if (tmplMap != null) {
                for (AusTemplateService tmpSrvc : tmplMap.values()) {
                    AusService service = serviceMap.get(tmpSrvc.getServiceId());
                    AusService serviceToAdd = null;

                    if (service != null && tmpSrvc.getEnabled()) {
                        serviceToAdd = findServiceToAdd(templateId, service);
                        if (serviceToAdd != null) {
                            // The copy takes its orig and term order from the template link
                            // instead of the version, so the cached AusService keeps its own order
                            // values.
                            serviceToAdd = new AusService(serviceToAdd.getId(),
                                    serviceToAdd.getName(), serviceToAdd.getServiceType(),
                                    serviceToAdd.getVersion(), serviceToAdd.getVersionType(),
                                    serviceToAdd.getLatestVersion(),
                                    serviceToAdd.getDefaultVersion(),
                                    serviceToAdd.getApplicationName(),
                                    tmpSrvc.getOrigOrder(),
                                    tmpSrvc.getTermOrder(),
                                    serviceToAdd.getOrigGroup(), serviceToAdd.getTermGroup(),
                                    serviceToAdd.getUpComponent(), serviceToAdd.getFsComponent(),
                                    serviceToAdd.getService_id(), serviceToAdd.getToState(),
                                    serviceToAdd.getDeploymentType(),
                                    serviceToAdd.getTrustStatus());
                            services.add(serviceToAdd);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("getAllService(" + templateId + ") failed " + e, e);
        } finally {
            lock.releaseReadLock();
        }
        return services;
    }

    private AusService findServiceToAdd(long templateId, AusService service) {
        // Picks what a template link should yield: a Latest row becomes the cluster's latest
        // version, a Default row becomes the preferred version or else the latest, and a concrete
        // version is returned only if it is installed in this cluster. Returns null when nothing
        // matches.
        AusService latestService;
        AusService defaultService;
        AusService serviceToAdd = null;
        if (LATEST.equals(service.getVersionType())) {
            latestService = findLatestService(templateId, service);
            if (latestService != null) {
                serviceToAdd = latestService;
            }

        } else if (DEFAULT.equals(service.getVersionType())) {
            defaultService = findDefaultService(templateId, service);
            if (defaultService != null) {
                if (LOG.isFineEnabled()) {
                    LOG.fine("adding preferred service:" + defaultService);
                }
                serviceToAdd = defaultService;
            }
        } else {
            if (isServiceVersionInstalledInCluster(service.getId())) {
                if (LOG.isFineEnabled()) {
                    LOG.fine("adding service:" + service);
                }
                serviceToAdd = service;
            }
        }
        return serviceToAdd;
    }

    private AusService findDefaultService(long templateId, AusService service) {
        // Tries the version flagged preferred in this cluster first, then the one flagged latest;
        // returns null if neither exists. Both lookups log only at fine level.
        AusService defaultService;
        defaultService = this.getPreferredClusterService(service.getService_id());
        if (defaultService == null) {
            if (LOG.isFineEnabled()) {
                LOG.fine("getAllServices: can't find default version of "
                        + service.getName() + " for templateId="
                        + templateId + ". Attempt to get latest version");
            }
            defaultService = this.getLatestClusterService(service.getService_id());
            if (defaultService == null) {
                if (LOG.isFineEnabled()) {
                    LOG.fine("getAllServices: can't find latest version of "
                            + service.getName() + " for templateId="
                            + templateId);
                }
            }
        }
        return defaultService;
    }

    private AusService findLatestService(long templateId, AusService service) {
        // Thin wrapper over getLatestClusterService that adds fine-level logging for the found and
        // not-found cases; templateId is used only in the log text.
        AusService latestService;
        latestService = this.getLatestClusterService(service.getService_id());
        if (latestService == null) {
            if (LOG.isFineEnabled()) {
                LOG.fine("getAllServices: can't find latest version of "
                        + service.getName() + " for templateId="
                        + templateId);
            }
        } else {
            if (LOG.isFineEnabled()) {
                LOG.fine("adding latest service:" + latestService);
            }
        }
        return latestService;
    }

    @SMConsole(description = "Get the AUS Service based on a service id.", parameterNames = {
    "serviceId"
    })
    public AusService getService(Long id) {
        // Looks up by service-version id with no lock and no Latest or Default resolution.
        return this.serviceMap.get(id);
    }

    @SMConsole(description = "Get the TemplateService for the provided templateId and serviceId.", parameterNames = {
            "templateId", "serviceId"
    })
    public AusTemplateService getTemplateServiceByIds(long templateId, long serviceId) {
        try {
            lock.acquireReadLock();
            Map<Long, AusTemplateService> tmplMap = templateToServiceMap.get(templateId);
            // Returns null either when the template has no links or when it has no link to that
            // service-version id.
            return tmplMap == null ? null : tmplMap.get(serviceId);
        } finally {
            lock.releaseReadLock();
        }
    }
    @SMConsole(description = "Get all Named Aus Services")
    public List<NamedService> getAllNamedServices() {
        try {
            lock.acquireReadLock();
            // The lock guards only the read of the field. The list is replaced, never changed, by
            // updateDAO, so a caller holding the returned list keeps a stable snapshot.
            return orderedNamedServices;
        } finally {
            lock.releaseReadLock();
        }
    }

    @SMConsole(description = "Get the installed service by the name of it and its version. "
            + "If version is null, take the one with the highest version.", parameterNames = {
            "applicationName"
    })
    public AusService getServiceByApplicationName(String applicationName) {
        // Resolves the name to a version id, then resolves that version: Latest becomes the
        // cluster's latest, Default becomes preferred or else latest, and a concrete version is
        // returned only if installed in this cluster. Returns null for an unknown name, an
        // uninstalled version, or after a logged exception.
        AusService rtnService = null;
        lock.acquireReadLock();
        try {
            Long sversionId = applicationToIdMap.get(applicationName);
            if (sversionId != null) {
                rtnService = serviceMap.get(sversionId);
                // Read before any version-type branch, because both resolution paths look up by
                // the zr_service id and not by the version id.
                Long serviceId = rtnService.getService_id();
                //if preferred or latest version of the service is requested, then replace the
                //service version with the preferred or latest version
                if (LATEST.equals(rtnService.getVersionType())) {
                    rtnService = getLatestClusterService(serviceId);
                    if (rtnService == null) {
                        LOG.fine("Latest version for application : " + applicationName
                                + "is not installed");
                    }
                } else if (DEFAULT.equals(rtnService.getVersionType())) {
                    rtnService = getPreferredClusterService(serviceId);
                    if (rtnService == null) {
                        LOG.fine("Preferred version for application : " + applicationName
                                + "is not installed, trying latest.");
                        rtnService = getLatestClusterService(serviceId);
                        if (rtnService == null) {
                            LOG.fine("Latest version for application : " + applicationName
                                    + "is not installed");
                        }
                    }
                } else if (isServiceVersionInstalledInCluster(rtnService.getId()) == false) {
                    rtnService = null;
                    if (rtnService == null) {
                        LOG.fine("Application : " + applicationName
                                + "is not installed");
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("getServiceByApplicationName(" + applicationName + ") failed " + e, e);
        } finally {
            lock.releaseReadLock();
        }
        return rtnService;
    }

    @SMConsole(description = "Given a service name, find all service versions which have this name.", parameterNames = {
            "serviceName"
    })
    public List<AusService> getAllServicesByServiceName(String serviceName) {
        // Reads the database rather than the cache, so it sees rows that no event has delivered
        // yet. Returns an empty list when the query fails.
        Object[] params = new Object[] {
                serviceName
        };

        List<AusService> rtnList = new ArrayList<AusService>();

        try {
            @SuppressWarnings("unchecked")
            Map<Long, AusService> map =
                    (Map<Long, AusService>) dataSource.executeQuery(getAllServiceVersionsForServiceName,
                            params,
                            getServiceMapper());
            rtnList.addAll(map.values());
        } catch (DMException e) {
            LOG.error("Unable to find service versions for given service name=" + serviceName);
        }

        return rtnList;
    }

    @SMConsole(description = "Given a service name, find all service versions which have this name.", parameterNames = {
            "serviceName"
    })
    public List<AusService> getServicesByServiceName(String serviceName) {
        // Scans the cache, matching names while ignoring case, and includes Latest and Default
        // placeholder rows. A null name throws inside the try and is caught and logged, so the
        // caller gets an empty list.
        List<AusService> list = new ArrayList<AusService>();

        try {
            if (serviceName == null) {
                LOG.fine("getServicesByServiceName: serviceName is null");
                throw new NullPointerException("serviceName is null");
            }

            for (AusService service : this.serviceMap.values()) {

                if (serviceName.equalsIgnoreCase(service.getName())) {
                    if (LOG.isFinerEnabled()) {
                        LOG.finer("aus service " + serviceName + ": " + service);
                    }
                    list.add(service);
                }
            }

        } catch (Exception e) {
            LOG.error("Exception: ", e);
        }
        return list;
    }

    @SMConsole(description = "Given a service name, find service ID which has this name.", parameterNames = {
            "serviceName"
    })
    public Long getServiceIDByServiceName(String serviceName) {
        // Returns the zr_service id of the first cached version whose name matches ignoring case.
        // All versions joined to one zr_service row carry the same name and id, so any match
        // yields the same answer when only one zr_service row has that name.
        if (serviceName == null) {
            LOG.fine("getServicesByServiceName: serviceName is null");
            return null;
        }

        for (AusService service : this.serviceMap.values()) {
            if (serviceName.equalsIgnoreCase(service.getName())) {
                return service.getService_id();
            }
        }
        if (LOG.isFineEnabled()) {
            LOG.fine("getServiceIDByServiceName: Service ID not found for service:" + serviceName);
        }
        return null;
    }

    public String getClusterOverrideValueOfAttribute(String clusterName, String serviceName, String attributeName) {
        // Asks the database directly, bypassing the override caches. Returns null both when no row
        // matches and when the query fails; when several rows match, the first one wins.
        String attributeValue = null;
        Object[] params = new Object[] {
                clusterName, attributeName, serviceName
        };
        try {
            attributeValue = (String)dataSource.executeQuery(getClusterOverriddenAttrVal, params, this.getRSMgetClusterOverriddenValue());
        } catch (DMException e) {
            LOG.error("Unable to fetch cluster overridden value for service-" + serviceName + " cluster-" + clusterName + " attribute-" + attributeName);
        }

        return attributeValue;
    }
    public List<Map<String, String>> getServiceNameForPU(String puName) {
        // Returns null when the query throws, but an empty list when the PU simply has no rows, so
        // callers can tell the two cases apart.
        List<Map<String, String>> puServicesInfoList = null;
        Object[] params = new Object[] {
                puName
        };
        try {
            puServicesInfoList = (List<Map<String, String>>)dataSource.executeQuery(getServiceNameForPU, params, this.getRSMgetServiceNameForPU());
        } catch (Exception e) {
            LOG.error("Unable to fetch service name for PU " + puName);
        }

        return puServicesInfoList;
    }
    private Long getServiceVersionIDByServiceNameAndVersion(String serviceName, String serviceVersion) {
        // Returns the first cached version whose name and version string both match ignoring case,
        // or null when either argument is null or nothing matches.
        if (serviceName == null) {
            LOG.fine("getServiceVersionIDByServiceNameAndVersion: serviceName is null");
            return null;
        }
        if (serviceVersion == null) {
            LOG.fine("getServiceVersionIDByServiceNameAndVersion: serviceVersion is null");
            return null;
        }

        for (AusService service : this.serviceMap.values()) {
            if (serviceName.equalsIgnoreCase(service.getName()) && serviceVersion.equalsIgnoreCase(service.getVersion())) {
                return service.getId();
            }
        }
        if (LOG.isFineEnabled()) {
            LOG.fine("getServiceVersionIDByServiceNameAndVersion: Service version ID not found for service:" + serviceName + " version: "
                     + serviceVersion);
        }
        return null;
    }
    @SMConsole(description = "Get the default attributes based on a service id in the zr_service table.",
            parameterNames = {
                    "serviceId"
            })
    public Map<String, DefaultAttribute> getDefaultAttributesById(Long id) {
        try {
            lock.acquireReadLock();
            return defaultAttributeMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }

    @SMConsole(description = "Get the cluster default value for a service id in the"
            + " zr_service table and attribute name.",
            parameterNames = {
            "serviceId", "attributeName"
    })
    public ClusterDefaultAttribute getClusterDefaultAttribute(Long id, String attrName) {
        Long clusterId = null;

        // If the cluster id is not set return null.
        clusterId = getAusInstanceDAO().getMyClusterId();
        if (clusterId == null) {
            return null;
        } else {

            try {
                lock.acquireReadLock();
                if (servcIdToClusterIdToClusterDefaultAttrMap == null
                        || servcIdToClusterIdToClusterDefaultAttrMap.get(id) == null
                        || servcIdToClusterIdToClusterDefaultAttrMap.get(id).get(clusterId) == null) {
                    return null;
                } else {
                    return servcIdToClusterIdToClusterDefaultAttrMap.get(id).get(clusterId).get(attrName);
                }
            } finally {
                lock.releaseReadLock();
            }
        }
    }
    @SMConsole(description = "Get the Cluster default value based on service id in the zr_service table and attribute name.",
            parameterNames = {
            "serviceId", "attributeName"
    })
    public ClusterDefaultAttribute getClusterDefaultEncryptedAttribute(Long id, String attrName) {
        Long clusterId = null;

        // If the cluster id is not set return null.
        clusterId = getAusInstanceDAO().getMyClusterId();
        if (clusterId == null) {
            return null;
        } else {

            try {
                lock.acquireReadLock();
                if (servcIdToClusterIdToClusterDefaultAttrMap == null
                        || servcIdToClusterIdToClusterDefaultAttrMap.get(id) == null
                        || servcIdToClusterIdToClusterDefaultAttrMap.get(id).get(clusterId) == null) {
                    return null;
                } else {
                    return servcIdToClusterIdToClusterDefaultAttrMap.get(id).get(clusterId).get(attrName);
                }
            } finally {
                lock.releaseReadLock();
            }
        }
    }

    @SMConsole(description = "Get a default value based a service id in the zr_service table and attribute name.",
            parameterNames = {
                    "serviceId", "attributeName"
            })
    public DefaultAttribute getDefaultAttribute(Long id, String attrName) throws NoAttributeFoundException {
        try {
            lock.acquireReadLock();
            if (defaultAttributeMap.get(id) == null) {
                throw new NoAttributeFoundException(this.getClass() + ":Attribute name:" + attrName + " for service:" + id + " does not exist");
            } else {
                return defaultAttributeMap.get(id).get(attrName);
            }
        } finally {
            lock.releaseReadLock();
        }
    }
    @SMConsole(description = "Get a default encrypted value based a service id in the zr_service table and attribute name.",
            parameterNames = {
                    "serviceId", "attributeName"
            })
    public DefaultAttribute getDefaultEncryptedAttribute(Long id, String attrName)
            throws NoAttributeFoundException {
        try {
            lock.acquireReadLock();
            if (defaultEncryptedAttributeMap.get(id) == null) {
                LOG.error("Attribute name:" + attrName + " for service:" + id + " does not exist");
                throw new NoAttributeFoundException(this.getClass() + ":Attribute name:"
                        + attrName + " for service:" + id + " does not exist");
            } else {
                return defaultEncryptedAttributeMap.get(id).get(attrName);
            }
        } finally {
            lock.releaseReadLock();
        }
    }


    /**
     * Returns the dependency application names for this cluster and the version behind the
     * application name. Returns null when the cluster id is unknown, the name is not cached, or
     * the query throws. The database query runs while the read lock is held.
     */
    public List<String> getDependencyByApplicationName(String applicationName) {
        Long clusterId = null;

        // If the cluster id is not set return null.
        clusterId = getAusInstanceDAO().getMyClusterId();
        if (clusterId != null) {
            try {
                lock.acquireReadLock();
                Long sversionId = applicationToIdMap.get(applicationName);
                if (sversionId == null) {
                    return null;
                } else {
                    Object[] params = new Object[] {
                            clusterId,
                            sversionId
                    };
                    return (List<String>) dataSource.executeQuery(
                            getDependencybyServiceVersionIdAndClusterId, params,
                            this.getServiceDependency());
                }
            } catch (Exception e) {
                LOG.error("Error encountered.", e);
            } finally {
                lock.releaseReadLock();
            }
        }
        return null;
    }
    @SMConsole(description = "Get encrypted Y/N value based a service id in the zr_service table and attribute name.",
            parameterNames = {
                    "serviceId", "attributeName"
            })
    public boolean isEncryptedAttribute(Long id, String attrName) {
        try {
            lock.acquireReadLock();
            if (defaultEncryptedAttributeMap.get(id) == null) {
                return false;
            } else {
                return defaultEncryptedAttributeMap.get(id).containsKey(attrName);
            }

        } finally {
            lock.releaseReadLock();
        }
    }
    @SMConsole(description = "Get a service ID of the zr_service table from the service id "
            + "in the zr_service_version table",
            parameterNames = {
        "serviceId"
    })
    public Long getServiceIdFromServiceVersionId(Long id) throws Exception {
        try {
            lock.acquireReadLock();
            if (serviceMap.get(id) == null) {
                throw new Exception("No AusService is found for service ID:" + id);
            } else {
                return serviceMap.get(id).getService_id();

            }
        } finally {
            lock.releaseReadLock();
        }
    }

    // this method will be used only while the replication framework
    // will trigger the dao to update the cache
    protected ResultSetMapper getDefaultAttributeMapperByAttributeID() {
        // Overwrites defaultAttribute on every row, so it returns the last row, or null when there
        // is none.
        return new ResultSetMapper() {

            public DefaultAttribute mapResults(ResultSet results) throws SQLException,
                    DMException {
                DefaultAttribute defaultAttribute = null;
                while (results.next()) {
                    Long id = (Long) results.getObject("service_id");
                    Long attributeId = (Long) results.getObject("id");
                    defaultAttribute = new DefaultAttribute(id, results
                            .getString("attribute_name"), results
                            .getString("factory_default_value"), results
                            .getString("enterprise_override_value"),
                            attributeId);
                }
                return defaultAttribute;
            }
        };
    }

    protected DefaultAttribute getAttributeMetaTable(Long id) {
        // Returns null both when the attribute row is missing and when the query fails; the
        // failure is only logged.
        DefaultAttribute newObject = null;
        try {
            Object[] params = new Object[] {
                    id
            };

            newObject = (DefaultAttribute) dataSource.executeQuery(getAllDefaultAttributesByAttributeID, params,
                    getDefaultAttributeMapperByAttributeID());
        } catch (Exception e) {
            LOG.error("Error while fetching service attribute of id=" + id
                    + " from DataBase : " + e.getMessage());

        }
        return newObject;
    }

    /**
     * Insert and update re-read the row, drop any cached entry with the same map id in any
     * cluster, prune emptied clusters, then file the row under its cluster and application name.
     * Delete finds the cached entry by id and removes it. If the re-read returns null, the cache
     * is left as it is. Any exception calls reinit.
     */
    protected void handleClusterServiceTableUpdates(Long id, OperationType operation) {
        AusClusterService clusterService = null;
        AusClusterService newInstance = null;
        Long clusterId = null;
        String svcName = null;
        try {
            if (operation.equals(OperationType.UPDATE) ||
                    operation.equals(OperationType.INSERT)) {

                newInstance = (AusClusterService) dataSource.executeQuery(
                        getClusterServiceByMapTableId,
                        new Object[] {
                            id
                        },
                        getClusterServiceByMapTableId());
                if (newInstance != null) {
                    try {
                        lock.acquireWriteLock();
                        for (Map.Entry<Long, Map<String, AusClusterService>> instances :
                            clusterIdToServiceMap.entrySet()) {
                            for (Map.Entry<String, AusClusterService> entry : instances.getValue()
                                    .entrySet()) {
                                // Matching on the map id, not on the key, clears the old entry
                                // even when the update moved the row to another cluster or
                                // application name. ConcurrentHashMap iterators allow removal
                                // during this loop.
                                if (id.equals(entry.getValue().getId())) {
                                    instances.getValue().remove(entry.getKey());
                                }
                            }
                            if (instances.getValue().isEmpty()) {
                                clusterIdToServiceMap.remove(instances.getKey());
                            }
                        }
                        if (clusterIdToServiceMap.get(newInstance.getClusterId()) == null) {
                            clusterIdToServiceMap.put(newInstance.getClusterId(),
                                    new ConcurrentHashMap<String, AusClusterService>());
                        }

                        clusterIdToServiceMap.get(newInstance.getClusterId()).put
                            (newInstance.getServiceName(),
                                    newInstance);

                    } finally {
                        lock.releaseWriteLock();
                    }
                }

            } else { // delete
                try {
                    lock.acquireWriteLock();
                    for (Map.Entry<Long, Map<String, AusClusterService>> instances :
                        clusterIdToServiceMap.entrySet()) {
                        for (Map.Entry<String, AusClusterService> entry : instances.getValue()
                                .entrySet()) {
                            clusterService = entry.getValue();
                            if (id.equals(clusterService.getId())) {
                                clusterId = clusterService.getClusterId();
                                svcName = clusterService.getServiceName();
                                // The break leaves only the inner loop; clusterId and svcName keep
                                // the matched values unless a later entry carries the same id.
                                break;
                            }
                        }
                    }
                    if (clusterId != null) {
                        clusterIdToServiceMap.get(clusterId).remove(svcName);
                        if (clusterIdToServiceMap.get(clusterId).isEmpty()) {
                            clusterIdToServiceMap.remove(clusterId);
                        }
                    }

                } finally {
                    lock.releaseWriteLock();
                }
            }
        } catch (Exception e) {
            LOG.error("Error while updating cache for change in table " + CLUSTER_SERVICE_MAP_TABLE
                    + " For id=" + id + "Exception:" + e.getMessage());
            reinit();
        }

    }

    /**
     * The id is a zr_service_version id. INSERT loads every rule of that version and appends them;
     * DELETE removes every cached rule of that version; UPDATE changes nothing here. Any exception
     * logs and calls reinit.
     */
    protected void handleServiceRoutingRuleTableUpdates(Long id, OperationType operation) {
        List<ServiceRoutingRule> newInstanceList = null;
        try {
            if (operation.equals(OperationType.INSERT)) {

                newInstanceList = (List<ServiceRoutingRule>) dataSource.executeQuery(
                        getServiceRoutingRulesForServiceById,
                        new Object[] {
                            id
                        },
                        getServiceRoutingRuleMapperById());
                if (newInstanceList != null) {
                    try {
                        lock.acquireWriteLock();
                        for(ServiceRoutingRule newInstance : newInstanceList) {
                            if (serviceNameToRoutingRuleMap.get(newInstance.getServiceName()) == null) {
                                serviceNameToRoutingRuleMap.put(newInstance.getServiceName(),
                                        new ConcurrentHashMap<String, List<ServiceRoutingRule>>());
                            }
                            if (serviceNameToRoutingRuleMap.get(newInstance.getServiceName()).get(newInstance.getServiceVersion()) == null) {
                                serviceNameToRoutingRuleMap.get(newInstance.getServiceName()).put(newInstance.getServiceVersion(),
                                        new ArrayList<ServiceRoutingRule>());
                            }
                            serviceNameToRoutingRuleMap.get(newInstance.getServiceName()).get(newInstance.getServiceVersion()).add(newInstance);
                        }
                    } finally {
                        lock.releaseWriteLock();
                    }

                }

            }
            if (operation.equals(OperationType.DELETE)) {
                try {
                    lock.acquireWriteLock();
                    // Matching rules are collected first and removed afterwards, because removing
                    // from the ArrayList while the for-each loop walks it would throw
                    // ConcurrentModificationException.
                    List<ServiceRoutingRule> delList = new ArrayList<ServiceRoutingRule>();
                    for (Map.Entry<String, Map<String, List<ServiceRoutingRule>>> instances : serviceNameToRoutingRuleMap.entrySet()) {
                        for (Map.Entry<String, List<ServiceRoutingRule>> entry : instances.getValue().entrySet()) {
                            for (ServiceRoutingRule routingRule :  entry.getValue()) {
                                if (id.equals(routingRule.getServiceVersionId())) {
                                    delList.add(routingRule);
                                }
                            }
                        }
                    }
                    for (ServiceRoutingRule delRoutingRule : delList) {
                        // Removes the rule, then prunes the version map and the service map once
                        // each is empty, so a later INSERT starts from fresh buckets.
                        serviceNameToRoutingRuleMap.get(delRoutingRule.getServiceName()).get(delRoutingRule.getServiceVersion()).remove(delRoutingRule);
                        if (serviceNameToRoutingRuleMap.get(delRoutingRule.getServiceName()).get(delRoutingRule.getServiceVersion()).isEmpty()) {
                            serviceNameToRoutingRuleMap.get(delRoutingRule.getServiceName()).remove(delRoutingRule.getServiceVersion());
                        }
                        if (serviceNameToRoutingRuleMap.get(delRoutingRule.getServiceName()).isEmpty()) {
                            serviceNameToRoutingRuleMap.remove(delRoutingRule.getServiceName());
                        }
                    }
                } finally {
                    lock.releaseWriteLock();
                }
            }
        } catch (Exception e) {
            LOG.error("Error while updating cache for change in table " + SERVICE_ROUTING_RULE_TABLE
                    + " For id=" + id + "Exception:" + e.getMessage());
            reinit();
        }

    }

    /**
     * Handles an UPDATE of one attribute metadata row. Reads the new row, captures the cached
     * value, and replaces it in the default map when the service already has attributes, and in
     * the encrypted map only when it was already there. Then it notifies the attribute listeners
     * of the service when the value changed. It takes the write lock itself.
     */
    public void handleAttributeMetaTableUpdates(Long id) {
        DefaultAttribute oldAttObj = null;
        DefaultAttribute newAttObj = null;

        try {
            newAttObj = getAttributeMetaTable(id);
            if (newAttObj != null) {
                oldAttObj = defaultAttributeMap.get(newAttObj.getService_id()).get(
                        newAttObj.getAttributeName());
                try {
                    lock.acquireWriteLock();

                    if (defaultAttributeMap.get(newAttObj.getService_id()) != null) {
                        defaultAttributeMap.get(newAttObj.getService_id()).put(
                                newAttObj.getAttributeName(), newAttObj);
                    }
                    if (defaultEncryptedAttributeMap.get(newAttObj.getService_id()) != null
                            && defaultEncryptedAttributeMap.get(newAttObj.getService_id()).get(
                                    newAttObj.getAttributeName()) != null) {
                        defaultEncryptedAttributeMap.get(newAttObj.getService_id()).put(
                                newAttObj.getAttributeName(), newAttObj);
                    }
                } finally {
                    lock.releaseWriteLock();
                }

            }
        } catch (Exception e) {
            LOG.error("Error while updating cache for change in table " + ATTRIBUTE_META_TABLE
                    + " For id=" + id);
            reinit();
            return;

        }

        // newAttObj being null means oldAttObj was never read, so both are null and nothing is
        // notified. Otherwise a listener hears of the change unless the old and new objects are
        // equal.
        if (oldAttObj == null && newAttObj == null) {
            return;
        } else if (oldAttObj == null || newAttObj == null) {
            //if any of them are null, then notify Listeners
        } else if (oldAttObj.equals(newAttObj)) {
            // there is nothing changed so no listeners need to
            // be notified
            return;
        }
        LOG.fine("Notifying Listeners for change in service attribute...");

        Long serviceId;
        if (newAttObj != null) {
            serviceId = newAttObj.getService_id();
        } else {
            serviceId = oldAttObj.getService_id();
        }
        Map<Long, AusService> versionIdToServiceMap = serviceIdToServiceMap
                .get(serviceId);
        if (versionIdToServiceMap != null) {
            // Only the name of the first entry is used. Every entry under one service id comes
            // from the same zr_service row, so any of them yields the same name.
            Entry<Long, AusService> ausEntry = versionIdToServiceMap
                    .entrySet().iterator().next();
            updateAttributeListeners(oldAttObj, newAttObj, ausEntry.getValue().getName());
        }
    }

    protected ResultSetMapper getClusterServiceByMapTableId() {
        return new RSMgetClusterServiceByMapTableId();
    }

    protected ResultSetMapper getClusterDefaultAttributeMapperByMapTableID() {
        return new RSMgetClusterDefaultAttributeMapperByTableID();
    }

    /**
     * @return a new ResultSetMapper that returns the first cluster override value
     * of a ResultSet, or null if there is none.
     */
    protected ResultSetMapper getRSMgetClusterOverriddenValue() {
        // Used by getClusterOverrideValueOfAttribute; see RSMgetClusterOverriddenValue for how
        // several rows are reduced to one value.
        return new RSMgetClusterOverriddenValue();
    }

    protected ResultSetMapper getRSMgetServiceNameForPU() {
        return new RSMgetServiceNameForPU();
    }

    /**
     * this method is called when any update
     * is done to the attribute cluster table
     */
    protected List<ClusterDefaultAttribute> getAttributeClusterMapTable(Long id) {
        // Returns null when the query fails. The mapper skips rows for service 1, so a row of that
        // service yields an empty list instead.
        List<ClusterDefaultAttribute> newObjList = null;

        try {
            Object[] params = new Object[] {
                id
            };
            newObjList = (List<ClusterDefaultAttribute>) dataSource.executeQuery(
                    getAllClusterDefaultAttributesByMapTableID,
                    params, getClusterDefaultAttributeMapperByMapTableID());
        } catch (Exception e) {
            LOG.error("Error while fetching service attribute of id=" + id + " from"
                    + " DataBase : " + e.getMessage());
        }
        return newObjList;
    }

    /**
     * Insert and update re-read the row, record it by row id and by service and cluster, and
     * notify listeners when the row's cluster is this instance's cluster. Delete uses the row-id
     * map to find what to remove, prunes empty levels, and notifies with a null new value.
     * Exceptions call reinit.
     */
    public void handleClusterDefaultAttrUpdate(Long id, OperationType operation) {
        List<ClusterDefaultAttribute> newAttObjList = null;
        // Fetched once before either branch; its cluster id is compared with each row's cluster to
        // decide whether to notify.
        AusInstance ausInstance = getAusInstanceDAO().getMyAusInstance();

        try {
            if (operation.equals(OperationType.UPDATE) ||
                    operation.equals(OperationType.INSERT)) {
                newAttObjList = this.getAttributeClusterMapTable(id);
                if (newAttObjList != null) {
                    try {
                        lock.acquireWriteLock();

                        for (ClusterDefaultAttribute newAttObject : newAttObjList) {
                            ClusterDefaultAttribute oldAttObject = null;
                            Long newServiceId = newAttObject.getService_id();
                            Long newClusterId = newAttObject.getClusterId();

                            // Captured before the put below overwrites it, so listeners receive
                            // the previous override as the old value, or null for a new override.
                            if (servcIdToClusterIdToClusterDefaultAttrMap.get(newServiceId) != null &&
                                    servcIdToClusterIdToClusterDefaultAttrMap.get(newServiceId).get(newClusterId)
                                    != null) {
                                oldAttObject = servcIdToClusterIdToClusterDefaultAttrMap.get(
                                        newAttObject.getService_id()).get(
                                                newAttObject.getClusterId()).get(
                                                        newAttObject.getAttributeName());
                            }

                            // Only the first object for a row id and service is kept here,
                            // matching how the init mapper fills this map.
                            if (clusterDefaultAttrMap.get(id) == null) {
                                clusterDefaultAttrMap.put(id,
                                        new ConcurrentHashMap<Long, ClusterDefaultAttribute>());
                            }
                            if (clusterDefaultAttrMap.get(id).get(newServiceId) == null) {
                                clusterDefaultAttrMap.get(id).put(newServiceId, newAttObject);
                            }

                            if (servcIdToClusterIdToClusterDefaultAttrMap.get(newServiceId) == null) {
                                servcIdToClusterIdToClusterDefaultAttrMap.put(
                                        newServiceId,
                                        new ConcurrentHashMap<Long, Map<String,
                                        ClusterDefaultAttribute>>());
                            }

                            if (servcIdToClusterIdToClusterDefaultAttrMap.get(newServiceId).get(newClusterId) == null) {
                                servcIdToClusterIdToClusterDefaultAttrMap.get(
                                        newServiceId).put(newClusterId,
                                                new ConcurrentHashMap<String, ClusterDefaultAttribute>());
                            }

                            servcIdToClusterIdToClusterDefaultAttrMap.get(newServiceId).get(newClusterId)
                            .put(newAttObject.getAttributeName(), newAttObject);

                            Map<Long, AusService> versionIdToServiceMap = serviceIdToServiceMap.get(newServiceId);
                            if (versionIdToServiceMap != null) {
                                Entry<Long, AusService> ausEntry = versionIdToServiceMap.entrySet().iterator().next();

                                // update listeners only if ausinstance's cluster is identical to the cluster that has overriden attributes

                                if (ausInstance.getCluster_id().equals(newClusterId)) {
                                    updateAttributeListeners(oldAttObject, newAttObject, ausEntry.getValue().getName());
                                }
                            }
                        }

                    } finally {
                        lock.releaseWriteLock();
                    }
                }
            } else {
                try {
                    // Read before the write lock is taken. A row id absent from
                    // clusterDefaultAttrMap ends in the inner catch, which logs and calls reinit.
                    Map<Long, ClusterDefaultAttribute> list = clusterDefaultAttrMap.get(id);
                    try {
                        lock.acquireWriteLock();
                        for (Map.Entry<Long, ClusterDefaultAttribute> entry : list.entrySet()) {
                            ClusterDefaultAttribute oldObj = entry.getValue();
                            Long oldServiceId = oldObj.getService_id();
                            Long oldClusterId = oldObj.getClusterId();
                            if (clusterDefaultAttrMap.get(id) != null && clusterDefaultAttrMap.get(id).get(oldServiceId) != null) {
                                clusterDefaultAttrMap.get(id).remove(oldServiceId);
                            }

                            if (clusterDefaultAttrMap.get(id).isEmpty()) {
                                clusterDefaultAttrMap.remove(id);
                            }

                            // Removes the attribute, then drops the cluster level and the service
                            // level once each becomes empty.
                            servcIdToClusterIdToClusterDefaultAttrMap.get(oldServiceId)
                                    .get(oldClusterId)
                                    .remove(oldObj.getAttributeName());

                            if (servcIdToClusterIdToClusterDefaultAttrMap.get(oldServiceId)
                                    .get(oldClusterId).isEmpty()) {
                                servcIdToClusterIdToClusterDefaultAttrMap.get(oldServiceId).remove(oldClusterId);
                            }

                            if (servcIdToClusterIdToClusterDefaultAttrMap.get(oldServiceId).isEmpty()) {
                                servcIdToClusterIdToClusterDefaultAttrMap.remove(oldServiceId);
                            }

                            Map<Long, AusService> versionIdToServiceMap = serviceIdToServiceMap.get(oldServiceId);
                            if (versionIdToServiceMap != null) {
                                Entry<Long, AusService> ausEntry = versionIdToServiceMap.entrySet().iterator().next();

                                //update listeners only if ausinstance cluster is identical to the cluster that has first overriden the attribute

                                if (ausInstance.getCluster_id().equals(oldClusterId)) {
                                    updateAttributeListeners(oldObj, null, ausEntry.getValue().getName());
                                }
                            }
                        }


                    } finally {
                        lock.releaseWriteLock();
                    }
                } catch (Exception e) {
                    LOG.error("Error while updating cache for change in table "
                            + CLUSTER_DEFAULT_ATTR_TABLE + " For id=" + id);
                    reinit();
                }
            }
        } catch (Exception e) {
            LOG.error("Error while updating cache for change in table "
                    + ATTRIBUTE_META_TABLE + " For id=" + id);
            reinit();
        }
    }

    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    public void updateDAO(DAOTableEvent tableEvent) {
        String tableName = tableEvent.getTableName();
        OperationType operation = tableEvent.getOperation();
        final Long id = tableEvent.getKey();
        if (LOG.isFineEnabled()) {
            LOG.fine("updateDAO: table = " + tableName + " operation = " + operation + " event = " + tableEvent);
        }
        Object oldObject = null;
        Object newObject = null;
        List<Object> oldObjectList = null;
        List<Object> newObjectList = null;
        try {
            if (SERVICE.equals(tableName) || SERVICE_VERSION.equals(tableName)) {
                // Only for zr_service_version
                if (SERVICE_VERSION.equals(tableName)) {
                    // Runs before the write lock below is taken; the routing handler acquires and
                    // releases the lock on its own.
                    handleServiceRoutingRuleTableUpdates(id, operation);
                }

                Map<Long, AusService> affectedServices = new HashMap<Long, AusService>();

                Object[] params = new Object[] {
                    id
                };

                // A zr_service event carries a zr_service id, so every version of that service is
                // re-read, deletes included; after a delete that removed the rows, the map is
                // empty and nothing changes.
                if (SERVICE.equals(tableName)) {
                    affectedServices =
                            (Map<Long, AusService>) dataSource.executeQuery(getAllServiceVersionsForService,
                                    params,
                                    getServiceMapper());

                } else {
                    if (DAOReplicationEvent.OperationType.DELETE != operation) {
                        affectedServices =
                                (Map<Long, AusService>) dataSource.executeQuery(getAllServicesById,
                                        params,
                                        getServiceMapper());
                    } else {
                        // A deleted version row can no longer be queried, so the cached copy
                        // stands in for it, letting the switch below remove it and report it as
                        // the old object.
                        AusService tmpSvc = serviceMap.get(id);
                        if (tmpSvc != null) {
                            affectedServices.put(id, tmpSvc);
                        }
                    }

                }

                lock.acquireWriteLock();
                try {
                    for (AusService svc : affectedServices.values()) {
                        switch (operation) {
                        case DELETE:
                            // A delete removes the version from all three version maps; the
                            // service-id bucket is dropped once it is empty so stale service ids
                            // do not remain.
                            oldObject = serviceMap.remove(svc.getId());
                            if (oldObject != null) {
                                applicationToIdMap.remove(((AusService) oldObject).getApplicationName());
                                Map<Long, AusService> tmpServiceMap =
                                        serviceIdToServiceMap.get(svc.getService_id());
                                if (tmpServiceMap != null) {
                                    tmpServiceMap.remove(svc.getId());
                                    if (tmpServiceMap.isEmpty()) {
                                        serviceIdToServiceMap.remove(svc.getService_id());
                                    }
                                }
                            }
                            break;
                        case UPDATE:
                        case INSERT:
                            newObject = svc;
                            oldObject = serviceMap.put(svc.getId(), (AusService) newObject);
                            if (oldObject != null) {
                                // The old application name is removed before the new one is added,
                                // so a renamed version leaves no stale name pointing at its id.
                                applicationToIdMap.remove(((AusService) oldObject).getApplicationName());
                            }

                            // Latest and Default entries are not added to the service-id map
                            if (!LATEST.equals(svc.getVersionType()) && !DEFAULT.equals(svc.getVersionType())) {
                                Map<Long, AusService> tmpServiceMap =
                                        serviceIdToServiceMap.get(svc.getService_id());
                                if (tmpServiceMap != null) {
                                    tmpServiceMap.remove(svc.getId());
                                } else {
                                    tmpServiceMap = new ConcurrentHashMap<Long, AusService>();
                                    serviceIdToServiceMap.put(svc.getService_id(), tmpServiceMap);
                                }
                                tmpServiceMap.put(svc.getId(), svc);
                            }

                            applicationToIdMap.put(svc.getApplicationName(), svc.getId());
                            break;
                        default:
                            if (LOG.isFineEnabled()) {
                                LOG.fine("Unknown event: " + tableEvent);
                            }
                        }

                        // Records one old and new pair per affected service so the list form of
                        // updateListeners can deliver them in order.
                        if (oldObject != null || newObject != null) {
                            if (oldObjectList == null) {
                                oldObjectList = new ArrayList<Object>();
                            }
                            oldObjectList.add(oldObject);
                            if (newObjectList == null) {
                                newObjectList = new ArrayList<Object>();
                            }
                            newObjectList.add(newObject);
                        }
                    }
                } finally {
                    lock.releaseWriteLock();
                }
            } else if (TEMPLATE_SERVICE.equals(tableName)) {
                lock.acquireWriteLock();
                try {

                    // The link is removed first for every operation; an update is then applied as
                    // a fresh insert of the re-read row, and the removed link becomes the old
                    // object.
                    AusTemplateService delObject = templateServiceMap.remove(id);
                    if (delObject != null) {
                        Map<Long, AusTemplateService> tmplSvc =
                                templateToServiceMap.get(delObject.getTemplateId());
                        if (tmplSvc != null) {
                            tmplSvc.remove(delObject.getServiceId());
                        }
                    }

                    if (DAOReplicationEvent.OperationType.DELETE != operation) {
                        Object[] params = new Object[] {
                            id
                        };
                        Map<Long, AusTemplateService> tmpTmplSvcMap =
                                (Map<Long, AusTemplateService>)
                                dataSource.executeQuery(getAllTemplateServiceById,
                                        params,
                                        getTemplateServiceMapper());
                        AusTemplateService ts = tmpTmplSvcMap.get(id);
                        if (ts != null) {
                            templateServiceMap.put(id, ts);
                            if (templateToServiceMap.get(ts.getTemplateId()) == null) {
                                templateToServiceMap.put(ts.getTemplateId(),
                                        new ConcurrentHashMap<Long, AusTemplateService>());
                            }
                            templateToServiceMap.get(ts.getTemplateId()).put(ts.getServiceId(), ts);
                            newObject = ts;
                        } else {
                            if (LOG.isFineEnabled()) {
                                LOG.fine("updateDAO: Expected to find an entry for " + tableEvent
                                        + " but was null");
                            }
                        }
                    }
                    oldObject = delObject;
                } finally {
                    lock.releaseWriteLock();
                }
            } else if (CLUSTER_SERVICE_MAP_TABLE.equals(tableName)) {
                handleClusterServiceTableUpdates(id, operation);
            } else if (NAMED_SERVICE.equals(tableName)) {
                // The whole list is reloaded for any operation on the table, whatever the event
                // id.
                lock.acquireWriteLock();
                try {
                    Object[] params = new Object[] {};
                    List<NamedService> tmpOrderedNamedService =
                            (List) dataSource.executeQuery(getAllNamedServicesOrderRankAsc,
                                    params,
                                    getNamedServiceMapper());
                    orderedNamedServices = tmpOrderedNamedService;
                } finally {
                    lock.releaseWriteLock();
                }
            } else if (ATTRIBUTE_META_TABLE.equals(tableName)
                    && operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
                handleAttributeMetaTableUpdates(id);
            } else if (DEFAULT_SERVICE_ATTRIBUTE.equals(tableName)
                    || ATTRIBUTE_META_TABLE.equals(tableName)
                    || ATTR_VALIDATION_RULE.endsWith(tableName)) {
                // The write lock also covers handleAttributeMetaTableInsertAndDelete, which does
                // not lock on its own.
                lock.acquireWriteLock();
                try {
                    if (ATTRIBUTE_META_TABLE.equals(tableName)) {
                        handleAttributeMetaTableInsertAndDelete(id, operation);
                    }

                    // regenerate the encrypted attributes map
                    List<DefaultAttribute> tmpDefaultEncryptedAttrList =
                            (List<DefaultAttribute>) dataSource.executeQuery(getAllDefaultAttributesByValidationType, new Object[] {ENCRYPTED_TYPE},
                                    getDefaultAttributeMapper());
                    // Cleared and refilled in place while the write lock is held, so readers that
                    // take the read lock never see the map half built.
                    defaultEncryptedAttributeMap.clear();
                    for (DefaultAttribute attribute : tmpDefaultEncryptedAttrList) {
                        if (defaultEncryptedAttributeMap.get(attribute.getService_id()) == null) {
                            defaultEncryptedAttributeMap.put(attribute.getService_id(),
                                    new ConcurrentHashMap<String, DefaultAttribute>());
                        }
                        defaultEncryptedAttributeMap.get(attribute.getService_id()).put(
                                attribute.getAttributeName(), attribute);
                    }

                } finally {
                    lock.releaseWriteLock();
                }
            }
            else if (tableName.equals(CLUSTER_DEFAULT_ATTR_TABLE)) {
                handleClusterDefaultAttrUpdate(id, operation);
            }
        } catch (Exception e) {
            // After reinit, the notification below still runs with whatever old and new objects
            // were collected before the failure.
            LOG.error("Error encountered.", e);
            reinit();
        }

        // Update all listeners
        if (oldObjectList != null && (newObject != null || oldObjectList.size() > 1)) {
            updateListeners(oldObjectList, newObjectList);
        } else if (oldObject != null || newObject != null) {
            updateListeners(oldObject, newObject);
        }
        if (LOG.isFineEnabled()) {
            LOG.fine("updateDAO: Successful for " + tableEvent);
        }
    }

    /**
     * Called from updateDAO while it holds the write lock. INSERT reads the new row, files it
     * under its service and notifies that service's listeners. DELETE cannot re-read the row, so
     * it scans the cache for the attribute id, removes that entry, prunes an emptied service and
     * notifies with a null new value.
     */
    protected void handleAttributeMetaTableInsertAndDelete(Long id, OperationType operation) {

        if (operation.equals(OperationType.INSERT)) {
            DefaultAttribute newAttObj = getAttributeMetaTable(id);
            if (defaultAttributeMap.get(newAttObj.getService_id()) == null) {
                defaultAttributeMap.put(newAttObj.getService_id(),
                        new ConcurrentHashMap<String, DefaultAttribute>());
            }
            defaultAttributeMap.get(newAttObj.getService_id()).put(
                    newAttObj.getAttributeName(), newAttObj);

            Map<Long, AusService> versionIdToServiceMap = serviceIdToServiceMap
                    .get(newAttObj.getService_id());
            if (versionIdToServiceMap != null) {
                Entry<Long, AusService> ausEntry = versionIdToServiceMap
                        .entrySet().iterator().next();
                updateAttributeListeners(null, newAttObj, ausEntry.getValue().getName());
            }
        }

        if (operation.equals(OperationType.DELETE)) {
            DefaultAttribute delAttObj = null;
            String delAttributeName = null;
            Long delServiceId = null;
            boolean attributeFound = false;
            // Scans every service because the cache is keyed by service and name, not by attribute
            // id; both breaks stop at the first match.
            for (Map.Entry<Long, Map<String, DefaultAttribute>> instances : defaultAttributeMap
                    .entrySet()) {
                for (Map.Entry<String, DefaultAttribute> entry : instances
                        .getValue().entrySet()) {
                    if (entry.getValue().getAttributeId() != null
                            && entry.getValue().getAttributeId().equals(id)) {
                        delAttObj = entry.getValue();
                        delAttributeName = entry.getValue()
                                .getAttributeName();
                        delServiceId = entry.getValue().getService_id();
                        attributeFound = true;
                        break;
                    }
                }
                if (attributeFound) {
                    break;
                }
            }
            if (delServiceId != null) {
                defaultAttributeMap.get(delServiceId).remove(delAttributeName);
                if (defaultAttributeMap.get(delServiceId).isEmpty()) {
                    defaultAttributeMap.remove(delServiceId);
                }

                Map<Long, AusService> versionIdToServiceMap = serviceIdToServiceMap.get(delServiceId);
                if (versionIdToServiceMap != null) {
                    Entry<Long, AusService> ausEntry =
                            versionIdToServiceMap.entrySet().iterator().next();
                    updateAttributeListeners(delAttObj, null, ausEntry.getValue().getName());
                }
            }
        }
    }

    public void registerListener(DMListener listener) {
        // Adds to the static list, so one registration receives attribute changes from every
        // instance of this DAO.
        ATTRIBUTE_LISTENERS.add(listener);
    }

    public void removeListener(DMListener listener) {
        ATTRIBUTE_LISTENERS.remove(listener);
    }

    public void registerServiceListener(DMListener listener) {
        // Adds to the static service-listener list, shared by every instance.
        SERVICE_LISTENERS.add(listener);
    }

    public void removeServiceListener(DMListener listener) {
        SERVICE_LISTENERS.remove(listener);
    }

    /**
     * Notifies only AbstractDMListener instances: for a GLOBAL change all of them, otherwise only
     * those whose service name equals serviceName. Example: a change for service A reaches A's
     * listeners and skips B's. The context class loader is set to the listener's loader for each
     * call and restored in finally. A listener throwing NoClassDefFoundError is unregistered.
     */
    protected void updateAttributeListeners(Object oldObj, Object newObj, String serviceName) {

        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

        for (DMListener listener : ATTRIBUTE_LISTENERS) {
            try {
                if (listener instanceof AbstractDMListener) {
                    //Setting context ClassLoader for this Thread to service listener's class loader.
                    Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                    if (!serviceName.equals(GLOBAL)) {
                        if (((AbstractDMListener)listener).getServiceName().equals(serviceName)) {
                            listener.objectChanged(oldObj, newObj);
                        }
                    } else {
                        listener.objectChanged(oldObj, newObj);
                    }
                }
            } catch (Exception e) {
                LOG.error("Exception on invoking objectChanged on " + listener + " from "
                        + this.getClass().getName());
                LOG.error("Exception is: ", e);
            } catch (NoClassDefFoundError e) {
                LOG.error("NoClassDefFoundError on invoking objectChanged on " + listener + " from "
                        + this.getClass().getName());
                LOG.error("Error is: ", e);
                LOG.error("Unregistering the listener " + listener + " from "
                        + this.getClass().getName());
                removeListener(listener);
            } finally {
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }
        }

    }

    @Override
    protected void updateListeners(Object oldObj, Object newObj) {
        for (DMListener listener : SERVICE_LISTENERS) {
            try {
                listener.objectChanged(oldObj, newObj);
            } catch (Exception e) {
                LOG.error("Exception on invoking objectChanged on " + listener + " from "
                        + this.getClass().getName());
                LOG.error("Exception is: ", e);
            } catch (NoClassDefFoundError e) {
                LOG.error("updateListeners NoClassDefFoundError on invoking objectChanged on " + listener + " from "
                        + this.getClass().getName());
                LOG.error("updateListeners Error is: ", e);
                LOG.error("updateListeners Unregistering the listener " + listener + " from "
                        + this.getClass().getName());
                removeServiceListener(listener);
            }
        }

    }

    protected void updateListeners(List<Object> oldList, List<Object> newList) {
        // Lists of different sizes, or a null list, are dropped without any notification.
        if (oldList == null || newList == null || oldList.size() != newList.size()) {
            return;
        }
        int size = oldList.size();
        for (DMListener listener : SERVICE_LISTENERS) {
            try {
                // All pairs go to one listener before the next listener starts. An exception from
                // a listener skips its remaining pairs but not the other listeners.
                for (int i = 0; i < size; i++) {
                    listener.objectChanged(oldList.get(i), newList.get(i));
                }
            } catch (Exception e) {
                LOG.error("Exception on invoking objectChanged on " + listener + " from "
                        + this.getClass().getName());
                LOG.error("Exception is: ", e);
            } catch (NoClassDefFoundError e) {
                LOG.error("updateListeners NoClassDefFoundError on invoking objectChanged on " + listener + " from "
                        + this.getClass().getName());
                LOG.error("updateListeners Error is: ", e);
                LOG.error("updateListeners Unregistering the listener " + listener + " from "
                        + this.getClass().getName());
                removeServiceListener(listener);
            }
        }

    }

    @Override
    public List<String> getDependentTables() {
        return Arrays.asList(new String[] {
                SERVICE, SERVICE_VERSION, TEMPLATE_SERVICE, NAMED_SERVICE, DEFAULT_SERVICE_ATTRIBUTE,
                ATTRIBUTE_META_TABLE, ATTR_VALIDATION_RULE, CLUSTER_DEFAULT_ATTR_TABLE,
                CLUSTER_SERVICE_MAP_TABLE
        });
    }

    @Override
    protected Object getMainCollection() {
        // Returns the version map keyed by service-version id.
        return serviceMap;
    }

    public List<String> getGlobalAttributeList() {
        // Uses whatever id setGlobalServiceID last stored, which is 1 until a matching service has
        // been loaded.
        return getServiceAttributeList(getGlobalServiceID());
    }

    public List<String> getServiceAttributeList(Long serviceID) {
        // Returns a fresh list of the service's attribute names, read without a lock. An unknown
        // service is logged as an error and yields an empty list rather than null.
        List<String> list = new ArrayList<String>();

        Map<String, DefaultAttribute> map = defaultAttributeMap.get(serviceID);
        if (map == null) {
            LOG.error("No map found for service: " + serviceID + ". Map is null");
            return list;
        }

        list.addAll(map.keySet());
        return list;
    }

    public Map<Long, AusService> getServicesFromServiceId(Long serviceId) {
        // Returns the live map of concrete versions for the zr_service id; Latest and Default rows
        // are never in it. Null id or unknown service returns null.
        if (serviceId != null) {
            return this.serviceIdToServiceMap.get(serviceId);
        } else {
            LOG.fine("getServicesFromServiceId: ServiceId is null");
        }
        return null;
    }

    protected AusInstanceDAO getAusInstanceDAO() {
        // Looked up through DMFactory on every call; every cluster-aware method here depends on
        // the cluster id it reports.
        return DMFactory.getInstance().getDataMgr(AusInstanceDAO.class);
    }


    @SMConsole(description = "Get All services in the cluster")
    public ArrayList<String> getAllClusterServices() {
        AusInstanceDAO ausInstDao = getAusInstanceDAO();
        Long clusterId = ausInstDao.getMyClusterId();
        ArrayList<String> serviceNames = new ArrayList<String>();
        if (clusterId == null || clusterIdToServiceMap.get(clusterId) == null) {
            return null;
        }
        try {
            lock.acquireReadLock();
            serviceNames.addAll(clusterIdToServiceMap.get(clusterId).keySet());
        } finally {
            lock.releaseReadLock();
        }
        return serviceNames;
    }

    /**
     * Changes only the in-memory cache for this instance's cluster; the key is an application
     * name. An emptied cluster map is removed.
     */
    public void removeClusterServiceByServiceName(String serviceName) {
        AusInstanceDAO ausInstDao = getAusInstanceDAO();
        Long clusterId = ausInstDao.getMyClusterId();
        try {
            lock.acquireWriteLock();
            if (clusterId != null) {
                Map<String, AusClusterService> nameToServiceMap = clusterIdToServiceMap.get(clusterId);
                if (nameToServiceMap != null) {
                    nameToServiceMap.remove(serviceName);
                    if (nameToServiceMap.isEmpty()) {
                        clusterIdToServiceMap.remove(clusterId);
                    }
                }
            }
        }
        finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Linear scan of this cluster's installs for the version id, without a lock. Returns false
     * when the cluster id or the cluster's map is missing.
     */
    public boolean isServiceVersionInstalledInCluster(Long sversionId) {
        AusInstanceDAO ausInstDao = getAusInstanceDAO();
        Long clusterId = ausInstDao.getMyClusterId();
        if (clusterId == null || clusterIdToServiceMap.get(clusterId) == null) {
            return false;
        } else {
            for (AusClusterService service : clusterIdToServiceMap.get(clusterId).values()) {
                if (service.getSversionId().equals(sversionId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SMConsole()
    public AusService getLatestClusterService(Long serviceId) {
        AusInstanceDAO ausInstDao = getAusInstanceDAO();
        Long clusterId = ausInstDao.getMyClusterId();
        if (clusterId == null || clusterIdToServiceMap.get(clusterId) == null) {
            return null;
        } else {
            for (AusClusterService service : clusterIdToServiceMap.get(clusterId).values()) {
                if (service.getServiceId().equals(serviceId) && service.isLatest()) {
                    return serviceMap.get(service.getSversionId());
                }
            }
        }
        return null;
    }

    @SMConsole()
    public AusService getPreferredClusterService(Long serviceId) {
        AusInstanceDAO ausInstDao = getAusInstanceDAO();
        Long clusterId = ausInstDao.getMyClusterId();

        if (clusterId == null || clusterIdToServiceMap.get(clusterId) == null) {
            return null;
        } else {
            for (AusClusterService service : clusterIdToServiceMap.get(clusterId).values()) {
                if (service.getServiceId().equals(serviceId) && service.isPreferred()) {
                    return serviceMap.get(service.getSversionId());
                }
            }
        }
        return null;
    }

    @SMConsole()
    public AusService getLatestClusterServiceByName(String serviceName) {
        Long serviceId = this.getServiceIDByServiceName(serviceName);
        if (serviceId != null) {
            AusInstanceDAO ausInstDao = getAusInstanceDAO();
            Long clusterId = ausInstDao.getMyClusterId();
            if (clusterId != null && clusterIdToServiceMap.get(clusterId) != null) {
                for (AusClusterService service : clusterIdToServiceMap.get(clusterId).values()) {
                    if (service.getServiceId().equals(serviceId) && service.isLatest()) {
                        return serviceMap.get(service.getSversionId());
                    }
                }
            }
        }
        return null;
    }

    @SMConsole()
    public AusService getPreferredClusterServiceByName(String serviceName) {
        Long serviceId = this.getServiceIDByServiceName(serviceName);
        if (serviceId != null) {
            AusInstanceDAO ausInstDao = getAusInstanceDAO();
            Long clusterId = ausInstDao.getMyClusterId();
            if (clusterId != null && clusterIdToServiceMap.get(clusterId) != null) {
                for (AusClusterService service : clusterIdToServiceMap.get(clusterId).values()) {
                    if (service.getServiceId().equals(serviceId) && service.isPreferred()) {
                        return serviceMap.get(service.getSversionId());
                    }
                }
            }
        }
        return null;
    }

    @SMConsole()
    public AusService getDefaultClusterServiceByName(String serviceName) {
        AusService ausService = getPreferredClusterServiceByName(serviceName);
        if (ausService == null) {
            ausService = getLatestClusterServiceByName(serviceName);
        }
        return ausService;
    }

    /**
     * Delegates to AusPlatformServiceDM and returns null when the attribute is missing.
     * StartOnInstall is logged as a warning, any other name as an error.
     */
    public String getServiceAttribute(String serviceName, String attrName) {
        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(AusPlatformServiceDM.class);
        String attrValue = null;
        try {
            attrValue = dm.getServiceAttribute(serviceName, attrName);
        } catch (NoAttributeFoundException e) {
            if (attrName != null && attrName.equalsIgnoreCase(STARTAPPONINSTALL)) {
                LOG.warn("Attribute not found for the given service. " + e.getMessage());
            } else {
                LOG.error("Attribute not found for the given service. " + e.getMessage());
            }
        }
        return attrValue;
    }
    @SMConsole(description = "Get Encrypted service attribue value")
    public String getEncryptedServiceAttribute(String serviceName, String attrName) {
        AusPlatformServiceDM dm = DMFactory.getInstance().getDataMgr(AusPlatformServiceDM.class);
        String attrValue = null;
        try {
            attrValue = dm.getEncryptedServiceAttribute(serviceName, attrName);
        } catch (NoAttributeFoundException e) {
            LOG.error("Attribute not found for the given service." + e.getMessage());
        }
        return attrValue;
    }
    @SMConsole(description = "Get Service version to routing rule map")
    public Map<String, List<ServiceRoutingRule>> getESCAndIMRoutingRulesByServiceName(String serviceName) {
        Map<String, List<ServiceRoutingRule>> tmpMap = new HashMap<String, List<ServiceRoutingRule>>();
        if (serviceNameToRoutingRuleMap.get(serviceName) == null) {
            return tmpMap;
        }

        return Collections.unmodifiableMap(serviceNameToRoutingRuleMap.get(serviceName));
    }
    /**
     * Call this method to find the given service is preferred in a cluster or not
     * @return true if preferred, otherwise false
     */
    @SMConsole(description = "Returns true if the given service is preferred")
    public boolean isPreferred(String serviceName, String serviceVersion) {
        Long serviceVersionId = this.getServiceVersionIDByServiceNameAndVersion(serviceName, serviceVersion);
        if (serviceVersionId != null) {
            AusInstanceDAO ausInstDao = getAusInstanceDAO();
            Long clusterId = ausInstDao.getMyClusterId();
            if (clusterId != null && clusterIdToServiceMap.get(clusterId) != null) {
                for (AusClusterService service : clusterIdToServiceMap.get(clusterId).values()) {
                    if (service.getSversionId().equals(serviceVersionId)) {
                        if (service.isPreferred()) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    protected String getAllServicesQuery() {
        // Exposes the private bulk service query to subclasses.
        return getAllServices;
    }

    private static class RSMgetServiceMapper implements ResultSetMapper{

        /**
         * Keys each version by its id. recommended_version is passed where the constructor takes
         * the default version. The Integer and Long casts leave nulls for SQL NULL, but getBoolean
         * gives false.
         */
        public Map<Long, AusService> mapResults(ResultSet results) throws SQLException, DMException {
            final Map<Long, AusService> tmpMap = new ConcurrentHashMap<Long, AusService>();
            while (results.next()) {
                final Long id = (Long)results.getObject("id");
                tmpMap.put(id, new AusService(id
                        , results.getString("service_name")
                        , results.getString("service_type")
                        , results.getString("version_string")
                        , results.getString("version_type")
                        , results.getString("latest_version")
                        , results.getString("recommended_version")
                        , results.getString("application_name")
                        , (Integer)results.getObject("orig_order")
                        , (Integer)results.getObject("term_order")
                        , (Integer)results.getObject("orig_group")
                        , (Integer)results.getObject("term_group")
                        , results.getBoolean("up_component")
                        , results.getBoolean("fs_component")
                        , (Long)results.getObject("zr_service_id")
                        , results.getString("to_state")
                        , results.getString("deployment_type")
                        , results.getBoolean("trust_status")
                        ));
            }
            return tmpMap;
        }
    }

    private static class RSMgetTemplateServiceMapper implements ResultSetMapper{

        /**
         * The service_version_id column is passed as the link's service id, which is why template
         * lookups use it as a key into serviceMap.
         */
        public final Map<Long, AusTemplateService> mapResults(ResultSet results) throws SQLException, DMException {
            final Map<Long, AusTemplateService> tmpMap = new ConcurrentHashMap<Long, AusTemplateService>();
            while (results.next()) {
                final Long id = (Long)results.getObject("id");
                tmpMap.put(id, new AusTemplateService(id
                        , (Long)results.getObject("template_id")
                        , (Long)results.getObject("service_version_id")
                        , results.getBoolean("enabled")
                        , (Integer)results.getObject("orig_order")
                        , (Integer)results.getObject("term_order")
                        ));
            }
            return tmpMap;
        }

    }

    public static class RSMgetServiceRoutingRuleMapper implements ResultSetMapper {
        /**
         * One rule per row in row order; the id comes from getObject, so a NULL rule id stays
         * null.
         */
        public final List<ServiceRoutingRule> mapResults(ResultSet results) throws SQLException, DMException {
            final List<ServiceRoutingRule>  list = new ArrayList<ServiceRoutingRule> ();
            while (results.next()) {
                final Long id = (Long)results.getObject("service_routing_rule_id");
                list.add(new ServiceRoutingRule(id
                        , results.getString("service_name")
                        , results.getString("description")
                        , results.getString("event_package")
                        , results.getBoolean("imgateway")
                        , results.getBoolean("wildcard_comparison")
                        , results.getBoolean("skip_sequencing")
                        , results.getString("service_version")
                        , results.getLong("service_version_id")
                        ));
            }
            return list;
        }
    }

    public static class RSMgetNameServiceMapper implements ResultSetMapper {

        /**
         * Keeps rows in query order, so the rank ordering of getAllNamedServicesOrderRankAsc
         * carries into the list.
         */
        public final List<NamedService> mapResults(ResultSet results) throws SQLException, DMException {
            final List<NamedService> tmpList = new ArrayList<NamedService>();
            while (results.next()) {
                tmpList.add(new NamedService((Long)results.getObject("id"), (Integer)results.getObject("version")
                        , results.getString("handle_pattern"), (Integer)results.getObject("rank")
                        , (Long)results.getObject("service_version_id"), results.getString("feature_tag")
                        , (Long)results.getObject("template_id")
                        ));
            }
            return tmpList;
        }
    }


    public static class RSMgetServiceRoutineRuleMapperById implements ResultSetMapper {
        /**
         * Same fields as RSMgetServiceRoutingRuleMapper, but the rule id comes from getLong, so a
         * NULL id becomes 0 rather than null.
         */
        public final List<ServiceRoutingRule> mapResults(ResultSet results) throws SQLException, DMException {
            final List<ServiceRoutingRule> list = new ArrayList<ServiceRoutingRule>();
            while (results.next()) {
                list.add(new ServiceRoutingRule(results.getLong("service_routing_rule_id")
                        , results.getString("service_name")
                        , results.getString("description")
                        , results.getString("event_package")
                        , results.getBoolean("imgateway")
                        , results.getBoolean("wildcard_comparison")
                        , results.getBoolean("skip_sequencing")
                        , results.getString("service_version")
                        , results.getLong("service_version_id")
                        ));
            }
            return list;
        }
    }


    public static class RSMgetClusterIdToServiceMapper implements ResultSetMapper{

        /**
         * Nests installs by cluster id and application name. A second row with the same cluster
         * and name replaces the first.
         */
        public final Map<Long, Map<String, AusClusterService>> mapResults(ResultSet results) throws SQLException,
        DMException {
            final Map<Long, Map<String, AusClusterService>> tmpMap = new ConcurrentHashMap<Long,
                    Map<String, AusClusterService>>();
            AusClusterService clusterService = null;
            while (results.next()) {
                Long clusterId = (Long) results.getObject("cluster_id");
                String svcName = (String) results.getObject("application_name");
                clusterService = new AusClusterService(results.getLong("id"), clusterId,
                        results.getLong("sversion_id"), results.getLong("service_id"),
                        svcName, results.getBoolean("is_latest"), results.getBoolean("is_preferred"));

                if (tmpMap.get(clusterId) == null) {
                    tmpMap.put(clusterId, new ConcurrentHashMap<String, AusClusterService>());
                }
                tmpMap.get(clusterId).put(svcName, clusterService);
            }
            return tmpMap;
        }
    }

    public static class RSMgetClusterDefaultAttributeMapperByTableID implements ResultSetMapper{
        /**
         * Unlike the init mapper, this returns a flat list and does not touch
         * tempClusterDefaultAttrMap.
         */
        public final List<ClusterDefaultAttribute> mapResults(ResultSet results) throws SQLException, DMException {
            final List<ClusterDefaultAttribute> tmpList = new ArrayList<ClusterDefaultAttribute>();
            while (results.next()) {
                Long serviceId = (Long) results.getObject("service_id");
                // attributes of the service with id 1 are skipped
                if (serviceId == 1L) {
                    continue;
                }
                tmpList.add(new ClusterDefaultAttribute(results.getLong("id")
                        , serviceId
                        , results.getLong("cluster_id")
                        , results.getString("attribute_name")
                        , results.getString("cluster_override_value")
                        ));
            }
            return tmpList;
        }
    }
    public static class RSMgetClusterServiceByMapTableId implements ResultSetMapper{

        /**
         * Keeps the last row, or returns null when the id matched nothing.
         */
        public AusClusterService mapResults(ResultSet results) throws SQLException,
        DMException {
            AusClusterService clusterService = null;
            while (results.next()) {
                clusterService = new AusClusterService(results.getLong("id"),
                        results.getLong("cluster_id"),
                        results.getLong("sversion_id"), results.getLong("service_id"),
                        results.getString("application_name"), results.getBoolean("is_latest"),
                        results.getBoolean("is_preferred"));
            }
            return clusterService;
        }
    }

    public static class RSMgetServiceDependency implements ResultSetMapper {

        /**
         * One application name per row; an empty list when the bundles declare no dependencies.
         */
        public List<String> mapResults(ResultSet results) throws SQLException, DMException {
            List<String> resultList = new ArrayList<String>();
            while (results.next()) {
                resultList.add(results.getString("application_name"));
            }
            return resultList;
        }

    }

    public static class RSMgetClusterOverriddenValue implements ResultSetMapper {

        /**
         * Reads every row but returns only the first value, or null when there are no rows.
         */
        public String mapResults(ResultSet results) throws SQLException, DMException {
            List<String> resultList = new ArrayList<String>();
            while (results.next()) {
                resultList.add(results.getString(CLUSTER_OVERIDDEN_VAL));
            }
            if (resultList.isEmpty())
                return null;
            return resultList.get(0);
        }

    }
    public static class RSMgetServiceNameForPU implements ResultSetMapper {

        /**
         * Each row becomes its own map with the keys service_name, service_version and
         * pu_log_space.
         */
        public List<Map<String, String>> mapResults(ResultSet results) throws SQLException, DMException {
            List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
            while (results.next()) {
                Map<String, String> puInfoMap = new HashMap<String, String>();
                puInfoMap.put(SERVICE_NAME, results.getString(SERVICE_NAME));
                puInfoMap.put("service_version", results.getString("service_version"));
                puInfoMap.put("pu_log_space", results.getString("pu_log_space"));
                resultList.add(puInfoMap);
            }
            return resultList;
        }

    }
}
