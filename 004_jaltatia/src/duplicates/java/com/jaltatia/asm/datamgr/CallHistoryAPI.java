/*
 * Declares call-history operations on CallLog records, each keyed by a CallHistoryKey: add and
 * read records, delete them by id, by limit or all at once, move them from one key to another, and
 * collect set ids for a keyspace; every method reports failure as DMException.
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

/**
 * CallHistory interface keyed by CallHistoryKey.
 */
public interface CallHistoryAPI {
    /**
     * organizationId is taken by add and get only, while the delete and move operations take
     * nothing beyond keys, ids or a limit.
     */
    public void addCallHistory(CallHistoryKey key, Integer organizationId, List<CallLog> callLogList) throws DMException;
    public List<CallLog> getCallHistory(CallHistoryKey key, Integer organizationId) throws DMException;
    public void deleteCallHistoryById(CallHistoryKey key, List<UUID> callLogIds) throws DMException;
    public void deleteCallHistoryByLimit(CallHistoryKey key, int limit) throws DMException;
    public void deleteAllCallHistory(CallHistoryKey key) throws DMException;
    public void moveCallHistory(CallHistoryKey sourceKey, CallHistoryKey targetKey) throws DMException;
    /**
     * Takes no CallHistoryKey and returns nothing, so the caller-supplied setIds collection is its
     * only output parameter.
     */
    public void getSetIdsForKeyspace(UserStoreKeyspace keyspace, CassandraConnectionInfo ci, Collection<Long> setIds) throws DMException;
    public List<CallLog> removeDuplicateCallHistoryRecords(CallHistoryKey key, List<CallLog> addedCallLogRecords) throws DMException;
}
