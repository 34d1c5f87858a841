/*
 * Maps each SMInfoPreparedStatementType to a fixed CQL statement on global.sminfo (columns
 * asmInstId, name, value) and prepares it with the inherited prepareQuery. A type that has no case
 * is logged and rejected with a DMException.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.PreparedStatement;

public class SMInfoPreparedStatements extends PreparedStatements<SMInfoPreparedStatementType> {

    private final Logger log = AsmLogger.getLogger(SMInfoPreparedStatements.class);

    public static final String KEYSPACE = "global";
    public static final String CF_NAME = KEYSPACE + ".sminfo";

    // columns in sminfo CF
    static final String FIELD_NAMES = "asmInstId, name, value";

    /**
     * Three markers, bound as asmInstId, name, value in FIELD_NAMES order.
     */
    static final String SET_SMINFO_QUERY = "INSERT INTO " + CF_NAME + "(" + FIELD_NAMES + ")" + " VALUES (?, ?, ?)";
    static final String GET_ALL_SMINFO_QUERY = "SELECT " + FIELD_NAMES + " FROM " + CF_NAME;
    static final String GET_SMINFO_QUERY = "SELECT " + FIELD_NAMES + " FROM " + CF_NAME + " WHERE asmInstId=?";
    /**
     * Removes the rows that match the single asmInstId marker.
     */
    static final String DEL_SMINFO_QUERY = "DELETE FROM " + CF_NAME + " WHERE asmInstId=?";

    public SMInfoPreparedStatements(SessionDAO dao) {
        super(SMInfoPreparedStatementType.class, dao);
    }

    @Override
    protected PreparedStatement prepareStatement(SMInfoPreparedStatementType queryType, UserStoreKeyspaceBuilder keyspaceBuilder)
        throws DMException {
        String fcn_name = "prepareStatement";
        String query = null;

        switch (queryType) {
            case SET_SMINFO: {
                query = SET_SMINFO_QUERY;
                break;
            }
            case GET_SMINFO: {
                query = GET_SMINFO_QUERY;
                break;
            }
            case GET_ALL_SMINFO: {
                query = GET_ALL_SMINFO_QUERY;
                break;
            }

            case DELETE_SMINFO: {
                query = DEL_SMINFO_QUERY;
                break;
            }
            // Throwing here means prepareQuery is never reached while query is still null.
            default: {
                String msg = fcn_name + ": Unimplemented query, queryType=" + queryType;
                log.error(msg);
                throw new DMException(msg);
            }
        }

        // The keyspace builder is not passed, because CF_NAME already names the keyspace in each
        // query.
        return prepareQuery(query);
    }
}
