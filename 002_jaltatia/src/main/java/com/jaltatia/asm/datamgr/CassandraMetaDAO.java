/*
 * Runs schema reads and changes through the session held by SessionBasedDAO. The read methods hand
 * straight to sessionDAO. The drop and alter methods build a CQL statement by substituting text
 * into a template and pass it to sessionDAO.executeQuery. For replication changes, the parameter
 * map is rendered as a CQL map literal, with processMapElement quoting each key and value.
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
     * Placeholders of the form :name: are swapped in with plain String.replace by the methods
     * below; the name is inserted exactly as passed.
     */
    protected final String DROP_KS_QUERY = "DROP KEYSPACE IF EXISTS :keyspace:;";

    protected final String DROP_CF_QUERY = "DROP TABLE IF EXISTS :columnfamily:;";

    /**
     * :map: receives the brace-delimited literal built in alterKeyspaceReplicationStrategy.
     */
    protected final String ALTER_KS_REPLICATION_QUERY = "ALTER KEYSPACE :keyspace: WITH REPLICATION = :map:";

    public CassandraMetaDAO (SessionDAO sessionDAO) {
        super(sessionDAO);
    }

    public boolean getAllKeyspaces (Collection<KeyspaceMetaData> Keyspaces) {
        return sessionDAO.getKeyspaces(Keyspaces);
    }

    public boolean getColumnFamilies (String keyspace, Collection<ColumnFamilyMetaData> columnFamilies) {
        return sessionDAO.getColumnFamilies(keyspace, columnFamilies);
    }
    
    public ColumnFamilyMetaData getColumnFamily(String keyspace, String cfName) {
    	return sessionDAO.getColumnFamily(keyspace, cfName);
    }

    /** This method returns column families metadata for all keyspaces */
    public boolean getAllColumnFamilies (Collection<ColumnFamilyMetaData> columnFamilies) {
        return sessionDAO.getAllColumnFamilies(columnFamilies);
    }

    public void dropKeyspace (String keyspace) throws DMException {
        String query = DROP_KS_QUERY.replace(":keyspace:", keyspace);

        sessionDAO.executeQuery(query);
    }

    public void dropColumnFamily (String columnFamily) throws DMException {
        String query = DROP_CF_QUERY.replace(":columnfamily:", columnFamily);

        sessionDAO.executeQuery(query);
    }

    public void alterKeyspaceReplicationStrategy(String keyspace, Map<String, String> replParms) throws DMException {
        final String fcn_name = "alterKeyspaceReplicationStrategy";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, keyspace=" + keyspace + ", replParms=" + replParms);
        }

        StringBuilder sb = new StringBuilder();
        // Start with a curly brace
        sb.append('{');

        int count = 0;
        // Builds a map literal in the map's iteration order; count puts a comma before every entry
        // but the first. For example, class=SimpleStrategy and replication_factor=3 give
        // {'class':'SimpleStrategy','replication_factor':'3'}, and an empty map gives {}.
        for (Map.Entry<String, String> entry : replParms.entrySet()) {
            // Add a comma
            if (count > 0) {
                sb.append(',');
            }
            // Add key, value pair
            processMapElement(sb, entry.getKey());
            sb.append(':');
            processMapElement(sb, entry.getValue());

            ++count;
        }

        // Add a trailing curly brace
        sb.append('}');

        // The keyspace is substituted before the map, so keyspace ks1 yields ALTER KEYSPACE ks1
        // WITH REPLICATION = {...}.
        String query = ALTER_KS_REPLICATION_QUERY.replace(":keyspace:", keyspace).replace(":map:", sb.toString());
        if (isFinest) {
            log.finest(fcn_name + ": executing query=" + query);
        }
        sessionDAO.executeQuery(query);

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }

    /**
     * A null element is written as the bare CQL literal null. Any other element is wrapped in
     * single quotes with each embedded quote doubled, so it's becomes 'it''s'.
     */
    private void processMapElement(StringBuilder sb, String element) {
        if (element == null) {
            // Add a null value
            sb.append("null");
        } else {
            // Add a value and protect quote marks with another quote mark
            sb.append('\'');
            sb.append(element.replace("'", "''"));
            sb.append('\'');
        }
    }
}
