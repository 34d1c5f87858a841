package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.Uptime;
import com.jaltatia.asm.core.exceptions.ConnectionPoolInitializerException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.ReadWriteLockHandler;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.ConnectionPoolInitializer;
import com.jaltatia.asm.datamgr.helpers.ConnectionPoolInitializerClient;
import com.jaltatia.asm.datamgr.listener.cassandra.ClusterChangeNotifier;
import com.jaltatia.asm.datamgr.listener.cassandra.HostStateListener;
import com.jaltatia.asm.datamgr.listener.cassandra.SchemaChangeNotifier;
import com.jaltatia.asm.datamgr.listener.cassandra.SchemaUpdateListener;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraClientProperties;
import com.jaltatia.ustore.CassandraSSLOptions;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.QueryLogger;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.RemoteEndpointAwareJdkSSLOptions;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.SyntaxError;
import com.datastax.driver.core.policies.ReconnectionPolicy;
import com.datastax.driver.core.policies.RoundRobinPolicy;
import com.datastax.driver.core.policies.WhiteListPolicy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Level;

/**
 * Holds one driver Cluster for a single Cassandra host and replaces it when it stops answering.
 * Query locks (read) and the cluster lock (write) keep the cluster from being swapped while in
 * use, and numConsecutiveFailures selects how initConnectionPool recovers.
 */
public class CassandraBasedDAO implements ConnectionPoolInitializerClient {
	private final Logger log = AsmLogger.getLogger(CassandraBasedDAO.class);

	/**
	 * These two values drive both the driver reconnection schedule and the retry window in
	 * initConnectionPool; the initializer below is also given the total.
	 */
	final static int RECONN_RETRYTIME_MS = 1000;
	final static int TOTAL_CONNECT_RETRY_TIME_MS = 50000;
	private static final int READ_TIMEOUT_MS = 40000;
	private static final int HEARTBEAT_TIMEOUT_MS = 60000;
	
    // Enable the selector to be rebuilt
    static {
        // Set in a static initializer so it is in place before this class builds any cluster and
        // the driver's Netty event loops start.
        System.setProperty("io.netty.selectorAutoRebuildThreshold", "1024");
    }
    
    /**
     * Inner class that implements ReconnectionPolicy
     */
    private class CBDReconnectionPolicy implements ReconnectionPolicy {
        /*
         * Define schedule class that implements the ReconnectionSchedule
         * interface from the Datastax driver code
         */
        private class CBDReconnectionSchedule implements ReconnectionSchedule {
            /**
             * newSchedule returns a fresh schedule on every call, so this total starts at zero for
             * each schedule the driver asks for.
             */
            private long totalDelay = 0;
            @Override
            public long nextDelayMs() {
                long rc = RECONN_RETRYTIME_MS;
                //Are we past the limit?
                if (totalDelay >= TOTAL_CONNECT_RETRY_TIME_MS) {
                    //Yes, wait the full retry time from now on
                    rc = TOTAL_CONNECT_RETRY_TIME_MS; 
                }
                // The limit is checked before adding. The first 50 calls return 1000 ms each and
                // bring the total to 50000; from the 51st call on, every delay is 50000 ms.
                totalDelay += rc;
                
                if (log.isFinestEnabled()) {
                    log.finer("nextDelayMs: totalDelay=" + totalDelay +
                            ", returning " + rc);
                }
                
                return rc;
            }
        }
        
        @Override
        public ReconnectionSchedule newSchedule() {
            if (log.isFinestEnabled()) {
                log.finer("newSchedule: returning a new ReconnectionSchedule");
            }
            return new CBDReconnectionSchedule();
        }

        @Override
        public void close() {
        }

        @Override
        public void init(Cluster arg0) {
        }
    }
    
    /**
     * Field initializers run before the constructor body, so this policy and the listeners below
     * already exist when createClusterBuilder and createCluster use them.
     */
    private ReconnectionPolicy reconnPolicy = new CBDReconnectionPolicy();
    private Cluster cluster = null;
    private CassandraConnectionInfo cConnInfo = null;
    private String dbUsername = null;
    private String dbPassword = null;
    private Cluster.Builder builder = null;
    private ReadWriteLockHandler clusterLock = new ReadWriteLockHandler(CassandraBasedDAO.class.getSimpleName());
    /**
     * Counts the query locks the current thread holds. acquireClusterLock drops exactly that many
     * before waiting for the write lock, and releaseClusterLock takes them back. Every
     * acquireQueryLock must be paired with one releaseQueryLock, or this count drifts from the
     * real hold count.
     */
    private ThreadLocal<Integer> readLockCounter = new ThreadLocal<Integer>() {
    		@Override
    		protected Integer initialValue() {
    			return Integer.valueOf(0);
    		}
    };
    //Incremented each time a new cluster is created
    private int clusterInstance = 0;
    private HostStateListener hostStateListener = new HostStateListener(this);
    //Used to notify registered callers of updates to table schemas
    private SchemaUpdateListener schemaUpdateListener = new SchemaUpdateListener(this);
    private QueryLogger queryLogger = null;
    //Used to track successful Cassandra connections, and if we've failed to
    //talk to Cassandra, how many times so we can deal with connection problems
    //correctly.
    private int numConsecutiveFailures = 0;
    /*
     * This initializer is used to make sure one thread is enabling communication
     * with Cassandra via init(). See the checkCluster method for how it is used.
     */
    private ConnectionPoolInitializer connPoolInitializer = new ConnectionPoolInitializer(TOTAL_CONNECT_RETRY_TIME_MS);

    /*
     * The contructor will not initialize the cluster because initializing
     * a cluster forces a connection to Cassandra. So it is the caller's
     * responsibility to call initConnectionPool() to force the connection
     * to Cassandra after creating this object. Therefore, rather than having
     * the constructor throw UnknownHostException, it will throw a DMException
     * because the Cassandra host is invalid.
     */
    public CassandraBasedDAO(CassandraConnectionInfo cassandraConnectionInfo, String dbUsername, String dbPassword)
                    throws DMException {
        this.cConnInfo = cassandraConnectionInfo;
        this.dbUsername = dbUsername;
        this.dbPassword = dbPassword;
        // The builder must be set before createCluster, which builds the cluster from it.
        this.builder = createClusterBuilder();

        createCluster();
    }

    /*
     * This method will do whatever it takes to init the cluster, including
     * re-trying a connection attempt to Cassandra if it fails at first.
     * The retry attempt will delay between tries and will only do this for
     * TOTAL_CONNECT_RETRY_TIME_MS, after which it tries to recover the
     * cluster. Otherwise it reports failure and throws an exception.
     * 
     * Parameters:
     *   None
     *   
     * Exceptions:
     *   DMException - if the connection failed and could not be re-esablished
     *   UnknownHostException - if the host passed in at construction time is
     *                          invalid and could not be resolved to an address.
     */
    protected void initConnectionPool() throws DMException, UnknownHostException {
        String fcn_name = "initConnectionPool";
        boolean isInfo = log.isInfoEnabled();
        boolean isFinest = log.isFinestEnabled();
        boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer("initConnectionPool: enter, numConsecutiveFailures=" + numConsecutiveFailures);
        }
        
        // If init fails, clusterInit has already swapped in a new, uninited cluster and throws,
        // leaving numConsecutiveFailures unchanged. The next call therefore takes the same branch
        // again.
        clusterInit();
            
        // The count is 0 on a fresh object or after a success. A test failure here moves it to 1,
        // so the retry branch below runs in this same call.
        if (numConsecutiveFailures == 0) {
            //No failures on last attempt, but verify the connection still works
            try {
                testQueryWithMyCluster();
                if (isFinest) {
                    log.finest("initConnectionPool: testQueryWithMyCluster succeeded, numConsecutiveFailures==0");
                }
            } catch (DMException exc) {
                log.finest(
                        "initConnectionPool: DMException thrown from testQueryWithMyCluster()," +
                        " numConsecutiveFailures==0", exc);
                //bump the failure count so we can do the right thing below
                numConsecutiveFailures++;
            }
        }
        
        // Reached either from a failure recorded before this call or from the test just above
        // failing. The main cluster is retried for up to TOTAL_CONNECT_RETRY_TIME_MS before
        // recoverCluster is tried.
        if (numConsecutiveFailures == 1) {
            //One failure time on last query, we should retry for specified time
            long startTime = Uptime.getUptimeMS();
            long endTime = startTime + TOTAL_CONNECT_RETRY_TIME_MS;
            // Each wait is 1500 ms, so the 50000 ms window allows about 33 attempts before
            // recovery; time spent in the test query itself shortens that.
            int sleepTimeMS = RECONN_RETRYTIME_MS + 500;
            int i = 0;

            if (isInfo) { 
                log.info("initConnectionPool: first time Cassandra connection problems" +
                        ", waiting up to " + TOTAL_CONNECT_RETRY_TIME_MS + "ms");
            }
            
            for (;;) {
                if (isFinest) { 
                    log.info("initConnectionPool: iteration " + i +
                            ", waiting " + sleepTimeMS + "ms");
                }
                
                try {
                    Thread.sleep(sleepTimeMS);
                } catch (InterruptedException e) {
                    String msg = "initConnectionPool: interrupted waiting " +
                               sleepTimeMS + "ms, iteration " + i;
                    
                    if (isFiner) {
                        log.finer(msg);
                    }
                    
                    // An interrupt ends the call without changing numConsecutiveFailures, so the
                    // next call starts the retry window again.
                    throw new DMException(msg, e);
                }
                
                /*
                 * Try sending a test query to our main cluster. Once the
                 * retry time is used up, try to recover the cluster.
                 */
                try {
                    testQueryWithMyCluster();
                    if (isFinest) {
                        log.finest("initConnectionPool: testQueryWithMyCluster" +
                                   " succeeded, iteration=" + i);
                    }
                    break;
                } catch (DMException exc) {
                    if (isFinest) {
                        log.finest("initConnectionPool: DMException thrown" +
                                   " from testQueryWithMyCluster()" +
                                   ", endTime=" + endTime +
                                   ", upTime=" + Uptime.getUptimeMS(), exc);
                    }
                    
                    // Recovery is tried only after a failed test once the window is used up. The
                    // check follows the query, so the last attempt can end after endTime.
                    if (Uptime.getUptimeMS() >= endTime) {
                        // If recovery fails, the count goes up (to 2 from this branch), so the
                        // next call skips the retry window and goes straight to recoverCluster.
                        // The exception thrown is the test-query one; the recovery exception is
                        // only logged at finest.
                        try {
                            //Out of retry time, try to recover the cluster.
                            recoverCluster();                            
                            break; 
                        } catch (Exception exc2) {
                            if (isFinest) {
                                log.finest("initConnectionPool: recoverCluster" +
                                           " threw a Exception: " + exc2);
                            }
                            //one more failure so do the right thing next time
                            //through.
                            numConsecutiveFailures++;
                            //Re-throw the original exception
                            throw exc;
                        }
                    }

                    if (isFinest) {
                        log.finest("initConnectionPool: testQuery failed" +
                                   ", iteration=" + i);
                    }                    
                }
                
                i++;
            }
        } else if (numConsecutiveFailures >= 2) {
            /*
             * Recover from repeated Cassandra failures.
             */
            if (isFinest) {
                log.finest("initConnectionPool: numConsecutiveFailures=" +
                           numConsecutiveFailures);
            }
            
            // At 2 or more failures the retry window is skipped. Each failed recovery raises the
            // count further, and any count of 2 or more keeps taking this path.
            try {
                recoverCluster();
            } catch (Exception exc) {
                if (isFinest) {
                    log.finest("initConnectionPool: Exception thrown" +
                            " by recoverCluster", exc);
                }
                //increment the number of failures
                numConsecutiveFailures++;
                //re-throw the exception up to the caller
                throw exc;
            }
            
            if (isFinest) {
                log.finest("initConnectionPool: testQuery succeeded");
            }
        }

        // Every successful path ends here, which resets the count to 0.
        connectionEstablished();
        
        if (isFiner) {
            log.finer("initConnectionPool: leave, success!");
        }
    }

    /*
     * Parameters:
     *   None
     * Exceptions:
     *   DMException - on failure, the exception from the failing call will be
     *                 in the cause field.
     */
    private void recoverCluster() throws DMException {
        String fcn_name = "recoverCluster";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        if (isFiner) {
            log.finer("recoverCluster: enter");
        }
        
        log.info("recoverCluster: attempting to recover cluster " + cluster);
        /*
         * Send a test query with a temp cluster built from the same builder.
         * If the temp cluster cannot talk to Cassandra, the main cluster
         * will not be able to recover either.
         */
        testQueryWithTempCluster();

        // testQueryWithTempCluster above throws if a fresh cluster from the same builder cannot
        // reach Cassandra. In that case the main cluster is left untouched, so it is only replaced
        // when a replacement can connect.
        boolean clusterOK = false;
        /*
         * If the main cluster is still open and can run the test query it is
         * kept. Otherwise any exception is discarded and a new cluster is
         * created.
         */
        if (!cluster.isClosed()) {
            // A main cluster that still answers is kept, along with its registered listeners. Any
            // exception here only leads to replacement and is not rethrown.
            try {
                testQueryWithMyCluster();
                clusterOK = true;
            }
            catch (Exception exc) {
                if (isFinest) {
                    log.finest("recoverCluster: testQueryWithMyCluster threw an Exception" +
                            ", create a new cluster", exc);
                }
            }
        }
        
        if (!clusterOK) {
            //Main cluster is not usable, replace it with a new one
            if (isFinest) {
                log.finest("recoverCluster: closing cluster");
            }
            // createCluster closes the old cluster under the write lock, and clusterInit connects
            // the new one. If that init fails, clusterInit replaces the cluster yet again and
            // throws, and recoverCluster fails with that exception.
            createCluster();
            clusterInit();
        }

        if (isFiner) {
            log.finer("recoverCluster: leave");
        }
    }
    
    /**
     * Moves a count of 0 to 1, so the next initConnectionPool uses the retry window. If the count
     * was already 1 or more, the next call goes straight to recovery.
     */
    protected void noHostAvailable() {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "noHostAvailable";

        if (isFiner) {
            log.finer("noHostAvailable: enter, numConsecutiveFailures=" + numConsecutiveFailures);
        }
        
        //increment the number of failures
        numConsecutiveFailures++;

        //Ask the initializer to report an error out
        connPoolInitializer.reportError(this);
        
        if (isFiner) {
            log.finer("noHostAvailable: leave");
        }
    }
    
    /*
     * Logs that the connection was (re-)established and resets the number
     * of consecutive failures.
     */
    private void connectionEstablished() {
        String fcn_name = "connectionEstablished";
        boolean isInfo = log.isInfoEnabled();
        
        StringBuffer sbuf = new StringBuffer(fcn_name);        
        
        sbuf.append(": Cassandra connection ");
        // The count is read for the wording before it is reset below, so success after any failure
        // logs "re-established".
        if (numConsecutiveFailures > 0) {
            sbuf.append("re-");
        }
        sbuf.append("established!");
        
        if (isInfo) {
            log.info(sbuf.toString());
        }

        //Reset number of failures
        numConsecutiveFailures = 0;
    }
    
    /**
     * Asks the connection pool initializer to make sure the cluster is
     * initialized. If that fails, a DMException is thrown to inform the
     * caller that Cassandra couldn't be contacted and the "cluster" is not
     * available. If the failure's cause is a DMException, that one is thrown.
     * 
     * @throws DMException
     */
    public void checkCluster() throws DMException, ConnectionPoolInitializerException {
        String fcn_name = "checkCluster";
        boolean isInfo = log.isInfoEnabled();
        boolean isFiner = log.isFinerEnabled();
        DMException dme = null;
        
        if (isFiner) {
            log.finer(fcn_name + ": enter, cluster=" + cluster);
        }

        try {
            connPoolInitializer.checkInit(this);
        } catch (ConnectionPoolInitializerException cpie) {
        	String msg = fcn_name + ": cluster initialization failed, cannot talk" +
                    " to Cassandra, exc=" + cpie;
            if (isInfo) {
                log.info(msg);
            }
            
            /*
             * Pass the cause up to the caller if it is a DMException
             */
            Throwable cause = cpie.getCause();
            // init() wraps the DMException from initConnectionPool as the cause, so unwrapping
            // here gives callers the original DMException. Any other cause, including
            // UnknownHostException, goes into a new DMException.
            if (cause instanceof DMException) {
            	dme = (DMException) cause;
            } else {
            	dme = new DMException(fcn_name + ": cannot talk to Cassandra", cpie);
            }
            
            throw dme;
        }
        
        if (isFiner) {
            log.finer(fcn_name + ":, leave, cluster=" + cluster);
        }
    }

    /**
     * Creates a connection pool to the Cassandra nodes.
     * 
     * This method is called when a CassandraBasedDAO object is instantiated
     * as well as anytime to get a new cluster in order to recover from a
     * disconnect or other cluster problem. An open current cluster is
     * closed first.
     */
    private void createCluster() throws DMException {
        String fcn_name = "createCluster";
        boolean isInfo = log.isInfoEnabled();
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        
        if (isFiner) {
            log.finer("createCluster: enter, clusterInstance=" + clusterInstance +
                      ", cluster=" + cluster);
        }
        
        //Take the cluster lock, giving up this thread's read locks meanwhile.
        Integer numReadLocks = acquireClusterLock();
        
        try {
            // This runs under the write lock, so no thread holding a query lock can be using the
            // cluster while it is closed and replaced. A cluster that is already closed is left as
            // it is.
            if (cluster != null && !cluster.isClosed()) {
                log.info("createCluster: closing current cluster " + cluster);
                // The listener objects outlive any one cluster. They are unregistered from the old
                // cluster here and registered on the new one below.
                cluster.unregister(hostStateListener);
                cluster.unregister(schemaUpdateListener);
                if (queryLogger != null) {
                    cluster.unregister(queryLogger);
                }
                cluster.close();
            }
            
            cluster = builder.build();
            cluster.register(hostStateListener);
            cluster.register(schemaUpdateListener);
            
            // Goes up by one for every cluster built here, including the one built by the
            // constructor, so the first cluster is instance 1. A changed value means the cluster
            // object was replaced.
            clusterInstance++;
            
            log.info("createCluster: created a new cluster " + cluster +
                     ", clusterInstance=" + clusterInstance);
            
            // A new QueryLogger is built for every cluster; the previous one was unregistered from
            // the old cluster above. If no query logger is configured, none is registered on the
            // new cluster.
            CassandraConnectionInfo.ConstantQueryLogger cQueryLogger = cConnInfo.getConstQueryLogger();
            if (cQueryLogger != null) {
            	QueryLogger.Builder qlb = QueryLogger.builder();
            	Long longVal = cQueryLogger.getSlowQueryThresholdMS();
            	if (longVal != null) { qlb.withConstantThreshold(longVal);}
            	Integer intVal = cQueryLogger.getMaxLoggedParams();
            	if (intVal != null) { qlb.withMaxLoggedParameters(intVal);}
            	intVal = cQueryLogger.getMaxQueryStringLength();
            	if (intVal != null) { qlb.withMaxQueryStringLength(intVal);}
            	intVal = cQueryLogger.getMaxParamsValueLength();
            	if (intVal != null) { qlb.withMaxParameterValueLength(intVal);}
            	queryLogger = qlb.build();
            	cluster.register(queryLogger);
            	
	            // Log the logging level of QueryLogger's 3 loggers
	            String queryLoggerClass = QueryLogger.class.getName() + ".";
	            // For each of the three loggers, TRACE is checked before DEBUG and the loop breaks
	            // on the first hit. At most one line is logged per logger, and none when both
	            // levels are off.
	            Level[] logLevels = {Level.TRACE, Level.DEBUG};
	            for (String qlLogger : new String[] {"NORMAL", "SLOW", "ERROR"}) {
	            	Logger qlLog = AsmLogger.getLogger(queryLoggerClass + qlLogger);
	            	for (Level logLevel: logLevels) {
	            		if (qlLog.isEnabledFor(logLevel)) {
	            			log.info("createCluster: query logging for " + qlLogger +
	            					" is enabled for log level " + logLevel);
	            			break;
	            		}
	            	}
	            }
	            
	            if (isFinest) {
	            	log.finest("createCluster: registered QueryLogger=" + queryLogger);
	            }
            }
        }
        finally {
            // Runs even if close or build throws, giving this thread back the query locks it held
            // on entry.
            releaseClusterLock(numReadLocks);
        }
        
        if (isFiner) {
            log.finer("createCluster: leave, clusterInstance=" + clusterInstance +
                      ", cluster=" + cluster);
        }
    }


    /**
     * Simple method to create a Cassandra cluster builder that later
     * gets used to create an actual cluster.
     */
    private Cluster.Builder createClusterBuilder() throws DMException {
        String fcn_name = "createClusterBuilder";
        boolean isInfo = log.isInfoEnabled();
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        Collection<InetSocketAddress> addresses;

        List<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
        try {
            // Only one address is used. The configured host is resolved once here, and the
            // whitelist below limits queries to that host and port.
            addressList.add(new InetSocketAddress(
                    InetAddress.getByName(cConnInfo.getHost()), cConnInfo.getPort()));
        } catch (UnknownHostException e) {
            String msg = "createClusterBuilder: Failed to build the Cassandra " +
                    "cluster, exc=" + e;
            if (isInfo) {
                log.info(msg);
            }
            // The constructor declares only DMException, so an unresolvable host is reported this
            // way.
            throw new DMException("Caught an UnknownHostException while building the cluster.", e);
       }

        addresses = addressList;

        SocketOptions sockOptions = new SocketOptions();
        /*
         * Set the read timeout to avoid waiting too long.
         */
        sockOptions.setReadTimeoutMillis(READ_TIMEOUT_MS);
        
        /*
         * Enable the heart beat to make sure the connection is alive.
         */
        PoolingOptions poolingOptions = new PoolingOptions();
        // The driver takes this interval in seconds: 60000 / 1000 = 60.
        poolingOptions.setHeartbeatIntervalSeconds(HEARTBEAT_TIMEOUT_MS/1000);

        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setConsistencyLevel(ConsistencyLevel.ONE);

        Cluster.Builder builder = new Cluster.Builder()
                .withReconnectionPolicy(reconnPolicy)
                .withoutMetrics()
                .withCredentials(dbUsername, dbPassword)
                .withSocketOptions(sockOptions)
                .withPoolingOptions(poolingOptions)
                .withQueryOptions(queryOptions)
                .withLoadBalancingPolicy(new WhiteListPolicy(new RoundRobinPolicy(), addresses));
        
        //Wire in SSL if needed
        CassandraClientProperties ccp = CassandraClientProperties.getInstance();
        Boolean sslPropertyEnabled = null;
        if (ccp == null) {
        	log.error("createClusterBuilder CassandraClientProperties.getInstance()" +
        			" returned null");
        } else {
        	sslPropertyEnabled = ccp.isSslEnabled();
        }
        
        // Only an explicit false turns TLS off. A missing properties instance or an unset property
        // falls through to the TLS branch.
        if (sslPropertyEnabled != null && sslPropertyEnabled.booleanValue() == false) {
            //TLS can be forced off by setting the ssl_enabled property to false. Create
            //the cluster so it can be connected in clear without encryption.
            log.info("createClusterBuilder: ssl_enabled property is false so not using TLS");
        } else {
        	CassandraSSLOptions cassSSLOptions = cConnInfo.getSslOptions();
        	SSLContext sslContext = ((cassSSLOptions != null) ? cassSSLOptions.getSslContext() : null);

        	// With no SSL options or no SSLContext, the cluster is built without TLS even though
        	// the property did not turn it off.
        	if (sslContext != null) {
        		if (isFinest) {
        			log.finest("createClusterBuilder: cassandra SSLOptions="+cassSSLOptions);
        		}
        		RemoteEndpointAwareJdkSSLOptions.Builder optionsBuilder = RemoteEndpointAwareJdkSSLOptions.builder();
        		optionsBuilder.withSSLContext(sslContext);
        		//
        		// Use the cipher suites from the configured SSL options.
        		//
            	optionsBuilder.withCipherSuites(cassSSLOptions.getCipherSuites());
            	log.info("createClusterBuilder: using ssl protocol=" +
            			sslContext.getProtocol() +
            			", ciphers=" + Arrays.toString(cassSSLOptions.getCipherSuites()));
            	RemoteEndpointAwareJdkSSLOptions sslOptions = optionsBuilder.build();
            	builder.withSSL(sslOptions);
        	}
        	else {
        		log.info("createClusterBuilder: SSLContext is null so no TLS" +
        				", cassandra SSLOptions=" + cassSSLOptions);
        	}
        }
        
        // The contact point is given as the host name string, not the address resolved above.
        builder.addContactPoint(cConnInfo.getHost());
        builder.withPort(cConnInfo.getPort());
        
        return builder;
    }
    
    private void clusterInit() throws DMException {
        String fcn_name = "clusterInit";
        boolean isInfo = log.isInfoEnabled();
        boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }
        
        try {
            // On failure, a new cluster replaces this one so the next attempt does not reuse a
            // cluster whose init failed. The caller still gets a DMException.
            cluster.init();
            
            log.info(fcn_name + ": inited cluster " + cluster);
        } catch (Exception exc) {
            String msg = fcn_name + ": Cassandra cluster.init() failed, numConsecutiveFailures=" +
                         numConsecutiveFailures +
                         ", exc=" + exc;
            if (isInfo) {
                log.info(msg);
            }
            //Create a new cluster so it will have another chance later
            createCluster();
            if (isFiner) {
                log.finer(fcn_name + ": throwing a DMException", exc);
            }
            throw new DMException(msg, exc);
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }
    
    /***
     * Create a session using the keyspace specified, or no keyspace if null
     * @param keyspace
     * @throws DMException
     */
    public Session createSession(String keyspace) throws DMException {
    	String fcn_name = "createSession";    	
        boolean isInfo = log.isInfoEnabled();
        boolean isFiner = log.isFinerEnabled();
        String keyspaceInfo = "";

        if (isFiner) {
            log.finer(fcn_name + ": enter: with keyspace = " + keyspace);
        }

        acquireQueryLock();
        Session session = null;
        try {
        	// The query lock covers only the connect call, not later use of the returned session.
        	if(keyspace == null)
        		session = cluster.connect();
        	else
        		session = cluster.connect(keyspace);
        } catch (InvalidQueryException iqe) {
        	if (keyspace != null) {
        		keyspaceInfo = " to keyspace: " + keyspace;
        		String msg = fcn_name + ": Cassandra cluster.connect() failed" + keyspaceInfo +
            			" because the keyspace didn't exist, exc=" + iqe;
            	if (isInfo) {
                	log.info(msg);
            	}
        	}
        	// InvalidQueryException is unchecked and rethrown as is, so callers see it directly
        	// rather than a DMException. It is logged only when a keyspace was given.
        	throw iqe;
        } catch (Exception e) {
        	if (keyspace != null) {
        		keyspaceInfo = " to keyspace: " + keyspace;
        	}        	
            String msg = fcn_name + ": Cassandra cluster.connect() failed" + keyspaceInfo +
                    ", exc=" + e;
            if (isInfo) {
                log.info(msg);
            }
            throw new DMException(msg, e);
        } finally {
            releaseQueryLock();
        }

        return session;
    }
    
    /**
     * Sends a TEST query using the cluster passed in. A SyntaxError in
     * response means Cassandra answered, so the connection is good. Any other
     * exception from the query is thrown as a DMException.
     * 
     * Parameters:
     *   testCluster - the cluster instance to test
     * Exceptions:
     *   DMException - if there was a problem sending the query or getting a response 
     */
    private void testQuery(Cluster testCluster) throws DMException {
        String fcn_name = "testQuery";
        boolean isInfo = log.isInfoEnabled();
        boolean isFinest = log.isFinestEnabled();
        Session session = null;

        // connect() sits outside the try, so the finally block below only runs once a session
        // exists. Exceptions from connect itself are not wrapped here.
        session = testCluster.connect();

        try {
            /*
             * No keyspace is used for this test because an application
             * keyspace might not have been created yet, but this still needs
             * to test the connection.
             */
            session.execute("TEST;");
        } catch (SyntaxError e) {
            //This is what we expect, so there is a db and we're talking to it
            if (isFinest) {
                log.finest(fcn_name + ": expected SyntaxError exception occurred, connection is good");
            }
            // "TEST;" is not valid CQL, so a live server answers with SyntaxError. That, or the
            // statement running without error, counts as a good connection.
            return;
        } catch (Exception exc) {
            String msg = fcn_name + ": Cassandra TEST query failed, exc=" + exc;
            if (isInfo) {
                log.info(msg);
            }
            throw new DMException(msg, exc);
        } finally {
            // The session is closed on every outcome, including the expected SyntaxError return.
            session.close();
            session = null;
        }
    }

    /**
     * Tests a query for a temp cluster object built from the cluster builder.
     * The temp cluster is only for recovery mechanism and is closed afterwards.
     * 
     * Parameters:
     *   None
     * Exceptions:
     *   DMException - if there was a problem sending the query or getting a response
     */
    private void testQueryWithTempCluster() throws DMException {
        String fcn_name = "testQueryWithTempCluster";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        // Each call builds a separate cluster from the shared builder. It has the same contact
        // point, credentials, TLS and policies as the main cluster, but none of its registered
        // listeners. It is closed in the finally block whether the test passes or not.
        Cluster tmpCluster = builder.build();
        try {
            testQuery(tmpCluster);
        } finally {
            tmpCluster.close();
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }

    /**
     * Tests a query using the main cluster object. 
     * 
     * Parameters:
     *   None
     * Exceptions:
     *   DMException - if there was a problem sending the query or getting a response         
     */
    private void testQueryWithMyCluster() throws DMException {
        String fcn_name = "testQueryWithMyCluster";
        boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        testQuery(cluster);
        
        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }
    
    /**
     * Simple getter for returning the cluster instance number.
     * @return instance number of the cluster object.
     */
    public int getClusterInstance() {
        return clusterInstance;
    }
    
    /**
     * Registers a ClusterChangeNotifier with this CassandraBasedDAO object so
     * that any cluster changes will cause the notifier to be notified.
     * 
     * @return - the result of registering the notifier with the host state
     *           listener.
     */
    public boolean registerClusterChangeNotifier(ClusterChangeNotifier notifier) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "registerClusterChangeNotifier";
        boolean rc = false;
        
        if (isFiner) {
            log.finer(fcn_name + ": enter, notifier=" + notifier);
        }
        
        rc = hostStateListener.registerNotifier(notifier);
        
        if (isFiner) {
            log.finer(fcn_name + ": leave, rc=" + rc);
        }
        
        return rc;
    }
    
    /**
     * Unregisters a ClusterChangeNotifier with this CassandraBasedDAO object so
     * that any cluster changes will not cause the notifier to be notified.
     * 
     * @return - the result of unregistering the notifier from the host state
     *           listener.
     */
    public boolean unregisterClusterChangeNotifier(ClusterChangeNotifier notifier) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "unregisterClusterChangeNotifier";
        boolean rc = false;
        
        if (isFiner) {
            log.finer(fcn_name + ": enter, notifier=" + notifier);
        }
        
        rc = hostStateListener.unregisterNotifier(notifier);
        
        if (isFiner) {
            log.finer(fcn_name + ": leave, rc=" + rc);
        }
        
        return rc;
    }
    
    /**
     * Registers a SchemaChangeNotifier with this CassandraBasedDAO object so
     * that any schema changes will cause the notifier to be notified.
     * 
     * @return - the result of registering the notifier with the schema
     *           update listener.
     */
    public boolean registerSchemaChangeNotifier(SchemaChangeNotifier notifier) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "registerClusterChangeNotifier";
        boolean rc = false;
        
        if (isFiner) {
            log.finer(fcn_name + ": enter, notifier=" + notifier);
        }
        
        rc = schemaUpdateListener.registerNotifier(notifier);
        
        if (isFiner) {
            log.finer(fcn_name + ": leave, rc=" + rc);
        }
        
        return rc;
    }
    
    /**
     * Unregisters a SchemaChangeNotifier with this CassandraBasedDAO object so
     * that any schema changes will not cause the notifier to be notified.
     * 
     * @return - the result of unregistering the notifier from the schema
     *           update listener.
     */
    public boolean unregisterSchemaChangeNotifier(SchemaChangeNotifier notifier) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "unregisterClusterChangeNotifier";
        boolean rc = false;
        
        if (isFiner) {
            log.finer(fcn_name + ": enter, notifier=" + notifier);
        }
        
        rc = schemaUpdateListener.unregisterNotifier(notifier);
        
        if (isFiner) {
            log.finer(fcn_name + ": leave, rc=" + rc);
        }
        
        return rc;
    }
    
    /**
     * Closes the cassandra driver's cluster object.
     */
    public void closeCluster() {
    	// Closes without taking the cluster lock or unregistering listeners. The field stays set,
    	// so isValidCluster reports the cluster as closed afterwards.
    	if (cluster != null) {
    		cluster.close();
    	}
    }

	@Override
	/*
	 * This is needed for ConnectionPoolInitializerClient implementation.
	 */
	public void init() throws ConnectionPoolInitializerException {
		// Both checked exceptions become the cause unchanged; checkCluster relies on this to
		// unwrap a DMException.
		try {
			initConnectionPool();
		} catch (DMException e) {
			throw new ConnectionPoolInitializerException(e);
		} catch (UnknownHostException e) {
			throw new ConnectionPoolInitializerException(e);
		}
	}

	/**
	 * Does the table exist?  Checks the Cassandra schema info.
	 * 
	 * @param keyspace
	 * @param table
	 * @return true if the table is found in the cluster metadata
	 */
	public boolean doesTableExist(String keyspace, String table) {
		boolean exists = false;
		String fcn_name = "doesTableExist";
		KeyspaceMetadata kmd = null;
    	
		acquireQueryLock();
		try {
			// Checked under the query lock, so createCluster cannot replace the cluster between
			// this check and the metadata reads below.
			if (!isValidCluster("doesTableExist")) {
				return false;
			}
	    	
			Metadata metadata = cluster.getMetadata();
			if (metadata == null) {
				log.info("doesTableExist: metadata is null, returning false");
				return false;
			}
			
			kmd = metadata.getKeyspace(keyspace);
			// An unknown keyspace or table gives false, the same as an invalid cluster or missing
			// metadata, so false does not tell these cases apart.
			if (kmd == null) {
				return false;
			}
			
			TableMetadata tmd = kmd.getTable(table);
			if (tmd == null) {
				return false;
			}
			else {
				return true;
			}
		} finally {
			releaseQueryLock();
		}
	}
	
	/**
	 * Does the Cassandra driver have all cluster nodes with the same
	 * schema version?
	 * 
	 * @return true if the schema versions match, false otherwise or on error
	 */
	public boolean checkSchemaAgreement() {
		String fcn_name = "checkSchemaAgreement";

		acquireQueryLock();
		try {
			if (!isValidCluster("checkSchemaAgreement")) {
				return false;
			}
	    	
			Metadata metadata = cluster.getMetadata();
			if (metadata == null) {
				log.info("checkSchemaAgreement: metadata is null, returning false");
				return false;
			}
			else {
				return metadata.checkSchemaAgreement();
			}
		} catch (Exception e) {
			// Any exception, including one from the schema agreement check, is logged and turned
			// into false.
			log.error("checkSchemaAgreement: caught exception: ", e);
			return false;
		} finally {
			releaseQueryLock();
		}
	}
	
	/**
	 * Get a set of all hosts in the cluster managed by this DAO object.
	 * <p>
	 * Returns null if the cluster is not valid or has no metadata.
	 * <p>
	 * Returns:
	 *     the set of all the hosts of the cluster.
	 */
	public Set<Host> getAllHosts() {
		String fcn_name = "getAllHosts";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}
		
		acquireQueryLock();
		try {
			if (!isValidCluster("getAllHosts")) {
				// Returns null, not an empty set, when the cluster is null or closed or has no
				// metadata, so callers must check for null.
				return null;
			}
	    	
			Metadata metadata = cluster.getMetadata();
			if (metadata == null) {
				log.info("getAllHosts: metadata is null, returning false");
				return null;
			}
			else {
				Set<Host> hosts = metadata.getAllHosts();
				
				if (isFiner) {
					log.finer(fcn_name + ": leave, numHosts=" + hosts.size());
				}
				
				return hosts;
			}
		} finally {
			releaseQueryLock();
		}
	}


	/**
	 * This is used to get the query lock that is held for the duration of a
	 * query. It keeps a cluster from being closed and re-created while
	 * queries are running on it. The number of read locks held by the
	 * current thread is counted.
	 */
	public void acquireQueryLock() {
		String fcn_name = "acquireQueryLock";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}
		
		clusterLock.acquireReadLock();
		// The counter is bumped only after the read lock is held, so a thread still blocked in
		// acquireReadLock is not counted.
		readLockCounter.set(readLockCounter.get() + 1);
		
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}
	}
	
	/**
	 * Releases the query lock acquired with acquireQueryLock.
	 */
	public void releaseQueryLock() {
		String fcn_name = "releaseQueryLock";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		
		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}
		
		Integer numReadLocks = readLockCounter.get();
		
		if (isFinest) {
			log.finest(fcn_name + ": numReadLocks=" + numReadLocks);
		}
		
		// The counter is never taken below zero, but the read lock is released even when the
		// counter is already zero.
		if (numReadLocks != null && numReadLocks.intValue() != 0) {
			readLockCounter.set(numReadLocks - 1);
		}
		
		clusterLock.releaseReadLock();
		
		if (isFiner) {
			log.finer(fcn_name + ": leave, numReadLocks=" + numReadLocks);
		}
	}

	/**
	 * Acquires the cluster lock that is used to protect the cluster while
	 * it is being created and inited.
	 * <p>
	 * All query locks held by the current thread are released first so the
	 * write lock can be acquired; releaseClusterLock() re-acquires them.
	 *
	 * @return the number of read locks that were released which must be
	 * passed into the releaseClusterLock() routine so that lock is
	 * properly released later.
	 */
	public Integer acquireClusterLock() {
		String fcn_name = "acquireClusterLock";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		
		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}
		
		// The count is read before any release, so the value returned is the number of query locks
		// this thread held on entry, not the zero left in the counter after the loop below. For
		// example, a thread holding 2 query locks releases both and the counter drops to 0. It
		// then takes the write lock and 2 is returned, so releaseClusterLock can take both back.
		Integer numReadLocks = readLockCounter.get();
		
		if (isFinest) {
			log.finest(fcn_name + ": numReadLocks=" + numReadLocks);
		}
		
		// Between dropping these read locks and getting the write lock, another thread may take
		// the write lock and replace the cluster. A caller must not assume the cluster it saw
		// before this call is the one in place after it.
		if (numReadLocks != null && numReadLocks.intValue() > 0) {
			for (int i = 0; i < numReadLocks.intValue(); i++) {
				releaseQueryLock();
			}
		}
		
		/*
		 * Now that this thread's read locks are released, wait for the
		 * write lock and hold it.
		 */
		
		clusterLock.acquireWriteLock();
    
		if (isFiner) {
			log.finer(fcn_name + ": leave, numReadLocks=" + numReadLocks);
		}

		return numReadLocks; 
	}
	
	/**
	 * Releases the cluster lock and re-acquires the given number of query
	 * locks that were released by acquireClusterLock().
	 */
	public void releaseClusterLock(Integer numReadLocks) {
		String fcn_name = "releaseClusterLock";
		boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name + ": enter, numReadLocks=" + numReadLocks);
		}
		
		// The write lock is released before the query locks are taken again. Each acquireQueryLock
		// call also increments the thread-local counter, restoring it to the value
		// acquireClusterLock returned.
		clusterLock.releaseWriteLock();
		
		if (numReadLocks != null && numReadLocks.intValue() > 0) {
		    for (int i = 0; i < numReadLocks.intValue(); i++) {
		    	acquireQueryLock();
		    }
		}
		
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}
	}
	
	/**
	 * fcn_name is used only to prefix the log line.
	 */
	private boolean isValidCluster(String fcn_name) {
		if (cluster == null) {
		    log.info(fcn_name + ": cluster is null, returning false");
		    return false;
		} else if (cluster.isClosed()) {
		    log.info(fcn_name + ": cluster is closed, returning false");
		    return false;
		} else {
		    return true;
		}
	}
	
	
	public String getHost() {
		return cConnInfo.getHost();
	}

	public int getPort() {
		return cConnInfo.getPort();
	}
	
	public int getMaxRequests() {
		return cConnInfo.getRateLimitingParms().getMaxRequests();
	}
	
	public int getMaxQueryWaitTimeoutMs() {
		return cConnInfo.getRateLimitingParms().getMaxQueryWaitTimeoutMs();
	}

}
