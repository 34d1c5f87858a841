/*
 * Turns keyspace and table maintenance requests into CQL text and runs it through the sessionDAO
 * inherited from SessionBasedDAO, while the three metadata reads pass straight to that DAO and
 * return its boolean. Statements come from template constants whose colon-wrapped placeholders are
 * swapped in with String.replace, and the replication statement also renders a Java map as a CQL
 * map literal.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.common.logging.client.Logger;

import java.util.Collection;
import java.util.Map;

public class CassandraMetaDAO extends SessionBasedDAO {
	private final Logger log = AsmLogger.getLogger(CassandraMetaDAO.class);
	/**
	 * Placeholders are plain text, so the name given is pasted in as-is with no quoting, and IF
	 * EXISTS lets the statement succeed when the object is absent.
	 */
	protected final String DROP_KS_QUERY =
	    "DROP KEYSPACE IF EXISTS :keyspace:;";
	protected final String DROP_CF_QUERY =
	    "DROP TABLE IF EXISTS :columnfamily:;";

	protected final String ALTER_KS_REPLICATION_QUERY =
	    "ALTER KEYSPACE :keyspace: " +
       	"WITH REPLICATION = :map:";

	public CassandraMetaDAO(SessionDAO sessionDAO) {
		super(sessionDAO);
	}

	public boolean getAllKeyspaces(Collection<KeyspaceMetaData> keyspaces) {
		boolean rc = sessionDAO.getKeyspaces(keyspaces);
		return rc;
	}

	public boolean getColumnFamilies(String keyspace, Collection<ColumnFamilyMetaData> columnFamilies) {
		boolean rc = sessionDAO.getColumnFamilies(keyspace, columnFamilies);
		return rc;
	}

	public boolean getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies) {
		boolean rc = sessionDAO.getAllColumnFamilies(columnFamilies);
		return rc;
	}

	public void dropKeyspace(String keyspace) throws DMException {
		String query = DROP_KS_QUERY.replace(":keyspace:", keyspace);
		sessionDAO.executeQuery(query);
	}

	public void dropColumnFamily(String columnFamily) throws DMException {
		String query = DROP_CF_QUERY.replace(":columnfamily:", columnFamily);
		sessionDAO.executeQuery(query);
	}

	public void alterKeyspaceReplicationStrategy(String keyspace, Map<String,String> replParms) throws DMException {
		String fcn_name = "alterKeyspaceReplicationStrategy";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();

		if (isFiner) {log.finer(fcn_name + ": enter, " +
				"keyspace=" + keyspace + ", " +
				"replParms=" + replParms);}

		// Builds the map literal in the map's iteration order, putting a comma before every entry
		// but the first; for example {class=SimpleStrategy, replication_factor=3} gives
		// {'class':'SimpleStrategy','replication_factor':'3'}, and an empty map gives {}.
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		int count = 0;
		for (Map.Entry<String, String> entry : replParms.entrySet()) {
			if (count > 0) {
				sb.append(',');
			}
			processMapElement(sb, entry.getKey());
			sb.append(':');
			processMapElement(sb, entry.getValue());
			count++;
		}
		sb.append('}');

		String query = ALTER_KS_REPLICATION_QUERY
						.replace(":keyspace:", keyspace)
						.replace(":map:", sb.toString());

		 if (isFinest) {log.finest(fcn_name + ": " + "executing query=" + query);
		 }
		sessionDAO.executeQuery(query);

		if (isFiner) {log.finer(fcn_name + ": leave");}
	}

	/**
	 * Writes one key or value: null becomes the bare word null, and anything else is wrapped in
	 * single quotes with each inner quote doubled, so it's becomes 'it''s'.
	 */
	private void processMapElement(StringBuilder sb, String element) {
		if (element == null) {
			sb.append("null");
		}
		else {
			sb.append('\'');
			sb.append(element.replace("'", "''"));  //escape single quotes (as double)
			sb.append('\'');
		}
	}
}
