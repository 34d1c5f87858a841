package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.ustore.KeyInfo;

import java.util.List;
import java.util.UUID;

/**
 * CallHistory interface keyed by KeyInfo.
 */
public interface CallHistoryAPI_70 {
    /**
     * Keyed by KeyInfo and taking a log limit, maxLogs. There is no delete-all or move here.
     */
    public void addCallHistory(KeyInfo keyInfo, Integer maxLogs, List<CallLog> callLogList) throws DMException;
    public List<CallLog> getCallHistory(KeyInfo keyInfo, Integer maxLogs) throws DMException;
    public void deleteCallHistoryById(KeyInfo keyInfo, List<UUID> callLogIds) throws DMException;
    public void deleteCallHistoryByLimit(KeyInfo keyInfo, int limit) throws DMException;
}
