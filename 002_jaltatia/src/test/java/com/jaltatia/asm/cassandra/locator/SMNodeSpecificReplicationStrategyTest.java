/*
 * Checks SMNodeSpecificReplicationStrategy through Cassandra's own lookup, validation and
 * construction, starting from the class name a CREATE KEYSPACE statement would give. It then
 * probes replica placement and the rejection of empty options. The last test builds an
 * SMLocatorDAO against an unreachable database URL and expects null SMs. It then expects a
 * non-null result once the DAO's private url field points at the configured database.
 */
package com.jaltatia.asm.cassandra.locator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.asm.datamgr.DatabaseConfig;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.cassandra.dht.Murmur3Partitioner;
import org.apache.cassandra.exceptions.ConfigurationException;
import org.apache.cassandra.locator.AbstractReplicationStrategy;
import org.apache.cassandra.locator.SimpleSnitch;
import org.apache.cassandra.locator.TokenMetadata;
import org.junit.jupiter.api.Test;

/** The keyspace-creation path a Cassandra 3.11 server takes for the class named in CREATE KEYSPACE. */
class SMNodeSpecificReplicationStrategyTest {
    /**
     * Fully qualified, as a keyspace statement must name a strategy class outside Cassandra's own
     * package.
     */
    private static final String CLASS_NAME = "com.jaltatia.asm.cassandra.locator.SMNodeSpecificReplicationStrategy";

    /**
     * Validation runs before construction, so bad options raise ConfigurationException just as
     * when a keyspace is created; "community_1_2" is only the keyspace name passed through.
     */
    private static AbstractReplicationStrategy create(Map<String, String> options) throws ConfigurationException {
        TokenMetadata tm = new TokenMetadata();
        Class<AbstractReplicationStrategy> cls = AbstractReplicationStrategy.getClass(CLASS_NAME);
        AbstractReplicationStrategy.validateReplicationStrategy("community_1_2", cls, tm, new SimpleSnitch(), options);
        return AbstractReplicationStrategy.createReplicationStrategy("community_1_2", cls, tm, new SimpleSnitch(), options);
    }

    @Test
    void replicasAreTheEndpointsForEveryToken() throws Exception {
        // Two listed endpoints give replication factor 2, and both addresses, in listed order, are
        // the replicas.
        AbstractReplicationStrategy strategy = create(Collections.singletonMap("endpoints", "127.0.0.1,127.0.0.2"));
        assertEquals(2, strategy.getReplicationFactor());
        // Token 42 and an empty TokenMetadata are arbitrary: the replicas come from the option,
        // not from the ring.
        assertEquals(Arrays.asList(InetAddress.getByName("127.0.0.1"), InetAddress.getByName("127.0.0.2")),
                strategy.calculateNaturalEndpoints(new Murmur3Partitioner.LongToken(42L), new TokenMetadata()));
    }

    @Test
    void keyspaceWithoutEndpointsIsRejected() {
        // An empty endpoint list must fail validation, not yield a strategy with no replicas.
        assertThrows(ConfigurationException.class, () -> create(Collections.singletonMap("endpoints", "")));
    }

    /** The SM locator built while the database is down gives no SMs, and connects once it is back. */
    @Test
    void locatorBuiltWhileTheDatabaseIsDownConnectsLater() throws Exception {
        String previous = System.getProperty("asm.db.url.asm");
        // A loopback URL on port 1, where nothing is expected to listen, makes the database
        // unreachable while the DAO is built.
        System.setProperty("asm.db.url.asm", "jdbc:postgresql://127.0.0.1:1/asm");
        SMLocatorDAO dao;
        try {
            dao = new SMLocatorDAO();
        } finally {
            if (previous == null) {
                System.clearProperty("asm.db.url.asm");
            } else {
                System.setProperty("asm.db.url.asm", previous);
            }
        }
        // With no database the DAO answers null rather than throwing.
        assertNull(dao.getSMs());
        // Reflection swaps in the configured "asm" URL without rebuilding the DAO, so the next
        // getSMs must connect by itself.
        Field url = SMLocatorDAO.class.getDeclaredField("url"); // the database is back
        url.setAccessible(true);
        url.set(dao, DatabaseConfig.getInstance().getUrl("asm"));
        assertNotNull(dao.getSMs());
    }
}
