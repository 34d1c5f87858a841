/*
 * Names each query that AppParamsPreparedStatements can prepare on the app params table.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum AppParamsPreparedStatementType {
    GET_ENTRY,
    GET_APP_NAMES,
    GET_NETWORK_TOPOLOGY_KS
}
