/*
 * Caches rows of zr_service_platform_dependency, joined with zr_service_version to add the
 * application and archive names, in a map keyed by dependency id. Console queries answer by
 * scanning that map. init loads the whole join. On failure it marks status FAIL and keeps the old
 * map. On success it swaps in the new map under the write lock and then sets OKAY. updateDAO
 * applies one replication event at a time: insert and update re-query the single row by id and put
 * it, delete removes the key, and a query error falls back to reinit. The query methods iterate
 * the map without the lock.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ServicePlatformDependencyData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the table holding the platform dependencies of service versions.
 */
public class ServicePlatformDependencyDAO extends DataAccessObject {
	protected final static com.jaltatia.common.logging.client.Logger logger = Logger
			.getLogger(ServicePlatformDependencyDAO.class);

	protected final static String PLATFORM_DEPENDENCY_TABLE = "zr_service_platform_dependency";

	protected final static String SERVICE_VERSION_TABLE = "zr_service_version" ;

	/**
	 * These column names appear both in the SQL text and in the mapper lookups, so a rename has to
	 * match in both places.
	 */
	protected final static String ID = "id";

	protected final static String SERVICE_VERSION = "service_version_id";

	protected final static String DEPENDENCY_NAME = "dependency_name";

	protected final static String RUN_TIME_ACTION = "run_time_action";

	protected final static String START_TIME_ACTION = "startup_time_action";

	protected final static String INSTALL_TIME_ACTION = "install_time_action";

	protected final static String APPLICATION_NAME = "application_name" ;

	protected final static String ARCHIVE_NAME = "archive_name" ;

	// Get all
	protected final static String GET_SRV_PLATFORM_DEPENDENCY_DATA = " SELECT dep." + ID
                                                                   + ", dep." + SERVICE_VERSION
				                                                   + ", dep." + DEPENDENCY_NAME
				                                                   + ", dep." + RUN_TIME_ACTION
				                                                   + ", dep." + START_TIME_ACTION
				                                                   + ", dep." + INSTALL_TIME_ACTION
                                                                   + ", v." + APPLICATION_NAME
                                                                   + ", v." + ARCHIVE_NAME
                                                                   + " FROM "
                                                                   + PLATFORM_DEPENDENCY_TABLE       + " dep, "
                                                                   + SERVICE_VERSION_TABLE
                                                                   + " v"
                                                                   + " where dep."     + SERVICE_VERSION
                                                                   + "=v.id";

	// Get By ID
	protected final static String GET_SRV_PLATFORM_DEPENDENCY_DATA_BY_ID = " SELECT dep." + ID
				                                                   + ", dep." + SERVICE_VERSION
				                                                   + ", dep." + DEPENDENCY_NAME
				                                                   + ", dep." + RUN_TIME_ACTION
				                                                   + ", dep." + START_TIME_ACTION
				                                                   + ", dep." + INSTALL_TIME_ACTION
                                                                   + ", v." + APPLICATION_NAME
                                                                   + ", v." + ARCHIVE_NAME
                                                                   + " FROM "
                                                                   + PLATFORM_DEPENDENCY_TABLE       + " dep, "
                                                                   + SERVICE_VERSION_TABLE
                                                                   + " v"
                                                                   + " where dep." + SERVICE_VERSION
                                                                   + "=v.id "
				                                                   + " AND dep." + ID
				                                                   + "= ?";
	/**
	 * Starts as an empty ConcurrentHashMap, so the query methods return empty results rather than
	 * failing before init; init later replaces it with the mapper's map.
	 */
	private Map<Long, ServicePlatformDependencyData> idToSrvPlatDepDataMap = new ConcurrentHashMap<Long, ServicePlatformDependencyData>();

	/**
	 * Get the list of tables which queried in this DAO.
	 *
	 * @return list of tables
     */
	public List<String> getDependentTables() {
		// Lists only the dependency table, even though both queries also join zr_service_version.
		return Arrays.asList(PLATFORM_DEPENDENCY_TABLE);
	}

	public Map<Long, ServicePlatformDependencyData> getIdToSrvPlatDepDataMap() {
		return idToSrvPlatDepDataMap;
	}

	@Override
	protected Object getMainCollection() {
		return null;
	}

	/**
	 * This method is used to update the service platform data for the service added/updated/deleted.
	 * On insert or update it selects data from platform dependency table for the given 'id' only
	 * and updates the map; on delete the entry is removed from the map.
	 *
	 */
	@Override
	public void updateDAO(DAOTableEvent tableEvent) {

		// The event key is the id of the changed dependency row; it becomes the parameter of the
		// by-id query.
		Long id = tableEvent.getKey();
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();

		ServicePlatformDependencyData newData = null;

		if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			try {
				// The by-id mapper returns null when no row matches, for example when the row has
				// no matching service version in the join; the map is then left unchanged.
				newData = (ServicePlatformDependencyData) dataSource.executeQuery(GET_SRV_PLATFORM_DEPENDENCY_DATA_BY_ID, new Object[] { id },
						getServiceDependencyDataMapperById());
				try {
					lock.acquireWriteLock();
					if (newData != null) {
						idToSrvPlatDepDataMap.put(id, newData);
					}
				} finally {
					lock.releaseWriteLock();
				}
			} catch (DMException e) {
				logger.error("updateDAO :Exception while inserting new entry to DAO for change in table " + PLATFORM_DEPENDENCY_TABLE
						+ " For id=" + id + " Exception:" + e.getMessage());
                // If the single-row query fails, the code falls back to reinit rather than leaving
                // that entry out of date.
                reinit();
			}
		} else if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
			// Be sure that Platform Dependency Table should get updated before we
			// execute this update event
			// If not, old data will be populated to the map
			try {
				// Same steps as the insert branch: re-read the one row and overwrite its entry.
				newData = (ServicePlatformDependencyData) dataSource.executeQuery(GET_SRV_PLATFORM_DEPENDENCY_DATA_BY_ID, new Object[] { id },
						getServiceDependencyDataMapperById());
				try {
					lock.acquireWriteLock();
					if (newData != null) {
						idToSrvPlatDepDataMap.put(id, newData);
					}
				} finally {
					lock.releaseWriteLock();
				}
			} catch (DMException e) {
				logger.error("updateDAO :Exception while updating DAO for change in table " + PLATFORM_DEPENDENCY_TABLE
						+ " For id=" + id + " Exception:" + e.getMessage());
                reinit();
			}
		} else if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
			// Deletion needs no query; removing an id that is not cached does nothing. Operations
			// other than insert, update and delete fall through every branch and are ignored.
			idToSrvPlatDepDataMap.remove(id);
		}
	}

	@Override
	public void init() {
		// Full-table mapper; it builds a fresh map rather than adding to the current one.
		final ResultSetMapper responseMapper = new ServiceDependencyDataMapper();
		Map<Long, ServicePlatformDependencyData> tempIdToSrvPlatDepDataMap;
		try {
			tempIdToSrvPlatDepDataMap = (Map<Long, ServicePlatformDependencyData>) dataSource.executeQuery(GET_SRV_PLATFORM_DEPENDENCY_DATA, new Object[] {},
					responseMapper);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			logger.error("init(): Error initializing " + this.getClass().getSimpleName(), e);
			// Returning here skips the swap, so readers keep the previous map, and the status
			// stays FAIL.
			return;
		}

		// The whole map reference is swapped under the write lock.
		lock.acquireWriteLock();
		try {
			idToSrvPlatDepDataMap = tempIdToSrvPlatDepDataMap;
		} finally {
			lock.releaseWriteLock();
		}
		// OKAY is set only after the new map is in place.
		setStatus(DataMgr.Status.OKAY);
	}

	static class ServiceDependencyDataMapper implements ResultSetMapper {
		@Override
		public Map<Long, ServicePlatformDependencyData> mapResults(ResultSet resultSet)
				throws SQLException, DMException {
			// A ConcurrentHashMap, because once swapped in, this map takes puts and removes from
			// updateDAO while the query methods iterate it.
			Map<Long, ServicePlatformDependencyData> map =
                    new ConcurrentHashMap<Long, ServicePlatformDependencyData>();
			while (resultSet.next()) {
				// getLong returns 0 for an SQL NULL id, so such rows would all collapse onto key
				// 0.
				Long id = resultSet.getLong(ID);
				map.put(id, new ServicePlatformDependencyData(id, resultSet.getLong(SERVICE_VERSION),
						resultSet.getString(DEPENDENCY_NAME), resultSet.getString(RUN_TIME_ACTION),
						resultSet.getString(START_TIME_ACTION), resultSet.getString(INSTALL_TIME_ACTION),
						resultSet.getString(APPLICATION_NAME), resultSet.getString(ARCHIVE_NAME)));
			}
			return map;
		}
	}

	/*
	 * Populate the data from ResultSet and return the ResultSetMapper. On
	 * insert/update, only a particular entry is inserted/updated. Retrieve the
	 * data only corresponding to the id
	 *
	 * @return ResultSetMapper
	 */
	protected final ResultSetMapper getServiceDependencyDataMapperById() {
		// Used only by updateDAO for the single-id query.
		return new ResultSetMapper() {

			@Override
			public ServicePlatformDependencyData mapResults(ResultSet resultSet)
					throws SQLException, DMException {
				ServicePlatformDependencyData result = null;
				// Loops over all rows; with no row the result stays null, and if several rows came
				// back the last one read would be returned.
				while (resultSet.next()) {
					result = new ServicePlatformDependencyData(resultSet.getLong(ID), resultSet.getLong(SERVICE_VERSION),
							resultSet.getString(DEPENDENCY_NAME), resultSet.getString(RUN_TIME_ACTION),
							resultSet.getString(START_TIME_ACTION), resultSet.getString(INSTALL_TIME_ACTION),
							resultSet.getString(APPLICATION_NAME), resultSet.getString(ARCHIVE_NAME));
				}
				return result;
			}
		};
	}


   /**
	* get all applications whose run time action is STOP
	* for the given component
	* @param componentName
	* @return (application_name, archive_name)
	*/
	@SMConsole(description="Returns the list of services with run time action as STOP for the given component.")
    public Map<String, String> getAppsToStopByComponent(String componentName) {

		// A null name is rejected up front instead of being matched against entries.
		if (componentName == null)
			throw new IllegalArgumentException("component name cannot be null");

		Map<String, String> appNames = new HashMap<String, String>();

		if (!idToSrvPlatDepDataMap.isEmpty()) {
			for (ServicePlatformDependencyData data : idToSrvPlatDepDataMap.values()) {
				// Both checks ignore case: componentName "broker" matches dependency "Broker" with
				// run time action "stop".
				if (componentName.equalsIgnoreCase(data.getDependencyName()) && "STOP".equalsIgnoreCase(data.getRunTimeAction())) {
					// Keyed by application name, so several matching rows for one application
					// leave a single entry holding the archive name of the last row visited.
					appNames.put(data.getApplicationName(), data.getArchiveName());
				}
			}
		}
		return appNames;
	}

	/**
	 *  get list of dependencies for a given application name
	 * @param appName
	 * @return list of dependencies for a given application name
	 */
	@SMConsole(description="Returns the list of dependencies for the given application name")
	public List<String> getComponentsByApplicationName(String appName) {

		if (appName == null)
			throw new IllegalArgumentException("Application Name cannot be null");

		List<String> dependencies = new ArrayList<String>();
		// Iterating a ConcurrentHashMap does not throw if updateDAO changes the map during the
		// scan.
		Iterator<ServicePlatformDependencyData> it = idToSrvPlatDepDataMap.values().iterator();

		ServicePlatformDependencyData data;
		while (it.hasNext()) {
			data = it.next();

			// The application name must match exactly, including case; duplicate dependency names
			// are all kept in the list.
			if (appName.equals(data.getApplicationName())) {
				dependencies.add(data.getDependencyName());
			}
		}
		return dependencies;
	}


	/**
	 * get list of dependencies for a given application
	 * name whose start time action as DONT_START
	 * @param appName
	 * @return list of  dependencies for a given application
	 */
	@SMConsole(description="Returns the list of dependencies for the given application with start time action as DONT_START")
	public List<String> getComponentsWithStartTimeAction(String appName) {

		if (appName == null)
			throw new IllegalArgumentException("Application Name cannot be null");

		List<String> dependencies = new ArrayList<String>();
		Iterator<ServicePlatformDependencyData> it = idToSrvPlatDepDataMap.values().iterator();
		ServicePlatformDependencyData data;

		while (it.hasNext()) {
			data = it.next();

			if (appName.equals(data.getApplicationName())) {

				// DONT_START is compared ignoring case; other start time actions, or null, are
				// skipped.
				if ("DONT_START".equalsIgnoreCase(data.getStartTimeAction()))
					dependencies.add(data.getDependencyName());
			}
		}
		return dependencies;
	}


	/**
	 * get archive name for a given application name
	 *
	 * @param applicationName
	 * @return archive name
	 */
	@SMConsole(description="Returns archive name for the given application name")
	public String getArchiveName(String applicationName)
	{
		if(applicationName == null)
			throw new IllegalArgumentException("Application Name cannot be null");

		String archiveName = null;
		Iterator<ServicePlatformDependencyData> it = idToSrvPlatDepDataMap.values().iterator();

		ServicePlatformDependencyData data;

		// The scan does not stop at the first match.
		while (it.hasNext())
		{
			data = it.next();

			if(applicationName.equals(data.getApplicationName()))
			{
				// Each match overwrites the previous one, so with several rows for one application
				// the result depends on iteration order; no match returns null.
				archiveName = data.getArchiveName();
			}
		}
		return archiveName;
	}

}
