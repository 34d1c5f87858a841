package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.CallLog;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * CallLog key will be a user id and a comm profile set id.
 */
public interface CallHistoryAPI_FP4 {
    /**
     * History is keyed by a user id and comm profile set id pair.
     */
    public void addCallHistory(long csuserId, long cscommprofilesetId, Integer maxLogs, List<CallLog> callLogList) throws DMException;
    public List<CallLog> getCallHistory(long csuserId, long cscommprofilesetId, Integer maxLogs) throws DMException;
    public Map<Long,List<CallLog>> getCallHistory(long csuserId) throws DMException;
    public void deleteCallHistoryById(long csuserId, long cscommprofilesetId, List<UUID> callLogIds) throws DMException;
    public void deleteCallHistoryByLimit(long csuserId, long cscommprofilesetId, int limit) throws DMException;
    /**
     * Takes only the user id, so it is not limited to one comm profile set.
     */
    public void deleteAllCallHistory(long csuserId) throws DMException;
}
