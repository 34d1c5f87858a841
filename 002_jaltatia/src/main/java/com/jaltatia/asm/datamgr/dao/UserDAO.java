/*
 * Caches non-deleted csuser rows as User objects in three lookup maps, keyed by user id, by
 * default contact list id and by lowercase login name, and answers lookups from them, querying a
 * single row on a miss. setLoadRules reads the cache-size and field-list load rules, rebuilds the
 * shared static SQL strings and calls reinit when either changes after initialization. init loads
 * all users (negative capacity) or only users with a local comm profile, builds new maps and swaps
 * them in under the write lock. updateDAO applies table events to all three maps and notifies
 * listeners when the cached User changes. Every change to the maps takes the write lock; the
 * lookup and console methods take the read lock.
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
import com.jaltatia.asm.datamgr.loadrulekeys.UserFields;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.User;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Class to access basic User data, such as name and
 * default commprofile set, from csuser. Uses
 * the following load rules:
 * cacheSize
 * 	values:
 * 	(0 or less: read all users)
 * 	(greater than 0)
 * [default is 1]
 *
 * userFields
 * 	values:
 * 	comma-separated name(s) of class fields
 * [default is id only]
 *
 */

@ConsumesLoadRules(key = {CacheSize.class, UserFields.class})
public class UserDAO extends DataAccessObject {
    private final Logger log = AsmLogger.getLogger(UserDAO.class);

    public UserDAO() {
    	super(true);
    }

    // Map of all Users that we care about
    // we key by User id
    protected FlexCache<Long,User> userMap = new FlexCache<Long,User>();

    // Same User objects as userMap, keyed by each user's default contact list id; every method
    // that writes to userMap also writes or removes the matching entry here.
    protected FlexCache<Long,User> contactListIdToUserMap = new FlexCache<Long,User>();

    // Same User objects keyed by the lowercased login name; users whose login name is null or was
    // not selected are never entered here.
    protected FlexCache<String,User> loginNameToUserMap = new FlexCache<String,User>();

    /**
     * Takes actual table with "###" marking the spot where we
     * will insert our user field list at runtime
     */
    public static final String getUsersBaseQuery =
	"SELECT ### FROM csuser WHERE isdeleted = false";

    // Joins each user through its comm profile set and comm profiles to dyn_asmcommprofile and
    // keeps only non-deleted users with a local profile; a user with several local profiles yields
    // several rows, which collapse into one because the mappers key by id.
    public static final String getLocalUsersTailEnd =
        " FROM csuser, cscommprofileset, cscommprofile, dyn_asmcommprofile " +
	"WHERE csuser.id=cscommprofileset.csuserid " +
	"AND cscommprofileset.id=cscommprofile.cscommprofilesetid " +
	"AND cscommprofile.id=dyn_asmcommprofile.id " +
	"AND csuser.isdeleted=false " +
	"AND dyn_asmcommprofile.is_local=true";

    // These query strings are static and non-final, so setUserFields replaces them for every
    // instance at once; this initial form selects only the id column.
    public static String getUsersQuery =
		("SELECT ### FROM csuser WHERE isdeleted = false").replace("###", "id");

    // Used by init whenever capacity is zero or positive; the negative-capacity case uses
    // getUsersQuery instead.
    public static String getLocalUsersQuery =
        "SELECT csuser.id" + getLocalUsersTailEnd;

	public static String getUserQuery =
		getUsersQuery + " AND id = ?";

    public static String getUserFromContactListIdQuery =
            getUsersQuery + " AND defaultcontactlistid = ?";

    public static String getUserFromLoginNameQuery =
            getUsersQuery + " AND lower(loginname) = ?";

	/**
	 * Load Rule to indicate the max number of Users we will have in the cache.
	 * 0 or a negative value indicates that all should be read from the database.
	 * No value means default of 1 User will be put in the cache.
	 */
	private int capacity = 1;

	protected int getCapacity()
	{
		return capacity;
	}

	// Throws IllegalStateException outside the unit-test environment, so in production capacity
	// changes only through setLoadRules.
	protected void setCapacity(int capacity)
	{
		if (!AsmCommon.jUnitEnvironment)
		{
			throw new IllegalStateException(
				"Attempt to directly set Load Rule!");
		}
		this.capacity = capacity;
	}

	/**
	 * Load Rule-driven list of query fields we will use.
	 */
	protected static String userFields = "csuser.id";

	/**
	 * Builds the list of csuser query fields from the given field names
	 * (always including id) and rebuilds the queries that use it.
	 *
	 * @param fields
	 * @return true if a new user fields query was constructed, false if unchanged
	 */
	protected boolean setUserFields(List<String> fields)
	{
		if (!fields.contains("id"))
		{
			fields.add("id");
		}

		Collections.sort(fields);
		String query = "";
		for (String field : fields)
		{
			if (query.isEmpty())
			{
				query = "csuser." + field;
			}
			else
			{
				query = query + ", csuser." + field;
			}
		}

		if (query.equals(userFields))
		{
			return false;
		}
		else
		{
			userFields = query;
			getLocalUsersQuery =
			    "SELECT " + userFields + getLocalUsersTailEnd;
			getUsersQuery =
				(getUsersBaseQuery).replace("###", userFields);
			getUserQuery =
				getUsersQuery + " AND id = ?";
			getUserFromContactListIdQuery =
				getUsersQuery + " AND defaultcontactlistid = ?";
			getUserFromLoginNameQuery =
				getUsersQuery + " AND lower(loginname) = ?";
			return true;
		}
	}

	// Turns each row into a User keyed by id, reading only the columns named in userFields;
	// unselected strings stay null and unselected ids stay 0. Duplicate ids from the join query
	// overwrite each other, so each id appears once.
	protected static final ResultSetMapper usersMapper =
		new ResultSetMapper()
		{
			public Object mapResults(ResultSet rs)
				throws SQLException
			{
				Map<Long,User> map = new HashMap<Long,User>();
				while (rs.next())
				{
					long id = rs.getLong("id");
					String loginName = null;
					// userFields is checked by substring, so the check also matches names that
					// merely contain the text, such as a name ending in "loginname".
					if (userFields.contains("loginname"))
					{
						loginName = rs.getString("loginname");
					}
					String password = null;
					if (userFields.contains("userpassword"))
					{
						password = rs.getString("userpassword");
					}
					long defaultcontactlistid = 0;
					if (userFields.contains("defaultcontactlistid"))
					{
						defaultcontactlistid =
							rs.getLong("defaultcontactlistid");
					}
					long defaultcommprofilesetid = 0L;
					if (userFields.contains("defaultcommprofilesetid"))
					{
						defaultcommprofilesetid =
							rs.getLong("defaultcommprofilesetid");
					}
					String displayname = null;
					// displayname also occurs inside displaynameascii, so a plain contains would
					// match that column too; requiring a trailing comma or the end of the string
					// matches only the exact name. Example: "csuser.displaynameascii, csuser.id"
					// has no "displayname," and does not end with it, so displayname is not read.
					if (userFields.contains("displayname,") ||
						userFields.endsWith("displayname"))
					{
						displayname = rs.getString("displayname");
					}
					String displayNameAscii = null;
					if (userFields.contains("displaynameascii"))
					{
						displayNameAscii = rs.getString("displaynameascii");
					}
					String givenname = null;
					// Same comma-or-end test as displayname, because givenname occurs inside
					// givennameascii.
					if (userFields.contains("givenname,") ||
						userFields.endsWith("givenname"))
					{
						givenname = rs.getString("givenname");
					}
					String surname = null;
					// Same comma-or-end test, because surname occurs inside surnameascii.
					if (userFields.contains("surname,") ||
						userFields.endsWith("surname"))
					{
						surname = rs.getString("surname");
					}
					String givennameAscii = null;
					if (userFields.contains("givennameascii"))
					{
						givennameAscii = rs.getString("givennameascii");
					}
					String surnameAscii = null;
					if (userFields.contains("surnameascii"))
					{
						surnameAscii = rs.getString("surnameascii");
					}
					String preferredLanguage = null;
					if (userFields.contains("preferredlanguage"))
					{
						preferredLanguage = rs.getString("preferredlanguage");
					}
					User user = new User(id, loginName, password,
						displayname, displayNameAscii, givenname, givennameAscii,
						surname, surnameAscii, preferredLanguage,
						defaultcontactlistid, defaultcommprofilesetid);
					map.put(id, user);
				}
				return map;
			}
		};

	// Reads rows the same way as usersMapper but keys the result by lowercased login name, and
	// drops rows whose login name is null; when loginname is not in userFields, every login name
	// stays null and the map is empty.
	protected static final ResultSetMapper usersMapperByLoginName =
		new ResultSetMapper()
		{
			public Object mapResults(ResultSet rs)
				throws SQLException
			{
				Map<String,User> map = new HashMap<String,User>();
				while (rs.next())
				{
					long id = rs.getLong("id");
					String loginName = null;
					if (userFields.contains("loginname"))
					{
						loginName = rs.getString("loginname");
					}
					String password = null;
					if (userFields.contains("userpassword"))
					{
						password = rs.getString("userpassword");
					}
					long defaultcontactlistid = 0;
					if (userFields.contains("defaultcontactlistid"))
					{
						defaultcontactlistid =
							rs.getLong("defaultcontactlistid");
					}
					long defaultcommprofilesetid = 0L;
					if (userFields.contains("defaultcommprofilesetid"))
					{
						defaultcommprofilesetid =
							rs.getLong("defaultcommprofilesetid");
					}
					String displayname = null;
					if (userFields.contains("displayname,") ||
						userFields.endsWith("displayname"))
					{
						displayname = rs.getString("displayname");
					}
					String displayNameAscii = null;
					if (userFields.contains("displaynameascii"))
					{
						displayNameAscii = rs.getString("displaynameascii");
					}
					String givenname = null;
					if (userFields.contains("givenname,") ||
						userFields.endsWith("givenname"))
					{
						givenname = rs.getString("givenname");
					}
					String surname = null;
					if (userFields.contains("surname,") ||
						userFields.endsWith("surname"))
					{
						surname = rs.getString("surname");
					}
					String givennameAscii = null;
					if (userFields.contains("givennameascii"))
					{
						givennameAscii = rs.getString("givennameascii");
					}
					String surnameAscii = null;
					if (userFields.contains("surnameascii"))
					{
						surnameAscii = rs.getString("surnameascii");
					}
					String preferredLanguage = null;
					if (userFields.contains("preferredlanguage"))
					{
						preferredLanguage = rs.getString("preferredlanguage");
					}
					User user = new User(id, loginName, password,
						displayname, displayNameAscii, givenname, givennameAscii,
						surname, surnameAscii, preferredLanguage,
						defaultcontactlistid, defaultcommprofilesetid);
					if (loginName != null)
					{
						map.put(loginName.toLowerCase(), user);
					}
				}
				return map;
			}
		};

	// The superclass fills loadRules first; this method then reads it. Keys are matched
	// case-insensitively and any other key is logged and ignored.
	@Override
	protected void setLoadRules(Collection<LoadRule> appLoadRules)
	{
		super.setLoadRules(appLoadRules);

		boolean reinitNeeded = false;
		// The cache size starts at the default of 1 and only grows: values {"5", "20"} give 20.
		// Any value of zero or less sets -1 (load everything) and stops the scan of that rule's
		// values, so later positive values cannot lower it again.
		int bestCacheValue = 1;

		for (Map.Entry<String,Set<String>> entry : loadRules.entrySet())
		{
			if ("cachesize".equals(entry.getKey().toLowerCase()))
			{
				for (String value : entry.getValue())
				{
					// A non-numeric value makes Integer.parseInt throw NumberFormatException,
					// which leaves this method before capacity or reinit are handled.
					int cap = Integer.parseInt(value);
					if (cap <= 0)
					{
						bestCacheValue = -1;
						break;
					}
					else if (bestCacheValue != -1)
					{
						if (cap > bestCacheValue)
						{
							bestCacheValue = cap;
						}
					}
				}
			}
			else if ("userfields".equals(entry.getKey().toLowerCase()))
			{
				// Every value may hold a comma-separated list; names are trimmed, lowercased and
				// kept once each before being passed to setUserFields.
				List<String> fields = new ArrayList<String>();
				for (String value : entry.getValue())
				{
					String[] types = value.split(",");
					for (String type : types)
					{
						String field = type.toLowerCase().trim();
						if (!fields.contains(field))
						{
							fields.add(field);
						}
					}
				}
				reinitNeeded |= setUserFields(fields);
			}
			else
			{
				log.warn("Unrecognized Load Rule detected; ignoring: " +
					entry.getKey());
			}
		}
		if (bestCacheValue != getCapacity())
		{
			if (log.isFineEnabled())
			{
				log.fine("Setting FlexCache capacity to " + bestCacheValue);
			}
			capacity = bestCacheValue;
			reinitNeeded = true;
		}
		// Reinitializes only after a change and only if init has already run, so the first init
		// picks up these settings without a second load.
		if (reinitNeeded && !uninitialized())
		{
			reinit();
		}
	}

	protected AsmInstanceDAO getAsmInstanceDAO()
	{
		return DMFactory.getInstance().
			getDataMgr(AsmInstanceDAO.class);
	}

	@Override
	public void init()
	{
		if(log.isFineEnabled()){
			log.fine("Initializing " + getClass().getSimpleName());
		}

		// Empty caches are created first so the temporaries are never null, even though a failure
		// returns before they are used.
		FlexCache<Long, User> userMapTMP = new FlexCache<Long, User>();
        FlexCache<Long, User> contactListIdToUserMapTMP = new FlexCache<Long, User>();
        FlexCache<String, User> loginNameToUserMapTMP = new FlexCache<String, User>();
		try
		{
			Object[] params = new Object[0];

			// A negative capacity loads every non-deleted user; zero or positive loads only users
			// with a local comm profile. The cast to HashMap holds because usersMapper always
			// returns a HashMap.
			HashMap<Long,User> resultMap =
				(HashMap<Long,User>) dataSource.executeQuery(
					(getCapacity() >= 0) ? getLocalUsersQuery : getUsersQuery ,
					params, usersMapper);
			// All three caches are built from one result map, so each User object is shared across
			// them.
			userMapTMP = new FlexCache<Long, User>(getCapacity(), resultMap, true);
            contactListIdToUserMapTMP = new FlexCache<Long, User>(
            		getCapacity(), getContactListIdToUserMapFromResultMap(resultMap), true);
            loginNameToUserMapTMP = new FlexCache<String, User>(
            		getCapacity(), getLoginNameToUserMapFromResultMap(resultMap), true);
            setStatus(DataMgr.Status.OKAY);
		}
		catch (DMException e)
		{
			// On failure the old maps stay in place, the status becomes FAIL and an alarm is
			// raised.
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}
		/**
		 * We purposely got objects and built the map before taking
		 * any locks. Any failure ensures our status will go to Failed,
		 * and obviously we leave our Map untouched in that situation.
		 * Otherwise we are going to replace our old Map with a new one
		 * built from a single new collection of objects, so it's write
		 * lock for a minimal amount of time.
		 */
		if (okay())
		{
			try
			{
				lock.acquireWriteLock();
				userMap = userMapTMP;
			    contactListIdToUserMap = contactListIdToUserMapTMP;
			    loginNameToUserMap = loginNameToUserMapTMP;
			}
			finally
			{
				lock.releaseWriteLock();
			}
		}
	}

	@Override
	protected String logTag(
		DAOReplicationEvent.OperationType operation,
		String tableName,
		long id)
	{
		// Returns an empty tag in the unit-test environment, so log text there carries no event
		// prefix.
		if (AsmCommon.jUnitEnvironment)
		{
			return "";
		}
		else
		{
			return getClass().getSimpleName() + ".updateDAO(" +
				operation + " " + tableName + " " + id + "): ";
		}
	}

	@Override
	public void updateDAO(DAOTableEvent event)
	{
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		Long id = event.getKey();
		if(log.isFineEnabled())
		{
			log.fine(logTag(operation, tableName, id));
		}
		boolean lockHeld = false;

		User oldUser = null;
		User newUser = null;

		try
		{
			// Only in read-everything mode is the changed row fetched again, and before the lock
			// is taken so the query does not hold writers out. With a zero or positive capacity
			// newUser stays null, so the event only evicts the user and a later lookup reloads it.
			if (getCapacity() < 0)
			{
				if (operation != DAOReplicationEvent.OperationType.DELETE)
				{
					Object[] params = new Object[] { id };
					Map<Long,User> resultMap =
						(Map<Long,User>) dataSource.executeQuery(getUserQuery,
							params, usersMapper);

					newUser = resultMap.get(id);
				}
			}

			lock.acquireWriteLock();
			lockHeld = true;
			// The old user's contact list id and login name must be read from the removed object,
			// because the new row may carry different keys. Example: if user 42 changes its login
			// name from "Bob" to "Rob", "bob" is removed and "rob" is added.
			oldUser = userMap.remove(id);

        	long dfltContactListId = 0L;
        	if (oldUser != null) {
        		dfltContactListId = oldUser.getDefaultContactListId();
        		contactListIdToUserMap.remove(dfltContactListId);

        		String loginName = oldUser.getLoginName();
				if (loginName != null)
				{
					loginNameToUserMap.remove(loginName.toLowerCase());
				}
        	}
			if (newUser != null)
			{
				userMap.put(id, newUser);

	        	dfltContactListId = newUser.getDefaultContactListId();
	        	contactListIdToUserMap.put(dfltContactListId, newUser);

				String loginName = newUser.getLoginName();
				if (loginName != null)
				{
					loginNameToUserMap.put(loginName.toLowerCase(), newUser);
				}
			}

		}
		catch (Exception e)
		{
			// The lock is released here and lockHeld cleared, so the finally block does not
			// release it a second time, and reinit runs without this thread holding the write
			// lock.
			if (lockHeld)
			{
				lock.releaseWriteLock();
				lockHeld = false;
			}

			// Both users are cleared so no listener is notified for an event that failed; the
			// rebuilt caches come from reinit instead.
			oldUser = null;
			newUser = null;

			log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName() + " object; " +
			"re-initializing", e);
			reinit();

			if (!okay())
			{
				log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
				return;
			}
		}
		finally
		{
			if (lockHeld)
			{
				lock.releaseWriteLock();
			}
		}
		// Listeners are called only when the cached value changed: (null, new) for an addition,
		// (old, null) for a removal or eviction, and (old, new) when the objects are not equal.
		if (oldUser == null ? newUser != null :
			!oldUser.equals(newUser))
		{
			updateListeners(oldUser, newUser);
		}

		if(log.isFineEnabled())
		{
			log.fine(logTag(operation, tableName, id) + " update successful");
		}
	}

	@Override
	public List<String> getDependentTables()
	{
	    // dyn_asmcommprofile is listed only when capacity is zero or positive, because only then
	    // does the load query join that table.
	    ArrayList<String> list = new ArrayList<String>();
	    list.add("csuser");
	    if (getCapacity() >= 0)
	    {
	    	list.add("dyn_asmcommprofile");
	    }
	    return list;
	}

	@Override
	protected Object getMainCollection()
	{
		return userMap;
	}

	/**
	 * Get the User object corresponding to
	 * the passed User id.
	 *
	 * @param id the user id
	 * @return the object corresponding to the user ID (or null)
	 */

	public User getUser(Long id)
	{
		String fcn_name = "getUser";

		// A null id returns null without touching the cache or the database.
		if (id == null)
		{
		    return null;
		}

		User csuser = null;

		try
		{
			lock.acquireReadLock();
			csuser = userMap.get(id);
		}
		finally
		{
			lock.releaseReadLock();
		}

		// On a miss in read-everything mode a warning is logged, yet the database is still queried
		// below, unlike the contact-list and login-name lookups.
		if (csuser != null)
		{
			return csuser;
		}
		else if (getCapacity() < 0)
		{
			// all CsUsers should be in the cache already, so they must have been created since the last DAO refresh
			log.warn("getUser: We couldn't find the user with csuserId: " + id + " in the cache, and should have.");
		}

		// The query runs after the read lock is released, so no lock is held during database
		// access. Errors are only logged, and the method then returns null.
		try
		{
            Object[] params = new Object[] { id };
            Map<Long,User> resultMap =
                (Map<Long,User>) dataSource.executeQuery(getUserQuery,
                        params, usersMapper);
            if (resultMap != null) {
            	csuser = resultMap.get(id);
            }
            if(log.isFinestEnabled()) {
                log.finest("getUser: Retrieved a CsUser entry and will add it into the cache: " + csuser);
            }
		}
		catch (Exception e)
		{
            log.error("getUser: Error adding user into the cache: " + getClass().getSimpleName() + " object", e);
		}

        // A found user is entered into all three caches so later lookups by any key hit.
        if (csuser != null)
        {
		    try
		    {
			    lock.acquireWriteLock();
			    userMap.put(id, csuser);
			    contactListIdToUserMap.put(csuser.getDefaultContactListId(), csuser);
	            String loginName = csuser.getLoginName();
	            if (loginName != null)
	            {
	            	loginNameToUserMap.put(loginName.toLowerCase(), csuser);
	            }
		    }
		    finally
		    {
			    lock.releaseWriteLock();
		    }
		}

		return csuser;
	}

	/**
	 * Get the User object corresponding to
	 * the passed default contact list id.
	 *
	 * @param id the contact list id
	 * @return the object corresponding to the contact list ID (or null)
	 */

	public User getUserForContactListId(Long id)
	{
		if (id == null)
		{
		    return null;
		}

		User csuser = null;

		try
		{
			lock.acquireReadLock();
			csuser = contactListIdToUserMap.get(id);
		}
		finally
		{
			lock.releaseReadLock();
		}

		// In read-everything mode a miss returns null at once without a database query.
		if (csuser != null)
		{
			return csuser;
		}
		else if (getCapacity() < 0)
		{
			return null;
		}

		try
		{
            Object[] params = new Object[] { id };
            Map<Long,User> resultMap =
                (Map<Long,User>) dataSource.executeQuery(getUserFromContactListIdQuery,
                        params, usersMapper);
            // the result map is keyed by user id, not contact list id
            if (resultMap != null && !resultMap.isEmpty()) {
            	// The result map is keyed by user id, so when several users share this contact
            	// list id, whichever one the HashMap iterates first is returned.
            	csuser = resultMap.values().iterator().next();
            }
            if(log.isFinestEnabled()) {
                log.finest("Retrieved new CsUser into cache: " + csuser);
            }
		}
		catch (Exception e)
		{
            log.error("Error reading user into cache: " + getClass().getSimpleName() + " object", e);
		}

        if (csuser != null)
        {
		    try
		    {
			    lock.acquireWriteLock();
			    userMap.put(csuser.getId(), csuser);
			    contactListIdToUserMap.put(csuser.getDefaultContactListId(), csuser);
	            String loginName = csuser.getLoginName();
	            if (loginName != null)
	            {
	            	loginNameToUserMap.put(loginName.toLowerCase(), csuser);
	            }
		    }
		    finally
		    {
			    lock.releaseWriteLock();
		    }
		}

		return csuser;
	}

	/**
	 * Get the User object corresponding to
	 * the passed User login name.
	 *
	 * @param loginName the login name, matched case-insensitively
	 * @return the object corresponding to the login name (or null)
	 */
	public User getUserForLoginName(String loginName)
	{
		// Null and empty login names return null; every cache key and query parameter is
		// lowercased to match the query's lower(loginname) comparison.
		if (loginName == null || loginName.isEmpty())
		{
			return null;
		}

		User csuser = null;

		try
		{
			lock.acquireReadLock();
			csuser = loginNameToUserMap.get(loginName.toLowerCase());
		}
		finally
		{
			lock.releaseReadLock();
		}

		if (csuser != null)
		{
			return csuser;
		}
		else if (getCapacity() < 0)
		{
			return null;
		}

		try
		{
			Object[] params = new Object[] { loginName.toLowerCase() };
			Map<String,User> resultMap =
				(Map<String,User>) dataSource.executeQuery(
					getUserFromLoginNameQuery, params, usersMapperByLoginName);
			// The by-login-name mapper returns an empty map when loginname is not among the
			// selected fields, so this lookup then finds nothing.
			if (resultMap != null)
			{
				csuser = resultMap.get(loginName.toLowerCase());
			}
			if (log.isFinestEnabled())
			{
				log.finest("Retrieved new CsUser into cache: " + csuser);
			}
		}
		catch (Exception e)
		{
			log.error("Error reading user into cache: " +
				getClass().getSimpleName() + " object", e);
		}
		if (csuser != null)
		{
			try
			{
				lock.acquireWriteLock();
				userMap.put(csuser.getId(), csuser);
				contactListIdToUserMap.put(csuser.getDefaultContactListId(), csuser);

				String userLoginName = csuser.getLoginName();
				if (userLoginName != null)
				{
					loginNameToUserMap.put(userLoginName.toLowerCase(), csuser);
				}
			}
			finally
			{
				lock.releaseWriteLock();
			}
		}
		return csuser;
	}

    @SMConsole(description="Show contents of CsUser DAO - userMap")
    public Map<Long, User> getUserDAOContents() {

	  // Returns a copy taken under the read lock, so the console sees a snapshot of the map.
	  try {
	      lock.acquireReadLock();
	      return userMap.getCopyOfInternalMap();
	  }
	  finally
	  {
	      lock.releaseReadLock();
	  }
    }

    @SMConsole(description="Show contents of CsUser DAO - contactListIdToUserMap")
    public Map<Long, User> getContactListIdToUserMapContents() {

	  try {
	      lock.acquireReadLock();
	      return contactListIdToUserMap.getCopyOfInternalMap();
	  }
	  finally
	  {
	      lock.releaseReadLock();
	  }
    }

    @SMConsole(description="Show contents of CsUser DAO - loginNameToUserMap")
    public Map<String,User> getLoginNameToUserMapContents() {

	  try {
	      lock.acquireReadLock();
	      return loginNameToUserMap.getCopyOfInternalMap();
	  }
	  finally
	  {
	      lock.releaseReadLock();
	  }
    }

    // Keys each user by its default contact list id; users sharing one id keep only the last user
    // iterated. When defaultcontactlistid was not selected, every user has 0 and the map holds a
    // single entry under key 0.
    public HashMap<Long, User> getContactListIdToUserMapFromResultMap(HashMap<Long, User> resultMap) {
    	HashMap<Long, User> contactListIdToUserMap = new HashMap<Long, User>();
    	for (User user:resultMap.values()) {
    		contactListIdToUserMap.put(user.getDefaultContactListId(), user);
    	}
    	return contactListIdToUserMap;
    }

	// Skips null users and null login names and lowercases the keys to match getUserForLoginName.
	public HashMap<String, User> getLoginNameToUserMapFromResultMap(HashMap<Long, User> resultMap)
	{
		HashMap<String, User> loginNameToUserMap = new HashMap<String, User>();
		for (User user : resultMap.values())
		{
			if (user != null && user.getLoginName() != null)
			{
				loginNameToUserMap.put(user.getLoginName().toLowerCase(), user);
			}
		}
		return loginNameToUserMap;
	}

    /**
     * Maps each cached user id to its default contact list id.
     *
     */
    public Map<Long, Long> getUserIdToContactListIdMap() {
    	// Builds a new map from the users currently in userMap and takes no lock while reading it.
    	Map<Long, Long> resultMap = new HashMap<Long, Long>();
    	for (User user : userMap.values()) {
    		resultMap.put(user.getId(), user.getDefaultContactListId());
    	}
    	return resultMap;
    }

    // Returns the key set of the contact-list cache itself; null is returned only if that field is
    // null.
    public Set<Long> getAllContactListIds() {
    	if (contactListIdToUserMap != null) {
    		return contactListIdToUserMap.keySet();
    	}
    	return null;
    }

    // Removes one user and its contact-list and login-name entries under the write lock; a null or
    // uncached id changes nothing, and no listeners are notified.
    @SMConsole(parameterNames="userId", description="Delete entries from the CsUser DAO maps.")
    public void deleteEntrysFromUserDAO(Long userId) {
    	try {

            lock.acquireWriteLock();
            if (userId != null) {
                User user = userMap.get(userId);
                if (user != null) {
                    Long defaultContactListId = user.getDefaultContactListId();
                    String loginName = user.getLoginName();
                    userMap.remove(userId);
                    if (defaultContactListId != null) {
                        contactListIdToUserMap.remove(defaultContactListId);
                    }
                    if (loginName != null)
                    {
                    	loginNameToUserMap.remove(loginName.toLowerCase());
                    }
                }
            }
    	}
    	finally
    	{
    		lock.releaseWriteLock();
    	}

    }
}
