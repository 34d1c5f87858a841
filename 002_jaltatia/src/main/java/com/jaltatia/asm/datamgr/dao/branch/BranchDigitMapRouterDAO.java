/*
 * Builds the branch's digit map tables: first the rows for each digit map ID the branch route
 * policies reference, then every emergency row not already loaded. Rows go into temporary maps,
 * which are swapped into dmrMap and digitMapTable under the write lock at the end. A per-row
 * DMException marks the DAO failed, is logged and kept, so the remaining rows still load. Any
 * table event rebuilds everything through reinit instead of applying the change itself.
 */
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
 * Branch DigitMapRouterDAO that loads the digit maps used by the branch
 * route policies together with all emergency digit maps.
 * Updates just the relevant dmRouter map and digitMapRow map.
 */
public class BranchDigitMapRouterDAO extends DigitMapRouterDAO {
    private final Logger log = AsmLogger.getLogger(BranchDigitMapRouterDAO.class);

    @Override
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.info("Initializing " + BranchDigitMapRouterDAO.class.getSimpleName());
        }
        
        // The nested router map is filled only through insertRowIntoDmrMap, so its key layout is
        // whatever that method defines.
        Map<Long, Map<Long, Map<Long, DigitMapRouter>>> dmrMapTMP = new HashMap<Long, Map<Long, Map<Long, DigitMapRouter>>>();
        Map<Long, DigitMapRow> digitMapTableTMP = new HashMap<Long, DigitMapRow>();

        try {
            // Holds the last per-row error; earlier ones are only logged.
            DMException innerException = null;
            Set<Long> digitMapIds = getDataMgr(BranchRoutePolicyDAO.class).getDigitMapIds();
            // Handle non-null digit map records.
            for (Long id : digitMapIds) {
                try {
                    Object[] params = {id};
                    Map<Long, DigitMapRow> rows = (Map<Long, DigitMapRow>) dataSource.executeQuery("SELECT id, mindigits, maxdigits, digitpattern, deny, routingorigination_id, sipdomain_id, digitmap_origination_pattern_set_id, treatasemergency FROM digitmap WHERE id = ?", params, digitMapRowsMapper);
                    DigitMapRow row = rows.get(id);
                    // An ID with no matching row is skipped with a warning and does not mark the
                    // DAO failed.
                    if (row == null) {
                        log.warn("Digit map row query returned null for id=" + id);
                        continue;
                    }
                    if (log.isFinerEnabled()) {
                        log.finer("Retrieved new DigitMapRow " + row);
                    }
                    digitMapTableTMP.put(id, row);
                    insertRowIntoDmrMap(dmrMapTMP, id, row);
                } catch (DMException e) {
                    this.setStatus(DataMgr.Status.FAIL);
                    log.error("Error on initializing for digitMapId=" + id, e);
                    innerException = e;
                }
            }
            // Query all the emergency rows.
            Object[] params = {};
            // The emergency query has no placeholders, hence the empty parameter array.
            Map<Long, DigitMapRow> rows = (Map<Long, DigitMapRow>) dataSource.executeQuery(queryEmergencyDMR, params, digitMapRowsMapper);
            // Handle all the emergency rows that we haven't seen yet.
            for (Map.Entry<Long, DigitMapRow> entry : rows.entrySet()) {
                try {
                    Long id = entry.getKey();
                    // Skips IDs already loaded in the first loop. Example: route policy IDs {4, 9}
                    // and emergency rows {9, 12} load only 12 here, and 9 keeps its first-loop
                    // row.
                    if (!digitMapIds.contains(id)) {
                        DigitMapRow row = entry.getValue();
                        digitMapTableTMP.put(id, row);
                        insertRowIntoDmrMap(dmrMapTMP, id, row);
                    }
                } catch (DMException e) {
                    this.setStatus(DataMgr.Status.FAIL);
                    log.error("Error on initializing for key=" + entry.getKey() + ", and value=" + entry.getValue(), e);
                    innerException = e;
                }
            }
            // Rethrows the recorded row error so the outer handler logs it and raises the alarm;
            // when no row failed, the status becomes OKAY.
            if (failed() && innerException != null) {
                throw innerException;
            }
            this.setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            this.setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            handleFailureEvent(e);
        }
        // This swap runs even after a failure, so whatever rows loaded replace the previous maps.
        // Readers holding the lock see either the old pair or the new pair, never one of each.
        try {
            lock.acquireWriteLock();
            this.dmrMap = dmrMapTMP;
            this.digitMapTable = digitMapTableTMP;
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Branch specific DAO update uses BranchRoutePolicyDAO to grab the digit map ids.
     */
    @Override
    public synchronized void updateDAO(DAOTableEvent event) {
        log.fine("updateDAO: reinitialize");
        // The event's contents are ignored; the whole table is reloaded.
        reinit();
    }

    /**
     * Calls alarm handler failure event.
     * @param e The exception that we hope to display in the alarm.
     */
    protected void handleFailureEvent(Exception e) {
        GenericAlarmHandler.handleFailureEvent(this, e);
    }

    // Query constants

    protected final static String queryEmergencyDMR = "SELECT id, mindigits, maxdigits, digitpattern, deny, " +
    		"routingorigination_id, sipdomain_id, digitmap_origination_pattern_set_id, treatasemergency FROM digitmap " +
    		"WHERE treatasemergency = true";

}
