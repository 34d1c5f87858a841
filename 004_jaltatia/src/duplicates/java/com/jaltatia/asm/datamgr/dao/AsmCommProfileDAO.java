package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Data access for SIP communication profiles, built from cscommprofile joined with asmcommprofile
 * on id.
 */
public class AsmCommProfileDAO extends CommProfileDAO {

    public static final String commProfileType = "SIP";

    @Override
    public String getMainTable() {
        return "asmcommprofile";
    }

    @Override
    protected String getSelectFields() {
        // The mapper reads columns by name, so their order here does not matter. Every column the
        // mapper reads must be listed.
        return "SELECT cs.id, asm.forkingpolicy, asm.simultaneous_devices, asm.origappset_id, asm.termappset_id, asm.usercommunity_id, asm.subscriptionset_id, asm.homelocation_id, asm.survivability_server_id, asm.asm_conf_factory_set_id, asm.block_reg_if_max, asm.call_logging, cs.cscommprofilesetid, cs.preferredhandleid, asm.emer_origappset_id, asm.emer_termappset_id FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id";
    }

    @Override
    protected ResultSetMapper getMapper() {
        return mapper;
    }

    private static final ResultSetMapper mapper = new ResultSetMapper() {

        @Override
        public Object mapResults(ResultSet rs)
                throws SQLException {
            // ConcurrentHashMap rejects null keys and values. The primitive id and the
            // always-created profile satisfy this.
            final ConcurrentMap<Long, AsmCommProfile> profileMap = new ConcurrentHashMap<Long, AsmCommProfile>();
            while (rs.next()) {
                long id = rs.getLong("id");
                // Optional foreign keys use getObject so that SQL NULL stays null. getInt and
                // getBoolean turn NULL into 0 or false.
                profileMap.put(id, new AsmCommProfile(id, (Long) rs.getObject("cscommprofilesetid"), (Long) rs.getObject("preferredhandleid"),
                        rs.getString("forkingpolicy"), rs.getInt("simultaneous_devices"),
                        (Long) rs.getObject("origappset_id"), (Long) rs.getObject("termappset_id"), (Long) rs.getObject("usercommunity_id"),
                        (Long) rs.getObject("subscriptionset_id"), (Long) rs.getObject("homelocation_id"), (Long) rs.getObject("survivability_server_id"), (Long) rs.getObject("asm_conf_factory_set_id"),
                        rs.getBoolean("block_reg_if_max"), rs.getBoolean("call_logging"), (Long) rs.getObject("emer_origappset_id"), (Long) rs.getObject("emer_termappset_id")));
            }
            return profileMap;
        }
    };

    /**
     * Get an AsmCommProfile by its id
     *
     * @param id the AsmCommProfile id
     * @return the AsmCommProfile with the supplied id. If an AsmCommProfile with
     *         the specified id doesn't exist or is not cached in memory, this
     *         method will return null
     */
    public AsmCommProfile getAsmCommProfile(Long id) {
        try {
            lock.acquireReadLock();
            // A null id returns null rather than being looked up.
            if (id == null) {
                return null;
            }
            return (AsmCommProfile) csCommProfileMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Get an AsmCommProfile by its cscommprofilesetid
     *
     * @param setId the cscommprofilesetid
     * @return the AsmCommProfile with the supplied cscommprofilesetid. If an AsmCommProfile with
     *         the specified cscommprofilesetid doesn't exist or is not cached in memory, this
     *         method will return null
     */
    public AsmCommProfile getAsmCommProfileBySetId(Long setId) {
        try {
            lock.acquireReadLock();
            // Two-step lookup: the set id maps to a profile id, and the profile id maps to the
            // profile.
            Long id = setIdMap.get(setId);
            if (id == null) {
                return null;
            }
            return (AsmCommProfile) csCommProfileMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Get all the AsmCommProfiles cached in memory.
     *
     * @return the cached AsmCommProfiles
     */
    @SMConsole(description = "Get all AsmCommProfiles cached in memory.")
    public Map<Long, CsCommProfile> getAsmCommProfiles() {
        lock.acquireReadLock();
        try {
            // This is a read-only view, not a copy. It reflects later cache changes, and the read
            // lock covers only its creation.
            return Collections.unmodifiableMap(csCommProfileMap);
        } finally {
            lock.releaseReadLock();
        }
    }

    public static void main(String[] args) {
        AsmCommProfileDAO dao = new AsmCommProfileDAO();
        dao.printQueries();
    }

    @Override
    protected String getCommProfileType() {
        return commProfileType;
    }

    @Override
    protected boolean joinAsmCommProfile() {
        // The select in getSelectFields already joins asmcommprofile on id.
        return false;
    }

}
