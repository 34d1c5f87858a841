/*
 * Caches agent login records grouped by user ID, loaded from a six-table join and kept current
 * from replication events. init runs the full join through AgentDetailsMapper and swaps the
 * resulting map in under the inherited write lock. updateDAO passes only events for the agent
 * login table to updateIptAgent. updateIptAgent sends each insert, update or delete to a handler
 * that edits the shared map under the write lock and then hands the old and new records to
 * updateListeners. getAgentExtensions reads one user's extensions under the read lock.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AgentDetails;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class AgentDetailsDAO extends DataAccessObject {
	private final Logger log = AsmLogger.getLogger(AgentDetailsDAO.class);
	
	
	/**
	 * Compared ignoring case against the event's table name in updateDAO.
	 */
	private static final String IPT_AGENT_LOGIN = "IPT_AGENT_LOGINID";
	/**
	 * Each joined row links a user through the comm profile set, comm profile and CM profile to an
	 * agent login ID and that login's extension. The mappers read only the USERID, AGENTID and
	 * AGENTEXTENSION aliases.
	 */
	private final static String GET_AGENT_DETAILS = 
			"SELECT CSUSER.ID AS USERID, IPT_EXTENSION.CM_ID AS CMID, IPT_AGENT_LOGINID.ID AS AGENTID, "
				+ "CSCOMMPROFILESET.ID AS COMMPROFILESETID, IPT_EXTENSION.EXTENSION AS AGENTEXTENSION, IPT_EXTENSION.ID AS EXTENSIONID "
				+ "FROM CSCOMMPROFILESET, CSCOMMPROFILE, CMCOMMPROFILE, IPT_AGENT_LOGINID, IPT_EXTENSION, CSUSER "
				+ "WHERE CSCOMMPROFILESET.ID=CSCOMMPROFILE.CSCOMMPROFILESETID "
				+ "AND CSCOMMPROFILE.ID=CMCOMMPROFILE.ID "
				+ "AND CMCOMMPROFILE.AGENT_ID=IPT_AGENT_LOGINID.ID "
				+ "AND IPT_AGENT_LOGINID.LOGINIDEXT_ID=IPT_EXTENSION.ID "
				+ "AND CSCOMMPROFILESET.CSUSERID=CSUSER.ID";
			
	/**
	 * Same join narrowed to the one agent login ID bound to the single parameter; the insert and
	 * update handlers use it to re-read an agent.
	 */
	private final static String GET_AGENT_DETAILS_BY_AGENT_ID = 
			"SELECT CSUSER.ID AS USERID, IPT_EXTENSION.CM_ID AS CMID, IPT_AGENT_LOGINID.ID AS AGENTID, "
				+ "CSCOMMPROFILESET.ID AS COMMPROFILESETID, IPT_EXTENSION.EXTENSION AS AGENTEXTENSION, IPT_EXTENSION.ID AS EXTENSIONID "
				+ "FROM CSCOMMPROFILESET, CSCOMMPROFILE, CMCOMMPROFILE, IPT_AGENT_LOGINID, IPT_EXTENSION, CSUSER "
				+ "WHERE CSCOMMPROFILESET.ID=CSCOMMPROFILE.CSCOMMPROFILESETID "
				+ "AND CSCOMMPROFILE.ID=CMCOMMPROFILE.ID "
				+ "AND CMCOMMPROFILE.AGENT_ID=IPT_AGENT_LOGINID.ID "
				+ "AND IPT_AGENT_LOGINID.LOGINIDEXT_ID=IPT_EXTENSION.ID "
				+ "AND CSCOMMPROFILESET.CSUSERID=CSUSER.ID "
				+ "AND IPT_AGENT_LOGINID.ID=?";			
	
	/**
	 * Keyed by CSUSER ID, with each list holding that user's agents in the order they were added.
	 * init replaces the whole map, while the handlers edit the lists in place.
	 */
	private Map<Long, List<AgentDetails>> userIdToAgentDetailsMap = new ConcurrentHashMap<Long, List<AgentDetails>>();
  
	/**
	 * Groups all rows by user ID. Example: rows (user 5, agent 10), (user 5, agent 11) and (user
	 * 7, agent 12) give {5=[10, 11], 7=[12]}.
	 */
	public static class AgentDetailsMapper implements
			ResultSetMapper {
		@Override
		public Map<Long, List<AgentDetails>> mapResults(ResultSet results) throws SQLException,
				DMException {
			Map<Long, List<AgentDetails>> userIdToAgentDetailsMapTmp = new ConcurrentHashMap<Long, List<AgentDetails>>();
			AgentDetails agentDetails = null;
			while (results.next()) {
				Long id = (Long) results.getObject("USERID");
				agentDetails = new AgentDetails(results.getLong("AGENTID"), results.getString("AGENTEXTENSION"), 
						results.getLong("USERID"));
				List<AgentDetails> agents = userIdToAgentDetailsMapTmp.get(id);
				if(agents == null || agents.isEmpty()) {
					agents = new ArrayList<AgentDetails>();
					agents.add(agentDetails);
					userIdToAgentDetailsMapTmp.put(id, agents);
				}else {
					agents.add(agentDetails);
				}
				
			}
			// Null is returned rather than an empty map when the query finds no agents at all; init
			// then starts from an empty map.
			return (userIdToAgentDetailsMapTmp.isEmpty())? null : userIdToAgentDetailsMapTmp;
		}
	}
  
	/**
	 * A new mapper is built on each call. It returns the AgentDetails built from the first row, or
	 * null when the agent no longer satisfies the join, and the handlers then leave the cache
	 * unchanged.
	 */
	protected final ResultSetMapper getAgentDetailsMapperByAgentId() {
		return new ResultSetMapper() {
				
				@Override
				public AgentDetails mapResults(ResultSet results) throws SQLException,
						DMException {
					AgentDetails agentDetails = null;
					while (results.next()) {
						agentDetails = new AgentDetails(results.getLong("AGENTID"), results.getString("AGENTEXTENSION"), 
								results.getLong("USERID"));
						return agentDetails;
					}
					return null;
				}
			};
	}
	
	@Override
	public void init() {
		AgentDetailsMapper agentDetailsMapper = new AgentDetailsMapper();
		Map<Long, List<AgentDetails>> userIdToAgentDetailsMapTmp = null;
		try {
			// The full query has no parameters, hence the empty argument array.
			userIdToAgentDetailsMapTmp = (Map<Long, List<AgentDetails>>) dataSource.executeQuery(GET_AGENT_DETAILS, new Object[] {},
					agentDetailsMapper);

		} catch (DMException e) {
			// On a query failure the status becomes FAIL and the current map stays as it was.
			setStatus(DataMgr.Status.FAIL);
			log.error(
					"Error initializing " + this.getClass().getSimpleName(),
					e);
			return;
		}
		setStatus(DataMgr.Status.OKAY);

		lock.acquireWriteLock();
		try {
			// A null result (no rows) replaces the map with an empty one; otherwise the
			// whole map is swapped under the write lock, so readers see either the old map or the
			// new one.
			if (userIdToAgentDetailsMapTmp != null) {
				userIdToAgentDetailsMap = userIdToAgentDetailsMapTmp;
			} else {
				userIdToAgentDetailsMap = new ConcurrentHashMap<Long, List<AgentDetails>>();
			}
		} finally {
			lock.releaseWriteLock();
		}

	}
	

	@Override
	public List<String> getDependentTables() {
	    // Names only the agent login table, which is the one table updateDAO acts on; the case
	    // difference does not matter because updateDAO compares ignoring case.
	    return Arrays.asList(new String[] {"ipt_agent_loginid"});
	}
  
	@Override
	protected Object getMainCollection() {
		return userIdToAgentDetailsMap;
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.asm.datamgr.dao.DataAccessObject#updateDAO(com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent)
	 */
	@Override
	public void updateDAO(DAOTableEvent tableEvent) {
		if (log.isFineEnabled()) {
			log.fine("Agent DAO event: " + tableEvent);
		}
		
		String tableName = tableEvent.getTableName();
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
		Long id = tableEvent.getKey();

		// Events without an operation, and events for any other table, are ignored.
		if(operation !=null) {
			if (tableName.equalsIgnoreCase(IPT_AGENT_LOGIN)) {
				/* AGENT ADD,DELETE, UPDATE*/
				updateIptAgent(operation, id);
			}


		}
	}

	/**
	 * At most one of the three checks matches a given operation. Listeners are notified only when
	 * a handler produced a record: a delete gives (old, null), while an insert or update gives
	 * (null, new). For example, deleting an agent ID that is not cached returns null, so no
	 * listener is called.
	 */
	private void updateIptAgent (DAOReplicationEvent.OperationType operation, Long id) {
		AgentDetails oldObject = null;
		AgentDetails newObject = null;
		if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
			/*AGENT DELETED*/
			oldObject = handleIptAgentDelete(id);
		}

		if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
			/*AGENT MODIFIED*/
			newObject = handleIptAgentUpdate(id);
		}

		if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			/*AGENT ADDED*/
			newObject =  handleIptAgentInsert(id);
		}


		if (oldObject != null || newObject != null) {
			updateListeners(oldObject, newObject);
		}
	}
	
	/**
	 * Re-reads the agent from the database by its ID instead of using the event's data. A query
	 * error is logged and null is returned, so no listener is notified.
	 */
	private AgentDetails handleIptAgentInsert(Long id) {
		AgentDetails newObject = null;
		try {
			newObject = (AgentDetails) dataSource.executeQuery(GET_AGENT_DETAILS_BY_AGENT_ID, new Object[] {id},
					getAgentDetailsMapperByAgentId());
			if (newObject != null) {
				lock.acquireWriteLock();
				try {
					// Recreates the map if it is absent before adding to it.
					if (userIdToAgentDetailsMap == null) {
						userIdToAgentDetailsMap = new ConcurrentHashMap<Long, List<AgentDetails>>();
					}
					List<AgentDetails> agents = userIdToAgentDetailsMap.get(newObject.getUserId());
					if(agents == null || agents.isEmpty()) {
						agents = new ArrayList<AgentDetails>();
						agents.add(newObject);
						userIdToAgentDetailsMap.put(newObject.getUserId(), agents);
					}else {
						agents.add(newObject);
					}
				} finally {
					lock.releaseWriteLock();
				}
			}
		} catch (DMException e) {
			log.error("Error while updating Cache for table "+ IPT_AGENT_LOGIN + " " +e.getMessage());
		}
		return newObject;
	}
	
	/**
	 * Re-reads the agent by ID. If the join no longer yields a row, the result is null and the
	 * previously cached entry is left in place.
	 */
	private AgentDetails handleIptAgentUpdate(Long id) {
		AgentDetails newObject = null;
		try {
			newObject = (AgentDetails) dataSource.executeQuery(GET_AGENT_DETAILS_BY_AGENT_ID, new Object[] {id},
					getAgentDetailsMapperByAgentId());
			if (newObject != null) {
				lock.acquireWriteLock();
				try {
					// The old entry is matched by agent ID under every user, so an update moves the
					// agent to the end of its current user's list instead of duplicating it.
					for (List<AgentDetails> userAgents : userIdToAgentDetailsMap.values()) {
						AgentDetails agentDetails = getDeletedHandle(id, userAgents);
						if(agentDetails != null) {
							userAgents.remove(agentDetails);
						}
					}
					List<AgentDetails> agents = userIdToAgentDetailsMap
							.get(newObject.getUserId());
					// If the user has no list yet, one is created.
					if(agents == null) {
						agents = new ArrayList<AgentDetails>();
						userIdToAgentDetailsMap.put(newObject.getUserId(), agents);
					}
					agents.add(newObject);
				} finally {
					lock.releaseWriteLock();
				}
				
				
			}
		} catch (DMException e) {
			log.error("Error while updating Cache for table "+ IPT_AGENT_LOGIN + " " +e.getMessage());
		}
		return newObject;
	}
	
	/**
	 * Works from the cache alone, with no query. Every user's list is scanned and the first match
	 * in each list is removed. If the same agent ID appeared under several users, the record
	 * returned is the last one found.
	 */
	private AgentDetails handleIptAgentDelete(Long id) {
		AgentDetails oldObject = null;
		try {
			lock.acquireWriteLock();
			for (List<AgentDetails> agents : userIdToAgentDetailsMap.values()) {
				AgentDetails found = getDeletedHandle(id, agents);
				if(found != null) {
					agents.remove(found);
					oldObject = found;
				}
			}
		} finally {
			lock.releaseWriteLock();
		}
		return oldObject;
	}
	
	/**
	 * Linear scan that returns the first agent whose boxed ID equals the given ID, or null if none
	 * matches.
	 */
	private AgentDetails getDeletedHandle(Long id, List<AgentDetails> agents) {
		
		for (AgentDetails agentDetails : agents) {
			if(agentDetails.getAgentId().equals(id)) {
				return agentDetails;
			}
		} 
		return null;
	}
	
	/**
	 * Builds a new list, so callers can change it without touching the cache. Null and empty
	 * extensions are skipped. An unknown user or an empty list gives an empty list rather than
	 * null.
	 */
	@SMConsole(description = "Get agent extensions of user ID")
	public List<String> getAgentExtensions(Long userId){
		List<String> agentExtensions = new ArrayList<String>();
		lock.acquireReadLock();
		try {
		// All three lookups happen under the same read lock, so the writers that take the write
		// lock cannot change the map between them.
		if(userIdToAgentDetailsMap.get(userId) != null && !userIdToAgentDetailsMap.get(userId).isEmpty()) {
			for (AgentDetails agentDetails : userIdToAgentDetailsMap.get(userId)) {
				if(!StringUtils.isEmpty(agentDetails.getAgentExtension())) {
					agentExtensions.add(agentDetails.getAgentExtension());
				}
			}
			return agentExtensions;
		}else {
			return agentExtensions;
		}
		} finally {
			lock.releaseReadLock();
		}
	
	}
	
}
