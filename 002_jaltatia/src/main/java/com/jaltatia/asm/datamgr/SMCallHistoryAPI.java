package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.CallLog;

import java.util.List;
import java.util.UUID;

/**
 * All operations are keyed by a long commProfileSetId, which the method comments also call
 * tenantId. Failures are reported as the checked DMException. callPresenceLevel is a boxed
 * Integer, so implementations must handle null. deletionDepth and the ids are primitives and
 * cannot be null.
 */
public interface SMCallHistoryAPI {
	
	/**
	 * Add call history to specified commProfileSetId/tenantId
	 * @param commProfileSetId
	 * @param callLogs
	 * @throws DMException
	 */
	public void addCallHistory(long commProfileSetId, List<com.jaltatia.asm.datamgr.objectapi.CallLog> callLogs) throws DMException;
	
	/**
	 * Get all call history by commProfileSetId/tenantId
	 * @param commProfileSetId
	 * @param callPresenceLevel
	 * @throws DMException
	 */
	public List<com.jaltatia.asm.datamgr.objectapi.CallLog> getCallHistory(long commProfileSetId, Integer callPresenceLevel) throws DMException;
	
	/**
	 * Delete call history by commProfileSetId/tenantId and call log id
	 * @param commProfileSetId
	 * @param callLogIds
	 * @throws DMException
	 */
	public void deleteCallHistoryById(long commProfileSetId, List<UUID> callLogIds) throws DMException;
	
	/**
	 * Delete call history if the call history size is more than the specified LIMIT by commProfileSetId/tenantId
	 * Otherwise take no action. This is to purge call history periodically
	 * @param commProfileSetId
	 * @param deletionDepth
	 * @throws DMException
	 */
	public void deleteCallHistoryByLimit(long commProfileSetId, int deletionDepth) throws DMException ; 
	
	/**
	 * Delete all the call history for the specified commProfileSetId/tenantId
	 * @param commProfileSetId
	 * @throws DMException
	 */
	public void deleteAllCallHistory(long commProfileSetId) throws DMException;
	
	/**
	 * Move backup call history of old commProfileSetId or tenantId to new CommProfileSetId or tenantId
	 * @param oldCommProfileSetId
	 * @param newCommProfileSetId
	 * @throws DMException
	 */
	public void moveCallHistory(long oldCommProfileSetId, long newCommProfileSetId) throws DMException;
	
	/**
	 * Check and set the global time to live
	 * @param profileSetId
	 */
	public boolean checkAndSetGlobalTimeToLive (long profileSetId) throws DMException;

}
