/*
 * Fetches the prepared statement for one fixed type in the builder's keyspace and binds it with no
 * values. The subclass then sets the values by name in bindStatement before getStatement returns
 * the statement.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Statement;

/**
 * Builds one statement whose values the subclass binds (by name) in bindStatement.
 */
public abstract class BoundStatementBuilder <E extends Enum<E>> extends BasePreparedStatementBuilder <E> {

    protected E psType;

    public BoundStatementBuilder(PreparedStatements<E> psStatements, E psType, UserStoreKeyspaceBuilder builder) {
        super(psStatements, builder);
        this.psType = psType;
    }

    /**
     * Called once on every getStatement with a newly bound statement, so the values must be set
     * again each time.
     */
    public abstract void bindStatement(BoundStatement bs);

    @Override
    public Statement getStatement() throws DMException {
        BoundStatement bs = statements.getPreparedStatement(psType, builder).bind();
        bindStatement(bs);
        return bs;
    }
}
