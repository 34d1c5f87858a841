/*
 * Builds, for a branch, an in-memory index of application sets that lists only the applications
 * whose SIP entity is of CM type. init runs four queries outside the lock: application attributes,
 * applications, set assignments and CM entity ids. It attaches the attributes to their
 * applications, then, under the write lock, swaps in the new maps and rebuilds every set through
 * populateAppSet. Any table event triggers reinit. sipentity is added to the dependent tables
 * because CM membership comes from that table.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AppSetDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AppSetAssign;
import com.jaltatia.asm.datamgr.objectapi.AppSetMember;
import com.jaltatia.asm.datamgr.objectapi.AsmApplication;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BranchAppSetDAO extends AppSetDAO {

	private final Logger log = AsmLogger.getLogger(BranchAppSetDAO.class);

	@Override
	public synchronized void init() {
		
		if (log.isFineEnabled())
			log.fine("Initializing "+BranchAppSetDAO.class.getSimpleName());

		Map<Long, Attribute> attributeMapTMP = null;
		Object [] params = new Object[0];
		
		Map<Long, AsmApplication> applicationMapTMP;
		Map<Long, List<AppSetAssign>> assignSetMapTMP;
		Map<Long, Long> cmIds;

		try {
			attributeMapTMP = (Map<Long, Attribute>)
				dataSource.executeQuery("SELECT id, asmapplication_id, attributename, attributevalue FROM asmapplicationattribute",params,attributesMapper);

			applicationMapTMP = (Map<Long, AsmApplication>) 
				dataSource.executeQuery("SELECT id, sipentity_id, do_media_filtering, accepts_audio, accepts_video, accepts_text, match_type, if_no_sdp FROM asmapplication",params,applicationsMapper);
			assignSetMapTMP = (Map<Long, List<AppSetAssign>>)
				dataSource.executeQuery("SELECT id, application_id, appset_id, orderofexecution, ismandatory, isprimaryfs FROM asmappsetassign",params,assignmentsMapper);
			cmIds = (Map<Long, Long>)
				dataSource.executeQuery(getCMEntities,params,CMMapper);

			// add the attributes to the applications
			for (Attribute attribute : attributeMapTMP.values()) {
				// An attribute whose application id is not among the loaded applications is
				// dropped without a message.
				if (applicationMapTMP.containsKey(attribute.appId)) {
					applicationMapTMP.get(attribute.appId)
						.setAttribute(attribute.name, attribute.value);
				}
			}

			setStatus(DataMgr.Status.OKAY);
		} 
		
		catch (DMException e) {
			// On a query failure the status becomes FAIL and an alarm is raised. The early return
			// leaves the previously published maps in place.
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing "+this.getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}
		
		// Every query has finished before this point, so readers are blocked only while the new
		// maps are swapped in.
		lock.acquireWriteLock();
		try {
			if (okay()) {
				applicationMap = applicationMapTMP;
				attributeMap = attributeMapTMP;
				assignSetMap = assignSetMapTMP;
				// setMap and assignIdMap are rebuilt from scratch, never patched, so entries for
				// sets that no longer exist cannot survive.
				setMap = new HashMap<Long, List<AppSetMember>>();
				assignIdMap = new HashMap<Long, Long>();

				// create the application sets
				for (Map.Entry<Long, List<AppSetAssign>> entry : assignSetMap.entrySet()) {
					Long appSetId = entry.getKey();
					// Maps each assignment id back to its set. For example, set 7 with assignments
					// 11 and 12 yields 11→7 and 12→7.
					for (AppSetAssign assign : entry.getValue())
						assignIdMap.put(assign.getId(), appSetId);
					populateAppSet(appSetId, cmIds);
				}
			}
		} finally {
			lock.releaseWriteLock();
		}
	}

	/**
	 * Rebuilds one set's member list from assignSetMap and applicationMap, keeping only
	 * applications whose SIP entity id is a key of cmIds.
	 */
	protected void populateAppSet(Long setId, Map<Long, Long> cmIds) {

		lock.acquireWriteLock();
		try {
			// Removing the entry first means a null or unknown set id leaves no stale list behind.
			setMap.remove(setId);
			if (setId == null || !assignSetMap.containsKey(setId))
				return;
			setMap.put(setId, new ArrayList<AppSetMember>());
			// Sorts the stored assignment list in place, so the members are appended in the order
			// that sorter defines.
			Collections.sort(assignSetMap.get(setId), sorter);
			for (AppSetAssign assign : assignSetMap.get(setId)) {
				AsmApplication app = applicationMap.get(assign.getApplicationId());
				
				// for branch, it is an enterprise member only
				// when the id of the sip entity is a CM
				// otherwise, ignore it
				if(app != null && cmIds.containsKey(app.getSipEntityId())){
					AppSetMember member = new AppSetMember(
							app.getMediaAttributes(), assign.getMandatory(), assign.getPrimaryFS(),
							app.getSipEntityId(), app.getHandle(), app.getURIParams());
					setMap.get(setId).add(member);
				}
			}
		} finally {
			lock.releaseWriteLock();
		}
	}

	@Override
	public void updateDAO(DAOTableEvent event) {
		log.fine("updateDAO: reinitialize");
		reinit();
    }

	@Override
	public List<String> getDependentTables() {
		List<String> list;
		list = super.getDependentTables();
		// Appended so that SIP entity changes, which can alter which applications count as CM
		// members, also trigger reinit.
		list.add("sipentity");
		return list;
	}

	protected static final String getCMEntities =
		"SELECT id "+
		"FROM sipentity "+
		"WHERE entitytype = 'CM'";

	protected static final ResultSetMapper CMMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet resultSet) throws SQLException {
			Map<Long, Long> CMs = new HashMap<Long, Long>();

			while (resultSet.next()) {
				// Only the keys are used, through containsKey, so every value is null. An empty
				// result excludes every application from every set.
				CMs.put(resultSet.getLong("id"), null);
			}

			return CMs;
		}
	};

}
