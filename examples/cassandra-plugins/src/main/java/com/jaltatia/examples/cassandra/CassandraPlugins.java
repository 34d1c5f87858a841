/*
 * Writes two SM instances and their assignment to community 9900 into PostgreSQL, then does a
 * node's part. It builds the seed provider named by the classpath cassandra.yaml and puts each
 * seed on a token ring. It then asks SMNodeSpecificReplicationStrategy, configured with the
 * community's replica addresses as its 'endpoints' option, which nodes hold a sample row.
 * Provisioning runs first so the rows exist before the seed provider and SMLocatorDAO are queried.
 */
package com.jaltatia.examples.cassandra;

import com.jaltatia.asm.cassandra.locator.SMLocatorDAO;
import com.jaltatia.asm.cassandra.locator.TokenComps;
import com.jaltatia.asm.datamgr.DatabaseConfig;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.cassandra.config.Config;
import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.config.YamlConfigurationLoader;
import org.apache.cassandra.db.marshal.CompositeType;
import org.apache.cassandra.db.marshal.LongType;
import org.apache.cassandra.dht.IPartitioner;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.locator.AbstractReplicationStrategy;
import org.apache.cassandra.locator.IEndpointSnitch;
import org.apache.cassandra.locator.SeedProvider;
import org.apache.cassandra.locator.TokenMetadata;
import org.apache.cassandra.utils.FBUtilities;

/**
 * Does a Cassandra 3.11 node's part for the SM plug-ins: at start-up it builds the seed provider that
 * cassandra.yaml names and asks it for the seeds; for a community keyspace (CREATE KEYSPACE ... 'class' :
 * SMNodeSpecificReplicationStrategy) it asks the strategy for the replicas of a row's token.
 */
public class CassandraPlugins {

    /**
     * COMMUNITY + 1 and COMMUNITY + 2 (9901 and 9902) serve as both the SM instance ids and the
     * assignment ids, and 9901 is also the row key's asm id.
     */
    static final long COMMUNITY = 9900L;

    public static void main(String[] args) throws Exception {
        provisionSMs();

        Config conf = new YamlConfigurationLoader().loadConfig(CassandraPlugins.class.getResource("/cassandra.yaml"));
        // The named class must have a public constructor taking the yaml's parameter Map;
        // otherwise reflection throws NoSuchMethodException.
        SeedProvider seedProvider = (SeedProvider) Class.forName(conf.seed_provider.class_name)
                .getConstructor(Map.class).newInstance(conf.seed_provider.parameters);
        List<InetAddress> seeds = seedProvider.getSeeds();
        System.out.println("seeds from the SM instances: " + seeds);

        // the ring: each seed node owns one token
        IPartitioner partitioner = FBUtilities.newPartitioner(conf.partitioner);
        // The false argument means no dynamic snitch wrapper: the yaml's snitch class is used as
        // is, and the next line installs it as the node-wide snitch.
        IEndpointSnitch snitch = DatabaseDescriptor.createEndpointSnitch(false, conf.endpoint_snitch);
        DatabaseDescriptor.setEndpointSnitch(snitch);
        TokenMetadata ring = new TokenMetadata();
        for (InetAddress seed : seeds) {
            // Tokens are random, so the ring positions differ on every run.
            ring.updateNormalToken(partitioner.getRandomToken(), seed);
        }

        // a row key: the composite (asm id, bsm id, community id, set id); its community's keyspace
        // names the community's SMs as 'endpoints'
        ByteBuffer key = CompositeType.build(LongType.instance.decompose(COMMUNITY + 1), LongType.instance.decompose(0L),
                LongType.instance.decompose(COMMUNITY), LongType.instance.decompose(42L));
        // duplicate() gives TokenComps its own position and limit over the same bytes, so reading
        // the components cannot move key's position before getToken hashes it.
        TokenComps comps = new TokenComps(key.duplicate());
        String endpoints = SMLocatorDAO.getInstance().getReplicasByUserCommunity(comps.getCommId()).stream()
                .map(InetAddress::getHostAddress).collect(Collectors.joining(","));
        String keyspace = "community_" + comps.getCommId();
        Map<String, String> options = Collections.singletonMap("endpoints", endpoints);
        Class<AbstractReplicationStrategy> cls =
                AbstractReplicationStrategy.getClass("com.jaltatia.asm.cassandra.locator.SMNodeSpecificReplicationStrategy");
        // Builds a throwaway instance and runs its option checks, so a bad 'endpoints' value fails
        // here with ConfigurationException before the strategy in use is created.
        AbstractReplicationStrategy.validateReplicationStrategy(keyspace, cls, ring, snitch, options);
        AbstractReplicationStrategy strategy =
                AbstractReplicationStrategy.createReplicationStrategy(keyspace, cls, ring, snitch, options);

        // The token is hashed from the whole composite key, not from the community id alone.
        Token token = partitioner.getToken(key);
        System.out.println(keyspace + " " + options + ": key " + comps + ", token " + token
                + ", replicas " + strategy.getNaturalEndpoints(token));
    }

    /** Two SM instances on loopback serving one user community (System Manager provisioning). */
    static void provisionSMs() throws SQLException {
        DatabaseConfig db = DatabaseConfig.getInstance();
        try (Connection c = DriverManager.getConnection(db.getUrl("asm"), db.getUser(), db.getPassword())) {
            for (long n = 1; n <= 2; n++) {
                // Deleting by id first lets the program be rerun without leftover or duplicate
                // rows.
                update(c, "DELETE FROM asminstance WHERE id = ?", COMMUNITY + n);
                update(c, "DELETE FROM asmusercommunityassign WHERE asminstance_id = ?", COMMUNITY + n);
                update(c, "INSERT INTO asminstance (id, managementaccesspointhostname, sm_type) VALUES (?, ?, 'SM')",
                        COMMUNITY + n, "127.0.0." + n);
                update(c, "INSERT INTO asmusercommunityassign (id, asminstance_id, asmusercommunity_id, priorityorder)"
                        + " VALUES (?, ?, ?, ?)", COMMUNITY + n, COMMUNITY + n, COMMUNITY, (int) n);
            }
        }
    }

    /**
     * Binds the arguments to the placeholders in order, since JDBC indexes start at 1. setObject
     * leaves the SQL type to the driver, and under the connection's default auto-commit each
     * statement commits on its own.
     */
    static void update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }
}
