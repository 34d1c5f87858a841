package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.DigitPattern;
import com.jaltatia.asm.datamgr.objectapi.OriginationDigitPatternRow;
import com.jaltatia.asm.datamgr.objectapi.OriginationDigitPatternSet;
import com.jaltatia.asm.datamgr.objectapi.OriginationPatternSetRouter;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data Access Object for Origination Digit Patterns.
 * 
 * An Origination Digit Pattern Set contains a list of Origination Digit Pattern Rows
 * which contain Origination Digit Patterns.
 * 
 * Origination Digit Patterns are used to route calls based on full digits dialed
 * that meet the criteria defined in the Digit Patterns.
 * 
 */
public class OriginationDigitPatternSetDAO extends DataAccessObject {
    /** Logger. */
    private static final Logger log = AsmLogger.getLogger(OriginationDigitPatternSetDAO.class);
    
    /** Map of {@link OriginationPatternSetRouter}s indexed by domain id. */
    private Map<Long, OriginationPatternSetRouter> origPatSetRouterMap = new ConcurrentHashMap<Long, OriginationPatternSetRouter>();
    /** Map of all {@link OriginationDigitPatternSet}s indexed by id of the set. */
    private Map<Long, OriginationDigitPatternSet> origPatternSetMap = new ConcurrentHashMap<Long, OriginationDigitPatternSet>();
    /** Map of all {@link OriginationDigitPatternRow}s indexed by id of the row. */
    private Map<Long, OriginationDigitPatternRow> origPatternRowMap = new ConcurrentHashMap<Long, OriginationDigitPatternRow>();
    /** List containing all rows in the digitmap_origination_pattern table. */
    private List<OriginationDigitPatternRow> origPatternRowMapValues = new ArrayList<OriginationDigitPatternRow>();
    
    /** Query the DB to initialize {@link OriginationDigitPatternSetDAO#origPatternSetMap}. */
    public static final String queryAllOrigPatternSet =
        "SELECT id, name FROM digitmap_origination_pattern_set";
    
    /** Query the DB to update {@link OriginationDigitPatternSetDAO#origPatternSetMap}. */
    public static final String queryOrigPatternSet =
        "SELECT id, name FROM digitmap_origination_pattern_set WHERE id = ?";
    
    /** Query the DB to initialize {@link OriginationDigitPatternSetDAO#origPatternRowMap}
     *  and {@link OriginationDigitPatternSetDAO#origPatternRowMapValues}. */
    public static final String queryAllOrigPatternRow =
        "SELECT id, mindigits, maxdigits, digitpattern, sipdomain_id, digitmap_origination_pattern_set_id" +
        " FROM digitmap_origination_pattern";
    
    /** Query the DB to update {@link OriginationDigitPatternSetDAO#origPatternRowMap}
     *  and {@link OriginationDigitPatternSetDAO#origPatternRowMapValues}. */
    public static final String queryOrigPatternRow =
        "SELECT id, mindigits, maxdigits, digitpattern, sipdomain_id, digitmap_origination_pattern_set_id" +
        " FROM digitmap_origination_pattern WHERE id = ?";
    
    /** {@link ResultSetMapper} for {@link OriginationDigitPatternSet}s. */
    private static final ResultSetMapper originationDigitPatternSetMapper =
        new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                // A fresh map is built on every call. An empty result gives an empty map, and a
                // repeated id keeps the last row read.
                Map<Long, OriginationDigitPatternSet> origPatSetMap =
                    new ConcurrentHashMap<Long, OriginationDigitPatternSet>();
                while (rs.next()) {
                    long id = rs.getLong("id");
                    origPatSetMap.put(id,
                                      new OriginationDigitPatternSet(id,
                                                                     rs.getString("name")));
                }
                return origPatSetMap;
            }          
        };
    
    /** {@link ResultSetMapper} for {@link OriginationDigitPatternRow}s. */
    private static final ResultSetMapper originationDigitPatternRowsMapper =
        new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                Map<Long, OriginationDigitPatternRow> origPatRowMap =
                    new ConcurrentHashMap<Long, OriginationDigitPatternRow>();
                while (rs.next()) {
                    long id = rs.getLong("id");
                    // rs.getLong returns 0 for SQL NULL, so a row with no sipdomain_id is filed
                    // under domain key 0. getOriginationPatternSetRouter uses the same key for a
                    // null domain.
                    origPatRowMap.put(id,
                                      new OriginationDigitPatternRow(id,
                                                                     rs.getShort("mindigits"),
                                                                     rs.getShort("maxdigits"),
                                                                     rs.getString("digitpattern"),
                                                                     Long.valueOf(rs.getLong("sipdomain_id")),
                                                                     Long.valueOf(rs.getLong("digitmap_origination_pattern_set_id"))));
                }
                return origPatRowMap;
            }          
        };
    
    /**
     * Helper method to insert an OriginationDigitPatternRow into an OriginationPatternSetRouter.
     * 
     * Uses structure provided by OriginationPatternSetRouter to insert
     * an OriginationDigitPatternRow into its proper position in
     * the structure.
     * 
     * @param origPatSetRouterMap
     *            Map of {@link OriginationPatternSetRouter}s indexed by SIP domain id.
     * @param row
     *            The row whose digit patterns are inserted into the structure.
     * @throws DMException
     *             Thrown if row cannot be inserted.
     */
    private void insertRowIntoOrigPatSetRouterMap(Map<Long, OriginationPatternSetRouter> origPatSetRouterMap,
                                                  OriginationDigitPatternRow row)
            throws DMException {
        // A null row is ignored rather than treated as an error.
        if (row == null) return;
            
        Long sipDomainId = row.getSipDomainId();
        // Routers are created lazily, one per SIP domain id, the first time a row for that domain
        // is inserted.
        OriginationPatternSetRouter origPatSetRouter = origPatSetRouterMap.get(sipDomainId);
        if (origPatSetRouter == null) {
            origPatSetRouter = new OriginationPatternSetRouter();
            origPatSetRouterMap.put(sipDomainId, origPatSetRouter);
        }
        // Both runtime exceptions from the router are turned into DMException so callers handle
        // one type. Patterns inserted before the failing one stay in the router.
        try {
            for (DigitPattern pattern : row.getDigitPatterns()) {
                origPatSetRouter.insert(pattern, row);
            }
        } catch (IllegalArgumentException e) {
            throw new DMException(e);
        } catch (UnsupportedOperationException e) {
            throw new DMException(e);
        }
        if (log.isFineEnabled())
            log.fine("Inserted " + row + " into OriginationPatternSetRouter");
    }
    
    /**
     * Helper method to delete an OriginationDigitPatternRow from an OriginationPatternSetRouter.
     * 
     * Uses structure provided by OriginationPatternSetRouter to delete
     * an OriginationDigitPatternRow from a given position in
     * the structure.
     * 
     * @param row The row whose digit patterns are deleted
     * @throws DMException Thrown if row cannot be deleted
     */
    private void deleteRowFromOrigPatSetRouterMap(OriginationDigitPatternRow row)
            throws DMException {
        // This works on the live field map, while insert takes the map as a parameter so init can
        // fill a temporary one.
        if (row == null) return;
            
        Long sipDomainId = row.getSipDomainId();
        OriginationPatternSetRouter origPatSetRouter = origPatSetRouterMap.get(sipDomainId);
        // A row known to origPatternRowMap must have a router for its domain. Throwing here makes
        // updateDAO fall back to a full reinit.
        if (origPatSetRouter == null) {
            throw new DMException(row + " existed in origPatternRowMap but not in origPatSetRouterMap!");
        }
        for (DigitPattern pattern : row.getDigitPatterns()) {
            try {
                origPatSetRouter.delete(pattern, row);
            } catch (UnsupportedOperationException e) {
                // A pattern that is already absent is not an error, so deletion carries on. This match
                // depends on the exact message text; any other UnsupportedOperationException is
                // rethrown.
                if (!"pattern/min/max not found".equals(e.getMessage())) {
                    throw new DMException(e);
                }
            }
        }
        // Empty routers are dropped so that a lookup for a domain with no rows returns null, not
        // an empty router.
        if (origPatSetRouter.isEmpty()) {
            origPatSetRouterMap.remove(sipDomainId);
        }
        if (log.isFineEnabled())
            log.fine("Removed " + row + " from OriginationPatternSetRouter");
    }
    
    /**
     * Get main collection handled by this DAO.
     * @return Always null; this DAO has no main collection
     */
    @Override
    public Object getMainCollection () {
        return null;
    }
    
    /**
     * Initializes DAO.
     */
    @Override
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.info("Initializing " + OriginationDigitPatternSetDAO.class.getSimpleName());
        }
        // Everything is built in temporaries and each field is then replaced by a complete
        // collection. Readers of the unsynchronized getters never see a collection half filled.
        Map <Long, OriginationPatternSetRouter> origPatSetRouterMapTMP =
            new ConcurrentHashMap<Long, OriginationPatternSetRouter> ();
        Map <Long, OriginationDigitPatternSet> origPatternSetMapTMP =
            new ConcurrentHashMap<Long, OriginationDigitPatternSet> ();
        Map <Long, OriginationDigitPatternRow> origPatternRowMapTMP =
            new ConcurrentHashMap<Long, OriginationDigitPatternRow> ();
        // If a query throws, init returns after the catch and the previous four are kept.
        List <OriginationDigitPatternRow> origPatternRowMapValuesTMP = new ArrayList<OriginationDigitPatternRow>();
        boolean loaded = false;
        try {
            DMException innerException = null;
            Object[] params = {};

            origPatternSetMapTMP = (Map <Long, OriginationDigitPatternSet>)
                dataSource.executeQuery(queryAllOrigPatternSet, params, originationDigitPatternSetMapper);
            origPatternRowMapTMP = (Map <Long, OriginationDigitPatternRow>)
                dataSource.executeQuery(queryAllOrigPatternRow, params, originationDigitPatternRowsMapper);
            
            // List of values of the Map set above
            origPatternRowMapValuesTMP = new ArrayList(origPatternRowMapTMP.values());
            loaded = true;
            
            // Rows are inserted one at a time so that one bad row does not stop the rest.
            for (Map.Entry<Long, OriginationDigitPatternRow> entry : origPatternRowMapTMP.entrySet()) {
                try {
                    insertRowIntoOrigPatSetRouterMap(origPatSetRouterMapTMP, entry.getValue());
                } catch (DMException e) {
                    setStatus(DataMgr.Status.FAIL);
                    log.error("Error on initializing for key=" + entry.getKey() + ", and value=" + entry.getValue(),
                                   e);
                    innerException = e;
                    // keep as much data as possible so that valid data can still be used
                    // entries that can not be added will not be added, but the rest will
                    // still be added to the outgoing data structure
                }
            }
            // The last insertion failure reaches the outer catch, so the alarm is raised once per
            // init no matter how many rows failed.
            if (failed() && innerException != null) {
                // rethrow the last insertion failure
                throw innerException;
            }
            // Reached only when every row went into the router map.
            setStatus(DataMgr.Status.OKAY);            

        } catch (DMException ex) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), ex);
            GenericAlarmHandler.handleFailureEvent(this, ex);
            if (!loaded) {
                return;
            }
        }
        // Set data structures even if there was an error;
        // rows that could not be inserted are skipped
        origPatSetRouterMap = origPatSetRouterMapTMP;

        origPatternSetMap = origPatternSetMapTMP;
        origPatternRowMap = origPatternRowMapTMP;
        origPatternRowMapValues = origPatternRowMapValuesTMP;
    }

    /**
     * Update the affected row when an update to the database is detected.
     * @param event The DAOTableEvent detailing the transaction
     */
    @Override
    public synchronized void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
      
        // Events for other tables, or events with no operation, are ignored.
        if (getDependentTables().contains(tableName) &&
        	operation != null) {
            Long id = event.getKey();
            if (log.isFineEnabled()) {
                log.fine(OriginationDigitPatternSetDAO.class.getSimpleName() + ".updateDAO: "
                              + operation + " " + tableName + " " + id);
            }
            try {
                if ("digitmap_origination_pattern_set".equals(tableName)) {
                    // The old entry is removed for every operation type. DELETE stops here, while
                    // UPDATE and INSERT query the row again and put it back.
                    OriginationDigitPatternSet remSet = origPatternSetMap.remove(id);
                    // An INSERT is expected to find no old entry, so only other operations warn.
                    if (remSet == null && operation != OperationType.INSERT) {
                        log.warn("Tried to remove a OriginationDigitPatternSet for a "
                                      + operation + " that didn't exist; we are probably out of sync.");
                    }
                    if (operation == OperationType.UPDATE || operation == OperationType.INSERT) {
                        // requery for updates
                        Object[] params = {id};
                        Map<Long, OriginationDigitPatternSet> sets =
                            (Map<Long, OriginationDigitPatternSet>)dataSource.executeQuery(queryOrigPatternSet,
                                                                                           params,
                                                                                           originationDigitPatternSetMapper);
                        OriginationDigitPatternSet set = sets.get(id);
                        // A null here usually means the row was deleted between the event and the
                        // query. The resulting DMException triggers a full reinit.
                        if (set == null) {
                            // execute query succeeds only if set is not null
                            throw new DMException("updateDAO query returned null");
                        } else {
                            if (log.isFinerEnabled()) log.finer("Retrieved new OriginationDigitPatternSet " + set);
                            origPatternSetMap.put(id, set);
                        }
                    }
                }
                else if ("digitmap_origination_pattern".equals(tableName)) {
                    // The old version's patterns leave the router before the new version is
                    // inserted, because its pattern, digit range or domain may have changed.
                    OriginationDigitPatternRow remRow = origPatternRowMap.remove(id);
                    if (remRow != null) {
                        deleteRowFromOrigPatSetRouterMap(remRow);
                    }
                    else if (operation != OperationType.INSERT) {
                        log.warn("Tried to remove a OriginationDigitPatternRow for a "
                                      + operation + " that didn't exist; we are probably out of sync.");
                    }
                    
                    // The values list is rebuilt after every operation, including DELETE. A list
                    // handed out earlier is replaced rather than modified.
                    if (operation == OperationType.UPDATE || operation == OperationType.INSERT) {
                        // requery for updates
                        Object[] params = {id};
                        Map<Long, OriginationDigitPatternRow> rows =
                            (Map <Long, OriginationDigitPatternRow>)dataSource.executeQuery(queryOrigPatternRow, params,
                                                                                            originationDigitPatternRowsMapper);
                        OriginationDigitPatternRow row = rows.get(id);
                        if (row == null) {
                            // execute query succeeds only if row is not null
                            throw new DMException("updateDAO query returned null");
                        }
                        else {
                            if (log.isFinerEnabled()) log.finer("Retrieved new OriginationDigitPatternRow " + row);
                            origPatternRowMap.put(id, row);
                            insertRowIntoOrigPatSetRouterMap(origPatSetRouterMap, row);
                        }
                    }
                    // after updating origPatternRowMap, update origPatternRowMapValues as well
                    origPatternRowMapValues = new ArrayList(origPatternRowMap.values());
                }
            } catch (DMException ex) {
                // if we run into an error when updating a row, we recover via full reinit
                log.error("Error updating " + OriginationDigitPatternSetDAO.class.getSimpleName()
                               + " object; re-initializing", ex);
                // Any failure during an incremental update is recovered by reloading everything.
                // If the status is not okay afterwards, the success logging is skipped.
                reinit();
                if (!okay()) {
                    log.finer("Update NOT successful.");
                    return;
                }
            }
            if (log.isFineEnabled()) {
                log.fine(OriginationDigitPatternSetDAO.class.getSimpleName() + " update successful");
            }
            if (log.isFinestEnabled()) {
                log.finest(this.toString());
            }
        }
    }

    /**
     * Get tables managed by the DAO.
     * @return List of tables managed by the DAO.
     */
    @Override
    public List<String> getDependentTables() {
        // A new list is built on each call, so callers may change it freely.
        List<String> list = new ArrayList<String>();
        list.add("digitmap_origination_pattern_set");
        list.add("digitmap_origination_pattern");
        return list;
    }

    /**
     * Public accessor method.
     * 
     * Returns an Orignation Digit Pattern Set according to the key value (id).
     * @param origDigitPatternSetId The id of the Origination Digit Pattern Set
     * @return Origination Digit Pattern Set associated with the given id
     */
    public OriginationDigitPatternSet getOriginationDigitPatternSet(Long origDigitPatternSetId) {
        return origPatternSetMap.get(origDigitPatternSetId);
    }
    
    /**
     * Public accessor method.
     * 
     * Returns an Orignation Digit Pattern Row according to the key value (id).
     * @param origDigitPatternRowId The id of the Origination Digit Pattern Row
     * @return Origination Digit Pattern Row associated with the given id
     */
    public OriginationDigitPatternRow getOriginationDigitPatternRow(Long origDigitPatternRowId) {
        return origPatternRowMap.get(origDigitPatternRowId);
    }
    
    /**
     * Public accessor method.
     * 
     * Returns the complete list of Orignation Digit Pattern Rows
     * @return All Origination Digit Pattern Rows
     */
    public List <OriginationDigitPatternRow> getAllOriginationDigitPatternRows() {
        // This returns the field itself, not a copy, which is the list built at the last init or
        // row update.
        return origPatternRowMapValues;
    }
    
    /**
     * Public accessor method.
     * 
     * Returns a list of Orignation Digit Pattern Rows which associated with the key value (id).
     * @param origDigitPatternSetId The id of the Origination Digit Pattern Set
     * @return Origination Digit Pattern Rows associated with the given id
     */
    public List <OriginationDigitPatternRow> getOriginationDigitPatternRowBySetId(Long origDigitPatternSetId) {
      // This is a linear scan over all rows. An unknown or null set id gives an empty list, never
      // null.
      List <OriginationDigitPatternRow> matchedPatternRows = new ArrayList<OriginationDigitPatternRow>();
      
      for (OriginationDigitPatternRow patternRow : getAllOriginationDigitPatternRows()) {
         // The set id is never null for rows loaded by the row mapper, because it is built with
         // Long.valueOf.
         if (patternRow.getOrigPatternSetId().equals(origDigitPatternSetId)) {
            matchedPatternRows.add(patternRow);
         }
      }
      return matchedPatternRows;
    }
    
    /**
     * Public accessor method.
     * @param domainId The id of SIP Domain
     * @return OriginationPatternSetRouter for given SIP Domain id
     */
    public OriginationPatternSetRouter getOriginationPatternSetRouter(Long domainId) {
        // According to javadoc, a null key is not allowed in this collection.
        // Since domainId in originationDigitPattern table can be null, we use 0
        // in the domain id to represent null.
        Long domainKey = domainId;
        if (domainKey == null) {
            domainKey = 0L;
        }
        // Returns null when no row exists for the domain, since empty routers are removed.
        OriginationPatternSetRouter origPatSetRouter = origPatSetRouterMap.get(domainKey);
        if (log.isFineEnabled()) {
            log.fine("OriginationPatternSetRouter for domain " + domainId +
                          ((origPatSetRouter ==  null) ? " not found" : " found"));
        }
        return origPatSetRouter;
    }

       
    /**
     * Prints the {@link OriginationDigitPatternSet} map.
     * @return string representation of the OriginationDigitPatternSets.
     */
    @SMConsole(description="Get the Origination Digit Pattern Sets.")
    public String getAllOriginationPatternSets() {
        // The output is one "id: value" line per set. 1024 is only the initial buffer capacity.
        StringBuffer buf = new StringBuffer(1024);
        buf.append("Key: origPatternSetId\n");
        for (Map.Entry<Long, OriginationDigitPatternSet> origSetEntry :
            origPatternSetMap.entrySet()) {
            Long origPatternSetId = origSetEntry.getKey();
            buf.append( origPatternSetId).append(": ").append(origSetEntry.getValue()).append("\n");
        }
        return buf.toString();
    }
    
    /**
     * Prints the {@link OriginationDigitPatternRow} map.
     * @return string representation of the OriginationDigitPatternRows.
     */
    @SMConsole(description="Get the global Origination Pattern Rows.")
    public String getAllOriginationPatternRows() {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("Key: origPatternRowId\n");
        for (Map.Entry<Long, OriginationDigitPatternRow> origRowEntry :
             origPatternRowMap.entrySet()) {
            Long origPatternRowId = origRowEntry.getKey();
            buf.append( origPatternRowId).append(": ").append(origRowEntry.getValue()).append("\n");
        }
        return buf.toString();
    }
    
    /**
     * Prints the {@link OriginationPatternSetRouter} map.
     * @return string representation of the OriginationPatternSetRouter.
     */
    @SMConsole(description="Get the global Origination Pattern Set Router.")
    public String getAllOriginationPatternSetRouter() {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("Key: SIPDomainID\n");
        for (Map.Entry<Long, OriginationPatternSetRouter> origEntry :
            origPatSetRouterMap.entrySet()) {
            Long sipDomainId = origEntry.getKey();
            // Each domain id is printed on its own line, followed by the router's tree dump.
            buf.append(sipDomainId).append(":\n").append(origEntry.getValue().dumpTree()).append("\n");
        }
        return buf.toString();
    }

}
