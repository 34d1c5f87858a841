/*
 * Runs Cassandra driver work for one keyspace over a single owned Session, wrapping each request
 * in a SessionMethod command that executeSessionMethod passes into a retry loop. Each request
 * first takes a permit from a fair semaphore shared by every instance that uses the same host and
 * port. It then runs the command under the CassandraBasedDAO query lock, reopening the session
 * when it is missing or when the cluster instance number has changed. Driver failures are sorted
 * into recoveries: retry, reopen the session, lower the consistency level to the replicas still
 * alive, or create a missing keyspace or tables through the UserStoreKeyspaceBuilder and retry.
 * The query methods return driver results or throw DMException, while most metadata lookups log
 * the failure and return null or false.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.ConnectionPoolInitializerException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Configuration;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.EndPoint;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.OperationTimedOutException;
import com.datastax.driver.core.exceptions.TransportException;
import com.datastax.driver.core.exceptions.UnavailableException;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionDAO {

    final private Logger log = AsmLogger.getLogger(SessionDAO.class);

    /**
     * The one driver session this DAO runs commands on. It is null until the first request opens
     * it, and createNewSession replaces it whenever the session has to be reopened.
     */
    protected Session session = null;
    /**
     * Keyspace that createNewSession opens each new session for. A keyspace-less session is used
     * only for the short time needed to create this keyspace.
     */
    protected String keyspace = null;
    protected CassandraBasedDAO cbDAO = null;
    /**
     * Cluster instance number recorded when the current session was made. A mismatch with
     * cbDAO.getClusterInstance() tells doExecuteSessionMethod and handleCassandraDown to reopen
     * the session; for example, recorded 3 and cbDAO now reporting 4 reopens the session and
     * records 4.
     */
    private int cbdInstance = 0;
    private int port = 0;
    private String host = "";
    /**
     * Key into hpSemaphoreMap built from host and port in createSemaphore; getPermit and
     * releasePermit look up the semaphore with it.
     */
    private UstoreDAOFactory.HostPortKey hpKey = null;

    /**
     * One semaphore per host:port, shared by every SessionDAO in the JVM. It caps how many queries
     * run at once against that Cassandra endpoint, whichever DAO issues them.
     */
    private static Map<UstoreDAOFactory.HostPortKey, Semaphore> hpSemaphoreMap = new ConcurrentHashMap<UstoreDAOFactory.HostPortKey, Semaphore>();
    /**
     * Nesting depth of permit use for the current thread. Zero means the thread holds no permit;
     * getPermit touches the semaphore only at depth 0, and releasePermit gives the permit back
     * only when the depth returns to 0.
     */
    private static ThreadLocal<Integer> permitCounter = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * Defaults used when neither cbDAO, the system property nor the environment variable supplies
     * a value: 45 permits and a 30000 ms wait.
     */
    private static final int MAX_SEMAPHORE_PERMITS = 45;
    private static final int SEMAPHORE_ACQUIRE_TIMEOUT_MS = 30000;

    /**
     * Read only when cbDAO reports 0 max requests. The system property is checked before the
     * environment variable on the next line.
     */
    private static final String maxSemaphorePermitsProperty = "asm.common.cassandra.max.queries.value";
    private static final String maxSemaphorePermitsEnv = "CASSANDRA_MAX_QUERIES_VALUE";
    /**
     * Permit count used when a semaphore is created for a host:port key that is not yet in
     * hpSemaphoreMap; set in createSemaphore.
     */
    private static int maxSemaphorePermits = MAX_SEMAPHORE_PERMITS;

    /**
     * How long getPermit waits for a permit, in milliseconds, before giving up; the request then
     * fails with a DMException that wraps a TimeoutException.
     */
    private static int semaphoreAcquireTimeoutMs = SEMAPHORE_ACQUIRE_TIMEOUT_MS;
    private static final String semaphoreAcquireTimeoutMsProperty = "asm.common.cassandra.max.queries.timeoutms";
    private static final String semaphoreAcquireTimeoutMsEnv = "CASSANDRA_MAX_QUERIES_TIMEOUT";

    /**
     * Matches messages such as "Keyspace ks1 does not exist" and "Keyspace 'ks1' does not exist".
     * It is used with find(), so the text may appear anywhere in the message.
     */
    // Cassandra 4.0+ words it "keyspace ks1 does not exist"
    static final Pattern keyspacePattern = Pattern.compile("[Kk]eyspace '?\\w+'? does not exist");
    /**
     * Matches both "unconfigured table" and "unconfigured columnfamily", anywhere in the message.
     */
    // Cassandra 4.0+ words it "table t1 does not exist"
    static final Pattern tablePattern = Pattern.compile("unconfigured (columnfamily|table)|table \\w+ does not exist");

    /*
     * This class is used to scrub the query strings so passwords are not printed out
     */
    protected static class CleanseQuery {
        /**
         * Text written in place of every masked group of a matching query.
         */
        protected static final Object BLANK_PHRASE = "*****";
        private final Logger log = AsmLogger.getLogger(CleanseQuery.class);

        final String createUser = "\\s*CREATE\\s+USER";
        final String alterUser = "\\s*ALTER\\s+USER";
        final String userCmd = "\\s+([^\\s]*)\\s+WITH\\s+PASSWORD\\s+'([^']*)'.*";
        final String ifNotExists = "\\s+IF\\s+NOT\\s+EXISTS";

        /**
         * Three alternatives, each with two groups (user name, then password), so the compiled
         * pattern has six groups and only the matched alternative's pair is non-null. The IF NOT
         * EXISTS form needs its own alternative because the plain CREATE form would take "IF" as
         * the user name and then fail at "NOT".
         */
        private String queryPattern = alterUser + userCmd + "|" + createUser + userCmd + "|" + createUser
                + ifNotExists + userCmd;
        /**
         * DOTALL lets the trailing .* run across line breaks, and CASE_INSENSITIVE accepts "create
         * user" as well as "CREATE USER".
         */
        private Pattern pattern = Pattern.compile(queryPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        /*
         * Check query string and if it contains a form a password, replace the password.
         */
        String purge(String query) {
            // matches() needs the whole query to fit one alternative; the leading \s* and trailing
            // .* allow surrounding whitespace and any trailing options.
            Matcher matcher = pattern.matcher(query);
            // Anything that is not a CREATE or ALTER USER with a quoted password, such as a
            // SELECT, is returned as given.
            if (!matcher.matches()) {
                return query;
            }

            StringBuilder sb = new StringBuilder();
            int start = 0;

            // Copies the text between masked groups and puts BLANK_PHRASE in place of each
            // non-null group. Both the user name and the password are masked: "CREATE USER u1 WITH
            // PASSWORD 'p1'" becomes "CREATE USER ***** WITH PASSWORD '*****'".
            for (int i = 1; i <= matcher.groupCount(); i++) {
                if (matcher.group(i) != null) {
                    sb.append(query.substring(start, matcher.start(i)));
                    sb.append(BLANK_PHRASE);
                    start = matcher.end(i);
                }
            }

            // Appends the remainder after the last masked group, including the closing quote and
            // any trailing clauses.
            sb.append(query.substring(start));
            return sb.toString();

        }
    }

    /**
     * Per-call tally of the failures seen by one doExecuteSessionMethod call. Its counts cap how
     * often a recovery is tried: one session rebuild for a stale prepared statement, and one
     * keyspace or table creation for other driver errors.
     */
    private class ExceptionCounters {
        private int driverExceptionCount = 0;
        private int stalePreparedStatementCount = 0;
        private int unavailableExceptionCount = 0;

        public ExceptionCounters() {
        }

        public int getDriverExceptionCount() {
            return this.driverExceptionCount;
        }

        public void incrDriverExceptionCount() {
            ++this.driverExceptionCount;
        }

        public int getStalePreparedStatementCount() {
            return this.stalePreparedStatementCount;
        }

        public void incrStalePreparedStatement() {
            ++this.stalePreparedStatementCount;
        }

        public int getUnavailableExceptionCount() {
            return this.unavailableExceptionCount;
        }

        public void incrUnavailableExceptionCount() {
            ++this.unavailableExceptionCount;
        }

        public String toString() {
            StringBuilder buffer = new StringBuilder();

            buffer.append("ExceptionCounters [");
            buffer.append("driverExceptionCount=");
            buffer.append(this.driverExceptionCount);
            buffer.append(", stalePreparedStatementCount=");
            buffer.append(this.stalePreparedStatementCount);
            buffer.append(", unavailableExceptionCount=");
            buffer.append(this.unavailableExceptionCount);

            buffer.append("]");

            return buffer.toString();
        }
    }

    /**
     * Shared by all instances and set once in the static initializer; purge builds a new Matcher
     * on each call, so concurrent callers can share it.
     */
    protected static CleanseQuery cleanQuery;

    /**
     * Contains information required to execute commands against a Cassandra instance.
     */
    public interface SessionMethod {
        /**
         * Executes a command against a Cassandra instance.
         * 
         * @param session the session to execute the action with.
         * @return the result of executing the command.
         * @throws DMException
         */
        Object execute(Session session, ExecuteOptions executeOptions) throws DMException;

        /**
         * Called when a new session is created. The supplied <i>session</i> instance is new. If there are any per
         * session values in the command whey will need to be reinitialized.
         */
        void newSession(Session session);
    }

    /**
     * Prepares the query on the current session; prepareQuery casts the result to
     * PreparedStatement. Execute options are not applied because preparing does not run the
     * statement.
     */
    public class PrepareMethod implements SessionMethod {
        private final String query;

        public PrepareMethod(final String query) {
            this.query = query;
        }

        @Override
        public Object execute(final Session session, final ExecuteOptions executeOptions) {
            return session.prepare(query);
        }

        @Override
        public String toString() {
            // Masks user passwords so the query can appear in log lines and exception messages.
            return "PrepareCommand[query=" + cleanQuery.purge(query) + "]";
        }

        @Override
        public void newSession(final Session session) {
            // Nothing required.
        }
    }

    /**
     * Runs a statement taken from a UserStoreStatementBuilder, which is asked again for its
     * statement on each attempt.
     */
    public class ExecuteStatementMethod implements SessionMethod {
        private final UserStoreStatementBuilder statement;

        public ExecuteStatementMethod(final UserStoreStatementBuilder statement) {
            this.statement = statement;
        }

        @Override
        public Object execute(Session session, ExecuteOptions executeOptions) throws DMException {
            // Fetching the statement inside execute means a retry after a new session, or after a
            // consistency downgrade, works on the builder's current statement with the current
            // options.
            Statement boundStmt = statement.getStatement();
            setStatementExecuteOptions(boundStmt, executeOptions);
            return session.execute(boundStmt);
        }

        @Override
        public String toString() {
            return "ExecuteStatementMethod [statement=" + statement + "]";
        }

        @Override
        public void newSession(final Session session) {
            // Lets the builder reset any state tied to the old session, as
            // SessionMethod.newSession requires.
            statement.newSession();
        }
    }

    /**
     * Runs a raw CQL string. A new SimpleStatement is built on every attempt, so a retry picks up
     * any consistency level lowered in the options copy.
     */
    public class ExecuteQueryMethod implements SessionMethod {
        private final String query;

        public ExecuteQueryMethod(final String query) {
            this.query = query;
        }

        @Override
        public Object execute(Session session, ExecuteOptions executeOptions) {
            Statement stmt = new SimpleStatement(query);
            setStatementExecuteOptions(stmt, executeOptions);
            return session.execute(stmt);
        }

        @Override
        public String toString() {
            return "ExecuteQueryMethod[query=" + cleanQuery.purge(query) + "]";
        }

        @Override
        public void newSession(final Session session) {
            // Nothing required.
        }
    }

    /**
     * Looks up one keyspace in the cluster metadata. A missing cluster, metadata or keyspace gives
     * null rather than an exception, so the caller cannot tell these cases apart except from the
     * warning log.
     */
    public class GetKeyspaceMethod implements SessionMethod {

        private final String ksName;

        public GetKeyspaceMethod(final String ksName) {
            this.ksName = ksName;
        }

        @Override
        public Object execute(Session session, ExecuteOptions executeOptions) throws DMException {
            final String fcn_name = "execute";

            Cluster cluster = session.getCluster();
            if (cluster == null) {
                log.warn("execute: cluster is null for session, ksName=" + ksName + ", returning null");
                return null;
            }
            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.warn("execute: metadata is null, ksName=" + ksName + ", returning null");
                return null;
            }
            KeyspaceMetadata ksMd = metadata.getKeyspace(ksName);
            if (ksMd == null) {
                log.warn("execute: metadata.getKeyspace() is null, ksName=" + ksName + ", returning null");
                return null;
            }
            return new KeyspaceMetaData(ksMd);
        }

        @Override
        public void newSession(final Session session) {
            // Nothing required.
        }

        @Override
        public String toString() {
            return "GetKeyspaceMethod [ksName=" + ksName + "]";
        }
    }

    /**
     * Reads the driver Configuration of the session's cluster; the execute options are not used.
     */
    public class GetConfigurationMethod implements SessionMethod {

        @Override
        public Object execute(Session session, ExecuteOptions executeOptions) throws DMException {
            final String fcn_name = "execute";

            Cluster cluster = session.getCluster();
            if (cluster == null) {
                log.warn("execute: cluster is null for session, returning false");
                return false;
            }
            Configuration configuration = session.getCluster().getConfiguration();
            if (configuration == null) {
                log.warn("execute: configuration is null, returning null");
                return null;
            }
            return configuration;
        }

        @Override
        public void newSession(final Session session) {
            // Nothing required.
        }

        @Override
        public String toString() {
            return "GetConfigurationMethod []";
        }
    }

    /**
     * Appends a KeyspaceMetaData for every keyspace in the cluster metadata to the caller's
     * collection and returns Boolean.TRUE on success or Boolean.FALSE when the cluster, metadata
     * or keyspace list is missing.
     */
    public class GetAllKeyspacesMethod implements SessionMethod {

        private Collection<KeyspaceMetaData> keyspaceColl;

        public GetAllKeyspacesMethod(final Collection<KeyspaceMetaData> keyspaceColl) {
            this.keyspaceColl = keyspaceColl;
        }

        @Override
        public Object execute(Session session, ExecuteOptions executeOptions) throws DMException {
            final String fcn_name = "execute";

            Cluster cluster = session.getCluster();
            if (cluster == null) {
                log.warn("execute: cluster is null for session, returning false");
                return false;
            }
            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.warn("execute: metadata is null, returning false");
                return false;
            }
            List<KeyspaceMetadata> kmdList = metadata.getKeyspaces();
            if (kmdList == null) {
                log.warn("execute: metadata.getKeyspaces() is null, returning null");
                return false;
            }
            // Entries already in the collection are kept; the results are added after them.
            for (KeyspaceMetadata kmd : kmdList) {
                KeyspaceMetaData ksmd = new KeyspaceMetaData(kmd);
                keyspaceColl.add(ksmd);
            }
            return true;
        }

        @Override
        public void newSession(final Session session) {
            // Nothing required.
        }

        @Override
        public String toString() {
            return "GetAllKeyspacesMethod [keyspaceColl=" + keyspaceColl + "]";
        }
    }

    /**
     * Looks up one table of one keyspace. Null is returned when the cluster, metadata, keyspace or
     * table is missing, each with its own warning.
     */
    public class GetColumnFamilyMethod implements SessionMethod {

        private final String ksName;
        private final String cfName;

        public GetColumnFamilyMethod(final String ksName, final String cfName) {
            this.ksName = ksName;
            this.cfName = cfName;
        }

        @Override
        public Object execute(Session session, ExecuteOptions executeOptions) throws DMException {
            final String fcn_name = "execute";
            Cluster cluster = session.getCluster();
            if (cluster == null) {
                log.warn("execute: cluster is null for session, ksName=" + ksName + ", returning null");
                return null;
            }
            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.warn("execute: metadata is null, ksName=" + ksName + ", returning null");
                return null;
            }
            KeyspaceMetadata ksMd = metadata.getKeyspace(ksName);
            if (ksMd == null) {
                log.warn("execute: metadata.getKeyspace() is null, ksName=" + ksName + ", returning null");
                return null;
            }
            TableMetadata tmd = ksMd.getTable(cfName);
            if (tmd == null) {
                log.warn("execute: ksMd.getTable() is null, ksName=" + ksName + ", cfName=" + cfName
                        + ", returning null");
                return null;
            }
            return new ColumnFamilyMetaData(tmd);
        }

        @Override
        public void newSession(final Session session) {
            // Nothing required.
        }

        @Override
        public String toString() {
            return "GetColumnFamilyMethod [ksName=" + ksName + ", cfName=" + cfName + "]";
        }
    }

    /**
     * Appends one ColumnFamilyMetaData per table of the named keyspace to the caller's collection.
     * A keyspace with no tables still gives true and adds nothing.
     */
    public class GetColumnFamiliesMethod implements SessionMethod {

        private final String ksName;
        private final Collection<ColumnFamilyMetaData> columnFamilies;

        public GetColumnFamiliesMethod(final String ksName, final Collection<ColumnFamilyMetaData> columnFamilies) {
            this.ksName = ksName;
            this.columnFamilies = columnFamilies;
        }

        @Override
        public Object execute(Session session, ExecuteOptions executeOptions) throws DMException {
            final String fcn_name = "execute";
            Cluster cluster = session.getCluster();
            if (cluster == null) {
                log.warn("execute: cluster is null for session, ksName=" + ksName + ", returning false");
                return false;
            }
            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.warn("execute: metadata is null, ksName=" + ksName + ", returning false");
                return false;
            }
            KeyspaceMetadata ksMd = metadata.getKeyspace(ksName);
            if (ksMd == null) {
                log.warn("execute: metadata.getKeyspace() is null, ksName=" + ksName + ", returning false");
                return false;
            }
            for (TableMetadata tmd : ksMd.getTables()) {
                ColumnFamilyMetaData cfmd = new ColumnFamilyMetaData(tmd);
                columnFamilies.add(cfmd);
            }
            return true;
        }

        @Override
        public void newSession(final Session session) {
            // Nothing required.
        }

        @Override
        public String toString() {
            return "GetColumnFamiliesMethod [ksName=" + ksName + ", columnFamilies=" + columnFamilies + "]";
        }
    }

    /**
     * Appends one ColumnFamilyMetaData for every table of every keyspace in the cluster metadata,
     * returning Boolean.TRUE once all are added.
     */
    public class GetAllColumnFamiliesMethod implements SessionMethod {

        private final Collection<ColumnFamilyMetaData> columnFamilies;

        public GetAllColumnFamiliesMethod(final Collection<ColumnFamilyMetaData> columnFamilies) {
            this.columnFamilies = columnFamilies;
        }

        @Override
        public Object execute(Session session, ExecuteOptions executeOptions) throws DMException {
            final String fcn_name = "execute";

            Cluster cluster = session.getCluster();
            if (cluster == null) {
                log.warn("execute: cluster is null for session, returning false");
                return false;
            }
            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.warn("execute: metadata is null, returning false");
                return false;
            }
            List<KeyspaceMetadata> kmdList = metadata.getKeyspaces();
            for (KeyspaceMetadata kmd : kmdList) {
                for (TableMetadata tmd : kmd.getTables()) {
                    ColumnFamilyMetaData cfmd = new ColumnFamilyMetaData(tmd);
                    this.columnFamilies.add(cfmd);
                }
            }
            return true;
        }

        @Override
        public void newSession(final Session session) {
            // Nothing required.
        }

        @Override
        public String toString() {
            return "GetAllColumnFamiliesMethod [columnFamilies=" + columnFamilies + "]";
        }
    }

    /**
     * True only when the DMException wraps a NoHostAvailableException or an
     * OperationTimedOutException; any other nested cause, or none, gives false.
     */
    public static boolean isInsufficientReplicas(final DMException dme) {
        final Throwable nestedExc = dme.getNestedException();
        return (nestedExc != null && (nestedExc instanceof NoHostAvailableException || nestedExc instanceof OperationTimedOutException));
    }

    static {
        // Builds the shared query scrubber once, when the class is loaded.
        cleanQuery = new CleanseQuery();
    }

    public SessionDAO() {
    }

    /**
     * Records the cluster instance at construction and sets up the host:port semaphore. No session
     * is opened here; the first request opens it.
     */
    public SessionDAO(CassandraBasedDAO cbDAO, String keyspace) throws DMException {
        this.cbDAO = cbDAO;
        this.cbdInstance = cbDAO.getClusterInstance();
        this.keyspace = keyspace;
        createSemaphore();
    }

    /**
     * Works out the permit count and the acquire timeout from cbDAO, then the system property,
     * then the environment variable, then the built-in default, and makes sure a semaphore exists
     * for this host:port.
     */
    private void createSemaphore() {
        final String fcn_name = "createSemaphore";

        // Initialize the host and port of the current Cassandra instance.
        this.host = cbDAO.getHost();
        this.port = cbDAO.getPort();

        // ! We use host:port to identify the proper semaphore to use for querying Cassandra

        // Max number of permits for the semaphore: taken from cbDAO, else from the system property or env var
        Integer maxPermits = cbDAO.getMaxRequests();
        // Zero from cbDAO means no value is set there, so the property, environment or default
        // decides; for example, cbDAO 0, property unset and environment "60" gives 60 permits.
        if (maxPermits != 0) {
            this.maxSemaphorePermits = maxPermits.intValue();
        } else {
            this.maxSemaphorePermits = getIntParameterValue(MAX_SEMAPHORE_PERMITS, maxSemaphorePermitsProperty,
                    maxSemaphorePermitsEnv);
        }

        // Semaphore acquire timeout: taken from cbDAO, else from the system property or env var
        Integer timeout = cbDAO.getMaxQueryWaitTimeoutMs();
        // The same zero-means-unset rule as for the permit count.
        if (timeout != 0) {
            this.semaphoreAcquireTimeoutMs = timeout.intValue();
        } else {
            this.semaphoreAcquireTimeoutMs = getIntParameterValue(SEMAPHORE_ACQUIRE_TIMEOUT_MS,
                    semaphoreAcquireTimeoutMsProperty, semaphoreAcquireTimeoutMsEnv);
        }

        log.info("createSemaphore: host = " + this.host + ", port = " + this.port + ", maxSemaphorePermits = "
                + this.maxSemaphorePermits + ", semaphoreAcquireTimeoutMs = " + this.semaphoreAcquireTimeoutMs);

        UstoreDAOFactory.HostPortKey hpk = new UstoreDAOFactory.HostPortKey(this.host, this.port);
        this.hpKey = hpk;

        // Use host:port as a key for a semaphore. Create the semaphore if its not already created.
        synchronized (this.hpSemaphoreMap) {

            // The check and the insert happen under one lock so two instances for the same
            // host:port cannot both create a semaphore. The first instance to get here fixes the
            // permit count; later instances with another count reuse the existing semaphore
            // unchanged.
            if (!this.hpSemaphoreMap.containsKey(hpk)) {
                // The fair flag grants waiting threads their permits in arrival order.
                this.hpSemaphoreMap.put(hpk, new Semaphore(this.maxSemaphorePermits, true));
                log.info("createSemaphore: Created semaphore with maxSemaphorePermits = " + this.maxSemaphorePermits
                        + ", semaphoreAcquireTimeoutMs = " + this.semaphoreAcquireTimeoutMs);
            }
        }
    }

    public Session getSession() {
        return session;
    }

    /**
     * Takes a permit, runs the command through the retry loop and releases the permit whatever the
     * outcome. A timed-out wait or an interrupt is turned into a DMException, so callers see only
     * DMException.
     */
    private Object executeSessionMethod(SessionMethod command, ExecuteOptions executeOptions,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        Object result = null;
        Boolean acquired = false;

        /*
         * Get permit for accessing Cassandra
         */
        try {
            acquired = getPermit(); // might throw Interrupted exception
            if (!acquired) {
                // A false from getPermit means the wait of semaphoreAcquireTimeoutMs ran out; the
                // TimeoutException marks the cause for callers that inspect it.
                DMException dme = new DMException("Timedout waiting for semaphore permits.", new TimeoutException());
                throw dme;
            }

            // Attempt to do the command
            result = doExecuteSessionMethod(command, executeOptions, keyspaceBuilder);

        } catch (InterruptedException ie) {
            // acquired is still false when the interrupt arrives during the wait, so the finally
            // block below does not release a permit.
            DMException dme = new DMException("InterruptedException caught while waiting for semaphore permits.", ie);
            throw dme;
        } catch (DMException dme) {
            throw dme;
        } finally {
            if (acquired) {
                // Release permit only if its acquired successfully. Otherwise it will
                // artificially increase the number of permits In the case where a permit could
                // not be acquired, we don't want to release one because it was never acquired.
                releasePermit();
            }
        }

        return result;

    }

    /**
     * Retry loop for one command. Each pass checks the cluster, opens a session if needed, takes
     * the query lock, reopens the session if the cluster instance changed, and runs the command.
     * Each exception type either returns from its handler for another pass or throws a DMException
     * that ends the call.
     */
    private Object doExecuteSessionMethod(SessionMethod command, ExecuteOptions cmdExecuteOptions,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        final String fcn_name = "doExecuteSessionMethod";

        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        // Work on a copy of the caller's execute options, since the consistency level may be downgraded.
        ExecuteOptions executeOptions = null;
        if (cmdExecuteOptions != null) {
            executeOptions = new ExecuteOptions(cmdExecuteOptions);
        }

        if (isFiner) {
            log.finer("doExecuteSessionMethod: command=" + command + ", this.keyspace=" + this.keyspace
                    + ", executeOptions=" + executeOptions);
            if (keyspaceBuilder != null && keyspaceBuilder.getKeyspace() != null) {
                log.finer("doExecuteSessionMethod: keyspaceBuilder.keyspace="
                        + keyspaceBuilder.getKeyspace().toString());
            } else {
                log.finer("doExecuteSessionMethod: keyspaceBuilder==null or keyspaceBuilder.keyspace==null");
            }
        }

        if (isFiner) {
            log.finer("doExecuteSessionMethod: session=" + this.getSession());
        }

        int count = 0;
        final ExceptionCounters excCounters = new ExceptionCounters();
        // Downgrading is possible only when options were given and allow it. With null options
        // this is false, so handleUnavailableException never reaches the null options object.
        boolean downgradeConsistencyRetry = ((executeOptions != null) && (executeOptions.isDowngradingConsistencyRetry()));

        // Only attempt to recreate the session twice.
        // After the second query failure throw an exception
        while (true) {
            // Counts passes for handleCassandraDown: pass 1 retries as is, pass 2 reopens the
            // session, pass 3 gives up.
            ++count;
            try {
                // Check the cluster before using the session.
                cbDAO.checkCluster();

                if (session == null) {
                    // Opened before the query lock is taken; a session that is recreated because
                    // the cluster changed is made under the lock below.
                    createNewSession(command, keyspaceBuilder, ": session is null for keyspace: ");
                }

                // Acquire the query lock.
                cbDAO.acquireQueryLock();
                // The lock is released in the finally block even when the command throws, so a
                // failure handled by the catch clauses below never leaves it held.
                try {

                    // If the cluster has changed update the session.
                    if (cbdInstance != cbDAO.getClusterInstance()) {
                        if (isFinest) {
                            log.finest("doExecuteSessionMethod: cluster instance has changed from " + cbdInstance
                                    + " to " + cbDAO.getClusterInstance());
                        }
                        createNewSession(command, keyspaceBuilder,
                                ": cluster has changed so creating a new Session for keyspace: ");
                    }

                    // Execute the method
                    return command.execute(session, executeOptions);
                } finally {
                    // Release the query lock.
                    cbDAO.releaseQueryLock();
                }

            } catch (ConnectionPoolInitializerException exc) {
                Throwable cause;
                DMException dme = null;

                /* If there was a DMException thrown, pass it on, otherwise, send a DMException */
                cause = exc.getCause();
                // Connection pool startup failures are not retried: a DMException cause is
                // rethrown as is and anything else is wrapped.
                if (cause instanceof DMException)
                    dme = (DMException) cause;
                else {
                    dme = new DMException("doExecuteSessionMethod: cannot talk to Cassandra: command=" + command
                            + ", executeOptions=" + executeOptions, exc);
                }
                throw dme;

            } catch (NoHostAvailableException exc) {
                // A driver error reported inside the NoHostAvailableException message is handled
                // like any other DriverException: stale prepared statement or missing keyspace or
                // table.
                if (exc.getMessage().contains(DriverException.class.getName())) {
                    handleDriverException(exc, command, keyspaceBuilder, excCounters);
                } else {

                    // We should first check if we can retry with a lower Consistency level.
                    boolean cassandraIsDown = true; // assume cassandra is down until we find out otherwise
                    boolean retryWithLowerConsistency = false;
                    // One entry per endpoint that was tried, each with the error it gave.
                    Map<EndPoint, Throwable> errors = exc.getErrors();
                    for (Map.Entry<EndPoint, Throwable> entry : errors.entrySet()) {
                        EndPoint ep = entry.getKey();
                        InetSocketAddress address = ep.resolve();
                        Throwable throwable = entry.getValue();
                        if (isFinest) {
                            log.finest("doExecuteSessionMethod: address=" + address + " throwable=" + throwable);
                        }

                        // An UnavailableException means a node answered but lacked enough live
                        // replicas, so Cassandra is not down. When several endpoints report one,
                        // the result for the last entry decides retryWithLowerConsistency.
                        if (throwable instanceof UnavailableException) {
                            cassandraIsDown = false;
                            retryWithLowerConsistency = handleUnavailableException(
                                    (UnavailableException) throwable, downgradeConsistencyRetry, executeOptions,
                                    excCounters);
                        }
                    }

                    // No endpoint reported too few replicas, so the failure is treated as lost
                    // connectivity and handleCassandraDown picks retry, session rebuild or failure
                    // from the pass count.
                    if (cassandraIsDown) {
                        handleCassandraDown(command, keyspaceBuilder, count, excCounters, exc);

                    } else {
                        // Falling through with retryWithLowerConsistency true lets the loop run
                        // again with the lowered level now stored in the options copy.
                        if (!retryWithLowerConsistency) {
                            // if cassandra is not down, and we're not retrying with a lower
                            // consistency level, there's
                            // nothing to try again. So throw a DMException.
                            if (isFiner) {
                                log.finer("doExecuteSessionMethod: throwing DME since cassandraIsDown == retryWithLowerConsistency == false");
                            }
                            DMException dme = new DMException("doExecuteSessionMethod: Command " + command
                                    + " cannot be executed, executeOptions=" + executeOptions, exc);
                            throw dme;
                        } else {
                            // retry with lower consistency in this case.
                        }
                    }

                }
            } /* No Host Available Exception */
            catch (DriverException e) {
                // This catch follows the NoHostAvailableException one because that type is a
                // DriverException subclass, and Java needs the more specific clause first.
                if (e instanceof TransportException) {

                    //
                    // This exception indicates that a connection to a node has gone away. Treat it like Cassandra
                    // being down so that the session gets recreated if needed.
                    //
                    handleCassandraDown(command, keyspaceBuilder, count, excCounters, e);

                } else {
                    handleDriverException(e, command, keyspaceBuilder, excCounters);
                }

            } catch (Exception exc) {
                // Any other exception from the try block ends the loop at once: it is logged with
                // the pass count and the counters and wrapped in a DMException.
                StringBuilder msg = new StringBuilder("doExecuteSessionMethod");
                msg.append(": Exception encountered, count=");
                msg.append(count);
                msg.append(": excCounters=");
                msg.append(excCounters);
                msg.append(", cbd.clusterInstance=");
                msg.append(cbDAO.getClusterInstance());
                msg.append(", exception=");
                msg.append(exc);
                log.warn(msg.toString(), exc);
                DMException dme = new DMException("doExecuteSessionMethod: cannot talk to Cassandra: command="
                        + command + ", executeOptions=" + executeOptions, exc);
                throw dme;
            } /* catch (Exception exc) */
        } /* while (true) */
    }

    /* Downgrade the consistency and return whether a retry is needed. */
    private boolean handleUnavailableException(UnavailableException ue, boolean downgradeConsistencyRetry,
            ExecuteOptions execOpts, ExceptionCounters excCounters) {
        // Counts the failure and, when downgrading is allowed, picks a lower consistency level
        // from the replicas the coordinator reported alive, storing it in the options for the next
        // attempt.
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        final String fcn_name = "handleUnavailableException";
        if (isFiner) {
            log.finer("handleUnavailableException: enter, ue=" + ue + ", downgradeConsistencyRetry="
                    + downgradeConsistencyRetry + ", execOpts=" + execOpts + ", excCounters=" + excCounters);
        }

        excCounters.incrUnavailableExceptionCount();

        // If downgrading of consistency levels is not allowed, there is nothing to retry with.
        if (downgradeConsistencyRetry == false) {
            if (isFiner) {
                log.finer("handleUnavailableException: leave, downgradeConsistencyRetry == false, returning false");
            }
            return false;
        }

        // Example: a QUORUM request with 2 replicas alive gives TWO here, so the next attempt runs
        // at TWO.
        int aliveReplicas = ue.getAliveReplicas();
        ConsistencyLevel curLevel = ue.getConsistencyLevel();
        ConsistencyLevel newLevel = downgrade(curLevel, aliveReplicas);

        if (isFinest) {
            log.finest("handleUnavailableException: aliveReplicas=" + aliveReplicas + ", curLevel=" + curLevel
                    + ", newLevel=" + newLevel);
        }

        if (newLevel == null) {
            if (isFiner) {
                log.finer("handleUnavailableException: leave, curLevel=" + curLevel + ", aliveReplicas="
                        + aliveReplicas + ", newLevel is null");
            }
            return false;
        } else {
            // execOpts is the copy made in doExecuteSessionMethod, so the lowered level affects
            // only the remaining attempts of this call and not the caller's options.
            execOpts.setConsistencyLevel(newLevel);
            if (isFiner) {
                log.finer("handleUnavailableException: leave, returning true, newLevel=" + newLevel);
            }
            return true;
        }
    }

    /* Recreate the session if it's not done yet and then decide to retry if needed. */
    private void handleCassandraDown(SessionMethod command, UserStoreKeyspaceBuilder keyspaceBuilder, int count,
            ExceptionCounters excCounters, Exception exc) throws DMException {

        final String fcn_name = "handleCassandraDown";
        boolean isFinest = log.isFinestEnabled();

        if (isFinest) {
            StringBuilder msg = new StringBuilder("handleCassandraDown");
            msg.append(": count=");
            msg.append(count);
            msg.append(": excCounters=");
            msg.append(excCounters);
            msg.append(", cbdInstance=");
            msg.append(this.cbdInstance);
            msg.append(", getGetClusterInstance=");
            msg.append(this.cbDAO.getClusterInstance());
            msg.append(", exception=");
            msg.append(exc);
            log.finest(msg.toString());
        }

        // A changed cluster instance means the session belongs to an old cluster object, so the
        // session is reopened and the pass count does not decide anything this time.
        if (this.cbdInstance != cbDAO.getClusterInstance()) {
            if (isFinest) {
                log.finest("handleCassandraDown: cluster instance has changed from " + this.cbdInstance + " to "
                        + this.cbDAO.getClusterInstance());
            }
            createNewSession(command, keyspaceBuilder, ": cluster has changed so creating a new Session for keyspace: ");

        } else {
            // Mark that the cluster is down.
            cbDAO.noHostAvailable();

            // Pass 1 falls through to a plain retry on the same session, pass 2 rebuilds the
            // session before the retry, and pass 3 or later throws.
            if (count == 1) {
                if (isFinest) {
                    log.finest("handleCassandraDown: count is 1 so retrying query");
                }
            } else if (count == 2) {
                createNewSession(command, keyspaceBuilder,
                        ": Session appears bad so creating a new Session for keyspace: ");
            } else {
                // An exception that is already a DMException is rethrown as it is; others are
                // wrapped.
                DMException dme = null;
                if (exc instanceof DMException) {
                    dme = (DMException) exc;
                } else {
                    dme = new DMException("handleCassandraDown: cannot talk to Cassandra", exc);
                }
                throw dme;
            }
        }
    }

    private void handleDriverException(DriverException e, SessionMethod command,
            UserStoreKeyspaceBuilder keyspaceBuilder, ExceptionCounters excCounters) throws DMException {
        final String fcn_name = "handleDriverException";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        if (isFiner) {
            log.finer("handleDriverException: enter, excCounters=" + excCounters + ", e.message=" + e.getMessage());
        }

        // Counted before the checks below, so handleKeyspaceException sees 1 on the first driver
        // error of a call and 2 on the next.
        excCounters.incrDriverExceptionCount();

        if (isFinest) {
            StringBuilder msg = new StringBuilder("handleDriverException");
            msg.append(": excCounters=");
            msg.append(excCounters);
            msg.append(", exception=");
            msg.append(e);
            log.finest(msg.toString());
        }

        // The server no longer knows the prepared statement id, so rebuilding the session gives
        // the statement builder a chance to re-prepare through newSession.
        if (e.getMessage().contains("execute unknown prepared query")) {

            // The prepared statement is stale. The first time, create a new session and try again. If the new
            // session doesn't solve the problem, the exception is passed up to the calling code.

            // Increment count of this type of exception
            excCounters.incrStalePreparedStatement();

            // The first stale-statement error in a call rebuilds the session; a second one in the
            // same call throws.
            int count = excCounters.getStalePreparedStatementCount();

            if (count == 1) {
                if (isFinest) {
                    log.finest("handleDriverException: count is 1 so recreating the session.");
                }
                createNewSession(command, keyspaceBuilder,
                        ": Session appears bad so creating a new Session for keyspace: ");

            } else {
                throw new DMException("handleDriverException: since stalePreparedStatementCount > 1 (" + count
                        + "), there's nothing we can do but throw an exception: exception=" + e);
            }
        } else {
            // Any other driver error may be a missing keyspace or table, which
            // handleKeyspaceException tries to create once per call.
            handleKeyspaceException(e, command, keyspaceBuilder, excCounters.getDriverExceptionCount());
        }

        if (isFiner) {
            log.finer("handleDriverException: leave");
        }

    }

    /**
     * Maps the live replica count onto a fixed-count level: 3 or more gives THREE, 2 gives TWO, 1
     * gives ONE, and 0 gives ONE only for EACH_QUORUM, otherwise null. Null is returned when there
     * is no lower level to use, for example TWO with 2 replicas alive maps to TWO again, or QUORUM
     * with 0 alive maps to nothing.
     */
    private ConsistencyLevel downgrade(ConsistencyLevel currentLevel, int acknowledgements) {
        final String fcn_name = "downgrade";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer("downgrade: enter, current=" + currentLevel + ", acknowledgements=" + acknowledgements);
        }

        ConsistencyLevel newLevel = null;

        // Paxos failed and nothing to downgrade to.
        if (currentLevel == ConsistencyLevel.LOCAL_SERIAL || currentLevel == ConsistencyLevel.SERIAL) {
            if (isFiner) {
                log.finer("downgrade: leave, return null since Paxos failed and nothing to downgrade to, "
                        + currentLevel + ", acknowledgements=" + acknowledgements);
            }
            // The SERIAL levels are checked first so they are never mapped to a fixed-count level.
            return null;
        }

        // Downgrade to the number of alive replicas; EACH_QUORUM -> ONE when none are alive
        if ((acknowledgements >= 3)) {
            newLevel = ConsistencyLevel.THREE;
        } else if (acknowledgements == 2) {
            newLevel = ConsistencyLevel.TWO;
        } else if (acknowledgements == 1) {
            newLevel = ConsistencyLevel.ONE;
        } else if (currentLevel == ConsistencyLevel.EACH_QUORUM) {
            newLevel = ConsistencyLevel.ONE;
        }

        // the current level and the new level are the same
        if (currentLevel == newLevel) {
            if (isFiner) {
                log.finer("downgrade: leave, returning null since currentLevel==newLevel==" + currentLevel
                        + ", acknowledgements=" + acknowledgements);
            }

            // Also reached when newLevel stayed null; a null current level never reaches this
            // point, because the coordinator always reports one.
            return null;
        } else {
            if (isFiner) {
                log.finer("downgrade: leave, current=" + currentLevel + ", acknowledgements=" + acknowledgements
                        + ", newLevel=" + newLevel);
            }

            return newLevel;
        }
    }

    /*
     * Subclasses of SessionMethod may use instance values (eg. UserStoreBoundStatementBuilder) that must be
     * initialized for new Session connections.
     */
    private synchronized void createNewSession(SessionMethod command, UserStoreKeyspaceBuilder keyspaceBuilder,
            String logMessage) throws DMException {

        // Closes the old session, opens one for this.keyspace and, if the keyspace is missing and
        // a builder is given, creates it and tries again. It then hands the new session to the
        // command and records the current cluster instance, so the checks in
        // doExecuteSessionMethod stop asking for another rebuild. The method is synchronized, so
        // threads sharing this DAO rebuild one at a time.
        final String fcn_name = "createNewSession";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        // A session that is already closed is not closed again.
        if ((this.session != null) && !this.session.isClosed()) {
            session.close();
        }
        log.info(fcn_name + logMessage + keyspace);

        int invalidQueryExceptionCount = 0;

        boolean wasCreated = false;
        // At most two passes: the first may fail with a missing keyspace and create it, and a
        // second InvalidQueryException throws.
        while (!wasCreated) {
            try {
                this.session = cbDAO.createSession(this.keyspace);
                wasCreated = true;
            } catch (InvalidQueryException iqe) {

                final String message = iqe.getMessage();
                if (log.isFinestEnabled()) {
                    StringBuilder msg = new StringBuilder(fcn_name);
                    msg.append(", cbdInstance=");
                    msg.append(this.cbdInstance);
                    msg.append(", getGetClusterInstance=");
                    msg.append(this.cbDAO.getClusterInstance());
                    msg.append(", message=\"");
                    msg.append(message);
                    msg.append("\"");
                    log.finest(msg.toString());
                }

                // Without a builder there is no way to create what is missing, so the error is
                // passed up.
                if (keyspaceBuilder == null) {
                    throw new DMException(fcn_name
                            + ": since keyspaceBuilder == null, there's nothing we can do but throw an exception: throwable="
                            + iqe);
                }

                ++invalidQueryExceptionCount;
                // A second invalid query after creating the keyspace means creating it did not
                // help, so the loop stops.
                if (invalidQueryExceptionCount > 1) {
                    throw new DMException(fcn_name + ": since invalidQueryExceptionCount exceeds 1 ("
                            + invalidQueryExceptionCount + "), there's nothing we can do but throw an exception: throwable="
                            + iqe);
                }

                // The keyspace doesn't exist: create it with a keyspace-less session, then retry.
                Matcher keyspaceMatcher = keyspacePattern.matcher(message);
                if (keyspaceMatcher.find() && (keyspaceBuilder.getKeyspace() != null)) {
                    // For the length of createKeyspace, this.session is a session with no
                    // keyspace, so any query the builder runs through this DAO uses it.
                    this.session = cbDAO.createSession(null);
                    try {
                        keyspaceBuilder.createKeyspace(this);
                    } finally {
                        // The temporary session is closed and cleared even when createKeyspace
                        // fails, so a keyspace-less session is never left behind as this.session.
                        final Session tmpSession = this.session;
                        this.session = null;
                        tmpSession.close();
                    }
                    // The next pass of the loop opens the session for this.keyspace.
                } else {
                    throw new DMException(fcn_name
                            + ": not sure what happened here, so throw an exception: throwable=" + iqe);
                }
            }
        }

        // Ensure the Statement has a reference to the new Session.
        command.newSession(this.session);

        // Set the instance of the new session.
        this.cbdInstance = cbDAO.getClusterInstance();

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }

    }

    /**
     * Chooses a repair from the driver message: a missing keyspace creates the keyspace and then
     * its tables, and a missing table creates the tables. Returning normally lets the retry loop
     * run the command again.
     */
    private void handleKeyspaceException(Exception exception, SessionMethod command,
            UserStoreKeyspaceBuilder keyspaceBuilder, int driverExceptionCount) throws DMException {

        final String fcn_name = "handleKeyspaceException";
        final String message = exception.getMessage();

        if (log.isFinestEnabled()) {
            log.finest(fcn_name + ": message=\"" + message + "\"");
        }

        if (keyspaceBuilder == null) {
            throw new DMException(fcn_name
                    + ": since keyspaceBuilder == null, there's nothing we can do but throw an exception: exception="
                    + exception, exception);
        }

        // The driver-exception count is 2 or more here only when an earlier repair in the same
        // call did not stop the error, so a second attempt is not made.
        if (driverExceptionCount > 1) {
            throw new DMException(fcn_name + ": since keyspaceBuilder > 1 (" + driverExceptionCount
                    + "), there's nothing we can do but throw an exception: exception=" + exception, exception);
        }

        // Create the missing keyspace and/or column families.
        Matcher keyspaceMatcher = keyspacePattern.matcher(message);
        // The keyspace message is checked before the table message, because a missing keyspace
        // also means its tables are missing.
        if (keyspaceMatcher.find()) {
            keyspaceBuilder.createKeyspace(this);
            keyspaceBuilder.createColumnFamilies(this);
        } else {
            Matcher tableMatcher = tablePattern.matcher(message);
            if (tableMatcher.find()) {
                // Example: "unconfigured table t1" matches tablePattern, so only the tables are
                // created and the keyspace is kept.
                keyspaceBuilder.createColumnFamilies(this);
            }
            else {
                throw new DMException(fcn_name + ": unable to handle exception for command=" + command + " exception="
                        + exception, exception);
            }
        }
    }

    /**
     * Same as the builder form with no builder, so a missing keyspace or table cannot be created;
     * any failure is wrapped once more with this method's name.
     */
    public PreparedStatement prepareQuery(final String query) throws DMException {
        final String fcn_name = "prepareQuery";

        // call the new API with no keyspace builder
        try {
            return prepareQuery(query, null);
        } catch (DMException dme) {
            throw new DMException(fcn_name + ": cannot talk to Cassandra", dme);
        }
    }

    public PreparedStatement prepareQuery(final String query, UserStoreKeyspaceBuilder keyspaceBuilder)
            throws DMException {
        // The result of PrepareMethod is cast to PreparedStatement.
        return (PreparedStatement) executeSessionMethod(new PrepareMethod(query), null, keyspaceBuilder);
    }

    /**
     * No options and no builder, so no consistency downgrade and no keyspace or table creation; a
     * failure is logged and rethrown as it is.
     */
    public ResultSet executeStatement(final UserStoreStatementBuilder statement) throws DMException {
        final String fcn_name = "executeStatement";

        try {
            return executeStatement(statement, null, null);
        } catch (DMException dme) {
            log.error(fcn_name + ": failure to execute statement with no keyspace builder");
            throw dme;
        }
    }

    public ResultSet executeStatement(final UserStoreStatementBuilder statement, final ExecuteOptions executeOptions)
            throws DMException {
        final String fcn_name = "executeStatement";

        try {
            return executeStatement(statement, executeOptions, null);
        } catch (DMException dme) {
            log.error(fcn_name + ": failure to execute statement with no keyspace builder");
            throw dme;
        }
    }

    public ResultSet executeStatement(final UserStoreStatementBuilder statement,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        return executeStatement(statement, null, keyspaceBuilder);
    }

    public ResultSet executeStatement(final UserStoreStatementBuilder statement, final ExecuteOptions executeOptions,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        // Every executeStatement overload ends here; a null executeOptions keeps the statement's
        // own settings.
        return (ResultSet) executeSessionMethod(new ExecuteStatementMethod(statement), executeOptions, keyspaceBuilder);
    }

    public ResultSet executeQuery(final String query) throws DMException {
        return executeQuery(query, null, null);
    }

    public ResultSet executeQuery(final String query, final ExecuteOptions executeOptions) throws DMException {
        return executeQuery(query, executeOptions, null);
    }

    public ResultSet executeQuery(final String query, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        return executeQuery(query, null, keyspaceBuilder);
    }

    public ResultSet executeQuery(final String query, final ExecuteOptions executeOptions,
            UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        // Every executeQuery overload ends here; the query text is sent as a new SimpleStatement
        // on each attempt.
        return (ResultSet) executeSessionMethod(new ExecuteQueryMethod(query), executeOptions, keyspaceBuilder);
    }

    /**
     * Returns null instead of throwing when the command fails.
     */
    public Configuration getConfiguration() {
        final String fcn_name = "getConfiguration";
        boolean isFiner = log.isFinerEnabled();

        Configuration configuration = null;

        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        GetConfigurationMethod gConfMethod = new GetConfigurationMethod();

        try {
            configuration = (Configuration) executeSessionMethod(gConfMethod, null, null);
        } catch (DMException e) {
            log.error(fcn_name + ": executeSessionMethod() threw DMException", e);
            return null;
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, configuration=" + configuration);
        }
        return configuration;
    }

    /**
     * Fills the caller's collection, appending after any entries already in it, and returns false
     * on a command failure or when the metadata is missing.
     */
    public boolean getKeyspaces(Collection<KeyspaceMetaData> keyspaces) {
        final String fcn_name = "getKeyspaces";

        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": enter, keyspaces.size=" + keyspaces.size());
        }
        GetAllKeyspacesMethod gAKSMethod = new GetAllKeyspacesMethod(keyspaces);
        boolean rc;

        try {
            rc = (Boolean) executeSessionMethod(gAKSMethod, null, null);
        } catch (DMException e) {
            log.error(fcn_name + ": executeSessionMethod() threw DMException", e);
            return false;
        }
        if (rc == false) {
            log.warn(fcn_name + ": cbDAO.getAllKeyspaces returned false");
            return false;
        }

        if (log.isFinerEnabled()) {
            log.finer(fcn_name + ": leave with keyspaces: " + Arrays.toString(keyspaces.toArray()));
        }
        return true;
    }

    /**
     * Returns null both on a command failure and when the keyspace is absent; only the log tells
     * the two apart.
     */
    public KeyspaceMetaData getKeyspace(String ksName) {
        final String fcn_name = "getKeyspace";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, ksName=" + ksName);
        }

        GetKeyspaceMethod gKsMethod = new GetKeyspaceMethod(ksName);
        KeyspaceMetaData ksMD = null;

        try {
            ksMD = (KeyspaceMetaData) executeSessionMethod(gKsMethod, null, null);

        } catch (DMException e) {
            log.error(fcn_name + ": executeSessionMethod() threw DMException, ksName=" + ksName, e);
            return null;
        }

        if (ksMD == null) { // allow null to return but log a message
            log.warn(fcn_name + ": executeSessionMethod() returned null for keyspace " + ksName);
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, ksMD=: " + ksMD);
        }

        return ksMD;
    }

    /**
     * Returns null on a command failure or when the keyspace or table is absent.
     */
    public ColumnFamilyMetaData getColumnFamily(String keyspace, String cfName) {
        final String fcn_name = "getColumnFamily";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, keyspace=" + keyspace + ", cfName=" + cfName);
        }

        GetColumnFamilyMethod gCFMethod = new GetColumnFamilyMethod(keyspace, cfName);
        ColumnFamilyMetaData cfmd = null;
        try {
            cfmd = (ColumnFamilyMetaData) executeSessionMethod(gCFMethod, null, null);
        } catch (DMException e) {
            log.error(fcn_name + ": executeSessionMethod() threw DMException, keyspace=" + keyspace + ", cfName="
                    + cfName, e);
            return null;
        }

        if (cfmd == null) {
            log.warn(fcn_name + ": executeSessionMethod() returned false, keyspace=" + keyspace + ", cfName=" + cfName);
            return null;
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave with cfmd=" + cfmd);
        }
        return cfmd;
    }

    /**
     * Appends the tables of one keyspace to the caller's collection and returns false when the
     * command fails or the keyspace is not found.
     */
    public boolean getColumnFamilies(String keyspace, Collection<ColumnFamilyMetaData> columnFamilies) {

        final String fcn_name = "getColumnFamilies";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, keyspace=" + keyspace + ", columnFamilies.size="
                    + columnFamilies.size());
        }

        GetColumnFamiliesMethod gCFMethod = new GetColumnFamiliesMethod(keyspace, columnFamilies);
        boolean rc = false;
        try {
            rc = (Boolean) executeSessionMethod(gCFMethod, null, null);
        } catch (DMException e) {
            log.error(fcn_name + ": executeSessionMethod() threw DMException, keyspace=" + keyspace, e);
            return false;
        }

        if (rc == false) {
            log.warn(fcn_name + ": executeSessionMethod() returned false, keyspace=" + keyspace);
            return false;
        }
        if (isFiner) {
            log.finer(fcn_name + ": leave with columnFamilies: " + Arrays.toString(columnFamilies.toArray()));
        }
        return true;
    }

    /**
     * Appends the tables of all keyspaces to the caller's collection; false means the command
     * failed or the metadata was missing.
     */
    public boolean getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies) {
        final String fcn_name = "getAllColumnFamilies";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer(fcn_name + ": enter, columnFamilies.size=" + columnFamilies.size());
        }

        boolean rc = false;
        GetAllColumnFamiliesMethod gACFMethod = new GetAllColumnFamiliesMethod(columnFamilies);
        try {
            rc = (Boolean) executeSessionMethod(gACFMethod, null, null);
        } catch (DMException e) {
            log.error(fcn_name + ": executeSessionMethod() threw DMException, ", e);
            return false;
        }

        if (rc == false) {
            log.warn(fcn_name + ": executeSessionMethod() returned false");
            return false;
        }
        if (isFiner) {
            log.finer(fcn_name + ": leave with columnFamilies: " + Arrays.toString(columnFamilies.toArray()));
        }
        return true;
    }

    /**
     * Passed straight to cbDAO; it does not use this DAO's session, permit or retry loop.
     */
    public boolean doesTableExist(String keyspaceName, String table) throws DMException {
        return cbDAO.doesTableExist(keyspaceName, table);
    }

    // Converts plain strings into Cassandra compatible-strings.
    public static String cqlEscape(String argument) {
        // Null is passed through unchanged.
        if (argument == null) {
            return null;
        } else {
            // Cassandra needs a single quote escaped as two single quotes
            return argument.replace("'", "''");
        }
    }

    /**
     * Prepares the text of an already built statement, with no keyspace builder.
     */
    public PreparedStatement prepareQuery(RegularStatement rs) throws DMException {
        return (PreparedStatement) executeSessionMethod(new PrepareMethod(rs.getQueryString()), null, null);
    }

    public PreparedStatement prepareQuery(RegularStatement rs, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {
        return (PreparedStatement) executeSessionMethod(new PrepareMethod(rs.getQueryString()), null,
                keyspaceBuilder);
    }

    public int getClusterNodeCount() throws DMException {
        return 1;
    }

    /**
     * The field keeps pointing at the closed session afterwards.
     */
    public void closeSession() {

        if (this.session != null) {
            this.session.close();
        }
    }

    /**
     * Setter for session.
     * 
     * @param session session to set
     */
    public void setSession(Session session) {
        // The replaced session is not closed here, and the recorded cluster instance is not
        // updated.
        this.session = session;
    }

    /**
     * Acquires a permit of this host's semaphore for the current thread, unless the thread already holds one, and
     * counts the nested requests.
     * 
     * @return whether the permit was acquired
     */
    private boolean getPermit() throws InterruptedException {

        // Takes a semaphore permit only at nesting depth 0; deeper calls on the same thread only
        // raise the count, so a nested call made while a permit is held does not wait for a second
        // one.
        Boolean acquired = false;
        Semaphore sdSemaphore = this.hpSemaphoreMap.get(this.hpKey);
        final String fcn_name = "getPermit";
        boolean isFinest = log.isFinestEnabled();

        if (permitCounter != null) {

            // Check if the current thread holds already permits
            Integer currentPC = permitCounter.get();

            if (isFinest) {
                log.finest("getPermit: permitCounter.get() = " + currentPC + " for this = " + this);
            }
            // Depth 0 means no outer call on this thread holds a permit, so a real permit must be
            // taken from the semaphore.
            if (currentPC == 0) {

                try {
                    // Waits at most semaphoreAcquireTimeoutMs; the depth is raised only when a
                    // permit is granted, which keeps it in step with releasePermit.
                    acquired = sdSemaphore.tryAcquire(this.semaphoreAcquireTimeoutMs, TimeUnit.MILLISECONDS);

                    if (acquired) {
                        // Increment the current thread's permit count
                        permitCounter.set(currentPC + 1);
                    } else {
                        log.info("getPermit: Timedout waiting for semaphore for this = " + this);
                    }

                    if (isFinest) {
                        log.finest("getPermit: acquired = " + acquired + " with permitCounter = " + currentPC
                                + " for this = " + this);
                    }

                } catch (InterruptedException ie) {
                    log.info("getPermit: Caught InterruptedException -  for this = " + this, ie);
                    throw ie;
                }
            }

            else {
                // A nested call shares the outer permit; the matching releasePermit only lowers
                // the count.
                permitCounter.set(currentPC + 1);
                acquired = true;
            }

        }

        if (isFinest) {
            log.finest("getPermit: acquired = " + acquired + ", permitCounter (per thread) = " + permitCounter.get()
                    + ", sdSemaphore.availablePermits()  = " + sdSemaphore.availablePermits() + " for host = "
                    + this.hpKey.getHost() + " and port = " + this.hpKey.getPort() + " for this = " + this);
        }

        return acquired;

    }

    /**
     * Releases the permit for the current thread.
     */
    private void releasePermit() {
        // Lowers the thread's depth and returns the semaphore permit only when it drops to 0.
        // Example: outer call 0 to 1 takes the permit, nested call 1 to 2 takes nothing, nested
        // release 2 to 1 returns nothing, and outer release 1 to 0 returns the permit.
        final String fcn_name = "releasePermit";
        boolean isFinest = log.isFinestEnabled();
        Semaphore sdSemaphore = null;

        if (permitCounter != null) {
            // Get the current thread's permit count
            Integer currentPC = permitCounter.get();

            if (isFinest) {
                log.finest("releasePermit: will release " + currentPC + " for this = " + this);
            }

            // A release with depth 0 is only logged; nothing goes back to the semaphore, so the
            // permit count cannot grow.
            if (currentPC > 0) {
                // Decrement the current thread's permit count
                currentPC = currentPC - 1;
                permitCounter.set(currentPC);

                if (currentPC == 0) {
                    sdSemaphore = this.hpSemaphoreMap.get(this.hpKey);
                    sdSemaphore.release();
                    if (isFinest) {
                        log.finest("releasePermit: Released semaphore with permitCounter = " + currentPC
                                + " for this = " + this);
                    }

                }
            } else {
                log.warn("releasePermit: Unexpected releasePermit request with permitCounter = " + currentPC
                        + " for this = " + this);
            }
        }

        if (isFinest) {
            log.finest("releasePermit: permitCounter = " + permitCounter.get() + " , sdSemaphore.availablePermits()  = "
                    + this.hpSemaphoreMap.get(this.hpKey).availablePermits() + " for host = " + this.hpKey.getHost()
                    + " and port = " + this.hpKey.getPort() + " for this = " + this);
        }
    }

    /**
     * The system property wins over the environment variable, and the default is used when neither
     * is set. A value that is not a whole number makes Integer.parseInt throw
     * NumberFormatException.
     */
    private Integer getIntParameterValue(Integer defaultValue, String systemProperty, String envVarName) {
        String paramValue = null;
        Integer retValue = defaultValue;

        paramValue = System.getProperty(systemProperty);

        if (paramValue == null) {
            paramValue = System.getenv(envVarName);
        }

        if (paramValue == null) {
            retValue = defaultValue;
        } else {
            retValue = Integer.parseInt(paramValue);
        }
        return retValue;
    }

    /**
     * Unlike the other metadata lookups this one throws on failure, and it returns null when the
     * cluster or metadata is missing.
     */
    public Metadata getClusterMetadata() throws DMException {
        return (Metadata) executeSessionMethod(new GetClusterMetadata(), null, null);
    }

    /*
     * Return the cassandra cluster metadata.
     */
    public class GetClusterMetadata implements SessionMethod {

        public GetClusterMetadata() {
        }

        @Override
        public Object execute(Session session, ExecuteOptions executeOpts) throws DMException {
            final String fcn_name = "execute";

            // Returns the driver's live Metadata object as it is, not a copy wrapped in this
            // package's types.
            Cluster cluster = session.getCluster();
            if (cluster == null) {
                log.warn("execute: cluster is null for session, returning null");
                return null;
            }
            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.warn("execute: metadata is null, returning null");
                return null;
            }
            return metadata;
        }

        @Override
        public void newSession(final Session session) {
        }
    }

    /**
     * Copies each option that is set onto the statement and leaves the statement's own value where
     * the option is null. Null options leave the statement unchanged.
     */
    private void setStatementExecuteOptions(Statement statement, ExecuteOptions executeOpts) {
        if (executeOpts == null) {
            return;
        }

        ConsistencyLevel cl = executeOpts.getConsistencyLevel();
        if (cl != null) {
            statement.setConsistencyLevel(cl);
        }

        cl = executeOpts.getSerialConsistencyLevel();
        if (cl != null) {
            statement.setSerialConsistencyLevel(cl);
        }

        Integer readTimeoutMillis = executeOpts.getReadTimeOutMillis();
        if (readTimeoutMillis != null) {
            statement.setReadTimeoutMillis(readTimeoutMillis);
        }

        Integer fetchSize = executeOpts.getFetchSize();
        if (fetchSize != null) {
            statement.setFetchSize(fetchSize);
        }
    }

    /**
     * Per-request settings for a statement, plus the flag that allows lowering the consistency
     * level after an UnavailableException.
     */
    public static class ExecuteOptions {

        /**
         * Consistency level downgrading retry.
         */
        private boolean downgradingConsistencyRetry = false;

        /**
         * If non null, it will be set on the query/statement.
         */
        private ConsistencyLevel consistencyLevel = null;

        /**
         * If non null, it will be set on the query/statement.
         */
        private ConsistencyLevel serialConsistencyLevel = null;
        
        /**
         * If non null, it will be set on the query/statement.
         */
        private Integer readTimeOutMillis = null;

        /**
         * If non null, it will be set on the query/statement.
         */
        private Integer fetchSize = null;

        /**
         * Field-by-field copy; the fields are enums, Integers and a boolean, so changing the copy
         * does not change the source.
         */
        public ExecuteOptions(final ExecuteOptions executeOptions) {
            downgradingConsistencyRetry = executeOptions.downgradingConsistencyRetry;
            consistencyLevel = executeOptions.consistencyLevel;
            serialConsistencyLevel = executeOptions.serialConsistencyLevel;
            readTimeOutMillis=executeOptions.readTimeOutMillis;
            fetchSize = executeOptions.fetchSize;
        }

        public ExecuteOptions() {
        }

        /**
         * Getter for downgradingConsistencyRetry.
         * 
         * @return downgradingConsistencyRetry
         */
        public boolean isDowngradingConsistencyRetry() {
            return downgradingConsistencyRetry;
        }

        /**
         * Setter for downgradingConsistencyRetry.
         * 
         * @param downgradingConsistencyRetry value to set
         */
        public void setDowngradingConsistencyRetry(boolean downgradingConsistencyRetry) {
            this.downgradingConsistencyRetry = downgradingConsistencyRetry;
        }

        /**
         * Getter for consistencyLevel.
         * 
         * @return consistencyLevel
         */
        public ConsistencyLevel getConsistencyLevel() {
            return consistencyLevel;
        }

        /**
         * Setter for consistencyLevel.
         * 
         * @param consistencyLevel value to set
         */
        public void setConsistencyLevel(ConsistencyLevel consistencyLevel) {
            this.consistencyLevel = consistencyLevel;
        }

        /**
         * Getter for serialConsistencyLevel.
         * 
         * @return serialConsistencyLevel
         */
        public ConsistencyLevel getSerialConsistencyLevel() {
            return serialConsistencyLevel;
        }

        /**
         * Setter for serialConsistencyLevel.
         * 
         * @param serialConsistencyLevel value to set
         */
        public void setSerialConsistencyLevel(ConsistencyLevel serialConsistencyLevel) {
            this.serialConsistencyLevel = serialConsistencyLevel;
        }

        /**
         * Getter for readTimeOutMillis.
         * @return readTimeOutMillis
         */
        public Integer getReadTimeOutMillis() {
            return this.readTimeOutMillis;
        }

        /**
         * Setter for readTimeOutMillis.
         * @param readTimeOutMillis value to set
         */
        public void setReadTimeOutMillis(Integer readTimeOutMillis) {
            this.readTimeOutMillis = readTimeOutMillis;
        }

        /**
         * Getter for fetchSize.
         * @return fetchSize
         */
        public Integer getFetchSize() {
            return this.fetchSize;
        }

        /**
         * Setter for fetchSize.
         * @param fetchSize value to set
         */
        public void setFetchSize(Integer fetchSize) {
            this.fetchSize = fetchSize;
        }

        @Override
        public String toString() {
            return "ExecuteOptions [downgradingConsistencyRetry=" + downgradingConsistencyRetry + ", consistencyLevel="
                    + consistencyLevel + ", serialConsistencyLevel=" + serialConsistencyLevel + ", readTimeOutMillis=" + readTimeOutMillis +", fetchSize=" + fetchSize
                    + "]";
        }

        /**
         * Uses the same fields as equals so equal options hash alike; 1231 and 1237 are the same
         * constants Boolean.hashCode gives for true and false.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((consistencyLevel == null) ? 0 : consistencyLevel.hashCode());
            result = prime * result + (downgradingConsistencyRetry ? 1231 : 1237);
            result = prime * result + ((fetchSize == null) ? 0 : fetchSize.hashCode());
            result = prime * result + ((readTimeOutMillis == null) ? 0 : readTimeOutMillis.hashCode());
            result = prime * result + ((serialConsistencyLevel == null) ? 0 : serialConsistencyLevel.hashCode());
            return result;
        }

        /**
         * Levels are enum constants, so they are compared by identity, and the Integer fields are
         * compared with equals and null checks.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ExecuteOptions other = (ExecuteOptions) obj;
            if (consistencyLevel != other.consistencyLevel)
                return false;
            if (downgradingConsistencyRetry != other.downgradingConsistencyRetry)
                return false;
            if (fetchSize == null) {
                if (other.fetchSize != null)
                    return false;
            } else if (!fetchSize.equals(other.fetchSize))
                return false;
            if (readTimeOutMillis == null) {
                if (other.readTimeOutMillis != null)
                    return false;
            } else if (!readTimeOutMillis.equals(other.readTimeOutMillis))
                return false;
            if (serialConsistencyLevel != other.serialConsistencyLevel)
                return false;
            return true;
        }
    }
}
