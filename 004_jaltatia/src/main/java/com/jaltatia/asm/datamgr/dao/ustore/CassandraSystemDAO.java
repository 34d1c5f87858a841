package com.jaltatia.asm.datamgr.dao.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraNodeData;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraSystemPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraSystemPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreStatementBuilder;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

/**
 * This class accesses the Cassandra system keyspace, which contains system-wide
 * Cassandra metadata.
 */
public class CassandraSystemDAO extends SessionBasedDAO {
	
	private final Logger log = AsmLogger.getLogger(getClass());
	
	protected CassandraSystemPreparedStatements preparedStatements; 
	
	/**
	 * Keyspace builder for the system keyspace.  It creates nothing; it only
	 * clears the prepared statement map when column families would be created.
	 */
	private class ClearMapKeyspaceBuilder extends UserStoreKeyspaceBuilder {
		
		public ClearMapKeyspaceBuilder() {
			super(new UserStoreKeyspace("system"));
		}
		
		@Override
		public boolean createColumnFamilies(SessionDAO sessionDAO) throws DMException {
			// No schema statement is issued for the system keyspace. Dropping the cached
			// statements makes the next lookup prepare them again, and true is returned
			// unconditionally.
			preparedStatements.clearMap();
			return true;
		}
	}

	/**
	 * One builder serves all three queries and is passed both for preparing and for executing. Any
	 * call to its createColumnFamilies therefore clears the whole statement cache.
	 */
	private ClearMapKeyspaceBuilder keyspaceBuilder = new ClearMapKeyspaceBuilder();

	private abstract class CassandraSystemStatementBuilder implements UserStoreStatementBuilder {
		
		@Override
		public abstract Statement getStatement() throws DMException;

		@Override
		public void newSession() {
			// On a new session the cached statements are dropped, so each query is prepared again
			// before it is next run.
			preparedStatements.clearMap();
		}
	}

	public CassandraSystemDAO(SessionDAO sessionDAO) {
		super(sessionDAO);
		preparedStatements = new CassandraSystemPreparedStatements(sessionDAO);
	}

	/**
	 * Retrieve all column family metadata from the system DB and add it to 
	 * the caller's collection.  This method does not remove the contents of
	 * the collection - it is the caller's responsibility to do that if desired.
	 * @param columnFamilies  reference to collection where column family data will be added.
	 */
	public void getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies) throws DMException {
		String fcn_name = "getAllColumnFamilies";

		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();

		if (isFiner) {
			// The size is logged on entry because existing contents are kept and new entries are
			// only appended.
			log.finer(fcn_name + ": enter" + ", columnFamilies.size=" + columnFamilies.size());
		}

		long startTimeMS = 0;	
		long prepTimeMS = 0;
		long execTimeMS = 0;
		if (isFinest) {
			startTimeMS = System.currentTimeMillis();
		}

		// Nothing runs between this read and startTimeMS, so prepareTimeMS is about 0. Statement
		// preparation happens inside executeStatement and is counted in executeTimeMS.
		if (isFinest) {
			prepTimeMS = System.currentTimeMillis();
		}

		ResultSet rs = sessionDAO.executeStatement(new CassandraSystemStatementBuilder() {

			@Override
			public Statement getStatement() throws DMException {
				PreparedStatement ps = preparedStatements.getPreparedStatement(CassandraSystemPreparedStatementType.GET_ALL_COLUMNFAMILIES, keyspaceBuilder);
				
				return ps.bind();
			}

		}, keyspaceBuilder);
		
		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			long prepareTimeMS = prepTimeMS - startTimeMS;
			long executeTimeMS = execTimeMS - prepTimeMS;
			log.finest(fcn_name + ": prepareTimeMS=" + prepareTimeMS + ", executeTimeMS=" + executeTimeMS);
		}

		// Columns are read by position: 0 is the keyspace name, 1 the column family name, and 2
		// its UUID. GET_ALL_COLUMNFAMILIES must select them in that order.
		for (Row row : rs) {
			String ksName = row.getString(0);
			String cfName = row.getString(1);
			UUID uuid = row.getUUID(2);

			// Create a CF MetaData object and add it to the collection
			ColumnFamilyMetaData cfmd = new ColumnFamilyMetaData(ksName, cfName);
			cfmd.setCfId(uuid);
			columnFamilies.add(cfmd);
			
			if (isFinest) {
				log.finest(fcn_name + ": added cfmd=" + cfmd);
			}
		}

		if(isFiner) {
			log.finer(fcn_name + ": leave, columnFamilies.size=" + columnFamilies.size());
		}
	}

	/**
	 * Retrieve the row from system.local for the local node.
	 * @param nodeData  A CassandraNodeData object supplied by the caller.
	 * If successful, the object will be filled in with values from the database.
	 */
	public void getLocalCassandraNodeData(CassandraNodeData nodeData) throws DMException {
		String fcn_name = "getLocalCassandraNodeData";

		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}

		long startTimeMS = 0;	
		long prepTimeMS = 0;
		long execTimeMS = 0;
		if (isFinest) {
			startTimeMS = System.currentTimeMillis();
		}

		if (isFinest) {
			prepTimeMS = System.currentTimeMillis();
		}

		ResultSet rs = sessionDAO.executeStatement(new CassandraSystemStatementBuilder() {

			@Override
			public Statement getStatement() throws DMException {
				PreparedStatement ps = preparedStatements.getPreparedStatement(CassandraSystemPreparedStatementType.GET_LOCAL_CASSANDRA_NODE_DATA, keyspaceBuilder);
				
				return ps.bind();
			}

		}, keyspaceBuilder);

		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			long prepareTimeMS = prepTimeMS - startTimeMS;
			long executeTimeMS = execTimeMS - prepTimeMS;
			log.finest(fcn_name + ": prepareTimeMS=" + prepareTimeMS + ", executeTimeMS=" + executeTimeMS);
		}

		// one() returns null when the result set has no rows. system.local should always describe
		// the local node.
		Row row = rs.one();

		// This is a fatal error since Cassandra is not behaving.
		if (row == null) {
			String msg = fcn_name + ": no data found from system.local";
			log.error(msg);
			throw new DMException(msg);
		}

		// system.local holds the node address in listen_address, while system.peers uses peer. The
		// two mappings differ only in that column.
		nodeData.setAddress(row.getInet("listen_address"));
		nodeData.setHostId(row.getUUID("host_id"));
		nodeData.setDataCenter(row.getString("data_center"));
		nodeData.setReleaseVersion(row.getString("release_version"));
		nodeData.setSchemaVersion(row.getUUID("schema_version"));

		if (isFiner) {
			log.finer(fcn_name + "leave, nodeData=" + nodeData);
		}
	}

    /**
     * Get the corresponding information for remote Cassandra nodes,
     * accessed from system.peers.
     * @param nodeDataRecs  collection to which a new object per remote node is added.
     */
	public void getAllRemoteCassandraNodeData(Collection<CassandraNodeData> nodeDataRecs) throws DMException {
		String fcn_name = "getAllRemoteCassandraNodeData";

		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}

		long startTimeMS = 0;	
		long prepTimeMS = 0;
		long execTimeMS = 0;
		if (isFinest) {
			startTimeMS = System.currentTimeMillis();
		}

		if (isFinest) {
			prepTimeMS = System.currentTimeMillis();
		}

		ResultSet rs = sessionDAO.executeStatement(new CassandraSystemStatementBuilder() {

			@Override
			public Statement getStatement() throws DMException {
				PreparedStatement ps = preparedStatements.getPreparedStatement(CassandraSystemPreparedStatementType.GET_ALL_REMOTE_CASSANDRA_NODE_DATA, keyspaceBuilder);
				
				return ps.bind();
			}

		}, keyspaceBuilder);

		if (isFinest) {
			execTimeMS = System.currentTimeMillis();
			long prepareTimeMS = prepTimeMS - startTimeMS;
			long executeTimeMS = execTimeMS - prepTimeMS;
			log.finest(fcn_name + ": prepareTimeMS=" + prepareTimeMS + ", executeTimeMS=" + executeTimeMS);
		}

		// One new object is added per row of system.peers. With no remote nodes nothing is added,
		// and existing contents of the collection are kept.
		Iterator<Row> iter = rs.iterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			CassandraNodeData nodeData = new CassandraNodeData();

			nodeData.setAddress(row.getInet("peer"));
			nodeData.setHostId(row.getUUID("host_id"));
			nodeData.setDataCenter(row.getString("data_center"));
			nodeData.setReleaseVersion(row.getString("release_version"));
			nodeData.setSchemaVersion(row.getUUID("schema_version"));
			
			nodeDataRecs.add(nodeData);
		}

		if(isFiner) {
			log.finer(fcn_name + "leave, nodeDataRecs.size()=" + nodeDataRecs.size());
		}
	}
}
