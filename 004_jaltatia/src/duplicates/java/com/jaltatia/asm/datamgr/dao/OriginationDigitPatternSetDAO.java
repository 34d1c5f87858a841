package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.OriginationDigitPatternRow;
import com.jaltatia.asm.datamgr.objectapi.OriginationDigitPatternSet;
import com.jaltatia.asm.datamgr.objectapi.OriginationPatternSetRouter;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class loads the origination digit pattern sets, pattern rows and
 * per-domain pattern set routers into memory and keeps them up to date
 * on database changes.
 */
public class OriginationDigitPatternSetDAO extends DataAccessObject {

    protected static final Logger log = AsmLogger.getLogger(OriginationDigitPatternSetDAO.class);

    /**
     * Map to hold the Origination Digit Pattern Router for a specific domain
     */
    protected Map<Long, OriginationPatternSetRouter> origPatSetRouterMap = new ConcurrentHashMap<Long, OriginationPatternSetRouter>();

    /**
     * Map to hold the Origination Digit Pattern Sets based on Id
     */
    protected Map<Long, OriginationDigitPatternSet> origPatternSetMap = new ConcurrentHashMap<Long, OriginationDigitPatternSet>();

    /**
     * Map to hold the Origination Digit Pattern Rows based on Id
     */
    protected Map<Long, OriginationDigitPatternRow> origPatternRowMap = new ConcurrentHashMap<Long, OriginationDigitPatternRow>();

    /**
     * Queries used to retrieve the required data
     */
    protected static final String queryAllOrigPatternSet =
        "SELECT id, name "
                    + "FROM digitmap_origination_pattern_set";
    protected static final String queryOrigPatternSet =
        "SELECT id, name "
                    + "FROM digitmap_origination_pattern_set "
                    + "WHERE id = ?";
    protected static final String queryAllOrigPatternRow =
        "SELECT id, mindigits, maxdigits, digitpattern, "
                    + "sipdomain_id, digitmap_origination_pattern_set_id "
                    + "FROM digitmap_origination_pattern";
    protected static final String queryOrigPatternRow =
        "SELECT id, mindigits, maxdigits, digitpattern, "
                    + "sipdomain_id, digitmap_origination_pattern_set_id "
                    + "FROM digitmap_origination_pattern "
                    + "WHERE id = ?";
    
    
    /**
     * ResultSetMapper for retrieving Pattern Sets from the database
     */
    protected static final ResultSetMapper originationDigitPatternSetMapper =
            new ResultSetMapper() {
                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    // A ConcurrentHashMap is built because init installs the returned map directly
                    // as the live map.
                    Map<Long, OriginationDigitPatternSet> origPatSetMap
                            = new ConcurrentHashMap<Long, OriginationDigitPatternSet>();
                    while (rs.next()) {
                        long id = rs.getLong("id");
                        // If an id repeats, the last row read wins.
                        origPatSetMap.put(id, 
                                new OriginationDigitPatternSet(
                                        id, 
                                        rs.getString("name")));
                    }
                    return origPatSetMap;
                }
    };
    
    /**
     * ResultSetMapper for retrieving Pattern Rows from the database
     */
    protected static final ResultSetMapper originationDigitPatternRowsMapper =
            new ResultSetMapper() {
                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    Map<Long, OriginationDigitPatternRow> origPatRowMap
                            = new ConcurrentHashMap<Long, OriginationDigitPatternRow>();
                    while (rs.next()) {
                        long id = rs.getLong("id");
                        // getShort and getLong return 0 for SQL NULL columns.
                        origPatRowMap.put(id, 
                                new OriginationDigitPatternRow(
                                        id, 
                                        rs.getShort("mindigits"),
                                        rs.getShort("maxdigits"),
                                        rs.getString("digitpattern"),
                                        rs.getLong("sipdomain_id"),
                                        rs.getLong("digitmap_origination_pattern_set_id")));
                    }
                    return origPatRowMap;
                }
    };

    /**
     * Adds an Origination Digit Pattern Row to the Origination Digit Pattern Set Router.
     *
     * @param  origPatSetRouterMap  a map holding OriginationPatternSetRouters
     * @param  row the OriginationDigitPatternRow to be added
     */
    protected void insertRowIntoOrigPatSetRouterMap(Map<Long, OriginationPatternSetRouter> origPatSetRouterMap, 
            OriginationDigitPatternRow row) throws DMException {
        // A null row is ignored rather than reported.
        if (row == null) return;
        Long sipDomainId = row.getSipDomainId();
        OriginationPatternSetRouter origPatSetRouter = origPatSetRouterMap.get(sipDomainId);
        if (origPatSetRouter == null) {
            origPatSetRouter = new OriginationPatternSetRouter();
            // Routers are created lazily, one per SIP domain id, the first time a row for that
            // domain arrives.
            origPatSetRouterMap.put(sipDomainId, origPatSetRouter);
        }
        try {
            // Each subrow is inserted with the whole row as its value. Router argument errors
            // become DMException so that init and updateDAO handle them like database errors.
            for (OriginationDigitPatternRow subrow : row.getSubrows())
                origPatSetRouter.insert(subrow.getDigits(), subrow.getMin(), 
                        subrow.getMax(), row);
        } catch (IllegalArgumentException e) {
            throw new DMException(e);
        } catch (UnsupportedOperationException e) {
            throw new DMException(e);
        }
        if (log.isFineEnabled())
            log.fine("Inserted " + row + " into " + OriginationPatternSetRouter.class.getSimpleName());
    }
    
    /**
     * Deletes an Origination Digit Pattern Row from the Origination Digit Pattern Set Router.
     *
     * @param  row the OriginationDigitPatternRow to be deleted
     */
    private void deleteRowFromOrigPatSetRouterMap(OriginationDigitPatternRow row) throws DMException {
        if (row == null) return;
        Long sipDomainId = row.getSipDomainId();
        OriginationPatternSetRouter origPatSetRouter = origPatSetRouterMap.get(sipDomainId);
        if (origPatSetRouter == null) {
            // Every row in origPatternRowMap should have a router for its domain. Reaching here
            // means the maps disagree, and updateDAO answers the DMException with a full reinit.
            throw new DMException(row + " existed in origPatternRowMap but not in origPatSetRouterMap!");
        }
        try {
            for (OriginationDigitPatternRow subrow : row.getSubrows())
                origPatSetRouter.delete(subrow.getDigits(), subrow.getMin(), 
                        subrow.getMax(), row);
        } catch (UnsupportedOperationException e) {
            // A subrow that is already absent from the router is tolerated, so deleting a partly
            // inserted row still completes. Any other UnsupportedOperationException is reported.
            if (! "pattern/min/max not found".equals(e.getMessage()))
                throw new DMException(e);
        }
        // Empty routers are dropped, so the map holds only domains that still have rows.
        // getOriginationPatternSetRouter then returns null for the others.
        if (origPatSetRouter.isEmpty()) 
            origPatSetRouterMap.remove(sipDomainId);
        if (log.isFineEnabled())
            log.fine("Removed " + row + " from " + OriginationPatternSetRouter.class.getSimpleName());
    }

    /**
     * This DAO exposes no main collection; always returns null.
     */
    @Override
    public Object getMainCollection() {
        // Callers must expect null.
        return null;
    }

    /**
     * Loads the data from the database into memory, replacing any data
     * already held. Synchronized together with updateDAO.
     */
    @Override
    public synchronized void init() {
        if (log.isFineEnabled()) 
            log.info("Initializing " + OriginationDigitPatternSetDAO.class.getSimpleName());
        //Build complete new collections first and swap them in at the end.
        Map<Long, OriginationPatternSetRouter> origPatSetRouterMapTMP 
                = new ConcurrentHashMap<Long, OriginationPatternSetRouter>();
        Map<Long, OriginationDigitPatternSet> origPatternSetMapTMP
                = new ConcurrentHashMap<Long, OriginationDigitPatternSet>();
        Map<Long, OriginationDigitPatternRow> origPatternRowMapTMP
                = new ConcurrentHashMap<Long, OriginationDigitPatternRow>();
        boolean loaded = false;
        try {
            DMException innerException = null;
            Object[] params = new Object[] {};                                  // no parameters
            origPatternSetMapTMP = (Map<Long, OriginationDigitPatternSet>)
                dataSource.executeQuery(queryAllOrigPatternSet, params, originationDigitPatternSetMapper);
            origPatternRowMapTMP = (Map<Long, OriginationDigitPatternRow>)
                dataSource.executeQuery(queryAllOrigPatternRow, params, originationDigitPatternRowsMapper);
            loaded = true;
            // A row that cannot be inserted does not stop the loop. Every row is tried, and only
            // the last error is kept for re-throwing.
            for (Map.Entry<Long, OriginationDigitPatternRow> entry
                    : origPatternRowMapTMP.entrySet()) {
                try {
                    insertRowIntoOrigPatSetRouterMap(origPatSetRouterMapTMP, entry.getValue());
                } catch (DMException e1) {
                    setStatus(DataMgr.Status.FAIL);
                    log.error("Error on initializing for key=" + entry.getKey() + ", and value=" + entry.getValue(), e1);
                    innerException = e1;    // re-thrown below
                }
            }
            // The status was set to FAIL in the loop, so this re-throws the last row error. The
            // outer catch then raises the alarm before the maps are swapped in.
            if (failed() && innerException != null)
                throw innerException;
            // Mark the DAO OK.
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            // The alarm is raised here. When a query failed, the previous maps are kept.
            handleFailureEvent(e);
            if (!loaded)
                return;
        }
        // These three assignments run unless a query failed. After a row error the maps hold
        // every other row. Until this point readers keep seeing the previous maps, never a
        // half-filled one.
        origPatSetRouterMap = origPatSetRouterMapTMP;
        origPatternSetMap = origPatternSetMapTMP;
        origPatternRowMap = origPatternRowMapTMP;
    }

    @Override
    synchronized public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        // Events for other tables, or events with no operation, are ignored.
        if (! getDependentTables().contains(tableName) || operation == null)
            return;
        Long id = event.getKey();
        if (log.isFineEnabled())
            log.fine(OriginationDigitPatternSetDAO.class.getSimpleName() 
                    + ".updateDAO: " + operation + " " + tableName + " " + id);

        try {
            if ("digitmap_origination_pattern_set".equals(tableName)) {
                // The cached set is removed for every operation. A DELETE ends here, while UPDATE
                // and INSERT re-read it below.
                OriginationDigitPatternSet remSet = origPatternSetMap.remove(id);
                // A missing entry is expected only for INSERT. For UPDATE or DELETE it means
                // memory and database have diverged.
                if (remSet == null && operation != DAOReplicationEvent.OperationType.INSERT) {
                    log.warn("Tried to remove a OriginationDigitPatternSet for a "
                            + operation + " that didn't exist; we are probably out of sync.");
                }
                if (operation == DAOReplicationEvent.OperationType.UPDATE 
                        || operation == DAOReplicationEvent.OperationType.INSERT) {
                    Object[] params = { id };
                    Map<Long, OriginationDigitPatternSet> sets = (Map<Long, OriginationDigitPatternSet>)
                        dataSource.executeQuery(queryOrigPatternSet, params, originationDigitPatternSetMapper);
                    OriginationDigitPatternSet set = sets.get(id);
                    // The record may be gone by the time it is re-read. This is treated as an
                    // error, which triggers a full reload.
                    if (set == null) 
                        throw new DMException("updateDAO query returned null");
                    if (log.isFinerEnabled())
                        log.finer("Retrieved new OriginationDigitPatternSet " + set);
                    origPatternSetMap.put(id, set);
                }
            } else if ("digitmap_origination_pattern".equals(tableName)) {
                // The old row is taken out of the router before the fresh copy is inserted.
                // Otherwise subrows from its previous pattern or domain would stay routable.
                OriginationDigitPatternRow remRow = origPatternRowMap.remove(id);
                if (remRow != null) {
                    deleteRowFromOrigPatSetRouterMap(remRow);
                } else if (operation != DAOReplicationEvent.OperationType.INSERT) {
                    log.warn("Tried to remove a OriginationDigitPatternRow for a "
                            + operation + " that didn't exist; we are probably out of sync.");
                }
                if (operation == DAOReplicationEvent.OperationType.UPDATE 
                        || operation == DAOReplicationEvent.OperationType.INSERT) {
                    Object[] params = { id };
                    Map<Long, OriginationDigitPatternRow> rows = (Map<Long, OriginationDigitPatternRow>)
                        dataSource.executeQuery(queryOrigPatternRow, params, originationDigitPatternRowsMapper);
                    OriginationDigitPatternRow row = rows.get(id);
                    if (row == null) 
                        throw new DMException("updateDAO query returned null");
                    if (log.isFinerEnabled())
                        log.finer("Retrieved new OriginationDigitPatternRow " + row);
                    // If the router insert below fails, the row is already in origPatternRowMap.
                    // The catch then rebuilds everything from the database.
                    origPatternRowMap.put(id, row);
                    insertRowIntoOrigPatSetRouterMap(origPatSetRouterMap, row);
                }
            }
        } catch (DMException e) {
            // Reload everything from the database.
            log.error("Error updating " + OriginationDigitPatternSetDAO.class.getSimpleName() 
                    + " object; re-initializing", e);
            // If the reload also fails, the method returns without the success messages.
            reinit();
            if (! okay()) {  // don't move on; return before success message or finest-level logging
                log.finer("Update NOT successful."); 
                return;
            }
        }
        if (log.isFineEnabled()) 
            log.fine(OriginationDigitPatternSetDAO.class.getSimpleName() 
                    + " update successful");
        if (log.isFinestEnabled())
            log.finest(this.toString());
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.asm.datamgr.dao.DataAccessObject#getDependentTables()
     */
    @Override
    public List<String> getDependentTables() {
        // A new list is built on each call. updateDAO uses it to filter replication events.
        List<String> list = new ArrayList<String>();
        list.add("digitmap_origination_pattern_set");
        list.add("digitmap_origination_pattern");
        return list;
    }
    
    /**
     * Gets an OriginationDigitPatternSet from the map, based on its id.
     *
     * @param  origDigitPatternSetId  The Origination Digit Pattern Set Id
     * @return OriginationDigitPatternSet  The corresponding Origination Digit Pattern Set
     */
    public OriginationDigitPatternSet getOriginationDigitPatternSet(
            Long origDigitPatternSetId) {
        return origPatternSetMap.get(origDigitPatternSetId);
    }

    /**
     * Gets an OriginationDigitPatternRow from the map, based on its id.
     *
     * @param  origDigitPatternRowId  the Origination Digit Pattern Row Id
     * @return OriginationDigitPatternRow  The corresponding Origination Digit Pattern Row
     */
    public OriginationDigitPatternRow getOriginationDigitPatternRow(
            Long origDigitPatternRowId) {
        return origPatternRowMap.get(origDigitPatternRowId);
    }

    /**
     * @return List<OriginationDigitPatternRow> a copy of all pattern rows
     * @see origPatternRowMap
     */
    public List<OriginationDigitPatternRow> getAllOriginationDigitPatternRows () {
        // A copy is returned, so callers can iterate while updateDAO changes the live map.
        return new ArrayList<OriginationDigitPatternRow>(origPatternRowMap.values());
    }

    /**
     * @return List<OriginationDigitPatternRow> When given a pattern set ID, 
     * return all OriginationDigitPatternRow that are part of that set.
     */
    public List<OriginationDigitPatternRow> getOriginationDigitPatternRowBySetId (
        Long origDigitPatternSetId) {
        List<OriginationDigitPatternRow> matchedPatternRows =
            new ArrayList<OriginationDigitPatternRow>();
        // This is a linear scan over a snapshot of all rows. An id with no rows yields an empty
        // list.
        for (OriginationDigitPatternRow patternRow: getAllOriginationDigitPatternRows()) {
            if (patternRow.getOrigPatternSetId().equals(origDigitPatternSetId)) {
                matchedPatternRows.add(patternRow);
            }
        }
        return matchedPatternRows;
    }

    /**
     * Gets an OriginationPatternSetRouter from the map, based on the SIP domain Id.
     *
     * @param  domainId  The domain Id
     * @return OriginationPatternSetRouter  The corresponding Origination Pattern Set Router
     */
    public OriginationPatternSetRouter getOriginationPatternSetRouter(Long domainId) {
        // A null domain is looked up under 0. This mirrors the row mapper, where getLong reads a
        // SQL NULL sipdomain_id as 0.
        Long domainKey = domainId;
        if (domainKey == null)
            domainKey = 0L;
        OriginationPatternSetRouter origPatSetRouter = origPatSetRouterMap.get(domainKey);
        if (log.isFineEnabled())
            log.fine(OriginationPatternSetRouter.class.getSimpleName() + " for domain " 
                    + domainId + (origPatSetRouter == null ? " not found" : " found")); 
        return origPatSetRouter;
    }

    /**
     * Returns entire list of Origination pattern sets.
     *
     * @return String.
     */	
    @SMConsole(description = "Get the Origination Digit Pattern Sets.")
    public String getAllOriginationPatternSets() {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("Key: origPatternSetId\n");
        for (Map.Entry<Long, OriginationDigitPatternSet> 
                    origSetEntry : origPatternSetMap.entrySet()) {
            Long origPatternSetId = origSetEntry.getKey();
            buf.append(origPatternSetId);
            buf.append(": ");
            buf.append(origSetEntry.getValue());
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Returns entire list of Global Origination pattern rows.
     *
     * @return String.
     */	
    @SMConsole(description = "Get the global Origination Pattern Rows.")
    public String getAllOriginationPatternRows() {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("Key: origPatternRowId\n");
        for (Map.Entry<Long, OriginationDigitPatternRow> 
                    origRowEntry : origPatternRowMap.entrySet()) {
            Long origPatternRowId = origRowEntry.getKey();
            buf.append(origPatternRowId);
            buf.append(": ");
            buf.append(origRowEntry.getValue());
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Returns the Origination Pattern Set Router.
     *
     * @return String.
     */	
    @SMConsole(description = "Get the global Origination Pattern Set Router.")
    public String getAllOriginationPatternSetRouter() {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("Key: SIPDomainID\n");
        for (Map.Entry<Long, OriginationPatternSetRouter> 
                    origEntry : origPatSetRouterMap.entrySet()) {
            Long sipDomainId = origEntry.getKey();
            buf.append(sipDomainId);
            buf.append(":\n");
            // Each domain's router is printed as a tree under its id.
            buf.append(origEntry.getValue().dumpTree());
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Method used by unit tests to help control log level
     */
    public static void setLogLevelForJUnit() {
        // The logger is static, so this changes the level for every instance.
        log.setLevel(LogLevel.INFO);
    }

    /**
     * handleFailureEvent: reports a failure for this object and the given
     * exception via GenericAlarmHandler.
     * @param e the exception to report.
     */
    protected void handleFailureEvent(Exception e) {
        // This is kept as a method so subclasses can change how failures are reported.
        GenericAlarmHandler.handleFailureEvent(this, e);
    }
}
