/*
 * Keeps an in-memory cache of reliable eventing groups, keyed by group id, with each group holding
 * its brokers and participating clusters. init loads it from three tables, and updateDAO then
 * patches it one row at a time when a table replication event names one of those tables. The class
 * is also registered as a listener on SIPEntityDAO, so a cached broker's transport IP follows
 * changes to the FQDN or IP of its SIP entity. Row changes are made under the inherited write
 * lock, are reported to listeners through updateListeners as old/new pairs, and clear the derived
 * fields myGroup, myBrokers, myGroups and myZookeeperId, which the getters rebuild lazily.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ReliableEventingBroker;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ReliableEventingCluster;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ReliableEventingGroup;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uses the dataSource, lock, listener list and status inherited from DataAccessObject;
 * implementing DMListener lets init register it for objectChanged calls from SIPEntityDAO.
 */
public class ReliableEventingDAO extends DataAccessObject implements DMListener {
    private final Logger log = AsmLogger.getLogger(ReliableEventingDAO.class);

	/**
	 * These are the three tables whose events updateDAO acts on.
	 */
	@Override
    public List<String> getDependentTables() {
	
		return Arrays.asList(ZR_REVENT_GROUP, ZR_REVENT_GROUP_CLUSTERS, ZR_REVENT_GROUP_BROKERS);
	}

	/**
	 * Returns null; the cached groups live in reventGroups and are reached through the getters
	 * below.
	 */
	@Override
    protected Object getMainCollection() {

		return null;
	}

	public ReliableEventingDAO() {
		super(true);
	}
	
	/** The table name of the Revent Groups */
	protected static final String ZR_REVENT_GROUP = "zr_revent_group";
	/** The table name used to map Clusters to Revent Groups */
	protected static final String ZR_REVENT_GROUP_CLUSTERS = "zr_map_revent_group_cluster";
	/** The table name used to map Fs Instances to Revent Groups and port */
	protected static final String ZR_REVENT_GROUP_BROKERS = "zr_map_revent_group_fsinstance";
	
	/** Gets all Revent Groups */
	protected static final String GET_REVENT_GROUPS = "select id, name, description, reliability_type, is_enabled from " + ZR_REVENT_GROUP;
	
	/** Gets a Revent Group by id */
	protected static final String GET_REVENT_GROUP = "select id, name, description, reliability_type, is_enabled from " + ZR_REVENT_GROUP + " where id = ?";
	
	/** Gets a Revent Group Cluster mapping by id */
	protected static final String GET_REVENT_GROUP_CLUSTER = "select id, revent_group_id, cluster_id from " + ZR_REVENT_GROUP_CLUSTERS + " where id = ?";
	
	/** Gets all Revent Group Cluster mappings */
	protected static final String GET_REVENT_GROUP_CLUSTERS = "select id, revent_group_id, cluster_id from " + ZR_REVENT_GROUP_CLUSTERS;
	
	/** Gets all Revent Group Fs Instance mappings */
	protected static final String GET_REVENT_GROUP_BROKERS = "select id, zookeeper_num, revent_group_id, port, fsinstance_id from " + ZR_REVENT_GROUP_BROKERS;
	
	/** Gets a Revent Group Fs Instance mapping by id */
	protected static final String GET_REVENT_GROUP_BROKER = "select id, zookeeper_num, revent_group_id, port, fsinstance_id from " + ZR_REVENT_GROUP_BROKERS + " where id = ?";
	
	/**
	 * Used as the name, description and reliability type of a placeholder group, which is created
	 * when a broker or cluster row names a group id not yet in the cache.
	 */
	protected static final String UNKNOWN="unknown";
	
	/**
	 * Group id to group. init replaces the whole map (a ConcurrentHashMap when the group table has
	 * rows, else an empty HashMap), and the row handlers change it in place under the write lock.
	 */
	private Map<Long,ReliableEventingGroup> reventGroups = new HashMap<Long,ReliableEventingGroup>();
	/**
	 * myGroup through myZookeeperId are derived from reventGroups; null means the getter
	 * recomputes on its next call. setMyGroup(null) clears all four, and setMyBrokers(null) clears
	 * every one except myGroup.
	 */
	private ReliableEventingGroup myGroup;
	private List<ReliableEventingBroker> myBrokers;
	private List<ReliableEventingGroup> myGroups;
	private Integer myZookeeperId;
	/**
	 * Set in init; used to go from a broker's AUS instance to its SIP entity and that entity's
	 * FQDN or IP, so init must run before any broker row is handled.
	 */
	private ZephyrDM zephyrDm;
	
    @Override
    public final void objectChanged(Object oldObject, Object newObject) {
        log.finest("Got objectChanged");
        // Only SIP entity changes are handled, and newObject is cast to SIPEntity as well.
        if (oldObject instanceof SIPEntity)
        {
        	handleSipEntityUpdate((SIPEntity)oldObject, (SIPEntity)newObject);
        }
    }

    /**
     * Matches each cached broker against both the old and the new entity id, so a broker is
     * updated whether its AUS instance points at the entity before or after the change.
     */
    private void handleSipEntityUpdate(SIPEntity oldSipEntity, SIPEntity newSipEntity) {
    	ReliableEventingBroker tmpReb=null;
    	log.finest("enter handleSipEntityUpdate");
        for (ReliableEventingGroup reg : reventGroups.values()) {
            for (ReliableEventingBroker reb : reg.getBrokers()) {
            	// Resolves the broker's SIP entity id through its AUS instance on every pass; the
            	// lookup runs once for each cached broker.
            	Long rebSipId=zephyrDm.getAusInstanceDAO().getAusInstance(reb.getAusInstanceId()).getSipEntityId();
            	if (rebSipId.equals(oldSipEntity.getId())||rebSipId.equals(newSipEntity.getId()))
            	{
            		// The copy carries the same id, zookeeper number, AUS instance, port and group
            		// as the cached broker, but the new IP. Listeners therefore receive the
            		// unchanged cached broker as old and the copy as new.
            		tmpReb = new ReliableEventingBroker(reb.getId(), reb.getZookeeperNo(), reb.getAusInstanceId(),
					           reb.getTransportPort(), reb.getReventGroupId());
            		tmpReb.setTransportIp(newSipEntity.getFqdnoripaddr());
            		log.finest("updating transportIP");
            		updateListeners(reb, tmpReb);
                    // No need to call setBrokers since we are modifying the entries directly
            		log.finest("updated transporIP, updating broker");
                    // The cached broker is changed only after listeners have run, so during the
                    // callback the old object still shows the previous IP. The derived lists hold
                    // these same broker instances, so they see the new IP without being reset.
                    lock.acquireWriteLock();
                    reb.setTransportIp(newSipEntity.getFqdnoripaddr());
                    lock.releaseWriteLock();
            		log.finest("updated transporIP, updating broker");

            	}
            }
        }
    	log.finest("exit handleSipEntityUpdate");
    }
    
    @Override
    protected void updateListeners(Object oldObj, Object newObj) {
        // Each listener runs with its own class's loader as the thread context loader. The finally
        // block restores the caller's loader even when the listener throws.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        for (DMListener listener : getListeners()) {
            try {
                Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                listener.objectChanged(oldObj, newObj);
            } catch (Exception e) {
                log.error("Exception on invoking objectChanged on "+listener+" from "+this.getClass().getName());
                log.error("Exception is: ", e);
            } finally {
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }
        }
    }
    
	/**
	 * The key is the id of the changed row in that table, not necessarily a group id. For example,
	 * an UPDATE on the broker mapping table with key 7 reloads broker row 7. Events with a null
	 * operation are ignored, and the table name is compared without regard to case.
	 */
	public void updateDAO(DAOTableEvent tableEvent) {
		String tableName = tableEvent.getTableName();
		OperationType operation = tableEvent.getOperation();
		Long id = tableEvent.getKey();

		if(operation != null) {
		    if (tableName.equalsIgnoreCase(ZR_REVENT_GROUP)) {
		    	updateReventGroup(operation, id);
		    }
		    if (tableName.equalsIgnoreCase(ZR_REVENT_GROUP_CLUSTERS)) {
		    	updateReventClusters(operation, id);
		    }
		    if (tableName.equalsIgnoreCase(ZR_REVENT_GROUP_BROKERS)) {
		    	updateReventBrokers(operation, id);
		    }
		}

	}

	/**
	 * For DELETE, the broker is removed from the cache. For INSERT or UPDATE, the row is read
	 * again and applied. Listeners get the broker pair first and then the group pair.
	 */
	private void updateReventBrokers(OperationType operation, Long id) {
		log.finest("enter updateReventBrokers");

		ReliableEventingBroker oldObject=null;
		ReliableEventingBroker newObject=null;
		ReliableEventingGroup oldGroup=null;
		ReliableEventingGroup newGroup=null;
		if (operation.equals(OperationType.DELETE))
		{
			oldObject=deleteEventingBroker(id);
			if (oldObject!=null)
			{
				// The same group instance is passed as both old and new, because its broker list
				// was changed in place.
				newGroup=reventGroups.get(oldObject.getReventGroupId());
				oldGroup=newGroup;
			}
		}
		if (operation.equals(OperationType.UPDATE)||operation.equals(OperationType.INSERT))
		{
			// If the query throws, newObject stays null and no listener is called for this event.
			try {
				newObject=getEventingBroker(id);
				newGroup=updateBrokerGroup(newObject, operation);
			} catch (DMException e) {
                log.error("Error while updating Cache for table "+ZR_REVENT_GROUP+" ", e);			
			}
		}
		if (oldObject!=null||newObject!=null)
		{
			updateListeners(oldObject, newObject);
			// A group event is sent only when a group was found. Deleting an id that is not cached
			// therefore fires nothing.
			if (oldGroup!=null||newGroup!=null)
				updateListeners(oldGroup, newGroup);
		}
		log.finest("exit updateReventBrokers");


	}

	/**
	 * Searches every group for a broker with this id and removes the first match. Returns null
	 * when none is found, but it still clears the derived fields in that case.
	 */
	private ReliableEventingBroker deleteEventingBroker(Long id) {
		log.finest("enter deleteEventingBroker");
		ReliableEventingBroker oldObject=null;
        try {
            lock.acquireWriteLock();
    		for (ReliableEventingGroup reg : reventGroups.values()) {
    			for (ReliableEventingBroker reb : reg.getBrokers()) {
    				if (reb.getId().equals(id))
    				{
    					oldObject=reb;
    					// This break leaves only the inner loop; the check below stops the outer
    					// loop once a match is held.
    					break;
    				}
    			}
    			if (oldObject!=null)
    			{
    				reg.getBrokers().remove(oldObject);
    				break;
    			}
    				
    		}
    		setMyGroup(null);
         } finally {
             lock.releaseWriteLock();
         }
		log.finest("exit deleteEventingBroker");
		return oldObject;
	}

	/**
	 * Returns null and leaves the cache alone when the broker row was not found. A broker whose
	 * group is not cached gets a placeholder group. INSERT appends without checking for an entry
	 * with the same id. UPDATE copies AUS instance, group id, zookeeper number, transport IP and
	 * port onto the entry with the same id in the group named by the new row.
	 */
	private ReliableEventingGroup updateBrokerGroup(
			ReliableEventingBroker newBroker, OperationType operation) {
		log.finest("enter updateBrokerGroup");
		ReliableEventingGroup reg=null;
		if (newBroker==null)
		{
			return reg;
		}	
        lock.acquireWriteLock();
        try {
		    // A placeholder group with disabled status is created when the broker's group is not
		    // cached. A later insert or update of the group row replaces it and keeps the brokers
		    // attached here.
		    reg=reventGroups.get(newBroker.getReventGroupId());
		    if (reg==null)
		    {
		    	reg = new ReliableEventingGroup(newBroker.getReventGroupId(), UNKNOWN, UNKNOWN, UNKNOWN, false);
		        reventGroups.put(newBroker.getReventGroupId(), reg);		    	
		    }
		    if (operation.equals(OperationType.INSERT))
		    {
		        reventGroups.get(newBroker.getReventGroupId()).getBrokers().add(newBroker);
		    }
		    if (operation.equals(OperationType.UPDATE))
		    {
		        // Matches only within the group named by the new row, and by broker id. When
		        // nothing matches, no entry is added.
		        for (ReliableEventingBroker reb : reg.getBrokers()) {
			        if (reb.getId().equals(newBroker.getId()))
			        {
			        	reb.setAusInstanceId(newBroker.getAusInstanceId());
			        	reb.setReventGroupId(newBroker.getReventGroupId());
			        	reb.setZookeeperNo(newBroker.getZookeeperNo());
			        	reb.setTransportIp(newBroker.getTransportIp());
			        	reb.setTransportPort(newBroker.getTransportPort());
			        }
		        }
		    }
            // Broker membership decides myGroup and feeds the lists built from it, so all derived
            // fields are cleared.
            setMyGroup(null);
         } finally {
             lock.releaseWriteLock();
         }
		log.finest("exit updateBrokerGroup");
		return reg;		
	}

	private ReliableEventingBroker getEventingBroker(Long id) throws DMException {
        // Each call builds a new mapper, so reb starts at null. If no row has this id, null is
        // returned; with several rows, the last one wins. The transport IP is filled in while
        // mapping.
        return (ReliableEventingBroker) dataSource.executeQuery(GET_REVENT_GROUP_BROKER, new Object[] {id},
                new ResultSetMapper() {
            private ReliableEventingBroker reb = null;
            public ReliableEventingBroker mapResults(ResultSet results) throws SQLException, DMException {
                while (results.next()) {
                	reb = new ReliableEventingBroker(
							results.getLong("id"),
							results.getInt("zookeeper_num"),
							results.getLong("fsinstance_id"),
							results.getInt("port"),
							results.getLong("revent_group_id"));
                    updateBrokerTransport(reb);
                }
                return reb;
            }
      
        });
	}
	/**
	 * Two lookups: AUS instance to SIP entity id, then the SIP entity map to its FQDN or IP. Both
	 * records must exist for the broker's AUS instance.
	 */
	private void updateBrokerTransport(ReliableEventingBroker reb)
	{
		Long sipEntityId=zephyrDm.getAusInstanceDAO().getAusInstance(reb.getAusInstanceId()).getSipEntityId();
		reb.setTransportIp(zephyrDm.getAllSipEntities().get(sipEntityId).getFqdnoripaddr());
	}

	/**
	 * Follows the broker handler, but only the cluster pair is reported; no group event is fired
	 * for cluster rows.
	 */
	private void updateReventClusters(OperationType operation, Long id) {
		log.finest("enter updateReventClusters");
		ReliableEventingCluster oldObject=null;
		ReliableEventingCluster newObject=null;
		if (operation.equals(OperationType.DELETE))
		{
			oldObject=deleteEventingCluster(id);
		}
		if (operation.equals(OperationType.UPDATE)||operation.equals(OperationType.INSERT))
		{
			try {
			newObject=getEventingCluster(id);
			updateClusterGroup(newObject, operation);
			} catch (DMException e) {
                log.error("Error while updating Cache for table "+ZR_REVENT_GROUP+" ", e);			
			}
		}
		if (oldObject!=null||newObject!=null)
			updateListeners(oldObject, newObject);
		log.finest("exit updateReventClusters");
	}

	private ReliableEventingCluster getEventingCluster(Long id) throws DMException {
        // Returns the last row read, or null when no row has this id.
        return (ReliableEventingCluster) dataSource.executeQuery(GET_REVENT_GROUP_CLUSTER, new Object[] {id},
                new ResultSetMapper() {
            private ReliableEventingCluster rec = null;
            public ReliableEventingCluster mapResults(ResultSet results) throws SQLException, DMException {
                while (results.next()) {
                	rec = new ReliableEventingCluster(
							results.getLong("id"),
							results.getLong("cluster_id"),
							results.getLong("revent_group_id"));
	                }
                return rec;
            }
      
        });
	}

	/**
	 * Clears myBrokers, myGroups and myZookeeperId but keeps myGroup, because getMyGroup matches
	 * by broker only, while the other three depend on cluster membership.
	 */
	private ReliableEventingCluster deleteEventingCluster(Long id) {
		log.finest("enter deleteEventingCluster");
		ReliableEventingCluster oldObject=null;
        try {
            lock.acquireWriteLock();
    		for (ReliableEventingGroup reg : reventGroups.values()) {
    			for (ReliableEventingCluster rec : reg.getParticipatingClusters()) {
    				if (rec.getId().equals(id))
    				{
    					oldObject=rec;
    					break;
    				}
    			}
    			if (oldObject!=null)
    			{
    				reg.getParticipatingClusters().remove(oldObject);
    				break;
    			}
    				
    		}
    		setMyBrokers(null);
         } finally {
             lock.releaseWriteLock();
         }
		log.finest("exit deleteEventingCluster");
		return oldObject;
	}

	private void updateClusterGroup(ReliableEventingCluster newObject,
			OperationType operation) {
		log.finest("enter updateClusterGroup");
		if (newObject==null)
		{
			return;
		}
        lock.acquireWriteLock();
        try {
		    ReliableEventingGroup reg=reventGroups.get(newObject.getReventGroupId());
		    if (reg==null)
		    {
		    	reg = new ReliableEventingGroup(newObject.getReventGroupId(), UNKNOWN, UNKNOWN, UNKNOWN, false);
		        reventGroups.put(newObject.getReventGroupId(), reg);			    	
		    }
		    if (operation.equals(OperationType.INSERT))
		    {
		        // INSERT appends without checking for an existing entry with the same id. UPDATE
		        // below changes only entries in the group named by the new row.
		        reventGroups.get(newObject.getReventGroupId()).getParticipatingClusters().add(newObject);
		    }else if (operation.equals(OperationType.UPDATE))
		    {
		        for (ReliableEventingCluster rec : reg.getParticipatingClusters()) {
			        if (rec.getId().equals(newObject.getId()))
			        {
			        	rec.setClusterId(newObject.getClusterId());
			        	rec.setReventGroupId(newObject.getReventGroupId());
			        }
		        }
		    }
            setMyBrokers(null);
         } finally {
             lock.releaseWriteLock();
         }

		log.finest("exit updateClusterGroup");
	}

	/**
	 * Removing the group drops its brokers and clusters with it. Listeners receive the removed
	 * group and null, and nothing is fired when the id was not cached.
	 */
	private void deleteReventGroup(Long id) {
        ReliableEventingGroup oldObject=null;
        ReliableEventingGroup newObject=null;
		log.finest("enter deleteReventGroup");
        try {
            lock.acquireWriteLock();
                oldObject=reventGroups.remove(id);
                setMyGroup(null);
         } finally {
             lock.releaseWriteLock();
         }
        if (oldObject!=null||newObject!=null)
            updateListeners(oldObject, newObject);
		log.finest("exit deleteReventGroup");
	}

	/**
	 * Replaces any cached entry for this id, carrying over its brokers and clusters.
	 */
	private void insertReventGroup(Long id) {
		log.finest("enter insertReventGroup");
		ReliableEventingGroup oldObject=null;
		ReliableEventingGroup newObject=null;
		try {
		// The query runs before the write lock is taken, so the lock is not held while the
		// database is read.
		newObject=getReliableEventGroup(id);
        lock.acquireWriteLock();
        try {
            ReliableEventingGroup cached=reventGroups.get(id);
            // Covers a group that was cached before its own row arrived, such as a placeholder
            // made by an earlier broker or cluster insert, so those attachments survive.
            if (cached!=null && newObject!=null)
            {
                newObject.setBrokers(cached.getBrokers());
                newObject.setParticipatingClusters(cached.getParticipatingClusters());
            }
            reventGroups.put(id, newObject);
            setMyGroup(null);
         } finally {
             lock.releaseWriteLock();
         }
	} catch (DMException e) {
            log.error("Error while updating Cache for table "+ZR_REVENT_GROUP+" ", e);
		}
        // oldObject is never assigned here, so listeners always see null as the old group.
        if (oldObject!=null||newObject!=null)
            updateListeners(oldObject, newObject);
		log.finest("exit insertReventGroup");
	}

	/**
	 * Does nothing when the row is gone. Otherwise listeners get the cached instance as old and
	 * the freshly read one as new, and the new instance then takes over the cached brokers and
	 * clusters.
	 */
	private void updateReventGroup(Long id) {
        ReliableEventingGroup oldObject=null;
        ReliableEventingGroup newObject=null;
		log.finest("enter updateReventGroup");
		
		try {
			newObject=getReliableEventGroup(id);
			if (newObject==null)
			{
				return;
			}
			oldObject=reventGroups.get(id);
	        if (oldObject!=null||newObject!=null)
	            updateListeners(oldObject, newObject);
	        if (oldObject!=null)
	        {
	        	newObject.setBrokers(oldObject.getBrokers());
	        	newObject.setParticipatingClusters(oldObject.getParticipatingClusters());
	        }
	        lock.acquireWriteLock();
                reventGroups.put(id, newObject);
                setMyGroup(null);
            lock.releaseWriteLock();
		} catch (DMException e) {
            log.error("Error while updating Cache for table "+ZR_REVENT_GROUP+" ", e);
		}
		log.finest("exit updateReventGroup");
	}

	/**
	 * Exactly one branch matches a given operation; any other operation leaves the cache as it is.
	 */
	private void updateReventGroup(OperationType operation, Long id) {
		if (operation.equals(OperationType.DELETE))
		{
			deleteReventGroup(id);
		}
		if (operation.equals(OperationType.INSERT))
		{
			insertReventGroup(id);
		}
		if (operation.equals(OperationType.UPDATE))
		{
			updateReventGroup(id);
		}

	}

	@SuppressWarnings("unchecked")
	private ReliableEventingGroup getReliableEventGroup(Long id) throws DMException {
        // Returns null when no row has this id; with several rows, the last one wins.
        return (ReliableEventingGroup) dataSource.executeQuery(GET_REVENT_GROUP, new Object[] {id},
                new ResultSetMapper() {
            private ReliableEventingGroup tmpReventGroup = null;
            public ReliableEventingGroup mapResults(ResultSet results) throws SQLException, DMException {
                while (results.next()) {
                	tmpReventGroup = new ReliableEventingGroup(
							results.getLong("id"),
							results.getString("name"),
							results.getString("description"),
							results.getString("reliability_type"),
							results.getBoolean("is_enabled"));						
                	}
                return tmpReventGroup;
            }
      
        });
	}

	@SuppressWarnings("unchecked")
	@Override
    public void init() {
		Object[] params = {};
        // zephyrDm must be set before the broker query, because its mapper resolves transport IPs
        // through it.
        zephyrDm=DMFactory.getInstance().getDataMgr(ZephyrDM.class);
        DMFactory.getInstance().getDataMgr(SIPEntityDAO.class).registerListener(this);
		Map<Long, ReliableEventingGroup> tmpReventGroups;
		try {
			tmpReventGroups = (Map<Long, ReliableEventingGroup>) dataSource.executeQuery(GET_REVENT_GROUPS, params,
			        new ResultSetMapper() {
					
					@Override
					public Map<Long,ReliableEventingGroup> mapResults(ResultSet results)
							throws SQLException, DMException {
					    Map<Long,ReliableEventingGroup> tmpReventGroups = new ConcurrentHashMap<Long,ReliableEventingGroup>();
					    while (results.next()) {
							tmpReventGroups.put(results.getLong("id"),
							    new ReliableEventingGroup(
										results.getLong("id"),
										results.getString("name"),
										results.getString("description"),
										results.getString("reliability_type"),
										results.getBoolean("is_enabled")));
					        }
						// An empty table yields null, not an empty map; the null is replaced after
						// the queries finish.
						if (!tmpReventGroups.isEmpty()) {
							return tmpReventGroups;
						} else 
							return null;
				    }});

			Map<Long, List<ReliableEventingBroker>> tmpReventBrokers = (Map<Long, List<ReliableEventingBroker>>) dataSource.executeQuery(GET_REVENT_GROUP_BROKERS, params,
			        new ResultSetMapper() {
					@Override
					public Object mapResults(ResultSet results)
							throws SQLException, DMException {
					    Map<Long,List<ReliableEventingBroker>> tmpReventBrokers = new ConcurrentHashMap<Long,List<ReliableEventingBroker>>();
					    while (results.next()) {
					    	// Brokers are grouped into lists by group id, and the transport IP is
					    	// resolved for each row as it is read.
					    	Long regId=results.getLong("revent_group_id");
					    	ReliableEventingBroker reb=new ReliableEventingBroker(
									results.getLong("id"),
									results.getInt("zookeeper_num"),
									results.getLong("fsinstance_id"),
									results.getInt("port"),
									regId);
					    	updateBrokerTransport(reb);
                            if (tmpReventBrokers.get(regId) == null) {
                                tmpReventBrokers.put(regId, new ArrayList<ReliableEventingBroker>());
                            }
                            tmpReventBrokers.get(regId).add(reb);
					        }
						if (!tmpReventBrokers.isEmpty()) {
							return tmpReventBrokers;
						} else 
							return null;
				    }});

			
			// Clusters are grouped by group id in the same way, and the result is null when the
			// table is empty.
			Map<Long, List<ReliableEventingCluster>> tmpReventClusters = (Map<Long, List<ReliableEventingCluster>>) dataSource.executeQuery(GET_REVENT_GROUP_CLUSTERS, params, new EventingClustersMapper());

            // Runs on the new map before it is published, so readers never see a group whose lists
            // are only half filled.
            updategroups(tmpReventGroups, tmpReventBrokers, tmpReventClusters);

			
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing "+this.getClass().getSimpleName(), e);
			return;
		}
		setStatus(DataMgr.Status.OKAY);
		lock.acquireWriteLock();
		try {
			// With no group rows, the cache becomes an empty map instead of null, so the getters
			// iterate nothing rather than failing.
			if (tmpReventGroups==null)
				tmpReventGroups = new HashMap<Long, ReliableEventingGroup>();
			reventGroups = tmpReventGroups;
			setMyGroup(null);
		} finally {
			lock.releaseWriteLock();
		}
      
    }
	
	/**
	 * Groups the cluster mapping rows into lists by group id and returns null when there are none.
	 */
	private static class EventingClustersMapper implements ResultSetMapper {
		@Override
		public Object mapResults(ResultSet results) throws SQLException,
				DMException {
		    Map<Long, List<ReliableEventingCluster>> tmpReventClusters = new ConcurrentHashMap<Long, List<ReliableEventingCluster>>();
		    while (results.next()) {
            	Long regId=results.getLong("revent_group_id");
		    	ReliableEventingCluster rec=new ReliableEventingCluster(
						results.getLong("id"),
						results.getLong("cluster_id"),
						regId);
                if (tmpReventClusters.get(regId) == null) {
                    tmpReventClusters.put(regId, new ArrayList<ReliableEventingCluster>());
                }
                tmpReventClusters.get(regId).add(rec);
		        }
			if (!tmpReventClusters.isEmpty()) {
				return tmpReventClusters;
			} else 
				return null;
			}
		}

    /**
     * Resets each group's broker and cluster lists, then adds the rows loaded for its id. Rows
     * whose group id has no group row are never attached; for example, broker rows for group 5 are
     * dropped when no group 5 exists.
     */
    private void updategroups(
            Map<Long, ReliableEventingGroup> tmpReventGroups,
            Map<Long, List<ReliableEventingBroker>> tmpReventBrokers,
            Map<Long, List<ReliableEventingCluster>> tmpReventClusters) {
                if (tmpReventGroups!=null)
                {
                    for (ReliableEventingGroup reg : tmpReventGroups.values()) {
                        if (log.isFinestEnabled())
                                log.finest("updating Brokers  for "+reg.getId());
                            reg.setBrokers(null);
                            if (tmpReventBrokers!=null)
                                updateGroupBrokers(reg, tmpReventBrokers);
                            if (log.isFinestEnabled())
                                log.finest("updating Clusters  for "+reg.getId());
                            reg.setParticipatingClusters(null);
                            if (tmpReventClusters!=null)
                                updateGroupClusters(reg, tmpReventClusters);
                    }
                }
    }

	private void updateGroupBrokers(ReliableEventingGroup reg, Map<Long, List<ReliableEventingBroker>> tmpReventBrokers) {
		log.finest("enter updateGroupBrokers");
		// A group with no broker rows keeps the list left by setBrokers(null).
		List<ReliableEventingBroker> brkL=tmpReventBrokers.get(reg.getId());
	    if (brkL!=null)
	    {
	    	if (log.isFinestEnabled())
                    log.finest("adding Brokers "+brkL+" for "+reg.getId());
	    	reg.getBrokers().addAll(brkL);
	    }
		log.finest("exit updateGroupBrokers");
	}

	private void updateGroupClusters(ReliableEventingGroup reg, Map<Long, List<ReliableEventingCluster>> tmpReventClusters) {
		log.finest("enter updateGroupClusters");
	    // A group with no cluster rows keeps the list left by setParticipatingClusters(null).
	    List<ReliableEventingCluster> clsL=tmpReventClusters.get(reg.getId());
	    if (clsL!=null)
	    {
	    	if (log.isFinestEnabled())
                log.finest("adding Clusters "+clsL+" for "+reg.getId());
	    	reg.getParticipatingClusters().addAll(clsL);
	    }
		log.finest("exit updateGroupClusters");
	}

	/**
	 * Returns a collection of all reliable eventing groups
	 */
    public Collection<ReliableEventingGroup>  getEventingGroups() {
        // Retries loading when the last init failed or has not yet run.
        if (this.getStatus() != DataMgr.Status.OKAY) {
            init();
        } 
        lock.acquireReadLock();
        try {
            // A copy made under the read lock: changing the returned list does not touch the
            // cache, but the groups in it are the cached instances.
            return new ArrayList<ReliableEventingGroup>(reventGroups.values());
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Returns my reliable eventing group
     */
	public ReliableEventingGroup getMyGroup() {
		// Takes the first group, in map iteration order, that has a broker for this AUS instance.
		// When none is found, myGroup stays null and the search runs again on the next call.
		if (myGroup==null) {
		    AusInstanceDAO ausIDao=getDMFactoryInstance().getDataMgr(AusInstanceDAO.class);
			for (ReliableEventingGroup reg : reventGroups.values()) {
				for (ReliableEventingBroker reb : reg.getBrokers()) {
					if (reb.getAusInstanceId().equals(ausIDao.getMyInstanceId()))
					{
						lock.acquireWriteLock();
						myGroup=reg;
					    lock.releaseWriteLock();
						return myGroup;						
					}
				}
				
			}			
		}
		return myGroup;
	}
	/**
	 * Returns the list of all my brokers (for multiple eventing groups)
	 */
	public List<ReliableEventingBroker> getMyBrokers() {
		// Gathers the brokers of every group that lists this instance's cluster. A group listing
		// that cluster twice adds its brokers twice. An empty result is still cached, so the
		// search is not repeated.
		if (myBrokers==null) {
			List<ReliableEventingBroker> tmpBrkl=new ArrayList<ReliableEventingBroker>();	
		    AusInstanceDAO ausIDao=getDMFactoryInstance().getDataMgr(AusInstanceDAO.class);
			for (ReliableEventingGroup reg : reventGroups.values()) {
				for (ReliableEventingCluster rec : reg.getParticipatingClusters()) {
					if (rec.getClusterId().equals(ausIDao.getMyClusterId()))
					{
						tmpBrkl.addAll(reg.getBrokers());
					}
				}
				
			}
			lock.acquireWriteLock();
			myBrokers=tmpBrkl;
		    lock.releaseWriteLock();
		}
		return myBrokers;
	}
	/**
	 * Returns the list of all my revent groups (for multiple eventing groups)
	 */
	public List<ReliableEventingGroup> getMyGroups() {
		// Builds the groups that list this instance's cluster, in map iteration order, and caches
		// the list even when it is empty.
		if (myGroups==null) {
			log.finest("myGroups null ");
			List<ReliableEventingGroup> tmpGrpl=new ArrayList<ReliableEventingGroup>();	
		    AusInstanceDAO ausIDao=getDMFactoryInstance().getDataMgr(AusInstanceDAO.class);
			for (ReliableEventingGroup reg : reventGroups.values()) {
				for (ReliableEventingCluster rec : reg.getParticipatingClusters()) {
					if (rec.getClusterId().equals(ausIDao.getMyClusterId()))
					{
						log.finest("adding "+reg.getName()+" to myGroups");
						tmpGrpl.add(reg);
					}
				}
				
			}
			log.finest("myGroups tmpGrpl "+tmpGrpl.size());

			lock.acquireWriteLock();
			myGroups=tmpGrpl;
		    lock.releaseWriteLock();
		}
		return myGroups;
	}
	/**
	 * Returns zookeeper Id of the instance
	 */
	public Integer getMyZookeeperId() {
		// Computed only when this instance has a group and that group reports isHa. The value is
		// the zookeeper number of this instance's broker among getMyBrokers, and it stays null
		// otherwise.
		if (myZookeeperId==null && getMyGroup()!=null && getMyGroup().isHa())
		{
		    AusInstanceDAO ausIDao=getDMFactoryInstance().getDataMgr(AusInstanceDAO.class);
			List<ReliableEventingBroker> myBrokers = getMyBrokers();
			if (myBrokers!=null)
			{
				for (ReliableEventingBroker broker : myBrokers) {
					if (broker.getAusInstanceId().equals(ausIDao.getMyInstanceId()))
					{
						myZookeeperId=broker.getZookeeperNo();
						break;
					}
				}
			}
		}
		return myZookeeperId;
	}

	/**
	 * Clearing myGroup also clears myBrokers, myZookeeperId and myGroups through setMyBrokers.
	 */
	private void setMyGroup(ReliableEventingGroup myGroup) {
		log.finest("enter setMyGroup");
		this.myGroup = myGroup;
	    setMyBrokers(null);
		log.finest("exit setMyGroup");
	}

	/**
	 * Clears myZookeeperId and myGroups too, because both are built from the same cluster
	 * membership.
	 */
	private void setMyBrokers(List<ReliableEventingBroker> myBrokers) {
		log.finest("enter setMyBrokers");
		this.myBrokers = myBrokers;
	    setMyZookeeperId(null);
	    setMyGroups(null);
		log.finest("exit setMyBrokers");
	}

	private void setMyZookeeperId(Integer myZookeeperId) {
		this.myZookeeperId = myZookeeperId;
	}

	/**
	 * Replaces the whole cache without taking the lock, and clears every derived field.
	 */
	protected void setReventGroups(
			Map<Long, ReliableEventingGroup> reventGroups) {
		log.finest("enter setReventGroups");
		this.reventGroups = reventGroups;
	    setMyGroup(null);
		log.finest("exit setReventGroups");
	}
	/**
	 * Unlike the other setters, this one clears nothing else.
	 */
	private void setMyGroups(List<ReliableEventingGroup> myGroups) {
		log.finest("enter setMyGroups");
		this.myGroups = myGroups;
		log.finest("exit setMyGroups");
	}

}
