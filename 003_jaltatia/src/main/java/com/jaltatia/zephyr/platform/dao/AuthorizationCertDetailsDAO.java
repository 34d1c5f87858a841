/*
 * Keeps an in-memory cache of the zr_authorization_certs table and answers lookups for a service
 * identifier's RSA public key, or for the current node's identifier, certificate text or key. init
 * loads every row with the bulk mapper, which turns each row's Base64 X.509 certificate into an
 * RSA key, and then rebuilds two secondary indexes that map node ID and service identifier to the
 * row ID. After that, updateDAO receives table change events and applies a single-row insert,
 * update or delete under the inherited write lock, refetching the row by its ID where needed.
 * Listeners are then told the old and new objects. Each lookup goes through a secondary index
 * first and then the main map.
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
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationCertDetails;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.DatatypeConverter;

public class AuthorizationCertDetailsDAO extends DataAccessObject {

    private final Logger log = AsmLogger.getLogger(AuthorizationCertDetailsDAO.class);

    private static final String ZR_AUTHORIZATION_CERTS = "zr_authorization_certs";

    private static final String GET_AUTHORIZATION_CERTS_DETAILS = "SELECT ID as ID, AUTH_SERVICE_IDENTIFIER AS AUTHSERVICEIDENTIFIER, "
            + "FSINSTANCE_ID AS FSINSTANCEID, CERTS AS CERTS FROM ZR_AUTHORIZATION_CERTS";

    private static final String GET_AUTHORIZATION_CERTS_DETAILS_BY_ID = "SELECT ID as ID, AUTH_SERVICE_IDENTIFIER AS AUTHSERVICEIDENTIFIER, "
            + "FSINSTANCE_ID AS FSINSTANCEID, CERTS AS CERTS FROM ZR_AUTHORIZATION_CERTS WHERE ID=?";

    /**
     * Main cache keyed by row ID. init replaces it as a whole, while the event handlers change it
     * in place; both secondary indexes hold row IDs that must resolve here.
     */
    private Map<Long, AuthorizationCertDetails> idToAuthorizationCertDetailsMap = new ConcurrentHashMap<Long, AuthorizationCertDetails>();

    /**
     * Maps the FSINSTANCE_ID column (the node ID) to a row ID; used by the getters that work on
     * the current node.
     */
    private Map<Long, Long> nodeIdToIdMap = new ConcurrentHashMap<Long, Long>();

    /**
     * Maps the auth service identifier to a row ID; used by getRSAPublicKey(String).
     */
    private Map<String, Long> authServiceAppIdtoIdMap = new ConcurrentHashMap<String, Long>();

    /**
     * Static, so every instance of this DAO shares one listener list. Copy-on-write lets
     * updateListeners iterate over a snapshot while a listener is removed during that loop.
     */
    protected static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();

    protected AusInstanceDAO getAusInstanceDAO() {
        return DMFactory.getInstance().getDataMgr(AusInstanceDAO.class);
    }

    /**
     * Builds a fresh map so init can swap in the full result only after every row has been read. A
     * row whose certificate cannot be parsed is still cached, with a null key. If two rows have
     * the same ID, the later row overwrites the earlier one.
     */
    protected final ResultSetMapper getAuthorizationCertDetailsMapper() {
        return new ResultSetMapper() {
            @Override
            public Map<Long, AuthorizationCertDetails> mapResults(ResultSet results) throws SQLException, DMException {
                Map<Long, AuthorizationCertDetails> idToAuthorizationCertDetailsMapTmp = new ConcurrentHashMap<Long, AuthorizationCertDetails>();
                while (results.next()) {
                    AuthorizationCertDetails authorizationCertDetails = new AuthorizationCertDetails(results.getLong("ID"),
                            results.getString("AUTHSERVICEIDENTIFIER"), results.getString("CERTS"), results.getLong("FSINSTANCEID"),
                            buildRSAPublicKey(results.getString("CERTS")));
                    idToAuthorizationCertDetailsMapTmp.put(results.getLong("ID"), authorizationCertDetails);
                }
                return idToAuthorizationCertDetailsMapTmp;
            }
        };
    }

    /**
     * Reads only the first row of the result. It returns null when the ID matched nothing, and the
     * insert and update handlers then leave the cache unchanged.
     */
    protected final ResultSetMapper getAuthorizationCertDetailsMapperById() {
        return new ResultSetMapper() {
            @Override
            public AuthorizationCertDetails mapResults(ResultSet results) throws SQLException, DMException {
                if (results.next()) {
                    String publicKeyString = results.getString("CERTS");
                    RSAPublicKey rsaPublickKey = buildRSAPublicKey(publicKeyString);
                    return new AuthorizationCertDetails(results.getLong("ID"),
                            results.getString("AUTHSERVICEIDENTIFIER"), results.getString("CERTS"), results.getLong("FSINSTANCEID"),
                            rsaPublickKey);
                }
                return null;
            }

        };
    }

    // Decodes a Base64 X.509 certificate and returns its RSA public key, or null if it cannot be parsed
    private RSAPublicKey buildRSAPublicKey(String publicKeyStr) {

        byte[] publicKeyByteArray = DatatypeConverter.parseBase64Binary(publicKeyStr);

        InputStream inputStream = new ByteArrayInputStream(publicKeyByteArray);
        CertificateFactory certFactory;
        Certificate cert;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
            cert = certFactory.generateCertificate(inputStream);
            // A certificate whose key is not RSA fails this cast and is handled by the
            // ClassCastException branch below.
            return (RSAPublicKey) cert.getPublicKey();
        } catch (CertificateException e) {
            log.error("AuthorizationCertDetailsDAO buildRSAPublicKey : CertificateException for cert: " + publicKeyStr, e);
        } catch (ClassCastException e) {
            log.error("AuthorizationCertDetailsDAO buildRSAPublicKey : non-RSA public key for cert: " + publicKeyStr, e);
        }
        return null;
    }

    public void init() {
        Map<Long, AuthorizationCertDetails> idToAuthorizationCertDetailsMapTmp;
        try {
            // The bulk query has no placeholders, so the parameter array is empty.
            Object params[] = new Object[] {};
            idToAuthorizationCertDetailsMapTmp = (Map<Long, AuthorizationCertDetails>) dataSource.executeQuery(
                    GET_AUTHORIZATION_CERTS_DETAILS, params, getAuthorizationCertDetailsMapper());

        } catch (DMException e) {
            // On a query failure the status becomes FAIL and the cached maps keep their earlier
            // contents.
            setStatus(DataMgr.Status.FAIL);
            log.error("AuthorizationCertDetailsDAO init(): Error initializing " + this.getClass().getSimpleName(), e);
            return;
        }
        setStatus(DataMgr.Status.OKAY);
        lock.acquireWriteLock();
        try {
            // An empty or null result keeps whatever the maps held before instead of clearing
            // them.
            if (idToAuthorizationCertDetailsMapTmp != null && !idToAuthorizationCertDetailsMapTmp.isEmpty()) {
                idToAuthorizationCertDetailsMap = idToAuthorizationCertDetailsMapTmp;
                // Runs under the same write lock, so the main map and its indexes are replaced
                // together.
                populateDependantMaps();
            }
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Rebuilds the secondary indexes from the main map and replaces the previous ones. If two rows share a node ID or
     * service identifier, the row iterated last wins.
     */
    private void populateDependantMaps() {
        if (idToAuthorizationCertDetailsMap != null && idToAuthorizationCertDetailsMap.keySet() != null) {
            Map<Long, Long> nodeIdToIdMapTmp = new ConcurrentHashMap<Long, Long>();
            Map<String, Long> authServiceAppIdtoIdMapTmp = new ConcurrentHashMap<String, Long>();
            Iterator<Long> iterator = idToAuthorizationCertDetailsMap.keySet().iterator();
            while (iterator.hasNext()) {
                AuthorizationCertDetails authCertDetails = idToAuthorizationCertDetailsMap.get(iterator.next());
                nodeIdToIdMapTmp.put(authCertDetails.getNodeId(), authCertDetails.getId());
                authServiceAppIdtoIdMapTmp.put(authCertDetails.getAuthServiceIdentifier(), authCertDetails.getId());
            }
            // The new maps are filled first and assigned only afterwards, so the previous indexes
            // stay in use until the replacements are complete.
            nodeIdToIdMap = nodeIdToIdMapTmp;
            authServiceAppIdtoIdMap = authServiceAppIdtoIdMapTmp;
        }
    }

    /**
     * Names the one table whose change events this DAO handles; updateDAO checks events against
     * the same name.
     */
    public List<String> getDependentTables() {
        return Arrays.asList(new String[] { ZR_AUTHORIZATION_CERTS });

    }

    @Override
    protected Object getMainCollection() {
        // Returns the live cache map itself, not a copy.
        return idToAuthorizationCertDetailsMap;
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        if (log.isFineEnabled()) {
            log.fine("AuthorizationCertDetailsDAO updateDAO(): " + tableEvent);
        }
        String tableName = tableEvent.getTableName();
        OperationType operation = tableEvent.getOperation();
        Long id = tableEvent.getKey();
        // Events with no operation are ignored. The name comparison ignores case, so events for
        // ZR_AUTHORIZATION_CERTS also match the lower-case constant.
        if (operation != null && tableName.equalsIgnoreCase(ZR_AUTHORIZATION_CERTS)) {
            updateAuthorizationCertDetails(operation, id);
        }

    }

    /**
     * Only DELETE, UPDATE and INSERT are acted on; any other operation type passes through with no
     * effect.
     */
    private void updateAuthorizationCertDetails(OperationType operation, Long id) {
        if (operation.equals(OperationType.DELETE)) {
            handleAuthorizationCertsDelete(id);
        }
        if (operation.equals(OperationType.UPDATE)) {
            handleAuthorizationCertsUpdate(id);
        }
        if (operation.equals(OperationType.INSERT)) {
            handleAuthorizationCertsInsert(id);
        }
    }

    private void handleAuthorizationCertsInsert(Long id) {
        AuthorizationCertDetails newObject = null;
        try {
            // The event carries only the row key, so the full row, including its certificate, is
            // read back from the database.
            newObject = (AuthorizationCertDetails) dataSource.executeQuery(GET_AUTHORIZATION_CERTS_DETAILS_BY_ID, new Object[] { id },
                    getAuthorizationCertDetailsMapperById());
            if (newObject != null) {
                lock.acquireWriteLock();
                try {
                    idToAuthorizationCertDetailsMap.put(id, newObject);
                    nodeIdToIdMap.put(newObject.getNodeId(), id);
                    authServiceAppIdtoIdMap.put(newObject.getAuthServiceIdentifier(), id);
                } finally {
                    lock.releaseWriteLock();
                }
            }
        } catch (DMException e) {
            log.error("AuthorizationCertDetailsDAO handleAuthorizationCertsInsert():Error while updating Cache for table "
                    + ZR_AUTHORIZATION_CERTS + " " + e.getMessage());

        }
        // Listeners are notified even when the query failed or found no row; in that case they
        // receive null for both arguments.
        updateListeners(null, newObject);
    }

    private void handleAuthorizationCertsUpdate(Long id) {
        AuthorizationCertDetails newObject = null;
        AuthorizationCertDetails oldObject = null;
        try {
            newObject = (AuthorizationCertDetails) dataSource.executeQuery(GET_AUTHORIZATION_CERTS_DETAILS_BY_ID, new Object[] { id },
                    getAuthorizationCertDetailsMapperById());
            // The old object is read before the lock is taken, and it is needed to find the index
            // entries to remove.
            oldObject = idToAuthorizationCertDetailsMap.get(id);
            // An ID that is not cached yet is not added by an update; only rows already known are
            // replaced.
            if (newObject != null && oldObject != null) {
                lock.acquireWriteLock();
                try {
                    idToAuthorizationCertDetailsMap.remove(id);
                    idToAuthorizationCertDetailsMap.put(id, newObject);
                    // Old index keys are removed before the new ones are put, so a changed node ID
                    // or identifier leaves no stale entry. For example, if the node goes from 7 to
                    // 9, key 7 is dropped and 9 then maps to the ID. If the values are unchanged,
                    // the put restores the same entries.
                    nodeIdToIdMap.remove(oldObject.getNodeId());
                    authServiceAppIdtoIdMap.remove(oldObject.getAuthServiceIdentifier());

                    nodeIdToIdMap.put(newObject.getNodeId(), id);
                    authServiceAppIdtoIdMap.put(newObject.getAuthServiceIdentifier(), id);
                } finally {
                    lock.releaseWriteLock();
                }
            }

        } catch (DMException e) {
            log.error("AuthorizationCertDetailsDAO handleAuthorizationCertsUpdate(): Error while updating Cache for table "
                    + ZR_AUTHORIZATION_CERTS + " " + e.getMessage());
        }
        // Either argument may be null: old is null when the ID was not cached, and new is null
        // when the row is gone or the query failed.
        updateListeners(oldObject, newObject);
    }

    private void handleAuthorizationCertsDelete(Long id) {
        AuthorizationCertDetails oldObject = null;
        try {
            // Delete needs no database read, so the whole lookup and removal runs inside the write
            // lock.
            lock.acquireWriteLock();
            oldObject = idToAuthorizationCertDetailsMap.get(id);
            if (oldObject != null) {
                idToAuthorizationCertDetailsMap.remove(id);
                nodeIdToIdMap.remove(oldObject.getNodeId());
                authServiceAppIdtoIdMap.remove(oldObject.getAuthServiceIdentifier());
            }
        } finally {
            lock.releaseWriteLock();
        }
        // Listeners get (old, null). Old is null if the ID was never cached.
        updateListeners(oldObject, null);
    }

    @SMConsole(description = "Get authorization service app ID of the current node")
    public String getAuthServiceAppId() {
        // The lookup reads node ID, then row ID, then entry, without the lock. It returns null
        // when the current instance has no row or the index points to an ID the main map no longer
        // holds.
        Long instanceId = getAusInstanceDAO().getMyInstanceId();
        Long entryId = nodeIdToIdMap.get(instanceId);
        AuthorizationCertDetails authCertDetails = null;
        if (entryId != null) {
            authCertDetails = idToAuthorizationCertDetailsMap.get(entryId);
            if (authCertDetails != null) {
                return authCertDetails.getAuthServiceIdentifier();
            }
        }
        return null;
    }

    @SMConsole(description = "Get RSA Public key for the input authorization service app ID")
    public RSAPublicKey getRSAPublicKey(String authServiceAppId) {
        // Returns null when the identifier is unknown, and also when the stored certificate could
        // not be parsed, because such rows are cached with a null key.
        Long entryId = authServiceAppIdtoIdMap.get(authServiceAppId);
        AuthorizationCertDetails authCertDetails = null;
        if (entryId != null) {
            authCertDetails = idToAuthorizationCertDetailsMap.get(entryId);
            if (authCertDetails != null) {
                return authCertDetails.getRsaPublickKey();
            }
        }
        return null;
    }

    @SMConsole(description = "Get RSA public key for the current node")
    public RSAPublicKey getRSAPublicKey() {
        // Resolves the current node the same way as getAuthServiceAppId, but returns the parsed
        // key, which can be null.
        Long instanceId = getAusInstanceDAO().getMyInstanceId();
        Long entryId = nodeIdToIdMap.get(instanceId);
        AuthorizationCertDetails authCertDetails = null;
        if (entryId != null) {
            authCertDetails = idToAuthorizationCertDetailsMap.get(entryId);
            if (authCertDetails != null) {
                return authCertDetails.getRsaPublickKey();
            }
        }
        return null;
    }

    @SMConsole(description = "Get certificate for the current node")
    public String getCertificate() {
        Long instanceId = getAusInstanceDAO().getMyInstanceId();
        Long entryId = nodeIdToIdMap.get(instanceId);
        AuthorizationCertDetails authCertDetails = null;
        if (entryId != null) {
            authCertDetails = idToAuthorizationCertDetailsMap.get(entryId);
            if (authCertDetails != null) {
                // Returns the raw Base64 text from the CERTS column, not the parsed certificate.
                return authCertDetails.getCerts();
            }
        }
        return null;
    }

    public void registerListener(DMListener listener) {
        // The list is static, so a listener registered through any instance is called by every
        // instance. Registering the same listener twice makes it get called twice.
        LISTENERS.add(listener);
    }

    public void removeListener(DMListener listener) {
        // Removes only the first matching registration.
        LISTENERS.remove(listener);
    }

    @Override
    protected void updateListeners(Object oldObj, Object newObj) {
        // The copy-on-write iterator walks a snapshot, so removeListener inside this loop does not
        // disturb it.
        Iterator<DMListener> listeners = LISTENERS.iterator();
        while (listeners.hasNext()) {
            DMListener currListener = listeners.next();
            // An exception from one listener is logged and the remaining listeners are still
            // called.
            try {
                currListener.objectChanged(oldObj, newObj);
            } catch (Exception e) {
                log.error("Exception on invoking objectChanged on " + currListener + " from " + this.getClass().getName(), e);
            } catch (NoClassDefFoundError e) {
                log.error("NoClassDefFoundError on invoking objectChanged on " + currListener + " from " + this.getClass().getName());
                log.error("Error is: ", e);
                log.error("Unregistering the listener " + currListener + " from " + this.getClass().getName());
                removeListener(currListener);
            }
        }
    }
}
