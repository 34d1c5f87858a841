/*
 * Carries the settings needed to open a connection to one Cassandra host: address, CQL and JMX
 * ports, TLS options, a connection-management policy, and nested rate-limiting and query-logging
 * settings. Constructors fill the address, ports and TLS options, while the policy, rate limits
 * and logger settings start from field defaults and can be replaced through setters. Identity
 * rests only on host, ports and TLS options, so equals, hashCode and toString ignore the other
 * settings.
 */
package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.ustore.CassandraSSLOptions;

public class CassandraConnectionInfo
{
	/**
	 * Non-static inner class, so an instance can only be created through an enclosing
	 * CassandraConnectionInfo; all four limits stay null until set.
	 */
	public class ConstantQueryLogger
{
	private Long slowQueryThresholdMS;
	private Integer maxLoggedParams;
	private Integer maxParamsValueLength;
	private Integer maxQueryStringLength;

	public Long getSlowQueryThresholdMS()
	{
		return slowQueryThresholdMS;
	}
	public void setSlowQueryThresholdMS(Long slowQueryThresholdMS)
	{
		this.slowQueryThresholdMS = slowQueryThresholdMS;
	}
	public Integer getMaxLoggedParams()
	{
		return maxLoggedParams;
	}
	
	public void setMaxLoggedParams(Integer maxLoggedParams)
	{
		this.maxLoggedParams = maxLoggedParams;
	}
	public Integer getMaxParamsValueLength()
	{
		return maxParamsValueLength;
	}
	public void setMaxParamsValueLength(Integer maxParamsValueLength)
	{
		this.maxParamsValueLength = maxParamsValueLength;
	}
	public Integer getMaxQueryStringLength()
	{
		return maxQueryStringLength;
	}
	
	public void setMaxQueryStringLength(Integer maxQueryStringLength)
	{
		this.maxQueryStringLength = maxQueryStringLength;
	}
	@Override
	public String toString()
	{
		return "ConstantQueryLogger [slowQueryThresholdMS=" + slowQueryThresholdMS + ", maxLoggedParams="
						+ maxLoggedParams + ", maxParamsValueLength=" + maxParamsValueLength + ", maxQueryStringLength="
						+ maxQueryStringLength + "]";
	}
}

	/**
	 * Also non-static; both limits start at zero, and the setters accept null.
	 */
	public class RateLimitingParms
	{
		private Integer maxRequests = 0;
		private Integer maxQueryWaitTimeoutMs = 0;
		public Integer getMaxRequests()
		{
			return maxRequests;
		}
		
		public Integer getMaxQueryWaitTimeoutMs()
		{
			return maxQueryWaitTimeoutMs;
		}
		public void setMaxRequests(Integer maxRequests)
		{
			this.maxRequests = maxRequests;
		}
		public void setMaxQueryWaitTimeoutMs(Integer maxQueryWaitTimeoutMs)
		{
			this.maxQueryWaitTimeoutMs = maxQueryWaitTimeoutMs;
		}
		
		@Override
		public String toString()
		{
			return "CassandraRateLimiting [maxRequests=" + maxRequests + ", maxQueryWaitTimeoutMs="
							+ maxQueryWaitTimeoutMs + "]";
		}
		
		
	}

	public enum ConnectionManagementPolicy
	{
		LOCAL_HOST,
		LOCAL_HOST_DC_ROUND_ROBIN,
	}
	
	/**
	 * Public and not final, so reassigning it changes the policy of every instance built
	 * afterwards, while existing instances keep the value read when they were created.
	 */
	public static ConnectionManagementPolicy DEFAULT_CONNECTION_MGMT_POLICY = ConnectionManagementPolicy.LOCAL_HOST;
	
	/**
	 * Only the policy constructor and setConnMgmtPolicy change this after construction, and both
	 * ignore null.
	 */
	protected ConnectionManagementPolicy connMgmtPolicy = DEFAULT_CONNECTION_MGMT_POLICY;
    
    // The IP address of the Cassandra host
    protected String host;
    
    // The TCP port on the host for Cassandra CQL queries
    protected int port;
    
    // The TCP port on the host for Cassandra JMX calls
    protected int jmxPort;
    
    // Connection rate limiting parameters
    protected RateLimitingParms rateLimitingParms = new RateLimitingParms();
    
    // TLS options for the connection
    protected CassandraSSLOptions sslOptions;
    
    protected ConstantQueryLogger constQueryLogger = new ConstantQueryLogger();
    

	
    /**
     * Leaves policy, rate limiting and query logging at their defaults.
     */
    public CassandraConnectionInfo(String host, int port, int jmxPort, CassandraSSLOptions sslOptions)
    {
        this.host = host;
        this.port = port;
        this.jmxPort = jmxPort;
        this.sslOptions = sslOptions;
    }
	public CassandraConnectionInfo(String host, int port, int jmxPort, CassandraSSLOptions sslOptions,
					ConnectionManagementPolicy connMgmtPolicy)
	{
		this.host = host;
		this.port = port;
		this.jmxPort = jmxPort;
		this.sslOptions = sslOptions;
		
		// A null policy keeps the default rather than clearing it.
		if (connMgmtPolicy != null) {
			this.connMgmtPolicy = connMgmtPolicy;
			}
	}
	
    /**
     * The given rate-limiting object replaces the default without a null check, so passing null
     * leaves getRateLimitingParms returning null.
     */
    public CassandraConnectionInfo(String host, int port, int jmxPort, CassandraSSLOptions sslOptions, RateLimitingParms rlp)
    {
        this.host = host;
        this.port = port;
        this.jmxPort = jmxPort;
        this.sslOptions = sslOptions;
        this.rateLimitingParms = rlp;
    }
    
    /** Legacy constructor without TLS; an encrypted connection is rejected. */
    @Deprecated
    public CassandraConnectionInfo(String host, int port, int jmxPort, boolean isConnectionEncrypted)
    {
        this.host = host;
        this.port = port;
        this.jmxPort = jmxPort;
        // Throwing means no object is returned, so passing true always fails construction and
        // objects built here always have null TLS options.
        if(isConnectionEncrypted)
        {
        		throw new IllegalArgumentException("isConnectionEncrypted is true but TLS is not supported. Use constructor with SSLOptions argument for TLS support.");
        }
        this.sslOptions = null;
        
    }


		public ConnectionManagementPolicy getConnMgmtPolicy()
		{
			return connMgmtPolicy;
		}
		
		public String getHost()
    {
        return host;
    }
    
    public int getPort()
    {
        return port;
    }
    
    public int getJmxPort()
    {
        return jmxPort;
    }
    
 
    
    public CassandraSSLOptions getSslOptions()
    {
        return sslOptions;
    }
    
    public ConstantQueryLogger getConstQueryLogger()
		{
			return constQueryLogger;
		}
    
    public void setConstQueryLogger(ConstantQueryLogger constQueryLogger)
		{
			this.constQueryLogger = constQueryLogger;
		}
    
    public RateLimitingParms getRateLimitingParms()
		{
			return rateLimitingParms;
		}

		public void setRateLimitingParms(RateLimitingParms rateLimitingParms)
		{
			this.rateLimitingParms = rateLimitingParms;
		}
		
		public void setConnMgmtPolicy(ConnectionManagementPolicy connMgmtPolicy)
		{
			// Same null guard as the constructor, so this setter cannot clear the policy.
			if (connMgmtPolicy != null) {
				this.connMgmtPolicy = connMgmtPolicy;
				}
		}
    
    /**
     * Mixes exactly the fields equals compares, so instances that are equal share a hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + jmxPort;
        result = prime * result + port;
        result = prime * result + ((sslOptions == null) ? 0 : sslOptions.hashCode());
        return result;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain one even
     * with the same fields; policy, rate limiting and logger settings are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null)
        {
            return false;
        }
        if(getClass() != obj.getClass())
        {
            return false;
        }
        CassandraConnectionInfo other = (CassandraConnectionInfo) obj;
        if(host == null)
        {
            if(other.host != null)
            {
                return false;
            }
        }
        else if(!host.equals(other.host))
        {
            return false;
        }
        if(jmxPort != other.jmxPort)
        {
            return false;
        }
        if(port != other.port)
        {
            return false;
        }
        if(sslOptions == null)
        {
            if(other.sslOptions != null)
            {
                return false;
            }
        }
        else if(!sslOptions.equals(other.sslOptions))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "CassandraConnectionInfo [host=" + host + ", port=" + port + ", " +
        		"jmxPort=" + jmxPort + ", sslOptions="+sslOptions+"]";
    }
		
    
}
