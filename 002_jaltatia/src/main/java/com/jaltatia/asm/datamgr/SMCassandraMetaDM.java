/*
 * Exposes Cassandra schema metadata operations (listing keyspaces and column families, fetching
 * one column family, dropping either, changing a keyspace's replication settings) as a data
 * manager. Each call is forwarded to a single CassandraMetaDM with null as the final argument, so
 * callers never supply that extra parameter.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;

import java.util.Collection;
import java.util.Map;

public class SMCassandraMetaDM extends DynamicDataMgr {
	/**
	 * One delegate per instance, created at construction; every method below goes through it.
	 */
	protected CassandraMetaDM cmDM = new CassandraMetaDM();

	@Override
	public void init() {
		// Reports OKAY unconditionally; nothing here checks that the delegate can reach Cassandra,
		// so failures only show up when a method is called.
		setStatus(Status.OKAY);
	}

	public boolean getAllKeyspaces(Collection<KeyspaceMetaData> keyspaces) {
		return cmDM.getAllKeyspaces(keyspaces, null);
	}

	public boolean getColumnFamilies(String keyspace, Collection<ColumnFamilyMetaData> columnFamilies) {
		return cmDM.getColumnFamilies(keyspace, columnFamilies, null);
	}

	public ColumnFamilyMetaData getColumnFamily(String keyspace, String cfName) throws DMException {
		return cmDM.getColumnFamily(keyspace, cfName, null);
	}

	public boolean getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies) {
		return cmDM.getAllColumnFamilies(columnFamilies, null);
	}

	public void dropKeyspace(String keyspace) throws DMException {
		cmDM.dropKeyspace(keyspace, null);
	}

	/**
	 * Only the column family name is passed, with no keyspace, unlike getColumnFamily.
	 */
	public void dropColumnFamily(String columnFamily) throws DMException {
		cmDM.dropColumnFamily(columnFamily, null);

	}

	public void alterKeyspaceReplicationStrategy(String keyspace, Map<String, String> replParms) throws DMException {
		cmDM.alterKeyspaceReplicationStrategy(keyspace, replParms, null);
	}
}
