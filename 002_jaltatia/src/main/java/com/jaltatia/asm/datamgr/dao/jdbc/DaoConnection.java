package com.jaltatia.asm.datamgr.dao.jdbc;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DaoConnection {

    private static final Logger log = AsmLogger
            .getLogger(DaoConnection.class);

    protected Connection connection = null;
    protected DaoConnectionPool pool = null;
    
    public DaoConnection(Connection connection, DaoConnectionPool pool) {
        this.connection = connection;
        this.pool = pool;
        if (log.isFineEnabled()) {
            log.fine("DaoConnection constructed with connection: "
                + this.connection);
        }
    }

    protected PreparedStatement createStatement(String sqlstmt, Object[] params)
            throws DMException {
        return createStatement(sqlstmt, params, 0, false);
    }

    protected PreparedStatement createStatement(String sqlstmt, Object[] params,
            int fetchsize, boolean recurse) throws DMException {
        PreparedStatement stmt = null;
        try {
            if (fetchsize > 0) {
                // If we'll be fetching a particlar amount at a time, set the
                // fetch size on a forward-only, read-only cursor.
                stmt = connection.prepareStatement(sqlstmt,
                        ResultSet.TYPE_FORWARD_ONLY,
                        ResultSet.CONCUR_READ_ONLY);
                stmt.setFetchSize(fetchsize);
            } else {
                // Otherwise use a forward-only cursor.
                stmt = connection.prepareStatement(sqlstmt);
            }
        } catch (SQLException e1) {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                // Swallow it
            }
            // Reset the connection and try again
            if (!recurse && isConnectionError(e1)) {
                reset();
                stmt = createStatement(sqlstmt, params, fetchsize, true);
            } else {
                log.error("error creating statement \"" + sqlstmt + "\"", e1);
                throw new DMException("Unable to create statement "
                        + "\"" + sqlstmt + "\"", e1);
            }
        }
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                try {
                    if (params[i] == null) {
                        stmt.setNull(i + 1, Types.OTHER);
                    } else {
                        stmt.setObject(i + 1, params[i]);
                    }
                } catch (SQLException e) {
                    try {
                        if (stmt != null)
                            stmt.close();
                    } catch (SQLException ex) {
                        // Swallow it
                    }
                    throw new DMException("Unable to set " + "parameter " + i
                            + " in \"" + stmt + "\"", e);
                }
            }
        }
        return stmt;
    }

    public Object query(String sql, Object[] params, ResultSetMapper mapper)
            throws DMException {
        return query(sql, params, mapper, 0);
    }

    protected Object query(String sql, Object[] params, ResultSetMapper mapper,
            int fetchsize) throws DMException {
        PreparedStatement stmt = createStatement(sql, params, fetchsize, false);
        if (stmt == null)
            throw new DMException("Invalid statement: " + sql);

        if (log.isFinerEnabled()) {
            log.finer("query: " + stmt);
        }

        ResultSet rs = null;
        try {
            try {
                rs = stmt.executeQuery();
                return mapper.mapResults(rs);
            } catch (SQLException e) {
                if (!isConnectionError(e)) {
                    // Error was not a connection problem.
                    throw e;
                }

                // If we recognized a connection problem, reset the connection
                // and retry the query.

                // Reset the connection
                reset();
                if (log.isFineEnabled()) {
                    log.fine("Retrying query due to DB " + "connection error: "
                            + sql);
                }
                // Clean up the old statement to avoid memory leaks
                stmt.close();

                // Try it again
                stmt = createStatement(sql, params, fetchsize, false);
                rs = stmt.executeQuery();
                return mapper.mapResults(rs);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            pool.reset();
            reset();
            throw new DMException("error executing query", e);
        }
    }

    public DAOResult executeUpdate(String sql, Object[] params)
            throws DMException {
        PreparedStatement stmt = createStatement(sql, params);
        if (stmt == null)
            throw new DMException("Invalid statement: " + sql);

        if (log.isFinerEnabled()) {
            log.finer("executeUpdate:  '" + sql + "'");
        }
        try {
            try {
                DAOResult result = null;
                try {
                    result = new DAOResult(stmt.executeUpdate());
                    if (log.isFinerEnabled()) {
                        log.finer(result.getCount() + " row(s) updated");
                    }
                } catch (SQLException e) {
                    if (!isConnectionError(e)) {
                        // Error was not a connection related problem.
                        throw e;
                    }

                    // If we recognized connection problem, reset the connection
                    // and re-attempt update

                    // Reset the connection
                    reset();

                    stmt = createStatement(sql, params);
                    if (log.isFineEnabled()) {
                        log.fine("Retrying update due to DB connection error: "
                                + sql);
                    }
                    result = new DAOResult(stmt.executeUpdate());
                }

                return result;

            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            pool.reset();
            reset();
            throw new DMException("error executing query", e);
        }
    }

    public void close() throws DMException {
        pool.releaseConnection(this);
    }

    public Connection getJdbcConnection() {
        return connection;
    }

    /**
     * Helper method to reset the connection. This should be called when we
     * determine that this connection has an underlying database error. We don't
     * want to remove it from the pool forever, so let's just connect to the
     * database again.
     */
    // This is a DAO level reset, "remove" is the object pool term
    public boolean reset() {
        log.info("Resetting database connection");
        try {
            connection.close();
        } catch (SQLException ex) {
            // swallow close problems
        }
        try {
            connection = pool.getJdbcConnection();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Helper method to inspect a given SQLException and try and determine
     * whether the exception (most likely) occurred due to a communication
     * problem and not something like an SQL syntax error.
     * 
     * The full list of SQLState classes can be found here:
     * http://www.postgresql.org/docs/8.3/static/errcodes-appendix.html
     * 
     * For our purposes, we will check for:
     * 
     * -- All Class 08 codes (Connection Exception) -- and, a few other codes:
     * 
     * -- 57P01 (admin shutdown) 57PO2 (crash shutdown) 57PO3 (cannot connect
     * now)
     * 
     * All the others, that our DB can give, should be programmatic and not
     * connection related.
     * 
     * @param e
     *            the SQLException encountered
     * @return true if the exception contains a code that indicates it occurred
     *         likely due to a connection error; false otherwise.
     */
    boolean isConnectionError(SQLException e) {
        String sqlstate = e.getSQLState();
        if (sqlstate == null)
            return false;

        boolean connectionError = sqlstate.startsWith("08") 
                || sqlstate.startsWith("57P");
        // TODO: are there others?
        
        if (log.isFinerEnabled()) {
            log.warn("SQLException caught, was "
                + (connectionError ? "caused" : "not caused") + " by a connection "
                + "problem: " + sqlstate);
        }
        return connectionError;
    }
}
