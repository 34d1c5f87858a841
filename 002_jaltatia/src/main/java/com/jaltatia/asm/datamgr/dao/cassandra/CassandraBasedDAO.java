package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.cassandra.driver.policy.PreferredHostPolicy;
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
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.SyntaxError;
import com.datastax.driver.core.policies.DCAwareRoundRobinPolicy;
import com.datastax.driver.core.policies.LatencyAwarePolicy;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.core.policies.ReconnectionPolicy;
import com.datastax.driver.core.policies.RoundRobinPolicy;
import com.datastax.driver.core.policies.WhiteListPolicy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * This Cassandra-based data access object (DAO) is used by the DataMgr helpers
 * to connect with Cassandra. Or more precisely, the Cassandra Cluster object
 * is used by the DataMgr helpers to connect with Cassandra.
 *
 */
public class CassandraBasedDAO implements ConnectionPoolInitializerClient {
    private final Logger log = AsmLogger.getLogger(CassandraBasedDAO.class);

    /* Reconnection delay used by our own ReconnectionSchedule until the total
     * delay reaches TOTAL_CONNECT_RETRY_TIME_MS, after which the longer
     * BACKOFF_CONNECT_RETRY_TIME_MS delay is used.
     */
    static final int RECONN_RETRYTIME_MS = 1000;

    /** retry delay (after TOTAL_CONNECT_RETRY_TIME_MS)
     */
    static final int BACKOFF_CONNECT_RETRY_TIME_MS = 10000;

    /** total retry time
     */
    static final int TOTAL_CONNECT_RETRY_TIME_MS = 50000;

    /** socket read timeout */
    private static final int READ_TIMEOUT_MS = 40000;

    /** heartbeat interval */
    private static final int HEARTBEAT_TIMEOUT_MS = 60000;

    /** set the property "io.netty.selectorAutoRebuildThreshold"
     */
    static {
        // This is set when the class is initialized, so it is in place before any Cluster is built
        // here.
        System.setProperty("io.netty.selectorAutoRebuildThreshold", "1024");
    }

    private class CBDReconnectionPolicy implements ReconnectionPolicy
    {
        private class CBDReconnectionSchedule implements ReconnectionPolicy.ReconnectionSchedule
        {
            /* Keep track of the total delay time to switch to the backoff delay after TOTAL_CONNECT_RETRY_TIME_MS */
            private long totalDelay = 0;

            public long nextDelayMs()
            {
                long rc = RECONN_RETRYTIME_MS;
                // The schedule starts at totalDelay 0, so the first 50 delays are 1000 ms each.
                // The 51st call sees 50000 and returns 10000 ms, as does every later call. Because
                // newSchedule() returns a fresh schedule each time, every new schedule starts
                // again at 1000 ms.
                if (totalDelay >= TOTAL_CONNECT_RETRY_TIME_MS)
                {
                    rc = BACKOFF_CONNECT_RETRY_TIME_MS;
                }

                totalDelay += rc;
                if (log.isFinestEnabled()) {
                    log.finer("nextDelayMs: totalDelay=" + totalDelay + ", returning " + rc);
                }

                return rc;
            }
        }

        /**
         * A new schedule with its own totalDelay is handed out per call, so separate schedules
         * never share elapsed time.
         */
        public ReconnectionSchedule newSchedule()
        {
            if (log.isFinestEnabled()) {
                log.finer("newSchedule: returning a new ReconnectionSchedule");
            }
            return new CBDReconnectionSchedule();
        }

        /* called when this ReconnectionPolicy is no longer in use.
         * We don't currently have any resources to release.
         */
        public void close() {};

        /* called when the Cluster is initialized.
         * We currently ignore the call.
         */
        public void init(Cluster cluster) {};
    }

    /* our own reconnection policy used by the cluster */
    private ReconnectionPolicy reconnPolicy = new CBDReconnectionPolicy();
    private Cluster cluster = null;
    private CassandraConnectionInfo cConnInfo = null;
    private String dbUsername = null;
    private String dbPassword = null;
    private Cluster.Builder builder = null;
    private DatastaxDriverIntfc dsDriver = DatastaxDriverFactory.getInstance();

    /* ReadWriteLock lock handler to ensure that a cluster attribute (e.g. cluster object)
     * isn't changed while queries are running on the cluster.  This allows multiple
     * queries to run on the cluster at the same time except when we need to re-create
     * the cluster, when queries will wait on their "read" acquire while the new cluster
     * is being created.
     */
    private ReadWriteLockHandler clusterLock = new ReadWriteLockHandler(CassandraBasedDAO.class.getSimpleName());

    /* counter to keep track of read locks held by this thread so they can be released
     * before acquiring the write lock and re-acquired afterwards.
     */
    private ThreadLocal<Integer> readLockCounter = new ThreadLocal<Integer>()
    {
        // Starting at 0 means get() on this counter never returns null. The null checks further
        // down only guard against a null being set explicitly.
        @Override
        protected Integer initialValue() {return 0;}
    };

    /* tracks when a new cluster is created */
    private int clusterInstance = 0;

    /* HostStateListener registered with the Cluster for Host up/down events. */
    private HostStateListener hostStateListener = new HostStateListener(this);

    /* SchemaUpdateListener registered with the Cluster for Schema Changed events. */
    private SchemaUpdateListener schemaUpdateListener = new SchemaUpdateListener(this);

    /* Optional Cassandra Query Logger to log slow query and query errors */
    private QueryLogger queryLogger = null;

    /* number of consecutive connection failures, set to 0 when connection re-established */
    private int numConsecutiveFailures = 0;

    /* ConnectionPoolInitializer used to (re)initialize the connection pool */
    private ConnectionPoolInitializer connPoolInitializer =
        new ConnectionPoolInitializer(BACKOFF_CONNECT_RETRY_TIME_MS);

    /**
     * Constructor
     *
     * @param cassandraConnectionInfo needed for building the Cassandra cluster
     * @param dbUsername the username to use to connect with database.
     * @param dbPassword the password to use to use connect with database.
     *
     * @throws DMException
     */
    public CassandraBasedDAO(
            CassandraConnectionInfo cassandraConnectionInfo,
            String dbUsername,
            String dbPassword)
        throws DMException
    {
        /** this information doesn't change after the cluster is created
         * so save it in case it is needed later
         */
        this.cConnInfo = cassandraConnectionInfo;
        // These fields must be set before createClusterBuilder, which reads the credentials and
        // cConnInfo.
        this.dbUsername = dbUsername;
        this.dbPassword = dbPassword;

        /* The Cluster.Builder is created once and re-used whenever the cluster is re-built. */
        this.builder = createClusterBuilder();

        // Building does not connect. The first connection attempt happens in clusterInit() through
        // initConnectionPool().
        createCluster();
    }

    protected void initConnectionPool() throws DMException, UnknownHostException {
        String fcn_name = "initConnectionPool";

        boolean isFinest = log.isFinestEnabled();
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer(fcn_name + ": enter, numConsecutiveFailures=" + numConsecutiveFailures);

        // A failed init throws from here before any test query, leaving numConsecutiveFailures
        // unchanged.
        clusterInit();

        // numConsecutiveFailures selects the path. At 0 a single test runs, and a failure moves to
        // 1 and falls straight into the waiting loop below in this same call. At 1 the test is
        // retried for up to TOTAL_CONNECT_RETRY_TIME_MS. At 2 or more a single test runs with no
        // waiting. Any success ends at connectionEstablished(), which resets the count to 0.
        if (numConsecutiveFailures == 0) {
            try {
                runTestQuery();
                if (isFinest) log.finest(
                    fcn_name + ": testQueryWithMyCluster succeeded, numConsecutiveFailures==0");
            } catch (DMException exc) {
                if (log.isFinestEnabled()) {
                    log.finest(
                        fcn_name + ": DMException thrown from testQueryWithMyCluster(), numConsecutiveFailures==0", exc);
                }
                numConsecutiveFailures++;
            }
        }

        // Count 1 is reached either from the failed test above or from a single noHostAvailable()
        // call made after a successful connection.
        if (numConsecutiveFailures == 1) {
            long startTime = Uptime.getUptimeMS();
            long endTime = startTime + TOTAL_CONNECT_RETRY_TIME_MS;
            // 1000 + 500 = 1500 ms between probes, so each probe comes after at least one 1000 ms
            // delay of the reconnection schedule.
            int sleepTimeMS = RECONN_RETRYTIME_MS + 500;
            int i = 0;
            log.info(fcn_name + ": first time Cassandra connection problems, waiting up to " + TOTAL_CONNECT_RETRY_TIME_MS + "ms");
            /* first time we are trying to re-establish connection, wait up to TOTAL_CONNECT_RETRY_TIME_MS
             * for the connection to be retried before throwing an exception
             */
            while(true) {
                if (isFinest) log.info(fcn_name + ": iteration " + i +  ", waiting " + sleepTimeMS + "ms");
                try {
                    // The sleep comes before the first test, so even a quick recovery costs at
                    // least 1500 ms.
                    Thread.sleep(sleepTimeMS);
                } catch (InterruptedException e) {
                    String msg = fcn_name + ": interrupted waiting " + sleepTimeMS + "ms, iteration " + i;
                    if (isFiner) log.finer(msg);
                    throw new DMException(msg, e);
                }

                try {
                    runTestQuery();
                    if (isFinest) log.finest(fcn_name + ": testQueryWithMyCluster succeeded, iteration=" + i);
                    break;
                } catch (DMException exc) {
                    if (isFinest) log.finest(
                        fcn_name + ": DMException thrown from testQueryWithMyCluster(), endTime=" +
                        endTime + ", upTime=" + Uptime.getUptimeMS(), exc);
                    long curUptimeMS = Uptime.getUptimeMS();
                    // The deadline is checked only after a failed test, measured from loop start.
                    // The loop can therefore run past 50000 ms by up to one sleep plus one test,
                    // and a test that succeeds after endTime still counts as success.
                    if (Uptime.getUptimeMS() >= endTime) {
                        // Moving to 2 means later calls make one attempt each instead of waiting
                        // again.
                        numConsecutiveFailures++;
                        if (isFiner) log.finer(fcn_name + ": leave, throwing DMException, numConsecutiveFailures=" +
                            numConsecutiveFailures + ", curUptimeMS=" + curUptimeMS + " exceeds endTime=" + endTime);
                        throw exc;
                    }
                    if (isFinest) log.finest(fcn_name +
                        ": testQuery failed and will retry, iteration=" + i);
                    i++;
                }
            }
        } else if (numConsecutiveFailures >=2) {
            if (isFinest) log.finest(fcn_name + ": numConsecutiveFailures=" + numConsecutiveFailures);
            try {
                runTestQuery();
            } catch (Exception exc) {
                if (isFinest) log.finest(fcn_name + ": Exception thrown by recoverCluster", exc);
                numConsecutiveFailures++;
                if (isFiner) log.finer(fcn_name + ": leave, throwing DMException, numConsecutiveFailures=" +
                    numConsecutiveFailures);
                throw exc;
            }
            if (isFinest) log.finest(fcn_name + ": testQuery succeeded");
        }

        /* If we get here we have connected with Cassandra. */
        connectionEstablished();

        if (isFiner) {
            log.finer(fcn_name + ": leave, success!");
        }
    }

    /**
     * Used to indicate that a NoHostAvailableException has occurred and the
     * connection pool is likely no longer usable.  This is called by callers
     * upon getting a NoHostAvailableException.
     */
    protected void noHostAvailable() {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "noHostAvailable";

        if (isFiner) log.finer(fcn_name + ": enter, numConsecutiveFailures=" + numConsecutiveFailures);
        // The count is raised before reportError so that the next initConnectionPool() sees the
        // failure. From 0 this goes to 1, which skips the single test and goes straight to the
        // timed wait.
        numConsecutiveFailures++;

        connPoolInitializer.reportError(this);

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }

    /** called once our current session with Cassandra has been established.
     * Logs whether the connection was established or re-established, then resets
     * the number of consecutive failures.
     */
    private void connectionEstablished() {
        String fcn_name = "connectionEstablished";
        StringBuffer sbuf = new StringBuffer(fcn_name);
        sbuf.append(": Cassandra connection ");
        // The "re-" prefix depends on the count before it is reset below.
        if (numConsecutiveFailures > 0) {
            sbuf.append("re-");
        }
        sbuf.append("established!");
        log.info(sbuf.toString());
        numConsecutiveFailures = 0;
    }

    /* Ensures the cluster is initialized through the ConnectionPoolInitializer, which
     * calls initConnectionPool() when needed.
     */
    public void checkCluster()
        throws DMException, ConnectionPoolInitializerException
    {
        String fcn_name = "checkCluster";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) log.finer(fcn_name + ": enter, cluster=" + cluster);

        try {
            connPoolInitializer.checkInit(this);
        } catch (ConnectionPoolInitializerException cpie) {
            String msg = fcn_name + ": cluster initialization failed, cannot talk to Cassandra, exc=" + cpie;
            log.info(msg);
            Throwable cause = cpie.getCause();
            DMException dme = null;
            // An original DMException from initConnectionPool is rethrown as is, so callers see
            // its message rather than the wrapper's. Only other causes get a new DMException.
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
     * (Re)creates the current Datastax cluster.
     *
     */
    private void createCluster()
        throws DMException
    {
        String fcn_name = "createCluster";

        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) log.finer(fcn_name + ": enter, clusterInstance=" + clusterInstance + ", cluster=" + cluster);

        // The write lock keeps queries holding the query lock from using the cluster while it is
        // closed and replaced. Any query locks this thread holds are given up here and retaken in
        // the finally block.
        Integer numReadLocks = acquireClusterLock();
        try {
            if ((cluster != null) && (cluster.isClosed() == false)) {
                log.info(fcn_name + ": closing current cluster " + cluster);
                // The listeners are removed from the old cluster before it is closed, because the
                // same listener objects are registered again on the new one.
                cluster.unregister(hostStateListener);
                cluster.unregister(schemaUpdateListener);
                if (queryLogger != null) {
                    cluster.unregister(queryLogger);
                }
                cluster.close();
            }

            // The builder is reused, so every new cluster gets the same options, credentials, load
            // balancing policy object and reconnPolicy object.
            this.cluster = builder.build();
            cluster.register(hostStateListener);
            cluster.register(schemaUpdateListener);
            // The instance number rises only after a new cluster is built and its listeners are
            // registered.
            clusterInstance++;
            log.info(fcn_name + ": created a new cluster " + cluster + ", clusterInstance=" + clusterInstance);

            /* Is query logging configured? */
            CassandraConnectionInfo.ConstantQueryLogger cQueryLogger = cConnInfo.getConstQueryLogger();
            if (cQueryLogger != null) {
                QueryLogger.Builder qlb = dsDriver.getQueryLoggerBuilder(cluster);
                if (qlb != null) {
                    Long longVal = null;
                    Integer intVal = null;

                    longVal = cQueryLogger.getSlowQueryThresholdMS();
                    if (longVal != null) qlb.withConstantThreshold(longVal);

                    intVal = cQueryLogger.getMaxLoggedParams();
                    if (intVal != null) qlb.withMaxLoggedParameters(intVal);

                    intVal = cQueryLogger.getMaxQueryStringLength();
                    if (intVal != null) qlb.withMaxQueryStringLength(intVal);

                    intVal = cQueryLogger.getMaxParamsValueLength();
                    if (intVal != null) qlb.withMaxParameterValueLength(intVal);

                    queryLogger = qlb.build();
                    cluster.register(queryLogger);

                    /* report whether the log4j logging of queries is enabled */
                    String queryLoggerClass = QueryLogger.class.getName() + ".";
                    Level[] logLevels = {Level.TRACE, Level.DEBUG};
                    for (String qlLogger : new String[]{"NORMAL", "SLOW", "ERROR"}) {
                        org.apache.logging.log4j.Logger qlLog = LogManager.getLogger(queryLoggerClass + qlLogger);
                        for (Level logLevel : logLevels) {
                            // The break stops at the first enabled level, trying TRACE before
                            // DEBUG, so each of the three loggers is reported at most once.
                            if (qlLog.isEnabled(logLevel)) {
                                log.info("createCluster: query logging for " + qlLogger + " is enabled for log level " + logLevel);
                                break;
                            }
                        }
                    }
                    if (isFinest) log.finest(fcn_name + ": registered QueryLogger=" + queryLogger);
                } else {
                    /* the driver interface provided no QueryLogger.Builder, so query logging can't be set up */
                    log.warn(fcn_name + ": QueryLoggerBuilder is null, cannot set query logging, cQueryLogger=" + cQueryLogger);
                }
            }
        } finally {
            releaseClusterLock(numReadLocks);
        }

        if (isFiner) log.finer(fcn_name + ": leave, clusterInstance=" + clusterInstance + ", cluster=" + cluster);
    }

    private Cluster.Builder createClusterBuilder()
            throws DMException {
        String fcn_name = "createClusterBuilder";

        log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        List<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
        try {
            // The host is resolved once when the builder is created. An unresolvable host fails
            // construction with a DMException.
            addressList.add(new InetSocketAddress(InetAddress.getByName(cConnInfo.getHost()),
                            cConnInfo.getPort()));
        }
        catch (UnknownHostException e) {
            String msg = fcn_name + ": Failed to build the Cassandra cluster, exc=" + e;
            log.info(msg);
            throw new DMException("Caught an UnknownHostException while building the cluster.", e);
        }

        Collection<InetSocketAddress> addresses = addressList;
        SocketOptions sockOptions = new SocketOptions();

        /* Increase the socket read timeout so long-running requests aren't exposed to socket timeouts. */
        sockOptions.setReadTimeoutMillis(READ_TIMEOUT_MS);

        PoolingOptions poolingOptions = new PoolingOptions();

        // 60000 / 1000 = 60 seconds, since the driver takes this interval in seconds.
        poolingOptions.setHeartbeatIntervalSeconds(HEARTBEAT_TIMEOUT_MS / 1000);

        QueryOptions queryOptions = new QueryOptions();

        /* We are initially just defaulting to ONE for the consistency level. */
        queryOptions.setConsistencyLevel(ConsistencyLevel.ONE);

        Object lbPolicy = null;
        switch (cConnInfo.getConnMgmtPolicy()) {
            case LOCAL_HOST:
                /* only use the configured host */
                lbPolicy = new WhiteListPolicy(new RoundRobinPolicy(), addresses);
                break;

            case LOCAL_HOST_DC_ROUND_ROBIN:
                /* latency aware DC round robin policy that may also use remote DCs,
                 * preferring the configured host.
                 */
                LoadBalancingPolicy childPolicy = null;
                // The latency-aware wrapper sits around a DC round robin that uses up to 28 hosts
                // per remote DC, even for local consistency levels. PreferredHostPolicy is then
                // given the configured address.
                childPolicy = LatencyAwarePolicy.builder(
                        DCAwareRoundRobinPolicy.builder()
                        .allowRemoteDCsForLocalConsistencyLevel()
                        .withUsedHostsPerRemoteDc(28)
                        .build()).build();

                lbPolicy = new PreferredHostPolicy(childPolicy, addresses);
                break;

            default:
                break;
        }
        if (isFinest) log.finest(fcn_name + ": Using LB policy=" + lbPolicy.getClass().getName());

        Cluster.Builder builder =
                new Cluster.Builder()
                .withReconnectionPolicy(reconnPolicy)
                .withoutMetrics()
                .withCredentials(
                        dbUsername, dbPassword)
                .withSocketOptions(sockOptions)
                .withPoolingOptions(poolingOptions)
                .withQueryOptions(queryOptions)
                .withLoadBalancingPolicy((LoadBalancingPolicy)lbPolicy);

        /**
         * TLS is not used if the CassandraClientProperties ssl_enabled property is false.
         * Otherwise TLS is used when the SSLOptions provide a non-null SSLContext, in which
         * case the SSLOptions from the Datastax dsDriver are added to the builder.
         */
    	CassandraClientProperties ccp = CassandraClientProperties.getInstance();
    	Boolean sslPropertyEnabled = null;
    	
    	if (ccp == null) {
    		log.error("createClusterBuilder CassandraClientProperties.getInstance() returned null");
        } else {
        	sslPropertyEnabled = ccp.isSslEnabled();
        }        	
    	
        // Only an explicit false disables TLS. A null CassandraClientProperties, or a null
        // property value, goes on to check the SSLContext.
        if ((sslPropertyEnabled != null) && (!sslPropertyEnabled))  {          
        	log.info("createClusterBuilder: ssl_enabled property is false so not using TLS");
        } else {
            CassandraSSLOptions cassSSLOptions = cConnInfo.getSslOptions();
            // Without SSL options or an SSLContext, the builder is left without TLS.
            SSLContext sslContext = (cassSSLOptions != null) ? cassSSLOptions.getSslContext() : null;

            /**
             * If the SSLContext is null, we won't use TLS for Cassandra.
             */
            if (sslContext != null) {
                if (isFinest) {
                    log.finest("createClusterBuilder: cassandra SSLOptions=" + cassSSLOptions);
                }

                SSLOptions sslOptions = dsDriver.getSSLOptions(cassSSLOptions);
                builder.withSSL(sslOptions);
            } else {
                log.info("createClusterBuilder: " +
                        "SSLContext is null so no TLS, cassandra SSLOptions=" + cassSSLOptions);
            }
        }

        // The contact point is added by host name and port, separately from the resolved address
        // given to the policy.
        builder.addContactPoint(cConnInfo.getHost());
        builder.withPort(cConnInfo.getPort());

        return builder;
    }

    /* initializes the cluster; on failure the cluster is re-created and a DMException thrown */
    private void clusterInit()
        throws DMException
    {
        String fcn_name = "clusterInit";

        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer(fcn_name + ": enter");

        try {
            // On failure the cluster is rebuilt before throwing, so the next attempt calls init()
            // on a new Cluster object. numConsecutiveFailures is left unchanged here.
            cluster.init();
            log.info(fcn_name + ": inited cluster " + cluster);
        } catch (Exception exc) {
            String msg = fcn_name + ": Cassandra cluster.init() failed, numConsecutiveFailures=" + numConsecutiveFailures
                         + ", exc=" + exc;
            log.info(msg);
            // createCluster takes the write lock, and any query locks held by this thread are
            // released and retaken around it.
            createCluster();
            if (isFiner) log.finer(fcn_name + ": throwing a DMException",exc);
            throw new DMException(msg, exc);
        }

        if (isFiner) log.finer(fcn_name + ": leave");
    }

    /* creates a session, connected to the keyspace if one is given */
    public Session createSession(String keyspace)
            throws DMException {

        String fcn_name = "createSession";
        boolean isFiner = log.isFinerEnabled();

        String keyspaceInfo = "";
        if(isFiner) log.finer(fcn_name +": enter: with keyspace = " + keyspace);
        acquireQueryLock();
        Session session = null;

        try {
            if (keyspace == null) {
                // The query lock keeps the cluster from being replaced during connect, but the
                // returned Session outlives the lock and belongs to whichever cluster was current
                // at this point.
                session = cluster.connect();
            }
            else {
                session = cluster.connect(keyspace);
            }
        }
        catch (InvalidQueryException iqe) {
            if (keyspace != null) {
                keyspaceInfo = " to keyspace: " + keyspace;
                String msg = fcn_name + ": Cassandra cluster.connect() failed" + keyspaceInfo +
                             " because the keyspace didn't exist, exc=" + iqe;
                log.info(msg);
            }
            // InvalidQueryException is rethrown unwrapped. Every other failure is wrapped in a
            // DMException.
            throw iqe;
        }
        catch (Exception e) {
            if (keyspace != null) {
                keyspaceInfo = " to keyspace: " + keyspace;
            }
            String msg = fcn_name + ": Cassandra cluster.connect() failed" + keyspaceInfo + ", exc=" + e;
            log.info(msg);
            throw new DMException(msg, e);
        } finally {
            releaseQueryLock();
        }

        return session;
    }

    /**
     * runTestQuery connects to the cluster and runs a test query to determine
     * whether the Cassandra connection works.  An invalid query is sent, so the
     * expected SyntaxError means the connection is good; any other failure
     * results in a DMException.
     */
    private void runTestQuery() throws DMException
    {
        String fcn_name = "runTestQuery";
        boolean isFinest = log.isFinestEnabled();
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer(fcn_name + ": enter");

        Session session = null;
        try {
            // This connects without a keyspace, so the test does not depend on any keyspace
            // existing.
            session = cluster.connect();
            if (isFinest) log.finest(fcn_name + ": successfully created a Session from the testCluster");
        } catch (Exception exc) {
            String msg = fcn_name + ": Exception thrown while connecting testCluster, exc=" + exc;
            log.info(msg);
            throw new DMException(msg, exc);
        }

        try {
            // "TEST;" is not valid CQL. A SyntaxError proves the node received and parsed the
            // request, so only that outcome is treated as a working connection.
            session.execute("TEST;");
        } catch (SyntaxError e) {
            if (isFinest) log.finest(fcn_name + ": expected SyntaxError exception occurred, connection is good");
        } catch (Exception exc) {
            String msg = fcn_name + ": Cassandra TEST query failed, exc=" + exc;
            log.info(msg);
            throw new DMException(msg, exc);
        } finally {
            // The test session is closed on both success and failure, so repeated probes do not
            // leave sessions behind.
            session.close();
            session = null;
        }

        if (isFiner) log.finer(fcn_name + ": leave");
    }

    /* getter which can be used to identify the current cluster instance,
     * which starts out at zero and increments by 1 each time a new cluster
     * is created.
     *
     * @return currently defined cluster instance
     */
    public int getClusterInstance() {
        // This is read without the cluster lock, so the value may already be out of date when
        // used.
        return clusterInstance;
    }

    /** register a ClusterChangeNotifier with the HostStateListener so that we
     * can report changes in the Cassandra Cluster.
     *
     * @param notifier is the ClusterChangeNotifier we want to register.
     * @return true if the notifier is registered, otherwise false if it wasn't.
     */
    public boolean registerClusterChangeNotifier(ClusterChangeNotifier notifier) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "registerClusterChangeNotifier";

        if (isFiner) log.finer(fcn_name + ": enter, notifier=" + notifier);
        boolean rc = hostStateListener.registerNotifier(notifier);
        if (isFiner) log.finer(fcn_name + ": leave, rc=" + rc);

        return rc;
    }

    /** unregister a ClusterChangeNotifier with the HostStateListener so that we
     * can stop reporting changes in the Cassandra Cluster.
     *
     * @param notifier is the ClusterChangeNotifier we want to unregister.
     * @return true if the notifier is unregistered, otherwise false if it wasn't.
     */
    public boolean unregisterClusterChangeNotifier(ClusterChangeNotifier notifier) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "unregisterClusterChangeNotifier";

        if (isFiner) log.finer(fcn_name + ": enter, notifier=" + notifier);
        boolean rc = hostStateListener.unregisterNotifier(notifier);
        if (isFiner) log.finer(fcn_name + ": leave, rc=" + rc);

        return rc;
    }

    /** register a SchemaChangeNotifier with the SchemaUpdateListener so that we
     * can report SchemaUpdates in the Cassandra Cluster.
     *
     * @param notifier is the SchemaChangeNotifier we want to register.
     * @return true if the notifier is registered, otherwise false if it wasn't.
     */
    public boolean registerSchemaChangeNotifier(SchemaChangeNotifier notifier) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "registerClusterChangeNotifier";

        if (isFiner) log.finer(fcn_name + ": enter, notifier=" + notifier);
        boolean rc = schemaUpdateListener.registerNotifier(notifier);
        if (isFiner) log.finer(fcn_name + ": leave, rc=" + rc);

        return rc;
    }

    /** unregister a SchemaChangeNotifier with the SchemaUpdateListener so that we
     * can stop reporting SchemaUpdates in the Cassandra Cluster.
     *
     * @param notifier is the SchemaChangeNotifier we want to unregister.
     * @return true if the notifier is unregistered, otherwise false if it wasn't.
     */
    public boolean unregisterSchemaChangeNotifier(SchemaChangeNotifier notifier) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "unregisterClusterChangeNotifier";

        if (isFiner) log.finer(fcn_name + ": enter, notifier=" + notifier);
        boolean rc = schemaUpdateListener.unregisterNotifier(notifier);
        if (isFiner) log.finer(fcn_name + ": leave, rc=" + rc);

        return rc;
    }

    /** closes the saved Cassandra Cluster */
    public void closeCluster() {
        if (cluster != null) {
            // Unlike createCluster, this does not unregister listeners or take the cluster lock.
            // Afterwards isValidCluster reports the cluster as closed.
            cluster.close();
        }
    }

    /**
     * ConnectionPoolInitializerClient implementation
     */
    @Override
    public void init() throws ConnectionPoolInitializerException {
        try {
            initConnectionPool();
        } catch (DMException e) {
            // Both checked failures are wrapped, so ConnectionPoolInitializer only sees its own
            // exception type.
            throw new ConnectionPoolInitializerException(e);
        } catch (UnknownHostException e) {
            throw new ConnectionPoolInitializerException(e);
        }
    }

    /**
     * Determines whether the specified table exists.
     *
     * @param keyspace   the keyspace
     * @param table      the table
     * @return true if the table exists
     */
    public boolean doesTableExist(String keyspace, String table) {
        String fcn_name = "doesTableExist";

        acquireQueryLock();
        try {
            // False is returned both when the table is absent and when the cluster or metadata
            // cannot be checked.
            if (!isValidCluster(fcn_name)) {
                return false;
            }

            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.info(fcn_name + ": metadata is null, returning false");
                return false;
            }

            KeyspaceMetadata kmd = metadata.getKeyspace(keyspace);
            if (kmd == null) {
                return false;
            }

            TableMetadata tmd = kmd.getTable(table);
            if (tmd == null) {
                return false;
            }

            return true;
        } finally {
            releaseQueryLock();
        }
    }

    /**
     * Verifies that schema versions on all known hosts match.
     *
     * This method calls Datastax's checkSchemaAgreement() function,
     * but first checks the cluster and whether the metadata is null.
     *
     * @return true if the schema versions agree, false otherwise or on error
     */
    public boolean checkSchemaAgreement() {
        String fcn_name = "checkSchemaAgreement";

        acquireQueryLock();
        try {
            if (!isValidCluster(fcn_name)) {
                return false;
            }

            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.info(fcn_name + ": metadata is null, returning false");
                return false;
            }

            // Any exception is logged and reported as false, the same as a disagreement.
            return metadata.checkSchemaAgreement();
        } catch (Exception e) {
            log.error(fcn_name + ": caught exception: ", e);
        } finally {
            releaseQueryLock();
        }

        return false;
    }

    /**
     * Return all hosts in the cluster.
     *
     * @return all hosts in the cluster; null if the cluster is not valid or
     *         the metadata is null
     */
    public Set<Host> getAllHosts() {
        String fcn_name = "getAllHosts";

        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer("getAllHosts: enter");

        acquireQueryLock();
        try {
            if (!isValidCluster(fcn_name)) {
                // Null, not an empty set, signals that no valid cluster or metadata was available.
                return null;
            }

            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.info(fcn_name + ": metadata is null, returning false");
                return null;
            }

            Set<Host> hosts = metadata.getAllHosts();
            if (isFiner) log.finer("getAllHosts: leave, numHosts=" + hosts.size());
            return hosts;
        } finally {
            releaseQueryLock();
        }
    }

    /**
     * Acquire a Data Manager query lock.
     *
     * Operations which update the state of the cluster require the
     * write version of the lock while operations which execute a
     * cluster query require the read version.  This allows multiple
     * threads to concurrently acquire the query lock but prevents
     * any update operations from occurring concurrently.
     */
    public void acquireQueryLock() {
        String fcn_name = "acquireQueryLock";

        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer(fcn_name + ": enter");
        clusterLock.acquireReadLock();
        readLockCounter.set(readLockCounter.get() + 1);
        if (isFiner) log.finer(fcn_name + ": leave");
    }

    /**
     * Release a Data Manager query lock.
     *
     * See the description of acquireQueryLock for more details.
     */
    public void releaseQueryLock() {
        String fcn_name = "releaseQueryLock";

        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) log.finer(fcn_name + ": enter");
        Integer numReadLocks = readLockCounter.get();
        if (isFinest) log.finest(fcn_name + ": numReadLocks=" + numReadLocks);
        // The counter never drops below zero, but the read lock on clusterLock is still released
        // even when the counter is already 0.
        if (numReadLocks != null && numReadLocks != 0) {
            readLockCounter.set(numReadLocks - 1);
        }
        clusterLock.releaseReadLock();
        if (isFiner) log.finer(fcn_name + ": leave, numReadLocks=" + numReadLocks);
    }

    /**
     * Acquire a Data Manager cluster lock.
     *
     * Any Data Manager thread adding, deleting, or modifying the
     * cluster must call this method before performing that action.
     * Multiple concurrent cluster queries are allowed but all
     * cluster changing operations must be fully serialized.
     * Read locks held by the current thread are released first.
     *
     * @return the number of read locks the current thread held
     */
    public Integer acquireClusterLock() {
        String fcn_name = "acquireClusterLock";

        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        if (isFiner) log.finer(fcn_name + ": enter");

        Integer numReadLocks = readLockCounter.get();
        if (isFinest) log.finest(fcn_name + ": numReadLocks=" + numReadLocks);
        // Each call to releaseQueryLock lowers the thread's counter by one, so after this loop the
        // counter is 0 while numReadLocks still holds the old count. For example, a thread holding
        // 2 query locks gives up both, takes the write lock and returns 2. The write lock is
        // therefore never requested while this thread still holds read locks of its own.
        if (numReadLocks != null && numReadLocks > 0) {
            for (int i=0;i<numReadLocks;i++) {
                releaseQueryLock();
            }
        }

        clusterLock.acquireWriteLock();
        if (isFiner) log.finer(fcn_name + ": leave, numReadLocks=" + numReadLocks);
        return numReadLocks;
    }

    /**
     * Release a Data Manager cluster lock.
     *
     * See the description of acquireClusterLock for more details.
     *
     * @param numReadLocks must be the value returned from an earlier
     *        call to acquireClusterLock.
     */
    public void releaseClusterLock(Integer numReadLocks) {
        String fcn_name = "releaseClusterLock";

        boolean isFiner = log.isFinerEnabled();
        if (isFiner) log.finer(fcn_name + ": enter, numReadLocks=" + numReadLocks);

        // The write lock is dropped before the read locks are taken back. In that gap another
        // thread may take the write lock and replace the cluster, so a caller must not assume the
        // cluster it saw before acquireClusterLock is still current.
        clusterLock.releaseWriteLock();
        if (numReadLocks != null && numReadLocks > 0) {
            for (int i=0;i<numReadLocks;i++) {
                // Each acquireQueryLock raises the counter by one, which restores the value
                // returned by acquireClusterLock.
                acquireQueryLock();
            }
        }
        if (isFiner) log.finer(fcn_name + ": leave");
    }

    /**
     * Determine if the cluster is valid.  If it is null or closed
     * a message is logged.
     *
     * @return true if a valid cluster exists
     */
    private boolean isValidCluster(String fcn_name) {
        if (cluster == null) {
            log.info(fcn_name + ": cluster is null, returning false");
            return false;
        }

        if (cluster.isClosed()) {
            log.info(fcn_name + ": cluster is closed, returning false");
            return false;
        }

        return true;
    }

    /** getter for Cassandra host name */
    public String getHost() {
        return cConnInfo.getHost();
    }

    /** getter for Cassandra port */
    public int getPort() {
        return cConnInfo.getPort();
    }

    /** getter for maxRequests */
    public int getMaxRequests() {
        // Both rate limiting getters read from cConnInfo, which is not changed after construction.
        return cConnInfo.getRateLimitingParms().getMaxRequests();
    }

    /** getter for maxQueryWaitTimeout */
    public int getMaxQueryWaitTimeoutMs() {
        return cConnInfo.getRateLimitingParms().getMaxQueryWaitTimeoutMs();
    }
}
