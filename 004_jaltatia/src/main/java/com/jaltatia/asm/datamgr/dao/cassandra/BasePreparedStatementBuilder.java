package com.jaltatia.asm.datamgr.dao.cassandra;

/**
 * Base of the statement builders that bind the prepared statements of one PreparedStatements
 * set in the keyspace of the given builder.
 */
public abstract class BasePreparedStatementBuilder <E extends Enum<E>> implements UserStoreStatementBuilder {

    protected PreparedStatements<E> statements;
    protected UserStoreKeyspaceBuilder builder;

    /**
     * A statement type with the values to bind to it.
     */
    protected class StatementArguments {
        E psType;
        Object[] psArgs;
    }

    public BasePreparedStatementBuilder(PreparedStatements<E> statements, UserStoreKeyspaceBuilder builder) {
        this.statements = statements;
        this.builder = builder;
    }

    /**
     * Statements prepared on the old session are dropped, so the next getStatement prepares again.
     */
    @Override
    public void newSession() {
        statements.clearMap();
    }
}
