/*
 * Exercises DMFactory and the DAO framework against a live asm database. It covers load rules that
 * put another class in place of a requested DAO, per-application tracking and destroy on
 * unRegister, listener calls on reinit and on table events, keeping cached rows when a reload
 * fails, and a timed-out insert. Each test writes rows through Pg, then reloads the DAO or sends a
 * DAOTableEvent so that the DAO sees them. Tests that register an application install a fresh
 * context class loader and restore the old one in finally, so later tests run under the usual
 * loader.
 */
package com.jaltatia.asm.datamgr.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.dao.AsmStorageClusterDAO;
import com.jaltatia.asm.datamgr.dao.EmerNamespacePrioDAO;
import com.jaltatia.asm.datamgr.dao.RtsHostDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.DaoConnectionPool;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmStorageCluster;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** DMFactory loads a DAO from asm, shares it, swaps its class by load rule and drops it on unRegister. */
class DataMgrFrameworkTest {

    /** The implementation the load rule names. */
    public static class SwappedDAO extends EmerNamespacePrioDAO {
        /**
         * Static so the test can read it after unRegister without holding the instance, and
         * volatile so a write from any thread is seen by the test thread.
         */
        static volatile boolean destroyed;

        @Override
        public void destroy() {
            // Only records the call and does not call the inherited destroy, so the test sees just
            // that unRegister reached this instance.
            destroyed = true;
        }
    }

    /** Tracked by an application that registers twice. */
    public static class TwiceRegisteredDAO extends EmerNamespacePrioDAO {
        /**
         * Set by destroy, which is how the test sees that the DAO was still tracked after a second
         * register call.
         */
        static volatile boolean destroyed;

        @Override
        public void destroy() {
            destroyed = true;
        }
    }

    /** Requested under a load rule whose implementation class is missing. */
    public static class RequestedDAO extends EmerNamespacePrioDAO {
    }

    @Test
    void loadShareSwapAndUnregister() throws Exception {
        // Cleared first so that the DAO caches only row 3, whatever earlier tests left in the
        // table.
        Pg.clear("asm", "asm_emer_namespace_priority");
        Pg.insert("asm_emer_namespace_priority", "id, namespace_priority", 3L, "WPS");
        DMFactory factory = Pg.factory();

        // an application of its own: a class loader the factory tracks apart from the other tests
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The new loader has no URLs of its own and delegates to the previous one, so classes
        // resolve as before, but the thread now shows a different loader object.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], previous));
        try {
            Properties rules = new Properties();
            // The key is the requested class name and the value IMPL= names the class the factory
            // instantiates in its place.
            rules.put(EmerNamespacePrioDAO.class.getName(), "IMPL=" + SwappedDAO.class.getName());
            factory.register(this, rules);

            EmerNamespacePrioDAO dao = factory.getDataMgr(EmerNamespacePrioDAO.class);
            // The factory returned an instance of the class the rule names, typed as the requested
            // class.
            assertEquals(SwappedDAO.class, dao.getClass());
            // The row holds WPS and the getter returns wps, so the value is lower-cased on the way
            // out.
            assertEquals("wps", dao.getNamespacePriority(3L));
            // A second request returns the same object rather than loading a new one.
            assertSame(dao, factory.getDataMgr(EmerNamespacePrioDAO.class));

            GenericAlarmHandler.create(); // unRegister cancels its timers; DMFactory starts it outside JUnit
            // The key under which getApplicationDataMgrs lists the DataMgrs handed out to this
            // application.
            String app = DMUtilities.getCurrentThreadIdentity(null);
            assertTrue(factory.getApplicationDataMgrs().get(app).contains(dao));
            // unRegister calls destroy on each tracked DataMgr and removes the application's
            // entry, as the next two assertions check.
            factory.unRegister();
            assertTrue(SwappedDAO.destroyed);
            assertFalse(factory.getApplicationDataMgrs().containsKey(app));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** A DAO whose main collection is nested: storage clusters by type, then by id. */
    public static class ClustersByTypeDAO extends AsmStorageClusterDAO {
        /**
         * Rebuilt on each call from getStorageClusters and grouped by cluster type; with cluster 5
         * of type USTORE the result is {USTORE={5=cluster}}.
         */
        @Override
        protected Object getMainCollection() {
            Map<String, Map<Long, AsmStorageCluster>> byType = new HashMap<>();
            // computeIfAbsent creates the inner map the first time a type is seen, so each type
            // key holds only its own clusters.
            getStorageClusters().forEach((id, c) -> byType.computeIfAbsent(c.getClusterType(), t -> new HashMap<>()).put(id, c));
            return byType;
        }
    }

    /** A reload that moves an entry from one top-level key to a new one tells the listeners of both. */
    @Test
    void reinitOfANestedMapNotifiesRemovedAndAddedKeys() throws Exception {
        Pg.clear("asm", "asm_storage_cluster");
        Pg.insert("asm_storage_cluster", "id, name, cluster_type", 5L, "east", "USTORE");
        ClustersByTypeDAO dao = Pg.load(ClustersByTypeDAO.class);
        AsmStorageCluster before = dao.getStorageClusterById(5L);
        List<String> changes = new ArrayList<>();
        DMListener listener = (oldObject, newObject) -> changes.add(oldObject + " -> " + newObject);
        dao.registerListener(listener);
        // After this update, cluster 5 sits under BRANCH instead of USTORE, so the reloaded main
        // collection loses one top-level key and gains another.
        Pg.run("asm", "UPDATE asm_storage_cluster SET cluster_type = ? WHERE id = ?", "BRANCH", 5L);
        assertEquals(DataMgr.Status.OKAY, dao.reinit());
        AsmStorageCluster after = dao.getStorageClusterById(5L);
        assertEquals("BRANCH", after.getClusterType());
        // Two calls in this order: the old object with null for the key that went away, then null
        // with the new object for the key that appeared; the text comes from each object's
        // toString.
        assertEquals(List.of(before + " -> null", "null -> " + after), changes);
    }

    /** A changed application system type reaches the listeners of the RTS DAO. */
    @Test
    void changedApplicationSystemTypeNotifiesListeners() throws Exception {
        Pg.clear("asm", "rts_applicationsystemtype");
        Pg.insert("rts_applicationsystemtype", "id, name", 4L, "AADS");
        RtsHostDAO dao = Pg.load(RtsHostDAO.class);
        List<String> changes = new ArrayList<>();
        DMListener listener = (oldObject, newObject) -> changes.add(oldObject + " -> " + newObject);
        dao.registerListener(listener);
        Pg.run("asm", "UPDATE rts_applicationsystemtype SET name = ? WHERE id = ?", "AADS2", 4L);
        // The event carries table, operation and id; the DAO reads row 4 again from the database,
        // now named AADS2.
        dao.updateDAO(new DAOTableEvent("rts_applicationsystemtype", DAOReplicationEvent.OperationType.UPDATE, 4L));
        assertEquals(4L, dao.getApplicationSystemTypeId("AADS2"));
        // One call, with null as the old object and the reloaded type, shown by its toString, as
        // the new one.
        assertEquals(List.of("null -> RtsApplicationSystemType [id=4, name=AADS2]"), changes);
    }

    /** DELETE events for rows already gone from the database take them out of the RTS DAO. */
    @Test
    void deletedRtsRowsLeaveTheCache() throws Exception {
        Pg.clear("asm", "rts_host", "rts_applicationsystem", "rts_applicationsystemtype");
        Pg.insert("rts_host", "id, address, isdeleted", 6L, "192.0.2.6", false);
        // Application system 60 refers to host 6 by host_id and to type 4 by appsystemtypeid, so
        // one lookup reaches across all three tables.
        Pg.insert("rts_applicationsystem", "id, appsystemtypeid, host_id, isdeleted", 60L, 4L, 6L, false);
        Pg.insert("rts_applicationsystemtype", "id, name", 4L, "AADS");
        RtsHostDAO dao = Pg.load(RtsHostDAO.class);
        // The address list for system 60 is reached through its host row.
        assertEquals(List.of("192.0.2.6"), dao.getAadsServerIpAddressList(60L));
        // The rows are gone before the events arrive, so the DAO cannot read them again and must
        // drop its cached entries from the events alone.
        Pg.clear("asm", "rts_host", "rts_applicationsystem", "rts_applicationsystemtype");
        // One DELETE event per table; after all three, each lookup below returns null.
        dao.updateDAO(new DAOTableEvent("rts_applicationsystem", DAOReplicationEvent.OperationType.DELETE, 60L));
        dao.updateDAO(new DAOTableEvent("rts_host", DAOReplicationEvent.OperationType.DELETE, 6L));
        dao.updateDAO(new DAOTableEvent("rts_applicationsystemtype", DAOReplicationEvent.OperationType.DELETE, 4L));
        assertNull(dao.getRtsApplicationSystemMap(60L));
        assertNull(dao.getRtsHostMap(6L));
        assertNull(dao.getApplicationSystemTypeId("AADS"));
    }

    /** A reload that cannot reach the database reports FAIL and keeps the RTS hosts it had. */
    @Test
    void failedRtsReloadKeepsTheCache() throws Exception {
        Pg.clear("asm", "rts_host");
        Pg.insert("rts_host", "id, address, isdeleted", 6L, "192.0.2.6", false);
        RtsHostDAO dao = Pg.load(RtsHostDAO.class);
        DaoConnectionPool pool = new DaoConnectionPool();
        pool.setUrl("jdbc:postgresql://127.0.0.1:1/asm"); // nothing listens there
        pool.setUser("asm");
        pool.setPoolSize(1);
        pool.setQueryTimeout(5000);
        JDBCBasedDAO unreachable = new JDBCBasedDAO();
        unreachable.setConnectionPool(pool);
        // Pg.load returned the factory's shared instance, so from here on this DAO reads through
        // the unreachable pool until the finally block puts the shared data source back.
        dao.setDataSource(unreachable);
        try {
            // The failed reload reports FAIL and keeps host 6, which it loaded earlier, in its
            // cache.
            assertEquals(DataMgr.Status.FAIL, dao.reinit());
            assertEquals("192.0.2.6", dao.getRtsHostMap(6L).getAddress());
        } finally {
            // Restoring the data source and reloading leaves the shared DAO usable for later
            // tests; shutdown then releases the unreachable pool.
            dao.setDataSource(Pg.factory().getDataSource());
            dao.reinit();
            unreachable.shutdown();
        }
    }

    /** An insert that outlasts its timeout is not run a second time: the first one still commits. */
    @Test
    void timedOutInsertIsWrittenOnce() throws Exception {
        Pg.clear("asm", "rts_applicationsystemtype");
        DatabaseConfig config = DatabaseConfig.getInstance();
        DaoConnectionPool pool = new DaoConnectionPool();
        pool.setUrl(config.getUrl("asm"));
        pool.setUser(config.getUser());
        pool.setPassword(config.getPassword());
        pool.setDriverClass(config.getDriver());
        // Two connections and one retry, with a query timeout that the half-second pg_sleep below
        // outlasts, so executeUpdate throws DMException.
        pool.setPoolSize(2);
        pool.setRetries(1);
        pool.setQueryTimeout(200);
        JDBCBasedDAO dataSource = new JDBCBasedDAO();
        dataSource.setConnectionPool(pool);
        assertThrows(DMException.class, () -> dataSource.executeUpdate(
            "INSERT INTO rts_applicationsystemtype SELECT 9, 'slow' FROM pg_sleep(0.5)", new Object[0]));
        // Waits long enough for the first insert to finish and commit before the count is taken.
        Thread.sleep(1500);
        try (Connection c = DriverManager.getConnection(config.getUrl("asm"), config.getUser(), config.getPassword());
             ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM rts_applicationsystemtype WHERE id = 9")) {
            rs.next();
            // A count of 1 shows the row was written once: the statement that timed out still
            // committed and was not run again.
            assertEquals(1, rs.getInt(1));
        }
        // Closes the pool created for this test.
        dataSource.shutdown();
    }

    @Test
    void missingImplementationClassGivesTheRequestedClass() {
        DMFactory factory = Pg.factory();
        Properties rules = new Properties();
        // No class by this name exists, so the load rule cannot be followed.
        rules.put(RequestedDAO.class.getName(), "IMPL=com.jaltatia.asm.datamgr.dao.NoSuchDAO");
        factory.register(this, rules);
        // The factory falls back to instantiating the requested class itself.
        assertEquals(RequestedDAO.class, factory.getDataMgr(RequestedDAO.class).getClass());
    }

    @Test
    void aSecondRegistrationKeepsTheTrackedDataMgrs() {
        DMFactory factory = Pg.factory();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], previous));
        try {
            // Registers without load rules, so the DAO below is the class as requested.
            factory.register(this);
            factory.getDataMgr(TwiceRegisteredDAO.class);
            // The context class loader is unchanged, so this owner belongs to the same application
            // as the first.
            factory.register(new DataMgrFrameworkTest()); // another owner object of the same application
            // Started before unRegister, as in the first test, since unRegister cancels its
            // timers.
            GenericAlarmHandler.create();
            factory.unRegister();
            // The DAO handed out before the second register call is still tracked, so unRegister
            // destroys it.
            assertTrue(TwiceRegisteredDAO.destroyed);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
