package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmLoggerUtil;
import com.jaltatia.asm.core.ResolvedLocation;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.ResolvedIPAddress;
import com.jaltatia.asm.datamgr.objectapi.ResolvedName;
import com.jaltatia.asm.datamgr.objectapi.ResolvedNameChangeObj;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.Level;

/**
 * "IP Address" (ASM) = the right side of a SIP Location (by priority and weight)
 * "IP Address" = a single IP address 
 * 
 * This DAO supports retrieval of alphabetic Hostname Resolutions (ASM) 
 * AND "IP Address" (ASM) / service name combinations for FQDN 2.
 * 
 * This DAO supports retrieval by IP Address and port. 
 */
public class HostNameDAO extends DataAccessObject
{
  protected final Logger log = AsmLogger.getLogger(HostNameDAO.class);
  /** Hostnameresolution_id -> ResolvedName. */
  protected Map<Long, ResolvedName> resolvedMap;
  /** ResolvedIPAddress_id -> Hostnameresolution_id. */
  protected Map<Long, Long> ipToIdMap;
  /** FQDN --> ResolvedName. */
  protected Map<String, ResolvedName> fqdnMap;
  /** IPAddress -> ResolvedName. */
  protected Map<IPAddress, CopyOnWriteArraySet<ResolvedName>> ipAddressMap;
  /**Entity ID -> [Fqdn1, Fqdn2]*/
  protected Map<Long, List<String>> entityFQDNMap;
  /**
   * Entities for each FQDN.
   * FQDN -> Entity ids.
   */
  protected Map<String, CopyOnWriteArraySet<Long>> fqdnEntityMap;

  /**
   * Sorted by ResolvedName TTL, with next to expire first.
   */
  protected List<ResolvedName> ttlList;

  protected static final String getHostNameResolutions =
    "SELECT id, fqdn FROM asmhostnameresolution";
  protected static final String getHostNameResolution =
    "SELECT id, fqdn FROM asmhostnameresolution WHERE id = ?";

  protected static final String getHostNameResolutionIPs =
      "SELECT id, hostnameresolution_id, ipaddress, portnumber" +
                  ", transportprotocol, priority, weight FROM asmhostnameresolutionip";
  protected static final String getHostNameResolutionIPsForName =
      "SELECT id, hostnameresolution_id, ipaddress, portnumber" +
              ", transportprotocol, priority, weight FROM asmhostnameresolutionip" +
              " WHERE hostnameresolution_id = ?";
  protected static final String getHostNameResolutionIPsById =
    "SELECT id, hostnameresolution_id, ipaddress, portnumber" +
    ", transportprotocol, priority, weight FROM asmhostnameresolutionip" +
    " WHERE id = ?";

  public HostNameDAO()
  {
    super(true);
    resolvedMap = new ConcurrentHashMap<Long, ResolvedName>();
    ipToIdMap = new ConcurrentHashMap<Long, Long>();
    fqdnMap = new ConcurrentHashMap<String, ResolvedName>();
    ipAddressMap = new ConcurrentHashMap<IPAddress, CopyOnWriteArraySet<ResolvedName>>();
    entityFQDNMap = new ConcurrentHashMap<Long, List<String>>();
    fqdnEntityMap = new ConcurrentHashMap<String, CopyOnWriteArraySet<Long>>();
    ttlList = new CopyOnWriteArrayList<ResolvedName>();
  }

  /**
   * @return a read-only view of the provisioned resolutions by id
   */
  public Map<Long, ResolvedName> getResolvedMap()
  {
    // A live read-only view; after init replaces the map, it keeps showing the old one.
    return Collections.unmodifiableMap(resolvedMap);
  }

  /**
   * Maps asmhostnameresolution rows to ResolvedName objects by id.
   */
  protected final ResultSetMapper resolutionMapper = new ResultSetMapper()
  {
    public Object mapResults(ResultSet rs)
        throws SQLException
    {
      Map<Long, ResolvedName> resolvedMap =
          new ConcurrentHashMap<Long, ResolvedName>();
      while(rs.next())
      {
        long id = rs.getLong("id");
        // FQDNs are stored lower-case, so every fqdnMap lookup must lower-case its key.
        ResolvedName resolved = new ResolvedName(id, rs
            .getString("fqdn").toLowerCase());
        resolvedMap.put(id, resolved);
      }
      return resolvedMap;
    }
  };

  /**
   * Maps asmhostnameresolutionip rows to ResolvedIPAddress objects by id.
   */
  protected final ResultSetMapper resolutionIPMapper = new ResultSetMapper()
  {
    public Object mapResults(ResultSet rs)
        throws SQLException
    {
      Map<Long, ResolvedIPAddress> resolvedIPMap =
          new ConcurrentHashMap<Long, ResolvedIPAddress>();
      while(rs.next())
      {
        long id = rs.getLong("id");
        ResolvedIPAddress resolved =
            new ResolvedIPAddress(id, rs
                .getLong("hostnameresolution_id"), rs
                .getString("ipaddress"), rs.getInt("portnumber"),
                rs.getString("transportprotocol"), rs
                    .getInt("priority"), rs.getInt("weight"));
        resolvedIPMap.put(id, resolved);
      }
      return resolvedIPMap;
    }
  };

  @Override
  protected Object getMainCollection()
  {
    return resolvedMap;
  }

  @Override
  public void init()
  {
    Map<Long, ResolvedName> resolvedMapTMP;
    Map<Long, Long> ipToIdMapTMP = new ConcurrentHashMap<Long, Long>();
    Map<String, ResolvedName> fqdnMapTMP;
    Map<IPAddress, CopyOnWriteArraySet<ResolvedName>> ipAddressMapTMP =
        new ConcurrentHashMap<IPAddress, CopyOnWriteArraySet<ResolvedName>>();
    if(log.isFineEnabled())
    {
      log.fine("Initializing " + HostNameDAO.class.getSimpleName());
    }
    try
    {
      Object[] params = new Object[] {};
      // The order in which we retrieve these data is not important
      // because an entry in one map does not imply the entry in the other.
      // All that a represented resolution needs is an entry in asmhostnameresolution.
      resolvedMapTMP = (Map<Long, ResolvedName>) dataSource
        .executeQuery(getHostNameResolutions, params, resolutionMapper);
      Map<Long, ResolvedIPAddress> resolvedIPMapTMP =
          (Map<Long, ResolvedIPAddress>) dataSource.executeQuery(getHostNameResolutionIPs, params,
              resolutionIPMapper);
      for(ResolvedIPAddress resolvedIP : resolvedIPMapTMP.values())
      {
        ipToIdMapTMP.put(resolvedIP.getId(), resolvedIP.getHostnameresolution_id());
        long hostnameresolution_id = resolvedIP.getHostnameresolution_id();
        if(resolvedMapTMP.containsKey(hostnameresolution_id))
        {
          ResolvedName resolvedName = resolvedMapTMP.get(hostnameresolution_id);
          addIPAddress(resolvedName, resolvedIP, ipAddressMapTMP);
        }
        else
          // TODO PROBLEM: error handling
          log.error("reinit(): no hostnameresolution " + hostnameresolution_id +
              " for asmhostnameresolutionip " + resolvedIP.getId());
      }
      fqdnMapTMP = new ConcurrentHashMap<String, ResolvedName>();
      for(ResolvedName resolvedName : resolvedMapTMP.values())
      {
        fqdnMapTMP.put(resolvedName.getFqdn(), resolvedName);
      }
      setStatus(DataMgr.Status.OKAY);
    }
    catch(DMException e)
    {
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      handleFailureEvent(e);
      return;
    }
    // The maps are swapped only when status was set to OKAY above. Readers under the read lock see
    // either the old set of maps or the new one, never a half-built mix.
    if(okay())
    {
      lock.acquireWriteLock();
      try
      {
        // entityFQDNMap, fqdnEntityMap and ttlList are not rebuilt; they keep their contents
        // across a reload.
        resolvedMap = resolvedMapTMP;
        ipToIdMap = ipToIdMapTMP;
        fqdnMap = fqdnMapTMP;
        ipAddressMap = ipAddressMapTMP;
      }
      finally
      {
        lock.releaseWriteLock();
      }
    }
  }

  /**
   * Applies a change of asmhostnameresolution or asmhostnameresolutionip to the cache
   * and notifies the listeners.
   * 
   * @param event the table change
   */
  public void updateDAO(DAOTableEvent event)
  {
    boolean locked = false;
    //  a ResolvedNameChangeObj that will alert replication listeners that it
    // was this data changed and what API call will list the changed data
    ResolvedName oldName = null;
    ResolvedName newName = null;
    DAOReplicationEvent.OperationType operation = event.getOperation();
    String tableName = event.getTableName();
    // Events for other tables, or without an operation, are ignored.
    if(getDependentTables().contains(tableName) && operation != null)
    {
      Long id = event.getKey();
      if(log.isFineEnabled())
      {
        log.fine(HostNameDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName +
            " " + id);
      }
      lock.acquireWriteLock();
      locked = true;
      try
      {
        if(tableName.equals("asmhostnameresolution"))
        {
          // A provisioned name leaves every index here: id map, FQDN map, reverse lookup and TTL
          // list. If an entity still refers to the FQDN, the old object is kept as a TTL entry
          // with a null id. An expiration of 0 sorts it ahead of any entry with a positive
          // expiration, so it is the next to expire.
          oldName = resolvedMap.remove(id); // this value related to oldname and newname
          if(oldName != null)
          {
            String oldFQDN = oldName.getFqdn();
            removeFQDN(oldFQDN, true);
            if(fqdnEntityMap.get(oldFQDN) != null)
            {
              // this should become a TTL object, not a provisioned object
              oldName.setId(null);
              oldName.setTtlExpiration(0L);
              addToTtlList(oldName, ttlList);
            }
          }
          else if(operation == DAOReplicationEvent.OperationType.DELETE)
          {
            log.error("Received DELETE for a non-existent hostnameresolution");
            // The finally block still releases the lock; listeners are not notified.
            return;
          }
          if(operation != DAOReplicationEvent.OperationType.DELETE)
          {
            Object[] params = new Object[] {id};
            Map<Long, ResolvedName> map =
                (Map<Long, ResolvedName>) dataSource.executeQuery(getHostNameResolution, params,
                    resolutionMapper);
            if(map.size() != 1)
            {
              throw new DMException("updateDAO: read " + map.size() + " ResolvedNames(" + id +
                  ") from database");
            }
            newName = map.get(id);
            if(log.isFinerEnabled())
            {
              log.finer("Retrieved new ResolvedName " + newName);
            }
            // Clears any TTL or older entry for the same FQDN, with its reverse lookups, before
            // the provisioned name takes the key. Provisioned data always replaces TTL data here.
            removeFQDN(newName.getFqdn(), true);
            resolvedMap.put(id, newName);
            fqdnMap.put(newName.getFqdn(), newName);
            Map<Long, ResolvedIPAddress> ipMap =
                (Map<Long, ResolvedIPAddress>) dataSource.executeQuery(
                    getHostNameResolutionIPsForName, params, resolutionIPMapper);
            for(ResolvedIPAddress resolvedIP : ipMap.values())
            {
              addIPAddress(newName, resolvedIP, ipAddressMap);
            }
          }
        }
        else if(tableName.equals("asmhostnameresolutionip"))
        {
          // Removed first and put back for the new row further down, so on DELETE the address id
          // is simply forgotten.
          Long resId = ipToIdMap.remove(id); // this value related to oldAddress and newAddress
          Object[] params = new Object[] {id};
          Map<Long, ResolvedIPAddress> ipMap = null; // this is used for old or new
          ResolvedIPAddress newAddress = null;
          if(resId != null)
          {
            oldName = resolvedMap.get(resId);
            if(oldName != null)
            {
              // note that the old address may have been already removed when the
              // asmhostnameresolution was deleted above
              ResolvedIPAddress oldAddress = oldName.remove(id.longValue());
              if(oldAddress != null)
              {
                String oldIP = oldAddress.getIpaddress();
                boolean remove = true;
                // The reverse entry is dropped only when no remaining address of this name shares
                // the IP. For example, the same IP on ports 5060 and 5061 keeps its entry while
                // one row is left.
                for(ResolvedIPAddress address : oldName.getAddresses())
                {
                  if(IPAddress.areEqual(address.getIpaddress(), oldIP))
                  {
                    remove = false;
                    break;
                  }
                }
                if(remove)
                {
                  removeNameFromReverseLookup(oldName, oldIP);
                }
              }
              // On UPDATE the row is read here, and the later query is skipped because ipMap is
              // then set.
              if(operation == DAOReplicationEvent.OperationType.UPDATE) // need to find newName
              {
                ipMap =
                    (Map<Long, ResolvedIPAddress>) dataSource.executeQuery(
                        getHostNameResolutionIPsById, params, resolutionIPMapper);
                if(ipMap == null || ipMap.get(id) == null)
                {
                  throw new DMException("Data does not exist for" + operation + " event");
                }
                newAddress = ipMap.get(id);
                newName = resolvedMap.get(newAddress.getHostnameresolution_id());
                if(newName != null && !oldName.getFqdn().equalsIgnoreCase(newName.getFqdn()))
                {
                  // PROBLEM: wrong FQDN
                }
              }
            }
          }
          if(operation != DAOReplicationEvent.OperationType.DELETE)
          {
            if(ipMap == null) // querying if did not already
            {
              ipMap =
                  (Map<Long, ResolvedIPAddress>) dataSource.executeQuery(getHostNameResolutionIPsById,
                      params, resolutionIPMapper);
              if(ipMap == null || ipMap.get(id) == null)
              {
                throw new DMException("Data does not exist for" + operation + " event");
              }
              newAddress = ipMap.get(id);
              newName = resolvedMap.get(newAddress.getHostnameresolution_id());
            }
            // An address row whose hostnameresolution is not cached raises DMException, which
            // leads to a full reinit.
            if(newName == null)
            {
              throw new DMException("Data does not exist for" + operation + " event");
            }
            addIPAddress(newName, newAddress, ipAddressMap);
            ipToIdMap.put(newAddress.getId(), newAddress.getHostnameresolution_id());
          }
        }
      }
      catch(DMException e)
      {
        // Force re-init of cache from database if something goes wrong...
        log.error("Error updating " + HostNameDAO.class.getSimpleName() + " object; re-initializing",
            e);
        // Runs while this thread still holds the write lock. When reinit does not leave the DAO
        // okay, listeners are not notified.
        reinit();
        if(!okay())
        {
          log.error(getClass().getSimpleName() + " Update NOT successful!");
          return;
        }
      }
      finally
      {
        if(locked)
        {
          lock.releaseWriteLock();
        }
      }
      // notify listeners of the change
      ResolvedNameChangeObj oldNameChangeObj = new ResolvedNameChangeObj(oldName, tableName);
      ResolvedNameChangeObj newNameChangeObj = new ResolvedNameChangeObj(newName, tableName);
      updateListeners(oldNameChangeObj, newNameChangeObj);
      if(log.isFineEnabled())
      {
        log.fine(HostNameDAO.class.getSimpleName() + " update successful");
      }
    }
  }

  @Override
  public List<String> getDependentTables()
  {
    List<String> list = new ArrayList<String>();
    list.add("asmhostnameresolution");
    list.add("asmhostnameresolutionip");
    return list;
  }

  public ResolvedName getResolvedName(String fqdn)
  {
    if(fqdn == null)
    {
      return null;
    }
    ResolvedName result;
    lock.acquireReadLock();
    try
    {
      // Keys are lower-case, so any mix of case finds the same entry.
      result = fqdnMap.get(fqdn.toLowerCase());
    }
    finally
    {
      lock.releaseReadLock();
    }
    return result;
  }

	public ResolvedName getResolvedNameProvisionedOnly(String fqdn) {
		if(fqdn == null) {
			return null;
		}
		// To avoid repeated calling of toLowerCase() store fqdn in lower case
		fqdn = fqdn.toLowerCase();

		ResolvedName resolvedNameFull;

		ResolvedName resolvedNameProvisioned;

		resolvedNameFull = getResolvedName(fqdn);
		if (resolvedNameFull == null) {
			return null;
		}

		// Because resolvedNameFull can be changed any time (when database is changed),
		// we shall create a new ResolvedName object from resolvedNameFull
		// in order to guarantee object's invariant
		// (all addresses are provisioned / none are provisioned)

		resolvedNameProvisioned = new ResolvedName(resolvedNameFull.getId(),
				fqdn, resolvedNameFull.getUseRFC3263());

		for (ResolvedIPAddress address : resolvedNameFull.getAddresses()) {
			// An address with a null id is not provisioned and is left out of the copy.
			if (address.getId() !=  null) {
				resolvedNameProvisioned.addResolvedIP(address);
			}
		}

		// A name with no provisioned address counts as not provisioned.
		return resolvedNameProvisioned.getAddresses().isEmpty() ? null : resolvedNameProvisioned;
	}

	@SMConsole(description = "Get all provisioned ResolvedNames.")
  public Map<String, ResolvedName> getAllResolvedNames()
  {
    lock.acquireReadLock();
    try
    {
      // The view is live while this map object stays in place. After init swaps in a new map, a
      // view handed out earlier still shows the old one.
      return Collections.unmodifiableMap(fqdnMap);
    }
    finally
    {
      lock.releaseReadLock();
    }
  }

  /**
   * Removes the specified domain name, only if the restrictions are met.
   * Caller must hold write lock.
   * 
   * @param fqdn the domain to be removed
   * @param removeProvisioned if true, removes domain even if provisioned
   * @return true if successful or fqdn is TTL, false if provisioned
   */
  private boolean removeFQDN(String fqdn, boolean removeProvisioned)
  {
    String lookupFqdn = fqdn.toLowerCase(); // all fqdn lookups are lowercase
    // The TTL entry for the FQDN is dropped even when provisioned data is kept and false is
    // returned.
    removeFromTtlList(lookupFqdn);
    ResolvedName name = fqdnMap.get(lookupFqdn);
    if(name != null)
    {
      if(name.getId() != null && !removeProvisioned)
      {
        if(log.isFineEnabled())
        {
          log.fine("removeFQDN() not removing provisioned data for " + fqdn);
        }
        return false;
      }
      for(ResolvedIPAddress address : name.getAddresses())
      {
        removeNameFromReverseLookup(name, address.getIpaddress());
      }
      if(log.isFineEnabled())
      {
        log.fine("removeFQDN() removing " + fqdn);
      }
      fqdnMap.remove(lookupFqdn);
    }
    return true;
  }

  /**
   * Adds a single IP address.
   * 
   * @param name the FQDN to which the address is to be added
   * @param address the address
   * @param map maps IP addresses to Resolved Names, for reverse lookup
   */
  private void addIPAddress(ResolvedName name, ResolvedIPAddress address,
      Map<IPAddress, CopyOnWriteArraySet<ResolvedName>> map)
  {
    // The address is added to the name even when its IP cannot be parsed; only the reverse lookup
    // entry is skipped.
    name.addResolvedIP(address);
    try
    {
      IPAddress ipAddr = IPAddress.parseIPAddr(address.getIpaddress());
      // Get-then-put is not atomic. Callers either hold the write lock or pass a map that only
      // they can reach, as init does.
      CopyOnWriteArraySet<ResolvedName> names = map.get(ipAddr);
      if(names == null)
      {
        names = new CopyOnWriteArraySet<ResolvedName>();
        map.put(ipAddr, names);
      }
      names.add(name);
    }
    catch(ParseException e)
    {
      log.error("addIPAddress: bad address: " + address.getIpaddress());
    }
  }

  /**
   * Removes an IP address from the reverse lookup map.
   * 
   * @param name the FQDN object that is being removed
   * @param address the address currently in the reverse lookup map
   */
  private void removeNameFromReverseLookup(ResolvedName name, String address)
  {
    try
    {
      IPAddress ipAddr = IPAddress.parseIPAddr(address);
      Set<ResolvedName> names = ipAddressMap.get(ipAddr);
      if(names != null)
      {
        names.remove(name);
        // Empty sets are dropped, so a key in ipAddressMap always has at least one name.
        if(names.size() == 0)
        {
          ipAddressMap.remove(ipAddr);
        }
      }
    }
    catch(ParseException e)
    {
      log.error("removeNameFromReverseLookup: bad address " + address);
    }
  }
  
  /**
   * Replaces addresses of the specified domain name, only if none are currently provisioned.
   * If the domain is not cached, a new TTL entry is created, or an existing TTL entry reused
   * with its old addresses dropped, and the addresses are added to it.
   * 
   * @param entityId ID of the entity whose addresses are to be updated; null means no entity
   * @param fqdn the domain whose addresses are to be replaced
   * @param isSecondFqdn if true, this is 'FQDN 2'; else 'FQDN 1'
   * @param addressList a list of all IP addresses visited by resolution, read from priority and weights
   * @param useRFC3263 the value to be stored with ResolvedName.useRFC3263 if newly added
   * @param ttl the ResolvedName TTL expiration
   */
  public void setSIPEntityAddresses(Long entityId, String fqdn, boolean isSecondFqdn, List<ResolvedLocation> addressList,
      boolean useRFC3263, long ttl)
  {
    if(log.isFineEnabled())
    {
      log.fine("setSIPEntityAddresses(entity=" + entityId + ", fqdn=" + fqdn +
          ", isFqdn2=" + isSecondFqdn + ", useRFC3263=" + useRFC3263 + ", ttl=" + ttl + ") to " +
          addressList);
    }
    ResolvedName name;
    lock.acquireWriteLock();
    try
    {
      // Runs before the null check, so a null fqdn clears the entity's slot without caching
      // anything.
      if (entityId != null) {
        this.updateEntityFQDNMapping(entityId, fqdn, isSecondFqdn);
      }

      if (fqdn == null) {
        return;
      }

      name = fqdnMap.get(fqdn.toLowerCase());
      if(name == null)
      {
        // this fqdn is not cached
        // check ttl list
        for(ResolvedName ttlName : ttlList)
        {
          // Matches case-insensitively because TTL names are stored lower-case.
          if(ttlName.getFqdn().equalsIgnoreCase(fqdn))
          {
            name = ttlName;
            break;
          }
        }
        if (name == null) {
          name = new ResolvedName(fqdn.toLowerCase(), useRFC3263, ttl);
          addToTtlList(name, ttlList);
        }
        else
        {
          // do NOT modify in place, do NOT traverse over mutable list that we are going to modify
          List<ResolvedName> newTtl = new CopyOnWriteArrayList<ResolvedName>(ttlList);
          newTtl.remove(name);
          name.setTtlExpiration(ttl);
          addToTtlList(name, newTtl);
          ttlList = newTtl;
          for(ResolvedIPAddress oldAddr : new ArrayList<ResolvedIPAddress>(name.getAddresses()))
          {
            name.remove(oldAddr);
            removeNameFromReverseLookup(name, oldAddr.getIpaddress());
          }
        }
        // An empty result leaves the name in the TTL list only, so fqdnMap lookups do not find it.
        if(addressList.size() != 0)
        {
          for(ResolvedLocation address : addressList)
          {
            ResolvedIPAddress resolved =
                new ResolvedIPAddress(address.getIpaddress().toString(), address.getPort(),
                    address.getTransport());
            addIPAddress(name, resolved, ipAddressMap);
          }
          if(log.isFineEnabled())
          {
            log.fine("setSIPEntityAddresses(entity=" + entityId + ", fqdn=" + fqdn +
                ") storing " + name);
          }
          fqdnMap.put(name.getFqdn(), name);
        }
      }
      else
      {
        // Provisioned data wins. Its addresses and TTL position are left unchanged.
        if(name.getId() != null)
        {
          //cached domain is provisioned, do not overwrite
          if(log.isFineEnabled())
          {
            log.fine("setSIPEntityAddresses(entity=" + entityId + ") not replacing provisioned data");
          }
          return;
        }
        // modify in place, with a list of addesses to be removed
        List<ResolvedIPAddress> removed = new ArrayList<ResolvedIPAddress>();
        List<ResolvedIPAddress> newAddresses = new ArrayList<ResolvedIPAddress>();
        removed.addAll(name.getAddresses());
        for(ResolvedLocation newAddr : addressList)
        {
          ResolvedIPAddress resolvedIP =
              new ResolvedIPAddress(newAddr.getIpaddress().toString(), newAddr.getPort(), newAddr.getTransport());
          if(removed.contains(resolvedIP))
          {
            removed.remove(resolvedIP); // this address will remain in the list
          }
          else
          {
            newAddresses.add(resolvedIP);
          }
        }
        for(ResolvedIPAddress addr : removed)
        {
          name.remove(addr);
          removeNameFromReverseLookup(name, addr.getIpaddress());
        }
        for(ResolvedIPAddress newAddr : newAddresses)
        {
          addIPAddress(name, newAddr, ipAddressMap);
        }
        // now atomically replace
        // do NOT modify in place, because we do NOT wish to traverse over a mutable list that we
        // are going to modify
        List<ResolvedName> newTtl = new CopyOnWriteArrayList<ResolvedName>(ttlList);
        newTtl.remove(name);
        name.setTtlExpiration(ttl);
        addToTtlList(name, newTtl);
        ttlList = newTtl;
      }
      if(log.isFineEnabled())
      {
        log.fine("setSIPEntityAddresses(entity=" + entityId + ", fqdn=" + fqdn +
            ") result is " + fqdnMap.get(name.getFqdn()));
      }
    }
    finally
    {
      lock.releaseWriteLock();
    }
    return;
  }

  /**
   * Adds a ResolvedName object into the TTL list, sorted by expiration date. ResolvedName
   * expiration date is updated by ResolvedName.setTtlExpiration(long).
   * 
   * @param name the ResolvedName to be added
   * @param ttlList the list to which the ResolvedName is to be added
   */
  private void addToTtlList(ResolvedName name, List<ResolvedName> ttlList)
  {
    // Inserted before the first strictly later expiration, so equal expirations keep arrival
    // order. Expirations [10,20,20,30] plus 20 gives index 3.
    int index = 0;
    Long newTime = name.getTTLExpiration();
    for(ResolvedName ttlName : ttlList)
    {
      if(newTime < ttlName.getTTLExpiration())
      {
        ttlList.add(index, name);
        return;
      }
      index++;
    }
    ttlList.add(name);
    return;
  }

  /**
   * Removes a ResolvedName object from the TTL list.
   * 
   * @param fqdn the domain name to be removed (exact match)
   * @return the ResolvedName, or null if not found
   */
  private ResolvedName removeFromTtlList(String fqdn)
  {
    ResolvedName name = null;
    // Exact, case-sensitive match; callers pass lower-case names. Only the first match is removed.
    for(ResolvedName ttlName : ttlList)
    {
      if(ttlName.getFqdn().equals(fqdn))
      {
        name = ttlName;
        break;
      }
    }
    if(name != null)
    {
      ttlList.remove(name);
    }
    return name;
  }
  
  /**
   * Removes an entity from the internal cache.
   * 
   * @param entityId the entity to be removed
   */
  public void deleteEntity(Long entityId)
  {
    lock.acquireWriteLock();
    try
    {
      // Clears both slots. This drops the list and, for FQDNs that no other entity uses, their
      // cached data.
      removeEntityFqdnMapping(entityId, false);
      removeEntityFqdnMapping(entityId, true);
    }
    finally
    {
      lock.releaseWriteLock();
    }
  }
  
  /**
   * Takes no lock itself. setSIPEntityAddresses and deleteEntity call this path with the write
   * lock held.
   */
  public void updateEntityFQDNMapping(Long entityId, String fqdn, boolean isSecondFqdn) {
    if (entityId == null) {
      return;
    }
    this.removeEntityFqdnMapping(entityId, isSecondFqdn);
    this.addEntityFqdnMapping(entityId, fqdn, isSecondFqdn);
  }
  
  private void addEntityFqdnMapping(long entityId, String fqdn, boolean isSecondFqdn) {
    if (fqdn == null) {
      return;
    }

    // Add mapping from entity to its FQDNs
    List<String> fqdnList = this.entityFQDNMap.get(entityId);
    // Slot 0 holds FQDN 1 and slot 1 holds FQDN 2.
    int index = isSecondFqdn ? 1 : 0;
    if (fqdnList == null) {
      // Both slots are padded with null so set(index) works for either slot.
      fqdnList = new ArrayList<String>(2);
      fqdnList.add(null);
      fqdnList.add(null);
      this.entityFQDNMap.put(entityId, fqdnList);
    }
    fqdnList.set(index, fqdn);
    this.addFqdnEntityMapping(fqdn, entityId);
  }
  
  private void removeEntityFqdnMapping(long entityId, boolean isSecondFqdn) {
    // Remove mapping from entity to its FQDNs
    List<String> fqdnList = this.entityFQDNMap.get(entityId);
    if (fqdnList == null) {
      return;
    }
    int index = isSecondFqdn ? 1 : 0;
    String oldFqdn = fqdnList.get(index);
    if (oldFqdn != null) {
      fqdnList.set(index, null);
      // If the other slot holds the same FQDN, the entity still refers to it, so its fqdnEntityMap
      // entry is kept. The list is dropped once both slots are null.
      String otherFqdn = fqdnList.get(1 - index);
      if (otherFqdn == null) {
        this.entityFQDNMap.remove(entityId);
      }
      if (!oldFqdn.equalsIgnoreCase(otherFqdn)) { // The old FQDN name was not present in the other
        this.removeFqdnEntityMapping(oldFqdn, entityId);
      }
    }
  }
  
  private void removeFqdnEntityMapping(String fqdn, long entityId) {
    if (fqdn == null) {
      return;
    }
    fqdn = fqdn.toLowerCase();
    
    Set<Long> entities = this.fqdnEntityMap.get(fqdn);
    if (entities != null) {
      entities.remove(entityId);
      if (entities.isEmpty()) { // Last entity
        this.fqdnEntityMap.remove(fqdn);
        // When the last entity goes, cached DNS data for the FQDN is dropped. Provisioned data is
        // kept because removeProvisioned is false.
        this.removeFQDN(fqdn, false);
      }
    }
  }
  
  private void addFqdnEntityMapping(String fqdn, long entityId) {
    if (fqdn == null) {
      return;
    }
    
    // Add mapping from the FQDN to entity
    fqdn = fqdn.toLowerCase();
    CopyOnWriteArraySet<Long> entities = this.fqdnEntityMap.get(fqdn);
    if (entities == null) {
      entities = new CopyOnWriteArraySet<Long>();
      this.fqdnEntityMap.put(fqdn, entities);
    }
    entities.add(entityId);
  }

  public Set<ResolvedName> getResolvedNameByAddress(String address)
  {
    // Returns a new set, so later cache changes do not show in it. The set is empty for a null or
    // unparseable address.
    Set<ResolvedName> names = new HashSet<ResolvedName>();
    lock.acquireReadLock();
    try
    {
      if(address != null)
      {
        try
        {
          IPAddress ipAddr = IPAddress.parseIPAddr(address);
          if(ipAddressMap.containsKey(ipAddr))
          {
            names.addAll(ipAddressMap.get(ipAddr));
          }
        }
        catch(ParseException e)
        {
          // fall through, return an empty set for bad address
        }
      }
      if(log.isFinestEnabled())
      {
        log.finest("getResolvedNameByAddress(" + address + ") returned " + names);
      }
    }
    finally
    {
      lock.releaseReadLock();
    }
    return names;
  }

  public List<ResolvedName> getSIPEntityAddressesByTTL()
  {
    lock.acquireReadLock();
    try
    {
      // A view of the list object current at the time of the call. Later swaps in
      // setSIPEntityAddresses do not reach it, but in-place inserts into that same list do.
      return Collections.unmodifiableList(ttlList);
    }
    finally
    {
      lock.releaseReadLock();
    }
  }


  @SMConsole(description = "Get the reverse lookup map")
  public Map<IPAddress, CopyOnWriteArraySet<ResolvedName>> getIPAddressMap()
  {
    lock.acquireReadLock();
    try
    {
      return Collections.unmodifiableMap(ipAddressMap);
    }
    finally
    {
      lock.releaseReadLock();
    }
  }

  @SMConsole(description = "Get the FQDN lookup map")
  public Map<String, ResolvedName> getFQDNMap()
  {
    lock.acquireReadLock();
    try
    {
      return Collections.unmodifiableMap(fqdnMap);
    }
    finally
    {
      lock.releaseReadLock();
    }
  }
  
  @SMConsole(description = "Get the entity FQDN map")
  public Map<Long, List<String>> getEntityFQDNMap() {
    lock.acquireReadLock();
    try {
      return Collections.unmodifiableMap(this.entityFQDNMap);
    } finally {
      lock.releaseReadLock();
    }
  }
    
  @SMConsole(description = "Get the FQDN entity map")
  public Map<String, CopyOnWriteArraySet<Long>> getFQDNEntityMap() {
    lock.acquireReadLock();
    try {
      return Collections.unmodifiableMap(this.fqdnEntityMap);
    } finally {
      lock.releaseReadLock();
    }
  }

  public void setLogLevelForJUnit()
  {
    AsmLoggerUtil.setLogLevel(HostNameDAO.class, Level.INFO);
  }

  protected void handleFailureEvent(Exception e)
  {
    GenericAlarmHandler.handleFailureEvent(this, e);
  }
}
