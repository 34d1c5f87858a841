package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ConfFactoryDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.objectapi.ConfFactory;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.TransportAddress;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Branch specific ConfFactory DAO. This handles the translation of entity IDs
 * in conference factories, as well as limiting the records to the arena entity
 * and the feature servers.
 */
public class BranchConfFactoryDAO extends ConfFactoryDAO {

    /**
     * Returns an empty map when no LSP address is known. Otherwise it merges the factories of the
     * trunk gateway, the feature server and the other feature servers, and points any IP host at
     * the LSP address.
     */
    @Override
    protected Map<Long, ConfFactory> queryConfFactories() throws DMException {
        // Conference factories of the other feature servers are mapped onto
        // the main feature server.

        // Get all of the entities we care about.
        Map<Long, ConfFactory> confFactoryMapTMP = new HashMap<Long, ConfFactory>();
        
        // Get the LSP IP Address associated with this SIP entity
        String lspIpAddress = ((BranchSIPEntityDAO) getDataMgr(SIPEntityDAO.class)).getLSPAddress();
        // Check for and handle inconsistencies.
        if (lspIpAddress == null) {
            // Without the LSP IP address, return an empty map.
            return confFactoryMapTMP;
        }
        
        // Get the local GW entity ID.
        Long trunkGatewayId = ((BranchSIPEntityDAO) getDataMgr(SIPEntityDAO.class)).getTrunkGatewayId();
        // Check for and handle inconsistencies.
        if (trunkGatewayId != null) {
            // Query for conference Factories on the arena entity.
            Object[] params = { trunkGatewayId };
            // The map is keyed by factory ID, so a later putAll replaces any entry already stored
            // under the same key.
            confFactoryMapTMP.putAll((Map<Long, ConfFactory>) dataSource.
                    executeQuery(getBranchConfFactories, params,
                                 getConfFactoriesMapper()));
        }
        
        // Get the local feature server IDs.
        Long featureServerId = getDataMgr(BranchFeatureServerDAO.class)
                              .getFeatureServerId();
        // Check for and handle inconsistencies.
        if (featureServerId != null) {
            // Query for conference Factories on the feature server.
            Object[] params = { featureServerId };
            confFactoryMapTMP.putAll((Map<Long, ConfFactory>) dataSource.
                    executeQuery(getBranchConfFactories, params,
                                 getConfFactoriesMapper()));
            // Also add the conference factories of the other feature
            // servers, assigned to the main feature server.
            List<Long> otherFeatureServerIds = getDataMgr(
                    BranchFeatureServerDAO.class).getOtherFeatureServerIds();
            // Each other feature server is queried on its own, with the same statement used above.
            for (Long otherFeatureServerId : otherFeatureServerIds) {
                params = new Object[] { otherFeatureServerId };
                Map<Long, ConfFactory> map = (Map<Long, ConfFactory>) dataSource
                        .executeQuery(getBranchConfFactories, params,
                                      getConfFactoriesMapper());
                // The factories are reassigned to the main feature server before they are merged.
                // Consumers then see them as belonging to that server, not to their real entity.
                for (Map.Entry<Long, ConfFactory> entry : map.entrySet()) {
                    ConfFactory cf = entry.getValue();
                    cf.setSipEntityId(featureServerId);
                }
                confFactoryMapTMP.putAll(map);
            }
        }
        
        // Replace host parts of the conference factory URIs with the "LSP
        // IP Address" of the local SIP entity.
        for (ConfFactory cf : confFactoryMapTMP.values()) {
            // The rewrite runs only after all sources are merged, so the reassigned factories get
            // the LSP host as well.
            replaceHostUriWithLsp(cf, lspIpAddress);
        }
        
        return confFactoryMapTMP;
    }

    /**
     * Single-record lookup with the same filter as the bulk query. It returns null unless the
     * factory belongs to the trunk gateway, the feature server or one of the other feature
     * servers, and the last kind is reassigned to the feature server. Unlike the bulk query, a
     * missing LSP address does not reject the record; its URI is simply left as is.
     */
    @Override
    protected ConfFactory queryConfFactory(Long id) throws DMException {
        // Query for the actual conference Factory.
        ConfFactory new_cf = super.queryConfFactory(id);
        // Check whether insertion allowed by EntityID, and update ARENA feat serv ID.
        if (new_cf == null) {
            return null;
        }
        // This is a primitive long, so != against a Long unboxes it and compares values, not
        // references.
        long sipEntityId = new_cf.getSipEntityId();
        Long trunkGatewayId = ((BranchSIPEntityDAO) getDataMgr(SIPEntityDAO.class))
                                        .getTrunkGatewayId();
        // The null test comes first, so the unboxing comparison never sees a null gateway ID.
        if (trunkGatewayId == null || sipEntityId != trunkGatewayId) {
            // Check whether it is feature server id.
            Long featureServerId = getDataMgr(BranchFeatureServerDAO.class)
                    .getFeatureServerId();
            if (featureServerId == null) {
                // No feature server known, so no insert.
                return null;
            }
            // featureServerId is known to be non-null here, so unboxing it cannot fail.
            if (sipEntityId != featureServerId) {
                // Must be another feature server, or insert not allowed.
                List<Long> otherFeatureServerIds = getDataMgr(
                        BranchFeatureServerDAO.class).getOtherFeatureServerIds();
                // contains boxes sipEntityId to a Long and matches by equals, that is by value.
                if (!otherFeatureServerIds.contains(sipEntityId)) {
                    // Not an allowed feature server entity.
                    return null;
                } else {
                    new_cf.setSipEntityId(featureServerId);
                }
            }            
        }
        
        // Replace host parts of the conference factory URIs with the "LSP
        // IP Address" of the local SIP entity.
        String lspIpAddress = ((BranchSIPEntityDAO) getDataMgr(SIPEntityDAO.class)).getLSPAddress();
        // With no LSP address, the factory is returned with its URI unchanged.
        if (lspIpAddress != null) {
            replaceHostUriWithLsp(new_cf, lspIpAddress);
        }

        return new_cf;
    }
    
    /**
     * Replaces the host (IP) portion of the destination URI with the provided
     * IP address.
     * @param new_cf The cf object to modify.
     * @param lspIpAddress The new host portion of the destination URI.
     */
    protected void replaceHostUriWithLsp(ConfFactory new_cf, String lspIpAddress) {
        // Sanity checks
        if (new_cf == null) {
            return;
        }
        String uri = new_cf.getUri();
        // Find beginning and end of host part of URI.
        int beginIndex = uri.indexOf('@') + 1;
        // Find end of hostName[:port].
        int endIndex = uri.length();
        for (int idx = beginIndex; idx < endIndex; idx++) {
            char c = uri.charAt(idx);
            // A bracketed IPv6 literal is skipped up to its ']', so the colons inside it are not
            // taken for a port separator. With no ']', the URI is left untouched.
            if (c == '[') {
                idx = uri.indexOf(']', idx);
                if (idx < 0) {
                    // Incorrectly formatted URI
                    return;
                }
            } else if (c == ':' || c == ';' || c == ',' || c == '?') {
                endIndex = idx;
                break;
            }
        }
        // Get the actual address. Make sure it parses.
        String host = uri.substring(beginIndex, endIndex);
        TransportAddress hostAddr;
        try {
            hostAddr = TransportAddress.fromString(host);
        } catch (ParseException e) {
            // Garbage URI!
            return;
        }
        // If the host is an IP address, replace it. Otherwise, leave it.
        if (IPAddress.isIPAddress(hostAddr.getFqdnOrIpAddress())) {
            new_cf.setUri(uri.replace(host, new TransportAddress(lspIpAddress, -1).toString()));
        }
    }

    /**
     * Don't need to do anything.
     */
    @Override
    protected void handleNullQuery(DAOReplicationEvent.OperationType operation) throws DMException {
        // Do nothing here.
    }

    /**
     * Don't need to do anything.
     */
    @Override
    protected void handleNullOldCf(DAOReplicationEvent.OperationType operation) {
        // Do nothing here.
    }
    
    // SQL statement to query the conference factories of a SIP entity.
    protected final static String getBranchConfFactories =
        "SELECT id, uri, sip_entity_id, accepts_audio, accepts_video, " +
        "accepts_text, match_type, if_no_sdp, asm_conf_factory_set_id, " +
        "priority_order FROM asm_conf_factory WHERE sip_entity_id=?";
}
