package com.jaltatia.collaboration.data.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.collaboration.data.api.AddressType;
import com.jaltatia.collaboration.data.api.EmailType;
import com.jaltatia.collaboration.data.api.MobileType;
import com.jaltatia.collaboration.data.api.model.UserCommProfile;
import com.jaltatia.collaboration.data.api.model.UserDataAttribute;
import com.jaltatia.collaboration.data.api.model.UserExtnEntry;
import com.jaltatia.collaboration.data.api.model.UserHandleAttribute;
import com.jaltatia.collaboration.data.api.model.UserHandleSubType;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.EvictionListener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * DAO caching user data read from AML.
 *
 */
public class UserDataDAO extends DataAccessObject
{
	private static final Logger log = AsmLogger.getLogger(UserDataDAO.class);

	/**
	 * One row per profile set of the user. A user without any profile set returns no rows.
	 */
	protected static final String getUserData = "SELECT CSUSER.ID, CSUSER.LOGINNAME, CSUSER.USERNAME, CSUSER.DEFAULTCOMMPROFILESETID, CSUSER.TENANTID, CSUSER.DISPLAYNAMEASCII, CSUSER.SOURCE, CSUSER.DN, CSCOMMPROFILESET.ID AS PROFILEID, CSCOMMPROFILESET.COMMPROFILESETNAME, CSCOMMPROFILESET.CSUSERID FROM CSUSER, CSCOMMPROFILESET WHERE CSUSER.ID = CSCOMMPROFILESET.CSUSERID AND CSUSER.LOGINNAME = ?";

	protected static final String getUserDataByID = "SELECT ID, LOGINNAME, USERNAME, DEFAULTCOMMPROFILESETID, TENANTID, DISPLAYNAMEASCII, SOURCE, DN FROM CSUSER WHERE ID = ?";

	/**
	 * Returns the handles of every profile set that belongs to the login name.
	 */
	protected static final String getUserHandlesByLoginName = "SELECT ID, HANDLE, CSCOMMPROFILESETID, CSHANDLETYPEID, CSHANDLESUBTYPEID, CSDOMAINID FROM CSHANDLE WHERE CSCOMMPROFILESETID IN (SELECT CSCOMMPROFILESET.ID FROM CSUSER, CSCOMMPROFILESET WHERE CSUSER.ID = CSCOMMPROFILESET.CSUSERID AND CSUSER.LOGINNAME = ?)";

	protected static final String getUserHandleByID = "SELECT ID, HANDLE, CSCOMMPROFILESETID, CSHANDLETYPEID, CSHANDLESUBTYPEID, CSDOMAINID FROM CSHANDLE WHERE ID = ?";

	/**
	 * Matches the handle only within the named domain.
	 */
	protected static final String getUserByPhoneNumber = "SELECT LOGINNAME FROM CSUSER WHERE ID IN (SELECT CSUSERID FROM CSCOMMPROFILESET WHERE ID IN (SELECT CSCOMMPROFILESETID FROM CSHANDLE WHERE HANDLE = ? AND CSDOMAINID IN (SELECT ID FROM CSDOMAIN WHERE DOMAINNAME = ?)))";

	protected static final String getUserByHandleName = "SELECT LOGINNAME FROM CSUSER WHERE ID IN (SELECT CSUSERID FROM CSCOMMPROFILESET WHERE ID IN (SELECT CSCOMMPROFILESETID FROM CSHANDLE WHERE HANDLE = ?))";

	protected static final String getDomains = "SELECT ID, DOMAINNAME FROM CSDOMAIN";

	protected static final String getDomainByID = "SELECT ID, DOMAINNAME FROM CSDOMAIN WHERE ID = ?";

	protected static final String getUserProfileByID = "SELECT ID, COMMPROFILESETNAME, CSUSERID FROM CSCOMMPROFILESET WHERE ID = ?";

	/**
	 * Upper bound of userDataMap. With the builder's default weigher each user weighs 1, so at
	 * most 5000 users are cached; further users push older ones out through evictionListener.
	 */
	protected static final int CACHE_SIZE = 5000;

	protected static final int DEFAULT_DOMAIN = 50;
	/**
	 * Each "=" subquery must return at most one row, or the statement fails. The result maps the
	 * profile set id to its user id.
	 */
	protected static final String getUserIdByExtnId = "SELECT ID, CSUSERID FROM CSCOMMPROFILESET WHERE ID = (SELECT CSCOMMPROFILESETID FROM CSCOMMPROFILE WHERE ID = (SELECT ID FROM CMCOMMPROFILE WHERE STATION_ID = (SELECT ID FROM IPT_STATION WHERE EXTENSION_ID = (SELECT STATIONEXTENSION_ID FROM IPT_OFFPBX_STA_MAP "
		+ " WHERE ID = ( SELECT OFFPBXTEL_STAMAP_ID FROM IPT_OFFPBX_CSP_OPS WHERE APPLICATION = 'EC500' AND ID = ?)))))";
	protected static final String getUserIdByExtnIdAndOPS = "SELECT ID, CSUSERID FROM CSCOMMPROFILESET WHERE ID = (SELECT CSCOMMPROFILESETID FROM CSCOMMPROFILE WHERE ID = (SELECT ID FROM CMCOMMPROFILE WHERE STATION_ID = (SELECT ID FROM IPT_STATION WHERE EXTENSION_ID = (SELECT STATIONEXTENSION_ID FROM IPT_OFFPBX_STA_MAP "
		+ " WHERE ID = ( SELECT OFFPBXTEL_STAMAP_ID FROM IPT_OFFPBX_CSP_OPS WHERE APPLICATION = 'OPS' AND ID = ?)))))";
	protected static final String getMobileNumbersByUsrId = "SELECT ID, MOBILEPHONE, OTHERMOBILEPHONE FROM CSADDRESS WHERE ID IN (SELECT CSADDRESSID FROM CSUSERADDRESSASSIGN WHERE CSPERSONID = ?)";
	protected static final String getUsrIdByCSAddrsId = "SELECT CSPERSONID FROM CSUSERADDRESSASSIGN WHERE CSADDRESSID = ?";
	protected static final String getMobileNumbersByCSAddrsId = "SELECT ID, MOBILEPHONE, OTHERMOBILEPHONE FROM CSADDRESS WHERE ID = ?";
	protected static final String getExtensionMappingById = "SELECT ID, PHONENUMBER FROM IPT_OFFPBX_CSP_OPS WHERE APPLICATION= 'EC500' AND ID =?";
	/**
	 * Walks from a user id through profile sets, comm profiles, stations and off-PBX mappings down
	 * to that user's EC500 rows.
	 */
	protected static final String getUserMobileNumbersByID = "SELECT ID, PHONENUMBER FROM IPT_OFFPBX_CSP_OPS WHERE APPLICATION = 'EC500' "
		+ "AND OFFPBXTEL_STAMAP_ID IN (SELECT ID FROM IPT_OFFPBX_STA_MAP WHERE STATIONEXTENSION_ID IN (SELECT EXTENSION_ID FROM IPT_STATION WHERE ID IN (SELECT STATION_ID FROM CMCOMMPROFILE WHERE ID IN (SELECT ID FROM CSCOMMPROFILE WHERE CSCOMMPROFILESETID IN (SELECT ID FROM CSCOMMPROFILESET WHERE CSUSERID=?)))))";

	protected static final String getAllHandleTypes = "SELECT id, name FROM cshandletypeenum";

	protected static final String getAllHandleSubTypes = "SELECT id, name, cshandletypeid FROM cshandlesubtypeenum";

	private ConcurrentMap<Long, UserDataAttribute> userDataMap;

	/**
	 * Maps login name to user id. It is kept in step with userDataMap, including on eviction.
	 */
	private Map<String, Long> userDataMapByLoginName;

	private Map<Long, UserCommProfile> userProfileMap;

	private Map<Long, UserHandleAttribute> userHandleMap;

	/**
	 * Keys are "handle@domainname"; values are handle ids into userHandleMap.
	 */
	private Map<String, Long> handlesByHandleID;

	private Map<Long, String> domains;

    private Map<String, Long> handleTypeMap;
	
	/**
	 * Maps an EC500 row id to its number and owning user id.
	 */
	private Map<Long, UserExtnEntry> offPbxExtnMap;
	
	/**
	 * Maps a CSADDRESS id to its mobile numbers and owning user id.
	 */
	private Map<Long, UserExtnEntry> csAddrsMap;
	
	private Map<String, UserHandleSubType> handleSubTypeMap;

	public Map<Long, UserExtnEntry> getCsAddrsMap()
	{
		return this.csAddrsMap;
	}

	public Map<Long, String> getDomains()
	{
		try {
			this.lock.acquireReadLock();
			return new HashMap<Long, String>(this.domains);
		} finally {
			this.lock.releaseReadLock();
		}
	}

	protected Map<String, UserHandleSubType> getHandleSubTypeMap()
	{
		return this.handleSubTypeMap;
	}

	public Map<Long, UserExtnEntry> getOffPbxExtnMap()
	{
		return this.offPbxExtnMap;
	}

	protected Map<String, Long> getHandleTypeMap()
	{
		return this.handleTypeMap;
	}

	public Map<String, Long> getHandlesByHandleID()
	{
		return this.handlesByHandleID;
	}

	public Map<Long, UserHandleAttribute> getUserHandleMap()
	{
		return this.userHandleMap;
	}

	public Map<Long, UserCommProfile> getUserProfileMap()
	{
		return this.userProfileMap;
	}

	public Map<String, Long> getUserDataMapByLoginName()
	{
		return this.userDataMapByLoginName;
	}

	public ConcurrentMap<Long, UserDataAttribute> getUserDataMap()
	{
		return this.userDataMap;
	}

	public EvictionListener<Long, UserDataAttribute> getEvictionListener()
	{
		return this.evictionListener;
	}

	/**
	 * Instance field initializers run before this body, so evictionListener is already set when
	 * the cache is built, even though it is declared further down. userDataMap keeps at most
	 * CACHE_SIZE users. Each eviction calls updateCache to drop that user's entries from the side
	 * maps.
	 */
	public UserDataDAO()
	{
		super(true);

		// initialize the cache for users.
		// Cache is keyed off of user ids.
		this.userDataMap = new ConcurrentLinkedHashMap.Builder<Long, UserDataAttribute>().
			maximumWeightedCapacity(CACHE_SIZE).listener(this.evictionListener).build();
		this.userDataMapByLoginName = new ConcurrentHashMap<String, Long>();

		this.userProfileMap = new ConcurrentHashMap<Long, UserCommProfile>();

		this.userHandleMap = new ConcurrentHashMap<Long, UserHandleAttribute>();

		this.domains = new ConcurrentHashMap<Long, String>();

		this.handlesByHandleID = new ConcurrentHashMap<String, Long>();
		this.offPbxExtnMap = new ConcurrentHashMap<Long, UserExtnEntry>();
		this.csAddrsMap = new ConcurrentHashMap<Long, UserExtnEntry>();

		this.handleTypeMap = new ConcurrentHashMap<String, Long>();

		this.handleSubTypeMap = new ConcurrentHashMap<String, UserHandleSubType>();

	}

	@Override
	public void init()
	{
		// UserDataDAO is not used on the management server.
		if (ZephyrDM.isMgmtServer()) {
			log.info("Skipping initialization of UserDataDAO on management server.");
			return;
		}

		// No need to specifically read data on management server. All those
		// calls are done only from speaker
		//
		log.fine("Initializing UserDataDAO...");
		// Status is set before the reads, so it stays OKAY even when they fail.
		setStatus(DataMgr.Status.OKAY);

		Map<Long, String> tmpDomain = null;
		Map<String, Long> handleTypeMapTMP = null;
		Map<String, UserHandleSubType> handleSubTypeMapTMP = null;

		// Read the DB tables tied to this cache as part of init
		// read only 3 master tables here
		try {

			// read domains
			tmpDomain = (Map<Long, String>) dataSource.executeQuery(getDomains, new Object[] {}, getDomainMapper());
			if (tmpDomain == null) {
				tmpDomain = new ConcurrentHashMap<Long, String>();
			}

			// read handle types
			handleTypeMapTMP = (Map<String, Long>) dataSource.executeQuery(getAllHandleTypes, new Object[] {}, handleTypeMapper);

			// read handle subtypes
			handleSubTypeMapTMP = (Map<String, UserHandleSubType>) dataSource
				.executeQuery(getAllHandleSubTypes, new Object[] {}, handleSubTypeMapper);

		} catch (DMException e) {
			log.error("Error while initializing User data dao : " + e.getMessage());
		}

		// The queries above run outside the lock; only the reference swaps are done under it.
		try {

			this.lock.acquireWriteLock();
			// An empty domains table gives an empty map, as the two handle type mappers do, and
			// it replaces the old one. A failed query leaves its own temp map and every later one
			// null.
			if (tmpDomain != null) {
				this.domains = tmpDomain;
			}

			if (handleTypeMapTMP != null) {
				this.handleTypeMap = handleTypeMapTMP;
			}

			if (handleSubTypeMapTMP != null) {
				this.handleSubTypeMap = handleSubTypeMapTMP;
			}
		} finally {
			this.lock.releaseWriteLock();
		}

		// clean up the cache when state changes
		cleanUP();
	}

	/**
	 * Clears the cached user data.
	 */
	protected void cleanUP()
	{
		// Domains, handle types, handle sub types and userHandleMap are not cleared here. init has
		// just reloaded the three master tables.
		try {
			this.lock.acquireWriteLock();
			log.fine("Clearing all maps and the cache...");
			this.userDataMap.clear();
			this.userDataMapByLoginName.clear();
			this.userProfileMap.clear();
			this.handlesByHandleID.clear();
			this.offPbxExtnMap.clear();
			this.csAddrsMap.clear();
		} finally {
			this.lock.releaseWriteLock();
		}
	}

	// ***************************************************************************
	// Cache Management
	// ***************************************************************************

	/*
	 * Cache Listener. This is invoked when an object is evicted from the cache (least used)
	 */
	private EvictionListener<Long, UserDataAttribute> evictionListener = new EvictionListener<Long, UserDataAttribute>() {
		@Override
		public void onEviction(Long key, UserDataAttribute value)
		{
			// The evicted entry is already out of userDataMap, so updateCache only clears the side
			// maps: profiles, handles, the login name index, EC500 entries and address entries.
			log.fine("Evicting User with login name " + value.getLoginName() + " from cache.");
			updateCache(value);
		}
	};

	// ***************************************************************************
	// Implementation specific details follow
	// ***************************************************************************

	/**
	 * @return A List of the depending tables used by the DAO.
	 */
	@Override
	public List<String> getDependentTables()
	{
		// These six names must match the names tested in updateDAO, which compares them exactly.
		return Arrays.asList(new String[] {
			"csuser",
			"cscommprofileset",
			"cshandle",
			"csdomain",
			"ipt_offpbx_csp_ops",
			"csaddress" });
	}

	/**
	 * Return the main collection for this DAO.
	 *
	 * @return the cache backing this DAO typically.
	 */
	@Override
	protected Object getMainCollection()
	{
		return this.userDataMap;
	}

	/**
	 * Re-usable Mapper for handle type enums.
	 *
	 */
	protected static final ResultSetMapper handleTypeMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException
		{
			// Keyed by name. An empty table gives an empty map, not null, and init installs it.
			Map<String, Long> map = new HashMap<String, Long>();
			while (rs.next()) {
				map.put(rs.getString("name"), rs.getLong("id"));
			}
			return map;
		}
	};

	/**
	 * Re-usable Mapper for handle sub type enum.
	 *
	 */
	protected static final ResultSetMapper handleSubTypeMapper = new ResultSetMapper() {
		@Override
		public Object mapResults(ResultSet rs) throws SQLException
		{
			Map<String, UserHandleSubType> map = new HashMap<String, UserHandleSubType>();
			while (rs.next()) {
				UserHandleSubType obj = new UserHandleSubType();
				obj.setId(rs.getLong("id"));
				obj.setName(rs.getString("name"));
				obj.setTypeId(rs.getLong("cshandletypeid"));

				// Keyed by name; a repeated name keeps the last row.
				map.put(obj.getName(), obj);
			}

			return map;
		}
	};

	/**
	 * @return A ResultSetMapper that takes a result set with "id" and "domainname" as columns and produces a Lookup map.
	 */
	protected ResultSetMapper getDomainMapper()
	{
		return new ResultSetMapper() {
			public Map<Long, String> mapResults(ResultSet results) throws SQLException, DMException
			{
				Map<Long, String> map = new HashMap<Long, String>();
				while (results.next()) {
					map.put(results.getLong("id"), results.getString("domainname"));
				}

				// Returning null for no rows makes updateDomain ignore an id whose row is gone; init
				// takes it as an empty table.
				if (!map.isEmpty()) {
					return map;
				} else {
					return null;
				}
			}
		};
	}

	/**
	 * @return A ResultSetMapper that takes a result set and produces a UserDataAttribute object with the appropriate
	 *         fields.
	 */
	protected ResultSetMapper getUserDataAttributeMapperByID()
	{
		return new ResultSetMapper() {
			public UserDataAttribute mapResults(ResultSet results) throws SQLException, DMException
			{
				UserDataAttribute tmp = null;
				// The query is by primary key, so there is at most one row. With none, null is
				// returned and updateCSUser drops the event.
				while (results.next()) {
					Long id = results.getLong("ID");
					String loginName = results.getString("loginName");

					tmp = new UserDataAttribute(id, loginName, results.getString("userName"),
						results.getLong("DEFAULTCOMMPROFILESETID"), results.getLong("TENANTID"),
						results.getString("DISPLAYNAMEASCII"), results.getString("SOURCE"),
						results.getString("DN"));
				}

				return tmp;
			}
		};
	}

	protected ResultSetMapper getExtensionListMapper()
	{
		return new ResultSetMapper() {
			public Map<Long, String> mapResults(ResultSet results) throws SQLException, DMException
			{
				Map<Long, String> map = new HashMap<Long, String>();
				while (results.next()) {
					map.put(results.getLong("id"), results.getString("phonenumber"));
				}

				// Null for no rows; callers test for both null and empty.
				if (!map.isEmpty()) {
					return map;
				} else {
					return null;
				}
			}
		};
	}

	protected ResultSetMapper getUserListMapper()
	{
		return new ResultSetMapper() {
			public Map<Long, Long> mapResults(ResultSet results) throws SQLException, DMException
			{
				Map<Long, Long> map = new HashMap<Long, Long>();
				while (results.next()) {
					map.put(results.getLong("id"), results.getLong("csuserid"));
				}

				if (!map.isEmpty()) {
					return map;
				} else {
					return null;
				}
			}
		};
	}

	protected ResultSetMapper getUserIdMapper()
	{
		return new ResultSetMapper() {
			public Long mapResults(ResultSet results) throws SQLException, DMException
			{
				Long id = null;
				while (results.next()) {
					// With several assignments the last person id wins. Null means the address has
					// no owner.
					id = results.getLong("cspersonid");
				}
				return id;
			}
		};
	}

	protected String getActualNameFromType(Long id)
	{
		// Reverse lookup by value. If two names share an id, the first met in map order wins; null
		// means no match.
		for (Entry<String, Long> entry : this.handleTypeMap.entrySet()) {
			if (entry.getValue() != null && entry.getValue().equals(id)) {
				return entry.getKey();
			}
		}
		return null;
	}

	protected String getActualNameFromSubType(Long id)
	{
		for (Entry<String, UserHandleSubType> entry : this.handleSubTypeMap.entrySet()) {
			if (entry.getValue() != null && entry.getValue().getId().equals(id)) {
				return entry.getKey();
			}
		}
		return null;
	}

	// ***************************************************************************
	// Notification Management for Table Replication
	// ***************************************************************************

	// delete user from cache when deleted
	protected void deleteUserByID(Long id)
	{
		UserDataAttribute oldObject = null;
		try {
			// get the old object and delete from the cache
			oldObject = this.userDataMap.get(id);

			if (oldObject == null) {
				return;
			}
			this.lock.acquireWriteLock();
			log.fine("Deleting user with id=" + id + " from cache...");

			Set<UserCommProfile> profiles = oldObject.getCommProfiles();
			if (profiles != null) {
				Iterator<UserCommProfile> itr = profiles.iterator();
				while (itr.hasNext()) {
					UserCommProfile p = itr.next();

					Set<Long> hids = p.getHandleIDs();
					if (hids != null) {
						Iterator<Long> it = hids.iterator();
						while (it.hasNext()) {
							Long hid = it.next();

							UserHandleAttribute userHandle = this.userHandleMap.get(hid);
							if (userHandle == null) {
								continue;
							}
							// The key must be rebuilt exactly as it was stored. A handle that
							// already holds "@" is its own key; any other handle gets "@" and its
							// domain name appended. Handle "1234" in a domain named "d1" is stored
							// as "1234@d1".
							if (userHandle.getHandle().contains("@")) {
								this.handlesByHandleID.remove(userHandle.getHandle());
							} else {
								// get domain from domain map and prepare a string
								String handleToRemove = userHandle.getHandle() + "@" + this.domains.get(userHandle.getDomainID());
								this.handlesByHandleID.remove(handleToRemove);
							}
							this.userHandleMap.remove(hid);
						}
					}
					this.userProfileMap.remove(p.getProfileID());
				}
			}
			this.userDataMapByLoginName.remove(oldObject.getLoginName());
			this.userDataMap.remove(id);
			log.fine("user with id=" + id + " deleted from cache");

			// delete the users extension mapping in offPbxExtnMap
			for (Long extnId : oldObject.getExtensionIdList()) {
				this.offPbxExtnMap.remove(extnId);
			}
			log.fine("user extension mapping removed for user " + id);

			// delete the users address mapping in csAddrsMap
			for (Long addrsId : oldObject.getAddressIdList()) {
				this.csAddrsMap.remove(addrsId);
			}
		} catch (Exception e) {
			log.error("Error while deleting user with id=" + id + " from cache : " + e.getMessage());
		} finally {
			this.lock.releaseWriteLock();
		}
	}

	/**
	 * Method to update cache. This will be called from listener when cache gets
	 * evicted as a result of LRU.
	 * 
	 * @param user
	 */
	protected void updateCache(UserDataAttribute user)
	{
		try {
			log.fine("Updating cache for user with login name " + user.getLoginName());

			Set<UserCommProfile> profiles = user.getCommProfiles();
			if (profiles != null) {
				Iterator<UserCommProfile> itr = profiles.iterator();
				while (itr.hasNext()) {
					UserCommProfile p = itr.next();

					Set<Long> hids = p.getHandleIDs();
					if (hids != null) {
						Iterator<Long> it = hids.iterator();
						while (it.hasNext()) {
							Long hid = it.next();

							UserHandleAttribute userHandle = this.userHandleMap.get(hid);
							if (userHandle == null) {
								continue;
							}
							// Same key rule as in deleteUserByID. The domain name is read from
							// domains now, so it must match the name used when the key was stored.
							if (userHandle.getHandle().contains("@")) {
								this.handlesByHandleID.remove(userHandle.getHandle());
							} else {
								// get domain from domain map and prepare a string
								String handleToRemove = userHandle.getHandle() + "@" + this.domains.get(userHandle.getDomainID());
								this.handlesByHandleID.remove(handleToRemove);
							}
							this.userHandleMap.remove(hid);
						}
					}
					this.userProfileMap.remove(p.getProfileID());
				}
			}
			this.userDataMapByLoginName.remove(user.getLoginName());

			// removing user from offPbx Map
			List<Long> extnIdList = user.getExtensionIdList();
			for (Long extId : extnIdList) {
				if (this.offPbxExtnMap.containsKey(extId)) {
					this.offPbxExtnMap.remove(extId);
					log.fine("evicted extensionId " + extId + " for User =" + user.getLoginName());
				}
			}
			// removing user's addresses from csAddrsMap
			for (Long addrsId : user.getAddressIdList()) {
				this.csAddrsMap.remove(addrsId);
			}
			log.fine("user with login name " + user.getLoginName() + " updated into the cache");
		} catch (Exception e) {
			log.error("Error while updating user with login name=" + user.getLoginName() + " from cache : ", e);
		}
	}

	/*
	 * update the csuser table
	 */
	protected void updateCSUser(Long id, OperationType operation)
	{
		log.fine("An update is received for csuser with an id=" + id);
		log.fine("Operation Type: " + operation);

		// Only cached users are tracked. Others are loaded on their first lookup, which is why
		// INSERT is ignored below.
		if (!this.userDataMap.containsKey(id)) {
			log.fine("User with id=" + id + " not present in cache.");
			return;
		}

		UserDataAttribute oldObject = null;
		UserDataAttribute newObject = null;
		try {
			// Only UPDATE reads the row, and if it is gone the event is dropped. DELETE works on
			// the cached object alone.
			if (operation.equals(OperationType.UPDATE)) {
				newObject = (UserDataAttribute) dataSource.executeQuery(getUserDataByID, new Object[] { id },
					getUserDataAttributeMapperByID());
				if (newObject == null) {
					return;
				}
			}

			switch (operation) {
				case DELETE: {
					deleteUserByID(id);
					return;
				}
				case UPDATE: {
					try {
						if (newObject == null) {
							return;
						}
						oldObject = this.userDataMap.get(id);
						Long oldProfileID = oldObject.getDefCommProfileID();
						String oldLoginName = oldObject.getLoginName();
						String oldDisplayNameAscii = oldObject.getDisplayNameAscii();
						String oldSource = oldObject.getSource();
						String oldDN = oldObject.getDistinguishedName();

						// Fields are copied into the cached object rather than replacing it, so
						// its comm profiles and its extension and address id lists survive. Login
						// name and display name are compared ignoring case.
						if (newObject.getDefCommProfileID().longValue() != oldProfileID.longValue()) {
							log.fine("Default profile is changed from " + oldProfileID + " to "
								+ newObject.getDefCommProfileID());
							oldObject.setDefCommProfileID(newObject.getDefCommProfileID());
						}

						if (!newObject.getLoginName().equalsIgnoreCase(oldLoginName)) {
							log.fine("User's login name is changed from " + oldLoginName + " to "
								+ newObject.getLoginName());
							oldObject.setLoginName(newObject.getLoginName());
						}

						if (newObject.getDisplayNameAscii() == null
							|| !newObject.getDisplayNameAscii().equalsIgnoreCase(oldDisplayNameAscii)) {
							log.fine("User's display name is changed from " + oldDisplayNameAscii + " to "
								+ newObject.getDisplayNameAscii());
							oldObject.setDisplayNameAscii(newObject.getDisplayNameAscii());
						}
						// A null source or DN is always written through.
						final String newSource = newObject.getSource();
						if (newSource == null || !newSource.equalsIgnoreCase(oldSource)) {
							if (log.isFineEnabled()) {
								log.fine("User's source is changed from " + oldSource + " to " + newSource);
							}
							oldObject.setSource(newSource);
						}
						final String newDN = newObject.getDistinguishedName();
						if (newDN == null || !newDN.equalsIgnoreCase(oldDN)) {
							if (log.isFineEnabled()) {
								log.fine("User's DN is changed from " + oldDN + " to " + newDN);
							}
							oldObject.setDistinguishedName(newDN);
						}

						this.lock.acquireWriteLock();
						// Remove the old login name entry before adding the new one.
						this.userDataMapByLoginName.remove(oldLoginName);

						this.userDataMapByLoginName.put(newObject.getLoginName(), oldObject.getId());
						this.userDataMap.put(id, oldObject);

						log.fine("User state changed successfully..." + oldObject);
					} finally {
						this.lock.releaseWriteLock();
					}
					return;
				}
				case INSERT: {
					log.fine("Don't do any thing for new entries");
					return;
				}
				default: {
					log.fine("This is not a DB supported operation.");
					return;
				}

			}

		} catch (Exception e) {
			log.error("Error while updating cache for csuser table : ", e);
		}
	}

	/**
	 * @return a mapper that takes a result set to give a UserProfile
	 */
	protected ResultSetMapper getUserProfileMapper()
	{
		return new ResultSetMapper() {
			public UserCommProfile mapResults(ResultSet results) throws SQLException, DMException
			{
				// Only the first row is read; the query is by primary key.
				if (results.next()) {
					Long pid = results.getLong("ID");
					String profileName = results.getString("commprofilesetname");
					Long uid = results.getLong("csuserid");

					return new UserCommProfile(pid, profileName, uid);
				}
				return null;
			}
		};
	}

	protected void updateUserProfile(Long id, OperationType operation)
	{
		log.fine("An update is received for cscommprofileset with an id=" + id);
		UserCommProfile oldObject = null;
		UserCommProfile newObject = null;

		try {
			// The row is fetched for every operation. After a delete it is normally gone, so
			// newObject is null and the cached-user check below is skipped. DELETE then works only
			// from the cached copy.
			newObject = (UserCommProfile) dataSource.executeQuery(getUserProfileByID, new Object[] { id },
				getUserProfileMapper());

			// if user holding this profile is not present
			// in cache then ignore
			if (newObject != null) {
				if (!this.userDataMap.containsKey(newObject.getUserID())) {
					log.fine("User holding the profile with id=" + id + " not present in cache.");
					return;
				}
			}

			switch (operation) {
				case DELETE: {
					if (!this.userProfileMap.containsKey(id)) {
						log.fine("User's commprofile with id " + id + " not present in cache");
						return;
					}
					try {
						log.fine("Deleting user's comm profile with id=" + id + " from cache");
						// get the old object and delete from the cache
						oldObject = this.userProfileMap.get(id);
						Set<Long> hids = oldObject.getHandleIDs();

						this.lock.acquireWriteLock();
						// Remove all handles associated with this profile
						if (hids != null) {
							Iterator<Long> it = hids.iterator();
							while (it.hasNext()) {
								Long hid = it.next();
								UserHandleAttribute uha = this.userHandleMap.get(hid);
								if (uha == null) {
									continue;
								}
								if (uha.getHandle().contains("@")) {
									this.handlesByHandleID.remove(uha.getHandle());
								} else {
									// get domain from domain map and prepare a string
									String handleToRemove = uha.getHandle() + "@"
										+ this.domains.get(uha.getDomainID());
									this.handlesByHandleID.remove(handleToRemove);
								}
								this.userHandleMap.remove(hid);
							}
						}

						// remove this profile in cache .. from its associated ID
						if (this.userDataMap.containsKey(oldObject.getUserID())) {
							this.userDataMap.get(oldObject.getUserID()).getCommProfiles().remove(oldObject);
						}
						this.userProfileMap.remove(id);

						log.fine("User comm profile with id=" + id + " deleted successfully...");
					} finally {
						this.lock.releaseWriteLock();
					}
					return;
				}
				case UPDATE: {
					if (newObject == null) {
						return;
					}
					log.fine("Updating user's comm profile with id=" + id + " into the cache");

					// get the old value and set the value to new value
					oldObject = this.userProfileMap.get(id);

					if (oldObject.equals(newObject)) {
						return;
					}

					oldObject.setProfileName(newObject.getProfileName());
					try {
						this.lock.acquireWriteLock();
						this.userProfileMap.put(id, oldObject);
					} finally {
						this.lock.releaseWriteLock();
					}
					log.fine("User comm profile with id=" + id + " updated successfully...");
					return;
				}
				case INSERT: {
					if (newObject == null) {
						return;
					}

					try {
						log.fine("Inserting user's comm profile with id=" + id + " into the cache");
						this.lock.acquireWriteLock();
						this.userProfileMap.put(id, newObject);

						if (this.userDataMap.containsKey(newObject.getUserID())) {
							this.userDataMap.get(newObject.getUserID()).getCommProfiles().add(newObject);
						}
						addExtensionMappingForProfile(id, newObject.getUserID());
					} finally {
						this.lock.releaseWriteLock();
					}

					log.fine("User comm profile with id=" + id + " inserted successfully...");
					return;
				}
				default: {
					log.fine("This is not a DB supported operation.");
					return;
				}

			}

		} catch (Exception e) {
			log.error("Error while updating cache for cscommprofileset table : ", e);
		}
	}

	protected void updateCSHandle(Long id, OperationType operation)
	{
		log.fine("An update is received for cshandle table with an id=" + id);
		UserHandleAttribute oldObject = null;
		UserHandleAttribute newObject = null;

		try {

			// The row is fetched for every operation. After a delete it is normally gone, so the
			// profile check below is skipped and DELETE works from the cached handle.
			newObject = (UserHandleAttribute) dataSource.executeQuery(getUserHandleByID, new Object[] { id },
				getUserHandleAttributeMapperByID());

			// Check if handle's profile is still present in the map
			if (newObject != null) {
				Long profileID = newObject.getCommProfileID();
				if (!this.userProfileMap.containsKey(profileID)) {
					log.fine("User profile not found in cache.");
					return;
				}
			}

			switch (operation) {
				case DELETE: {

					if (!this.userHandleMap.containsKey(id)) {
						log.fine("Handle with id " + id + " not present in cache.");
						return;
					}
					try {
						log.fine("Deleting handle with id=" + id + " from cache");
						oldObject = this.userHandleMap.get(id);
						Long profileID = oldObject.getCommProfileID();
						String handle = oldObject.getHandle();

						this.lock.acquireWriteLock();
						if (handle.contains("@")) {
							this.handlesByHandleID.remove(handle);
						} else {
							// get domain from domain map and prepare a string
							String handleToRemove = handle + "@" + this.domains.get(oldObject.getDomainID());
							this.handlesByHandleID.remove(handleToRemove);
						}
						this.userHandleMap.remove(id);
						this.userProfileMap.get(profileID).getHandleIDs().remove(id);

					} finally {
						this.lock.releaseWriteLock();
					}

					log.fine("Handle with id=" + id + " deleted from cache");
					return;
				}
				case UPDATE: {
					// we are always fetching new object by id over here

					oldObject = this.userHandleMap.get(id);

					if (newObject == null) {
						return;
					}
					log.fine("Updating handle with id=" + id + " into the cache");
					String oldHandle = oldObject.getHandle();
					String handle = newObject.getHandle();
					// Only a change of handle text, ignoring case, touches the cache. When type,
					// subtype or domain change alone, userHandleMap keeps the old object. Whether
					// each key carries a domain is decided from its own handle.
					if (!oldHandle.equalsIgnoreCase(handle)) {
						try {
							this.lock.acquireWriteLock();

							if (handle.contains("@")) {
								this.handlesByHandleID.remove(oldHandle.contains("@") ? oldHandle : oldHandle + "@"
									+ this.domains.get(oldObject.getDomainID()));
								this.handlesByHandleID.put(handle, newObject.getId());
							} else {
								// get domain from domain map and prepare a string
								String handleToRemove = oldHandle.contains("@") ? oldHandle : oldHandle + "@"
									+ this.domains.get(oldObject.getDomainID());
								String handleToAdd = handle + "@" + this.domains.get(newObject.getDomainID());

								this.handlesByHandleID.remove(handleToRemove);
								this.handlesByHandleID.put(handleToAdd, newObject.getId());
							}
							this.userHandleMap.put(id, newObject);
						} finally {
							this.lock.releaseWriteLock();
						}
					}
					log.fine("Handle with id=" + id + " updated");
					return;
				}
				case INSERT: {
					if (newObject == null) {
						return;
					}
					log.fine("Inserting handle with id=" + id + " into the cache");
					try {
						this.lock.acquireWriteLock();
						this.userHandleMap.put(id, newObject);

						Long profileID = newObject.getCommProfileID();
						if (this.userProfileMap.get(profileID).getHandleIDs() != null) {
							this.userProfileMap.get(profileID).getHandleIDs().add(id);
						} else {
							Set<Long> handles = new HashSet<Long>();
							handles.add(id);
							this.userProfileMap.get(profileID).setHandleIDs(handles);
						}
						String newhandle = newObject.getHandle();
						if (newhandle.contains("@")) {
							this.handlesByHandleID.put(newhandle, newObject.getId());
						} else {
							// get domain from domain map and prepare a string
							String handleToAdd = newhandle + "@" + this.domains.get(newObject.getDomainID());
							this.handlesByHandleID.put(handleToAdd, newObject.getId());
						}
					} finally {
						this.lock.releaseWriteLock();
					}
					log.fine("Handle with id=" + id + " inserted");
					return;
				}
				default: {
					log.fine("This is not a DB supported operation.");
					return;
				}

			}

		} catch (Exception e) {
			log.error("Error while updating cache for cshandle table : ", e);
		}
	}

	@Override
	public void updateDAO(final DAOTableEvent tableEvent)
	{
		String tableName = tableEvent.getTableName();
		OperationType operation = tableEvent.getOperation();
		Long id = tableEvent.getKey();

		// Table names are compared exactly and in lower case. Events for any other table are
		// ignored.
		if (tableName.equals("csuser")) {
			updateCSUser(id, operation);
		} else if (tableName.equals("cscommprofileset")) {
			updateUserProfile(id, operation);
		} else if (tableName.equals("cshandle")) {
			updateCSHandle(id, operation);
		} else if (tableName.equals("csdomain")) {
			updateDomain(id, operation);
		} else if (tableName.equals("ipt_offpbx_csp_ops")) {
			updateOffPbxStationMapId(id, operation);
		} else if (tableName.equals("csaddress")) {
			updateCSAddressMapId(id, operation);
		}
	}

	protected void updateDomain(Long id, OperationType operation)
	{
		log.fine("An update is received for csdomain table with an id=" + id);
		Map<Long, String> map = null;
		Entry<Long, String> entry = null;
		try {
			// DELETE needs no read. For the other operations the query is by primary key, so the
			// map holds at most one entry.
			if (!operation.equals(OperationType.DELETE)) {
				map = (Map<Long, String>) dataSource.executeQuery(getDomainByID, new Object[] { id },
					getDomainMapper());
				if (map != null && !map.isEmpty()) {
					entry = (Entry<Long, String>) map.entrySet().toArray()[0];
				}
			}

			switch (operation) {
				case DELETE: {
					try {
						this.lock.acquireWriteLock();
						this.domains.remove(id);
					} finally {
						this.lock.releaseWriteLock();
					}
					return;
				}
				case UPDATE:
				case INSERT: {
					if (entry == null) {
						return;
					}
					try {
						this.lock.acquireWriteLock();
						// Keys already in handlesByHandleID keep the domain name they were built
						// with.
						this.domains.put(id, entry.getValue());
					} finally {
						this.lock.releaseWriteLock();
					}
					return;
				}
				default: {
					log.fine("Do nothing...");
					return;
				}
			}
		} catch (Exception e) {
			log.error("Error while updating csdomain table : " + e.getMessage());
		}
	}

	// users lookup methods by loginname

	/**
	 * Loads the user with the given login name from AML and caches the user, its comm profiles and handles.
	 * 
	 * @param loginName
	 * @return the user, or null if not found
	 */
	protected UserDataAttribute getUser(String loginName)
	{
		UserDataAttribute obj = null;
		log.fine("Loading User with login name : " + loginName + " from database");

		obj = loadUserFromDB(loginName);

		if (obj == null) {
			log.fine("User with login name : " + loginName + " not found in database");
			return null;
		}

		try {
			log.fine("User with login name : " + loginName + " found in database. caching it");
			this.lock.acquireWriteLock();
			this.userDataMap.put(obj.getId(), obj);
			this.userDataMapByLoginName.put(obj.getLoginName(), obj.getId());
		} finally {
			this.lock.releaseWriteLock();
		}

		// Now add the handles of this user to the cache
		Map<Long, Set<Long>> handleMap = loadUserHandlesFromDB(loginName);

		// === Now update the one user and his handles and userdto to the cache as a transaction
		try {
			this.lock.acquireWriteLock();

			// Profiles are cached in both branches. Extension mappings are loaded for each profile
			// that has handles. CSADDRESS mobile numbers are loaded only when the user has at
			// least one handle, so a user without handles has none in csAddrsMap.
			if (handleMap != null && !handleMap.isEmpty()) {
				Set<UserCommProfile> commProfiles = obj.getCommProfiles();
				Iterator<UserCommProfile> itr = commProfiles.iterator();
				while (itr.hasNext()) {
					UserCommProfile profile = itr.next();

					this.userProfileMap.put(profile.getProfileID(), profile);

					if (handleMap.containsKey(profile.getProfileID())) {
						profile.setHandleIDs(handleMap.get(profile.getProfileID()));
						addExtensionMappingForProfile(profile.getProfileID(), obj.getId());
					}
				}
				addMobileFromCSAddressForUser(obj.getId());
			} else {
				// no handles attached for this user but he might have Commprofiles attached
				Set<UserCommProfile> commProfiles = obj.getCommProfiles();
				Iterator<UserCommProfile> itr = commProfiles.iterator();
				while (itr.hasNext()) {
					UserCommProfile profile = itr.next();
					this.userProfileMap.put(profile.getProfileID(), profile);
				}
			}
		} finally {
			this.lock.releaseWriteLock();
		}
		return obj;
	}

	protected UserDataAttribute loadUserFromDB(final String loginName)
	{
		UserDataAttribute obj = null;

		try {
			// The query joins users to their profile sets, one row per profile. A user with no
			// profile set is therefore reported as not found.
			obj = (UserDataAttribute) dataSource.executeQuery(getUserData, new Object[] { loginName },
				getUserDataAttributeMapper());

			if (obj != null) {
				try {
					this.lock.acquireWriteLock();

					this.userDataMap.put(obj.getId(), obj);
					this.userDataMapByLoginName.put(obj.getLoginName(), obj.getId());
				} finally {
					this.lock.releaseWriteLock();
				}
			}
		} catch (DMException e) {
			log.error("Error while loading user from database " + e.getMessage());
		}
		return obj;
	}

	protected Map<Long, Set<Long>> loadUserHandlesFromDB(final String loginName)
	{
		// now get all the handles for the above user.
		try {
			Map<Long, Set<Long>> map = (Map<Long, Set<Long>>) dataSource.executeQuery(getUserHandlesByLoginName,
				new Object[] { loginName }, getUserHandleAttributeMapper());

			if (map == null || map.isEmpty()) {
				return null;
			} else {
				return map;
			}
		} catch (DMException e) {
			log.error("Error while loading user handle from database " + e.getMessage());
			return null;
		}
	}

	protected String searchUserInDB(final String phoneNumber)
	{
		if (phoneNumber == null || phoneNumber.equals("")) {
			return null;
		}
		log.fine("Searching user for phone number " + phoneNumber);
		if (phoneNumber.contains("@")) {
			log.fine("Phone number has domain part...");
			// Split at the first "@": "1234@d1" gives handle "1234" and domain "d1".
			int index = phoneNumber.indexOf('@');
			String handlePart = phoneNumber.substring(0, index);
			String domainPart = phoneNumber.substring(index + 1);

			try {
				String loginName = (String) dataSource.executeQuery(getUserByPhoneNumber, new Object[] { handlePart,
					domainPart }, getUserSearchMapper());

				if (loginName == null || loginName.isEmpty()) {
					return null;
				}

				// Now load the user with this loginName, so that it caches it
				getUser(loginName);
				return loginName;
			} catch (DMException e) {
				log.error("Error while searching user in database " + e.getMessage());
				return null;
			}
		} else {
			// look for user based on only phone number ... we may find multiple users associated with this phone number
			// when reading multiple users
			try {
				log.fine("Phone number has no domain part...");
				// Without a domain the handle is matched in every domain, so several users may
				// share it.
				List<String> users = (List<String>) dataSource.executeQuery(getUserByHandleName, new Object[] {
					phoneNumber}, getUserSearchMapperByHandleName());

				// The mapper returns null rather than an empty list, so from here users holds at
				// least one name.
				if (users == null) {
					return null;
				}

				// Multiple users for a single handle are reported to the caller as an error
				if (users.size() > 1) {
					throw new IllegalArgumentException("Multiple users found");
				}

				String loginName = users.get(0);
				// Now load the user with this loginName, so that it caches it
				if (!this.userDataMapByLoginName.containsKey(loginName)) {
					getUser(loginName);
				}
				return loginName;
			} catch (DMException e) {
				log.error("Error while searching user in database " + e.getMessage());
				return null;
			}
		}
	}

	protected ResultSetMapper getUserSearchMapper()
	{
		return new ResultSetMapper() {
			public String mapResults(ResultSet results) throws SQLException, DMException
			{
				// When several rows match, the last login name wins.
				String loginName = null;
				while (results.next()) {
					loginName = results.getString("loginName");
				}

				if (loginName != null) {
					return loginName;
				} else {
					return null;
				}
			}
		};
	}

	/**
	 * Mapper to read results set as list of search user details when multiple users are expected
	 *
	 */
	protected ResultSetMapper getUserSearchMapperByHandleName()
	{
		return new ResultSetMapper() {
			public List<String> mapResults(ResultSet results) throws SQLException, DMException
			{
				List<String> list = new ArrayList<String>();
				while (results.next()) {
					list.add(results.getString("loginName"));
				}

				if (list == null || list.isEmpty()) {
					return null;
				} else {
					return list;
				}
			}
		};
	}

	// ***************************************************************************
	// User Management
	// ***************************************************************************

	/**
	 * Gets the data for all users. This will land on the SMGR Console
	 * TODO: This will return only the first 5000 records right now.
	 *
	 * @return
	 */
	@SMConsole(description = "Get all SMGR User Data")
	public Map<Long, UserDataAttribute> getAllUserData()
	{
		// just return the current state of the userData cache
		return this.userDataMap;
	}

	/**
	 * Gets the user data by login name from cache or AML.
	 *
	 * @param loginName
	 * @return
	 */
	@SMConsole(description = "Get User Data Attribute by Login Name")
	public UserDataAttribute getUserByLoginName(final String loginName)
	{
		// search in the cache by login name and return

		if (this.userDataMapByLoginName.containsKey(loginName)) {
			log.fine("User found in cache...");

			return this.userDataMap.get(this.userDataMapByLoginName.get(loginName));
		}
		log.fine("User not found in cache. Load it from DB");
		UserDataAttribute user = getUser(loginName);
		if (user != null) {
			log.fine("User loaded from DB " + loginName);
			return user;
		} else {
			log.fine("User not found any where..." + loginName);
			return null;
		}
	}

	/*
	 * Method to return Phone numbers by loginName
	 */
	@SMConsole(description = "GET Phone Number By Login Name")
	public Map<String, List<String>> getPhoneNumbersByLoginName(final String loginName)
	{
		Map<String, List<String>> phoneNumbers = null;
		if (this.userDataMapByLoginName.containsKey(loginName)) {
			log.fine("User with login name " + loginName + " found in cache.");
			phoneNumbers = getPhoneNumbers(this.userDataMap.get(this.userDataMapByLoginName.get(loginName))
				.getCommProfiles());
		} else {
			UserDataAttribute user = getUser(loginName);
			if (user == null) {
				log.fine("User with login name " + loginName + " not found in our record.");
				return null;
			} else {
				// get phone numbers by CommProfile
				phoneNumbers = getPhoneNumbers(user.getCommProfiles());
			}
		}

		if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
			// Only the outer map is read-only; the lists inside it are not wrapped.
			return Collections.unmodifiableMap(phoneNumbers);
		} else {
			return null;
		}
	}

	protected Map<String, List<String>> getPhoneNumbers(final Set<UserCommProfile> profiles)
	{
		if (profiles == null || profiles.isEmpty()) {
			return null;
		}

		Map<String, List<String>> result = new HashMap<String, List<String>>();
		Iterator<UserCommProfile> profileItr = profiles.iterator();

		while (profileItr.hasNext()) {
			UserCommProfile p = profileItr.next();

			// for each commprofile, get all users phone numbers
			List<String> phoneNumbersByProfileID = getPhoneNumbers(p.getProfileID());
			if (phoneNumbersByProfileID != null && !phoneNumbersByProfileID.isEmpty()) {
				result.put(p.getProfileName(), phoneNumbersByProfileID);
			}
		}
		if (result.isEmpty()) {
			return null;
		}
		return result;
	}

	/**
	 * @param profileID
	 * @return it would return null if User profile does not exist
	 */
	protected List<String> getPhoneNumbers(final Long profileID)
	{
		log.fine("Requesting to fetch phone numbers for profile " + profileID);
		List<String> list = new ArrayList<String>();
		if (this.userProfileMap.containsKey(profileID)) {
			UserCommProfile profile = this.userProfileMap.get(profileID);
			Set<Long> associatedHandleIDs = profile.getHandleIDs();

			if (associatedHandleIDs == null) {
				// there are no phone numbers associated with this profile
			} else {
				Iterator<Long> hids = associatedHandleIDs.iterator();
				while (hids.hasNext()) {
					UserHandleAttribute userHandle = this.userHandleMap.get(hids.next());
					// check for handle type... For Jaltatia use, it should always be normalized handle
					if (userHandle != null && userHandle.getType() != null && userHandle.getType().equals(this.handleTypeMap.get(AddressType.OTHER_SIP.getValue()))) {
						if (userHandle.getDomainID() == DEFAULT_DOMAIN) {
							String handle = userHandle.getHandle();
							list.add(handle);
						} else {
							// for all jaltatia internal domains
							if (userHandle.getSubType() != null && userHandle.getSubType().equals(
								this.handleSubTypeMap.get(AddressType.JALTATIA_E164.getValue()).getId())) {
								// get domain from domain map and prepare a string
								String phoneToAdd = userHandle.getHandle() + "@" + this.domains.get(userHandle.getDomainID());
								list.add(phoneToAdd);
							} else {
								String phoneToAdd = userHandle.getHandle() + "@" + this.domains.get(userHandle.getDomainID());
								list.add(phoneToAdd);
							}
						}
					}

				}
			}
		}

		if (!list.isEmpty()) {
			return list;
		} else {
			return null;
		}
	}

	/*
	 * Method to return Emails by loginName
	 */
	@SMConsole(description = "GET Emails by Login Name")
	public Map<String, Map<EmailType, List<String>>> getEmailsByLoginName(final String loginName)
	{
		Map<String, Map<EmailType, List<String>>> emails = null;
		if (this.userDataMapByLoginName.containsKey(loginName)) {
			log.fine("User with login name " + loginName + " found in cache.");
			emails = getEmails(this.userDataMap.get(this.userDataMapByLoginName.get(loginName)).getCommProfiles());
		} else {
			UserDataAttribute user = getUser(loginName);
			if (user == null) {
				log.fine("User with login name " + loginName + " not found in our record.");
				return null;
			} else {
				// get email by profile
				emails = getEmails(user.getCommProfiles());
			}
		}

		if (emails != null && !emails.isEmpty()) {
			return Collections.unmodifiableMap(emails);
		} else {
			return null;
		}
	}

	protected Map<String, Map<EmailType, List<String>>> getEmails(final Set<UserCommProfile> profiles)
	{
		if (profiles == null || profiles.isEmpty()) {
			return null;
		}

		Map<String, Map<EmailType, List<String>>> result = new HashMap<String, Map<EmailType, List<String>>>();
		Iterator<UserCommProfile> profileItr = profiles.iterator();

		while (profileItr.hasNext()) {
			UserCommProfile p = profileItr.next();

			// for each commprofile, get all users emails
			Map<EmailType, List<String>> emailsByProfileID = getEmails(p.getProfileID());
			if (emailsByProfileID != null && !emailsByProfileID.isEmpty()) {
				result.put(p.getProfileName(), emailsByProfileID);
			}
		}
		// This can return an empty map; getEmailsByLoginName turns that into null.
		return result;
	}

	/**
	 * @param profileID
	 * @return it would return null if User profile does not exist
	 */
	protected Map<EmailType, List<String>> getEmails(final Long profileID)
	{
		Map<EmailType, List<String>> map = new HashMap<EmailType, List<String>>();
		List<String> microsoftExchange = new ArrayList<String>();
		List<String> otherEmails = new ArrayList<String>();

		if (this.userProfileMap.containsKey(profileID)) {
			UserCommProfile profile = this.userProfileMap.get(profileID);
			Set<Long> associatedHandleIDs = profile.getHandleIDs();

			if (associatedHandleIDs == null) {
				// there are no email addresses associated with this profile
			} else {
				Iterator<Long> hids = associatedHandleIDs.iterator();
				while (hids.hasNext()) {
					UserHandleAttribute userHandle = this.userHandleMap.get(hids.next());
					// check for handle type... For Jaltatia use, it should always be normalized handle
					if (userHandle != null && userHandle.getType() != null && userHandle.getType().equals(this.handleTypeMap.get(AddressType.OTHER_EMAIL.getValue()))) {
						if (userHandle.getSubType() != null && userHandle.getSubType().equals(
							this.handleSubTypeMap.get(AddressType.MICROSOFT_EXCHANGE.getValue()).getId())) {
							microsoftExchange.add(userHandle.getHandle());
						} else {
							otherEmails.add(userHandle.getHandle());
						}
					}
				}
			}
		}

		// Both lists are put even when one of them is empty. The map is null only when both are
		// empty.
		if (microsoftExchange.isEmpty() && otherEmails.isEmpty()) {
			log.fine("No email address is linked to this user");
			return null;
		}
		map.put(EmailType.MICROSOFT_EXCHANGE, microsoftExchange);
		map.put(EmailType.OTHER_EMAIL, otherEmails);

		return map;
	}

	/**
	 * Method for getting all jaltatia communication addresses associated with a user.
	 * TODO: This does not correctly include any phone numbers mapped from OFFVPBX
	 * Currently, it just builds it alone from handle table
	 * 
	 * @param loginName
	 * @return
	 */
	@SMConsole(description = "GET All Communication Address By Login Name")
	public Map<String, Map<AddressType, List<String>>> getAllCommunicationAddresses(final String loginName)
	{
		Map<String, Map<AddressType, List<String>>> allCommAddress = null;
		if (this.userDataMapByLoginName.containsKey(loginName)) {
			log.fine("User with login name " + loginName + " found in cache.");
			allCommAddress = getAllCommunicationAddress(this.userDataMap.get(this.userDataMapByLoginName.get(loginName))
				.getCommProfiles());
		} else {
			UserDataAttribute user = getUser(loginName);
			if (user == null) {
				log.fine("User with login name " + loginName + " not found in our record.");
				return null;
			} else {
				// get all comm address by profile
				allCommAddress = getAllCommunicationAddress(user.getCommProfiles());
			}
		}
		if (allCommAddress != null && !allCommAddress.isEmpty()) {
			return Collections.unmodifiableMap(allCommAddress);
		} else {
			return null;
		}
	}

	/**
	 * Adds the address of {@link AddressType} to appropriate map.
	 * 
	 * @param map map to which entry has to be added.
	 * @param addName address name
	 * @param handle address
	 */
	protected void addToMap(final Map<AddressType, List<String>> map, final String addName, final String handle)
	{
		AddressType tmpAddrEnum = AddressType.getAddressNameByValue(addName);
		log.finest("inside addToMap for address type:" + tmpAddrEnum);
		if (map.containsKey(tmpAddrEnum)) {
			List<String> tmp = map.get(tmpAddrEnum);
			tmp.add(handle);
			map.put(tmpAddrEnum, tmp);
		} else {
			List<String> tmp = new ArrayList<String>();
			tmp.add(handle);
			map.put(tmpAddrEnum, tmp);
		}
	}

	protected Map<String, Map<AddressType, List<String>>> getAllCommunicationAddress(final Set<UserCommProfile> profiles)
	{
		if (profiles == null || profiles.isEmpty()) {
			return null;
		}

		Map<String, Map<AddressType, List<String>>> map = new HashMap<String, Map<AddressType, List<String>>>();
		Iterator<UserCommProfile> profileItr = profiles.iterator();

		while (profileItr.hasNext()) {
			UserCommProfile p = profileItr.next();

			// for each commprofile, get all communication addresses of all users
			Long profileID = p.getProfileID();
			Map<AddressType, List<String>> tmpMap = getAllCommunicationAddress(profileID);
			if (tmpMap != null && !tmpMap.isEmpty()) {
				map.put(p.getProfileName(), tmpMap);
			}
		}
		if (!map.isEmpty()) {
			return map;
		} else {
			return null;
		}
	}

	protected Map<AddressType, List<String>> getAllCommunicationAddress(final Long profileID)
	{
		if (profileID == null) {
			return null;
		}
		Map<AddressType, List<String>> map = new HashMap<AddressType, List<String>>();
		if (this.userProfileMap.containsKey(profileID)) {
			UserCommProfile profile = this.userProfileMap.get(profileID);
			Set<Long> associatedHandleIDs = profile.getHandleIDs();

			if (associatedHandleIDs != null) {
				Iterator<Long> hids = associatedHandleIDs.iterator();
				while (hids.hasNext()) {
					UserHandleAttribute userHandle = this.userHandleMap.get(hids.next());
					if (userHandle == null) {
						continue;
					}

					// The sub type name is preferred, and the type name is used when the sub type
					// has none. A handle whose type is unknown as well is skipped.
					String addName = getActualNameFromSubType(userHandle.getSubType());
					if (addName == null || addName.isEmpty()) {
						addName = getActualNameFromType(userHandle.getType());
					}
					String phoneToAdd = getPhoneToAdd(userHandle);

					if (addName != null && !phoneToAdd.isEmpty()) {
						addToMap(map, addName, phoneToAdd);
					}
				}
			}
		}

		if (!map.isEmpty()) {
			return map;
		} else {
			return null;
		}
	}

	private String getPhoneToAdd(final UserHandleAttribute userHandle)
	{
		String phoneToAdd = "";
		// Handle "1234" in domain id 7 named "d1" gives "1234@d1". In DEFAULT_DOMAIN it gives
		// "1234".
		if (userHandle.getDomainID() != DEFAULT_DOMAIN) {
			phoneToAdd = userHandle.getHandle() + "@" + this.domains.get(userHandle.getDomainID());
		} else {
			phoneToAdd = userHandle.getHandle();
		}
		return phoneToAdd;
	}

	/**
	 * This is a lookup method and hence read method. This should not be cached technically.
	 * 
	 * @param phoneNumber
	 * @return
	 */
	@SMConsole(description = "GET Login Name by Phone Number")
	public String getLoginNameByPhoneNumber(final String phoneNumber)
	{
		String loginName = null;
		// Every key in handlesByHandleID holds "@", so a number without a domain always goes to
		// the database.
		if (this.handlesByHandleID.containsKey(phoneNumber)) {
			log.fine("User found in cache");

			// get the user's login name for this phone
			UserHandleAttribute userHandle = this.userHandleMap.get(this.handlesByHandleID.get(phoneNumber));
			if (userHandle != null) {
				UserCommProfile profile = this.userProfileMap.get(userHandle.getCommProfileID());
				if (profile != null) {
					loginName = this.userDataMap.get(profile.getUserID()).getLoginName();
					return loginName;
				}
			}
		}

		// We should come here only when user is not available in cache.
		// But user might be loaded in cache if it is searched for on login name earlier on.
		// Suppose if user is loaded by login name, then this method does not go into blackbox
		// By doing this we don't get the consistency between getUserByRegisteredHandle and
		// getLoginNameByPhoneNumber. If SMGR does not want these 2 methods to be different in this regard
		// the we need to remove user from cache from this method.

		log.fine("User not present in cache, searching in DB");
		try {
			loginName = searchUserInDB(phoneNumber);
		} catch (IllegalArgumentException e) {
			log.fine("Multiple Users found with phone number " + phoneNumber);
			// Expected to throw IllegalArgumentException in case of multiple users
			return null;
		}
		if (loginName == null || loginName.isEmpty()) {
			log.fine("User Not Found with phone number " + phoneNumber);
			return null;
		}
		return loginName;
	}

	/**
	 * This can/should be done with user cache too... however if we get a login name of user, he might
	 * not be in cache. So we need to read this again from user table of AML.
	 *
	 * @param loginName
	 * @return
	 */
	@SMConsole(description = "GET Tenant ID by Login Name")
	public String getTenantID(final String loginName)
	{
		// if in cache, then get it from there else get it from DB
		if (this.userDataMapByLoginName.containsKey(loginName)) {
			log.fine("User with login name " + loginName + " found in cache.");
			return this.userDataMap.get(this.userDataMapByLoginName.get(loginName)).getTenantID().toString();
		} else {
			UserDataAttribute user = getUser(loginName);
			if (user == null) {
				log.fine("User with login name " + loginName + " not found in our record.");
				return null;
			} else {
				return user.getTenantID().toString();
			}
		}
	}

	@SMConsole(description = "GET MOBILE NUMBERS BY Login Name")
	public final Map<MobileType, List<String>> getMobileNumbers(final String loginName)
	{
		log.fine("getMobileNumbers() called with loginName " + loginName);
		Map<MobileType, List<String>> resultMap = new HashMap<MobileType, List<String>>();
		List<Long> extnList = null;
		List<Long> addrsList = null;
		if (this.userDataMapByLoginName.containsKey(loginName)) {
			Long csUserId = this.userDataMapByLoginName.get(loginName);
			if (this.userDataMap.containsKey(csUserId)) {
				extnList = this.userDataMap.get(csUserId).getExtensionIdList();
				addrsList = this.userDataMap.get(csUserId).getAddressIdList();
			}
		} else {
			log.fine("user with loginName " + loginName + " not found in cache, checking the db");
			// getUser caches the user if found; the lookups below then read from the cache.
			getUser(loginName);// if user with loginName exist, this will load the userdata in here
			Long userId = this.userDataMapByLoginName.get(loginName);
			if (userId != null) {
				UserDataAttribute user = this.userDataMap.get(userId);
				if (user != null) {
					extnList = user.getExtensionIdList();
					addrsList = user.getAddressIdList();
				}
			}
		}

		// EC500 numbers come from offPbxExtnMap. MOBILE numbers come from csAddrsMap, with empty
		// values dropped. A key appears only when the user has ids of that kind, and the result is
		// never null.
		if (extnList != null && !extnList.isEmpty()) {
			List<String> extnValues = new ArrayList<String>();
			for (Long l : extnList) {
				UserExtnEntry temp = this.offPbxExtnMap.get(l);
				extnValues.add(temp.getMobileNumber());
			}
			resultMap.put(MobileType.EC500, extnValues);
		}

		if (addrsList != null && !addrsList.isEmpty()) {
			List<String> addrsValues = new ArrayList<String>();
			for (Long l : addrsList) {
				UserExtnEntry temp = this.csAddrsMap.get(l);
				if (temp.getMobileNumber() != null && !temp.getMobileNumber().isEmpty()) {
					addrsValues.add(temp.getMobileNumber());
				}
				if (temp.getOtherMobile() != null && !temp.getOtherMobile().isEmpty()) {
					addrsValues.add(temp.getOtherMobile());
				}
			}
			resultMap.put(MobileType.MOBILE, addrsValues);
		}
		log.fine("getMobileNumbers(), final resultMap obtained " + resultMap);
		log.fine("returning from getMobileNumbers()");
		return resultMap;
	}

	/**
	 * adds or removes or updates the extns from the offPbxExtnMap and the userDataMap.
	 *
	 * @param id
	 * @param oper
	 */
	private void updateOffPbxStationMapId(Long id, OperationType oper)
	{
		log.fine("updateOffPbxStationMapId with Id " + id + " operation " + oper);
		Map<Long, String> map = null;
		Entry<Long, String> entry = null;
		try {
			if (!oper.equals(OperationType.DELETE)) {
				map = (Map<Long, String>) dataSource.executeQuery(getExtensionMappingById, new Object[] { id },
					getExtensionListMapper());

				// The query returns only EC500 rows. A row that was removed and a row moved to
				// another application both end up here and are handled as a delete.
				if ((map == null || map.isEmpty()) && this.offPbxExtnMap.containsKey(id)) {
					// Entry is no longer in the DB but still cached: treat it as a delete.
					oper = OperationType.DELETE;
				}
				if (map != null && !map.isEmpty()) {
					entry = (Entry<Long, String>) map.entrySet().toArray()[0];
				}
			}

			switch (oper) {
				case DELETE:
					try {
						this.lock.acquireWriteLock();
						// The id is also taken out of the owning user's extension id list when
						// that user is still cached.
						if (this.offPbxExtnMap.containsKey(id)) {
							UserExtnEntry deletedEntry = this.offPbxExtnMap.get(id);
							this.offPbxExtnMap.remove(id);
							Long csuserid = deletedEntry.getCsUserId();
							if (this.userDataMap.containsKey(csuserid)) {
								List<Long> idList = this.userDataMap.get(csuserid).getExtensionIdList();
								idList.remove(id);
								this.userDataMap.get(csuserid).setExtensionIdList(idList);
							} else {
								log.fine("updateOffPbxStationMapId no user association found for entry " + entry);
							}
							log.fine("entry removed from the offPbxExtnMap. " + entry);
						}
					} finally {
						this.lock.releaseWriteLock();
					}
					break;
				case UPDATE:
					if (entry == null) {
						return;
					}
					// Only cached entries are updated. The query is by id, so entry.getKey()
					// equals id.
					if (this.offPbxExtnMap.containsKey(entry.getKey())) {
						try {
							this.lock.acquireWriteLock();
							UserExtnEntry temp = this.offPbxExtnMap.get(entry.getKey());
							temp.setMobileNumber(entry.getValue());
							this.offPbxExtnMap.put(id, temp);
							log.info("updateOffPbxStationMapId, update is successful");
						} finally {
							this.lock.releaseWriteLock();
						}
					}
					break;
				case INSERT:
					if (entry == null) {
						return;
					}
					try {
						this.lock.acquireWriteLock();
						Long csuserid = null;
						// The user is found by walking from the EC500 row back to its profile set.
						// Only users already cached get the entry.
						Map<Long, Long> userMap = (Map<Long, Long>) dataSource.executeQuery(getUserIdByExtnId,
							new Object[] { id }, getUserListMapper());

						if (userMap != null && !userMap.isEmpty()) {
							Entry<Long, Long> temp = (Entry<Long, Long>) userMap.entrySet().toArray()[0];
							csuserid = temp.getValue();

							if (this.userDataMap.containsKey(csuserid)) {

								List<Long> idList = this.userDataMap.get(csuserid).getExtensionIdList();
								idList.add(entry.getKey());
								this.userDataMap.get(csuserid).setExtensionIdList(idList);
								UserExtnEntry extnentry = new UserExtnEntry();
								extnentry.setCsUserId(csuserid);
								extnentry.setMobileNumber(entry.getValue());
								this.offPbxExtnMap.put(entry.getKey(), extnentry);
							}
						}
					} finally {
						this.lock.releaseWriteLock();
					}
					break;
				default:
					log.fine("shouldl not hit this...");
					break;
			}
		} catch (DMException dmex) {
			log.error("updateOffPbxStationMapId error while attempting operation " + oper + "for id = " + id
				+ ". ErrorMsg = " + dmex.getMessage());
		}
		log.fine(" exiting from updateOffPbxStationMapId");
	}

	/**
	 * adds or removes or updates the userMobileMap
	 *
	 * @param id
	 * @param oper
	 */
	private void updateCSAddressMapId(final Long id, final OperationType oper)
	{
		log.fine("entering updateCSAddressMapId() for Id-" + id + ", operation-" + oper);
		Map<Long, UserExtnEntry> map = null;
		Entry<Long, UserExtnEntry> entry = null;
		try {
			if (!oper.equals(OperationType.DELETE)) {
				map = (Map<Long, UserExtnEntry>) dataSource.executeQuery(getMobileNumbersByCSAddrsId,
					new Object[] { id }, getMobileNumberByAddressResultMapper());
				// The mapper drops addresses with neither mobile number, so such an address is
				// handled like a missing row. The cached entry, if any, is left as it is.
				if (map == null || map.isEmpty()) {
					log.fine("updateCSAddressMapId() deleted id not relevant, hence do nothing");
					return;
				}
				entry = (Entry<Long, UserExtnEntry>) map.entrySet().toArray()[0];
			}

			switch (oper) {
				case DELETE:
					doDelete(id, entry);
					break;
				case UPDATE:
					if (entry == null) {
						return;
					}
					doUpdate(id, entry);
					break;
				case INSERT:
					if (entry == null) {
						return;
					}
					doInsert(id, entry);
					break;
			}
		} catch (DMException dmEx) {
			log.error(dmEx.getMessage());
		}
		log.fine("exiting updateCSAddressMapId()");
	}

	private void doDelete(long id, final Entry<Long, UserExtnEntry> entry)
	{
		try {
			this.lock.acquireWriteLock();
			// entry is null on this path and is used only in messages.
			if (this.csAddrsMap.containsKey(id)) {
				UserExtnEntry deletedEntry = this.csAddrsMap.get(id);
				this.csAddrsMap.remove(id);
				Long csuserid = deletedEntry.getCsUserId();
				if (this.userDataMap.containsKey(csuserid)) {
					List<Long> idList = this.userDataMap.get(csuserid).getAddressIdList();
					idList.remove(id);
					this.userDataMap.get(csuserid).setAddressIdList(idList);
					log.fine("updateCSAddressMapId() , Delete from cache successful for entry " + id + " , "
						+ deletedEntry);
				} else {
					log.fine("no user association found for entry " + entry);
				}
				log.fine("entry removed from the csAddrsMap. " + entry);
			}
		} finally {
			this.lock.releaseWriteLock();
		}
	}

	private void doUpdate(long id, final Entry<Long, UserExtnEntry> entry)
	{
		try {
			this.lock.acquireWriteLock();
			UserExtnEntry old = this.csAddrsMap.get(entry.getKey());
			if (old == null) {
				// address is not cached, nothing to update
				return;
			}
			UserExtnEntry newEntry = entry.getValue();
			// Numbers are compared ignoring case. The entry is written back only when one of them
			// changed.
			if (!sameNumber(old.getMobileNumber(), newEntry.getMobileNumber())
				|| !sameNumber(old.getOtherMobile(), newEntry.getOtherMobile())) {
				old.setMobileNumber(entry.getValue().getMobileNumber());
				old.setOtherMobile(entry.getValue().getOtherMobile());
				this.csAddrsMap.put(id, old);
			}
			log.fine("updateCSAddressMapId() , update is successful");
		} finally {
			this.lock.releaseWriteLock();
		}
	}

	private static boolean sameNumber(final String a, final String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	private void doInsert(long id, final Entry<Long, UserExtnEntry> entry) throws DMException
	{
		try {
			this.lock.acquireWriteLock();
			// The query was by primary key, so entry.getKey() equals id.
			if (this.csAddrsMap.containsKey(entry.getKey())) {
				log.fine("the entry is already added to cache, so returning. " + entry);
				return;
			}
			Long csPersonId = null;
			// The owner is read through CSUSERADDRESSASSIGN while the write lock is held. An
			// address whose user is not cached is not cached either.
			csPersonId = (Long) dataSource.executeQuery(getUsrIdByCSAddrsId, new Object[] { id }, getUserIdMapper());
			if (csPersonId != null && this.userDataMap.containsKey(csPersonId)) {
				List<Long> idList = this.userDataMap.get(csPersonId).getAddressIdList();
				idList.add(entry.getKey());
				this.userDataMap.get(csPersonId).setAddressIdList(idList);
				UserExtnEntry extnentry = new UserExtnEntry();
				extnentry.setCsUserId(csPersonId);
				extnentry.setMobileNumber(entry.getValue().getMobileNumber());
				extnentry.setOtherMobile(entry.getValue().getOtherMobile());
				log.fine("updateCSAddressMapId()  adding entry to userMobileMap. key " + entry.getKey() + ", Value = "
					+ extnentry.toString());

				this.csAddrsMap.put(entry.getKey(), extnentry);
			}
		} finally {
			this.lock.releaseWriteLock();
		}
	}

	private void addExtensionMappingForProfile(Long id, Long csuserid)
	{
		log.fine("entering addExtensionMappingForProfile() with id " + id + " & userId " + csuserid);
		try {
			// The query is by user id, so every EC500 row of the user is loaded whatever profile
			// id is passed; id appears only in the error message. Each row id not yet in the
			// user's extension id list is appended to it.
			Map<Long, String> map = (Map<Long, String>) dataSource.executeQuery(getUserMobileNumbersByID,
				new Object[] { csuserid }, getExtensionListMapper());
			if (map != null && !map.isEmpty()) {
				for (Entry<Long, String> entry : map.entrySet()) {
					UserExtnEntry extnEntry = new UserExtnEntry();
					extnEntry.setCsUserId(csuserid);
					extnEntry.setMobileNumber(entry.getValue());
					this.offPbxExtnMap.put(entry.getKey(), extnEntry);
					List<Long> idList = this.userDataMap.get(csuserid).getExtensionIdList();
					if (!idList.contains(entry.getKey())) {
						idList.add(entry.getKey());
					}
					this.userDataMap.get(csuserid).setExtensionIdList(idList);
				}
			}
		} catch (DMException dmex) {
			log.error("Error while trying to fetch the extension mapping for user id" + id);
			log.error(dmex.getMessage());
		}
		log.fine("exiting addExtensionMappingForProfile()");
	}

	private void addMobileFromCSAddressForUser(Long userId)
	{
		log.fine("entering addMobileFromCSAddressForUser() with userId=" + userId);
		try {
			// CSADDRESS rows are reached through CSUSERADDRESSASSIGN. Rows with no mobile number
			// at all are dropped by the mapper.
			Map<Long, UserExtnEntry> map = (Map<Long, UserExtnEntry>) dataSource.executeQuery(getMobileNumbersByUsrId,
				new Object[] { userId }, getMobileNumberByAddressResultMapper());
			if (map != null && !map.isEmpty()) {

				for (Entry<Long, UserExtnEntry> entry : map.entrySet()) {
					entry.getValue().setCsUserId(userId);
					this.csAddrsMap.put(entry.getKey(), entry.getValue());
					List<Long> idList = this.userDataMap.get(userId).getAddressIdList();
					idList.add(entry.getKey());
					this.userDataMap.get(userId).setAddressIdList(idList);
				}
			}
		} catch (DMException dmEx) {

			log.error(dmEx);
		}
		log.fine("exiting addMobileFromCSAddressForUser()");
	}

	/**
	 * @param participantHandle handle received from call session
	 * @param participantDomain domain received from call session
	 * @return returns login name for given participant, null is not found
	 */
	@SMConsole(description = "Get Login Name by Participant handle and its domain")
	public String getLoginNameByParticipant(final String participantHandle, final String participantDomain)
	{
		if (participantHandle == null) {
			return null;
		}

		// A null domain is appended as the text "null".
		String completeHandle = participantHandle + "@" + participantDomain;
		String loginName = null;
		try {
			loginName = getLoginNameByPhoneNumber(completeHandle);
			return loginName;
		} catch (Exception e) {
			log.error("Multiple users found with participant : " + participantHandle);
			return null;
		}
	}

	/**
	 * @param userId
	 * @return returns communication profile set for a given user.
	 */
	@SMConsole(description = "Get User Profiles By User ID")
	public Set<UserCommProfile> getUserProfilesByUserID(final Long userId)
	{
		if (userId == null) {
			return null;
		}

		if (this.userDataMap.containsKey(userId)) {
			return this.userDataMap.get(userId).getCommProfiles();
		}
		return null;
	}

	protected ResultSetMapper getUserHandleAttributeMapperByID()
	{
		return new RSMgetUserHandleAttributeMapperByID();
	}

	private ResultSetMapper getMobileNumberByAddressResultMapper()
	{
		return new RSMgetMobileNumberByAddressResultMapper();
	}

	protected ResultSetMapper getUserDataAttributeMapper()
	{
		return new RSMgetUserDataAttributeMapper();
	}

	/**
	 * A {@link ResultSetMapper} object that maps results in the "results" ResultSet object
	 * into a UserHandleAttribute and returns the last mapped row. This is meant for
	 * database responses from queries "selecting on a unique primary key"
	 * 
	 */
	public static class RSMgetUserHandleAttributeMapperByID implements ResultSetMapper
	{
		/**
		 * Maps {@link ResultSet} to a {@link UserHandleAttribute} object.
		 * 
		 * @param results the result set that contains a handle
		 * @return The mapped handle, or null if there are no rows.
		 */
		@Override
		public UserHandleAttribute mapResults(final ResultSet results) throws SQLException, DMException
		{
			UserHandleAttribute tmp = null;
			// Keeps the last row. The query is by primary key, so there is at most one.
			while (results.next()) {

				Long id = results.getLong("id");
				Long profileID = results.getLong("cscommprofilesetid");
				Long domainID = results.getLong("csdomainid");

				tmp = new UserHandleAttribute(id, results.getString("handle"), results.getLong("cshandletypeid"),
					results.getLong("cshandlesubtypeid"), profileID, domainID);
			}

			return tmp;
		}

	}

	/**
	 * A {@link ResultSetMapper} object that maps results in the "results" ResultSet object
	 * into a UserDataAttribute and a set of UserProfiles. The user is taken from the first row.
	 * The attached list of profiles are maintained in the user data attribute object itself.
	 * 
	 */
	public static class RSMgetUserDataAttributeMapper implements ResultSetMapper
	{
		@Override
		public UserDataAttribute mapResults(final ResultSet results) throws SQLException, DMException
		{
			UserDataAttribute obj = null;
			Set<UserCommProfile> set = new HashSet<UserCommProfile>();
			while (results.next()) {
				UserCommProfile profileObj = new UserCommProfile(results.getLong("profileid"),
					results.getString("commprofilesetname"), results.getLong("csuserid"));

				// User columns are read from the first row only, and every row adds one profile.
				// JDBC makes isFirst optional on forward-only result sets, so this relies on the
				// driver supporting it.
				if (results.isFirst()) {
					obj = new UserDataAttribute(results.getLong("ID"), results.getString("loginName"),
						results.getString("userName"), results.getLong("DEFAULTCOMMPROFILESETID"),
						results.getLong("TENANTID"), results.getString("DISPLAYNAMEASCII"), results
							.getString("SOURCE"), results.getString("DN"));
				}

				set.add(profileObj);
			}
			if (obj != null) {
				obj.setCommProfiles(set);
				return obj;
			}

			return null;
		}
	}

	/**
	 * Returns {@link ResultSetMapper} that maps {@link ResultSet} to a map of handleId's with key as commprofileSet id.
	 * This is called when user is not available in cache and then we try to load users info from DB.
	 * In one go, we will be getting commprofileset id and handle details.
	 * 
	 * @return
	 */
	protected ResultSetMapper getUserHandleAttributeMapper()
	{
		return new ResultSetMapper() {
			public Map<Long, Set<Long>> mapResults(ResultSet results) throws SQLException, DMException
			{
				Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>();
				while (results.next()) {
					Long handleID = results.getLong("id");
					String handle = results.getString("handle");
					Long profileID = results.getLong("cscommprofilesetid");
					Long domainID = results.getLong("csdomainid");

					UserHandleAttribute uha = new UserHandleAttribute(handleID, handle,
						results.getLong("cshandletypeid"), results.getLong("cshandlesubtypeid"), profileID, domainID);

					// This mapper also fills handlesByHandleID and userHandleMap as it reads. The
					// map it returns only groups handle ids by profile id. A handle without "@"
					// whose domain id is 0 is kept out of both lookup maps but is still listed
					// under its profile. getLong also returns 0 for SQL NULL, so a missing domain
					// id falls into this case.
					if (handle.contains("@")) {
						// contains domain
						UserDataDAO.this.handlesByHandleID.put(handle, handleID);
						UserDataDAO.this.userHandleMap.put(handleID, uha);
					} else if (domainID != null && domainID != 0) {
						// get domain from domain map and prepare a string
						String handleWithDomain = handle + "@" + UserDataDAO.this.domains.get(domainID);
						UserDataDAO.this.handlesByHandleID.put(handleWithDomain, handleID);
						UserDataDAO.this.userHandleMap.put(handleID, uha);
					}

					if (map.containsKey(profileID)) {
						map.get(profileID).add(handleID);
					} else {
						Set<Long> handleIDs = new HashSet<Long>();
						handleIDs.add(handleID);
						map.put(profileID, handleIDs);
					}
				}
				if (!map.isEmpty()) {
					return map;
				} else {
					return null;
				}
			}
		};
	}

	/**
	 * A {@link ResultSetMapper} object that maps results in the "results" ResultSet object
	 * into a map of address id to mobile numbers, skipping rows without any mobile number.
	 * 
	 */
	public static class RSMgetMobileNumberByAddressResultMapper implements ResultSetMapper
	{
		@Override
		public Map<Long, UserExtnEntry> mapResults(final ResultSet results) throws SQLException, DMException
		{
			Map<Long, UserExtnEntry> entryMap = new HashMap<Long, UserExtnEntry>();
			while (results.next()) {
				UserExtnEntry entry = new UserExtnEntry();
				Long addressId = results.getLong("id");
				if (results.getString("mobilephone") != null) {
					entry.setMobileNumber(results.getString("mobilephone"));
				}
				if (results.getString("othermobilephone") != null) {
					entry.setOtherMobile(results.getString("othermobilephone"));
				}
				// Rows with neither number are skipped. When none qualify the result is an empty
				// map, never null.
				if (entry.getMobileNumber() != null || entry.getOtherMobile() != null) {
					entryMap.put(addressId, entry);
				}
			}
			return entryMap;
		}
	}

}
