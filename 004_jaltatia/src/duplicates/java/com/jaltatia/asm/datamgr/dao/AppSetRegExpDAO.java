/*
 * Keeps an in-memory cache of the asmregexptoappset rows and finds which cached regular-expression
 * entry matches an address. init() loads every row through the shared mapper into temporary
 * collections and swaps them in only when the query succeeds. updateDAO() applies single-row
 * replication events by dropping the cached entry and re-reading the row for inserts and updates.
 * Each entry is held in both an id-keyed map and a sorted set, and each change touches both, so
 * lookup by id and ordered matching stay consistent. A failed single-row refresh falls back to a
 * full re-initialization.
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
import com.jaltatia.asm.datamgr.objectapi.AppSetRegExp;
import com.jaltatia.common.logging.client.LogLevel;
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

public class AppSetRegExpDAO extends DataAccessObject
                             implements Serializable {

  private static final long serialVersionUID = 8229479868651843012L;

  protected final Logger log = AsmLogger.getLogger(AppSetRegExpDAO.class);

  /**
   * Entries keyed by row id; init() replaces the whole map, updateAppSetRegexpmap() edits it in
   * place, and getAllAppSetRegExps() exposes a read-only view of it.
   */
  protected Map<Long, AppSetRegExp> appsetRegexpMap = new ConcurrentHashMap<Long, AppSetRegExp>();

  /**
   * Holds the same entries as appsetRegexpMap, kept in AppSetRegExp's natural ordering;
   * getMatchingAppSetRegExp() walks this order and returns the first hit, so the ordering decides
   * which expression wins when several match one address.
   */
  protected ConcurrentSkipListSet<AppSetRegExp> ranked = new ConcurrentSkipListSet<AppSetRegExp>();

  /**
   * Full-table load used by init(); these column names must stay in step with what
   * appsetRegexpMapper reads by name.
   */
  protected static final String getAppSetRegExpMaps = "SELECT id, pattern, "
                                                         + "origappset_id, termappset_id, emer_origappset_id, emer_termappset_id FROM asmregexptoappset";

  /**
   * Single-row form of the query above, bound to one id parameter, used when a replication event
   * names a changed row.
   */
  protected static final String getAppSetRegExpMap = "SELECT id, pattern, "
                                                         + "origappset_id, termappset_id, emer_origappset_id, emer_termappset_id FROM asmregexptoappset WHERE id = ?";

  /**
   * Turns a result set into a ConcurrentHashMap from id to AppSetRegExp, and serves both the full
   * load and the single-row read.
   */
  protected final ResultSetMapper appsetRegexpMapper = new ResultSetMapper() {

                                                               @Override
                                                               public Object mapResults(ResultSet rs) throws SQLException {
                                                                 Map<Long, AppSetRegExp> map = new ConcurrentHashMap<Long, AppSetRegExp>();
                                                                 while (rs.next()) {
                                                                   try {
                                                                     long id = rs.getLong("id");
                                                                     AppSetRegExp appsetregexp = new AppSetRegExp(
                                                                                                                  id,
                                                                                                                  rs
                                                                                                                    .getString("pattern"),
                                                                                                                  rs
                                                                                                                    .getLong("origappset_id"),
                                                                                                                  rs
                                                                                                                    .getLong("termappset_id"),
                                                                                                                  rs
                                                                                                                    .getLong(
                                                                                                                             "emer_origappset_id"),
                                                                                                                  rs
                                                                                                                    .getLong(
                                                                                                                             "emer_termappset_id"));
                                                                     // A later row with the same id would replace the
                                                                     // earlier one in the map.
                                                                     map.put(id, appsetregexp);
                                                                   }
                                                                   catch (PatternSyntaxException e) {
                                                                     log.error("appsetregexpMapper()", e);
                                                                   }
                                                                 }
                                                                 return map;
                                                               }

                                                             };

  @Override
  public void updateDAO(DAOTableEvent event) {
    DAOReplicationEvent.OperationType operation = event.getOperation();
    String tableName = event.getTableName();
    // Events with no operation, or for a table this DAO does not list, are ignored; this
    // table-name check is exact, while the branch below compares ignoring case.
    if (!getDependentTables().contains(tableName) || operation == null)
      return;
    Long id = event.getKey();
    if (log.isFineEnabled())
      log.fine(AppSetRegExpDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);
    if (tableName.equalsIgnoreCase("asmregexptoappset")) {
      updateAppSetRegexpmap(id, operation);
    }
    else {
      if (log.isFineEnabled())
        log.fine(AppSetRegExpDAO.class.getSimpleName() + " update successful");
      return;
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

    if (log.isFineEnabled())
      log.fine("Initializing " + AppSetRegExpDAO.class.getSimpleName());

    // temporary collections to be swapped in upon success
    ConcurrentSkipListSet<AppSetRegExp> rankedTMP = new ConcurrentSkipListSet<AppSetRegExp>();
    Map<Long, AppSetRegExp> regexpMapTMP;

    try {
      Object[] params = {};
      // The empty parameter array goes with the unfiltered full-table query.
      regexpMapTMP = (Map<Long, AppSetRegExp>) dataSource.executeQuery(getAppSetRegExpMaps, params,
                                                                       appsetRegexpMapper);
      // Adding each entry to the sorted set orders it by AppSetRegExp's comparison, so the ranking
      // is rebuilt from scratch on every load.
      for (AppSetRegExp appsetregexp : regexpMapTMP.values())
        rankedTMP.add(appsetregexp);
      setStatus(DataMgr.Status.OKAY);
    }
    catch (DMException e) {
      // On a query failure the method returns before the swap, so the collections from the last
      // successful load stay in use while the status is FAIL and an alarm is raised.
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      handleFailureEvent(e);
      return;
    }
    // The fields are replaced only after both temporary collections are complete.
    appsetRegexpMap = regexpMapTMP;
    ranked = rankedTMP;
  }

  /**
   * Overridable hook that passes failures to the shared alarm handler.
   */
  protected void handleFailureEvent(Exception e) {
    GenericAlarmHandler.handleFailureEvent(this, e);
  }

  /**
   * Refreshes one cached entry. For every operation the old entry is first removed from both
   * structures, so a DELETE ends there, while an INSERT or UPDATE re-reads the row and adds the
   * fresh object. Returns false only when the fallback re-initialization still leaves the DAO not
   * okay.
   */
  private boolean updateAppSetRegexpmap(long id, DAOReplicationEvent.OperationType operation) {
    if (appsetRegexpMap.containsKey(id)) {
      AppSetRegExp re = appsetRegexpMap.get(id);
      // The entry is taken out of the sorted set before the map so the object to remove is still
      // at hand; the set locates it by the same ordering comparison used when it was added.
      ranked.remove(re);
      appsetRegexpMap.remove(id);
    }
    if (operation == DAOReplicationEvent.OperationType.UPDATE
        || operation == DAOReplicationEvent.OperationType.INSERT) {
      try {
        Object[] params = { id };
        Map<Long, AppSetRegExp> map = (Map<Long, AppSetRegExp>) dataSource
                                                                          .executeQuery(getAppSetRegExpMap,
                                                                                        params,
                                                                                        appsetRegexpMapper);
        // An empty result is turned into a DMException so the catch below rebuilds the whole
        // cache. This happens, for example, when the row is gone from the table or when its
        // pattern failed to compile and the mapper dropped it.
        if (map.size() == 0) {
          throw new DMException("read " + map.size()
                                + " appsetregexpmap(" + id
                                + ") from database");
        }
        AppSetRegExp re = map.get(id);
        if (log.isFinerEnabled())
          log.finer("Retrieved new AppSetRegExp " + re);
        appsetRegexpMap.put(id, re);
        ranked.add(re);

      }
      catch (DMException e) {
        log.error("Error updating AsmRegExpToAppSetDAO object; re-initializing", e);
        // Falls back to a full reload; the okay() check then tells whether that reload succeeded.
        reinit();
        if (!okay()) {
          log.error(getClass().getSimpleName() + " Update NOT successful!");
          return false;
        }
      }
    }
    return true;
  }

  /**
   * 
   * @param address the address to match
   * @return AppSetRegExp matched, or null if none matches
   */
  public AppSetRegExp getMatchingAppSetRegExp(String address) {

    // Linear scan in ranked order: if entries A and then B would both match "12345", A is returned
    // and B is never tested.
    for (AppSetRegExp regexp : ranked) {

      if (log.isFinestEnabled())
        log.finest("getMatchingAppSetRegExp(" + address + "): trying "
                   + regexp);

      if (regexp.matches(address)) {

        if (log.isFinestEnabled())
          log.finest("getMatchingAppSetRegExp(" + address
                     + ") returning " + regexp);

        return regexp;
      }

    }

    if (log.isFinestEnabled())
      log.finest("getMatchingAppSetRegExp(" + address
                 + ") returned not found");

    // Also the result when the set is empty, as before init() or after a failed first load.
    return null;
  }

  public void setLogLevelForJUnit() {
    log.setLevel(LogLevel.INFO);
  }

  /**
   * Get All The AppSet ReqExp Info
   * 
   * @return read-only map of id to AppSetRegExp
   */
  @SMConsole(description = "Get All The AppSet ReqExp Info.")
  public Map<Long, AppSetRegExp> getAllAppSetRegExps() {
    try {
      lock.acquireReadLock();
      // The wrapper is a live view of the map held at call time, so it reflects later per-row
      // edits but not a map swapped in by a later init(), and callers cannot modify it through it.
      return Collections.unmodifiableMap(appsetRegexpMap);
    }
    finally {
      lock.releaseReadLock();
    }
  }
}
