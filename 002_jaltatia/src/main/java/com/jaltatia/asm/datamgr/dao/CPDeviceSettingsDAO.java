package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmConstants;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmTerminalGroupParm;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches terminal group settings and the location-to-group mapping; both maps are read and
 * replaced only under the inherited lock.
 */
public class CPDeviceSettingsDAO extends DeviceSettingsDAO
{
  private static final Logger log = AsmLogger.getLogger(CPDeviceSettingsDAO.class);

  /* DAO Objects */
  protected Map<Long, Long> locationToTerminalGroup = new HashMap<Long, Long>();
  /**
   * Zero means no group named "Default Group" was found, so locations without a mapping get no
   * settings.
   */
  protected Long            defaultGroupId          = 0L;
  /* SQL statements */

  protected static final String GET_TERMINAL_GROUPS_TO_LOCATIONS =
    "SELECT asmterminalgroupparm_id, routingorigination_id FROM asmterminalgrouptoloc";

  /* ResultSetMappers */
  protected static final ResultSetMapper locationToTerminalGroupMapper = new ResultSetMapper()
  {
    @Override
    public Object mapResults(ResultSet rs) throws SQLException
    {
      Map<Long, Long> locationsToTerminalGroup = new HashMap<Long, Long>();

      while (rs.next())
      {

        Long terminalGroup = rs.getLong("asmterminalgroupparm_id");
        Long location = rs.getLong("routingorigination_id");
        // Keyed by location; if a location appears in more than one row, the last row's group
        // wins. A SQL NULL in either column is read as 0.
        locationsToTerminalGroup.put(location, terminalGroup);
      }
      return locationsToTerminalGroup;
    }

  };

  @Override
  public List<String> getDependentTables()
  {
    // These names must match the table names carried by replication events, because updateDAO
    // ignores any table not in this list.
    ArrayList<String> list = new ArrayList<String>();
    list.add("asmterminalgroupparm");
    list.add("asmterminalgrouptoloc");
    return list;
  }

  @Override
  public void init()
  {

    final String fcn_name = CPDeviceSettingsDAO.class.getSimpleName() + ".init: ";
    boolean isFine = log.isFineEnabled();

    if (isFine)
    {
      log.fine(fcn_name + "Enter");
    }

    Map<Long, AsmTerminalGroupParm> deviceSettingsMapTMP;
    Map<Long, Long> locationToTerminalGroupTMP;

    try
    {
      // Both queries run before the lock is taken, so readers keep seeing the previous maps until
      // the swap below.
      deviceSettingsMapTMP =
        (HashMap<Long, AsmTerminalGroupParm>) dataSource.executeQuery("SELECT id, name, terminal_group_num, reg_expire_secs, reg_min_expire_secs, line_resv_secs, afs_sub_expire_secs, afs_sub_min_expire_secs,  ds_sub_expire_secs, ds_sub_min_expire_secs, mw_sub_expire_secs, mw_sub_min_expire_secs,  ppm_sub_expire_secs, ppm_sub_min_expire_secs, regev_sub_expire_secs, regev_sub_min_expire_secs,  ringer_volume, ringer_cadence, receiver_volume, speaker_volume, vmmserver_ipaddress,  vmmserver_port, vmmreport_period_secs, snmp_ipaddress, snmp_community, station_admin_password,  complex_password_salt, complex_password_algorithm, complex_password_hash,  quick_login_status, reactive_mon_intvl_secs, timer_b_secs, registration_policy, vlan_number,  call_control_phb, audio_phb, video_phb, call_control_802_priority, audio_802_priority, video_802_priority,  signaling_mode, media_mode, time_zone FROM asmterminalgroupparm",
                                                                      new Object[] {},
                                                                      getDeviceSettingsMapper());

      locationToTerminalGroupTMP =
        (Map<Long, Long>) dataSource.executeQuery(GET_TERMINAL_GROUPS_TO_LOCATIONS,
                                                  new Object[] {},
                                                  locationToTerminalGroupMapper);
      setStatus(DataMgr.Status.OKAY);
    }
    catch (DMException e)
    {
      setStatus(DataMgr.Status.FAIL);
      log.error("Error" + fcn_name, e);
      GenericAlarmHandler.handleFailureEvent(this, e);
      // Returning here leaves the previous maps and default group in place; only the status
      // records the failure.
      return;
    }
    //try and get the write lock on the object and then assign new data objects
    if (okay())
    {
      try
      {
        //lock the object before assignment
        lock.acquireWriteLock();
        deviceSettingsMap = deviceSettingsMapTMP;
        // The default group id is only overwritten when a match is found, so without one the
        // earlier value stays.
        for (AsmTerminalGroupParm termGroup : deviceSettingsMap.values())
        {
          //find the Default Group
          if (termGroup.getTerminalGroupName().equals("Default Group"))
          {
            defaultGroupId = termGroup.getId();
            break;
          }
        }
        locationToTerminalGroup = locationToTerminalGroupTMP;
      }
      finally
      {
        //release the lock
        lock.releaseWriteLock();

        if (log.isFinestEnabled())
        {
          log.finest("completing " + fcn_name + "deviceSettingsMap = " + deviceSettingsMap);
          log.finest("locationToTerminalGroupMap = " + locationToTerminalGroup);
        }

      }
    }
  }

  @Override
  public void updateDAO(DAOTableEvent tableEvent)
  {

    final String fcn_name = CPDeviceSettingsDAO.class.getSimpleName() + ".updateDAO: ";
    DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
    String tableName = tableEvent.getTableName();

    if (getDependentTables().contains(tableName) && operation != null)
    {

      Long id = tableEvent.getKey();
      if (log.isFineEnabled())
      {
        log.fine(fcn_name + operation + " operation on table " + tableName + " with key " + id);
      }

      // Settings table changes are handled by the superclass; only the location mapping is
      // reloaded here.
      if ("asmterminalgroupparm".equals(tableName))
      {
        super.updateDAO(tableEvent);
        return;
      }

      Map<Long, Long> locationToTerminalGroupTMP;
      boolean locked = false;
      try
      {

        // The mapping query runs while holding the write lock, so lookups block until the reload
        // finishes. The whole table is reloaded whatever the key or operation.
        lock.acquireWriteLock();
        locked = true;
        try
        {
          locationToTerminalGroupTMP =
            (Map<Long, Long>) dataSource.executeQuery(GET_TERMINAL_GROUPS_TO_LOCATIONS,
                                                      new Object[] {},
                                                      locationToTerminalGroupMapper);

          locationToTerminalGroup = locationToTerminalGroupTMP;

          if (log.isFinestEnabled())
          {
            log.finest("completing " + fcn_name + "deviceSettingsMap = " + deviceSettingsMap);
            log.finest("locationToTerminalGroup = " + locationToTerminalGroup);
          }
        }
        catch (Exception e)
        {
          if (locked)
          {
            // must release the write lock so the re-init will work!!!
            lock.releaseWriteLock();
            // Clearing the flag keeps the finally block from releasing the lock a second time.
            locked = false;
          }
          log.error(fcn_name + " Error updating object; re-initializing", e);

          reinit();
          // If the re-initialization also failed, return without logging success.
          if (!this.okay())
          {
            log.error(fcn_name + " NOT successful!");
            return;
          }
        }

      }
      finally
      {
        if (locked)
        {
          lock.releaseWriteLock();
          locked = false;
        }
      }

      if (log.isFineEnabled())
      {
        log.fine(fcn_name + " Successful");
      }
    }
  }

  /**
   * Retrieve the AsmTerminalGroupParm object for a given location ID.
   * 
   * @param locationID
   * @return
   */
  @SMConsole(parameterNames = "locationID", description = "Get the AsmTerminalGroupParm object for the given location ID.")
  public AsmTerminalGroupParm getSettingsForLocation(Long locationID)
  {
    final String fcn_name =
      CPDeviceSettingsDAO.class.getSimpleName() + ".getSettingsForLocation: " + locationID;
    boolean isFiner = log.isFinerEnabled();
    boolean isFinest = log.isFinestEnabled();

    if (isFiner)
    {
      log.finer(fcn_name + " : Enter with locationID: " + locationID);
    }

    try
    {
      lock.acquireReadLock();

      // A null or unknown location finds no entry and falls back to the default group.
      Long terminalGroupID = locationToTerminalGroup.get(locationID);
      if (terminalGroupID == null)
      {
        // With no default group, an unmapped location yields null. A mapped group id missing from
        // the settings map also yields null.
        if (defaultGroupId == 0L)
        {
          return null;
        }
        else
        {
          terminalGroupID = defaultGroupId;
        }
      }
      if (isFinest)
      {
        log.finest(fcn_name + " : terminal group ID: " + terminalGroupID);
      }
      return deviceSettingsMap.get(terminalGroupID);
    }
    finally
    {
      lock.releaseReadLock();
    }
  }

  /**
   * Get the minimum SIP registration expiration time for the location.  If no settings are found
   * the min expiration time is 60 seconds.
   * 
   * @param locationId location ID to retrieve minimum value.
   * @return The minimum SIP registration expiration time for the location.
   */
  public int getMinRegistrationExpiration(Long locationId)
  {
    // With no settings, or no configured value, the minimum is 60 seconds.
    int minExpiration = 60;
    AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
    if (deviceSettings != null)
    {
      Integer expiresValue = deviceSettings.getMinRegExpirationTimer();
      if (expiresValue != null)
      {
        minExpiration = expiresValue;
      }
    }
    return minExpiration;
  }

  /**
   * Get the maximum SIP registration expiration time for the location.  If no settings are found
   * the max expiration time is 86400 seconds.
   * 
   * @param locationId location ID to retrieve maximum value.
   * @return The maximum SIP registration expiration time for the location.
   */
  public int getMaxRegistrationExpiration(Long locationId)
  {
    // 86400 seconds is 24 hours, used when no settings or no configured value exist.
    int maxExpiration = 86400;
    AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
    if (deviceSettings != null)
    {
      Integer expiresValue = deviceSettings.getMaxRegExpirationTimer();
      if (expiresValue != null)
      {
        maxExpiration = expiresValue;
      }
    }
    return maxExpiration;
  }

  /**
   * Get the minimum subscription expiration time for the location/subscription.  If no settings are found
   * the min expiration time is 60 seconds.
   * 
   * @param locationId location ID to retrieve minimum value.
   * @param eventPackage Event package for the subscription.
   * @return The minimum subscription expiration time for the location.
   */
  public int getMinSubscriptionExpiration(Long locationId, String eventPackage)
  {
    // The same 60 second fallback applies per event package when the group has no value for it.
    int minExpiration = 60;
    AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
    if (deviceSettings != null)
    {
      Integer expiresValue = deviceSettings.getMinSubscriptionExpiration(eventPackage);
      if (expiresValue != null)
      {
        minExpiration = expiresValue;
      }
    }
    return minExpiration;
  }

  /**
   * Get the maximum subscription expiration time for the location/subscription.  If no settings are found
   * the max expiration time is 86400 seconds.
   * 
   * @param locationId location ID to retrieve maximum value.
   * @param eventPackage Event package for the subscription.
   * @return The maximum subscription expiration time for the location.
   */
  public int getMaxSubscriptionExpiration(Long locationId, String eventPackage)
  {
    // The same 24 hour fallback applies per event package when the group has no value for it.
    int maxExpiration = 86400;
    AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
    if (deviceSettings != null)
    {
      Integer expiresValue = deviceSettings.getMaxSubscriptionExpiration(eventPackage);
      if (expiresValue != null)
      {
        maxExpiration = expiresValue;
      }
    }
    return maxExpiration;
  }

  @SMConsole(description = "Get the AsmTerminalGroupParm maps.")
  public String getDeviceSettingMaps()
  {
    try
    {
      lock.acquireReadLock();

      // Both maps are read under one read lock so the output reflects a single consistent state.
      return locationToTerminalGroup + "\n" + deviceSettingsMap;
    }
    finally
    {
      lock.releaseReadLock();
    }
  }

  /**
   * Get the endpoint Timer B value configured for the specified location.
   * 
   * @param locationId Location ID the endpoint is associated to.
   * @return The configured Timer B value.  Returns AsmConstants.ENDPOINT_TIMER_B if no settings are found.
   */
  public int getEndpointTimerB(Long locationId)
  {
    // This constant is used only when no settings are found for the location.
    Integer endpointTimerB = AsmConstants.ENDPOINT_TIMER_B;
    AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
    if (deviceSettings != null)
    {
      endpointTimerB =  deviceSettings.getTimerb();
    }
    return endpointTimerB;
  }
}
