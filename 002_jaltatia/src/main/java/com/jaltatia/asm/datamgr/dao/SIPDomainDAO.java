package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.SIPDomain;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Access Object for the sipdomain table.
 * 
 *
 */
public class SIPDomainDAO extends DataAccessObject {
	private static final Logger log = AsmLogger.getLogger(SIPDomainDAO.class);

 
 // On init, we build maps of ID to SIP Domain, ID to lowercase SIP Domain, and lowercase SIP Domain to ID.
 // Init replaces these maps wholesale; replication events update single entries.
	
 private Map<Long, SIPDomain> idToDomainMap = new HashMap<Long, SIPDomain>();
 private Map<Long, SIPDomain> idToCanonicalMap = new HashMap<Long, SIPDomain>();
 private Map<String, Long> canonicalToIdMap = new HashMap<String, Long>();

 
 protected static final String getSIPDomains = "SELECT id, name FROM sipdomain";
 protected static final String getSIPDomain  = "SELECT name FROM sipdomain WHERE id = ?";

    public SIPDomainDAO() {
        super(true);
    }

	public ResultSetMapper getDomainsMapper() {
		return domainsMapper;
	}
	public ResultSetMapper getDomainMapper() {
		return domainMapper;
	}

	/**
	 * Mapper for mapping the results of getSIPDomains. Used for initialization, and for
	 * reinitialization if required.
	 */
	private static final ResultSetMapper domainsMapper = new ResultSetMapper(){
		public Object mapResults(ResultSet rs) throws SQLException {
			
			List<Object> list = new ArrayList<Object>();
			
			Map<Long, SIPDomain> idToDomainMap = new HashMap<Long, SIPDomain>();
			Map<Long, SIPDomain> idToCanonicalMap = new HashMap<Long, SIPDomain>();
			
			Map<String, Long> canonicalToIdMap = new HashMap<String, Long>();
			
			while (rs.next()) {
				long id = rs.getLong("id");
				String name = rs.getString("name");
				
				// Canonical keys come from String.toLowerCase, so two names that differ only in
				// case share one key.
				String lcname = name.toLowerCase();
				
				idToDomainMap.put(id, new SIPDomain(name));
				idToCanonicalMap.put(id, new SIPDomain(lcname));
				
				// When names collide ignoring case, the row read last wins the key, while both ids
				// stay in the id maps.
				canonicalToIdMap.put(lcname, id);
			}
			
			list.add(idToDomainMap);
			list.add(idToCanonicalMap);
			list.add(canonicalToIdMap);
			
			return list;
		}
	};
	
	/**
	 * Mapper for mapping the results of getSIPDomain. Used for replication of individual SIP Domain rows.
	 * Returns the resulting SIPDomain object if any, or null.
	 */
	private static final ResultSetMapper domainMapper = new ResultSetMapper(){

		public Object mapResults(final ResultSet rs) throws SQLException {
			if (rs.next()) {
				return new SIPDomain(rs.getString("name"));
			}
			else return null;
		}
	};
	
	/**
	 * Returns the collection to be cloned during reinit.
	 * @return the collection.
	 */
	protected Object getMainCollection() {
		return idToCanonicalMap;
	}
		
	/**
	 * Initializes the DAO by issuing a SQL query to get all SIP Domains, and building the necessary
	 * data structures.
	 * If the query fails, status is set to FAIL, an alarm is raised and the existing maps are kept.
	 */
	@Override
	public synchronized void init() {
		// Guarded so the log string is only built when fine logging is on.
		if (log.isFineEnabled()) {
			log.fine("Initializing " + SIPDomainDAO.class.getSimpleName());
		}

		// load the data into temporary maps outside the lock
		Map<Long, SIPDomain> idToDomainMapTMP;
		Map<Long, SIPDomain> idToCanonicalMapTMP;
		Map<String, Long> canonicalToIdMapTMP;

		// The query has no placeholders, so the parameter array is empty.
		Object[] params = new Object[0];
		List<Object> list = null;

		try {
			// The mapper returns the three maps in a fixed order: index 0 id to stored name, 1 id
			// to lowercase name, 2 lowercase name to id.
			list = (List<Object>) dataSource.executeQuery(getSIPDomains,
					params, getDomainsMapper());
			idToDomainMapTMP = (HashMap<Long, SIPDomain>) list
					.get(0);
			idToCanonicalMapTMP = (HashMap<Long, SIPDomain>) list
					.get(1);
			canonicalToIdMapTMP = (HashMap<String, Long>) list
					.get(2);

			setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);

			return;
		}

		// take the writeLock and replace the collections

		if (okay()) {
			try {
				// All three maps are swapped under one write lock, so readers never mix maps from
				// different loads.
				lock.acquireWriteLock();

				idToDomainMap = idToDomainMapTMP;
				idToCanonicalMap = idToCanonicalMapTMP;
				canonicalToIdMap = canonicalToIdMapTMP;
			} finally {
				lock.releaseWriteLock();
			}
		}
	}
	
	/**
	 * Returns the list of tables this DAO is dependent on: sipdomain
	 * @return ArrayList of String table names.
	 */
	@Override
	public List<String> getDependentTables() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("sipdomain");
		return list;
	}
	
	/**
	 * Accepts a DAOTableEvent, retrieve the new SIP Domain object, and remove/replace any
	 * existing SIP Domain object, updating all maps accordingly.
	 * Support for INSERT/UPDATE/DELETE.
	 * This operation also notifies the listeners if an old or a new record exists.
	 */
	@Override
	public void updateDAO(final DAOTableEvent event) {
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		Long id = event.getKey();

		if (log.isFineEnabled()) {
			log.fine(logTag(operation, tableName, id.longValue()));
		}

		SIPDomain newDomain = null;
		SIPDomain oldDomain = null;
		boolean lockHeld = false;
		try {
			// get the new SIPDomain DTO outside the lock
			if (operation != DAOReplicationEvent.OperationType.DELETE) {
				Object[] params = new Object[] { id };
				newDomain = (SIPDomain) dataSource.executeQuery(getSIPDomain, params, getDomainMapper());
				if (newDomain != null && log.isFinerEnabled()) {
					log.finer("Retrieved new Domain " + newDomain.getDomain());
				}
			}

			// take the writeLock and update maps
			lock.acquireWriteLock();
			lockHeld = true;

			// idToCanonicalMap holds the lowercase copy, so its name is the exact key used in
			// canonicalToIdMap. The oldDomain passed to listeners is therefore lowercase, while
			// newDomain keeps the stored case.
			oldDomain = idToCanonicalMap.remove(id);							// remove any existing entries
			if (oldDomain != null) {
				if (id.equals(canonicalToIdMap.get(oldDomain.getDomain()))) {
					canonicalToIdMap.remove(oldDomain.getDomain());
				}

				idToDomainMap.remove(id);
			}

			// A null here comes from DELETE or from a row that is already gone. Either way the id
			// is left with no entries.
			if (newDomain != null) {												// insert new object if any
				idToDomainMap.put(id, newDomain);

				String lcname = newDomain.getDomain().toLowerCase();
				idToCanonicalMap.put(id, new SIPDomain(lcname));
				canonicalToIdMap.put(lcname, id);
			}
		} catch (Exception e) {
			// Released before reinit so the lock is not held across the full reload. Clearing the
			// flag stops finally from releasing it a second time.
			if (lockHeld) {
				lock.releaseWriteLock();
				lockHeld = false;
			}
			log.error(logTag(operation, tableName, id.longValue()) + "Error updating "
					+ getClass().getSimpleName() + " object; re-initializing", e);
			reinit();

			// After a failed reinit, listeners are not notified. After a successful one, they
			// still get whatever old and new values were captured before the error.
			if (!okay()) {
				log.error(logTag(operation, tableName, id.longValue()) + "Reinit NOT successful!");
				return;
			}
		} finally {
			if (lockHeld) {
				lock.releaseWriteLock();
			}
		}

		// notify listeners if an entry was removed or added
		if (oldDomain != null || newDomain != null) {
			updateListeners(oldDomain, newDomain);
		}

		if (log.isFineEnabled()) {
			log.fine(SIPDomainDAO.class.getSimpleName() + " update successful");
		}
	}
	
	/**
	 * Returns the canonical representation of the SIP Domain associated with 
	 * the given DB id for that SIP Domain.
	 * @param id the ID for which you wish to lookup the canonical (lowercase) SIP Domain
	 * @return the String representing that SIP Domain
	 */
	public String getCanonicalSIPDomain(Long id) {
		try {
			lock.acquireReadLock();

			SIPDomain domain = idToCanonicalMap.get(id);
			if (domain == null) {
				return null;
			}

			return domain.getDomain();
		} finally {
			lock.releaseReadLock();
		}
	}
	
	/**
	 * Returns the actual (non-lowercase) representation of the SIP Domain associated with
	 * the given DB id for that SIP Domain.
	 * @param id the ID for which you wish to lookup the non-canonical SIP Domain
	 * @return the String representing that SIP Domain
	 */
	public String getActualSIPDomain(Long id) {
		try {
			lock.acquireReadLock();

			SIPDomain domain = idToDomainMap.get(id);
			if (domain == null) {
				return null;
			}

			return domain.getDomain();
		} finally {
			lock.releaseReadLock();
		}
	}
	
	/**
	 * Given a String SIP Domain, this operation retrieves the corresponding
	 * id, if any.
	 * @param domain The String SIP Domain you wish to retrieve the ID for.
	 * @return a Long representing the ID for that SIP Domain, null if none exists
	 */
	public Long getSIPDomainId(String domain) {
		// A null domain returns null without taking the lock. Lookups ignore case because the key
		// is lowercased the same way the maps were built.
		if (domain != null) {
			try {
				lock.acquireReadLock();
				return canonicalToIdMap.get(domain.toLowerCase());
			} finally {
				lock.releaseReadLock();
			}
		}
		return null;
	}
	
	/**
	 * Returns a List<String> of all the SIP Domains currently in the table.
	 * @return a List<String> giving the SIP Domains
	 */
	public List<String> getListSIPDomains() {
		// The result is a copy of the lowercase names in HashMap order, which is unspecified.
		// Later updates do not change it.
		List<String> retList = new ArrayList<String>();

		try {
			lock.acquireReadLock();
			for (SIPDomain domain : idToCanonicalMap.values()) {
				retList.add(domain.getDomain());
			}

			return retList;
		} finally {
			lock.releaseReadLock();
		}
	}
	
	/**
	 * Returns a unmodifiable map of all the SIP Domains currently in the table.
	 * @return a Map<Long, SIPDomain> giving the SIP Domains
	 */
	@SMConsole(description = "Get all provisioned SIP Domains.")
	public Map<Long, SIPDomain> getAllSIPDomains() {
		try {
			lock.acquireReadLock();
			// The view wraps a copy taken under the read lock. Later replication updates and
			// inits do not affect it.
			return Collections.unmodifiableMap(new HashMap<Long, SIPDomain>(idToCanonicalMap));
		} 
		finally {
			lock.releaseReadLock();
		}
	}
}
