package com.jaltatia.asm.datamgr.dao.jdbc;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Wraps one JDBC connection borrowed from a DaoConnectionPool. reset() replaces the underlying
 * connection, so a value from getJdbcConnection() can be closed by a later call.
 */
public class DaoConnection {
	private static final Logger log = AsmLogger.getLogger(DaoConnection.class);

	protected Connection connection;
	protected DaoConnectionPool pool;

	/**
	 * Construct a database connection wrapper
	 * 
	 * @param conn
	 *            the JDBC database connection
	 * @param pool
	 *            the pool that is managing the connections
	 */
	public DaoConnection(Connection conn, DaoConnectionPool pool) {
		this.connection = conn;
		this.pool = pool;
		log.fine("DaoConnection constructed with connection: " + this.connection);
	}

	protected PreparedStatement createStatement(String sql, Object[] parameters) throws DMException {
		return createStatement(sql, parameters, 0, false);
	}

	/**
	 * A size above 0 asks for a forward-only, read-only cursor with that fetch size, so the driver
	 * can stream rows in batches. A size of 0 or less uses the driver defaults. isRecursiveCall
	 * limits reconnect-and-retry to one attempt.
	 */
	protected PreparedStatement createStatement(String sql, Object[] parameters, int size, boolean isRecursiveCall)
			throws DMException {

		PreparedStatement stmt = null;

		// Create the statement
		try {
			if (size > 0) {
				stmt = this.connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				stmt.setFetchSize(size);
			} else {
				stmt = this.connection.prepareStatement(sql);
			}
		} catch (SQLException e) {
			// close the statement
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException ne) {
			}

			// if this is the first time seeing the connection error
			// Reset the connection
			// and retry to create the statement again
			if (!isRecursiveCall && isConnectionError(e)) {
				// Reset the database connection and try again
				reset();
				// Passing true means a second connection error is thrown as DMException instead of
				// recursing again.
				stmt = createStatement(sql, parameters, size, true);
			} else {
				// Throw the exception
				log.error("error creating statement \"" + sql + "\"", e);
				throw new DMException("Unable to create statement \"" + sql + "\"", e);
			}
		}

		// Assign the parameters
		if (parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				try {
					// Nulls are bound with setNull and Types.OTHER, because a bare null gives the
					// driver no type to infer.
					if (parameters[i] == null) {
						stmt.setNull(i + 1, Types.OTHER);
					} else {
						// JDBC parameter indexes start at 1, so element 0 binds to the first
						// marker.
						stmt.setObject(i + 1, parameters[i]);
					}

				} catch (SQLException e) {
					// close the statement
					try {
						if (stmt != null)
							stmt.close();
					} catch (SQLException ne) {
					}

					throw new DMException("Unable to set parameter " + i + " in \"" + stmt + "\"", e);
				}
			}
		}

		return stmt;
	}

	/**
     * A wrapper for executing a SQL query against the database to retrieve data.
     *
     * @param queryName the SQL query to execute
     * @param values the list of parameter replacement values for the query
     * @param mapper the mapper that processes the result set
     * @return the mapped result of executing the query
     * @throws DMException A database error occurred
     */
   public Object query(String queryName,Object [] values, ResultSetMapper mapper) throws DMException {
        return query(queryName,values,mapper,0);
   }
    
   /**
    * A connection error gets one retry on a freshly opened connection. Any other SQLException, or
    * a failure on the retry, resets the whole pool and this connection, then surfaces as
    * DMException.
    */
   protected Object query(String querySQL,Object [] values, ResultSetMapper mapper, int fetchSize) throws DMException {
       PreparedStatement stmt = createStatement(querySQL, values, fetchSize, false);
       
       if (stmt == null) {
           throw new DMException("Invalid statement: "+ querySQL);
       }

       if(log.isFinerEnabled()){
           log.finer("query: "+ stmt);
       }
       
       try {
	       try {
	           ResultSet rs = stmt.executeQuery();
	           return mapper.mapResults(rs);
	       } catch (SQLException ex) {
	           if (isConnectionError(ex)) {
	               // Reset the database connection and try again
	               reset();
	
	               if(log.isFineEnabled()) {
	                   log.fine("Retrying query due to DB connection error: " + querySQL);
	               }
	               // The failed statement belongs to the closed connection, so it is closed before
	               // a new one is prepared on the replacement.
	               stmt.close();
	
	               stmt = createStatement(querySQL, values, fetchSize, false);
	               ResultSet rs = stmt.executeQuery();
	               return mapper.mapResults(rs);
	           } else {
	               throw ex;
	            }
	       } finally {
	           // Closes whichever statement is current, which is the retried one if a retry
	           // happened.
	           stmt.close();
	       }
       } catch (SQLException ex) {
           // Reset the database connection pool
           pool.reset();
           // The pool reset covers only idle connections. This one is borrowed and not in the
           // pool's list, so it is reset separately.
           reset();
           throw new DMException("error executing query", ex);
       }
   }

   /**
    * Perform a database operation that modifies the state of the database (insert, delete, or update),
    * using a parameterized SQL statement.
    * @param sql An SQL statement that modifies the database
    * @param params A list of parameter substitutions for the query
    * @return the result of the operation
    * @throws DMException
    */
   public DAOResult executeUpdate(String sql, Object[] params) throws DMException {
       // Same retry pattern as query, but with no fetch size.
       PreparedStatement stmt = createStatement(sql, params);
       
       if (stmt == null) {
           throw new DMException("Invalid statement: "+ sql);
       }

       if(log.isFinerEnabled()){
           log.finer("executeUpdate:  '"+ sql +"'");
       }
       
           try {
               try {
                   int count = stmt.executeUpdate();
                   // A zero count becomes an EMPTY result, not an error.
                   DAOResult result =  new DAOResult(count);
                   if(log.isFinerEnabled()){
                       log.finer(result.getCount() + " row(s) updated" );
                   }
                   return result;
               } catch (SQLException ex) {
                   if (isConnectionError(ex)) {
                       // Reset the database connection and try again
                       reset();
                       stmt = createStatement(sql, params);
                       if(log.isFineEnabled()){
                           log.fine("Retrying update due to DB connection error: "+ sql);
                       }
                       int count = stmt.executeUpdate();
                       return new DAOResult(count);
                   }else{
                       throw ex;
                   }
               } finally {
                   stmt.close();
               }
           } catch (SQLException ex) {
               // Reset the database connection pool
               pool.reset();
               reset();
               throw new DMException("error executing query", ex);
           }
   }
   
	/**
     * Close this database connection. The connection is returned to the
     * DaoPool connection pool for re-use.
     * 
     * @throws DMException an error occurred
     */
   public void close() throws DMException {
        // Puts the wrapper back on the pool's idle list. The JDBC connection stays open for reuse.
        pool.releaseConnection(this);
    }
   
   public  Connection getJdbcConnection() {
        return connection;
   }
    
   /**
    * Closes the current JDBC connection, ignoring errors, and opens a new one with the pool's
    * settings. Returns false if opening fails; the closed connection then stays in place.
    */
   public boolean reset() {
        log.info("Resetting database connection");

        try {
            connection.close();
        } catch (SQLException ex) {
            // ignore this exception
        }

        try {
            connection = pool.getJdbcConnection();
        } catch (Exception ex) {
            return false;
        }
        return true;
   }
   
   /**
     * Determine if an SQLException object indicates a DB connection error,
     * i.e. if its SQL state value starts with the characters "08" or "57P".
     * 
     * @param ex
     *            an SQLException
     * @return a boolean
     */
   boolean isConnectionError(SQLException ex) {
        String sqlstate = ex.getSQLState();
        if (sqlstate == null) {
            return false;
        }
        // SQLSTATE class 08 is the standard connection-exception class. 57P covers PostgreSQL
        // operator-intervention states such as an administrator shutdown.
        boolean bval = sqlstate.startsWith("08") || sqlstate.startsWith("57P");
        if (log.isFinerEnabled()) {
            // This is logged at warn level, but only when finer logging is enabled.
            log.warn("SQLException caught, was " + (bval ? "caused" : "not caused")
                + " by a connection problem: " + sqlstate);
        }

        return bval;
   }
   
}
