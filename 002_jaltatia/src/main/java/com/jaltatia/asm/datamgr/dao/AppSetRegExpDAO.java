/*
 * Keeps an in-memory cache of the asmregexptoappset rows, each pairing an address pattern with
 * originating, terminating and emergency app set IDs, and finds the entry that first matches a
 * given address. init() loads all rows into a fresh ID map and a fresh sorted set, and swaps both
 * in only if the query succeeded. Replication events for the table re-read or drop one entry in
 * both collections, and a failed re-read falls back to a full reinit. Matching walks the sorted
 * set, so the entries' own ordering decides which pattern wins.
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
import com.jaltatia.asm.datamgr.objectapi.AppSetRegExp;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.Level;

/**
 * Data Access object for retrieving AppSets that should be used based upon
 * calling/called Extension.
 */
public class AppSetRegExpDAO extends DataAccessObject implements Serializable {

	private static final long serialVersionUID = 8229479868651843012L;

	protected final Logger log = AsmLogger
			.getLogger(AppSetRegExpDAO.class);

	/**
	 * Must hold the same objects as ranked, because updateAppSetRegexpmap finds the set element to
	 * remove through this map.
	 */
	protected Map<Long, AppSetRegExp> appsetRegexpMap = new ConcurrentHashMap<Long, AppSetRegExp>();

	/**
	 * No comparator is given, so the order comes from AppSetRegExp's natural ordering, and that
	 * order is the match priority used by getMatchingAppSetRegExp.
	 */
	protected ConcurrentSkipListSet<AppSetRegExp> ranked = new ConcurrentSkipListSet<AppSetRegExp>();

	protected static final String getAppSetRegExpMaps = "SELECT id, pattern, origappset_id, termappset_id, "
			+ "emer_origappset_id, emer_termappset_id FROM asmregexptoappset";

	protected static final String getAppSetRegExpMap = "SELECT id, pattern, origappset_id, termappset_id, "
			+ "emer_origappset_id, emer_termappset_id FROM asmregexptoappset WHERE id = ?";

	/**
	 * Must be an instance field, since its body uses the instance logger log.
	 */
	protected final ResultSetMapper appsetRegexpMapper = new ResultSetMapper() {

		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, AppSetRegExp> map = new ConcurrentHashMap<Long, AppSetRegExp>();

			while (rs.next()) {
				try {
					// JDBC getLong returns 0 for SQL NULL, so a missing app set column becomes 0
					// in the entry.
					long id = rs.getLong("id");

					AppSetRegExp appsetregexp = new AppSetRegExp(
							id,
							rs.getString("pattern"),
							rs.getLong("origappset_id"),
							rs.getLong("termappset_id"),
							rs.getLong("emer_origappset_id"),
							rs.getLong("emer_termappset_id"));

					map.put(id, appsetregexp);
				} catch (PatternSyntaxException e) {
					log.error("appsetregexpMapper()", e);
				}
			}
			return map;
		}
	};

	public void updateDAO(DAOTableEvent event) {

		// Check to see if it is in the list of tables that we depend on.
		DAOReplicationEvent.OperationType operation = event
				.getOperation();

		String tableName = event.getTableName();

		// (INSERT or UPDATE or DELETE)
		if (this.getDependentTables().contains(tableName) && operation != null) {

			Long id = event.getKey();

			if (log.isFineEnabled()) {
				log.fine(AppSetRegExpDAO.class.getSimpleName()
						+ ".updateDAO: " + operation + " " + tableName + " "
						+ id);
			}

			if (tableName.equalsIgnoreCase("asmregexptoappset"))
				/*
				 * If we're updating/inserting/deleting this object, do
				 * it...
				 */
				updateAppSetRegexpmap(id, operation);

			else {

				if (log.isFineEnabled()) {
					log.fine(AppSetRegExpDAO.class.getSimpleName()
							+ " update successful");
				}

			}
		}
	}

	@Override
	public List<String> getDependentTables() {
		List<String> list = new ArrayList<String>();
		list.add("asmregexptoappset");
		return list;
	}

	@Override
	protected Object getMainCollection() {
		return null;
	}

	@Override
	public void init() {

		if (log.isFineEnabled()) {
			log.fine("Initializing " + AppSetRegExpDAO.class.getSimpleName());
		}

		// This implementation of AppSetRegExpDAO wants to use ConcurrentSkipListSet
		// to perform the ranking of the matched patterns and
		// use the ConcurrentHashMap for a mapping of all AppSetRegExp objects
		// and their ID's
		ConcurrentSkipListSet<AppSetRegExp> rankedTMP = new ConcurrentSkipListSet<AppSetRegExp>();
		// Built separately and assigned to the fields only after the query and ranking succeed, so
		// a failed load leaves the previous map and set in place.
		Map<Long, AppSetRegExp> regexpMapTMP;
		try {
			Object[] params = {};
			regexpMapTMP = (Map<Long, AppSetRegExp>) dataSource
					.executeQuery(getAppSetRegExpMaps,
							params, appsetRegexpMapper);
			for (AppSetRegExp appsetregexp : regexpMapTMP
					.values()) {
				rankedTMP.add(appsetregexp);
			}
			setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + this.getClass().getSimpleName(),
					e);
			handleFailureEvent(e);
			return;
		}
		appsetRegexpMap = regexpMapTMP;
		ranked = rankedTMP;
	}

	protected void handleFailureEvent(Exception e) {
		GenericAlarmHandler.handleFailureEvent(this, e);
	}

	/**
	 * Update the AppSetRegExp with the given id in the map and the ranked
	 * list. On INSERT or UPDATE the row is re-read from the database; on a
	 * read failure the DAO is re-initialized.
	 */
	private boolean updateAppSetRegexpmap(long id,
			DAOReplicationEvent.OperationType operation) {
		// The old object has to be fetched from the map and removed from ranked before its map
		// entry goes, because the set locates the element by comparing against that object.
		if (appsetRegexpMap.containsKey(id)) {
			// Remove this entry from the ranked list
			AppSetRegExp re = appsetRegexpMap.get(id);
			ranked.remove(re);
			// Remove this entry from the Map
			appsetRegexpMap.remove(id);
		}
		// A DELETE ends after the removal above; INSERT and UPDATE re-read the single row.
		if (operation == DAOReplicationEvent.OperationType.UPDATE
				|| operation == DAOReplicationEvent.OperationType.INSERT) {

			try {
				Object[] params = { id };
				Map<Long, AppSetRegExp> map = (Map<Long, AppSetRegExp>) dataSource
						.executeQuery(getAppSetRegExpMap, params,
								appsetRegexpMapper);
				// An empty result, which also happens when the stored pattern was rejected by the
				// mapper, counts as a read failure and triggers a full reinit.
				if (map.size() == 0) {
					throw new DMException("read " + map.size()
							+ " appsetregexpmap(" + id
							+ ") from database");
				}
				AppSetRegExp re = map.get(id);

				if (log.isFinerEnabled()) {
					log.finer("Retrieved new AppSetRegExp " + re);
				}
				appsetRegexpMap.put(id, re);
				ranked.add(re);
			} catch (DMException e) {
				log.error("Error updating AsmRegExpToAppSetDAO"
						+ " object; re-initializing", e);
				// Returns false only when the reload also leaves the DAO not okay; otherwise it
				// returns true even though this single update failed.
				reinit();
				if (!okay()) {
					log.error(this.getClass().getSimpleName()
							+ " Update NOT successful!");
					return false;
				}
			}
		}

		return true;
	}

	public AppSetRegExp getMatchingAppSetRegExp(
			String address) {

		// Returns the first entry in ranked order whose pattern matches the address, or null when
		// none matches or the cache is empty.
		for (AppSetRegExp regexp : ranked) {

			if (log.isFinestEnabled()) {
				log
						.finest("getMatchingAppSetRegExp(" + address
								+ "): trying " + regexp);
			}

			if (regexp.matches(address)) {
				if (log.isFinestEnabled()) {
					log.finest("getMatchingAppSetRegExp(" + address
							+ ") returning " + regexp);
				}				
				return regexp; // Handle the first one found
			}

		}

		if (log.isFinestEnabled()) {
			log.finest("getMatchingAppSetRegExp(" + address
					+ ") returned not found");
		}

		return null;

	}

	// Used only by JUnit
	public void setLogLevelForJUnit() {
		AsmLoggerUtil.setLogLevel(AppSetRegExpDAO.class, Level.INFO);
	}
	
	@SMConsole(description = "Get All The AppSet ReqExp Info.")
	public Map<Long, AppSetRegExp> getAllAppSetRegExps() {
		try {
			lock.acquireReadLock();
			// Return a read-only view
			return Collections.unmodifiableMap(appsetRegexpMap);
		} finally {
			lock.releaseReadLock();
		}
	}	

}
