/*
 * Runs Cassandra driver work for one keyspace over a shared Session, with a cap on how many run at
 * once and with recovery after failures. Each public call wraps its work in a SessionMethod
 * command and hands it to executeSessionMethod. That method takes a fair semaphore permit shared
 * per host and port, counted per thread so nested calls reuse it. doExecuteSessionMethod then
 * loops: it creates the session if needed, compares cluster instances under the CassandraBasedDAO
 * query lock and runs the command. Connection failures, stale prepared statements and missing
 * keyspace or table errors each lead to a new session or a schema build through
 * UserStoreKeyspaceBuilder, followed by another attempt.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.ConnectionPoolInitializerException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.TransportException;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one CassandraBasedDAO and one keyspace; the two-argument constructor sets
 * the DAO, the cluster instance and the host-port semaphore key that the query methods use.
 */
public class SessionDAO  {
	
	private final Logger log = AsmLogger.getLogger(SessionDAO.class);
	
	/**
	 * Null until the first command creates it lazily; createNewSession replaces it when the
	 * cluster instance changes or a recovery step calls for a fresh session.
	 */
	Session session = null;
	String keyspace = null;
	CassandraBasedDAO cbDAO = null;

	/**
	 * Cluster instance number the current session belongs to; it is compared with
	 * cbDAO.getClusterInstance() before each command runs and in handleCassandraDown to detect
	 * that the cluster was rebuilt.
	 */
	int cbdInstance = 0;
	private int port = 0;
	private String host = "";
	/**
	 * Key into hpSemaphoreMap, so every instance pointed at the same host and port draws permits
	 * from the same semaphore.
	 */
	private UstoreDAOFactory.HostPortKey hpKey = null;

	/**
	 * Shared by all instances and guarded by synchronizing on the map itself; an entry is added by
	 * the first instance created for a given host and port.
	 */
	private static Map<UstoreDAOFactory.HostPortKey, Semaphore> hpSemaphoreMap = new HashMap<UstoreDAOFactory.HostPortKey, Semaphore>();
	/**
	 * Static per-thread nesting depth of held permits, counted across every instance on that
	 * thread. A thread takes a real permit only when its depth goes from 0 to 1 and returns it
	 * only when the depth falls back to 0, so nested calls on the same thread never wait on a
	 * second permit.
	 */
	private static ThreadLocal<Integer> permitCounter = new ThreadLocal<Integer>() {
		   @Override protected Integer initialValue() {
		       return 0;
		   }
	};
	
	/**
	 * Built-in defaults, used when neither cbDAO, the system property nor the environment variable
	 * supplies a value.
	 */
	private static final int MAX_SEMAPHORE_PERMITS = 45;
	private static final int SEMAPHORE_ACQUIRE_TIMEOUT_MS = 30000;
	/**
	 * Each limit is looked up in the system property first and then in the environment variable,
	 * through getIntParameterValue.
	 */
	private static final String maxSemaphorePermitsProperty = "asm.common.cassandra.max.queries.value";
	private static final String maxSemaphorePermitsEnv = "CASSANDRA_MAX_QUERIES_VALUE";
	/**
	 * Static and overwritten by every constructor call, so the latest instance decides the value;
	 * a semaphore that already exists keeps the permit count it was created with, while getPermit
	 * reads the current timeout on every acquire.
	 */
	private static int maxSemaphorePermits = MAX_SEMAPHORE_PERMITS;
	private static int semaphoreAcquireTimeoutMs = SEMAPHORE_ACQUIRE_TIMEOUT_MS;
	private static final String semaphoreAcquireTimeoutMsProperty = "asm.common.cassandra.max.queries.timeoutms";
	private static final String semaphoreAcquireTimeoutMsEnv = "CASSANDRA_MAX_QUERIES_TIMEOUT";
	
	/**
	 * Matched with find(), so the phrase may appear anywhere in a driver message; the quotes
	 * around the keyspace name are optional, e.g. "Keyspace 'users' does not exist" or "Keyspace
	 * users does not exist".
	 */
	static final Pattern keyspacePattern = Pattern.compile("Keyspace '?\\w+'? does not exist");
	/**
	 * Recognises driver messages for a missing table under either name, "unconfigured table" or
	 * "unconfigured columnfamily".
	 */
	static final Pattern tablePattern = Pattern.compile("unconfigured (columnfamily|table)");
	
	/**
	 * Masks the user name and the password in CREATE USER and ALTER USER statements before query
	 * text is put into log or exception messages through the commands' toString methods.
	 */
	protected static class CleanseQuery {
		
		private final Logger log = AsmLogger.getLogger(CleanseQuery.class);

		final String createUser = "\\s*CREATE\\s+USER";
		final String alterUser = "\\s*ALTER\\s+USER";
		/**
		 * Group one captures the user name and group two the quoted password's contents; the
		 * trailing .* with DOTALL lets matches() accept any text after the password, newlines
		 * included.
		 */
		final String userCmd = "\\s+([^\\s]*)\\s+WITH\\s+PASSWORD\\s+'([^']*)'.*";
		final String ifNotExists = "\\s+IF\\s+NOT\\s+EXISTS";
		
		// regular expression to detect whether query contains a create or alter user statement
		// with the password set.  looks complex but all it is really saying it 
		//		either "CREATE USER "
		//		or "CREATE USER IF NOT EXISTS "
		//		or "ALTER USER "
		// then the user parameter followed by "WITH PASSWORD "
		private String queryPattern = 
				alterUser + userCmd 
				+ "|" + createUser + userCmd 
				+ "|" + createUser + ifNotExists + userCmd;
		/**
		 * matches() must cover the whole query, so only optional leading whitespace may come
		 * before CREATE or ALTER; any other leading text means no masking. CASE_INSENSITIVE also
		 * accepts lower-case keywords.
		 */
		private Pattern pattern = Pattern.compile(queryPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		
		protected static final Object BLANK_PHRASE;

		static {
			// Replacement text; it is appended to the StringBuilder through its toString value.
			BLANK_PHRASE = "*****"; 
		}

		/**
		 * Masks any passwords in the query string and returns it. 
		 * @param query a string to check for any passwords
		 * @return a sanitized string with any passwords masked
		 */
		String purge(String query) {
			
			Matcher matcher = pattern.matcher(query);
			if (!matcher.matches()) {
				// since there are no matches, there is no need to allocate buffer
				return query;
			}

			// Rebuilds the query by copying the text between captured groups and putting the mask
			// in place of each group; e.g. "CREATE USER app WITH PASSWORD 'pw1'" becomes "CREATE
			// USER ***** WITH PASSWORD '*****'".
			StringBuilder sb = new StringBuilder();
			int start = 0;
			// The pattern has six groups, two for each alternative, and only the two of the
			// matching alternative are non-null; start moves to the end of each masked group so
			// the next copy resumes after it.
			for (int i = 1; i <= matcher.groupCount(); i++) {
				if (matcher.group(i) != null) {
					sb.append(query.substring(start, matcher.start(i)));
					sb.append(BLANK_PHRASE);
					start = matcher.end(i);
				}
			}
			// Appends whatever follows the last masked group, such as the closing quote and any
			// WITH options.
			sb.append(query.substring(start));
			
			String retString = sb.toString();
			return retString;
		}
	}

	/**
	 * Keeps track of exceptions during a single call to avoid infinite
	 * retry loops and to detect when no progress is being made.
	 */
	private class ExceptionCounters {
		
		/**
		 * Counts every DriverException handed to handleDriverException during one command;
		 * handleKeyspaceException gives up once this passes 1.
		 */
		private int driverExceptionCount = 0;
		/**
		 * Counts "unknown prepared query" errors; the first leads to a new session, the second
		 * throws.
		 */
		private int stalePreparedStatementCount = 0;
		
		public ExceptionCounters() {}
		
		public int getDriverExceptionCount() {
			return this.driverExceptionCount;
		}
		public void incrDriverExceptionCount() {
			this.driverExceptionCount += 1;
		}
		
		public int getStalePreparedStatementCount() {
			return this.stalePreparedStatementCount;
		}
		public void incrStalePreparedStatement() {
			this.stalePreparedStatementCount += 1;
		}
		
		@Override
		public String toString() {
			StringBuilder toString = new StringBuilder("ExceptionCounters [driverExceptionCount=");
			toString.append(this.driverExceptionCount);
			toString.append(", stalePreparedStatementCount=");
			toString.append(this.stalePreparedStatementCount);
			toString.append("]");
			return toString.toString();
		}
	}

	/**
	 * A single static instance; its Pattern is compiled once and each purge call makes its own
	 * Matcher.
	 */
	protected static CleanseQuery cleanQuery = new CleanseQuery();
	
	public SessionDAO() {}
	
	/**
	 * cbDAO must be assigned before createSemaphore, which reads host, port and limits from it.
	 */
	public SessionDAO(CassandraBasedDAO cbDAO, String keyspace) throws DMException {
		this.cbDAO = cbDAO;
		this.cbdInstance = cbDAO.getClusterInstance();
		this.keyspace = keyspace;
		createSemaphore();
	}
	
	/**
	 * A value of 0 from cbDAO means not configured; the code then falls back to the system
	 * property, then the environment variable, then the defaults of 45 permits and 30000 ms.
	 */
	private void createSemaphore() {
		
	    String fcn_name = "createSemaphore";
		this.host = this.cbDAO.getHost();
		this.port = this.cbDAO.getPort();
	    Integer maxPermits = this.cbDAO.getMaxRequests();
		if (maxPermits != 0) {
	    	// this is set so use it
			maxSemaphorePermits = maxPermits;
	    } else {
			// read the system property or environment variable, falling back to a default
			maxSemaphorePermits = getIntParameterValue(MAX_SEMAPHORE_PERMITS, maxSemaphorePermitsProperty, maxSemaphorePermitsEnv);
	    }
	    Integer timeout = this.cbDAO.getMaxQueryWaitTimeoutMs();
	    if (timeout != 0) {
	    	// this is set so use it
	    	semaphoreAcquireTimeoutMs = timeout;
	    } else {
			// read the system property or environment variable, falling back to a default
			semaphoreAcquireTimeoutMs = getIntParameterValue(SEMAPHORE_ACQUIRE_TIMEOUT_MS, semaphoreAcquireTimeoutMsProperty, semaphoreAcquireTimeoutMsEnv);
	    }
		
	    log.info(fcn_name + ": host = " + host + ", port = " + port + ", maxSemaphorePermits = " + maxSemaphorePermits +
	    		", semaphoreAcquireTimeoutMs = " + semaphoreAcquireTimeoutMs);
		UstoreDAOFactory.HostPortKey hpk = new UstoreDAOFactory.HostPortKey(host, port);
		this.hpKey = hpk;
		// one semaphore per host and port, shared by all instances
		synchronized(hpSemaphoreMap)
		{
			if (hpSemaphoreMap.containsKey(hpk) == false)
			{
				// Fair mode hands out permits to waiting threads in arrival order; the permit
				// count is fixed by whichever instance first creates the entry.
				hpSemaphoreMap.put(hpk, new Semaphore(maxSemaphorePermits, true));
			    log.info(fcn_name + ": Created semaphore with maxSemaphorePermits = " + maxSemaphorePermits +
			    		", semaphoreAcquireTimeoutMs = " + semaphoreAcquireTimeoutMs);
			}
		}
	}

	/**
	 * Returns null before the first command has run.
	 */
	public Session getSession() {
		return this.session;
	}

	/**
	 * Gates every command on the host's semaphore. A false from getPermit means
	 * semaphoreAcquireTimeoutMs elapsed and becomes a DMException wrapping TimeoutException; an
	 * interrupt also becomes a DMException. The finally gives the permit or nesting level back
	 * only when one was taken, keeping the per-thread count balanced even when the command throws.
	 */
	private Object executeSessionMethod(SessionMethod command, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException
	{
		Object result = null;
		Boolean acquired = false;
	    try
	    {
			acquired = getPermit();
		}
		catch (InterruptedException ie)
		{
		    DMException dme = new DMException ("InterruptedException caught while waiting for semaphore permits.", ie);
		    throw dme;
		}
	    if (acquired == false)
	    {
		    DMException dme = new DMException ("Timedout waiting for semaphore permits.", new TimeoutException());
		    throw dme;
	    }
		try
	    {
			result = doExecuteSessionMethod(command, keyspaceBuilder);
	    }
		catch (DMException dme)
		{
			throw dme;
		}
		finally
		{
			if (acquired)
				releasePermit();
		}
	    return result;
	}

	/**
	 * Retries the command until it returns or a handler throws. Each catch either throws or
	 * repairs state (new session, schema creation) and falls through to another pass of the loop.
	 * Return values are whatever command.execute returns.
	 */
	private Object doExecuteSessionMethod(SessionMethod command, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {

	    String fcn_name = "doExecuteSessionMethod";
	    boolean isFiner = log.isFinerEnabled();
	    boolean isFinest = log.isFinestEnabled();

		if (isFiner) {
			log.finer(fcn_name + ": command=" + command + ": this.keyspace=" + this.keyspace);
			if (keyspaceBuilder != null && keyspaceBuilder.getKeyspace() != null) {
				log.finer(fcn_name + ": keyspaceBuilder.keyspace="
						+ keyspaceBuilder.getKeyspace().toString());
			} else {
				log.finer(fcn_name + ": keyspaceBuilder==null or keyspaceBuilder.keyspace==null");
			}
		}
		
		if (isFiner) 
			log.finer(fcn_name + ": session=" + this.getSession());
		
		// Counts passes of any kind; handleCassandraDown reads it so that the first failure
		// retries as is, the second makes a new session and the third throws.
		int count = 0;
		// Fresh counters per command, so the stale-statement and schema-repair limits apply to one
		// call rather than to the DAO's lifetime.
		ExceptionCounters excCounters = new ExceptionCounters();
		while (true) {
			try {
				++count;
				cbDAO.checkCluster();
				if (this.session == null) {
					// this is the first call to this object so we need to create it
					// lock occurs in here
					createNewSession (command, keyspaceBuilder, ": session is null for keyspace: ");
				}
				// we have session here else we would have thrown exception
				
				// now we need to acquire a lock before we can execute (i.e., release it when done)
				cbDAO.acquireQueryLock();
				try {
					// E.g. a session made while the instance was 3 is replaced before running if
					// another thread has since moved the instance to 4.
					if (this.cbdInstance != cbDAO.getClusterInstance()) {
						// the cluster version has changed so make a new session
						if (isFinest) 
							log.finest(fcn_name + ": cluster instance has changed from " + this.cbdInstance + " to " +  cbDAO.getClusterInstance());
						// lock occurs in here
						createNewSession (command, keyspaceBuilder, ": cluster has changed so creating a new Session for keyspace: ");
					}

					// The only normal exit from the loop.
					return command.execute(this.session);
				} finally {
					// release the lock after we exit
					cbDAO.releaseQueryLock();
				}
			}
			catch (ConnectionPoolInitializerException exc) {
				DMException dme = null;
				Throwable cause = exc.getCause();
				if (cause instanceof DMException) {
					dme = (DMException) cause; // if the cause is already a DMException, use it
				} else {
					dme = new DMException(fcn_name + ": cannot talk to Cassandra: command=" + command, exc);
				}
				throw dme;
			}
			catch (NoHostAvailableException exc) {

				// A NoHostAvailableException whose message names DriverException is handled as a
				// driver error, e.g. a stale prepared statement or missing schema; continue then
				// retries without calling handleCassandraDown.
				if (exc.getMessage().contains(DriverException.class.getName())) {
					// there was a driver exception so handle it accordingly
					handleDriverException (exc, command, keyspaceBuilder, excCounters);
					continue;
				}
				
				// The per-host errors are only logged, at finest level.
				Map<InetSocketAddress, Throwable> errors = exc.getErrors();
				for (Map.Entry<InetSocketAddress, Throwable> entry : errors.entrySet()) {
					InetSocketAddress address = entry.getKey();
					Throwable throwable = entry.getValue();
					if (isFinest)
						log.finest(fcn_name + ": address=" + address +
								" throwable=" + throwable);
				}

				// lock occurs in here
				handleCassandraDown(command, keyspaceBuilder, count, excCounters, exc);
			} 
			catch (DriverException e) { 
				// TransportException is treated as lost connectivity and counted against the
				// three-pass limit; every other DriverException, such as InvalidQueryException
				// raised by the command, goes to handleDriverException.
				if (e instanceof TransportException) {
					// cassandra or network is down
					// lock occurs in here
					handleCassandraDown(command, keyspaceBuilder, count, excCounters, e);
				} else {
					handleDriverException (e, command, keyspaceBuilder, excCounters);
				}
			}
			catch (Exception exc) {
				StringBuilder msg = new StringBuilder(fcn_name);
				msg.append(": Exception encountered, count=");
				msg.append(count);
				msg.append(": excCounters=");
				msg.append(excCounters);
				msg.append(", cbd.clusterInstance=");
				msg.append(cbDAO.getClusterInstance());
				msg.append(", exception=");
				msg.append(exc);
				log.warn(msg.toString(), exc);
				throw new DMException(fcn_name + ": cannot talk to Cassandra: command=" + command, exc);
			} 
		} // never breaks out of infinite loop except by exception
	}

	/**
	 * Returning lets the caller's loop try again; throwing ends the command. If another thread
	 * already moved the cluster instance, only a new session is made and the pass count is not
	 * consulted. Otherwise cbDAO is told no host was available and the count decides: 1 retries, 2
	 * recreates the session, 3 or more throws.
	 */
	private void handleCassandraDown(SessionMethod command, UserStoreKeyspaceBuilder keyspaceBuilder,
			int count, ExceptionCounters excCounters, Exception exc) throws DMException {
		String fcn_name = "handleCassandraDown";
		boolean isFinest = log.isFinestEnabled();

		if (isFinest) {
			StringBuilder msg = new StringBuilder(fcn_name);
			msg.append(": count=");
			msg.append(count);
			msg.append(": excCounters=");
			msg.append(excCounters);
			msg.append(", cbdInstance=");
			msg.append(this.cbdInstance);
			msg.append(", getGetClusterInstance=");
			msg.append(cbDAO.getClusterInstance());
			msg.append(", exception=");
			msg.append(exc);
			log.finest(msg.toString());
		}

		// first check if the clusters are mismatched
		if (this.cbdInstance != cbDAO.getClusterInstance()) {
			// another thread has made a new session
			if (isFinest) 
				log.finest(fcn_name + ": cluster instance has changed from " + this.cbdInstance + " to " +  cbDAO.getClusterInstance());
			// lock occurs in here
			createNewSession (command, keyspaceBuilder, ": cluster has changed so creating a new Session for keyspace: ");
		} else {
			// cluster is the same so handle it
			cbDAO.noHostAvailable();
			
			if (count == 1) {
				// loop around for a second try
				if (isFinest) 
					log.finest (fcn_name + ": count is 1 so retrying query");
			} else if (count == 2) {
				// try making a new session and see if that works
				// lock occurs in here
				createNewSession (command, keyspaceBuilder, ": Session appears bad so creating a new Session for keyspace: ");
			} else {
				// the third try failed as well, so give up
				DMException dme = null;
				if (exc instanceof DMException) {
					dme = (DMException) exc;
				} else {
					dme = new DMException(fcn_name + ": cannot talk to Cassandra", exc);
				}
				throw dme;
			}
		}
	}

	/**
	 * Called for driver errors other than transport failures. A message containing "execute
	 * unknown prepared query" means the server no longer knows a prepared statement; a new session
	 * triggers command.newSession so the command can rebuild it, and this is allowed once per
	 * call. Every other driver error goes to handleKeyspaceException with the running count.
	 */
	private void handleDriverException (DriverException e,
			SessionMethod command, UserStoreKeyspaceBuilder keyspaceBuilder,
			ExceptionCounters excCounters) throws DMException {

		String fcn_name = "handleDriverException";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
			
		if (isFiner)
			log.finer(fcn_name + ": enter, excCounters=" + excCounters +
					", e.message=" + e.getMessage());

		// only a stale prepared statement causes a new session

		excCounters.incrDriverExceptionCount();

		if (isFinest) {
			StringBuilder msg = new StringBuilder(fcn_name);
			msg.append(": excCounters=");
			msg.append(excCounters);
			msg.append(", exception=");
			msg.append(e);
			log.finest(msg.toString());
		}

		if (e.getMessage().contains("execute unknown prepared query")) {
			// if there is a problem with a bad PS then we can merely make a new one
			// and try again
			excCounters.incrStalePreparedStatement();
			// E.g. first stale error: count 1, new session, loop retries; if the retry fails the
			// same way, count 2 and the DMException ends the call.
			if (excCounters.getStalePreparedStatementCount() != 1) {
				// we only try this once so check it
				throw new DMException(fcn_name + ": since stalePreparedStatementCount > 1 (" +
						excCounters.getStalePreparedStatementCount() +
						"), there's nothing we can do but throw an exception: exception=" + e);
			}
			if (isFinest) 
				log.finest (fcn_name + ": count is 1 so recreating the session.");
			// lock occurs in here
			createNewSession (command, keyspaceBuilder, ": Session appears bad so creating a new Session for keyspace: ");
		} else {
			handleKeyspaceException(e, command, keyspaceBuilder, excCounters.getDriverExceptionCount());
		}
		if (isFiner)
			log.finer(fcn_name + ": leave");
	}
		
	/**
	 * Synchronized on this instance so two threads sharing the DAO don't replace the session at
	 * the same time. The old session is closed first. If the keyspace does not exist and the
	 * builder knows it, a session bound to no keyspace is opened, the builder creates the keyspace
	 * through this DAO, that session is closed and the keyed session is created again.
	 */
	private synchronized void createNewSession(SessionMethod command, UserStoreKeyspaceBuilder keyspaceBuilder, String logMessage) throws DMException {
		
		String fcn_name = "createNewSession";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner)
			log.finer(fcn_name + ": enter");

		// make a new session but close the old one first to avoid a resource leak
		if (this.session != null && !session.isClosed()) {
			session.close();
		}
		
		log.info(fcn_name + logMessage + this.keyspace);

		// guards against looping forever when the session cannot be created
		int invalidQueryExceptionCount = 0;
		boolean wasCreated = false;

		while (!wasCreated) {

			try {
				this.session  = cbDAO.createSession(this.keyspace);
				wasCreated = true;
            } catch (InvalidQueryException iqe) {
				String message = iqe.getMessage();
				if (log.isFinestEnabled()) {
					StringBuilder msg = new StringBuilder(fcn_name);
					msg.append(", cbdInstance=");
					msg.append(this.cbdInstance);
					msg.append(", getGetClusterInstance=");
					msg.append(cbDAO.getClusterInstance());
					msg.append(", message=\"");
					msg.append(message);
					msg.append("\"");
					log.finest(msg.toString());
				}
				
				// Without a builder there is no way to create the missing schema, so any
				// InvalidQueryException ends here.
				if (keyspaceBuilder == null) {
					throw new DMException(fcn_name + ": since keyspaceBuilder == null, " +
							"there's nothing we can do but throw an exception: throwable=" + iqe);
				}
				if (invalidQueryExceptionCount > 1) {
					throw new DMException(fcn_name + ": since invalidQueryExceptionCount exceeds 1 (" +
								invalidQueryExceptionCount +
								"), there's nothing we can do but throw an exception: throwable=" + iqe);
				}
				// Only a missing-keyspace message is repaired; every other InvalidQueryException
				// throws below.
				Matcher keyspaceMatcher = keyspacePattern.matcher(message);
				if (keyspaceMatcher.find() && keyspaceBuilder.getKeyspace() != null) {
					// the keyspace is missing, so create it with a session bound to no keyspace
					this.session = cbDAO.createSession(null);
					// The builder receives this DAO while its session field holds the
					// keyspace-less session. The finally discards that session and nulls the field
					// whether or not creation succeeded; after a failure the null field makes the
					// next command create a session again.
					try {
						keyspaceBuilder.createKeyspace(this);
					} finally {
						// need to close the session we just created just in case we throw an exception
						Session tmpSession = this.session;
						this.session = null;
						tmpSession.close();
					}
					// This call sits inside the catch block, so an InvalidQueryException from it
					// leaves the method rather than being retried by the loop.
					this.session  = cbDAO.createSession(this.keyspace);
					wasCreated = true;
					continue; // the session now exists, so the loop ends
					
				} else {
					// not sure what happened here so throw an exception
					throw new DMException(fcn_name +
							": not sure what happened here, so throw an exception: throwable=" + iqe);
				}
			}
		}
		// Lets the command reset state tied to the old session, e.g. a statement builder
		// re-preparing.
		command.newSession(this.session);

		// remember the cluster instance this session belongs to
		this.cbdInstance = cbDAO.getClusterInstance();

		if (isFiner)
			log.finer(fcn_name + ": leave");
	}

	/**
	 * Repairs missing schema for the first driver error of a command only. A missing-keyspace
	 * message makes the builder create the keyspace and then the column families; a missing-table
	 * message makes it create the column families; anything else throws. After a return the
	 * caller's loop reruns the command, e.g. "unconfigured table" once leads to
	 * createColumnFamilies and a retry, and a second driver error throws.
	 */
	private void handleKeyspaceException(Exception exception, SessionMethod command,
				UserStoreKeyspaceBuilder keyspaceBuilder, int driverExceptionCount) throws DMException {
		
		String fcn_name = "handleKeyspaceException";
		String message = exception.getMessage();
		if (log.isFinestEnabled()) 
			log.finest(fcn_name + ": message=\"" + message + "\"");

		if (keyspaceBuilder == null) {
			throw new DMException(fcn_name + ": since keyspaceBuilder == null, " +
					"there's nothing we can do but throw an exception: exception=" + exception, exception);
		}
		else if (driverExceptionCount > 1) {
			throw new DMException(fcn_name + ": since keyspaceBuilder > 1 (" +
					driverExceptionCount +
					"), there's nothing we can do but throw an exception: exception=" + exception, exception);
		}
		else
		{	
			Matcher keyspaceMatcher = keyspacePattern.matcher(message);
			if (keyspaceMatcher.find()) {			
				keyspaceBuilder.createKeyspace(this);
	       	    keyspaceBuilder.createColumnFamilies(this);
				return;
			}
		}
			
		// Reached also when the keyspace pattern did not match, so a missing table is checked as
		// the second case.
		Matcher tableMatcher = tablePattern.matcher(message);
		if (tableMatcher.find()) {
			keyspaceBuilder.createColumnFamilies(this);
		} else {
			throw new DMException(fcn_name + ": unable to handle exception for command=" + command +
					" exception=" + exception, exception);
		}
	}

	/**
	 * Runs without a keyspace builder, so missing-schema errors are not repaired; failures get one
	 * more DMException layer naming this method.
	 */
	public PreparedStatement prepareQuery(String query) throws DMException {
		
		String fcn_name = "prepareQuery";

		try {
			PreparedStatement ps = this.prepareQuery(query, null);
			return ps;
		} catch (DMException dme) {
			throw new DMException(fcn_name + ": cannot talk to Cassandra", dme);
		}
	}
	
	/**
	 * With a builder, a missing keyspace or table can be created and the preparation retried.
	 */
	public PreparedStatement prepareQuery(String query, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException
	{
		return (PreparedStatement) executeSessionMethod(new PrepareMethod(query), keyspaceBuilder);
	}
	
	/**
	 * Without a builder; a failure is logged and the same DMException is rethrown unchanged.
	 */
	public ResultSet executeStatement(UserStoreStatementBuilder statement) throws DMException {
		String fcn_name = "executeStatement";
		try {
			ResultSet rs = this.executeStatement(statement, null);
			return rs;
		} catch (DMException dme) {
			log.error (fcn_name + ": failure to execute statement with no keyspace builder");
			throw dme;
		}
	}
	public ResultSet executeStatement(UserStoreStatementBuilder statement, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException
	{
		return (ResultSet) executeSessionMethod(new ExecuteStatementMethod(statement), keyspaceBuilder);
	}
	
	/**
	 * Runs a plain CQL string; the command's toString masks any user password before it reaches
	 * logs.
	 */
	public ResultSet executeQuery(String query) throws DMException
	{
		return executeQuery(query, null);
	}
	
	public ResultSet executeQuery(String query, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException
	{
		return (ResultSet) executeSessionMethod(new ExecuteQueryMethod(query), keyspaceBuilder);
	}
	
	/**
	 * Adds to the caller's collection without clearing it; errors are logged and reported as false
	 * instead of thrown.
	 */
	public boolean getKeyspaces(Collection<KeyspaceMetaData> keyspaces) {
	
		String fcn_name = "getKeyspaces";
		
		if (log.isFinerEnabled())
			log.finer(fcn_name + ": enter, keyspaces.size=" + keyspaces.size());

		GetAllKeyspacesMethod gAKSMethod = new GetAllKeyspacesMethod(keyspaces);
		boolean rc;
		try {
			rc = (Boolean) executeSessionMethod(gAKSMethod, null);
		} catch (DMException e) {
			log.error(fcn_name + ": executeSessionMethod() threw DMException", e);
			return false;
		}
		if (!rc) {
			log.warn(fcn_name + ": cbDAO.getAllKeyspaces returned false");
			return false;
		}
		if (log.isFinerEnabled())
			log.finer(fcn_name + ": leave with keyspaces: " + Arrays.toString(keyspaces.toArray()));

		return true;
	}

	/**
	 * Returns null both when the keyspace does not exist and when the call fails, so callers
	 * cannot tell the two apart.
	 */
	public KeyspaceMetaData getKeyspace(String ksName) {
		String fcn_name = "getKeyspace";
		boolean isFiner = log.isFinerEnabled();
		
		if (isFiner)
			log.finer(fcn_name + ": enter, ksName=" + ksName);
		
		GetKeyspaceMethod gKsMethod = new GetKeyspaceMethod(ksName);
		KeyspaceMetaData ksMD = null;
		try {
			ksMD = (KeyspaceMetaData) executeSessionMethod(gKsMethod, null);
		} catch (DMException e) {
			log.error(fcn_name + ": executeSessionMethod() threw DMException, ksName=" + ksName, e);
			return null;
		}
		if (ksMD == null) {
			log.warn(fcn_name + ": executeSessionMethod() returned null for keyspace " + ksName);
			// may just not exist
		}
		
		if (isFiner)
			log.finer(fcn_name + ": leave, ksMD=: " + ksMD);
		
		return ksMD;
	}

	/**
	 * Adds one entry per table of the named keyspace to the caller's collection; a missing
	 * keyspace, cluster or metadata gives false.
	 */
	public boolean getColumnFamilies(String keyspace,
			Collection<ColumnFamilyMetaData> columnFamilies) {

		String fcn_name = "getColumnFamilies";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner)
			log.finer(fcn_name + ": enter, columnFamilies.size=" + columnFamilies.size());

		GetColumnFamiliesMethod gCFMethod = new GetColumnFamiliesMethod(keyspace,
				columnFamilies);

		boolean rc = false;
		try {
			rc = (Boolean) executeSessionMethod(gCFMethod, null);
		} catch (DMException e) {
			log.error(fcn_name + ": executeSessionMethod() threw DMException, ", e);
			return false;
		}
		
		if (!rc) {
			log.warn(fcn_name + ": executeSessionMethod() returned false");
			return false;
		}

		if (isFiner)
			log.finer(fcn_name + ": leave with columnFamilies: " + Arrays.toString(columnFamilies.toArray()));

		return true;
	}
	
	// collects the column family metadata of all keyspaces
	public boolean getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies) {

		String fcn_name = "getAllColumnFamilies";
		boolean isFiner = log.isFinerEnabled();

		if (isFiner)
			log.finer(fcn_name + ": enter, columnFamilies.size=" + columnFamilies.size());

		boolean rc = false;
		GetAllColumnFamiliesMethod gACFMethod = new GetAllColumnFamiliesMethod(columnFamilies);

		try {
			rc = (Boolean) executeSessionMethod(gACFMethod, null);
		} catch (DMException e) {
			log.error(fcn_name + ": executeSessionMethod() threw DMException, ", e);
			return false;
		}

		if (!rc) {
			log.warn(fcn_name + ": executeSessionMethod() returned false");
			return false;
		}

		if (isFiner)
			log.finer(fcn_name + ": leave with columnFamilies: " + Arrays.toString(columnFamilies.toArray()));

		return true;
	}

	public boolean doesTableExist(String keyspaceName, String table)
			throws DMException {
		// Delegates straight to cbDAO, so it bypasses the semaphore and the retry loop.
		return cbDAO.doesTableExist(keyspaceName, table);
	}
	
	/**
	 * Doubles single quotes so a value can sit inside a CQL string literal, e.g. it's becomes
	 * it''s; null is returned as null.
	 */
	public static String cqlEscape(String argument) {
        if (argument == null) {
            return null;
        }
        return argument.replace("'", "''");
    }
	
	
	// ////////////////////////////////////////////////////
	// Wrappers around session stuff to capture failures //
	// ////////////////////////////////////////////////////
	public PreparedStatement prepareQuery(RegularStatement rs) throws DMException {
		// Only the query text of the statement is prepared; other settings on the RegularStatement
		// are not passed on.
		return (PreparedStatement) executeSessionMethod(new PrepareMethod(rs.getQueryString()), null);
	}

	public PreparedStatement prepareQuery(RegularStatement rs, UserStoreKeyspaceBuilder keyspaceBuilder)
			throws DMException {
		return (PreparedStatement) executeSessionMethod(new PrepareMethod(rs.getQueryString()), keyspaceBuilder);
	}

	public int getClusterNodeCount() throws DMException {
		// Always reports one node, without contacting the cluster.
		return 1;
	}

	public void closeSession() {
		if (this.session != null) {
			// Leaves the field pointing at the closed session.
			this.session.close();
		}
	}
	
	public void setSession (Session session) {
		// Replaces the session without closing the previous one or updating cbdInstance.
		this.session = session;
	}
	
	/**
	 * A unit of work run through executeSessionMethod: execute gets the current session and its
	 * result is returned to the caller as is; newSession is called by createNewSession after the
	 * session is replaced.
	 */
	public interface SessionMethod {
		public Object execute (Session session) throws DMException;
		public void newSession (Session session);
	}
	
	/**
	 * Its result is the driver PreparedStatement from session.prepare.
	 */
	public class PrepareMethod implements SessionMethod {
		
		private final String query;

		public PrepareMethod(String query) {
			this.query = query;
		}

		@Override
		public Object execute(Session session) {
			return session.prepare(query);
		}

		@Override
		public String toString() {
			// Used in log and exception messages, so the query is passed through CleanseQuery
			// first.
			return "PrepareCommand[" + cleanQuery.purge(this.query) + "]";
		}

		@Override
		public void newSession(Session session) {}
		
	}

	/**
	 * Asks the builder for its statement on every run, so after newSession a retry uses whatever
	 * the builder now supplies.
	 */
	public class ExecuteStatementMethod implements SessionMethod {
		
		private final UserStoreStatementBuilder statement;

		public ExecuteStatementMethod(UserStoreStatementBuilder statement) {
			this.statement = statement;
		}

		@Override
		public Object execute(Session session) throws DMException {
			return session.execute(this.statement.getStatement());
		}

		@Override
		public String toString() {
			// Relies on the builder's own toString; no CleanseQuery masking is applied here.
			return "StatementCommand[" + this.statement + "]";
		}

		@Override
		public void newSession(Session session) {
			// Tells the builder the session changed so it can drop anything tied to the old one.
			statement.newSession();
		}
	}
	
	public class ExecuteQueryMethod implements SessionMethod {
		
		private final String query;

		public ExecuteQueryMethod(String query) {
			this.query = query;
		}

		@Override
		public Object execute(Session session) {
			return session.execute(this.query);
		}

		@Override
		public String toString() {
			return "QueryCommand[" + cleanQuery.purge(this.query) + "]";
		}

		@Override
		public void newSession(Session session) {}
	}
	
	
	/**
	 * Reads the driver's cached cluster metadata rather than sending a query; a null cluster,
	 * metadata or keyspace gives null with a warning.
	 */
	public class GetKeyspaceMethod implements SessionMethod {
		
		private final String ksName;

		public GetKeyspaceMethod(String ksName) {
			this.ksName = ksName;
		}

		@Override
		public Object execute(Session session) throws DMException {
			
			String fcn_name = "execute";
			
			Cluster cluster = session.getCluster();
			if (cluster == null) {
				log.warn(fcn_name + ": cluster is null for session, ksName=" + ksName + ", returning null");
				return null;
			}
			
			Metadata metadata = cluster.getMetadata();
			if (metadata == null) {
				log.warn(fcn_name + ": metadata is null, ksName=" + ksName + ", returning null");
				return null;
			}
			
			KeyspaceMetadata ksMd = metadata.getKeyspace(this.ksName);
			if (ksMd == null){
				log.warn(fcn_name + ": metadata.getKeyspace() is null, ksName=" + ksName + ", returning null");
				return null;
			}

			KeyspaceMetaData ksMD = new KeyspaceMetaData(ksMd);

			return (Object) ksMD;
		}

		@Override
		public void newSession(Session session) {
			// nothing here as there's nowhere to write the new session
		}
	}	

	
	/**
	 * Returns Boolean true after adding every keyspace to the collection, false when cluster,
	 * metadata or the keyspace list is missing.
	 */
	public class GetAllKeyspacesMethod implements SessionMethod {
	
		private Collection<KeyspaceMetaData> keyspaceColl;

		public GetAllKeyspacesMethod(Collection<KeyspaceMetaData> keyspaceColl) {
			this.keyspaceColl = keyspaceColl;
		}

		@Override
		public Object execute(Session session) throws DMException {
			
			String fcn_name = "execute";
			
			Cluster cluster = session.getCluster();
			if (cluster == null) {
				log.warn(fcn_name + ": cluster is null for session, returning false");
				return (Object) false;
			}
			
			Metadata metadata = cluster.getMetadata();
			if (metadata == null) {
				log.warn(fcn_name + ": metadata is null, returning false");
				return (Object) false;
			}
			
			List<KeyspaceMetadata> kmdList = metadata.getKeyspaces();
			if (kmdList == null){
				log.warn(fcn_name + ": metadata.getKeyspaces() is null, returning null");
				return (Object) false;
			}
			
			for (KeyspaceMetadata kmd : kmdList) {
				KeyspaceMetaData ksmd = new KeyspaceMetaData(kmd);
				this.keyspaceColl.add(ksmd);
			}

			return (Object) true;
		}

		@Override
		public void newSession(Session session) {
			// nothing here as there's nowhere to write the new session
		}
	}	
	
	/**
	 * Returns Boolean true after adding every table of the keyspace, false when any step of the
	 * metadata lookup yields null.
	 */
	public class GetColumnFamiliesMethod implements SessionMethod {
		
		private final String ksName;
		private final Collection<ColumnFamilyMetaData> columnFamilies;

		public GetColumnFamiliesMethod(String ksName, Collection<ColumnFamilyMetaData> columnFamilies) {
			this.ksName = ksName;
			this.columnFamilies = columnFamilies;
		}

		@Override
		public Object execute(Session session) throws DMException {
			
			String fcn_name = "execute";
			
			Cluster cluster = session.getCluster();
			if (cluster == null) {
				log.warn(fcn_name + ": cluster is null for session, ksName=" + ksName + ", returning false");
				return (Object) false;
			}
			
			Metadata metadata = cluster.getMetadata();
			if (metadata == null) {
				log.warn(fcn_name + ": metadata is null, ksName=" + ksName + ", returning false");
				return (Object) false;
			}
			
			KeyspaceMetadata ksMd = metadata.getKeyspace(this.ksName);
			if (ksMd == null){
				log.warn(fcn_name + ": metadata.getKeyspace() is null, ksName=" + ksName + ", returning false");
				return (Object) false;
			}
			
			for (TableMetadata tmd : ksMd.getTables()) {
				ColumnFamilyMetaData cfmd = new ColumnFamilyMetaData(tmd);
				this.columnFamilies.add(cfmd);
			}

			return (Object) true;
		}

		@Override
		public void newSession(Session session) {
			// nothing here as there's nowhere to write the new session
		}
	}
	
	/**
	 * Walks every keyspace and every table in it, adding one entry per table; returns false only
	 * for a null cluster or metadata.
	 */
	public class GetAllColumnFamiliesMethod implements SessionMethod {
	
		private final Collection<ColumnFamilyMetaData> columnFamilies;

		public GetAllColumnFamiliesMethod(Collection<ColumnFamilyMetaData> columnFamilies) {
			this.columnFamilies = columnFamilies;
		}

		@Override
		public Object execute(Session session) throws DMException {
			
			String fcn_name = "execute";
			
			Cluster cluster = session.getCluster();
			if (cluster == null) {
				log.warn(fcn_name + ": cluster is null for session, returning false");
				return (Object) false;
			}
			
			Metadata metadata = cluster.getMetadata();
			if (metadata == null) {
				log.warn(fcn_name + ": metadata is null, returning false");
				return (Object) false;
			}
			List<KeyspaceMetadata> kmdList = metadata.getKeyspaces();

			for (KeyspaceMetadata kmd : kmdList) {
				for (TableMetadata tmd : kmd.getTables()) {
					ColumnFamilyMetaData cfmd = new ColumnFamilyMetaData(tmd);
					this.columnFamilies.add(cfmd);
				}
			}

			return (Object) true;
		}

		@Override
		public void newSession(Session session) {
			// nothing here as there's nowhere to write the new session
		}
	}
	
	/**
	 * Looks up this host's semaphore under the map lock, then checks the thread's depth. At depth
	 * 0 it waits up to semaphoreAcquireTimeoutMs and raises the depth to 1 only on success; at
	 * depth 1 or more it just adds one, e.g. a nested call on the same thread moves 1 to 2 without
	 * touching the semaphore. False is returned only after a timeout; an interrupt is logged and
	 * rethrown.
	 */
	private boolean getPermit() throws InterruptedException {

		Boolean	 acquired = false;
		Semaphore sdSemaphore;
		synchronized (hpSemaphoreMap) {
			sdSemaphore = hpSemaphoreMap.get(this.hpKey);
		}

		String fcn_name = "getPermit";
		boolean isFinest = log.isFinestEnabled();

		// the semaphore is only acquired on the first (outermost) call of a thread
		if (this.permitCounter != null)
		{
			Integer currentPC = permitCounter.get();
			
			if (isFinest)
			{
				log.finest(fcn_name + ": permitCounter.get() = " + currentPC + " for this = " + this);
			}
			
			if (currentPC == 0)
			{
				try
				{
					acquired = sdSemaphore.tryAcquire(semaphoreAcquireTimeoutMs, TimeUnit.MILLISECONDS);
					if (acquired == true)
						permitCounter.set(currentPC+1);
					else
					{
						log.info (fcn_name + ": Timedout waiting for semaphore for this = " + this);
					}
					if (isFinest)
					{
						log.finest (fcn_name + ": acquired = " + acquired + " with permitCounter = " + currentPC +
								" for this = " + this);
					}
				}
				catch (InterruptedException ie)
				{
					log.info (fcn_name + ": Caught InterruptedException -  for this = " + this, ie);
					throw ie;				
				}
			}
			else
			{	
				permitCounter.set(currentPC+1);
				acquired = true;
			}
		}
		if (isFinest)
		{
			log.finest (fcn_name + ": acquired = " + acquired  +
					", permitCounter (per thread) = " + permitCounter.get() +
					", sdSemaphore.availablePermits()  = " + sdSemaphore.availablePermits() + 
					" for host = " + this.hpKey.getHost() + " and port = " + this.hpKey.getPort() + 
					" for this = " + this);
		}

		return acquired;
	}
	
	/**
	 * Undoes one nesting level and releases the semaphore only when the depth reaches 0, e.g. 2 to
	 * 1 keeps the permit and 1 to 0 frees it; a call at depth 0 only logs a warning.
	 */
	private void releasePermit() {

		String fcn_name = "releasePermit";
		boolean isFinest = log.isFinestEnabled();
		
		Semaphore sdSemaphore = null;
		if (permitCounter != null)
		{
			Integer currentPC = permitCounter.get();
			
			if (isFinest)
				log.finest (fcn_name + ": will release " + currentPC + " for this = " + this);
			if (currentPC > 0)
			{
				currentPC--;
				permitCounter.set(currentPC);
				if (currentPC == 0)
				{
					sdSemaphore = hpSemaphoreMap.get(this.hpKey);
					sdSemaphore.release();
					if (isFinest)
					{
						log.finest (fcn_name + ": Released semaphore with permitCounter = " + currentPC +
								" for this = " + this);
					}
				}
			}
			else
			{	
				log.warn (fcn_name + ": Unexpected releasePermit request with permitCounter = " + currentPC +
						" for this = " + this);
			}
		}
		if (isFinest)
		{
			log.finest (fcn_name + ": permitCounter = " + permitCounter.get() +
					" , sdSemaphore.availablePermits()  = " + hpSemaphoreMap.get(this.hpKey).availablePermits() + 
						" for host = " + this.hpKey.getHost() + " and port = " + this.hpKey.getPort() + 
						" for this = " + this);
		}
	}
	
	/**
	 * The system property wins over the environment variable, which wins over the default; a
	 * non-numeric value makes Integer.parseInt throw NumberFormatException, which propagates out
	 * of the constructor.
	 */
	private Integer getIntParameterValue(Integer defaultValue, String systemProperty, String envVarName) {
		String paramValue = null;
		Integer retValue = defaultValue;
		paramValue = System.getProperty(systemProperty);
		if (paramValue == null) paramValue = System.getenv(envVarName);
		if (paramValue == null) {
			retValue = defaultValue;
		} else {
			retValue = Integer.parseInt(paramValue);
		}
		return retValue;
	}
	
	/**
	 * Returns the driver Metadata of the session's cluster, or null when the cluster or its
	 * metadata is missing.
	 */
	public class GetClusterMetadata implements SessionMethod {

		@Override
		public Object execute(Session session) throws DMException {
			
			String fcn_name = "execute";
			
			Cluster cluster = session.getCluster();
			if (cluster == null) {
				log.warn(fcn_name + ": cluster is null for session, returning null");
				return null;
			}
			Metadata metadata = cluster.getMetadata();
			if (metadata == null) {
				log.warn(fcn_name + ": metadata is null, returning null");
				return null;
			}

			return metadata;
		}

		@Override
		public void newSession(Session session) {
		}
		
	}

	/**
	 * Runs through the same gate as queries, so it also gets lazy session creation, the permit
	 * limit and the retry handling.
	 */
	public Metadata getClusterMetadata() throws DMException {
		return (Metadata) executeSessionMethod(new GetClusterMetadata(), null);	
	}
	
}
