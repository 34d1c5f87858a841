/*
 * Implements CassandraMetaAPI by obtaining a CassandraMetaDAO for the given connection info from a
 * shared CassandraDAOFactory on every call and delegating to it. When no DAO can be obtained,
 * getCassandraMetaDAO logs an error. In that case the three listing methods return false and the
 * other four methods throw DMException. Several methods wrap the delegation in finer-level
 * enter/leave logging, checking the level once up front.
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
     * One factory per instance, asked on every call for a DAO matching the connection info;
     * whether DAOs are reused is up to the factory.
     */
    CassandraDAOFactory<CassandraMetaDAO> appParamsDAOFactory = new CassandraDAOFactory<CassandraMetaDAO>();

	@Override
	public boolean getAllKeyspaces(
			Collection<KeyspaceMetaData> keyspaces,
			CassandraConnectionInfo cConnInfo) {

        // A failed DAO lookup returns the same false as a failed listing, so callers cannot tell
        // the two apart from the result.
        CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
        if (dao == null) {
        	return false;
        }

        return dao.getAllKeyspaces(keyspaces);
	}

	@Override
	public boolean getColumnFamilies(String keyspace,
			Collection<ColumnFamilyMetaData> columnFamilies,
			CassandraConnectionInfo cConnInfo) {

        CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
        if (dao == null) {
        	return false;
        }

        return dao.getColumnFamilies(keyspace, columnFamilies);
	}

    @Override
    public boolean getAllColumnFamilies (Collection<ColumnFamilyMetaData> columnFamilies, CassandraConnectionInfo cConnInfo) {
        final String fcn_name = "getAllColumnFamilies";
        boolean isFiner = log.isFinerEnabled();

        // The size is logged again on leave after the DAO has filled the collection, so the two
        // messages show its size before and after.
        if (isFiner) {
            log.finer(fcn_name + ": enter, columnFamilies.size()=" + columnFamilies.size() + ", cConnInfo=" +
                            cConnInfo);
        }

        CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
        if (dao == null) {
            // On this path two error lines appear, one from getCassandraMetaDAO and this one.
            log.error(fcn_name + ": getCassandraMetaDAO returned null for cConnInfo=" + cConnInfo);
            return false;
        }

        boolean rc = dao.getAllColumnFamilies(columnFamilies);

        if (isFiner) {
            log.finer(fcn_name + ": leave, columnFamilies.size()=" + columnFamilies.size() +
                            ", rc=" + rc);
        }

        return rc;
    }

    @Override
    public void dropKeyspace(String keyspace, CassandraConnectionInfo cConnInfo) throws DMException {
        final String fcn_name = "dropKeyspace";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, keyspace=" + keyspace + ", cConnInfo=" + cConnInfo);
        }

        CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
        // A void method has no result to signal failure, so a missing DAO becomes DMException;
        // exceptions from dao.dropKeyspace pass through unchanged.
        if (dao == null) {
            String msg = fcn_name + ": getCassandraMetaDAO failed";
            throw new DMException(msg);
        }

        dao.dropKeyspace(keyspace);

        if (isFiner) {
            log.finer(fcn_name + ": leave, keyspace " + keyspace + " dropped.");
        }
    }

    @Override
    public void dropColumnFamily (String columnFamily, CassandraConnectionInfo cConnInfo) throws DMException {
        final String fcn_name = "dropColumnFamily";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, columnFamily=" + columnFamily + ", cConnInfo=" + cConnInfo);
        }

        CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
        // Same failure rule as dropKeyspace: no DAO means DMException.
        if (dao == null) {
            String msg = fcn_name + ": getCassandraMetaDAO failed";
            throw new DMException(msg);
        }

        dao.dropColumnFamily(columnFamily);

        if (isFiner) {
            log.finer(fcn_name + ": leave, columnFamily " + columnFamily + " dropped.");
        }
    }

    /** returns cassandra data access object */
    public CassandraMetaDAO getCassandraMetaDAO(CassandraConnectionInfo cConnInfo) {
        final String fcn_name = "getCassandraMetaDAO";
        CassandraMetaDAO dao = appParamsDAOFactory.getDAOInstance(cConnInfo, CassandraMetaDAO.class);
        if (dao == null) {
            String msg = fcn_name +
                            ": getDAOInstance failed, cConnInfo=" + cConnInfo;
            log.error(msg);
            return null;
        }

        return dao;
    }

    @Override
    public void alterKeyspaceReplicationStrategy(String keyspace, Map<String, String> replParms, CassandraConnectionInfo cConnInfo)
            throws DMException {
        final String fcn_name = "alterKeyspaceReplicationStrategy";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, keyspace=" + keyspace + ", replParms=" + replParms);
        }

        CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
        if (dao == null) {
            String msg = fcn_name + ": getCassandraMetaDAO failed";
            throw new DMException(msg);
        }

        // A DMException from executing the statement propagates, so the leave message is logged
        // only on success.
        dao.alterKeyspaceReplicationStrategy(keyspace, replParms);

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }

    @Override
    public ColumnFamilyMetaData getColumnFamily(String keyspace, String cfName, CassandraConnectionInfo cConnInfo) throws DMException {
        final String fcn_name = "getColumnFamily";

        CassandraMetaDAO dao = getCassandraMetaDAO(cConnInfo);
        if (dao == null) {
            String msg = fcn_name + ": getCassandraMetaDAO failed";
            throw new DMException(msg);
        }

        // Only a missing DAO raises DMException here; the result comes straight from the session
        // lookup.
        return dao.getColumnFamily(keyspace, cfName);
    }
}
