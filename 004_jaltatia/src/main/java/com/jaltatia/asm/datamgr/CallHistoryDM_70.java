/*
 * Stores, prunes and reads a user's call logs by unpacking a KeyInfo into the asm, comm, bsm, user
 * and set ids plus the SM count, and passing them to the CallHistoryDAO_70 fetched with
 * getInstance in each method. Adding applies an optional cap: it first reads the stored log ids,
 * then hands both the ids to delete and the new logs to one updateCallLogs call. Deleting by limit
 * reads the same ids and removes the leading surplus, while a limit of zero clears everything for
 * the key. Reads return whatever the DAO gives back.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.CallHistoryDAO_70;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.KeyInfo;

import java.util.List;
import java.util.UUID;

/** This class provides CRUD operations to the Cassandra repository for user call history. It internally divides the work and
 * makes the proper DAO calls. */
public class CallHistoryDM_70 implements CallHistoryAPI_70 {
   
   private final Logger log = AsmLogger.getLogger(CallHistoryDM_70.class);
   
   @Override
   public void addCallHistory(KeyInfo keyInfo, Integer maxLogs, List<CallLog> callLogs) throws DMException {
      
      final String fcn_name = "addCallHistory";
      final boolean isFiner = log.isFinerEnabled();
      final boolean isFinest = log.isFinestEnabled();
      // Only set and read when finest logging is on, to time each DAO call separately.
      long startTime = 0;
      if (isFiner) {
         log.finer("addCallHistory: enter with keyInfo=" + keyInfo
               + ", maxLog=" + maxLogs + ", callLogs.size()=" + callLogs.size());
      }
      if(null == keyInfo) {
         log.warn("addCallHistory: keyInfo was null ");
         return;
      }
      // Stays null when maxLogs is null, when nothing is stored, or when the cap is not exceeded,
      // and in those cases it is passed to updateCallLogs as null.
      List<UUID> deleteUuids = null;
      int numToDelete = 0;
      CallHistoryDAO_70 dao = CallHistoryDAO_70.getInstance();
      // The maxLogs caps the number of log entries, so prune extra from the repository.
      // This is done before adding logs.
      if(null != maxLogs) {
         // A cap of zero or below is rejected with an unchecked exception before anything is read
         // or written.
         if(maxLogs <= 0) {
            throw new IllegalArgumentException("maxLogs is <= 0: " + maxLogs);
         }
         if (isFinest) {
            startTime = System.currentTimeMillis();
         }
         List<UUID> allUuids = dao.getCallLogIds(
               keyInfo.getAsmId(), keyInfo.getCommId(), keyInfo.getBsmId(), keyInfo.getSetId(), keyInfo.getNumSMs());
         if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest("addCallHistory: dao.getCallLogIds took "
                  + (endTime - startTime) + "ms, allUuids.size=" + allUuids.size());
         }
         if(allUuids.size() > 0) {
            // Surplus after the add: with 8 stored, 5 new and a cap of 10 this is 3, so the first
            // 3 ids in the order the DAO returned them are dropped. With 2 stored, 15 new and a
            // cap of 10 it is 7, but the min below limits it to the 2 stored ids, because this
            // method never trims the new logs.
            numToDelete = allUuids.size() + callLogs.size() - maxLogs;
            if(numToDelete > 0) {
               deleteUuids = allUuids.subList(0, Math.min(numToDelete, allUuids.size())); // end is exclusive
            }
         }
         else if (isFinest) {
            log.finest("addCallHistory: The Cassandra DB is empty so no existing call logs will be deleted from it for: " + keyInfo);
         }
      }
      if (isFinest) {
         startTime = System.currentTimeMillis();
         log.finest("addCallHistory: We will now update the call logs for: " + keyInfo);
      }
      // The deletions and the new logs go to the DAO in one call; the user id is needed here but
      // not when the ids are read.
      dao.updateCallLogs(keyInfo.getAsmId(), keyInfo.getCommId(), keyInfo.getBsmId(), keyInfo.getUserId(),
            keyInfo.getSetId(), deleteUuids, callLogs, keyInfo.getNumSMs());
      if (isFinest) {
         long endTime = System.currentTimeMillis();
         log.finest("addCallHistory: dao.updateCallLogs took " + (endTime - startTime) + "ms, deleteUuids.size="
               + (deleteUuids != null ? deleteUuids.size() : -1));
      }
      if (isFiner) {
         log.finer("addCallHistory: leave");
      }
   }
   
   @Override
   public void deleteCallHistoryById(KeyInfo keyInfo, List<UUID> callLogUuids) throws DMException
   {
      CallHistoryDAO_70 dao = CallHistoryDAO_70.getInstance();
      dao.deleteCallLogs(keyInfo.getAsmId(), keyInfo.getCommId(), keyInfo.getBsmId(), keyInfo.getUserId(),
            keyInfo.getSetId(), callLogUuids, keyInfo.getNumSMs());
   }
   
   @Override
   public void deleteCallHistoryByLimit(KeyInfo keyInfo, int maxLogs) throws DMException {
      
      final String fcn_name = "deleteCallHistoryByLimit";
      final boolean isFiner = log.isFinerEnabled();
      if (isFiner) {
         log.finer("deleteCallHistoryByLimit: enter with keyInfo=" + keyInfo + ", maxLogs=" + maxLogs);
      }
      if(null == keyInfo) {
         log.warn("deleteCallHistoryByLimit: keyInfo was null ");
         return;
      }
      CallHistoryDAO_70 dao = CallHistoryDAO_70.getInstance();
      
      // Limit 0 means remove all
      if(maxLogs == 0) {
         // The clear-all call takes no user id, unlike deleteCallLogs below.
         dao.deleteAllCallLogs(keyInfo.getAsmId(), keyInfo.getCommId(), keyInfo.getBsmId(), keyInfo.getSetId(), keyInfo.getNumSMs());
      }
      else {
         List<UUID> deleteUuids = null;
         List<UUID> allUuids = dao.getCallLogIds(keyInfo.getAsmId(), keyInfo.getCommId(),
               keyInfo.getBsmId(), keyInfo.getSetId(), keyInfo.getNumSMs());
         // With 12 stored and a limit of 10 this is 2, so the first 2 ids are deleted; at or under
         // the limit no DAO delete is issued.
         int numToDelete = allUuids.size() - maxLogs;
         if(numToDelete > 0) {
            deleteUuids = allUuids.subList(0, numToDelete); // end is exclusive
            dao.deleteCallLogs(keyInfo.getAsmId(), keyInfo.getCommId(), keyInfo.getBsmId(), keyInfo.getUserId(),
                  keyInfo.getSetId(), deleteUuids, keyInfo.getNumSMs());
         }
      }
      if (isFiner) {
         log.finer("deleteCallHistoryByLimit: leave");
      }
   }
   
   @Override
   public List<CallLog> getCallHistory(KeyInfo keyInfo, Integer maxLogs) throws DMException {
      
      final String fcn_name = "getCallHistory";
      final boolean isFiner = log.isFinerEnabled();
      if (isFiner) {
         log.finer("getCallHistory: enter with keyInfo =" + keyInfo + ", maxLogs=" + maxLogs);
      }
      if(null == keyInfo) {
         log.warn("getCallHistory: keyInfo was null ");
         return null;
      }
      CallHistoryDAO_70 dao = CallHistoryDAO_70.getInstance();      
      // maxLogs is passed through unchanged, null included, and the DAO's list is returned without
      // filtering or sorting.
      List<CallLog> allCallLogs = dao.getCallHistory(keyInfo.getAsmId(), keyInfo.getCommId(),
            keyInfo.getBsmId(), keyInfo.getSetId(), maxLogs, keyInfo.getNumSMs());
      if (isFiner) {
         log.finer("getCallHistory: leave, callLogs.size()=" + allCallLogs.size());
      }
      return allCallLogs;
   }
   
   /**
    * Static and tied to no instance; it hands the host, port and credentials straight to
    * CallHistoryDAO_70.setConnInfo.
    */
   public static void setConnInfo(String host, int port, String dbUsername, String dbPassword) {
	   CallHistoryDAO_70.setConnInfo(host, port, dbUsername, dbPassword);
   }
}
