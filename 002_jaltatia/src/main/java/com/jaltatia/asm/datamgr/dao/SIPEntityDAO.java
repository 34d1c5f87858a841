/*
 * Keeps an in-memory cache of SIP entities from the sipentity table, with their listen ports and
 * SIP monitoring response handlings attached, and answers lookups by id, by address and by routing
 * origination id. init loads all three tables into fresh maps and swaps them in under the write
 * lock. updateDAO applies one replicated row change at a time in place under that same lock,
 * re-reading the changed row and calling reinit when a DMException occurs. Read methods take the
 * read lock, and updateMaps and delete keep the id, address and location indexes in step through
 * the add/delete helpers. Each change that touches a cached entity is passed to updateListeners as
 * an old/new pair after the lock is released.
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

public class SIPEntityDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(SIPEntityDAO.class);

    /**
     * Primary index from entity id to entity; the address and location indexes below point at
     * these same entity instances, so an entity held here is expected to appear in them too.
     */
    protected Map<Long, SIPEntity> entityMap = new HashMap<Long, SIPEntity>();

    // SIP entities keyed by fqdnoripaddress
    protected Map<FQDNOrIpAddr, Map<Long, SIPEntity>> entityAddressMap = new HashMap<FQDNOrIpAddr, Map<Long, SIPEntity>>();

    // SIP entities keyed by routingorigination id
    protected Map<Long, Map<Long, SIPEntity>> entityLocationMap = new HashMap<Long, Map<Long, SIPEntity>>();

    /**
     * Listen ports by port id. init keeps every row of the listenport table here, even a port
     * whose entity was skipped or is absent, while each cached entity also holds its own ports
     * through addListenPort.
     */
    protected Map<Long, ListenPort> portIdMap = new HashMap<Long, ListenPort>();

    /**
     * Response handlings by row id. init keeps every row here, but updateDAO only re-adds a row
     * when its entity is cached.
     */
    protected Map<Long, SipMonResponseHandling> responseHandlingMap = new HashMap<Long, SipMonResponseHandling>();

    /**
     * Column list matches what entityMapper reads by name, so a column added here must also be
     * read there and passed to the SIPEntity constructor.
     */
    protected static final String getSIPEntities = //
            "SELECT id, entitytype, ipaddr_family_type, fqdnoripaddr, fqdnoripaddr2, sip_fqdn, name, userfc3263, adaptation_id, outboundproxy_id, "
                    + "routingorigination_id, timer_bf_secs, do_monitoring, monitor_proactive_secs, monitor_reactive_secs, monitor_retries, "
                    + "monitor_okresponses, cdrsetting, cac_capable, bandwidth_sharing_sm1_id, bandwidth_sharing_sm2_id, "
                    + "tcp_failover_port, tls_failover_port, tcp_failover_port_v6, tls_failover_port_v6, "
                    + "commprofile_type_for_preferredhandle, securable, ipaddr_tolerant, routing_siploadbalancer_id "
                    + "FROM sipentity";

    /**
     * Same columns as getSIPEntities, limited to one id, and mapped by the same entityMapper, so
     * the result is a map holding at most one entry.
     */
    protected static final String getSIPEntity = //
            "SELECT id, entitytype, ipaddr_family_type, fqdnoripaddr, fqdnoripaddr2, sip_fqdn, name, userfc3263, adaptation_id, outboundproxy_id, "
                    + "routingorigination_id, timer_bf_secs, do_monitoring, monitor_proactive_secs, monitor_reactive_secs, monitor_retries, "
                    + "monitor_okresponses, cdrsetting, cac_capable, bandwidth_sharing_sm1_id, bandwidth_sharing_sm2_id, "
                    + "tcp_failover_port, tls_failover_port, tcp_failover_port_v6, tls_failover_port_v6, "
                    + "commprofile_type_for_preferredhandle, securable, ipaddr_tolerant, routing_siploadbalancer_id "
                    + "FROM sipentity WHERE id = ?";

    /**
     * Columns read by listenPortMapper; the by-entity and by-id variants below share that mapper.
     */
    protected static final String getAllListenPorts = //
            "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport";

    protected static final String getListenPortByEntityId = //
            "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE sipentity_id=?";

    protected static final String getListenPortById = //
            "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE id=?";

    // Read SIP Monitoring response statuses from DB.
    protected static final String getSipMonResponseHandling = //
            "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling";

    /**
     * Used by updateDAO to re-read a single handling row after a replication event.
     */
    protected static final String getSipMonResponseHandlingById = //
            "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE id = ?";

    protected static final String getSipMonResponseHandlingByEntityId = //
            "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE sipentity_id = ?";

    /**
     * A {@link ResultSetMapper} for getting SIPEntities.
     */
    protected static final ResultSetMapper entityMapper = new ResultSetMapper() {
        // Builds a map from id to a new SIPEntity for each row. Nullable numeric columns are read
        // with getObject and cast, so SQL NULL stays null, whereas getInt and getBoolean columns
        // turn NULL into 0 or false.
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, SIPEntity> map = new HashMap<Long, SIPEntity>();
            while (rs.next()) {
                Long id = rs.getLong("id");
                // do_monitoring is three-valued: "yes" gives true, "no" gives false, and any other
                // text or NULL leaves it null.
                String monitorString = rs.getString("do_monitoring");
                Boolean do_monitoring = null;
                if ("yes".equals(monitorString)) {
                    do_monitoring = true;
                }
                else if ("no".equals(monitorString)) {
                    do_monitoring = false;
                }
                String fqdnIpAddr1 = null;
                fqdnIpAddr1 = rs.getString("fqdnoripaddr");
                if (fqdnIpAddr1 != null) {
                    // The two addresses and the SIP FQDN are lowercased before the entity is
                    // built, so every address stored in the cache is lower case.
                    fqdnIpAddr1 = fqdnIpAddr1.toLowerCase();
                }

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

                // CDRSetting.valueOf throws if the cdrsetting text is not an exact constant name
                // or is NULL, which aborts the whole mapping; a failed cast of an object column to
                // Long or Integer does the same.
                SIPEntity entity = new SIPEntity(id, rs.getString("entitytype"), rs.getString("ipaddr_family_type"), fqdnIpAddr1,
                        fqdnIpAddr2, sip_fqdn, rs.getString("name"), rs.getBoolean("userfc3263"), (Long) rs.getObject("adaptation_id"),
                        (Long) rs.getObject("outboundproxy_id"), (Long) rs.getObject("routingorigination_id"), rs.getInt("timer_bf_secs"),
                        do_monitoring, rs.getInt("monitor_proactive_secs"), rs.getInt("monitor_reactive_secs"),
                        rs.getInt("monitor_retries"), rs.getInt("monitor_okresponses"),
                        SIPEntity.CDRSetting.valueOf(rs.getString("cdrsetting")), rs.getBoolean("cac_capable"), (Long) rs
                                .getObject("bandwidth_sharing_sm1_id"), (Long) rs.getObject("bandwidth_sharing_sm2_id"),
                        (Integer) rs.getObject("tcp_failover_port"), (Integer) rs.getObject("tls_failover_port"), (Integer) rs
                                .getObject("tcp_failover_port_v6"), (Integer) rs.getObject("tls_failover_port_v6"), rs
                                .getString("commprofile_type_for_preferredhandle"), rs.getBoolean("securable"), rs
                                .getBoolean("ipaddr_tolerant"), (Long) rs.getObject("routing_siploadbalancer_id"));
                map.put(id, entity);
            }
            return map;
        }
    };

    /**
     * A {@link ResultSetMapper} for getting ListenPort.
     */
    protected static final ResultSetMapper listenPortMapper = new ResultSetMapper() {
        // Maps each listenport row to a ListenPort keyed by its id; a NULL sipentity_id or
        // sipdomain_id reads as 0 through getLong.
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, ListenPort> listenPortMap = new HashMap<Long, ListenPort>();
            while (rs.next()) {
                Long id = rs.getLong("id");
                ListenPort listenPort = new ListenPort(id, rs.getLong("sipentity_id"), rs.getInt("portnumber"), rs
                        .getString("transportprotocol"), rs.getLong("sipdomain_id"), rs.getBoolean("endpoint"), rs
                        .getString("ipaddr_family"));

                listenPortMap.put(id, listenPort);
            }
            return listenPortMap;
        }
    };

    /**
     * Maps each sipmonresponsehandling row to a SipMonResponseHandling keyed by its id.
     */
    protected static final ResultSetMapper sipMonResponseHandlingMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, SipMonResponseHandling> map = new HashMap<Long, SipMonResponseHandling>();
            while (rs.next()) {
                Long id = rs.getLong("id");
                String type = rs.getString("type");
                // Only the exact type "up" sets the flag; any other value, including NULL, yields
                // false.
                boolean up = false;
                if ("up".equals(type)) {
                    up = true;
                }
                map.put(id, new SipMonResponseHandling(id, rs.getLong("sipentity_id"), up, rs.getString("response")));
            }
            return map;
        }
    };

    public SIPEntityDAO() {
        super(true);
    }

    /**
     * Rebuilds every index from the database. synchronized keeps two init runs from interleaving,
     * and the queries fill local maps without taking the lock, so readers keep seeing the previous
     * maps until the final swap.
     */
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + SIPEntityDAO.class.getSimpleName());
        }

        Map<Long, SIPEntity> entityMapTMP = new HashMap<Long, SIPEntity>();
        Map<FQDNOrIpAddr, Map<Long, SIPEntity>> entityAddressMapTMP = new HashMap<FQDNOrIpAddr, Map<Long, SIPEntity>>();
        Map<Long, Map<Long, SIPEntity>> entityLocationMapTMP = new HashMap<Long, Map<Long, SIPEntity>>();
        Map<Long, ListenPort> portIdMapTMP;
        Map<Long, SipMonResponseHandling> responseHandlingMapTMP;

        try {
            Object[] params = new Object[] {};

            // Every entity here is a fresh object from the database, so attaching ports and
            // handlings below never changes entities that readers may still hold from the current
            // maps.
            Map<Long, SIPEntity> databaseMap = (HashMap) dataSource.executeQuery(getSIPEntities, params, entityMapper);

            for (Map.Entry<Long, SIPEntity> e : databaseMap.entrySet()) {
                Long seId = e.getKey();
                SIPEntity entity = e.getValue();

                // Skipped entities are left out of all three indexes, so their ports and handlings
                // find no owner below and are only kept in the id maps.
                if (!ignoreSIPEntity(entity)) {
                    entityMapTMP.put(seId, entity);

                    // The primary address is indexed without an isNull check, unlike the second
                    // address and the SIP FQDN below.
                    FQDNOrIpAddr fqdnOrIpAddr = entity.getFQDNOrIpAddr();

                    // entityAddressMap: (Map<FQDNOrIpAddr, Map<Long,SIPEntity>>)
                    Map<Long, SIPEntity> map = entityAddressMapTMP.get(fqdnOrIpAddr);
                    if (map == null) {
                        map = new HashMap<Long, SIPEntity>();
                        entityAddressMapTMP.put(fqdnOrIpAddr, map);
                    }
                    map.put(seId, entity);

                    FQDNOrIpAddr fqdnOrIpAddr2 = entity.getFQDNOrIpAddr2();

                    // entityAddressMap: (Map<FQDNOrIpAddr, Map<Long,SIPEntity>>)
                    if (!fqdnOrIpAddr2.isNull()) {
                        map = entityAddressMapTMP.get(fqdnOrIpAddr2);
                        if (map == null) {
                            map = new HashMap<Long, SIPEntity>();
                            entityAddressMapTMP.put(fqdnOrIpAddr2, map);
                        }
                        map.put(seId, entity);
                    }

                    FQDNOrIpAddr sipFqdn = entity.getSIPFQDN();

                    // entityAddressMap: (Map<FQDNOrIpAddr, Map<Long,SIPEntity>>)
                    if (!sipFqdn.isNull()) {
                        map = entityAddressMapTMP.get(sipFqdn);
                        if (map == null) {
                            map = new HashMap<Long, SIPEntity>();
                            entityAddressMapTMP.put(sipFqdn, map);
                        }
                        map.put(seId, entity);
                    }

                    // If this id is null, HashMap groups such entities under the null key, and
                    // getSIPEntityByLocationId(null) then finds them.
                    Long locationId = entity.getRoutingorigination_id();

                    // entityLocationMap: (Map<Long, Map<Long,SIPEntity>>)
                    map = entityLocationMapTMP.get(locationId);
                    if (map == null) {
                        map = new HashMap<Long, SIPEntity>();
                        entityLocationMapTMP.put(locationId, map);
                    }
                    map.put(seId, entity);
                }
            }

            portIdMapTMP = (Map<Long, ListenPort>) dataSource.executeQuery(getAllListenPorts, params, listenPortMapper);
            // Each port is attached to its entity when that entity was loaded; ports of skipped or
            // unknown entities stay only in portIdMapTMP.
            for (ListenPort port : portIdMapTMP.values()) {
                SIPEntity entity = entityMapTMP.get(port.getSipEntityId());
                if (entity != null) {
                    entity.addListenPort(port);
                }
            }

            responseHandlingMapTMP = (HashMap) dataSource.executeQuery(getSipMonResponseHandling, params, sipMonResponseHandlingMapper);
            for (SipMonResponseHandling responseHandling : responseHandlingMapTMP.values()) {
                SIPEntity entity = entityMapTMP.get(responseHandling.getEntityId());
                if (entity != null) {
                    entity.addResponseHandling(responseHandling);
                }
            }

            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            handleFailureEvent(e);
            return;
        }

        // Acquire (global) Write Lock. Replace existing SIPEntityDAO collections (hashmaps) with the temporary ones.
        if (okay()) {
            lock.acquireWriteLock();
            try {
                entityMap = entityMapTMP;
                entityAddressMap = entityAddressMapTMP;
                entityLocationMap = entityLocationMapTMP;
                portIdMap = portIdMapTMP;
                responseHandlingMap = responseHandlingMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }
    
    /**
     * Called by both init and updateDAO, so a type filtered here is absent on a full load and is
     * also dropped when an update changes an entity to that type.
     */
    protected boolean ignoreSIPEntity(SIPEntity entity) {
        
        // Entities of type ENDPTCONC are skipped
        if ("ENDPTCONC".equals(entity.getType())) {
            return true;
        }
        
        return false;
    }

    /**
     * Map newEntity to the maps based on the FQDNOrIpAddr of the entity. The old entity is removed and its FQDNOrIpAddr
     * is unmapped.
     * 
     * @param newEntity
     *            Updated entity.
     */
    protected void updateMaps(SIPEntity newEntity) {
        // put returns the cached entity with the same id, whose index keys are removed first
        // because its addresses or location may differ from the new ones. Example: entity 7 moving
        // from address A to address B loses its entry under A, A's inner map is dropped once
        // empty, and 7 is then added under B.
        SIPEntity oldEntity = entityMap.put(newEntity.getId(), newEntity);
        if (oldEntity != null) {
            deleteEntityAddrMap(oldEntity, oldEntity.getFQDNOrIpAddr());
            deleteEntityAddrMap(oldEntity, oldEntity.getFQDNOrIpAddr2());
            deleteEntityAddrMap(oldEntity, oldEntity.getSIPFQDN());

            deleteLocationMap(oldEntity);
        }
        addEntityAddrMap(newEntity, newEntity.getFQDNOrIpAddr());
        addEntityAddrMap(newEntity, newEntity.getFQDNOrIpAddr2());
        addEntityAddrMap(newEntity, newEntity.getSIPFQDN());

        addLocationMap(newEntity);
    }

    /**
     * Update all SIPEntity maps for entityId deletion, also removing FQDNOrIpAddr mapping.
     * 
     * @param entityId
     *            id of entity to delete
     * @return entity that was deleted
     */
    protected SIPEntity delete(long entityId) {
        // Removing from the primary map first yields the cached entity, whose own addresses and
        // location decide which index entries to remove; an unknown id returns null and changes
        // nothing.
        SIPEntity entity = entityMap.remove(entityId);

        if (entity != null) {
            deleteEntityAddrMap(entity, entity.getFQDNOrIpAddr());
            deleteEntityAddrMap(entity, entity.getFQDNOrIpAddr2());
            deleteEntityAddrMap(entity, entity.getSIPFQDN());

            deleteLocationMap(entity);
        }
        return entity;
    }

    /**
     * Null addresses are never used as keys, so an entity without a second address or SIP FQDN
     * gets entries only for the addresses it has.
     */
    protected void addEntityAddrMap(SIPEntity entity, FQDNOrIpAddr fqdnOrIpAddr) {

        if (fqdnOrIpAddr.isNull()) {
            return;
        }

        Map<Long, SIPEntity> map = entityAddressMap.get(fqdnOrIpAddr);
        if (map == null) {
            map = new HashMap<Long, SIPEntity>();
            entityAddressMap.put(fqdnOrIpAddr, map);
        }
        map.put(entity.getId(), entity);
    }

    /**
     * Only the given entity's id is removed from the inner map; other entities sharing the address
     * stay, and the key is dropped once no entity is left under it.
     */
    protected void deleteEntityAddrMap(SIPEntity oldEntity, FQDNOrIpAddr fqdnOrIpAddr) {

        Map<Long, SIPEntity> map = entityAddressMap.get(fqdnOrIpAddr);
        if (map != null) {
            map.remove(oldEntity.getId());
            if (map.isEmpty()) {
                entityAddressMap.remove(fqdnOrIpAddr);
            }
        }
    }

    /**
     * Same grouping as in init, keyed by routing origination id; a null id groups under the
     * HashMap null key.
     */
    protected void addLocationMap(SIPEntity entity) {
        Long locationId = entity.getRoutingorigination_id();
        Map<Long, SIPEntity> map = entityLocationMap.get(locationId);
        if (map == null) {
            map = new HashMap<Long, SIPEntity>();
            entityLocationMap.put(locationId, map);
        }
        map.put(entity.getId(), entity);
    }

    /**
     * Mirrors deleteEntityAddrMap for the location index, dropping the location key once its inner
     * map is empty.
     */
    protected void deleteLocationMap(SIPEntity oldEntity) {
        Long locationId = oldEntity.getRoutingorigination_id();
        Map<Long, SIPEntity> map = entityLocationMap.get(locationId);
        if (map != null) {
            map.remove(oldEntity.getId());
            if (map.isEmpty()) {
                entityLocationMap.remove(locationId);
            }
        }
    }

    /**
     * Change the state of the {@link SIPEntityDAO} according to the {@link DAOTableEvent}.
     * 
     * @param event
     */
    public void updateDAO(DAOTableEvent event) {
        // Events for tables outside getDependentTables, or without an operation, are ignored and
        // nothing is locked or reported.
        DAOReplicationEvent.OperationType operation = event.getOperation();
        boolean locked = false;

        String tableName = event.getTableName();

        if (getDependentTables().contains(tableName) && (operation != null)) {
            Long id = event.getKey();
            if (log.isFineEnabled()) {
                log.fine("updateDAO: " + operation + " " + tableName + " " + id);
            }
            SIPEntity oldEntity = null;
            SIPEntity newEntity = null;

            // The whole change runs under the write lock, and the locked flag tracks whether the
            // catch or the finally block still has to release it, so it is released exactly once.
            lock.acquireWriteLock();
            locked = true;
            try {

                if ("sipentity".equals(tableName)) {
                    // A delete removes the entity from every index and keeps it as oldEntity, so
                    // listeners receive it with a null newEntity.
                    if (operation == DAOReplicationEvent.OperationType.DELETE) {
                        oldEntity = delete(id);
                    }
                    if (operation == DAOReplicationEvent.OperationType.UPDATE
                            || operation == DAOReplicationEvent.OperationType.INSERT) {
                        Object[] params = new Object[] { id };
                        // Inserts and updates re-read the row rather than trusting the event, and
                        // a row that is gone by then raises DMException, which leads to reinit.
                        Map<Long, SIPEntity> databaseMap = (Map<Long, SIPEntity>) dataSource.executeQuery(getSIPEntity, params,
                                entityMapper);
                        newEntity = databaseMap.get(id);
                        if (newEntity == null) {
                            throw new DMException("updateDAO: failed to read SIPEntity[id=" + id + "] from database");
                        }

                        // An entity of a skipped type is treated as absent: an update then removes
                        // the cached entity, and an insert adds nothing.
                        if (ignoreSIPEntity(newEntity)) {
                            if (log.isFineEnabled()) {
                                log.fine("updateDAO: ignoring " + newEntity);
                            }
                            newEntity = null;
                        }
                        if (operation == DAOReplicationEvent.OperationType.UPDATE) {
                            if (newEntity == null) {
                                oldEntity = delete(id);
                            } else {
                                // Only updates fetch the cached entity, so an insert reports a
                                // null oldEntity; newEntity.update receives the cached entity
                                // before updateMaps swaps the new object into every index.
                                oldEntity = getSIPEntity(id);
                                if (oldEntity != null) {
                                    newEntity.update(oldEntity);
                                }
                            }
                        }
                        if (newEntity != null) {
                            updateMaps(newEntity);
                        }
                        if (log.isFineEnabled()) {
                            log.fine("updateDAO: SIPEntity[id=" + id + "] is now " + entityMap.get(id));
                        }
                    }
                } else if (tableName.equals("listenport")) {
                    // The cached port is removed first and detached from its entity, and a copy of
                    // that entity is kept as oldEntity, because the entity itself is changed in
                    // place and would otherwise show the same ports before and after.
                    ListenPort port = portIdMap.remove(id);
                    if (port != null) {
                        SIPEntity entity = entityMap.get(port.getSipEntityId());
                        if (entity != null) {
                            oldEntity = new SIPEntity(entity);
                            entity.removeListenPort(port);
                            newEntity = entity;
                        }
                    }

                    // For inserts and updates the port is read again; a missing port row, or an
                    // owner entity that is not cached, raises DMException and leads to reinit.
                    if (operation != DAOReplicationEvent.OperationType.DELETE) {
                        Object[] params = new Object[] { id };
                        Map<Long, ListenPort> map = (Map<Long, ListenPort>) dataSource.executeQuery(getListenPortById, params,
                                listenPortMapper);
                        port = map.get(id);

                        if (port == null) {
                            throw new DMException("Listen port does not exist for " + operation + " event");
                        }
                        SIPEntity entity = entityMap.get(port.getSipEntityId());
                        if (entity == null) {
                            throw new DMException("Listen port entity does not exist for " + operation + " event");
                        }
                        portIdMap.put(port.getId(), port);
                        // The snapshot is taken only once. If an update moved the port to another
                        // entity, oldEntity stays the copy of the previous owner while newEntity
                        // is the new owner.
                        if (oldEntity == null) {
                            oldEntity = new SIPEntity(entity);
                        }
                        entity.addListenPort(port);
                        newEntity = entity;
                    }
                } else if ("sipmonresponsehandling".equals(tableName)) {
                    // Handlings are removed and re-added on the live entity, without any snapshot,
                    // so oldEntity and newEntity stay null and no listener call follows this
                    // branch.
                    SipMonResponseHandling handling = responseHandlingMap.remove(id);
                    if (handling != null) {
                        SIPEntity entity = getSIPEntity(handling.getEntityId());
                        if (entity != null) {
                            entity.removeResponseHandling(id);
                        }
                    }
                    if (operation != DAOReplicationEvent.OperationType.DELETE) {
                        Object[] params = new Object[] { id };
                        Map<Long, SipMonResponseHandling> handlings = (HashMap)
                                dataSource.executeQuery(getSipMonResponseHandlingById, params, sipMonResponseHandlingMapper);
                        handling = handlings.get(id);
                        // Unlike the listen port branch, a handling whose row is gone or whose
                        // entity is not cached is silently left out instead of raising an
                        // exception.
                        if (handling != null) {
                            SIPEntity entity = getSIPEntity(handling.getEntityId());
                            if (entity != null) {
                                entity.addResponseHandling(handling);
                                responseHandlingMap.put(id, handling);
                            }
                        }
                    }
                }
            } catch (DMException e) {
                // The write lock is released before reinit, and locked is set to false so the
                // finally block does not release it a second time.
                if (locked) {
                    lock.releaseWriteLock();
                    locked = false;
                }
                log.error("Error updating " + SIPEntityDAO.class.getSimpleName() + " object; re-initializing", e);
                // After a full reload the partial old/new pair no longer describes the change, so
                // both are cleared and no listener call is made for this event.
                newEntity = oldEntity = null;
                reinit();
                if (!okay()) {
                    log.error(getClass().getSimpleName() + " Reinit NOT successful!");
                    return;
                }
            } finally {
                if (locked) {
                    lock.releaseWriteLock();
                    locked = false;
                }
            }

            // Listeners are called after the lock is released, with oldEntity null for an insert
            // and newEntity null for a removal.
            if (oldEntity != null || newEntity != null) {
                updateListeners(oldEntity, newEntity);
            }

            if (log.isFineEnabled()) {
                log.fine("updateDAO: " + operation + " " + tableName + " " + id + " successful");
            }

            return;
        }
    }

    /**
     * Given two sets of IDs, find ones that were removed.
     * 
     * @param oldEntityIds
     *            List of IDs.
     * @param newEntityIds
     *            List of IDs.
     * @return List of IDs that are in oldEntityIds but not in newEntityIds.
     */
    protected List<Long> findMissingIds(List<Long> oldEntityIds, List<Long> newEntityIds) {
        // A null old list gives an empty result, while a null new list with a non-empty old list
        // throws on contains. Example: old [1, 2, 3] and new [2, 4] give [1, 3]; each contains
        // call scans the list, so the cost grows with the product of both sizes.
        List<Long> missingIds = new ArrayList<Long>();
        if (oldEntityIds == null) {
            return missingIds;
        }
        for (Long oldId : oldEntityIds) {
            if (!newEntityIds.contains(oldId)) {
                missingIds.add(oldId);
            }
        }
        return missingIds;
    }

    /**
     * Given two sets of IDs, find new ones.
     * 
     * @param oldEntityIds
     *            List of IDs.
     * @param currentEntityIds
     *            List of IDs.
     * @return List of IDs that are in currentEntityIds but not in oldEntityIds.
     */
    protected List<Long> findNewIds(List<Long> oldEntityIds, List<Long> currentEntityIds) {
        List<Long> newIds;
        // With a null old list the current list itself is returned, not a copy, so later changes
        // to either list show through. Example: old [1, 2] and current [2, 3] give [3].
        if (oldEntityIds == null) {
            newIds = currentEntityIds;
        } else {
            newIds = new ArrayList<Long>();
            for (Long neId : currentEntityIds) {
                if (!oldEntityIds.contains(neId)) {
                    newIds.add(neId);
                }
            }
        }
        return newIds;
    }

    /**
     * @see DataAccessObject
     */
    public List<String> getDependentTables() {
        // A new list is built on each call; updateDAO uses it to decide whether an event concerns
        // this cache.
        List<String> list = new ArrayList<String>();
        list.add("sipentity");
        list.add("listenport");
        list.add("sipmonresponsehandling");
        return list;
    }

    /**
     * Returns SIP Entity object by Id.
     * 
     * @param entityId
     *            the SIP Entity Id
     * @return SIP Entity object or null if object doesn't exist
     */
    public SIPEntity getSIPEntity(Long entityId) {
        // Returns the cached instance itself, so changes that updateDAO makes in place to its
        // ports and handlings are visible to the caller.
        lock.acquireReadLock();
        try {
            return entityMap.get(entityId);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * 
     * Returns a map of all SIP Entity objects keyed by Id
     * 
     * @return Map
     */
    @SMConsole(description = "Get all provisioned SIPEntities.")
    public Map<Long, SIPEntity> getAllSIPEntities() {
        lock.acquireReadLock();
        try {
            // This is a read-only view of a copy taken under the lock, so later changes from
            // updateDAO or init do not show through it.
            return Collections.unmodifiableMap(new HashMap<Long, SIPEntity>(entityMap));
        } finally {
            lock.releaseReadLock();
        }
    }

    @SMConsole(description = "Get all SIPEntities by address.")
    public Map<FQDNOrIpAddr, Map<Long, SIPEntity>> getEntityAddressMap() {
        lock.acquireReadLock();
        try {
            // A copy taken under the lock, inner maps too, since updateDAO changes both in place.
            Map<FQDNOrIpAddr, Map<Long, SIPEntity>> copy = new HashMap<FQDNOrIpAddr, Map<Long, SIPEntity>>();
            for (Map.Entry<FQDNOrIpAddr, Map<Long, SIPEntity>> e : entityAddressMap.entrySet()) {
                copy.put(e.getKey(), new HashMap<Long, SIPEntity>(e.getValue()));
            }
            return Collections.unmodifiableMap(copy);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * 
     * Returns list of SIP Entity objects that has the provided IP Address.
     * 
     * @param address
     *            the IP Address provided
     * @return List
     */
    public List<SIPEntity> getSIPEntityByAddress(String address) {
        // The key is built from the raw string, while the stored addresses were lowercased when
        // read from the database.
        FQDNOrIpAddr fqdnOrIpAddr = new FQDNOrIpAddr(address);
        List<SIPEntity> entityList = new ArrayList<SIPEntity>();
        lock.acquireReadLock();
        try {
            // Entities with the same address from any of their three address fields are all
            // returned, copied into a new list under the lock.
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
     * Returns map of Routing origination Id to the SIP Entity objects in that Routing origination.
     * 
     * @return Map
     */
    @SMConsole(description = "Get all SIPEntities by location.")
    public Map<Long, Map<Long, SIPEntity>> getEntityLocationMap() {
        lock.acquireReadLock();
        try {
            // A copy taken under the lock, inner maps too, since updateDAO changes both in place.
            Map<Long, Map<Long, SIPEntity>> copy = new HashMap<Long, Map<Long, SIPEntity>>();
            for (Map.Entry<Long, Map<Long, SIPEntity>> e : entityLocationMap.entrySet()) {
                copy.put(e.getKey(), new HashMap<Long, SIPEntity>(e.getValue()));
            }
            return Collections.unmodifiableMap(copy);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Returns list of SIP Entity objects in the corresponding Routing Origination Id.
     * 
     * @param locationId
     *            the Routing Origination Id
     * @return List
     */
    public List<SIPEntity> getSIPEntityByLocationId(Long locationId) {
        List<SIPEntity> entityList = new ArrayList<SIPEntity>();
        lock.acquireReadLock();
        try {
            // An unknown location returns an empty list, never null.
            Map<Long, SIPEntity> map = entityLocationMap.get(locationId);
            if (map != null) {
                entityList.addAll(map.values());
            }
        } finally {
            lock.releaseReadLock();
        }
        if (log.isFinestEnabled()) {
            log.finest("getSIPEntityByLocationId(" + locationId + ") returned " + entityList);
        }
        return entityList;
    }

    /**
     * Return the Listen Ports of a SIP Entity
     * 
     * @param sipEntityId
     *            the SIP Entity Id to get listen ports for
     * @return List, or null if the entity doesn't exist
     */
    @SMConsole(parameterNames = "sipEntityId", description = "Given some SIP Entity id, pull out the listen ports associated with it.")
    public List<ListenPort> getListenPorts(Long sipEntityId) {
        // This read takes the read lock and returns the entity's own port list.
        lock.acquireReadLock();
        try {
            SIPEntity se = entityMap.get(sipEntityId);
            // A null return means the entity is not cached, which differs from an entity that has
            // no ports.
            return se == null ? null : se.getListenPorts();
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Search for a listen port matching the fields passed in
     * 
     * @param portnumber
     * @param transportprotocol
     * @param ipAddrFamily
     * @param endpoint
     * @param sipEntityId
     * @return The listen port matching these fields, otherwise, null
     */
    public ListenPort getListenPort(Integer portnumber, String transportprotocol, IPAddress.IPAddressFamily ipAddrFamily,
            Boolean endpoint, Long sipEntityId) {
        lock.acquireReadLock();
        try {
            // The search is done by the entity over its own ports; an unknown entity gives null,
            // just like a port that does not match.
            SIPEntity entity = entityMap.get(sipEntityId);
            if (entity == null) {
                return null;
            }
            return entity.getListenPort(portnumber, transportprotocol, ipAddrFamily, endpoint);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Returns the {@link #entityMap}.
     */
    protected Object getMainCollection() {
        // Returns the live map without taking the lock, so callers see later swaps made by init
        // only when they call again.
        return entityMap;
    }

    protected void handleFailureEvent(Exception e) {
        // Used when init fails, passing this DAO so the alarm can name the failing data source.
        GenericAlarmHandler.handleFailureEvent(this, e);
    }
}
