/*
 * Supplies the CsUser version of the local SIP object index. AsmCommProfile IDs map to the IDs of
 * non-deleted users whose profiles are marked local in dyn_asmcommprofile, and local objects are
 * built as LocalUser. Its main table is csuser, so user updates drive the deleted-state handling
 * in the base class.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;
import com.jaltatia.asm.datamgr.objectapi.LocalUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LocalUserDAO extends LocalSipObjectDAO {
    /**
     * Each row pairs a user ID with one of its AsmCommProfile IDs, which localMapper keys by
     * asmid.
     */
    protected String getLocalIDsQuery = "SELECT u.id, asm.id AS asmid FROM csuser u, cscommprofileset set, cscommprofile cs, asmcommprofile asm, dyn_asmcommprofile dasm WHERE u.id = set.csuserid AND set.id = cs.cscommprofilesetid AND u.isDeleted = false AND cs.id = asm.id AND dasm.id = asm.id AND dasm.is_local = true";
    protected String getDeletedByUserIdQuery = "SELECT u.isdeleted, u.id, asm.id AS asmid FROM csuser u, cscommprofileset set, cscommprofile cs, asmcommprofile asm, dyn_asmcommprofile dasm WHERE set.csuserid = u.id AND cs.cscommprofilesetid = set.id AND cs.commprofiletype = 'SIP' AND asm.id = cs.id AND dasm.id = asm.id AND dasm.is_local = true AND u.id = ?";
    /**
     * Built from the field above, which is already set because fields initialize in declaration
     * order; the extra condition limits the result to one profile.
     */
    protected String isLocalQuery = getLocalIDsQuery + " AND asm.id = ?";
    
    @Override
    protected LocalObject construct(final long id) {
        return new LocalUser(id);
    }

    @Override
    protected String getMainTable() {
        return "csuser";
    }

    /**
     * Returns a snapshot of the map values, one per local profile, copied under the read lock and
     * wrapped read-only.
     */
    @SMConsole(description = "Print a list of all local CsUser IDs. This list will contain duplicates if CsUsers have multiple CommProfileSets under them.")
    public Collection<Long> getLocalUserIDs() {
        lock.acquireReadLock();
        try {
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
    protected String getDeletedByUserIdQuery(){
        return getDeletedByUserIdQuery;
    }

    // For testing
    public static void main( String []  args ){
        LocalSipObjectDAO dao = new LocalUserDAO();
        dao.printQueries();
    }
}
