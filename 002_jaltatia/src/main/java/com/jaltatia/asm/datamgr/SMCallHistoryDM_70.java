package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.SetCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserSetDAO;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.KeyInfo;
import com.jaltatia.ustore.UStoreCommonConstants;

import java.util.List;
import java.util.UUID;

/**
 * SMCallHistoryDM_70 adds, retrieves and deletes the call logs of an endpoint
 * in the Session Manager UserStore.
 */
public class SMCallHistoryDM_70 extends DynamicDataMgr implements SMCallHistoryAPI {
	CallHistoryDM_70 callHistoryDM = new CallHistoryDM_70();
	
	private final Logger log = AsmLogger.getLogger(SMCallHistoryDM_70.class);
	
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
        // The field is static, so this replaces the factory for every instance and for all dmTypes
        // lookups.
        factory = dmFactory;
    }
    public enum dmTypes implements BLDMEnumType {
        USER_SET_DAO(UserSetDAO.class),
        USER_COMMUNITY_DAO(UserCommunityDAO.class),
        SET_COMMUNITY_DAO(SetCommunityDAO.class);
        private Class<? extends DataMgr> subDM;
        
        private dmTypes(Class<? extends DataMgr> dm) {
            this.subDM = dm;
        }
        
        @Override
        public DataMgr get() {
            // The data manager is fetched from the factory on every call, so a factory set later
            // takes effect at once.
            return getFactory().getDataMgr(subDM);
        }
    }
    
    /**
     * Adds Call Logs of an endpoint to Session Manager UserStore
     *
     * @param cscommprofilesetId
     *            
     * @param maxLogs
     *            The maximum number of call logs to be saved.
     * @param callLogs
     *            List of call log information that needs to be added
     */
    public void addCallHistory(long cscommprofilesetId, Integer maxLogs,
                               List<CallLog> callLogs) {
        String fcn_name = "addCallHistory";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", maxLog=" + maxLogs 
                               + ", callLogs.size()=" + callLogs.size());
        // keyInfo may be null here and is passed on unchecked.
        KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);
        try {
            callHistoryDM.addCallHistory(keyInfo, maxLogs, callLogs);
        } 
        catch (DMException exc) {
            log.error(fcn_name + ": DMException thrown by callHistoryDM.addCallHistory() for keyInfo = " + keyInfo 
                    + ", maxLogs = " + maxLogs + ", callLogs = " + callLogs, exc);
        }	
        if (isFiner) log.finer(fcn_name + ": leave");
    }

    /**
     * Deletes call logs of an endpoint from SessionManager UserStore specified by id
     *
     * @param cscommprofilesetId
     *            
     * @param callLogUuids
     *            Call log UUIDs
     */
    @Override
    public void deleteCallHistoryById(long cscommprofilesetId,
                                      List<UUID> callLogUuids) {
        String fcn_name = "deleteCallHistoryById";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId
                               + ", callLogUuids.size()=" + callLogUuids.size());
        KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);
        // An unresolved set ends the call with a warning and nothing deleted.
        if (keyInfo == null) {
            log.warn(fcn_name + ": cannot get keyInfo for set id " + cscommprofilesetId);
            return;
        }

        try {
            callHistoryDM.deleteCallHistoryById(keyInfo, callLogUuids);
        }
        catch (DMException exc) {
            log.error(fcn_name + ": DMException thrown by callHistoryDM.deleteCallHistoryById() for keyInfo=" + keyInfo
                    + ", callLogUuids=" + callLogUuids,exc);
        }

        if (isFiner) log.finer(fcn_name + ": leave");
    }

    /**
     * Deletes call logs of an endpoint from SessionManager UserStore in such a way that only maxLogs logs 
     * remain in the UserStore
     *
     * @param cscommprofilesetId
     *            
     * @param maxLogs
     *            The maximum number of call logs to be kept.
     */
    @Override
    public void deleteCallHistoryByLimit(long cscommprofilesetId, int maxLogs) {
        String fcn_name = "deleteCallHistoryByLimit";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId
                               + ", maxLogs=" + maxLogs);
        KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);
        try {
            callHistoryDM.deleteCallHistoryByLimit(keyInfo, maxLogs);
        }
        catch (DMException exc) {
            // Failures are logged, not thrown, so the caller cannot tell whether the limit was
            // applied.
            log.error(fcn_name + ": DMException thrown by callHistoryDM.deleteCallHistoryByLimit() for keyInfo = " + keyInfo 
                      + ", maxLogs = " + maxLogs, exc);
        }

        if (isFiner) log.finer(fcn_name + ": leave");
    }

    /**
	 * Gets call logs of a user from SessionManager UserStore.
	 * 
	 * @param cscommprofilesetId
	 * @param maxLogs
	 *            -- The number of call logs to return.
	 * @return list of call logs of a user
	 */
	@Override
	public List<CallLog> getCallHistory(long cscommprofilesetId, Integer maxLogs) {
		String fcn_name = "getCallHistory";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId
				+ ", maxLogs=" + maxLogs);
		KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);
		// Stays null when the read throws, so callers receive null instead of an exception. The
		// log line below allows for that.
		List<CallLog> callLogs = null;
		try {
			callLogs = callHistoryDM.getCallHistory(keyInfo, maxLogs);
		} catch (DMException exc) {
			log.error(fcn_name	+ ": DMException thrown by callHistoryDM.getCallHistory() for keyInfo = " + keyInfo 
				+ ", maxLogs = " + maxLogs, exc);
		}

		if (isFiner) log.finer(fcn_name + ": leave, having found " + (callLogs == null ? 0 : callLogs.size()) + " Call Logs.");
		return callLogs;
        
	}

    @Override
    public void init() {
    	log.info("Started initializing SMCallHistoryDM");
		Status status = Status.OKAY;
		// Status turns FAIL if any of the three sub data managers is not okay, and each failure is
		// logged.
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

    
    /**
     * Get keyspace and column family information of a set.
     * @param cscommprofilesetId
     *            The cscommprofilesetId of a set.
     * @return KeyInfo of the set if found, null otherwise.
     */
    KeyInfo getKeyInfo(long cscommprofilesetId) {
        String fcn_name = "getKeyInfo";
        // The user id and the community id are both looked up from the set id, and either one
        // missing yields null.
        Long csuserId = ((UserSetDAO) dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
        if (csuserId == null) {
            log.warn(fcn_name + ": cannot get the csuserId for set id " + cscommprofilesetId);
            return null;
        }
        
        Long userCommId = ((SetCommunityDAO)dmTypes.SET_COMMUNITY_DAO.get()).getUserCommunityId(cscommprofilesetId);
        if (userCommId == null) {
            log.warn(fcn_name + ": cannot get userCommId for set id " + cscommprofilesetId);
            return null;
        }
        
        List<Long> asmInstIds = ((UserCommunityDAO)dmTypes.USER_COMMUNITY_DAO.get()).getUserCommAsmInstanceIds(userCommId);
        if (asmInstIds == null || asmInstIds.isEmpty()) {
            log.warn(fcn_name + ": cannot get asmInstIds for comm id " + userCommId + ", set id " + cscommprofilesetId);
            return null;
        }
        
        // Only the first instance id of the community goes into the key, together with the number
        // of ids. A null or empty id list is handled above.
        return (new KeyInfo(asmInstIds.get(0), userCommId, 0L, csuserId, cscommprofilesetId ,  asmInstIds.size()));
    }

    @Override
    public void deleteAllCallHistory(long cscommprofilesetId) throws DMException {
		//Do nothing
	}
    
    @Override
	public void moveCallHistory(long oldCommProfileSetId, long newCommProfileSetId) throws DMException {
    	//do Nothing		
	}

	@Override
	public boolean checkAndSetGlobalTimeToLive(long seconds) throws DMException {
		// Reports success without setting any time to live.
		return true;
	}

	@Override
	public void addCallHistory(long cscommprofilesetId,
			List<CallLog> callLogs) throws DMException {
    	String fcn_name = "addCallHistory";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId
								+ ", callLogs.size()=" + callLogs.size());
    	// DMException from the store write is passed on to the caller.
    	KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);
    	callHistoryDM.addCallHistory(keyInfo, Integer.valueOf(UStoreCommonConstants.MAX_CALL_LOGS_PER_COMMPROFILESET), callLogs);//100 is the max size of Call logs in one endPoint
    	if (isFiner) log.finer(fcn_name + ": leave");
    }

	
}
