package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.CallHistoryDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CallHistoryKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** This class provides CRUD operations to the Cassandra repository for user call history. It internally divides the work and
 * makes the proper DAO calls. */
public class CallHistoryDM implements CallHistoryAPI {
   
   private final Logger log = AsmLogger.getLogger(CallHistoryDM.class);
   
   // The DAOs in this factory hold a connection to Cassandra and this DM
   // acts as a proxy for these DAOs.
   private CassandraDAOFactory<CallHistoryDAO> callHistoryDAOFactory = new CassandraDAOFactory<CallHistoryDAO>();
   
   // Connection info handed to the DAO factory; null when the default constructor is used.
   private CassandraConnectionInfo cConnInfo = null;
   
   // Constructs an instance of interface to access call history in User Store
   public CallHistoryDM(CassandraConnectionInfo cConnInfo) {
      this.cConnInfo = cConnInfo;
   }
   
   public CallHistoryDM() { }
   
   /**
    * Orders call logs by ascending timestamp. A null timestamp throws NullPointerException.
    */
   class SortByTimestampComparator implements Comparator<CallLog> {

      @Override
      public int compare(CallLog callLog1, CallLog callLog2) {
         
         Long clTimestamp1 = callLog1.getTimestamp();
         Long clTimestamp2 = callLog2.getTimestamp();
         
         // equals is needed because == on two Long objects compares references, not values.
         if (clTimestamp1.equals(clTimestamp2)) {
            return 0;
         } else if(clTimestamp1 < clTimestamp2) {
            return -1;
         } else {
            return 1;
         }
      }
   }
   
   /**
    * The comparator holds no state, so one instance is shared by every sort.
    */
   protected final SortByTimestampComparator sorter = new SortByTimestampComparator();
   
   /**
    * Prunes and inserts in a single updateCallLogs call. A null key only logs a warning. A null
    * maxLogs skips pruning, so deleteUuids stays null and nothing is deleted.
    */
   @Override
   public void addCallHistory(CallHistoryKey key, Integer maxLogs, List<CallLog> callLogs) throws DMException {
      
      final String fcn_name = "addCallHistory";
      final boolean isFiner = log.isFinerEnabled();
      final boolean isFinest = log.isFinestEnabled();
      long startTime = 0;
      if (isFiner) {
         log.finer("addCallHistory: enter with key=" + key
               + ", maxLog=" + maxLogs + ", callLogs.size()=" + callLogs.size());
      }
      if(null == key) {
         log.warn("addCallHistory: key was null ");
         return;
      }
      List<UUID> deleteUuids = null;
      int numToDelete = 0;
      CallHistoryDAO dao = getCallHistoryDAO();
      // The maxLogs caps the number of log entries, so prune extra from the repository.
      // This is done before adding logs.
      if(null != maxLogs) {
         if(maxLogs <= 0) {
            throw new IllegalArgumentException("maxLogs is <= 0: " + maxLogs);
         }
         if (isFinest) {
            startTime = System.currentTimeMillis();
         }
         List<UUID> allUuids = dao.getCallLogIds(key);
         if (isFinest) {
            long endTime = System.currentTimeMillis();
            log.finest("addCallHistory: dao.getCallLogIds took "
                  + (endTime - startTime) + "ms, allUuids.size=" + allUuids.size());
         }
         if(allUuids.size() > 0) {
            // Example: 98 stored, 5 new and maxLogs 100 gives 3, so the first 3 ids returned by
            // getCallLogIds are deleted.
            numToDelete = Math.min(allUuids.size(), allUuids.size() + callLogs.size() - maxLogs);
            if(numToDelete > 0) {
               // subList is a view backed by allUuids and is handed straight to the DAO.
               deleteUuids = allUuids.subList(0, numToDelete); // end is exclusive
            }
         }
         else if (isFinest) {
            log.finest("addCallHistory: The Cassandra DB is empty so no existing call logs will be deleted from it for: " + key);
         }
      }
      if (isFinest) {
         startTime = System.currentTimeMillis();
         log.finest("addCallHistory: We will now update the call logs for: " + key);
      }
      dao.updateCallLogs(key, deleteUuids, callLogs);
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
   public void deleteCallHistoryById(CallHistoryKey key, List<UUID> callLogUuids) throws DMException
   {
      CallHistoryDAO dao = getCallHistoryDAO();
      dao.deleteCallLogs(key, callLogUuids);
   }
   
   /**
    * Zero deletes everything. A positive limit deletes the first size minus maxLogs ids. Nothing
    * is deleted when the count is at or under the limit.
    */
   @Override
   public void deleteCallHistoryByLimit(CallHistoryKey key, int maxLogs) throws DMException {
      
      final String fcn_name = "deleteCallHistoryByLimit";
      final boolean isFiner = log.isFinerEnabled();
      if (isFiner) {
         log.finer("deleteCallHistoryByLimit: enter with key=" + key + ", maxLogs=" + maxLogs);
      }
      if(null == key) {
         log.warn("deleteCallHistoryByLimit: key was null ");
         return;
      }
      CallHistoryDAO dao = getCallHistoryDAO();
      
      // Limit 0 means remove all
      if(maxLogs == 0) {
         dao.deleteAllCallLogs(key);
      }
      else {
         List<UUID> deleteUuids = null;
         List<UUID> allUuids = dao.getCallLogIds(key);
         // Example: 120 stored with limit 100 deletes the first 20 ids.
         int numToDelete = allUuids.size() - maxLogs;
         if(numToDelete > 0) {
            deleteUuids = allUuids.subList(0, numToDelete); // end is exclusive
            dao.deleteCallLogs(key, deleteUuids);
         }
      }
      if (isFiner) {
         log.finer("deleteCallHistoryByLimit: leave");
      }
   }
   
   /**
    * Reading also writes, because duplicates found in the result are deleted from the store before
    * the list is returned. A null key returns null, not an empty list.
    */
   @Override
   public List<CallLog> getCallHistory(CallHistoryKey key, Integer maxLogs) throws DMException {
      
      final String fcn_name = "getCallHistory";
      final boolean isFiner = log.isFinerEnabled();
      final boolean isFinest = log.isFinestEnabled();
      
      if (isFiner) {
         log.finer("getCallHistory: enter with key =" + key + ", maxLogs=" + maxLogs);
      }
      if(null == key) {
         log.warn("getCallHistory: key was null ");
         return null;
      }
      CallHistoryDAO dao = getCallHistoryDAO();      
      
      List<CallLog> allCallLogs = dao.getCallHistory(key, maxLogs);
      if (isFinest) {
         log.finest("getCallHistory: DB returned callLogs.size()=" + allCallLogs.size());
      }
      List<CallLog>trimmedCallLogs = removeDuplicateCallHistoryRecords(key, allCallLogs);
      if (isFiner) {
         log.finer("getCallHistory: leave, trimmed callLogs.size()=" + trimmedCallLogs.size());
      }
      return trimmedCallLogs;
   }
   
   @Override
   public void moveCallHistory(final CallHistoryKey oldKey, final CallHistoryKey newKey) throws DMException {
      
      final String fcn_name = "moveCallHistory";

      
      // Without this check the add below would be followed by deleting every log under that same
      // key. A null oldKey throws NullPointerException here.
      if (oldKey.equals(newKey)) {
         return;
      }
      
      // Reading the old key also deletes its stored duplicates. 100 goes to the DAO as maxLogs.
      // addCallHistory then prunes the new key's existing logs so that they and the moved ones fit
      // within 100.
      final List<CallLog> callLogList = getCallHistory(oldKey, 100);
      
      // The add runs before the delete, so if adding throws, the old key's logs stay in place.
      if (callLogList == null || callLogList.isEmpty()) {
         log.finest("moveCallHistory: Tried to move the user's Call Logs, but no call logs were found for oldCallHistoryKeyInfo: " + oldKey);
      } else {
         // Add the old key's call logs to the new key.
         addCallHistory(newKey, 100, callLogList);
         
         // Delete the call logs of the old key.
         deleteAllCallHistory(oldKey);
      }      
      
   }
   
   @Override
   public void deleteAllCallHistory(CallHistoryKey key) throws DMException
   {
      // We can simply delete by limit 0.
      deleteCallHistoryByLimit(key,0);
   }
   
   /**
    * A DAO is fetched from the factory on every call. A null result becomes a DMException, so
    * callers never receive a null DAO.
    */
   protected CallHistoryDAO getCallHistoryDAO() throws DMException {
      
      final String fcn_name = "getCallHistoryDAO";
      CallHistoryDAO dao = callHistoryDAOFactory.getDAOInstance(cConnInfo, CallHistoryDAO.class);
      if (null == dao) {
         String msg = "getCallHistoryDAO: getDAOInstance failed, cConnInfo=" + cConnInfo;
         log.error(msg);
         throw new DMException(msg);
      }
      return dao;
   }
   
   @Override
   public void getSetIdsForKeyspace(UserStoreKeyspace keyspace, CassandraConnectionInfo cConnInfo, Collection<Long>ids) throws DMException {
      
      CallHistoryDAO dao = getCallHistoryDAO();      
      dao.getSetIdsForKeyspace(keyspace, cConnInfo, ids);
   }
   
   /** This method is used to remove any duplicate call logs that may have been stored in Cassandra.
    * It will only remove the call log record if it's timestamp is within 5 seconds of another record and all of it's fields are equivalent to the other entry.
    * @param key
    * @param callLogsFromDb - The call logs from the Cassandra DB.
    * @return returns the call logs from the Cassandra DB after duplicate entries have been removed.
    * @throws DMException 
    */
   @Override
   public List<CallLog> removeDuplicateCallHistoryRecords(final CallHistoryKey key, List<CallLog> callLogsFromDb) throws DMException {
      
      final String fcn_name = "removeDuplicateCallHistoryRecords";
      final boolean isFiner = log.isFinerEnabled();
      final boolean isFinest = log.isFinestEnabled();
      List<UUID>uuidsToDelete = null;
      
      if (isFiner) {
         log.finer(fcn_name + ": Enter with Call History Key: " + key + " and callLogsfromDB size: " + callLogsFromDb.size());
      }
      // Sort the callLogsFromDB
      Collections.sort(callLogsFromDb, sorter);
      // The list is sorted and shrunk in place, so the caller's list must be modifiable and is
      // changed. Because the order is ascending, once a later entry is more than 5000 past the
      // current one, every entry after it is too, and the inner loop stops.
      for (int i = 0; i < callLogsFromDb.size() - 1; i++) {
         CallLog currentCallLog = callLogsFromDb.get(i);
         if (isFinest) {
            log.finest(fcn_name + ": callLog from the DB #" + i + ": " + currentCallLog);
         }
         // j advances only on a non-match, because removing index j shifts the next entry into j.
         for (int j = i + 1; j < callLogsFromDb.size(); ) {
            CallLog compareCallLog = callLogsFromDb.get(j);
            if (isFinest) {
               log.finest(fcn_name + ": callLog from the DB #" + j + ": " + compareCallLog + " to compare with the previous call log to see if it's a duplicate or not.");
            }
            // Example: with the current entry at 10000, an entry at 15000 is still compared
            // because the bound is inclusive, while 15001 ends the scan.
            long timePeriod = 5000;
            // Timestamps of the call log records must be within 5 seconds of each other.
            if(compareCallLog.getTimestamp() - currentCallLog.getTimestamp() <= timePeriod) {
               if (currentCallLog.isDuplicateCallLogByFieldEquality(compareCallLog)) {
                  if(isFinest) {
                     log.finest(fcn_name + ": Found callLog to remove because it's a duplicate.");
                  }
                  if(null == uuidsToDelete) {
                     uuidsToDelete = new ArrayList<UUID>();
                  }
                  // If one of the records has a dialogId set and the other one doesn't, we'll keep the one that has the dialogId set.
                  if(currentCallLog.getDialogId() == null && compareCallLog.getDialogId() != null) {
                     uuidsToDelete.add(currentCallLog.getUUID());
                     callLogsFromDb.remove(i);
                     currentCallLog = compareCallLog;
                  }
                  else if(currentCallLog.getDialogId() != null && compareCallLog.getDialogId() == null) {
                     uuidsToDelete.add(compareCallLog.getUUID());
                     callLogsFromDb.remove(j);
                  }
                  else {
                     // When both or neither have a dialogId, the later entry at j is dropped and
                     // the earlier one is kept.
                     uuidsToDelete.add(compareCallLog.getUUID());
                     callLogsFromDb.remove(j);
                  }      
               }
               else {
                  j++;
                  if(isFinest) {
                     log.finest(fcn_name + ": The two call logs we just compared don't match, so the callLogsfromDB size remains the same. ");
                  }
               }
            }
            else {
               if(isFinest) {
                  log.finest(fcn_name + ": The timestamps of the call Logs are more than 5 seconds apart, move onto the next one.");
               }
               break;
            }
         }
      }
      if (isFinest) {
         log.finest(fcn_name + ": Final callLogsfromDB size: " +callLogsFromDb.size());
      }
      // Deletion from the store happens once, after the scan, and only when duplicates were found.
      if(null != uuidsToDelete && !uuidsToDelete.isEmpty()) {
         if (isFinest) {
            log.finest(fcn_name + ": uuidsToDelete size: " + uuidsToDelete.size());
         }
         deleteCallHistoryById(key, uuidsToDelete);
      }
      
      if (isFiner) {
         log.finer("removeDuplicateCallHistoryRecords: Leaving");
      }      
      // This is the same list object that was passed in, now sorted and without the removed
      // entries.
      return callLogsFromDb;
      
   }
}
