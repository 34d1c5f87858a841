/*
 * Works out a minimum AADS version across the SM instances that appear in the cluster host list
 * and are paired with an AADS, and counts the AADS servers paired with the local instance.
 * getMinAADSVersion gets SMInfo records, instances and cluster host addresses from CassandraUtils
 * and filters the instances. It returns MIN_VERSION once any qualifying instance has no AADS
 * version, VALID_AADS_VERSION when all of them have one, and null when nothing can be determined.
 * getNumberPairedAADS reads the local AsmInstance's AADS application system id and returns the
 * size of the address list that RtsHostDAO gives for it.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.RtsHostDAO;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SMInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class <code>AADSInfoUtils</code> is a utility class providing methods to help with calculation of the minimum AADS
 *
 */

public class AADSInfoUtils {

    private static final Logger    log                             = AsmLogger.getLogger(AADSInfoUtils.class);
    protected SMInfoUtils          smInfoUtils                     = new SMInfoUtils();
    protected CassandraUtils       cassandraUtils                  = new CassandraUtils();

    /**
     * Static, so one value is shared by every AADSInfoUtils; each constructor call replaces it
     * with a new RtsHostDAO that getNumberPairedAADS then reads.
     */
    protected static RtsHostDAO    rtsHostDAO                      = null;

    public AADSInfoUtils() {
        rtsHostDAO = new RtsHostDAO();
    }

    /**
     * Returns null when Ustore contact is disallowed, when no cluster hosts load, or when no
     * instance passes the filters. Example: A is paired with version "x" and B is paired with no
     * SMInfo. If A is seen first, the result is VALID, then B sets MIN and breaks. If B is first,
     * it is MIN at once, so HashMap order does not change the answer.
     */
    public VersionHelper getMinAADSVersion() {

        final String fcn_name = "getMinAADSVersion";

        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

     // Return now if Ustore contact operations are not allowed
        if (!UstoreUtils.isUstoreContactOperationAllowed()) {
            if (isFiner) {
                log.finer(fcn_name + ": leave, Ustore operation not allowed.");
            }
            return null;
        }

        String currentAadsVersion = null;
        VersionHelper minVersion = null;
        // Both collections start empty and are filled in place by loadSMInfoAsmInst, because it
        // appends to them.
        final ArrayList<SMInfo> smInfos = new ArrayList<SMInfo>();
        final Map<Long, Instance> smInstances = new HashMap<Long, Instance>();

        // A null or empty list means the cluster metadata or the SMInfo load failed, so the answer
        // cannot be determined and null is passed on.
        final List<String> hostAddresses = cassandraUtils.loadSMInfoAsmInst(smInfos, smInstances);
        if(hostAddresses == null || hostAddresses.isEmpty()) {
            return null;
        }

        for (final Instance inst : smInstances.values()) {
            final long instId = inst.getId();
            final String instName = inst.getManagementAccessPointHostName();
            // Exact string match of the management access point host name against the host address
            // strings; instances outside the cluster are ignored.
            if(!hostAddresses.contains(instName)) {
                if (isFinest) {
                    log.finest(fcn_name + ": instance =" + instName + ", is not present into Hosts list " );
                }
                continue;
            }
            // This check guards the cast below; other Instance types carry no AADS pairing id.
            if (!(inst instanceof com.jaltatia.asm.datamgr.objectapi.AsmInstance)) {
                if (isFinest) {
                    log.finest(fcn_name + ": instance =" + instName + " is not an AsmInstance, class=" +
                        inst.getClass().getSimpleName());
                }
                continue;
            }
            final AsmInstance asmInst = (AsmInstance)inst;
            if(asmInst.getAadsApplicationSystemId() == null) {
                if (isFinest) {
                    log.finest(fcn_name + ": instance =" + instName + " is not paired with an AADS" );
                }
                continue;
            }
            else {
                if (isFinest) {
                    log.finest(fcn_name + ": instance =" + instName + " is paired with AADS " + asmInst.getAadsApplicationSystemId());
                }
            }

            // Linear search by instance id; null when no SMInfo row exists for this instance.
            final SMInfo smInfo = cassandraUtils.getSMInfo(smInfos, instId);
            // Reset so a version from the previous instance cannot carry over.
            currentAadsVersion = null;

            if (smInfo != null) {
                currentAadsVersion = smInfo.getAadsVersion();
            }

            // No SMInfo, a null version and an empty version all count as lacking a version. The
            // break keeps MIN_VERSION, since a later instance with a version would otherwise
            // overwrite it with VALID_AADS_VERSION.
            if (currentAadsVersion == null || currentAadsVersion.isEmpty()) {
                minVersion = new VersionHelper(UStoreCommonConstants.MIN_VERSION);
                if (isFinest) {
                    log.finest(fcn_name + ": Current version of AADS is NOT compatible when 3 or more SMs" +
                            " which are configured for a user (AURASOLTN-90).");
                }
                break;
            }

            if (isFinest) {
                log.finest(fcn_name + ": Current version of AADS is compatible when 3 or more SMs which are configured for a user (AURASOLTN-90).");
            }
            // The version string itself is never compared; any non-empty version maps to
            // VALID_AADS_VERSION.
            minVersion = new VersionHelper(UStoreCommonConstants.VALID_AADS_VERSION);
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, minVersion :" + minVersion);
        }
        return minVersion;

    }

        /**
         * Returns 0 when there is no local AsmInstance or when it has no AADS application system
         * id, and otherwise the number of AADS server addresses for that id.
         */
        public int getNumberPairedAADS() {
            final String fcn_name = "getNumberPairedAADS";
            final boolean isFiner = log.isFinerEnabled();

            if (isFiner) {
                log.info(fcn_name + ": Enter");
            }

            // Starts empty so an unpaired instance yields a size of 0.
            List<String> aadsAddressList = new ArrayList<String>();
            Long aadsApplicationSystemId = null;
            AsmInstanceDAO myAsmDAO = DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
            AsmInstance myAsm = myAsmDAO.getMyAsmInstance();
            if (myAsm == null) {
                log.error(fcn_name + ": myAsm is NULL");
                return 0;
            }

            aadsApplicationSystemId = myAsm.getAadsApplicationSystemId();

            if (aadsApplicationSystemId != null) {
               if (isFiner) {
                  log.info(fcn_name + ": aadsApplicationSystemId: " + aadsApplicationSystemId);
               }
               aadsAddressList = rtsHostDAO.getAadsServerIpAddressList(aadsApplicationSystemId);
            }

            if (isFiner) {
                log.info(fcn_name + ": aadsAddressList: " + aadsAddressList);
            }

            return aadsAddressList.size();
        }
}


// end class AADSInfoUtils
