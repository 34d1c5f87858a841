/*
 * Stand-in for the service platform's PlatformFactoryDelegate: each state is UP when its server
 * accepts a TCP connection. Addresses are system properties (host:port): platform.reliableEventing
 * (default 127.0.0.1:61616, the broker), platform.datagrid (127.0.0.1:7800), platform.clusterDb
 * (127.0.0.1:5432, PostgreSQL).
 */
package com.jaltatia.collaboration.platformlistener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PlatformFactoryImpl implements PlatformFactoryDelegate {

    public ReliableEventingState getReliableEventingState() {
        return reachable("platform.reliableEventing", "127.0.0.1:61616") ? ReliableEventingState.UP
                : ReliableEventingState.DOWN;
    }

    public DatagridState getDatagridState() {
        return reachable("platform.datagrid", "127.0.0.1:7800") ? DatagridState.UP : DatagridState.DOWN;
    }

    public ClusterDbState getClusterDbState() {
        return reachable("platform.clusterDb", "127.0.0.1:5432") ? ClusterDbState.UP : ClusterDbState.DOWN;
    }

    private static boolean reachable(String property, String defaultAddress) {
        String address = System.getProperty(property, defaultAddress);
        int colon = address.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
