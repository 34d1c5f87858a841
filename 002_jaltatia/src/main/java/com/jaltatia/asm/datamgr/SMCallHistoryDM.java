/*
 * Routes call-log add, read and delete requests for a comm profile set id to the shared
 * CallHistoryDM helper, choosing the storage key on every call. getKey uses the fixed
 * global_user_dc keyspace once the version checker reports SM 8.1.2 or later. Otherwise it builds
 * a keyspace from the community's ASM instances, found through three DAOs that the dmTypes enum
 * resolves via the static factory. Before each delete, and on a read whose global data lacks the
 * migration marker, migrateCallLogsToGlobalDC copies logs from the community key to the global key
 * and writes a marker call log. init must run first, because it creates the version checker that
 * getKey and the migration dereference.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.AsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CallHistoryKey;
import com.jaltatia.ustore.SMVersionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SMCallHistoryDM adds, retrieves and deletes the call logs of an endpoint
 * in the Session Manager UserStore.
 */
public class SMCallHistoryDM extends DynamicDataMgr implements SMCallHistoryAPI {
	/**
	 * Every API method delegates its store work to this one helper instance.
	 */
	CallHistoryDM callHistoryDM = new CallHistoryDM();
	
	private final Logger log = AsmLogger.getLogger(SMCallHistoryDM.class);
	
    /**
     * Lazily falls back to DMFactory.getInstance() when no factory has been set; the field is
     * static, so all instances and all dmTypes lookups share it.
     */
    public static DMFactory getFactory() {
        if (factory == null) {
            factory = DMFactory.getInstance();
        }
        return factory;
    }

    /////////////////////////////////////////////////////////////////////////
    // factory
    ////////////////////////////////////////////////////////////////////////
    private static DMFactory factory;

    /**
	 * setFactory method.
	 * 
	 * @param dmFactory
	 *            The factory to set.
	 */
    public void setFactory(DMFactory dmFactory) {
    	// Replaces the static factory for every instance, and therefore for every later
    	// dmTypes.get() call.
    	factory = dmFactory;
    }
    /**
     * Each constant names a DAO class; get() asks the current factory on each call rather than
     * caching the DAO, so a factory set later takes effect.
     */
    public enum dmTypes implements BLDMEnumType {
        ASM_INSTANCE_DAO(AsmInstanceDAO.class),
        USER_COMMUNITY_DAO(UserCommunityDAO.class),
        ASM_COMMPROFILE_DAO(AsmCommProfileDAO.class)
        ;
        private Class<? extends DataMgr> subDM;
        
        private dmTypes(Class<? extends DataMgr> dm) {
            this.subDM = dm;
        }
        
        @Override
        public DataMgr get() {
            return getFactory().getDataMgr(subDM);
        }
    }
    /**
     * Null until init runs, yet getKey and migrateCallLogsToGlobalDC call it directly.
     */
    protected SMVersionChecker smversionChecker;
	/**
	 * getCallHistory compares keys against this with equals to tell whether a request targets the
	 * global keyspace.
	 */
	private static final UserStoreKeyspace globalUserDCKeyspace = new UserStoreKeyspace("global_user_dc");
	
	
	
    
    /**
     * Adds Call Logs of an endpoint to Session Manager UserStore
     *
     * @param cscommprofilesetId
     *            
     * @param callLogs
     *            Call log information that needs to be added
     * @throws DMException
     */
    @Override
    public void addCallHistory(long cscommprofilesetId, List<CallLog> callLogs) throws DMException {
		String fcn_name = "addCallHistory";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId
								+ ", callLogs.size()=" + callLogs.size());
		// Unlike the delete methods, no migration step runs before adding; the logs go to whatever
		// key getKey returns.
		CallHistoryKey key = getKey(cscommprofilesetId);
		callHistoryDM.addCallHistory(key, callLogs);
		if (isFiner) log.finer(fcn_name + ": leave");
    }

    /**
     * Deletes call logs of an endpoint from SessionManager UserStore
	 * specified by id
     *
	 * @param cscommprofilesetId
     *            
	 * @param callLogUuids
	 *            Call log UUIDs
	 * @throws DMException
     */
    @Override
    public void deleteCallHistoryById(long cscommprofilesetId,
    		List<UUID> callLogUuids) throws DMException {
		String fcn_name = "deleteCallHistoryById";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId
				+ ", callLogUuids.size()=" + callLogUuids.size());
		
		// Migration runs before the key is used, so logs still held in the community keyspace
		// reach the global one before the delete; passing true skips the move once the marker log
		// exists.
		migrateCallLogsToGlobalDC(cscommprofilesetId, true);

		CallHistoryKey key = getKey(cscommprofilesetId);
		// A null key comes only from the community path when a DAO lookup fails; in that case
		// nothing is deleted.
		if (key == null) {
			log.warn(fcn_name + ": cannot get key for set id " + cscommprofilesetId);
			return;
		}
		callHistoryDM.deleteCallHistoryById(key, callLogUuids);
		if (isFiner) log.finer(fcn_name + ": leave");
	}
    
    /**
     * Does nothing in this implementation.
     * 
     * @param cscommprofilesetId
     * @throws DMException
	 * 
     */
    @Override
    public void deleteAllCallHistory(long cscommprofilesetId) throws DMException {
		//Do nothing
	}


    @Override
    public void deleteCallHistoryByLimit(long cscommprofilesetId,
			int maxLogs) throws DMException {
		String fcn_name = "deleteCallHistoryByLimit";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId
				+ ", maxLogs=" + maxLogs);
		// The same migrate-then-delete order as deleteCallHistoryById, but without the null-key
		// guard.
		migrateCallLogsToGlobalDC(cscommprofilesetId, true);
		
		CallHistoryKey key = getKey(cscommprofilesetId);
		callHistoryDM.deleteCallHistoryByLimit(key, maxLogs);
		if (isFiner) log.finer(fcn_name + ": leave");
		
	}
    
    /**
	 * Gets call logs of a user from SessionManager UserStore.
	 * 
	 * @param cscommprofilesetId
	 * @param maxLogs
	 *            -- The number of call logs to return.
	 * @return list of call logs of a user
	 * @throws DMException
	 */
    @Override
    public List<CallLog> getCallHistory(long cscommprofilesetId, Integer maxLogs) throws DMException {
		String fcn_name = "getCallHistory";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", maxLogs=" + maxLogs);
		boolean containsGlobalUserDcKS = false;
		CallHistoryKey key = getKey(cscommprofilesetId);
		if (key != null){
			// A null key leaves this false, so the read falls through to the plain two-argument
			// call further down.
			containsGlobalUserDcKS = key.getKeyspace().equals(globalUserDCKeyspace);
		}

		List<CallLog> callLogs = null;

		if (containsGlobalUserDcKS) {
			// The extra true argument selects the read used on the global keyspace, whose first
			// entry is expected to be the migration marker.
			callLogs = callHistoryDM.getCallHistory(key, maxLogs, true);
			boolean isMigrationNeeded = false;
			if (callLogs!=null && !callLogs.isEmpty()) {
				CallLog firstCL = callLogs.get(0);
				Boolean isGlobalMigrated = firstCL.isGlobalMigrated();
				// The first log counts as the marker only if its UUID equals getMinTimeUUID() and
				// its globalMigrated flag is TRUE. For example, [marker, A, B] returns the subList
				// view [A, B], while [A, B] with no marker triggers a migration.
				if(firstCL.getUUID().equals(getMinTimeUUID()) && isGlobalMigrated != null && isGlobalMigrated) {
					callLogs = callLogs.subList(1, callLogs.size()); // remove migration special call log from global call logs
				} else {
					isMigrationNeeded = true;
				}
			} else {
				isMigrationNeeded = true;
			}
			
			if (isMigrationNeeded) {
				// false skips the marker lookup, since the read above has already shown that the
				// marker is absent.
				migrateCallLogsToGlobalDC(cscommprofilesetId, false);
				// Resetting to null makes the block below re-read from the store after the move.
				callLogs = null;
			}
		} 
		// Also covers the community-key path, where no global read took place.
		if (callLogs == null) {
			callLogs = callHistoryDM.getCallHistory(key, maxLogs);
		} 
		
		if (isFiner) log.finer(fcn_name + ": leave, having found " + callLogs.size() + " Call Logs.");
		return callLogs;
        
    }

	/**
	 * The marker call log is recognised by this UUID.
	 */
	public UUID getMinTimeUUID() throws DMException {
		return callHistoryDM.getMinTimeUUID();
	}

    @Override
    public void init() {
    	log.info("Started initializing SMCallHistoryDM");
    	// The minimum SM version at which call logs switch to the global keyspace.
    	smversionChecker = new SMVersionChecker(
				"8.1.2");
		Status status = Status.OKAY;
		// Every DAO is checked and each failure is logged; any single one that is not okay sets
		// the status to FAIL.
		for (dmTypes dm : dmTypes.values()) {
			DataMgr dataMgr = dm.get();
			if (!dataMgr.okay()) {
				status = Status.FAIL;
				log.error("Failed to init: " + dm);
			}
		}

		this.setStatus(status);
		log.info("Finished initializing SMCallHistoryDM");
    }
    
    protected CallHistoryKey getKey(long cscommprofilesetId){
    	 Boolean checkMinimumSMVersions = smversionChecker.checkMinimumSMVersions();
         // Boolean.TRUE.equals treats a null result as false, which falls back to the community
         // key.
         if (Boolean.TRUE.equals(checkMinimumSMVersions)) {//8.1.2 and above version
         	return new CallHistoryKey(cscommprofilesetId, globalUserDCKeyspace);
         } 
         
         return getCommunityKey(cscommprofilesetId);
    }
    
    protected CallHistoryKey getCommunityKey(long cscommprofilesetId) {
		String fcn_name = "getCommunityKey";
		
		// The lookup runs set id, then comm profile, then user community id, then instance ids,
		// then each AsmInstance. A null at any step logs a warning and yields a null key. An empty
		// id list is not rejected and produces a keyspace built from no instances.
		AsmCommProfile acp = ((AsmCommProfileDAO)dmTypes.ASM_COMMPROFILE_DAO.get()).getAsmCommProfileBySetId(cscommprofilesetId);
		if (acp == null) {
			log.warn(fcn_name + ": cannot get AsmCommProfile for cscommprofilesetId=" + cscommprofilesetId);
			return null;
		}
		Long userCommId = acp.getUserCommunityId();
		if (userCommId == null) {
			log.warn(fcn_name + ": cannot get userCommId for set id " + cscommprofilesetId);
			return null;
		}
		
		List<Long> asmInstIds = ((UserCommunityDAO)dmTypes.USER_COMMUNITY_DAO.get()).getUserCommAsmInstanceIds(userCommId);
		if (asmInstIds == null) {
			log.warn(fcn_name + ": cannot get asmInstIds for comm id " + userCommId + ", set id " + cscommprofilesetId);
			return null;
		}
		List<AsmInstance> instances = new ArrayList<AsmInstance>();
		for (Long id : asmInstIds) {
			AsmInstance instance = ((AsmInstanceDAO)dmTypes.ASM_INSTANCE_DAO.get()).getAsmInstance(id);
			// A single missing instance aborts the whole key instead of being skipped.
			if (instance == null) {
				log.warn(fcn_name + ": cannot get AsmInstance for comm id " + userCommId + ", set id " + cscommprofilesetId +", asm instance id " + id);
				return null;
			}
			instances.add(instance);
		}

		return new CallHistoryKey(cscommprofilesetId, new UserStoreKeyspace(instances));
	}
    /**
     * No-op: call logs are not moved between sets here.
     */
    @Override
	public void moveCallHistory(long oldCommProfileSetId, long newCommProfileSetId) throws DMException {
    	//do Nothing		
	}

	@Override
	public boolean checkAndSetGlobalTimeToLive(long seconds) throws DMException {
		// Builds a new keyspace with the same name as the constant; returns whatever
		// checkAndSetTimeToLive reports for the given number of seconds.
		UserStoreKeyspace keyspace = new UserStoreKeyspace("global_user_dc");
		return callHistoryDM.checkAndSetTimeToLive(keyspace, seconds);
	}
	
	protected void migrateCallLogsToGlobalDC(long cscommprofilesetId, boolean checkMigrationLogPresent) throws DMException {
		String fcn_name = "migrateCallLogsToGlobalDC";
		Boolean checkMinimumSMVersions = smversionChecker.checkMinimumSMVersions();
		// Below the version threshold nothing is migrated, so callers go on with the community
		// key.
		if(Boolean.TRUE.equals(checkMinimumSMVersions)) {
			if (checkMigrationLogPresent && callHistoryDM.calllogsMigratedToGlobalDC(cscommprofilesetId)) {
				log.info(fcn_name + "SpecialCallLog is present for cscommprofilesetId : " + cscommprofilesetId + ", Migration is already Done.");
				return;
			} 
			try {
				// The source is always the community key, and the destination comes from getKey,
				// which is the global key under the version check above. The marker is written
				// only after the move returns, so if the move fails no marker is written and a
				// later call retries the migration.
				callHistoryDM.moveCallHistory(getCommunityKey(cscommprofilesetId), getKey(cscommprofilesetId));
				callHistoryDM.setMigrationCallLog(cscommprofilesetId);
			} catch(DMException e){
				throw e;
			}
		}				
	}
}
