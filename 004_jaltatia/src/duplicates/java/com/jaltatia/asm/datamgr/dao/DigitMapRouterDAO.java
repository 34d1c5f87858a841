/*
 * Keeps two in-memory views of the digitmap table: one maps each row id to its DigitMapRow, and
 * one is a three-level map keyed by origination pattern set id, SIP domain id and routing
 * origination id, ending in a DigitMapRouter that holds the digit subrows of every row sharing
 * those three ids. init loads all rows with one query, builds both views in fresh maps and then
 * swaps them in. updateDAO handles one replication event at a time. It removes the old row from
 * both views and, for inserts and updates, re-reads the row and adds it again. Both mutators are
 * synchronized, while the lookup methods read the concurrent maps without a lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.DigitMapRouter;
import com.jaltatia.asm.datamgr.objectapi.DigitMapRow;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * this class mainly contains two in-memory data
 * {@code digitMapTable, dmrMap} and base methods to
 * operate them.
 */
public class DigitMapRouterDAO extends DataAccessObject {
    
    /**
     * Static, so it is shared by every instance; setLogLevelForJUnit changes the level for all of
     * them.
     */
    protected static final Logger log = AsmLogger.getLogger(DigitMapRouterDAO.class);
    
    /**
     * This maps each OrigPatternSetID to a "submap" of SIPDomainIDs, which
     * in turn are submaps of Location IDs, which set LocationIDs to 
     * DigitMapRouter objects.
     * 
     * We use conccurentHashMap for lockfree DMR object.
     * 
     * NB: This is NOT periodically updated; it is only rebuilt in init
     * and synchronously updated in the updateDAO method.
     */
    protected Map<Long, Map<Long, Map<Long, DigitMapRouter>>> dmrMap = new ConcurrentHashMap<Long, Map<Long, Map<Long, DigitMapRouter>>>();

    /**
     * This maps digitmap row IDs to actual objects representing strings 
     * of digits with their min, max, and routingOrigination/location IDs.
     * 
     * The key is the primary key ("id") in digitmap.
     * 
     * We use conccurentHashMap for lockfree guarantee
     */
    protected Map<Long, DigitMapRow> digitMapTable = new ConcurrentHashMap<Long, DigitMapRow>();
    
    
    /**
     * inserts subrows representing the strings 001, 01, etc. into the given
     * DigitMapRouter.
     */
    protected void insertRowIntoDmrMap(
    		Map<Long,Map<Long,Map<Long,DigitMapRouter>>> dmrMap, 
    		Long id, DigitMapRow row
        ) throws DMException {
        // A null row is ignored without logging, so passing a missing map entry leaves the
        // structure unchanged.
        if (row == null) return;
        Map<Long,Map<Long,DigitMapRouter>> domainMap;
        Map<Long,DigitMapRouter> origMap;
        DigitMapRouter dmr;
        
        Long origPatSetId = row.getOrigPatternSetId();
        Long sipDomainId = row.getSipDomainId();
        Long routingOriginationId = row.getRoutingOrigId();
        
        // Each missing level is created and stored before descending, so afterwards the three ids
        // always lead to a router. Existing routers are reused, so rows that share all three ids
        // are merged into one router.
        domainMap = dmrMap.get(origPatSetId);
        if (domainMap == null) {
        	domainMap = new ConcurrentHashMap<Long,Map<Long,DigitMapRouter>>();
        	dmrMap.put(origPatSetId,domainMap);
        }
        origMap = domainMap.get(sipDomainId);
        if (origMap == null) {
        	origMap = new ConcurrentHashMap<Long,DigitMapRouter>();
        	domainMap.put(sipDomainId,origMap);
        }
        
        dmr = origMap.get(routingOriginationId);
        if (dmr == null) {
        	dmr = new DigitMapRouter();
        	origMap.put(routingOriginationId,dmr);
        }

        // Now we've got the DigitMapRouter! Insert the digit string.
        try {
            // Each subrow is inserted with its own digits and min/max but with the parent row as
            // payload, so a match on any subrow resolves back to the whole row.
            for (DigitMapRow subrow : row.getSubrows()) {
                dmr.insert(
                		subrow.getDigits(),subrow.getMin(),
                		subrow.getMax(),row
                	);
            }
        } catch (IllegalArgumentException e1) {
            // Router argument and operation errors are wrapped as DMException so that init and
            // updateDAO handle them like other data errors. Subrows inserted before the failure
            // stay in the router.
            throw new DMException(e1);
        } catch (UnsupportedOperationException e2) {
            throw new DMException(e2);
        }
        
        // If made it here, we worked!
        if (log.isFineEnabled()) {
            log.fine("Inserted "+row+ " into DigitMapRouter");
        }
    }
    
    /**
     * removes the subrows that represent the strings 1234567, 123, etc.
     * from the given DigitMapRouter.
     */
    private void deleteRowFromDmrMap(DigitMapRow row) throws DMException {
        if (row == null) return;
        
        Long origPatSetId = row.getOrigPatternSetId();
        Long sipDomainId = row.getSipDomainId();
        Long routingOriginationId = row.getRoutingOrigId();
        
        // A row that was found in digitMapTable must have a router at its three keys. A missing
        // level means the two views disagree, and the DMException makes updateDAO reinitialize.
        Map<Long, Map<Long,DigitMapRouter>> domainMap = dmrMap.get(origPatSetId);
        if (domainMap == null) {
            throw new DMException(row+" existed in digitMapTable but not in dmrMap!");
        }
        
        Map<Long,DigitMapRouter> origMap = domainMap.get(sipDomainId);
        if (origMap == null) {
            throw new DMException(row+" existed in digitMapTable but not in dmrMap!");
        }
        
        DigitMapRouter dmr = origMap.get(routingOriginationId);
        if (dmr == null) {
            throw new DMException(row+" existed in digitMapTable but not in dmrMap!");
        }
        
        // Now we've got the DigitMapRouter!
        for (DigitMapRow subrow : row.getSubrows()) {
            try {
                dmr.delete(subrow.getDigits(),subrow.getMin(),subrow.getMax(),row);
            } catch (UnsupportedOperationException e) {
                // Only this exact message is tolerated. Any other UnsupportedOperationException
                // stops the loop, leaving the earlier subrows already removed.
                if ("pattern/min/max not found".equals(e.getMessage())) {
                    // A pattern that is not in the router is silently ignored.
                } else {
                    throw new DMException(e);                
                }
            }
        }
        
        // Empty routers are pruned, and then the empty maps above them, bottom-up. This way
        // getDigitMapRouter returns null rather than an empty router, and the console dump lists
        // no empty entries.
        if (dmr.isEmpty()) {
        	origMap.remove(row.getRoutingOrigId());
	        if (origMap.isEmpty()) {
	    		domainMap.remove(row.getSipDomainId());
	    		if (domainMap.isEmpty()) {
	    			dmrMap.remove(row.getOrigPatternSetId());
	    		}
	    	}
        }
        
        // If made it here, we worked!
        if (log.isFineEnabled()) {
            log.fine("Removed "+row+ " from DigitMapRouter");
        }
    }
    
    
    /** The query that loads all the digitmap rows. */
    protected static final String queryDMR =
        "SELECT id, mindigits, maxdigits, digitpattern, " +
        "deny, routingorigination_id, sipdomain_id, digitmap_origination_pattern_set_id, treatasemergency " +
        "FROM digitmap";

    /** The query that loads a single digitmap row. */
    protected static final String queryDMRRow =
        "SELECT id, mindigits, maxdigits, digitpattern, deny, routingorigination_id, sipdomain_id, digitmap_origination_pattern_set_id, treatasemergency FROM digitmap " +
        "WHERE id = ?";

        
    /** Maps a result set to DigitMapRows. */
    protected final static ResultSetMapper digitMapRowsMapper = 
    		new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
        	// The result is keyed by id, so if the result set held a duplicate id, the later row
        	// would replace the earlier one.
        	Map<Long,DigitMapRow> digRowMap = new ConcurrentHashMap<Long,DigitMapRow>();
        	long id;
        	while (rs.next()) {
        		id = rs.getLong("id");
        		// JDBC getLong and getShort return 0 for SQL NULL, so a row with no domain,
        		// origination or pattern set is stored under key 0. getDigitMapRouter relies on
        		// this when it maps null keys to 0.
        		digRowMap.put(
        				id,
        				new DigitMapRow( 
        						id,
        						rs.getShort("mindigits"), 
        						rs.getShort("maxdigits"),
        						rs.getString("digitpattern"),
        						rs.getBoolean("deny"),
        						rs.getLong("routingorigination_id"),
        						rs.getLong("sipdomain_id"),
        						rs.getLong("digitmap_origination_pattern_set_id"),
        						rs.getBoolean("treatasemergency")
        						)
        				);
        	}
            return digRowMap;
        }
    };


    public Object getMainCollection() {
        // There is no main collection kept here, so we return null.
        return null;
    }

    
    /**
     * Initializes the digitMapTable and dmrMap structures.
     */
    public synchronized void init() {
        // The message is written at info level but guarded by the fine check, so it only appears
        // when fine logging is enabled.
        if (log.isFineEnabled()) {
            log.info("Initializing "+DigitMapRouterDAO.class.getSimpleName());
        }
        Map<Long,Map<Long,Map<Long,DigitMapRouter>>> dmrMapTMP;
        Map<Long,DigitMapRow> digitMapTableTMP;

        // Building into new maps lets readers keep using the current views until the reference
        // swap at the end.
        dmrMapTMP = new ConcurrentHashMap<Long, Map<Long, Map<Long, DigitMapRouter>>>();
        digitMapTableTMP = new ConcurrentHashMap<Long, DigitMapRow>();
        boolean loaded = false;
        
        try {
            DMException innerException = null;
            Object[] params = new Object[0];
            digitMapTableTMP = Map.class.cast(dataSource.executeQuery(
                    queryDMR, params, digitMapRowsMapper));
            // loaded marks that the query itself succeeded, which decides below whether any
            // rebuilt data is installed.
            loaded = true;
            // A failing row is logged and remembered, but the loop continues so the remaining rows
            // are still indexed. Only the last error is kept for rethrowing.
            for(Map.Entry<Long, DigitMapRow> entry : digitMapTableTMP.entrySet()) {              
                try {
                    insertRowIntoDmrMap(dmrMapTMP, entry.getKey() ,entry.getValue());
                } catch(DMException e1) {
                    setStatus(DataMgr.Status.FAIL);
                    log.error("Error on initializing for key="+entry.getKey()+", and value="+entry.getValue(), e1);
                    innerException = e1;
                }
            }
            // Any row failure has already set status to FAIL, so the last error is rethrown to the
            // outer handler, which logs it and raises the failure alarm.
            if(failed() && innerException != null) {
                throw innerException;
            }
            setStatus(DataMgr.Status.OKAY);
        } catch(DMException e2) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing "+ getClass().getSimpleName(), e2);
            handleFailureEvent(e2);
            // If the query failed, nothing was loaded and the current views stay in place. If only
            // some rows failed, the partly built maps still replace them, with status left at
            // FAIL.
            if (!loaded) {
                return;
            }
        }
        
        // Finally, set the actual data to be accessed.
        this.dmrMap = dmrMapTMP;
        // Readers only see the rebuilt data through these reference assignments, since the lookup
        // methods read the fields directly.
        this.digitMapTable = digitMapTableTMP;
        

    }
    
    
    /**
     * Modifies the digitMapTable and dmrMap structures, if necessary.
     */
    public synchronized void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        
        // Events for tables not listed by getDependentTables, or with no operation, are ignored.
        if (!getDependentTables().contains(tableName)) return;
        if (operation == null) return;
        Long id = (Long) event.getKey();

        if (log.isFineEnabled()) {
            log.fine(
            		DigitMapRouterDAO.class.getSimpleName() + ".updateDAO: "
                	+ operation + " " + tableName + " " + id
                );
        }

        try {
            // First remove the old row, if it existed.
            DigitMapRow remRow = digitMapTable.remove(id);
            // The old row is always removed first, so an UPDATE of id 7 drops row 7's old subrows
            // and then inserts the re-read ones. For an INSERT a missing old row is normal, so
            // only other operations warn.
            if (remRow != null) {
                deleteRowFromDmrMap(remRow);
            } else if (operation != DAOReplicationEvent.OperationType.INSERT) {
                log.warn("Tried to remove a DigitMapRow for a "+operation+
                		" that didn't exist; we are probably out of sync.");                
            }
            
            // Finally, if need to, insert a new row.
            if (operation == DAOReplicationEvent.OperationType.UPDATE ||
                            operation == DAOReplicationEvent.OperationType.INSERT) 
            {                
                // The row is re-read by id. If the row is gone from the database by then, the
                // lookup is null and the DMException leads to reinitialization.
                Object[] params = new Object[] {id};
                Map<Long,DigitMapRow> rows = Map.class.cast(
                		dataSource.executeQuery(queryDMRRow,params,digitMapRowsMapper)
                	);
                DigitMapRow row = rows.get(id);
                if (row == null) {
                    throw new DMException("updateDAO query returned null");
                }

                if (log.isFinerEnabled()) {
                    log.finer("Retrieved new DigitMapRow "+row);
                }
                
                // The table entry is stored before the router insert. If the insert throws, reinit
                // rebuilds both views from the database, so they do not stay out of step.
                digitMapTable.put(id, row);
                insertRowIntoDmrMap(dmrMap,id,row);
            }
        } catch (DMException e) {
            log.error("Error updating "+DigitMapRouterDAO.class.getSimpleName()
                            +" object; re-initializing",e);
            // Any DMException from the delete, query or insert triggers a full reload. If the
            // status is not okay afterwards, the success logging is skipped.
            reinit();
            if (!okay()) {
                log.finer("Update NOT successful.");
                return;
            }
        }
                
        if (log.isFineEnabled()) {
            log.fine(DigitMapRouterDAO.class.getSimpleName() + " update successful");
        }
        if (log.isFinestEnabled()) {
            log.finest(toString());
        }
    }
    
    
    /**
     * Lists the tables that can be updated to affect the
     * dmrMap/digitMapTable structures.
     */
    public List<String> getDependentTables() {
        // A new list is built on each call. updateDAO checks each event's table name against it,
        // and "digitmap" is the only entry.
        List<String> list = new ArrayList<String>();
        list.add("digitmap");
        return list;
    }
    
    /**
     * Returns the DigitMapRow data for the given id.
     */
    public DigitMapRow getDigitMapRow(Long digitMapRowId) {
        // Returns null for an unknown id. No lock is taken because the map is concurrent and
        // replaced only by reference.
        return digitMapTable.get(digitMapRowId);
    }
    
    /**
     * Returns the DigitMapRouter for the given keys (null keys are
     * looked up as 0), or null if not found.
     */
    public DigitMapRouter getDigitMapRouter(Long origPatternSetId, 
                    Long domainId, Long locationId) {
    	
    	// Null keys become 0 to match rows whose id columns were NULL. For example, (null, 5,
    	// null) is looked up as 0, then 5, then 0.
    	Long origPatSetKey = origPatternSetId;
    	if ( origPatSetKey == null ) {
    		origPatSetKey = 0L;
    	}
    	Long domainKey = domainId;
    	if ( domainKey == null ) {
    		domainKey = 0L;
    	}
    	Long locationKey = locationId;
    	if ( locationKey == null ) {
    		locationKey = 0L;
    	}
    	
    	Map<Long, Map<Long,DigitMapRouter>> domainMap = dmrMap.get(origPatSetKey);
        if (domainMap == null) {
        	if (log.isFineEnabled()) {
                // The log shows the caller's original arguments, so null keys appear as null
                // rather than 0.
                log.fine("DigitMapRouter for origPatternSet "+origPatternSetId+
                		" domain "+domainId+" and location "+locationId+" not found");
            }
            return null;
        }
                
        Map<Long, DigitMapRouter> origMap = domainMap.get(domainKey);
        if (origMap == null) {
        	if (log.isFineEnabled()) {
                log.fine("DigitMapRouter for origPatternSet "+origPatternSetId+
                		" domain "+domainId+" and location "+locationId+" not found");
            }
            return null;
        }
        
        // Only an exact match on the location key is returned; there is no fallback to a 0
        // location.
        DigitMapRouter dmr = origMap.get(locationKey);
                
        if (log.isFineEnabled()) {
            log.fine("DigitMapRouter for origPatternSet "+origPatternSetId+
            		" domain "+domainId+" and location "+locationId+
            		((dmr==null)?" not found":" found"));
        }
        return dmr;
    }
    
  	@SMConsole(description = "Get the global Digit Map Router.")
    public String getAllDigitMapRouter() {
        StringBuffer buf = new StringBuffer(1024);
        // Output is the header followed by one block per router, such as a line "3_0_12:" and then
        // that router's tree dump. Iteration is unlocked and works over the concurrent maps even
        // while updateDAO changes them.
        buf.append("Key: OrigPatternSetID_SIPDomainID_LocationID");
        for (Map.Entry<Long,Map<Long,Map<Long,DigitMapRouter>>> origEntry : 
        		dmrMap.entrySet()) {
        	Long origPatternSetId = origEntry.getKey();
        	for ( Map.Entry<Long,Map<Long,DigitMapRouter>> domainEntry :
        			origEntry.getValue().entrySet()) {
        		Long sipDomainId = domainEntry.getKey();
        		for ( Map.Entry<Long,DigitMapRouter> dmrEntry :
        				domainEntry.getValue().entrySet()) {
        			buf.append("\n");
        			buf.append(origPatternSetId);
        			buf.append("_");
        			buf.append(sipDomainId);
        			buf.append("_");
        			buf.append(dmrEntry.getKey());
            		buf.append(":\n");
            		buf.append(dmrEntry.getValue().dumpTree());
        		}       		
        	}
        }
        return buf.toString();
    }
    
    public static void setLogLevelForJUnit() {
        // Changes the level of the static logger, so it affects every instance, not only tests.
        log.setLevel(LogLevel.INFO);
    }

	protected void handleFailureEvent(Exception e) {
		// Reports the failure with this DAO as its source. init calls it after logging the error,
		// including on a partial load.
		GenericAlarmHandler.handleFailureEvent(this, e);
	}

}
