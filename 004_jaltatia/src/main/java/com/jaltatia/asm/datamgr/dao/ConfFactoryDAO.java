/*
 * Caches conference well-known URIs and conference factories read from two database tables, and
 * keeps that cache in step with per-row replication events. init loads both tables into temporary
 * maps. From them it builds a lowercase URI-to-id index and a per-set map of factories ordered by
 * priority. It swaps all four maps in under the write lock only when loading succeeded. updateDAO
 * patches a single row by dropping the old entry from every index and re-querying the row, falling
 * back to reinit when the query fails. Readers take the read lock and return either a single value
 * or a copied collection.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.ConfFactory;
import com.jaltatia.asm.datamgr.objectapi.MediaAttributes;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * ConfFactoryDAO is the Conf Factory Data Access Object.
 * 
 */
public class ConfFactoryDAO extends DataAccessObject {

	private final Logger log = AsmLogger.getLogger(ConfFactoryDAO.class);

	/**
	 * Inverse indexes of the same rows; keys of confWellKnownUriMap are lowercased, so id 7 with
	 * uri "ConfURI" is stored as 7 -> "ConfURI" and "confuri" -> 7, making lookup by URI
	 * case-insensitive.
	 */
	protected Map<Long, String> confWellKnownUriIdMap = new HashMap<Long, String>();
	protected Map<String, Long> confWellKnownUriMap = new HashMap<String, Long>();

	/** confFactoryMap == confFactorySetMap[all] */
	protected Map<Long, ConfFactory> confFactoryMap = new HashMap<Long, ConfFactory>();
	/**
	 * Set id to a TreeMap keyed by priority; two factories in one set with the same priority share
	 * a slot, and the last one put wins while both stay in confFactoryMap.
	 */
	protected Map<Long, Map<Integer, ConfFactory>> confFactorySetMap = new HashMap<Long, Map<Integer, ConfFactory>>();

	/* Dependent tables */
	protected final List<String> dependentTables = new ArrayList<String>();	

	/**
	 * Selected column names must match the labels the mappers read with getLong/getString.
	 */
	protected static final String getConfWellKnownUris = "SELECT id, uri FROM asm_conf_well_known_uri";
	protected static final String getConfWellKnownUri = "SELECT id, uri FROM asm_conf_well_known_uri WHERE id=?";
	protected static final String getConfFactories = "SELECT id, uri, sip_entity_id, accepts_audio, accepts_video, accepts_text, match_type, if_no_sdp, asm_conf_factory_set_id, priority_order FROM asm_conf_factory";
	protected static final String getConfFactory = "SELECT id, uri, sip_entity_id, accepts_audio, accepts_video, accepts_text, match_type, if_no_sdp, asm_conf_factory_set_id, priority_order FROM asm_conf_factory WHERE id=?";
	
	/**
	 * These names are compared with the table name of each replication event in updateDAO; events
	 * for other tables are ignored.
	 */
	public ConfFactoryDAO() {
		this.dependentTables.add("asm_conf_well_known_uri");
		this.dependentTables.add("asm_conf_factory");		
	}

	/**
	 * init and updateDAO fetch mappers through these getters rather than the static fields, so
	 * overriding a getter changes how rows are mapped.
	 */
	public ResultSetMapper getConfWellKnownUrisMapper() { 
		return confWellKnownUrisMapper;
	}
	public ResultSetMapper getConfWellKnownUriMapper() {
		return confWellKnownUriMapper;
	}
	public ResultSetMapper getConfFactoriesMapper() {
		return confFactoriesMapper;
	}
	public ResultSetMapper getConfFactoryMapper() {
		return confFactoryMapper;
	}
	
	/**
	 * Builds an id-to-uri map from every row; an empty table yields an empty map, not null.
	 */
	protected static final ResultSetMapper confWellKnownUrisMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, String> map = new HashMap<Long, String>();
			while (rs.next()) {
				Long id = rs.getLong("id");
				map.put(id, rs.getString("uri"));
			}
			return map;
		}
	};

	/**
	 * Reads at most the first row and returns null when the query matched nothing, which updateDAO
	 * treats as missing data.
	 */
	protected static final ResultSetMapper confWellKnownUriMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			if (rs.next()) {
				return rs.getString("uri");
			}
			return null;
		}
	};

	/**
	 * Each row becomes a ConfFactory; Enum.valueOf throws if a column holds text that is no
	 * constant of its enum, and JDBC getLong/getInt return 0 for SQL NULL.
	 */
	protected static final ResultSetMapper confFactoriesMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, ConfFactory> map = new HashMap<Long, ConfFactory>();
			while (rs.next()) {
				Long id = rs.getLong("id");
				ConfFactory confFactory = new ConfFactory(id, rs.getString("uri"), rs.getLong("sip_entity_id"),
						new MediaAttributes(true,
								MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_audio")),
								MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_video")),
								MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_text")),
								MediaAttributes.MatchType.valueOf(rs.getString("match_type")),
								MediaAttributes.IfNoSdp.valueOf(rs.getString("if_no_sdp"))),
						rs.getLong("asm_conf_factory_set_id"), rs.getInt("priority_order"));
				map.put(id, confFactory);
			}
			return map;
		}
	};

	/**
	 * Single-row form of the mapper above; null means the id was not found.
	 */
	protected static final ResultSetMapper confFactoryMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			if (rs.next()) {
				return new ConfFactory(rs.getLong("id"), rs.getString("uri"), rs.getLong("sip_entity_id"),
						new MediaAttributes(true,
								MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_audio")),
								MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_video")),
								MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_text")),
								MediaAttributes.MatchType.valueOf(rs.getString("match_type")),
								MediaAttributes.IfNoSdp.valueOf(rs.getString("if_no_sdp"))),
						rs.getLong("asm_conf_factory_set_id"), rs.getInt("priority_order"));
			}
			return null;
		}
	};
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.asm.datamgr.dao.DataAccessObject#init()
	 */
	@Override
	public synchronized void init() {
		if (log.isFineEnabled()) {
			log.fine("Initializing " + ConfFactoryDAO.class.getSimpleName());
		}

		/*
		 * Initialize local Maps
		 */

		Map<Long, String> confWellKnownUriIdMapTMP = null;
		// Results go into locals first, so a failure part way through leaves the live maps
		// untouched.
		Map<String, Long> confWellKnownUriMapTMP = null;
		Map<Long, ConfFactory> confFactoryMapTMP = null;
		Map<Long, Map<Integer, ConfFactory>> confFactorySetMapTMP = null;
		
		try {
			confWellKnownUriIdMapTMP = (Map<Long, String>) dataSource.executeQuery(getConfWellKnownUris, new Object[] {},
					getConfWellKnownUrisMapper());

			confWellKnownUriMapTMP = new HashMap<String, Long>();
			for (Entry<Long, String> entry : confWellKnownUriIdMapTMP.entrySet()) {
				// Lowercasing can merge URIs that differ only in case into one key; the entry
				// visited last in HashMap order wins.
				confWellKnownUriMapTMP.put(entry.getValue().toLowerCase(), entry.getKey());
			}
			
			confFactoryMapTMP = queryConfFactories();
			confFactorySetMapTMP = new HashMap<Long, Map<Integer, ConfFactory>>();
			for (ConfFactory cf : confFactoryMapTMP.values()) {
				Long setId = cf.getSetId();
				Integer prio = cf.getPriorityOrder();
				if (!confFactorySetMapTMP.containsKey(setId)) {
					// A TreeMap keeps each set iterated in ascending priority, which
					// getConfFactoryList relies on.
					confFactorySetMapTMP.put(setId, new TreeMap<Integer, ConfFactory>());
				}		
				confFactorySetMapTMP.get(setId).put(prio, cf);
			}
			
			setStatus(DataMgr.Status.OKAY);

		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + this.getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			// Returning here keeps the previously loaded maps in service with status FAIL.
			return;
		}

		if (this.okay()) {
			// Readers hold the read lock, so they see either all four old maps or all four new
			// ones, never a mix.
			lock.acquireWriteLock();
			try {
				confWellKnownUriIdMap = confWellKnownUriIdMapTMP;
				confWellKnownUriMap = confWellKnownUriMapTMP;
				confFactoryMap = confFactoryMapTMP;
				confFactorySetMap = confFactorySetMapTMP;
			} finally {
				lock.releaseWriteLock();
			}

		}
	}

	protected Map<Long, ConfFactory> queryConfFactories() throws DMException {
		@SuppressWarnings("unchecked")
		Map<Long, ConfFactory> confFactoryMapTMP = (Map<Long, ConfFactory>) dataSource.executeQuery(getConfFactories,
				new Object[] {}, getConfFactoriesMapper());
		return confFactoryMapTMP;
	}
	/**
	 * Returns null when no row has this id.
	 */
	protected ConfFactory queryConfFactory(Long id) throws DMException {
		Object[] params = new Object[] { id };
		return (ConfFactory) dataSource.executeQuery(getConfFactory, params, getConfFactoryMapper());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jaltatia.asm.datamgr.dao.DataAccessObject#updateDAO(com.jaltatia.asm.datamgr
	 * .dao.replication.DAOTableEvent)
	 */
	@Override
	public void updateDAO(DAOTableEvent event) {
		OperationType operation = event.getOperation();
		boolean locked = false;
		String tableName = event.getTableName();
		// Events with a null operation or for an unregistered table are ignored without logging.
		if ( (getDependentTables().contains(tableName)) && (operation != null) ) {
			Long id = event.getKey();

			if (log.isFineEnabled()) {
				log.fine(ConfFactoryDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);
			}

			try {
				// The write lock is held across the database queries below, blocking all readers
				// until the row is refreshed.
				lock.acquireWriteLock();
				locked = true;

				/* Conference Well-known URIs */

				if ("asm_conf_well_known_uri".equals(tableName)) {
					// Removing first lets UPDATE change the URI without leaving a stale key: id 5
					// "A" -> "B" removes 5 and "a", then adds 5 -> "B" and "b" -> 5.
					String old_uri = confWellKnownUriIdMap.remove(id);
					if (old_uri != null) {
						confWellKnownUriMap.remove(old_uri.toLowerCase());
					} else {
						// A missing old entry is expected for INSERT, so only DELETE warns.
						if (operation == OperationType.DELETE) {
							log.warn("confWellKnownUriIdMap was null for " + operation
									+ " operation; we are probably out of sync");
						}
					}
					if ((operation == OperationType.INSERT) || (operation == OperationType.UPDATE)) {
						try {
							Object[] params = new Object[] { id };
							String new_uri = (String) dataSource.executeQuery(getConfWellKnownUri, params,
									getConfWellKnownUriMapper());
							if (new_uri != null) {
								if (log.isFinerEnabled()) {
									log.finer("Retrieved new conf well known uri " + new_uri);
								}
								confWellKnownUriIdMap.put(id, new_uri);
								confWellKnownUriMap.put(new_uri.toLowerCase(), id);
							} else {
								// Thrown inside the try so the catch below handles it like a query
								// failure.
								throw new DMException("Data does not exist for " + operation + " event");
							}
						} catch (DMException e) {
							// The write lock is released before reinit runs; clearing locked stops
							// the finally block from releasing it a second time.
							if (locked) {
								lock.releaseWriteLock();
								locked = false;
							}
							log.error("Error updating " + ConfFactoryDAO.class.getSimpleName()
									+ " object; re-initializing", e);
							reinit();
							if (!okay()) {
								log.error(this.getClass().getSimpleName() + " Update NOT successful!");
							}
							return;
						}
					}
				}

				/* Conference Factories */

				else if ("asm_conf_factory".equals(tableName)) {
					// Removed from both indexes before re-querying, so a factory moved to another
					// set or priority leaves no stale slot behind.
					ConfFactory old_cf = confFactoryMap.remove(id);
					if (old_cf != null) {
						Long setId = old_cf.getSetId();
						Map<Integer, ConfFactory> cfSet = confFactorySetMap.get(setId);
						// Identity check keeps a different factory that now occupies the same
						// priority slot from being removed.
						if (cfSet != null && cfSet.get(old_cf.getPriorityOrder()) == old_cf) {
							cfSet.remove(old_cf.getPriorityOrder());
							// Dropping an empty set makes getConfFactory and getConfFactoryList
							// return null for it.
							if (cfSet.isEmpty()) {
								confFactorySetMap.remove(setId);
							}
						}
					} else {
						if (operation == OperationType.DELETE) {
							handleNullOldCf(operation);
						}
					}
					if ((operation == OperationType.INSERT) || (operation == OperationType.UPDATE)) {
						try {
							ConfFactory new_cf = queryConfFactory(id);							
							if (new_cf != null) {
								if (log.isFinerEnabled()) {
									log.finer("Retrieved new ConfFactory " + new_cf);
								}
								confFactoryMap.put(id, new_cf);
								Long setId = new_cf.getSetId();
								Integer prio = new_cf.getPriorityOrder();
								if (!confFactorySetMap.containsKey(setId)) {
									confFactorySetMap.put(setId, new TreeMap<Integer, ConfFactory>());
								}
								confFactorySetMap.get(setId).put(prio, new_cf);
							} else {
								// By default handleNullQuery throws DMException, which the catch
								// below turns into reinit; an override that returns normally lands
								// on this return, with the lock released by the finally block.
								handleNullQuery(operation);
								// missing data is not reported as a successful update
								return;
							}
						} catch (DMException e) {
							if (locked) {
								lock.releaseWriteLock();
								locked = false;
							}
							log.error(
									"Error updating " + ConfFactoryDAO.class.getSimpleName()
											+ " object; re-initializing", e);
							reinit();
							if (!okay()) {
								log.error(this.getClass().getSimpleName() + " Update NOT successful!");
							}
							return;
						}
					}
				}
				

			} finally {
				// Covers every exit of the try, including the early return after handleNullQuery.
				if (locked) {
					lock.releaseWriteLock();
					locked = false;
				}
			}

			if (log.isFineEnabled()) {
				log.fine(ConfFactoryDAO.class.getSimpleName() + " update successful");
			}
		}
	}
	
	/**
	 * Overridable hook for a DELETE whose factory was not cached; by default it only warns.
	 */
	protected void handleNullOldCf(OperationType operation) {
		log.warn("confFactoryMap was null for " + operation	+ " operation; we are probably out of sync");
	}
	
	/**
	 * Overridable hook for a row that vanished between the event and the query; throwing triggers
	 * reinit in updateDAO.
	 */
	protected void handleNullQuery(OperationType operation) throws DMException {
		throw new DMException("Data does not exist for " + operation + " event");
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.asm.datamgr.dao.DataAccessObject#getDependentTables()
	 */
	@Override
	public List<String> getDependentTables() {
		// Returns the live list rather than a copy, so callers share it with updateDAO's table
		// check.
		return dependentTables;
	}

	/* ConfWellKnownUriId methods */

	@SMConsole(description = "Get all provisioned ConfWellKnownURIs by URI.")
	public Map<String, Long> getAllConfWellKnownUris() {
		lock.acquireReadLock();
		try {
			// A copy, so callers can iterate it while updateDAO changes the cache.
			return new HashMap<String, Long>(confWellKnownUriMap);

		} finally {
			lock.releaseReadLock();
		}
	}
	@SMConsole(description = "Get all provisioned ConfWellKnownURIs by ID.")
	public Map<Long, String> getAllConfWellKnownIds() {
		lock.acquireReadLock();
		try {
			return new HashMap<Long, String>(confWellKnownUriIdMap);

		} finally {
			lock.releaseReadLock();
		}
	}
	
	public Long getConfWellKnownUriId(String uri) {
		lock.acquireReadLock();
		try {
			// Lowercased to match how keys were stored; a null uri throws NullPointerException.
			return confWellKnownUriMap.get(uri.toLowerCase());
		} finally {
			lock.releaseReadLock();
		}
	}

	public String getConfWellKnownUri(Long id) {
		lock.acquireReadLock();
		try {
			return confWellKnownUriIdMap.get(id);
		} finally {
			lock.releaseReadLock();
		}
	}

	/*
	 * ConfFactory methods
	 */

	public ConfFactory getConfFactory(Long confFactorySetId, Integer priorityOrder) {
		lock.acquireReadLock();
		try {
			// Unknown or null set id yields null instead of an empty result.
			if (confFactorySetId == null || !confFactorySetMap.containsKey(confFactorySetId)) {
				return null;
			}
			// TreeMap.get with natural ordering throws NullPointerException for a null
			// priorityOrder, so callers must pass a value.
			return confFactorySetMap.get(confFactorySetId).get(priorityOrder);
		} finally {
			lock.releaseReadLock();
		}
	}
	
	@SMConsole(description = "Get ConfFactories for set ID.")
	public List<ConfFactory> getConfFactoryList(Long confFactorySetId) {
		lock.acquireReadLock();
		try {
			if (confFactorySetId == null || !confFactorySetMap.containsKey(confFactorySetId)) {
				return null;
			}
			// A copy in ascending priority order; for example, factories with priorities 3, 1 and
			// 2 come back as 1, 2, 3.
			return new ArrayList<ConfFactory>(confFactorySetMap.get(confFactorySetId).values());
		} finally {
			lock.releaseReadLock();
		}
	}

	@SMConsole(description = "Get all provisioned ConfFactories.")
	public Map<Long, ConfFactory> getAllConfFactories() {
		lock.acquireReadLock();
		try {
			// A shallow copy; the ConfFactory objects themselves are shared with the cache.
			return new HashMap<Long, ConfFactory>(confFactoryMap);

		} finally {
			lock.releaseReadLock();
		}
	}
	
	@Override
	protected Object getMainCollection() {
		// Returns the field itself, not a copy, and without taking the lock.
		return confFactoryMap;
	}	
	

}
