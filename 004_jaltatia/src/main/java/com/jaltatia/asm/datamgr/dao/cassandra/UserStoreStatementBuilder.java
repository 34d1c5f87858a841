package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.Statement;

/**
 * Interface:   UserStoreStatementBuilder
 * 
 * This interface is for user Store keyspace statement builders.
 * The user statement builders are used to get a Statement from a Prepared
 * Statement.
 * The intent here is to reuse the code that gets the statements from the
 * prepared statements.
 * This is an interface, so that we can also set the correct KeyspaceId in a sub class.
 * 
 * 
 */
public interface UserStoreStatementBuilder
{
    
    /**
     * getStatement 
     * 
     * <P>
     * getStatement gets the Statement passed into the sub class. 
     * 
     *
     * @return          Statement
     * @exception       DMException
     */
    Statement getStatement() throws DMException;

    /**
     * newSession 
     * 
     * <P>
     * newSession deals with times when the session died in Cassandra land and needs 
     * to be reset.
     * 
     *
     * @return          none
     * @exception       none
     */
    void newSession();
}
