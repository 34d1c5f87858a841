/*
 * Builds the route policy tables for this branch feature server. They hold the routing policies of
 * every known SIP entity, plus those of other feature servers assigned to this one, rewritten to
 * carry this server's id, and the digit map links of all of them. init fills temporary maps and
 * installs them only after every query succeeds, so a failure leaves the previously loaded maps in
 * place. Table events and object changes both trigger reinit, and getDigitMapIds reads whichever
 * digit policy map is installed.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.RoutePolicyDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.RoutePolicy;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BranchRoutePolicyDAO extends RoutePolicyDAO{

	private final Logger  log = AsmLogger.getLogger(BranchRoutePolicyDAO.class);

	protected final static String queryDigitPoliciesByRPId =
			"SELECT id, digitmap_id, routingpolicy_id FROM digitmaptopolicy WHERE routingpolicy_id = ?";

	public BranchRoutePolicyDAO(){
		super(true);
	}

	@Override
	public synchronized void init(){
		if(log.isFineEnabled()) log.fine("Initializing " + BranchRoutePolicyDAO.class.getSimpleName());
		Map<Long,RoutePolicy> routePolicyMapTMP = new ConcurrentHashMap<Long,RoutePolicy>();
		Map<Long,RouteDigitPair> digitPolicyMapTMP = new ConcurrentHashMap<Long, RouteDigitPair>();
		Map<Long,List<RoutePolicy>> routePolicyListMapTMP;

		try {
			@SuppressWarnings("unchecked")
			Map<Long,SIPEntity> entityMap = getDataMgr(SIPEntityDAO.class).getAllSIPEntities();
			// route policies of every SIP entity
			String query = "SELECT routingpolicy.id, sipentity_id, timezone_id, disabled, retries FROM routingpolicy " + 
							"LEFT OUTER JOIN " +
							"sipentity " + 
							" ON sipentity.id = routingpolicy.sipentity_id " + 
							"WHERE sipentity.id = ?";
			
			// One query per SIP entity id; results are merged by policy id, so a later row with
			// the same id replaces an earlier one.
			for(Long id : entityMap.keySet())
			{
				Object[] params = {id};
				@SuppressWarnings("unchecked")
				Map<Long,RoutePolicy> map = (Map<Long, RoutePolicy>) dataSource.executeQuery(query, params, routePolicyMapper);
				routePolicyMapTMP.putAll(map);
			}
			
			/* 
			 * Also add the route policies of the other feature servers,
			 * assigned to this feature server.
			 */ 
			
			Long myFeatureServerId = getDataMgr(BranchFeatureServerDAO.class).getFeatureServerId();
			List<Long> myOtherFeatureServerIds = getDataMgr(BranchFeatureServerDAO.class).getOtherFeatureServerIds();
			
			for(Long id : myOtherFeatureServerIds)
			{
				Object[] params = {id};
				@SuppressWarnings("unchecked")
				Map<Long,RoutePolicy> map = (Map<Long, RoutePolicy>) dataSource.executeQuery(query, params, routePolicyMapper);
				// Each policy is copied into a new RoutePolicy that carries myFeatureServerId and
				// keeps the id, time zone, disabled flag and retries; the key is unchanged, so it
				// overwrites any entry already loaded under that policy id.
				Map<Long,RoutePolicy> reassignedPolicies = new HashMap<Long, RoutePolicy>();
				for(Map.Entry<Long, RoutePolicy> e : map.entrySet())
				{
					RoutePolicy policy = e.getValue();
					reassignedPolicies.put(e.getKey(),new RoutePolicy(policy.getId(), myFeatureServerId,
							policy.getTimeZoneId(), policy.getIsDisabled(), policy.getRetries()));
				}
				routePolicyMapTMP.putAll(reassignedPolicies);
			}

			// Runs after both merges so that digit map links are loaded for the reassigned
			// policies too.
			for(Long id : routePolicyMapTMP.keySet())
			{
				Object[] params = {id};

				@SuppressWarnings("unchecked")
				Map<Long,RouteDigitPair> map = (Map<Long, RouteDigitPair>) dataSource.executeQuery(queryDigitPoliciesByRPId, params, digitPolicyMapper);
				digitPolicyMapTMP.putAll(map);
			}
			routePolicyListMapTMP = buildRoutePolicyListMap(routePolicyMapTMP, digitPolicyMapTMP);
			setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}

		if (okay()) {
			routePolicyMap = routePolicyMapTMP;
			routePolicyListMap = routePolicyListMapTMP;
			digitPolicyMap = digitPolicyMapTMP;
		}

	}

	public Set<Long> getDigitMapIds() {
		// A set, so a digit map linked to several route policies appears once; an empty
		// digitPolicyMap gives an empty set.
		Set<Long> digitMapIds = new HashSet<Long>();

		for(RouteDigitPair pair : digitPolicyMap.values())
			digitMapIds.add(pair.getDigitMapId());

		return digitMapIds;
	}

	@Override
	public synchronized void updateDAO(DAOTableEvent event) {
		log.fine("updateDAO: reinitialize");
		reinit();
	}

	@Override
	public void objectChanged(Object oldObject, Object newObject) {
		if(log.isFineEnabled()) log.fine("objectChanged(" + oldObject + ", " + newObject + ")");
		reinit();
	}

	@Override
	public Object getMainCollection() {
		// Exposes the digit policy map, not routePolicyMap, as this DAO's main collection.
		return digitPolicyMap;
	}
}
