package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.util.Vector;

/**
 * Supplies the peer SM addresses and own address used to join.
 */
public interface DDLInterClusterMemberHelperIntfc {

	/**
	 * Pass back the IP addresses of SMs I can connect to.
	 */
	public Vector<String> getInterClusterMemberIPs();
	
	/**
	 * Return my IP address
	 */
	public String getMyIp();
	
	
}
