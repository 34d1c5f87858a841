/*
 * Keeps every Instance row in memory, indexed both by instance id and by SIP entity id. It also
 * works out which Instance is this server by comparing the intra-cluster address with each
 * instance's management host name resolved through DNS. Subclasses supply the queries, row mapper,
 * dependent tables and whether identity resolution runs at all. init() loads the maps and then
 * calls resolveIdentity(). updateDAO() builds copies of the maps for one changed row, swaps them
 * in under the write lock, re-resolves identity and notifies listeners, and falls back to reinit()
 * on a database error. The identity result drives the identity alarm and whether this member
 * rejoins or leaves the inter-cluster group.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.alarming.datamgr.DAOAsmIdentityAlarm;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.core.exceptions.SMIdentityException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMember;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class InstanceDAO extends DataAccessObject {

  protected final static Logger log = AsmLogger.getLogger(InstanceDAO.class);

  /**
   * Replaced as a whole map rather than edited in place, so a reader holding an earlier reference
   * keeps a consistent snapshot.
   */
  protected Map<Long, Instance> instanceMap = new ConcurrentHashMap<Long, Instance>();

  /**
   * Holds the same Instance objects keyed by SIP entity id; it is rebuilt from the loaded rows in
   * init and kept in step by updateDAO.
   */
  protected Map<Long, Instance> entityMap = new ConcurrentHashMap<Long, Instance>();

  /**
   * Set together with myInstance under the write lock; both are null whenever this server is
   * unresolved.
   */
  private Long mySIPEntityId = null; /* lazily-provisioned */

  private Instance myInstance = null; /* lazily-provisioned */

  /**
   * Becomes true after the first successful resolve and is never reset; it feeds
   * SMIdentityException and decides when the identity alarm is cleared.
   */
  private boolean instanceEverResolved = false;

  protected abstract String getInstancesQuery();

  protected abstract String getInstanceQuery();

  protected abstract ResultSetMapper getMapper();

  public InstanceDAO() {
    super(true);
  }

  /**
   * When this returns false, resolveIdentity leaves the current identity as it is and reports
   * success.
   */
  protected abstract boolean tryResolveIdentity();

  /**
   * Returns true when identity is resolved or resolution is skipped. Returns false when no single
   * matching instance of the right install type is found.
   */
  protected boolean resolveIdentity() {

    if (!tryResolveIdentity()) return true;
    boolean instanceResolved = true;
    // Remembers whether we were resolved before this pass, so a change from unresolved to resolved
    // can clear the alarm and trigger a rejoin.
    boolean beforeCheckIsResolved = (mySIPEntityId != null);

    try {

      lock.acquireWriteLock();
      Instance oldInstance = myInstance;
      // The identity is cleared first, so any failure below leaves it null rather than stale.
      mySIPEntityId = null;
      myInstance = null;
      String managementServerIpAddress = DataDistLayerFactory.getInstance().getIntraClusterName();

      if (log.isFinerEnabled()) log.finer("resolveIdentity(): Searching for an Instance matching " + managementServerIpAddress);

      try {
        IPAddress mgmtIpAddress = IPAddress.parseIPAddr(managementServerIpAddress);
        // The first address equal to our management address claims the identity. The break ends
        // only that instance's address list, so later instances are still checked, and any further
        // match throws because two instances cannot both be this server.
        for (Map.Entry<Long, Instance> entry : instanceMap.entrySet()) {
          Instance instance = entry.getValue();
          String managementAccessPointHostName = instance.getManagementAccessPointHostName();
          try {
            for (String address : realDNSResolve(managementAccessPointHostName)) {
              if (log.isFinestEnabled()) log.finest("Looking at address " + address);
              if (mgmtIpAddress.compareTo(IPAddress.parseIPAddr(address)) == 0) {
                if (mySIPEntityId == null) {
                  mySIPEntityId = instance.getSipEntityId();
                  myInstance = instance;
                  break;
                }
                if (log.isFinestEnabled()) log.finest("Current mySIPEntityID is " + mySIPEntityId);
                throw new SMIdentityException("Found multiple Instances that correspond to us.  " + "Current mySipEntityId = " + mySIPEntityId, mySIPEntityId,
                    myInstance.getManagementAccessPointHostName(), instanceEverResolved);
              }
            }
          } catch (UnknownHostException e) {
            // A host name that does not resolve or parse is logged and skipped, so one bad
            // instance does not stop the search.
            log.warn("Found an Instance with a management access point host name that can't be resolved using real DNS: " + instance.getManagementAccessPointHostName());
          } catch (ParseException e) {
            log.warn("Found an Instance with a management access point IP address that doesn't parse: " + instance.getManagementAccessPointHostName());
          }
        }

        if (mySIPEntityId == null) {
          throw new SMIdentityException("Instance is unresolved.", mySIPEntityId, /* fqdn */null, /* previously */instanceEverResolved);
        }

        // A match whose branch flag differs from this install is rejected: the identity is cleared
        // and the failure goes through the same alarm path.
        if (myInstance.isBranch() != DMUtilities.isBranch()) {
          log.warn("Unsupported configuration - install type is " + (DMUtilities.isBranch() ? "branch" : "core") + ", but configured type is "
              + (myInstance.isBranch() ? "branch." : "core."));
          myInstance = null;
          mySIPEntityId = null;
          throw new SMIdentityException("Installed type does not match configured instance.", null, null, /* previously */instanceEverResolved);
        }
        log.fine("resolveIdentity(): myEntityId is now " + mySIPEntityId);

        // Logged only when the identity changed; myInstance is non-null here, so equals copes with
        // a null oldInstance.
        if (!myInstance.equals(oldInstance)) {
          log.info("Resolved self as instance with host name " + myInstance.getManagementAccessPointHostName());
        }
        // The alarm is cleared only on recovery, meaning some earlier pass resolved but this one
        // started unresolved.
        if (instanceEverResolved && !beforeCheckIsResolved) {
          GenericAlarmHandler.manuallyClearEvent(this, new SMIdentityException());
        }
      } catch (SMIdentityException | ParseException e) {
        mySIPEntityId = null;
        myInstance = null;
        log.error("Error resolving Instance");
        handleFailureEvent(e);
        instanceResolved = false;
      }
    } finally {
      // The lock is released before the group calls below, so joining or leaving the group does
      // not run under the write lock.
      lock.releaseWriteLock();
    }

    DataDistLayerMember member = DataDistLayerFactory.getInstance().getInterClusterMember();
    if (instanceResolved) {
      instanceEverResolved = true;
      // Moving from unresolved to resolved on a core install requests an asynchronous rejoin; any
      // failure makes the member leave the group if one exists.
      if (member != null && !beforeCheckIsResolved && !DMUtilities.isBranch()) {
        DataDistLayerFactory.getInstance().asynchRejoinMember(member);
      }
    }
    // Our Instance isn't resolved.
    else if (member != null) {
      member.leaveTheGroup(false);
    }

    return instanceResolved;
  }

  @Override
  protected Object getMainCollection() {
    return instanceMap;
  }

  /** Loads the instances into memory. **/
  @Override
  public synchronized void init() {
    if (log.isFineEnabled()) log.fine("Initializing " + InstanceDAO.class.getSimpleName());

    // entityMap is derived from the loaded instances, so two instances sharing an entity id keep
    // whichever one is visited last.
    Map<Long, Instance> entityMapTMP = new ConcurrentHashMap<Long, Instance>();
    Map<Long, Instance> instanceMapTMP;

    try {
      Object[] params = {};
      instanceMapTMP = (Map<Long, Instance>) dataSource.executeQuery(getInstancesQuery(), params, getMapper());

      for (Instance instance : instanceMapTMP.values()) {
        entityMapTMP.put(instance.getSipEntityId(), instance);
      }
      setStatus(DataMgr.Status.OKAY);
    } catch (DMException e) {
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      handleFailureEvent(e);
      return;
    }

    if (!okay()) return;

    // Both maps are replaced whole, then identity is re-resolved against the new instances.
    instanceMap = instanceMapTMP;
    entityMap = entityMapTMP;
    resolveIdentity();
  }

  /** This is used to determine what tables to listen for events on. **/
  public abstract List<String> getDependentTables();

  /** This updates the cache when an instance row in the database is changed. **/
  @Override
  public void updateDAO(DAOTableEvent event) {
    DAOReplicationEvent.OperationType operation = event.getOperation();
    String tableName = event.getTableName();

    if (!getDependentTables().contains(tableName)) return;
    if (null == operation) return;

    Long id = event.getKey();
    if (log.isFineEnabled()) log.fine(InstanceDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);

    Instance oldInstance = null;
    Instance newInstance = null;

    try {

      lock.acquireWriteLock();
      // The work is done on copies, so the live maps change only if the whole update succeeds; a
      // failed query leaves them as they were before reinit().
      Map<Long, Instance> instanceMapTMP = new ConcurrentHashMap<Long, Instance>(instanceMap);
      Map<Long, Instance> entityMapTMP = new ConcurrentHashMap<Long, Instance>(entityMap);
      try {
        oldInstance = instanceMapTMP.remove(id);
        if (oldInstance == null) {
          // Deleting an unknown id returns early; the finally block still releases the lock, and
          // neither identity nor listeners are touched. Other operations on an unknown id go on
          // like an insert.
          if (operation == DAOReplicationEvent.OperationType.DELETE) return;
          if (operation != DAOReplicationEvent.OperationType.INSERT) log.warn("Instance was null for " + operation + "; we are probably out of sync");
        } else {
          entityMapTMP.remove(oldInstance.getSipEntityId());
        }

        newInstance = null;
        // Only UPDATE and INSERT re-read the row; for other operations the removed entries stay
        // gone, which is how DELETE takes effect.
        if (DAOReplicationEvent.OperationType.UPDATE == operation || DAOReplicationEvent.OperationType.INSERT == operation) {
          Object[] params = { id };
          Map<Long, Instance> newMap = (Map<Long, Instance>) dataSource.executeQuery(getInstanceQuery(), params, getMapper());

          // Exactly one row is required, so zero rows (row already gone) or several send the
          // update down the reinit path.
          if (newMap.size() != 1) throw new DMException("updateDAO: read " + newMap.size() + " Instance(" + id + ") from database");
          newInstance = newMap.get(id);
          if (log.isFinerEnabled()) log.finer("Retrieved new Instance " + newInstance);
          instanceMapTMP.put(id, newInstance);
          entityMapTMP.put(newInstance.getSipEntityId(), newInstance);
        }
        this.instanceMap = instanceMapTMP;
        this.entityMap = entityMapTMP;
      } finally {
        lock.releaseWriteLock();
      }
    } catch (DMException e) {
      // The single-row change is dropped in favour of a full reload, and listeners are not
      // notified of it.
      log.error("Error updating " + InstanceDAO.class.getSimpleName() + " object; re-initializing", e);
      this.reinit();
      if (!okay()) {
        log.error(getClass().getSimpleName() + " Update NOT successful!");
      } else if (log.isFineEnabled()) log.fine(InstanceDAO.class.getSimpleName() + " update successful after a full DAO reinit");
      return;
    }
    // Identity is checked again after each applied change, because the changed row may be this
    // server or may newly clash with it.
    resolveIdentity();
    updateListeners(oldInstance, newInstance);
    if (log.isFineEnabled()) log.fine(InstanceDAO.class.getSimpleName() + " update successful");
  }

  /**
   * Returns the management access point host name of the Instance this DataMgr resolved itself
   * as, or null if it is not resolved.
   * 
   * @return String the IP address
   */
  public String getMyIp() {
    // The field is copied into a local once, so a concurrent resolve that nulls it cannot slip in
    // between the check and the call; no lock is taken.
    Instance instance = this.myInstance;
    if (null != instance) {
      return instance.getManagementAccessPointHostName();
    }
    return null;
  }

  /**
   * Returns the SipEntityId for the Management Server. The Id is for the instantiation of the
   * DataMgr running on this appliance.
   * 
   * @return SipEntityId for Management Server.
   */
  public Long getMySIPEntityId() {
    lock.acquireReadLock();
    try {
      return mySIPEntityId;
    } finally {
      lock.releaseReadLock();
    }
  }

  /**
   * Returns the Instance for the Management Server. The Instance is for the instantiation of the
   * DataMgr running on this appliance.
   * 
   * @return Instance for Management Server.
   */
  public Instance getMyInstance() {
    lock.acquireReadLock();
    try {
      return myInstance;
    } finally {
      lock.releaseReadLock();
    }
  }

  public Long getMyInstanceId() {
    lock.acquireReadLock();
    try {
      if (null == myInstance) {
        return null;
      }
      return myInstance.getId();
    } finally {
      lock.releaseReadLock();
    }
  }

  protected Instance getInstance(Long instanceId) {
    // This null check matters because ConcurrentHashMap.get(null) throws NullPointerException.
    if (instanceId == null) return null;
    return this.instanceMap.get(instanceId);
  }

  /**
   * Returns the management host names of non-branch instances that DNS can resolve; names that
   * fail are silently left out, and the resolved addresses themselves are discarded.
   */
  public List<String> getAllCoreInstanceIPs() {
    List<String> entityList = new ArrayList<String>();
    if (null == instanceMap) return entityList;
    for (Instance instance : instanceMap.values()) {
      if (!instance.isBranch()) {
        String mgmtIP = instance.getManagementAccessPointHostName();
        try {
          realDNSResolve(mgmtIP);
          entityList.add(mgmtIP);
        } catch (UnknownHostException e) {
        }
      }
    }
    return entityList;
  }

  public Instance getEntityInstance(Long entityId) {
    return this.entityMap.get(entityId);
  }

  public Map<Long, Instance> getAllInstances() {
    // The view wraps the map current at call time, so a later swap by init or updateDAO does not
    // show through it.
    return Collections.unmodifiableMap(this.instanceMap);
  }

  public Map<Long, Instance> getAllInstanceEntities() {
    return Collections.unmodifiableMap(this.entityMap);
  }

  @Override
  protected boolean isCorrected(GenericAlarm alarm) {
    // For the identity alarm, being corrected means a fresh resolveIdentity() succeeds, which also
    // reruns the rejoin and leave logic.
    if (DAOAsmIdentityAlarm.class.equals(alarm.getClass())) {
      return resolveIdentity();
    }
    return super.isCorrected(alarm);
  }

  protected void handleFailureEvent(Exception e) {
    GenericAlarmHandler.handleFailureEvent(this, e);
  }

  protected List<String> realDNSResolve(String fqdn) throws UnknownHostException {
    return AsmCommon.realDNSResolve(fqdn);

  }

}
