package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.ustore.objectapi.LoadBalancerData;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Provides machine address lookup services based on machine identifiers.
 * 
 *
 */
public interface LoadBalancerAPI {

	/** Provides a level of assurance for atomic operations.
	 */
	public enum ConsistencyScope { DATACENTER_LEVEL, CLUSTER_LEVEL };
	
	/**
	 * Gets all loadbalancer keys registered to the given resolved address.
	 */
	public List<String> getAllKeysByResolvedAddress(long loadbalancerId, String key) throws DMException;


	/**
	 * Gets the resolved address for the given @key and @loadbalancerId.
	 * 
	 * @param loadbalancerId logical type of device
	 * @param key identifier of particular device
	 * @return resolved network address of device with the given @key and @loadbalancerId
	 */
	public String queryResolvedAddress(long loadbalancerId, String key) throws DMException;

	/**
	 * Set the @address for the given @loadbalancerId and @key, returning previous value.
	 * 
	 * @param loadbalancerId logical type of device
	 * @param key identifier of particular device
	 * @param address network address for the given @loadbalancerId and @key
	 * @param consistencyScope Datacenter or cluster
	 * @return previous value
	 */
	public String setResolvedAddress(long loadbalancerId, String key, String address, ConsistencyScope consistencyScope) throws DMException;

	/**
	 * Set the @newAddress for the given @loadbalancerId and @key, given @expectedAddress.
	 * 
	 * @param loadbalancerId logical type of device
	 * @param key identifier of particular device
	 * @param expectedAddress network address for the given @loadbalancerId and @key
	 * @param newAddress network address for the given @loadbalancerId and @key
	 * @param consistencyScope Datacenter or cluster
	 * @return previous value
	 */
	public String compareAndSetResolvedAddress(long loadbalancerId, String key, String expectedAddress, String newAddress, ConsistencyScope consistencyScope) throws DMException;

	/**
	 * Adds the @addresses for the given @loadbalancerId
	 * 
	 * @param loadbalancerId logical type of device
	 * @param addresses keys and network addresses at that key
	 */
	public void resolvedAddressByLoadbalancerId(long loadbalancerId, Map<String, String> addresses) throws DMException;

	/**
	 * Deletes the network address for the given @loadbalancerId and @key
	 * @param loadbalancerId  logical type of device
	 * @param key network address
	 */
	public void deleteByResolvedAddress(long loadbalancerId, String key) throws DMException;

	/**
	 * Deletes all network addresses for the @loadbalancerId Collection
	 * @param loadbalancerId loadbalancerId logical type of device
	 * @param keys network addresses
	 */
	public void deleteResolvedAddresses(long loadbalancerId, Collection<String> keys) throws DMException;

	/**
	 * Delete all keys whose key-value pairs appear in the parameter collection.
	 * @param loadBalancerRecords
	 * @throws DMException
	 */
	public void deleteResolvedAddresses(Collection<LoadBalancerData> loadBalancerRecords) throws DMException;

	/**
	 * Updates the timestamp for the given @loadbalancerId and @key
	 * 
	 * @param loadbalancerId logical type of device
	 * @param key network address
	 */
	public void touch(long loadbalancerId, String key) throws DMException;

	/**
	 * Default time-to-live for load balancer records; the interface fixes no unit. Like every
	 * other call here it may throw DMException, so callers cannot treat it as a constant that is
	 * always available.
	 */
	public int getDefaultTimeToLive() throws DMException;

	/**
	 * From all nodes (on this machine) insert or replace into the provided collection each
	 * LoadbalancerData record for which:
	 * 		token falls within the provided range.
	 *		key falls within the provided range.
	 *		the timestamp is not expired.
	 * @param ranges the LoadBalancer publication token is within these ranges (typically "local" token ranges.)
	 * @param records to populate
	 * @param filter (optional, can contain null) for key range filtering
	 * @throws DMException
	 */
	public void getAllRecordsByLocalTokenRanges(List<InetAddress> ranges, Collection<LoadBalancerData> records, DataFilter filter) throws DMException;

	/**
	 * Optional per-record check for getAllRecordsByLocalTokenRanges, where the caller may pass
	 * null instead of a filter.
	 */
	public interface DataFilter {
		/**
		 * Receives only the load balancer id, key and address of a record, never its token or
		 * timestamp, so token-range and expiry selection cannot be moved into a filter and must
		 * stay in getAllRecordsByLocalTokenRanges.
		 */
		public boolean apply(long loadbalancerId, String key, String address);
	}
	
}
