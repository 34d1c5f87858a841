/*
 * Exposes CassandraMetaAPI per connection: each call asks the factory for a CassandraMetaDAO bound
 * to the given CassandraConnectionInfo, then hands the work to it. Lookups signal a missing DAO by
 * returning false, while the drop and replication changes throw DMException instead, so callers of
 * the read methods must check the boolean. The factory field is the only state and is shared by
 * every call on an instance, and no call order is required.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;

import java.util.Collection;
import java.util.Map;

public class CassandraMetaDM implements CassandraMetaAPI {
	private final Logger log = AsmLogger.getLogger(CassandraMetaDM.class);
	
	/**
	 * Created once per instance and reused for every DAO lookup below, whatever connection info is
	 * passed.
	 */
	CassandraDAOFactory<CassandraMetaDAO> appParamsDAOFactory = new CassandraDAOFactory<CassandraMetaDAO>();

	@Override
	public boolean getAllKeyspaces(Collection<KeyspaceMetaData> keyspaces,
	                               CassandraConnectionInfo cConnInfo) {
		CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
		if (null == dao) {
			return false;
		}
		return dao.getAllKeyspaces(keyspaces);
	}

	@Override
	public boolean getColumnFamilies(String keyspace,
	                                 Collection<ColumnFamilyMetaData> columnFamilies,
	                                 CassandraConnectionInfo cConnInfo) {
		CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
		if (null == dao) {
			return false;
		}
		return dao.getColumnFamilies(keyspace, columnFamilies);
	}

	@Override
	public boolean getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies,
                                        CassandraConnectionInfo cConnInfo) {
		final String fcn_name = "getAllColumnFamilies";
		boolean isFiner = log.isFinerEnabled();
		// columnFamilies.size() is read only when finer logging is on, so with that level enabled
		// a null collection fails here before any DAO lookup.
		if (isFiner) {log.finer(fcn_name + ": enter, " +
				"columnFamilies.size()=" + columnFamilies.size() + ", " +
				"cConnInfo=" + cConnInfo);
		}

		CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
		if (null == dao) {
			log.error(fcn_name + ": getCassandraMetaDAO returned null for cConnInfo=" + cConnInfo);
			return false;
		}
		// The DAO fills columnFamilies in place; rc is its success flag, logged alongside the new
		// size.
		boolean rc = dao.getAllColumnFamilies(columnFamilies);
		if (isFiner)
		{log.finer(fcn_name + ": leave, columnFamilies.size()=" + columnFamilies.size() + ", rc=" + rc);}
		return rc;
	}

	@Override
	public void dropKeyspace(String keyspace, CassandraConnectionInfo cConnInfo) throws DMException {
		final String fcn_name = "dropKeyspace";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {log.finer(fcn_name + ": enter, " +
		                    "keyspace=" + keyspace + ", " +
		                    "cConnInfo=" + cConnInfo);}
		CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
		// A missing DAO becomes a DMException here, unlike in the read methods, so a drop is never
		// silently skipped.
		if (null == dao) {
			String msg = fcn_name + ": getCassandraMetaDAO failed";
			throw new DMException(msg);
		}

		dao.dropKeyspace(keyspace);

		if (isFiner)
		{log.finer(fcn_name + ": leave, keyspace " + keyspace + " " + "dropped.");}
   }

	@Override
	public void dropColumnFamily(String columnFamily, CassandraConnectionInfo cConnInfo) throws DMException {
		final String fcn_name = "dropColumnFamily";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {log.finer(fcn_name + ": enter, " +
								"columnFamily=" + columnFamily + ", " +
								"cConnInfo=" + cConnInfo);}
		CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
		if (null == dao) {
			String msg = fcn_name + ": getCassandraMetaDAO failed";
			throw new DMException(msg);
		}

		dao.dropColumnFamily(columnFamily);

		if (isFiner)
		{log.finer(fcn_name + ": leave, columnFamily " + columnFamily + " dropped.");}
    }

	/**
	 * Public and non-throwing: it logs an error and returns null when the factory yields no DAO,
	 * leaving each caller to choose between returning false and throwing.
	 */
	public CassandraMetaDAO getCassandraMetaDAO(CassandraConnectionInfo cConnInfo) {
		final String fcn_name = "getCassandraMetaDAO";
		CassandraMetaDAO dao = null;

		dao = appParamsDAOFactory.getDAOInstance(cConnInfo, CassandraMetaDAO.class);

		if (null == dao) {
			String msg = fcn_name + ": getDAOInstance failed, cConnInfo=" + cConnInfo;
			log.error(msg);
			return null;
		}
		return dao;
	}
	@Override
	public void alterKeyspaceReplicationStrategy(String keyspace, Map<String,String> replParms,
	                                             CassandraConnectionInfo cConnInfo) throws DMException {
		final String fcn_name = "alterKeyspaceReplicationStrategy";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {log.finer(fcn_name + ": enter, keyspace=" + keyspace + ", replParms=" + replParms);}

		CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
		if (null == dao) {
			String msg = fcn_name + ": getCassandraMetaDAO failed";
			throw new DMException(msg);
		}

		// The DAO builds the replication map literal and runs the ALTER; its DMException passes
		// through unchanged, so the leave message is logged only on success.
		dao.alterKeyspaceReplicationStrategy(keyspace, replParms);

		if (isFiner)
		{log.finer(fcn_name + ": leave");}
	}

}
