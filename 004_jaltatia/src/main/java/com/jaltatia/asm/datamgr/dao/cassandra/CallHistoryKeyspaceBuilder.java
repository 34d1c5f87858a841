/*
 * Creates the call history column families by running each statement of a schema file through the
 * session. insertKeyspaceIntoCommand first fills in this builder's keyspace.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.UStoreCommonConstants;

import java.util.List;

/**
 * Creates the calllog and calllogids column families from CallHistory.cql3 (read once, shared).
 */
public class CallHistoryKeyspaceBuilder extends UserStoreKeyspaceBuilder {

    /**
     * Parsed once per JVM and shared by every instance, and the class lock guards the first load.
     */
    private static List<String> callHistoryCommands = null;
    private final Logger log = AsmLogger.getLogger(CallHistoryKeyspaceBuilder.class);

    public CallHistoryKeyspaceBuilder(UserStoreKeyspace keyspace) {
        super(keyspace);
    }

    @Override
    public boolean createColumnFamilies(SessionDAO dao) throws DMException {
        synchronized (CallHistoryKeyspaceBuilder.class) {
            // If readSchema throws, the field stays null and the next call reads the file again.
            if (callHistoryCommands == null) {
                callHistoryCommands = CQLFileHandler.getInstance().readSchema(UStoreCommonConstants.CALL_HISTORY_CF_SCHEMA);
                log.info("CallHistoryKeyspaceBuilder: Read " + UStoreCommonConstants.CALL_HISTORY_CF_SCHEMA + " CF schema file.");
            }
        }
        for (String command : insertKeyspaceIntoCommand(callHistoryCommands)) {
            dao.executeQuery(command);
        }
        return true;
    }
}
