/*
 * Loads SIP entity links from the database into two in-memory indexes guarded by the inherited
 * read/write lock. One index is keyed by link id and holds links in their stored orientation. The
 * other is keyed by entity id and holds an EntityLinkTable in which each link is copied so that
 * the owning entity appears as entity1. init builds both maps in temporaries and swaps them in
 * together, while updateDAO patches them in place for single-row replication events.
 * getEntityLinkTable, getEntityLink and getAllEntityLinks read them under the read lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.EntityLink;
import com.jaltatia.asm.datamgr.objectapi.EntityLinkTable;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data-Access-Object(DAO) implementation for retrieving and updating
 * information related to SIP entity links. Maintains an EntityLinkTable
 * for each entity that takes part in a link.
 */
public class EntityLinkTableDAO extends DataAccessObject
{
	private final Logger log = AsmLogger.getLogger(EntityLinkTableDAO.class);
	
	/**
	 * Both maps must change together under the write lock: init replaces the pair at once, and
	 * updateDAO edits both in place.
	 */
	protected Map<Long, EntityLink> entityLinkMap = new HashMap<Long, EntityLink>();
	protected Map<Long, EntityLinkTable> entityLinkTableMap = new HashMap<Long, EntityLinkTable>();
	
	/**
	 * Holds only "entitylink", so updateDAO ignores events for every other table.
	 */
	private final List<String> dependentTables = new ArrayList<String>();
	
	/**
	 * The join is on entity2 only, so a link whose second entity has type ENDPTCONC is left out,
	 * but a link whose first entity has that type is still loaded.
	 */
	protected static final String getEntityLinks =
	    "SELECT el.id, el.entity1_id, el.entity2_id, el.listenportentity1, el.listenportentity2, el.trusted, el.ipaddr_family, el.transportprotocol, el.service_state " + 
		"FROM entitylink el JOIN sipentity se ON se.id = el.entity2_id WHERE se.entitytype <> 'ENDPTCONC'";
	
	/**
	 * Uses the same filter as the full query, so a link whose entity2 has become ENDPTCONC yields
	 * no row and updateDAO leaves it removed.
	 */
	protected static final String getEntityLinkById =
		"SELECT el.id, el.entity1_id, el.entity2_id, el.listenportentity1, el.listenportentity2, el.trusted, el.ipaddr_family, el.transportprotocol, el.service_state " + 
		"FROM entitylink el JOIN sipentity se ON se.id = el.entity2_id WHERE se.entitytype <> 'ENDPTCONC' AND el.id=?";
	
	public EntityLinkTableDAO()
	{
        super(true);
		dependentTables.add( "entitylink" );
	}

	public ResultSetMapper getEntityLinksMapper()
	{ return entityLinksMapper; }
    
    public ResultSetMapper getEntityLinkMapper()
    { return entityLinkMapper; }

	/**
	 * Turns every row into an EntityLink in a HashMap keyed by id; if an id repeats, the last row
	 * wins. A service_state of exactly "busy-out" sets denyNewService; any other value, including
	 * null, leaves it false.
	 */
	private static final ResultSetMapper  entityLinksMapper =
	    new ResultSetMapper()
		{
            @Override
            public Object mapResults( ResultSet rs ) throws SQLException
            {
                Map<Long, EntityLink> map = new HashMap<Long, EntityLink>();
                while (rs.next())
                {
                    Long id = rs.getLong("id");
					boolean denyNewService = "busy-out".equals( rs.getString("service_state") );
					map.put( id,
							 new EntityLink (id, rs.getLong("entity1_id"),
											 rs.getLong("entity2_id"),
											 rs.getInt("listenportentity1"),
											 rs.getInt("listenportentity2"),
											 rs.getBoolean("trusted"),
											 rs.getString("ipaddr_family"),
											 rs.getString("transportprotocol"),
											 denyNewService));
                } 
                return map;
            }
		};
        
        /**
         * Reads only the first row and returns null when the result is empty, which updateDAO
         * treats as "link no longer present".
         */
        private static final ResultSetMapper entityLinkMapper =
            new ResultSetMapper()
		{
            @Override
            public Object mapResults( ResultSet rs ) throws SQLException
            {
                if (rs.next())
                {
					boolean denyNewService = "busy-out".equals( rs.getString("service_state") );
                    return new EntityLink (Long.valueOf (rs.getLong ("id")), rs.getLong ("entity1_id"),
                                           rs.getLong ("entity2_id"), rs.getInt ("listenportentity1"),
                                           rs.getInt ("listenportentity2"), rs.getBoolean ("trusted"),
                                           rs.getString ("ipaddr_family"), rs.getString ("transportprotocol"), denyNewService);
                }
                return null;
            }
        };
	
	/**
	 * Perform initialization necessary for the DAO to retrieve the
	 * EntityLink from the database, and will update the table when
	 * new data becomes available.
	 */
	@Override
	public void init()
	{
        if (log.isFineEnabled())
        {
            log.fine("Initializing " + EntityLinkTableDAO.class.getSimpleName() );
        }
		// Loads every link, with no query parameters and no excluded entities.
		init( getEntityLinks, new Object[]{}, null );
	}
    
    /**
     * Initialize the {@link EntityLink} {@link Map} and the per-entity
     * {@link EntityLinkTable} {@link Map} from the results of the query.
     * 
     * <br>Note that the entityLinkMap is of type Map<Long, EntityLink>
     * 
     * @param query
     * @param params
     * @param excludeEntities links whose entity2 is in this list are left out; may be null
     */
	protected synchronized void init( final String query, Object[] params, List<Long> excludeEntities )
	{
		Map<Long, EntityLinkTable> entityLinkTableMapTMP = new HashMap<Long, EntityLinkTable>();
		Map<Long, EntityLink> entityLinkMapTMP;
		try
		{
			// This unchecked cast relies on getEntityLinksMapper returning a Map keyed by link id,
			// so any subclass overriding that mapper must keep that shape.
			entityLinkMapTMP = (Map<Long, EntityLink>)
								dataSource.executeQuery(query, params, getEntityLinksMapper() );

            if ( excludeEntities != null )
            {
                // Keys are collected first and removed afterwards, because removing from the map
                // while iterating its entry set would throw ConcurrentModificationException.
                final List<Long> removeList = new ArrayList<Long>();
                for ( Map.Entry<Long, EntityLink> entry : entityLinkMapTMP.entrySet() )
                {
                    EntityLink link = entry.getValue();
                    if ( excludeEntities.contains( link.getEntity2_id() ) ) removeList.add( entry.getKey() );
                }
                for ( Long id : removeList ) entityLinkMapTMP.remove( id );
            }
            
			// Only links that survive the exclusion reach the per-entity tables, and each one is
			// indexed under both of its ends.
			for ( EntityLink link : entityLinkMapTMP.values() )
			{
				addLinks( link, entityLinkTableMapTMP );
			}
			
			setStatus( DataMgr.Status.OKAY );
		}
		catch (DMException e)
		{
			// On failure the previous maps stay in place, so readers keep seeing the last good
			// data while the failure alarm is raised.
			setStatus( DataMgr.Status.FAIL );
			log.error( "Error initializing " + getClass().getSimpleName(), e );
			handleFailureEvent(e);
			return;
		}
		if (this.okay())
		{
            // Both fields are assigned inside one write-locked block, so a reader holding the read
            // lock sees either the old pair or the new pair, never a mix.
            lock.acquireWriteLock();
            try
            {
                this.entityLinkMap = entityLinkMapTMP;
                this.entityLinkTableMap = entityLinkTableMapTMP;
            }
            finally
            {
                lock.releaseWriteLock();
            }
		}
	}
	
	/**
	 * Indexes the link once from each end. For example, link 7 between entity 10 on port 5060 and
	 * entity 20 on port 5061 puts (10, 20, 5060, 5061) in table 10 and (20, 10, 5061, 5060) in
	 * table 20. A link whose two ends are the same entity puts two copies in that one table.
	 */
	protected void addLinks( EntityLink link, Map<Long, EntityLinkTable> map )
	{
        long entity1 = link.getEntity1_id();
        long entity2 = link.getEntity2_id();
        int port1 = link.getListenportentity1();
        int port2 = link.getListenportentity2();

        addLink( link, entity1, entity2, port1, port2, map );
        addLink( link, entity2, entity1, port2, port1, map );
	}
    
    /**
     * Copies the link with the ends in the order given, keeping id, trust, address family,
     * transport and service state, and creates the owner's table on first use.
     */
    protected void addLink( EntityLink link,
                            long entity1,
                            long entity2,
                            int port1,
                            int port2,
                            Map<Long, EntityLinkTable> map )
    {
        // store a copy of the link as seen from entity1 in entity1's table
    	EntityLink newLink =
    		new EntityLink (link.getId(), entity1, entity2, port1, port2,
    						link.getTrusted(),
    						link.getIPAddrFamily().toString(),
    						link.getTransportProtocol(),
                            link.denyNewService() );

        EntityLinkTable elt = map.get( entity1 );
        if ( elt == null)
        {
			elt = new EntityLinkTable (entity1);
            map.put( entity1, elt );
        }

        elt.addEntityLink( newLink );
    }
	
	/**
	 * <p>Takes changes to the dependent tables and reruns the query for
	 * the changed entity link, replacing the old data in the current set.
	 * If the query fails, the entire set of data is reinitialized.</p>
	 */
	@Override
	public void updateDAO(DAOTableEvent event)
	{	
        DAOReplicationEvent.OperationType operation = event.getOperation();
        boolean locked = false;
		String tableName = event.getTableName();
		// Events for other tables, or events with a null operation, do nothing and notify no
		// listeners.
		if (getDependentTables().contains(tableName) && operation != null)
		{
			Long id = event.getKey();
			
			if (log.isFineEnabled())
			{ log.fine( EntityLinkTableDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id ); }
			
            EntityLink oldLink = null;
            EntityLink newLink = null;
            
            // The locked flag records whether this thread holds the write lock, so the catch block
            // and the finally block never both release it.
            lock.acquireWriteLock(); locked = true;
            try
            {
                /*
                 * to maintain consistency of the entityLinkMap and the entityLinkTableMap,
                 * if there was an old EntityLink removed, its entry in the entityLinkTableMap
                 * must be modified as well
                 */
                oldLink = entityLinkMap.remove( id );
                // Empty tables are dropped so that getEntityLinkTable hands out a fresh empty
                // table rather than a stale stored one.
                if ( oldLink != null )
                {
                    Long oldEntity1 = oldLink.getEntity1_id();
                    Long oldEntity2 = oldLink.getEntity2_id();
                    if ( entityLinkTableMap.containsKey( oldEntity1 ) )
                    {
                        entityLinkTableMap.get(oldEntity1).removeEntityLink( oldLink );
                        if ( entityLinkTableMap.get(oldEntity1).getSize() == 0 )
                        {
                            entityLinkTableMap.remove( oldEntity1 );
                        }
                    }
    
                    if ( entityLinkTableMap.containsKey( oldEntity2 ) )
                    {
                        entityLinkTableMap.get(oldEntity2).removeEntityLink( oldLink );
                        if ( entityLinkTableMap.get(oldEntity2).getSize() == 0 )
                        {
                            entityLinkTableMap.remove( oldEntity2 );
                        }
                    }
                }
                
                // For a DELETE, or any other operation type, the old link is only removed. INSERT
                // and UPDATE also re-read the row by id.
                if ( operation == DAOReplicationEvent.OperationType.INSERT ||
                     operation == DAOReplicationEvent.OperationType.UPDATE )
                {
                    try
                    {
                        // get the new link from the database
                        final ResultSetMapper linkMapper = getEntityLinkMapper();
                        final Object[] params = new Object[] {id};
                        newLink = (EntityLink) dataSource.executeQuery( getEntityLinkById, params, linkMapper );
                        
                        // A null result means the row is gone or now filtered out, so the link
                        // stays removed from both indexes.
                        if (newLink != null)
                        {
                        	if ( log.isFinerEnabled() ) { log.finer( "Retrieved new EntityLink " + newLink ); }
                            entityLinkMap.put( id, newLink );
                            addLinks( newLink, entityLinkTableMap );
                        }
                    }
                    catch (DMException e)
                    {
                        // The lock is released and the flag cleared before reinit, so the finally
                        // block skips its own release. Listeners are not notified on this path.
                        if (locked)
                        { lock.releaseWriteLock(); locked=false; }
                        log.error( "Error updating " + EntityLinkTableDAO.class.getSimpleName() + " object; re-initializing", e );
                        reinit();
                        
                        if (!this.okay())
                        {log.error( getClass().getSimpleName() + " Update NOT successful!" ); }
                        // we are done now
                        return;
                    }
                }
            }
            finally
            {
                if (locked)
                { lock.releaseWriteLock(); locked=false; }
            }
			
			// Listeners run after the lock is released. A delete passes (old, null), a first
			// insert passes (null, new), and an update of a known link passes both.
			if ( oldLink != null || newLink != null )
			{
				updateListeners( oldLink, newLink );
			}
            
            if (log.isFineEnabled())
            { log.fine( EntityLinkTableDAO.class.getSimpleName() +" update successful" ); }
		}
		return;
	}

	/**
	 * Returns the tables this DAO depends on for processing
	 */
	@Override
	public List<String> getDependentTables()
	{
		return dependentTables;
	}
	
	/**
	 * Retrieve the Set of all EntityLink which are originating from this entity
	 * @param entityId
	 * @return The set of links; an empty table if there are none
	 */
	public EntityLinkTable getEntityLinkTable (Long entityId)
	{
	    lock.acquireReadLock();
	    try
	    {
	        // A null or unknown id gets a new empty table that is not stored in the map. A known
	        // id gets the stored table itself, not a copy.
	        if (entityId != null && entityLinkTableMap.containsKey (entityId))
	        {
	            return entityLinkTableMap.get (entityId);
	        }
	        else
	        {
	            return new EntityLinkTable (entityId);
	        }
	    }
	    finally
	    {
	        lock.releaseReadLock();
	    }
	}

    /**
     * Get the EntityLink by id
     * @param linkId
     * @return the EntityLink represented by this id
     */
    public EntityLink getEntityLink( Long linkId )
    {
        lock.acquireReadLock();
        
        try
        {
            // Returns null for an unknown id, including links excluded by the ENDPTCONC filter.
            return entityLinkMap.get (linkId);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    @SMConsole( description = "Get all provisioned Entity Links." )
    public Map<Long, EntityLinkTable> getAllEntityLinks () 
    {
    	lock.acquireReadLock();
        try
        {
        	// Copies only the map. The EntityLinkTable values are the same objects the DAO keeps
        	// updating.
        	return new HashMap<Long, EntityLinkTable>( entityLinkTableMap );
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    @Override
    protected Object getMainCollection()
    { return this.entityLinkMap; }
    
    protected void handleFailureEvent(Exception e)
    {
        // Passes this DAO as the source so the alarm can be tied to it.
        GenericAlarmHandler.handleFailureEvent(this,e);
    }
}
