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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BranchSIPEntityDAO extends SIPEntityDAO {
  private static final Logger log = AsmLogger.getLogger(BranchSIPEntityDAO.class);

  /**
   * Entity links are undirected. An entity may be stored in either column, so both directions are
   * queried.
   */
  protected static final String getLinkEntities =
          "SELECT entity2_id FROM entitylink WHERE entity1_id = ? " +
                  "UNION SELECT entity1_id FROM entitylink WHERE entity2_id = ?";

  /**
   * Core SMs are loaded even when they are not linked to this branch.
   */
  protected static final String getCoreSMs =
          "SELECT sipentity_id FROM asminstance WHERE sm_type = 'SM'";

  // SIPEntity Id of the trunk gateway. Null until we can figure it out.
  protected Long trunkGatewayId = null;

  protected static final ResultSetMapper linkEntitiesMapper =
          new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
              Set<Long> entities = new HashSet<Long>();
              while (rs.next()) {
                // A UNION takes its column names from the first SELECT, so ids from both link
                // directions arrive under "entity2_id". Renaming or reordering the first SELECT's
                // column breaks this read.
                entities.add(rs.getLong("entity2_id"));
              }
              return entities;
            }
          };

  protected static final ResultSetMapper coreSMMapper =
          new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
              Set<Long> entities = new HashSet<Long>();
              while (rs.next()) {
                entities.add(rs.getLong("sipentity_id"));
              }
              return entities;
            }
          };

  // initializes the entity table
  // read all entities which are linked to, or the same as,
  // the branch SM, and all core SMs. Also, read the entity representing
  // the trunk gateway if there is one.
  @Override
  public synchronized void init() {
    if (log.isFineEnabled()) {
      log.fine("Initializing " + BranchSIPEntityDAO.class.getSimpleName());
    }
    // creating temp variables
    Map<Long, SIPEntity> entityMapTMP = new HashMap<Long, SIPEntity>();
    Map<FQDNOrIpAddr, Map<Long, SIPEntity>> entityAddressMapTMP =
            new HashMap<FQDNOrIpAddr, Map<Long, SIPEntity>>();
    Map<Long, ListenPort> portIdMapTMP = new HashMap<Long, ListenPort>();
    Map<Long, SipMonResponseHandling> responseHandlingMapTMP =
            new HashMap<Long, SipMonResponseHandling>();
    Long trunkGatewayIdTMP = null;
    try {

      // Get SIP entity for this host.  We can't do anything else without it.
      Long mySIPEntityId = ((AsmInstanceDAO) getDataMgr(AsmInstanceDAO.class)).getMySIPEntityId();
      if (mySIPEntityId == null) {
        log.fine("Don't know my SIP entity ID - giving up");
        // The status is OKAY even though nothing is loaded. Returning here skips the publish step,
        // so whatever tables were loaded before stay in use.
        setStatus(DataMgr.Status.OKAY);
        return;
      }

      SIPEntity myEntity =
              makeSIPEntity(mySIPEntityId,
                      entityMapTMP, entityAddressMapTMP, portIdMapTMP, responseHandlingMapTMP);
      if (log.isFineEnabled()) {
        log.fine("added my entity: " + myEntity);
      }
      String lspAddress = getLSPAddress();
      // A missing LSP address does not stop init. The alarm is cleared later by isCorrected, which
      // also triggers a reload.
      if (lspAddress == null) {
        // if we cannot determine the address of the LSP, raise an alarm and proceed
        Exception e = new BSMNoJaltatiaLspAlarmException(
                "No address for the LSP found in /etc/hosts");
        GenericAlarmHandler.handleFailureEvent(this, e);
      }

      // Feature Server entity id
      Long myFeatureServerId =
              ((BranchFeatureServerDAO) getDataMgr(
                      BranchFeatureServerDAO.class)).getFeatureServerId();
      if (log.isFineEnabled()) {
        log.fine("feature server = " + myFeatureServerId);
      }
      // Adaptation ID from the data mart
      Long branchAdaptationId = null;
      AsmInstance myInstance =
              ((AsmInstanceDAO) getDataMgr(AsmInstanceDAO.class)).getMyAsmInstance();
      if (myInstance != null) {
        branchAdaptationId = myInstance.getBranchAdaptationId();
      }
      // Find other entities.  We want every entity that's linked to this one
      // and all core SMs.
      Object[] params = {mySIPEntityId, mySIPEntityId};
      // The id is bound twice, once for each placeholder, so links are found whichever side of
      // entitylink this entity is stored on.
      Set<Long> entities = (Set<Long>) dataSource.executeQuery(getLinkEntities, params,
              linkEntitiesMapper);
      if (log.isFineEnabled()) {
        log.fine("links exist to entities: " + entities);
      }
      Set<Long> coreSMs = (Set<Long>) dataSource.executeQuery(getCoreSMs, new Object[]{},
              coreSMMapper);
      if (log.isFineEnabled()) {
        log.fine("core SM entities: " + coreSMs);
      }
      // A core SM that is also linked appears only once, because both collections are sets.
      entities.addAll(coreSMs);

      for (Long entityId : entities) {
        // ignore the feature server
        if (!entityId.equals(myFeatureServerId)) {
          SIPEntity entity = querySIPEntity(entityId);

          // if entity is of an entity type we don't look at, just ignore it.
          if (ignoreSIPEntity(entity)) {
            continue;
          }

          // If this is the trunk gateway, and we know the ip address of the LSP,
          // save away the trunk gateway ID.
          // We expect the first CM we see to be the trunk gateway.
          if (trunkGatewayIdTMP == null && entity != null && entity.getIsCM()
                  && lspAddress != null) {
            // if we have the LSP address, clobber the trunk GW's address with the LSP's
            // address.  Also, clobber the adaptation_id with the
            // adaptation ID that we read from the data mart.
            // These values are only changed in the local copy, not in the data mart.
            entity.setFqdnoripaddr(lspAddress);
            if (branchAdaptationId != null) {
              entity.setAdaptation_id(branchAdaptationId);
            }
            trunkGatewayIdTMP = entity.getId();
            if (log.isFineEnabled()) {
              log.fine("added LSP GW entity: " + entity);
            }
          } else if (log.isFineEnabled()) {
            log.fine("added entity: " + entity);
          }

          params = new Object[]{entityId};
          Map<Long, SipMonResponseHandling> handlings =
                  (Map<Long, SipMonResponseHandling>) dataSource.executeQuery(
                          "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE sipentity_id = ?",
                          params, sipMonResponseHandlingMapper);
          // No listen ports are passed, so only this host's own entity has its ports attached and
          // indexed in portIdMap.
          addEntityToMaps(entity, null, handlings,
                  entityMapTMP, entityAddressMapTMP, portIdMapTMP, responseHandlingMapTMP);
        }
      }
      // The LSP entity and the outbound proxy are set only when both the LSP address and the
      // feature server id are known. Otherwise myEntity keeps the outbound proxy read from the
      // database.
      if (lspAddress != null && myFeatureServerId != null) {
        // we create another fake SIP entity that represents the Jaltatia LSP
        // Query FS to get the adaptation_id
        SIPEntity fsEntity = querySIPEntity(myFeatureServerId);
        // Preserve the adaptation assigned for the trunk gateway if found.
        Long fsAdaptationId = fsEntity.getAdaptation_id();
        // With a trunk gateway, the LSP entity keeps the feature server's own adaptation. The data
        // mart adaptation has already gone to the gateway entity.
        if (trunkGatewayIdTMP == null && branchAdaptationId != null) {
          // default LSP adaptation only if no trunk gateway.
          fsAdaptationId = branchAdaptationId;
        }
        // Use the feature server as outbound proxy if no trunk gateway was identified.
        if (trunkGatewayIdTMP == null) {
          myEntity.setOutboundproxy_id(myFeatureServerId);
        } else {
          myEntity.setOutboundproxy_id(trunkGatewayIdTMP);
        }

        // Check IPv6 Address for LSP
        SIPEntity.IPAddrFamilyType ipAddressFamilyforLsp = getLSPAddressFamily();

        // This entity carries the feature server's id but the LSP's address, so lookups by that id
        // or address resolve to the LSP. Timer, handle type and securable are copied from the
        // feature server row.
        SIPEntity entity = new SIPEntity(
                myFeatureServerId,
                "CM",
                ipAddressFamilyforLsp.toString(),
                lspAddress,
                null,
                null,
                "jaltatia-lsp-fs",
                false,
                fsAdaptationId,
                null,
                null,
                fsEntity.getTimer_bf_secs(),
                true,
                1, 1, 10,
                SIPEntity.CDRSetting.none,
                false, null,
                null,
                null, null,
                null, null,
                fsEntity.getPreferredHandleType(),
								fsEntity.isSecurable(),
                false
        );

        params = new Object[]{myFeatureServerId};
        Map<Long, SipMonResponseHandling> handlings =
                (Map<Long, SipMonResponseHandling>) dataSource.executeQuery(
                        "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE sipentity_id = ?",
                        params, sipMonResponseHandlingMapper);
        addEntityToMaps(entity, null, handlings,
                entityMapTMP, entityAddressMapTMP, portIdMapTMP, responseHandlingMapTMP);
        if (log.isFineEnabled()) {
          log.fine("added LSP FS entity: " + entity);
        }
      }

      setStatus(DataMgr.Status.OKAY);
    } catch (DMException e) {
      setStatus(DataMgr.Status.FAIL);
      log.error("Error initializing " + getClass().getSimpleName(), e);
      GenericAlarmHandler.handleFailureEvent(this, e);      
      return;
    } finally {
      // Reached also when an unchecked exception escapes the try. The status then becomes FAIL
      // rather than staying uninitialized, and the exception still propagates.
      if (uninitialized()) {
        setStatus(DataMgr.Status.FAIL);
      }
    }

    // Everything is built in local maps and published only here, under the write lock. Readers see
    // either the old tables or the complete new ones. A failed or abandoned init leaves the
    // previous tables and trunkGatewayId in place.
    if (okay()) {
      // load the table only if everything went okay
      lock.acquireWriteLock();
      try {
        entityMap = entityMapTMP;
        entityAddressMap = entityAddressMapTMP;
        // Listen ports come only from this host's entity, so portIdMap holds just those ports.
        portIdMap = portIdMapTMP;
        responseHandlingMap = responseHandlingMapTMP;
        trunkGatewayId = trunkGatewayIdTMP;
      } finally {
        lock.releaseWriteLock();
      }
    }
  }

  // this class must override updateDAO(DAOTableEvent) to handle events
  // for the entitylink table
  // even without data replication
  @Override
  public void updateDAO(DAOTableEvent event) {
    log.fine("updateDAO: reinitialize");
    reinit();
  }

  // this class must override objectChanged() to handle events
  // for the asminstance table
  // even without data replication
  @Override
  public void objectChanged(Object oldObject, Object newObject) {
    log.fine("objectChanged(" + oldObject + ", " + newObject + ")");
    reinit();
  }

  @Override
  public List<String> getDependentTables() {
    List<String> list = super.getDependentTables();
    // Changes to these tables reach updateDAO or objectChanged, and both rebuild everything
    // through reinit.
    list.add("entitylink");
    list.add("asminstance");
    return list;
  }

  // get the entity corresponding to a particular entity ID
  private SIPEntity querySIPEntity(Long entityId) throws DMException {
    Object[] params = {entityId};
    Map<Long, SIPEntity> dbEntityMap =
            (HashMap<Long, SIPEntity>) dataSource.executeQuery(
                    "SELECT id, entitytype, ipaddr_family_type, fqdnoripaddr, fqdnoripaddr2, sip_fqdn, name, userfc3263, adaptation_id, outboundproxy_id, routingorigination_id, timer_bf_secs, do_monitoring, monitor_proactive_secs, monitor_reactive_secs, monitor_retries, monitor_okresponses, cdrsetting, cac_capable, bandwidth_sharing_sm1_id, bandwidth_sharing_sm2_id, tcp_failover_port, tls_failover_port, tcp_failover_port_v6, tls_failover_port_v6, commprofile_type_for_preferredhandle, securable, ipaddr_tolerant FROM sipentity WHERE id = ?",
                    params, entityMapper);
    // The mapper may return an empty map. This method never returns null; a missing row becomes a
    // DMException that fails the whole init.
    SIPEntity entity = dbEntityMap.get(entityId);
    if (entity == null) {
      throw new DMException("Couldn't read SIPEntity with ID " + entityId);
    }
    return entity;
  }

  // look up the SIPEntity with the specified ID, and
  // store it in the temp maps.
  private SIPEntity makeSIPEntity(Long entityId,
                                  Map<Long, SIPEntity> entityMap,
                                  Map<FQDNOrIpAddr, Map<Long, SIPEntity>> addressMap,
                                  Map<Long, ListenPort> portIdMap,
                                  Map<Long, SipMonResponseHandling> responseHandlingMap)
          throws DMException {
    // read the sipentity
    SIPEntity entity = querySIPEntity(entityId);

    // read the associated listenports and sipmonresponsehandling
    Object[] params = {entityId};
    Map<Long, ListenPort> listenPorts =
            (Map<Long, ListenPort>) dataSource.executeQuery(
                    "SELECT id, portnumber, transportprotocol, sipdomain_id, sipentity_id, ipaddr_family, endpoint FROM listenport WHERE sipentity_id=?",
                    params, listenPortMapper);
    Map<Long, SipMonResponseHandling> handlings =
            (Map<Long, SipMonResponseHandling>) dataSource.executeQuery(
                    "SELECT id, type, response, sipentity_id FROM sipmonresponsehandling WHERE sipentity_id = ?",
                    params, sipMonResponseHandlingMapper);

    addEntityToMaps(entity, listenPorts, handlings, entityMap, addressMap, portIdMap, responseHandlingMap);

    return entity;
  }

  private void addEntityToMaps(SIPEntity entity,
                               Map<Long, ListenPort> listenPorts,
                               Map<Long, SipMonResponseHandling> handlings,
                               Map<Long, SIPEntity> entityMap,
                               Map<FQDNOrIpAddr, Map<Long, SIPEntity>> addressMap,
                               Map<Long, ListenPort> portIdMap,
                               Map<Long, SipMonResponseHandling> responseHandlingMap) {
    // store the entity in the maps
    long seId = entity.getId();
    entityMap.put(seId, entity);

    // index the entity by each of its known addresses
    FQDNOrIpAddr fqdnOrIpAddr = entity.getFQDNOrIpAddr();
    // Several entities may share an address, so each address maps to the entities keyed by id. The
    // primary address is always indexed. The secondary address and the SIP FQDN are indexed only
    // when set.
    Map<Long, SIPEntity> map = addressMap.get(fqdnOrIpAddr);
    if (map == null) {
      map = new HashMap<Long, SIPEntity>();
      addressMap.put(fqdnOrIpAddr, map);
    }
    map.put(seId, entity);

    FQDNOrIpAddr fqdnOrIpAddr2 = entity.getFQDNOrIpAddr2();
    if (!fqdnOrIpAddr2.isNull()) {
      map = addressMap.get(fqdnOrIpAddr2);
      if (map == null) {
        map = new HashMap<Long, SIPEntity>();
        addressMap.put(fqdnOrIpAddr2, map);
      }
      map.put(seId, entity);
    }

    FQDNOrIpAddr sipFqdn = entity.getSIPFQDN();
    if (!sipFqdn.isNull()) {
      map = addressMap.get(sipFqdn);
      if (map == null) {
        map = new HashMap<Long, SIPEntity>();
        addressMap.put(sipFqdn, map);
      }
      map.put(seId, entity);
    }

    // Null means "no ports to attach", not an empty set. The loop in init relies on this.
    if (listenPorts != null) {
      for (ListenPort port : listenPorts.values()) {
        entity.addListenPort(port);
        portIdMap.put(port.getId(), port);
      }
    }

    if (handlings != null) {
      for (SipMonResponseHandling handling : handlings.values()) {
        entity.addResponseHandling(handling);
        responseHandlingMap.put(handling.getId(), handling);
      }
    }
  }

  @Override
  protected boolean isCorrected(GenericAlarm alarm) {
    if (alarm instanceof BSMNoJaltatiaLspAlarm) {
      if (log.isFinerEnabled()) {
        log.finer("isCorrected(" + alarm + ")");
      }
      // A successful lookup both clears the alarm and reloads the tables, so the LSP entity and
      // the trunk gateway address are built with the new address.
      if (getLSPAddress() != null) {
        // if the jaltatia-lsp is found again in the /etc/hosts, the BSMNoJaltatiaLspAlarm is cleared
        // We need to reinitialize the DAO.
        log.fine("get LSP address from /etc/host alarm cleared, reinitialize the DAO");
        // Reload before reporting the alarm as corrected.
        reinit();
        return true;
      }
        // the /etc/hosts is still not correct. don't send clear alarm
      return false;
    }
    return super.isCorrected(alarm);
  }

  @SMConsole(description = "Get entity ID of the trunk gateway.")
  public Long getTrunkGatewayId() {
    // This reads without the DAO lock. The value is null until an init has found a CM while the
    // LSP address was known.
    return trunkGatewayId;
  }

  // Return IP address of the LSP.
  @SMConsole(description = "Get IP address of the LSP.")
  public String getLSPAddress() {
    try {
      // Each call resolves the host name "jaltatia-lsp" again through the system resolver. Callers in
      // one init may therefore see different results.
      return InetAddress.getByName("jaltatia-lsp").getHostAddress();
    } catch (UnknownHostException e) {
      if (log.isFineEnabled()) {
        log.fine("Don't know the LSP address");
      }
      return null;
    }
  }

  // Return the address family of the LSP address.
  public SIPEntity.IPAddrFamilyType getLSPAddressFamily() {
    String lspIPaddress = getLSPAddress();
    if (lspIPaddress != null) {
      // Only the textual form of the resolved address decides the family.
      return IPAddress.isIPv6Address(lspIPaddress) ?
              SIPEntity.IPAddrFamilyType.IPv6 : SIPEntity.IPAddrFamilyType.IPv4;
    } else {
      if (log.isFineEnabled()) {
        log.fine("getLSPAddress() is :" + lspIPaddress);
      }
      // An unresolvable LSP defaults to IPv4, so this method never returns null.
      return SIPEntity.IPAddrFamilyType.IPv4;
    }
  }

}
