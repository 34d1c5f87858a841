package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;

import java.util.Collection;
import java.util.Map;

/** This interface outlines the operations done on meta data for Cassandra Column Families and Keyspaces. */
public interface CassandraMetaAPI {

    /** This method retrieves all keyspaces in the Cassandra DB, populating them into the <code>keyspaces</code> collection
     * passed in.
     * @see Collection
     * @param keyspaces - A collection of keyspaces.
     * @param cInfo - Cassandra Connection information that helps make the connection to the cluster.
     * @return returns true if the keyspaces could be retrieved.
     * @see KeyspaceMetaData */
    boolean getAllKeyspaces(Collection<KeyspaceMetaData> keyspaces, CassandraConnectionInfo cInfo);

    /** For a given <code>keyspaceName</code> this method populates a collection of Column Families.
     * @param keyspaceName - Name of keyspace for which a collection of column families is desired.
     * @param cfs - A collection of column families.
     * @param cInfo - Cassandra Connection information that helps make the connection to the cluster.
     * @return returns true if the column families could be retrieved.
     * @see ColumnFamilyMetaData
     * @see Collection */
    boolean getColumnFamilies(String keyspaceName, Collection<ColumnFamilyMetaData> cfs, CassandraConnectionInfo cInfo);

    /** This method retrieves all Column Families in the Cassandra DB, populating them into the <code>columnFamilies</code> collection passed in.
     * @see Collection
     * @param columnFamilies - A collection of Column Families.
     * @param cInfo - Cassandra Connection information that helps make the connection to the cluster.
     * @return returns true if the column families could be retrieved.
     * @see ColumnFamilyMetaData
     */
    boolean getAllColumnFamilies(Collection<ColumnFamilyMetaData> columnFamilies, CassandraConnectionInfo cInfo);

    /** This method deletes a keyspace from Cassandra.
     * @param keyspace - name of the keyspace to drop
     * @param cInfo - Cassandra Connection information that helps make the connection to the cluster.
     * @throws DMException - If there is a problem making a connection to the cluster, or a Cassandra problem. */
    void dropKeyspace(String keyspace, CassandraConnectionInfo cInfo) throws DMException;

    /** This method deletes a column family from a keyspace in Cassandra.
     * @param cfName - name of the column family to drop
     * @param cInfo - Cassandra Connection information that helps make the connection to the cluster.
     * @throws DMException - If there is a problem making a connection to the cluster, or a Cassandra problem. */
    void dropColumnFamily(String cfName, CassandraConnectionInfo cInfo) throws DMException;

    /** This method alters the replication strategy for an existing keyspace in Cassandra.
     * @param keyspace - name of the keyspace to work with
     * @param replicationOptions - a map containing the replication strategies and their associated values
     * @param cInfo - Cassandra Connection information that helps make the connection to the cluster.
     * @throws DMException - If there is a problem making a connection to the cluster, or a Cassandra problem. */
    void alterKeyspaceReplicationStrategy(String keyspace, Map<String, String> replicationOptions, CassandraConnectionInfo cInfo) throws DMException;
}
