/*
 * Wraps CassandraMetaDM as a DataAccessObject for reading and changing keyspace and column-family
 * metadata. Each method forwards its arguments to the matching cmDM method, adds null as the last
 * argument, and returns that method's result or lets its DMException through. The DataAccessObject
 * hooks do nothing here: replication events are ignored, no tables or main collection are
 * declared, and init reports OKAY at once.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SMCassandraMetaDM extends DataAccessObject
{

	/**
	 * Protected, so subclasses can reach the delegate directly; one is created per instance.
	 */
	protected CassandraMetaDM cmDM = new CassandraMetaDM();

	public SMCassandraMetaDM()
	{
	}

	/**
	 * Fills the caller's collection; the boolean comes straight from cmDM.
	 */
	public boolean getAllKeyspaces( Collection<KeyspaceMetaData> keyspaces )
	{
		return cmDM.getAllKeyspaces( keyspaces, null );
	}

	public boolean getColumnFamilies( String keyspace, Collection<ColumnFamilyMetaData> columnFamilies )
	{
		return cmDM.getColumnFamilies( keyspace, columnFamilies, null );
	}

	public boolean getAllColumnFamilies( Collection<ColumnFamilyMetaData> columnFamilies )
	{
		return cmDM.getAllColumnFamilies( columnFamilies, null );
	}

	public void dropKeyspace( String keyspace )
			throws DMException
	{
		cmDM.dropKeyspace( keyspace, null );
	}

	public void dropColumnFamily( String columnFamily )
			throws DMException
	{
		cmDM.dropColumnFamily( columnFamily, null );
	}

	/**
	 * replParms is passed through unchanged; this class does not check the map.
	 */
	public void alterKeyspaceReplicationStrategy( String keyspace, Map<String, String> replParms )
			throws DMException
	{
		cmDM.alterKeyspaceReplicationStrategy( keyspace, replParms, null );
	}

	@Override
	public void updateDAO( DAOTableEvent tableEvent )
	{
		return;
	}

	@Override
	public List<String> getDependentTables()
	{
		return null;
	}

	@Override
	protected Object getMainCollection()
	{
		return null;
	}

	@Override
	public void init()
	{
		// Reports OKAY without contacting Cassandra or checking cmDM.
		setStatus( DataMgr.Status.OKAY );
	}

}
