/*
 * Caches the asmpatterntoappset rows and resolves a digit string to the AppSetPattern that a
 * per-domain DigitTree picks as its best match. Rows are held twice: in an id-keyed map, and in
 * one DigitTree per csdomain_id. insertPattern() and deletePattern() place and remove each pattern
 * in those trees by its digit pattern and its minimum and maximum length. init() builds both
 * structures in temporary maps and swaps them in under the write lock, updateDAO() edits them in
 * place for one replicated row under the same lock, and the read methods take the read lock. After
 * a row update that succeeds, listeners are given the old and new pattern.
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
import com.jaltatia.asm.datamgr.objectapi.AppSetPattern;
import com.jaltatia.asm.datamgr.objectapi.DigitTree;
import com.jaltatia.asm.datamgr.objectapi.DigitTreeNodeMatcher;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSetPatternDAO extends DataAccessObject {

  private static final Logger log = AsmLogger.getLogger(AppSetPatternDAO.class);

  /**
   * Id-keyed cache of every loaded pattern, also handed out by getMainCollection().
   */
  private Map<Long, AppSetPattern> appSetPatternMap = new HashMap<Long, AppSetPattern>();

  // map for each csdomain_id
  private Map<Long, DigitTree<AppSetPattern>> treeMap = new HashMap<Long, DigitTree<AppSetPattern>>();

  /**
   * Full-table load used by init(); these column names must match what appSetPatternMapper reads
   * by name.
   */
  public static final String getAppSetPatterns = "SELECT id, digitpattern, mindigits, maxdigits, "
                                                 + "csdomain_id, origappset_id, termappset_id, "
                                                 + "zr_template_id, emer_origappset_id, emer_termappset_id "
                                                 + "FROM asmpatterntoappset";

  /**
   * Same columns for one id, used by updateDAO().
   */
  public static final String getAppSetPatternById = "SELECT id, digitpattern, mindigits, maxdigits, "
                                                    + "csdomain_id, origappset_id, termappset_id, "
                                                    + "zr_template_id, emer_origappset_id, emer_termappset_id "
                                                    + "FROM asmpatterntoappset WHERE id = ?";

  public AppSetPatternDAO() {
    super(true);
  }

  /**
   * Provides a mapper for the AppSetPatterns
   * 
   */
  public ResultSetMapper getAppSetPatternMapper() {
    return appSetPatternMapper;
  }

  /**
   * Shared mapper building a HashMap from id to AppSetPattern; init() casts its result to HashMap,
   * so it must keep returning that type.
   */
  private static final ResultSetMapper appSetPatternMapper = new ResultSetMapper() {

                                                             @Override
                                                             public Object mapResults(ResultSet rs) throws SQLException {
                                                               Map<Long, AppSetPattern> map = new HashMap<Long, AppSetPattern>();
                                                               while (rs.next()) {
                                                                 Long id = rs.getLong("id");
                                                                 Long domainId = rs.getLong("csdomain_id");
                                                                 // A csdomain_id of 0, which getLong also returns for
                                                                 // SQL NULL, is stored as null, so all patterns
                                                                 // without a domain go into the tree kept under the
                                                                 // null key of treeMap.
                                                                 if (domainId.longValue() == 0)
                                                                   domainId = null;
                                                                 // The other numeric columns are read with getLong or
                                                                 // getInt, which give 0 for SQL NULL; zr_template_id
                                                                 // alone is read with getObject, so a NULL there
                                                                 // stays null.
                                                                 map.put(id, new AppSetPattern(id, rs.getString("digitpattern"),
                                                                                               rs.getInt("mindigits"), rs
                                                                                                                         .getInt("maxdigits"),
                                                                                               domainId, rs.getLong("origappset_id"),
                                                                                               rs.getLong("termappset_id"),
                                                                                               (Long) rs.getObject("zr_template_id"),
                                                                                               rs
                                                                                                 .getLong("emer_origappset_id"),
                                                                                               rs
                                                                                                 .getLong("emer_termappset_id")));
                                                               }
                                                               return map;
                                                             }
                                                           };

  @Override
  public Object getMainCollection() {
    return appSetPatternMap;
  }

  @Override
  public synchronized void init() {

    if (log.isFineEnabled())
      log.fine("Initializing " + AppSetPatternDAO.class.getSimpleName());

    Object[] params = {};

    // temporary collections to be swapped in upon success
    Map<Long, DigitTree<AppSetPattern>> treeMapTMP = new HashMap<Long, DigitTree<AppSetPattern>>();

    Map<Long, AppSetPattern> appSetPatternMapTMP;

    try {
      // A query failure marks the DAO FAIL, raises an alarm and returns before the swap, so the
      // previous cache stays in place.
      appSetPatternMapTMP = (HashMap<Long, AppSetPattern>) dataSource.executeQuery(getAppSetPatterns, params,
                                                                                   getAppSetPatternMapper());
    } catch (DMException e) {
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      GenericAlarmHandler.handleFailureEvent(this, e);
      return;
    }

    try {
      // The trees are built in treeMapTMP, which no other thread can reach yet, so this loop runs
      // without the lock.
      for (AppSetPattern pattern : appSetPatternMapTMP.values())
        insertPattern(treeMapTMP, pattern);
      setStatus(DataMgr.Status.OKAY);
    }
    catch (Exception e) {
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      GenericAlarmHandler.handleFailureEvent(this, e);
    }

    try {
      // Both fields are replaced inside one write-lock section, so a reader never pairs the new
      // map with the old trees.
      lock.acquireWriteLock();
      appSetPatternMap = appSetPatternMapTMP;
      treeMap = treeMapTMP;
    }
    finally {
      lock.releaseWriteLock();
    }
  }

  @Override
  public void updateDAO(DAOTableEvent event) {

    // Records whether this thread still holds the write lock: the catch block may release it
    // early, and the finally block must then not release it again.
    boolean locked = false;
    DAOReplicationEvent.OperationType operation = event.getOperation();
    String tableName = event.getTableName();

    if (!getDependentTables().contains(tableName) || operation == null)
      return;

    Long id = event.getKey();

    if (log.isFineEnabled())
      log.fine(AppSetPatternDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);

    AppSetPattern oldAppSetPattern = null;
    AppSetPattern newAppSetPattern = null;
    lock.acquireWriteLock();
    locked = true;

    try {

      if (tableName.equals("asmpatterntoappset")) {

        // The old pattern leaves both the map and its tree for every operation. For example, an
        // UPDATE that moves a pattern from domain 3 to domain 5 removes it from tree 3, and
        // insertPattern() below puts it into tree 5, creating that tree if needed.
        oldAppSetPattern = appSetPatternMap.remove(id);
        if (oldAppSetPattern != null)
          deletePattern(oldAppSetPattern);
        else if (operation == DAOReplicationEvent.OperationType.DELETE)
          /*
           * if our DAO has no such entry for DELETE, we can't do anything
           * about it anyway
           */
          log.warn("AppSetPattern was null for " + event.getOperation() + " " + id + "; we are probably out of sync");

        // INSERT, UPDATE and any other non-DELETE operation re-read the row. Exactly one result
        // carrying the requested id is required, and anything else raises a DMException that leads
        // to a full reload.
        if (operation != DAOReplicationEvent.OperationType.DELETE) {
          Object[] params = { id };
          Map<Long, AppSetPattern> map = (Map<Long, AppSetPattern>) dataSource
            .executeQuery(getAppSetPatternById, params, getAppSetPatternMapper());
          if (map.size() != 1)
            throw new DMException(AppSetPatternDAO.class.getSimpleName() + ".updateDAO: read " + map.size()
                                  + " AppSetPatterns(" + id + ") from database");
          newAppSetPattern = map.get(id);
          if (newAppSetPattern == null)
            throw new DMException(AppSetPatternDAO.class.getSimpleName() + ".updateDAO: failed to read AppSetPattern(" + id
                                  + ") from database");
          appSetPatternMap.put(id, newAppSetPattern);
          // Writes into the live treeMap; readers are kept out by the write lock held since before
          // the try.
          insertPattern(treeMap, newAppSetPattern);
        }
      }
      else
        log.warn("Got an event not registered to this DAO: " + event);
    }
    catch (DMException e) {
      // The lock is released before reinit(), so the reload runs while this thread does not hold
      // the write lock; clearing locked stops the finally block from releasing it a second time.
      if (locked) {
        lock.releaseWriteLock();
        locked = false;
      }
      log.warn("Failed updating " + AppSetPatternDAO.class.getSimpleName() + " for " + tableName + " " + operation + " " + id
               + "; re-initializing", e);
      reinit();
      if (!okay())
        log.error(getClass().getSimpleName() + " Update NOT successful!");
      // Returning here skips updateListeners(), so listeners are not told of a change that ended
      // in a full reload.
      return;
    }
    finally {
      if (locked) {
        lock.releaseWriteLock();
        locked = false;
      }
    }
    // Called after the lock is released. oldAppSetPattern is null when no cached entry existed,
    // newAppSetPattern is null for a DELETE, and both are null for an event from an unregistered
    // table.
    updateListeners(oldAppSetPattern, newAppSetPattern);

    if (log.isFineEnabled())
      log.fine(AppSetPatternDAO.class.getSimpleName() + " update successful");
  }

  @Override
  public List<String> getDependentTables() {
    List<String> list = new ArrayList<String>();
    list.add("asmpatterntoappset");
    return list;
  }

  /*
   * Insert an AppSetPattern into the DigitTree
   */
  public void insertPattern(Map<Long, DigitTree<AppSetPattern>> treeMap,
                            AppSetPattern pattern) {
    // Takes the target map as a parameter so init() can fill a temporary map while updateDAO()
    // passes the live one; when the live map is passed, the write lock must be held.
    Long csdomain_id = pattern.getCsdomain_id();
    DigitTree<AppSetPattern> domainTree = treeMap.get(csdomain_id);
    if (domainTree == null) {
      domainTree = new DigitTree<AppSetPattern>();
      treeMap.put(csdomain_id, domainTree);
    }
    // mindigits and maxdigits are narrowed to short here, so they must lie within the short range
    // of up to 32767.
    domainTree.insert(pattern.getDigitpattern(), (short) pattern.getMindigits(), (short) pattern
                                                                                             .getMaxdigits(), pattern,
                      new DigitTreeNodeMatcher<AppSetPattern>());
  }

  /*
   * Delete an AppSetPattern from the DigitTree
   */
  public void deletePattern(AppSetPattern pattern) {
    // Works only on the live treeMap, which updateDAO() calls it on while holding the write lock;
    // the same digit pattern and length bounds used at insertion locate the entry.
    Long csdomain_id = pattern.getCsdomain_id();
    DigitTree<AppSetPattern> domainTree = treeMap.get(csdomain_id);
    if (domainTree != null)
      domainTree.delete(pattern.getDigitpattern(), (short) pattern.getMindigits(), (short) pattern.getMaxdigits(),
                        new DigitTreeNodeMatcher<AppSetPattern>());
    else
      log.warn("Tried to delete AppSetPattern " + pattern.getId() + ", but domain " + csdomain_id + " did not exist");
  }

  public AppSetPattern getAppSetPattern(Long domainId, String digits) {
    try {
      lock.acquireReadLock();
      // A null domainId finds the tree of patterns stored without a domain; a domain with no tree
      // gives null without consulting any tree.
      DigitTree<AppSetPattern> domainTree = treeMap.get(domainId);
      if (domainTree == null) {
        if (log.isFinerEnabled())
          log.finer("getAppSetPattern(" + domainId + ", " + digits + ") returns null");
        return null;
      }
      // The choice among several matching patterns is made by DigitTree.findBestMatch, using a
      // fresh matcher for each lookup.
      AppSetPattern pattern = domainTree.findBestMatch(digits, new DigitTreeNodeMatcher<AppSetPattern>());
      if (log.isFinerEnabled())
        log.finer("getAppSetPattern(" + domainId + ", " + digits + ") returns " + pattern);
      return pattern;
    }
    finally {
      lock.releaseReadLock();
    }
  }

  /**
   * @return all AppSetPatterns
   * 
   */
  @SMConsole(description = "Get all provisioned AppSetPatterns.")
  public Map<Long, AppSetPattern> getAllAppSetPatterns() {
    // Returns a copy of the cache map taken under the read lock, so the caller can iterate it
    // while updates change the cache.
    try {
      lock.acquireReadLock();
      return new HashMap<Long, AppSetPattern>(appSetPatternMap);
    }
    finally {
      lock.releaseReadLock();
    }
  }
}
