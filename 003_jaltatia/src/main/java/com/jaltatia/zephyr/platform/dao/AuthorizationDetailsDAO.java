/*
 * Caches the undeleted rows of the CSUSER table in two maps: one from user id to details (login
 * name, DN and source), and one from login name back to user id. init fills both maps by running
 * one query twice with two mappers, and updateDAO keeps them current on insert, update and delete
 * replication events. Lookups by login name read the name-to-id map and then the id-to-details
 * map. Map writes happen under the inherited write lock, while reads take no lock. The scope
 * lookups use other DAOs that init fetches from the data manager, so they depend on init having
 * got that far.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationClientScope;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthorizationUserScope;
import com.jaltatia.zephyr.platform.dal.api.objectapi.UserAuthorizationDetails;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthorizationDetailsDAO extends DataAccessObject {

  private final Logger log = AsmLogger.getLogger(AuthorizationDetailsDAO.class);

  private static final String CSUSER = "CSUSER";

  /**
   * Selects every row, including deleted ones; the mappers drop rows whose ISDELETED is true.
   */
  private static final String GET_USER_LOGINNAME = "SELECT ID AS USERID, LOGINNAME AS LOGINNAME, ISDELETED, SOURCE, DN FROM CSUSER";
  /**
   * Same columns for a single id; the update handler runs it twice, once for details and once for
   * the deleted flag.
   */
  private static final String GET_USER_LOGINNAME_BY_ID = "SELECT ID AS USERID, LOGINNAME AS LOGINNAME, ISDELETED, SOURCE, DN FROM CSUSER WHERE ID=?";

  /**
   * Lookups chain through both maps, so every change below updates the two together while holding
   * the write lock.
   */
  private Map<Long, UserAuthorizationDetails> userIdToUserDetailsMap = new ConcurrentHashMap<Long, UserAuthorizationDetails>();
  private Map<String, Long> loginNameToUserIdMap = new ConcurrentHashMap<String, Long>();

  private static final String COMMUNICATION_ADDRESS_FEATURE = "CommunicationAddress";
  private static final String AGENT_NUMBERS_FEATURE = "AgentId";
  private static final String STATION_NUMBERS_FEATURE = "StationExtension";
  private static final String MAILBOX_NUMBERS_FEATURE = "MailboxNumber";
  private CommunicationAddressDAO commAddressDAO;
  private AgentDetailsDAO agentDetailsDAO;
  private StationDetailsDAO stationDetailsDAO;
  private MailboxDetailsDAO mailBoxDetailsDAO;
  private ClientFeatureDAO clientFeatureDAO;

  /**
   * init reads the related DAOs from this manager, so setDM has to be called before init to take
   * effect.
   */
  private ZephyrDM dm = DMFactory.getInstance().getDataMgr(ZephyrDM.class);

  protected void setDM(ZephyrDM dm) {
    this.dm = dm;
  }

  @Override
  public void init() {
    // Both maps are built into temporaries outside the lock, so the live maps are swapped in one
    // step and readers never see a half-built map.
    Map<Long, UserAuthorizationDetails> userIdTologinNameMapTmp = null;
    Map<String, Long> loginNametoUserIdMapTmp = null;

    try {
      UserUserDetailsMapper userUserDetailsMapper = new UserUserDetailsMapper();
      LoginNameUserMapper loginNameUserMapper = new LoginNameUserMapper();
      Object[] params = new Object[] {};

      userIdTologinNameMapTmp = (Map<Long, UserAuthorizationDetails>) dataSource.executeQuery(GET_USER_LOGINNAME, params, userUserDetailsMapper);
      loginNametoUserIdMapTmp = (Map<String, Long>) dataSource.executeQuery(GET_USER_LOGINNAME, params, loginNameUserMapper);
      agentDetailsDAO = dm.getAgentDetailsDAO();
      mailBoxDetailsDAO = dm.getMailboxDetailsDAO();
      stationDetailsDAO = dm.getStationDetailsDAO();
      commAddressDAO = dm.getCommunicationAddressDAO();
      clientFeatureDAO = dm.getClientFeatureDAO();
    }
    catch (DMException e) {
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      return;
    }
    lock.acquireWriteLock();
    try {
      // A null result (no rows) replaces the map with an empty one
      userIdToUserDetailsMap = userIdTologinNameMapTmp != null ? userIdTologinNameMapTmp
          : new ConcurrentHashMap<Long, UserAuthorizationDetails>();
      loginNameToUserIdMap = loginNametoUserIdMapTmp != null ? loginNametoUserIdMapTmp
          : new ConcurrentHashMap<String, Long>();
    }
    finally {
      lock.releaseWriteLock();
    }
    setStatus(DataMgr.Status.OKAY);
  }

  /**
   * The id is cast from getObject, so the driver must return the USERID column as a Long or the
   * cast throws ClassCastException.
   */
  public static class UserUserDetailsMapper implements ResultSetMapper {
    @Override
    public Map<Long, UserAuthorizationDetails> mapResults(ResultSet results) throws SQLException, DMException {
      Map<Long, UserAuthorizationDetails> userIdToUserDetailsMapTmp = new ConcurrentHashMap<Long, UserAuthorizationDetails>();

      while (results.next()) {
        Long id = (Long) results.getObject("USERID");
        UserAuthorizationDetails userDetails = new UserAuthorizationDetails(results.getString("LOGINNAME"), results.getString("DN"), results.getString("SOURCE"));

        // The details object is built for every row, but only rows not flagged deleted are kept.
        if (!results.getBoolean("ISDELETED")) {
          userIdToUserDetailsMapTmp.put(id, userDetails);
        }
      }
      // Returns null rather than an empty map when no undeleted user exists; init then starts
      // from an empty map.
      return (!userIdToUserDetailsMapTmp.isEmpty()) ? userIdToUserDetailsMapTmp : null;
    }
  }

  /**
   * If two undeleted rows share a login name, put keeps the id of the later row.
   */
  public static class LoginNameUserMapper implements ResultSetMapper {

    @Override
    public Map<String, Long> mapResults(ResultSet results) throws SQLException, DMException {
      Map<String, Long> loginNameToUserIdMapTmp = new ConcurrentHashMap<String, Long>();

      while (results.next()) {
        Long id = (Long) results.getObject("USERID");
        String loginName = results.getString("LOGINNAME");

        if (!results.getBoolean("ISDELETED")) {
          loginNameToUserIdMapTmp.put(loginName, id);
        }
      }
      return (!loginNameToUserIdMapTmp.isEmpty()) ? loginNameToUserIdMapTmp : null;
    }
  }

  /**
   * Returns the details of the first row without looking at ISDELETED, or null if the id has no
   * row; callers check the deleted flag separately.
   */
  protected final ResultSetMapper getUserLoginNameMapperById() {
    return new ResultSetMapper() {

      @Override
      public UserAuthorizationDetails mapResults(ResultSet results) throws SQLException, DMException {
        if (results.next()) {
          return new UserAuthorizationDetails(results.getString("LOGINNAME"), results.getString("DN"), results.getString("SOURCE"));
        }
        else {
          return null;
        }
      }
    };

  }

  /**
   * A missing row yields false, so a user whose row has vanished counts as not deleted.
   */
  public static class IsDeletedUserMapper implements ResultSetMapper {
    @Override
    public Boolean mapResults(ResultSet results) throws SQLException, DMException {
      if (results.next()) {
        return results.getBoolean("ISDELETED");
      }
      else {
        return false;
      }
    }
  }

  
  @Override
  public List<String> getDependentTables() {
    // The name is lowercase here, while updateDAO compares the event table name with CSUSER
    // ignoring case.
    return Arrays.asList("csuser");
  }

  @Override
  protected Object getMainCollection() {

    return loginNameToUserIdMap;
  }

  /**
   * Triggered when DAO has a replication event.
   */
  @Override
  public void updateDAO(DAOTableEvent tableEvent) {
    if (log.isFineEnabled()) {
      log.fine("Authorization Details DAO event: " + tableEvent);
    }

    String tableName = tableEvent.getTableName();
    DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
    Long id = tableEvent.getKey();
    // Events without an operation, or for any other table, leave the cache unchanged.
    if (operation != null && tableName.equalsIgnoreCase(CSUSER)) {
      updateCsUser(operation, id);
    }
  }

  private void updateCsUser(DAOReplicationEvent.OperationType operation, Long id) {
    // oldObject is never assigned in any branch, so listeners always get a null old value. They
    // are called only when insert or update read a row.
    UserAuthorizationDetails oldObject = null;
    UserAuthorizationDetails newObject = null;
    if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
      try {
        lock.acquireWriteLock();
        UserAuthorizationDetails userDetails = userIdToUserDetailsMap.get(id);
        // A cached entry with a null login name is left in place on delete.
        if (userDetails != null && userDetails.getLoginName() != null) {
          userIdToUserDetailsMap.remove(id);
          loginNameToUserIdMap.remove(userDetails.getLoginName());
        }
      }
      finally {
        lock.releaseWriteLock();
      }

    }
    if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
      newObject = handleCsUserUpdate(id);

    }
    if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
      try {
        // When no row is found nothing is cached and no listener is called. A DMException is
        // logged and swallowed, so the cache simply lacks this user.
        newObject = (UserAuthorizationDetails) dataSource.executeQuery(GET_USER_LOGINNAME_BY_ID, new Object[] {id}, getUserLoginNameMapperById());
        if (newObject != null) {
          lock.acquireWriteLock();
          try {
            userIdToUserDetailsMap.put(id, newObject);
            loginNameToUserIdMap.put(newObject.getLoginName(), id);
          }
          finally {
            lock.releaseWriteLock();
          }
        }

      }
      catch (DMException e) {
        log.error("Error while updating Cache for table CSUSER " + e.getMessage());
      }

    }
    if (oldObject != null || newObject != null) {
      updateListeners(oldObject, newObject);
    }
  }

  /**
   * Example: user 7 is cached as "alice", and the row is renamed to "bob" and not deleted. The
   * result is 7 mapped to bob's details, "alice" removed and "bob" mapped to 7. If the row is
   * flagged deleted instead, both entries for 7 are removed, but the details read are still
   * returned and passed to listeners.
   */
  private UserAuthorizationDetails handleCsUserUpdate(Long id) {
    UserAuthorizationDetails newObject = null;

    IsDeletedUserMapper isDeletedUserMapper = null;

    try {
      newObject = (UserAuthorizationDetails) dataSource.executeQuery(GET_USER_LOGINNAME_BY_ID, new Object[] {id}, getUserLoginNameMapperById());

      isDeletedUserMapper = new IsDeletedUserMapper();
      // isDeleted is unboxed below; this mapper returns a Boolean in every case, so the unboxing
      // cannot fail on null.
      Boolean isDeleted = (Boolean) dataSource.executeQuery(GET_USER_LOGINNAME_BY_ID, new Object[] {id}, isDeletedUserMapper);

      lock.acquireWriteLock();
      try {
        UserAuthorizationDetails userDetails = userIdToUserDetailsMap.get(id);
        // A cached user whose row is now flagged deleted loses both entries. A user that is not
        // cached and is flagged deleted is not added.
        if (userDetails != null && isDeleted && userDetails.getLoginName() != null) {
          userIdToUserDetailsMap.remove(id);
          loginNameToUserIdMap.remove(userDetails.getLoginName());
        }
        else if (newObject != null && !isDeleted) {
          userIdToUserDetailsMap.put(id, newObject);
          // The old login name is removed before the new one is added, so a rename leaves no stale
          // name pointing at this id.
          if (userDetails != null && userDetails.getLoginName() != null) {
            loginNameToUserIdMap.remove(userDetails.getLoginName());
          }
          loginNameToUserIdMap.put(newObject.getLoginName(), id);
        }
      }
      finally {
        lock.releaseWriteLock();
      }
    }
    catch (DMException e) {
      log.error("Error while updating Cache for table CSUSER " + e.getMessage());
    }
    catch (Exception e) {
      log.error("Error while updating cache" + e.getMessage());
    }
    return newObject;
  }

  @SMConsole(description = "Get base dn of a user")
  public String getBaseDN(String loginName) {

    if (loginNameToUserIdMap != null) {
      // Returns null when the login name is unknown or its id has no details entry.
      Long userId = loginNameToUserIdMap.get(loginName);
      if (userId != null) {
        UserAuthorizationDetails userDetails = userIdToUserDetailsMap.get(userId);
        if (userDetails != null) {
          return userDetails.getDn();
        }
      }
    }

    return null;
  }

  @SMConsole(description = "Get datasource of a user")
  public String getDataSourceForUser(String loginName) {
    if (loginNameToUserIdMap != null) {
      Long userId = loginNameToUserIdMap.get(loginName);
      if (userId != null) {
        UserAuthorizationDetails userDetails = userIdToUserDetailsMap.get(userId);
        if (userDetails != null) {
          // Returns the value that the mapper read from the SOURCE column.
          return userDetails.getDataSource();
        }
      }
    }
    return null;
  }

  @SMConsole(description = "Get the scopes of user")
  public List<AuthorizationUserScope> getUserScopes(String loginName) {
    // An unknown login name gives an empty list, not null. Each feature is added only when its
    // list is non-empty, in the fixed order communication address, station, agent, mailbox.
    List<AuthorizationUserScope> scopes = new ArrayList<AuthorizationUserScope>();
    if (loginNameToUserIdMap != null) {
      Long userId = loginNameToUserIdMap.get(loginName);
      if (userId != null) {
        List<String> commAddresses = commAddressDAO.getCommAddresses(userId);
        if (!commAddresses.isEmpty()) {
          scopes.add(new AuthorizationUserScope(COMMUNICATION_ADDRESS_FEATURE, commAddresses));
        }
        List<String> stationNumbers = stationDetailsDAO.getStationExtensions(userId);
        if (!stationNumbers.isEmpty()) {
          scopes.add(new AuthorizationUserScope(STATION_NUMBERS_FEATURE, stationNumbers));
        }
        List<String> agentNumbers = agentDetailsDAO.getAgentExtensions(userId);
        if (!agentNumbers.isEmpty()) {
          scopes.add(new AuthorizationUserScope(AGENT_NUMBERS_FEATURE, agentNumbers));
        }
        List<String> mailboxNumbers = mailBoxDetailsDAO.getMailboxNumbers(userId);
        if (!mailboxNumbers.isEmpty()) {
          scopes.add(new AuthorizationUserScope(MAILBOX_NUMBERS_FEATURE, mailboxNumbers));
        }
      }
    }
    return scopes;
  }

  @SMConsole(description = "Get the scopes of client ID")
  public List<AuthorizationClientScope> getClientScopes(String clientAppId) {

    // Delegates directly and does no login lookup, so it needs init to have set clientFeatureDAO.
    return clientFeatureDAO.getClientFeatures(clientAppId);
  }
}
