/*
 * Builds the CQL text for each statement kind used against the loadbalancer.resolvedaddress table,
 * which stores a resolved address per load balancer id and key. The superclass is given the enum
 * class and the session DAO, and calls prepareStatement with a query type, which picks and
 * assembles the matching string and hands it to prepareQuery along with the keyspace builder. The
 * statements cover point reads, plain and conditional writes, deletes, and several paged scans
 * that step through the table by token.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

public class LoadBalancerPreparedStatements extends PreparedStatements<LoadBalancerPreparedStatementType>{
    public static final String KEYSPACE  = "loadbalancer";  
    public static final String TABLE = "loadbalancer.resolvedaddress";
 
    /**
     * The leading space matters because this is appended straight after GET_RESOLVED_ADDRESS,
     * which has no trailing space.
     */
    private static final String PARTITION_KEY_FILTER = " WHERE loadbalancer_id=? AND key=?";

    private static final String GET_RESOLVED_ADDRESS = "SELECT resolved_address FROM loadbalancer.resolvedaddress";
    private static final String UPDATE_RESOLVED_ADDRESS_QRY = "UPDATE loadbalancer.resolvedaddress SET resolved_address= ? WHERE loadbalancer_id=? AND key=?";
    /**
     * Appended after a space to the update, this makes a Cassandra lightweight transaction that
     * writes only if the stored value equals the bound one; bind order becomes new address,
     * loadbalancer_id, key, expected address.
     */
    private static final String EXPECTED_ADDRESS_CONDITION = "IF resolved_address=?";
    private static final String EXIST_CONDITION = "IF EXISTS";
    private static final String GET_RESOLVED_ADDRESS_ALL = "SELECT loadbalancer_id,key,resolved_address FROM loadbalancer.resolvedaddress LIMIT ?";
    private static final String RESOLVED_ADDRESS_BY_LOADBALANCERID = "Select loadbalancer_id,key,resolved_address FROM loadbalancer.resolvedaddress WHERE loadbalancer_id=? LIMIT ? ALLOW FILTERING";
    /**
     * token(loadbalancer_id,key) takes partition key columns, so restricting on loadbalancer_id
     * alone needs ALLOW FILTERING. Binding the id and key of the last row read, with a strict >,
     * resumes a page just after that row.
     */
    private static final String BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID = "SELECT loadbalancer_id,key,resolved_address FROM loadbalancer.resolvedaddress WHERE loadbalancer_id=? and token(loadbalancer_id,key) > token(?,?) LIMIT ? ALLOW FILTERING";
    /**
     * The single IN marker binds a collection of keys, so one statement deletes many keys under
     * one loadbalancer_id.
     */
    public static final String DELETE_RESOLVED_ADDRESSES = "DELETE FROM loadbalancer.resolvedaddress WHERE loadbalancer_id = ? AND key IN ?";
    private static final String GET_KEYS = "SELECT loadbalancer_id,key FROM loadbalancer.resolvedaddress WHERE resolved_address=? AND loadbalancer_id=? LIMIT ? ALLOW FILTERING";
    /**
     * Paged form of GET_KEYS: the two token arguments are the id and key of the last row already
     * returned.
     */
    private static final String GET_KEYS_START_TOKEN = "SELECT loadbalancer_id,key FROM loadbalancer.resolvedaddress WHERE resolved_address=? AND loadbalancer_id=? AND TOKEN(loadbalancer_id,key) > TOKEN(?,?) LIMIT ? ALLOW FILTERING";

    /**
     * Has no LIMIT, so the number of rows per page is left to the driver's fetch size rather than
     * a bound value.
     */
    private static final String GET_All_KEYS_BULK_READ = "SELECT loadbalancer_id,key FROM loadbalancer.resolvedaddress WHERE resolved_address=?";
    
    private static final String GET_ALL_BOUNDED = "SELECT loadbalancer_id,key,resolved_address FROM loadbalancer.resolvedaddress WHERE token(loadbalancer_id, key) < ? LIMIT ?";
    
    private static final String GET_ALL_START_TOKEN_UNBOUNDED = "SELECT loadbalancer_id, key, resolved_address FROM " + TABLE +
            " WHERE token(loadbalancer_id, key) >= ? LIMIT ?";
    
    private static final String GET_ALL_START_KEY_UNBOUNDED = "SELECT loadbalancer_id, key, resolved_address FROM " + TABLE
    		+ " WHERE token(loadbalancer_id, key) >= token(?, ?) LIMIT ?";

    /**
     * Both bounded forms scan the half-open token range [start, end), so adjacent ranges such as
     * [0, 100) and [100, 200) never return a row twice.
     */
    private static final String GET_ALL_START_TOKEN_BOUNDED = "SELECT loadbalancer_id, key, resolved_address FROM " + TABLE
    		+ " WHERE token(loadbalancer_id, key) >= ? AND token(loadbalancer_id, key) < ? LIMIT ?"; 
    
    /**
     * Starting from token(?, ?) with >= includes the row for that id and key itself, unlike the
     * strict > used in BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID.
     */
    private static final String GET_ALL_START_KEY_BOUNDED = "SELECT loadbalancer_id, key, resolved_address FROM " + TABLE
    		+ " WHERE token(loadbalancer_id, key) >= token(?, ?) AND token(loadbalancer_id, key) < ? LIMIT ?"; 
    
    public LoadBalancerPreparedStatements(SessionDAO dao) {
        super(LoadBalancerPreparedStatementType.class, dao);
    }
    
    @Override
    protected PreparedStatement prepareStatement(LoadBalancerPreparedStatementType queryType, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        StringBuilder query = new StringBuilder();
        switch (queryType) {

        case QUERY_RESOLVED_ADDRESS:
            query.append(GET_RESOLVED_ADDRESS);
            query.append(PARTITION_KEY_FILTER);
            break;

        case SET_RESOLVED_ADDRESS:
            query.append(UPDATE_RESOLVED_ADDRESS_QRY);
            break;

        case CONDITIONAL_SET_RESOLVED_ADDRESS:
            query.append(UPDATE_RESOLVED_ADDRESS_QRY);
            query.append(' ');
            query.append(EXPECTED_ADDRESS_CONDITION);
            break;
        case GET_All_RESOLVED_ADDRESS:
            query.append(GET_RESOLVED_ADDRESS_ALL);
            break;
            
        case DELETE_RESOLVED_ADDRESSES:
            query.append(DELETE_RESOLVED_ADDRESSES);
            break;
            
        case GET_KEYS:
            query.append(GET_KEYS);
            break;
        case GET_KEYS_START_TOKEN:
            query.append(GET_KEYS_START_TOKEN);
            break;    
        case RESOLVED_ADDRESS_BY_LOADBALANCERID:
            query.append(RESOLVED_ADDRESS_BY_LOADBALANCERID);
            break;
            
        case BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID:
            query.append(BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID);
            break;
        case GET_All_KEYS_BULK_READ:
            query.append(GET_All_KEYS_BULK_READ);
            break;

        case GET_ALL_BOUNDED:
            query.append(GET_ALL_BOUNDED);
            break;
        
        case GET_ALL_START_TOKEN_UNBOUNDED:
            query.append(GET_ALL_START_TOKEN_UNBOUNDED);
            break;
        case GET_ALL_START_KEY_UNBOUNDED:
            query.append(GET_ALL_START_KEY_UNBOUNDED);
            break;
        case GET_ALL_START_TOKEN_BOUNDED:
            query.append(GET_ALL_START_TOKEN_BOUNDED);
            break;
        case GET_ALL_START_KEY_BOUNDED:
            query.append(GET_ALL_START_KEY_BOUNDED);
            break;
        }
        // The keyspace builder is passed through untouched; all table names above already carry
        // the loadbalancer keyspace prefix.
        return prepareQuery(query.toString(), keyspaceBuilder);
    }
}
