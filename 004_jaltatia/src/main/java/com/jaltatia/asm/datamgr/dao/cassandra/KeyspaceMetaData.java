package com.jaltatia.asm.datamgr.dao.cassandra;

import com.datastax.driver.core.KeyspaceMetadata;

/**
 * The simple metadata for a Cassandra keyspace
 */
public class KeyspaceMetaData {
    private final String name;

    public KeyspaceMetaData(KeyspaceMetadata ksMd) {
        this.name = ksMd.getName();
    }

    /**
     * @return the keyspace name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "KeyspaceMetaData [name=" + name + "]";
    }
}
