/*
 * Builds an in-memory lookup of DigitMapRouter objects from the digitmap table, keyed first by
 * origination pattern set id, then by SIP domain id, then by routing origination id, with a flat
 * id-to-row table kept alongside. init runs the full query, builds both maps in temporaries and
 * then swaps them in. updateDAO applies a replication event for one row by removing that row's old
 * patterns and, for INSERT or UPDATE, re-reading the row and inserting it again. The two mutating
 * methods are synchronized, while getDigitMapRouter and getDigitMapRow read the concurrent maps
 * without taking the lock. Deletes find the router to edit through the row held in digitMapTable,
 * so both maps must describe the same rows.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmLoggerUtil;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.DigitMapRouter;
import com.jaltatia.asm.datamgr.objectapi.DigitMapRow;
import com.jaltatia.asm.datamgr.objectapi.DigitPattern;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;

public class DigitMapRouterDAO extends DataAccessObject {

	private static final Logger log = AsmLogger
			.getLogger(DigitMapRouterDAO.class);

	/**
	 * Three levels: origination pattern set id, then SIP domain id, then routing origination id.
	 * Each DigitMapRouter holds the patterns of every row that shares those three ids.
	 */
	protected Map<Long, Map<Long, Map<Long, DigitMapRouter>>> dmrMap = 
		new ConcurrentHashMap<Long, Map<Long, Map<Long, DigitMapRouter>>>();
	/**
	 * Row id to row. deleteRowFromDmrMap relies on this copy to know which router holds a row's
	 * patterns.
	 */
	protected Map<Long, DigitMapRow> digitMapTable  = 
		new ConcurrentHashMap<Long, DigitMapRow>();

	public static final String queryDMR = "SELECT id, "
			+ "mindigits, " + "maxdigits, " + "digitpattern, " + "deny, "
			+ "routingorigination_id, " + "sipdomain_id, "
			+ "digitmap_origination_pattern_set_id, " + "treatasemergency "
			+ "FROM digitmap";

	/**
	 * Same columns as queryDMR, limited to one id, so digitMapRowsMapper can read both results.
	 */
	public static final String queryDMRRow = "SELECT id, "
			+ "mindigits, " + "maxdigits, " + "digitpattern, " + "deny, "
			+ "routingorigination_id, " + "sipdomain_id, "
			+ "digitmap_origination_pattern_set_id, " + "treatasemergency "
			+ "FROM digitmap " + "WHERE id = ?";

	/**
	 * Returns a Map of row id to DigitMapRow. An empty result set gives an empty map, not null.
	 */
	protected static final ResultSetMapper digitMapRowsMapper = new ResultSetMapper() {
		@Override
		public Object mapResults(ResultSet rs) throws SQLException {

			// A ConcurrentHashMap, because init installs this map directly as digitMapTable, which
			// is read without locking.
			Map<Long, DigitMapRow> digRowMap = new ConcurrentHashMap<Long, DigitMapRow>();

			while (rs.next()) {
				long id = rs.getLong("id");
				digRowMap.put(
						id,
						new DigitMapRow(id, rs.getShort("mindigits"), rs
								.getShort("maxdigits"), rs
								.getString("digitpattern"), rs
								.getBoolean("deny"), rs
								.getLong("routingorigination_id"), rs
								.getLong("sipdomain_id"), rs
								.getLong("digitmap_origination_pattern_set_id"),
								rs.getBoolean("treatasemergency")));
			}
			return digRowMap;
		}
	};

	/**
	 * Creates any missing level on the path to the row's router, then inserts each of the row's
	 * patterns. If one pattern fails, the patterns already inserted and the levels already created
	 * stay in place. Argument and unsupported-operation errors from the router are rethrown as
	 * DMException.
	 */
	protected void insertRowIntoDmrMap(
			Map<Long, Map<Long, Map<Long, DigitMapRouter>>> dmrMap, Long id,
			DigitMapRow row) throws DMException {

		if (row == null) {
			return;
		}

		// The mapper reads these ids with getLong, which yields 0 for SQL NULL; getDigitMapRouter
		// likewise looks up null arguments under key 0.
		Long origPatSetId = row.getOrigPatternSetId();
		Long sipDomainId = row.getSipDomainId();
		Long routingOriginationId = row.getRoutingOrigId();

		Map<Long, Map<Long, DigitMapRouter>> domainMap = dmrMap
				.get(origPatSetId);
		if (domainMap == null) {
			domainMap = new ConcurrentHashMap<Long, Map<Long, DigitMapRouter>>();
			dmrMap.put(origPatSetId, domainMap);
		}

		Map<Long, DigitMapRouter> origMap = domainMap.get(sipDomainId);
		if (origMap == null) {
			origMap = new ConcurrentHashMap<Long, DigitMapRouter>();
			domainMap.put(sipDomainId, origMap);
		}

		DigitMapRouter dmr = origMap.get(routingOriginationId);
		if (dmr == null) {
			dmr = new DigitMapRouter();
			origMap.put(routingOriginationId, dmr);
		}

		try {
			for (DigitPattern pattern : row.getDigitPatterns()) {
				dmr.insert(pattern, row);
			}
		} catch (IllegalArgumentException e1) {
			throw new DMException(e1);
		} catch (UnsupportedOperationException e2) {
			throw new DMException(e2);
		}

		if (log.isFineEnabled()) {
			log.fine("Inserted " + row + " into DigitMapRouter");
		}

	}

	/**
	 * Mirrors insertRowIntoDmrMap. A missing level means the two maps disagree and is reported as
	 * DMException, which updateDAO answers by reloading everything.
	 */
	private void deleteRowFromDmrMap(DigitMapRow row) throws DMException {

		if (row == null) {
			return;
		}

		Map<Long, Map<Long, DigitMapRouter>> domainMap = dmrMap.get(row
				.getOrigPatternSetId());
		if (domainMap == null) {
			throw new DMException(row
					+ " existed in digitMapTable but not in dmrMap!");
		}

		Map<Long, DigitMapRouter> origMap = domainMap
				.get(row.getSipDomainId());
		if (origMap == null) {
			throw new DMException(row
					+ " existed in digitMapTable but not in dmrMap!");
		}

		DigitMapRouter dmr = origMap.get(row.getRoutingOrigId());
		if (dmr == null) {
			throw new DMException(row
					+ " existed in digitMapTable but not in dmrMap!");
		}

		for (DigitPattern pattern : row.getDigitPatterns()) {
			try {
				dmr.delete(pattern, row);
			} catch (UnsupportedOperationException e) {
				// A pattern already absent from the router is tolerated, and the later patterns
				// of this row are still deleted.
				if (!"pattern/min/max not found".equals(e.getMessage())) {
					throw new DMException(e);
				}
			}
		}

		// Empty levels are pruned from the bottom up, so a lookup returns null instead of an empty
		// router and the console dump leaves them out.
		if (dmr.isEmpty()) {
			origMap.remove(row.getRoutingOrigId());
			if (origMap.isEmpty()) {
				domainMap.remove(row.getSipDomainId());
				if (domainMap.isEmpty()) {
					dmrMap.remove(row.getOrigPatternSetId());
				}
			}
		}

		if (log.isFineEnabled()) {
			log.fine("Removed " + row + " from DigitMapRouter");
		}
	}

	@Override
	public Object getMainCollection() {
		// No single collection is exposed; callers go through getDigitMapRouter and
		// getDigitMapRow.
		return null;
	}

	@Override
	public synchronized void init() {

		if (log.isFineEnabled()) {
			log.info("Initializing " + DigitMapRouterDAO.class.getSimpleName());
		}
		
		// The maps are built in temporaries and assigned at the end, so lookups keep using the old
		// maps until loading finishes. The assignment also runs after a failed row, which installs
		// the other rows, but not when the query fails.
		Map<Long, Map<Long, Map<Long, DigitMapRouter>>> dmrMapTMP = 
			new ConcurrentHashMap<Long, Map<Long, Map<Long, DigitMapRouter>>>();
		Map<Long, DigitMapRow> digitMapTableTMP = new ConcurrentHashMap<Long, DigitMapRow>();
		boolean loaded = false;

		try {
			DMException innerException = null;
			Object[] params = new Object[0];
			digitMapTableTMP = (Map<Long, DigitMapRow>) dataSource
					.executeQuery(queryDMR, params, digitMapRowsMapper);
			loaded = true;

			for (Map.Entry<Long, DigitMapRow> entry : digitMapTableTMP
					.entrySet()) {
				try {
					insertRowIntoDmrMap(dmrMapTMP, entry.getKey(), entry
							.getValue());
				} catch (DMException e1) {
					setStatus(DataMgr.Status.FAIL);
					log.error("Error on initializing for key=" + entry.getKey()
							+ ", and value=" + entry.getValue(), e1);
					innerException = e1;
				}
			}
			// innerException holds only the error of the last failing row. Throwing it sends
			// control to the alarm handling below.
			if (failed() && (innerException != null)) {
				throw (innerException);
			}

			setStatus(DataMgr.Status.OKAY);

		} catch (DMException e2) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e2);
			GenericAlarmHandler.handleFailureEvent(this, e2);
			// The query itself failed, so the old maps stay in use.
			if (!loaded) {
				return;
			}
		}
		
		dmrMap = dmrMapTMP;
		digitMapTable = digitMapTableTMP;
	}

	@Override
	public synchronized void updateDAO(DAOTableEvent event) {

		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();

		if (!getDependentTables().contains(tableName) || operation == null) {
			return;
		}

		Long id = event.getKey();

		if (log.isFineEnabled()) {
			log.fine(DigitMapRouterDAO.class.getSimpleName() + ".updateDAO: "
					+ operation + " " + tableName + " " + id);
		}

		try {
			// Removing the old row first lets an UPDATE move a row. If row 7 changes from SIP
			// domain 1 to domain 2, its patterns leave the domain-1 router before they are
			// inserted under domain 2.
			DigitMapRow remRow = digitMapTable.remove(id);
			if (remRow != null) {
				deleteRowFromDmrMap(remRow);
			} else {
				// Only an INSERT of a new id is expected to find no earlier row.
				if (operation != DAOReplicationEvent.OperationType.INSERT) {
					log
							.warn("Tried to remove a DigitMapRow for a "
									+ operation
									+ " that didn't exist; we are probably out of sync.");
				}
			}

			if ((operation == DAOReplicationEvent.OperationType.UPDATE)
					|| (operation == DAOReplicationEvent.OperationType.INSERT)) {
				Object[] params = new Object[1];
				params[0] = id;
				Map<Long, DigitMapRow> rows = (Map<Long, DigitMapRow>) dataSource
						.executeQuery(queryDMRRow, params, digitMapRowsMapper);
				DigitMapRow row = rows.get(id);
				// No row comes back if the id has already gone from the database, and the reload
				// that follows brings the maps in line.
				if (row == null) {
					throw new DMException("updateDAO query returned null");
				}

				if (log.isFinerEnabled()) {
					log.finer("Retrieved new DigitMapRow " + row);
				}

				// The row goes into digitMapTable before its patterns are inserted. If insertion
				// fails, reinit rebuilds both maps.
				digitMapTable.put(id, row);
				insertRowIntoDmrMap(dmrMap, id, row);
			}

		} catch (DMException e) {
			log.error("Error updating " + DigitMapRouterDAO.class.getSimpleName() + " object; re-initializing", e);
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

	@Override
	public List<String> getDependentTables() {
		// A new list on each call. Only events for the digitmap table reach the rest of updateDAO.
		List<String> list = new ArrayList<String>();
		list.add("digitmap");
		return list;
	}

	public DigitMapRow getDigitMapRow(Long digitMapRowId) {
		return digitMapTable.get(digitMapRowId);
	}

	/**
	 * A null id is looked up as 0, matching rows whose column was SQL NULL. The result is null
	 * when any of the three levels has no entry.
	 */
	public DigitMapRouter getDigitMapRouter(Long origPatternSetId,
			Long domainId, Long locationId) {
		
		Long origPatSetKey = origPatternSetId;
		if (origPatSetKey == null) {
			origPatSetKey = 0L;
		}
		Long domainKey = domainId;
		if (domainKey == null) {
			domainKey = 0L;
		}
		Long locationKey = locationId;
		if (locationKey == null) {
			locationKey = 0L;
		}
		
		Map<Long, Map<Long, DigitMapRouter>> domainMap = dmrMap
				.get(origPatSetKey);
		if (domainMap == null) {
			if (log.isFineEnabled()) {
				log.fine("DigitMapRouter for origPatternSet "
						+ origPatternSetId + " domain " + domainId
						+ " and location " + locationId + " not found");
			}
			return null;
		}

		Map<Long, DigitMapRouter> origMap = domainMap.get(domainKey);
		if (origMap == null) {
			if (log.isFineEnabled()) {
				log.fine("DigitMapRouter for origPatternSet "
						+ origPatternSetId + " domain " + domainId
						+ " and location " + locationId + " not found");
			}
			return null;
		}

		DigitMapRouter dmr = origMap.get(locationKey);
		if (log.isFineEnabled()) {
			log.fine("DigitMapRouter for origPatternSet " + origPatternSetId
					+ " domain " + domainId + " and location " + locationId
					+ (dmr == null ? " not found" : " found"));
		}
		return dmr;
	}

	@SMConsole(description = "Get the global Digit Map Router.")
	public String getAllDigitMapRouter() {

		StringBuffer buf = new StringBuffer(1024);
		// Each router is written as a key line such as "5_2_0:", followed by the router's dumpTree
		// output.
		buf.append("Key: OrigPatternSetID_SIPDomainID_LocationID");
		
		for (Map.Entry<Long,Map<Long,Map<Long,DigitMapRouter>>> origEntry : dmrMap.entrySet()) {
			Long origPatternSetId = origEntry.getKey();
			for (Map.Entry<Long, Map<Long, DigitMapRouter>> domainEntry : origEntry.getValue().entrySet()) {
				Long sipDomainId = domainEntry.getKey();
				for (Map.Entry<Long,DigitMapRouter> dmrEntry : domainEntry.getValue().entrySet()) {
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
	
	/**
	 * Sets this class's logger to INFO, for use in unit tests.
	 */
	public static void setLogLevelForJUnit() {
		AsmLoggerUtil.setLogLevel(DigitMapRouterDAO.class, Level.INFO);
	}
	
}
