/*
 * Serves SIP communication profiles by turning rows of cscommprofile joined with asmcommprofile
 * into AsmCommProfile objects keyed by id. The base class drives loading through getSelectFields,
 * getMapper and getCommProfileType, and table events reach it through updateDAO. Lookups read the
 * inherited csCommProfileMap and setIdMap under the inherited read lock. When localOnly is set,
 * the select also joins dyn_asmcommprofile and asmcommprofile events are dropped.
 * getEnterpriseAsmCommProfile queries the database directly when the cache has no entry.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AsmCommProfileDAO extends CommProfileDAO {
    
    private final Logger log = AsmLogger.getLogger(AsmCommProfileDAO.class);
    
    public static final String commProfileType = "SIP";

    @Override
    public String getMainTable() {
        return "asmcommprofile";
    }

    @Override
    protected String getSelectFields() {
        // The optional join is an inner join, so with localOnly set only profiles that also have a
        // dyn_asmcommprofile row are selected.
        return
            "SELECT cs.id, asm.forkingpolicy, asm.simultaneous_devices, asm.origappset_id, asm.termappset_id, " +
            "asm.usercommunity_id, asm.subscriptionset_id, asm.homelocation_id, asm.survivability_server_id, " +
            "asm.asm_conf_factory_set_id, asm.block_reg_if_max, asm.call_logging, cs.cscommprofilesetid, cs.preferredhandleid, " +
            "asm.emer_origappset_id, asm.emer_termappset_id, asm.asm_assign_policy_id, asm.asm_region_community_id " +
            "FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id " +
            (localOnly ? "JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id" : "");
    }

    @Override
    protected ResultSetMapper getMapper() {
        return mapper;
    }
    
    /**
     * Used both for cache loading and for getEnterpriseAsmCommProfile's single-id query, and it
     * returns a map that is empty when no rows match.
     */
    private final ResultSetMapper mapper = new ResultSetMapper() {
        
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            ConcurrentMap<Long, AsmCommProfile> profileMap = new ConcurrentHashMap<Long, AsmCommProfile>();
            while (rs.next()) {
                // getLong yields 0 for a SQL NULL id, and a repeated id replaces the earlier
                // entry.
                long id = rs.getLong("id");
                // Nullable foreign keys are read with getObject and cast, so NULL stays null.
                // usercommunity_id is unboxed, so a NULL there throws NullPointerException, while
                // simultaneous_devices and the two flags become 0 and false on NULL.
                profileMap.put(id, new AsmCommProfile(
                    Long.valueOf(id),
                    (Long) rs.getObject("cscommprofilesetid"),
                    (Long) rs.getObject("preferredhandleid"),
                    rs.getString("forkingpolicy"),
                    rs.getInt("simultaneous_devices"),
                    (Long) rs.getObject("origappset_id"),
                    (Long) rs.getObject("termappset_id"),
                    ((Long) rs.getObject("usercommunity_id")).longValue(),
                    (Long) rs.getObject("subscriptionset_id"),
                    (Long) rs.getObject("homelocation_id"),
                    (Long) rs.getObject("survivability_server_id"),
                    (Long) rs.getObject("asm_conf_factory_set_id"),
                    rs.getBoolean("block_reg_if_max"),
                    rs.getBoolean("call_logging"),
                    (Long) rs.getObject("emer_origappset_id"),
                    (Long) rs.getObject("emer_termappset_id"),
                    (Long) rs.getObject("asm_assign_policy_id"),
                    (Long) rs.getObject("asm_region_community_id")
                ));
            }
            return profileMap;
        }
    };
    
    @Override
    public void updateDAO(DAOTableEvent event) {
        // Events for any other table, such as cscommprofile, still go to the base class in
        // localOnly mode.
        if (localOnly && getMainTable().equals(event.getTableName())) {
            // In localOnly mode, updates for the asmcommprofile table are ignored.
            return;
        }
        super.updateDAO(event);
    }
    
    public AsmCommProfile getAsmCommProfile(Long id) {
        try {
            // The null check sits inside the try, so the read lock is released even on the early
            // return.
            lock.acquireReadLock();
            if (id == null) {
                return null;
            }
            return (AsmCommProfile) csCommProfileMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Returns the specified AsmCommProfile. If the profile is not found 
     * in the local cache for this system, then the database is queried. If the profile is not found there too, then
     * null is returned. Note: if the specified profile is found locally,
     * the profile from the local cache is returned.
     * @param id
     *  the primary key of the profile to return
     */
    public AsmCommProfile getEnterpriseAsmCommProfile(Long id) {
        AsmCommProfile profile = getAsmCommProfile(id);
        if (profile == null) {
            // Not cached; execute the query and find it.
            try {
                // Appends an id filter to the inherited base query and reuses this mapper, so the
                // map holds at most this id's row. A failed query is logged and leaves the result
                // null instead of throwing.
                Map<Long, AsmCommProfile> map = (Map) dataSource.executeQuery(getProfileBase + " AND asm.id=?", getUpdateParams(id), getMapper());
                profile = map.get(id);
            } catch (DMException e) {
                log.error("getEnterpriseAsmCommProfile: DMException thrown, e="+e, e);
            }
        }
        return profile;
    }
    
    public AsmCommProfile getAsmCommProfileBySetId(Long setId) {
        try {
            lock.acquireReadLock();
            // Resolves the set id to a profile id first, and an unknown set id returns null
            // without reading csCommProfileMap.
            Long id = setIdMap.get(setId);
            if (id == null) {
                return null;
            }
            return (AsmCommProfile) csCommProfileMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }
    
    @SMConsole(
        description="Get all AsmCommProfiles cached in memory."
    )
    public Map<Long, CsCommProfile> getAsmCommProfiles() {
        Map<Long, CsCommProfile> profiles = null; 
        lock.acquireReadLock();
        try {
            // The wrapper is a read-only view of the live cache, not a copy, so later cache
            // changes show through it after the lock is released.
            profiles = Collections.unmodifiableMap(csCommProfileMap);
        } finally {
            lock.releaseReadLock();
        }
        return profiles;
    }
    
    @Override
    protected boolean joinAsmCommProfile() {
        // getSelectFields already joins asmcommprofile itself.
        return false;
    }

    public static void main(String[] args) {
        AsmCommProfileDAO dao = new AsmCommProfileDAO();
        dao.printQueries();
    }

    @Override
    protected String getCommProfileType() {
        // The constant "SIP" tells the base class which profile type this DAO handles.
        return commProfileType;
    }
}
