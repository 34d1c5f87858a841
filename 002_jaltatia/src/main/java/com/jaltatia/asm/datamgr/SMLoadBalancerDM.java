/*
 * Wraps a LoadBalancerDM, which stores resolved addresses keyed by load balancer id and key,
 * behind the LoadBalancerAPI. Each API method logs its arguments at finer level, forwards the call
 * to the delegate and logs the result, returning it unchanged. The delegate is built during
 * construction from a connection description for the default local Cassandra host and ports, and
 * it can be swapped later through the setter. Status is decided in init by checking other data
 * managers rather than the delegate itself.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.LoadBalancerData;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SMLoadBalancerDM extends DynamicDataMgr implements LoadBalancerAPI {

	public LoadBalancerDM getLoadBalancerDM() {
		return loadBalancerDM;
	}

	public void setLoadBalancerDM(LoadBalancerDM loadBalancerDM) {
		this.loadBalancerDM = loadBalancerDM;
	}

	private final Logger log = AsmLogger.getLogger(SMLoadBalancerDM.class);

	/**
	 * Set in a field initializer, so it calls getCassandraConnectionInfo while the object is still
	 * being constructed. A subclass override therefore runs before that subclass's own fields are
	 * initialized.
	 */
	private LoadBalancerDM loadBalancerDM = new LoadBalancerDM(getCassandraConnectionInfo());

	public SMLoadBalancerDM() {
	}

	/**
	 * Connection settings are the DAO factory defaults with local-host, datacenter-aware
	 * round-robin; the fourth argument is left null.
	 */
	protected CassandraConnectionInfo getCassandraConnectionInfo() {
		return new CassandraConnectionInfo(UstoreDAOFactory.DFLT_HOST,
				UstoreDAOFactory.DFLT_CQL_PORT, UstoreDAOFactory.DFLT_JMX_PORT, null,
				CassandraConnectionInfo.ConnectionManagementPolicy.LOCAL_HOST_DC_ROUND_ROBIN);
	}

	@Override
	public String queryResolvedAddress(long loadBalancerId, String key) throws DMException {
		String fcn_name = "queryResolvedAddress";
		// The level check is read once and reused for both the enter and leave messages, so string
		// concatenation is skipped when finer logging is off.
		boolean isFiner = log.isFinerEnabled();
		String resolvedAddress = null;

		if (isFiner) {
			log.finer(fcn_name + ": enter with loadbalanerId=" + loadBalancerId + ", key=" + key);
		}

		resolvedAddress = loadBalancerDM.queryResolvedAddress(loadBalancerId, key);

		if (isFiner) {
			log.finer(fcn_name + ": Leave with resolvedAddress=" + resolvedAddress);
		}

		return resolvedAddress;
	}

	@Override
	public List<String> getAllKeysByResolvedAddress(long loadBalancerId, String addr) throws DMException {
		String fcn_name = "getAllKeysByResolvedAddress";
		boolean isFiner = log.isFinerEnabled();
		List<String> resolvedAddrList = null;

		if (isFiner) {
			log.finer(fcn_name + ": enter with loadBalancerId=" + loadBalancerId + ", addr=" + addr);
		}

		resolvedAddrList = loadBalancerDM.getAllKeysByResolvedAddress(loadBalancerId, addr);

		if (isFiner) {
			// Guards the size call because the delegate's result may be null; the message then
			// shows size=null.
			log.finer(fcn_name + ": Leave with resolvedAddrList.size=" + (resolvedAddrList == null ? null : resolvedAddrList.size()));
		}

		return resolvedAddrList;
	}

	@Override
	public String setResolvedAddress(long loadBalancerId, String key, String addr, ConsistencyScope cScope)
			throws DMException {
		String fcn_name = "setResolvedAddress";
		boolean isFiner = log.isFinerEnabled();
		String resolved_address = null;

		if (isFiner) {
			log.finer(fcn_name + ": enter with loadbalanerId=" + loadBalancerId + ", key=" + key + ", addr=" + addr
					+ ", cScope=" + cScope);
		}

		resolved_address = loadBalancerDM.setResolvedAddress(loadBalancerId, key, addr, cScope);

		if (isFiner) {
			log.finer(fcn_name + ": Leave with resolved_address=" + resolved_address);
		}

		return resolved_address;
	}

	@Override
	public String compareAndSetResolvedAddress(long loadBalancerId, String key, String expect, String update,
			ConsistencyScope cScope) throws DMException {
		String fcn_name = "compareAndSetResolvedAddress";
		boolean isFiner = log.isFinerEnabled();
		String resolved_address = null;

		if (isFiner) {
			log.finer(fcn_name + ": enter with loadbalanerId=" + loadBalancerId + ", key=" + key + ", expect=" + expect
					+ ", update=" + update + ", cScope=" + cScope);
		}

		resolved_address = loadBalancerDM.compareAndSetResolvedAddress(loadBalancerId, key, update, expect, cScope);

		if (isFiner) {
			log.finer(fcn_name + ": Leave with resolved_address=" + resolved_address);
		}

		return resolved_address;
	}

	@Override
	public void init() {
		log.info("Started initializing " + SMLoadBalancerDM.class.getSimpleName());
		Status status = Status.OKAY;
		// Sets FAIL if any manager listed in SMCallHistoryDM.dmTypes reports not okay, logging
		// each failure, but keeps checking the rest. For example, with three entries where only
		// the second fails, there is one error log and the final status is FAIL.
		for (SMCallHistoryDM.dmTypes dm : SMCallHistoryDM.dmTypes.values()) {
			DataMgr dataMgr = dm.get();
			if (!dataMgr.okay()) {
				status = Status.FAIL;
				log.error("Failed to init: " + dm);
			}
		}
		// Set only after every entry has been checked, so one failing manager cannot hide later
		// errors from the log.
		setStatus(status);
		log.info("Finished initializing " + SMLoadBalancerDM.class.getSimpleName());
	}

	@Override
	public void deleteByResolvedAddress(long loadBalancerId, String addr) throws DMException {
		String fcn_name = "deleteByResolvedAddress";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with loadBalancerId=" + loadBalancerId + " and addr=" + addr);
		}
		
		loadBalancerDM.deleteByResolvedAddress(loadBalancerId, addr);
		
		if (isFiner) {
			log.finer(fcn_name + ": Leave ");
		}
	}

	@Override
	public void resolvedAddressByLoadbalancerId(long loadBalancerId,
			Map<String, String> resolvedAddressesByloadbalancerId) throws DMException {
		String fcn_name = "resolvedAddressByLoadbalacerId";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			// The map's size is read only when finer logging is on, so a null map fails here only
			// at that level and otherwise reaches the delegate.
			log.finer(fcn_name + ": enter with loadBalancerId=" + loadBalancerId + " resolvedAddressByLoadBalancerId.size=" + resolvedAddressesByloadbalancerId.size());
		}
		
		// The caller's map is handed to the delegate; the entries it ends up holding depend on the
		// delegate.
		loadBalancerDM.resolvedAddressByLoadbalancerId(loadBalancerId, resolvedAddressesByloadbalancerId);
		
		if (isFiner) {
			log.finer(fcn_name + ": Leave ");
		}
		
	}

	@Override
	public void touch(long loadBalancerId, String key) throws DMException {
		String fcn_name = "touch";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter with loadBalancerId=" + loadBalancerId + " and key=" + key);
		}
		
		loadBalancerDM.touch(loadBalancerId, key);
		
		if (isFiner) {
			log.finer(fcn_name + ": Leave ");
		}
	}

	@Override
	public int getDefaultTimeToLive() throws DMException {
		String fcn_name = "getDefaultTimeToLive";
		boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}

		// Passed through as the delegate returns it; its unit is set by LoadBalancerDM.
		int defaultTimeToLive = loadBalancerDM.getDefaultTimeToLive();
		
		if (isFiner) {
			log.finer(fcn_name + ": Leave with defaultTimeToLive " + defaultTimeToLive);
		}
		
		return defaultTimeToLive;
	}

	@Override
	public void getAllRecordsByLocalTokenRanges(List<InetAddress> downNodes, Collection<LoadBalancerData> lbDataRecs,
			DataFilter filter) throws DMException {
		String fcn_name = "getAllRecordsByLocalTokenRanges";
		boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name + ": enter, downNodes=" + downNodes);
		}
		
		// Results are added to the caller's lbDataRecs, which is why the leave log reports its
		// size instead of a return value.
		loadBalancerDM.getAllRecordsByLocalTokenRanges(downNodes, lbDataRecs, filter);
		
		if (isFiner) {
			log.finer(fcn_name + ": leave, lbDataRecs.size=" + lbDataRecs.size());
		}
	}

	@Override
	public void deleteResolvedAddresses(long loadBalancerId, Collection<String> keys) throws DMException {
		String fcn_name = "deleteResolvedAddresses";
		boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			// As with the other deletes, keys must be non-null when finer logging is enabled,
			// since its size is logged before delegating.
			log.finer(fcn_name + ": enter, keys.size=" + keys.size());
		}
		
		loadBalancerDM.deleteResolvedAddresses(loadBalancerId, keys);
		
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}
		
	}

	@Override
	public void deleteResolvedAddresses(Collection<LoadBalancerData> lbDataRecords) throws DMException {
		String fcn_name = "deleteResolvedAddresses";
		boolean isFiner = log.isFinerEnabled();
		
		if (isFiner) {
			log.finer(fcn_name + ": enter, lbDataRecords.size=" + lbDataRecords.size());
		}
		
		loadBalancerDM.deleteResolvedAddresses(lbDataRecords);
		
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}
		
	}

}
