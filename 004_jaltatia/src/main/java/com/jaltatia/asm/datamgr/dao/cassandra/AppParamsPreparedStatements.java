/*
 * Turns each AppParamsPreparedStatementType into CQL text on the global_dc.appparams table and
 * prepares that text through the inherited prepareQuery.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

/**
 * Prepares the queries on the app params table in the fixed global_dc keyspace.
 */
public class AppParamsPreparedStatements extends PreparedStatements<AppParamsPreparedStatementType> {
    /**
     * The table name is fully qualified, so these queries do not use the keyspace builder passed
     * to prepareStatement.
     */
    private static final String APP_PARAMS_CF = "global_dc.appparams";

    public AppParamsPreparedStatements(SessionDAO dao) {
        super(AppParamsPreparedStatementType.class, dao);
    }

    @Override
    protected PreparedStatement prepareStatement(AppParamsPreparedStatementType queryType,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        String query;
        // GET_ENTRY and GET_NETWORK_TOPOLOGY_KS each take one bind value, the app name, for
        // name=?, and GET_APP_NAMES takes none.
        switch (queryType) {
            case GET_ENTRY:
                query = "SELECT name,ks_cfs,backup_ks,networktopology_ks FROM " + APP_PARAMS_CF + " WHERE name=?";
                break;
            case GET_APP_NAMES:
                query = "SELECT name FROM " + APP_PARAMS_CF;
                break;
            case GET_NETWORK_TOPOLOGY_KS:
                query = "SELECT networktopology_ks FROM " + APP_PARAMS_CF + " WHERE name=?";
                break;
            // Reached only by an enum constant that has no case here, and it fails with
            // DMException instead of preparing nothing.
            default:
                throw new DMException("prepareStatement: Unimplemented query, queryType=" + queryType);
        }
        return prepareQuery(query);
    }
}
