/*
 * Query kinds for the sminfo table; SMInfoPreparedStatements maps each to its CQL.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum SMInfoPreparedStatementType {
	
    SET_SMINFO,
    GET_SMINFO,
    GET_ALL_SMINFO,
    DELETE_SMINFO
    
}
