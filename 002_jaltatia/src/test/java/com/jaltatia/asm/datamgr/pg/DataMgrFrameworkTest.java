package com.jaltatia.asm.datamgr.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.dao.EmerNamespacePrioDAO;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** J2: DMFactory loads a DAO from asm, shares it, swaps its class by load rule and drops it on unRegister. */
class DataMgrFrameworkTest {

    /** The implementation the load rule names. */
    public static class SwappedDAO extends EmerNamespacePrioDAO {
        static volatile boolean destroyed;

        @Override
        public void destroy() {
            destroyed = true;
        }
    }

    /** Tracked by an application that registers twice. */
    public static class TwiceRegisteredDAO extends EmerNamespacePrioDAO {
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
        Pg.clear("asm", "asm_emer_namespace_priority");
        Pg.insert("asm_emer_namespace_priority", "id, namespace_priority", 3L, "WPS");
        DMFactory factory = Pg.factory();

        // an application of its own: a class loader the factory tracks apart from the other tests
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], previous));
        try {
            Properties rules = new Properties();
            rules.put(EmerNamespacePrioDAO.class.getName(), "IMPL=" + SwappedDAO.class.getName());
            factory.register(this, rules);

            EmerNamespacePrioDAO dao = factory.getDataMgr(EmerNamespacePrioDAO.class);
            assertEquals(SwappedDAO.class, dao.getClass());
            assertEquals("wps", dao.getNamespacePriority(3L));
            assertSame(dao, factory.getDataMgr(EmerNamespacePrioDAO.class));

            GenericAlarmHandler.create(); // unRegister cancels its timers; DMFactory starts it outside JUnit
            String app = DMUtilities.getCurrentThreadIdentity(null);
            assertTrue(factory.getApplicationDataMgrs().get(app).contains(dao));
            factory.unRegister();
            assertTrue(SwappedDAO.destroyed);
            assertFalse(factory.getApplicationDataMgrs().containsKey(app));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    void missingImplementationClassGivesTheRequestedClass() {
        DMFactory factory = Pg.factory();
        Properties rules = new Properties();
        rules.put(RequestedDAO.class.getName(), "IMPL=com.jaltatia.asm.datamgr.dao.NoSuchDAO");
        factory.register(this, rules);
        assertEquals(RequestedDAO.class, factory.getDataMgr(RequestedDAO.class).getClass());
    }

    @Test
    void aSecondRegistrationKeepsTheTrackedDataMgrs() {
        DMFactory factory = Pg.factory();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], previous));
        try {
            factory.register(this);
            factory.getDataMgr(TwiceRegisteredDAO.class);
            factory.register(new DataMgrFrameworkTest()); // another owner object of the same application
            GenericAlarmHandler.create();
            factory.unRegister();
            assertTrue(TwiceRegisteredDAO.destroyed);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
