package com.jaltatia.asm.ppm.mega.common;

import java.util.concurrent.TimeUnit;

/**
 * Configuration parameters for <code>com.jaltatia.asm.ppm.mega.common</code>
 * classes. This class serves as a container for all configuration parameters.
 */
public class RestClientConfiguration {
    /**
     * Defaults: 20 pooled connections in total, and 20 per route, so one host can take the whole
     * pool. Setters store values as given, with no range check.
     */
    private int MAX_CONNECTIONS                  = 20;                                    // Max Client connections in the pool
    private int MAX_CONNECTIONS_PER_ROUTE        = 20;                                    // Max Client connections in the pool for a specific route/host
    /**
     * Every timeout and lifetime here is in milliseconds: 10 s is 10000, 60 s is 60000, and 5 min
     * is 300000.
     */
    private long READ_CONNECTION_TIMEOUT_MS      = TimeUnit.SECONDS.toMillis(10);         // Socket read timeout
    private long IDLE_SOCKET_TIMEOUT_MS          = TimeUnit.SECONDS.toMillis(60);         // Time out for idle socket in the pool
    private long connectionTTLMS                 = TimeUnit.MINUTES.toMillis(5);          // Connection life span


    /**
     * @return the max connections
     */
    public int getMaxConnections() {
        return MAX_CONNECTIONS;
    }

    /**
     * @param maxConnections the max connections to set
     */
    public void setMaxConnections(int maxConnections) {
        MAX_CONNECTIONS = maxConnections;
    }

    /**
     * @return the max connections per route
     */
    public int getMaxConnectionsPerRoute() {
        return MAX_CONNECTIONS_PER_ROUTE;
    }

    /**
     * @param maxConnectionsPerRoute the max connections per route to set
     */
    public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        MAX_CONNECTIONS_PER_ROUTE = maxConnectionsPerRoute;
    }

    /**
     * @return the read connection timeout in milliseconds
     */
    public long getReadConnectionTimeout() {
        return READ_CONNECTION_TIMEOUT_MS;
    }

    /**
     * @param readConectionTimeout the read connection timeout in milliseconds to set
     */
    public void setReadConectionTimeout(long readConectionTimeout) {
        READ_CONNECTION_TIMEOUT_MS = readConectionTimeout;
    }


    /**
     * Idle socket timeout in milliseconds; 60000 unless set.
     */
    public long getIdleSocketTimeout() {
        return IDLE_SOCKET_TIMEOUT_MS;
    }

    public void setIdleSocketTimeout(long idleSocketTimeout) {
        IDLE_SOCKET_TIMEOUT_MS = idleSocketTimeout;
    }

    /**
     * Connection lifetime in milliseconds; 300000 unless set.
     */
    public long getConnectionTTLMS() {
        return connectionTTLMS;
    }

    public void setConnectionTTLMS(long connectionTTLMS) {
        this.connectionTTLMS = connectionTTLMS;
    }


    @Override
    public String toString() {
        return "RestClientConfiguration [MAX_CONNECTIONS=" + MAX_CONNECTIONS + ", MAX_CONNECTIONS_PER_ROUTE="
                + MAX_CONNECTIONS_PER_ROUTE + ", READ_CONNECTION_TIMEOUT_MS=" + READ_CONNECTION_TIMEOUT_MS
                + ", IDLE_SOCKET_TIMEOUT_MS=" + IDLE_SOCKET_TIMEOUT_MS + ", connectionTTLMS=" + connectionTTLMS + "]";
    }


}
