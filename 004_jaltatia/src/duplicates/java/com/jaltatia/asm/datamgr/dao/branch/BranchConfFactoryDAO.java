/*
 * Restricts conference factories to those attached to the branch's feature server or trunk gateway
 * SIP entity. The feature server is used in place of a missing trunk gateway. Each loaded URI has
 * its host part rewritten to the feature server entity's address. The bulk and single-row queries
 * share the same fallback and rewrite, and the two replication hooks are left empty.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ConfFactoryDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.objectapi.ConfFactory;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.asm.datamgr.objectapi.TransportAddress;

import java.util.HashMap;
import java.util.Map;

public class BranchConfFactoryDAO extends ConfFactoryDAO {

    /**
     * When no trunk gateway exists, both placeholders receive the feature server id, so the OR
     * matches a single entity.
     */
    protected static final String getBranchConfFactories =
        "SELECT id, uri, sip_entity_id, accepts_audio, accepts_video, accepts_text, match_type, if_no_sdp, asm_conf_factory_set_id,priority_order FROM asm_conf_factory" +
        " WHERE (sip_entity_id=? OR sip_entity_id=?)";

    protected static final String getBranchConfFactory =
        "SELECT id, uri, sip_entity_id, accepts_audio, accepts_video, accepts_text, match_type, if_no_sdp, asm_conf_factory_set_id,priority_order FROM asm_conf_factory" +
        " WHERE (sip_entity_id=? OR sip_entity_id=?) AND id=?";

    @Override
    protected Map<Long, ConfFactory> queryConfFactories() throws DMException {
        Long featureServerId = ((BranchFeatureServerDAO)getDataMgr(BranchFeatureServerDAO.class)).getFeatureServerId();
        // With no feature server, no query runs and an empty map is returned.
        if (featureServerId == null)
            return new HashMap<Long, ConfFactory>();
        //for branch, if trunkGatewayId is null, then use featureServerId
        Long trunkGatewayId = ((BranchSIPEntityDAO)getDataMgr(SIPEntityDAO.class)).getTrunkGatewayId();
        if (trunkGatewayId == null)
            trunkGatewayId = featureServerId;

        Object[] params = { featureServerId, trunkGatewayId };
        Map<Long, ConfFactory> confFactoryMapTMP =
            (Map<Long, ConfFactory>)dataSource.executeQuery(getBranchConfFactories,params,getConfFactoriesMapper());
        for (ConfFactory cf : confFactoryMapTMP.values()) {
            replaceHostUriWithLsp(cf, featureServerId);
        }
        return confFactoryMapTMP;
    }

    @Override
    protected ConfFactory queryConfFactory(Long id) throws DMException {
        Long featureServerId = ((BranchFeatureServerDAO)getDataMgr(BranchFeatureServerDAO.class)).getFeatureServerId();
        // With no feature server, no query runs and null is returned.
        if (featureServerId == null)
            return null;
        //for branch, if trunkGatewayId is null, then use featureServerId
        Long trunkGatewayId = ((BranchSIPEntityDAO)getDataMgr(SIPEntityDAO.class)).getTrunkGatewayId();
        if (trunkGatewayId == null)
            trunkGatewayId = featureServerId;

        Object[] params = { featureServerId, trunkGatewayId, id };
        ConfFactory new_cf =  (ConfFactory)dataSource.executeQuery(getBranchConfFactory, params, getConfFactoryMapper());
        // new_cf is null when no row matched, and the rewrite returns early in that case.
        replaceHostUriWithLsp(new_cf,featureServerId);
        return new_cf;
    }

    /**
     * Rewrites the URI in place, keeping everything before the host and everything from the first
     * delimiter after it.
     */
    protected void replaceHostUriWithLsp(ConfFactory new_cf, Long featureServerId) {
        if (new_cf == null)
            return;
        // For BSM, the host part of the URI is replaced with the
        // address of the feature server's SIP entity
        SIPEntity sipEntity = ((BranchSIPEntityDAO)getDataMgr(SIPEntityDAO.class)).getSIPEntity(featureServerId);
        String lspIpAddress = sipEntity.getFqdnoripaddr();

        String uri = new_cf.getUri();
        // The host starts just after the first '@'.
        int beginIndex = uri.indexOf('@') + 1;
        int endIndex = uri.length();
        for (int idx=beginIndex; idx < endIndex; idx++) {
            char c = uri.charAt(idx);
            if (c == '[') {
                // Skips a bracketed address so that its colons are not taken as delimiters. A '['
                // with no closing ']' leaves the URI unchanged.
                idx = uri.indexOf(']', idx);
                if (idx < 0)
                    return;
            } else if (c == ':' || c == ';' || c == ',' || c == '?') {
                // The host ends at the first ':', ';', ',' or '?' outside brackets, or at the end
                // of the URI when there is none.
                endIndex = idx;
                break;
            } 
        }
        StringBuffer uriBuf = new StringBuffer();
        uriBuf.append(uri.subSequence(0, beginIndex));
        // Port -1 is passed along with the address, and the TransportAddress text replaces the old
        // host.
        uriBuf.append(new TransportAddress(lspIpAddress, -1));
        uriBuf.append(uri.substring(endIndex));
        new_cf.setUri(uriBuf.toString());
    }

    @Override
    protected void handleNullQuery(DAOReplicationEvent.OperationType operation) throws DMException {
        // nothing to do on a branch
    }

    @Override
    protected void handleNullOldCf(DAOReplicationEvent.OperationType operation) {
        // nothing to do on a branch
    }

}
