/*
 * Declares metadata operations on a Cassandra cluster chosen per call by a connection-info
 * argument. The operations list keyspaces and column families, fetch one column family, drop
 * schema objects and change a keyspace's replication. The listing methods fill caller-supplied
 * collections and return a boolean, while the others report failure by throwing DMException.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;

import java.util.Collection;
import java.util.Map;

public interface CassandraMetaAPI {
	
	/**
	 * Results go into the caller's collection instead of being returned; the boolean reports
	 * whether the lookup succeeded.
	 */
	public boolean getAllKeyspaces (Collection<KeyspaceMetaData> Keyspaces, CassandraConnectionInfo cConnInfo);
	
	public boolean getColumnFamilies (String keyspace, Collection<ColumnFamilyMetaData> columnFamilies, CassandraConnectionInfo cConnInfo);
	
	public boolean getAllColumnFamilies (Collection<ColumnFamilyMetaData> columnFamilies, CassandraConnectionInfo cConnInfo);
	
	public void dropKeyspace (String keyspace, CassandraConnectionInfo cConnInfo) throws DMException;
	
	public void dropColumnFamily (String columnFamily, CassandraConnectionInfo cConnInfo) throws DMException;

	public void alterKeyspaceReplicationStrategy(String keyspace, Map<String, String> replParms, CassandraConnectionInfo cConnInfo)
            throws DMException;

	public ColumnFamilyMetaData getColumnFamily(String keyspace, String cfName, CassandraConnectionInfo cConnInfo) throws DMException;
}
