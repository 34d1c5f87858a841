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

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link RoutePolicyDAO} that implements only the part relevant to Branch
 * SM/BSM, by loading only route policies referring to the known SIP entities.
 *
 */
public class BranchRoutePolicyDAO
	extends RoutePolicyDAO
{
	private final Logger log = AsmLogger.getLogger(BranchRoutePolicyDAO.class);

	/**
	 * SQL query for retrieving digit policies by route policy ID.
	 */
	protected static final String queryDigitPoliciesByRPId =
		"SELECT id, digitmap_id, routingpolicy_id FROM digitmaptopolicy WHERE routingpolicy_id = ?";

	public BranchRoutePolicyDAO()
	{
		super(true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void init()
	{
		if (log.isFineEnabled())
		{
			log.fine("Initializing " + BranchRoutePolicyDAO.class.getSimpleName());
		}

		/*
		 * Local variables to capture the processed data.  These will be put
		 * into the corresponding member variables after all the data are fully processed.
		 */
		Map<Long, RoutePolicy> routePolicyMapTMP = new ConcurrentHashMap<Long, RoutePolicy>();
		Map<Long, RouteDigitPair> digitPolicyMapTMP = new ConcurrentHashMap<Long, RouteDigitPair>();
		Map<Long, List<RoutePolicy>> routePolicyListMapTMP;

		try
		{
			Map<Long, SIPEntity> entityMap = ((SIPEntityDAO) getDataMgr(SIPEntityDAO.class)).getAllSIPEntities();
			// One query per entity, then one per policy below, so load cost grows with both
			// counts.
			for (Long id : entityMap.keySet()) {
				Object[] params = {id};
	
				Map<Long, RoutePolicy> map = (Map<Long, RoutePolicy>) dataSource.executeQuery("SELECT routingpolicy.id, sipentity_id, timezone_id, disabled, retries FROM routingpolicy LEFT OUTER JOIN sipentity  ON sipentity.id = routingpolicy.sipentity_id WHERE sipentity.id = ?", params,
							routePolicyMapper);
	
				// Maps are keyed by policy id, so a repeated id keeps the last row.
				routePolicyMapTMP.putAll(map);
			}

			// Runs after all entities are read so that every policy id is known.
			for (Long id : routePolicyMapTMP.keySet()) {
				/*
				 * Given the routing policy IDs, get all digit policies associated with such IDs.
				 */
				Object[] params = {id};
	
				Map<Long, RouteDigitPair> map = (Map<Long, RouteDigitPair>) dataSource.executeQuery(queryDigitPoliciesByRPId, params,
						digitPolicyMapper);
	
				digitPolicyMapTMP.putAll(map);
			}

			routePolicyListMapTMP = buildRoutePolicyListMap(routePolicyMapTMP, digitPolicyMapTMP);

			setStatus(DataMgr.Status.OKAY);
		}
		catch (DMException e)
		{
			// On failure the method returns before the swap, so the previously loaded maps stay in
			// use.
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}

		if (okay())
		{
			routePolicyMap = routePolicyMapTMP;
			routePolicyListMap = routePolicyListMapTMP;
			digitPolicyMap = digitPolicyMapTMP;
		}
	}

	/**
	 * Get my active digit maps IDs according to my active digit policies.
	 */
	public Set<Long> getDigitMapIds() {
		// A new set per call; a digit map shared by several policies appears once, and no digit
		// policies gives an empty set. BranchDigitMapRouterDAO reads this during its own init.
		Set<Long> digitMapIds = new HashSet<Long>();
		
		for (RouteDigitPair pair: digitPolicyMap.values()) {
			digitMapIds.add(pair.getDigitMapId());
		}

		return digitMapIds;
	}

	@Override
	public synchronized void updateDAO(DAOTableEvent event)
	{
		log.fine("updateDAO: reinitialize");
		reinit();
	}

	@Override
	public void objectChanged(Object oldObject, Object newObject)
	{
		log.fine("objectChanged(" + oldObject + ", " + newObject + ")");
		reinit();
	}

	@Override
	public Object getMainCollection() {
		return digitPolicyMap;
	}
}
