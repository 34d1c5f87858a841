/*
 * Names the queries on Cassandra's system tables: all column families, local node data and remote
 * node data.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

public enum CassandraSystemPreparedStatementType {
    GET_ALL_COLUMNFAMILIES,
    GET_LOCAL_CASSANDRA_NODE_DATA,
    GET_ALL_REMOTE_CASSANDRA_NODE_DATA
}
