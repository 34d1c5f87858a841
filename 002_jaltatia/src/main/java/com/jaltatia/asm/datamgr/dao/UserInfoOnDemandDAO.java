/*
 * Reads user records and SIP communication profiles straight from the database on each call, keyed
 * by a communication profile set id, with nothing cached between calls. Each public method binds
 * the set id as the only query parameter. It runs a fixed SQL string through the shared JDBC data
 * source, using a mapper that turns every row into an object. When finest logging is on, the query
 * time is logged in nanoseconds. Database errors are logged and become a null result instead of
 * being thrown.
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

public class UserInfoOnDemandDAO {
    private static final Logger log = AsmLogger.getLogger(UserInfoOnDemandDAO.class);

    /**
     * Looked up on every call from the DMFactory singleton, so this class holds no connection or
     * data source of its own.
     */
    private static JDBCBasedDAO getDataSource() {
        return DMFactory.getInstance().getDataSource();
    }

    /**
     * Shared column list ending in "FROM csuser " with a trailing space, so either WHERE fragment
     * below can be appended directly.
     */
    protected final static String getUser =
        "SELECT csuser.id, csuser.loginname, csuser.commpassword, csuser.defaultcontactlistid, " +
            "csuser.defaultcommprofilesetid, csuser.givenname,csuser.givennameascii, csuser.surname, csuser.surnameascii, " +
            "csuser.preferredlanguage, csuser.displayname, csuser.displaynameascii FROM csuser ";

    protected final static String getAnyUserWhere =
        "WHERE csuser.isdeleted=false AND csuser.id=? ";

    protected final static String getUserQuery = getUser + getAnyUserWhere;

    /**
     * Begins with a comma, which adds cscommprofileset to the FROM list of getUser and joins it to
     * csuser in the WHERE clause, so the bound id is a profile set id, not a user id.
     */
    protected final static String getAnyUserByCommIdWhere = 
        ", cscommprofileset csset WHERE csuser.isdeleted=false AND csset.csuserid= csuser.id AND csset.id=? ";

    protected final static String getAnyUserByCommIdQuery = getUser + getAnyUserByCommIdWhere;

    /**
     * Returns only SIP profiles of non-deleted users for one profile set id; the set's own id
     * comes back under the alias sid, which the mapper reads.
     */
    protected final static String getCommProfile =
        "SELECT asm.id, set.id as sid, cs.preferredhandleid, asm.forkingpolicy, asm.simultaneous_devices, " +
            "asm.origappset_id, asm.termappset_id, asm.usercommunity_id, asm.subscriptionset_id, asm.homelocation_id, " +
            "asm.survivability_server_id, asm.asm_conf_factory_set_id, asm.block_reg_if_max, asm.call_logging, " +
            "asm.emer_origappset_id, asm.emer_termappset_id, asm.asm_assign_policy_id, asm.asm_region_community_id " +
            "FROM asmcommprofile asm "+
            "JOIN cscommprofile cs " +
            "ON asm.id=cs.id " +
            "JOIN cscommprofileset set " +
            "ON cs.cscommprofilesetid=set.id " +
            "JOIN csuser u " +
            "ON set.csuserid=u.id " +
            "WHERE u.isdeleted=false AND cs.commprofiletype='SIP' AND set.id=?";

    /**
     * A new mapper is built on each call; it makes one User per row in row order and returns an
     * empty list when no row matches.
     */
    protected final static ResultSetMapper getAnyUserMapper() {
        return new ResultSetMapper() {
            public Object mapResults(ResultSet rs) throws SQLException {
                ArrayList<User> userList = new ArrayList<User>();
                while (rs.next()) {
                    User user = new User(rs.getLong("id"), rs.getString("loginname"),
                            rs.getString("commpassword"), rs.getString("displayname"),
                            rs.getString("displaynameascii"), rs.getString("givenname"),
                            rs.getString("givennameascii"), rs.getString("surname"),
                            rs.getString("surnameascii"), rs.getString("preferredlanguage"),
                            rs.getLong("defaultcontactlistid"), rs.getLong("defaultcommprofilesetid"));
                    userList.add(user);
                }
                return userList;
            }
        };
    }

    /**
     * Returns null when the query fails or finds no non-deleted user for the set; if several rows
     * come back, a warning is logged and the first row is used.
     */
    public static User getAnyUserByCommProfileSetId(Long setId) {
        Boolean isFinest = log.isFinestEnabled();
        String fcn_name = "getAnyUserByCommProfileSetId";
        long nanos = 0;

        List<User> userList = null;

        Object[] params = new Object[] { setId };

        // nanoTime is read only when finest logging is on, and the elapsed time below is logged
        // only in that same case.
        if (isFinest) {
            nanos = System.nanoTime();
        }

        try {
            userList =  (List<User>) getDataSource().executeQuery(getAnyUserByCommIdQuery, params,
                    getAnyUserMapper());
        }
        catch (DMException e) {
            log.error(fcn_name + ": error obtaining a user record with setId " + setId, e);
        }

        if (isFinest) {
            log.finest(fcn_name + ": SQL query for commprofilesetId " + setId +
                    " took " + (System.nanoTime()-nanos) + " nsec.");
        }

        User user = null;
        // userList stays null after a DMException, so the error case and the no-row case both end
        // in a null return.
        if ((userList != null) && (!userList.isEmpty())) {
            if (userList.size() > 1) {
                log.warn(fcn_name + ": there are " + userList.size() + " csuser records for setId " + setId);
            }
            user = userList.get(0);
        }
        return user;
    }

    /**
     * The last two ids are read with getObject and cast to Long, so an SQL NULL reaches the
     * profile as null; the other id columns use getLong, which gives 0 for NULL.
     */
    protected final static ResultSetMapper getAnyCommProfMapper() {
        return new ResultSetMapper() {
            public Object mapResults(ResultSet rs) throws SQLException {
                ArrayList<AsmCommProfile> commProfileList = new ArrayList<AsmCommProfile>();
                while (rs.next()) {
                    AsmCommProfile commProfile = new AsmCommProfile(
                            Long.valueOf(rs.getLong("id")),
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
                            Long.valueOf(rs.getLong("emer_termappset_id")),
                            (Long) rs.getObject("asm_assign_policy_id"),
                            (Long) rs.getObject("asm_region_community_id")
                    );
                    commProfileList.add(commProfile);
                }
                return commProfileList;
            }
        };
    }

    /**
     * Returns null if the query throws. It returns an empty list when the set has no SIP profile
     * of a non-deleted user, since the mapper always returns a list.
     */
    public static List<AsmCommProfile> getAnyCommProfile(Long commProfileSetId) {
        Object[] params = new Object[] { commProfileSetId };
        List<AsmCommProfile> commProfileList = null;

        Boolean isFinest = log.isFinestEnabled();
        String fcn_name = "getAnyCommProfile";
        long nanos = 0;

        if (isFinest) {
            nanos = System.nanoTime();
        }

        try {
            commProfileList =  (List<AsmCommProfile>) getDataSource().
                    executeQuery(getCommProfile, params, getAnyCommProfMapper());
        }
        catch (DMException e) {
            log.error(fcn_name + ": error obtaining a comm profile with commprofile set id " + commProfileSetId, e);
        }

        if (isFinest) {
            log.finest(fcn_name + ": SQL query for commProfileSetId " + commProfileSetId +
                    " took " + (System.nanoTime()-nanos) + " nsec.");
        }

        return commProfileList;
    }

 }
