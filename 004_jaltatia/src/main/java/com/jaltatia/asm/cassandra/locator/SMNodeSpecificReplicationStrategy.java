package com.jaltatia.asm.cassandra.locator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cassandra.dht.Token;
import org.apache.cassandra.exceptions.ConfigurationException;
import org.apache.cassandra.locator.AbstractReplicationStrategy;
import org.apache.cassandra.locator.IEndpointSnitch;
import org.apache.cassandra.locator.TokenMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cassandra replication strategy that keeps every row of a keyspace on the nodes named by its
 * 'endpoints' option (comma separated addresses of the SMs serving the user community), e.g.
 * {'class' : 'com.jaltatia.asm.cassandra.locator.SMNodeSpecificReplicationStrategy', 'endpoints' : '10.0.0.1,10.0.0.2'}.
 */
public class SMNodeSpecificReplicationStrategy extends AbstractReplicationStrategy
{
    private final static Logger logger = LoggerFactory.getLogger(SMNodeSpecificReplicationStrategy.class);

    static final String ENDPOINTS_OPTION = "endpoints";

    /** Addresses that resolved; validateOptions rejects the keyspace if any did not. */
    private final List<InetAddress> endpoints = new ArrayList<InetAddress>();

    public SMNodeSpecificReplicationStrategy(String keyspaceName, TokenMetadata tokenMetadata,
            IEndpointSnitch snitch, Map<String, String> configOptions)
    {
        super(keyspaceName, tokenMetadata, snitch, configOptions);
        for (String endpoint : endpointNames()) {
            try {
                endpoints.add(InetAddress.getByName(endpoint));
            } catch (UnknownHostException e) {
                logger.error("Keyspace " + keyspaceName + ": unknown endpoint " + endpoint, e);
            }
        }
    }

    private List<String> endpointNames()
    {
        List<String> names = new ArrayList<String>();
        String option = configOptions.get(ENDPOINTS_OPTION);
        if (option != null) {
            for (String name : option.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    /**
     * The replicas are the same for every token: the configured endpoints, in their given order.
     */
    @Override
    public List<InetAddress> calculateNaturalEndpoints(Token searchToken, TokenMetadata tokenMetadata)
    {
        return new ArrayList<InetAddress>(endpoints);
    }

    @Override
    public int getReplicationFactor()
    {
        return endpoints.size();
    }

    @Override
    public void validateOptions() throws ConfigurationException
    {
        List<String> names = endpointNames();
        if (names.isEmpty()) {
            throw new ConfigurationException(getClass().getSimpleName() + " needs the '" + ENDPOINTS_OPTION
                    + "' option listing at least one address");
        }
        if (names.size() != endpoints.size()) {
            throw new ConfigurationException("Unknown host in '" + ENDPOINTS_OPTION + "' option: " + names);
        }
    }

    @Override
    public void maybeWarnOnOptions()
    {
    }
}
