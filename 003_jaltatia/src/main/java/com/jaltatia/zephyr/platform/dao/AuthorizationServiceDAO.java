/*
 * Caches authorization key, client, server and resource records read from the database and answers
 * key, app id, redirect URI, certificate and resource name lookups from memory. init runs four
 * queries outside the inherited lock, then under its write lock installs the result maps and
 * derives the app-id-keyed key maps and the app id to client id map from them. Table events reach
 * updateDAO, which routes each one to a per-table handler. That handler rereads the changed row or
 * table, patches the caches under the write lock and passes the old and new objects to every
 * listener in the static LISTENERS list. Client and server changes also rebuild all key maps from
 * a fresh full key query, because those maps hold names, app ids and cluster ids taken from the
 * joins. The service-based getters turn a service name into an app name through a service
 * attribute, take a cluster id from getMyClusterId, and then read clusterIdToAppMap.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.encrypt.EncryptDecrypt;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationClient;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationPki;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationServer;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * POJO DAO class for authorization service.
 */
public class AuthorizationServiceDAO extends DataAccessObject {
    /** Table name zr_authorization_key **/
    protected static final String AUTHORIZATION_KEY = "zr_authorization_key";

    /** Table name zr_authorization_client **/
    protected static final String AUTHORIZATION_CLIENT = "zr_authorization_client";

    /** Table name zr_authorization_service  **/
    protected static final String AUTHORIZATION_SERVICE = "zr_authorization_service";

    /** Table name zr_authorization_resource **/
    protected static final String AUTHORIZATION_RESOURCE = "zr_authorization_resource";

    /** Table name zr_service_version */
    protected static final String SERVICE_VERSION = "zr_service_version";

    /** Table name zr_service  **/
    protected static final String SERVICE = "zr_service";

    /**
     * Attribute name passed to AusServiceDAO.getServiceAttribute by the client getters; the
     * attribute value is the app name they then look up in clusterIdToAppMap for the current
     * cluster.
     */
    protected static final String CLIENT_APP_ATTRIBUTE_NAME = "com.jaltatia.authorization.client";
    /**
     * Same role as the client attribute, but read by the server getters.
     */
    protected static final String AUTHZ_SERVER_ATTRIBUTE_NAME = "com.jaltatia.authorization.server";

    /** List of all update listeners */
    protected static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();

    /**
     * Inner join, so a client row whose key_id matches no key row is left out of the client cache.
     * The selected column names are the ones getClientAppMapper reads by name, so renaming one
     * here needs the same change there.
     */
    protected static final String GET_CLIENT_APPS =
            "select client_table.id, client_table.client_app_name, client_table.client_app_id, pki_table.public_key," +
            "pki_table.fingerprint, client_table.redirection_uri, pki_table.cert_expiry from " +
            AUTHORIZATION_CLIENT + " client_table JOIN " + AUTHORIZATION_KEY +
            " pki_table ON client_table.key_id = pki_table.id";

    /**
     * Adds one placeholder, bound to the client table id by getAuthorizationClientByID.
     */
    protected static final String GET_CLIENT_APPS_BY_ID = GET_CLIENT_APPS + " where client_table.id = ?";

    /**
     * Inner join of server rows to their key rows. getAuthzAppMapper uses id only as the map key
     * and puts the other four columns into the record.
     */
    protected static final String GET_AUTHZ_APPS =
            "select server_table.id, server_table.service_name, server_table.service_app_id, pki_table.public_key," +
            "pki_table.fingerprint from " + AUTHORIZATION_SERVICE + " server_table JOIN " + AUTHORIZATION_KEY +
            " pki_table ON server_table.key_id = pki_table.id";

    /**
     * One-placeholder variant, bound to the server table id in getAuthorizationServerByID.
     */
    protected static final String GET_AUTHZ_APPS_BY_ID = GET_AUTHZ_APPS + " where server_table.id = ?";

    /**
     * Both joins are left joins, so every key row appears at least once; where no server or client
     * row matches, the joined columns are SQL NULL, which PkiResultSetMapper reads as 0 through
     * getLong. A key referenced by more than one server or client row yields several rows with the
     * same pki id, and the mapper keeps the last. Aliases such as server_table_id and
     * client_cluster_id separate the id, sversion_id and cluster_id columns that both tables
     * share.
     */
    protected static final String GET_ALL_PKI =
            "select pki_table.id,pki_table.public_key,pki_table.private_key,pki_table.fingerprint," +
            "pki_table.cert_expiry,pki_table.auth_service_identifier,server_table.id as server_table_id,server_table.service_name," +
            "server_table.sversion_id as server_sversion_id,server_table.cluster_id as server_cluster_id,server_table.service_app_id," +
            "client_table.id as client_table_id," +
            "client_table.client_app_name,client_table.sversion_id as client_sversion_id," +
            "client_table.cluster_id as client_cluster_id,client_table.client_app_id from " + AUTHORIZATION_KEY + " pki_table " +
            "LEFT JOIN " + AUTHORIZATION_SERVICE + " server_table ON pki_table.id=server_table.key_id " +
            "LEFT JOIN " + AUTHORIZATION_CLIENT + " client_table ON pki_table.id=client_table.key_id";

    /**
     * Single-key variant used by getAuthorizationPkiByID when a key row is inserted or updated.
     */
    protected static final String GET_ALL_PKI_BY_ID = GET_ALL_PKI + " where pki_table.id = ?";

    /**
     * Only resources whose service version has version_string 'Default' are loaded;
     * getResourceMapper groups the rows by cluster id and then by service name.
     */
    protected static final String GET_RESOURCE_APPS =
            "select resource.resource_name,resource.cluster_id,service.service_name from " + AUTHORIZATION_RESOURCE + " resource" +
            " join " + SERVICE_VERSION + " sversion on resource.sversion_id = sversion.id " +
            "join " + SERVICE + " service on sversion.service_id=service.id " +
            "where sversion.version_string = 'Default'";

    /**
     * Static, so the factory fetched on first use is shared by all instances of this DAO.
     */
    private static DMFactory factory;

    /**
     * Fetches the DMFactory instance lazily on first call; getAusInstaceDAO and getAusServiceDAO
     * reach their DAOs through it.
     */
    private static DMFactory getFactory() {
        if (factory == null) {
            factory = DMFactory.getInstance();
        }
        return factory;

    }

    /**
     * Unique logger registered for this class.
     */
    private final Logger logger = AsmLogger.getLogger(AuthorizationServiceDAO.class);

    /**
     * Map of authorization client records, key is the client table id
     */
    private Map<Long, AuthorizationClient> authorizationClientMap;

    /**
     * Map of authorization server records, key is the service table id
     */
    private Map<Long, AuthorizationServer> authorizationServerMap;

    /**
     * Map of PKI records, key is the key table id
     */
    private Map<Long, AuthorizationPki> pkiIdToApplicationMap;

    /**
     * Map of all unique cluster id to App names to app id map
     * {
     *      key : cluster id
     *      value :
     *          {
     *               key : app name
     *               value : app id
     *           }
     * }
     */
    private final Map<Long, Map<String, String>> clusterIdToAppMap;

    /**
     * Map of App ID map to encrypted App Key. Key is the App id, value is the encrypted App key.
     */
    private final Map<String, String> appIdToPrivateKeyMap;

    /**
     * Map of App ID to public key. Key is the App id, value is the public key.
     */
    private final Map<String, String> appIdToPublicKeyMap;

    /**
     * Parsed counterpart of appIdToPrivateKeyMap. It is filled under the same app id keys in the
     * same steps, and a string entry is only written once the RSA key has been built.
     */
    private final Map<String, RSAPrivateKey> appIdToRSAPrivateKeyMap;

    /**
     * Parsed counterpart of appIdToPublicKeyMap. It uses the auth service identifier as the key
     * when a key row has one, and the app id otherwise.
     */
    private final Map<String, RSAPublicKey> appIdToRSAPublicKeyMap;

    /**
     * Map of cluster id to a map of service name to resource name, captured from zr_authorization_resource
     *
     * key :  Cluster id
     * Value:
     *       {
     *             key : service name
     *             value : resource name
     *       }
     */
    private Map<Long, Map<String, String>> serviceNameToResourceNameMap;

    //Client app id to client table id, used to look up certificate expiry and redirect URI
    private final Map<String, Long> idToAuthorizationCertExpiryMap;

    /**
     * Constructor
     */
    public AuthorizationServiceDAO() {
        // All maps start empty, so lookups made before init find nothing rather than meeting a
        // null field. init and the handlers later assign the maps the query mappers build: a
        // synchronized HashMap for clients and plain HashMaps for servers, key records and
        // resources.
        authorizationClientMap = new ConcurrentHashMap<Long, AuthorizationClient>();
        authorizationServerMap = new ConcurrentHashMap<Long, AuthorizationServer>();
        pkiIdToApplicationMap = new ConcurrentHashMap<Long, AuthorizationPki>();
        // The final maps from here on are never reassigned; init, reinitKeyMap and the handlers
        // fill, patch or clear them in place. The non-final maps above are replaced whole.
        clusterIdToAppMap = new ConcurrentHashMap<Long, Map<String, String>>();
        appIdToPrivateKeyMap = new ConcurrentHashMap<String, String>();
        appIdToPublicKeyMap = new ConcurrentHashMap<String, String>();
        appIdToRSAPrivateKeyMap = new ConcurrentHashMap<String, RSAPrivateKey>();
        appIdToRSAPublicKeyMap = new ConcurrentHashMap<String, RSAPublicKey>();
        serviceNameToResourceNameMap = new ConcurrentHashMap<Long, Map<String,String>>();
        idToAuthorizationCertExpiryMap = new ConcurrentHashMap<String,Long>();
    }

    /**
     * Extended this method to do initialize map and store it properly
     */
    public void init() {
        logger.info("AuthorizationServiceDAO::init ENTER");
        // Empty parameter array, since none of the four full-table queries has a placeholder.
        Object[] params = new Object[0];
        Map<Long, AuthorizationPki> tempPkiIdToAppMap;
        Map<Long, AuthorizationClient> tempAuthorizationClientMap;
        Map<Long, AuthorizationServer> tempAuthorizationServerMap;
        Map<Long, Map<String, String>> tempServiceNameToResourceNameMap;
        try
        {
            // All four queries finish before the lock is taken, so readers that use the lock are
            // not held up during database work. Each cast relies on the matching mapper returning
            // the map type named here.
            tempPkiIdToAppMap = (Map<Long, AuthorizationPki>) dataSource.executeQuery(GET_ALL_PKI, params, getPkiMapper());
            tempAuthorizationClientMap = (Map<Long, AuthorizationClient>) dataSource.executeQuery(GET_CLIENT_APPS, params, getClientAppMapper());
            tempAuthorizationServerMap = (Map<Long, AuthorizationServer>)dataSource.executeQuery(GET_AUTHZ_APPS, params, getAuthzAppMapper());
            tempServiceNameToResourceNameMap = (Map<Long, Map<String, String>>)dataSource.executeQuery(GET_RESOURCE_APPS, params, getResourceMapper());

        } catch (DMException e) {
            // A failure in any query leaves every cache as it was and marks the DAO FAIL. The
            // temporary maps are only installed after all four queries succeed, so a partial
            // result is never seen.
            logger.error("Error while initializing AuthorizationServiceDAO, ", e);
            setStatus(DataMgr.Status.FAIL);
            return;
        }

        // assign the newly found information
        try {
            // Order matters under the lock. populateAppIdAndKeyMaps iterates the
            // pkiIdToApplicationMap field and populateDependantMaps iterates the
            // authorizationClientMap field, so both fields must be assigned before those calls.
            lock.acquireWriteLock();
            pkiIdToApplicationMap = tempPkiIdToAppMap;
            authorizationClientMap = tempAuthorizationClientMap;
            authorizationServerMap = tempAuthorizationServerMap;
            serviceNameToResourceNameMap = tempServiceNameToResourceNameMap;
            populateAppIdAndKeyMaps();
            populateDependantMaps();
        } finally {
            // Released in finally, so an exception while deriving the maps cannot leave the write
            // lock held; in that case the status is not set to OKAY.
            lock.releaseWriteLock();
        }
        setStatus(DataMgr.Status.OKAY);
        logger.info("AuthorizationServiceDAO::init EXIT");
    }

    /**
     * Populate AppIdtoPrivateKeyMap, AppIdtoRSAPrivateKeyMap, AppIdtoPublicKeyMap and
     * AppIdtoRSAPublicKeyMap from pkiIdToApplicationMap
     */
    private void populateAppIdAndKeyMaps() {
        // Entries are added or overwritten here, never removed. reinitKeyMap clears these maps
        // before a rebuild, and handleAuthorizationKeyDeleteEvent takes single entries out.
        // Callers hold the write lock.
        for (Map.Entry<Long, AuthorizationPki> entry : pkiIdToApplicationMap.entrySet()) {
            // The public key must parse before anything else; a record whose public key fails is
            // skipped entirely, including its cluster and private key entries.
            AuthorizationPki authorizationPki = entry.getValue();
            RSAPublicKey rsaPublicKey = buildRSAPublicKey(authorizationPki.getPublicKey());
            if (rsaPublicKey == null) {
                logger.warn("Couldn't build RSAPublicKey for = " + authorizationPki.getAppId());
                continue;
            }
            // A null cluster id marks a key row with no joined server or client, because the
            // mapper leaves it null; 0 comes from a joined row whose cluster_id is NULL. Either
            // case gets only public key entries. For example, a server key with cluster_id 5 gets
            // its private key decrypted, an entry in clusterIdToAppMap under 5, and entries in all
            // four maps; the same key with cluster_id NULL fills only the two public maps.
            if (authorizationPki.getClusterId()!= null && authorizationPki.getClusterId().longValue() != NumberUtils.LONG_ZERO.longValue()) {
                // If the private key fails to decrypt or parse, the whole record is skipped, so
                // its public key is not stored either, even though it parsed.
                RSAPrivateKey rsaPrivateKey = buildRSAPrivateKey(authorizationPki.getPrivateKey(), authorizationPki.getAppName());
                if (rsaPrivateKey == null) {
                    logger.info("Couldn't build RSAPrivateKey for = " + authorizationPki.getAppName());
                    continue;
                }
                // Creates the per-cluster app name map on first use. Within one cluster an app
                // name holds a single app id, so when two records share a name and a cluster, the
                // one met later in iteration wins.
                if (clusterIdToAppMap.get(authorizationPki.getClusterId()) == null) {
                    clusterIdToAppMap.put(authorizationPki.getClusterId(), new ConcurrentHashMap<String, String>());
                }
                clusterIdToAppMap.get(authorizationPki.getClusterId()).put(authorizationPki.getAppName(), authorizationPki.getAppId());
                // A non-empty auth service identifier replaces the app id as the key in the two
                // public key maps. The private key maps keep the app id, which the private key
                // getters read from the cluster map above.
                if (!StringUtils.isEmpty(authorizationPki.getAuthServiceIdentifier())) {
                    appIdToPrivateKeyMap.put(authorizationPki.getAppId(), authorizationPki.getPrivateKey());
                    appIdToRSAPrivateKeyMap.put(authorizationPki.getAppId(), rsaPrivateKey);
                    appIdToPublicKeyMap.put(authorizationPki.getAuthServiceIdentifier(), authorizationPki.getPublicKey());
                    appIdToRSAPublicKeyMap.put(authorizationPki.getAuthServiceIdentifier(), rsaPublicKey);
                } else {
                    appIdToPrivateKeyMap.put(authorizationPki.getAppId(), authorizationPki.getPrivateKey());
                    appIdToRSAPrivateKeyMap.put(authorizationPki.getAppId(), rsaPrivateKey);
                    appIdToPublicKeyMap.put(authorizationPki.getAppId(), authorizationPki.getPublicKey());
                    appIdToRSAPublicKeyMap.put(authorizationPki.getAppId(), rsaPublicKey);
                }
            } else {
                // Without a cluster only public keys are stored. A record with neither an
                // identifier nor an app id, such as a key row with no server or client, goes into
                // no map.
                if (!StringUtils.isEmpty(authorizationPki.getAuthServiceIdentifier())) {
                    appIdToPublicKeyMap.put(authorizationPki.getAuthServiceIdentifier(), authorizationPki.getPublicKey());
                    appIdToRSAPublicKeyMap.put(authorizationPki.getAuthServiceIdentifier(), rsaPublicKey);
                } else if(authorizationPki.getAppId()!= null) {
                    appIdToPublicKeyMap.put(authorizationPki.getAppId(), authorizationPki.getPublicKey());
                    appIdToRSAPublicKeyMap.put(authorizationPki.getAppId(), rsaPublicKey);
                }
            }
        }
    }

    /**
     * Build RSAPublicKey
     * @param publicKeyStr
     * @return RSAPublicKey
     */
    private RSAPublicKey buildRSAPublicKey(String publicKeyStr) {
        RSAPublicKey rsaPublicKey;
        try {
            // The stored public key is Base64 text of an X.509 SubjectPublicKeyInfo encoding. Any
            // failure returns null, which callers treat as a reason to skip the record. The inner
            // catches log the two KeyFactory exceptions separately, and the outer catch takes
            // anything else, such as a decoding failure.
            byte[] secretByteArray = DatatypeConverter.parseBase64Binary(publicKeyStr);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(secretByteArray);
            try {
                // The cast holds because a KeyFactory for "RSA" produces RSA public keys.
                rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
            } catch (InvalidKeySpecException e) {
                logger.error("AuthorizationServiceDAO getRSAPublicKey : InvalidKeySpecException ", e);
                return null;
            } catch (NoSuchAlgorithmException e) {
                logger.error("AuthorizationServiceDAO getRSAPublicKey : RSA algorithm is not found ", e);
                return null;
            }
        } catch (Exception e) {
            logger.error("AuthorizationServiceDAO getRSAPublicKey : Couldn't build RSAPublicKey ", e);
            return null;
        }
        return rsaPublicKey;
    }

    /**
     * Build RSAPrivateKey
     * @param privateKeyStr
     * @param appName
     * @return RSAPrivateKey
     */
    private RSAPrivateKey buildRSAPrivateKey (String privateKeyStr, String appName) {
        RSAPrivateKey rsaPrivateKey;
        try {
            // The stored private key is encrypted; it is decrypted with the record's app name as
            // the second argument, and the decrypted text is read as Base64 of a PKCS#8 encoding.
            String secret = EncryptDecrypt.decrypt(privateKeyStr, appName);
            byte[] secretByteArray = DatatypeConverter.parseBase64Binary(secret);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(secretByteArray);
            try {
                rsaPrivateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            } catch (NoSuchAlgorithmException e) {
                logger.error("RSA algorithm not found ", e);
                return null;
            } catch (InvalidKeySpecException e) {
                logger.error("Invalid key specification ", e);
                return null;
            }
        } catch (Exception e) {
            // The outer catch also covers decryption and decoding failures; every failing path
            // returns null, and callers then skip the record.
            logger.error("AuthorizationServiceDAO buildRSAPrivateKey : Couldn't build RSAPrivateKey ", e);
            return null;
        }
        return rsaPrivateKey;
    }

    /**
     * Used to map result set
     * @return ResultSetMapper
     */
    protected ResultSetMapper getPkiMapper() {
        // Overridable factory for the key row mapper used by init, reinitKeyMap and
        // getAuthorizationPkiByID.
        return new PkiResultSetMapper();
    }

    /**
     * Builds cluster id to (service name to resource name) from GET_RESOURCE_APPS rows.
     */
    protected ResultSetMapper getResourceMapper() {
        return new ResultSetMapper() {
            @Override
            public Map<Long, Map<String, String>> mapResults(ResultSet results)
                    throws SQLException, DMException {
                Map<Long, Map<String, String>> resourceMap = new ConcurrentHashMap<Long, Map<String, String>>();
                while (results.next())
                {

                    // getLong returns 0 for a NULL cluster_id, so such resources are grouped under
                    // cluster 0.
                    Long clusterId = results.getLong("cluster_id");
                    if (resourceMap.get(clusterId) == null) {
                        resourceMap.put(clusterId, new ConcurrentHashMap<String, String>());
                    }
                    // A second resource row for the same cluster and service name overwrites the
                    // first, so the last row read wins.
                    resourceMap.get(clusterId).put(results.getString("service_name"), results.getString("resource_name"));
                }
                return resourceMap;
            }
        };
    }

    /**
     * Used to map result set
     * @return ResultSetMapper
     */
    protected ResultSetMapper getClientAppMapper() {
        return new ResultSetMapper() {
            @Override
            public Map<Long, AuthorizationClient> mapResults(ResultSet results)
                    throws SQLException, DMException {
                // Keyed by client table id, and the same id is stored inside the record;
                // populateDependantMaps and the client handler take that inner id for
                // idToAuthorizationCertExpiryMap, which getRedirectUrl and isCertificateExpired
                // follow back into this map.
                Map<Long, AuthorizationClient> map = Collections.synchronizedMap(new HashMap<Long, AuthorizationClient>());
                while (results.next())
                {
                    map.put(results.getLong("id"),
                            new AuthorizationClient(results.getLong("id"), results.getString("client_app_name"),
                                    results.getString("client_app_id"),
                                    results.getString("public_key"),
                                    results.getString("fingerprint"),
                                    results.getString("redirection_uri"),
                                    results.getString("cert_expiry")));
                }
                return map;
            }
        };
    }

    /**
     * Used to map result set
     * @return ResultSetMapper
     */
    protected ResultSetMapper getAuthzAppMapper() {
        return new ResultSetMapper() {
            @Override
            public Map<Long, AuthorizationServer> mapResults(ResultSet results)
                    throws SQLException, DMException {
                // Server records do not hold their table id; it exists only as the map key, so the
                // handlers take it from the event key or from the key record's server id.
                Map<Long, AuthorizationServer> map = new HashMap<Long, AuthorizationServer>();
                while (results.next())
                {
                    map.put(results.getLong("id"),
                            new AuthorizationServer(results.getString("service_name"),
                                    results.getString("service_app_id"),
                                    results.getString("public_key"),
                                    results.getString("fingerprint")));
                }
                return map;
            }
        };
    }

    /**
     * Called when there is an update event on one of the dependent tables defined by this DAO. Each DAO
     * declares one or more tables that they depend on and any events on those database tables result in
     * this method being called.
     * @param tableEvent - tableEvent
     */
    public void updateDAO(DAOTableEvent tableEvent) {
        // Routed by exact table name; an event for any table other than the four in
        // getDependentTables is ignored.
        String tableName = tableEvent.getTableName();
        if (logger.isFinestEnabled())
        {
            logger.finest("updateDAO: table = " + tableName + " operation = " + tableEvent.getOperation() + " event = "
                    + tableEvent);
        }

        // Separate ifs rather than else-ifs; the four names differ, so each event reaches at most
        // one handler.
        if (AUTHORIZATION_KEY.equals(tableName)) {
            handleUpdateForPkiTable(tableEvent);
        }
        if (AUTHORIZATION_CLIENT.equals(tableName)) {
            handleUpdateForClientTable(tableEvent);
        }
        if (AUTHORIZATION_SERVICE.equals(tableName)) {
            handleUpdateForAuthzTable(tableEvent);
        }
        if (AUTHORIZATION_RESOURCE.equals(tableName)) {
            handleUpdateForResourceTable();
        }
    }

    /**
     * Reloads every resource rather than the changed row, so the event's operation and key are not
     * needed. The query runs outside the lock, a failure keeps the old map, and no listeners are
     * called.
     */
    protected void handleUpdateForResourceTable() {
        Object[] params = new Object[0];
        Map<Long, Map<String, String>> tempServiceNameToResourceNameMap;
        try
        {
            tempServiceNameToResourceNameMap = (Map<Long, Map<String, String>>)dataSource.executeQuery(GET_RESOURCE_APPS, params, getResourceMapper());
        } catch (DMException e) {
            logger.error("Error while updating resource map ", e);
            return;
        }
        try {
            lock.acquireWriteLock();
            serviceNameToResourceNameMap = tempServiceNameToResourceNameMap;
        } finally {
            lock.releaseWriteLock();
        }
    }

    protected void handleUpdateForAuthzTable(DAOTableEvent tableEvent) {
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        Long id = tableEvent.getKey();

        try {
            lock.acquireWriteLock();
            if (operation.equals(DAOReplicationEvent.OperationType.UPDATE) ||
                    operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
                // Insert and update are handled alike: the row is reread and replaces the cached
                // one. The previously cached value, null on a first insert, goes to the listeners
                // as the old object.
                AuthorizationServer oldObject = authorizationServerMap.get(id);
                AuthorizationServer newObject = getAuthorizationServerByID(id);
                authorizationServerMap.put(id, newObject);
                updateListeners(oldObject, newObject);
            } else { //DELETE operation
                // remove returns null when the id was not cached, in which case the listeners
                // receive null for both objects.
                AuthorizationServer oldObject = authorizationServerMap.remove(id);
                updateListeners(oldObject, null);
            }
        } finally {
            lock.releaseWriteLock();
        }

        // Runs after the lock is released, because reinitKeyMap takes the write lock itself. The
        // rebuild is needed because a server row's service name, app id and cluster id feed
        // clusterIdToAppMap and the keys of the key maps.
        reinitKeyMap();
    }

    protected void handleUpdateForClientTable(DAOTableEvent tableEvent) {
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        // The event key is the client table id.
        Long id = (Long) tableEvent.getKey();

        try {
            lock.acquireWriteLock();
            if (operation.equals(DAOReplicationEvent.OperationType.UPDATE) ||
                    operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
                AuthorizationClient oldObject = authorizationClientMap.get(id);
                AuthorizationClient newObject = getAuthorizationClientByID(id);
                authorizationClientMap.put(id, newObject);
                // Keeps the app id to client id map in step with the row. For example, client row
                // 7 cached with app id "a1" and reread with "a2": "a1" is removed and "a2" maps to
                // 7, so lookups by the old app id stop finding the row. An unchanged app id or a
                // fresh insert only writes the mapping.
                if (newObject != null && oldObject != null && !oldObject.getClientAppId().equals(newObject.getClientAppId())) {
                    idToAuthorizationCertExpiryMap.remove(oldObject.getClientAppId());
                    idToAuthorizationCertExpiryMap.put(newObject.getClientAppId(), newObject.getId());
                } else if (newObject != null){
                    idToAuthorizationCertExpiryMap.put(newObject.getClientAppId(), newObject.getId());
                }
                updateListeners(oldObject, newObject);
            } else {  //DELETE operation
                // A delete also drops the mapping for the removed client's app id, so
                // getRedirectUrl and isCertificateExpired no longer find it.
                AuthorizationClient oldObject = authorizationClientMap.remove(id);
                if (oldObject != null) {
                    idToAuthorizationCertExpiryMap.remove(oldObject.getClientAppId());
                }
                updateListeners(oldObject, null);
            }
        } finally {
            lock.releaseWriteLock();
        }
        // Rebuilds the key maps outside the lock, for the same reason as the server handler:
        // client names, app ids and cluster ids are part of the key map contents.
        reinitKeyMap();
    }

    /**
     * Key row changes patch the key maps for one record in place instead of running a full
     * rebuild.
     */
    protected void handleUpdateForPkiTable(DAOTableEvent tableEvent) {
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        Long id = (Long) tableEvent.getKey();
        try {
            lock.acquireWriteLock();
            // An insert only updates the key caches; listeners are not called for it.
            if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {    // implement insert behaviour
                actOnPkiTableUpdateOrInsert(id);
            }
            if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {    //PKI table updates only apply to authz servers and clients
                // Returns null when the row is gone or its keys fail to build. The return inside
                // try still runs finally, so the lock is released.
                AuthorizationPki authorizationPki = actOnPkiTableUpdateOrInsert(id);
                if (authorizationPki == null) {
                    return;
                }
                // A nonzero server id means the key belongs to a server. A nonzero client id means
                // a client keyed by its client id.
                if (authorizationPki.getServerId() != null && authorizationPki.getServerId().longValue() != NumberUtils.LONG_ZERO.longValue()) {
                    // The server record is rebuilt from the key record's joined columns rather
                    // than reread from the server table, and stored under the server id taken from
                    // the join.
                    AuthorizationServer oldServerObject = authorizationServerMap.get(authorizationPki.getServerId());
                    AuthorizationServer newServerObject = new AuthorizationServer(authorizationPki.getAppName(),
                            authorizationPki.getAppId(),
                            authorizationPki.getPublicKey(),
                            authorizationPki.getFingerprint());
                    authorizationServerMap.put(authorizationPki.getServerId(), newServerObject);
                    updateListeners(oldServerObject, newServerObject);
                } else if (authorizationPki.getClientId() != null && authorizationPki.getClientId().longValue() != NumberUtils.LONG_ZERO.longValue()) {
                    AuthorizationClient oldClientObject = authorizationClientMap.get(authorizationPki.getClientId());
                    // The key query has no redirect column, so the redirect URI is carried over
                    // from the cached client, or is null when none is cached.
                    AuthorizationClient newClientObject = new AuthorizationClient(authorizationPki.getClientId(),
                            authorizationPki.getAppName(),
                            authorizationPki.getAppId(),
                            authorizationPki.getPublicKey(),
                            authorizationPki.getFingerprint(),
                            oldClientObject != null ? oldClientObject.getRedirectURI() : null,
                            authorizationPki.getCertExpiry());
                    authorizationClientMap.put(authorizationPki.getClientId(), newClientObject);
                    updateListeners(oldClientObject, newClientObject);
                }
            }
            // A delete removes the record and its map entries; see
            // handleAuthorizationKeyDeleteEvent.
            if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
                handleAuthorizationKeyDeleteEvent(id);
            }
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Remove info related to authorizationPki from clusterId to App Map, key to app Map and AppId to KeyMap
     * @param id
     */
    private void handleAuthorizationKeyDeleteEvent(Long id) {
        // Removes the key record, then its cluster name entry and its four key map entries. The
        // private key maps are cleared under the app id, the public key maps under the auth
        // service identifier when set, else the app id.
        AuthorizationPki authorizationPki = pkiIdToApplicationMap.remove(id);
        // An id not in the cache is ignored, so the other maps are left untouched.
        if (authorizationPki == null) return;
        if (authorizationPki.getClusterId()!= null && authorizationPki.getClusterId().longValue() != NumberUtils.LONG_ZERO.longValue()) {
            Map<String, String> appNameToAppIdMap = clusterIdToAppMap.get(authorizationPki.getClusterId());
            if (appNameToAppIdMap != null) {
                appNameToAppIdMap.remove(authorizationPki.getAppName());
                // Drops the per-cluster map once its last app name is gone, so no empty maps are
                // kept. Example: cluster 5 holds only "svcA"; removing it empties the map, key 5
                // is removed, and the service-based getters then return null for cluster 5.
                if (clusterIdToAppMap.get(authorizationPki.getClusterId()).isEmpty()) {
                    clusterIdToAppMap.remove(authorizationPki.getClusterId());
                }
            }
            appIdToPrivateKeyMap.remove(authorizationPki.getAppId());
            appIdToRSAPrivateKeyMap.remove(authorizationPki.getAppId());
        }
        // Chooses the same key the public maps were filled with, so the entry written at store
        // time is the one removed.
        String keyMapId = StringUtils.isEmpty(authorizationPki.getAuthServiceIdentifier()) ? authorizationPki.getAppId() : authorizationPki.getAuthServiceIdentifier();
        appIdToPublicKeyMap.remove(keyMapId);
        appIdToRSAPublicKeyMap.remove(keyMapId);
    }

    /**
     * Implement update and insert behavior for pki table: reload the record and put its keys into the key maps.
     * @param id
     * @return the reloaded record, or null if it was not found or its keys could not be built
     */
    private AuthorizationPki actOnPkiTableUpdateOrInsert(Long id) {
        // Rereads the single key row with GET_ALL_PKI_BY_ID; a missing row or a query failure both
        // give null here.
        AuthorizationPki authorizationPki = getAuthorizationPkiByID(id);
        if (authorizationPki == null) return null;

        // The record is cached before its keys are checked, so a record whose keys fail to build
        // stays in pkiIdToApplicationMap while the method returns null.
        pkiIdToApplicationMap.put(id, authorizationPki);

        // Same branching as populateAppIdAndKeyMaps for one record; a change to either must be
        // matched in the other, or a per-row update and a full rebuild would fill the maps
        // differently.
        RSAPublicKey rsaPublicKey = buildRSAPublicKey(authorizationPki.getPublicKey());
        if (rsaPublicKey == null) {
            logger.warn("Couldn't build RSAPublicKey for = " + authorizationPki.getAppId());
            return null;
        }
        if (authorizationPki.getClusterId()!= null && authorizationPki.getClusterId().longValue() != NumberUtils.LONG_ZERO.longValue()) {
            RSAPrivateKey rsaPrivateKey = buildRSAPrivateKey(authorizationPki.getPrivateKey(), authorizationPki.getAppName());
            if (rsaPrivateKey == null) {
                logger.info("Couldn't build RSAPrivateKey for = " + authorizationPki.getAppName());
                return null;
            }
            if (clusterIdToAppMap.get(authorizationPki.getClusterId()) == null) {
                clusterIdToAppMap.put(authorizationPki.getClusterId(), new ConcurrentHashMap<String, String>());
            }
            clusterIdToAppMap.get(authorizationPki.getClusterId()).put(authorizationPki.getAppName(), authorizationPki.getAppId());
            if (!StringUtils.isEmpty(authorizationPki.getAuthServiceIdentifier())) {
                appIdToPrivateKeyMap.put(authorizationPki.getAppId(), authorizationPki.getPrivateKey());
                appIdToRSAPrivateKeyMap.put(authorizationPki.getAppId(), rsaPrivateKey);
                appIdToPublicKeyMap.put(authorizationPki.getAuthServiceIdentifier(), authorizationPki.getPublicKey());
                appIdToRSAPublicKeyMap.put(authorizationPki.getAuthServiceIdentifier(), rsaPublicKey);
            } else {
                appIdToPrivateKeyMap.put(authorizationPki.getAppId(), authorizationPki.getPrivateKey());
                appIdToRSAPrivateKeyMap.put(authorizationPki.getAppId(), rsaPrivateKey);
                appIdToPublicKeyMap.put(authorizationPki.getAppId(), authorizationPki.getPublicKey());
                appIdToRSAPublicKeyMap.put(authorizationPki.getAppId(), rsaPublicKey);
            }
        } else {
            if (!StringUtils.isEmpty(authorizationPki.getAuthServiceIdentifier())) {
                appIdToPublicKeyMap.put(authorizationPki.getAuthServiceIdentifier(), authorizationPki.getPublicKey());
                appIdToRSAPublicKeyMap.put(authorizationPki.getAuthServiceIdentifier(), rsaPublicKey);
            } else if (authorizationPki.getAppId()!= null){
                appIdToPublicKeyMap.put(authorizationPki.getAppId(), authorizationPki.getPublicKey());
                appIdToRSAPublicKeyMap.put(authorizationPki.getAppId(), rsaPublicKey);
            }
        }
        return authorizationPki;
    }

    /**
     * Full rebuild of the key caches. The query runs outside the lock, and a failure returns early
     * with the old maps intact.
     */
    private void reinitKeyMap() {
        Object[] params = new Object[0];
        Map<Long, AuthorizationPki> tempPkiIdToAppMap;
        try
        {
            tempPkiIdToAppMap = (Map<Long, AuthorizationPki>) dataSource.executeQuery(GET_ALL_PKI, params, getPkiMapper());
        } catch (DMException e) {
            logger.error("Error while re-initializing key map ", e);
            return;
        }
        try {
            lock.acquireWriteLock();
            pkiIdToApplicationMap = tempPkiIdToAppMap;
            // The maps are cleared before refilling, so entries for deleted or renamed apps do not
            // survive. Clearing and refilling under the write lock stops init or another handler
            // from interleaving with it.
            clusterIdToAppMap.clear();
            appIdToPrivateKeyMap.clear();
            appIdToRSAPrivateKeyMap.clear();
            appIdToPublicKeyMap.clear();
            appIdToRSAPublicKeyMap.clear();
            populateAppIdAndKeyMaps();
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Returns the record from the by-id query, or null when no row matches or any exception
     * occurs. The first map entry is taken, which is the only one when the id matches a single
     * row.
     */
    protected AuthorizationServer getAuthorizationServerByID(Long id)
    {
        try
        {
            Object[] params = new Object[]{id};
            Map<Long, AuthorizationServer> tempClientAppMap = (Map<Long, AuthorizationServer>) dataSource.executeQuery(GET_AUTHZ_APPS_BY_ID, params, getAuthzAppMapper());
            if (tempClientAppMap.isEmpty()) return null;
            return tempClientAppMap.entrySet().iterator().next().getValue();
        } catch (Exception e) {
            logger.error("Error while fetching AuthorizationClient of id=" + id + " from DataBase : ", e);
        }
        return null;
    }

    /**
     * Same pattern for one client row; any failure is logged and gives null.
     */
    protected AuthorizationClient getAuthorizationClientByID(Long id) {
        try
        {
            Object[] params = new Object[]{id};
            Map<Long, AuthorizationClient> tempClientAppMap = (Map<Long, AuthorizationClient>) dataSource.executeQuery(GET_CLIENT_APPS_BY_ID, params, getClientAppMapper());
            if (tempClientAppMap.isEmpty()) return null;
            return tempClientAppMap.entrySet().iterator().next().getValue();
        } catch (Exception e) {
            logger.error("Error while fetching AuthorizationClient of id=" + id + " from DataBase : ", e);
        }
        return null;
    }

    /**
     * Same pattern for one key row; it is used by actOnPkiTableUpdateOrInsert.
     */
    protected AuthorizationPki getAuthorizationPkiByID(Long id) {
        try
        {
            Object[] params = new Object[]{id};
            Map<Long, AuthorizationPki> tempPkiIdToAppMap = (Map<Long, AuthorizationPki>) dataSource.executeQuery(GET_ALL_PKI_BY_ID, params, getPkiMapper());
            if (tempPkiIdToAppMap.isEmpty()) return null;
            return tempPkiIdToAppMap.entrySet().iterator().next().getValue();
        } catch (Exception e) {
            logger.error("Error while fetching AuthorizationPki of id=" + id + " from DataBase : ", e);
        }
        return null;
    }

    /**
     * Returns the list of tables that this DAO depends on.
     *
     * @return List of dependent tables.
     */
    public List<String> getDependentTables() {
        // Each name must equal the constant updateDAO compares against, or events for that table
        // would reach no handler.
        List<String> list = new ArrayList<String>();
        list.add(AUTHORIZATION_KEY);
        list.add(AUTHORIZATION_CLIENT);
        list.add(AUTHORIZATION_SERVICE);
        list.add(AUTHORIZATION_RESOURCE);
        return list;
    }

    /**
     * Returns the main collection object that is being cached.
     * @return main collection object that is being cached
     */
    protected Object getMainCollection() {
        // Returns the map that is current at call time. init and reinitKeyMap assign a new map, so
        // a reference held across those calls no longer sees updates.
        return pkiIdToApplicationMap;
    }

    /**
     * All POJO DAOs need to implements the registration and removal of listeners so that business logic
     * classes can be notified when themselves (the DAO objects) change because of a database event.
     */
    public void registerListener(DMListener listener) {
        // LISTENERS is static, so a listener registered through any instance is notified by every
        // instance's updates. CopyOnWriteArrayList lets registration run while updateListeners
        // iterates.
        LISTENERS.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeListener(DMListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * When an update occurs, this method needs to be called, passing in a reference to the old object being
     * updated, and a reference to the new object replacing the old one.
     *
     * @param oldObj The object being replaced
     * @param newObj the replacement object
     */
    @Override
    protected void updateListeners(Object oldObj, Object newObj) {
        // The thread's context class loader is saved once. For each callback it is set to the
        // listener's class loader, and it is restored in finally even when the listener fails.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        for (DMListener listener : LISTENERS) {
            try {
                Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                listener.objectChanged(oldObj, newObj);
            } catch (Exception e) {
                logger.error("Exception on invoking objectChanged on " + listener + " from "
                        + this.getClass().getName(), e);
            } catch (NoClassDefFoundError e) {
                logger.error("NoClassDefFoundError on invoking objectChanged on " + listener + " from "
                        + this.getClass().getName());
                logger.error("Error is: ", e);
                logger.error("Unregistering the listener " + listener + " from " + this.getClass().getName());
                removeListener(listener);
            } finally {
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }
        }
    }

    /**
     * Looked up through the factory on every call rather than cached.
     */
    protected AusInstanceDAO getAusInstaceDAO() {
        return getFactory().getDataMgr(AusInstanceDAO.class);
    }

    protected AusServiceDAO getAusServiceDAO() {
        return getFactory().getDataMgr(AusServiceDAO.class);
    }

    /**
     * populate dependant maps
     */
    private void populateDependantMaps() {
        // Only adds or overwrites entries; mappings for app ids no longer present are not removed
        // here.
        if (authorizationClientMap==null || authorizationClientMap.keySet() == null)
            return;

        Iterator<Long> iterator = authorizationClientMap.keySet().iterator();
        while (iterator.hasNext()) {
            // Example: client row 12 with app id "c1" yields the mapping "c1" to 12.
            AuthorizationClient authClient = authorizationClientMap.get(iterator.next());
            // Map the client app id to the client table id
            idToAuthorizationCertExpiryMap.put(authClient.getClientAppId(), authClient.getId());
        }
    }


    /**
     * Get the redirect URI of a client application
     * @param applicationId
     * @return redirect URI, or null if none is set
     */
    @SMConsole(description = "get redirect url")
    public String getRedirectUrl(String applicationId) {
        // Two-step lookup: app id to client table id, then client table id to client record. A
        // missing client, or an empty redirect URI, gives null.
        Long id = idToAuthorizationCertExpiryMap.get(applicationId);
        AuthorizationClient client=authorizationClientMap.get(id);
        if (null != client && !StringUtils.isEmpty(client.getRedirectURI())) {
            return client.getRedirectURI();
        }

        return null;
    }

    /**
     * Check whether the current date lies outside the client certificate's validity range
     * @param applicationId
     * @return true if expired, false if valid, unknown or unparsable
     */
    @SMConsole(description = "Is Cert Expired")
    public Boolean isCertificateExpired(String applicationId) {
        // Uses the same app id to client id to client record lookup as getRedirectUrl.
        logger.finest("isCertificateExpired  =" +idToAuthorizationCertExpiryMap);
        String certDate=null;
        Long id = idToAuthorizationCertExpiryMap.get(applicationId);
        AuthorizationClient certMap = authorizationClientMap.get(id);
        logger.info("isCertificateExpired AuthorizationClient ="+certMap);
        if (null != certMap) {
            certDate =certMap.getCertExpiry();
        }

        String[] startEndDate;
        Date startDate;
        Date endDate;
        Date currentDate;

        if (!StringUtils.isEmpty(certDate)) {
            // cert_expiry holds a start and an end date separated by a comma, each in MM/dd/yyyy
            // form, as the format below parses them.
            startEndDate =  StringUtils.split(certDate,",");
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            try {
                startDate = sdf.parse(startEndDate[0]);
                endDate =sdf.parse(startEndDate[1]);
                currentDate = Calendar.getInstance().getTime();
                logger.finest("start date = "+startDate + "end date " +endDate + " current date "+ currentDate);
                // Not expired only when the current time is strictly after the start and strictly
                // before the end. A current time equal to or before the start, or equal to or
                // after the end, falls through to true, so a certificate that is not yet valid
                // also reports expired.
                if (currentDate.compareTo(startDate) > 0  && currentDate.compareTo (endDate) <0){
                    return false;
                }

            } catch (ParseException e) {
                // A date that fails to parse counts as not expired.
                logger.error("Exception isCertificateExpired validating expiry date "+e.getMessage());
                return false;
            }

            return true;
        }else {
            // A missing client or an empty expiry string also counts as not expired, so an unknown
            // app id returns false.
            return false;
        }
    }

    /**
     * Get Server application Id
     * @param serviceName
     * @return
     */
    @SMConsole(description = "Get Server Application Id")
    public String getServerApplicationId(String serviceName) {
        // Chain: cluster id from getMyClusterId, app name from the server attribute of the
        // service, app id from that cluster's name map. The result is null when the attribute is
        // missing or the cluster has no map.
        Long clusterId = getAusInstaceDAO().getMyClusterId();
        String appName = getAusServiceDAO().getServiceAttribute(serviceName, AUTHZ_SERVER_ATTRIBUTE_NAME);
        Map<String, String> appNameToAppIdMap = clusterIdToAppMap.get(clusterId);
        if (appName != null && appNameToAppIdMap!=null) {
            return appNameToAppIdMap.get(appName);
        }
        return null;
    }

    /**
     * Get Client application Id
     * @param serviceName
     * @return
     */
    @SMConsole(description = "Get Client Application Id")
    public String getClientApplicationId(String serviceName) {
        Long clusterId = getAusInstaceDAO().getMyClusterId();
        String appName = getAusServiceDAO().getServiceAttribute(serviceName, CLIENT_APP_ATTRIBUTE_NAME);
        Map<String, String> appNameToAppIdMap = clusterIdToAppMap.get(clusterId);
        if (appName != null && appNameToAppIdMap!=null) {
            return appNameToAppIdMap.get(appName);
        }
        return null;
    }

    /**
     * Get server private Key
     * @param serviceName
     * @return
     */
    @SMConsole(description = "Get Server Private key")
    public String getServerPrivateKey(String serviceName) {
        // Same chain, but the result is the decrypted private key text: the Base64 PKCS#8 form
        // that buildRSAPrivateKey parses. It is decrypted on each call with the server app name.
        Long clusterId = getAusInstaceDAO().getMyClusterId();
        String serverAppName = getAusServiceDAO().getServiceAttribute(serviceName, AUTHZ_SERVER_ATTRIBUTE_NAME);
        Map<String, String> appNameToAppIdMap = clusterIdToAppMap.get(clusterId);
        if (serverAppName != null && appNameToAppIdMap!=null) {
            String appId = appNameToAppIdMap.get(serverAppName);
            if (appId != null) {
                String encryptedKey = appIdToPrivateKeyMap.get(appId);
                if (encryptedKey != null) {
                    return EncryptDecrypt.decrypt(encryptedKey, serverAppName);
                }
            }
        }
        return null;
    }

    /**
     * Get Server private Key
     * @param serviceName
     * @return
     */
    @SMConsole(description = "Get Server Private key")
    public RSAPrivateKey getServerRSAPrivateKey(String serviceName) {
        // Same chain; it returns the RSA key that was parsed when the caches were filled, so no
        // decryption happens per call.
        Long clusterId = getAusInstaceDAO().getMyClusterId();
        String serverAppName = getAusServiceDAO().getServiceAttribute(serviceName, AUTHZ_SERVER_ATTRIBUTE_NAME);
        Map<String, String> appNameToAppIdMap = clusterIdToAppMap.get(clusterId);
        if (serverAppName != null && appNameToAppIdMap!=null) {
            String appId = appNameToAppIdMap.get(serverAppName);
            if (appId != null) {
                return appIdToRSAPrivateKeyMap.get(appId);
            }
        }
        return null;
    }

    /**
     * Get client private key
     * @param serviceName
     * @return
     */
    @SMConsole(description = "Get Client Private key")
    public String getClientPrivateKey(String serviceName) {
        // Client version of the text getter, which reads the client attribute instead of the
        // server one and decrypts with the client app name.
        Long clusterId = getAusInstaceDAO().getMyClusterId();
        String clientAppName = getAusServiceDAO().getServiceAttribute(serviceName, CLIENT_APP_ATTRIBUTE_NAME);
        Map<String, String> appNameToAppIdMap = clusterIdToAppMap.get(clusterId);
        if (clientAppName != null && appNameToAppIdMap!=null) {
            String appId = appNameToAppIdMap.get(clientAppName);
            if (appId != null) {
                return EncryptDecrypt.decrypt(appIdToPrivateKeyMap.get(appId), clientAppName);
            }
        }
        return null;
    }

    /**
     * Get client private key
     * @param serviceName
     * @return
     */
    @SMConsole(description = "Get Client Private key")
    public RSAPrivateKey getClientRSAPrivateKey(String serviceName) {
        // Client version of the parsed key getter; it reads the client attribute and returns the
        // cached RSA key.
        Long clusterId = getAusInstaceDAO().getMyClusterId();
        String clientAppName = getAusServiceDAO().getServiceAttribute(serviceName, CLIENT_APP_ATTRIBUTE_NAME);
        Map<String, String> appNameToAppIdMap = clusterIdToAppMap.get(clusterId);
        if (clientAppName != null && appNameToAppIdMap!=null) {
            String appId = appNameToAppIdMap.get(clientAppName);
            if (appId != null) {
                return appIdToRSAPrivateKeyMap.get(appId);
            }
        }
        return null;
    }

    /**
     * Get public key
     * @param applicationId
     * @return
     */
    @SMConsole(description = "Get Public Key")
    public String getPublicKey(String applicationId) {
        // The map is a ConcurrentHashMap, whose get throws on a null key, so null is answered
        // first. The key expected is the auth service identifier when the key row has one, and the
        // app id otherwise.
        if (applicationId == null) return null;
        return appIdToPublicKeyMap.get(applicationId);
    }

    /**
     * Get RSA public key
     * @param applicationId
     * @return
     */
    @SMConsole(description = "Get RSA Public Key")
    public RSAPublicKey getRSAPublicKey(String applicationId) {
        // Same key rule and null guard as getPublicKey, over the parsed key map.
        if (applicationId == null) return null;
        return appIdToRSAPublicKeyMap.get(applicationId);
    }

    /**
     * Get resource short name
     * @param serviceName
     * @return
     */
    @SMConsole(description = "Get Resource short name")
    public String getResourceShortName(String serviceName) {
        // A blank service name returns null before either DAO is called.
        if (StringUtils.isBlank(serviceName)) return null;
        Long clusterId = getAusInstaceDAO().getMyClusterId();
        // Keyed by the cluster id from getMyClusterId; resources stored with a NULL cluster_id sit
        // under 0 and are found only when that call returns 0.
        Map<String, String> servNameResourceNameMap = serviceNameToResourceNameMap.get(clusterId);
        if (servNameResourceNameMap != null) {
            return servNameResourceNameMap.get(serviceName);
        }
        return null;
    }


    /**
     * Turns GET_ALL_PKI rows into key records keyed by key table id, taking app name, version,
     * cluster and app id from whichever joined table has a row.
     */
    private static class PkiResultSetMapper implements ResultSetMapper {
        @Override
        public Map<Long, AuthorizationPki> mapResults(ResultSet results)
                throws SQLException, DMException {
            Map<Long, AuthorizationPki> map = new HashMap<Long, AuthorizationPki>();
            while (results.next()) {
                String appName = null;
                Long sversionId = null;
                Long clusterId = null;
                String appId = null;
                // getLong returns 0 for SQL NULL, so 0 means no joined row; the boxed values here
                // are never null.
                Long serverId = results.getLong("server_table_id");
                Long clientId = results.getLong("client_table_id");
                String authServiceIdentifier = results.getString("auth_service_identifier");
                String certExpiry = results.getString("cert_expiry");
                if (serverId.longValue() != NumberUtils.LONG_ZERO.longValue()) {
                    appName = results.getString("service_name");
                    sversionId = results.getLong("server_sversion_id");
                    clusterId = results.getLong("server_cluster_id");
                    appId = results.getString("service_app_id");
                }
                // The client check runs second, so when both ids are nonzero the client's name,
                // version, cluster and app id win, while both ids are still stored.
                if (clientId.longValue() != NumberUtils.LONG_ZERO.longValue()) {
                    appName = results.getString("client_app_name");
                    sversionId = results.getLong("client_sversion_id");
                    clusterId = results.getLong("client_cluster_id");
                    appId = results.getString("client_app_id");
                }
                // Rows sharing a key id overwrite each other in the map, so the last joined row
                // read is the one kept.
                map.put(results.getLong("id"),
                        new AuthorizationPki(results.getString("public_key"),
                                results.getString("private_key"),
                                results.getString("fingerprint"),
                                appName,
                                sversionId,
                                clusterId,
                                appId,
                                serverId,
                                clientId,
                                authServiceIdentifier,
                                certExpiry));
            }
            return map;
        }
    }



    /**
     * Populate the Client Map with appName = "clientAppName", appId = "clientAppId", publicKey = "publicKey", fingerprint= "fingerprint", redirectURI = "redirectURI", certexpirt = "certexpirt"
     */
    protected void populateAuthorizationClientMap() {
        // Replaces the client map with a new single-entry map that holds a fixed record under key
        // 3, whose own id is 1. idToAuthorizationCertExpiryMap is left unchanged.
        authorizationClientMap = new ConcurrentHashMap<Long, AuthorizationClient>();
        authorizationClientMap.put(3L, new AuthorizationClient(1L,"clientAppName","clientAppId","publicKey","fingerprint","redirectURI","certexpirt"));
    }

}
