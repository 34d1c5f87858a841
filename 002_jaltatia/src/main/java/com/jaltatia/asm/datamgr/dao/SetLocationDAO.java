/*
 * Keeps an in-memory map from commprofileset id to home location id, filled by a join over the
 * comm profile tables that leaves out sets of users matched by the deleted-user subquery. Load
 * rules set the cache capacity and which ASM profile table is watched, and a change applied after
 * startup rebuilds the cache. init loads the whole map and swaps it in. updateDAO drops or
 * refreshes entries as table events arrive, and getLocationId reads the map, going to the database
 * on a miss only when capacity is non-negative. All reads and writes of setLocationMap go through
 * the inherited read/write lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.helpers.FlexCache;
import com.jaltatia.asm.datamgr.loadrulekeys.CacheSize;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

@ConsumesLoadRules(key = CacheSize.class)
public class SetLocationDAO
    extends DataAccessObject {
  private final Logger log = AsmLogger.getLogger(SetLocationDAO.class);
  protected boolean dynFields = false;

  /**
   * A negative capacity means the cache holds every set, so getLocationId treats a miss as final;
   * zero or above means a bounded cache that holds only local sets at start.
   */
  private int capacity = 1;
  
  /**
   * Works only in the unit-test environment and throws elsewhere, so in normal runs capacity comes
   * only from setLoadRules.
   */
  protected void setCapacity(int capacity) {
    if(!AsmCommon.jUnitEnvironment){
      throw new IllegalStateException("Attempt to directly set Load Rule!");
    }
    this.capacity = capacity;
  }

  public SetLocationDAO() {
    super(false);
  }

  /**
   * Replaced as a whole by init and otherwise changed in place by updateDAO and getLocationId,
   * always under the lock.
   */
  protected FlexCache<Long, Long> setLocationMap = new FlexCache<Long, Long>();

  /**
   * The deleted-user subquery text is pasted straight into the NOT IN clause when the class loads.
   */
  public static final String getSetLocations =
      "SELECT set.id, asm.homelocation_id "
          + "FROM cscommprofile cs " + "JOIN asmcommprofile asm ON cs.id=asm.id "
          + "JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id "
          + "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " + "WHERE set.csuserid NOT IN ("
          + IsDeletedHandler.isDeletedCsUserId + ")";
  public static final String getLocalSetLocations = getSetLocations + " AND dasm.is_local=true";

  /**
   * Each of these three adds one equality filter with a single ? that takes the id passed as the
   * only parameter.
   */
  public static final String setIdStatement = getSetLocations + " AND set.id = ?";
  public static final String csIdStatement = getSetLocations + " AND cs.id = ?";
  public static final String asmIdStatement = getSetLocations + " AND asm.id = ?";
  public static final String getSetIdByUserId = 
      "SELECT set.id " +
      "FROM cscommprofileset set " +
      "JOIN csuser u ON set.csuserid=u.id " +
      "WHERE u.id = ?";

  /**
   * Builds a HashMap from set id to location; if a set shows up in several rows, the last row's
   * location wins, and no rows give an empty map.
   */
  protected final static ResultSetMapper mapper = new ResultSetMapper() {
    @Override
    public Object mapResults(ResultSet rs)
        throws SQLException {
      Map<Long, Long> map = new HashMap<>();
      while (rs.next()) {
        map.put(rs.getLong("id"), rs.getLong("homelocation_id"));
      }
      return map;
    }
  };
  
  /**
   * Yields the set id from the first row only, or null when the user has no set.
   */
  protected final static ResultSetMapper userMapper = new ResultSetMapper() {
    @Override
    public Object mapResults(ResultSet rs)
        throws SQLException {
      if(rs.next()){
        return rs.getLong("id");
      }
      return null;
    }
  };
  
  protected int getCapacity() {
    return capacity;
  }

  @Override
  protected void setLoadRules(Collection<LoadRule> appLoadRules) {
    super.setLoadRules(appLoadRules);
    boolean reinit = false;
    int bestCacheValue = 1;
    boolean bestDynFieldsValue = false;
    // loadRules is filled by super.setLoadRules above, and keys are matched without regard to
    // case.
    for (Entry<String, Set<String>> entry : loadRules.entrySet()) {
      if ("cachesize".equals(entry.getKey().toLowerCase())) {
        for (String value : entry.getValue()) {
          // A value that is not a number throws NumberFormatException out of this method, and the
          // fields stay unchanged.
          int cap = Integer.parseInt(value);
          // Example: values "10", "0", "50" give 10, then 0 sets -1 and ends the loop, so 50 is
          // never read and the cache becomes unbounded; values "10", "50" give 50.
          if(cap <= 0){
            bestCacheValue = -1;
            break;
          }
          if(bestCacheValue == -1){
            //Negative values trump everything else
            continue;
          }
          if(cap > bestCacheValue){
            //We only want the most lenient value
            bestCacheValue = cap;
          }
        }
      } else
      if ("dynfields".equals(entry.getKey().toLowerCase())) {
        for (String value : entry.getValue()) {
          // parseBoolean is true only for "true" in any case, so one such value turns dynamic
          // fields on.
          if (Boolean.parseBoolean(value)) {
            //False is the default, so we're only looking for TRUE values 
            bestDynFieldsValue = true;
            break;
          }
        }
      } else {
        log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
      }
    }
    
    if(bestCacheValue!=capacity){
      if(log.isFineEnabled()){
        log.fine("Setting FlexCache capacity to " + bestCacheValue);
      }
      capacity = bestCacheValue;
      reinit = true;
    }
    
    if(bestDynFieldsValue!=dynFields){
      if(log.isFineEnabled()){
        log.fine("Setting dynamic fields to " + bestDynFieldsValue);
      }
      dynFields = bestDynFieldsValue;
      reinit = true;
    }
    
    // Before the first init there is nothing to rebuild, because init reads these fields itself.
    if(reinit && !uninitialized()){
      //Apply changed Load Rules immediately once initialized.
      reinit();
    }
  }

  protected AsmInstanceDAO getAsmInstanceDAO() {
    return DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
  }

  @Override
  public void init() {
    if (log.isFineEnabled()) {
      log.fine("Initializing " + getClass().getSimpleName());
    }
    FlexCache<Long, Long> setLocationMapTMP;
    try {
      Object params[] = new Object[0];
      @SuppressWarnings("unchecked")
      HashMap<Long, Long> setLocationMapQueryResults =
          (HashMap<Long, Long>) dataSource.executeQuery(getCapacity() >= 0 ? getLocalSetLocations
              : getSetLocations, params, mapper);
      // The query result seeds the new cache at the chosen capacity; setLocationMap is untouched
      // so far.
      setLocationMapTMP = new FlexCache<Long, Long>(getCapacity(), setLocationMapQueryResults, true);
      setStatus(DataMgr.Status.OKAY);
    } catch (DMException e) {
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      GenericAlarmHandler.handleFailureEvent(this, e);
      return;
    }
    // The swap happens under the write lock so readers see either the old map or the new one,
    // never a partial map.
    if (okay()) {
      try {
        lock.acquireWriteLock();
        setLocationMap = setLocationMapTMP;
      } finally {
        lock.releaseWriteLock();
      }
    }
  }

  @Override
  public void updateDAO(DAOTableEvent event) {
    DAOReplicationEvent.OperationType operation = event.getOperation();
    String tableName = event.getTableName();
    long id = event.getKey();
    // cshandle is listed as a dependent table but changes no mapping.
    if("cshandle".equals(tableName)){
      //CS handle updates have no SetLocation impact, so ignore them.
      return;
    }
    if (log.isFineEnabled()) {
      log.fine(logTag(operation, tableName, id) + "");
    }
    
    Object params[] = {id};
    // Records whether the write lock is held, so that either the catch block or finally releases
    // it, and only once.
    boolean lockHeld = false;
    try {
      if("csuser".equals(tableName)){
        // A user event carries the user id, which is first turned into that user's set id.
        Long setId = (Long) dataSource.executeQuery(getSetIdByUserId, params, userMapper);
        if (setId != null) {
          // A bounded cache can just drop the entry and reload it on the next miss; an unbounded
          // one never reloads on a miss, so it must query now and either store or remove.
          if(getCapacity() >= 0){
            lock.acquireWriteLock();
            lockHeld = true;
            //Just remove our reference to it. We can reload the info on demand
            setLocationMap.remove(setId);
          }else{
            params = new Object[]{setId};
            // The query runs before the lock is taken, so database time is not spent holding the
            // write lock.
            Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
            lock.acquireWriteLock();
            lockHeld = true;
            if(map.isEmpty()){
              setLocationMap.remove(setId);
              if(log.isFinestEnabled()){
                log.finest(logTag(operation, tableName, id) + "Set " + setId + " no longer maps to a Location");
              }
            }else{
              for (Entry<Long, Long> entry : map.entrySet()) {
                setLocationMap.put(entry.getKey(), entry.getValue());
                if(log.isFinestEnabled()){
                  log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() + " now maps to Location " + entry.getValue());
                }
              }
            }
          }
        }
      }else if ("cscommprofileset".equals(tableName)) {
        // Here the event key is the set id itself, so no lookup is needed.
        if(getCapacity() >= 0){
          lock.acquireWriteLock();
          lockHeld = true;
          setLocationMap.remove(id);
        }else{
          Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
          lock.acquireWriteLock();
          lockHeld = true;
          if(map.isEmpty()){
            setLocationMap.remove(id);
            if(log.isFinestEnabled()){
              log.finest(logTag(operation, tableName, id) + "Set " + id + " no longer maps to a Location");
            }
          }else{
            for (Entry<Long, Long> entry : map.entrySet()) {
              setLocationMap.put(entry.getKey(), entry.getValue());
              if(log.isFinestEnabled()){
                log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() + " now maps to Location " + entry.getValue());
              }
            }
          }
        }
      }else if ("cscommprofile".equals(tableName)) {
        // An unbounded cache takes every set here; a bounded one only refreshes sets it already
        // holds.
        {
          // The profile id maps to at most the sets that contain it; a bounded cache skips sets it
          // does not hold, because getLocationId loads them on demand.
          Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(csIdStatement, params, mapper);
          lock.acquireWriteLock();
          lockHeld = true;
          for (Entry<Long, Long> entry : map.entrySet()) {
            //Only update if we're using unlimited cache or if the item is already in the cache
            if(getCapacity() >= 0 && !setLocationMap.containsKey(entry.getKey())){
              continue;
            }
            setLocationMap.put(entry.getKey(), entry.getValue());
            if(log.isFinestEnabled()){
              log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() + " now maps to Location " + entry.getValue());
            }
          }
        }
      } else if ("dyn_asmcommprofile".equals(tableName) || "asmcommprofile".equals(tableName)) {
          // The ASM profile shares its id with the comm profile (cs.id = asm.id in the join), so
          // the same refresh rules as for cscommprofile apply.
          Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(asmIdStatement, params, mapper);
          lock.acquireWriteLock();
          lockHeld = true;
          for (Entry<Long, Long> entry : map.entrySet()) {
            if(getCapacity() >= 0 && !setLocationMap.containsKey(entry.getKey())){
              continue;
            }
            setLocationMap.put(entry.getKey(), entry.getValue());
            if(log.isFinestEnabled()){
              log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() + " now maps to Location " + entry.getValue());
            }
          }
      }
    } catch (Exception e) {
      // The lock is released before reinit runs, and the flag is cleared so finally does not
      // release it a second time.
      if(lockHeld){
        lock.releaseWriteLock();
        lockHeld = false;
      }
      log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName() + " object; re-initializing", e);
      // Any failure, including a bad cast or a lock error, rebuilds the whole cache from the
      // database.
      reinit();
      // On a failed rebuild the method returns early, so the success message is not logged.
      if (!okay()) {
        log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
        return;
      }
    } finally {
      if(lockHeld){
        lock.releaseWriteLock();
      }
    }
    if (log.isFineEnabled()) {
      log.fine(logTag(operation, tableName, id) + "update successful");
    }
  }

  @Override
  public List<String> getDependentTables() {
    ArrayList<String> list = new ArrayList<String>();
    list.add("csuser");
    list.add("cscommprofileset");
    list.add("cscommprofile");
    // dynFields chooses which ASM profile table sends events, matching the table join in the
    // queries.
    list.add(dynFields ? "dyn_asmcommprofile" : "asmcommprofile");
    list.add("cshandle");
    return list;
  }

  @Override
  protected Object getMainCollection() {
    return setLocationMap;
  }

  /**
   * Returns the examined set id's Location Id. Returns null if not found
   * 
   * @param setId the id of the commprofileset.
   * @return the Home LocationId of the set.
   */
  public Long getLocationId(Long setId) {
    // A null id is answered at once, with no lock and no query.
    if (setId == null) {
      return null;
    }
    Long locId = null;
    try {
      lock.acquireReadLock();
      locId = setLocationMap.get(setId);
    } finally {
      lock.releaseReadLock();
    }
    if (locId != null) {
      return locId;
    }
    // With a negative capacity, init loaded all sets and updateDAO keeps them current, so a miss
    // means the set has no location.
    if(getCapacity() < 0){
      //Cache contains everything, no need to hit DB
      return null;
    }
    try {
      Object params[] = { setId };
      // The database read runs outside any lock; a DMException is logged and leaves locId null.
      Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
      if (log.isFinerEnabled()) {
        log.finer("Read object(s) into FlexCache: " + map);
      }
      if (map != null) {
        locId = map.get(setId);
      }
    } catch (DMException e) {
      log.error("Error reading Database for " + setId, e);
    }
    
    // Only hits are cached, so a set with no location is looked up in the database again on every
    // call.
    if (locId != null) {
      try{
        lock.acquireWriteLock();
        setLocationMap.put(setId, locId);
      }finally{
        lock.releaseWriteLock();
      }
    }
    return locId;
  }

  @SMConsole(description = "Print a map of CommProfileSet IDs to Location IDs.")
  public Map<Long, Long> getSetLocationMappings() {
    lock.acquireReadLock();
    try{
      // The result is taken under the read lock, so it does not mix with a concurrent update.
      return setLocationMap.getCopyOfInternalMap();
    }finally{
      lock.releaseReadLock();
    }
  }

}
