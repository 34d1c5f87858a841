/*
 * Holds a statement type and its bind values. getStatement then fetches the cached prepared
 * statement for this builder's keyspace from PreparedStatements and binds those values to it.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Statement;

public class PreparedStatementBuilder <E extends Enum<E>> extends BasePreparedStatementBuilder <E> {
    

    private StatementArguments stArgs=new StatementArguments();
    

    public PreparedStatementBuilder(PreparedStatements<E> psStatements, E type, UserStoreKeyspaceBuilder builder, Object... args) {
        super(psStatements, builder);
        this.builder=builder;

        stArgs.psType = type;
        // Empty varargs are stored as null, so getStatement calls bind() with no values and
        // getArgs returns null.
        stArgs.psArgs = (args.length>0) ? args : null;
    }

    @Override
    public Statement getStatement() throws DMException {
    
        PreparedStatement ps = statements.getPreparedStatement(stArgs.psType, builder);
        return (stArgs.psArgs != null) ? ps.bind(stArgs.psArgs): ps.bind();
    }


    public E getType() {
        return stArgs.psType;
    }


    public Object[] getArgs() {
        return stArgs.psArgs;
    }

}
