package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;
import java.util.TimerTask;

public class FragmentationAudit extends TimerTask {
	
	protected static final Logger log = AsmLogger.getLogger(FragmentationAudit.class);
	
	// indicates whether this is a manually requested run or a timer-spawned run
	private boolean runNow = false;

	public FragmentationAudit() {
		this(false);
	}

	public FragmentationAudit(boolean pRunNow) {
		this.runNow = pRunNow;
		DMFactory.getInstance().registerIgnoredCL(this);
	}

	public void run() {
		DDLInterClusterMember interMember = DataDistLayerFactory.getInstance().getInterClusterMember();
		// if we were fired off by a timer (instead of a manual call), then perform some checks
		if (!this.runNow) {
			Long minSleepBetween = AsmSettings.getFragAuditInterval()/28;		// minimum time between actual audit runs
			Long sleepTime = minSleepBetween;
			if (log.isFineEnabled()) log.fine("Starting the Fragmentation Audit, spaced every " + (minSleepBetween/1000) + " sec.");
			Long timeSinceLastBroadcast = System.currentTimeMillis() - interMember.lastTimeViewRequested;
			if (timeSinceLastBroadcast < minSleepBetween) {
				sleepTime = (minSleepBetween - timeSinceLastBroadcast) + 5000;		// postpone the audit till later, plus a little buffer
				// restart the timer with the new delta
				interMember.restartFragmentationAudit(sleepTime);
				if (log.isFineEnabled()) log.fine("Delaying the execution of this audit, due to another member's recent run, by " + (AsmSettings.getFragAuditInterval()/1000) + " seconds.");
				return;
			}
		}

		try {
			interMember.updateLogicalNames();
			boolean rejoined = this.checkThresholds(interMember);
			if (!rejoined) {
				if (log.isFineEnabled()) log.fine("Cluster appears to be in order, no rejoining necessary.");
			}
		} catch (Exception e) {
			log.error("Unhandled exception: ", e);
		}
	}
	
	protected boolean checkThresholds(DDLInterClusterMember interMember) {
		boolean rejoined = false;
		
		if (interMember != null) {
			List<DataDistLayerMemberAddr> members = interMember.getMembers();
			List<String> provisionedMembers = interMember.interHelper.getInterClusterMemberIPs();
			if (members != null && provisionedMembers != null) {
				int numProvisionedMembers = provisionedMembers.size();
				int numActualMembers = members.size();
				if (numProvisionedMembers == 0) {
					log.warn("There are no provisioned core members.");
					// lie just to prevent division by zero
					numProvisionedMembers = 1;
				}
				if (log.isFinestEnabled()) log.finest("Expected cluster size=" + numProvisionedMembers + " and actual size=" + numActualMembers);
					double rejoinThreshold = AsmSettings.getFragRejoinThreshold();		// ratio at or below which we treat the cluster as fragmented
					double currentThreshold = (double) numActualMembers / (double) numProvisionedMembers;
					if (currentThreshold <= rejoinThreshold) {
						log.warn("We are suspecting that the inter cluster is fragmented.  Rejoining the inter cluster now.  Current threshold is " + (currentThreshold*100) + "% (vs. " + (rejoinThreshold*100) + "%)");
						rejoined = true;
						DataDistLayerFactory.getInstance().rejoinMember(interMember);
					} else {
						if (log.isFinestEnabled()) log.finest("Audit ran and determined that we are in the majority cluster.  No corrective action necessary.  Current threshold is " + (currentThreshold*100) + "% (vs. " + (rejoinThreshold*100) + "%)");
					}
			}
		}
		
		return rejoined;
	}
	
}
