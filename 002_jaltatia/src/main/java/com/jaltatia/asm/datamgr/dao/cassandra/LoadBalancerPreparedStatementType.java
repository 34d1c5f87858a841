/*
 * Enumerates the kinds of prepared CQL statement for load-balancer resolved addresses, in the form
 * PreparedStatements subclasses switch on to pick query text; the constants carry no data
 * themselves.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum LoadBalancerPreparedStatementType {
    //------------------------------------------
	//RESOLVED ADDRESS
	//------------------------------------------
	QUERY_RESOLVED_ADDRESS,
	SET_RESOLVED_ADDRESS,
	CONDITIONAL_SET_RESOLVED_ADDRESS,
	GET_All_RESOLVED_ADDRESS,
	GET_KEYS,
	DELETE_RESOLVED_ADDRESSES,
	RESOLVED_ADDRESS_BY_LOADBALANCERID,
	GET_All_KEYS_BULK_READ,
	BULK_RESOLVED_ADDRESS_BY_LOADBALANCERID, 
	GET_ALL_BOUNDED,
	GET_ALL_START_TOKEN_UNBOUNDED,
	GET_ALL_START_KEY_UNBOUNDED,
	GET_ALL_START_TOKEN_BOUNDED,
	GET_ALL_START_KEY_BOUNDED, 
	GET_KEYS_START_TOKEN
	
}
