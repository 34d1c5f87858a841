/*
 * Holds the CQL text for the nb_dyn_asmcommprofile table in the global_user_dc keyspace and maps
 * each DynAsmCommProfilePreparedStatementType constant to one query string. The strings are built
 * once as constants from a shared table name, SELECT prefixes and WHERE fragments, so a change to
 * a fragment reaches every statement that uses it. prepareStatement overrides the base-class
 * method: it picks the text for the given type and passes it, with the keyspace builder, to the
 * inherited prepareQuery.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

public class DynAsmCommProfilePreparedStatements extends PreparedStatements<DynAsmCommProfilePreparedStatementType> {
    
    public static final String KEYSPACE  = "global_user_dc";
    
    private static final String RESOLVED_ADDRESS_CF = KEYSPACE + ".nb_dyn_asmcommprofile";
    /**
     * The equality filter binds one commProfileId; the IN variant below binds a whole collection
     * of ids to its single marker.
     */
    private static final String PARTITION_KEY_KEY_EQ_FILTER = " WHERE commProfileId=?";
    private static final String PARTITION_KEY_KEY_IN_FILTER = " WHERE commProfileId IN ?";
    
    /**
     * writetime(userCommunityId) returns the write timestamp of that cell alongside its value, so
     * readers get both in one query.
     */
    private static final String SELECT_DYN_ASMCOMMPROFILE = "SELECT commProfileId , userCommunityId , writetime(userCommunityId) FROM " ;
    public static final String GET_DYN_ASMCOMMPROFILE = SELECT_DYN_ASMCOMMPROFILE 
            + RESOLVED_ADDRESS_CF + PARTITION_KEY_KEY_EQ_FILTER;
    public static final String GET_ALL_DYN_ASMCOMMPROFILE = SELECT_DYN_ASMCOMMPROFILE 
            + RESOLVED_ADDRESS_CF + PARTITION_KEY_KEY_IN_FILTER;
    public static final String SET_USERCOMMUNITY = 
            "UPDATE " + RESOLVED_ADDRESS_CF + " SET userCommunityId=?" + PARTITION_KEY_KEY_EQ_FILTER;
    /**
     * This is a lightweight transaction: the update applies only if the stored userCommunityId
     * equals the second bound value, and the bind order is new value, then commProfileId, then
     * expected value.
     */
    public static final String CONDITIONAL_SET_USERCOMMUNITY = 
            "UPDATE " + RESOLVED_ADDRESS_CF + " SET userCommunityId=?" + PARTITION_KEY_KEY_EQ_FILTER +
                        " IF userCommunityId=?";
    public static final String DELETE_DYN_ASMCOMMPROFILE = 
            "DELETE FROM " + RESOLVED_ADDRESS_CF + PARTITION_KEY_KEY_EQ_FILTER;
    public static final String DELETE_DYN_ASMCOMMPROFILES = 
            "DELETE FROM " + RESOLVED_ADDRESS_CF + PARTITION_KEY_KEY_IN_FILTER;
    public static final String SELECT_COMMPROFILEID = "SELECT commprofileId FROM " ;
    public static final String GET_ALL_LOCAL_COMMPROFILEID = SELECT_COMMPROFILEID 
            + RESOLVED_ADDRESS_CF + " LIMIT ?";
    /**
     * Token-range scans walk the table in partition-token order; every variant ends with LIMIT ?
     * so the caller binds the page size last, and the upper token bound is exclusive.
     */
    public static final String GET_COMMPROFILEID_RANGE_BOUNDED = SELECT_COMMPROFILEID 
            + RESOLVED_ADDRESS_CF + " WHERE token(commProfileId) < ? LIMIT ?";
    public static final String GET_COMMPROFILEID_RANGE_START_TOKEN = SELECT_COMMPROFILEID 
            + RESOLVED_ADDRESS_CF + " WHERE token(commProfileId) >= ? LIMIT ?";
    /**
     * token(?) takes a key rather than a token, and with >= the row for that key is included, so a
     * page started from the last id of the previous page returns that id again first.
     */
    public static final String GET_COMMPROFILEID_RANGE_START_KEY = SELECT_COMMPROFILEID 
            + RESOLVED_ADDRESS_CF + " WHERE token(commProfileId) >= token(?) "
                    + "LIMIT ?";
    public static final String GET_COMMPROFILEID_RANGE_START_TOKEN_BOUNDED = SELECT_COMMPROFILEID 
            + RESOLVED_ADDRESS_CF + " WHERE token(commProfileId) >= ? AND " 
                + "token(commProfileId) < ? LIMIT ?";
    public static final String GET_COMMPROFILEID_RANGE_START_KEY_BOUNDED = SELECT_COMMPROFILEID 
            + RESOLVED_ADDRESS_CF + " WHERE token(commProfileId) >= token(?)"
                    + " AND token(commProfileId) < ? LIMIT ?";
    public static final String GET_COMMPROFILEID_RANGE_FULL = SELECT_COMMPROFILEID 
            + RESOLVED_ADDRESS_CF + " LIMIT ?";
    
    /**
     * TRUNCATE removes every row of the table in one statement.
     */
    public static final String TRUNCATE_DYN_ASMCOMMPROFILE = 
            "TRUNCATE " + RESOLVED_ADDRESS_CF;

    
    public DynAsmCommProfilePreparedStatements(SessionDAO dao) {
	super(DynAsmCommProfilePreparedStatementType.class, dao);
    }

    @Override
    protected PreparedStatement prepareStatement(DynAsmCommProfilePreparedStatementType queryType,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
	String query = null;
	// Each case copies the constant of the same name, so a new enum constant needs both a query
	// string above and a matching case here.
	switch (queryType) {
	case GET_DYN_ASMCOMMPROFILE:
	    query = GET_DYN_ASMCOMMPROFILE;
	    break;
	case GET_ALL_DYN_ASMCOMMPROFILE:
	    query = GET_ALL_DYN_ASMCOMMPROFILE;
	    break;
	case GET_COMMPROFILEID_RANGE_BOUNDED:
	    query = GET_COMMPROFILEID_RANGE_BOUNDED;
	    break;
	case GET_COMMPROFILEID_RANGE_START_TOKEN:
	    query = GET_COMMPROFILEID_RANGE_START_TOKEN;
	    break;
	case GET_COMMPROFILEID_RANGE_START_KEY:
	    query = GET_COMMPROFILEID_RANGE_START_KEY;
	    break;
	case GET_COMMPROFILEID_RANGE_START_TOKEN_BOUNDED:
	    query = GET_COMMPROFILEID_RANGE_START_TOKEN_BOUNDED;
	    break;
	case GET_COMMPROFILEID_RANGE_START_KEY_BOUNDED:
	    query = GET_COMMPROFILEID_RANGE_START_KEY_BOUNDED;
	    break;
	case GET_COMMPROFILEID_RANGE_FULL:
	    query = GET_COMMPROFILEID_RANGE_FULL;
	    break;
        case SET_USERCOMMUNITY:
            query = SET_USERCOMMUNITY;
            break;
        case CONDITIONAL_SET_USERCOMMUNITY:
            query = CONDITIONAL_SET_USERCOMMUNITY;
            break;
        case DELETE_DYN_ASMCOMMPROFILE:
            query = DELETE_DYN_ASMCOMMPROFILE;
            break;
        case DELETE_DYN_ASMCOMMPROFILES:
            query = DELETE_DYN_ASMCOMMPROFILES;
            break;
        case TRUNCATE_DYN_ASMCOMMPROFILE:
            query = TRUNCATE_DYN_ASMCOMMPROFILE;
            break;
        default:
            break;
	}

	return prepareQuery(query.toString(), keyspaceBuilder);
    }
}
