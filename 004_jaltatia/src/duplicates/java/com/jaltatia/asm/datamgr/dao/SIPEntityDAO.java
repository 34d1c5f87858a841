/*
 * Caches SIP entity rows from the database together with their listen ports and SIP monitoring
 * response handlings, and keeps the cache current from replication events. init runs three
 * full-table queries through the static row mappers and attaches each port and response handling
 * to its parent entity. It then builds an id index and an address index, where each entity is
 * filed under up to three addresses, and swaps the new maps in under the write lock. updateDAO
 * applies one inserted, updated or deleted row of a dependent table under the write lock, falls
 * back to a full reinit when a DMException is thrown, and then notifies listeners with the old and
 * new entity. Readers take the read lock, and entities that ignoreSIPEntity rejects are never
 * cached.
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
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.ListenPort;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.asm.datamgr.objectapi.SipMonResponseHandling;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access object for the sipentity, listenport and sipmonresponsehandling tables; the
 * entityMap field is what getMainCollection hands to the base class.
 */
public class SIPEntityDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(SIPEntityDAO.class);
    
    /**
     * Primary index from entity id to entity; init replaces it wholesale and updateDAO edits it in
     * place under the write lock.
     */
    protected Map<Long, SIPEntity> entityMap = new HashMap<Long, SIPEntity>();
    /**
     * Address index: each address maps to every cached entity filed under it, keyed by id, so
     * entities sharing an address are all returned; deleteEntityAddrMap drops an address key once
     * its inner map becomes empty.
     */
    protected Map<FQDNOrIpAddr, Map<Long, SIPEntity>> entityAddressMap = new HashMap<FQDNOrIpAddr, Map<Long, SIPEntity>>();
    /**
     * All listen ports by port id; init stores every row, including ports whose entity is ignored
     * or absent, which then stay unattached to any entity.
     */
    protected Map<Long, ListenPort> portIdMap = new HashMap<Long, ListenPort>();
    /**
     * Response handlings by id; after init, updateDAO only adds entries whose owning entity is
     * cached.
     */
    protected Map<Long, SipMonResponseHandling> responseHandlingMap = new HashMap<Long, SipMonResponseHandling>();

    /**
     * Same column list as getSIPEntity below; entityMapper reads columns by name, so both queries
     * must keep selecting every column it reads.
     */
    protected static final String getSIPEntities = "SELECT id, entitytype, ipaddr_family_type, fqdnoripaddr, fqdnoripaddr2, sip_fqdn, name, userfc3263, "
            + "adaptation_id, outboundproxy_id, routingorigination_id, timer_bf_secs, do_monitoring, monitor_proactive_secs, "
            + "monitor_reactive_secs, monitor_retries, monitor_okresponses, cdrsetting, cac_capable, bandwidth_sharing_sm1_id, "
            + "bandwidth_sharing_sm2_id, tcp_failover_port, tls_failover_port, tcp_failover_port_v6, tls_failover_port_v6, "
            + "commprofile_type_for_preferredhandle, securable, ipaddr_tolerant "
            + "FROM sipentity";

    protected static final String getSIPEntity = "SELECT id, entitytype, ipaddr_family_type, fqdnoripaddr, fqdnoripaddr2, sip_fqdn, name, userfc3263, "
            + "adaptation_id, outboundproxy_id, routingorigination_id, timer_bf_secs, do_monitoring, monitor_proactive_secs, "
            + "monitor_reactive_secs, monitor_retries, monitor_okresponses, cdrsetting, cac_capable, bandwidth_sharing_sm1_id, "
            + "bandwidth_sharing_sm2_id, tcp_failover_port, tls_failover_port, tcp_failover_port_v6, tls_failover_port_v6, "
            + "commprofile_type_for_preferredhandle, securable, ipaddr_tolerant "
            + "FROM sipentity WHERE id = ?";

    /**
     * The three listen port queries share one column list because all of them are mapped by
     * listenPortMapper.
     */
    protected static final String getAllListenPorts = "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport";
    protected static final String getListenPortByEntityId = "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE sipentity_id=?";
    protected static final String getListenPortById = "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE id=?";

    /**
     * All three response handling queries are mapped by sipMonResponseHandlingMapper and must
     * select the same four columns.
     */
    protected static final String getSipMonResponseHandling = "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling";
    protected static final String getSipMonResponseHandlingById = "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE id = ?";
    protected static final String getSipMonResponseHandlingByEntityId = "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE sipentity_id = ?";

    /**
     * Turns a sipentity result set into a map from id to SIPEntity; a repeated id would keep the
     * last row read, and no ports or response handlings are attached here.
     */
    protected static final ResultSetMapper entityMapper = new ResultSetMapper() {

        @Override
        @SuppressWarnings("unchecked")
        public Object mapResults(ResultSet rs) throws SQLException {

            Map<Long, SIPEntity> map = new HashMap<Long, SIPEntity>();
            while (rs.next()) {

                Long id = rs.getLong("id");
                // The monitoring flag is stored as text: "yes" gives true, "no" gives false, and
                // any other value leaves the flag null.
                String monitorString = rs.getString("do_monitoring");
                Boolean do_monitoring = null;
                if (monitorString.equals("yes")) {
                    do_monitoring = true;
                } else if (monitorString.equals("no")) {
                    do_monitoring = false;
                }

                String fqdnIpAddr1 = null;
                fqdnIpAddr1 = rs.getString("fqdnoripaddr");
                // Normalize addresses to lower case
                if (fqdnIpAddr1 != null) {
                    fqdnIpAddr1 = fqdnIpAddr1.toLowerCase();
                }

                // The second address and the SIP FQDN are lower-cased like the first, so all three
                // address index keys are built from lower-case strings.
                String fqdnIpAddr2 = null;
                fqdnIpAddr2 = rs.getString("fqdnoripaddr2");
                if (fqdnIpAddr2 != null) {
                    fqdnIpAddr2 = fqdnIpAddr2.toLowerCase();
                }

                String sip_fqdn = null;
                sip_fqdn = rs.getString("sip_fqdn");
                if (sip_fqdn != null) {
                    sip_fqdn = sip_fqdn.toLowerCase();
                }

                // Nullable foreign keys and failover ports are read with getObject so that SQL
                // NULL stays null instead of becoming 0 as getLong or getInt would give;
                // CDRSetting.valueOf throws IllegalArgumentException for a stored name with no
                // matching constant.
                SIPEntity entity = new SIPEntity(
                        id,
                        rs.getString("entitytype"),
                        rs.getString("ipaddr_family_type"),
                        fqdnIpAddr1,
                        fqdnIpAddr2,
                        sip_fqdn,
                        rs.getString("name"),
                        rs.getBoolean("userfc3263"),
                        (Long) rs.getObject("adaptation_id"),
                        (Long) rs.getObject("outboundproxy_id"),
                        (Long) rs.getObject("routingorigination_id"),
                        rs.getInt("timer_bf_secs"),
                        do_monitoring,
                        rs.getInt("monitor_proactive_secs"),
                        rs.getInt("monitor_reactive_secs"),
                        rs.getInt("monitor_retries"),
                        rs.getInt("monitor_okresponses"),
                        SIPEntity.CDRSetting.valueOf(rs.getString("cdrsetting")),
                        rs.getBoolean("cac_capable"),
                        (Long) rs.getObject("bandwidth_sharing_sm1_id"),
                        (Long) rs.getObject("bandwidth_sharing_sm2_id"),
                        (Integer) rs.getObject("tcp_failover_port"),
                        (Integer) rs.getObject("tls_failover_port"),
                        (Integer) rs.getObject("tcp_failover_port_v6"),
                        (Integer) rs.getObject("tls_failover_port_v6"),
                        rs.getString("commprofile_type_for_preferredhandle"),
                        rs.getBoolean("securable"),
                        rs.getBoolean("ipaddr_tolerant"));
                map.put(id, entity);
            }
            return map;
        }
    };

    /**
     * Turns listenport rows into a map from port id to ListenPort.
     */
    protected static final ResultSetMapper listenPortMapper = new ResultSetMapper() {

        @Override
        @SuppressWarnings("unchecked")
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, ListenPort> listenPortMap = new HashMap<Long, ListenPort>();
            while (rs.next()) {
                Long id = rs.getLong("id");
                // getLong returns 0 for SQL NULL, so a port with no sipentity_id or sipdomain_id
                // carries 0 for it; in init such a port attaches only if a cached entity has id 0.
                ListenPort listenPort = new ListenPort(
                        id,
                        Long.valueOf(rs.getLong("sipentity_id")),
                        rs.getInt("portnumber"),
                        rs.getString("transportprotocol"),
                        Long.valueOf(rs.getLong("sipdomain_id")),
                        rs.getBoolean("endpoint"),
                        rs.getString("ipaddr_family"));
                listenPortMap.put(id, listenPort);
            }
            return listenPortMap;
        }
    };

    /**
     * Turns sipmonresponsehandling rows into a map from id to SipMonResponseHandling.
     */
    protected static final ResultSetMapper sipMonResponseHandlingMapper = new ResultSetMapper() {

        @Override
        @SuppressWarnings("unchecked")
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, SipMonResponseHandling> map = new HashMap<Long, SipMonResponseHandling>();
            while (rs.next()) {
                Long id = rs.getLong("id");
                String type = rs.getString("type");
                // Only the exact type "up" sets the flag; any other value, including null, yields
                // false.
                boolean up = false;
                if ("up".equals(type)) {
                    up = true;
                }

                map.put(id, new SipMonResponseHandling(id,
                        rs.getLong("sipentity_id"),
                        up,
                        rs.getString("response")));
            }
            return map;
        }
    };    

    public SIPEntityDAO() {
        super(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + SIPEntityDAO.class.getSimpleName());
        }

        Map<Long, SIPEntity> entityMapTMP = new HashMap<Long, SIPEntity>();

        Map<FQDNOrIpAddr, Map<Long, SIPEntity>> entityAddressMapTMP = new HashMap<FQDNOrIpAddr, Map<Long, SIPEntity>>();
        Map<Long, ListenPort> portIdMapTMP;
        Map<Long, SipMonResponseHandling> responseHandlingMapTMP;
        try {
            Object[] params = {};
            // An empty params array is passed because the full-table queries have no placeholders.
            Map<Long, SIPEntity> databaseMap = (HashMap<Long, SIPEntity>) dataSource.executeQuery(getSIPEntities, params, entityMapper);
            for (Map.Entry<Long, SIPEntity> e : databaseMap.entrySet()) {
                Long seId = e.getKey();
                SIPEntity entity = e.getValue();

                // Ignored entities are left out of both indexes, so ports and handlings that point
                // at them find no parent below.
                if (ignoreSIPEntity(entity)) {
                    continue;
                }

                // build entry map (id -> entity)
                entityMapTMP.put(seId, entity);

                /*
                 * Entities are looked up by all three network addresses:
                 * fqdnOrIpAddr, fqdnOrIpAddr2, and sipFqdn.
                 */
                // build entry map (address -> map of entities)
                FQDNOrIpAddr fqdnOrIpAddr = entity.getFQDNOrIpAddr();
                // Shared address bucket: for example entities 4 and 9 with the same primary
                // address end up as one key whose inner map holds both 4 and 9.
                Map<Long, SIPEntity> map = entityAddressMapTMP.get(fqdnOrIpAddr);
                if (map == null) {
                    map = new HashMap<Long, SIPEntity>();
                    entityAddressMapTMP.put(fqdnOrIpAddr, map);
                }
                map.put(seId, entity);

                FQDNOrIpAddr fqdnOrIpAddr2 = entity.getFQDNOrIpAddr2();
                // The second address and the SIP FQDN are filed only when they hold an address, so
                // an entity may appear under one, two or three keys.
                if (!fqdnOrIpAddr2.isNull()) {
                    map = entityAddressMapTMP.get(fqdnOrIpAddr2);
                    if (map == null) {
                        map = new HashMap<Long, SIPEntity>();
                        entityAddressMapTMP.put(fqdnOrIpAddr2, map);
                    }
                    map.put(seId, entity);
                }

                FQDNOrIpAddr sipFqdn = entity.getSIPFQDN();
                if (!sipFqdn.isNull()) {
                    map = entityAddressMapTMP.get(sipFqdn);
                    if (map == null) {
                        map = new HashMap<Long, SIPEntity>();
                        entityAddressMapTMP.put(sipFqdn, map);
                    }
                    map.put(seId, entity);
                }
            }

            // get all listen ports
            portIdMapTMP = (Map<Long, ListenPort>) dataSource.executeQuery(getAllListenPorts, params, listenPortMapper);
            // Ports are attached after all entities are indexed; a port whose entity id is not in
            // entityMapTMP stays only in portIdMapTMP.
            for (ListenPort port : portIdMapTMP.values()) {
                SIPEntity entity = entityMapTMP.get(port.getSipEntityId());
                if (entity != null) {
                    entity.addListenPort(port);
                }
            }

            // Get all response handling.
            responseHandlingMapTMP = (HashMap<Long, SipMonResponseHandling>) dataSource.executeQuery(getSipMonResponseHandling,
                    params, sipMonResponseHandlingMapper);
            // Same attachment step for response handlings, matched to their parent through
            // getEntityId.
            for (SipMonResponseHandling responseHandling : responseHandlingMapTMP.values()) {
                SIPEntity entity = entityMapTMP.get(responseHandling.getEntityId());
                if (entity != null) {
                    entity.addResponseHandling(responseHandling);
                }
            }
            // Status is set to OKAY only after all three queries succeed, which the okay() check
            // below relies on.
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            // On any DMException the member maps are left untouched, so readers keep the previous
            // cache while the status is FAIL and the failure alarm hook is raised.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            handleFailureEvent(e);
            return;
        }

        /*
         * Swap the freshly built local maps into the member fields under the
         * write lock, so readers always see a consistent set of maps.
         */
        if (okay()) {
            // All four fields are assigned inside one write lock so a reader never sees entities
            // from one load paired with ports or handlings from another.
            lock.acquireWriteLock();
            try {
                entityMap = entityMapTMP;
                entityAddressMap = entityAddressMapTMP;
                portIdMap = portIdMapTMP;
                responseHandlingMap = responseHandlingMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    /*
     * Return true if the server should ignore the DB info regarding this
     * entity, i.e. entities of type ENDPTCONC.
     */
    protected boolean ignoreSIPEntity(SIPEntity entity) {
        // Protected so subclasses can widen or narrow the filter; both init and updateDAO consult
        // it before caching an entity.
        if ("ENDPTCONC".equals(entity.getType()))
            return true;

        return false;
    }

    /**
     * Called only from updateDAO while it holds the write lock. The replaced entity's addresses
     * are removed before the new ones are added: if entity 5 moves from address A to B, A's bucket
     * loses 5 and is dropped if now empty, then B's bucket gains 5.
     */
    protected void updateMaps(SIPEntity newEntity) {

        // update entry map
        SIPEntity oldEntity = entityMap.put(newEntity.getId(), newEntity);
        if (oldEntity != null) {
            deleteEntityAddrMap(oldEntity, oldEntity.getFQDNOrIpAddr());

            // must handle all fqdn fields
            deleteEntityAddrMap(oldEntity, oldEntity.getFQDNOrIpAddr2());
            deleteEntityAddrMap(oldEntity, oldEntity.getSIPFQDN());
        }
        addEntityAddrMap(newEntity, newEntity.getFQDNOrIpAddr());

        // must handle all fqdn fields
        addEntityAddrMap(newEntity, newEntity.getFQDNOrIpAddr2());
        addEntityAddrMap(newEntity, newEntity.getSIPFQDN());
    }

    /**
     * Deletes the given SIP entity from the cached data and returns the
     * entire object, if any.
     * 
     * @param entityId
     * @return The SIP Entity that was deleted from the cached data. Can be null
     *         if none was found.
     */
    protected SIPEntity delete(long entityId) {
        // Removes the entity from the id index and from every address bucket it could be filed
        // under; callers hold the write lock.
        SIPEntity entity = entityMap.remove(Long.valueOf(entityId));
        if (entity != null) {
            deleteEntityAddrMap(entity, entity.getFQDNOrIpAddr());

            // must handle all fqdn fields
            deleteEntityAddrMap(entity, entity.getFQDNOrIpAddr2());
            deleteEntityAddrMap(entity, entity.getSIPFQDN());
        }
        return entity;
    }

    /**
     * Add the entity address information to the entity address cached data.
     * 
     * @param entity
     * @param fqdnOrIpAddr A FQDN, IPv4, or IPv6 address. May hold no address,
     *        in which case nothing is added.
     */
    protected void addEntityAddrMap(SIPEntity entity, FQDNOrIpAddr fqdnOrIpAddr) {
        // Addresses with no value are skipped, matching the isNull checks init applies to the
        // second address and the SIP FQDN.
        if (fqdnOrIpAddr.isNull())
            return;

        Map<Long, SIPEntity> map = entityAddressMap.get(fqdnOrIpAddr);
        if (map == null) {
            map = new HashMap<Long, SIPEntity>();
            entityAddressMap.put(fqdnOrIpAddr, map);
        }
        map.put(entity.getId(), entity);
    }

    protected void deleteEntityAddrMap(SIPEntity oldEntity, FQDNOrIpAddr fqdnOrIpAddr) {
        // A missing bucket is a no-op, so deleting an address the entity was never filed under
        // does nothing.
        Map<Long, SIPEntity> map = entityAddressMap.get(fqdnOrIpAddr);
        if (map != null) {
            map.remove(Long.valueOf(oldEntity.getId()));
            if (map.isEmpty()) {
                entityAddressMap.remove(fqdnOrIpAddr);
            }
        }
    }

    @Override
    public void updateDAO(DAOTableEvent event) {
        // Handles one replicated row change; the event key is the primary key of the changed row
        // in whichever table is named.
        DAOReplicationEvent.OperationType operation = event.getOperation();

        boolean locked = false;
        String tableName = event.getTableName();

        // Events for tables outside getDependentTables, or with no operation, are dropped before
        // any lock is taken.
        if (!getDependentTables().contains(tableName) || operation == null) {
            // no op
            return;
        }
        Long id = event.getKey();
        if (log.isFineEnabled()) {
            log.fine("updateDAO: " + operation + " " + tableName + " " + id);
        }

        SIPEntity oldEntity = null;
        SIPEntity newEntity = null;

        // The write lock is held across the database reads below, so readers block until the
        // single-row refresh finishes; the locked flag tracks whether this method still owns it.
        lock.acquireWriteLock();
        locked = true;
        try {
            if ("sipentity".equals(tableName)) {
                // DELETE only needs the cache removal; delete returns the removed entity so
                // listeners receive it as the old value.
                if (operation == DAOReplicationEvent.OperationType.DELETE) {
                    oldEntity = delete(id);
                }

                //INSERT or UPDATE: Both have to update the map, testing newEntity
                if (operation == DAOReplicationEvent.OperationType.UPDATE
                        || operation == DAOReplicationEvent.OperationType.INSERT) {
                    Object[] params1 = { id };
                    @SuppressWarnings("unchecked")
                    Map<Long, SIPEntity> databaseMap = (Map<Long, SIPEntity>) dataSource.executeQuery(
                            getSIPEntity, params1, entityMapper);
                    // The mapper returns a map keyed by id, so the single row read back is fetched
                    // with the same id.
                    newEntity = databaseMap.get(id);
                    
                    // Throwing here sends control to the catch block, which rebuilds the whole
                    // cache through reinit.
                    if (newEntity == null) {
                        //this shouldn't happen.
                        throw new DMException("updateDAO: failed to read SIPEntity["
                                + "id=" + id
                                + "] from database");
                    }
                    
                    // An entity that now matches the ignore filter is treated as absent: not
                    // cached on INSERT, removed on UPDATE.
                    if (ignoreSIPEntity(newEntity)) {
                        if (log.isFineEnabled()) {
                            log.fine("updateDAO: ignoring " + newEntity);
                        }
                        newEntity = null;
                    }

                    // For UPDATE the cached entity becomes the old value for listeners. The
                    // freshly read row carries no listen ports or response handlings, because
                    // entityMapper reads only the sipentity row, and update is handed the cached
                    // entity before updateMaps replaces it.
                    if (operation == DAOReplicationEvent.OperationType.UPDATE) {
                        if (newEntity == null) {
                            // the entity is now ignored, so drop it from the cache
                            oldEntity = delete(id);
                        } else {
                            //since this is an update, we get the old data.
                            oldEntity = getSIPEntity(id);
                            if (oldEntity != null) {
                                newEntity.update(oldEntity);
                            }
                        }
                    }

                    // On INSERT oldEntity stays null, so listeners get null as old and the new
                    // entity as new.
                    if (newEntity == null) {
                        // oldEntity was deleted or never added
                    } else {
                        updateMaps(newEntity);
                    }
                    if (log.isFineEnabled()) {
                        log.fine("updateDAO: SIPEntity[" 
                                + "id=" + id 
                                + "] is now " + entityMap.get(id));
                    }
                }

            } else if (tableName.equals("listenport")) {

                // Always remove, then possibly add again.  This way it's clean.
                ListenPort port = portIdMap.remove(id);
                Long affectedSE = (port != null) ? port.getSipEntityId() : null;
                if (port != null) {
                    // For listenport events the owning entity becomes the old value for listeners;
                    // a port delete therefore notifies with that owner as old and null as new.
                    oldEntity = entityMap.get(port.getSipEntityId());
                    if (oldEntity != null) {
                        oldEntity.removeListenPort(port);
                    }
                }
                if (operation == DAOReplicationEvent.OperationType.DELETE) {
                    // Deleted
                } else {
                    //This is an update or an insert

                    Object[] params1 = { id };
                    @SuppressWarnings("unchecked")
                    Map<Long, ListenPort> map = (Map<Long, ListenPort>) dataSource.executeQuery(getListenPortById, params1, listenPortMapper);
                    port = map.get(id);
                    affectedSE = (affectedSE == null && port != null) ? port.getSipEntityId() : affectedSE;
                    // A port missing from the database, or whose entity is not cached, raises
                    // DMException and so triggers a full reinit instead of a partial cache.
                    if (port == null) {
                        throw new DMException("Listen port does not exist for " + operation
                                + " event");
                    } else {
                        newEntity = entityMap.get(port.getSipEntityId());
                        if (newEntity == null) {
                            throw new DMException(
                                    "Listen port entity does not exist for " + operation + " event");
                        } else {
                            // The port is indexed by id and attached to the owner; if the owner
                            // did not change, old and new values for listeners are the same
                            // object.
                            portIdMap.put(port.getId(), port);
                            newEntity.addListenPort(port);
                        }
                    }
                }
            } else if ("sipmonresponsehandling".equals(tableName)) {

                // Always remove, then possibly add again.  This way it's clean.
                SipMonResponseHandling handling = responseHandlingMap.remove(id);

                if (handling != null) {
                    // getSIPEntity takes the read lock while this thread already holds the write
                    // lock.
                    SIPEntity entity = getSIPEntity(handling.getEntityId());
                    if (entity != null) {
                        entity.removeResponseHandling(id);
                    }
                }
                if (operation == DAOReplicationEvent.OperationType.DELETE) {
                    // Deleted
                } else {
                    //This is an update or an insert
                    Object[] params1 = {id};
                    @SuppressWarnings("unchecked")
                    Map<Long, SipMonResponseHandling> handlings = (HashMap<Long, SipMonResponseHandling>) dataSource.executeQuery(getSipMonResponseHandlingById, params1, sipMonResponseHandlingMapper);
                    handling = handlings.get(id);

                    // A handling whose row is gone or whose owner is not cached is neither
                    // attached nor indexed; this table never sets oldEntity or newEntity, so no
                    // listener is notified for it.
                    if (handling != null) {
                        //Access the parent entity and add to the response map.
                        SIPEntity entity = getSIPEntity(handling.getEntityId());
                        if (entity != null) {
                            entity.addResponseHandling(handling);
                            
                            responseHandlingMap.put(id, handling);
                        }
                    }
                }
            }
        } catch (DMException e) {
            /*
             * Release the lock here so that reinit() can acquire it.
             * 
             * The finally block below also releases it; the flag keeps the
             * lock from being released twice.
             */
            if (locked) {
                // The locked flag is cleared here so the finally block below does not release the
                // lock a second time.
                lock.releaseWriteLock();
                locked = false;
            }

            // Need to try full DAO re-init again
            log.error("Error updating " + SIPEntityDAO.class.getSimpleName() + " object; re-initializing", e);

            // Skip listener notification, then re-init
            newEntity = null;
            oldEntity = null;
            reinit();

            // After a successful reinit control falls through to the success log with nothing to
            // notify.
            if (!okay()) {
                // Re-init failed, stopping
                log.error(this.getClass().getSimpleName() + " Reinit NOT successful!");
                return;
            }
        } finally {
            if (locked) {
                lock.releaseWriteLock();
                locked = false;
            }
        }

        // get the listeners and notify them
        if (oldEntity != null || newEntity != null) {
            // notify all listeners old and new
            updateListeners(oldEntity, newEntity);
        }

        if (log.isFineEnabled()) {
            log.fine("updateDAO: " + operation + " " + tableName + " " + id + " successful");
        }
    }

    /**
     * Find all SIPEntity Ids in oldEntityIds that are not in newEntityIds.
     * Note: if oldEntityIds is null then return an empty list.
     * 
     * @param oldEntityIds
     * @param newEntityIds
     * @return the ids missing from newEntityIds
     */
    protected List<Long> findMissingIds(List<Long> oldEntityIds, List<Long> newEntityIds) {
        // A linear contains check per element, so cost grows with the product of the list sizes.
        // Example: old [1, 2, 3] and new [2, 4] give [1, 3].
        List<Long> missingIds = new ArrayList<Long>();

        if (oldEntityIds == null) {
            return missingIds; // return empty array since oldEntityIds is null
        }

        for (Long oldId : oldEntityIds) {
            if (!newEntityIds.contains(oldId)) {
                // this old Id is not found in the new set of ids
                missingIds.add(oldId);
            }
        }

        return missingIds;
    }

    /**
     * Find all SIPEntity Ids in currentEntityIds that are not in oldEntityIds.
     * Note: if oldEntityIds is null then return currentEntityIds.
     * 
     * @param oldEntityIds
     * @param currentEntityIds
     * @return the ids not present in oldEntityIds
     */
    protected List<Long> findNewIds(List<Long> oldEntityIds, List<Long> currentEntityIds) {
        // Example: old [1, 2, 3] and current [2, 4] give [4]; with null old, the same
        // currentEntityIds list object is returned rather than a copy.
        List<Long> newIds;

        if (oldEntityIds == null) {
            newIds = currentEntityIds;
        } else {
            newIds = new ArrayList<Long>();
            for (Long neId : currentEntityIds) {
                if (!oldEntityIds.contains(neId)) {
                    // this new Id was not found in the old set of ids
                    newIds.add(neId);
                }
            }
        }

        return newIds;
    }

    @Override
    public List<String> getDependentTables() {
        // A new list is built on every call; updateDAO uses it to decide which table events to
        // handle.
        List<String> list = new ArrayList<String>();

        list.add("sipentity");
        list.add("listenport");
        list.add("sipmonresponsehandling");
        return list;
    }

    /**
     * Returns the cached object itself, so changes a caller makes to it are seen by every other
     * reader.
     */
    public SIPEntity getSIPEntity(Long entityId) {
        lock.acquireReadLock();
        try {
            return entityMap.get(entityId);
        } finally {
            lock.releaseReadLock();
        }
    }

    @SMConsole(description = "Get all provisioned SIPEntities.")
    public Map<Long, SIPEntity> getAllSIPEntities() {
        lock.acquireReadLock();
        try {
            // The view wraps a copy taken at call time; later changes to the cache are not shown.
            return Collections.unmodifiableMap(new HashMap<Long, SIPEntity>(entityMap));
        } finally {
            lock.releaseReadLock();
        }
    }

    @SMConsole(description = "Get all SIPEntities by address.")
    public Map<FQDNOrIpAddr, Map<Long, SIPEntity>> getEntityAddressMap() {
        lock.acquireReadLock();
        try {
            // Unlike getAllSIPEntities this wraps the live map without copying: later in-place
            // updates show through after the lock is released, while a later init leaves the view
            // on the replaced map, and the inner per-address maps can still be modified.
            return Collections.unmodifiableMap(entityAddressMap);
        } finally {
            lock.releaseReadLock();
        }
    }

    public List<SIPEntity> getSIPEntityByAddress(String address) {
        // The string is wrapped in FQDNOrIpAddr so it can be compared with the index keys built by
        // init and addEntityAddrMap.
        FQDNOrIpAddr fqdnOrIpAddr = new FQDNOrIpAddr(address);

        // A fresh list is returned: empty when no entity has the address, never null.
        List<SIPEntity> entityList = new ArrayList<SIPEntity>();
        lock.acquireReadLock();
        try {
            Map<Long, SIPEntity> map = entityAddressMap.get(fqdnOrIpAddr);
            if (map != null) {
                entityList.addAll(map.values());
            }
        } finally {
            lock.releaseReadLock();
        }

        if (log.isFinestEnabled()) {
            log.finest("getSIPEntityByAddress(" + address + ") returned " + entityList);
        }

        return entityList;
    }

    /**
     * Given some SIP Entity id, pull out the listen ports associated with it.
     * 
     * @return Can be null.
     */
    @SMConsole(parameterNames = "sipEntityId", description = "Given some SIP Entity id, pull out the listen ports associated with it.")
    public List<ListenPort> getListenPorts(Long sipEntityId) {
        lock.acquireReadLock();
        try {
            // Null means the entity is not cached; a cached entity with no ports returns whatever
            // its getListenPorts gives.
            SIPEntity se = entityMap.get(sipEntityId);
            return (se == null) ? null : se.getListenPorts();
        } finally {
            lock.releaseReadLock();
        }
    }

    public ListenPort getListenPort(
            Integer portnumber,
            String transportprotocol,
            IPAddress.IPAddressFamily ipAddrFamily,
            Boolean endpoint,
            Long sipEntityId) {
        lock.acquireReadLock();
        try {
            // Null when the entity is not cached; otherwise the match on port number, transport,
            // address family and endpoint flag is left to SIPEntity.
            SIPEntity entity = entityMap.get(sipEntityId);
            if (entity == null)
                return null;

            return entity.getListenPort(portnumber, transportprotocol, ipAddrFamily, endpoint);
        } finally {
            lock.releaseReadLock();
        }
    }

    @Override
    protected Object getMainCollection() {
        // Returns the live id index itself, not a copy, and without taking the read lock.
        return entityMap;
    }

    // Overridable hook for raising the failure alarm
    protected void handleFailureEvent(Exception e) {
        // Reports this DAO and the exception to GenericAlarmHandler; init calls it after setting
        // FAIL status and logging.
        GenericAlarmHandler.handleFailureEvent(this, e);
    }

}
