/*
 * Keeps an in-memory cache of the rows of zr_backuprestore, keyed by row id, and passes every
 * change on to registered listeners as an old/new pair. init loads the whole table through
 * ServiceNotificationDataMapper and swaps the finished map in under the write lock. updateDAO then
 * keeps the cache current as replication events arrive, reloading single rows by id through the
 * anonymous mapper from getServiceNotificationDataMapperById before calling updateListeners.
 * getDBNameByClusterName answers console lookups from the cache alone and never queries the
 * database, so it only sees what init and updateDAO have stored.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusBackupRestoreData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends DataAccessObject, which supplies the dataSource, lock, listeners, status and reinit used
 * below without declaring them here.
 */
public class AusBackupRestoreDAO extends DataAccessObject
{
	
	public AusBackupRestoreDAO() 
	{
		super(true);
	}
	protected static final Logger logger = Logger.getLogger(AusBackupRestoreDAO.class);
	
	/**
	 * Table named by both queries and by getDependentTables.
	 */
	protected static final String  BACKUP_RESTORE_TABLE =  "zr_backuprestore";
	protected static final String  ID =   "id";
	protected static final String  CLUSTER_NAME =   "cluster_name";
	protected static final String  OPERATION =   "operation";
	protected static final String  REQUESTED_TIME =   "requested_time";
	protected static final String  INITIATED_TIME =   "initiated_time";
    protected static final String  COMPLETED_TIME =   "completed_time";
    protected static final String  LAST_STATUS_TIME =   "last_status_time";
	protected static final String  DB_NAME =   "db_name";
	protected static final String  SERVICE_NAME =   "service_name";
	protected static final String  SCHEMA_VERSION =   "schema_version";
	protected static final String  SIZE =   "size";
	protected static final String  STATUS =   "status";
	protected static final String  DISPOSITION =   "disposition";
	protected static final String  FILE_NAME =   "file_name";
	protected static final String  PATH_ON_SERVER =   "path_on_server";
	protected static final String  BACKUP_CLUSTER =   "backup_cluster";
	protected static final String  ENCRYPTION_KEY =   "encryptionkey";
	protected static final String  BACKUP_FORMAT =   "backup_format";
	protected static final String  DUMP_FORMAT =   "dump_format";
	
	/**
	 * Selects all nineteen columns of every row; both mappers read columns by name, so the order
	 * here does not matter to them.
	 */
	protected static final String GET_BACKUP_RESTORE_DATA = "SELECT br." + ID + ", "
		    + "br." + CLUSTER_NAME + ", "
		    + "br." + OPERATION + ", "
		    + "br." + REQUESTED_TIME + ", "
		    + "br." + INITIATED_TIME + ", "
		    + "br." + COMPLETED_TIME + ", "
		    + "br." + LAST_STATUS_TIME + ", "
		    + "br." + DB_NAME + ", "
		    + "br." + SERVICE_NAME + ", "
		    + "br." + SCHEMA_VERSION + ", "
		    + "br." + SIZE + ", "
		    + "br." + STATUS + ", "
		    + "br." + DISPOSITION + ", "
		    + "br." + FILE_NAME + ", "
		    + "br." + PATH_ON_SERVER + ", "
		    + "br." + BACKUP_CLUSTER + ", " 
		    + "br." + ENCRYPTION_KEY + ", " 
		    + "br." + BACKUP_FORMAT + ", "
		    + "br." + DUMP_FORMAT + " "		    
		    + "from " + BACKUP_RESTORE_TABLE + " br";

	/**
	 * Same column list restricted to one id; updateDAO binds the event key as the single
	 * parameter.
	 */
	protected static final String GET_BACKUP_RESTORE_DATA_BY_ID = "SELECT br." + ID + ", "
		    + "br." + CLUSTER_NAME + ", "
		    + "br." + OPERATION + ", "
		    + "br." + REQUESTED_TIME + ", "
		    + "br." + INITIATED_TIME + ", "
		    + "br." + COMPLETED_TIME + ", "
		     + "br." + LAST_STATUS_TIME + ", "
		    + "br." + DB_NAME + ", "
		    + "br." + SERVICE_NAME + ", "
		    + "br." + SCHEMA_VERSION + ", "
		    + "br." + SIZE + ", "
		    + "br." + STATUS + ", "
		    + "br." + DISPOSITION + ", "
		    + "br." + FILE_NAME + ", "
		    + "br." + PATH_ON_SERVER + ", "
		    + "br." + BACKUP_CLUSTER + ", " 
		    + "br." + ENCRYPTION_KEY + ", " 
		    + "br." + BACKUP_FORMAT + ", "
		    + "br." + DUMP_FORMAT + " "
		    + "from " + BACKUP_RESTORE_TABLE + " br "
		    + " WHERE br." + ID +"= ?";
	
	/**
	 * Cache from id to row, replaced as a whole by init and edited entry by entry in updateDAO.
	 */
	private Map<Long,AusBackupRestoreData>  idToAusBackupRestoreMap = new ConcurrentHashMap<Long,AusBackupRestoreData>();
	

	/**
	 * Lists the one table whose change events this DAO handles.
	 */
	@Override
	public List<String> getDependentTables() 
	{
		return Arrays.asList(BACKUP_RESTORE_TABLE);

	}

	/**
	 * Returns the live map rather than a copy, but init later assigns a new map, so a reference
	 * held from before a reload keeps the old contents.
	 */
	public Map<Long,AusBackupRestoreData> getIdToServiceBackupRestoreMap()
	{
		return idToAusBackupRestoreMap;
	}

	/*
	 * This DAO has no main collection.
	 */
	@Override
	protected Object getMainCollection() 
	{
	   return null;
	}

    /**
     * Applies one replication event to the cache, then always calls updateListeners, even when
     * nothing changed, in which case both arguments are null.
     */
    @Override
	public void updateDAO(DAOTableEvent daoTableEvent)
	{
		String tableName = daoTableEvent.getTableName();
		// The event key is the row id, used both as the query parameter and as the cache key.
		Long id  = daoTableEvent.getKey();
		DAOReplicationEvent.OperationType operation = daoTableEvent.getOperation();
		AusBackupRestoreData newData = null;

		if (logger.isFineEnabled())
		{
		logger.fine("updateDAO: table = " + tableName + 
		      " operation = " + operation +
			" event = " + daoTableEvent);
		}
		Object oldObject = null;
		Object newObject = null;
		if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) 
		{
			try 
			{
				logger.fine("The InsertOperation is invoked\n");
				// The single-row mapper returns null when no row matches the id.
				newData = (AusBackupRestoreData)dataSource.executeQuery(GET_BACKUP_RESTORE_DATA_BY_ID,new Object[] {id}, getServiceNotificationDataMapperById());
				try 
				{
					lock.acquireWriteLock();
					// A missing row leaves the cache untouched, and listeners then get null for
					// both old and new.
					if (newData != null)
						idToAusBackupRestoreMap.put(id,newData);
					oldObject = null;
					newObject = newData;
				}
				finally
				{
					lock.releaseWriteLock();
				}
			} 
			catch (DMException e) 
			{
					logger.error("updateDAO :Exception while inserting new entry to DAO for change in table "
							+ BACKUP_RESTORE_TABLE + " For id=" + id+" Exception:"+e.getMessage());

					// A failed query triggers a full reload through reinit; oldObject and
					// newObject stay null, so listeners are still told of a null to null change.
					reinit();
			}
		}
		else if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) 
		{
			try 
			{
				logger.fine("The UpdateOperation is invoked\n");
				newData = (AusBackupRestoreData)dataSource.executeQuery(GET_BACKUP_RESTORE_DATA_BY_ID,new Object[] {id}, getServiceNotificationDataMapperById());
				try 
				{
					lock.acquireWriteLock();
					// put and remove both return the entry that was cached before, so oldObject is
					// the previous value either way. Example: id 7 cached as A and reloaded as B
					// gives old A and new B; if row 7 is gone, the entry is dropped and listeners
					// get old A, new null.
					oldObject = newData != null ? idToAusBackupRestoreMap.put(id,newData) : idToAusBackupRestoreMap.remove(id);
					newObject = newData;
				}
				finally
				{
					lock.releaseWriteLock();
				}
			}
			catch (DMException e) 
			{
					logger.error("updateDAO :Exception while updating DAO for change in table "
							+ BACKUP_RESTORE_TABLE + " For id=" + id+" Exception:"+e.getMessage());

					reinit();
			
				
			}
		}
		else if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) 
		{
			
				// A delete needs no query: the removed entry, or null if it was not cached,
				// becomes the old object.
				oldObject = idToAusBackupRestoreMap.remove(id);
				newObject = null;
		
		}
		
		// Any operation other than insert, update or delete reaches here with both objects null.
		updateListeners(oldObject,newObject);
	}

/**
 * Notifies every listener of the change, using the listener's class loader as context class loader.
 * @param oldObj the previous object, or null
 * @param newObj the new object, or null
 *
 */
	@Override
	protected void updateListeners(Object oldObj, Object newObj)
	{

		// Saved so each listener's class loader can be swapped in and the caller's restored
		// afterwards.
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		logger.fine("Inside Update Listeners : Service Listeners List ######" + getListeners()+ "and the SERVICE_LISTENER_SIZE is =  "+ getListeners().size());
		for (DMListener listener : getListeners())
		{
			try 
			{
				// Listener code that resolves classes through the context class loader then finds
				// its own classes.
				Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
				logger.fine("AusBackupRestoreDAO : updateListeners() : The Current Listener is :"+listener);
				if (oldObj  != null)
				{
					logger.fine("---OldObj is----"+oldObj.getClass().getSimpleName());
				}
				if(newObj != null)
				{
					logger.fine("---NewObj is----"+newObj.getClass().getSimpleName());
				}
				listener.objectChanged(oldObj, newObj);
			}
			catch (Exception e) 
			{
				logger.error( "Exception on invoking objectChanged on " + listener + " from " + getClass().getName());
				logger.error("Exception is: ", e);
			}
			finally
			{
				// Restored after every listener, including one that threw.
				Thread.currentThread().setContextClassLoader(  oldClassLoader);
			}

			
		}
	}

	/**
	 * Builds the whole new map outside the lock and only then swaps it in, so readers see either
	 * the old map or the complete new one. On a query failure the old cache stays and the status
	 * becomes FAIL.
	 */
	public void init()
	{
	    ServiceNotificationDataMapper serviceNotificationDataMapper = new  ServiceNotificationDataMapper();

	    logger.fine("The srvNotificationDataMapper obj is :"+serviceNotificationDataMapper);

	    Map<Long,AusBackupRestoreData> tempIdToAusBackupRestoreDataMap;

	    try
	    {
	    	// The mapper returns a freshly built map, so nothing shared is modified during the
	    	// query.
	    	tempIdToAusBackupRestoreDataMap = (Map<Long,AusBackupRestoreData>)dataSource.executeQuery(GET_BACKUP_RESTORE_DATA,new Object[] {},serviceNotificationDataMapper );
	        logger.fine("The tempMap is :"+tempIdToAusBackupRestoreDataMap);
	    }
	    catch (DMException e)
	    {
	    		setStatus(DataMgr.Status.FAIL);
			logger.error("init(): Error initializing " + getClass().getSimpleName(), e);
			return;
	    }
	    lock.acquireWriteLock();
	    try 
	    {
	    		idToAusBackupRestoreMap =tempIdToAusBackupRestoreDataMap;
	    }
	    finally
	    {
	    		lock.releaseWriteLock();
	    }

		setStatus(DataMgr.Status.OKAY);
		
	}
	
	
	/**
	 * Maps every row of the full select to an AusBackupRestoreData keyed by its id. A failure
	 * while building one object is logged by its message only, and the loop continues with the
	 * next row.
	 */
	static class ServiceNotificationDataMapper implements ResultSetMapper
	{

		@Override
		public Map<Long,AusBackupRestoreData> mapResults(ResultSet resultSet)throws SQLException, DMException
		{
			
			Map<Long,AusBackupRestoreData> map = new ConcurrentHashMap<Long,AusBackupRestoreData>();
			while (resultSet.next())
			{
				// getLong yields 0 for an SQL NULL id.
				Long id = resultSet.getLong(ID);
				AusBackupRestoreData serviceNotificationData = null;
				try 
				{
					serviceNotificationData = new AusBackupRestoreData(id, resultSet.getString(CLUSTER_NAME), 
							resultSet.getString(OPERATION),
							resultSet.getString(REQUESTED_TIME),
							resultSet.getString(INITIATED_TIME),
							resultSet.getString(COMPLETED_TIME),
							resultSet.getString(LAST_STATUS_TIME),
							resultSet.getString(DB_NAME),
							resultSet.getString(SERVICE_NAME),
							resultSet.getString(SCHEMA_VERSION),
							resultSet.getString(SIZE),
							resultSet.getString(STATUS),
							resultSet.getString(DISPOSITION),
							resultSet.getString(FILE_NAME),
							resultSet.getString(PATH_ON_SERVER),
							resultSet.getString(BACKUP_CLUSTER),
							resultSet.getString(ENCRYPTION_KEY),
							resultSet.getString(BACKUP_FORMAT),
							resultSet.getString(DUMP_FORMAT));
				}
				catch(Exception exception)
				{
					logger.error(exception.getMessage());
				}	
				map.put(id, serviceNotificationData);
			}
			
			return map;
		}
	}

    /**
     * Returns a mapper for the by-id query that builds one object per row, so with several rows
     * the last one wins. An empty result gives null, which is the case updateDAO checks for.
     */
    protected final ResultSetMapper getServiceNotificationDataMapperById()
    {
        return new ResultSetMapper()
        {
        	
                @Override
                public AusBackupRestoreData mapResults(ResultSet resultSet) throws SQLException, DMException
                {
                
                    AusBackupRestoreData result = null;
                   
                    while (resultSet.next())
                    {
                    	
                       try 
					{
						result = new AusBackupRestoreData(
							resultSet.getLong(ID),
							resultSet.getString(CLUSTER_NAME), 
							resultSet.getString(OPERATION),
							resultSet.getString(REQUESTED_TIME),
							resultSet.getString(INITIATED_TIME),
							resultSet.getString(COMPLETED_TIME),
							resultSet.getString(LAST_STATUS_TIME),
							resultSet.getString(DB_NAME),
							resultSet.getString(SERVICE_NAME),
							resultSet.getString(SCHEMA_VERSION),
							resultSet.getString(SIZE),
							resultSet.getString(STATUS),
							resultSet.getString(DISPOSITION),
							resultSet.getString(FILE_NAME),
							resultSet.getString(PATH_ON_SERVER),
							resultSet.getString(BACKUP_CLUSTER),
							resultSet.getString(ENCRYPTION_KEY),
							resultSet.getString(BACKUP_FORMAT),
							resultSet.getString(DUMP_FORMAT));
					} 
                       catch (Exception exception)
					{
                    	   logger.error(exception.getMessage());
					}
                    }
                    return result;
                }
        };
    }	
    
	/**
	 * Matches the cluster name case-insensitively, but keys the result by the name as stored. Rows
	 * of one cluster with the same spelling collapse to one entry, the last one iterated. Example:
	 * rows Alpha/db1 and ALPHA/db2 looked up with "alpha" return {Alpha=db1, ALPHA=db2}. A null
	 * argument throws IllegalArgumentException.
	 */
	@SMConsole(description="Returns the list of map which contains the cluster names and their corresponding DB names")
	public Map<String, String> getDBNameByClusterName(final String clusterName) 
	{
		if (clusterName == null)
			throw new IllegalArgumentException(
					"component name cannot be null/empty");

		final Map<String, String> dbNames = new HashMap<String, String>();
		// An empty cache gives an empty map.
		if (!idToAusBackupRestoreMap.isEmpty())
		{
			for (AusBackupRestoreData data : idToAusBackupRestoreMap.values()) {
				if (clusterName.equalsIgnoreCase(data.getClusterName())) {
					dbNames.put(data.getClusterName(), data.getDbName());
				}
			}
		}
		return dbNames;
	}
}
