package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.asm.datamgr.objectapi.PsCommProfile;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * PS profiles are comm profiles whose type is "PS", joined with the pscommprofile row that shares
 * their id.
 */
public class PsCommProfileDAO extends CommProfileDAO{
	
	private final Logger log = AsmLogger.getLogger(PsCommProfileDAO.class);

    /**
     * This value becomes the commprofiletype filter in getPSProfile.
     */
    public static final String commProfileType = "PS";
           
    /**
     * This is built during construction from overridable calls. It excludes set ids matched by
     * IsDeletedHandler and binds the set id as its only parameter.
     */
    protected final String getPSProfile = getSelectFields() + " WHERE cs.cscommprofilesetid NOT IN (" + 
    IsDeletedHandler.isDeletedCommProfileSetId + ") AND cs.commprofiletype = '" + getCommProfileType() + "' AND cs.cscommprofilesetid=?";

	/** {@inheritDoc} */
    @Override
    public String getMainTable() {
        return "pscommprofile";
    }

    /** {@inheritDoc} */
    @Override
    protected String getSelectFields() {
        // The inner join means only cscommprofile rows with a matching pscommprofile row are
        // returned.
        return "SELECT cs.id, cs.cscommprofilesetid, cs.preferredhandleid, ps.ps_sipentity_id, ps.im_gateway_sipentity_id" +
               " FROM cscommprofile cs JOIN pscommprofile ps ON cs.id=ps.id";
    }
    
    /** {@inheritDoc} */
    @Override
    protected ResultSetMapper getMapper() {
        return mapper;
    }
    
    /** Maps a result set to PsCommProfiles keyed by id. */
    private static final ResultSetMapper mapper = new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                ConcurrentMap<Long, PsCommProfile> profileMap =
                    new ConcurrentHashMap<Long, PsCommProfile>();
                while (rs.next()) {
                    long id = rs.getLong("id");
                    // getObject with a Long cast keeps SQL NULL as null, whereas getLong would
                    // give 0.
                    profileMap.put(id, new PsCommProfile(id,
                                                   (Long) rs.getObject("cscommprofilesetid"),
                                                   (Long) rs.getObject("preferredhandleid"),
                                                   (Long) rs.getObject("ps_sipentity_id"),
                                                   (Long) rs.getObject("im_gateway_sipentity_id")));
                }
                return profileMap;
            }
        };
        
    /** Maps a result set to a single PsCommProfile; the last row wins. */
    private static final ResultSetMapper psmapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            PsCommProfile psProfile = null;
            while (rs.next()) {
                psProfile = new PsCommProfile(rs.getLong("id"),
                                   (Long) rs.getObject("cscommprofilesetid"),
                                   (Long) rs.getObject("preferredhandleid"),
                                   (Long) rs.getObject("ps_sipentity_id"),
                                   (Long) rs.getObject("im_gateway_sipentity_id"));
            }
            return psProfile;
           }
       };

    /**
     * For the given PsCommProfile id, returns the corresponding PsCommProfile,
     * if the PsCommProfile exists in the cache.
     * @param   id  The id of the PsCommProfile
     * @return  The PsCommProfile with the given id, if it exists in the cache
     */
    public PsCommProfile getPsCommProfile(Long id) {
    	try {
    		lock.acquireReadLock();
    		// A null id gives null without touching the cache.
    		if (id == null)
    			return null;
    		return (PsCommProfile) csCommProfileMap.get(id);
    	} finally {
    		lock.releaseReadLock();
    	}
    }

    /**
     * For the given PsCommProfile setId, returns the corresponding PsCommProfile, if the PsCommProfile exists
     * in the cache or hits the datastore
     * @param   setId The cscommprofilesetid of the PsCommProfile(s) in a group
     * @return  The PsCommProfile with the given setId, if it exists in the cache or gets retrieved from the data store
     */
    public PsCommProfile getPsCommProfileBySetId(Long setId) {
    	// A null set id returns before any lock is taken.
    	if (setId == null)
    		return null;
    	try {
    		lock.acquireReadLock();
    		// On a cache miss the datastore is queried directly, and the result is not added to
    		// the cache.
    		Long id = setIdMap.get(setId);
    		if (id != null) {
    			return (PsCommProfile) csCommProfileMap.get(id);
    		}
    		else {
    			Object[] params = {setId};
    			PsCommProfile psProfile = null;
    			try{
    				 // The query runs while the read lock is held. A query error is logged and
    				 // returns null, the same as when no row matches.
    				 psProfile = (PsCommProfile)dataSource.executeQuery(getPSProfile, params, psmapper);
    			}catch(DMException e){
    				log.error("DMException while querying presence server");
    				e.printStackTrace();
    			}
    			
    			return psProfile;

    		}
    	}finally{
    		lock.releaseReadLock();
    	}
    		
    }


    /**
     * From within ASMConsole, calls this to get all PsCommProfiles.
     * @return  All of the PsCommProfiles.  The key is the PsCommProfile id.
     */
    @SMConsole(description = "Get all PsCommProfiles cached in memory.")
    public Map<Long, CsCommProfile> getPsCommProfiles() {
    	lock.acquireReadLock();
    	try{
    		// The view is read-only but live, so later cache changes show through after the lock
    		// is released.
    		return Collections.unmodifiableMap(csCommProfileMap);
    	}finally{
    		lock.releaseReadLock();
    	}	
    }
    
    /**
     * Makes sure that the PsCommProfile for the setId given is flushed out of the cache
     * so that the next call regets the details from the datastore.
     * @param setId The cscommprofilesetid of the PsCommProfile(s) in a group
     * @return String having the results of the operation 
     */
    @SMConsole(parameterNames = "setId", description = "Set PsCommProfiles cached in memory for setId.")
    public String setPsCommProfiles(Long setId) {
    	lock.acquireWriteLock();
    	try {
    		// Both the profile entry and the setId mapping are removed. Any exception
    		// is reported as "failure" rather than thrown.
    		Long id = setIdMap.remove(setId);
    		csCommProfileMap.remove(id);
    		return "success";
    	} catch(Exception ex){
    		log.error("Exception while setting cache");
    		ex.printStackTrace();
    		return "failure";
    	} finally {
    		lock.releaseWriteLock();
    	}
    }

    /**
     * Prints the queries built by this DAO.
     */
    public static void main(String[] args) {
        PsCommProfileDAO dao = new PsCommProfileDAO();
        dao.printQueries();
    }


    /** {@inheritDoc} */
    @Override
    protected String getCommProfileType() {
        return commProfileType;
    }
}
