/*
 * Declares call-history operations keyed by a communication profile set id: adding logs with an
 * optional cap, reading up to a cap, deleting by UUID, trimming to a limit, deleting all, and
 * moving history between set ids, each able to throw DMException.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.objectapi.CallLog;

import java.util.List;
import java.util.UUID;

public interface SMCallHistoryAPI {

    void addCallHistory(long cscommprofilesetId, Integer maxLogs, List<CallLog> callLogs)
        throws DMException;
    
    List<CallLog> getCallHistory(long cscommprofilesetId, Integer maxLogs)
        throws DMException;
    
    void deleteCallHistoryById(long cscommprofilesetId, List<UUID> callLogUuids)
        throws DMException;
    
    void deleteCallHistoryByLimit(long cscommprofilesetId, int maxLogs)
        throws DMException;

    void deleteAllCallHistory(long cscommprofilesetId)
        throws DMException;

    void moveCallHistory(long oldCommProfileSetId, long newCommProfileSetId)
        throws DMException;
}
