/*
 * Tests that PPMAgentFactory.localInstance finds its agent through JNDI and keeps the first agent
 * it finds. LocalContextFactory returns a proxy Context whose lookups read the static BOUND map,
 * and setting INITIAL_CONTEXT_FACTORY makes new contexts use it. The test sees null while nothing
 * is bound, then binds an agent proxy under its global name and gets that instance back. It then
 * empties the map and still gets the same instance, which shows the factory does not look the
 * agent up again.
 */
package com.jaltatia.asm.ppm;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;

/** The PPM agent comes from the application server's naming context (here a local one). */
class PPMAgentFactoryTest {

    /**
     * Keyed by the text of the name passed to lookup; static so every context the factory creates
     * reads the same bindings the test writes.
     */
    private static final Map<String, Object> BOUND = new ConcurrentHashMap<>();

    /** The host's part: a naming context over BOUND (lookup only). */
    public static class LocalContextFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> env) {
            // close returns before args[0] is read. An unbound name in lookup throws
            // NameNotFoundException, and the first assertNull shows that localInstance reports
            // that case as null.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                    (proxy, m, args) -> {
                        if (m.getName().equals("close")) {
                            return null;
                        }
                        Object o = m.getName().equals("lookup") ? BOUND.get(String.valueOf(args[0])) : null;
                        if (o == null) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        return o;
                    });
        }
    }

    @Test
    void agentIsLookedUpUntilBoundThenKept() {
        // New InitialContext objects pick up this factory from the system property; the finally
        // clears the property and BOUND so later tests see neither.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, LocalContextFactory.class.getName());
        try {
            assertNull(PPMAgentFactory.localInstance());

            // the deployed PPM agent EJB: no call of it is made here
            PPMAgent agent = (PPMAgent) Proxy.newProxyInstance(PPMAgent.class.getClassLoader(),
                    new Class<?>[] { PPMAgent.class }, (proxy, m, args) -> null);
            BOUND.put("java:global/ppm/ppmagent/PPMAgentImpl", agent);
            assertSame(agent, PPMAgentFactory.localInstance());

            BOUND.clear();
            // With BOUND empty a fresh lookup would fail, so getting the same agent proves it was
            // kept from the previous call.
            assertSame(agent, PPMAgentFactory.localInstance());
        } finally {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            BOUND.clear();
        }
    }
}
