/*
 * Loads the entity links that touch this branch's own SIP entity, then checks them against the
 * feature server ID published by BranchFeatureServerDAO and the LSP address family from
 * BranchSIPEntityDAO. init raises an alarm when no loaded link ties the branch to that feature
 * server, and removes every link whose IP address family differs from the LSP family. Table events
 * and object changes both rerun the whole init. isCorrected clears the no-links alarm once
 * entityLinkTableMap holds an entry for the feature server.
 */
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
 *
 * Implementation of {@link EntityLinkTableDAO} that implements only the part
 * relevant to Branch SM/BSM, by loading only links referring to my SIP
 * entity.
 */
public class BranchEntityLinkTableDAO
	extends EntityLinkTableDAO
{
	private final Logger log = AsmLogger.getLogger(BranchEntityLinkTableDAO.class);

	/**
     * SQL string for querying entity links by an entity ID.
     */
    protected static final String getEntityLinksByEntity = "SELECT id, entity1_id, entity2_id, listenportentity1, listenportentity2, trusted, ipaddr_family, transportprotocol, service_state FROM entitylink WHERE entity1_id=? or entity2_id=?";

	@Override
	@SuppressWarnings("unchecked")
	public void init()
	{
		if (log.isFineEnabled())
		{
			log.fine("Initializing " + BranchEntityLinkTableDAO.class.getSimpleName());
		}

		// Without its own SIP entity ID no query can be built, so init reports OKAY and returns
		// without loading links or running any of the checks below.
		Long mySIPEntityId = ((AsmInstanceDAO) getDataMgr(AsmInstanceDAO.class)).getMySIPEntityId();
		if (mySIPEntityId == null)
		{
			if (log.isFineEnabled())
			{
				log.fine("Don't know my SIP entity ID");
			}
			setStatus(DataMgr.Status.OKAY);
			return;
		}

		// The same ID fills both placeholders because the query matches links where this entity is
		// at either end.
		Object[] params = {mySIPEntityId, mySIPEntityId};
		init(getEntityLinksByEntity, params);
		
		// check that the branch administered links to its ASM (feature server) - else raise alarm !.
		Long featureServerId = ((BranchFeatureServerDAO)getDataMgr(BranchFeatureServerDAO.class)).getFeatureServerId();
		// The alarm fires when the table looked up by the feature server ID has no links for this
		// branch entity; init keeps going after raising it.
		EntityLinkTable elt = getEntityLinkTable(featureServerId);
		
		if (elt.getEntityLinks(mySIPEntityId).isEmpty()) {
			Exception e = new BSMNoEntityLinksAlarmException("No administered entity links could be found from the BSM to core CM");
			GenericAlarmHandler.handleFailureEvent(this, e);
		}
		
		// branch should align entity links to its LSP address family
		List<EntityLink> entityLinks = elt.getEntityLinks(mySIPEntityId);
		
		// Families are compared by their string forms, ignoring case; each mismatching link is
		// removed from both the feature server's table and the branch's own table, so neither
		// keeps it.
		SIPEntity.IPAddrFamilyType lspIPFamily = ((BranchSIPEntityDAO) getDataMgr(BranchSIPEntityDAO.class)).getLSPAddressFamily();
		
		EntityLinkTable eltBSM = getEntityLinkTable(mySIPEntityId);

		for (Iterator<EntityLink> iterator = entityLinks.iterator(); iterator.hasNext();) {
			EntityLink link = (EntityLink) iterator.next();
			
			if (!lspIPFamily.toString().equalsIgnoreCase(link.getIPAddrFamily().toString())) {
				if (log.isFineEnabled()) {
					log.fine("Filtering entity link " + link + " based on LSP IP address family:" + lspIPFamily);
				}
				elt.removeEntityLink(link);
				eltBSM.removeEntityLink(link);
			}
		}
	}

	@Override
	public void updateDAO(DAOTableEvent event)
	{
		// Any table event or object change rebuilds everything through reinit instead of applying
		// the change incrementally.
		log.fine("updateDAO: reinitialize");
		reinit();
	}

	@Override
	public void objectChanged(Object oldObject, Object newObject)
	{
		log.fine("objectChanged(" + oldObject + ", " + newObject + ")");
		reinit();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected boolean isCorrected(GenericAlarm alarm) {
		// The no-links alarm counts as corrected only when the feature server ID is known and
		// entityLinkTableMap has an entry keyed by that ID; all other alarm types are judged by
		// the superclass.
		if (alarm instanceof BSMNoEntityLinksAlarm) {
			Long featureServerId = ((BranchFeatureServerDAO)getDataMgr(BranchFeatureServerDAO.class)).getFeatureServerId();
			
			if (featureServerId == null) {
				// the feature server is not known yet
				return false;
			}
			
			if (entityLinkTableMap.isEmpty()) {
				return false;
			}
			
			if (entityLinkTableMap.containsKey(featureServerId)) {
				log.error("cleared BSMNoEntityLinksAlarm, found entity links to feature server = " + featureServerId);
				
				return true;
			}
			return false;
		}
		
		return super.isCorrected(alarm);
	}
}
