/*
 * Gathers the inputs for minimum version checks: the cluster host addresses from session metadata,
 * the cached SMInfo records and all AsmInstances. loadSMInfoAsmInst fills collections the caller
 * supplies and returns the host addresses. getSMInfo then finds one record by instance id in the
 * filled list. It also wraps the driver's time-based UUID generator.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.SMSMInfoDM;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.SMInfo;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The class <code>CassandraUtils</code> is a utility class providing methods
 * to perform SMInfo operation.
 *
 */

public class CassandraUtils {

    /**
     * Static, so every CassandraUtils shares these; each constructor call replaces both, and the
     * AADS and SM helpers each create one.
     */
    protected static SMSMInfoDM      smInfoDM                       = null;
    protected static DMFactory       dmFactory                      = null;
    private static final Logger log = AsmLogger.getLogger(CassandraUtils.class);


    public CassandraUtils() {
        dmFactory = DMFactory.getInstance();
        smInfoDM = dmFactory.getDataMgr(SMSMInfoDM.class);
    }

    /**
     * Generate the timebased UUID
     * @return a time-based UUID
     */
    public static UUID genTimeUUID() {
        // The driver's time-based (version 1) UUID.
        return UUIDs.timeBased();
    }

    /**
     * Appends to smInfos and puts into smInstances, so callers should pass empty collections.
     * Returns null when there are no hosts or a DMException occurs, and then smInstances stays
     * untouched.
     */
    public List<String> loadSMInfoAsmInst(ArrayList<SMInfo> smInfos, Map<Long, Instance> smInstances) {

        final boolean isFiner = log.isFinerEnabled();
        final String fcn_name = "loadSMInfoAsmInst";

        if (isFiner) {
            log.finer(fcn_name + ": enter with smInfos : " +
                    smInfos + ", smInstances : " + smInstances);
        }

        Set<Host> hosts = new HashSet<Host>();
        try {
            final SessionDAO sessionDAO = UstoreDAOFactory.createSessionDAO();
            final Metadata metaData = sessionDAO.getClusterMetadata();
            hosts = metaData.getAllHosts();
            if (hosts == null || hosts.isEmpty()) {
                log.warn(fcn_name + ": Hosts are not present. SM is not running..!! ");
                return null;
            }
        } catch (final DMException e) {
            log.error(fcn_name + ": getAllHosts threw DMException", e);
            return null;
        }

        final List<String> hostAddresses = new ArrayList<String>();
        // Each host becomes its IP address in text form; these strings are later matched against
        // instance host names.
        for (final Host host: hosts) {
            hostAddresses.add(host.getAddress().getHostAddress());
        }

        try {
            // Reads the cached SMInfo set rather than querying again; a failure here returns null
            // after the host list is already built.
            smInfos.addAll(smInfoDM.getCachedSMInfos());
        } catch (final DMException e) {
            log.error(fcn_name + ": getAllSMInfo threw DMException", e);
            return null;
        }

        final AsmInstanceDAO aiDao = dmFactory.getDataMgr(AsmInstanceDAO.class);
        // putAll overwrites any entry already in the map under the same id.
        smInstances.putAll(aiDao.getAllAsmInstances());

        if (isFiner) {
            log.finer(fcn_name + ": leave with smInfos : " +
                    smInfos + ", smInstances : " + smInstances + ", hostAddresses : " + hostAddresses);
        }

        return hostAddresses;
    }

    /**
     * Get the SMInfo for respective asmInstId
     * @param smInfos
     * @param instId
     * @return SMInfo
     */
    public SMInfo getSMInfo (List<SMInfo> smInfos, long instId) {

        // The first record with a matching id wins; returns null when none match.
        for(SMInfo smInfo: smInfos){
            if (smInfo.getAsmInstId() == instId) {
                return smInfo;
            }
        }
        return null;
    }

}
