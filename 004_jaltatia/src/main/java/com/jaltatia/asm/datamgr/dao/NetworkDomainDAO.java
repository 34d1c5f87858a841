package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps two maps that must stay in step: id to name and name to id. Both hold names in lower case.
 */
public class NetworkDomainDAO extends DataAccessObject {

	private static final Logger log = AsmLogger.getLogger(NetworkDomainDAO.class);
	
    private Map<Long,String> idMap = new HashMap<Long,String>();
    private Map<String,Long> networkDomainMap = new HashMap<String, Long>();

    //Cached SQL
    protected static final String getNetworkDomains = "SELECT id, network_domain FROM asm_dod_network_domain";
    protected static final String getNetworkDomain = "SELECT network_domain FROM asm_dod_network_domain WHERE id = ?";

    public NetworkDomainDAO() {
        super(false);
    }

    /**
     * Returns the mapper for the query of all network domains
     * @return The network domains mapper
     */
    protected ResultSetMapper getNetworkDomainsMapper() {
        return networkDomainsMapper;
    }

    /**
     * Returns the mapper for the query of a single network domain
     * @return The network domain mapper
     */
    protected ResultSetMapper getNetworkDomainMapper() {
        return networkDomainMapper;
    }


    @Override
    protected Object getMainCollection() {
        // Returned without taking the lock.
        return idMap;
    }

    /**
     * Builds both maps off to the side and swaps them in under the write lock. On a DMException
     * the status becomes FAIL and the old maps are kept.
     */
    @Override
    public synchronized void init() {
        if (log.isFineEnabled())
            log.fine("Initializing "+ NetworkDomainDAO.class.getSimpleName());

        Map<Long,String> idMapTMP;
        Map<String,Long> networkDomainMapTMP;
        Object[] params = new Object[]{};

        try {
            List<Object> list = (List<Object>) dataSource.executeQuery(getNetworkDomains, params, getNetworkDomainsMapper());

            // Unchecked casts; the mapper builds both maps with these types
            idMapTMP =        (HashMap<Long,String>) list.get(0);
            networkDomainMapTMP = (HashMap<String,Long>) list.get(1);

            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing "+getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // Double check ready status for safety before committing any changes.
        if (okay()) {
            try {
                lock.acquireWriteLock();
                idMap = idMapTMP;
                networkDomainMap = networkDomainMapTMP;
            } finally { lock.releaseWriteLock(); }
        }
    }

    @Override
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("asm_dod_network_domain");
        return list;
    }

    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String  tableName = event.getTableName();
        Long    id        = event.getKey();
        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id));

        String newNetworkDomain = null;
        boolean lockHeld = false;
        try {
            // Skip re-query unless creating or updating
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                Object[] params = new Object[]{ id };
                // Throws exception on failure
                newNetworkDomain = (String) dataSource.executeQuery(getNetworkDomain, params, getNetworkDomainMapper());

                if (newNetworkDomain != null && log.isFinerEnabled()) {
                    log.finer("Retrieved new network domain " + newNetworkDomain);
                }
            }
            lock.acquireWriteLock();
            lockHeld = true;

            // Remove whether we're updating or deleting
            String oldDomain = idMap.remove(id);
            if (oldDomain != null) {
                networkDomainMap.remove(oldDomain);
            }

            if (newNetworkDomain != null) {
                idMap.put(id,newNetworkDomain);
                networkDomainMap.put(newNetworkDomain,id);
            }

        } catch (Exception e) {
            if (lockHeld) { lockHeld = false; lock.releaseWriteLock(); }
            // If the event could not be processed, reinitialize the data object.
            log.error(logTag(operation, tableName, id)+"Error updating "+getClass().getSimpleName()+" object; re-initializing", e);
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id)+"Reinit NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) { lock.releaseWriteLock(); }
        }
        if (log.isFineEnabled())
            log.fine(NetworkDomainDAO.class.getSimpleName()+" update successful");
    }


    /**
     * Retrieves the provisioned network domain name corresponding to the network domain ID
     * @param id Network Domain ID
     * @return A Network Domain name
     */
    public String getNetworkDomain(Long id) {
        String domain;

        try {
            lock.acquireReadLock();
            domain = idMap.get(id);
        } finally { lock.releaseReadLock(); }

        return domain;
    }

    /**
     * Retrieves the network domain ID corresponding to the provisioned network domain name
     *
     * @param networkDomain String - Name of Network Domain to search for
     * @return Network Domain ID
     */
    public Long getNetworkDomainId(String networkDomain) {
        // A null name gives null without taking the lock.
        Long networkDomainId = null;
        if (networkDomain != null)
            try {
                lock.acquireReadLock();
                // Lowercased to match the stored keys, so lookups ignore case.
                networkDomainId = networkDomainMap.get(networkDomain.toLowerCase());
            } finally { lock.releaseReadLock(); }

        return networkDomainId;
    }


    /**
     * JMX operation to show the contents of the object
     */
    @SMConsole(description="Get all provisioned Network Domains.")
    public Map<String,Long> getNetworkDomainNameMap() {
        Map<String,Long> map;

        try {
            lock.acquireReadLock();
            map = Collections.unmodifiableMap(new HashMap<String,Long>(networkDomainMap));
        } finally { lock.releaseReadLock(); }

        return map;
    }

    /**
     * JMX operation to show the contents of the object
     */
    @SMConsole(description="Get all provisioned Network Domains.")
    public Map<Long,String> getAllNetworkDomains() {
        Map<Long,String> map;

        try {
            lock.acquireReadLock();
            map = Collections.unmodifiableMap(new HashMap<Long,String>(idMap));
        } finally { lock.releaseReadLock(); }

        return map;
    }

    /** Static ResultSet mapper, that extracts {@link #getNetworkDomains} to an in-memory Map */
    protected static final ResultSetMapper networkDomainsMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {

            List<Object> list = new ArrayList<Object>();

            Map<Long,String> idMap = new HashMap<Long,String>();
            Map<String,Long> networkDomainMap = new HashMap<String,Long>();

            while (rs.next()) {
                long id = rs.getLong("id");

                // Lowercasing makes names that differ only in case share one key in
                // networkDomainMap; the last such row read keeps it, while idMap still holds every
                // id.
                String name = rs.getString("network_domain").toLowerCase();
                idMap.put(id, name);
                networkDomainMap.put(name, id);
            }

            list.add(idMap);
            list.add(networkDomainMap);
            return list;
        }
    };

    /** Static ResultSet mapper, that extracts {@link #getNetworkDomain} to a String */
    protected static final ResultSetMapper networkDomainMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            // Null when no row has the id; updateDAO treats that like a delete.
            if (rs.next()) {
                return rs.getString("network_domain").toLowerCase();
            }
            return null;
        }
    };
}
