/*
 * Callbacks that receive a cluster node's address when it joins, drops out, comes up or goes down.
 */
package com.jaltatia.asm.datamgr.listener.cassandra;

import java.net.InetAddress;

public interface ClusterChangeNotifier
{
	void nodeJoin(InetAddress ipAddr);
	void nodeDrop(InetAddress ipAddr);
	void nodeUp(InetAddress ipAddr);
	void nodeDown(InetAddress ipAddr);
	
}; // end interface ClusterChangeNotifier
