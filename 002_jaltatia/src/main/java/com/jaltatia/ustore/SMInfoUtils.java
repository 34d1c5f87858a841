/*
 * Finds the lowest software version among the non-branch SM instances present in the cluster host
 * list, using the SMInfo records, instances and host addresses that CassandraUtils loads. It
 * returns null when the host list is unavailable or no instance qualifies. It returns MIN_VERSION
 * as soon as a qualifying instance has no SMInfo or software version, and otherwise the smallest
 * version seen.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SMInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class <code>SMInfoUtils</code> is a utility class providing methods to help
 * with calculation of the minimum SM version.
 *
 */

public class SMInfoUtils {

    private static final Logger    log                            = AsmLogger.getLogger(SMInfoUtils.class);
    /**
     * Static and shared by all SMInfoUtils; each constructor call replaces it.
     */
    protected static CassandraUtils cassandraUtils;


    public SMInfoUtils() {
        cassandraUtils = new CassandraUtils();
    }

    /**
     * For each SM, get the AsmInstId.  use the AsmInstId to retrieve SMInfo.  Then
     * determine the lowest version of S/W
     */
    public VersionHelper getMinSMVersion()  {
        // HashMap iteration order is arbitrary, but the lowest version found does not depend on
        // it. The MIN_VERSION fallback also ends the loop whenever it is reached.
        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();
        final String fcn_name = "getMinSMVersion";

        if (isFiner) {
            log.finer("getMinSMVersion: enter");
        }

        final ArrayList<SMInfo> smInfos = new ArrayList<SMInfo>();
        final Map<Long, Instance> smInstances = new HashMap<Long, Instance>();

        final List<String> hostAddresses = cassandraUtils.loadSMInfoAsmInst(smInfos, smInstances);
        if(hostAddresses == null || hostAddresses.isEmpty()) {
            return null;
        }

        VersionHelper minVersion = null;
        // One helper is reused for every instance and reset with setVersion, so minVersion must
        // never be the same object as it.
        VersionHelper smVersion = new VersionHelper();

        for (final Instance inst : smInstances.values()) {
            final long instId = inst.getId();
            // Branch SMs are left out of the minimum entirely.
            if (inst.isBranch()) {
                // skip branch SMs
                if (isFinest) {
                    log.finest("getMinSMVersion: skipping a BSM: " + instanceString(inst));
                }
                continue;
            }

            if (isFinest) {
                log.finest("getMinSMVersion: checking asmInstId=" + instId);
            }

            final String instName = inst.getManagementAccessPointHostName();
            // Only instances whose host name exactly matches a cluster host address string are
            // considered.
            if(!hostAddresses.contains(instName)) {
                if (isFinest) {
                    log.finest(fcn_name + ": instance =" + instName + ", is not present into Hosts list " );
                }
                continue;
            }

            final SMInfo smInfo = cassandraUtils.getSMInfo(smInfos, instId);

            // A qualifying SM with no version forces MIN_VERSION and stops the scan, replacing any
            // minimum found so far.
            if (smInfo == null || smInfo.getSwVersion() == null) {
                // no usable version for this SM, so fall back to the minimum version
                if (isFinest) {
                    log.finest(fcn_name + ": asmInstId " + instId + " not found in smInfos");
                }
                if (minVersion == null) {
                    minVersion = new VersionHelper(UStoreCommonConstants.MIN_VERSION);
                }
                else {
                    minVersion.setVersion(UStoreCommonConstants.MIN_VERSION);
                }
                break;
            }

          	// we found the SMInfo so get the version of S/W it represents
            smVersion.setVersion(smInfo.getSwVersion());

            if (minVersion == null) {
                // this is the first VersionHelper so initialize the min VersionHelper
                if (isFinest) {
                    log.finest(fcn_name + ": instId=" + instId + ", " +
                        "minVersion is null, setting to " + smVersion);
                }
                // A separate VersionHelper is built here, so later setVersion calls on smVersion
                // do not alter the minimum.
                minVersion = new VersionHelper(smVersion);
                continue;
            }

            // Example: versions 8.1, 7.4 and 8.0 in that order give 8.1 first, then 7.4 because it
            // compares below, and 8.0 is not lower, so the result is 7.4.
            final int rc = smVersion.compareTo(minVersion);
            if (rc < 0) {
                if (isFinest) {
                    log.finest(fcn_name + ": instId=" + instId + ", " +
                        "smVersion=" + smVersion + " is < minVersion= " + minVersion);
                }
                // Updated in place; equal versions leave the minimum unchanged.
                minVersion.setVersion(smVersion);
            }
            else {
                if (isFinest) {
                    log.finest(fcn_name + ": instId=" + instId + ", " +
                        "minVersion=" + minVersion + " is <= smVersion=" + smVersion);
                }
            }
        }

        if (isFiner) {
            log.finer("getMinSMVersion: leave, minVersion=" + minVersion);
        }

         return minVersion;
    }

    /**
     * Renders "[id=<id>, host=<host name>]" for the finest-level log of skipped branch SMs.
     */
    private static String instanceString(final Instance inst) {
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append("id=");
        sb.append(inst.getId());
        sb.append(", host=");
        sb.append(inst.getManagementAccessPointHostName());
        sb.append(']');
        return sb.toString();
    }
}//end class SMInfoUtils
