package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.alarming.datamgr.BSMNoEntityLinksAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.BSMNoEntityLinksAlarmException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.EntityLinkTableDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.EntityLink;
import com.jaltatia.asm.datamgr.objectapi.EntityLinkTable;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;
import com.jaltatia.common.logging.client.Logger;

import java.util.Iterator;
import java.util.List;

/**
 * EntityLinkTableDAO for branch. Overrides init and updateDAO.
 */
public class BranchEntityLinkTableDAO extends EntityLinkTableDAO {
    private final Logger log = AsmLogger.getLogger(BranchEntityLinkTableDAO.class);
    
    /**
     * Based on the own SIP entity ID, only query entity links to and from that
     * particular entity. 
     */
    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + BranchEntityLinkTableDAO.class.getSimpleName());
        }
        // Get a SIP entity ID if possible.
        Long mySIPEntityId = getDataMgr(AsmInstanceDAO.class).getMySIPEntityId();
        // With no own SIP entity ID, no links are loaded and the status is still OKAY.
        if (mySIPEntityId == null) {
            // This is allowable here.
            if (log.isFineEnabled()) {
                log.fine("Don't know my SIP entity ID");
            }
            setStatus(DataMgr.Status.OKAY);
            return;
        }
        // Query for entity IDs and pass to base class.
        Long featureServerId = getDataMgr(BranchFeatureServerDAO.class).getFeatureServerId();
        List<Long> otherFeatureServerIds = getDataMgr(BranchFeatureServerDAO.class).getOtherFeatureServerIds();
        // The same ID fills both placeholders, so links are found with this entity on either end.
        Object[] params = { mySIPEntityId, mySIPEntityId };
        init(getEntityLinksByEntity, params, otherFeatureServerIds);
        
        // Shouldn't access map structure unsynchronized -- field is protected (BAD)
        if (featureServerId != null) {
            // Check for at least 1 entity link to core CM.
            EntityLinkTable elt = getEntityLinkTable(featureServerId);
            // This check runs before the address-family filter below. Links that the filter later
            // removes still count toward suppressing the alarm.
            if (elt.getEntityLinks(mySIPEntityId).isEmpty()) {
                // Raise the no entity links alarm.
                Exception e = new BSMNoEntityLinksAlarmException(
                        "No administered entity links could be found " +
                        "from the BSM to core CM");
                GenericAlarmHandler.handleFailureEvent(this, e);
            }
            // Filter entity links to match LSP IP address family.
            List<EntityLink> entityLinks = elt.getEntityLinks(mySIPEntityId);
            EntityLinkTable eltBSM = getEntityLinkTable(mySIPEntityId);
            SIPEntity.IPAddrFamilyType lspIPAddrFamilyType = getDataMgr(
                    BranchSIPEntityDAO.class).getLSPAddressFamily();
            // Any family other than IPv4, including null, is treated as IPv6.
            EntityLink.IPAddrFamily lspIPAddrFamily = (
                    lspIPAddrFamilyType == SIPEntity.IPAddrFamilyType.IPv4) ?
                        EntityLink.IPAddrFamily.IPv4 : EntityLink.IPAddrFamily.IPv6;
            for (Iterator<EntityLink> iterator = entityLinks.iterator();
                    iterator.hasNext();) {
                EntityLink link = iterator.next();
                if (!(link.getIPAddrFamily() == lspIPAddrFamily)) {
                    if (log.isFineEnabled()) {
                        log.fine("Filtering entity link " + link + " based on " +
                                "LSP IP address family: " + lspIPAddrFamily);
                    }
                    // A link joins both entities, so it is dropped from the feature server's table
                    // and from the own entity's table.
                    elt.removeEntityLink(link);
                    eltBSM.removeEntityLink(link);
                }
            }
        }
    }

    /**
     * Branch specific DAO Update -- calls reinit to redo the select for new
     * entity link tables.
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        if (log.isFineEnabled()) {
            log.fine("updateDAO: reinitialize");
        }
        reinit();
    }

    /**
     * Callback for handling changes in objects we depend on; reinitializes.
     * @param oldObject Changed object.
     * @param newObject New object.
     */
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        if (log.isFineEnabled()) {
            log.fine("objectChanged(" + oldObject + ", " + newObject + ")");
        }
        reinit();
    }
    
    @Override
    protected boolean isCorrected(GenericAlarm alarm) {
        // The alarm clears once the table map has any entry keyed by the feature server ID. The
        // number of links in it is not checked.
        if (alarm instanceof BSMNoEntityLinksAlarm) {
            Long featureServerId = getDataMgr(BranchFeatureServerDAO.class)
                                       .getFeatureServerId();
            if (featureServerId == null) {
                // We obviously couldn't have found any entity links to FS :).
                return false;
            }
            if (entityLinkTableMap.isEmpty()) {
                return false;
            }
            if (!entityLinkTableMap.containsKey(featureServerId)) {
                return false;
            }
            // We have at least 1 entity link to the feature server, so the
            // alarm must no longer be triggered. Clear it by returning true.
            log.error("cleared BSMNoEntityLinksAlarm, found entity links " +
                      "to feature server: " + featureServerId);
            return true;
        } else {
            return super.isCorrected(alarm);
        }
    }
    
    // Query constants
    
    protected final static String getEntityLinksByEntity =
        "SELECT el.id, el.entity1_id, el.entity2_id, el.listenportentity1, " +
        "el.listenportentity2, el.trusted, el.ipaddr_family, el.transportprotocol, " +
        "el.service_state FROM entitylink el JOIN sipentity se ON se.id = el.entity2_id " +
        "WHERE se.entitytype <> 'ENDPTCONC' AND (entity1_id=? OR entity2_id=?)";
}
