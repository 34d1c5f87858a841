/*
 * Loads PS communication profiles by joining each cscommprofile row with its pscommprofile row and
 * turning each result row into a PsCommProfile keyed by id. The table name, select text, mapper
 * and type tag are supplied to the CommProfileDAO base. The getters read the inherited
 * csCommProfileMap and setIdMap while holding the inherited read lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.asm.datamgr.objectapi.PsCommProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * DAO for PS communication profiles.
 */
public class PsCommProfileDAO extends CommProfileDAO {

    /**
     * Type tag handed to the base class through getCommProfileType.
     */
    public static final String commProfileType = "PS";
    
    @Override
    public String getMainTable() {
        return "pscommprofile";
    }

    
    @Override
    protected String getSelectFields() {
        // The inner join returns only ids present in both tables; the cs columns give the set and
        // handle ids, and the ps columns give the two SIP entity ids.
        return "SELECT cs.id, cs.cscommprofilesetid, cs.preferredhandleid, ps.ps_sipentity_id, ps.im_gateway_sipentity_id FROM " +
        		"cscommprofile cs JOIN pscommprofile ps ON cs.id=ps.id";
    }

    @Override
    protected ResultSetMapper getMapper() {
        return mapper;
    }
    
    private static final ResultSetMapper mapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            ConcurrentMap<Long, PsCommProfile> profileMap = new ConcurrentHashMap<Long, PsCommProfile>();
            
            while (rs.next()) {
                long id = rs.getLong("id");
                // getObject keeps an SQL NULL as null, where getLong would give 0; the casts
                // require the driver to return these columns as Long.
                Long setId = (Long)rs.getObject("cscommprofilesetid");
                Long handleId = (Long)rs.getObject("preferredhandleid");
                Long psId = (Long)rs.getObject("ps_sipentity_id");
                Long gatewayId = (Long)rs.getObject("im_gateway_sipentity_id");

                // If two result rows share an id, the later one replaces the earlier one in the
                // map.
                profileMap.put(id, new PsCommProfile(id, setId, handleId, psId, gatewayId));
            }
            
            return profileMap;
        }
    };
    
    /**
     * Get PsCommProfile by object ID
     * @param id Object ID
     * @return The PsCommProfile which has the given object ID, or null.
     */
    public PsCommProfile getPsCommProfile(Long id) {
        try {
            super.lock.acquireReadLock();
            // This check runs after the lock is taken, so the finally block still releases the
            // lock on this early return.
            if (id == null) return null;
            return (PsCommProfile)csCommProfileMap.get(id);
        }
        finally {
            super.lock.releaseReadLock();
        }
    }
   
    /**
     * Get PsCommProfile by the commprofileset ID it belongs to.
     * @param setId CommProfileSet ID.
     * @return The PsCommProfile which belongs to the given CommProfileSet, or null.
     */
    public PsCommProfile getPsCommProfileBySetId(Long setId) {
        try {
            super.lock.acquireReadLock();
            // Two lookups: setIdMap turns the set id into a profile id, and a miss at either step
            // gives null.
            Long id = (Long)setIdMap.get(setId);
            if (id == null) return null;
            return (PsCommProfile)csCommProfileMap.get(id);
        }
        finally {
            super.lock.releaseReadLock();
        }
     }
    
    /**
     * @return Map of ID:PsCommProfile for all profiles
     */
    @SMConsole(description="Get all PsCommProfiles cached in memory.")
    public Map<Long, CsCommProfile> getPsCommProfiles() {
        super.lock.acquireReadLock();
        try {
            // Wraps the map held at this call; reads through the returned view happen after the
            // read lock is released.
            return Collections.unmodifiableMap(csCommProfileMap);
        }
        finally {
            super.lock.releaseReadLock();
        }
    }
    
    
    public static void main( String[] args ) {
        // Creates an instance only to print its queries.
        PsCommProfileDAO dao = new PsCommProfileDAO();
        dao.printQueries();
    }


    @Override
    protected String getCommProfileType() {
        return commProfileType;
    }
}
