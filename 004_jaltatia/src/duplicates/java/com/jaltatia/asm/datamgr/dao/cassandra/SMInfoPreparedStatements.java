/*
 * Maps each of the four SMInfoPreparedStatementType values to fixed CQL on the sminfo table in the
 * literal global keyspace. Because the keyspace is written into the text, no placeholder needs
 * replacing. The one-argument prepareQuery is therefore used, and it prepares the query with no
 * keyspace builder. Rows are keyed by asmInstId and hold name/value pairs.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.PreparedStatement;

public class SMInfoPreparedStatements extends PreparedStatements<SMInfoPreparedStatementType> {
	
    private final Logger log = AsmLogger.getLogger(SMInfoPreparedStatements.class);

    public static final String KEYSPACE = "global";
	
	/**
	 * The keyspace is built into the name, so the same statements serve every caller.
	 */
	static final String CF_NAME=KEYSPACE+".sminfo";
	static final String FIELD_NAMES="asmInstId, name, value";
	
	/**
	 * Binds asmInstId, name and value in that order.
	 */
	static final String SET_SMINFO_QUERY=
			"INSERT INTO "+CF_NAME+"("+FIELD_NAMES+") VALUES (?, ?, ?)";
	
	static final String GET_ALL_SMINFO_QUERY=
			"SELECT "+FIELD_NAMES+" FROM "+CF_NAME;
	
	static final String GET_SMINFO_QUERY=
			GET_ALL_SMINFO_QUERY+" WHERE asmInstId=?";
			
	static final String DEL_SMINFO_QUERY=
			"DELETE FROM "+CF_NAME+" WHERE asmInstId=?";

	public SMInfoPreparedStatements(SessionDAO dao) {
		super(SMInfoPreparedStatementType.class, dao);
	}

	/**
	 * Any type outside the four cases is logged and raises DMException, so query is never null
	 * when it is prepared.
	 */
	@Override
	protected PreparedStatement prepareStatement(SMInfoPreparedStatementType queryType,UserStoreKeyspaceBuilder keyspaceBuilder) 
					throws DMException {
        final String fcn_name = "prepareStatement";
	    String query = null;
		
		switch (queryType) {
	    	case SET_SMINFO: 
	    		query=SET_SMINFO_QUERY;
	    		break;

	    	case GET_SMINFO:
	    		query=GET_SMINFO_QUERY;
	    		break;
		    	
	    	case GET_ALL_SMINFO: 
		    	query=GET_ALL_SMINFO_QUERY;
	    		break;
	    		
	    	case DELETE_SMINFO: 
		    	query=DEL_SMINFO_QUERY;
	    		break;
	    		
	    	default:
	    		String msg = "prepareStatement: Unimplemented query, queryType="+queryType;
	    		log.error(msg);
	    		throw new DMException(msg);
	    }
		
		return prepareQuery(query);
	}

    
}
