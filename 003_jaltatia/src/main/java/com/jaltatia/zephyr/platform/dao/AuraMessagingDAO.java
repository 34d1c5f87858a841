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
import com.jaltatia.zephyr.platform.dal.api.objectapi.MessagingServer;
import com.jaltatia.zephyr.platform.dal.api.objectapi.MessagingServerConnection;
import com.jaltatia.zephyr.platform.dal.api.objectapi.MessagingSubscriber;
import com.jaltatia.zephyr.platform.dao.common.exception.MultipleEntryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AuraMessagingDAO class reads in the data base table ipt_auramessaging_sub and adds entries to the lookup in-memory
 * map mailBoxtoSubscriberMap with mailboxnumber as key and subscriber (a MessagingSubscriber object or list of MessagingSubscriber object)
 * as the value for the map and id (ipt_auramessaging_sub) as the key and mailbox number as the value for the cross reference map
 * subscriberMap. It reads in table ipt_mm and adds entries to serverMap Map with server id as the key.
 * This DAO also handles table replication for the same set of tables.
 */
public class AuraMessagingDAO extends DataAccessObject {

	private static final Logger LOGGER = Logger.getLogger(AuraMessagingDAO.class);

	protected static final String IPT_AURAMESSAGING_SUB = "ipt_auramessaging_sub";

	protected static final String IPT_MM = "ipt_mm";

	protected static final String IPT_MMCONNECTION = "ipt_mmconnection";

	protected static final String SUB_ID = "id";

	protected static final String MAILBOXNUMBER = "mailboxnumber";

	protected static final String MAILID = "mail";

	protected static final String SERVERID = "mm_id";

	protected static final String MM_ID = "id";

	protected static final String MM_NAME = "mmname";

	protected static final String MM_TYPE = "mmtype";

	protected static final String IP = "ip";

	protected static final String CONN_ID = "id";

	protected static final String DELIMETER = "@";

	/**
	 * Only servers whose mmtype equals this value are cached, both at init and on replication.
	 */
	private static final Long AAM_TYPE = 3L;

	protected static final String GET_AAM_SUBSCRIBERS = "SELECT " + SUB_ID + ", " + MAILBOXNUMBER + ", " + MAILID + ", " + SERVERID
	                                                    + " FROM " + IPT_AURAMESSAGING_SUB;

	protected static final String GET_AAM_SUBSCRIBER_BYID = "SELECT " + SUB_ID + ", " + MAILBOXNUMBER + ", " + MAILID + ", " + SERVERID
	                                                        + " FROM " + IPT_AURAMESSAGING_SUB + " where " + SUB_ID + " = ?";

	/**
	 * The join yields one row per connection, so a server with several connections appears once
	 * per connection.
	 */
	protected static final String GET_MESSAGING_SERVERS = "SELECT mm." + MM_ID + ", " + MM_NAME + ", " + MM_TYPE + ", " + IP
	                                                      + " FROM " + IPT_MM + " mm, " + IPT_MMCONNECTION + " where "
	                                                      + "mm." + MM_ID + "=" + SERVERID;

	protected static final String GET_MESSAGING_SERVER_BYID = "SELECT mm." + MM_ID + ", " + MM_NAME + ", " + MM_TYPE + ", " + IP
	                                                          + " FROM " + IPT_MM + " mm, " + IPT_MMCONNECTION + " where "
	                                                          + "mm." + MM_ID + "=" + SERVERID + " AND mm." + MM_ID + " = ?";

	protected static final String GET_MESSAGING_SERVER_CONNECTION_BYID = "SELECT " + CONN_ID + ", " + IP + ", " + SERVERID
	                                                                     + " from " + IPT_MMCONNECTION + " WHERE " + CONN_ID + " = ?";

	/**
	 * Each value is either one MessagingSubscriber, when a single row has that mailbox number, or
	 * a List of them when several rows share it; readers must handle both shapes.
	 */
	private Map<Long, Object> 		mailBoxtoSubscriberMap;
	private Map<Long, Long> 	    subscriberMap;
	/**
	 * Static and filled as a side effect of SubscriberMapper.mapResults; init then publishes it as
	 * subscriberMap.
	 */
	private static Map<Long, Long> 	tmpSubscriberMap;
	private Map<Long, MessagingServer> serverMap;

	/**
	 * Listeners notified of changes to the cached data.
	 */
	private static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();

	@Override
	public final List<String> getDependentTables() {
		return Arrays.asList(IPT_AURAMESSAGING_SUB, IPT_MM, IPT_MMCONNECTION);
	}

	@Override
	public final void registerListener(DMListener listener) {
		LISTENERS.add(listener);
	}

	@Override
	public final void removeListener(DMListener listener) {
		LISTENERS.remove(listener);
	}

	/**
	 * This method will read data base tables AURAMESSAGING_SUB and MM and populate the
	 * mailBoxtoSubscriberMap, subscriberMap and serverMap maps.
	 */
	@Override
	public final void init() {
		final SubscriberMapper subscriberMapper = new SubscriberMapper();
		final ServerMapper serverMapper = new ServerMapper(); 
		Map<Long, Object> tmpMailBoxtoSubscriberMap;
		Map<Long, MessagingServer> tmpServerMap;
		try {
			// The subscriber query must run before the assignments below, because its mapper is
			// what fills tmpSubscriberMap.
			tmpMailBoxtoSubscriberMap = (Map<Long, Object>) dataSource
			                                 .executeQuery(GET_AAM_SUBSCRIBERS, new Object[] {}, subscriberMapper);
			tmpServerMap = (Map<Long, MessagingServer>) dataSource
			                                                 .executeQuery(GET_MESSAGING_SERVERS, new Object[] {}, serverMapper);
		} catch (DMException e) {
			// DB access failed, log a message and mark DM as FAIL
			setStatus(DataMgr.Status.FAIL);
			LOGGER.error("Error initializing " + this.getClass().getSimpleName(), e);
			return; // DM init failed, stay as FAIL.
		}
		// The three maps are swapped together under the write lock, so readers see either all old
		// or all new maps.
		lock.acquireWriteLock();
		try{
			mailBoxtoSubscriberMap = tmpMailBoxtoSubscriberMap;
			subscriberMap = tmpSubscriberMap != null ? tmpSubscriberMap : new ConcurrentHashMap<Long, Long>();
			serverMap=tmpServerMap;
		} finally {
			lock.releaseWriteLock();
		}

		setStatus(DataMgr.Status.OKAY);
		LOGGER.info("calling update from init");
		// A (null, null) notification tells listeners the whole cache was reloaded rather than one
		// object.
		updateListeners(null, null);
	}

	/**
	 * Builds the mailbox map, promoting a single entry to a list when a second row shares the
	 * mailbox. Rows (id 1, mailbox 500) and (id 2, mailbox 500) give 500 -> [sub 1, sub 2] and
	 * cross references 1 -> 500, 2 -> 500.
	 */
	public static class SubscriberMapper implements ResultSetMapper {

		/**
		 * This method will get a list of AURAMESSAGING_SUB and add entries to mailBoxtoSubscriberMap and 
		 * tmpSubscriberMap. 
		 */
		@Override
		public final Map<Long, Object> mapResults(ResultSet results) throws SQLException, DMException {
			Map<Long, Object> mBoxTosubscriberMap = new ConcurrentHashMap<Long, Object>();

			Long id;
			Long mailBoxId;
			Object value = null;
			while (results.next()) {
				id = results.getLong(SUB_ID);
				mailBoxId = results.getLong(MAILBOXNUMBER);
				value = mBoxTosubscriberMap.get(mailBoxId);
				if (value == null) {
					mBoxTosubscriberMap.put(mailBoxId, new MessagingSubscriber(id, mailBoxId, 
									results.getString(MAILID), results.getLong(SERVERID)));
				} else if (value instanceof MessagingSubscriber) {
					List<MessagingSubscriber> subList = new ArrayList<MessagingSubscriber>();
					subList.add((MessagingSubscriber) value);
					subList.add(new MessagingSubscriber(id, mailBoxId, results.getString(MAILID), results.getLong(SERVERID)));
					mBoxTosubscriberMap.put(mailBoxId, subList);
				} else if (value instanceof List) {
					((List<MessagingSubscriber>) value).add(new MessagingSubscriber(id, mailBoxId, results.getString(MAILID), 
								results.getLong(SERVERID)));
				}
				// Created on the first row; with no rows and no map set earlier it stays null.
				if (tmpSubscriberMap == null) {
					tmpSubscriberMap = new ConcurrentHashMap<Long, Long>();					
				}
				tmpSubscriberMap.put(id, mailBoxId);
			}

			return mBoxTosubscriberMap;
		}
	}

	/**
	 * Several connection rows for one server overwrite each other here, so the IP from the last
	 * row wins.
	 */
	public static class ServerMapper implements ResultSetMapper {
		/**
		 * This method will get a list of MessagingServers and add entries to serverMap. 
		 */
		@Override
	    public final Map<Long, MessagingServer> mapResults(ResultSet results) 
	    		                                                     throws SQLException, DMException {
	    	Map<Long, MessagingServer> map = new ConcurrentHashMap<Long, MessagingServer>(); 
	    	Long id;
	        while (results.next()) {
	        	Long type = results.getLong(MM_TYPE);
	        	// We support only AAM now
	        	if (!type.equals(AAM_TYPE)) {
	        		// Rows of other types never enter the map, so lookups by their id return
	        		// nothing.
	        		continue;
	        	}
	        	id = results.getLong(MM_ID);
	        	map.put(id, new MessagingServer(id, results.getString(MM_NAME),
	        			type, results.getString(IP)));
	        }
	  
	        return map;
		}
	}

	/**
	 * Returns a mapper that builds a MessagingSubscriber object from the query results.
	 * @return ResultSetMapper
	 */
	protected final ResultSetMapper subscriberEntriesMapperById() {
		// Keeps the last row read and returns null when the query matched nothing.
		return new ResultSetMapper() {
			@Override
			public MessagingSubscriber mapResults(ResultSet results)
					throws SQLException, DMException {
				 MessagingSubscriber sub = null;
				 while(results.next())
				 {
					 sub = new MessagingSubscriber(results.getLong(SUB_ID), results.getLong(MAILBOXNUMBER),
							 results.getString(MAILID), results.getLong(SERVERID));
				 }
				 return sub;
			}
		};
	}

	/**
	 * Returns a mapper that builds a MessagingServer object from the query results.
	 * @return ResultSetMapper
	 */
	protected final ResultSetMapper serverEntriesMapperById() {
		return new ResultSetMapper() {
			@Override
			public MessagingServer mapResults(ResultSet results)
					throws SQLException, DMException {
				 MessagingServer server = null;
				 while(results.next()) {
					 server = new MessagingServer(results.getLong(MM_ID), results.getString(MM_NAME), 
							 results.getLong(MM_TYPE), results.getString(IP));
				 }
				 return server;
			}
		};
	}

	/**
	 * Returns a mapper that builds a MessagingServerConnection object from the query results.
	 * @return ResultSetMapper
	 */
	protected final ResultSetMapper connectionEntriesMapperById() {
		return new ResultSetMapper() {
			@Override
			public MessagingServerConnection mapResults(ResultSet results)
					throws SQLException, DMException {
				 MessagingServerConnection serverConn = null;
				 while(results.next()) {
					 serverConn = new MessagingServerConnection(results.getLong(CONN_ID), 
							 results.getString(IP), results.getLong(SERVERID));
				 }
				 return serverConn;
			}
		};
	}

	/**
	   * This method is used to get a MessagingSubscriber object from the data base.
	   * @param id
	   * @return MessagingSubscriber
	   * @throws DMException
	   */
	  protected final MessagingSubscriber getMessagingSubscriberById(final Long id) throws DMException {
	      // Result is null when no row has this id.
	      return (MessagingSubscriber) dataSource.executeQuery(
	    		  GET_AAM_SUBSCRIBER_BYID, 
	        new Object[]{id}, subscriberEntriesMapperById());
	  }


	/**
	   * This method is used to get a MessagingServer object from the data base.
	   * @param id
	   * @return MessagingServer
	   * @throws DMException
	   */
	  protected final MessagingServer getMessagingServerById(final Long id) throws DMException {
	      return (MessagingServer) dataSource.executeQuery(
	    		  GET_MESSAGING_SERVER_BYID, 
	        new Object[]{id}, serverEntriesMapperById());
	  }

	  /**
	   * This method is used to get a MessagingServerConnection object from the data base.
	   * @param id
	   * @return MessagingServerConnection
	   * @throws DMException
	   */
	  protected final MessagingServerConnection getMessagingServerConnectionById(final Long id) throws DMException {
		  return (MessagingServerConnection) dataSource.executeQuery(
				  GET_MESSAGING_SERVER_CONNECTION_BYID, 
	        new Object[]{id}, connectionEntriesMapperById());
	  }
	  
	  @Override
	  protected final Object getMainCollection() {
	    return null;
	  }

	@Override
	public final void updateDAO(DAOTableEvent tableEvent) {
		Long id = tableEvent.getKey();
		String tableName = tableEvent.getTableName();
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();

		// Only this table name is compared case-insensitively as an exact match; the connection
		// table below is matched by suffix.
		if (tableName.equalsIgnoreCase(IPT_AURAMESSAGING_SUB)) {
			if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
				addSubscriber(id);
			} else if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
				deleteSubscriber(id);
			} else if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
				// An update is handled as delete then add, so a changed mailbox number moves the
				// subscriber to its new key.
				deleteSubscriber(id);
				addSubscriber(id);
			}
		} else if (tableName.equalsIgnoreCase(IPT_MM)) {
			hanleMMTableUpdates(id, operation);
		} else if (tableName.endsWith(IPT_MMCONNECTION)) {
			handleMMConnTableUpdates(id, operation);
		}
	}

	public final Map<Long, Object> getMailBoxtoSubscriberMap() {
		return mailBoxtoSubscriberMap;
	}

	public final Map<Long, Long> getSubscriberMap() {
		return subscriberMap;
	}

	protected final static void setTmpSubscriberMap(Map<Long, Long> tmpSubscrbrMap) {
		tmpSubscriberMap = tmpSubscrbrMap;
	}

	public final Map<Long, Long> getTmpSubscriberMap() {
		return tmpSubscriberMap;
	}

	public final Map<Long, MessagingServer> getServerMap() {
		return serverMap;
	}

	  protected final void addSubscriber(long id) {
		  MessagingSubscriber newSubEntry;
		try {
			// The database read happens before taking the write lock, so the lock covers only the
			// map changes.
			newSubEntry = getMessagingSubscriberById(id);
			if (newSubEntry == null) {
				return;
			}
			Long mBoxId = newSubEntry.getMailBoxNumber();
			lock.acquireWriteLock();
			try{
				Object entry = mailBoxtoSubscriberMap.get(mBoxId);
				if (entry == null) {
					mailBoxtoSubscriberMap.put(mBoxId, newSubEntry);
				} else if (entry instanceof MessagingSubscriber) {
					List<MessagingSubscriber> subList = new ArrayList<MessagingSubscriber>();
					subList.add((MessagingSubscriber) entry);
					// The second subscriber on a mailbox turns the single value into a list.
					subList.add(new MessagingSubscriber(id, mBoxId, newSubEntry.getMailId(), newSubEntry.getServerId()));
					mailBoxtoSubscriberMap.put(mBoxId, subList);
				} else if (entry instanceof List) {
					((List<MessagingSubscriber>) entry).add(new MessagingSubscriber(id, mBoxId, newSubEntry.getMailId(),
							newSubEntry.getServerId()));
				}
				// Keeps the id -> mailbox cross reference in step so deleteSubscriber can find the
				// entry later.
				subscriberMap.put(id, newSubEntry.getMailBoxNumber());
			} finally {
				lock.releaseWriteLock();
			}
		} catch(DMException e) {
			LOGGER.error("Error while updating cache for change in table "+ IPT_AURAMESSAGING_SUB+" For id=" + id +" Exception:" + e.getMessage());
			// Any read failure drops incremental tracking and reloads everything.
			reinit();
		}
		
	}

      protected final void deleteSubscriber(long id){
		lock.acquireWriteLock();
		try{
			// The row is already gone from the database, so the mailbox is found through the cross
			// reference.
			Long mboxId = subscriberMap.get(id);
			if(mboxId != null) {
				Object entry = mailBoxtoSubscriberMap.get(mboxId);
				if (entry instanceof MessagingSubscriber) { 
					mailBoxtoSubscriberMap.remove(mboxId);
				} else if (entry instanceof List) {
					List<MessagingSubscriber> list = (List<MessagingSubscriber>) entry;
					int index = 0;
					for (MessagingSubscriber subscriber : list) {
						if (subscriber.getId().longValue() == id) {
							break;
						} else {
							index++;
						}
					}
					list.remove(index);
					// A list left with one element goes back to a plain MessagingSubscriber,
					// keeping the two-shape rule.
					if (list.size() == 1) {
						// replace list with MessagingSubscriber for faster lookup.
						mailBoxtoSubscriberMap.put(mboxId, list.get(0));
					}
				}
				subscriberMap.remove(id); // remove from cross reference
				return;
			}else{
				// DB is not consistent with cache, reinit
				LOGGER.error("Cache seems to be inconsistent with the database. Reinitializing the DAO");
				// An id missing from the cross reference means the cache and database disagree, so
				// everything is reloaded.
				reinit();
			}
		} finally {
			lock.releaseWriteLock();
		}
	}

	@Override
    protected final void updateListeners(Object oldObj, Object newObj) {
      // The copy-on-write list iterates a snapshot, so removing a listener inside the loop is
      // allowed.
      for (DMListener listener : LISTENERS) {
        try {
          listener.objectChanged(oldObj, newObj);
        } catch (Exception e) {
          // log and continue letting other listeners run
          LOGGER.error("Exception on invoking objectChanged on " + listener + " from "
                                + this.getClass().getName());
          LOGGER.error("Exception is: ", e);
        } catch (NoClassDefFoundError e) {
          LOGGER.error("updateListeners NoClassDefFoundError on invoking objectChanged on " + listener + " from "
            + this.getClass().getName());
          LOGGER.error("updateListeners Error is: ", e);
          // Remove the listener to prevent repeating errors.
          LOGGER.error("updateListeners Unregistering the listener " + listener + " from "
                                + this.getClass().getName());
          removeListener(listener);
        }
      }
    }

    final void hanleMMTableUpdates(Long id, DAOReplicationEvent.OperationType operation) {
    	Object oldServer=null;
    	
    	 // Insert and update both re-read the row; an update that changes the type away from this
    	 // value removes the cached server.
    	 if(operation.equals(DAOReplicationEvent.OperationType.INSERT)
    			 || operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
            try {
            	MessagingServer newServer = getMessagingServerById(id);
            	// We support only AAM now
            	if (newServer != null && newServer.getServerType().equals(AAM_TYPE)) {
            		lock.acquireWriteLock();
            		try {
            			if (serverMap.containsKey(id)) {
            				oldServer= serverMap.get(id);
            			}
            			serverMap.put(id, newServer);
            		} finally {
            			lock.releaseWriteLock();
            		}
            	// Listeners run after the lock is released; oldServer is null for a server not
            	// cached before.
            	updateListeners(oldServer, newServer);
            	} else if (serverMap.containsKey(id)) {
            		try {
            			lock.acquireWriteLock();
            			oldServer = serverMap.remove(id);
            		} finally {
            			lock.releaseWriteLock();
            		}
            	updateListeners(oldServer, null);
            	}
            } catch(DMException e) {
            	LOGGER.error("Exception on fetching data from table "+ IPT_MM + " for id: " + id);
    			reinit();
            }
        } else if (operation.equals(DAOReplicationEvent.OperationType.DELETE)) {
        	// Deleting an id that was never cached does nothing and sends no notification.
        	if (serverMap.containsKey(id)) {
    			lock.acquireWriteLock();
    			try {
    				oldServer=serverMap.get(id);
    				serverMap.remove(id);
    			} finally {
    				lock.releaseWriteLock();
    			}
            updateListeners(oldServer, null);
        	}
        }
    }

    final void handleMMConnTableUpdates(Long id, DAOReplicationEvent.OperationType operation) {
    	Object oldServer=null;
    	
    	// Only updates are acted on; inserted or deleted connection rows do not change the cache.
    	if(operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
            try {
                MessagingServerConnection updatedConn = getMessagingServerConnectionById(id);
                Long mmId = updatedConn.getMmId();
                if (serverMap.containsKey(mmId)) {
                	if(!(updatedConn.getServerIP().equalsIgnoreCase(serverMap.get(mmId).getServerIP()))){
                	oldServer=serverMap.get(mmId);
                	// The cached server is changed in place, so oldServer and the object passed as
                	// new are the same instance and both carry the new IP.
                	serverMap.get(mmId).setServerIP(updatedConn.getServerIP());
                    updateListeners(oldServer, serverMap.get(mmId));
                	}
                }
            } catch (DMException e) {
                LOGGER.error("Error while updating cache for change in table " + IPT_MMCONNECTION + " For id=" + id + " Exception:"
                             + e.getMessage());
                reinit();
            }
        }
       
    }

    /**
     * This method checks in Map mailBoxTosubscriberMap to see if there is an entry corresponding to the mailBoxNumber
     * if there is such an entry in the map, it returns the server id which will be of type Long. If the associated
     * subscribers for the mailbox number in the mailBoxtoSubscriberMap is a List, it will look thru the list to find the matching
     * domain and then return the server id. If no such matching domain name is found it will return null.
     *
     * @param mailBoxNumber
     * @param domain
     * @return the server id
     * @throws MultipleEntryException
     */
    @SMConsole(description = "Returns the Messaging server ID for the mailBox")
     public final Long getAuraMessagingServerId(Long mailBoxNumber, String domain) throws MultipleEntryException {
    	// Only the map read, and a copy of a list value, is under the read lock; the value is then
    	// inspected outside it.
    	Object subscribers;
        lock.acquireReadLock();
		try {
			subscribers = mailBoxtoSubscriberMap.get(mailBoxNumber);
			if (subscribers instanceof List) {
				subscribers = new ArrayList<MessagingSubscriber>((List<MessagingSubscriber>) subscribers);
			}
		} finally {
			lock.releaseReadLock();
		}
        if (subscribers instanceof List) {
        	// With several subscribers on one mailbox a domain is required to pick one.
        	if (domain == null || domain.isEmpty()) {
        		throw new MultipleEntryException("Multiple mailbox entry found.");
        	}
        	for (MessagingSubscriber sub : (List<MessagingSubscriber>) subscribers) {
        		String mailIdDomain=sub.getMailId().split(DELIMETER)[1];
        		if(mailIdDomain.equalsIgnoreCase(domain)) {
        			return sub.getServerId();
        		}
        	}
        } else if ((subscribers instanceof MessagingSubscriber)) {
        	// A single subscriber is returned whatever its domain when no domain is given; with a
        	// domain it must match.
        	if (domain != null && !domain.isEmpty()) {
            	String mailIdDomain =((MessagingSubscriber) subscribers).getMailId().split(DELIMETER)[1];
            	if (!(mailIdDomain.equalsIgnoreCase(domain))) {
            		return null;
            	}
        	}
            return ((MessagingSubscriber) subscribers).getServerId();
        }
        // Null when the mailbox is not cached or no listed subscriber has the domain.
        return null;
    }

     /**
      * Returns the Map with entries containing the AuraMessaging servers
      *
      * @return Map<Long, MessagingServer>
      */
     @SMConsole(description = "Returns all the Messaging servers")
     public final Map<Long, MessagingServer> getAuraMessagingServers() {
     	// Returns the live map that replication updates, not a copy.
     	return serverMap;
     }
   }
