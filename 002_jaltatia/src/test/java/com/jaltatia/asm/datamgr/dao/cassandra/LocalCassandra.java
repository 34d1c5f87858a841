package com.jaltatia.asm.datamgr.dao.cassandra;

import java.util.Arrays;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo.ConnectionManagementPolicy;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;

/**
 * The test server of .ci/start-cassandra, reached through the settings the code reads
 * (CASSANDRA_NATIVE_HOST/PORT, set by surefire). The default credentials are hidden behind AES,
 * which has no key here, so the server's superuser is passed explicitly: the factory keeps one
 * CassandraBasedDAO per host, port and policy, and every DM then finds it.
 */
public final class LocalCassandra {
    public static final String HOST = UstoreDAOFactory.DFLT_HOST;
    public static final int PORT = UstoreDAOFactory.DFLT_CQL_PORT;
    public static final int JMX_PORT = UstoreDAOFactory.DFLT_JMX_PORT;
    public static final String USER = "cassandra";
    public static final String PASSWORD = "cassandra";

    private LocalCassandra() {
    }

    /** Connection info the DMs take, after the credentials are registered for every policy. */
    public static CassandraConnectionInfo connInfo() throws DMException {
        for (ConnectionManagementPolicy policy : ConnectionManagementPolicy.values()) {
            UstoreDAOFactory.createCassandraBasedDAO(HOST, PORT, JMX_PORT, USER, PASSWORD, policy);
        }
        return new CassandraConnectionInfo(HOST, PORT, JMX_PORT, null);
    }

    /** A community keyspace served by SM instances on the given addresses. */
    public static UserStoreKeyspace community(long firstId, String... addresses) {
        AsmInstance[] instances = new AsmInstance[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            instances[i] = new AsmInstance(firstId + i, 0, addresses[i], false);
        }
        return new UserStoreKeyspace(Arrays.asList(instances));
    }
}
