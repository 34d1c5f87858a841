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
     * Keyed by KeyInfo and taking an email id where CallHistoryAPI takes an organization id. There
     * is no delete-all or move here.
     */
    public void addCallHistory(KeyInfo keyInfo, Integer emailId, List<CallLog> callLogList) throws DMException;
    public List<CallLog> getCallHistory(KeyInfo keyInfo, Integer emailId) throws DMException;
    public void deleteCallHistoryById(KeyInfo keyInfo, List<UUID> callLogIds) throws DMException;
    public void deleteCallHistoryByLimit(KeyInfo keyInfo, int limit) throws DMException;
}
