package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.alarming.datamgr.BSMNoJaltatiaLspAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.BSMNoJaltatiaLspAlarmException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.ListenPort;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.asm.datamgr.objectapi.SipMonResponseHandling;
import com.jaltatia.common.logging.client.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access object for SIP entities at the branch.
 */
public class BranchSIPEntityDAO extends SIPEntityDAO {
    private static final Logger log = AsmLogger.getLogger(BranchSIPEntityDAO.class);

    // get the IDs of all SIP entities linked to me (in either direction)
    protected static final String getLinkEntities = "SELECT entity2_id FROM entitylink WHERE entity1_id = ?"
                                                    + " UNION SELECT entity1_id FROM entitylink WHERE entity2_id = ?";

    // get the entity IDs of all core SMs
    protected static final String getCoreSMs = "SELECT sipentity_id FROM asminstance WHERE sm_type = 'SM'";

    // entity ID of entity serving as trunk GW.
    protected Long trunkGatewayId = null;

    /**
     * Maps the result sets thus obtained into a collection.
     */
    protected static final ResultSetMapper linkEntitiesMapper = new ResultSetMapper() {
        // Returns a set, never null, so callers can add to it directly.
        public Object mapResults(ResultSet rs) throws SQLException {
            Set<Long> entities = new HashSet<Long>();
            while (rs.next()) {
                // The UNION takes its column names from the first SELECT, so "entity2_id" also
                // holds the entity1_id values of the second half. UNION already removes duplicates
                // and the set removes any left.
                entities.add(rs.getLong("entity2_id"));
            }
            return entities;
        }
    };

    /**
     * Collects the entity IDs of all rows with sm_type 'SM'. No rows gives an empty set.
     */
    protected static final ResultSetMapper coreSMMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            Set<Long> entities = new HashSet<Long>();
            while (rs.next()) {
                entities.add(rs.getLong("sipentity_id"));
            }
            return entities;
        }
    };

    /**
     * init is synchronized, so rebuilds never run at the same time. Each one builds private maps
     * first.
     */
    @SuppressWarnings("unchecked")
    public synchronized void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + BranchSIPEntityDAO.class.getSimpleName());
        }

        // temporary maps that will replace the live ones only if we get
        // through the initialization
        // successfully
        Map<Long, SIPEntity> entityMapTMP = new HashMap<Long, SIPEntity>();
        // Keyed by address. Each value holds every entity sharing that address, keyed by entity
        // ID.
        Map<FQDNOrIpAddr, Map<Long, SIPEntity>> entityAddressMapTMP = new HashMap<FQDNOrIpAddr, Map<Long, SIPEntity>>();
        Map<Long, ListenPort> portIdMapTMP = new HashMap<Long, ListenPort>();
        Map<Long, SipMonResponseHandling> responseHandlingMapTMP = new HashMap<Long, SipMonResponseHandling>();
        Long trunkGatewayIdTMP = null;

        try {
            // my ID (null if unknown)
            Long mySIPEntityId = getDataMgr(AsmInstanceDAO.class)
                .getMySIPEntityId();
            if (mySIPEntityId == null) {
                if (log.isFinerEnabled()) {
                    log.fine("Don't know my SIP entity ID - giving up");
                }
                // Without our own ID we report OKAY but return before the swap below, so the maps
                // from the last successful run stay live.
                setStatus(DataMgr.Status.OKAY);
                return;
            }

            // query my own properties from the database
            SIPEntity myEntity = makeSIPEntity(mySIPEntityId, entityMapTMP, entityAddressMapTMP,
                portIdMapTMP, responseHandlingMapTMP);
            if (log.isFineEnabled()) {
                log.fine("added my entity: " + myEntity);
            }

            // obtain the LSP IP address by resolving the LSP host name
            String lspAddress = getLSPAddress();
            // A missing LSP address raises an alarm but does not stop init. The run then finds no
            // trunk gateway and adds no LSP FS pseudo entity. isCorrected retries the lookup and
            // reinitializes once the address resolves.
            if (lspAddress == null) {
                // No LSP address
                // Raise alarm
                Exception e = new BSMNoJaltatiaLspAlarmException(
                    "No address for the LSP found in /etc/hosts");
                GenericAlarmHandler.handleFailureEvent(this, e);
            }

            // get my feature server
            Long myFeatureServerId = getDataMgr(
                BranchFeatureServerDAO.class).getFeatureServerId();

            // get the other feature servers
            List<Long> myOtherFeatureServerIds = getDataMgr(
                BranchFeatureServerDAO.class).getOtherFeatureServerIds();
            if (log.isFineEnabled()) {
                log.fine("feature server = " + myFeatureServerId + ", other feature servers = "
                         + myOtherFeatureServerIds);
            }

            // obtain the adaptation ID for the branch
            Long branchAdaptationId = null;
            // Without an AsmInstance there is no branch adaptation, and the trunk gateway and FS
            // keep their own adaptation IDs.
            AsmInstance myInstance = getDataMgr(AsmInstanceDAO.class)
                .getMyAsmInstance();
            if (myInstance != null) {
                branchAdaptationId = myInstance.getBranchAdaptationId();
            }

            // obtain the entity IDs for all the links
            Object[] params = { mySIPEntityId, mySIPEntityId };
            // The same ID fills both placeholders, so links in either direction are found.
            Set<Long> entities = (Set<Long>) dataSource.executeQuery(getLinkEntities, params,
                linkEntitiesMapper);
            if (log.isFineEnabled()) {
                log.fine("links exist to entities: " + entities);
            }

            // obtain the IDs of all core SMs
            Set<Long> coreSMs = (Set<Long>) dataSource.executeQuery(getCoreSMs, new Object[0],
                coreSMMapper);
            if (log.isFineEnabled()) {
                log.fine("core SM entities: " + coreSMs);
            }
            // Core SMs are handled as if linked. An SM that is also linked appears once because
            // the set drops duplicates.
            entities.addAll(coreSMs);

            // for all direct connections except to our feature servers: create the entity
            // instances and their
            // subitems, and add to the maps as necessary
            for (Long entityId : entities) {
                // ignore the connection to our own feature server
                if (entityId.equals(myFeatureServerId)) {
                    continue;
                }
                // The other feature servers are never loaded as entities. The list must not be
                // null.
                if (myOtherFeatureServerIds.contains(entityId)) {
                    continue;
                }

                // query the entity properties from the database
                SIPEntity entity = querySIPEntity(entityId);
                // querySIPEntity throws instead of returning null, so one linked ID with no
                // sipentity row fails the whole init.
                if (ignoreSIPEntity(entity)) {
                    continue;
                }

                // if the entity acts as a gateway...
                if ((trunkGatewayIdTMP == null) && (entity != null) && entity.getIsCM()
                    && (lspAddress != null)) {
                    // use the LSP IP address for this GW
                    entity.setFqdnoripaddr(lspAddress);

                    // Only the first CM entity reached while an LSP address is known becomes the
                    // trunk gateway, and it takes the LSP address. HashSet iteration order is
                    // unspecified, so with several CM entities the pick is not fixed.
                    if (branchAdaptationId != null) {
                        entity.setAdaptation_id(branchAdaptationId);
                    }

                    // mark this entity as the trunk GW
                    trunkGatewayIdTMP = entity.getId();

                    if (log.isFineEnabled()) {
                        log.fine("added LSP GW entity: " + entity);
                    }
                } else {
                    if (log.isFineEnabled()) {
                        log.fine("added entity: " + entity);
                    }
                }

                // Get all the SIP response that need to be checked.
                params = new Object[] { entityId };
                // Listen ports are passed as null, so addEntityToMaps fetches them itself.
                @SuppressWarnings("unchecked")
                Map<Long, SipMonResponseHandling> handlings = (Map<Long, SipMonResponseHandling>) dataSource
                    .executeQuery("SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE sipentity_id = ?",
                        params, sipMonResponseHandlingMapper);

                // add everything to the maps
                addEntityToMaps(entity, null, handlings, entityMapTMP, entityAddressMapTMP,
                    portIdMapTMP, responseHandlingMapTMP);
            }

            // create a pseudo entity for the LSP FS (which we don't know from
            // sipentity)
            if ((lspAddress != null) && (myFeatureServerId != null)) {
                // query my FS own properties from the database
                SIPEntity fsEntity = querySIPEntity(myFeatureServerId);

                // Get the FS adaptation id before modifying the MyEntity to point to the FS
                Long fsAdaptationId;
                // This must be decided before myEntity's outbound proxy changes. The branch
                // adaptation applies only when no trunk gateway took it; otherwise the FS keeps
                // its own.
                if ((trunkGatewayIdTMP == null) && (branchAdaptationId != null)) {
                    // no GW found: the FS uses the adaptation id of the branch
                    fsAdaptationId = branchAdaptationId;
                } else {
                    // The FS adaptation used by the remaining components
                    fsAdaptationId = fsEntity.getAdaptation_id();
                }

                // if no trunk gateway was found...
                if (trunkGatewayIdTMP == null) {
                    // my outboundproxy_id points to my own FS
                    myEntity.setOutboundproxy_id(myFeatureServerId);
                } else {
                    // my outboundproxy_id points to the trunk gateway
                    myEntity.setOutboundproxy_id(trunkGatewayIdTMP);
                }

                // Determine the address family from the LSP address
                SIPEntity.IPAddrFamilyType ipAddressFamilyforLsp = getLSPAddressFamily();

                // create a pseudo entity for my FS (not relevant since the
                // sipentity table doesn't
                // know the FS) - only useful to determine the address
                SIPEntity entity = new SIPEntity(myFeatureServerId.longValue(), // the DB ID
                    "CM", // pretend that the FS is a CM
                    ipAddressFamilyforLsp.toString(), // address family of the LSP address
                    lspAddress, // the predefined FS is always on the LSP
                    null, null, "jaltatia-lsp-fs", // name (only used by
                    // SipDestination.toString())
                    false, // use RFC 3263
                    fsAdaptationId, // the correct adaptation ID
                    null, // no outboundproxy
                    null, // no routing origination
                    fsEntity.getTimer_bf_secs(), // use same value as (real)
                    // FS
                    Boolean.TRUE, // do monitoring
                    1, // monitor: proactive timer
                    1, // monitor: reactive timer
                    10, // monitor: retries
                    SIPEntity.CDRSetting.none, // CDR setting
                    false, // CAC capability
                    null, null, // outgoing call bandwidth sharing id:
                    // 1&2
                    null, null, // tcp and tls failover port
                    null, null, // tcp and tls failover port v6
                    // use same value as (real) FS
                    fsEntity.getPreferredHandleType(), // commprofile type for preferred handle
                    fsEntity.isSecurable(), // securable
                    false); // IP address tolerant entity

                // query the monitoring parameters from the database
                params = new Object[] { myFeatureServerId };
                // The pseudo entity reuses the real FS ID and takes the FS's response handlings
                // and listen ports. The loop skipped that ID, so nothing else claims it in
                // entityMap.
                @SuppressWarnings("unchecked")
                Map<Long, SipMonResponseHandling> handlings = (Map<Long, SipMonResponseHandling>) dataSource
                    .executeQuery("SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE sipentity_id = ?",
                        params, sipMonResponseHandlingMapper);

                // add everything to the maps
                addEntityToMaps(entity, null, handlings, entityMapTMP, entityAddressMapTMP,
                    portIdMapTMP, responseHandlingMapTMP);
                if (log.isFineEnabled()) {
                    log.fine("added LSP FS entity: " + entity);
                }
            }

            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            // The alarm handler gets the same exception that is logged, and the live maps are
            // kept.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        } finally {
            // make sure the status is not left uninitialized
            if (uninitialized()) {
                setStatus(DataMgr.Status.FAIL);
            }
        }
        // The swap runs only after a full pass. An early return, a DMException or any other
        // exception leaves the live maps and trunkGatewayId as they were.
        if (okay()) {
            // if we got this far, swap the data structures, otherwise we keep
            // the current data
            lock.acquireWriteLock();
            // All five fields are replaced under one write lock, so readers never see maps from
            // two different runs mixed together.
            try {
                entityMap = entityMapTMP;
                entityAddressMap = entityAddressMapTMP;
                portIdMap = portIdMapTMP;
                responseHandlingMap = responseHandlingMapTMP;
                trunkGatewayId = trunkGatewayIdTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    /**
     * Every table event rebuilds all maps, not just the changed rows.
     */
    public void updateDAO(DAOTableEvent event) {
        if (log.isFinerEnabled()) {
            log.fine("updateDAO: reinitialize");
        }
        reinit();
    }

    /**
     * Any object change also leads to a full rebuild.
     */
    public void objectChanged(Object oldObject, Object newObject) {
        if (log.isFinerEnabled()) {
            log.fine("objectChanged(" + oldObject + ", " + newObject + ")");
        }
        // reinitialize the DAO
        reinit();
    }

    // whenever tables in this list are changed, we reinitialize our maps
    public List<String> getDependentTables() {
        // The list from the superclass is added to, so it must be modifiable. A change to any
        // listed table triggers updateDAO.
        List<String> list = super.getDependentTables();
        list.add("entitylink");
        list.add("asminstance");
        return list;
    }

    /**
     * Query a SIP entity from the database.
     * 
     * @param id The entity ID
     * @return The entity
     */
    private SIPEntity querySIPEntity(Long id) throws DMException {
        Object[] params = { id };
        @SuppressWarnings("unchecked")
        Map<Long, SIPEntity> dbEntityMap = (HashMap<Long, SIPEntity>) dataSource.executeQuery(
            "SELECT id, entitytype, ipaddr_family_type, fqdnoripaddr, fqdnoripaddr2, sip_fqdn, name, userfc3263, adaptation_id, outboundproxy_id, routingorigination_id, timer_bf_secs, do_monitoring, monitor_proactive_secs, monitor_reactive_secs, monitor_retries, monitor_okresponses, cdrsetting, cac_capable, bandwidth_sharing_sm1_id, bandwidth_sharing_sm2_id, tcp_failover_port, tls_failover_port, tcp_failover_port_v6, tls_failover_port_v6, commprofile_type_for_preferredhandle, securable, ipaddr_tolerant, routing_siploadbalancer_id FROM sipentity WHERE id = ?",
            params, entityMapper);
        SIPEntity entity = dbEntityMap.get(id);
        if (entity == null) {
            throw new DMException("Couldn't read SIPEntity with ID " + id);
        }
        return entity;
    }

    /**
     * Create a SIP entity instance.
     * 
     * @param id The entity ID
     * @param entityMap The map of entities
     * @param portIdMap The map listen ports, keyed by their ID
     * @param addressMap Map of all entities, keyed by their host address
     * @param responseHandlingMap Map of response handlings, keyed by their ID
     * @return The entity
     */
    private SIPEntity makeSIPEntity(Long id, Map<Long, SIPEntity> entityMap,
                                    Map<FQDNOrIpAddr, Map<Long, SIPEntity>> addressMap,
                                    Map<Long, ListenPort> portIdMap,
                                    Map<Long, SipMonResponseHandling> responseHandlingMap)
                                                                                          throws DMException {
        SIPEntity entity = querySIPEntity(id);

        // query the transport protocols from the database
        Object[] params = { id };
        @SuppressWarnings("unchecked")
        Map<Long, ListenPort> listenPorts = (Map<Long, ListenPort>) dataSource.executeQuery(
            "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE sipentity_id=?",
            params, listenPortMapper);

        // query the monitoring parameters from the database
        @SuppressWarnings("unchecked")
        Map<Long, SipMonResponseHandling> handlings = (Map<Long, SipMonResponseHandling>) dataSource
            .executeQuery("SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE sipentity_id = ?",
                params, sipMonResponseHandlingMapper);

        // add everything to the maps
        addEntityToMaps(entity, listenPorts, handlings, entityMap, addressMap, portIdMap,
            responseHandlingMap);
        return entity;
    }

    /**
     * Add the SIP entity and the subinstances to all the necessary maps.
     * 
     * @param entity The entity
     * @param listenPorts The listen ports of the entity
     * @param handlings The entity's response handlings
     * @param entityMap The map of entities
     * @param portIdMap The map listen ports, keyed by their ID
     * @param addressMap Map of all entities, keyed by their host address
     * @param responseHandlingMap Map of response handlings, keyed by their ID
     */
    @SuppressWarnings("unchecked")
    private void addEntityToMaps(SIPEntity entity, Map<Long, ListenPort> listenPorts,
                                 Map<Long, SipMonResponseHandling> handlings,
                                 Map<Long, SIPEntity> entityMap,
                                 Map<FQDNOrIpAddr, Map<Long, SIPEntity>> addressMap,
                                 Map<Long, ListenPort> portIdMap,
                                 Map<Long, SipMonResponseHandling> responseHandlingMap)
                                                                                       throws DMException {
        // One entity is indexed under its primary address, its second address and its SIP FQDN.
        // The last two are skipped when isNull() is true.
        long id = entity.getId();

        // add to the map by ID
        entityMap.put(id, entity);

        // add to the map by IP address
        FQDNOrIpAddr ipaddr = entity.getFQDNOrIpAddr();
        // Each address maps to entities keyed by ID, because several entities can share one
        // address. Re-adding the same entity under the same address just replaces its own entry.
        Map<Long, SIPEntity> map = addressMap.get(ipaddr);
        if (map == null) {
            map = new HashMap<Long, SIPEntity>();
            addressMap.put(ipaddr, map);
        }
        map.put(id, entity);

        // add to the map by IP address
        FQDNOrIpAddr ipaddr2 = entity.getFQDNOrIpAddr2();
        if (!ipaddr2.isNull()) {
            map = addressMap.get(ipaddr2);
            if (map == null) {
                map = new HashMap<Long, SIPEntity>();
                addressMap.put(ipaddr2, map);
            }
            map.put(id, entity);
        }

        // add to the map by SIP FQDN
        FQDNOrIpAddr sipFQDN = entity.getSIPFQDN();
        if (!sipFQDN.isNull()) {
            map = addressMap.get(sipFQDN);
            if (map == null) {
                map = new HashMap<Long, SIPEntity>();
                addressMap.put(sipFQDN, map);
            }
            map.put(id, entity);
        }

        // Null listen ports mean the caller did not query them, so they are read from the DB here.
        // An empty map adds none.
        if (listenPorts != null) {
            // add the listen ports
            for (ListenPort port : listenPorts.values()) {
                entity.addListenPort(port);
                portIdMap.put(port.getId(), port);
            }
        } else {
            Map<Long, ListenPort> ports = (Map<Long, ListenPort>) dataSource.executeQuery(
                "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE sipentity_id=?",
                new Object[] { entity.getId() }, listenPortMapper);
            for (ListenPort port : ports.values()) {
                entity.addListenPort(port);
                portIdMap.put(port.getId(), port);
            }
        }

        // Null handlings add nothing. Unlike listen ports, they are never fetched here.
        if (handlings != null) {
            // add the monitoring parameters
            for (SipMonResponseHandling handling : handlings.values()) {
                entity.addResponseHandling(handling);

                // Add the objects to the responsehandling map
                responseHandlingMap.put(handling.getId(), handling);
            }
        }
    }

    /**
     * Alarm has been corrected: Retry the LSP IP address lookup.
     * 
     * @param alarm The alarm.
     * @return true if the alarm has been corrected.
     */
    protected boolean isCorrected(GenericAlarm alarm) {
        // Returns true only when the LSP name now resolves, and only then reinitializes. Other
        // alarm types go to the superclass.
        if (alarm instanceof BSMNoJaltatiaLspAlarm) {
            if (log.isFinerEnabled()) {
                log.finer("isCorrected(" + alarm + ")");
            }
            if (getLSPAddress() != null) {
                if (log.isFineEnabled()) {
                    log.fine("get LSP address from /etc/host alarm cleared, reinitialize the DAO");
                }

                // Reinitialize the SIPEntityDao.
                reinit();
                return true;
            }
            return false;
        } else {
            return super.isCorrected(alarm);
        }
    }

    @SMConsole(description = "Get entity ID of the trunk gateway.")
    public Long getTrunkGatewayId() {
        return trunkGatewayId;
    }

    @SMConsole(description = "Get IP address of the LSP.")
    public String getLSPAddress() {
        try {
            // Resolves the host name through the platform resolver and returns the address as a
            // literal string. Callers treat null as "no LSP".
            return InetAddress.getByName("jaltatia-lsp").getHostAddress();
        } catch (UnknownHostException e) {
            if (log.isFineEnabled()) {
                log.fine("Don't know the LSP address");
            }
            return null;
        }
    }

    public SIPEntity.IPAddrFamilyType getLSPAddressFamily() {
        String lspIPaddress = getLSPAddress();
        // The family follows the literal form of the resolved address. Without an address, IPv4 is
        // the default.
        if (lspIPaddress != null) {
            return IPAddress.isIPv6Address(lspIPaddress) ? SIPEntity.IPAddrFamilyType.IPv6
                                                        : SIPEntity.IPAddrFamilyType.IPv4;
        }
        if (log.isFineEnabled()) {
            log.fine("getLSPAddress() is :" + lspIPaddress);
        }
        /* Return IPv4, just in case */
        return SIPEntity.IPAddrFamilyType.IPv4;
    }

    /**
     * Get <i>all</i> listen ports of a given SIP entity from the DB.
     * 
     * @param sipEntityId The entity's ID
     * @return List of listen ports
     */
    @SuppressWarnings("unchecked")
    public List<ListenPort> getListenPorts(Long sipEntityId) {
        final String fcn_name = "getListenPorts";

        // check cache
        List<ListenPort> listenPorts = super.getListenPorts(sipEntityId);
        // A non-null cache hit is returned as is. Only a miss goes to the DB, and that result is
        // not put into the cache here.
        if (listenPorts != null) {
            return listenPorts;
        }

        Map<Long, ListenPort> ports = null;
        try {
            ports = (Map<Long, ListenPort>) dataSource.executeQuery(
                "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE sipentity_id=?",
                new Object[] { sipEntityId }, listenPortMapper);
        } catch (DMException e) {
            // The error is logged only. The caller gets an empty list, not null.
            log.error(fcn_name + ": " + "DMException while executing query="
                      + "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE sipentity_id=?");

        }

        // never return null, even if query fails
        if (ports == null) {
            ports = new HashMap<Long, ListenPort>();

        }
        return new ArrayList<ListenPort>(ports.values());
    }
}
