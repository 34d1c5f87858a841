package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants.DDLMessageTypes.DDLInternalMessages;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Member of the inter-SM-cluster DDL group.
 */
public class DDLInterClusterMember extends DataDistLayerMember {

	private static Logger log = AsmLogger.getLogger(DDLInterClusterMember.class);

	protected DDLInterClusterHelper interHelper;

	// Timer to periodically audit members of DDL Inter group for fragmented states
	protected Timer interFragAuditTimer = null;
	// TimerTask that does the actual audit
	protected TimerTask interFragAudit = null;

	// time view was last requested
	public Long lastTimeViewRequested = 0L;

	/**
	 * Default constructor.
	 */
	protected DDLInterClusterMember() {

	}

	/**
	 * Constructor used to create an instance for managing the JGroups INTER SM CLUSTER
	 */
	public DDLInterClusterMember(String clName, DDLInterClusterHelper interHelper, String mName, DataDistLayerFactory factory) {
		super(clName, mName, factory);
		this.myGroupType = GroupCommIntf.DDLGroupType.INTER_SM_CLUSTER;
		this.interHelper = interHelper;


		// create the fragment audit timer
		interFragAuditTimer = new Timer("FragmentationAudit", true);
	}

	/**
	 * Reschedules the fragmentation audit to start after the given delay.
	 *
	 * @param   delayTime - amount to delay this task in milli-seconds
	 */
	public synchronized void restartFragmentationAudit(long delayTime) {
		// The default constructor leaves the timer null.
		if(interFragAuditTimer == null) {
			log.warn("InterCluster FragmentationAuditTimer is null");
			return;
		}

		Vector<String> ips = interHelper.getInterClusterMemberIPs();

		if(ips != null && ips.size() > 0) {
			if (log.isFineEnabled()) {
				log.fine("Fragmentation Audit rescheduled to start in " + delayTime + " ms.");
			}

			// A TimerTask cannot be scheduled twice, so the old task is cancelled and a fresh one
			// is created. This also keeps only one audit task scheduled at a time.
			if(interFragAudit != null) {
				interFragAudit.cancel();
			}

			interFragAudit = new FragmentationAudit();

			// After the initial delay, the audit repeats with a fixed delay of the configured
			// audit interval.
			interFragAuditTimer.schedule(interFragAudit, delayTime, AsmSettings.getFragAuditInterval().longValue());
		}
	}

	/**
	 * Restarts fragmentation timer to start executing right away
	 */
	public synchronized void startFragmentationAudit() {
		if(interFragAuditTimer == null) {
			log.warn("InterCluster FragmentationAuditTimer is null");
			return;
		}

		Vector<String> ips = interHelper.getInterClusterMemberIPs();

		if(ips != null && ips.size() > 0) {
			if (log.isFineEnabled()) {
				log.fine("Fragmentation Audit rescheduled to start now! ");
			}

			if(interFragAudit != null) {
				interFragAudit.cancel();
			}
			interFragAudit = new FragmentationAudit(true);
			// This schedules a single run with no period. The periodic task cancelled above does
			// not resume until restartFragmentationAudit runs again.
			interFragAuditTimer.schedule(interFragAudit, 0L);
		}
	}

	/**
	 * Updates the cluster helper for the inter-SM cluster
	 * @param interHelper
	 */
	public void setInterHelper(DDLInterClusterHelper interHelper)
	{
		this.interHelper = interHelper;
	}

	/**
	 * If we are intra cluster leader, clear the blacklist.  We want to make sure we have
	 * the best chance of successfully joining the Inter-SM cluster!  Also, 
	 * if we haven't started the Fragmentation Audit, start it now that we have 
	 * successfully joined the jgroups cluster.
	 */
	@Override
	protected void createGroup() {
		// clear the local black list so that local DDL client can access
		// remote DDL through new leader in Inter-SM-Cluster
		// even if portions of the network were blocked prior to this.
		DDLIntraClusterMember intra = ddlFactory.getIntraClusterMember();
		if(intra != null && intra instanceof DDLIntraClusterMemberLeader) {
			((DDLIntraClusterMemberLeader)intra).clearBlackList();
		}
		else {
			log.warn("DDLFactory intra cluster member is " + (intra != null ? "not a leader" : "is null") + " - not clearing black list");
		}


		Vector<String> ips = interHelper.getInterClusterMemberIPs();
		//check whether the jgroup encryption is resolved?
		DDLInterClusterHelper.KeystoreType kstype = this.myClusterName.endsWith("_PPM") ? DDLInterClusterHelper.KeystoreType.JBOSS : DDLInterClusterHelper.KeystoreType.WAS;
		// Joining needs the peer IP list, a keystore hash for the chosen keystore type and the
		// store password. If any of them is missing, the group stays unjoined.
		if (ips != null && interHelper.getMD5HashJGroupsKeyStore(kstype) != null && interHelper.getStorePassword() != null) {
			if (ips.size() != 0) {
				//join or create the inter cluster
				if(myClusterGroup == null) {
					myClusterGroup = ddlFactory.createGroupCommIntf(myClusterName, this, interHelper.getMyIp(), ips, myGroupType);
					// The first audit runs one full interval after joining.
					restartFragmentationAudit(AsmSettings.getFragAuditInterval());
				}
			} else {
				// cancel any scheduled audit task
				if(interFragAudit != null) {
					interFragAudit.cancel();
				}
				// Leaving the task null lets handleNewMember schedule the audit again once a peer
				// appears.
				interFragAudit = null;
				log.info("no IP Addresses provided.  Cannot join the inter cluster, interSMcluster");
			}
		} else {
			if(interFragAudit != null) {
				interFragAudit.cancel();
			}
			interFragAudit = null;
			if (log.isFineEnabled()) {
				log.fine("Cannot join intercluster because my instance is still unresolved or JGroups encryption is not setup yet.");
			}
		}
	}

	@Override
	public void sendMessage(DataDistLayerMemberAddr dst, DataDistLayerMessage msg) throws DDLException {
		DDLMessageSender.sendMessage(dst, msg, true);
	}

	@Override
	public Object queryHost(DataDistLayerMemberAddr dst, DataDistLayerMessage msg, int timeoutMs) {
		return DDLMessageSender.queryHost(dst, msg, timeoutMs, true);
	}

	/**
	 * Use parent functionality to connect to a new member.  If we don't yet have a
	 * Fragmentation Audit Timer Task, but have now discovered that we can talk to 
	 * another member, start the fragmentation audit.
	 * @param newMember	member.
	 * @param newName	name of the new member.
	 * @return	is new member resolved?
	 */ 
	@Override
	protected boolean handleNewMember(DataDistLayerMemberAddr newMember, String newName) {
		// Remove the member from the black list: if a network partition went far enough
		// that a peer was purged by adding it to the black list, then when the partition
		// is recovered, that peer should be removed from the black list.

		DDLIntraClusterMember intra = ddlFactory.getIntraClusterMember();
		if(intra != null && intra instanceof DDLIntraClusterMemberLeader) {
			((DDLIntraClusterMemberLeader)intra).removeBlackListEntry(newMember);
		}

		boolean resolved = super.handleNewMember(newMember, newName);
		// A null task means no audit is scheduled, either never started or cancelled by
		// createGroup.
		if(interFragAudit == null) {
			restartFragmentationAudit(AsmSettings.getFragAuditInterval());
		}

		return resolved;
	}

	/**
	 * Ensures that a departing network element's update owner data is removed
	 * when the departing DRE peer is understood to be a SM instance
	 * (not just an NE).
	 */
	@Override
	protected void handleDroppedMember(DataDistLayerMemberAddr member) {
		// Clean up the internal mapping between NE and SM member
		// I am intra cluster leader.

		DDLIntraClusterMember intra = ddlFactory.getIntraClusterMember();
		if(intra instanceof DDLIntraClusterMemberLeader) {

			String interDroppedIp = member.getIpAddress();

			if(interDroppedIp == null) {
				// this should never happen, but just in case
				log.warn("handleDroppedMember: Unknown IP address for " + member + ".  Ignoring normal processing of removing cluster data.");

			} else if (doMultipleMembersShareIP(member)) {
				log.warn("handleDroppedMember: Detected that multiple members in " +
						"the Inter Cluster have the same IP address.  Not processing removal of" +
						" cluster data list at this time. This is likely due to a recent network fragmentation");

			} else {
				if (log.isFineEnabled()) {
					log.fine("handleDroppedMember: Invoking removeClusterData due to " + member
							+ " leaving - using IP " + interDroppedIp);
				}
				((DDLIntraClusterMemberLeader)intra).removeClusterData(interDroppedIp);
			}

		} else {
			log.error("Failed to remove data for cluster owned by departing member " + member);
		}

		// Cluster data is cleared before the parent handles the departure.
		super.handleDroppedMember(member);
	}

	/**
	 * If we are intra cluster leader, removes all data owned by other cluster
	 * members, then leaves the group.
	 */
	@Override
	public void leaveTheGroup(boolean waitForDisconnect) {
		DDLIntraClusterMember intra = ddlFactory.getIntraClusterMember();
		// Clean up the internal mapping between NE and SM member
		if (intra != null) {
			if(intra instanceof DDLIntraClusterMemberLeader) {
				((DDLIntraClusterMemberLeader)intra).removeClusterData(null);	// remove all data
			} else {
				log.error("Failed to remove data owned by other cluster members after leaving the group");
			}
		}

		super.leaveTheGroup(waitForDisconnect);
	}

	@Override
	public Object handleQuery(DataDistLayerMessage message, DataDistLayerMemberAddr sender) {
		DataDistLayerMemberAddr destinationAddr = message.getHost();
		// Queries addressed to another host are relayed and that host's answer is returned. A null
		// host means this one.
		if(destinationAddr != null && destinationAddr.equals(getMyId()) == false ) {//if message is not for this host then forward it to destination host and return string received from it
			if (log.isFinestEnabled()) {
				log.finest("forwarding query intended for " + destinationAddr);
			}
			return queryHost(destinationAddr, message);
		} else if(message.getAppId()==DataDistLayerMessage.TargetAppId.INTERNAL)
		{
			switch(message.getMessageType())
			{
			case DDLInternalMessages.GET_INTER_CLUSTER_INFO://query JGroups stack
				Object result = getJGroupView();
				String rtn =  "JGroups: " + (result == null ? "No view" : result.toString());
				rtn += "\nSM: " + getJGroupClusterInfo();
				return rtn;

			case DDLInternalMessages.VIEW_AUDIT://view request
				// if the message has a payload (from upgrade) then this is a the notification of a new view
				if(message.getPayload() == null) {
					lastTimeViewRequested = System.currentTimeMillis();
				}
				return getJGroupView();

			// Other internal types fall through to the parent handler.
			default:
				//not an internal message which we can handle
			}
		}
		return super.handleQuery(message, sender);

	}

	/**
	 * This method is being overridden here to take into account
	 * communication profile set IDs instead of
	 * communication profile IDs for remote 
	 * (core SM <-> branch SM) communication 
	 *     
	 */

	@Override
	protected void processInternalMessage(DataDistLayerMessage message, DataDistLayerMemberAddr sender) throws DDLException
	{
		switch(message.getMessageType())
		{
		// messages carrying DDL data
		case DDLInternalMessages.REMOVE_DATA:
		case DDLInternalMessages.REMOVE_DATA_BY_KEY:
		case DDLInternalMessages.STORE_DATA:
		case DDLInternalMessages.UPDATE_DATA:
		case DDLInternalMessages.UPDATE_OWNER:
		case DDLInternalMessages.UPDATE_DATA_BY_KEY:
			// Peers that support set-ID keys get the data unchanged.
			if(DDLUtilities.supportsCommProfileSetIdBasedDDL(sender)) {
				// Can shortcut the data manipulation and pass along without issue
			} else { // the remote DRE does not support set id based DDL.
				// So, we need to do some translating!
				List<DataDistLayerData> dataList = null;
				List<DataDistLayerData> discardList = new ArrayList<DataDistLayerData>();
				// The payload may be a list or a single item. A single item is wrapped so both
				// take the same path.
				if(message.getPayload() instanceof List) {
					dataList = (List<DataDistLayerData>)message.getPayload();
				} else if(message.getPayload() instanceof DataDistLayerData) {
					dataList = new ArrayList<DataDistLayerData>();
					dataList.add((DataDistLayerData)message.getPayload());
				}
				if(dataList != null) {
					for(DataDistLayerData data: dataList) {
						DataDistLayerDataKey key = data.getKey();
						try {
							if(key.getKeyCategory() == DataDistLayerDataKey.Category.URE_CONTACTS || key.getKeyCategory() == DataDistLayerDataKey.Category.URE_SUBSCRIPTIONS) {
								// A key that is not a number throws, and the entry is discarded. A
								// null set ID leaves the entry as it is.
								Long newCommProfileSetId = DDLUtilities.getCommProfileSetId(Long.parseLong(key.getKeyValue()));
								if(newCommProfileSetId != null) {
									// Subscriptions carry the ID in their data too, so the data is
									// replaced as well; contacts keep their data.
									if(key.getKeyCategory() == DataDistLayerDataKey.Category.URE_SUBSCRIPTIONS) {
										// translate data as well
										data.setData(newCommProfileSetId);
									}
									if(log.isFinestEnabled()) {
										log.finest("Converting " + key.getKeyCategory() + " key from " + key.getKeyValue() + " to " + newCommProfileSetId);
									}
									// regardless of level of conversion, always use key that remote DRE understands
									key.setKeyValue(Long.toString(newCommProfileSetId));
								}
							}
						} catch(Exception e) {
							// cannot convert, so discard the data
							log.error("Received DDL Data from older SM (" + sender + ") that used AsmCommProfile ID as key, but couldn't convert to CommProfileSet ID due to " + e + ". Discarding data: " + data);
							discardList.add(data);
						}
					}
					// For a list payload this edits the message's own list, so discarded entries
					// are not passed on either.
					dataList.removeAll(discardList);
					// If every entry was discarded, nothing is passed to the intra cluster leader.
					if(dataList.isEmpty()) {
						// nothing left to be done.
						return;
					}
				}
			}

			// if intra cluster leader, need to pass to processing
			DDLIntraClusterMember intra = ddlFactory.getIntraClusterMember();
			// Only the intra cluster leader processes the data; on other members the message goes
			// no further.
			if(intra != null && intra instanceof DDLIntraClusterMemberLeader) {
				((DDLIntraClusterMemberLeader)intra).processInternalMessage(message, sender);
			}

			break;

		case DDLInternalMessages.SET_MEMBER_TYPE://member type
			super.processInternalMessage(message, sender);
			if(log.isFineEnabled()) {
				log.fine("Received member type from " + sender + ", and are connected so will send a bulk store");
			}
			// No bulk store is sent to ourselves.
			if (!sender.equals(this.getMyId())) {
				DDLIntraClusterMember intraClusterLdr = ddlFactory.getIntraClusterMember();
				if (intraClusterLdr instanceof DDLIntraClusterMemberLeader) {
					((DDLIntraClusterMemberLeader) intraClusterLdr).generateBulkStore(sender);
				} else {
					log.warn("DDLFactory intra cluster member is not a leader - not generating bulk store.");
				}
			}
			break;
		default:

			super.processInternalMessage(message, sender);
			break;
		}
	}

	/**
	 * Method to determine if there are multiple members in the clusterMembers vector
	 * who have the same IP address
	 *
	 * @param     leavingMbr - the member that is leaving
	 * @return	true if multiple members have the same IP address
	 */
	protected boolean doMultipleMembersShareIP(DataDistLayerMemberAddr leavingMbr) {

		int numMbrSharingIp = 0;
		boolean foundLeavingMbr = false;

		FQDNOrIpAddr leavingIP = new FQDNOrIpAddr(leavingMbr.getIpAddress());

		// count the members that share the leaving member's IP address
		for(DataDistLayerMemberAddr mbr : myClusterMembers) {

			// determine if the leavingMbr is in the list
			if(leavingMbr.equals(mbr)) {
				foundLeavingMbr = true;
			}

			if (leavingIP.isEqualTo(mbr.getIpAddress())) {
				numMbrSharingIp++;
			}
		}

		if((numMbrSharingIp > 1) || (!foundLeavingMbr && numMbrSharingIp >= 1)) {
			return true;
		}

		return false;
	}

	protected String getJGroupClusterInfo() {
		final StringBuffer infoStr = new StringBuffer("Inter Cluster Name = '" + myClusterName + "'");

		int count = 0;

		if (myClusterGroup == null) {
			infoStr.append("  Inter cluster is not connected. Our SM Instance is" + (DMUtilities.isBranch() ? " a branch, so this is proper behavior." : " a core SM, so something is probabaly not correct."));
			return infoStr.toString();
		} else {
			infoStr.append(" Version: " + myClusterGroup.getClusterVersion() + "\n");
		}

		for (DataDistLayerMemberAddr member : getMembers()) {

			// Starts as our own version, which stays for our own entry.
			Double instanceVersion = DDLUtilities.getDDLVersion(this);
			String prefix = " ";
			String suffix = "     ";

			if (!member.equals(getMyId())) {
				// version query
				DataDistLayerMessage msg = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.INTERNAL, DDLInternalMessages.GET_DDL_VERSION, null);
				instanceVersion = member.getMemberVersion();

				if (instanceVersion == null) {
					// Asked only when no version is cached. Each unanswered peer can hold this
					// listing up for two seconds.
					instanceVersion = (Double) queryHost(member, msg, 2 * 1000);
				}

				if (instanceVersion == null) {
					// 0 stands for an unknown version in the listing.
					instanceVersion = 0d;
				}
			} else {
				suffix = " --> ";
			}

			// The first member listed is marked L; our own entry gets the arrow.
			if (count++ == 0) {
				prefix = "L";
			}

			infoStr.append(prefix + suffix + member.getHostId().toString());
			infoStr.append(" (");
			infoStr.append(member.getIpAddress());
			infoStr.append(") Version = ");
			infoStr.append(AsmCommon.versionToString(instanceVersion) + "\n");
		}

		infoStr.append("\nMember Mappings:\n");

		for(Map.Entry<Object, DataDistLayerMemberAddr> e: getMemberMapping().entrySet())	{
			infoStr.append(e.getKey() + "=" + e.getValue() + "\n");
		}

		return infoStr.toString();
	}

	/**
	 * Returns whether this is the first SM Instance in the view, and is therefore the coordinator.
	 *
	 * @return true if this SM instance is coordinator of the view
	 */
	public boolean isInterSMClusterCoordinator() {
		try {
			// The coordinator is the first entry of the current view. A null group or view throws
			// NullPointerException, which is reported as not coordinator.
			if ((myClusterGroup.getCurrentMembers().size() <= 0) || !myClusterGroup.getCurrentMembers().get(0).equals(myClusterGroup.getThisHostId()) ) {
				return false;
			} 
		} catch (NullPointerException npe) {
			return false;
		}
		return true;
	}

	@Override
	public void destroy() {
		super.destroy();
		// A cancelled Timer rejects further schedule calls, so the restart methods must not be
		// used after destroy. The lock keeps the cancel from interleaving with them.
		synchronized(this) {
			if(this.interFragAuditTimer != null) {
				this.interFragAuditTimer.cancel();
			}
		}
	}

	/**
	 * 
	 * if my instance is renamed, notify inter cluster
	 * 
	 * @param oldIP
	 * @param newIP
	 */
	public void updateForHost(String oldIP, String newIP){
		//if my IP was just changed notify inter cluster
		if((oldIP != null || newIP != null)){    		
			// Nothing is sent when both addresses are null, when they are equal, or when no group
			// exists yet.
			if(!IPAddress.areEqual(oldIP, newIP)){    			
				
				if(myClusterGroup != null){
					myClusterGroup.updateForHost(oldIP,newIP);
				}
			}    		
		}
	}
}
