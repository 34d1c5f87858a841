/*
 * Supplies the SQL that decides which CommProfileSets are local to this server's AsmInstance,
 * through overrides of LocalSipObjectDAO hooks, and gives read access to the resulting set IDs. A
 * set counts as local when one of its comm profiles is local. The rule is the same as for
 * AsmCommProfiles: community assignment to this instance on SM, and the survivability server on a
 * branch. The queries are assembled from shared fragments when each object is created, while the
 * SM or BSM choice is read once at class load.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.objectapi.LocalCommProfileSet;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of DataAccessObject handling local CommProfileSets.
 */
public class LocalCommProfileSetDAO extends LocalSipObjectDAO {

    /**
     * Static, so it is read once per class load, while the query strings below are rebuilt for
     * each object.
     */
    static boolean           isBranchFlag            = DMUtilities.isBranch();

    /**
     * Returns the set ID and the profile ID, the latter as asmid. Instance fields are initialized
     * in the order written, so each fragment exists before the fields that use it.
     */
    private String           selectBase              = "SELECT set.id, asm.id AS asmid"
                                                             + " FROM cscommprofileset"
                                                             + " set, cscommprofile"
                                                             + " cs, asmcommprofile"
                                                             + " asm";

    private String           selectBase_SM           = selectBase
                                                             + ", asmusercommunityassign"
                                                             + " uca";

    private String           selectBase_BSM          = selectBase
                                                             + ", asminstance"
                                                             + " ai";

    /**
     * Links each profile to its set; each variant then adds the locality condition with one
     * placeholder for the instance ID.
     */
    private String           whereBase               = " WHERE cs.cscommprofilesetid = set.id AND asm.id = cs.id";

    private String           whereBase_SM            = whereBase
                                                             + " AND uca."
                                                             + "asmusercommunity_id"
                                                             + " = asm.usercommunity_id"
                                                             + " AND uca.asminstance_id"
                                                             + " = ?";

    private String           whereBase_BSM           = whereBase
                                                             + " AND asm."
                                                             + "survivability_server_id"
                                                             + " = ai.sipentity_id AND ai.id = ?";

    /**
     * Leaves out sets owned by users that the isDeletedCsUserId subquery lists.
     */
    private String           filterNotDeletedUsers   = " AND set.csuserid"
                                                             + " NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ")";

    private String           getLocalIDs_SM          = selectBase_SM
                                                             + whereBase_SM
                                                             + filterNotDeletedUsers;

    private String           getLocalIDs_BSM         = selectBase_BSM
                                                             + whereBase_BSM
                                                             + filterNotDeletedUsers;

    /**
     * Takes exactly one parameter, the instance ID.
     */
    protected String         getLocalIDsQuery        = isBranchFlag ? getLocalIDs_BSM
                                                             : getLocalIDs_SM;


    /**
     * Returns every profile of one user together with the user's deleted flag, without filtering
     * on that flag, so callers can both add and remove. The parameters are the instance ID, then
     * the user ID.
     */
    private String           getDeletedByUserId_SM   = "SELECT u.isdeleted, "
                                                             + "set.id"
                                                             + ", asm.id AS asmid"
                                                             + " FROM csuser u"
                                                             + ", cscommprofileset set"
                                                             + ", cscommprofile cs"
                                                             + ", asmcommprofile"
                                                             + " asm"
                                                             + ", asmusercommunityassign"
                                                             + " uca"
                                                             + " WHERE set.csuserid"
                                                             + " = u.id"
                                                             + " AND cs.cscommprofilesetid"
                                                             + " = set.id"
                                                             + " AND asm.id = cs.id"
                                                             + " AND uca.asmusercommunity_id"
                                                             + " = asm.usercommunity_id"
                                                             + " AND uca.asminstance_id"
                                                             + " = ?"
                                                             + " AND u.id = ?";

    private String           getDeletedByUserId_BSM  = "SELECT u.isdeleted, "
                                                             + "set.id"
                                                             + ", asm.id AS asmid"
                                                             + " FROM csuser u"
                                                             + ", cscommprofileset set"
                                                             + ", cscommprofile cs"
                                                             + ", asmcommprofile"
                                                             + " asm"
                                                             + ", asminstance"
                                                             + " ai"
                                                             + " WHERE set.csuserid"
                                                             + " = u.id"
                                                             + " AND cs.cscommprofilesetid"
                                                             + " = set.id"
                                                             + " AND asm.id = cs.id"
                                                             + " AND asm.survivability_server_id"
                                                             + " = ai.sipentity_id"
                                                             + " AND ai.id=?"
                                                             + " AND u.id = ?";

    protected String         getDeletedByUserIdQuery = isBranchFlag ? getDeletedByUserId_BSM
                                                             : getDeletedByUserId_SM;


    // use only the version appropriate for SM or BSM

    private String           filterNotDeletedUser    = " AND set.csuserid"
                                                             + " = u.id"
                                                             + " AND u.isdeleted = false";

    private String           isLocal_SM              = selectBase_SM
                                                             + ", csuser"
                                                             + " u"
                                                             + whereBase_SM
                                                             + filterNotDeletedUser;
    private String           isLocal_BSM             = selectBase_BSM
                                                             + ", csuser"
                                                             + " u"
                                                             + whereBase_BSM
                                                             + filterNotDeletedUser;

    /**
     * The parentheses make the profile-ID suffix apply to whichever variant is picked; without
     * them it would attach only to the SM form. The profile ID is the last placeholder, after the
     * instance ID.
     */
    protected String         isLocalQuery            = (isBranchFlag ? isLocal_BSM
                                                            : isLocal_SM)
                                                             + " AND asm.id = ?";


    @Override
    protected LocalObject construct(long id) {
        return new LocalCommProfileSet(id);
    }

    @Override
    protected String getMainTable() {
        return "cscommprofileset";
    }

    /**
     * Get copy of internal local set IDs.
     */
    public Collection<Long> getLocalCommProfileSetIDsCopy() {
        // Copies the values under the read lock into a new list that the caller owns and may
        // change.
        Collection<Long> retVal = new ArrayList<Long>();
        lock.acquireReadLock();
        try {
            retVal.addAll(mainCollection.values());
        } finally {
            lock.releaseReadLock();
        }
        return retVal;
    }

    /**
     * Get read-only view on internal local set IDs.
     */
    @SMConsole(description = "Print a list of all local CommProfileSet IDs.")
    public Collection<Long> getLocalCommProfileSetIDs() {
        lock.acquireReadLock();
        try {
            // The lock covers only creating the view; the result is backed by the map's values and
            // keeps showing later changes, unlike the copy method.
            return Collections.unmodifiableCollection(mainCollection.values());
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

    // This doesn't need to be a test case, it's just for a quick sanity-verify
    public static void main(String[] args) {
        // printQueries comes from LocalSipObjectDAO. The queries are instance fields, so an object
        // is needed to print them.
        LocalSipObjectDAO dao = new LocalCommProfileSetDAO();
        dao.printQueries();
    }


}
