package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.RtsApplicationSystem;
import com.jaltatia.asm.datamgr.objectapi.RtsApplicationSystemType;
import com.jaltatia.asm.datamgr.objectapi.RtsHost;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Data access object for fetching RTS Applications and Hosts from DB.
 *
 */
public class RtsHostDAO extends DataAccessObject
{

    /**
     * Shared by every instance of this DAO.
     */
    private static final Logger log = Logger.getLogger(RtsHostDAO.class);

    /**
     * Holds the three tables filled in by the constructor. updateDAO drops any event whose table
     * is not in this list.
     */
    List<String> dependentTables = null;

    /**
     * Cache of rts_host rows keyed by id. init replaces it whole under the write lock, and
     * updateDAO changes one entry at a time.
     */
    protected Map<Long, RtsHost> rtsHostMap = new ConcurrentHashMap<Long, RtsHost>();

    protected Map<Long, RtsApplicationSystem> rtsApplicationSystemMap =
    	new ConcurrentHashMap<Long, RtsApplicationSystem>();

    /**
     * Maps a type name to its id, the reverse of the table's columns. If two rows share a name,
     * the row read last keeps the entry.
     */
    protected Map<String, Long> rtsApplicationSystemTypeMap =
    	new ConcurrentHashMap<String, Long>();

    /**
     * Appended to the SELECT constants below. Each of them ends in a space, so the joined text
     * reads "... FROM rts_host WHERE id = ?".
     */
    protected static final String byId = "WHERE id = ?";

    /**
     * Query constant for SELECTing all from the rts_host table
     */
    protected static final String selectRtsHosts = "SELECT id, address, "
    	+ "isdeleted, ostype FROM rts_host ";


    /**
     * Query constant for SELECTing all from the rts_applicationsystem table
     */
    protected static final String selectRtsApplicationSystems =
	"SELECT id, appsystemtypeid, displaykey, host_id, isdeleted, "
	+ "isregistered, name, parent_id, isgeoenabled FROM rts_applicationsystem ";

    /**
     * Query constant for SELECTing all from the rts_applicationsystemtype table
     */
    protected static final String selectRtsApplicationSystemType =
	"SELECT id, name FROM rts_applicationsystemtype ";

    /**
     * Name column
     */

    private static final String COLUMNNAME = "name";

    /**
     * Constructor
     */
    public RtsHostDAO()
    {
        super(true);

        dependentTables = new ArrayList<String>();
        dependentTables.add("rts_host");
        dependentTables.add("rts_applicationsystem");
        dependentTables.add("rts_applicationsystemtype");
    }

    /**
     * Database object to java object mapper for a single row of RTS Host
     * table.
     */
    protected final ResultSetMapper rtsHostMapper = new ResultSetMapper()
    {
        // Returns null when no row matches. If several rows come back, the last one read wins.
        public Object mapResults(ResultSet rs) throws SQLException
        {
            RtsHost rtsHost = null;

            while (rs.next())
            {
                    rtsHost= new RtsHost(
                            rs.getLong("id"),
                            rs.getString("address"),
                            rs.getBoolean("isdeleted"),
                            rs.getString("ostype")
                    );
            }
            return rtsHost;
        }
    };

    /**
     * RTS Host result set mapper
     */
    protected final ResultSetMapper allRtsHostMapper = new ResultSetMapper()
    {


        public Object mapResults(ResultSet rs) throws SQLException
        {

            // A local map that hides the field of the same name. Each call builds a new map, and a
            // duplicate id keeps the row read last.
            Map<Long, RtsHost> rtsHostMap = new HashMap<Long, RtsHost>();

            while (rs.next())
            {

               long id = rs.getLong("id");

               RtsHost rtsHost = new RtsHost(

                    id,
                    rs.getString("address"),
                    rs.getBoolean("isdeleted"),
                    rs.getString("ostype")
                    );

                rtsHostMap.put(id, rtsHost);
            }

            return rtsHostMap;
        }

    };

    /**
     * Database object to java object mapper for a single row of RTS Application
     * System table.
     */
    protected final ResultSetMapper rtsApplicationSystemMapper = new ResultSetMapper()
    {
        public Object mapResults(ResultSet rs) throws SQLException
        {
            RtsApplicationSystem rtsApplicationSystem = null;

            while (rs.next())
            {
                // Per JDBC, getLong returns 0 for a SQL NULL, so host_id and parent_id reach the
                // constructor as 0 rather than null.
                rtsApplicationSystem = new RtsApplicationSystem (
                            rs.getLong("id"),
                            rs.getLong("appsystemtypeid"),
                            rs.getString("displaykey"),
                            rs.getLong("host_id"),
                            rs.getBoolean("isdeleted"),
                            rs.getBoolean("isregistered"),
                            rs.getString("name"),
                            rs.getLong("parent_id"),
                            rs.getBoolean("isgeoenabled")
                    );
            }
            return rtsApplicationSystem;
        }
    };

    /**
     * RTS Application result set mapper
     */
    protected final ResultSetMapper allRtsApplicationSystemMapper = new ResultSetMapper()
    {


        public Object mapResults(ResultSet rs) throws SQLException
        {

            Map<Long, RtsApplicationSystem> rtsApplicationSystemMap =
        		new HashMap<Long, RtsApplicationSystem>();

            while (rs.next())
            {

               long id = rs.getLong("id");

                RtsApplicationSystem rtsApplicationSystem = new RtsApplicationSystem (

                            id,
                            rs.getLong("appsystemtypeid"),
                            rs.getString("displaykey"),
                            rs.getLong("host_id"),
                            rs.getBoolean("isdeleted"),
                            rs.getBoolean("isregistered"),
                            rs.getString("name"),
                            rs.getLong("parent_id"),
                            rs.getBoolean("isgeoenabled")

                    );

                rtsApplicationSystemMap.put(id, rtsApplicationSystem);
            }

            return rtsApplicationSystemMap;
        }

    };

    /**
     * RTS Application type result set mapper allRtsApplicationSystemTypesMapper
     */
    protected final ResultSetMapper allRtsApplicationSystemTypesMapper = new ResultSetMapper()
    {


        public Object mapResults(ResultSet rs) throws SQLException
        {

            Map<String, Long> systemTypeMap = new HashMap<String, Long>();

            while (rs.next())
            {

               // The id becomes the value and the name the key, matching the shape of
               // rtsApplicationSystemTypeMap.
               Long id = rs.getLong("id");
               String name = rs.getString(COLUMNNAME);
               systemTypeMap.put(name, id);
            }

            return systemTypeMap;
        }

    };

    /**
     * rtsApplicationSystemTypeMapper
     */
    protected final ResultSetMapper rtsApplicationSystemTypeMapper = new ResultSetMapper()
    {
        public Object mapResults(ResultSet rs) throws SQLException
        {
            String systemTypeName = null;

            // Only the first row is read. The result is null when the id has no row.
            if(rs.next())
            {
            	systemTypeName = rs.getString(COLUMNNAME);
            }
            return systemTypeName;
        }
    };



    /**
     * Only the host map is handed out as the main collection, not the application system maps.
     */
    @Override
    protected Object getMainCollection()
    {
        return rtsHostMap;
    }

    /**
     * Initializes the RTSHostsDAO. Populates tmp Maps and sets valid status flag.
     * Grabs write lock and sets the tmp Maps to the cached Maps.
     */
    public synchronized void init()
    {

        // These starting values are discarded. Each getter below returns a map of its own and, on
        // a DMException, logs it, sets the status to FAIL and returns an empty map instead of
        // throwing; the cached maps are then kept.
        Map<Long, RtsHost> rtsHostMapTmp = new HashMap<Long, RtsHost>();

        Map<Long, RtsApplicationSystem> rtsApplicationSystemMapTmp =
        	new HashMap<Long, RtsApplicationSystem>();

        Map<String, Long> rtsAppSystemTypeMapTmp = new HashMap<String, Long>();

       	setStatus(DataMgr.Status.OKAY);

        rtsHostMapTmp = getAllRtsHosts();

        rtsApplicationSystemMapTmp = getAllRtsApplicationSystems();

        rtsAppSystemTypeMapTmp = getAllRtsAppSystemTypes();


        if ( okay() )
        {
        	// All three maps are swapped under one write lock. A reader holding the read lock
        	// therefore sees maps from the same load, never a mix of old and new.
        	lock.acquireWriteLock();

            try
            {
                rtsHostMap = rtsHostMapTmp;
                rtsApplicationSystemMap = rtsApplicationSystemMapTmp;
                rtsApplicationSystemTypeMap = rtsAppSystemTypeMapTmp;
            }
            finally
			{
            	lock.releaseWriteLock();
            }
         }
        // Logging the loaded maps to know the result of Init.
             log.info("Initializing, leave " +  getClass().getSimpleName() + ": rtsHostMap: " +
			rtsHostMap + ": rtsApplicationSystemMap: " + rtsApplicationSystemMap + ": rtsApplicationSystemTypeMap:" + rtsApplicationSystemTypeMap  );


    }


    /**
     * Instructs DataMgr with what dependent tables the DAO has.
     *
     * @return
     * All the tables this DAO is dependent upon.
     */
    public List<String> getDependentTables()
    {
        return this.dependentTables;
    }


    /**
     * Called on a real-time update on a table the DAO is dependent upon.
     *
     * @param event
     * RealTime Update event on the table.
     */
    public void updateDAO(DAOTableEvent event)
    {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        boolean shouldUpdateListeners = false;
        RtsApplicationSystemType oldRtsAppSystemType = null;
        RtsApplicationSystemType newRtsAppSystemType = null;

        // Events for tables this DAO does not cache, or events with no operation, are ignored.
        if (!getDependentTables().contains(tableName) || operation == null)
            return;

        Long id = event.getKey();

        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id.longValue()));

        boolean locked = false;

        try
        {
            // Each branch re-reads the row from the database before taking the write lock, so the
            // query never runs while writers are blocked. If the lookup returns null, the cache is
            // left unchanged, except on DELETE: the row is gone then, and the key removes the entry.
            if (tableName.equals("rts_applicationsystem"))
            {
                if (id == null)
                    return;

                RtsApplicationSystem rtsApplicationSystem = getRtsApplicationSystem(id);

                if (rtsApplicationSystem != null || DAOReplicationEvent.OperationType.DELETE == operation)
                {
                    lock.acquireWriteLock();
                    locked = true;

                    // Any operation other than DELETE, such as an insert or an update, overwrites
                    // the cached entry with the fresh row.
                    if (DAOReplicationEvent.OperationType.DELETE != operation)
                    {
                    	rtsApplicationSystemMap.put(id, rtsApplicationSystem);
                    }
                    else
                    	rtsApplicationSystemMap.remove(id);
                }
            } // tablename is RTSAPPLICATION
            else if (tableName.equals("rts_host"))
            {
                if (id == null)
                    return;

                RtsHost rtsHost= getRtsHost(id);

                if (rtsHost!= null || DAOReplicationEvent.OperationType.DELETE == operation)
                {
                    lock.acquireWriteLock();
                    locked = true;

                    if (DAOReplicationEvent.OperationType.DELETE != operation)
                    {
                    	 rtsHostMap.put(id, rtsHost);
                    }
                    else
                    	rtsHostMap.remove(id);
                }

            }// tablename is RTSHOST

            else if (tableName.equals("rts_applicationsystemtype"))
            {
            	if (id == null)
                    return;

                // The type map is keyed by name, so the row's current name must be fetched before
                // the map can be touched. A deleted row has no name left to read; the cache has it.
                String systemTypeName = getRtsAppSystemType(id);
                if (systemTypeName == null && DAOReplicationEvent.OperationType.DELETE == operation)
                    for (Map.Entry<String, Long> type : rtsApplicationSystemTypeMap.entrySet())
                        if (id.equals(type.getValue()))
                            systemTypeName = type.getKey();

                if (systemTypeName != null)
                {
                	lock.acquireWriteLock();
                    locked = true;

                    if (DAOReplicationEvent.OperationType.DELETE != operation)
                    {
                    	rtsApplicationSystemTypeMap.put(systemTypeName, id);
                    	//save the application name, so that the listeners could be informed
                    	shouldUpdateListeners = true;
                    	newRtsAppSystemType = new RtsApplicationSystemType(id, systemTypeName);
                    }
                    else
                    {
                    	rtsApplicationSystemTypeMap.remove(systemTypeName);
                    	shouldUpdateListeners = true;
                    	oldRtsAppSystemType = new RtsApplicationSystemType(id, systemTypeName);
                    }
                }
            }
        } // try
        catch(Exception e)
        {
            // The write lock is released before reinit() so the full reload does not run while
            // this thread holds it. Clearing locked stops the finally block from releasing a
            // second time.
            if (locked)
            {
                lock.releaseWriteLock();
                locked = false;
            }

            log.error(logTag(operation, tableName, id.longValue()) +
                      "Error updating " + getClass().getSimpleName() +
                      " object; re-initializing", e);
            // On any exception the whole cache is reloaded rather than patched. If the reload
            // leaves the DAO not okay, the method returns without logging success.
            reinit();

            if (! okay())
            {
                log.error(logTag(operation, tableName, id.longValue()) +
                          "Update NOT successful!");
                return;
            }
        } // catch
        finally
        {
            if (locked)
            {
                lock.releaseWriteLock();
                locked = false;
            }
        } //finally

        // Listeners are called only after the write lock has been released.
        if(shouldUpdateListeners)
        {
        	updateListeners(oldRtsAppSystemType, newRtsAppSystemType);
	    }

        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id.longValue()) +
                     "Update successful");
    }


    /**
     * Gets RTS Hosts data from DB
     * @param hostId  rts Host ID
     * @return rtsHost object
     */
    protected RtsHost getRtsHost(Long hostId)
    {
        RtsHost rtsHost= null;

        try
        {
            // The single value binds the "?" in byId.
            Object[] params =
            {
                    hostId
            };

            rtsHost= (RtsHost) dataSource.executeQuery(
                    selectRtsHosts + byId,
                    params, rtsHostMapper);
        }
        catch (DMException e)
        {
            log.error(getClass().getSimpleName() + ": Error getRtsHost for id = " + hostId, e);
        }

        return rtsHost;
    }

    /**
     * Gets RTS Host data from DB
     * @return rtsHost objects
     */
    protected Map<Long, RtsHost> getAllRtsHosts()
    {

        Map<Long, RtsHost> rtsHostMap = new HashMap<Long, RtsHost>();

        try
        {

            // Empty because the query has no placeholders.
            Object[] params =
            {

            };

            rtsHostMap = (Map<Long, RtsHost>) dataSource.executeQuery(selectRtsHosts,
                    params, allRtsHostMapper);
        }
        catch (DMException e)
        {
            log.error(getClass().getSimpleName() + ": Error getAllRtsHosts ", e);
            setStatus(DataMgr.Status.FAIL);
        }

        return rtsHostMap;
    }


    /**
     * Gets RTS Application System data from DB
     * @param  rtsApplicationSystemId  rtsApplicationSystemId ID
     * @return rtsApplicationSystem object
     */
    protected RtsApplicationSystem getRtsApplicationSystem(Long rtsApplicationSystemId)
    {
        RtsApplicationSystem rtsApplicationSystem = null;

        try
        {
            Object[] params =
            {
            	rtsApplicationSystemId
            };

            rtsApplicationSystem = (RtsApplicationSystem) dataSource.executeQuery(
                    selectRtsApplicationSystems + byId,
                    params, rtsApplicationSystemMapper);
        }
        catch (DMException e)
        {
            log.error(getClass().getSimpleName() + ": Error getRtsApplicationSystems for id = " + rtsApplicationSystemId, e);
        }

        return rtsApplicationSystem;
    }

    /**
     * Gets Map of RTS Application System data from DB
     * @return rtsApplicationSystem objects
     */
    protected Map<Long, RtsApplicationSystem> getAllRtsApplicationSystems()
    {

        Map<Long, RtsApplicationSystem> rtsApplicationSystemMap =
        	new HashMap<Long, RtsApplicationSystem>();

        try
        {

            Object[] params =
            {
            };

            rtsApplicationSystemMap = (Map<Long, RtsApplicationSystem>) dataSource.executeQuery(selectRtsApplicationSystems,
                    params, allRtsApplicationSystemMapper);
        }
        catch (DMException e)
        {
            log.error(getClass().getSimpleName() + ": Error getAllRtsApplicationSystems ", e);
            setStatus(DataMgr.Status.FAIL);
        }

        return rtsApplicationSystemMap;
    }

    /**
     * Gets Map of RTS Application System Type data from DB
     * @return rtsApplicationSystemType objects
     */
    protected Map<String, Long> getAllRtsAppSystemTypes()
    {

        Map<String, Long> rtsApplicationSystemTypeMap =
        	new HashMap<String, Long>();

        try
        {

            Object[] params =
            {
            	//empty
            };

            rtsApplicationSystemTypeMap = (Map<String, Long>) dataSource.executeQuery(selectRtsApplicationSystemType,
                    params, allRtsApplicationSystemTypesMapper);
        }
        catch (DMException e)
        {
            log.error(getClass().getSimpleName() + ": Error getAllRtsAppSystemTypes ", e);
            setStatus(DataMgr.Status.FAIL);
        }

        return rtsApplicationSystemTypeMap;
    }

    /**
     * Gets RTS Application System Type data from DB
     * @param  id  application system Type ID
     * @return rtsApplicationSystemType object
     */
    protected String getRtsAppSystemType(Long id)
    {

    	String systemTypeName = null;

        try
        {
            Object[] params =
            {
            	id
            };

            systemTypeName = (String) dataSource.executeQuery(
                    selectRtsApplicationSystemType + byId,
                    params, rtsApplicationSystemTypeMapper);
        }
        catch (DMException e)
        {
            log.error(getClass().getSimpleName() + ": Error getRtsAppSystemTypef for id = " + id, e);
        }

        return systemTypeName;
    }

    /**
     * Returns at most one address, the host address of the given application system. The list is
     * empty when the system, its host id, the host, or a non-empty address is missing. The read
     * lock is held so the lookup across two maps sees both from the same load.
     */
    public List<String> getAadsServerIpAddressList(Long aadsApplicationSystemId)
    {
		try
		{
			List<String> aadsServerIpAddressList = new ArrayList<String>();
			lock.acquireReadLock();

			RtsApplicationSystem rtsAppSystemInstance = rtsApplicationSystemMap.get(aadsApplicationSystemId);
			if (rtsAppSystemInstance != null)
			{
				Long hostId = rtsAppSystemInstance.getHostId();
				if (hostId != null)
				{
					RtsHost rtsHostInstance = rtsHostMap.get(hostId);
					if (rtsHostInstance != null)
					{
						String aadsServerAddress = rtsHostInstance.getAddress();
						if (aadsServerAddress != null && (!aadsServerAddress.isEmpty()))
							aadsServerIpAddressList.add(aadsServerAddress);
					}
				}
			}
			return aadsServerIpAddressList;
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	/**
	 * Exposed as a console command. It reads only the cache and never queries the database.
	 */
	@SMConsole
	(
		parameterNames = {"rtsHostId"},

		description = "Get the rts_host entry based on the host id"
	)
    public RtsHost getRtsHostMap(Long rtsHostId)
	{
    	try
		{
			lock.acquireReadLock();
			return rtsHostMap.get(rtsHostId);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}
	@SMConsole
	(
		parameterNames = {"rtsApplicationSystemId"},

		description = "Get the rts_applicationsystem entry based on applicationsystem id"
	)
    public RtsApplicationSystem getRtsApplicationSystemMap(Long rtsApplicationSystemId)
	{
		try
		{
			lock.acquireReadLock();
			return rtsApplicationSystemMap.get(rtsApplicationSystemId);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}
	/**
	 * Returns null for an unknown name. The match is exact, case included.
	 */
	public Long getApplicationSystemTypeId(String appName)
	{
		return rtsApplicationSystemTypeMap.get(appName);
	}
	/**
	 * True as soon as any cached application system of this type has a non-null host id. Every
	 * cached system is scanned, so cost grows with the map's size.
	 */
	public boolean isApplicationConfigured(Long appsystemtypeid)
    {
        boolean isConfigured = false;
       for (RtsApplicationSystem system : rtsApplicationSystemMap.values())
        {
            if(system.getAppSystemTypeId().equals(appsystemtypeid))
            {
                if(system.getHostId() != null)
                {
                    isConfigured = true;
                    break;
                }
            }
        }
       return isConfigured;
    }
}
