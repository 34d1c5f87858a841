/*
 * Caches csdomain rows as two maps, ID to lowercased domain name and lowercased name to ID, so a
 * domain can be looked up either way with names matched regardless of case. init loads the whole
 * table and swaps both maps in under the write lock. updateDAO re-reads one row per replication
 * event and rewrites its entries in both maps. Lookups take the read lock, and the two map getters
 * hand out unmodifiable copies.
 */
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
 * This class manages the memory cache for data in CSDOMAIN
 */
public class CsDomainDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(CsDomainDAO.class);

    /**
     * These two maps are kept as inverses of each other; if two IDs share a name, nameMap keeps
     * whichever was put last.
     */
    private Map<Long, String> idMap = new HashMap<Long, String>();
    private Map<String, Long> nameMap = new HashMap<String, Long>();
    
    public CsDomainDAO() {
        super(false);
    }

    // JDBC strings
    protected static final String getCsDomains =
        "SELECT id, domainname FROM csdomain";
    
    protected static final String getCsDomain =
        "SELECT domainname FROM csdomain WHERE id = ?";

    /**
     * init and updateDAO obtain their mappers only through these accessors, so a subclass can
     * supply different mappers.
     */
    protected ResultSetMapper getDomainsMapper() {
        return domainsMapper;
    }
    
    protected ResultSetMapper getDomainMapper() {
        return domainMapper;
    }
    
    protected static final ResultSetMapper domainsMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            List<Object> list = new ArrayList<Object>();
            Map<Long, String> idMap = new HashMap<Long, String>();
            Map<String, Long> nameMap = new HashMap<String, Long>();
            while(rs.next()) {
                long id = rs.getLong("id");
                // Names are lowercased on load to match the lowercasing in getCsDomainId.
                String name = rs.getString("domainname").toLowerCase();
                idMap.put(id, name);
                nameMap.put(name, id);
            }
            // The ID map goes first and the name map second; init reads them back by those
            // positions.
            list.add(idMap);
            list.add(nameMap);
            return list;
        }};

    protected static final ResultSetMapper domainMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            // Only the first row is used; no row gives null, which updateDAO treats as a removal.
            if (rs.next()) {
                return rs.getString("domainname").toLowerCase();
            }
            return null;
        }};
        
    @Override
    protected Object getMainCollection() {
        return idMap;
    }

    /**
     * Initialize the class by loading all CS Domains from the database.
     */
    public synchronized void init() {
        if(log.isFineEnabled()) 
            log.fine("Initializing " + CsDomainDAO.class.getSimpleName());
        Object[] params = new Object[] {};
        Map<Long, String> idMapTMP;
        Map<String, Long> nameMapTMP;
        try {
            List<Object> list = (List<Object>) dataSource.executeQuery(getCsDomains, params, getDomainsMapper());
            idMapTMP = (HashMap<Long, String>) list.get(0);
            nameMapTMP = (HashMap<String, Long>) list.get(1);
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        if (this.okay()) try {
            lock.acquireWriteLock();
            idMap = idMapTMP;
            nameMap = nameMapTMP;
        } finally {
            lock.releaseWriteLock();
        }
    }
    
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("csdomain");
        return list;
    }
    
    public void updateDAO(DAOTableEvent tableEvent) {
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();
        if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id));
        
        // Gather new data from DB and then copy into created objects
        String newDomain = null;
        boolean lockHeld = false;
        try {
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                Object[] params = new Object[] { id };
                // Queried before the write lock is taken so the database call does not block
                // readers.
                newDomain = (String) dataSource.executeQuery(getCsDomain, params, getDomainMapper());
                if (newDomain != null) {
                    if (log.isFinerEnabled())
                        log.finer("Retrieved new Domain " + newDomain);
                }
            }
            lock.acquireWriteLock();
            lockHeld = true;
            // The old name is found through the ID so a renamed domain loses its previous name
            // key; ID 4 renamed from alpha to beta leaves only beta mapped to 4.
            String oldDomain = idMap.remove(id);
            if (oldDomain != null) {
                nameMap.remove(oldDomain);
            }
            if (newDomain != null) {
                idMap.put(id, newDomain);
                nameMap.put(newDomain, id);
            }
        } catch (Exception e) {
            // The lock is released and lockHeld cleared first, so it is not held while reinit runs
            // and the finally block does not release it twice.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating "
                      +  this.getClass().getSimpleName() + " object; re-initializing", e);
            this.reinit();
            if (!this.okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) {
                lock.releaseWriteLock();
            }
        }
        if (log.isFineEnabled()) {
            log.fine(CsDomainDAO.class.getSimpleName() + " update successful");
        }
    }

    /**
     * Lookup the CS Domain for a given CS Domain ID
     * 
     * @param id the CS Domain ID
     * @return A string with the domain name, null if not found.
     */
    public String getCsDomain(Long id) {
        try {
            lock.acquireReadLock();
            return idMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Lookup a CS Domain ID for a given CS Domain Name
     * 
     * @param domain the CS Domain name
     * @return A CS Domain ID, null if not found.
     */
    public Long getCsDomainId(String domain) {
        if (null == domain)
            return null;
        try {
            lock.acquireReadLock();
            // Lowercased so the lookup matches the lowercased keys regardless of the caller's
            // case.
            return nameMap.get(domain.toLowerCase());
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Return an unmodifiable map of names to CS Domain Ids.
     * 
     * @return Map<String, Long> of names to Ids.
     */
    public Map<String, Long> getDomainNameMap() {
        try {
            lock.acquireReadLock();
            // The copy is taken under the read lock, so the caller can use it after the lock is
            // released and later updates do not change it.
            return Collections.unmodifiableMap(new HashMap<String, Long>(nameMap));
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Get all provisioned CS Domains
     * 
     * @return A map of all provisioned CS Domains
     */
    @SMConsole(description = "Get all provisioned CS Domains.")
    public Map<Long, String> getAllCsDomains() {
        try {
            lock.acquireReadLock();
            return Collections.unmodifiableMap(new HashMap<Long, String>(idMap));
        } finally {
            lock.releaseReadLock();
        }
    }
}
