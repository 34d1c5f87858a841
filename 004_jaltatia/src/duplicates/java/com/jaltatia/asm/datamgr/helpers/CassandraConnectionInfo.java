/*
 * Holds the address of a Cassandra connection (host, native port, JMX port) and its optional SSL
 * options, together with two mutable settings holders, one for query logging limits and one for
 * rate limiting. Only host, the two ports and sslOptions take part in equals, hashCode and
 * toString, so two instances that differ only in logging or rate-limit settings compare equal.
 * Both holders are inner (non-static) classes, so creating one outside this class needs an
 * enclosing instance, as in info.new RateLimitingParms().
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.ustore.CassandraSSLOptions;

/**
 * A holder for some details about a Cassandra connection.
 */
public class CassandraConnectionInfo {
    protected String host;
    protected int port;
    protected int jmxPort;
    
    /**
     * All four limits are boxed and start as null, so a null getter result means the limit was
     * never set; no default is applied here.
     */
    public class ConstantQueryLogger {
        private Long slowQueryThresholdMS;
        private Integer  maxLoggedParams;
        private Integer  maxParamsValueLength;
        private Integer  maxQueryStringLength;
        
        public Long getSlowQueryThresholdMS() {
            return slowQueryThresholdMS;
        }
        public void setSlowQueryThresholdMS(Long slowQueryThresholdMS) {
            this.slowQueryThresholdMS = slowQueryThresholdMS;
        }
        public Integer getMaxLoggedParams() {
            return maxLoggedParams;
        }
        public void setMaxLoggedParams(Integer maxLoggedParams) {
            this.maxLoggedParams = maxLoggedParams;
        }
        public Integer getMaxParamsValueLength() {
            return maxParamsValueLength;
        }
        public void setMaxParamsValueLength(Integer maxParamsValueLength) {
            this.maxParamsValueLength = maxParamsValueLength;
        }
        public Integer getMaxQueryStringLength() {
            return maxQueryStringLength;
        }
        public void setMaxQueryStringLength(Integer maxQueryStringLength) {
            this.maxQueryStringLength = maxQueryStringLength;
        }
        @Override
        public String toString() {
            return "ConstantQueryLogger [slowQueryThresholdMS="
                    + slowQueryThresholdMS + ", maxLoggedParams="
                    + maxLoggedParams + ", maxParamsValueLength="
                    + maxParamsValueLength + ", maxQueryStringLength="
                    + maxQueryStringLength + "]";
        }
    }
    
    /**
     * Both values start at 0 rather than null; toString labels the object "CassandraRateLimiting",
     * not with this class name.
     */
    public class RateLimitingParms {
        private Integer maxRequests               = 0;
        private Integer maxQueryWaitTimeoutMs     = 0;
        
        public Integer getMaxRequests() {
            return maxRequests;
        }
        public Integer getMaxQueryWaitTimeoutMs() {
            return maxQueryWaitTimeoutMs;
        }

        public void setMaxRequests(Integer maxRequests) {
            this.maxRequests = maxRequests;
        }
        
        public void setMaxQueryWaitTimeoutMs(Integer maxQueryWaitTimeoutMs) {
            this.maxQueryWaitTimeoutMs = maxQueryWaitTimeoutMs;
        }
        
        @Override
        public String toString() {
            return "CassandraRateLimiting [maxRequests=" + maxRequests
                    + ", maxQueryWaitTimeoutMs=" + maxQueryWaitTimeoutMs + "]";
        }
    }
    
    /**
     * Each instance starts with its own holder; the five-argument constructor and
     * setRateLimitingParms replace it with whatever reference they are given.
     */
    protected RateLimitingParms         rateLimitingParms     = new RateLimitingParms();
    // used to indicate if the connection is encrypted or unencrypted (null when unencrypted).
    protected CassandraSSLOptions  sslOptions;
    /**
     * Created eagerly like rateLimitingParms and replaced only through setConstQueryLogger; it is
     * excluded from equality and hashing.
     */
    protected ConstantQueryLogger          constQueryLogger      = new ConstantQueryLogger();

    /**
     * Keeps the default rate-limiting and query-logger holders created by the field initializers.
     */
    public CassandraConnectionInfo(String host, int port, int jmxPort, CassandraSSLOptions sslOptions) {
        this.host = host;
        this.port = port;
        this.jmxPort = jmxPort;
        this.sslOptions = sslOptions;
    }

    public CassandraConnectionInfo(String host, int port, int jmxPort, CassandraSSLOptions sslOptions,
                                   RateLimitingParms rlp) {
        this.host = host;
        this.port = port;
        this.jmxPort = jmxPort;
        this.sslOptions = sslOptions;
        this.rateLimitingParms = rlp;
    }

    /**
     * @deprecated This should not be called, CassandraSSLOptions should be used instead
     */
    @Deprecated
    public CassandraConnectionInfo(String host, int port, int jmxPort, boolean isConnectionEncrypted) {
        this.host = host;
        this.port = port;
        this.jmxPort = jmxPort;
        // Only false is accepted; true throws before sslOptions is assigned, so no encrypted
        // instance can come from this constructor.
        if(isConnectionEncrypted) {
            throw new IllegalArgumentException("isConnectionEncrypted is true but TLS is not supported. " +
            "Use constructor with SSLOptions argument for TLS support.");
        }
        // The null marks the connection as unencrypted, matching what getSslOptions reports for
        // the other constructors when they are passed null.
        this.sslOptions = null;
    }

    public String getHost() {
        return host;
    }
    public int getPort() {
        return port;
    }
    public int getJmxPort() {
        return jmxPort;
    }
    public CassandraSSLOptions getSslOptions() {
        return sslOptions;
    }

    public ConstantQueryLogger getConstQueryLogger() {
        return constQueryLogger;
    }

    public void setConstQueryLogger(ConstantQueryLogger constQueryLogger) {
        this.constQueryLogger = constQueryLogger;
    }

    public RateLimitingParms getRateLimitingParms() {
        return rateLimitingParms;
    }

    public void setRateLimitingParms(RateLimitingParms rateLimitingParms) {
        this.rateLimitingParms = rateLimitingParms;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + jmxPort;
        result = prime * result + port;
        result = prime * result + ((sslOptions == null) ? 0 : sslOptions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        CassandraConnectionInfo other = (CassandraConnectionInfo) obj;
        if (host == null) {
            if (other.host != null)
                return false;
        } else if (!host.equals(other.host))
            return false;
        if (jmxPort != other.jmxPort)
            return false;
        if (port != other.port)
            return false;
        if (sslOptions == null) {
            if (other.sslOptions != null)
                return false;
        } else if (!sslOptions.equals(other.sslOptions))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Leaves out the rate-limiting and query-logger settings; those holders have their own
        // toString.
        return "CassandraConnectionInfo ["
                + "host=" + host + ", port=" + port + ", jmxPort=" + jmxPort + ", sslOptions=" + sslOptions + "]";
    }
}
