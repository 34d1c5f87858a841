/*
 * Drives the session and connection layer directly. One test lets a write create a missing
 * keyspace and its tables and waits for the schema listener to report the new keyspace. Another
 * shows a write at ALL consistency failing with a replica down, then succeeding once downgrading
 * retry is allowed. A third checks password masking in logged statements. Each Cassandra test
 * first calls LocalCassandra.connInfo() so the factory holds the credentials.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.datastax.driver.core.ConsistencyLevel;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.listener.cassandra.SchemaChangeNotifier;

/** Connection and session layer against the local server. */
class SessionLayerTest {

    /** Records the keyspaces the schema listener reports as created. */
    static class CreatedKeyspaces implements SchemaChangeNotifier {
        /**
         * A copy-on-write list is used because schema events arrive on another thread while the
         * test thread polls contains().
         */
        final List<String> names = new CopyOnWriteArrayList<>();
        /**
         * Only keyspace creation is recorded, since that is the one event the test checks.
         */
        public void keyspaceCreated(KeyspaceMetaData km) { names.add(km.getName()); }
        public void keyspaceChanged(KeyspaceMetaData oldKm, KeyspaceMetaData newKm) { }
        public void keyspaceDeleted(KeyspaceMetaData km) { }
        public void columnFamilyCreated(ColumnFamilyMetaData cfm) { }
        public void columnFamilyChanged(ColumnFamilyMetaData oldCfm, ColumnFamilyMetaData newCfm) { }
        public void columnFamilyDeleted(ColumnFamilyMetaData cfm) { }
    }

    @Test
    void createsMissingKeyspaceAndTablesThenQueries() throws Exception {
        LocalCassandra.connInfo();
        CassandraBasedDAO cbd = UstoreDAOFactory.createCassandraBasedDAO(LocalCassandra.HOST, LocalCassandra.PORT,
                LocalCassandra.JMX_PORT, LocalCassandra.USER, LocalCassandra.PASSWORD);
        CreatedKeyspaces notifier = new CreatedKeyspaces();
        assertTrue(cbd.registerSchemaChangeNotifier(notifier));
        // The local server is the only node, so the cluster reports one host.
        assertEquals(1, cbd.getAllHosts().size());

        SessionDAO dao = UstoreDAOFactory.createSessionDAO(LocalCassandra.HOST, LocalCassandra.PORT,
                LocalCassandra.JMX_PORT, LocalCassandra.USER, LocalCassandra.PASSWORD, null);
        UserStoreKeyspace ks = LocalCassandra.community(1801, "127.0.0.1");
        // Dropping first ensures that the insert below meets a missing keyspace, the case under
        // test.
        dao.executeQuery("DROP KEYSPACE IF EXISTS " + ks.getName());
        // the keyspace and its tables do not exist yet: the session layer creates them and retries
        dao.executeQuery("INSERT INTO " + ks.getName() + ".calllogids (set_id, ids) VALUES (18, {now()})",
                new CallHistoryKeyspaceBuilder(ks));
        // The set written with one now() value holds one element, showing the insert went through
        // once the keyspace and tables existed.
        assertEquals(1, dao.executeQuery("SELECT ids FROM " + ks.getName() + ".calllogids WHERE set_id = 18")
                .one().getSet("ids", java.util.UUID.class).size());
        // calllog is created by the builder alongside calllogids; a made-up table name checks the
        // negative case.
        assertTrue(dao.doesTableExist(ks.getName(), "calllog"));
        assertFalse(dao.doesTableExist(ks.getName(), "nosuchtable"));
        List<KeyspaceMetaData> keyspaces = new ArrayList<>();
        assertTrue(dao.getKeyspaces(keyspaces));
        assertTrue(keyspaces.stream().anyMatch(k -> k.getName().equals(ks.getName())));
        // Polls at most 100 times at 100 ms, about 10 seconds in all, and stops early once the
        // keyspace name shows up.
        for (int i = 0; i < 100 && !notifier.names.contains(ks.getName()); i++) {
            Thread.sleep(100); // schema events reach the listener asynchronously
        }
        // The message lists the names received, so a failure shows what the listener did see.
        assertTrue(notifier.names.contains(ks.getName()), notifier.names.toString());
        // Unregistering keeps this notifier from collecting events caused by other tests.
        cbd.unregisterSchemaChangeNotifier(notifier);
    }

    @Test
    void downgradesConsistencyWhenReplicasAreDown() throws Exception {
        LocalCassandra.connInfo();
        SessionDAO dao = UstoreDAOFactory.createSessionDAO(LocalCassandra.HOST, LocalCassandra.PORT,
                LocalCassandra.JMX_PORT, LocalCassandra.USER, LocalCassandra.PASSWORD, null);
        // replicas 127.0.0.1 (this server) and 127.0.0.2 (no server): ALL cannot be met
        UserStoreKeyspace ks = LocalCassandra.community(1811, "127.0.0.1", "127.0.0.2");
        CallHistoryKeyspaceBuilder builder = new CallHistoryKeyspaceBuilder(ks);
        // The keyspace and tables are created up front, so the only thing that can make the write
        // below fail is the consistency level.
        builder.createKeyspace(dao);
        builder.createColumnFamilies(dao);
        String insert = "INSERT INTO " + ks.getName() + ".calllogids (set_id, ids) VALUES (1, {now()})";
        SessionDAO.ExecuteOptions all = new SessionDAO.ExecuteOptions();
        all.setConsistencyLevel(ConsistencyLevel.ALL);
        // ALL cannot be met without downgrading, and the failure surfaces as a DMException.
        assertThrows(DMException.class, () -> dao.executeQuery(insert, all));
        // The same options object is reused, so the second attempt differs only in allowing a
        // retry at lower consistency.
        all.setDowngradingConsistencyRetry(true);
        dao.executeQuery(insert, all);
        // There is no WHERE clause because the fresh keyspace holds just this one row.
        assertEquals(1, dao.executeQuery("SELECT set_id FROM " + ks.getName() + ".calllogids").all().size());
        // Dropping the keyspace lets the next run create it again from scratch with both replicas.
        dao.executeQuery("DROP KEYSPACE " + ks.getName());
    }

    /** A user statement that goes on after a line break is logged with its password masked. */
    @Test
    void masksPasswordOfMultiLineUserStatement() {
        // Both the user name and the password become five asterisks, while the text after the line
        // break is kept unchanged.
        assertEquals("CREATE USER ***** WITH PASSWORD '*****'\n    NOSUPERUSER",
                new SessionDAO.CleanseQuery().purge("CREATE USER bob WITH PASSWORD 'secret'\n    NOSUPERUSER"));
    }
}
