package com.jaltatia.asm.datamgr.dao.jdbc;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class DaoConnectionPool models a pool of connections
 * to a database, from which persistence-layer classes can
 * get SQL database connections.
 */
public class DaoConnectionPool  {
	private static final Logger log = AsmLogger.getLogger(DaoConnectionPool.class);
	
	protected String user;
	protected String password;
	protected String url;
	protected String driverClass;
	protected int poolSize = 0;
	/**
	 * Counts every connection created, idle or borrowed, and only ever goes up. getConnection
	 * refuses to create more once it reaches poolSize.
	 */
	protected int currentPoolSize = 0;
	protected int queryTimeout = 0;
	protected int retries = 0;
	
	/**
	 * Holds only idle connections. getConnection removes a connection while it is borrowed and
	 * releaseConnection appends it again. All access is synchronized on this list.
	 */
	protected ArrayList<DaoConnection> connections = new ArrayList<DaoConnection>();
	
	
	/**
	* Set the pool size for the connection pool. The default size is 0,
	* meaning no connections will be initially allocated.
	*
	* @param size connection pool size
	*/
	public void setPoolSize (int size) {
		// A negative size falls back to 0. With 0, getConnection throws on every call because no
		// connection may ever be created.
		if (size < 0) {
			log.error("Invalid pool size, must be a positive integer");
			poolSize = 0;
			return;
		}
		
		if(log.isFinerEnabled()){
			log.finer("Setting initial queue size to "+ size );
		}
		
		poolSize = size;
	}
	
	/**
	* Return the pool size.
	*/
	public int getPoolSize() {
		return poolSize;
	}
	
	/**
	* Set the query timeout value.
	*
	* @param tm timeout value, in milliseconds
	*/
	public void setQueryTimeout(int tm) {
		// Stored only here. JDBCBasedDAO reads it as its wait per attempt, in milliseconds.
		queryTimeout = tm;
	}
	
	/**
	* Return the query timeout value.
	*/
	public int getQueryTimeout() {
		return queryTimeout;
	}
	
	/**
	* Return the number of query retries
	 * @return the number of query retries
	*/
	public int getRetries() {
		return this.retries;
	}

	/**
	* Set the number of retries for executing a query
	 * @param retries the number of retries for executing a query
	 */
	public void setRetries(int retries) {
		// JDBCBasedDAO reads this as the number of extra attempts after the first.
		this.retries = retries;
	}

	/**
	* Initialize the connection pool, and add the initial connections.
	*/
	public void initializePool() {
		//Initialize the pool
		log.info("Initializing connection pool to "+ url +
				" with "+ poolSize +" connections");
		
		// A connection that fails to open is logged and skipped, so the pool can start below
		// poolSize. currentPoolSize counts only successes, so getConnection may create the missing
		// ones later.
		for(int ix = 0; ix < poolSize; ix++) {
			try {
				DaoConnection conn = newConnection();
				synchronized (connections) {
					connections.add(conn);
				} 
				currentPoolSize++;
			} catch (DMException e) {
				log.warn("Exception while initializing "+ url +" pool", e);
			}
		}
		
		log.info(url +" connection pool initialized. "
				+"Pool size is "+ currentPoolSize);
	}
	
	
	/**
	* Get a connection from the pool. If a free connection is available it is
	* returned; otherwise, if fewer than the pool size connections exist, a new
	* connection is created. If neither is possible, a DMException is thrown.
	*
	* @return a Connection
	* @throws DMException no free connections
	*/
	public DaoConnection getConnection() throws DMException {
		synchronized(connections) {
			// Idle connections are reused before new ones are made. For example, with a size of 3
			// and all 3 borrowed, a fourth caller gets an exception rather than waiting.
			if (connections.size() == 0) {
				if (currentPoolSize >= poolSize) {
					throw new DMException("Database connection limit exceeded");
				} else {
					// The connection is opened while the list lock is held, so other borrowers and
					// releasers wait for the connect to finish.
					DaoConnection conn = newConnection();
					currentPoolSize++;
					if(log.isFinerEnabled()){
						log.finer("Current "+ url +" connection pool size = "+ currentPoolSize);
					}
					return conn;
				}
			}
		
			if(log.isFinestEnabled()){
				log.finest("getConnection: returning connection from pool");
			}
		
			// Takes the oldest idle connection. releaseConnection appends to the end, so reuse is
			// first in, first out.
			return connections.remove(0);
		}
	}

		
	/**
	* Release a database connection. The connection is returned to the
	* internal queue.
	*
	* @param conn a <code>Connection</code>
	*/
	public void releaseConnection(DaoConnection conn) {
		synchronized(connections) {
			if(log.isFinestEnabled()){
				log.finest("adding connection back to pool");
			}
			// There is no duplicate check; releasing the same wrapper twice puts it in the list
			// twice.
			connections.add(conn);
		}
	}
	
	
	/**
	* Closes all connections
	*/
	public void closeAll() {
		if(log.isFineEnabled()){
			log.fine("closing all connections");
		}
		synchronized(connections) {
			Iterator<DaoConnection> iter = connections.iterator();
			while(iter.hasNext()) {
				DaoConnection dconn = iter.next();
				Connection jconn = dconn.getJdbcConnection();
				
				try {
					if(log.isFineEnabled()){
						log.fine("closing JDBC connection "+ jconn);
					}
					jconn.close();
					// A connection whose close fails stays in the list.
					iter.remove();
				} catch (SQLException e) {
					log.warn("Exception closing all connections", e);
				}
			}
		}
		
		if(log.isFineEnabled()){
			log.fine("connections closed");
		}
	}
	
	/**
	* Closes and resets all connections
	*/
	public void reset() {
		if(log.isFineEnabled()){
			log.fine("resetting all connections");
		}
		// Resets only idle connections, because borrowed ones are not in the list.
		synchronized(connections) {
			Iterator<DaoConnection> iter = connections.iterator();
			while(iter.hasNext()) {
				DaoConnection dconn = iter.next();
				if(dconn.reset()) {
					if(log.isFineEnabled()){
						log.fine("reset OK for "+ dconn );
					}
				}
				else {
					if(log.isFineEnabled()){
						log.fine("reset FAILED for "+ dconn);
					}
				}
			}
		}
	}
	
	/**
	* Generates a string that describes this pool
	*
	* @return a <code>String</code>
	*/
	@Override
	public String toString() {
	   return "{DaoConnectionPoolImpl url="+
		   ((url == null) ? "not set" : url) +
		   "}";
	}
	
	/**
	* Set the user field for database connections
	*
	* @param user user name for database connections
	*/
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	* Set the password field for database connections
	*
	* @param password password for database connections
	*/
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	* Set the URL field for database connections
	*
	* @param url URL
	*/
	public void setUrl(java.lang.String url) {
		this.url = url;
	}
	
	/**
	* Set the JDBC driver class property
	*
	* @param driverClass JDBC driverClass
	*/
	public void setDriverClass(java.lang.String driverClass) throws DMException {
		try {
			// Loading the class lets drivers that self-register become known to DriverManager. The
			// name is stored only if loading succeeds.
			Class.forName(driverClass);
			this.driverClass = driverClass;
		} catch (ClassNotFoundException e) {
			log.error("unable to load driver class "+ driverClass, e);
			throw new DMException("error loading driver class", e);
		}
	}
	
	/**
	* Return a new connection wrapper around a connection from the DriverManager.
	*
	* @return a new <code>DaoConnection</code>
	* @throws DMException 
	*/
	protected DaoConnection newConnection() throws DMException {
	   if ((user == null) || (url == null)) {
		   throw new DMException("getConnection: missing database url or user parameter");
	   }
	   
	   // A null password is replaced by an empty string. The replacement persists, so
	   // getJdbcConnection uses it too.
	   if(password == null) {
		   password = "";
	   }
	   
	   try {
		   if(log.isFinerEnabled()){
			   log.finer("getting new connection from driver manager");
		   }
		   Connection conn = DriverManager.getConnection(url, user, password);
		   return new DaoConnection(conn, this);
	   } catch (SQLException ex) {
		   throw new DMException("failed to get connection", ex);
	   }
	   
	}
	
	/**
	* Return a new connection from the DriverManager.
	*
	* @return a JDBC <code>Connection</code>
	* @throws DMException 
	*/
	protected Connection getJdbcConnection() throws DMException {
		try {
			if(log.isFinerEnabled()){
				log.finer("getting new connection from driver manager");
			}
			// Used by DaoConnection.reset. Unlike newConnection, this does not check url and user.
			return DriverManager.getConnection(url, user, password);
		} catch (SQLException ex) {
			throw new DMException("failed to get connection", ex);
		}
	}
}
