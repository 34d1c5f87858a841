package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmConstants;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.UserCommunityAssign;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class UserCommunityDAO extends DataAccessObject {

	private final Logger log = AsmLogger.getLogger(UserCommunityDAO.class);
	
	/**
	 * Maps an assign id to its user community assignment as stored in the db.
	 */
	protected Map<Long, UserCommunityAssign> assignMap = new HashMap<Long, UserCommunityAssign>();
	
	protected Map<Long, List<UserCommunityAssign>> instanceAssignMap = new HashMap<Long, List<UserCommunityAssign>>();
	
	protected Map<Long, List<UserCommunityAssign>> communityAssignMap = new HashMap<Long, List<UserCommunityAssign>>();

	// Maps Asm Id to the compacted Asm Id
	protected Map<Long, Integer> instanceCompactIdMap = new HashMap<Long, Integer>();
	
	// Maps the compacted Asm Id to an Asm Id
	protected Map<Integer, Long> compactInstanceIdMap = new HashMap<Integer, Long>();
	
	// Maps a dynamic user community ID to all db communities having the same dynamic ID.
	protected Map<Long, List<Long>> communityIdMap = new HashMap<Long, List<Long>>();
	
    public static final String getInstanceCompactIds = "SELECT id, compact_id FROM asminstance";
    
    public static final String getInstanceCompactId = "SELECT id, compact_id FROM asminstance WHERE id = ?";

    public static final String getUserCommunityAssigns = "SELECT id, asmInstance_id, asmusercommunity_id, priorityorder FROM asmusercommunityassign";
    
    public static final String getUserCommunityAssign = "SELECT id, asmInstance_id, asmusercommunity_id, priorityorder FROM asmusercommunityassign WHERE id = ?";
	
    public UserCommunityDAO() {
		super(true);
	}
	
    protected static final ResultSetMapper userCommunityAssignMapper = new ResultSetMapper() {
    	public Object mapResults(ResultSet rs) throws SQLException {
    		
    		UserCommunityAssign assign;
    		Map<Long, UserCommunityAssign> map = new HashMap<Long, UserCommunityAssign>();

    		while (rs.next()) {
    			assign = new UserCommunityAssign(rs.getLong("asmInstance_id"), rs.getLong("asmusercommunity_id"), rs.getInt("priorityorder"));
    			// Keyed by row id, so a repeated id keeps only the last row read.
    			map.put(rs.getLong("id"), assign);
    		}

    		return map;
    	}
    };

    protected static final ResultSetMapper instanceCompactIdMapper = new ResultSetMapper() {
    	public Object mapResults(ResultSet rs) throws SQLException {
    		Map<Long, Integer> map = new HashMap<Long, Integer>();

    		while (rs.next()) {
    			map.put(rs.getLong("id"), rs.getInt("compact_id"));
    		}

    		return map;
    	}
    };

	@Override
	public synchronized void init() {
		if (log.isFineEnabled()) log.fine("Initializing " + UserCommunityDAO.class.getSimpleName());

		Map<Long, UserCommunityAssign> assignMapTMP;
		Map<Long, List<UserCommunityAssign>> instanceAssignMapTMP, communityAssignMapTMP;
		Map<Long, List<Long>> communityIdMapTMP;
        Map<Long, Integer> instanceCompactIdMapTMP;
        Map<Integer, Long> compactInstanceIdMapTMP;
		
		Object[] params = {};

		try {
			instanceCompactIdMapTMP = (Map<Long, Integer>) dataSource.executeQuery(
						getInstanceCompactIds,
						params,
						instanceCompactIdMapper);

            compactInstanceIdMapTMP = new HashMap<Integer, Long>();
            // The reverse map keeps only one instance per compact id. If two rows share a compact
            // id, whichever HashMap iteration visits last wins.
            for (Map.Entry<Long, Integer> e : instanceCompactIdMapTMP.entrySet()) {
                compactInstanceIdMapTMP.put(e.getValue(), e.getKey());
            }

			assignMapTMP = (Map<Long, UserCommunityAssign>) dataSource.executeQuery(
						getUserCommunityAssigns,
						params,
						userCommunityAssignMapper);
			
			instanceAssignMapTMP = new HashMap<Long, List<UserCommunityAssign>>();
			communityAssignMapTMP = new HashMap<Long, List<UserCommunityAssign>>();
			for (UserCommunityAssign assign : assignMapTMP.values()) {
				Long asmInstanceId = assign.getAsmInstance_id();
				Long userCommunityId = assign.getAsmusercommunity_id();

				if (!instanceAssignMapTMP.containsKey(asmInstanceId))
					instanceAssignMapTMP.put(asmInstanceId, new ArrayList<UserCommunityAssign>());
				instanceAssignMapTMP.get(asmInstanceId).add(assign);
				
				if (!communityAssignMapTMP.containsKey(userCommunityId))
					communityAssignMapTMP.put(userCommunityId, new ArrayList<UserCommunityAssign>());

                // Insert the assign entry in priority order
				List<UserCommunityAssign> assigns = communityAssignMapTMP.get(userCommunityId);
                // Inserts before the first entry of equal or higher priority, which keeps each
                // list ascending as the gap filling in mapDBUserCommunityIdToDynamic requires.
                int idx = 0;
                for (UserCommunityAssign a : assigns) {
                    if (a.getPriorityorder() >= assign.getPriorityorder()) {
                        break;
                    }
                    idx++;
                }
				assigns.add(idx, assign);
			}
			
			communityIdMapTMP = new HashMap<Long, List<Long>>();
            for (Long userCommId : communityAssignMapTMP.keySet()) {
                // Uses the freshly loaded maps, not the fields, because the fields are only
                // replaced further down.
                long dynUserCommId = mapDBUserCommunityIdToDynamic(userCommId, communityAssignMapTMP, instanceCompactIdMapTMP);
                addToCommunityIdMap(communityIdMapTMP, dynUserCommId, userCommId);
            }
			
			// Mark this DAO as okay
			setStatus(DataMgr.Status.OKAY);
		} 
		catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + 
					getClass().getSimpleName(), e);
			handleFailureEvent(e);
			return;
		}

		// Only replace the data if loading succeeded
		if (okay()) {
			try {
				// Placing write lock around where interface data is assigned
				lock.acquireWriteLock();
				assignMap = assignMapTMP;
				instanceAssignMap = instanceAssignMapTMP;
				communityAssignMap = communityAssignMapTMP;
				instanceCompactIdMap = instanceCompactIdMapTMP;
				compactInstanceIdMap = compactInstanceIdMapTMP;
				communityIdMap = communityIdMapTMP;
			} finally {
				lock.releaseWriteLock();
			}
		}
	}
	
	@Override
	public void updateDAO(DAOTableEvent event) {
		DAOReplicationEvent.OperationType operation = event.getOperation();
		boolean locked = false;
		String tableName = event.getTableName();
		
		// If this is not a dependent table, ignore
		if (!getDependentTables().contains(tableName) || operation == null)
			return;
		
		Long id = event.getKey();
		
		if (log.isFineEnabled()) log.fine(
				UserCommunityDAO.class.getSimpleName() + ".updateDAO: " + 
				operation + " " + tableName + " " + id);

		UserCommunityAssign oldAssign = null;
		UserCommunityAssign newAssign = null;
		
		try {	
			lock.acquireWriteLock();
			locked = true;
			
			try {
				if ("asmusercommunityassign".equals(tableName)) {
					oldAssign = assignMap.remove(id);
					if (oldAssign != null) {
						long instanceId = oldAssign.getAsmInstance_id();
						long userCommunityId = oldAssign.getAsmusercommunity_id();

	                    // The dynamic ID depends on the community's current members, so it must be
	                    // computed and removed before oldAssign leaves the lists. Otherwise the
	                    // stale key would stay in communityIdMap.
	                    long dynUserCommId = mapDBUserCommunityIdToDynamic(userCommunityId);
	                    removeFromCommunityIdMap(communityIdMap, dynUserCommId, userCommunityId);

						List<UserCommunityAssign> assigns = instanceAssignMap.get(instanceId);
						assigns.remove(oldAssign);
						if (assigns.isEmpty())
							instanceAssignMap.remove(instanceId);
						
						assigns = communityAssignMap.get(userCommunityId);
						assigns.remove(oldAssign);
						if (assigns.isEmpty())
							communityAssignMap.remove(userCommunityId);
                        else {
                            // Re-add it to the idList, there may be other community assigns using the same id
                            if (operation == DAOReplicationEvent.OperationType.DELETE ||
                                    operation == DAOReplicationEvent.OperationType.UPDATE) {
                                dynUserCommId = mapDBUserCommunityIdToDynamic(userCommunityId);
                                addToCommunityIdMap(communityIdMap, dynUserCommId, userCommunityId);
                            }
                        }
	                    
					} else if (operation != DAOReplicationEvent.OperationType.INSERT) {
						log.warn("AssignList was null for " + operation
								+ "; we are probably out of sync");
					}

					if (operation == DAOReplicationEvent.OperationType.INSERT || 
							operation == DAOReplicationEvent.OperationType.UPDATE) {
						Object[] params = new Object[] { id };
						Map<Long, UserCommunityAssign> map = (Map<Long, UserCommunityAssign>) 
						dataSource.executeQuery(getUserCommunityAssign, params, userCommunityAssignMapper);

						newAssign = map.get(id);

						// A row that is missing for an insert or update sends the DAO into a full
						// reload through the catch below.
						if (newAssign == null) {
							throw new DMException("Data does not exist for "
									+ operation + " event");
						}
						
						if (log.isFinerEnabled()) log.finer("Retrieved new community assignment " + newAssign);

                        // Before an insert or update the community is still keyed by its old membership.
                        // That key is dropped here and the new one is added after the lists
                        // change.
                        if (operation == DAOReplicationEvent.OperationType.INSERT ||
                                operation == DAOReplicationEvent.OperationType.UPDATE) {
                            long userCommunityId = newAssign.getAsmusercommunity_id();
                            long dynUserCommId = mapDBUserCommunityIdToDynamic(userCommunityId);
                            removeFromCommunityIdMap(communityIdMap, dynUserCommId, userCommunityId);
                        }

						assignMap.put(id, newAssign);
						
						Long instanceId = newAssign.getAsmInstance_id();
						Long userCommunityId = newAssign.getAsmusercommunity_id();
						
						if (!instanceAssignMap.containsKey(instanceId))
							instanceAssignMap.put(instanceId, new ArrayList<UserCommunityAssign>());
						instanceAssignMap.get(instanceId).add(newAssign);

						if (!communityAssignMap.containsKey(userCommunityId))
							communityAssignMap.put(userCommunityId, new ArrayList<UserCommunityAssign>());
						communityAssignMap.get(userCommunityId).add(newAssign);
                        // Keeps the list in priority order, which the dynamic ID encoding depends
                        // on.
                        Collections.sort(communityAssignMap.get(userCommunityId), new UserCommunityAssign.PriorityComparator());

                        long dynUserCommId = mapDBUserCommunityIdToDynamic(userCommunityId);
                        addToCommunityIdMap(communityIdMap, dynUserCommId, userCommunityId);
					}
				} else if ("asminstance".equals(tableName)) {
                    // A delete only removes the mapping. An insert or update re-reads the compact
                    // id from the db.
                    Integer compactId = instanceCompactIdMap.remove(id);
                    if (compactId != null) {
                        compactInstanceIdMap.remove(compactId);
                    }

					if (operation == DAOReplicationEvent.OperationType.INSERT || 
							operation == DAOReplicationEvent.OperationType.UPDATE) {
						Object[] params = new Object[] { id };
						Map<Long, Integer> map = (Map<Long, Integer>) 
							dataSource.executeQuery(getInstanceCompactId, params, instanceCompactIdMapper);
						Integer newCompactId = map.get(id);
						if (newCompactId == null) {
							throw new DMException("Data does not exist for "
									+ operation + " event");
						}
                        instanceCompactIdMap.put(id, newCompactId);
                        compactInstanceIdMap.put(newCompactId, id);
					}
				}
			} catch (DMException e) {
				// Released before reinit() because init takes the write lock itself. locked is
				// cleared so the finally block does not release it a second time.
				if (locked) {
					lock.releaseWriteLock();
					locked = false;
				}
				log.error("Error updating " + UserCommunityDAO.class.getSimpleName() + " object; re-initializing", e);
				reinit();
				if (!okay()) {
					log.error(getClass().getSimpleName() + " Update NOT successful!");
					return;
				}
			}	
		} finally {
			if (locked) {
				lock.releaseWriteLock();
				locked = false;
			}
		}
		
		// Runs after the lock is released. Both assignments are mapped with the updated maps, so
		// their dynamic IDs reflect membership after the change.
		if (oldAssign != null || newAssign != null) {
			updateListeners(mapDBUserCommunityAssignToInternal(oldAssign), mapDBUserCommunityAssignToInternal(newAssign));
		}
		
		if (log.isFineEnabled()) log.fine(
				UserCommunityDAO.class.getSimpleName() + " update successful");		
	}
	
	/**
	 * Takes the given user community assignment and replaces the db
	 * user community id with the dynamic one.
	 * 
	 * @param dbAssign
	 */
	private UserCommunityAssign mapDBUserCommunityAssignToInternal(UserCommunityAssign dbAssign) {
		// Gives listeners the dynamic community ID in place of the db one. A null input stays
		// null.
		return dbAssign == null ? null : 
					new UserCommunityAssign(dbAssign.getAsmInstance_id(), 
                                            mapDBUserCommunityIdToDynamic(dbAssign.getAsmusercommunity_id()),
											dbAssign.getPriorityorder());
	}

	@Override
	public List<String> getDependentTables() {
		// Returns a new list on every call, so callers may change it freely.
		List<String> list = new ArrayList<String>();
		list.add("asmusercommunityassign");
		list.add("asminstance");
		return list;
	}
	
	/**
	 * Gets the user community IDs the given instance belongs to.
	 */
	@SMConsole(parameterNames="instanceId",
            description="Get the IDs of User Communities that the given instance belongs to.")
	public List<Long> getUserCommunityIds(long instanceId) {
		List<Long> returnList = new ArrayList<Long>();

		lock.acquireReadLock();
		try {

			List<UserCommunityAssign> assigns = instanceAssignMap.get(instanceId);

			if (assigns != null) {
				for (UserCommunityAssign assign : assigns) {
					returnList.add(assign.getAsmusercommunity_id());
				}
			}
		} finally {
			lock.releaseReadLock();
		}

		return returnList;
	}
	
	/**
	 * This method returns the IDs for all user communities which contain this
	 * Session Manager.
	 */
	@SMConsole(description="Get the IDs of all User Communities containing this Session Manager")
	public List<Long> getMyUserCommunityIds() {
		Long instanceId = getDataMgr(AsmInstanceDAO.class).getMyInstanceId();

		if (instanceId != null) {
			return getUserCommunityIds(instanceId);
		}
		
		return new ArrayList<Long>();
	}
	
	/**
	 * Return true IFF the given user community is one of the user communities
	 * that contains the Session Manager.
	 * 
	 * @param userCommunityId
	 */
	public boolean isMyUserCommunityId(Long userCommunityId) {
		if (userCommunityId == null) {return false;}
		Long myInstanceId = getDataMgr(AsmInstanceDAO.class).getMyInstanceId();
		if (myInstanceId != null) {
			long userCommId = userCommunityId;
			// Dynamic IDs are decoded from their bits. Db IDs are looked up in communityAssignMap.
			if (isDynamicUserCommunityId(userCommId)) {
				List<Long> asmInstanceIds = toAsmInstanceIds(userCommId);
				for (Long asmId : asmInstanceIds) {
					if (myInstanceId.equals(asmId)) {
						return true;
					}
				}
			}
			else {
				lock.acquireReadLock();
				try {
					List<UserCommunityAssign> assigns = communityAssignMap.get(userCommunityId);
					if (assigns != null) {
						for (UserCommunityAssign assign : assigns) {
							if (myInstanceId.equals(assign.getAsmInstance_id()))
								return true;
						}
					}
				} finally {
					lock.releaseReadLock();
				}
			}
		}
		return false;
	}
	
	/**
	 * Gets the IDs of the Session Managers in the given user community.
	 */
	@SMConsole(parameterNames="userCommunityId",
            description="Get the IDs of Session Managers in the given User Community.")
	public List<Long> getUserCommAsmInstanceIds(Long userCommunityId) {
		List<Long> returnList = new ArrayList<Long>();
		if (userCommunityId != null) {
			long userCommId = userCommunityId;
			if (isDynamicUserCommunityId(userCommId)) {
				returnList = toAsmInstanceIds(userCommId);
			}
			else {
				lock.acquireReadLock();
				try {
					List<UserCommunityAssign> assigns = communityAssignMap.get(userCommunityId);
					if (assigns != null) {
						for (UserCommunityAssign assign : assigns) {
							returnList.add(assign.getAsmInstance_id());
						}
					}
				} finally {
					lock.releaseReadLock();
				}
			}
		}

		return returnList;
	}
	
	/**
	 * Gets the IDs of the Session Managers in all user communities.
	 */
	@SMConsole(description="Get the IDs of Session Managers in all User Communities.")
	public Map<Long, List<Long>> getAllUserCommAsmInstanceIds() {
		Map<Long, List<Long>> returnMap = new HashMap<Long, List<Long>>();
		
		lock.acquireReadLock();
		try {
			for (Long userCommunityId : communityAssignMap.keySet()) {
		        // Takes the read lock again while already holding it, so the read lock must be
		        // reentrant.
		        List<Long> asmIdList = getUserCommAsmInstanceIds(userCommunityId);
				returnMap.put(userCommunityId, asmIdList);
		    }
		} finally {
			lock.releaseReadLock();
		}

		return returnMap;
	}
	
	/**
	 * Gets the assignments of the Session Managers in the given user community.
	 */
	@SMConsole(parameterNames="userCommunityId",
            description="Get the ASM instances of Session Managers in the given User Community.")
	public List<UserCommunityAssign> getUserCommAsmInstances(Long userCommunityId) {
		List<UserCommunityAssign> returnList = new ArrayList<UserCommunityAssign>();

		if (userCommunityId != null) {
		    // Priorities here are 0, 1, 2… in list order and are not the stored priority values.
		    // Gaps in the stored priorities are not kept.
		    int priorityorder = 0;
		    for(Long asmInstanceId : getUserCommAsmInstanceIds(userCommunityId)) {
		        returnList.add(new UserCommunityAssign(asmInstanceId, userCommunityId, priorityorder++));
			}
		}

		return returnList;
	}
	
	/**
	 * Returns the user community ID with the community with the given ASM
	 * instance IDs
	 * 
	 * @param asmInstanceIds
	 */
	@SMConsole(parameterNames="asmInstanceIds ...",
            description="Get the ASM user community ID with the given ASM instance IDs.")
	public Long getUserCommunityIdByAsmInstanceIds(Long... asmInstanceIds) {
		return getUserCommunityIdByAsmInstanceIds(Arrays.asList(asmInstanceIds));
	}
	
	public Long getUserCommunityIdByAsmInstanceIds(List<Long> asmInstanceIds) {
        long userCommunityId = toUserCommunityId(asmInstanceIds);
        // More than 2 ASMs: return the dynamic ID itself
        return asmInstanceIds.size() > 2 ? new Long(userCommunityId) : mapDynamicUserCommunityIdToDB(userCommunityId);
	}
	
	public Long getDynamicUserCommunity(Long userCommunityId) {
		if (userCommunityId == null) {return null;}
		return isDynamicUserCommunityId(userCommunityId) ? userCommunityId : mapDBUserCommunityIdToDynamic(userCommunityId);
	}
	
	/**
	 * Maps a DB user community ID to a dynamic user community ID.
	 * Uses the communityAssignMap member variable.
	 * 
	 * @param dbUserCommId
	 */
	public long mapDBUserCommunityIdToDynamic(long dbUserCommId) {
        return mapDBUserCommunityIdToDynamic(dbUserCommId, communityAssignMap, instanceCompactIdMap);
	}

    private void addToCommunityIdMap(Map<Long, List<Long>> communityIdMap, long dynUserCommId, long dbUserCommId) {

        List<Long> ucIdList = communityIdMap.get(dynUserCommId);
        if (ucIdList == null) {
            ucIdList = new ArrayList<Long>();
            communityIdMap.put(dynUserCommId, ucIdList);
        }

        // Keeps each list free of duplicates and in ascending order for
        // mapDynamicUserCommunityIdToDB.
        if (!ucIdList.contains(dbUserCommId)) {
            ucIdList.add(dbUserCommId);
            Collections.sort(ucIdList);
        }
    }

    private void removeFromCommunityIdMap(Map<Long, List<Long>> communityIdMap, long dynUserCommId, long dbUserCommId) {
        List<Long> ucIdList = communityIdMap.get(dynUserCommId);
        if (ucIdList != null) {
            ucIdList.remove(dbUserCommId);
            // Empty lists are removed so that a present key always has at least one db id.
            if (ucIdList.isEmpty()) {
                communityIdMap.remove(dynUserCommId);
            }
        }
    }

	
	/**
	 * Maps a DB user community ID to a dynamic user community ID.
	 * 
	 * @param dbUserCommId
	 */
	private long mapDBUserCommunityIdToDynamic(long dbUserCommId,
                    Map<Long, List<UserCommunityAssign>> communityAssignMap,
                    Map<Long, Integer> instanceCompactIdMap) {
        // This runs under the write lock in updateDAO, so the lock must let the holder of the
        // write lock also take the read lock.
        lock.acquireReadLock();
        try {
            List<Long> asmIds = new ArrayList<Long>();
            List<UserCommunityAssign> assigns = communityAssignMap.get(dbUserCommId);
            if (assigns != null) {
                int prioOrder = 0;
                for (UserCommunityAssign assign : assigns) {
                    // Fill priority gaps with empty slots
                    while (prioOrder++ < assign.getPriorityorder()) {
                        asmIds.add(null);
                    }
                    asmIds.add(assign.getAsmInstance_id());
                }
            }
            return toUserCommunityId(asmIds, instanceCompactIdMap);
        } finally {
            lock.releaseReadLock();
        }
    }

	/**
	 * Maps a dynamic user community ID to a DB user community ID.
	 * 
	 * @param userCommunityId
	 */
	private Long mapDynamicUserCommunityIdToDB(long userCommunityId) {
	    // Only return the first ID.
	    lock.acquireReadLock();
	    try {
	        List<Long> ucIdList = communityIdMap.get(userCommunityId);
	        // Lists are kept sorted and non-empty, so this gives the smallest db id sharing the
	        // dynamic ID.
	        return ucIdList != null ? ucIdList.get(0) : null;
	    } finally {
	        lock.releaseReadLock();
	    }
	}

	/**
	 * Return true IFF the given user community is a dynamic user community.
	 * 
	 * @param userCommunityId
	 */
	private boolean isDynamicUserCommunityId(long userCommunityId) {
		// Dynamic user community IDs are negative
		return userCommunityId < 0;
	}
	
	/**
	 * Maps an instance ID to its compact id
	 */
	private int getAsmCompactId(long asmInstanceId) {
		return getAsmCompactId(asmInstanceId, instanceCompactIdMap);
	}

	/**
	 * Maps an instance ID to its compact id
	 */
	private int getAsmCompactId(Long asmInstanceId, Map<Long, Integer> instanceCompactIdMap) {
		lock.acquireReadLock();
		try {
			Integer compactId = instanceCompactIdMap.get(asmInstanceId);
			// Unknown instances encode as 0, the empty-slot value, so they are lost when decoded.
			return compactId == null ? 0 : compactId;
		} finally {
			lock.releaseReadLock();
		}
	}

	/**
	 * Maps a dynamic user community ID to the list of its constituent 
	 * SM instanmces
	 * 
	 * @param userCommId
	 */
	private List<Long> toAsmInstanceIds(long userCommId) {
		return toAsmInstanceIds(userCommId, compactInstanceIdMap);
	}
	/**
	 * Maps a dynamic user community ID to the list of its constituent 
	 * SM instanmces
	 * 
	 * @param userCommId
	 */
	private List<Long> toAsmInstanceIds(long userCommId, Map<Integer, Long> compactInstanceIdMap) {
		List<Long> retList = new ArrayList<Long>();
		lock.acquireReadLock();
		try {
			// The community ID contains the compacted IDs
			// so do some bit-twiddling to extract the ASM ID list
			userCommId = -userCommId;
			for (int i = 0; i < AsmConstants.USER_COMMUNITY_ID.MAX_USERCOMMUNITY_ASM; i++) {
				int compactId = (int)(
								userCommId & AsmConstants.USER_COMMUNITY_ID.COMPACT_ID_MASK
							);
				// Slot 0 marks a priority gap or an unknown instance. Compact ids with no current
				// instance are dropped too, so the result can be shorter than the encoded list.
				if (compactId != 0) {
					Long asmInstanceId = compactInstanceIdMap.get(compactId);
					if (asmInstanceId != null) {
						retList.add(asmInstanceId);
					}
				}
				// Shifts exactly MAX_USERCOMMUNITY_ASM slots, so encoded ids past that many slots
				// are never read.
				userCommId = userCommId >> AsmConstants.USER_COMMUNITY_ID.COMPACT_ID_BITS;
			}
		} finally {
			lock.releaseReadLock();
		}
		return retList;
	}

	/**
	 * Maps a list of ASM instance IDs to a dynamic user community ID 
	 * 
	 * @param asmInstanceIds
	 */
	private long toUserCommunityId(List<Long> asmInstanceIds) {
		return toUserCommunityId(asmInstanceIds, instanceCompactIdMap);
	}
	
	/**
	 * Maps a list of ASM instance IDs to a dynamic user community ID 
	 * 
	 * @param asmInstanceIds
	 */
	private long toUserCommunityId(List<Long> asmInstanceIds, Map<Long, Integer> instanceCompactIdMap) {
		// First convert the IDs to compact IDs
		// then stick them all together with bit-twiddling to 
		// make the final ID.
		long userCommId = 0L;
        // Builds the dynamic ID from the end of the list backwards, so the first instance lands in
        // the lowest COMPACT_ID_BITS bits and the last in the highest. For compact ids [3, 5] and
        // a width of b bits, the value is -((5 << b) | 3). A null entry or an instance with no
        // compact id adds 0, which decoding treats as an empty slot.
        for (ListIterator<Long> iter = asmInstanceIds.listIterator(asmInstanceIds.size()); iter.hasPrevious();) {
			userCommId = userCommId << AsmConstants.USER_COMMUNITY_ID.COMPACT_ID_BITS; 
			userCommId = userCommId | getAsmCompactId(iter.previous(), instanceCompactIdMap);
		}
		// Negated so that every non-empty dynamic ID is negative, which isDynamicUserCommunityId
		// relies on. An all-empty list gives 0, which does not count as dynamic.
		userCommId = -userCommId;
		return userCommId;
	}
	
	@Override
	public void objectChanged(Object oldObject, Object newObject) {
		// Reloads only when neither object is an AsmInstance. AsmInstance changes arrive as
		// asminstance table events instead.
		if (!(oldObject instanceof AsmInstance)
				&& !(newObject instanceof AsmInstance)) {
			log.warn("Received unexpected change alert for " 
					+ oldObject + " changing to " + newObject
					+ "; re-initializing");
			reinit();
		}
	}
	
	/**
	 * Returns internal collection of objects managed by this DAO.
	 */
	@Override
	protected Object getMainCollection() {
		return assignMap;
	}

	protected void handleFailureEvent(Exception e) {
		GenericAlarmHandler.handleFailureEvent(this, e);
	}

}
