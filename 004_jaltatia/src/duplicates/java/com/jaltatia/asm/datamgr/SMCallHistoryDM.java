package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.SetCommunityDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CallHistoryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SMCallHistoryDM is the Communication Profile Set Manager for the callhist table. This is a multi-tenant DAO.
 */
public class SMCallHistoryDM extends DataAccessObject implements SMCallHistoryAPI {

    /**
     * Store operations go to this delegate; this class only resolves the set id into a
     * CallHistoryKey.
     */
    CallHistoryDM callHistoryDM = new CallHistoryDM();

    private final Logger log = AsmLogger.getLogger(SMCallHistoryDM.class);

    /** DMFactory instance for accessing other DAOs. */
    private static DMFactory factory;

    /**
     * Gets the DMFactory instance for accessing other DAOs. If the factory has not been set explicitly, the
     * instance of the DMFactory will be used.
     * 
     * @return DMFactory
     */
    public static DMFactory getFactory() {
        // Falls back to the DMFactory singleton when no factory has been set.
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
     * The sub-DAOs this manager depends on; init checks them in declaration order.
     */
    public enum dmTypes implements BLDMEnumType {
        // The order of declaration is the order of initialization
        ASM_INSTANCE_DAO(AsmInstanceDAO.class), USER_COMMUNITY_DAO(UserCommunityDAO.class), SET_COMMUNITY_DAO(
                SetCommunityDAO.class), ;

        private Class<? extends DataMgr> subDM;

        dmTypes(Class<? extends DataMgr> dm) {
            this.subDM = dm;
        }

        @Override
        public DataMgr get() {
            // Looked up on every call, so a factory set later takes effect at once.
            return SMCallHistoryDM.getFactory().getDataMgr(subDM);
        }
    }

    /**
     * Add call history logs to store.
     * 
     * @param cscommProfilesetId
     * @param maxLogs
     * @param callLogs
     * @throws DMException
     */
    @Override
    public void addCallHistory(long cscommprofilesetId, Integer maxLogs, List<CallLog> callLogs)
            throws DMException {
        final String fcn_name = "addCallHistory";
        boolean isFiner = (log.isFinerEnabled());

        if (isFiner)
            log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", maxLog=" + maxLogs
                    + ", callLogs.size()=" + callLogs.size());

        // getKey can return null here; it is handed to the delegate as is.
        CallHistoryKey key = getKey(cscommprofilesetId);

        callHistoryDM.addCallHistory(key, maxLogs, callLogs);

        if (isFiner)
            log.finer(fcn_name + ": leave");
    }

    /**
     * Delete call history by specific ids.
     * 
     * @param cscommProfilesetId
     * @param callLogUuids
     * @throws DMException
     */
    @Override
    public void deleteCallHistoryById(long cscommprofilesetId, List<UUID> callLogUuids) throws DMException {
        final String fcn_name = "deleteCallHistoryById";
        boolean isFiner = (log.isFinerEnabled());

        if (isFiner)
            log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", callLogUuids.size()="
                    + callLogUuids.size());

        CallHistoryKey key = getKey(cscommprofilesetId);

        // Without a key nothing is deleted; a warning is logged and the call returns normally.
        if (key == null) {
            log.warn(fcn_name + ": cannot get key for set id " + cscommprofilesetId);
            return;
        }

        callHistoryDM.deleteCallHistoryById(key, callLogUuids);

        if (isFiner)
            log.finer(fcn_name + ": leave");
    }

    /**
     * Delete call log to a maximum amount of logs for a given cscommprofilesetId.
     * 
     * @param cscommProfilesetId
     * @param maxLogs
     * @throws DMException
     */
    @Override
    public void deleteCallHistoryByLimit(long cscommprofilesetId, int maxLogs) throws DMException {
        final String fcn_name = "deleteCallHistoryByLimit";
        boolean isFiner = (log.isFinerEnabled());

        if (isFiner)
            log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", maxLogs=" + maxLogs);

        CallHistoryKey key = getKey(cscommprofilesetId);

        callHistoryDM.deleteCallHistoryByLimit(key, maxLogs);

        if (isFiner)
            log.finer(fcn_name + ": leave");
    }

    /**
     * Gets a list of call history for a given cscommprofilesetId.
     * 
     * @param cscommProfilesetId
     * @param maxLogs
     * @return
     * @throws DMException
     */
    @Override
    public List<CallLog> getCallHistory(long cscommprofilesetId, Integer maxLogs) throws DMException {
        final String fcn_name = "getCallHistory";
        boolean isFiner = (log.isFinerEnabled());

        if (isFiner)
            log.finer(fcn_name + ": enter, cscommProfilesetId=" + cscommprofilesetId + ", maxLogs=" + maxLogs);

        CallHistoryKey key = getKey(cscommprofilesetId);

        List<CallLog> callLogs = null;

        callLogs = callHistoryDM.getCallHistory(key, maxLogs);

        if (isFiner)
            log.finer(fcn_name + ": leave, having found " + callLogs.size() + " Call Logs.");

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
    }

    /**
     * Resolves the set id to a user community id, then to its ASM instance ids, then to each
     * AsmInstance. Any missing link returns null. An empty id list gives a keyspace with no
     * instances.
     */
    protected CallHistoryKey getKey(long cscommprofilesetId) {
        final String fcn_name = "getKey";

        // Get the user community id from the set community table for a given cscommprofilesetId
        Long userCommId =
                ((SetCommunityDAO) dmTypes.SET_COMMUNITY_DAO.get()).getUserCommunityId(cscommprofilesetId);
        if (userCommId == null) {
            log.warn(fcn_name + ": cannot get userCommId for set id " + cscommprofilesetId);
            return null;
        }

        // Get the asm instance ids from the user community table for a given usercomm id.
        List<Long> asmInstIds =
                ((UserCommunityDAO) dmTypes.USER_COMMUNITY_DAO.get()).getUserCommAsmInstanceIds(userCommId);
        if (asmInstIds == null) {
            log.warn(fcn_name + ": cannot get asmInstIds for comm id " + userCommId + ", set id "
                    + cscommprofilesetId);
            return null;
        }

        // Get the asm instances from the asm instance table for each of the asm instance id.
        List<AsmInstance> instances = new ArrayList<AsmInstance>();
        for (Long id : asmInstIds) {
            AsmInstance instance = ((AsmInstanceDAO) dmTypes.ASM_INSTANCE_DAO.get()).getAsmInstance(id);
            if (instance == null) {
                log.warn(fcn_name + ": cannot get AsmInstance for comm id " + userCommId + ", set id "
                        + cscommprofilesetId + ", asm instance id " + id);

                // One missing instance discards the whole key rather than building a partial
                // keyspace.
                return null;
            }
            instances.add(instance);
        }

        // The keyspace holds the instances in the order the community DAO returned their ids.
        UserStoreKeyspace keyspace = new UserStoreKeyspace(instances);

        return new CallHistoryKey(cscommprofilesetId, keyspace);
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
