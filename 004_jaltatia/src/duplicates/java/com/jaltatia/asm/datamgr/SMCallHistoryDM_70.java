package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.SetCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserSetDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.KeyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SMCallHistoryDM_70 is the Communication Profile Set Manager for the callhist table. This is a multi-tenant DAO.
 */
public class SMCallHistoryDM_70 extends DataAccessObject implements SMCallHistoryAPI {
    /**
     * Every method that calls this delegate catches its DMException and only logs it. Callers
     * therefore see a normal return even when the store operation fails.
     */
    CallHistoryDM_70 callHistoryDM = new CallHistoryDM_70();
    private final Logger log = AsmLogger.getLogger(SMCallHistoryDM_70.class);

    /** DMFactory instance for accessing other DAOs. */
    private static DMFactory factory;

    /**
     * Gets the DMFactory instance for accessing other DAOs. If the factory has not been set explicitly, the
     * instance of the DMFactory will be used.
     * 
     * @return DMFactory
     */
    public static DMFactory getFactory() {
        if (factory == null) {
            factory = DMFactory.getInstance();
        }
        return factory;
    }

    /**
     * Sets the DMFactory instance.
     * 
     * @param dmFactory
     */
    public void setFactory(DMFactory dmFactory) {
        // This instance method writes a static field, so the new factory applies to every instance
        // and to every dmTypes lookup.
        factory = dmFactory;
    }

    /**
     * init checks these in declaration order: user set, user community, then set community.
     */
    public enum dmTypes implements BLDMEnumType {
        // The order of declaration is the order of initialization
    	USER_SET_DAO(UserSetDAO.class),
    	USER_COMMUNITY_DAO(UserCommunityDAO.class), 
        SET_COMMUNITY_DAO(SetCommunityDAO.class), ;

        private Class<? extends DataMgr> subDM;

        dmTypes(Class<? extends DataMgr> dm) {
            this.subDM = dm;
        }

        @Override
        public DataMgr get() {
            // Looked up on every call, so a factory set later takes effect at once.
            return SMCallHistoryDM_70.getFactory().getDataMgr(subDM);
        }
    }

    /**
     * Add call history logs to store.
     * 
     * @param cscommProfilesetId
     * @param maxLogs
     * @param callLogs
     */
    @Override
    public void addCallHistory(long cscommprofilesetId, Integer maxLogs, List<CallLog> callLogs) {
        final String fcn_name = "addCallHistory";
        boolean isFiner = (log.isFinerEnabled());

        if (isFiner)
            log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", maxLog=" + maxLogs
                    + ", callLogs.size()=" + callLogs.size());

        KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);

        // A failed add is logged and swallowed; the caller cannot tell whether the logs were
        // stored.
        try {
            callHistoryDM.addCallHistory(keyInfo, maxLogs, callLogs);
        }
        catch (DMException exc) {
            log.error(fcn_name + ": DMException thrown by callHistoryDM.addCallHistory() for keyInfo = "
                    + keyInfo + ", maxLogs = " + maxLogs + ", callLogs = " + callLogs, exc);
        }

        if (isFiner)
            log.finer(fcn_name + ": leave");
    }

    /**
     * Delete call history by specific ids.
     * 
     * @param cscommProfilesetId
     * @param callLogUuids
     */
    @Override
    public void deleteCallHistoryById(long cscommprofilesetId, List<UUID> callLogUuids) {
        final String fcn_name = "deleteCallHistoryById";
        boolean isFiner = (log.isFinerEnabled());

        if (isFiner)
            log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", callLogUuids.size()="
                    + callLogUuids.size());

        KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);

        // Without a key nothing is deleted; a warning is logged and the call returns normally.
        if (keyInfo == null) {
            log.warn(fcn_name + ": cannot get keyInfo for set id " + cscommprofilesetId);
            return;
        }

        try {
            callHistoryDM.deleteCallHistoryById(keyInfo, callLogUuids);
        }
        catch (DMException exc) {
            log.error(fcn_name + ": DMException thrown by callHistoryDM.deleteCallHistoryById() for keyInfo="
                    + keyInfo + ", callLogUuids=" + callLogUuids, exc);
        }

        if (isFiner)
            log.finer(fcn_name + ": leave");
    }

    /**
     * Delete call log to a maximum amount of logs for a given cscommprofilesetId.
     * 
     * @param cscommProfilesetId
     * @param maxLogs
     */
    @Override
    public void deleteCallHistoryByLimit(long cscommprofilesetId, int maxLogs) {
        final String fcn_name = "deleteCallHistoryByLimit";
        boolean isFiner = (log.isFinerEnabled());

        if (isFiner)
            log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", maxLogs=" + maxLogs);

        KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);

        // A failure is only logged; the caller is not told whether trimming happened.
        try {
            callHistoryDM.deleteCallHistoryByLimit(keyInfo, maxLogs);
        }
        catch (DMException exc) {
            log.error(fcn_name + ": DMException thrown by callHistoryDM.deleteCallHistoryByLimit() for keyInfo = "
                    + keyInfo + ", maxLogs = " + maxLogs, exc);
        }

        if (isFiner)
            log.finer(fcn_name + ": leave");
    }

    /**
     * Gets a list of call history for a given cscommprofilesetId.
     * 
     * @param cscommProfilesetId
     * @param maxLogs
     * @return
     */
    @Override
    public List<CallLog> getCallHistory(long cscommprofilesetId, Integer maxLogs) {
        final String fcn_name = "getCallHistory";
        boolean isFiner = (log.isFinerEnabled());

        if (isFiner)
            log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", maxLogs=" + maxLogs);

        KeyInfo keyInfo = getKeyInfo(cscommprofilesetId);

        // Stays null when the delegate throws, so null is returned on failure.
        List<CallLog> callLogs = null;

        try {
            callLogs = callHistoryDM.getCallHistory(keyInfo, maxLogs);
        }
        catch (DMException exc) {
            log.error(fcn_name + ": DMException thrown by callHistoryDM.getCallHistory() for keyInfo = "
                    + keyInfo + ", maxLogs = " + maxLogs, exc);
        }

        if (isFiner)
            log.finer(fcn_name + ": leave, having found " + (callLogs == null ? 0 : callLogs.size()) + " Call Logs.");

        return callLogs;
    }

    @Override
    public void init() {
        log.info("Started initializing SMCallHistoryDM");
        Status status = Status.OKAY;

        // Every sub-DAO is checked even after one fails, so each failure gets logged. Any failure
        // leaves the status at FAIL.
        for (dmTypes dm : dmTypes.values()) {
            DataMgr dataMgr = dm.get();
            if (!dataMgr.okay()) {
                status = Status.FAIL;
                log.error("Failed to init: " + dm);
            }
        }
        setStatus(status);

        log.info("Finished initializing SMCallHistoryDM");
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        // Replication events are only logged at FINE; nothing is changed here.
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        long id = tableEvent.getKey();
        boolean isFine = (log.isFineEnabled());

        if (isFine) {
            log.fine(logTag(operation, tableName, id));
        }

        if (isFine) {
            log.fine(logTag(operation, tableName, id)
                    + "No changes performed currently in this updateDAO method.");
        }
    }

    /**
     * Combine information from some DAO's to generate a KeyInfo object for a given setId.
     * 
     * @param cscommprofilesetId
     * @return
     */
    KeyInfo getKeyInfo(long cscommprofilesetId) {
        // Builds the key from ids alone, without loading AsmInstance rows. The user lookup runs
        // first. A missing user id, community id or instance id list returns null.
        final String fcn_name = "getKeyInfo";

    	Long csuserId = ((UserSetDAO) dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
    	if (csuserId == null) {
    		log.warn(fcn_name + ": cannot get the csuserId for set id " + cscommprofilesetId);
            return null;
    	}
    	
        // Get the user community id from the set community table for a given cscommprofilesetId
        Long userCommId = ((SetCommunityDAO) dmTypes.SET_COMMUNITY_DAO.get()).getUserCommunityId(cscommprofilesetId);
        if (userCommId == null) {
            log.warn(fcn_name + ": cannot get userCommId for set id " + cscommprofilesetId);
            return null;
        }
        
        // Get the asm instance ids from the user community table for a given usercomm id.
        List<Long> asmInstIds =
                ((UserCommunityDAO) dmTypes.USER_COMMUNITY_DAO.get()).getUserCommAsmInstanceIds(userCommId);
        // If this passes, ids [7, 9, 12] give the key ASM instance id 7 and count 3. The key also
        // takes the community id, a fixed 0L, the user id and the set id.
        if (asmInstIds == null) {
            log.warn(fcn_name + ": cannot get asmInstIds for comm id " + userCommId + ", set id "
                    + cscommprofilesetId);
            return null;
        }
        
        // Use the first asmInstId from the list for the asmInstId in KeyInfo, along with the number of ids.
        return new KeyInfo(asmInstIds.get(0), userCommId, 0L, csuserId, cscommprofilesetId, asmInstIds.size());
    }

    /**
     * Required method of DataAccessObject interface.
     */
    @Override
    public List<String> getDependentTables() {
        ArrayList<String> list = new ArrayList<String>();
        // csuser is really what we care about
        list.add("csuser");
        return list;
    }

    /**
     * Required method of DataAccessObject interface.
     */
    @Override
    protected Object getMainCollection() {
        // no main collection is used for Call History
        return null;
    }

	@Override
	public void deleteAllCallHistory(long cscommprofilesetId) throws DMException {
	}

	
	@Override
	public void moveCallHistory(long oldCommProfileSetId,
			long newCommProfileSetId) throws DMException {
	}
}
