/*
 * Runs as a timer task that checks whether the inter-cluster view has shrunk far enough below the
 * provisioned member list to suggest a split, and if so asks DataDistLayerFactory to rejoin the
 * member. Unless built with runNow, run first keeps a minimum gap from the last view request and
 * reschedules itself if that gap is too short. It then refreshes logical names and calls
 * checkThresholds. checkThresholds compares the ratio of actual to provisioned members against the
 * configured rejoin threshold.
 */
package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;
import java.util.TimerTask;

/**
 * Class used to look for signs of the cluster having been fragmented.
 * If it has been fragmented, then the ClusterMember will rejoin the cluster.
 */
public class FragmentationAudit extends TimerTask {

	protected static final Logger log = AsmLogger.getLogger(FragmentationAudit.class);
	/**
	 * When true, run skips the spacing check against the last view request and audits at once.
	 */
	private boolean runNow;
	
	public FragmentationAudit() {
		this.runNow = false;
	}
	public FragmentationAudit(boolean runNow) {
		this.runNow = runNow;
	}

	public void run() {
		DDLInterClusterMember interMember = DataDistLayerFactory.getInstance().getInterClusterMember();
		if (!runNow) {
			// The minimum gap between audits is a tenth of the configured interval. For example,
			// an interval of 600000 ms gives 60000 ms.
			Long minSleepBetween = AsmSettings.getFragAuditInterval() / 10;
			Long sleepTime = minSleepBetween;
			if (log.isFineEnabled()) {
				log.fine("Starting the Fragmentation Audit, spaced every " 
					+ minSleepBetween / 1000 + " sec.");
			}
			Long timeSinceLastBroadcast = System.currentTimeMillis() - interMember.lastTimeViewRequested;
			// For example, with a 60000 ms gap and a view requested 20000 ms ago, the audit is
			// rescheduled for 60000 - 20000 + 5000 = 45000 ms and this run ends without checking.
			if (timeSinceLastBroadcast < minSleepBetween) { // we have to wait a bit...
				sleepTime = minSleepBetween - timeSinceLastBroadcast + 5000L;
				interMember.restartFragmentationAudit(sleepTime);
				if (log.isFineEnabled()) { 
					log.fine("Delaying the execution of this audit, due to another member's recent run, by " 
						+ (AsmSettings.getFragAuditInterval() / 1000) + " seconds.");
				}
				return;
			}
		}
		try {
			interMember.updateLogicalNames();
			if(!checkThresholds(interMember)) {
				if (log.isFineEnabled()) {
					log.fine("Cluster appears to be in order, no rejoining necessary.");
				}
			}
		} catch(Exception e) {
			log.error("Unhandled exception: ", e);
		}
	}
	
	/**
	 * Returns true only when it has asked the factory to rejoin. A null member or a null member
	 * list leaves it false with no action.
	 */
	protected boolean checkThresholds(DDLInterClusterMember interMember) {
		boolean rejoined = false;
		if(interMember != null) {
			List<DataDistLayerMemberAddr> members = interMember.getMembers();
			List<String> provisionedMembers = interMember.interHelper.getInterClusterMemberIPs();
			if (members != null && provisionedMembers != null) {
				int numProvisionedMembers = provisionedMembers.size();
				int numActualMembers = members.size();
				// Counting zero provisioned members as one avoids dividing by zero, so the ratio
				// becomes the actual member count.
				if (numProvisionedMembers == 0) {
					log.warn("There are no provisioned core members.");
					numProvisionedMembers = 1;
				}
				if (log.isFinestEnabled()) {
					log.finest("Expected cluster size=" + numProvisionedMembers 
							+ " and actual size=" + numActualMembers);
				}
				double rejoinThreshold = AsmSettings.getFragRejoinThreshold();
				// For example, 2 actual of 5 provisioned gives 0.4. With a threshold of 0.5 that
				// is at or below it and triggers a rejoin, while 3 of 5 (0.6) does not.
				double currentThreshold = (double)numActualMembers / (double)numProvisionedMembers;
				if (currentThreshold <= rejoinThreshold) {
					log.warn("We are suspecting that the inter cluster is fragmented.  Rejoining the inter cluster now." 
						+ "  Current threshold is " + (currentThreshold * 100) 
						+ "% (vs. " + (rejoinThreshold * 100) + "%)");
					rejoined = true;
					DataDistLayerFactory.getInstance().rejoinMember(interMember);
				} else if (log.isFinestEnabled()) {
					log.finest("Audit ran and determined that we are in the majority cluster." 
						+ "  No corrective action necessary.  Current threshold is " 
						+ (currentThreshold * 100) + "% (vs. " + (rejoinThreshold * 100) + "%)");
				}
			}
		}
		return rejoined;
	}
}
