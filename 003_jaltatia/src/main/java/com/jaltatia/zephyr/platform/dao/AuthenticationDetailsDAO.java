/*
 * Keeps an in-memory cache of authentication configuration rows keyed by record id. The cache is
 * loaded in full by init and then kept current by per-row table events. init runs the full query
 * through AuthenticationDetailsMapper and swaps in the resulting map under the inherited write
 * lock. updateDAO routes insert, update and delete events to handlers that re-read a single row
 * with the by-id mapper and edit the map under the same lock. Each handler then passes the old and
 * new objects to the listeners in the static LISTENERS list, which all instances share.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AuthenticationDetails;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthenticationDetailsDAO extends DataAccessObject {

	private final Logger log = AsmLogger.getLogger(AuthenticationDetailsDAO.class);
	private static final String ZR_AUTHENTICATION_DETAILS = "ZR_AUTHENTICATION_DETAILS";

	private static final String GET_AUTHENTICATION_DETAILS = "SELECT ID as ID, AUTHENTICATION_MECHANISM AS AUTHENTICATIONMECHANISM, IS_AUTH_REQUEST_SIGNED AS AUTHREQUESTSINGED, "
			+ "IS_SAML_RESPONSE_SIGNED AS SAMLRESPONSESIGNED, IDP_METADATA AS IDPMETADATA, IS_USERID_USED AS ISUSERIDUSED, ATTRIBUTE_NAME AS ATTRIBUTENAME, MAPPED_ATTRIBUTE AS MAPPEDATTRIBUTE, "
			+ "AUTHENTICATION_CONTEXT AS AUTHENTICATIONCONTEXT FROM " + ZR_AUTHENTICATION_DETAILS;

	/**
	 * Adds an id filter so that the event handlers re-read a single row, with the event key as the
	 * one parameter.
	 */
	private static final String GET_AUTHENTICATION_DETAILS_BY_ID = GET_AUTHENTICATION_DETAILS + " WHERE ID=?";

	/**
	 * init replaces this map wholesale and the event handlers edit it in place, both under the
	 * write lock.
	 */
	private Map<Long, AuthenticationDetails> idToAuthenticationDetailsMap = new ConcurrentHashMap<Long, AuthenticationDetails>();
	/**
	 * Copy-on-write lets removeListener run while updateListeners is iterating, because the loop
	 * walks a snapshot and cannot throw ConcurrentModificationException.
	 */
	protected static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();

	public static class AuthenticationDetailsMapper implements ResultSetMapper {
		@Override
		public Map<Long, AuthenticationDetails> mapResults(ResultSet results) throws SQLException, DMException {
			final Map<Long, AuthenticationDetails> idToAuthenticationDetailsMapTmp = new ConcurrentHashMap<Long, AuthenticationDetails>();

			// Each row becomes one entry, so a repeated ID would overwrite the earlier entry.
			while (results.next()) {
				final Long id = (Long) results.getObject("ID");
				AuthenticationDetails authenticationDetails = new AuthenticationDetails(results.getLong("ID"), results.getString("AUTHENTICATIONMECHANISM"),
						results.getString("IDPMETADATA"), results.getBoolean("AUTHREQUESTSINGED"), results.getBoolean("SAMLRESPONSESIGNED"),
						results.getString("ATTRIBUTENAME"), results.getString("MAPPEDATTRIBUTE"), results.getString("AUTHENTICATIONCONTEXT"),
						results.getBoolean("ISUSERIDUSED"));

				// Keep reference to app object with record id
				idToAuthenticationDetailsMapTmp.put(id, authenticationDetails);
			}

			// Return temp map to caller
			if (!idToAuthenticationDetailsMapTmp.isEmpty()) {
				return idToAuthenticationDetailsMapTmp;
			}

			// An empty result gives null rather than an empty map, and init reads null as a reason
			// to leave the current cache alone.
			return null;
		}
	}

	protected final ResultSetMapper getAuthenticationDetailsMapperById() {
		return new ResultSetMapper() {
			@Override
			public AuthenticationDetails mapResults(ResultSet results) throws SQLException, DMException {
				// Only the first row is mapped; any extra rows are ignored, and no row at all
				// gives null.
				if (results.next()) {

					return new AuthenticationDetails(results.getLong("ID"), results.getString("AUTHENTICATIONMECHANISM"),
							results.getString("IDPMETADATA"), results.getBoolean("AUTHREQUESTSINGED"), results.getBoolean("SAMLRESPONSESIGNED"),
							results.getString("ATTRIBUTENAME"), results.getString("MAPPEDATTRIBUTE"), results.getString("AUTHENTICATIONCONTEXT"),
							results.getBoolean("ISUSERIDUSED"));
				}
				return null;
			}
		};
	}

	public void init() {
		final Map<Long, AuthenticationDetails> idToAuthenticationDetailsMapTmp;
		final ResultSetMapper authenticationDetailsMapper = new AuthenticationDetailsMapper();

		try {
			final Object[] params = new Object[0];
			// The array is empty because the full query has no placeholders.
			idToAuthenticationDetailsMapTmp = (Map<Long, AuthenticationDetails>) dataSource.executeQuery(GET_AUTHENTICATION_DETAILS, params, authenticationDetailsMapper);
		} catch (DMException e) {
			// On failure the status becomes FAIL and the cache keeps whatever it held before.
			setStatus(DataMgr.Status.FAIL);
			log.error("AuthenticationDetailsDAO init(): Error initializing " + this.getClass().getSimpleName(), e);
			return;
		}

		setStatus(DataMgr.Status.OKAY);

		lock.acquireWriteLock();
		try {
			// Null means zero rows came back, so the previous map stays in place, and that map is
			// empty on the first load.
			if (idToAuthenticationDetailsMapTmp != null) {
				idToAuthenticationDetailsMap = idToAuthenticationDetailsMapTmp;
			}
		} finally {
			lock.releaseWriteLock();
		}
	}

	public List<String> getDependentTables() {
		// The name here is lowercase, but updateDAO compares table names ignoring case, so events
		// for either spelling match.
		return Arrays.asList("zr_authentication_details");
	}

	protected Object getMainCollection() {
		return idToAuthenticationDetailsMap;
	}

	public void updateDAO(DAOTableEvent tableEvent) {

		if (log.isFineEnabled()) {
			log.fine("AuthenticationDetailsDAO updateDAO(): " + tableEvent);
		}
		String tableName = tableEvent.getTableName();
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
		Long id = tableEvent.getKey();
		// Events with no operation are dropped, and the table name is matched ignoring case.
		if (operation != null) {
			if (tableName.equalsIgnoreCase(ZR_AUTHENTICATION_DETAILS)) {
				updateAuthenticationDetails(operation, id);
			}
		}
	}

	private void updateAuthenticationDetails(DAOReplicationEvent.OperationType operation, Long id) {
		// The three checks are independent, but an operation equals at most one constant, so at
		// most one handler runs.
		if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
			handleAuthenticationDetailsDelete(id);
		}
		if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
			handleAuthenticationDetailsUpdate(id);
		}
		if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			handleAuthenticationDetailsInsert(id);
		}
	}

	private void handleAuthenticationDetailsInsert(Long id) {
		AuthenticationDetails newObject = null;

		try {
			newObject = (AuthenticationDetails) dataSource.executeQuery(GET_AUTHENTICATION_DETAILS_BY_ID, new Object[] { id }, getAuthenticationDetailsMapperById());
			// A null result means no row was found, so nothing is cached, yet listeners are still
			// called below with a null new object.
			if (newObject != null) {
				lock.acquireWriteLock();
				try {
					idToAuthenticationDetailsMap.put(id, newObject);
				} finally {
					lock.releaseWriteLock();
				}
			}
		} catch (DMException e) {
			log.error("AuthenticationDetailsDAO handleAuthenticationDetailsInsert(): Error while updating Cache for table " + ZR_AUTHENTICATION_DETAILS + " "
					+ e.getMessage());
		}
		// This runs after the lock is released, so listener code never runs while the write lock
		// is held.
		updateListeners(null, newObject);
	}

	private void handleAuthenticationDetailsUpdate(Long id) {
		AuthenticationDetails newObject = null;
		AuthenticationDetails oldObject = null;

		try {
			newObject = (AuthenticationDetails) dataSource.executeQuery(GET_AUTHENTICATION_DETAILS_BY_ID, new Object[] { id }, getAuthenticationDetailsMapperById());
			oldObject = idToAuthenticationDetailsMap.get(id);

			// Only ids already in the cache are replaced, so an update for an uncached id leaves
			// the map unchanged while listeners still receive null as the old object.
			if ((newObject != null) && (oldObject != null)) {
				lock.acquireWriteLock();
				try {
					idToAuthenticationDetailsMap.remove(id);
					idToAuthenticationDetailsMap.put(id, newObject);
				} finally {
					lock.releaseWriteLock();
				}
			}
		} catch (DMException e) {
			log.error("AuthenticationDetailsDAO handleAuthenticationDetailsUpdate(): Error while updating Cache for table " + ZR_AUTHENTICATION_DETAILS + " "
					+ e.getMessage());
		}
		updateListeners(oldObject, newObject);
	}

	private void handleAuthenticationDetailsDelete(Long id) {
		AuthenticationDetails oldObject = null;
		try {
			// The lookup and the removal share one write lock, so no other locked write can happen
			// between them.
			lock.acquireWriteLock();
			oldObject = idToAuthenticationDetailsMap.get(id);
			if (oldObject != null) {
				idToAuthenticationDetailsMap.remove(id);
			}
		} finally {
			lock.releaseWriteLock();
		}
		updateListeners(oldObject, null);
	}

	@SMConsole(description = "Get authentication details")
	public AuthenticationDetails getAuthenticationDetails() {
		AuthenticationDetails authenticationDetails = new AuthenticationDetails();
		// With an empty cache, a default-constructed object is returned instead of null.
		if (idToAuthenticationDetailsMap.values() != null && !idToAuthenticationDetailsMap.values().isEmpty()) {
			Iterator<AuthenticationDetails> iterator = idToAuthenticationDetailsMap.values().iterator();
			// This takes whichever entry the map iterates first, and ConcurrentHashMap gives no
			// order, so it is a specific row only when one row is cached.
			authenticationDetails = iterator.next();
		}
		return authenticationDetails;
	}

	public void registerListener(DMListener listener) {
		LISTENERS.add(listener);
	}

	public void removeListener(DMListener listener) {
		LISTENERS.remove(listener);
	}

	@Override
	protected void updateListeners(Object oldObj, Object newObj) {
		for (DMListener listener : LISTENERS) {
			try {
				// An insert passes a null old object and a delete passes a null new one.
				listener.objectChanged(oldObj, newObj);
			} catch (Exception e) {
				log.error("Exception on invoking objectChanged on " + listener + " from " + this.getClass().getName(), e);
			} catch (NoClassDefFoundError e) {
				log.error("NoClassDefFoundError on invoking objectChanged on " + listener + " from " + this.getClass().getName());
				log.error("Error is: ", e);
				log.error("Unregistering the listener " + listener + " from " + this.getClass().getName());
				removeListener(listener);
			}
		}
	}
	
}
