/*
 * Puts full replicas of every token on the hosts resolved from the 'endpoints' option, in their
 * given order, through the Cassandra 5.0 replica API.
 */
package com.jaltatia.asm.cassandra.locator;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.exceptions.ConfigurationException;
import org.apache.cassandra.locator.AbstractReplicationStrategy;
import org.apache.cassandra.locator.EndpointsForRange;
import org.apache.cassandra.locator.IEndpointSnitch;
import org.apache.cassandra.locator.InetAddressAndPort;
import org.apache.cassandra.locator.Replica;
import org.apache.cassandra.locator.ReplicationFactor;
import org.apache.cassandra.locator.TokenMetadata;

/**
 * Stands in for the project's server plug-in of the same name (written for the Cassandra 3.11 API,
 * 004_jaltatia) on the Cassandra 5.0 test server: every row of the keyspace lives on the nodes
 * named by the 'endpoints' option (comma separated addresses), in the given order.
 */
public class SMNodeSpecificReplicationStrategy extends AbstractReplicationStrategy
{
    private final List<InetAddressAndPort> endpoints = new ArrayList<>();
    private final List<String> unknown = new ArrayList<>();

    public SMNodeSpecificReplicationStrategy(String keyspaceName, TokenMetadata tokenMetadata,
            IEndpointSnitch snitch, Map<String, String> configOptions)
    {
        super(keyspaceName, tokenMetadata, snitch, configOptions);
        String option = configOptions.get("endpoints");
        if (option != null) {
            for (String name : option.split(",")) {
                if (name.trim().isEmpty())
                    continue;
                try {
                    endpoints.add(InetAddressAndPort.getByName(name.trim()));
                } catch (UnknownHostException e) {
                    unknown.add(name.trim());
                }
            }
        }
    }

    @Override
    public EndpointsForRange calculateNaturalReplicas(Token searchToken, TokenMetadata tokenMetadata)
    {
        Token end = TokenMetadata.firstToken(tokenMetadata.sortedTokens(), searchToken);
        Range<Token> range = new Range<>(tokenMetadata.getPredecessor(end), end);
        EndpointsForRange.Builder replicas = new EndpointsForRange.Builder(range, endpoints.size());
        for (InetAddressAndPort endpoint : endpoints)
            replicas.add(Replica.fullReplica(endpoint, range));
        return replicas.build();
    }

    @Override
    public ReplicationFactor getReplicationFactor()
    {
        return ReplicationFactor.fullOnly(endpoints.size());
    }

    @Override
    public void validateOptions() throws ConfigurationException
    {
        // Unlike the project's class, unresolved names are kept, not logged, and checked first, so
        // an option of only unknown hosts reports those hosts.
        if (!unknown.isEmpty())
            throw new ConfigurationException("Unknown host in 'endpoints' option: " + unknown);
        if (endpoints.isEmpty())
            throw new ConfigurationException("SMNodeSpecificReplicationStrategy needs the 'endpoints' option");
    }
}
