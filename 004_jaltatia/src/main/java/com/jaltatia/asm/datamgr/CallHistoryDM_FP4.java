/*
 * Stores, prunes and reads call logs for a user id and a comm profile set id through
 * CallHistoryDAO_FP4, fetching the DAO with getInstance(cassandraPort) at the start of each
 * method, so they all use the port chosen at construction. Adding applies an optional cap: it
 * reads the stored ids first, then sends the ids to drop together with the new logs in one
 * updateCallLogs call. Deleting by limit trims the leading surplus of stored ids, and a limit of
 * zero clears the pair. Reads hand back the DAO results unchanged, either one list or a map keyed
 * by Long.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.CallHistoryDAO_FP4;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** This class provides CRUD operations to the Cassandra repository for user call history. It internally divides the work and
 * makes the proper DAO calls. */
public class CallHistoryDM_FP4 implements CallHistoryAPI_FP4 {
   
   private final Logger log = AsmLogger.getLogger(CallHistoryDM_FP4.class);
   /**
    * Null unless the int constructor is used. Every method passes it to getInstance, so a null port
    * uses the default instance.
    */
   Integer cassandraPort = null;
   
   public static void setConnInfo(String host, int port, String dbUsername, String dbPassword) {
      CallHistoryDAO_FP4.setConnInfo(host, port, dbUsername, dbPassword);
   }
   
   
   public CallHistoryDM_FP4() {
   }
   
   public CallHistoryDM_FP4(int cassandraPort) {
      this.cassandraPort = cassandraPort;
   }
   
   @Override
   public void addCallHistory(long csuserId, long cscommprofilesetId, Integer maxLogs, List<CallLog> callLogs) throws DMException {
      
      final String fcn_name = "addCallHistory";
      long startTime = 0;
      final boolean isFiner = log.isFinerEnabled();
      final boolean isFinest = log.isFinestEnabled();
      if (isFiner) {
         log.finer(fcn_name +": enter, csuserId=" + csuserId
               +", cscommprofilesetId=" + cscommprofilesetId
               +", maxLogs=" + maxLogs
               +", callLogs=" + callLogs);
         
      }
      // Remains null when maxLogs is null or when the cap is not exceeded.
      List<UUID> deleteUuids = null;
      int numToDelete = 0;
      CallHistoryDAO_FP4 dao = CallHistoryDAO_FP4.getInstance(cassandraPort);
      // The maxLogs caps the number of log entries, so prune extra from the repository.
      // This is done before adding logs.
      if(null != maxLogs) {
         // Zero or negative caps are rejected before the DAO is read or written.
         if(maxLogs <= 0) {
            throw new IllegalArgumentException("maxLogs is <= 0: "+maxLogs);
         }
         if (isFinest) {
            startTime = System.currentTimeMillis();
         }
         List<UUID> allUuids = dao.getCallLogIds(csuserId, cscommprofilesetId);
         if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest("addCallHistory: dao.getLogIds took "
                  +(endTime - startTime)+"ms, allUuids.size="
                  +allUuids.size());
         }
         // No empty-list guard is needed here: with 0 stored, 4 new and a cap of 3 this is 1, the
         // min below gives subList(0, 0), and an empty list rather than null is passed on.
         // callLogs must be non-null on this path because its size is read.
         numToDelete = allUuids.size() + callLogs.size() - maxLogs;
         if(numToDelete > 0) {
            deleteUuids = allUuids.subList(0, Math.min(numToDelete, allUuids.size())); // end is exclusive
         }
      }
      if (isFinest) {
         startTime = System.currentTimeMillis();
      }
      // Deletions and new logs are handed over in a single DAO call.
      dao.updateCallLogs(csuserId, cscommprofilesetId, deleteUuids, callLogs);
      if (isFinest) {
         long endTime = System.currentTimeMillis();
         log.finest("addCallHistory: dao.updateCallLogs took "
               +(endTime - startTime)+"ms, deleteUuids.size="
               + (deleteUuids != null ? deleteUuids.size() : -1));
      }
      if (isFiner) {
         log.finer("addCallHistory: leave");
      }
   }
   
   @Override
   public void deleteCallHistoryById(long csuserId, long cscommprofilesetId, List<UUID> callLogUuids) throws DMException {
      
      CallHistoryDAO_FP4 dao = CallHistoryDAO_FP4.getInstance(cassandraPort);
      dao.deleteCallLogs(csuserId, cscommprofilesetId, callLogUuids);
   }
   
   @Override
   public void deleteCallHistoryByLimit(long csuserId, long cscommprofilesetId, int maxLogs) throws DMException {
      
      CallHistoryDAO_FP4 dao = CallHistoryDAO_FP4.getInstance(cassandraPort);
      
      // Limit 0 means remove all
      if(maxLogs == 0) {
         dao.deleteAllCallLogs(csuserId, cscommprofilesetId);
      }
      else {
         List<UUID> deleteUuids = null;
         List<UUID> allUuids = dao.getCallLogIds(csuserId, cscommprofilesetId);
         // With 7 stored and a limit of 5 the first 2 ids are removed; no delete is issued when
         // the count is at or under the limit.
         int numToDelete = allUuids.size() - maxLogs;
         if(numToDelete > 0) {
            deleteUuids = allUuids.subList(0, numToDelete); // end is exclusive
            dao.deleteCallLogs(csuserId, cscommprofilesetId, deleteUuids);
         }
      }
   }
   
   @Override
   public void deleteAllCallHistory(long csuserId) throws DMException {
      
      CallHistoryDAO_FP4 dao = CallHistoryDAO_FP4.getInstance(cassandraPort);
      // Uses the single-argument DAO overload, which takes only the user id and no set id.
      dao.deleteAllCallLogs(csuserId);
   }
   
   @Override
   public List<CallLog> getCallHistory(long csuserId, long cscommprofilesetId, Integer maxLogs) throws DMException {
      
      CallHistoryDAO_FP4 dao = CallHistoryDAO_FP4.getInstance(cassandraPort);
      
      // maxLogs, null included, is passed straight to the DAO, and its list is returned as is.
      return dao.getCallHistory(csuserId, cscommprofilesetId, maxLogs);
   }
   
   @Override
   public Map<Long, List<CallLog>> getCallHistory(long csuserId) throws DMException {
      
      CallHistoryDAO_FP4 dao = CallHistoryDAO_FP4.getInstance(cassandraPort);
      Map<Long, List<CallLog>> callLogsPerCommProfSetId = dao.getCallHistory(csuserId);
      return callLogsPerCommProfSetId;
   }
}
