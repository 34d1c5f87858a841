/*
 * Caches rows of zr_aams_node as media server nodes keyed by ID. init() loads them all, and
 * updateDAO() applies replication events by re-reading one row or removing it, then tells every
 * registered listener. Listeners sit in a static list shared by all instances. Each node's host
 * name is cut from its management access address. getNodes() and getNodesByLocation() return the
 * cached nodes with only one node per REST IPv4 address.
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
import com.jaltatia.zephyr.platform.dal.api.objectapi.MediaServerNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaServerDAO extends DataAccessObject {

	private static final String COLON = ":";
	private static final String SLASH = "/";
	protected static final Logger logger = Logger.getLogger(MediaServerDAO.class);
	protected static final String AAMS_NODE_TABLE = "zr_aams_node";
	protected static final String ID = "id";
	protected static final String NAME = "name";
	protected static final String DESCRIPTION = "description";
	protected static final String MGMT_ACCESS_ADDRESS = "mgmt_access_address";
	protected static final String REST_IPV4_ADDRESS = "rest_ipv4_address";
	protected static final String REST_IPV6_ADDRESS = "rest_ipv6_address";
	protected static final String REST_TCP_PORT = "rest_tcp_port";
	protected static final String REST_TLS_PORT = "rest_tls_port";
	protected static final String LOCATION = "location";
  /**
   * The column list must hold every column constant the two mappers read.
   */
  protected static final String GET_AAMS_NODES = "select id, name, description, mgmt_access_address, rest_ipv4_address, rest_ipv6_address,rest_tcp_port, rest_tls_port, location from zr_aams_node";
	protected static final String GET_AAMS_NODE_BY_ID = "select id, name, description, mgmt_access_address, rest_ipv4_address, rest_ipv6_address,rest_tcp_port, rest_tls_port, location from zr_aams_node where id = ?";

	/**
	 * init() swaps this map under the write lock, while updateDAO() puts and removes entries
	 * directly on the concurrent map.
	 */
	private Map<Long, MediaServerNode> idToMediaServerNodeMap = new ConcurrentHashMap<Long, MediaServerNode>();
	/**
	 * It is static, so a listener registered on any instance is notified by all of them. Being
	 * copy-on-write, removing a listener during the notification loop does not disturb that loop.
	 */
	private static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();

	public final List<String> getDependentTables() {
		return Arrays.asList(AAMS_NODE_TABLE);
	}

	public final void registerListener(DMListener listener) {
		LISTENERS.add(listener);
	}

	public final void removeListener(DMListener listener) {
		LISTENERS.remove(listener);
	}

	@Override
	public final List<DMListener> getListeners() {
		return LISTENERS;
	}

	/**
	 * Returns the live map, so callers see later changes.
	 */
	public final Map<Long, MediaServerNode> getIdToMediaServerNodeMap() {
		return idToMediaServerNodeMap;
	}

	public final void init() {
		final ResultSetMapper mediaServerNodeMapper = new MediaServerNodeMapper();
		final Map<Long, MediaServerNode> tempIdToMediaServerNodeMap;
		try {
			// The mapper never returns null; an empty table gives an empty map.
			tempIdToMediaServerNodeMap = (Map<Long, MediaServerNode>) dataSource.executeQuery(GET_AAMS_NODES,
					new Object[] {}, mediaServerNodeMapper);
		} catch (DMException e) {
			// The previous map stays in place when the load fails.
			setStatus(DataMgr.Status.FAIL);
			logger.error(
					"init(): Error initializing " + this.getClass().getSimpleName(),
					e);
			return;
		}
		lock.acquireWriteLock();
		try {
			this.idToMediaServerNodeMap = tempIdToMediaServerNodeMap;
		} finally {
			lock.releaseWriteLock();
		}
		setStatus(DataMgr.Status.OKAY);
	}

	protected final Object getMainCollection() {
		return null;
	}

	/**
	 * For an insert or update the row is re-read. If it has gone, the map is left unchanged. If
	 * the query fails, the error is logged and reinit() is called. A delete needs no query.
	 * Listeners are called for every event, even when both old and new are null.
	 */
	public final void updateDAO(final DAOTableEvent tableEvent) {
		final Long id = tableEvent.getKey();
		final DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
		MediaServerNode oldNodeEntry = null;
		MediaServerNode newNodeEntry = null;
		if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			// Run a query to get new entry
			try {
				newNodeEntry = (MediaServerNode) dataSource.executeQuery(GET_AAMS_NODE_BY_ID,
						new Object[] { id }, getMediaServerNodeMapperById());
				if (newNodeEntry != null) {
					idToMediaServerNodeMap.put(id, newNodeEntry);
				}
			} catch (final DMException e) {
				logger.error(
						"updateDAO :Exception while inserting new entry to DAO "
								+ "for change in table " + AAMS_NODE_TABLE + " For id=" + id
								+ " Exception:" + e.getMessage());
				reinit();
			}
		} else if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
			// Update just the given entry
			oldNodeEntry = idToMediaServerNodeMap.get(id);
			try {
				newNodeEntry = (MediaServerNode) dataSource.executeQuery(GET_AAMS_NODE_BY_ID,
						new Object[] { id }, getMediaServerNodeMapperById());
				if (newNodeEntry != null) {
					idToMediaServerNodeMap.put(id, newNodeEntry);
				}
			} catch (final DMException e) {
				logger.error("updateDAO :Exception while updating DAO "
						+ "for change in table " + AAMS_NODE_TABLE + " For id=" + id
						+ " Exception:" + e.getMessage());
				reinit();
			}
		} else if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
			// Delete given entry
			oldNodeEntry = idToMediaServerNodeMap.remove(id);
		}
		updateListeners(oldNodeEntry, newNodeEntry);
	}

	static class MediaServerNodeMapper implements ResultSetMapper {

		@Override
		public Map<Long, MediaServerNode> mapResults(
				final ResultSet resultSet) throws SQLException, DMException {
			// A repeated ID would keep the row read last. Ports are kept as strings.
			final Map<Long, MediaServerNode> map = new ConcurrentHashMap<Long, MediaServerNode>();
			while (resultSet.next()) {
				final Long id = resultSet.getLong(ID);
				final String hostName = getHostNameFromAccessAddress(resultSet
						.getString(MGMT_ACCESS_ADDRESS));
				map.put(id, new MediaServerNode(id, resultSet.getString(NAME),
						resultSet.getString(DESCRIPTION), hostName,
						resultSet.getString(REST_IPV4_ADDRESS), resultSet
								.getString(REST_IPV6_ADDRESS), resultSet.getString(REST_TCP_PORT),
						resultSet.getString(REST_TLS_PORT),resultSet.getString(LOCATION)));
			}
			return map;
		}
	}

	protected final ResultSetMapper getMediaServerNodeMapperById() {
		return new ResultSetMapper() {

			@Override
			public MediaServerNode mapResults(final ResultSet resultSet)
					throws SQLException, DMException {
				MediaServerNode mediaServerNode = null;
				String hostName = null;
				// Loops over every row, so if several rows came back the last one would win; no
				// rows gives null.
				while (resultSet.next()) {
					hostName = getHostNameFromAccessAddress(resultSet
							.getString(MGMT_ACCESS_ADDRESS));
					mediaServerNode = new MediaServerNode(resultSet
							.getLong(ID), resultSet.getString(NAME),
							resultSet.getString(DESCRIPTION),
							hostName,
							resultSet.getString(REST_IPV4_ADDRESS),
							resultSet.getString(REST_IPV6_ADDRESS), 
							resultSet.getString(REST_TCP_PORT),
							resultSet.getString(REST_TLS_PORT),
							resultSet.getString(LOCATION));
				}
				return mediaServerNode;
			}

		};
	}
	
	/**
	 * The colon test comes first: "host1:8443/x" gives "host1", "host1/path" gives "host1",
	 * "host1" stays as is, and "h/a:b" gives "h/a".
	 */
	private static String getHostNameFromAccessAddress(
			final String mgmtAccessAddress) {
		// keeps the part before the first colon, or else before the first slash
		String hostName = null;
		if (mgmtAccessAddress.contains(COLON)) {
			hostName = mgmtAccessAddress.substring(0,
					mgmtAccessAddress.indexOf(COLON));
		} else if (mgmtAccessAddress.contains(SLASH)) {
			hostName = mgmtAccessAddress.substring(0,
					mgmtAccessAddress.indexOf(SLASH));
		} else {
			hostName = mgmtAccessAddress;
		}
		return hostName;
	}

	@Override
	protected final void updateListeners(final Object oldObject, final Object newObject) {
		// Each listener runs with its own class loader as the thread's context loader, and the
		// finally block restores the platform loader even when the call throws.
		final ClassLoader platClassLoader = Thread.currentThread().getContextClassLoader();
		for (final DMListener l : LISTENERS) {
			try {
				Thread.currentThread().setContextClassLoader(l.getClass().getClassLoader());				
				l.objectChanged(oldObject, newObject);
			} catch (Exception e) {
				logger.error("updateListeners: Exception on invoking objectChanged on " + l + " from " + this.getClass().getName());
				logger.error("Exception is: ", e);
			} catch (NoClassDefFoundError e) {
				logger.error("updateListeners: NoClassDefFoundError on invoking objectChanged on " + l + " from " + this.getClass().getName());
				logger.error("Error is: ", e);
				logger.error("updateListeners: Unregistering the listener " + l + " from " + this.getClass().getName());
				removeListener(l);
			} finally {
				Thread.currentThread().setContextClassLoader(platClassLoader);												
			}
		}
	}
	
	@SMConsole(description = "Returns the list of MediaServer nodes.")
	public final List<MediaServerNode> getNodes() {
		// Returns null, not an empty list, when nothing is cached. When two nodes share a REST
		// IPv4 address, whichever the map yields first is kept, and map iteration order is not
		// specified.
		List<MediaServerNode> MediaServerNodelist = null;
		List<String> addressList = new ArrayList<String>();
		if (!(idToMediaServerNodeMap.isEmpty())) {
			MediaServerNodelist = new ArrayList<MediaServerNode>();
			for (MediaServerNode node : idToMediaServerNodeMap.values()) {
				if(!addressList.contains(node.getRestIPV4Address())) {
					addressList.add(node.getRestIPV4Address());
					MediaServerNodelist.add(node);
				}				
			}
		}
		return MediaServerNodelist;
	}
	
	@SMConsole(description = "Returns the list of MediaServer nodes for the given location.")
	public final List<MediaServerNode> getNodesByLocation(String location) {
		List<MediaServerNode> MediaServerNodelist = null;
		List<String> addressList = new ArrayList<String>();
		if (!(idToMediaServerNodeMap.isEmpty())) {
			for (MediaServerNode node : idToMediaServerNodeMap.values()) {
				if(node.getLocation().equalsIgnoreCase(location)) {
					if(!addressList.contains(node.getRestIPV4Address())) {
						addressList.add(node.getRestIPV4Address());
						if(MediaServerNodelist == null) {
							MediaServerNodelist = new ArrayList<MediaServerNode>();
							MediaServerNodelist.add(node);
						} else {
							MediaServerNodelist.add(node);
						}
					}					
				}				
			}
		}
		return MediaServerNodelist;
	}
}
