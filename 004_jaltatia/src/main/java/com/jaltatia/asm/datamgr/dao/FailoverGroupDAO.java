/*
 * Keeps failover groups from asm_failover_group in memory, together with a lookup from SIP entity
 * id to group id built from asm_failover_group_to_entity, and answers lookups under the inherited
 * read/write lock. init() reads both tables into new maps and swaps them in under the write lock.
 * updateDAO() then applies single-row changes for either table and falls back to reinit() when a
 * query fails. A per-SM list of groups is built lazily by getFailoverGroupsForSm and emptied
 * whenever init runs or a group row changes; listeners hear only of group-row changes.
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
import com.jaltatia.asm.datamgr.objectapi.FailoverGroup;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FailoverGroupDAO extends DataAccessObject {

  private final static Logger log = AsmLogger.getLogger(FailoverGroupDAO.class);

  /** The primary data Map */
  public Map<Long, FailoverGroup> groupMap = new HashMap<Long, FailoverGroup>();
  /** A look-up map to find a group given a SIP Entity Id */
  public Map<Long, Long> entityMap = new HashMap<Long, Long>();

  /**
   * Keyed by SM instance id, each value lists the groups that name that instance as primary or
   * secondary. Readers fill it while holding only the read lock, so it is also guarded by its own
   * monitor.
   */
  protected Map<Long, List<FailoverGroup>> smToFailoverGroupCache = new HashMap<Long, List<FailoverGroup>>();

  protected final static String getFailoverGroups = "SELECT id, domain_name, inverse_domain_name, asm_instance1, asm_instance2 FROM asm_failover_group";

  /**
   * Same columns restricted to one group, used by updateDAO to re-read a single changed row.
   */
  protected final static String getFailoverGroup = getFailoverGroups + " where id=?";

  protected final static String getFailoverGroupMappings = "SELECT asm_failover_group_id, sipentity_id FROM asm_failover_group_to_entity";

  /**
   * Selects every mapping row of one group, so updateDAO can replace all of that group's entity
   * mappings in one step.
   */
  protected final static String getFailoverGroupMapping = getFailoverGroupMappings + " WHERE asm_failover_group_id=?";

  /**
   * Builds a map keyed by group id; an empty result set gives an empty map rather than null.
   */
  protected final static ResultSetMapper failoverGroupMapper = new ResultSetMapper() {
    public Object mapResults(ResultSet rs) throws SQLException {
      Map<Long, FailoverGroup> fgs = new HashMap<Long, FailoverGroup>();
      while (rs.next()) {
        long id = rs.getLong("id");
        // ResultSet.getLong returns 0 for a SQL NULL, so a missing instance column becomes SM id
        // 0.
        fgs.put(id, new FailoverGroup(id, rs.getString("domain_name"), rs.getString("inverse_domain_name"), rs.getLong("asm_instance1"), rs.getLong("asm_instance2")));
      }
      return fgs;
    }
  };

  /**
   * Keyed by SIP entity id, so an entity listed under two groups keeps only the group from the
   * last row read.
   */
  protected final static ResultSetMapper entityToFailoverGroupMapper = new ResultSetMapper() {
    public Object mapResults(ResultSet rs) throws SQLException {
      Map<Long, Long> entityToFgMap = new HashMap<Long, Long>();
      while (rs.next()) {
        entityToFgMap.put(rs.getLong("sipentity_id"), rs.getLong("asm_failover_group_id"));
      }
      return entityToFgMap;
    }
  };

  public FailoverGroupDAO() {
    // Passes true, the value the other DAOs' constructors name supportsListeners.
    super(true);
  }
    
  @Override
  protected Object getMainCollection() {
    return groupMap;
  }

  /**
   * Loads all the Failover Group data.
   */
  @Override
  public synchronized void init() {
    if (log.isFineEnabled()) log.fine("Initializing " + FailoverGroupDAO.class.getSimpleName());

    Map<Long, FailoverGroup> groupMapTMP;
    Map<Long, Long> entityMapTMP;

    try {
      Object[] params = {};
      // Both queries run before any lock is taken, so readers keep using the old maps while the
      // database is read; the empty params array means no bind values.
      groupMapTMP = (HashMap<Long, FailoverGroup>) dataSource.executeQuery(getFailoverGroups, params, failoverGroupMapper);
      entityMapTMP = (HashMap<Long, Long>) dataSource.executeQuery(getFailoverGroupMappings, params, entityToFailoverGroupMapper);
      setStatus(DataMgr.Status.OKAY);
    } catch (DMException e) {
      // On failure the status becomes FAIL, an alarm is raised and the current maps are left
      // untouched.
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      GenericAlarmHandler.handleFailureEvent(this, e);
      return;
    }

    if (!okay()) return;

    // commit results - ready for use.
    lock.acquireWriteLock();
    try {
      // The whole maps are swapped together under the write lock, so a reader sees either the old
      // pair or the new pair. The cache is replaced because its lists were built from the old
      // groups.
      groupMap = groupMapTMP;
      entityMap = entityMapTMP;
      smToFailoverGroupCache = new HashMap<Long, List<FailoverGroup>>();
    } finally {
      lock.releaseWriteLock();
    }
  }

  /** This is used to determine what tables to listen to */
  @Override
  public List<String> getDependentTables() {
    List<String> list = new ArrayList<String>();

    // updateDAO uses this list to drop events for any other table.
    list.add("asm_failover_group");
    list.add("asm_failover_group_to_entity");
    return list;
  }

  /**
   * Updates the cache when a change to the database occurs.
   * 
   * @param event the table event describing the operation, table and record key
   */
  @Override
  public void updateDAO(DAOTableEvent event) {
    DAOReplicationEvent.OperationType operation = event.getOperation();
    String tableName = event.getTableName();

    if (!getDependentTables().contains(tableName)) return;
    if (operation == null) return;

    // For mapping-table events this key is also used as the failover group id when querying
    // getFailoverGroupMapping.
    Long id = event.getKey();

    if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id));

    FailoverGroup oldGroup = null;
    FailoverGroup newGroup = null;

    boolean locked = false;
    try {

      if (tableName.equals("asm_failover_group")) {

        // On insert or update the row is re-read before locking; if the row is no longer there,
        // newGroup stays null and the entry is just removed.
        if (DAOReplicationEvent.OperationType.DELETE != operation) {
          Object[] params = { id };
          Map<Long, FailoverGroup> map = (HashMap<Long, FailoverGroup>) dataSource.executeQuery(getFailoverGroup, params, failoverGroupMapper);
          newGroup = map.get(id);
        }
        lock.acquireWriteLock();
        locked = true;
        // Cleared because cached lists may hold the old group object; for example, if group 7
        // moves its secondary from SM 3 to SM 4, SM 3's cached list would still contain it.
        smToFailoverGroupCache.clear();
        oldGroup = groupMap.remove(id);
        if (newGroup != null) groupMap.put(id, newGroup);
      }

      else {

        // All of this group's mappings are replaced by the rows just read. For example, if group 5
        // mapped entities 10 and 11 and now maps 11 and 12, then 10 is dropped, and 11 and 12
        // point to 5.
        Object[] params = { id };
        Map<Long, Long> map = (HashMap<Long, Long>) dataSource.executeQuery(getFailoverGroupMapping, params, entityToFailoverGroupMapper);
        lock.acquireWriteLock();
        locked = true;
        // Keys are gathered first because removing from a HashMap while iterating its entrySet
        // would throw ConcurrentModificationException.
        Set<Long> keys = new HashSet<Long>();
        for (java.util.Map.Entry<Long, Long> entry : entityMap.entrySet()) {
          if (id.equals(entry.getValue())) keys.add(entry.getKey());
        }
        for (Long key : keys) {
          entityMap.remove(key);
        }
        for (java.util.Map.Entry<Long, Long> entry : map.entrySet()) {
          entityMap.put(entry.getKey(), entry.getValue());
        }
      }

    } catch (DMException e) {
      if (locked) {
        // Released before reinit() so the full reload does not run under this write lock;
        // resetting locked stops the finally block from releasing a second time.
        lock.releaseWriteLock();
        locked = false;
      }
      log.error(logTag(operation, tableName, id) + "Error updating " + FailoverGroupDAO.class.getSimpleName() + " object; re-initializing", e);

      // Nulling both groups means no listener call follows a full reload.
      newGroup = null;
      oldGroup = null;
      reinit();
      if (!okay()) {
        log.error(logTag(operation, tableName, id) + "Update NOT successful!");
        return;
      }
    } finally {
      if (locked) {
        lock.releaseWriteLock();
        locked = false;
      }
    }
    // Mapping-table events leave both groups null, so they never reach listeners.
    if (null != oldGroup || null != newGroup) updateListeners(oldGroup, newGroup);
    if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id) + "Update successful");
  }

  /**
   * Returns the Failover Groups that contain the given SM instance.
   * 
   * @return List<FailoverGroup>
   */
  public List<FailoverGroup> getFailoverGroupsForSm(long smInstanceId) {
    lock.acquireReadLock();
    try {
      synchronized (smToFailoverGroupCache) {
        // A cache hit returns the same list object to every caller for that SM id, including an
        // empty list when no group matches.
        if (smToFailoverGroupCache.containsKey(smInstanceId)) return smToFailoverGroupCache.get(smInstanceId);

        List<FailoverGroup> retVal = new ArrayList<FailoverGroup>();
        for (FailoverGroup group : groupMap.values()) {
          // A group with primary 3 and secondary 4 appears in the lists for both SM 3 and SM 4.
          if (group.getPrimarySMId() == smInstanceId || group.getSecondarySMId() == smInstanceId) {
            retVal.add(group);
          }
        }
        smToFailoverGroupCache.put(smInstanceId, retVal);
        return retVal;
      }
    } finally {
      lock.releaseReadLock();
    }
  }

  /**
   * Returns this failover-group for the given entity. Or null if no such group exists.
   * 
   * @param sipEntityId Id of the entity to lookup
   * @return FailoverGroup for given entity or null if does not exist
   */
  public FailoverGroup getFailoverGroup(Long sipEntityId) {
    lock.acquireReadLock();
    try {
      // An unmapped entity gives a null group id, and HashMap.get(null) returns null here, so the
      // result is null; a mapping to a group missing from groupMap also gives null.
      return groupMap.get(entityMap.get(sipEntityId));
    } finally {
      lock.releaseReadLock();
    }
  }

  @SMConsole(description = "Get all provisioned FailoverGroups.")
  public Set<FailoverGroup> getAllFailoverGroups() {
    lock.acquireReadLock();
    try {
      // The set is built under the read lock, so later map changes do not alter what the caller
      // holds.
      return new HashSet<FailoverGroup>(groupMap.values());
    } finally {
      lock.releaseReadLock();
    }
  }

}
