package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

/**
 * Prepares statements against Cassandra system tables, not a user keyspace. Only three query types
 * are handled; any other type is logged and throws DMException.
 */
public class CassandraSystemPreparedStatements extends PreparedStatements<CassandraSystemPreparedStatementType> {

    private final Logger log = AsmLogger.getLogger(this.getClass()); 
    /**
     * The two column-family queries return the same three columns (keyspace, table name, id) from
     * different schema tables, so callers can read either result by position.
     */
    static final String GET_ALL_COLUMNFAMILIES_SYSTEM = "SELECT keyspace_name,columnfamily_name,cf_id FROM system.schema_columnfamilies;";
    static final String GET_ALL_COLUMNFAMILIES_SYSTEM_SCHEMA = "SELECT keyspace_name,table_name,id FROM system_schema.tables;";
    // Volatile so reads are lock-free.
    // This needs to be used in synchronized code where checking it & setting it is atomic, across multiple instructions.
    protected volatile String currentGetAllColumnFamiliesQuery = null;
    /**
     * Only read when choosing between the two column-family queries; column 0 is the version
     * string.
     */
    static final String RELEASE_VERSION_QUERY = "SELECT release_version FROM system.local;";
    static final String GET_LOCAL_NODE_DATA = "SELECT listen_address, data_center, host_id, rack, release_version, schema_version FROM system.local";
    static final String GET_ALL_REMOTE_NODE_DATA = "SELECT peer, data_center, host_id, rack, release_version, schema_version FROM system.peers";
     
    public CassandraSystemPreparedStatements(SessionDAO dao) {
        super(CassandraSystemPreparedStatementType.class, dao);
    }

    @Override
    protected PreparedStatement prepareStatement(CassandraSystemPreparedStatementType queryType, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException { 
        String fcn_name = "prepareStatement"; 
        String query = null;    
        switch (queryType) {
        case GET_ALL_COLUMNFAMILIES :
            query = determineGetAllColumnFamiliesQuery();
            break;
        case GET_LOCAL_CASSANDRA_NODE_DATA :
            query = GET_LOCAL_NODE_DATA;
            break;
        case GET_ALL_REMOTE_CASSANDRA_NODE_DATA:
            query = GET_ALL_REMOTE_NODE_DATA;
            break;
        default :
            String msg = (fcn_name + ": Unimplemented query, queryType=" + queryType);
            log.error(msg);
            throw new DMException(msg);   
        }
        return prepareQuery(query);
    }
   
    /**
     * The first call picks the query by whether the system_schema keyspace exists. Every later
     * call runs RELEASE_VERSION_QUERY again and picks by major version. If that fails, the later
     * call swaps to whichever query was not used last. The result is never null, because the first
     * branch always picks one and the toggle always has a non-null current value.
     */
    private String determineGetAllColumnFamiliesQuery() {
        String fcn_name = "determineGetAllColumnFamiliesQuery"; 
        boolean isFiner = log.isFinerEnabled(); 
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": " + "enter, currentGetAllColumnFamiliesQuery=" + currentGetAllColumnFamiliesQuery); 
        }
        String query = null; 
        
        // Need the synchronized to ensure atomic operations.
        synchronized(this) {
            if (currentGetAllColumnFamiliesQuery == null) {
                // The system_schema keyspace only exists on newer Cassandra versions.
                KeyspaceMetaData ksMD =  dao.getKeyspace("system_schema");
                query = (ksMD != null)? GET_ALL_COLUMNFAMILIES_SYSTEM_SCHEMA : GET_ALL_COLUMNFAMILIES_SYSTEM; 
                if (isFinest) {
                    log.finest(fcn_name + ": " + "ksMD for system_schema=" + ksMD + ", query=" + query); 
                }
            }
            else {
                try {
                    ResultSet rs = dao.executeQuery(RELEASE_VERSION_QUERY);
                    // An empty result leaves query null, which leads to the toggle below.
                    if (!rs.isExhausted()) {
                        Row row = rs.one(); 
                        String rlsVersion = row.getString(0);
                        if (isFinest) {
                            log.finest(fcn_name + ": " + "Read release_version from system.local, rlsVersion=" + rlsVersion); 
                        }
                        // Consider version before 3 to be "old" and anything 3 or greater to be "new".
                        // Then, if the major version could be parsed, and it is >= 3, then use the new query.
                        // We should log info without completely blowing up in the case where we can't figure out the version.
                        int idx = rlsVersion.indexOf('.'); 
                        // No dot, e.g. "4", also leaves query null and leads to the toggle.
                        if (idx != -1) {
                            // The version seems to be "major.minor.something"; so idx is used to effectively split this into 2 strings. 
                            String majorStr = rlsVersion.substring(0, idx); 
                            try {
                                int major = Integer.parseInt(majorStr); 
                                // "3.11.4" gives major 3 and system_schema.tables; "2.1.9" gives
                                // major 2 and system.schema_columnfamilies.
                                query = (major >= 3)? GET_ALL_COLUMNFAMILIES_SYSTEM_SCHEMA : GET_ALL_COLUMNFAMILIES_SYSTEM;
                                if (isFinest) {
                                    log.finest(fcn_name + ": " + "major=" + major + ", query=" + query); 
                                }
                            }
                            catch(NumberFormatException e) {
                                log.error(fcn_name + ": " + "Received " + e.getClass().getSimpleName() +  " converting '" + majorStr + 
                                   "' to an int, rlsVersion=" + rlsVersion, e);  
                            }
                        }
                    }
                }
                catch(DMException e) {
                    log.error(fcn_name + ": " + "Received " + e.getClass().getSimpleName() +  " executing " + RELEASE_VERSION_QUERY, e);  
                }
                // If we don't have a query from above code, then cycle to the other query.
                if (query == null) {
                    if (isFinest) {
                        log.finest(fcn_name + ": " + "query is still null, currentGetAllColumnFamiliesQuery=" + currentGetAllColumnFamiliesQuery); 
                    }
                    // current is non-null in this branch and is only ever set to one of these two
                    // constants, so one case always matches.
                    switch(currentGetAllColumnFamiliesQuery) {
                    case GET_ALL_COLUMNFAMILIES_SYSTEM_SCHEMA :
                        query = GET_ALL_COLUMNFAMILIES_SYSTEM;
                        break;
                    case GET_ALL_COLUMNFAMILIES_SYSTEM :
                        query = GET_ALL_COLUMNFAMILIES_SYSTEM_SCHEMA;
                        break;
                    }
                }
            } 
            
            // Commit the chosen query so later calls start from it.
            currentGetAllColumnFamiliesQuery = query; 
        }

        if (isFiner) {
            log.finer(fcn_name + ": " + "leave, query=" + query); 
        }
        return query; 
    }
    
}
