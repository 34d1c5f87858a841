/*
 * Maps call-log operations keyed by comm profile set id onto CallHistoryDM_FP4, which also needs
 * the owning user id. Each set-id method first resolves that user id through UserSetDAO, reached
 * via dmTypes and the static factory. When no user is found it logs a warning and returns, with
 * null for reads. A DMException from the store is logged and swallowed, so callers never see it. A
 * null read result therefore means either no user or a store failure. deleteAllCallHistory takes a
 * user id directly and does no lookup.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.UserSetDAO;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;
import java.util.UUID;

/**
 * SMCallHistoryDM_FP4 adds, retrieves and deletes the call logs of an endpoint
 * in the Session Manager UserStore.
 */
public class SMCallHistoryDM_FP4 extends DynamicDataMgr implements SMCallHistoryAPI_FP4 {
	/**
	 * Every store call goes through this single helper instance.
	 */
	CallHistoryDM_FP4 callHistoryDM_FP4 = new CallHistoryDM_FP4();
	
	private final Logger log = AsmLogger.getLogger(SMCallHistoryDM_FP4.class);
	
    /**
     * The field is private and assigned only here, so this class always uses
     * DMFactory.getInstance().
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
     * The only DAO this class depends on, and the only one init checks.
     */
    public enum dmTypes implements BLDMEnumType {
    	USER_SET_DAO(UserSetDAO.class);
        private Class<? extends DataMgr> subDM;
        
        private dmTypes(Class<? extends DataMgr> dm) {
            this.subDM = dm;
        }
        
        @Override
        public DataMgr get() {
            return getFactory().getDataMgr(subDM);
        }
    }
    
	@Override
	public void addCallHistory(long cscommprofilesetId, Integer maxLogs, List<CallLog> callLogs) {
		String fcn_name = "addCallHistory";
		// The user id is looked up again on every call; nothing is cached.
		Long csuserId = ((UserSetDAO)dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
		if (csuserId == null) {
			log.warn(fcn_name + ": cannot get csuserId for set id " + cscommprofilesetId);
			
			return;
		}

		try {
			// maxLogs is passed through unchanged and may be null, since it is boxed.
			callHistoryDM_FP4.addCallHistory(csuserId, cscommprofilesetId, maxLogs, callLogs);
		}
		catch (DMException exc) {
			log.error(fcn_name + ": DMException thrown by callHistoryDM.addCallHistory() for csuserId=" + csuserId
					  + ", cscommprofilesetId=" + cscommprofilesetId + ", maxLogs=" + maxLogs 
					  + ", callLogs=" + callLogs, exc);
		}
	}

	@Override
	public void deleteCallHistoryById(long cscommprofilesetId, List<UUID> callLogUuids) {
		String fcn_name = "deleteCallHistoryById";
		Long csuserId = ((UserSetDAO)dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
		if (csuserId == null) {
			log.warn(fcn_name + ": cannot get csuserId for set id " + cscommprofilesetId);
			
			return;
		}

		try {
			callHistoryDM_FP4.deleteCallHistoryById(csuserId, cscommprofilesetId, callLogUuids);
		}
		catch (DMException exc) {
			log.error(fcn_name + ": DMException thrown by callHistoryDM.deleteCallHistoryById() for csuserId=" + csuserId 
					  + ", cscommprofilesetId=" + cscommprofilesetId + ", callLogUuids=" + callLogUuids , exc);
		}

	}

	@Override
	public void deleteCallHistoryByLimit(long cscommprofilesetId, int maxLogs) {
		String fcn_name = "deleteCallHistoryByLimit";
		Long csuserId = ((UserSetDAO)dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
		if (csuserId == null) {
			log.warn(fcn_name + ": cannot get csuserId for set id " + cscommprofilesetId);
			
			return;
		}

		try {
			callHistoryDM_FP4.deleteCallHistoryByLimit(csuserId, cscommprofilesetId, maxLogs);
		}
		catch (DMException exc) {
			log.error(fcn_name + ": DMException thrown by callHistoryDM.deleteCallHistoryById() for csuserId=" + csuserId 
					+ ", cscommprofilesetId=" + cscommprofilesetId + ", maxLogs=" + maxLogs, exc);
		}
	}
	@Override
	public void	deleteAllCallHistory(long csuserId) {
		String fcn_name = "deleteAllCallHistory";

		try {
			callHistoryDM_FP4.deleteAllCallHistory(csuserId);
		}
		catch (DMException exc) {
			log.error(fcn_name + ": DMException thrown by callHistoryDM.deleteCallHistoryById() for csuserId=" + csuserId, exc);
		}
	}
	@Override
	public List<CallLog> getCallHistory(long cscommprofilesetId, Integer maxLogs) {
		String fcn_name = "getCallHistory";
		Long csuserId = ((UserSetDAO)dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
		if (csuserId == null) {
			log.warn(fcn_name + ": cannot get csuserId for set id " + cscommprofilesetId);
			
			// Null here means that no user owns the set.
			return null;
		}

		try {
			return (callHistoryDM_FP4.getCallHistory(csuserId, cscommprofilesetId, maxLogs));
		}
		catch (DMException exc) {
			log.error(fcn_name + ": DMException thrown by callHistoryDM.getCallHistoryById() for csuserId=" + csuserId 
					+ ", cscommprofilesetId=" + cscommprofilesetId + ", maxLogs=" + maxLogs, exc);

			// Null here means that the store read failed; callers cannot tell this apart from a
			// missing user.
			return (null);
		}
	}
    @Override
    public void init() {
    	log.info("Started initializing SMCallHistoryDM");
		Status status = Status.OKAY;
		// With one DAO, the status is FAIL exactly when UserSetDAO is not okay.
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

}
