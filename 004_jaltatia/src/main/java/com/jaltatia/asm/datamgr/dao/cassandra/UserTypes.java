/*
 * Looks up Cassandra user-defined types through the driver's cluster metadata and caches them per
 * keyspace and per enum constant. The enum's constants supply the type names. On a cache miss,
 * getUserType walks session, cluster, metadata and keyspace metadata to fetch the type, and stores
 * it only when it is found. The lookup is synchronized, so one thread at a time reads and fills
 * the shared map.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.UserType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public abstract class UserTypes<E extends Enum<E> & UserTypeName>
{
    private final Logger log = AsmLogger.getLogger(UserTypes.class);

    private final Class<E> enumType;
    protected final SessionDAO dao;
    /**
     * The outer key relies on UserStoreKeyspace equality, which compares names only, so two
     * objects for the same keyspace name share one inner map.
     */
    protected Map<UserStoreKeyspace, EnumMap<E, UserType>> keyspaceMap =
            new HashMap<UserStoreKeyspace, EnumMap<E, UserType>>();

    /**
     * enumType is kept because an EnumMap needs the enum's class to be built.
     */
    public UserTypes(Class<E> enumType, SessionDAO dao)
    {
        this.enumType = enumType;
        this.dao = dao;
    }

    /**
     * Left to subclasses; getUserType below does not call it.
     */
    protected abstract UserType getUserDefinedType(E userType, UserStoreKeyspace keyspace);
    public synchronized UserType getUserType(E userType, UserStoreKeyspace keyspace)
    {
        final String fcn_name = "getUserType";
        boolean isFinerEnabled = log.isFinerEnabled();
        boolean isFinestEnabled = log.isFinestEnabled();
        
        if (isFinerEnabled) {
            log.finer(fcn_name + ": enter with userType = " + userType +
                    ", userType name = " + (userType == null ? null : userType.getTypeName()) +
                    ", keyspace = " + keyspace);
        }

        // Null arguments are logged and return null rather than throwing, and nothing is cached
        // for them.
        if( (userType==null) || (keyspace==null) ) {
            log.warn(fcn_name + " : Parameters should not be null. UserType : "+userType+" ,KeySpace : "+keyspace );
            return null;
        }
        
        UserType udt = null;
        
        EnumMap<E, UserType>  udtMap = keyspaceMap.get(keyspace);
        // The inner map is stored before the lookup, so a keyspace gets an entry even if its type
        // is then not found.
        if (udtMap == null) {
            // create udt map for the keyspace
            udtMap = new EnumMap<E, UserType>(enumType);
            keyspaceMap.put(keyspace, udtMap);
            if (isFinestEnabled) {
                log.finest(fcn_name + ": had to create a new keyspaceMap entry for keyspace = " +
                        keyspace);
            }
        }
        else {
            if (isFinestEnabled) {
                log.finest(fcn_name + ": found an existing keyspaceMap entry for keyspace = " +
                        keyspace);
            }
        }

        udt = udtMap.get(userType);
        if (udt == null) {
            if (isFinestEnabled) {
                log.finest(fcn_name + ": have to go get the UDT from Cassandra for userType: " +
                        userType + ", keyspace = " + keyspace);
            }
            // A null at any step (session, cluster, metadata, keyspace metadata or type) returns
            // null without caching, so a later call tries the lookup again.
            Session session = dao.getSession();
            if (session == null) {
                log.error(fcn_name + ": found that the session was null, so return");
                return udt;
            }
            Cluster cluster = session.getCluster();
            if (cluster == null) {
                log.error(fcn_name + ": found that the cluster was null, so return");
                return udt;
            }
            Metadata metadata = cluster.getMetadata();
            if (metadata == null) {
                log.error(fcn_name + ": found that the metadata was null, so return");
                return udt;
            }
            // The keyspace is found by its built name, for example community_3_7.
            KeyspaceMetadata ksMetadata =
                    metadata.getKeyspace(keyspace.getName());
            if (ksMetadata == null) {
                log.error(fcn_name + ": found that the keyspace metadata was null, so return");
                return udt;
            }
            udt = ksMetadata.getUserType(userType.getTypeName());
            if (udt == null) {
                log.error(fcn_name + ": found that the udt was still null, so return");
                return udt;
            }
            // Only a found type is cached; later calls for the same keyspace and constant skip the
            // metadata walk.
            udtMap.put(userType, udt);
            if (isFinestEnabled) {
                log.finest(fcn_name + ": got the UDT from Cassandra for userType: " +
                        userType + ", keyspace = " + keyspace);
            }
        }

        if (isFinerEnabled) {
            log.finer(fcn_name + ": leave with userType = " + udt);
        }
        
        return udt;
    }
}
