package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmConstants;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.DAOResult;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.DynAsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.DynamicAsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.SkinnyAsmCommProfile;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 *  Maintains the dyn_asmcommprofile table, which holds the dynamic user community,
 *  survivability server and locality of each SIP ASM communication profile.
 *
 *  Initialization is delayed; the table itself is loaded through initMainTable().
 */
public class DynamicAsmCommProfileDAO extends DataAccessObject
{

    private static final Logger log = AsmLogger.getLogger(DynamicAsmCommProfileDAO.class);


    // initialization of the dyn_asmcommprofile table; dyn_usercommunity_id is loaded from
    // usercommunity_id, and the survivability server from survivability_server_id; rows of
    // deleted SIP users are removed
    protected static final String initDynAsmCommProfileTable =
        "TRUNCATE dyn_asmcommprofile;" +
        "INSERT INTO dyn_asmcommprofile (id, dyn_usercommunity_id, dyn_survivability_server_id) " +
        "SELECT id, usercommunity_id AS dyn_usercommunity_id, survivability_server_id AS dyn_survivability_server_id " +
        "FROM asmcommprofile;" +
        "DELETE FROM dyn_asmcommprofile WHERE id IN (SELECT cs.id FROM cscommprofile cs " +
            "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " +
            "JOIN csuser u ON u.id=set.csuserid " +
            "WHERE cs.commprofiletype='SIP' AND u.isdeleted=true)";

    // update: set is_local=true on a set of rows, based on survivability_server_id
    protected static final String setIsLocalBySurvivabilityServerId =
        "UPDATE dyn_asmcommprofile SET is_local=true WHERE dyn_survivability_server_id=?";

    // set is_local=true for the user communities assigned to an asm instance
    protected static final String setIsLocalByUserCommunityId =
        "UPDATE dyn_asmcommprofile SET is_local=true " +
        "WHERE dyn_usercommunity_id IN (SELECT asmusercommunity_id from asmusercommunityassign " +
            "WHERE asminstance_id=?);";

    // set is_local=true by asm compact id encoded in a negative dyn_usercommunity_id
    protected static final String setIsLocalByAsmCompactId =
        "UPDATE dyn_asmcommprofile SET is_local=true " +
        "WHERE dyn_usercommunity_id < 0 " +
        "AND ((-dyn_usercommunity_id)>>?)&?=?;";

    // set is_local=true by community profile set id
    protected static final String setIsLocalByCommProfileSetId =
        "UPDATE dyn_asmcommprofile SET is_local=true " +
        "WHERE id IN (SELECT id from cscommprofile WHERE commprofiletype='SIP' " +
            "AND cscommprofilesetid IN (###))";

    // set the survivability server id on all local rows
    protected static final String updateSurvivabilityServerIdByIsLocal =
        "UPDATE dyn_asmcommprofile SET dyn_survivability_server_id=? WHERE is_local=true";

    // insert or update is_local, user community id and survivability server id of a row
    protected static final String updateUserCommIdAndSurvivabilityServerId =
        "INSERT INTO dyn_asmcommprofile(id, is_local, dyn_usercommunity_id, dyn_survivability_server_id) " +
        "VALUES(?,?,?,?) ON CONFLICT(id) DO UPDATE SET is_local=?, " +
        "dyn_usercommunity_id=?, dyn_survivability_server_id=? " +
        "WHERE dyn_asmcommprofile.id=?";

    // get static community profile data
    protected static final String getAsmCommProfile =
        "SELECT asm.id, asm.usercommunity_id, asm.survivability_server_id, asm.homelocation_id, " +
               "asm.asm_assign_policy_id, asm.asm_region_community_id " +
        "FROM asmcommprofile asm " +
        "JOIN cscommprofile cs ON cs.id=asm.id " +
        "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " +
        "JOIN csuser u ON u.id=set.csuserid " +
        "WHERE u.isdeleted=false AND asm.id=?";

    // get SIP community profile id by user id; used for csuser updates
    protected static final String getCommProfileIdByUserId =
        "SELECT cs.id FROM cscommprofile cs " +
            "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " +
            "JOIN csuser u ON set.csuserid=u.id " +
        "WHERE cs.commprofiletype='SIP' AND u.id=?";

    // get all dyn_asmcommprofile entries
    protected static final String getDynAsmCommProfiles =
        "SELECT id, dyn_usercommunity_id, dyn_survivability_server_id, is_local " +
        "FROM dyn_asmcommprofile";

    // get dyn_asmcommprofile entry for a given asm community profile id
    protected static final String getDynAsmCommProfileByCommProfileId =
        "SELECT id, dyn_usercommunity_id, dyn_survivability_server_id, is_local " +
        "FROM dyn_asmcommprofile WHERE id=?";

    // delete dyn_asmcommprofile entry for a given asm community profile id
    protected static final String deleteDynAsmCommProfile =
        "DELETE FROM dyn_asmcommprofile WHERE id=?";

    // get the SIP community profile for a given community profile set
    protected static final String getCommProfileIdByCommProfileSetId =
        "SELECT id, cscommprofilesetid FROM cscommprofile WHERE commprofiletype='SIP' AND cscommprofilesetid=?";

    // get community profile set for a given asm community profile
    protected static final String getCommProfileSetIdByCommProfileId =
        "SELECT id, cscommprofilesetid FROM cscommprofile WHERE id=?";


    // tables we use
    private static List<String> dependentTables = new ArrayList<String>();
    static
    {
        // Events from these tables are turned into profile updates in updateDAO. csuser is listed
        // because getAsmCommProfile filters on the user's isdeleted flag, so a user change can
        // alter the profile seen by listeners.
        dependentTables.add("asmcommprofile");
        dependentTables.add("dyn_asmcommprofile");
        dependentTables.add("csuser");
    }


    // basic ResultSetMapper for asm community profile table
    private static final ResultSetMapper mapper =
        new ResultSetMapper() {

            public Object mapResults(ResultSet rs) throws SQLException
            {
                // Reading through getObject cast to Long keeps SQL NULL as null, where getLong
                // would turn it into 0. A repeated id would keep the last row read.
                ConcurrentMap<Long,SkinnyAsmCommProfile> profileMap = new ConcurrentHashMap<Long,SkinnyAsmCommProfile>();

                while (rs.next()) {
					long id = rs.getLong("id");
                    profileMap.put(id,
							       new SkinnyAsmCommProfile(id,
                                                            (Long)rs.getObject("usercommunity_id"),
                                                            (Long)rs.getObject("survivability_server_id"),
                                                            (Long)rs.getObject("homelocation_id"),
														    (Long)rs.getObject("asm_assign_policy_id"),
                                                            (Long)rs.getObject("asm_region_community_id")));
				}

                return profileMap;
            }
    };


    // used to get dyn_asmcommprofile entries
    private static final ResultSetMapper dynAsmCommProfileMapper =
        new ResultSetMapper() {

            public Object mapResults(ResultSet rs) throws SQLException
            {
                ConcurrentMap<Long,DynamicAsmCommProfile> commProfileMap = new ConcurrentHashMap<Long,DynamicAsmCommProfile>();

            	while (rs.next()) {
                    long id = rs.getLong("id");
                    // getBoolean reads a NULL is_local as false.
                    commProfileMap.put(id,
                                       new DynamicAsmCommProfile(id,
                                                                 (Long)rs.getObject("dyn_usercommunity_id"),
                                                                 (Long)rs.getObject("dyn_survivability_server_id"),
                                                                 rs.getBoolean("is_local")));
            	}
                
                return commProfileMap;
            }
        };


    // used to get asm comm profile id
    private static final ResultSetMapper commProfileIdMapper =
        new ResultSetMapper() {
            public Object mapResults(ResultSet rs) throws SQLException
            {
                ConcurrentMap<Long,Long> map =new ConcurrentHashMap<Long,Long>();
                while (rs.next()) {
                    // Keyed by community profile set id. If a set held more than one SIP profile,
                    // the last row read wins.
                    map.put((Long)rs.getObject("cscommprofilesetid"), (Long)rs.getObject("id"));
                }
                return map;
            }
        };


    // used to get commProfileSetId
    private static final ResultSetMapper commProfileSetIdMapper =
        new ResultSetMapper() {
            public Object mapResults(ResultSet rs) throws SQLException
            {
                ConcurrentMap<Long,Long> map = new ConcurrentHashMap<Long,Long>();
                while (rs.next()) {
                    // Keyed by community profile id, which is the key getCommProfileSetId looks
                    // up.
                    map.put((Long)rs.getObject("id"), (Long)rs.getObject("cscommprofilesetid"));
                }
                return map;
            }
        };


    // used to get commProfileId by csuser id
    protected static final ResultSetMapper csUserMapper =
        new ResultSetMapper() {
            public Object mapResults(ResultSet rs) throws SQLException
            {
                // Only the first row is used. null means the user has no SIP community profile,
                // and updateDAO then sends nothing.
                if (rs.next()) {
                    return rs.getLong("id");
                }
                return null;
            }
        };




    public DynamicAsmCommProfileDAO()
    {
        super(true);  // delay init
    }


    public DataMgr.Status reinit()
    {
        log.info("reinit: reinitializing!!!");

        DataMgr.Status status = super.reinit();

        // Listeners get a single profile with id 0, all fields null and no old profile, covering
        // the whole reinit.
        if (DataMgr.Status.OKAY.equals(status)) {
            // notify listeners with a dummy profile
            updateListeners(null, new SkinnyAsmCommProfile(0L, null, null, null, null, null));
        }

        return status;
    }


    /**
     * {@inheritDoc}
     */
    public void init()
    {
        // Nothing is loaded here. The table is filled by initMainTable, and getMainCollection
        // keeps no in-memory copy.
        setStatus(DataMgr.Status.OKAY);
    }


    /**
     * {@inheritDoc}
     * Turns csuser, asmcommprofile and dyn_asmcommprofile events into listener updates.
     */
    public void updateDAO(DAOTableEvent tableEvent)
    {
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();

        if (log.isFineEnabled()) {
			log.fine(logTag(operation, tableName, id));
        }

        // Outcome for asmcommprofile and dyn_asmcommprofile events: INSERT gives only a new
        // profile, DELETE gives only an old profile, and UPDATE gives both. The old profile is
        // never read back, so it carries only the id.
        SkinnyAsmCommProfile oldProfile = null;
        SkinnyAsmCommProfile newProfile = null;

        try {

            // csuser is only a route to the user's SIP profile. When getAsmCommProfile finds
            // nothing, for instance because isdeleted is now true, an id-only old profile is sent.
            // Otherwise the current static profile is sent as new, with no old profile.
            if ("csuser".equals(tableName)) {
                // only updates are handled
                if (operation == DAOReplicationEvent.OperationType.UPDATE) {
                    // resolve csuser id to asm community profile id
                    Long commProfileId = (Long)dataSource.executeQuery(getCommProfileIdByUserId,
                                                                       new Object[] {id},
                                                                       csUserMapper);

                    // fetch asm static community profile for the user, if a sip profile exists
                    if (commProfileId != null) {
                        Map<Long,SkinnyAsmCommProfile> map =
                            (Map<Long,SkinnyAsmCommProfile>)dataSource.executeQuery(getAsmCommProfile,
                                                                                    new Object[] {commProfileId},
                                                                                    mapper);
                        
                        // if the commprofile is gone (or its user is deleted), set oldProfile to unassigned
                        if (map.isEmpty()) {
                            oldProfile = new SkinnyAsmCommProfile(commProfileId, null, null, null, null, null);
                        }
                        else {
                            // the static community profile becomes the new state
                            newProfile = map.get(commProfileId);
                        }
                    }
                }
            }
            else if ("asmcommprofile".equals(tableName) || "dyn_asmcommprofile".equals(tableName)) {

                // asmcommprofile, dyn_asmcommprofile processing common to both
                if (operation != DAOReplicationEvent.OperationType.DELETE) {

                    // if from dyn_asmcommprofile, take the values from the event
                    if ("dyn_asmcommprofile".equals(tableName)) {
                        // Event data carries column values as strings. A missing key or a null
                        // value leaves the matching field null.
                        String dynUserCommunityId = tableEvent.getTblEventData().get("dyn_usercommunity_id");
                        String dynSurvivabilityServerId =
                            tableEvent.getTblEventData().get("dyn_survivability_server_id");
                        Long userCommunityId =
                            (dynUserCommunityId != null ? Long.valueOf(dynUserCommunityId) : null);
                        Long survivabilityServerId =
                            (dynSurvivabilityServerId != null ? Long.valueOf(dynSurvivabilityServerId) : null);
                        // Home location, assign policy and region community are not part of the
                        // event, so they stay null in this profile.
                        newProfile = new SkinnyAsmCommProfile(id, userCommunityId, survivabilityServerId, null, null, null);
                    }
                    else {
                        // fetch asm static community profile for the commprofile
                        Map<Long,SkinnyAsmCommProfile> map =
                            (Map<Long,SkinnyAsmCommProfile>)dataSource.executeQuery(getAsmCommProfile,
                                                                                    new Object[] {id},
                                                                                    mapper);

                        // null if the profile is missing or its user is deleted
                        newProfile = map.get(id);
                    }
                }

                // asmcommprofile update or delete, or dyn_asmcommprofile update or delete
                if (operation != DAOReplicationEvent.OperationType.INSERT) {
                    // create a dummy version of the old data
                    oldProfile = new SkinnyAsmCommProfile(id, null, null, null, null, null);
                }
            }
            else {
                // unknown table
                log.warn("updatedDAO: received unexpected event: " + tableEvent);
            }
        }
        catch (DMException e) {
            // reset our "new" and "old" profiles to noop on error, then reinit
            oldProfile = null;
            newProfile = null;
            log.error(logTag(operation, tableName, id) +
                      "Error updating " + getClass().getSimpleName() + " object; re-initializing", e);
            // A successful reinit has already notified listeners with the id 0 profile. Both
            // profiles are now null, so no second notification follows.
            reinit();
            if (! okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                // When reinit fails, the event is dropped and no listener is called.
                return;
            }
        }

        // notify listeners unless there is nothing to report
        if (!((oldProfile == null) && (newProfile == null))) {
            // Nothing is sent when both are null. This happens for a csuser event that is not an
            // update, a user without a SIP profile, an asmcommprofile insert whose profile is
            // missing or belongs to a deleted user, and the error path.
            updateListeners(oldProfile, newProfile);
        }

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) + "update successful");
        }
    }


    public List<String> getDependentTables()
    {
        return dependentTables;
    }


    protected Object getMainCollection()
    {
        // no in-memory collection is kept
        return null;
    }


    /**
     * Initializes the dyn_asmcommprofile table from asmcommprofile, leaving out
     * the SIP profiles of deleted users.
     * Errors are logged.
     */
    public void initMainTable()
    {
        try {
            Object[] params = {};
            // TRUNCATE, INSERT and DELETE run as one script, so deleted users' SIP rows are
            // removed only after everything has been copied. is_local is left out of the insert
            // column list, so flags set before the truncate are not carried over.
            dataSource.executeUpdate(initDynAsmCommProfileTable, params);
        }
        catch (DMException e) {
            log.error("initMainTable: caught DMException: " + e, e);
        }
    }


    /**
     * Returns the SIP community profile id of a community profile set,
     * or null if there is none or the query fails.
     */
    public Long getAsmCommProfileId(Long commProfileSetId)
    {
        try {
            Object[] params = {commProfileSetId};

            @SuppressWarnings("unchecked")
            Map<Long,Long> map = (Map<Long,Long>)dataSource.executeQuery(getCommProfileIdByCommProfileSetId,
                                                                         params,
                                                                         commProfileIdMapper);

            // The map is keyed by set id, so the argument is the lookup key. No matching row gives
            // null.
            return map.get(commProfileSetId);
        }
        catch(DMException e) {
            return null;
        }
    }


    /**
     * Returns the community profile set id of a community profile,
     * or null if there is none or the query fails.
     */
    public Long getCommProfileSetId(Long asmCommProfileId)
    {
        try {
            Object[] params = {asmCommProfileId};

            @SuppressWarnings("unchecked")
            Map<Long,Long> map = (Map<Long,Long>)dataSource.executeQuery(getCommProfileSetIdByCommProfileId,
                                                                         params,
                                                                         commProfileSetIdMapper);

            return map.get(asmCommProfileId);
        }
        catch (DMException e) {
            return null;
        }
    }


    /**
     * Inserts or updates the dyn_asmcommprofile row of a community profile.
     *
     * The community and/or survivability server may be null.
     */
    public void setUserCommunityAndSurvivabilityServer(long commProfileId,
                                                       boolean isLocal,
                                                       Long userCommunityId,
                                                       Long survivabilityServerId) throws DMException
    {
        // Eight values in statement order: the four VALUES columns of the insert, then the three
        // SET columns of the conflict update, then the id for its WHERE. The repeated pairs must
        // stay in step when a column is added.
        Object[] params = {commProfileId,
                           isLocal,
                           userCommunityId,
                           survivabilityServerId,
                           isLocal,
                           userCommunityId,
                           survivabilityServerId,
                           commProfileId};

        DAOResult result = dataSource.executeUpdate(updateUserCommIdAndSurvivabilityServerId, params);

        // An empty result counts as a failed write and reaches the caller as a DMException,
        // whereas the setIsLocal methods only log their errors.
        if (result.empty()) {
            throw new DMException("Empty result from update");
        }
    }


    /**
     * Updates dyn_usercommunity_id of several rows in one statement built
     * with a VALUES table: (ASM comm profile id, user community id).
     * Errors are logged.
     */
    public void setUserCommunityBulk(List<DynAsmCommProfile> profiles)
    {
        if (profiles.isEmpty()) {
            return;
        }
        StringBuilder buf =
            new StringBuilder("UPDATE dyn_asmcommprofile AS dasm " +
                              "SET dyn_usercommunity_id=asm.dyn_usercommunity_id " +
                              "FROM (VALUES");

        // Each profile adds one "(id,community)," tuple. For example, profiles 5 with community 12
        // and 6 with community 13 leave the buffer ending in "FROM (VALUES(5,12),(6,13),".
        for (DynAsmCommProfile profile : profiles) {
            buf.append("(");
            buf.append(profile.getCommProfileId());
            buf.append(",");
            buf.append(profile.getUserCommunityId());
            buf.append("),");
        }
        // Drops the comma after the last tuple, so the list closes as "(5,12),(6,13)) AS
        // asm(...)". The join only updates ids that already have a dyn_asmcommprofile row; no rows
        // are inserted.
        buf.deleteCharAt(buf.length()-1);
        buf.append(") AS asm(id,dyn_usercommunity_id) " +
                   "WHERE asm.id=dasm.id;");

        if (log.isFinestEnabled()) {
            log.finest("setUserCommunityBulk: executing update: '" + buf.toString() + "'");
        }

        try {
            Object[] params = {};
            dataSource.executeUpdate(buf.toString(), params);
        }
        catch (DMException e) {
            log.error("setUserCommunityBulk: caught DMException: " + e, e);
        }
    }


    /**
     * Deletes the dyn_asmcommprofile row of a community profile.
     */
    public void deleteDynAsmCommProfile(long commProfileId) throws DMException
    {
        Object[] params = {commProfileId};
        dataSource.executeUpdate(deleteDynAsmCommProfile, params);
    }


    /**
     * Sets is_local=true for the user communities assigned to an asm instance.
     * Errors are logged.
     */
    public void setIsLocalByUserCommunityId(Long asmInstanceId)
    {
        try {
            Object[] params = {asmInstanceId};
            dataSource.executeUpdate(setIsLocalByUserCommunityId, params);
        }
        catch (DMException e) {
            log.error("setIsLocalByUserCommunityId: caught DMException: " + e, e);
        }
    }


    /**
     * Sets is_local=true for rows whose negative user community id holds the given
     * asm compact id in any of its slots.
     * Errors are logged.
     */
    public void setIsLocalByAsmCompactId(int compactId)
    {
        // The negated user community id packs up to MAX_USERCOMMUNITY_ASM compact ids, each
        // COMPACT_ID_BITS wide. Slot i is read by shifting right i*COMPACT_ID_BITS and masking
        // with COMPACT_ID_MASK, and the row is marked local when any slot equals compactId. Each
        // slot runs its own statement, so a failure in one slot is logged and the remaining slots
        // are still tried.
        for (int i=0; i < AsmConstants.USER_COMMUNITY_ID.MAX_USERCOMMUNITY_ASM; i++) {
            try {
                // The three values fill the shift, mask and compare placeholders of
                // setIsLocalByAsmCompactId, in that order.
                @SuppressWarnings("boxing")
                Object[] params = {i*AsmConstants.USER_COMMUNITY_ID.COMPACT_ID_BITS,
                                   AsmConstants.USER_COMMUNITY_ID.COMPACT_ID_MASK,
                                   compactId};
                dataSource.executeUpdate(setIsLocalByAsmCompactId, params);
            }
            catch (DMException e) {
                log.error("setIsLocalByUserCommunityId: caught DMException: " + e, e);
            }
        }
    }


    /**
     * Sets is_local=true for rows with the given survivability server.
     * Errors are logged.
     */
    public void setIsLocalBySurvivabilityServerId(Long survivabilityServerId)
    {
        try {
            Object[] params = {survivabilityServerId};
            dataSource.executeUpdate(setIsLocalBySurvivabilityServerId, params);
        }
        catch (DMException e) {
            log.error("setIsLocalBySurvivabilityServerId: caught DMException: " + e, e);
        }
    }


    /**
     * Sets dyn_survivability_server_id on all rows with is_local=true.
     * Errors are logged.
     */
    public void updateSurvivabilityServerIdByIsLocal(Long survivabilityServerId)
    {
        try {
            Object[] params = {survivabilityServerId};
            // Touches only rows already marked is_local=true, so the setIsLocal calls for the same
            // pass have to run first. Nothing in this class sets is_local back to false except
            // setUserCommunityAndSurvivabilityServer.
            dataSource.executeUpdate(updateSurvivabilityServerIdByIsLocal, params);
        }
        catch (DMException e) {
            log.error("updateSurvivabilityServerIdByIsLocal: caught DMException: " + e, e);
        }
    }


    /**
     * Sets is_local=true for the SIP profiles of the given community profile sets.
     * Errors are logged.
     */
    public void setIsLocalByCommProfileSetId(Collection<Long> commProfileSetIds)
    {
        try {
            // The id list comes from the collection's toString. For example, [4, 7, 9] becomes "4,
            // 7, 9" once the outer brackets are stripped, and that text replaces ### in the IN
            // clause. The ids go into the SQL text itself and are not bound as parameters.
            String idsStr = commProfileSetIds.toString();
            int len = idsStr.length();
            // strip the brackets of the collection's string form
            String query =
                setIsLocalByCommProfileSetId.replace("###", idsStr.substring(1, len-1));

            Object[] params = {};
            dataSource.executeUpdate(query, params);
        }
        catch(DMException e) {
            log.error("setIsLocalByCommProfileSetId: caught DMException: " + e, e);
        }
    }


    /**
     * Returns the dyn_asmcommprofile entry of a community profile, keyed by id.
     * Returns null if the query fails.
     */
    public Map<Long,DynamicAsmCommProfile> getDynamicAsmCommProfile(long commProfileId)
    {
        try {
            // A failed query returns null, while no matching row returns an empty map, so callers
            // can tell the two apart.
            return (Map<Long,DynamicAsmCommProfile>)dataSource.executeQuery(getDynAsmCommProfileByCommProfileId,
                                                                            new Object[] {commProfileId},
                                                                            dynAsmCommProfileMapper);
        }
        catch (DMException e) {
            return null;
        }
    }


    /**
     * Returns all dyn_asmcommprofile entries, keyed by id.
     * Returns null if the query fails.
     */
    public Map<Long,DynamicAsmCommProfile> getAllDynamicAsmCommProfiles()
    {
        try {
            // Same as above: null on failure, and an empty map when the table has no rows.
            return (Map<Long,DynamicAsmCommProfile>)dataSource.executeQuery(getDynAsmCommProfiles,
                                                                            new Object[] {},
                                                                            dynAsmCommProfileMapper);
        }
        catch (DMException e) {
            return null;
        }
    }
}
