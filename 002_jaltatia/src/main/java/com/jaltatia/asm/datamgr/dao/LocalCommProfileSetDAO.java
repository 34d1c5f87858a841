/*
 * Tracks the comm profile sets that are local to this instance by feeding SQL built here to the
 * query hooks of LocalSipObjectDAO, which holds the collection and applies the updates. A set
 * counts as local when the is_local flag in dyn_asmcommprofile is true and its owning CsUser is
 * not deleted. Events for csuser and dyn_asmcommprofile go to SetCommunityDAO first and then to
 * the base class, while SetCommunity change callbacks are ignored.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.LocalCommProfileSet;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;
import com.jaltatia.asm.datamgr.objectapi.SetCommunity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LocalCommProfileSetDAO extends LocalSipObjectDAO {

    /**
     * Each row pairs a set ID with one of its AsmCommProfile IDs, returned as asmid, so a set with
     * several profiles gives several rows.
     */
    private String selectBase = "SELECT set.id, asm.id AS asmid FROM " +
    		"cscommprofileset set, cscommprofile cs, asmcommprofile asm, dyn_asmcommprofile dasm";
    private String whereBase = " WHERE " +
    		"cs.cscommprofilesetid = set.id " +
    		"AND asm.id = cs.id " +
    		"AND dasm.id = asm.id";
    
	/**
	 * Leaves out the sets of users returned by the inherited deleted-user subquery; only the full
	 * list query uses it.
	 */
	private String filterNotDeletedUsers = " AND set.csuserid NOT IN (" 
    		            + IsDeletedHandler.isDeletedCsUserId + ")";
    private String filterLocalUsers = " AND dasm.is_local = true";
    
    
    protected String getLocalIDsQuery = 
    	selectBase + whereBase + filterLocalUsers + filterNotDeletedUsers;
    
    
    /**
     * Takes one parameter, the user ID, and returns the isdeleted flag instead of filtering on it,
     * so the base class can choose between adding and removing that user's sets.
     */
    protected String getDeletedByUserIdQuery = "SELECT u.isdeleted, set.id, asm.id AS asmid FROM csuser u, cscommprofileset set, cscommprofile cs, asmcommprofile asm, dyn_asmcommprofile dasm" +
    		" WHERE set.csuserid = u.id AND cs.cscommprofilesetid = set.id AND asm.id = cs.id AND dasm.id = asm.id AND dasm.is_local = true AND u.id = ?"; 

    
	/**
	 * The single-profile check filters deleted users through a join on csuser rather than the
	 * subquery.
	 */
	private String filterNotDeletedUser = " AND set.csuserid = u.id AND u.isdeleted = false";
    /**
     * Takes one parameter, the AsmCommProfile ID.
     */
    protected String isLocalQuery = selectBase + ", csuser u" + whereBase + filterLocalUsers + filterNotDeletedUser + " AND asm.id = ?";


    @Override
    public void updateDAO(DAOTableEvent event) {
        if ("csuser".equals(event.getTableName()) || "dyn_asmcommprofile".equals(event.getTableName())) {
            // These tables can both impact into our decision whether we should
            // add or remove a Comm Profile Set, so the SetCommunityDAO
            // handles these events as well.
            SetCommunityDAO setCommunityDao = getDataMgr(SetCommunityDAO.class);
            setCommunityDao.updateDAO(event);
        }
        super.updateDAO(event); // DO NOT do this first; SetCommunityDAO must be updated before
    }
    
    
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        if (   oldObject instanceof SetCommunity || newObject instanceof SetCommunity) {
            // Ignore; this will be handled by the "inner circle" updateDAO() method.
            return;
        }
        else {
            // for CsUser or AsmCommProfileDAO, LocalSipObjectDAO is sufficient
            super.objectChanged(oldObject, newObject);
        }
    }


    @Override
    protected LocalObject construct(long id) {
        return new LocalCommProfileSet(id);
    }


    @Override
    protected String getMainTable() {
        return "cscommprofileset";
    }
    
    
    /**
     * Returns an independent copy of the map values that, unlike getLocalCommProfileSetIDs(), can
     * be modified.
     */
    public Collection<Long> getLocalCommProfileSetIDsCopy() {
        // Copies the map's values under the read lock into a new list that the caller owns.
        Collection<Long> retVal = new ArrayList<Long>();
        lock.acquireReadLock();
        try {
            retVal.addAll(mainCollection.values());
        } finally {
            lock.releaseReadLock();
        }
        return retVal;
    }
    
    public int getLocalCommProfileSetCount() {
        lock.acquireReadLock();
        try {
            return mainCollection.size();
        } finally {
            lock.releaseReadLock();
        }
    }
    
    @SMConsole( description ="Print a list of all local CommProfileSet IDs.")
    public Collection<Long> getLocalCommProfileSetIDs() {
        lock.acquireReadLock();
        try {
            // The unmodifiable view wraps a copy taken under the read lock, so later changes do
            // not show in it.
            return Collections.unmodifiableCollection(new ArrayList<Long>(mainCollection.values()));
        } finally {
            lock.releaseReadLock();
        }
    }   

    
    @Override
    protected String getLocalIDsQuery() {
        return getLocalIDsQuery;
    }
    
    
	@Override
	protected String isLocalQuery() {
		return isLocalQuery;
	}

    
    @Override
    protected String getDeletedByUserIdQuery() {
        return getDeletedByUserIdQuery;
    }
    
    
    public static void main(String [] args) {
        LocalSipObjectDAO dao = new LocalCommProfileSetDAO();
        dao.printQueries();
    }
    
}
