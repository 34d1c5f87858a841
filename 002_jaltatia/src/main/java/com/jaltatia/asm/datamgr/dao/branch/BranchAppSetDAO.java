/*
 * Loads the application sets for a branch from the database and builds, for each set, an ordered
 * list of members. init runs five queries into temporary maps, points applications on other
 * feature servers at this branch's feature server, drops routing-policy links whose policy
 * RoutePolicyDAO cannot return, and copies attributes onto the applications. Only when all of that
 * succeeds are the maps swapped in under the write lock, after which setMap and assignIdMap are
 * rebuilt through populateAppSet. Any table event, including one on sipentity, leads to a full
 * reinit.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AppSetDAO;
import com.jaltatia.asm.datamgr.dao.RoutePolicyDAO;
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
    /**
     * Selects SIP entities of type CM; populateAppSet keeps an application with no route policy
     * IDs only when its SIP entity is in this result.
     */
    protected static final String getCMEntities = "SELECT id FROM sipentity WHERE entitytype = 'CM'";
    
    /**
     * Every value in the returned map is null, so callers use it only as a set of ids through
     * containsKey.
     */
    protected static final ResultSetMapper IDMapper = new ResultSetMapper() {

        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, Long> IDs = new HashMap<>();
            while (rs.next())
                IDs.put(rs.getLong("id"), null);
            return IDs;
        }
    };
    
    @Override
    public synchronized void init() {
        if (log.isFineEnabled())
            log.fine("Initializing " + BranchAppSetDAO.class.getSimpleName());
        Map<Long, Attribute> attributeMapTMP = null;
        Map<Long, AsmApplication> applicationMapTMP;
        Map<Long, AppSetDAO.ApplicationRoutingPolicyPair> applicationRoutingPolicyMapTMP;
        Map<Long, List<Long>> routePolicyIDListMapTMP;
        Object[] params = new Object[0];
        Map<Long, List<AppSetAssign>> assignSetMapTMP;
        Map<Long, Long> cmIds;
        
        //Query the results
        try {
            attributeMapTMP = (Map<Long, Attribute>) dataSource.executeQuery(
                    "SELECT id, asmapplication_id, attributename, attributevalue FROM asmapplicationattribute",
                    params, attributesMapper);
            applicationMapTMP = (Map<Long, AsmApplication>) dataSource
                    .executeQuery("SELECT id, sipentity_id, do_media_filtering, accepts_audio, accepts_video, accepts_text, match_type, if_no_sdp FROM asmapplication",
                            params, applicationsMapper);
            assignSetMapTMP = (Map<Long, List<AppSetAssign>>) dataSource
                    .executeQuery("SELECT id, application_id, appset_id, orderofexecution, ismandatory, isprimaryfs FROM asmappsetassign",
                            params, assignmentsMapper);
            cmIds = (Map<Long, Long>)dataSource.executeQuery(getCMEntities, params, IDMapper);
            applicationRoutingPolicyMapTMP = (Map<Long, AppSetDAO.ApplicationRoutingPolicyPair>) dataSource
                    .executeQuery("SELECT id, asmapplication_id, routingpolicy_id FROM asmapplication_to_routingpolicy",
                            params,applicationsRoutePolicyMapper);
            // The replacement applications carry only id, SIP entity and media attributes, so this
            // must run before the attribute loop below; in the other order the attributes of
            // rewritten applications would be lost.
            updateFeatureServerApplications(applicationMapTMP);
            // Filtering comes before buildRoutePolicyIDListMap, so the ID lists it builds hold
            // only pairs whose policy RoutePolicyDAO can return.
            filterApplicationRoutingPolicyMap(applicationRoutingPolicyMapTMP);
            routePolicyIDListMapTMP = buildRoutePolicyIDListMap(applicationRoutingPolicyMapTMP);
            
            for (Attribute attribute : attributeMapTMP.values()) {
                if (applicationMapTMP.containsKey(attribute.appId))
                    applicationMapTMP.get(attribute.appId).setAttribute(attribute.name, attribute.value);
            }
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        
        lock.acquireWriteLock();
        try {

            if (okay()) {
                // Everything succeeded so set the relevant fields to the given
                // TMP values
                applicationMap = applicationMapTMP;
                attributeMap = attributeMapTMP;
                assignSetMap = assignSetMapTMP;
                routePolicyIDListMap = routePolicyIDListMapTMP;
                asmApplicationToRoutePolicyPairMap = applicationRoutingPolicyMapTMP;
                populateAllApplicationWithRoutePolicyList();
                // Both maps are rebuilt from scratch, so sets removed from the database disappear;
                // assignIdMap maps each assignment id to its set id, e.g. assignments 10 and 11 in
                // set 3 give {10→3, 11→3}.
                setMap = new HashMap<Long, List<AppSetMember>>();
                assignIdMap = new HashMap<Long, Long>();  // Reinitialize the map
                for (Map.Entry<Long, List<AppSetAssign>> entry : assignSetMap.entrySet()) {
                    Long appSetId = entry.getKey();
                    for (AppSetAssign assign : entry.getValue()) {
                        assignIdMap.put(assign.getId(), appSetId);
                    }
                    populateAppSet(appSetId, cmIds);
                }
            }

        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Removes each application-to-policy pair for which RoutePolicyDAO returns null. Keys are
     * gathered first and removed afterwards, so the map is not changed while its entry set is
     * being iterated.
     */
    protected void filterApplicationRoutingPolicyMap(
            Map<Long, AppSetDAO.ApplicationRoutingPolicyPair> applicationRoutingPolicyMap) {
        List<Long> removeList = new ArrayList<Long>();
        RoutePolicyDAO rpDAO = getDataMgr(RoutePolicyDAO.class);
        for (Map.Entry<Long, AppSetDAO.ApplicationRoutingPolicyPair> entry : 
            applicationRoutingPolicyMap.entrySet()) {
            AppSetDAO.ApplicationRoutingPolicyPair pair = entry.getValue();
            if (rpDAO.getRoutePolicy(pair.getRoutePolicyId()) == null)
                removeList.add(entry.getKey());
        }

        for (Long id : removeList)
            applicationRoutingPolicyMap.remove(id);
    }

    /**
     * Points applications whose SIP entity is one of the other feature servers at this branch's
     * feature server. Example: with feature server id 7 and other ids [3, 4], an application on
     * entity 3 is replaced by a new AsmApplication with the same id, entity 7 and the same media
     * attributes; applications on other entities are untouched. Nothing changes when there is no
     * feature server or no other one.
     */
    protected void updateFeatureServerApplications(Map<Long, AsmApplication> applicationMap) {
        final Long featureServerId = getDataMgr(
                BranchFeatureServerDAO.class).getFeatureServerId();
        if (featureServerId == null)
            return; // No feature server exists; abort
        List<Long> otherFeatureServerIds = getDataMgr(
                BranchFeatureServerDAO.class).getOtherFeatureServerIds();
        if (otherFeatureServerIds.isEmpty())
            return; // No other feature servers; abort
        List<Long> appIds = new ArrayList<Long>();
        for (Map.Entry<Long, AsmApplication> entry : applicationMap.entrySet()) {
            AsmApplication app = entry.getValue();
            if (otherFeatureServerIds.contains(app.getSipEntityId()))
                appIds.add(entry.getKey());
        }
        for (Long appId : appIds) {
            AsmApplication app = applicationMap.get(appId);
            applicationMap.put(appId,
                    new AsmApplication(app.getId(), featureServerId.longValue(), app.getMediaAttributes()));
        }
    }
    
    /**
     * Rebuilds one set's member list from assignSetMap, applicationMap and the CM ids. The old
     * entry is removed first, so a null id or a set no longer in assignSetMap leaves no entry at
     * all. Assignments are sorted in place with sorter, and members are appended in that order.
     */
    protected void populateAppSet(Long setId, Map<Long, Long> cmIds) {
        lock.acquireWriteLock();
        try {
            setMap.remove(setId); // Remove it if there is one

            if (setId == null || !assignSetMap.containsKey(setId))
                return;

            setMap.put(setId, new ArrayList<AppSetMember>());
            Collections.sort(assignSetMap.get(setId), sorter);
            for (AppSetAssign assign : assignSetMap.get(setId)) {
                AsmApplication app = applicationMap.get(assign.getApplicationId());
                // An assignment whose application is not loaded is skipped. An application with
                // no route policy IDs is kept only when its SIP entity is a CM entity; any other
                // such application is left out of the set.
                if(app == null || app.getRoutePolicyIDs() == null 
                		&& !cmIds.containsKey(app.getSipEntityId()))
                	continue;
                // The mandatory and primary-FS flags come from the assignment; everything else
                // comes from the application.
                AppSetMember member = new AppSetMember(app.getMediaAttributes(),
                        assign.getMandatory(), assign.getPrimaryFS(), app.getSipEntityId(),
                        app.getRoutePolicyIDs(), app.getHandle(), app.getURIParams());
                setMap.get(setId).add(member);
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
        List<String> list = super.getDependentTables();
        list.add("sipentity");
        return list;
    }
}
