/*
 * Implements CassandraSystemAPI against one connection fixed at construction: each public method
 * gets a CassandraSystemDAO from its factory through getCassandraSystemDAO and passes the caller's
 * object or collection straight to it. Unlike CassandraMetaDM, a missing DAO always ends in a
 * DMException rather than a false result, and finer-level logging wraps each delegation.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraNodeData;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.ustore.CassandraSystemDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;

import java.util.Collection;

public class CassandraSystemDM implements CassandraSystemAPI{
	private final Logger log = AsmLogger.getLogger(getClass());
	private CassandraDAOFactory<CassandraSystemDAO> casSysDAOFactory = new CassandraDAOFactory<CassandraSystemDAO>();
	/**
	 * Set only by the constructor and read on every DAO lookup; a null passed in is kept as is.
	 */
	private CassandraConnectionInfo cConnInfo = null;
	public CassandraSystemDM(CassandraConnectionInfo cConnInfo) {
		this.cConnInfo = cConnInfo;
	}

	@Override
	public void getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies) throws DMException {
		final String fcn_name = "getAppParamsByName";
		boolean isFiner = log.isFinerEnabled();
		// With finer logging on, columnFamilies must be non-null, since its size is read before
		// the DAO call.
		if (isFiner) {log.finer(fcn_name + ": enter, columnFamilies.size=" + columnFamilies.size());}

		CassandraSystemDAO casSysDAO = getCassandraSystemDAO();
		casSysDAO.getAllColumnFamilies(columnFamilies);

		if (isFiner)
		{log.finer(fcn_name + ": leave, columnFamilies.size=" + columnFamilies.size());}
	}

	public void getLocalCassandraNodeData(CassandraNodeData nodeData) throws DMException {
		final String fcn_name = "getLocalCassandraNodeData";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {log.finer(fcn_name + ": enter"); }

		CassandraSystemDAO casSysDAO = getCassandraSystemDAO();
		casSysDAO.getLocalCassandraNodeData(nodeData);

		if (isFiner)
		{ log.finer(fcn_name + ": leave, nodeData=" + nodeData); }
	}

	public void getAllRemoteCassandraNodeData(Collection<CassandraNodeData> nodeDataRecs) throws DMException {
		final String fcn_name = "getLocalCassandraNodeData";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {log.finer(fcn_name + ": enter");}

		CassandraSystemDAO casSysDAO = getCassandraSystemDAO();
		casSysDAO.getAllRemoteCassandraNodeData(nodeDataRecs);

		if (isFiner)
		{log.finer(fcn_name + ": leave, nodeDataRecs.size()=" + nodeDataRecs.size());}
	}

	/**
	 * Fetches a DAO for the stored connection info on each call; a null from the factory is logged
	 * and thrown, so the public methods never reach a null DAO.
	 */
	private CassandraSystemDAO getCassandraSystemDAO() throws DMException {
		final String fcn_name = "getAppParamsDAO";
		CassandraSystemDAO dao = casSysDAOFactory.getDAOInstance(cConnInfo, CassandraSystemDAO.class);

		if (null == dao) {
			String msg = fcn_name + ": getDAOInstance failed, cConnInfo=" + cConnInfo;
			log.error(msg);
			throw new DMException(msg);
		}
		return dao;
	}

}
