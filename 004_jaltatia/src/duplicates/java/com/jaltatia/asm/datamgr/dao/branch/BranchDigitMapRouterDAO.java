package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DigitMapRouterDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.DigitMapRouter;
import com.jaltatia.asm.datamgr.objectapi.DigitMapRow;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Implementation of {@link DigitMapRouterDAO} that implements only the part 
 * relevant to branch SM/BSM, by initializing only claimed and emergency digit maps.
 * 
 */
public class BranchDigitMapRouterDAO extends DigitMapRouterDAO {

    private final Logger log = AsmLogger.getLogger(BranchDigitMapRouterDAO.class);

    @Override
    public synchronized void init() {

        if (log.isFineEnabled()) {
            log.info("Initializing " + BranchDigitMapRouterDAO.class.getSimpleName());
        }

        Map<Long, Map<Long, Map<Long, DigitMapRouter>>> dmrMapTMP = new HashMap<Long, Map<Long, Map<Long, DigitMapRouter>>>();
        Map<Long, DigitMapRow> digitMapTableTMP = new HashMap<Long, DigitMapRow>();
        try {
            
            // get the digit maps claimed by the BranchRoutePolicyDAO
            
            DMException innerException = null;
            // Reads whatever digit policies BranchRoutePolicyDAO last loaded; an empty set leaves
            // only the emergency maps.
            Set<Long> digitMapIds = ((BranchRoutePolicyDAO) getDataMgr(BranchRoutePolicyDAO.class)).getDigitMapIds();
            
            // for each digit map we claim, query the DB and add a record for the digit map.
            for (Long id : digitMapIds) {
                // A failure here marks the DAO failed but lets the remaining ids load; only the
                // last exception is kept.
                try {
                    // if one of the steps fails - save the exception and continue to the next digit map from claimed list
                    Object[] params = new Object[] {id};

                    Map<Long, DigitMapRow> rows = (Map<Long, DigitMapRow>) dataSource.executeQuery("SELECT id, mindigits, maxdigits, digitpattern, deny, routingorigination_id, sipdomain_id, digitmap_origination_pattern_set_id, treatasemergency FROM digitmap WHERE id = ?", params, digitMapRowsMapper);

                    DigitMapRow row = rows.get(id);

                    // An id with no digitmap row counts as a failure for that id.
                    if (row == null) {
                        throw new DMException("Digit map row query returned null");
                    }
                    if (log.isFinerEnabled()) {
                        log.finer("Retrieved new DigitMapRow " + row);
                    }

                    digitMapTableTMP.put(id, row);

                    insertRowIntoDmrMap(dmrMapTMP, id, row);

                } catch (DMException e) {                    
                    setStatus(DataMgr.Status.FAIL);
                    log.error("Error on initializing for digitMapId=" + id, e);
                    innerException = e;                     
                }
            }
            
            // add all marked 'TreatAsEmergency' digitmaps
            Object[] params = new Object[] {};
            // A failure of this query is not caught per entry, so it goes to the outer handler and
            // no emergency map is added.
            Map<Long, DigitMapRow> rows = (Map<Long, DigitMapRow>) dataSource.executeQuery(queryEmergencyDMR, params, digitMapRowsMapper);

            for (Map.Entry<Long, DigitMapRow> entry: rows.entrySet()) {
                try {
                    // if one of the steps fails - save the exception and continue to the next digit map if not already covered
                    Long id = entry.getKey();
                    // Claimed ids are skipped so no map is inserted twice, including a claimed id
                    // that failed to load above.
                    if (!digitMapIds.contains(id)) {
                        DigitMapRow row = entry.getValue();

                        digitMapTableTMP.put(id, row);
                        insertRowIntoDmrMap(dmrMapTMP, id, row);
                    }
                } catch (DMException e) {                    
                    setStatus(DataMgr.Status.FAIL);
                    log.error("Error on initializing for key=" + entry.getKey() + ", and value=" + entry.getValue(), e);
                    innerException = e;                    
                }
            }

            // Rethrows the saved exception so the outer handler raises the alarm once for all
            // per-map failures.
            if (failed() && innerException != null) {
                throw innerException;
            }

            setStatus(DataMgr.Status.OKAY);
            
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            handleFailureEvent(e);
        }

        /*
         * Perform the update within a write lock to ensure all-or-nothing behavior.
         */
        try {
            // Reached even after a failure, so the maps loaded so far replace the previous ones;
            // the write lock keeps readers from seeing one map new and the other old.
            lock.acquireWriteLock();

            dmrMap = dmrMapTMP;
            digitMapTable = digitMapTableTMP;

        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * "treatasemergency" digitmap query.
     */
    protected static final String queryEmergencyDMR = "SELECT id, mindigits, maxdigits, digitpattern, deny, routingorigination_id, sipdomain_id, digitmap_origination_pattern_set_id, treatasemergency FROM digitmap WHERE treatasemergency = true";

    @Override
    public synchronized void updateDAO(DAOTableEvent event) {
        log.fine("updateDAO: reinitialize");
        reinit();
    }
    
    @Override
    protected void handleFailureEvent(Exception e) {
        GenericAlarmHandler.handleFailureEvent(this, e);
    }
}
