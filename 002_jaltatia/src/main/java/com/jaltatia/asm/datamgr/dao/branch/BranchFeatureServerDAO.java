package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.BSMNoEntityLinksAlarmException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.FeatureServerDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles looking up the feature server IDs for this instance of Branch.
 * 
 * A feature server is typically a CM entity.
 */
public class BranchFeatureServerDAO extends FeatureServerDAO {
    private final Logger log = AsmLogger.getLogger(BranchFeatureServerDAO.class);

    /** The feature server ID that we use. */
    protected Long featureServerId = null;
    /** A list of other feature server IDs that we should watch for repl events */
    protected List<Long> otherFeatureServerIds = null;

    public BranchFeatureServerDAO() {
        super(true);
    }
    
    @Override
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + BranchFeatureServerDAO.class.getSimpleName());
        }
        // Get feature server entity ID. If no AsmInstance, give up for now.
        AsmInstance myInstance = getDataMgr(AsmInstanceDAO.class).getMyAsmInstance();
        // With no instance, both fields are cleared and the status stays OKAY. Callers then get a
        // null feature server and an empty list of others.
        if (myInstance == null) {
            if (log.isFineEnabled()) {
                log.fine("Don't know instance - giving up");
            }
            featureServerId = null;
            otherFeatureServerIds = null;
            setStatus(DataMgr.Status.OKAY);
            return;
        }
        Long featureServerIdTMP = null;
        List<Long> otherFeatureServerIdsTMP = null;
        try {
            // Get the CM app ID that we know about.
            Long cmAppId = myInstance.getCmAppId();
            // Throwing here takes the catch below, which keeps the previous field values.
            if (cmAppId == null) {
                log.error("Don't know my CM app ID - failed to initialize!");
                throw new DMException("Failed to read CM app ID for branch");
            }
            // Get the own SIP entity ID.
            Long myEntityId = myInstance.getSipEntityId();
            if (myEntityId == null) {
                log.error("Don't know my entity ID - failed to initialize!");
                throw new DMException("Failed to read instance entity for branch");
            }
            // Both queries take the same parameters: the CM app ID, then this instance's own
            // entity ID.
            Object[] params = { cmAppId, myEntityId };
            @SuppressWarnings("unchecked")
            List<Long> fsList1 = (List<Long>) dataSource.executeQuery(getFeatureServers, params, featureServerMapper);
            // Query all possible SIP entities for routing policy
            @SuppressWarnings("unchecked")
            List<Long> fsList2 = (List<Long>) dataSource.executeQuery(getFeatureServersByRoutePolicyApp, params, featureServerMapper);
            // Merge both results; the first entry becomes the feature server,
            // the rest are the other feature servers.
            Set<Long> fsSet = new LinkedHashSet<Long>();
            // Duplicates across the two queries collapse into one. A LinkedHashSet keeps insertion
            // order, so the feature server follows the query order. Example: [7] and [7, 9] give
            // {7, 9}; 7 becomes the feature server and 9 stays in the list.
            fsSet.addAll(fsList1);
            fsSet.addAll(fsList2);
            otherFeatureServerIdsTMP = new ArrayList<Long>(fsSet);
            if (!otherFeatureServerIdsTMP.isEmpty()) {
                featureServerIdTMP = otherFeatureServerIdsTMP.remove(0);
            }
            if (log.isFineEnabled()) {
                log.fine("Feature server is " + featureServerIdTMP + ", " +
                         "otherFeatureServerIds are " +
                         otherFeatureServerIdsTMP);
            }
            // If no feature server is found, we will need to raise the BSM no
            // entity links alarm
            if (featureServerIdTMP == null) {
                // A missing feature server raises the alarm but is not an error. The status stays
                // OKAY, and the null ID and empty list are still assigned.
                Exception e = new BSMNoEntityLinksAlarmException("No feature " +
                              "server entity assigned to branch users");
                this.handleFailureEvent(e);
            }
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            handleFailureEvent(e);
            // Return now so we don't destroy the original fields!
            return;
        }
        // After we have calculated values, switch by assigning them in a
        // synchronized way.
        this.featureServerId = featureServerIdTMP;
        // Fields are replaced with new objects, never mutated. A view handed out earlier keeps
        // showing the old list.
        this.otherFeatureServerIds = otherFeatureServerIdsTMP;
    }

    /**
     * Branch specific DAO update -- calls reinit to redo the feature server lookup.
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        if (log.isFineEnabled()) {
            log.fine("updateDAO: reinitialize");
        }
        reinit();
    }

    /**
     * Callback for handling change notifications; reinitializes.
     * @param oldObject Changed object.
     * @param newObject New object.
     */
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        if (log.isFineEnabled()) {
            log.fine("objectChanged(" + oldObject + ", " + newObject + ")");
        }
        reinit();
    }

    @Override
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        // These are exactly the tables read by the two feature-server queries.
        list.add("asmapplication");
        list.add("entitylink");
        list.add("routingpolicy");
        list.add("asmapplication_to_routingpolicy");
        list.add("sipentity");
        return list;
    }
    
    /**
     * Provide an aggregate collection for equality checks: namely a list
     * containing the featureServerId, and the otherFeatureServerIds.
     */
    @Override
    protected Object getMainCollection() {
        // The feature server comes first, then the others. Null fields are skipped, so "no
        // instance" and "no feature server" both give an empty list.
        List<Long> list = new ArrayList<Long>();
        if (featureServerId != null) {
            list.add(featureServerId);
        }
        if (otherFeatureServerIds != null) {
            list.addAll(otherFeatureServerIds);
        }
        return list;
    }
    
    @SMConsole(description = "Get entity ID of the feature server.")
    /**
     * @return The feature server ID.
     */
    public Long getFeatureServerId() {
        return featureServerId;
    }
    
    @SMConsole(description = "Get entity IDs of other feature servers.")
    /**
     * @return Other potential feature servers, which we may wish to pull some
     * configuration from (e.g. conference factories).
     */
    public List<Long> getOtherFeatureServerIds() {
        // Null gives a fresh mutable empty list. Otherwise callers get a read-only view and must
        // not modify it.
        List<Long> ids = otherFeatureServerIds;
        if (ids == null) {
            return new ArrayList<Long>();
        }
        return Collections.unmodifiableList(ids);
    }
    
    /**
     * Calls alarm handler failure event.
     * @param e The exception that we hope to display in the alarm.
     */
    protected void handleFailureEvent(Exception e) {
        GenericAlarmHandler.handleFailureEvent(this, e);
    }
    
    // We query with two statements:
    //   1. other side = asm.ipt_cm
    //   2. routing policy using ASM-BR app
    
    protected static final String getFeatureServers =
        "SELECT DISTINCT app.sipentity_id FROM asmapplication app " +
        "JOIN entitylink link ON link.entity2_id = app.sipentity_id " +
        "WHERE app.ipt_cm_id = ? AND link.entity1_id = ?";
    
    protected static final String getFeatureServersByRoutePolicyApp =
        "SELECT DISTINCT rp.sipentity_id FROM routingpolicy rp " +
        "JOIN asmapplication_to_routingpolicy apprp ON apprp.routingpolicy_id = rp.id " +
        "JOIN asmapplication app ON app.id = apprp.asmapplication_id " +
        "JOIN entitylink link ON link.entity2_id = rp.sipentity_id " +
        "JOIN sipentity se ON se.id = rp.sipentity_id " +
        "WHERE se.entitytype = 'CM' AND app.ipt_cm_id = ? AND link.entity1_id = ?;";
    
    protected static final ResultSetMapper featureServerMapper = new ResultSetMapper() {

        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            List<Long> entities = new ArrayList<Long>();
            while (rs.next()) {
                // getLong yields 0 for a SQL NULL, so a null entity column shows up as ID 0.
                entities.add(rs.getLong("sipentity_id"));
            }
            return entities;
        }};
}
