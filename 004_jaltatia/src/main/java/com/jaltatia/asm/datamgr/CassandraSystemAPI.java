/*
 * Declares three Cassandra system queries, for table metadata, local node data and remote node
 * data; none returns a value, and each takes a caller-supplied object or collection and may throw
 * DMException.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraNodeData;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;

import java.util.Collection;

public interface CassandraSystemAPI {

	public void getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies) throws DMException;

	public void getLocalCassandraNodeData(CassandraNodeData nodeData) throws DMException;

	public void getAllRemoteCassandraNodeData(Collection<CassandraNodeData> nodeDataRecs) throws DMException;

}
