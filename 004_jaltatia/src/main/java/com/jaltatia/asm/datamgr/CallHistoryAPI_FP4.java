package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.CallLog;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * CallLog key will be a pair of user ids.
 */
public interface CallHistoryAPI_FP4 {
    /**
     * History is keyed by a sender and receiver user id pair.
     */
    public void addCallHistory(long senderUserId, long receiverUserId, Integer emailId, List<CallLog> callLogList) throws DMException;
    public List<CallLog> getCallHistory(long senderUserId, long receiverUserId, Integer emailId) throws DMException;
    public Map<Long,List<CallLog>> getCallHistory(long senderUserId) throws DMException;
    public void deleteCallHistoryById(long senderUserId, long receiverUserId, List<UUID> callLogIds) throws DMException;
    public void deleteCallHistoryByLimit(long senderUserId, long receiverUserId, int limit) throws DMException;
    /**
     * Takes only the sender id, so it is not limited to one receiver.
     */
    public void deleteAllCallHistory(long senderUserId) throws DMException;
}
