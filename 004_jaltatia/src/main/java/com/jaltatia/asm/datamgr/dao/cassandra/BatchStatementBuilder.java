/*
 * addToBatch collects statement types with their bind values, and getStatement turns the whole
 * list into one BatchStatement of the chosen type. It fetches each prepared statement from the
 * shared PreparedStatements in the builder's keyspace. Nothing removes entries from the list, so
 * repeated getStatement calls rebuild the same batch.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Statement;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects statement types with their values; getStatement binds them all into one batch.
 */
public class BatchStatementBuilder <E extends Enum<E>> extends BasePreparedStatementBuilder <E> {

    private final BatchStatement.Type batchType;
    /**
     * Kept in insertion order, which is also the order of the statements inside the batch.
     */
    private final List<StatementArguments> stArgsList = new ArrayList<StatementArguments>();

    public BatchStatementBuilder(PreparedStatements<E> psStatements, UserStoreKeyspaceBuilder builder) {
        this(psStatements, builder, BatchStatement.Type.LOGGED);
    }

    public BatchStatementBuilder(PreparedStatements<E> psStatements, UserStoreKeyspaceBuilder builder,
            BatchStatement.Type batchType) {
        super(psStatements, builder);
        this.batchType = batchType;
    }

    public void addToBatch(E type, Object... args) {
        StatementArguments stArgs = new StatementArguments();
        stArgs.psType = type;
        // An empty varargs call is stored as null, so getStatement binds with no values instead of
        // an empty array.
        stArgs.psArgs = (args.length > 0) ? args : null;
        stArgsList.add(stArgs);
    }

    public int numStatements() {
        return stArgsList.size();
    }

    /**
     * Binds every collected statement anew, so a retry after newSession uses fresh statements.
     */
    @Override
    public Statement getStatement() throws DMException {
        BatchStatement batch = new BatchStatement(batchType);
        for (StatementArguments stArgs : stArgsList) {
            PreparedStatement ps = statements.getPreparedStatement(stArgs.psType, builder);
            // For example, addToBatch(T, 5L, "x") binds ps with (5L, "x"), while addToBatch(T)
            // binds ps with nothing.
            batch.add((stArgs.psArgs != null) ? ps.bind(stArgs.psArgs) : ps.bind());
        }
        return batch;
    }
}
