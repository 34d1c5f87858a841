/*
 * Serves cached "CM" communication profiles, each made from a cscommprofile row joined with its
 * cmcommprofile station id. The inherited loading and replication code fills csCommProfileMap and
 * setIdMap using the query fragment and row mapper given here. Lookups by profile id read that
 * cache under the shared read lock. Lookups by set id fall back to a direct database query when
 * the set is not cached and the locality filter is on.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.CmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Class to extract CmCommProfileObjects from the database.
 *
 */
public class CmCommProfileDAO extends CommProfileDAO{

    private final Logger log = AsmLogger.getLogger(CmCommProfileDAO.class);
    public static final String commProfileType = "CM";


    /**
     * Built from getSelectFields without the type, locality or deleted-user filters of the
     * inherited queries; only the cmcommprofile join limits it to profiles that have a CM row.
     */
    private final String getCmCommProfileBySetId = getSelectFields() + " WHERE cs.cscommprofilesetid=?";

    public String getMainTable() {
        return "cmcommprofile";
    }

    /**
     * Returns a constant, which matters because the superclass builds its query strings from this
     * method while its own fields are initialized, before this class's fields are set.
     */
    protected String getSelectFields() {
        return "SELECT cs.id, cs.cscommprofilesetid, cs.preferredhandleid, cm.station_id FROM cscommprofile cs JOIN cmcommprofile cm ON cs.id=cm.id";
    }

    protected ResultSetMapper getMapper() {
        return mapper;
    }
   
    /**
     * Maps every row to a CmCommProfile keyed by profile id, and a later row with the same id
     * replaces an earlier one. Nullable columns are read with getObject so an SQL NULL becomes a
     * null Long rather than 0.
     */
    private static final ResultSetMapper mapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            ConcurrentMap<Long, CmCommProfile> profileMap = new ConcurrentHashMap<Long, CmCommProfile>();
            while (rs.next()) {
                long id = rs.getLong("id");
                profileMap.put(id, new CmCommProfile(
                        id, 
                        (Long) rs.getObject("cscommprofilesetid"),
                        (Long) rs.getObject("preferredhandleid"),
                        (Long) rs.getObject("station_id")
                ));
            }
            return profileMap;
        }
    };


    private static final ResultSetMapper mapperGetcmCommProfileBySetId = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            CmCommProfile cmCommProfile = null;
            if (rs.next()) {
                cmCommProfile = new CmCommProfile(
                        rs.getLong("id"), 
                        (Long) rs.getObject("cscommprofilesetid"),
                        (Long) rs.getObject("preferredhandleid"),
                        (Long) rs.getObject("station_id")
                );
            }
            return cmCommProfile;
        }
    };

    public CmCommProfile getCmCommProfile(Long id) {
        try {
            lock.acquireReadLock();
            if (id == null) {
                return null;
            }
            return (CmCommProfile) csCommProfileMap.get(id);
        }
        finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Reads setIdMap without the lock. A cached set id returns the cached profile. Otherwise, with
     * the locality filter on, the profile is fetched directly and returned without being cached,
     * and a query failure is logged and yields null. With the filter off, an uncached set id
     * yields null.
     */
    public CmCommProfile getCmCommProfileBySetId(Long setId) {
        String fcn_name = "getCmCommProfileBySetId";
        CmCommProfile cmCommProfile = null;
        Long id = setIdMap.get(setId);
        if (id != null) {
            return (CmCommProfile) csCommProfileMap.get(id);
        }
        else if (localOnly) {
            Object[] params = { setId };
            try {
                cmCommProfile = (CmCommProfile) dataSource.executeQuery(getCmCommProfileBySetId, params, mapperGetcmCommProfileBySetId);

            } catch (DMException e) {
                log.error ("getCmCommProfileBySetId: Exception while executing query=" + getCmCommProfileBySetId, e);
            }
            return cmCommProfile;
        }
        return cmCommProfile;
    }

    @SMConsole(description="Get all CmCommProfiles cached in memory.")
    @SuppressWarnings("unchecked")
    public Map<Long, CsCommProfile> getCmCommProfiles() {
        // The view wraps the map held at call time. In-place replication updates show through it,
        // but after init swaps in a new map the view still shows the old one.
        lock.acquireReadLock();
        try {
            return Collections.unmodifiableMap(csCommProfileMap);
        }
        finally {
            lock.releaseReadLock();
        }
    }

    protected String getCommProfileType() {
        return commProfileType;
    }

    public static void main(String[] args) {
        // Prints all the SQL queries that will be performed
        CmCommProfileDAO dao = new CmCommProfileDAO();
        dao.printQueries();
    }
}
