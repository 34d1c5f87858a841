package com.jaltatia.asm.datamgr.dao;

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
 * This DAO is used to keep transient knowledge of namespace priorities.
 */
public class EmerNamespacePrioDAO extends DataAccessObject {
    private static final Logger log = AsmLogger.getLogger(EmerNamespacePrioDAO.class);
    
    /** Queries to initialize or update the map using this DAO. */
    protected static final String getNameSpacePriorities = 
        "SELECT id, namespace_priority FROM asm_emer_namespace_priority";    
    protected static final String getNameSpacePriority =
        "SELECT namespace_priority FROM asm_emer_namespace_priority WHERE id = ?";

    protected ResultSetMapper getNamespacePrioritesMapper() {
    	return namespacePrioritiesMapper;
    }
    
    protected ResultSetMapper getNamespacePriorityMapper() {
    	return namespacePriorityMapper;
    }
    
    /** Collection that is being kept up-to-date by this DAO. */
    private Map<Long,String> idMap = new HashMap<Long,String>();
    private Map<String,Long> namespacePriorityMap = new HashMap<String,Long>();
    
    /** Returns the collection of provisioned namespace priorities. */
    @Override
    protected Object getMainCollection() {
        return idMap;
    }
    

    /** Maps a result set to the namespace_priority. */
    protected static final ResultSetMapper namespacePriorityMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException, DMException {
            // Only the first row is used; its priority is returned in lower case.
            if ( rs.next() ) {
            	// The query selects by id, so at most one row is expected. Lower-casing keeps the
            	// value consistent with the keys built by namespacePrioritiesMapper.
            	return rs.getString("namespace_priority").toLowerCase();
            } else {
            	return null;
            }
        }
    };
    
    /** Maps a result set to the id => priority and priority => id maps. */
    protected final static ResultSetMapper namespacePrioritiesMapper = new ResultSetMapper() {
        // The caller reads index 0 as the id map and index 1 as the reverse map. Names are
        // lower-cased. If two ids share a name, the reverse map keeps the id of the later row: ids
        // 4 and 9 both named "x", in that order, give x -> 9, while idMap keeps both.
        public Object mapResults(ResultSet rs) throws SQLException, DMException {
        	List<Object> list = new ArrayList<Object>();
        	Map<Long,String> idMap = new HashMap<Long,String>();
        	Map<String,Long> namespacePriorityMap = new HashMap<String,Long>();
            
        	long id;
        	String name;
            while ( rs.next() ) {
            	id = rs.getLong("id");
            	name = rs.getString("namespace_priority").toLowerCase();
            	idMap.put(id, name);
            	namespacePriorityMap.put(name,id);
            }
            
            list.add(idMap);
            list.add(namespacePriorityMap);
            return list;
        }
    };

    /** This will query to get all the current provisioned namespace priorities. */
    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing "+EmerNamespacePrioDAO.class.getSimpleName());
        }

        // First do the query into a temporary variable.
    	Map<Long, String> idMapTMP = null;
    	Map<String, Long> namespacePriorityMapTMP = null;
        Object[] params = new Object[0];
        try {
            List<Object> list = (List<Object>) dataSource.executeQuery(getNameSpacePriorities, params,
            		getNamespacePrioritesMapper());
            // These casts hold because namespacePrioritiesMapper builds HashMaps in this order.
            idMapTMP = (HashMap<Long, String>)list.get(0);
            namespacePriorityMapTMP = (HashMap<String, Long>)list.get(1);
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing "+getClass().getSimpleName(), e);
        }
                
        // If successful, switch the active map.
    	if (okay()) {
	    	// On failure the previous maps stay active. Both maps are replaced under the write
	    	// lock, so readers never see one new and one old map.
	    	try {
	    		lock.acquireWriteLock();
	    		
	    		idMap = idMapTMP;
	    		namespacePriorityMap = namespacePriorityMapTMP;	         
	    	} finally {
			lock.releaseWriteLock();
	    	}
    	}
    }    
    
    @Override
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("asm_emer_namespace_priority");
        return list;
    }
    
    
    
    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        // First, get the parameters of the event.
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();
        
        if (log.isFineEnabled()) {
            log.fine(logTag(operation,tableName,id));
        }

        // First, hit the database (in order to avoid locking the service).
        String newNamespacePriority = null;
        boolean lockHeld = false;
        try {
            // For DELETE, or when the row is no longer in the table, newNamespacePriority stays
            // null and the entry is only removed.
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                // Get the newNamespacePriority from the database.
                Object[] params = new Object[] {id};
                newNamespacePriority = (String) dataSource.executeQuery(
                		getNameSpacePriority,params,getNamespacePriorityMapper()
                	);
                if ((newNamespacePriority != null) && (log.isFinerEnabled())) {
                    log.fine("Retrived new Namespace priority "+newNamespacePriority);
                }
            }
            
            // Next, lock the map.
            lock.acquireWriteLock();
            lockHeld = true;
            
            // Delete the old namespacePriority --- maybe it is updated.
            String oldnamespacePriority = idMap.remove(id);
            if (oldnamespacePriority != null) {
            	namespacePriorityMap.remove(oldnamespacePriority);
            }
            
            // Now we can add it to the map.
            if (newNamespacePriority != null) {
            	idMap.put(id, newNamespacePriority);
            	namespacePriorityMap.put(newNamespacePriority, id);
            }
        } catch (Exception e) {
            // The lock is released before reinit, which takes the write lock again in init.
            // Clearing lockHeld keeps the finally block from releasing it a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation,tableName,id)+"Error updating "+
                            getClass().getSimpleName()+" object; re-initializing", e);
            reinit();
            if (!okay()) {
                log.error(logTag(operation,tableName,id)+"Reinit NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) {
                lock.releaseWriteLock();
            }
        }
        
        // If successful, say so!
        if (log.isFineEnabled()) {
            log.fine(EmerNamespacePrioDAO.class.getSimpleName() + " update successful");
        }
    }
    
  
    /** Gets the namespace priority for the given id. */
    public String getNamespacePriority(Long id) {
        try {
            lock.acquireReadLock();
            return idMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }
    
    /** gets the ID of the namespace priority id*/
    public Long getNamespacePriorityID(String namespacePriority) {
    	// A null name returns null without taking the lock.
    	if ( namespacePriority != null ) {
	    	try {
	            lock.acquireReadLock();
	            // Keys were stored lower-cased, so the lookup ignores case: "ABC" finds the entry
	            // stored as "abc".
	            return namespacePriorityMap.get(namespacePriority.toLowerCase());
	        } finally {
	            lock.releaseReadLock();
	        }
    	} else {
    		return null;
    	}
    }
    
    /** get all NC Namespace priority */
    @SMConsole(description = "Get all provisioned Namespace Priorities for NG911.")
    public Map<String, Long> getNamespacePriorityMap() {
    	try {
            lock.acquireReadLock();

            // Return a copy taken under the lock, so callers can iterate it safely.
            return Collections.unmodifiableMap(new HashMap<String,Long>(namespacePriorityMap));
        } finally {
            lock.releaseReadLock();
        }
    }
    
    /** Gets the current provisioned namespace priorities by ID --- 
     * useful for querying.
     */
    @SMConsole(description = "Get all provisioned Namespace Priorites for NG911.")
    public Map<Long,String> getAllNamespacePriorities() {
        try {
            lock.acquireReadLock();

            // Return a copy taken under the lock, so callers can iterate it safely.
            return Collections.unmodifiableMap(new HashMap<Long,String>(idMap));
        } finally {
            lock.releaseReadLock();
        }
    }
}
