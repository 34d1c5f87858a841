package com.jaltatia.asm.datamgr.dao.jdbc;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

/**
 * Runs each statement on a worker from executorService so the caller can bound the wait with a
 * timeout and retry. Each attempt borrows one pooled connection for its duration.
 */
public class JDBCBasedDAO {
    /**
     * The Logger object available to subclasses
     */
    protected static final Logger log = AsmLogger.getLogger( JDBCBasedDAO.class );
    
    /**
     * The DataSource
     */
    protected DataSource dataSource = null;
    /**
     * The connection pool to use
     */
    protected DaoConnectionPool connectionPool = null;

    /**
     * Flag indicating if server configuration data should be cached in memory in the DAO
     */
    protected boolean cacheServerConfig = false;
    /**
     * Flag indicating if application data should be cached in memory in the DAO
     */
    protected boolean cacheApplications = false;
    
    /**
     * The thread pool used to execute requests
     */
    protected ExecutorService executorService = null;
    
    /**
     * The number of retries to execute a command
     */
    protected long queryRetries = 0;
    /**
     * The default timeout for a query
     */
    protected long queryTimeout = 0;

    /**
     * Number of threads in the thread pool
     */
    protected int threadPoolSize = 0;

    /**
     * 0 means no fetch size is set and the driver default applies.
     */
    protected final int DEFAULT_FETCH_SIZE = 0;

	/**
     * Sets the connection pool, starts a thread pool with as many threads as the
     * connection pool size, and initializes the connection pool with its initial
     * connections
     * @param pool The {@link DaoConnectionPool} object to use
     */
    public void setConnectionPool(DaoConnectionPool pool) throws DMException {
        // The thread count equals the pool size, so at most as many workers run as connections may
        // exist. A pool size of 0 makes newFixedThreadPool throw IllegalArgumentException before
        // the pool is initialized.
        connectionPool = pool;
        // Retries and timeout are copied once. Later changes on the pool have no effect here, but
        // this class's own setters still override them.
        queryRetries = pool.getRetries();
		queryTimeout = pool.getQueryTimeout();
        threadPoolSize = pool.getPoolSize();
        if (log.isFineEnabled()) {
            log.fine("Starting thread pool with "+ threadPoolSize +" threads");
        }
        executorService = Executors.newFixedThreadPool(threadPoolSize);
        
        // Initialize the database connection pool
        connectionPool.initializePool();
    }	
    
	/**
     * Reset all existing connections in the connection pool
     */
    public void resetConnections() {
    	connectionPool.reset();
    }
    
    /**
     * Shuts down the thread pool
     */
    public void shutdown() {
        if(log.isFineEnabled()){
            log.fine("shutdown: Shutting down database thread pool...");
        }
        
        try {
            // shutdown() does not wait for running tasks. closeAll closes only idle connections,
            // so a connection still borrowed by a running task is not closed here.
            executorService.shutdown();
            if(log.isFinestEnabled()){
                log.finest("shutdown: thread pool stopped, closing connection pool...");
            }
            connectionPool.closeAll();
            if(log.isFinestEnabled()){
                log.finest("shutdown: shutdown complete");
            }
        } catch (Exception ex) {
            log.warn("shutdown: Exception shutting down thread pool", ex );
        }
    }
    
    /**
     * Returns the info string about the object insance
     */
    public String getInfo() {
        return "JDBCBasedDAO "+ ((connectionPool == null) 
        		                 ? "not set" : connectionPool.toString());
    }
    
    /**
     * Handles execution of a request in a worker thread by retrieving a database connection
     * from the pool and calling the connection for the query/update/delete
     * @param request The request to execute
     */
    protected DAOResponse asyncExecuteRequest(DAORequest request) {
        return asyncExecuteRequest(request,DEFAULT_FETCH_SIZE);
    }
    
    /**
     * Runs on a worker thread. DMExceptions come back inside the response, so the caller sees them
     * without an ExecutionException. Only unchecked exceptions, for example from a mapper, escape
     * the task. The connection always goes back to the pool.
     */
    protected DAOResponse asyncExecuteRequest(DAORequest request, int fetchSize) {
        DaoConnection conn = null;
        boolean isFinest = log.isFinestEnabled();
        long total_memory = 0;
        long used_memory = 0;
        long start_used_memory = 0;
        try {
            // Get a connection from the connection pool
            conn = connectionPool.getConnection();
            if (request.getType() == DAORequest.RequestType.REQUEST_QUERY) {
                if (isFinest) {
                    // Memory figures are gathered only at finest level, so the Runtime calls and
                    // message building do not run on every query.
                    total_memory = Runtime.getRuntime().totalMemory();
                    start_used_memory = total_memory - Runtime.getRuntime().freeMemory();
                    log.finest("asyncExecuteRequest("+request+","+fetchSize+"):"+
                        " Start recording memory usage; "+
                        "before chunked query, total memory is " + total_memory
                        + ", used memory is " + start_used_memory +
                        ", fetchSize is " + fetchSize);

                }

                // Query the database for the result
                Object res = conn.query(request.getRequest(), request.getParams(),
                        request.getMapper(), fetchSize);

                if (isFinest) {
                    total_memory = Runtime.getRuntime().totalMemory();
                    used_memory = total_memory - Runtime.getRuntime().freeMemory();
                    log.finest("asyncExecuteRequest("+request+","+fetchSize+"): "+
                        "after chunked query, " + "total memory is " + total_memory
                        + ", Used memory is " + used_memory + ". End recording memory usage.");
                    
                    // The figure is approximate, because garbage collection between the two
                    // samples can hide growth or make it negative. 5000000 bytes is roughly 4.8
                    // MiB.
                    if ((used_memory - start_used_memory) > 5000000) {
                        // arbitrary threshold of about 5MB of memory growth
                        log.finest("asyncExecuteRequest("+request+","+fetchSize+"):"+
                            " Possible candidate for chunked query");
                    }
                }
                return new DAOResponse(res);
            } else {
                // Perform the update in the database
                DAOResult res = conn.executeUpdate(request.getRequest(),request.getParams());
                 // Return the result
                return new DAOResponse(res);
            }
        } catch (DMException e) {
            return new DAOResponse(e);
        } finally {
            if (conn != null) {
                try {
                    // Close errors are ignored so they cannot replace the response already chosen.
                    conn.close();
                } catch (DMException e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Execute a query, return the result when complete and handle connection/transaction management
     * @param queryStr The SQL to execute
     * @param params The parameters for the SQL statement
     * @param queryObj The result set mapper to use to process the results of the query
     * @return The result of the query
     * @throws DMException 
     */
    public Object executeQuery(String queryStr, Object [] params, Object queryObj) throws DMException {
        // A fetch size of 0 leaves the driver default in place.
        return executeChunkedQuery(queryStr, params, queryObj, DEFAULT_FETCH_SIZE);
    }

    /**
     * Execute a chunked query with the default query timeout. The fetch size tells the
     * cursor how many rows to fetch at a time.
     * @param queryStr The SQL to execute
     * @param params The parameters for the SQL statement
     * @param queryObj The result set mapper to use to process the results of the query
     * @param fetchSize how many rows to fetch at a time
     * @return The result of the query
     * @throws DMException 
     */
    public Object executeChunkedQuery(String queryStr, Object [] params, Object queryObj, int fetchSize) throws DMException {
        return executeChunkedQuery(queryStr, params, queryObj, fetchSize, this.queryTimeout);
    }
    
    /**
     * Execute a chunked query with a timeout, using a cursor. The query is executed
     * in the background and the response is fetched in chunks
     * @param queryStr The SQL to execute
     * @param params The parameters for the SQL statement
     * @param queryObj The result set mapper to use to process the results of the query
     * @param fetchSize how many rows to fetch at a time
     * @param timeoutMS The timeout in milliseconds for each attempt
     * @return The result of the query
     * @throws DMException 
     */
    public Object executeChunkedQuery(String queryStr, Object [] params, Object queryObj, final int fetchSize, long timeoutMS) throws DMException {
        // A queryObj that is not a ResultSetMapper fails with ClassCastException on the calling
        // thread, before anything is submitted.
        final ResultSetMapper mapper = (ResultSetMapper)queryObj;
        final DAORequest request = new DAORequest(queryStr, params, mapper);
        int count = 0;
        
        // Each pass submits a fresh task. With queryRetries = 2 there are up to 3 attempts: count
        // goes 0, 1, 2, and the test 2 < 2 ends the loop.
        while (true) {
            // submit a request to do the query asynchronously
            if(log.isFinestEnabled()){
                log.finest("executeChunkedQuery("+queryStr+","+Arrays.toString(params)+","+queryObj+","+fetchSize+"): queuing request to thread pool, try #"+(count+1));
            }
            // A task that timed out is cancelled, which interrupts its worker thread so the next
            // attempt does not queue behind it.
            Future<DAOResponse> future = executorService.submit(new Callable<DAOResponse>() {
                public DAOResponse call() {
                	// The name stays on the pooled thread for the tasks it runs later.
                	Thread.currentThread().setName("JDBCBasedDAOExecuteChunkedQueryThread");
                    return asyncExecuteRequest(request, fetchSize);
                } });
            
            try {
                // wait until the query completes, or until we time out
                DAOResponse response = future.get(timeoutMS, TimeUnit.MILLISECONDS);
                DMException dex = response.getException();
                
                // Check for a thrown exception
                if (dex != null ) {
                    // The comparison uses count before it is incremented, so every failure path
                    // consumes one retry.
                    if ((count++ < queryRetries) ) {
                        if (log.isFinestEnabled()) {
                            log.finest("Got "+dex+", retrying...");
                        }
                    } else { 
                        throw dex;
                    }
                } else {
                    // Return the query results
                    return response.getResult();
                }
            } catch (InterruptedException e) {
                // An interrupt of the waiting thread ends the query: the task is cancelled and the
                // interrupt status is restored.
                future.cancel(true);
                Thread.currentThread().interrupt();
                throw new DMException("InterruptedException occurred", e);
            } catch (java.util.concurrent.ExecutionException e) {
			    // Arises only from unchecked exceptions in the task, because asyncExecuteRequest
			    // returns DMExceptions inside the response.
			    if (count++ < queryRetries) {
			    	if (log.isFinestEnabled()) {
			    		log.finest("Got "+e+", retrying...");
			    	}
			    } else {
			        log.error("Error processing request.", e);
			        throw new DMException("ExecutionException occurred", e);
			    }
			} catch (TimeoutException e) {
			    future.cancel(true);
			    if (count++ < queryRetries) {
			    	if (log.isFinestEnabled()) {
			    		log.finest("Got "+e+", retrying...");
			    	}
			    } else {
			        throw new DMException("Database timeout occurred", e);
			    }
			}
        }
    }
    
    /**
     * Perform a database operation that modifies the state of the database, such as 
     * inserting, deleting or updating a record, and handle connection/transaction 
     * management
     * @param queryStr The SQL statement to execute
     * @param params The parameter replacement values for the SQL statement
     * @return The result of the insert/update/delete
     * @throws DMException
     */
    public DAOResult executeUpdate(String queryStr, Object [] params) throws DMException {
        return executeUpdate(queryStr, params, this.queryTimeout);
    }
    
    /**
     * Perform a database operation that updates, deletes or inserts a row
     * @param queryStr The SQL statement to execute
     * @param params The list of parameter replacement values for the SQL statement
     * @param timeoutMS The timeout in milliseconds to complete the statement, after this
     * time the request fails without a retry, since the statement may still commit
     * @return The result of the insert/update/delete
     * @throws DMException if an exception occurs
     */
    public DAOResult executeUpdate(String queryStr, Object [] params, long timeoutMS) throws DMException {
        // Built without a mapper, so asyncExecuteRequest takes the update path.
        final DAORequest request = new DAORequest(queryStr, params);
        int count = 0;
        
        while (true) {
            // submit a request to do the query asynchronously
            if(log.isFinestEnabled()){
                log.finest("executeUpdate("+queryStr+","+Arrays.toString(params)+"): queuing request to thread pool, try #"+(count+1));
            }
            Future<DAOResponse> future = executorService.submit(new Callable<DAOResponse>() {
               public DAOResponse call() {
            	   Thread.currentThread().setName("JDBCBasedDAOExecuteUpdateThread");
                   return asyncExecuteRequest(request);
                } });
            
            try {
                // wait until the query completes, or until we time out
                DAOResponse response = future.get(timeoutMS, TimeUnit.MILLISECONDS);
                DMException dex = response.getException();
                
                // Check for a thrown exception
                if (dex != null) {
                    // Written as >= instead of < but with the same count: queryRetries = N allows
                    // N + 1 attempts.
                    if (count++ >= queryRetries) {
                        throw dex;
                    } else if(log.isFinestEnabled()){
                        log.finest("Got "+dex+", count="+count+", queryRetries="+queryRetries+", timeout="+timeoutMS+", retrying...");
                    }
                    continue;
                }
                // Return the query results
                return (DAOResult)response.getResult();
            } catch (InterruptedException e) {
                future.cancel(true);
                Thread.currentThread().interrupt();
                throw new DMException("InterruptedException occured", e);
            } catch (java.util.concurrent.ExecutionException e) {
			    if (count++ < queryRetries) {
			    	if (log.isFinestEnabled()) {
			    		log.finest("Got "+e+", count="+count+", queryRetries="+queryRetries+", timeout="+timeoutMS+", retrying...");
			    	}
			    } else {
			        throw new DMException("ExecutionException occured", e);
			    }
			} catch (TimeoutException e) {
			    future.cancel(true);
			    // Not retried: the interrupt does not stop a statement the database is already
			    // running, so it may still commit and a retry would write it a second time.
			    throw new DMException("Database timeout occurred, retries="+count+", timeout="+timeoutMS, e);
			}
        }
    }
     
    /**
     * Set the number of times to attempt to retry a query
     * @param queryRetries the number of times to attempt to retry a query
     */
    public void setQueryRetries(long queryRetries) {
        if(log.isFinerEnabled()){
            log.finer("setQueryRetries: queryRetries set to "+ queryRetries);
        }
        // Overrides the value copied from the pool. A later setConnectionPool call copies the
        // pool's value back over it.
        this.queryRetries = queryRetries;
    }
    
    /**
     * Set the default query timeout for a database operation
     * @param queryTimeout the default query timeout for a database operation, in milliseconds
     */
    public void setQueryTimeout(long queryTimeout) {
        if(log.isFinerEnabled()){
            log.finer("setQueryTimeout: queryTimeout set to "+ queryTimeout);
        }
        this.queryTimeout = queryTimeout;
    }
    
    /**
     * Set the executor service that provides a thread pool
     * @param ex the executor service that provides a thread pool
     */
    public void setExecutorService(ExecutorService ex) {
        // setConnectionPool creates its own executor, so this takes effect only if called
        // afterwards. The executor being replaced is not shut down here.
        this.executorService = ex;
    }
}
