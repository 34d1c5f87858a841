/*
 * Offers the same call-history operations as SMCallHistoryAPI minus the move, and declares no
 * checked exceptions, so implementations must deal with store failures themselves.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.datamgr.objectapi.CallLog;

import java.util.List;
import java.util.UUID;

public interface SMCallHistoryAPI_FP4 {

    void addCallHistory(long cscommprofilesetId, Integer maxLogs, List<CallLog> callLogs);
    
    List<CallLog> getCallHistory(long cscommprofilesetId, Integer maxLogs);
    
    void deleteCallHistoryById(long cscommprofilesetId, List<UUID> callLogUuids);
    
    void deleteCallHistoryByLimit(long cscommprofilesetId, int maxLogs);

    void deleteAllCallHistory(long cscommprofilesetId);
}
