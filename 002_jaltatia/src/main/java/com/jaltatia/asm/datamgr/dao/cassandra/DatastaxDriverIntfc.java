package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.ustore.CassandraSSLOptions;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.QueryLogger;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SSLOptions;

import java.util.Date;

/**
 * Interface that must be defined for all versions of the
 * Datastax driver for Java
 */
public interface DatastaxDriverIntfc {
    
    /**
     * In the shown implementation, these calls return null or do nothing, rather than throwing,
     * when the driver call is unavailable or fails.
     */
    public QueryLogger.Builder getQueryLoggerBuilder (Cluster cluster);
    
    public SSLOptions getSSLOptions(CassandraSSLOptions cassSSLOptions);
    
    /**
     * A null result can mean a null column value, a failed call, or a value that is not a Date.
     */
    public Date getDate(Row row, String colName);

    public Date getDate(Row row, int colNum);

    public void setDate(BoundStatement stmt, String colName, Date date);
    
    public void setDate(BoundStatement stmt, int colNum, Date date);
    
    /**
     * @param exc the Exception object caught to test
     * @return true if the exception is a transportation exception, else false
     */
    public boolean isTransportationException (Exception exc);

}
