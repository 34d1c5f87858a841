/*
 * Reads user rows and SIP comm profile rows straight from the database on every call, with no
 * caching and no instance state. Each public lookup binds a single id to a fixed SQL string and
 * runs it through the data source obtained from DMFactory. An anonymous ResultSetMapper turns
 * every returned row into a User or AsmCommProfile and collects them in a list. A DMException is
 * logged and leaves the result null rather than being thrown. When finest logging is on, the
 * elapsed query time is logged in nanoseconds.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.AsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.User;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads user and comm profile records directly from the database on demand.
 */
public class UserInfoOnDemandDAO {

    private static final Logger log = AsmLogger.getLogger(UserInfoOnDemandDAO.class);

    // Get all user information from the given user Id
    protected static final String getUser = "SELECT csuser.id, csuser.loginname, csuser.commpassword," +
            " csuser.defaultcontactlistid, csuser.defaultcommprofilesetid," +
            " csuser.givenname,csuser.givennameascii, csuser.surname, csuser.surnameascii," +
            " csuser.preferredlanguage, csuser.displayname, csuser.displaynameascii" +
            " FROM csuser ";
    /**
     * Deleted users are filtered out here, so a lookup for a deleted user id returns no rows.
     */
    protected static final String getAnyUserWhere = "WHERE csuser.isdeleted=false AND csuser.id=? ";
    /**
     * The trailing space in getUser lets the two fragments join into valid SQL.
     */
    protected static final String getUserQuery = getUser + getAnyUserWhere;

    // Get all user information from the given communication profile set Id
    protected static final String getAnyUserByCommIdWhere =
            ", cscommprofileset csset WHERE csuser.isdeleted=false AND csset.csuserid= csuser.id AND " +
                    "csset.id=? ";
    /**
     * The leading comma adds cscommprofileset to the FROM list as an implicit join, so the query
     * returns the user whose id is the set's csuserid.
     */
    protected static final String getAnyUserByCommIdQuery = getUser + getAnyUserByCommIdWhere;

    // Get all comm profile information from the given comm profile set Id
    protected static final String getCommProfile = "SELECT asm.id, set.id as sid, cs.preferredhandleid," +
            " asm.forkingpolicy, asm.simultaneous_devices, asm.origappset_id, asm.termappset_id," +
            " asm.usercommunity_id, asm.subscriptionset_id, asm.homelocation_id," +
            " asm.survivability_server_id, asm.asm_conf_factory_set_id, asm.block_reg_if_max," +
            " asm.call_logging, asm.emer_origappset_id, asm.emer_termappset_id" +
            " FROM asmcommprofile asm" +
            " JOIN cscommprofile cs ON asm.id=cs.id" +
            " JOIN cscommprofileset set ON cs.cscommprofilesetid=set.id" +
            " JOIN csuser u ON set.csuserid=u.id" +
            " WHERE u.isdeleted=false AND cs.commprofiletype='SIP' AND set.id=?";


    /**
     * The data source is fetched from the DMFactory singleton on each call rather than held in a
     * field.
     */
    private static JDBCBasedDAO getDataSource() {
        return DMFactory.getInstance().getDataSource();
    }

    /**
     * getAnyUserMapper populates a list of User objects.
     *
     * @return ResultSetMapper
     */
    protected static final ResultSetMapper getAnyUserMapper() {
        return new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs)
                    throws SQLException {
                // Columns are read by name, so their order in getUser does not matter, but the
                // names and aliases must match it; an empty result set yields an empty list, not
                // null.
                ArrayList<User> userList = new ArrayList<User>();
                while (rs.next()) {
                    // ResultSet.getLong returns 0 for SQL NULL, so a missing defaultcontactlistid
                    // or defaultcommprofilesetid reaches User as 0.
                    User user = new User(rs.getLong("id"),
                            rs.getString("loginname"),
                            rs.getString("commpassword"),
                            rs.getString("displayname"),
                            rs.getString("displaynameascii"),
                            rs.getString("givenname"),
                            rs.getString("givennameascii"),
                            rs.getString("surname"),
                            rs.getString("surnameascii"),
                            rs.getString("preferredlanguage"),
                            rs.getLong("defaultcontactlistid"),
                            rs.getLong("defaultcommprofilesetid"));
                    userList.add(user);
                }
                return userList;
            }
        };
    }

    /**
     * getAnyUserByCommProfileSetId searches the DB for the user owning the given
     * commprofileset Id.
     *
     * @param setId the commprofileset Id
     * @return the first matching User, or null if none was found
     */
    public static User getAnyUserByCommProfileSetId(Long setId) {
        // The flag is read once so that taking the start time and logging the duration follow the
        // same decision.
        final Boolean isFinest = log.isFinestEnabled();
        List<User> userList = null;
        final Object[] params = new Object[]{setId};
        final String fcn_name = "getAnyUserByCommProfileSetId";
        long nanos = 0L;
        if (isFinest) {
            nanos = System.nanoTime();
        }
        try {
            // The unchecked cast holds because getAnyUserMapper always returns an ArrayList of
            // User.
            userList = (List<User>) getDataSource().executeQuery(getAnyUserByCommIdQuery, params, getAnyUserMapper());
        } catch (DMException e) {
            log.error(fcn_name + ": error obtaining a user record with setId " + setId, e);
        }
        if (isFinest) {
            log.finest(fcn_name + ": SQL query for commprofilesetId " + setId + " took " +
                    (System.nanoTime() - nanos) + " nsec.");
        }
        User user = null;
        // A null list means the query threw; an empty list means no non-deleted user owns the set;
        // both give a null result.
        if (userList != null && !userList.isEmpty()) {
            // More than one row is only warned about, and the query has no ORDER BY, so the user
            // returned is whichever row the database sends first.
            if (userList.size() > 1) {
                log.warn(fcn_name + ": there are " + userList.size() + " csuser records for " +
                        "setId " + setId);
            }

            user = userList.get(0);
        }

        return user;
    }

    /**
     * getAnyCommProfMapper populates a list of AsmCommProfile objects.
     *
     * @return ResultSetMapper
     */
    protected static final ResultSetMapper getAnyCommProfMapper() {
        return new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs)
                    throws SQLException {
                ArrayList<AsmCommProfile> commProfileList = new ArrayList<AsmCommProfile>();
                while (rs.next()) {
                    // The column "sid" is the alias for set.id in getCommProfile, and getLong and
                    // getInt give 0 for SQL NULL, so an unset foreign id such as homelocation_id
                    // arrives as 0 rather than null.
                    AsmCommProfile commProfile = new AsmCommProfile(Long.valueOf(rs.getLong("id")),
                            Long.valueOf(rs.getLong("sid")),
                            Long.valueOf(rs.getLong("preferredhandleid")),
                            rs.getString("forkingpolicy"),
                            rs.getInt("simultaneous_devices"),
                            Long.valueOf(rs.getLong("origappset_id")),
                            Long.valueOf(rs.getLong("termappset_id")),
                            rs.getLong("usercommunity_id"),
                            Long.valueOf(rs.getLong("subscriptionset_id")),
                            Long.valueOf(rs.getLong("homelocation_id")),
                            Long.valueOf(rs.getLong("survivability_server_id")),
                            Long.valueOf(rs.getLong("asm_conf_factory_set_id")),
                            rs.getBoolean("block_reg_if_max"),
                            rs.getBoolean("call_logging"),
                            Long.valueOf(rs.getLong("emer_origappset_id")),
                            Long.valueOf(rs.getLong("emer_termappset_id")));
                    commProfileList.add(commProfile);
                }
                return commProfileList;
            }
        };
    }

    /**
     * getAnyCommProfile searches the DB for the SIP comm profiles of the given
     * commprofileset Id.
     *
     * @param commProfileSetId the commprofileset Id
     * @return List<AsmCommProfile>, or null if the query failed
     */
    public static List<AsmCommProfile> getAnyCommProfile(Long commProfileSetId) {
        final Object[] params = new Object[]{commProfileSetId};
        List<AsmCommProfile> commProfileList = null;
        Boolean isFinest = log.isFinestEnabled();
        final String fcn_name = "getAnyCommProfile";
        long nanos = 0L;
        if (isFinest) {
            nanos = System.nanoTime();
        }
        try {
            // Only rows with commprofiletype 'SIP' whose owning user is not deleted come back, so
            // a set with other profile types yields fewer entries.
            commProfileList = (List<AsmCommProfile>) getDataSource().executeQuery(getCommProfile, params,
                    getAnyCommProfMapper());
        } catch (DMException e) {
            log.error(fcn_name + ": error obtaining a comm profile with commprofile set id " + commProfileSetId,
                    e);
        }
        if (isFinest) {
            log.finest(fcn_name + ": SQL query for commProfileSetId " + commProfileSetId + " took " +
                    (System.nanoTime() - nanos) + " nsec.");
        }
        // An empty list means no matching SIP profile, while null means the query failed.
        return commProfileList;
    }
}
