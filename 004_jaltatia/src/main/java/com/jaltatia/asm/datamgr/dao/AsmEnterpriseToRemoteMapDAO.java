/*
 * Keeps an in-memory cache of rows from the asm_enterprise_to_remote_map table, keyed by row id,
 * and answers address translation lookups from it. init loads the whole table through a
 * ResultSetMapper and swaps the new map in under the write lock. updateDAO reloads or drops one
 * row per replication event, and objectChanged reacts to address mapping group changes by removing
 * that group's mappings. Lookups scan the cached values under the read lock, matching an address
 * or instance id together with a group id, and return an empty string or -1 when nothing matches.
 * When an incremental change throws, the DAO calls reinit and then checks okay().
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmAddressMappingGroupParm;
import com.jaltatia.asm.datamgr.objectapi.AsmEnterpriseToRemoteMapParm;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AsmEnterpriseToRemoteMapDAO extends DataAccessObject {
    private static final Logger log = AsmLogger.getLogger(AsmEnterpriseToRemoteMapDAO.class);
	/**
	 * Holds the cache, keyed by row id. init replaces the whole map, while updateDAO and
	 * cascadeDeleteDAO change it in place under the write lock. The lookups read it under the read
	 * lock.
	 */
	protected Map<Long, AsmEnterpriseToRemoteMapParm> asmEnterpriseToRemoteMap;

    /**
     * Full-table query used by init. Its column names must match the ones read by
     * asmEnterpriseToRemotesMapper.
     */
    public static final String queryAsmEnterpriseToRemoteMap =
        "SELECT id, enterprise_address, remote_address, ipaddr_family, " +
        "address_mapping_group_id, enterprise_asminstance_id FROM asm_enterprise_to_remote_map";
    /**
     * Single-row query whose only bind parameter is the row id. updateDAO uses it for every
     * operation other than DELETE.
     */
    public static final String getAsmEnterpriseToRemoteMapById =
        "SELECT id, enterprise_address, remote_address, ipaddr_family, " +
        "address_mapping_group_id, enterprise_asminstance_id " +
        "FROM asm_enterprise_to_remote_map WHERE id = ?";

	protected final String ADDRESS_MAPPING_TABLE = "asm_enterprise_to_remote_map";
	/**
	 * Static and reassigned by getDependentTables on every call, so all instances share it and it
	 * holds just the one table name after any call.
	 */
	public static ArrayList<String> list = null;

    public AsmEnterpriseToRemoteMapDAO() {
        super();
        asmEnterpriseToRemoteMap = new HashMap<Long, AsmEnterpriseToRemoteMapParm>();
    }

    public ResultSetMapper getAsmEnterpriseToRemotesMapper(){
    	return asmEnterpriseToRemotesMapper;
    }

    public ResultSetMapper getAsmEnterpriseToRemoteOneMapper(){
    	return asmEnterpriseToRemoteOneMapper;
    }

    /**
     * Turns every row into a parm stored under its id. An empty result gives an empty map, not
     * null, and a repeated id keeps the last row read. A SQL NULL in a numeric column becomes 0,
     * because ResultSet.getLong returns 0 for NULL.
     */
    private static final ResultSetMapper asmEnterpriseToRemotesMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmEnterpriseToRemoteMapParm> map = new HashMap<Long, AsmEnterpriseToRemoteMapParm>();
    	    while (rs.next()) {
    	        Long id = rs.getLong("id");
    	        String enterpriseAddress = rs.getString("enterprise_address");
    	        String remoteAddress = rs.getString("remote_address");
    	        String ipaddrFamily = rs.getString("ipaddr_family");
    	        Long groupId = rs.getLong("address_mapping_group_id");
    	        Long asmInstanceId = rs.getLong("enterprise_asminstance_id");
    	        AsmEnterpriseToRemoteMapParm asmEnterpriseToRemoteMapParm = new AsmEnterpriseToRemoteMapParm(
    	                id, enterpriseAddress, remoteAddress, ipaddrFamily, groupId, asmInstanceId);
    	        map.put(id, asmEnterpriseToRemoteMapParm);
    	    }
    	    return map;
        }
    };

    /**
     * Reads only the first row. It returns null when the id matched nothing, and updateDAO takes
     * that to mean there is nothing to put back.
     */
    private static final ResultSetMapper asmEnterpriseToRemoteOneMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            if (rs.next()) {
                Long id = rs.getLong("id");
    	        String enterpriseAddress = rs.getString("enterprise_address");
    	        String remoteAddress = rs.getString("remote_address");
    	        String ipaddrFamily = rs.getString("ipaddr_family");
    	        Long groupId = rs.getLong("address_mapping_group_id");
                Long asmInstanceId = rs.getLong("enterprise_asminstance_id");
                return new AsmEnterpriseToRemoteMapParm(id, enterpriseAddress, remoteAddress,
    	                                                     ipaddrFamily, groupId, asmInstanceId);
            } else {
                return null;
            }
        }
    };

	@Override
	public Object getMainCollection() {
		return null;
	}

    @Override
    public void init() {
        final String fcn_name =
            AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +  ".init: ";
        final boolean isFine = log.isFineEnabled();
        if (isFine) {
            log.fine(fcn_name + "Enter");
        }

        getDataMgr(AsmAddressMappingGroupDAO.class);
        Object[] params = {};
        HashMap<Long, AsmEnterpriseToRemoteMapParm> asmEnterpriseToRemoteMapTMP;
        try {
            // The query runs before the lock is taken, so readers keep using the old map while the
            // table loads. The cast matches the HashMap built by the mapper.
            asmEnterpriseToRemoteMapTMP = (HashMap)dataSource.executeQuery(
                queryAsmEnterpriseToRemoteMap, params,
                getAsmEnterpriseToRemotesMapper());
            setStatus(DataMgr.Status.OKAY);
        } catch(DMException e) {
            // On failure the status becomes FAIL, an alarm is raised, and the early return leaves
            // the previous map in place.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error " + fcn_name, e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        if (okay()) {
            try {
                lock.acquireWriteLock();
				// Swapping the reference under the write lock means readers see either the
				// complete old map or the complete new one, never a half-filled map.
				asmEnterpriseToRemoteMap =
                    asmEnterpriseToRemoteMapTMP;
            } finally {
                lock.releaseWriteLock();
                if (isFine) {
                    log.fine(fcn_name + "completed");
                }
            }
        }
    }

    // Removes all cached mappings that belong to the address mapping group given by the event key.
    private void cascadeDeleteDAO(DAOTableEvent tableEvent) {
        final String fcn_name = AsmEnterpriseToRemoteMapDAO.class.getSimpleName() + ".cascadeDeleteDAO: ";
        final boolean isFine = log.isFineEnabled();

        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        long id = tableEvent.getKey();

        if (isFine) {
            log.fine(fcn_name +  operation + " operation on table " +
                    tableName + " with key " + id);
        }
		// Events for other tables, or events without an operation, are ignored. The event built in
		// objectChanged carries this DAO's own table name, so it passes this check.
		if (getDependentTables().contains(tableName) == false || operation == null) {
            return;
        }

        boolean lockHeld = false;
        try {
			if (asmEnterpriseToRemoteMap != null) {
				Set<Map.Entry<Long, AsmEnterpriseToRemoteMapParm>> set = asmEnterpriseToRemoteMap.entrySet();
				Iterator<Map.Entry<Long, AsmEnterpriseToRemoteMapParm>> it = set.iterator();
				lock.acquireWriteLock();
				lockHeld = true;
				// Entries are removed through the iterator so the HashMap can be changed while it
				// is walked. Example: for group 7 with entries 1 (group 7), 2 (group 3) and 3
				// (group 7), only entry 2 is left.
				while (it.hasNext()) {
					Map.Entry<Long,AsmEnterpriseToRemoteMapParm> entry = it.next();
					if (entry.getValue().getAddressMappingGroupId() == id){
						it.remove();
					}
				}
			} else {
				log.warn("Null value in map for " + fcn_name + operation + " operation on table " + tableName + " with key " + id);
			}
        } catch (Exception e) {
            // The lock is released here and lockHeld is cleared so the finally block does not
            // release it a second time, and so reinit runs without the write lock held.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error("Error updating " + fcn_name + operation +
                      " operation on table " + tableName + " with key " +
                      id + "; re-initializing. e = ", e);
            // Both branches return, but the finally block still runs and logs "Successful" when
            // fine logging is on, even after a failed reinit.
            reinit();
            if (okay()) {
                return;
            } else {
                log.error(fcn_name +  operation + " operation on table " +
                        tableName + " with key " + id + ". Reinit NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            if (isFine) {
                log.fine(fcn_name + " Successful");
            }
        }
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        final String fcn_name =
            AsmEnterpriseToRemoteMapDAO.class.getSimpleName() + ".updateDAO: ";
        final boolean isFine = log.isFineEnabled();
        final boolean isFiner = log.isFinerEnabled();
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        long id = tableEvent.getKey();

        if (isFine) {
            log.fine(logTag(operation, tableName, id));
        }

		// Applies the same table and operation filter as cascadeDeleteDAO.
		if (getDependentTables().contains(tableName) == false || operation == null) {
			return;
		}

        boolean lockHeld = false;
        AsmEnterpriseToRemoteMapParm newAsmEnterpriseToRemoteMapParm = null;
        try {
            // For inserts and updates, the row is read from the database before the write lock is
            // taken, so the query does not block readers.
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                Object[] params = { id };
            	newAsmEnterpriseToRemoteMapParm =
    	                (AsmEnterpriseToRemoteMapParm)dataSource.executeQuery(
    	                    getAsmEnterpriseToRemoteMapById, params,
    	                    getAsmEnterpriseToRemoteOneMapper());
            }

            lock.acquireWriteLock();
            lockHeld = true;

            // The old entry is removed for every operation. An update therefore replaces it, and
            // an insert of an unknown id simply finds nothing there. A missing entry is logged
            // only for DELETE, where it means the cache lacked a row the database just deleted.
            if ((asmEnterpriseToRemoteMap.remove(Long.valueOf(id)) == null) &&
                (operation == DAOReplicationEvent.OperationType.DELETE)) {
                log.warn(fcn_name +
                         "AsmEnterpriseToRemoteMapParm was null for " +
                         tableEvent.getOperation() +
                         " operation; we are probably out of sync");
            }

            // if not deleting, add back in
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                // Ensure data retrieved back into the map
	            if (newAsmEnterpriseToRemoteMapParm != null) {
	                if (isFiner) {
	                    log.finer(AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
	                            ".updateDAO: Retrieved " + newAsmEnterpriseToRemoteMapParm.toString());
	                }
	                asmEnterpriseToRemoteMap.put(Long.valueOf(id), newAsmEnterpriseToRemoteMapParm);
	            }
            }
        } catch (Exception e) {
            // As in cascadeDeleteDAO, the lock is dropped before reinit, and clearing lockHeld
            // keeps the finally block from releasing it again.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error("Error updating " + logTag(operation, tableName, id) +
                      "; re-initializing, e = ", e);
            reinit();
            if (okay()) {
                return;
            } else {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        } finally {
        	if(lockHeld){
        		lock.releaseWriteLock();
        	}
        	if(isFine){
        		log.fine(fcn_name + " Successful");
        	}
        }
    }

    @Override
    public List<String> getDependentTables(){
    	// Builds a fresh one-element list on each call and also stores it in the static field.
    	list = new ArrayList<String>();
    	list.add(ADDRESS_MAPPING_TABLE);
		return list;
    }

    /**
     * Scans the values for a parm whose own id equals the argument and then returns the entry
     * stored under that id. It returns null when no parm matches. A null id throws
     * NullPointerException at longValue as soon as the map has an entry.
     */
    public AsmEnterpriseToRemoteMapParm getEnterpriseToRemoteMapById(Long id) {
    	final String fcn_name = AsmEnterpriseToRemoteMapDAO.class.getSimpleName()+
        						".get: AsmEnterpriseToRemoteMapDAO" + id;
    	try {
    		lock.acquireReadLock();
        	for(AsmEnterpriseToRemoteMapParm asmETRMP : asmEnterpriseToRemoteMap.values()) {
            	if(asmETRMP.getId() == id.longValue()) {
        			if(log.isFinerEnabled()) {
        				log.finer(fcn_name + " :  Mapped SM Remote Address is : " + asmEnterpriseToRemoteMap.get(asmETRMP.getId()));
        			}
        			return asmEnterpriseToRemoteMap.get(asmETRMP.getId());
            	}
        	}
        	return null;
    	} finally {
    		lock.releaseReadLock();
    	}
     }

    // Returns -1 when no mapping matches the remote address and group.
    public Long getAsmInstanceIdFromRemoteAddress(String ipAddressToBeMapped, Long groupId) {
    	final String fcn_name = AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
    			".getAsmInstanceIdFromRemoteAddress:";
        // This -1 is what callers get when no entry qualifies.
        Long defaultAsmInstanceId = new Long(-1L);
        try {
			lock.acquireReadLock();

			// The argument is wrapped once, and each stored remote address string is compared
			// through FQDNOrIpAddr.isEqualTo rather than String.equals.
			FQDNOrIpAddr ipAddrToBeMapped = new FQDNOrIpAddr(ipAddressToBeMapped);

			for(AsmEnterpriseToRemoteMapParm asmETRMP : asmEnterpriseToRemoteMap.values()) {
                if(ipAddrToBeMapped.isEqualTo(asmETRMP.getRemoteAddress()) &&
                    asmETRMP.getAddressMappingGroupId() == groupId.longValue()) {
    				Long asmInstanceId = asmETRMP.getEnterpriseAsmInstanceId();
    				// An entry with a null instance id is skipped and the scan goes on, so another
    				// entry with the same address and group can still answer. HashMap order is
    				// unspecified, so if several entries qualify, which one is returned is not
    				// defined.
    				if(asmInstanceId!=null){
    					if(log.isFinerEnabled()) {
    						log.finer(fcn_name + " ipAddressToBeMapped = " + ipAddressToBeMapped +
    							", groupId = " + groupId + ", asmInstanceId =  " + asmInstanceId);
    					}
    					return asmInstanceId;
    				}
                }
    		}
    	} finally {
    		lock.releaseReadLock();
    	}

    	// The not-found case is logged only after the read lock has been released.
    	if(log.isFinerEnabled()) {
    		log.finer(fcn_name + " ipAddressToBeMapped = " + ipAddressToBeMapped +
        			", groupId = " + groupId + ", asmInstanceId =  " + defaultAsmInstanceId);
        }

        return defaultAsmInstanceId;
    }

    /**
     * Maps an enterprise address plus group to the remote address. It returns an empty string when
     * no entry matches or when every matching entry has a null remote address.
     */
    public String  getRemoteAddressFromEnterpriseAddress(String ipAddressToBeMapped, Long groupId) {
        String fcn_name = AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
        		".getRemoteAddressFromEnterpriseAddress : " + ipAddressToBeMapped;
    	String defaultAddress = "";
    	try {
    		lock.acquireReadLock();

			// Each stored enterprise address is compared through FQDNOrIpAddr.isEqualTo, so the
			// match follows that class's address comparison rather than exact text.
			FQDNOrIpAddr ipAddrToBeMapped = new FQDNOrIpAddr(ipAddressToBeMapped);

			for(AsmEnterpriseToRemoteMapParm asmETRMP : asmEnterpriseToRemoteMap.values()) {
                if(ipAddrToBeMapped.isEqualTo(asmETRMP.getEnterpriseAddress()) &&
                    asmETRMP.getAddressMappingGroupId() == groupId.longValue()) {
    				String addr = asmETRMP.getRemoteAddress();
    				if(addr!=null){
    					if(log.isFinerEnabled()) {
        					log.finer(fcn_name + " : Mapped remote address is : " + addr);
        				}
    					return addr;
    				}
                }
    		}
    	} finally {
    		lock.releaseReadLock();
    	}

    	return defaultAddress;
    }

    /**
     * Works the other way from getRemoteAddressFromEnterpriseAddress: it matches on the remote
     * address and group and returns the enterprise address, or an empty string when nothing
     * matches.
     */
    public String  getEnterpriseAddressFromRemoteAddress(String ipAddressToBeMapped, Long groupId) {
        String fcn_name = AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
    			".getEnterpriseAddressFromRemoteAddress : " + ipAddressToBeMapped;
    	String defaultAddress = "";
    	try {
    		lock.acquireReadLock();

            FQDNOrIpAddr ipAddrToBeMapped = new FQDNOrIpAddr(ipAddressToBeMapped);
			for(AsmEnterpriseToRemoteMapParm asmETRMP : asmEnterpriseToRemoteMap.values()) {
                if(ipAddrToBeMapped.isEqualTo(asmETRMP.getRemoteAddress()) &&
                    asmETRMP.getAddressMappingGroupId() == groupId.longValue()) {
    				String addr = asmETRMP.getEnterpriseAddress();
    				if(addr!=null){
    					if(log.isFinerEnabled()) {
        					log.finer(fcn_name + " : Mapped enterprise address is : " + addr);
        				}
    					return addr;
    				}
                }
    		}
    	} finally {
    		lock.releaseReadLock();
    	}

    	return defaultAddress;
    }

    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        if (log.isFinerEnabled()) {
            log.finer(AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
                    ".objectChanged: " + oldObject + " became " + newObject);
        }
        // The method continues only when at least one side is an AsmAddressMappingGroupParm. Any
        // other pair of objects is ignored.
        if (!(oldObject instanceof AsmAddressMappingGroupParm) &&!(newObject instanceof AsmAddressMappingGroupParm )) {
            return;
        }

        AsmAddressMappingGroupParm oldAsmAddressMappingGroupParm = (AsmAddressMappingGroupParm)oldObject;
        AsmAddressMappingGroupParm newAsmAddressMappingGroupParm = (AsmAddressMappingGroupParm)newObject;

        // An old and a new group that are equal are treated as no change.
        if ((oldAsmAddressMappingGroupParm != null) &&
            (newAsmAddressMappingGroupParm != null) &&
            oldAsmAddressMappingGroupParm.equals(newAsmAddressMappingGroupParm)) {
            if (log.isFinestEnabled()) {
                log.finest(AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
                        ".objectChanged:  groupId CHANGED with same groupId - ignored");
            }
            return;
        }
        // Whenever an old group is present, whether it was deleted or changed to an unequal value,
        // all mappings carrying the old group's id are dropped. This is done with a synthesized
        // DELETE event on this DAO's table, passed to cascadeDeleteDAO. For example, changing
        // group 5 to an unequal group 5 still removes every mapping with group id 5.
        if (oldAsmAddressMappingGroupParm != null) {
            if (log.isFinestEnabled()) {
                log.finest(AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
                ".objectChanged: group mapping with id " +
                oldAsmAddressMappingGroupParm.getId() + " DELETED");
            }

            DAOTableEvent event = new DAOTableEvent("asm_enterprise_to_remote_map",
                        DAOReplicationEvent.OperationType.DELETE,
                        oldAsmAddressMappingGroupParm.getId().longValue());

            cascadeDeleteDAO(event);
        }

        // A new group is only logged, and no mappings are loaded for it here. The return has no
        // effect, because it is the last statement.
        if ((newObject != null) && log.isFinestEnabled()) {
            log.finest(AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
                    ".objectChanged: receive event notify that a new group id " +
                    newAsmAddressMappingGroupParm.getId() + " is added in mapping group table ");
            return;
        }
    }

    /**
     * Finds the remote address of the entry whose instance id, group id and IP family all match
     * the arguments. It returns an empty string when none does.
     */
    public String  getRemoteAddressFromAsmInstanceIdAndGroupId(Long asmInstanceId,
        Long groupId, IPAddress.IPAddressFamily endptIpFamily) {

    	String fcn_name = AsmEnterpriseToRemoteMapDAO.class.getSimpleName() +
                    ".getRemoteAddressFromAsmInstanceIdAndGroupId: ";
    	String defaultAddress = "";

        try {
            lock.acquireReadLock();

    		for (AsmEnterpriseToRemoteMapParm asmETRMP : asmEnterpriseToRemoteMap.values()) {
                // The finest log prints every candidate next to the requested values, so a
                // rejected match can be traced field by field.
                if(log.isFinestEnabled())
                log.finest(fcn_name + asmETRMP.getEnterpriseAsmInstanceId() + "/" + asmInstanceId + "; "
                        + asmETRMP.getAddressMappingGroupId() +  "/" + groupId
                            + "; " + asmETRMP.getIpaddrFamily() +  "/" + endptIpFamily.toString());

    			// The family is compared case-insensitively with the enum's toString. A null
    			// endptIpFamily throws NullPointerException once the map has an entry.
    			if (asmETRMP.getEnterpriseAsmInstanceId() == asmInstanceId.longValue() &&
                    asmETRMP.getAddressMappingGroupId() == groupId.longValue() &&
                    asmETRMP.getIpaddrFamily().equalsIgnoreCase(endptIpFamily.toString())
                   ) {
    				String addr = asmETRMP.getRemoteAddress();
    				if(addr!=null){
    					if(log.isFinerEnabled()) {
        					log.finer(fcn_name + "asmInstanceId = " + asmInstanceId +
    	                        ", groupId = " + groupId + ", mapped remote address = " +
    	                        addr + ", endpt IP family = " + endptIpFamily + "/" +
    	                        asmETRMP.getIpaddrFamily());
        				}
                        return addr;
    				}
    			}
    		}
    	} finally {
    		lock.releaseReadLock();
    	}

        if(log.isFinerEnabled()) {
        log.finer(fcn_name + "asmInstanceId = " + asmInstanceId +
                    ", groupId = " + groupId + ", unmapped default address = " +
                    defaultAddress + ", endpt IP family = " + endptIpFamily);
        }
    	// An empty string is returned both when no entry matches and when the matching entries all
    	// have a null remote address.
    	return defaultAddress;
    }
}
