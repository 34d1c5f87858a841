/*
 * Runs one ordered scenario against a local Cassandra. It builds a call-history keyspace for
 * community 2701, reads its metadata back, alters its replication, then drops one table and the
 * keyspace. It reads the local node, all tables and the peers. Last, it writes one appparams row
 * in raw CQL and reads it back through AppParamsDM. The steps build on each other, so they share
 * one method.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.jaltatia.asm.datamgr.AppParamsDM;
import com.jaltatia.asm.datamgr.CassandraMetaDM;
import com.jaltatia.asm.datamgr.CassandraSystemDM;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.ustore.objectapi.AppParams;
import com.jaltatia.ustore.objectapi.NetworkTopologyInfo;

/** Schema, node and app-parameter administration. */
class AdminTest {

    @Test
    void schemaNodeAndAppParameters() throws Exception {
        CassandraConnectionInfo conn = LocalCassandra.connInfo();
        UserStoreKeyspace ks = LocalCassandra.community(2701, "127.0.0.1");
        // A session on the same local node, used to build the schema and later to run raw CQL.
        SessionDAO session = UstoreDAOFactory.createSessionDAO(LocalCassandra.HOST, LocalCassandra.PORT,
                LocalCassandra.JMX_PORT, LocalCassandra.USER, LocalCassandra.PASSWORD, null);
        CallHistoryKeyspaceBuilder builder = new CallHistoryKeyspaceBuilder(ks);
        // The keyspace has to exist before its column families are created in it.
        builder.createKeyspace(session);
        builder.createColumnFamilies(session);

        CassandraMetaDM meta = new CassandraMetaDM();
        List<KeyspaceMetaData> keyspaces = new ArrayList<>();
        // getAllKeyspaces fills the given list and reports success by its return value.
        assertTrue(meta.getAllKeyspaces(keyspaces, conn));
        assertTrue(keyspaces.stream().anyMatch(k -> k.getName().equals(ks.getName())));
        assertEquals("calllog", meta.getColumnFamily(ks.getName(), "calllog", conn).getName());
        Map<String, String> replication = new HashMap<>();
        replication.put("class", "SimpleStrategy");
        replication.put("replication_factor", "1");
        // SimpleStrategy with factor 1 fits a single local node.
        meta.alterKeyspaceReplicationStrategy(ks.getName(), replication, conn);
        meta.dropColumnFamily(ks.getName() + ".calllogids", conn);
        // A dropped table is looked up as null rather than raising an error.
        assertNull(meta.getColumnFamily(ks.getName(), "calllogids", conn));

        CassandraSystemDM system = new CassandraSystemDM(conn);
        CassandraNodeData node = new CassandraNodeData();
        system.getLocalCassandraNodeData(node);
        // The local node's release version is expected to begin with 5.
        assertTrue(node.toString().contains("releaseVersion=5."), node.toString());
        List<ColumnFamilyMetaData> tables = new ArrayList<>();
        system.getAllColumnFamilies(tables);
        // Tables are listed by their keyspace.table name; global.sminfo is expected on this node.
        assertTrue(tables.stream().anyMatch(t -> t.getFqName().equals("global.sminfo")));
        List<CassandraNodeData> peers = new ArrayList<>();
        system.getAllRemoteCassandraNodeData(peers);
        // A single-node cluster reports no remote peers.
        assertTrue(peers.isEmpty());
        meta.dropKeyspace(ks.getName(), conn);

        // app parameters are provisioned outside the code: one row written here
        session.executeQuery("INSERT INTO global_dc.appparams (name, ks_cfs, backup_ks, networktopology_ks) VALUES"
                + " ('ustore', {'global_user_dc.contact'}, {'global_user_dc'}, {{ks_name: 'global_user_dc', rep_factor: 3}})");
        // The row written above names global_user_dc as backup keyspace and one topology entry
        // with rep_factor 3 and no unassigned value.
        AppParamsDM appParams = new AppParamsDM();
        AppParams params = appParams.getAppParamsByName("ustore", conn);
        assertEquals(Set.of("global_user_dc"), params.getBackupKeyspaces());
        Set<NetworkTopologyInfo> topology = appParams.getAllNetworkTopologyKS(conn).get("ustore");
        NetworkTopologyInfo info = topology.iterator().next();
        assertEquals(3, info.getReplicationFactor());
        assertEquals(0, info.getUnassignedRF()); // null field read as 0
        // An app name with no row gives null.
        assertNull(appParams.getAppParamsByName("nosuchapp", conn));
    }
}
