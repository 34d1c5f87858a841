/*
 * Wraps a Cassandra-backed PushNotificationDAO to read, write and delete push notification client
 * instances keyed by commProfileSetId and sipInstanceId. Each public method first gets a DAO from
 * the factory using the connection info fixed at construction, then checks its arguments,
 * delegates to the DAO and, when finest logging is on, logs the elapsed milliseconds. The
 * bucket-oriented methods either group ids by bucket so the DAO is queried once per bucket, or
 * walk a BucketRangeIterator and add ids into a collection the caller supplies.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.BucketRangeIterator;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraDAOFactory;
import com.jaltatia.asm.datamgr.dao.cassandra.PushNotificationDAO;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.PushNotificationClientInstance;
import com.jaltatia.common.logging.client.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushNotificationDM implements PushNotificationAPI{

	private final Logger log = AsmLogger
	.getLogger(PushNotificationDM.class);

	/**
	 * A DAO instance is requested from this factory on every call through getPushNotificationDAO,
	 * always with the cConnInfo held here.
	 */
	private CassandraDAOFactory<PushNotificationDAO> pushNotificationDAOFactory = new CassandraDAOFactory<PushNotificationDAO>();
	/**
	 * Set by both constructors and passed unchanged to the factory; it is also printed in the
	 * error message when no DAO can be obtained.
	 */
	private CassandraConnectionInfo cConnInfo = null;

	public PushNotificationDM() {
		// Connection info is built from the UstoreDAOFactory default host, CQL port and JMX port,
		// with null as the fourth argument and the local-host-DC round-robin policy; this local
		// variable shadows the field until the assignment below.
		CassandraConnectionInfo cConnInfo = new CassandraConnectionInfo(
				UstoreDAOFactory.DFLT_HOST,
				UstoreDAOFactory.DFLT_CQL_PORT,
				UstoreDAOFactory.DFLT_JMX_PORT,
				null,
				CassandraConnectionInfo.ConnectionManagementPolicy.LOCAL_HOST_DC_ROUND_ROBIN
		);
		this.cConnInfo = cConnInfo;
	}

	/**
	 * The given connection info is stored without a null check, so a null value only shows up
	 * later when a DAO is requested.
	 */
	public PushNotificationDM(final CassandraConnectionInfo cConnInfo) {
		this.cConnInfo = cConnInfo;
	}

	/**
	 * Returns null instead of throwing when the DAO lookup fails with DMException or iterator
	 * creation fails with UnknownHostException, so callers must check for null.
	 */
	public BucketRangeIterator newBucketRangeIterator(List<InetAddress> downNodes) {
		String fcn_name = "newBucketRangeIterator";
		PushNotificationDAO pushNotificationDAO=null;
		BucketRangeIterator bucketRangeIterator=null;
		try {
			pushNotificationDAO = getPushNotificationDAO();
			bucketRangeIterator=pushNotificationDAO.newBucketRangeIterator(downNodes);
		} catch (DMException | UnknownHostException e) {
			e.printStackTrace();
			log.error(fcn_name + " Error while creating BucketRangeIterator!");
		}
		return bucketRangeIterator;
	}

	/**
	 * Turns a null result from the factory into a DMException, so every caller either gets a
	 * usable DAO or an exception.
	 */
	protected PushNotificationDAO getPushNotificationDAO() throws DMException {
		String fcn_name="getPushNotificationDAO";
		PushNotificationDAO dao = pushNotificationDAOFactory.getDAOInstance(cConnInfo,PushNotificationDAO.class);
		if (dao == null) {
			String msg = fcn_name + ": getDAOInstance failed, cConnInfo=" + cConnInfo;
			log.error(msg);
			throw new DMException(msg);
		}
		return dao;
	}

	/**
	 * The DAO is fetched before the arguments are checked, so a failed lookup raises DMException
	 * even for bad input. A negative commProfileSetId or a null sipInstanceId raises the unchecked
	 * IllegalArgumentException, while an id of zero is accepted.
	 */
	@Override
	public PushNotificationClientInstance getPushNotification(long commProfileSetId, String sipInstanceId) throws DMException {
		String fcn_name = "getPushNotification";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime=0, endTime=0;
		PushNotificationClientInstance pushNotificationClientInstance=null;
		if (isFiner) {
			log.finer(fcn_name + ": enter with commProfileSetId=" + commProfileSetId + ", sipInstanceId=" + sipInstanceId);
		}
		PushNotificationDAO pushNotificationDAO= getPushNotificationDAO();
		// startTime is only set when finest logging is on, and the elapsed time is logged under
		// the same flag. The number is appended directly to the function name, so 12 ms appears as
		// "getPushNotification12".
		if (isFinest){
			startTime=System.currentTimeMillis();
		}
		if (commProfileSetId < 0 || sipInstanceId == null) {
			log.error(fcn_name + " Illegal argument passed commProfileSetId="+ commProfileSetId +" and sipInstanceId="+ sipInstanceId);
			throw new IllegalArgumentException(fcn_name + " commProfileSetId: "+ commProfileSetId + " and sipInstanceId: "
					+ sipInstanceId);
		}
		pushNotificationClientInstance = pushNotificationDAO.getPushNotification(commProfileSetId,sipInstanceId);
		if (isFinest) {
			endTime=System.currentTimeMillis();
			log.finest(fcn_name+(endTime-startTime));
		}
		return pushNotificationClientInstance;
	}

	/**
	 * The list returned by the DAO is handed back as is; only a negative commProfileSetId is
	 * rejected before the lookup.
	 */
	@Override
	public List<PushNotificationClientInstance> getAllPushNotification(long commProfileSetId) throws DMException {
		String fcn_name = "getAllPushNotification";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime=0, endTime=0;
		List<PushNotificationClientInstance> pushNotificationClientInstance = null;
		if (isFiner) {
			log.finer(fcn_name + ": enter with commProfileSetId=" + commProfileSetId);
		}
		PushNotificationDAO pushNotificationDAO = getPushNotificationDAO();
		if (isFinest){
			startTime=System.currentTimeMillis();
		}
		if (commProfileSetId < 0) {
			log.error(fcn_name + ": Illegal argument passed commProfileSetId="+ commProfileSetId);
			throw new IllegalArgumentException(fcn_name + ": commProfileSetId: "+ commProfileSetId);
		}
		pushNotificationClientInstance = pushNotificationDAO.getAllPushNotification(commProfileSetId);
		if (isFinest) {
			endTime=System.currentTimeMillis();
			log.finest(fcn_name+(endTime-startTime));
		}
		return pushNotificationClientInstance;
	}

	/**
	 * A null instance is rejected with IllegalArgumentException, but only after the DAO has been
	 * obtained. The same DAO call serves both inserts and updates, as the leave message states.
	 */
	@Override
	public void setPushNotification(PushNotificationClientInstance pushNotificationInstance) throws DMException {
		String fcn_name = "setPushNotification";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime=0, endTime=0;
		if (isFiner) {
			log.finer(fcn_name + ": enter with pushNotificationInstance=" + pushNotificationInstance);
		}
		PushNotificationDAO pushNotificationDAO= getPushNotificationDAO();
		if (isFinest){
			startTime=System.currentTimeMillis();
		}
		if(pushNotificationInstance==null) {
			log.error(fcn_name + ": Illegal argument passed pushNotificationInstance="+ pushNotificationInstance);
			throw new IllegalArgumentException(fcn_name + ": pushNotificationInstance:" + pushNotificationInstance);
		}
		pushNotificationDAO.setPushNotification(pushNotificationInstance);
		if (isFinest) {
			endTime=System.currentTimeMillis();
			log.finest(fcn_name+(endTime-startTime));
		}
		if (isFiner) {
			log.finer(fcn_name + ": Leave after inserting/updating pushNotificationInstance=" + pushNotificationInstance);
		}
	}

	/**
	 * Uses the same argument rule as getPushNotification: the id must not be negative and
	 * sipInstanceId must not be null, otherwise IllegalArgumentException is thrown before the DAO
	 * delete runs.
	 */
	@Override
	public void deletePushNotification(long commProfileSetId,
			String sipInstanceId) throws DMException {
		String fcn_name = "deletePushNotification";

		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime=0, endTime=0;
		if (isFiner) {
			log.finer(fcn_name + ": enter with commProfileSetId=" + commProfileSetId + ", sipInstanceId=" + sipInstanceId);
		}
		PushNotificationDAO pushNotificationDAO= getPushNotificationDAO();
		if (isFinest){
			startTime=System.currentTimeMillis();
		}
		if (commProfileSetId < 0 || sipInstanceId == null) {
			log.error(fcn_name + ": Illegal argument passed commProfileSetId="+ commProfileSetId +" and sipInstanceId="+ sipInstanceId);
			throw new IllegalArgumentException(fcn_name + ": commProfileSetId: "+ commProfileSetId + " and sipInstanceId: "
					+ sipInstanceId);
		}
		pushNotificationDAO.deletePushNotification(commProfileSetId,sipInstanceId);
		if (isFinest) {
			endTime=System.currentTimeMillis();
			log.finest(fcn_name+(endTime-startTime));
		}
		if (isFiner) {
			log.finer(fcn_name + ": leave after deleting pushnotification with commProfileSetId="+ commProfileSetId + ", sipInstanceId=" + sipInstanceId);
		}
	}

	/**
	 * Deletes every instance for one commProfileSetId in a single DAO call; a negative id is
	 * rejected before anything is deleted.
	 */
	@Override
	public void deleteAllPushNotification(long commProfileSetId) throws DMException {

		String fcn_name = "deleteAllPushNotification";

		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime=0, endTime=0;

		if (isFiner) {
			log.finer(fcn_name + ": enter with commProfileSetId=" + commProfileSetId);
		}
		PushNotificationDAO pushNotificationDAO = getPushNotificationDAO();
		if (isFinest){
			startTime=System.currentTimeMillis();
		}
		if (commProfileSetId < 0) {
			log.error(fcn_name + ": Illegal argument passed commProfileSetId="+ commProfileSetId);
			throw new IllegalArgumentException(fcn_name + ": commProfileSetId: "+ commProfileSetId);
		}
		pushNotificationDAO.deleteAllPushNotification(commProfileSetId);
		if (isFinest) {
			endTime=System.currentTimeMillis();
			log.finest(fcn_name+(endTime-startTime));
		}
		if (isFiner) {
			log.finer(fcn_name + ": Leave after deleting all push notification with commProfileSetId="+ commProfileSetId);
		}
	}

	/**
	 * The untyped id list is passed to the DAO unchanged. Only null is rejected, so an empty list
	 * still reaches the DAO.
	 */
	@Override
	public List<PushNotificationClientInstance> getAllLocalPushNotification(List localCommProfileSetIds)
			throws DMException {
		String fcn_name = "getAllLocalPushNotification";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime=0, endTime=0;
		List<PushNotificationClientInstance> pushNotificationClientInstanceList = null;
		if (isFiner) {
			log.finer(fcn_name + ": enter ");
		}
		PushNotificationDAO pushNotificationDAO = getPushNotificationDAO();
		if (isFinest){
			startTime=System.currentTimeMillis();
		}
		if (localCommProfileSetIds == null) {
			log.error(fcn_name + ": Illegal argument passed localCommProfileSetIds="+ localCommProfileSetIds);
			throw new IllegalArgumentException(fcn_name + ": localCommProfileSetIds: "+ localCommProfileSetIds);
		}
		pushNotificationClientInstanceList = pushNotificationDAO.getAllLocalPushNotification(localCommProfileSetIds);
		if (isFinest) {
			endTime=System.currentTimeMillis();
			log.finest(fcn_name+(endTime-startTime));
		}
		if (isFiner) {
			log.finer(fcn_name + " Leave with List pushNotificationClientInstance="+ pushNotificationClientInstanceList);
		}
		return pushNotificationClientInstanceList;
	}

	/**
	 * Unlike the other methods, null input returns null instead of throwing. An empty list makes
	 * no DAO calls and returns an empty list.
	 */
	@Override
	public List<PushNotificationClientInstance> getAllLocalPushNotificationByBucket(
			List<Long> localCommprofileSetIds) throws DMException {
		String fcn_name = "getAllLocalPushNotificationByBucket";
		Map<Integer, List<Long>> mapByBucketId = new HashMap<Integer, List<Long>>();
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime = 0, endTime = 0;
		List<Long> commProfileSetIdList = null;
		List<PushNotificationClientInstance> pushNotificationList = new ArrayList<PushNotificationClientInstance>();
		PushNotificationDAO pushNotificationDAO = getPushNotificationDAO();
		if (isFiner) {
			log.finer(fcn_name + ": enter with localCommprofileSetIds="+ localCommprofileSetIds);
		}
		if (isFinest) {
			startTime = System.currentTimeMillis();
		}
		if (localCommprofileSetIds == null) {
			return null;// no comm profile set to fetch push notification
		}
		// group commProfileSetIds by bucket id
		for (Long commProfileSetId : localCommprofileSetIds) {
			// Grouping example: if ids 5 and 12 map to bucket 3 and id 9 maps to bucket 7, the map
			// becomes {3:[5,12], 7:[9]}, which leads to two DAO calls.
			int bucketId = PushNotificationDAO.findBucketByCommProfileSetId(commProfileSetId);
			commProfileSetIdList = mapByBucketId.get(bucketId);
			if (commProfileSetIdList == null) {
				commProfileSetIdList = new ArrayList<Long>();
				commProfileSetIdList.add(commProfileSetId);
				mapByBucketId.put(bucketId, commProfileSetIdList);
			} else
				commProfileSetIdList.add(commProfileSetId);
			mapByBucketId.put(bucketId, commProfileSetIdList);
		}
		// Results come out in HashMap iteration order by bucket, so the returned list need not
		// follow the input order of the ids.
		for (Map.Entry<Integer, List<Long>> bucket : mapByBucketId.entrySet()) {
			List<PushNotificationClientInstance> pushnotifications = pushNotificationDAO
					.getAllPushNotificationByBucket(bucket.getKey(),
							bucket.getValue());
			pushNotificationList.addAll(pushnotifications);
		}
		if (isFinest) {
			endTime = System.currentTimeMillis();
			log.finest(fcn_name + ": getAllLocalPushNotification took "
					+ (endTime - startTime));
		}
		if (isFiner) {
			log.finer(fcn_name + ": Leave: with pushNotificationList of size="+ pushNotificationList.size());
		}
		return pushNotificationList;
	}

	/**
	 * Results are added to the collection the caller passes in, and nothing is returned. Unlike
	 * newBucketRangeIterator, DMException and UnknownHostException propagate to the caller here.
	 */
	@Override
	public void getCommProfileSetIdsByLocalBucket(List<InetAddress> downNodes,Collection<Long> commProfileSetIds) throws DMException, UnknownHostException {
		String fcn_name = "getCommProfileSetIdsByLocalBucket";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		long startTime = 0, endTime = 0;
		Integer next=null;
		if (isFiner) {
			log.finer(fcn_name + ": enter ");
		}
		PushNotificationDAO pushNotificationDAO = getPushNotificationDAO();
		if (isFinest) {
			startTime = System.currentTimeMillis();
		}
		// If the iterator is null, next stays null and the loop below never runs, so the
		// collection is left unchanged.
		BucketRangeIterator bucketRangeIterator=pushNotificationDAO.newBucketRangeIterator(downNodes);
		if(bucketRangeIterator!=null)
			next=bucketRangeIterator.getNext();
		// Each bucket number returned by getNext adds that bucket's ids to commProfileSetIds; the
		// loop stops at the first null.
		while(next!=null) {
			pushNotificationDAO.getCommProfileSetIdByLocalBucket(next,commProfileSetIds);
			if(bucketRangeIterator!=null)
				next=bucketRangeIterator.getNext();
		}
		if (isFinest) {
			endTime = System.currentTimeMillis();
			log.finest(fcn_name + (endTime - startTime));
		}
		if (isFiner) {
			// Logs the size of the whole collection, which includes any entries it held before
			// this call.
			log.finer(fcn_name + " Leave with List commProfileSetids="+ commProfileSetIds.size());
		}
	}

}
