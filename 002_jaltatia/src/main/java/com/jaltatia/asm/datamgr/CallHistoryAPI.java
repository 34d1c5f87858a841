/*
 * Declares the data-manager contract for call logs grouped by a CallHistoryKey: adding, updating,
 * reading, deleting and moving them, plus maintenance on a Cassandra user-store keyspace and
 * per-user migration checks. Every operation reports failure through the checked DMException, so
 * callers must handle it.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.ustore.CallHistoryKey;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface CallHistoryAPI {
  
  /**
   * The row limit is a boxed Integer, so callers can pass null; how null is treated is left to the
   * implementation.
   */
  public List<CallLog> updateCallHistory (CallHistoryKey key, Integer rowLimit, List<CallLog> callLogs) throws DMException;
  
  public List<CallLog> addCallHistory (CallHistoryKey key, List<CallLog> callLogs) throws DMException;

  public List<CallLog> getCallHistory (CallHistoryKey key, Integer lastXNoOfCallLogs)
      throws DMException;

  public void deleteCallHistoryById (CallHistoryKey key, List<UUID> callLogKeysToBeDeleted) throws DMException;

  public void deleteCallHistoryByLimit (CallHistoryKey key, int limit) throws DMException;

  public void deleteAllCallHistory(CallHistoryKey key) throws DMException;

  /**
   * Overloads the single-argument delete with a flag; which of the two a caller picks depends on
   * that flag.
   */
  public void deleteAllCallHistory (CallHistoryKey key, boolean isSlmCall)  throws DMException;
  
  public void moveCallHistory (CallHistoryKey srcKey, CallHistoryKey destKey) throws DMException;
  
  /**
   * Returns nothing, so the caller-supplied collection is the only parameter that can carry ids
   * back.
   */
  public void getSetIdsForKeyspace (UserStoreKeyspace keyspace, CassandraConnectionInfo connectionInfo, Collection<Long>setIdsInKeyspace) throws DMException;
  
  public void removeDuplicateCallHistoryRecords(CallHistoryKey key, List<CallLog> callLogs) throws DMException;

  public boolean checkAndSetTimeToLive(UserStoreKeyspace keyspace, long callLogTimeDefault) throws DMException;

  public boolean calllogsMigratedToGlobalDC(long userId) throws DMException;

  public void setMigrationCallLog(long userId) throws DMException;
  
  /**
   * Overloads the two-argument read with a boolean flag.
   */
  public List<CallLog> getCallHistory (CallHistoryKey key, Integer lastXNoOfCallLogs, boolean isIcon)
      throws DMException;
  
}
