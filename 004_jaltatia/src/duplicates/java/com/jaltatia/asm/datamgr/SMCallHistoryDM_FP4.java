/*
 * Exposes call-history operations keyed by a comm-profile set id. Each operation except
 * deleteAllCallHistory first resolves the owning user id through the UserSetDAO supplied by the
 * shared DMFactory, then hands both ids to a CallHistoryDM_FP4 delegate. DMExceptions from the
 * delegate are logged and swallowed, so callers never see them; getCallHistory reports both an
 * unknown set and a failure as null. init checks every sub data manager listed in dmTypes.
 * updateDAO reacts to replicated "csuser" events by clearing a deleted user's history.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.UserSetDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SMCallHistoryDM_FP4 extends DataAccessObject implements SMCallHistoryAPI_FP4{
	
	/**
	 * Delegate that does the storage work; each instance of this class owns its own.
	 */
	CallHistoryDM_FP4 callHistoryDM_FP4 = new CallHistoryDM_FP4();
	
	private final Logger log = AsmLogger.getLogger(SMCallHistoryDM_FP4.class);
	

	/**
	 * Shared by all instances and filled on the first getFactory call.
	 */
	private static DMFactory factory = null;
	
	/**
	 * Asks DMFactory.getInstance only while the cached field is still null; later calls return the
	 * cached factory.
	 */
	public static DMFactory getFactory() {
		if (factory == null){
			factory = DMFactory.getInstance();
		}
		return factory;
	}
	
	/**
	 * Maps each constant to the DataMgr class it stands for; init walks every value to check that
	 * manager's health.
	 */
	public enum dmTypes implements BLDMEnumType{
		USER_SET_DAO(UserSetDAO.class);
		;
		private Class <? extends DataMgr> subDM;
		dmTypes(Class <? extends DataMgr> dm){
			this.subDM = dm;
		}
		

		/**
		 * Looks the manager up through the factory on each call rather than caching it in the
		 * constant.
		 */
		@Override
		public DataMgr get(){
			return getFactory().getDataMgr(subDM);
		}
	}
	
	/**
	 * Stores the logs for the set's user and passes maxLogs through to the delegate. If no user id
	 * is found, it only warns and stores nothing. A DMException is logged with every argument and
	 * not rethrown, so the caller cannot tell a failed write from a successful one.
	 */
	@Override 
	public void addCallHistory(long cscommprofilesetId, Integer maxLogs,
			List<CallLog> callLogs)
	{
		final String fcn_name = "addCallHistory";
		
		// The cast relies on the factory returning an instance of the UserSetDAO class it was
		// asked for.
		Long csuserId = ((UserSetDAO)dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
		
		// Returning early is needed because the delegate calls take both the user id and the set
		// id.
		if (csuserId == null)
		{
			log.warn(fcn_name + ": cannot get csuserId for set id "
					+ cscommprofilesetId);
			return;
		}

		try
		{
			callHistoryDM_FP4.addCallHistory(csuserId, cscommprofilesetId, maxLogs, callLogs);
		}
		catch (DMException exc)
		{
			log.error(fcn_name
					+ ": DMException thrown by callHistoryDM.addCallHistory() for "
					+ "csuserId=" + csuserId + ", cscommprofilesetId=" + cscommprofilesetId
					+ ", maxLogs=" + maxLogs + ", callLogs=" + callLogs, exc);
		}

	}
	
	/**
	 * Same lookup-then-delegate pattern as addCallHistory, passing the given UUID list through
	 * unchanged.
	 */
	@Override public void deleteCallHistoryById(long cscommprofilesetId, List<UUID> callLogUuids)
	{
		final String fcn_name = "deleteCallHistoryById";
		
		Long csuserId = ((UserSetDAO)dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
		
		if (csuserId == null)
		{
			log.warn(fcn_name + ": cannot get csuserId for set id "
					+ cscommprofilesetId);
			return;
		}

		try
		{
			callHistoryDM_FP4.deleteCallHistoryById(csuserId, cscommprofilesetId, callLogUuids);
		}
		catch (DMException exc)
		{
			log.error(fcn_name
					+ ": DMException thrown by callHistoryDM.deleteCallHistoryById() for "
					+ "csuserId=" + csuserId + ", cscommprofilesetId=" + cscommprofilesetId
					+ ", callLogUuids=" + callLogUuids, exc);
		}
	}
	
	
	
	
	/**
	 * maxLogs is passed to the delegate as is; an unknown set id or a DMException ends the call
	 * with only a log entry.
	 */
	@Override 
	public void deleteCallHistoryByLimit(long cscommprofilesetId, int maxLogs)
	{
		final String fcn_name = "deleteCallHistoryByLimit";
		
		Long csuserId = ((UserSetDAO)dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId); 
		
		if (csuserId == null)
		{
			log.warn(fcn_name + ": cannot get csuserId for set id "
					+ cscommprofilesetId);
			return;
		}

		try
		{
			callHistoryDM_FP4.deleteCallHistoryByLimit(csuserId, cscommprofilesetId, maxLogs);
		}
		catch (DMException exc)
		{
			log.error(fcn_name
					+ ": DMException thrown by callHistoryDM.deleteCallHistoryById() for "
					+ "csuserId=" + csuserId + ", cscommprofilesetId=" + cscommprofilesetId
					+ ", maxLogs=" + maxLogs, exc);
		}
	}
	
	/**
	 * Takes a user id directly, with no set lookup; updateDAO calls it with the key of a
	 * replicated delete event.
	 */
	@Override public void deleteAllCallHistory(long csuserId)
	{
		final String fcn_name = "deleteAllCallHistory";
			
		try
		{
			callHistoryDM_FP4.deleteAllCallHistory(csuserId);
		}
		catch (DMException exc)
		{
			log.error(fcn_name
					+ ": DMException thrown by callHistoryDM.deleteCallHistoryById() for "
					+ "csuserId=" + csuserId, exc);
		}
	}

	
	/**
	 * Returns the delegate's list on success. Both a missing user id and a DMException give null,
	 * so callers must handle null and cannot tell the two cases apart.
	 */
	@Override public List<CallLog> getCallHistory(long cscommprofilesetId, Integer maxLogs)
	{
		
		final String fcn_name = "getCallHistory";
		
		Long csuserId = ((UserSetDAO) dmTypes.USER_SET_DAO.get()).getUserId(cscommprofilesetId);
		
		if (csuserId == null)
		{
			log.warn(fcn_name + ": cannot get csuserId for set id "
					+ cscommprofilesetId);
			return null;
		}

		try
		{
			return callHistoryDM_FP4.getCallHistory(csuserId, cscommprofilesetId, maxLogs);
		}
		catch (DMException exc)
		{
			log.error(fcn_name
					+ ": DMException thrown by callHistoryDM.getCallHistoryById() for "
					+ "csuserId=" + csuserId + ", cscommprofilesetId=" + cscommprofilesetId
					+ ", maxLogs=" + maxLogs, exc);
		}
		
		return null;
	}
	

	@Override
	protected Object getMainCollection() {
		return null;
	}

	/**
	 * Status starts as OKAY and turns FAIL if any sub manager reports not okay. The loop keeps
	 * going after a failure, so every failing manager is logged. Calling dm.get() here also
	 * fetches each manager from the factory.
	 */
	@Override
	public void init() {
		log.info("Started initializing SMCallHistoryDM");
		DataMgr.Status status = DataMgr.Status.OKAY;
		for (dmTypes dm: dmTypes.values()){
			DataMgr dataMgr = dm.get();
			if (!(dataMgr.okay())) {
				status = DataMgr.Status.FAIL;
				log.error("Failed to init: " + dm);
			}
		}
		setStatus(status);
		log.info("Finished initializing SMCallHistoryDM");
	}

	/**
	 * Only DELETE events act, and the event key is taken as the user id. For example, a DELETE on
	 * csuser with key 42 removes all call history for user 42. Other operations are only logged at
	 * fine level.
	 */
	@Override
	public void updateDAO(DAOTableEvent event) {
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		long id = event.getKey();
		
		// Read once, so the log strings are built only when fine logging is on.
		boolean isFine = log.isFineEnabled();
		
		if (isFine)
			log.fine(logTag(operation, tableName, id));
		
		if (operation == DAOReplicationEvent.OperationType.DELETE){
			if (isFine)
				log.fine("user deleted so delete call log history for id " + id);
			deleteAllCallHistory(id);
		}
		if (isFine)
			log.fine(logTag(operation, tableName, id) + "update successful");
	}

	/**
	 * Builds a new list on each call; "csuser" is the table whose replication events reach
	 * updateDAO.
	 */
	@Override
	public List<String> getDependentTables() {
		List<String> list = new ArrayList<String>();
		list.add("csuser");
		return list;
	}
}
