/*
 * Keyspace builder that creates no column families, reports success and returns null for the
 * keyspace query.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;

public class NullUserStoreKeyspaceBuilder extends UserStoreKeyspaceBuilder {

    public NullUserStoreKeyspaceBuilder(UserStoreKeyspace keyspace) {
        super(keyspace);
    }

    @Override
    public boolean createColumnFamilies(SessionDAO dao) throws DMException {
        return true;
    }
    
    @Override
    protected String buildKeyspaceQuery(String operation) throws DMException {
        return null;
    }

}
