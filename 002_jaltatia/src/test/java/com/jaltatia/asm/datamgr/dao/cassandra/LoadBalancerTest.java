/*
 * Tests the load balancer data manager's store of resolved addresses per load balancer and key.
 * The DM is built with the local-host DC round-robin policy. Values are written with set, swapped
 * with compare-and-set (which returns the value stored afterwards) and looked up by key or in
 * reverse by address. They are removed either by address or by a collection of keys.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.jaltatia.asm.datamgr.LoadBalancerAPI.ConsistencyScope;
import com.jaltatia.asm.datamgr.LoadBalancerDM;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo.ConnectionManagementPolicy;

/** SIP load-balancer resolved addresses (set, compare-and-set, query, delete). */
class LoadBalancerTest {

    @Test
    void setCompareAndSetQueryAndDelete() throws Exception {
        // Called only for its side effect: credentials must be registered for
        // LOCAL_HOST_DC_ROUND_ROBIN before the DM below asks the factory for a DAO with that
        // policy.
        LocalCassandra.connInfo();
        // the SM's way: DC-aware round robin preferring the local host
        LoadBalancerDM dm = new LoadBalancerDM(new CassandraConnectionInfo(LocalCassandra.HOST, LocalCassandra.PORT,
                LocalCassandra.JMX_PORT, null, ConnectionManagementPolicy.LOCAL_HOST_DC_ROUND_ROBIN));
        long lb = 2401L;
        // setResolvedAddress returns the address stored for the key, which here is the one just
        // written.
        assertEquals("10.0.0.1", dm.setResolvedAddress(lb, "alice", "10.0.0.1", ConsistencyScope.DATACENTER_LEVEL));
        dm.setResolvedAddress(lb, "bob", "10.0.0.1", ConsistencyScope.DATACENTER_LEVEL);
        assertEquals("10.0.0.1", dm.queryResolvedAddress(lb, "alice"));

        // a stale expectation loses and reports the current value; the right one wins
        assertEquals("10.0.0.1", dm.compareAndSetResolvedAddress(lb, "alice", "10.0.0.2", "10.0.0.9",
                ConsistencyScope.DATACENTER_LEVEL));
        assertEquals("10.0.0.2", dm.compareAndSetResolvedAddress(lb, "alice", "10.0.0.2", "10.0.0.1",
                ConsistencyScope.DATACENTER_LEVEL));
        assertEquals(Collections.singletonList("bob"), dm.getAllKeysByResolvedAddress(lb, "10.0.0.1"));

        dm.deleteByResolvedAddress(lb, "10.0.0.1");
        assertNull(dm.queryResolvedAddress(lb, "bob"));
        dm.deleteResolvedAddresses(lb, Collections.singletonList("alice"));
        assertNull(dm.queryResolvedAddress(lb, "alice"));
    }

    @Test
    void deletesKeysGivenAsASet() throws Exception {
        LocalCassandra.connInfo();
        LoadBalancerDM dm = new LoadBalancerDM(new CassandraConnectionInfo(LocalCassandra.HOST, LocalCassandra.PORT,
                LocalCassandra.JMX_PORT, null, ConnectionManagementPolicy.LOCAL_HOST_DC_ROUND_ROBIN));
        long lb = 2402L;
        dm.setResolvedAddress(lb, "carol", "10.0.0.3", ConsistencyScope.DATACENTER_LEVEL);
        // A Set is passed here where the other test passes a List, so deleteResolvedAddresses
        // accepts either kind of key collection.
        dm.deleteResolvedAddresses(lb, Collections.singleton("carol"));
        assertNull(dm.queryResolvedAddress(lb, "carol"));
    }
}
