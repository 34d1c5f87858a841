/*
 * Reads user, community and instance data from the local PostgreSQL database over JDBC and
 * reshapes it into lists and maps for callers. Construction runs init, which sets the SSL store
 * passwords as JVM system properties, loads the driver and opens a single Connection. Every query
 * method then shares that connection, creating and closing its own Statement on it. SQLExceptions
 * go through handleErrors and are rethrown, while configuration failures end the process. Several
 * calls depend on order: queryUserCommunities must fill ucomNumSMs before queryUsers reads it, and
 * queryUsers builds the maps that its getters and queryAsmInstanceIdsForCommunityId then use.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.mgmt.trust.util.TMPasswordJboss;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AsmDBMgr {

    /**
     * The ssl parameter makes the driver open an SSL connection, which is why init sets the trust
     * store and key store passwords before getConnection runs.
     */
    final String url = "jdbc:postgresql://localhost/asm?ssl";
    final String user = "asm";
    final String password = null;
    static Object mutex = new Object();
    /**
     * Opened once in init and reused by every query; each query method creates its own Statement
     * on it and closes that Statement, but leaves the connection open.
     */
    Connection db;

    // Currently stubbing this value to 0L
    final long stubbedBsmId = 0L;
    /**
     * Maps a comm profile set id (column 4 of the queryUsers result) to its user community id.
     * Each queryUsers call replaces the whole map, and the map is null until the first call.
     */
    private Map<Long, Long> userCommunityMap = null;
    /**
     * Keyed by user community id. queryUsers adds each community with a null value, and
     * queryAsmInstanceIdsForCommunityId fills in the instance id lists when this map is handed to
     * it.
     */
    private Map<Long, List<Long>> communityAsmInstanceIdsMap = null;
    /**
     * Read once in init; getUserCommunities reads the hostname file again rather than using this
     * value.
     */
    private String myHostname;

    /**
     * Immutable pair of user id and user community id. getUserCommunities returns these as map
     * values, keyed by comm profile set id.
     */
    public static class UserData {
        private Long csuser_id;
        private Long usercommunity_id;

        public UserData(Long csuser_id, Long usercommunity_id) {
            this.csuser_id = csuser_id;
            this.usercommunity_id = usercommunity_id;
        }

        public Long getCsuser_id() {
            return csuser_id;
        }

        public Long getUsercommunity_id() {
            return usercommunity_id;
        }
    }

    /*
     * caller can register an errorHandler
     */
    public static interface ErrorHandler {
        /**
         * This class calls only the two-argument form, through handleErrors. Its exception
         * argument can be null there, as when MgmtIP is missing from the properties.
         */
        public void error(String msg);

        public void error(String msg, Exception ex);
    }

    /**
     * When null, error messages go nowhere, but callers still get the rethrown SQLException or the
     * process exit that follows each report.
     */
    ErrorHandler errorHandler = null;

    /*
     * Saves usercommunities and the number of SMs they use with it
     */
    HashMap<Long, Integer> ucomNumSMs = new HashMap<>();

    /*
     * handleErrors()
     *
     * If host has registered an errorHandler
     *    then call the errorHandler with the msg and exception passed by caller
     */
    private void handleErrors(String msg, Exception ex) {
        // Without a registered handler the message is dropped. The caller's next step, a rethrow
        // or System.exit, happens either way.
        if (errorHandler != null)
            errorHandler.error(msg, ex);
    }

    /**
     * Used on error paths only. It reports a close failure but does not rethrow it, so the
     * exception already on its way out stays the one the caller sees.
     */
    private void closeQuietly(Statement st) {
        try {
            st.close();
        } catch (SQLException sqle) {
            handleErrors("closeQuietly: SQLException received for st.close: ", sqle);
        }
    }

    /*
     * get the static hostname that is found in /etc/hostname
     */
    private static String getHostname() {
        // Returns the first line of the system hostname file. It returns null if the file cannot
        // be opened or read, or if the file is empty, because readLine gives null at end of file.
        // Read and close errors are swallowed, so this method never throws.
        String hostname = null;
        FileReader hostnameReader = null;
        BufferedReader in = null;
        try {
            hostnameReader = new FileReader("/etc/hostname");
            in = new BufferedReader(hostnameReader);
            hostname = in.readLine();
        } catch (IOException e) {
        } finally {
            // Closing the BufferedReader also closes the FileReader it wraps. The second close
            // matters only if the wrapper was never created; otherwise it does nothing.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (hostnameReader != null) {
                try {
                    hostnameReader.close();
                } catch (IOException e) {
                }
            }
        }
        return hostname;
    }

    /**
     * Both constructors delegate to init. On any setup failure init ends the process instead of
     * throwing, so a constructed object always holds an open connection.
     */
    public AsmDBMgr() {
        init(null);
    }    // public AsmDBMgr

    public AsmDBMgr(ErrorHandler errorHandler) {
        init(errorHandler);
    }    // public AsmDBMgr

    /*
     * init()
     *
     * 1. register any passed in errorHandler
     * 2. set the trust store / key store passwords
     * 3. load java postgreSQL jdbc class
     * 4. connect to postgreSQL database (trust store must be setup)
     */
    private void init(ErrorHandler errorHandler) {
        String fcn_name = "init";

        /*
         * save errorHandler
         */
        this.errorHandler = errorHandler;

        // get password
        try {
            // Builds the password object for "mgmt" from its configuration directory and copies
            // the same value into both the trust store and key store properties. These system
            // properties are JVM-wide, so they also affect any other SSL use in the same process,
            // and they must be set before the SSL connection below is opened.
            TMPasswordJboss tp = new TMPasswordJboss("mgmt", "/opt/Jaltatia/wildfly-24.0.0.Final/standalone/configuration/tm/");
            char[] password = tp.toCharArray();
            System.setProperty("javax.net.ssl.trustStorePassword", String.valueOf(password));
            System.setProperty("javax.net.ssl.keyStorePassword", String.valueOf(password));
        }
        catch (Exception e) {
            handleErrors("init: unable set properties for truststore / keystore access", e);
            // Exits rather than throwing, so a constructor caller never receives a
            // half-initialised object.
            System.exit(1);
        }
        try {
            // Loading the class registers the PostgreSQL driver with DriverManager, so the
            // getConnection call below can find a driver for this URL.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            handleErrors("init: ClassNotFoundException received: ", e);
            // Exit with failure
            System.exit(1);
        }

        try {
            db = DriverManager
                    .getConnection(url, user, password);
        } catch (SQLException e) {
            handleErrors("init: SQLException received: ", e);
            // Exit with failure
            System.exit(1);
        }

        // Cached after a successful connection; a null here means the hostname file was missing,
        // unreadable or empty.
        this.myHostname = getHostname();

    }    // private void init()

    /*
     * queryUsers()
     * This function checks for the following:
     * SELECT p_inst.id,assign.asmusercommunity_id, u.id,set.id FROM asminstance inst, asminstance p_inst, asmusercommunityassign assign, asmusercommunityassign p_assign, csuser u, cscommprofileset set, cscommprofile prof, asmcommprofile asmprof, asmusercommunity comm
     * WHERE
     * inst.managementaccesspointhostname='<MgmtIP>' AND
     * inst.id=assign.asminstance_id AND assign.asmusercommunity_id=comm.id AND comm.id=asmprof.usercommunity_id AND asmprof.id=prof.id AND
     * prof.cscommprofilesetid=set.id AND
     * set.csuserid=u.id AND
     * p_assign.asmusercommunity_id=assign.asmusercommunity_id AND p_assign.priorityorder=0 AND p_inst.id=p_assign.asminstance_id
     * ORDER BY u.id;
     * <p>
     * Retrieves all the user information for the users assigned to this asmInstance
     * and adds a KeyInfo for each of them to ids.
     * <p>
     * Optionally, the querys can be limited to only the primary ASM instance, or
     * to only the secondary ASM instances.
     *
     * @throws SQLException
     */
    public void queryUsers(List<KeyInfo> ids, String filter_re, boolean only_primary, boolean only_backup) throws java.sql.SQLException {
        String asm_properties = "/opt/Jaltatia/install.properties";
        String fcn_name = "queryUsers";
        // The query starts from the instance whose managementaccesspointhostname equals MgmtIP
        // (inst). It follows that instance's community assignments (assign) through comm and comm
        // profiles to each user and comm profile set. A second assignment row (p_assign) with
        // priorityorder 0 is joined in, so column 1 is the id of the community's priority-0
        // instance p_inst, not the id of inst itself.
        String sqlSelect = "SELECT p_inst.id,assign.asmusercommunity_id, u.id,set.id FROM asminstance inst, asminstance p_inst, asmusercommunityassign assign, asmusercommunityassign p_assign, csuser u, cscommprofileset set, cscommprofile prof, asmcommprofile asmprof, asmusercommunity comm ";
        String sqlCmd1 = "WHERE inst.managementaccesspointhostname='";
        String allCmd2 = "' AND inst.id=assign.asminstance_id AND assign.asmusercommunity_id=comm.id AND comm.id=asmprof.usercommunity_id AND asmprof.id=prof.id AND prof.cscommprofilesetid=set.id AND set.csuserid=u.id AND p_assign.asmusercommunity_id=assign.asmusercommunity_id AND p_assign.priorityorder=0 AND p_inst.id=p_assign.asminstance_id";
        // Used only for the primary/backup restriction. It filters on this instance's own
        // assignment row (assign), not on p_assign.
        String prim_sec_cmd = " AND assign.priorityorder";
        String sqlCmd3 = " ORDER BY u.id;";
        String filterCmd = "";
        ResultSet rs;

        // Doubling single quotes keeps the pattern inside the SQL string literal: a'b becomes
        // a''b. PostgreSQL's ~ operator then applies the pattern as a regular expression to each
        // login name.
        if (filter_re != null)
            filterCmd = " AND u.loginname ~ '" + filter_re.replace("'", "''") + "' ";

        // Both shared maps are replaced as soon as the call starts, so results from an earlier
        // call are gone even if this call later throws.
        userCommunityMap = new HashMap<Long, Long>();
        communityAsmInstanceIdsMap = new HashMap<Long, List<Long>>();
        Properties prop = new Properties();

        // The properties file is reread on every call. A missing or unreadable file ends the
        // process with status 1 instead of raising an exception.
        try (FileInputStream propIn = new FileInputStream(asm_properties)) {
            prop.load(propIn);
        } catch (FileNotFoundException fnfe) {
            handleErrors("FileNotFoundException raised for " + asm_properties, fnfe);
            // Exit with failure
            System.exit(1);
        } catch (IOException ioe) {
            handleErrors("IOException raised reading in properties: " + asm_properties, ioe);
            // Exit with failure
            System.exit(1);
        }

        // MgmtIP is placed inside quotes in the WHERE clause exactly as read, so it must match the
        // stored managementaccesspointhostname text exactly.
        String inst_access_point = prop.getProperty("MgmtIP");
        if (inst_access_point == null) {
            handleErrors("MgmtIP not found in " + asm_properties, null);
            // Exit with failure
            System.exit(1);
        }

        Statement st = null;
        try {
            st = db.createStatement();
        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for createStatement: ", sqle);
            throw (sqle);
        }
        rs = null;

        // sqlCmd = sqlSelect + sqlCmd1 + inst_access_point
        StringBuilder sb = new StringBuilder();

        sb.append(sqlSelect);

        try {
            sb.append(sqlCmd1);
            sb.append(inst_access_point);
            sb.append(allCmd2);
            // Either flag adds the priority filter, and when both are true only_primary wins. For
            // example, (true, true) appends priorityorder=0, (false, true) appends
            // priorityorder!=0, and (false, false) appends nothing.
            if (only_primary || only_backup) {
                sb.append((prim_sec_cmd + (only_primary ? "=0 " : "!=0 ")));
            }
            sb.append(filterCmd);
            sb.append(sqlCmd3);
            String sqlCmd = sb.toString();
            rs = st.executeQuery(sqlCmd);

        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for executeQuery: " + sb.toString(), sqle);
            try {
                // The statement is closed here because this path leaves the method early and would
                // skip the closes at the end.
                st.close();
            } catch (SQLException sqle2) {
                handleErrors("queryUsers: SQLException received for st.close(): " + sb.toString(), sqle2);
            }
            throw (sqle);
        }

        try {
            while (rs.next()) {
                Long userComId = rs.getLong(2);
                // Precondition: queryUserCommunities must already have put this community into
                // ucomNumSMs. The Integer is unboxed into an int, so a community that is absent
                // raises a NullPointerException, which the RuntimeException handler below catches
                // to close the statement before rethrowing.
                int numSMs = ucomNumSMs.get(userComId);
                // KeyInfo receives, in order: the priority-0 instance id, the community id,
                // stubbedBsmId (0), the user id, the comm profile set id and the community's
                // assignment count.
                KeyInfo ki = new KeyInfo(rs.getLong(1), rs.getLong(2), stubbedBsmId, rs.getLong(3), rs.getLong(4), numSMs);
                ids.add(ki);
                // Keyed by set id, so if a set appears on several rows, the community from the
                // last row read is kept.
                userCommunityMap.put(rs.getLong(4), userComId);
                // Adds each community once, with null as a placeholder for the instance id list
                // that queryAsmInstanceIdsForCommunityId can fill in later.
                if (!communityAsmInstanceIdsMap.containsKey(userComId)) {
                    communityAsmInstanceIdsMap.put(userComId, null);
                }
            }
        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for rs operation: ", sqle);
            closeQuietly(st);
            throw (sqle);
        } catch (RuntimeException re) {
            closeQuietly(st);
            throw re;
        }
        try {
            // Under JDBC, closing the statement also closes rs, and close on an already closed
            // ResultSet does nothing. The rs.close below therefore has no further effect.
            st.close();
        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for st.close: ", sqle);
            throw (sqle);
        }

        try {
            rs.close();
        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for rs.close: ", sqle);
            throw (sqle);
        }

    }    // public void queryUsers()

    /**
     * Returns the live field, not a copy; it is null until queryUsers has run, and each later
     * queryUsers call swaps in a new map.
     */
    public Map<Long, Long> getUsersCommunityMap() {
        return userCommunityMap;
    }

    /**
     * Returns the live map built by queryUsers. Passing it to queryAsmInstanceIdsForCommunityId
     * replaces its null values in place.
     */
    public Map<Long, List<Long>> getCommunityAsmInstanceIdsMap() {
        return communityAsmInstanceIdsMap;
    }

    /*
     * getUserCommunities()
     *
     * Same query as queryUsers(), but this instance is matched by its management IP
     * or its hostname. Returns the user id and user community id keyed by the
     * comm profile set id.
     */
    public Map<Long, UserData> getUserCommunities(String filter_re, boolean only_primary, boolean only_backup) throws java.sql.SQLException {
        String asm_properties = "/opt/Jaltatia/install.properties";
        String fcn_name = "queryUsers";
        String sqlSelect = "SELECT p_inst.id,assign.asmusercommunity_id, u.id,set.id FROM asminstance inst, asminstance p_inst, asmusercommunityassign assign, asmusercommunityassign p_assign, csuser u, cscommprofileset set, cscommprofile prof, asmcommprofile asmprof, asmusercommunity comm ";
        // IN lets a row match when the instance is stored under either its MgmtIP or this host's
        // name.
        String sqlCmd1 = "WHERE inst.managementaccesspointhostname IN (";
        String allCmd2 = ") AND inst.id=assign.asminstance_id AND assign.asmusercommunity_id=comm.id AND comm.id=asmprof.usercommunity_id AND asmprof.id=prof.id AND prof.cscommprofilesetid=set.id AND set.csuserid=u.id AND p_assign.asmusercommunity_id=assign.asmusercommunity_id AND p_assign.priorityorder=0 AND p_inst.id=p_assign.asminstance_id";
        String prim_sec_cmd = " AND assign.priorityorder";
        String sqlCmd3 = " ORDER BY u.id;";
        String filterCmd = "";
        ResultSet rs;

        if (filter_re != null)
            filterCmd = " AND u.loginname ~ '" + filter_re.replace("'", "''") + "' ";

        Properties prop = new Properties();

        try (FileInputStream propIn = new FileInputStream(asm_properties)) {
            prop.load(propIn);
        } catch (FileNotFoundException fnfe) {
            handleErrors("FileNotFoundException raised for " + asm_properties, fnfe);
            // Exit with failure
            System.exit(1);
        } catch (IOException ioe) {
            handleErrors("IOException raised reading in properties: " + asm_properties, ioe);
            // Exit with failure
            System.exit(1);
        }

        String inst_access_point = prop.getProperty("MgmtIP");
        if (inst_access_point == null) {
            handleErrors("MgmtIP not found in " + asm_properties, null);
            // Exit with failure
            System.exit(1);
        }

        // Read afresh on each call. When it is null, only MgmtIP goes into the IN list, giving IN
        // ('<MgmtIP>') instead of IN ('<MgmtIP>','<hostname>').
        String hostname = getHostname();

        Statement st = null;
        try {
            st = db.createStatement();
        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for createStatement: ", sqle);
            throw (sqle);
        }
        rs = null;

        StringBuilder sb = new StringBuilder();

        sb.append(sqlSelect);

        try {
            sb.append(sqlCmd1);
            sb.append('\'');
            sb.append(inst_access_point);
            sb.append('\'');
            if (hostname != null) {
                sb.append(',');
                sb.append('\'');
                sb.append(hostname);
                sb.append('\'');
            }
            sb.append(allCmd2);
            // Same flag handling as in queryUsers: both flags true selects priorityorder=0.
            if (only_primary || only_backup) {
                sb.append((prim_sec_cmd + (only_primary ? "=0 " : "!=0 ")));
            }
            sb.append(filterCmd);
            sb.append(sqlCmd3);
            String sqlCmd = sb.toString();
            rs = st.executeQuery(sqlCmd);

        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for executeQuery: " + sb.toString(), sqle);
            try {
                st.close();
            } catch (SQLException sqle2) {
                handleErrors("queryUsers: SQLException received for st.close(): " + sb.toString(), sqle2);
            }
            throw (sqle);
        }

        // Keyed by set id, and a later row replaces an earlier one for the same set. Unlike
        // queryUsers, this method neither reads ucomNumSMs nor touches the shared maps, so it has
        // no call-order requirement.
        Map<Long, UserData> userCommunities = new HashMap<Long, UserData>();
        try {
            while (rs.next()) {
                Long setId = rs.getLong(4);
                Long userId = rs.getLong(3);
                Long community = rs.getLong(2);
                userCommunities.put(setId, new UserData(userId, community));
            }
        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for rs operation: ", sqle);
            throw (sqle);
        }
        try {
            st.close();
        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for st.close: ", sqle);
            throw (sqle);
        }

        try {
            rs.close();
        } catch (SQLException sqle) {
            handleErrors("queryUsers: SQLException received for rs.close: ", sqle);
            throw (sqle);
        }

        return userCommunities;
    }    // public Map<Long, UserData> getUserCommunities()

    /*
     * queryUserCommunities()
     *
     * Queries the user communities assigned to each SM
     * and saves the number of SMs each user community has.
     */
    public void queryUserCommunities() throws java.sql.SQLException {
        String fcn_name = "queryUserCommunities";
        // Counts assignment rows per community across all instances; for example, a community
        // assigned to three instances gets 3. queryUsers passes that count to each KeyInfo.
        String sqlCmd = "SELECT asmusercommunity_id, COUNT(*) FROM  asmusercommunityassign assign GROUP BY asmusercommunity_id ORDER BY asmusercommunity_id;";
        ResultSet rs;

        Statement st = null;
        try {
            st = db.createStatement();
        } catch (SQLException sqle) {
            handleErrors("queryUserCommunities: SQLException received for createStatement: ", sqle);
            throw (sqle);
        }
        rs = null;
        try {
            rs = st.executeQuery(sqlCmd);
        } catch (SQLException sqle) {
            handleErrors("queryUserCommunities: SQLException received for executeQuery: " + sqlCmd, sqle);
            try {
                st.close();
            } catch (SQLException sqle2) {
                handleErrors("queryUserCommunities: SQLException received for st.close(): " + sqlCmd, sqle2);
            }
            throw (sqle);
        }

        try {
            while (rs.next()) {
                Long userComId = rs.getLong(1);
                int numSMs = rs.getInt(2);
                // Entries are added or overwritten but never removed. A community that has since
                // lost all its assignments keeps its old count across calls.
                ucomNumSMs.put(userComId, numSMs);
            }
        } catch (SQLException sqle) {
            handleErrors("queryUserCommunities: SQLException received for rs operation: ", sqle);
            throw (sqle);
        }
        try {
            st.close();
        } catch (SQLException sqle) {
            handleErrors("queryUserCommunities: SQLException received for st.close: ", sqle);
            throw (sqle);
        }
        try {
            rs.close();
        } catch (SQLException sqle) {
            handleErrors("queryUserCommunities: SQLException received for rs.close: ", sqle);
            throw (sqle);
        }
    }    // public void queryUserCommunities()

    /*
     * getKeyspaces()
     * Returns a keyspace for each user community, built from the ASMs assigned to it.
     */
    public Map<Long, UserStoreKeyspace> getKeyspaces() throws java.sql.SQLException {
        String fcn_name = "getKeyspaces";
        String sqlCmd = "SELECT asmusercommunity_id, asminstance_id FROM asmusercommunityassign ORDER BY asmusercommunity_id";

        // Loads every instance first, so each assignment row can be resolved to its AsmInstance by
        // id with a map lookup instead of a query per row.
        Map<Long, AsmInstance> asmInstances = queryAllAsmInstances();

        // Get a map of community to list of instances
        Statement st = null;
        try {
            st = db.createStatement();
        } catch (SQLException sqle) {
            handleErrors("getKeyspaces: SQLException received for createStatement: ", sqle);
            throw (sqle);
        }
        ResultSet rs = null;
        try {
            rs = st.executeQuery(sqlCmd);
        } catch (SQLException sqle) {
            handleErrors("getKeyspaces: SQLException received for executeQuery: " + sqlCmd, sqle);
            try {
                st.close();
            } catch (SQLException sqle2) {
                handleErrors("getKeyspaces: SQLException received for st.close(): " + sqlCmd, sqle2);
            }
            throw (sqle);
        }

        Map<Long, List<AsmInstance>> communities = new HashMap<Long, List<AsmInstance>>();
        try {
            while (rs.next()) {
                Long usercommunity_id = rs.getLong(1);
                Long asminstance_id = rs.getLong(2);
                // Groups through the map, so the result does not depend on the ORDER BY. Each list
                // holds instances in the order their rows arrive.
                List<AsmInstance> instances = communities.get(usercommunity_id);
                if (instances == null) {
                    instances = new ArrayList<AsmInstance>();
                    communities.put(usercommunity_id, instances);
                }
                AsmInstance instance = asmInstances.get(asminstance_id);
                instances.add(instance);
            }
        } catch (SQLException sqle) {
            handleErrors("getKeyspaces: SQLException received for rs operation: ", sqle);
            throw (sqle);
        }
        try {
            st.close();
        } catch (SQLException sqle) {
            handleErrors("getKeyspaces: SQLException received for st.close: ", sqle);
            throw (sqle);
        }
        try {
            rs.close();
        } catch (SQLException sqle) {
            handleErrors("getKeyspaces: SQLException received for rs.close: ", sqle);
            throw (sqle);
        }

        Map<Long, UserStoreKeyspace> keyspaces = new HashMap<Long, UserStoreKeyspace>();
        // Each community's instance list becomes one UserStoreKeyspace. A community with no
        // assignment rows gets no entry.
        for (Map.Entry<Long, List<AsmInstance>> e : communities.entrySet()) {
            UserStoreKeyspace keyspace = new UserStoreKeyspace(e.getValue());
            keyspaces.put(e.getKey(), keyspace);
        }

        return keyspaces;
    }

    public List<Long> queryUsersAsmInstanceIds(long communityIdOfCaller) throws java.sql.SQLException {
        String fcn_name = "queryUsersAsmInstanceIds";
        // The numeric id is placed inside quotes, and the database converts the literal to the
        // column's type; for example, 42 yields asmusercommunity_id ='42'.
        String sqlCmd1 = "SELECT asminstance_id FROM asmusercommunityassign where asmusercommunity_id ='";
        String sqlCmd2 = "' ORDER BY asminstance_id;";
        Statement st = null;
        List<Long> asmInstanceIdList = new ArrayList<Long>();
        ResultSet rs = null;

        // The finally block closes rs and st on every path. It reports close failures without
        // rethrowing them, so they cannot replace an exception already being thrown.
        try {
            try {
                st = db.createStatement();
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmInstanceIds: SQLException received for createStatement: ", sqle);
                throw (sqle);
            }
            try {
                rs = st.executeQuery(sqlCmd1 + communityIdOfCaller + sqlCmd2);
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmInstanceIds: SQLException received for st.executeQuery: " + sqlCmd1 + communityIdOfCaller + sqlCmd2, sqle);
                throw (sqle);
            }

            try {
                while (rs.next()) {
                    // Ids come back in ascending order because of the ORDER BY. An unknown
                    // community gives an empty list, not null.
                    asmInstanceIdList.add(rs.getLong(1));
                }
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmInstanceIds: SQLException received for rs.next operation: ", sqle);
                throw (sqle);
            }
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmInstanceIds: SQLException received for rs.close: ", sqle);
            }
            try {
                if (st != null)
                    st.close();
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmInstanceIds: SQLException received for st.close: ", sqle);
            }
        }
        return asmInstanceIdList;
    }

    /**
     * Fills the given map with the list of ASM instance ids of each community.
     * The keys of the map, which are the community ids, are preserved.
     * 
     * @param communityAsmInstanceIdsMap
     * @throws SQLException
     */
    public void queryAsmInstanceIdsForCommunityId(Map<Long, List<Long>> communityAsmInstanceIdsMap) throws java.sql.SQLException {
        String fcn_name = "queryAsmInstanceIdsForCommunityId";
        Map<Long, List<Long>> commAsmInstanceIdsMap = new HashMap<Long, List<Long>>();
        String sqlCmd1 = "SELECT asminstance_id FROM asmusercommunityassign where asmusercommunity_id = ";
        Statement st = null;

        try {
            // One statement serves every community. Under JDBC each executeQuery implicitly closes
            // the statement's previous ResultSet, so only the last one needs closing after the
            // loop.
            st = db.createStatement();
        } catch (SQLException sqle) {
            handleErrors("queryAsmInstanceIdsForCommunityId: SQLException received for createStatement: ", sqle);
            throw (sqle);
        }

        ResultSet rs = null;
        // Only keys already present are written. For the HashMap that queryUsers builds, put on an
        // existing key just replaces its value, so the key set the loop walks does not change.
        for (Long communityId : communityAsmInstanceIdsMap.keySet()) {
            ArrayList<Long> asmInstanceIdList = new ArrayList<>();
            try {
                rs = st.executeQuery(sqlCmd1 + communityId);
            } catch (SQLException sqle) {
                handleErrors("queryAsmInstanceIdsForCommunityId: SQLException received for st.executeQuery: " + sqlCmd1, sqle);
                // closeQuietly keeps a close failure from replacing the query exception.
                // Communities handled before the failure keep their filled lists, and later ones
                // keep their old values.
                closeQuietly(st);
                throw (sqle);
            }

            try {
                while (rs.next()) {
                    // A community with no assignment rows ends up with an empty list in place of
                    // the null placeholder.
                    asmInstanceIdList.add(rs.getLong("asminstance_id"));
                }
            } catch (SQLException sqle) {
                handleErrors("queryAsmInstanceIdsForCommunityId: SQLException received for rs operation: ", sqle);
                closeQuietly(st);
                throw (sqle);
            }

            communityAsmInstanceIdsMap.put(communityId, asmInstanceIdList);
        }

        try {
            st.close();
        } catch (SQLException sqle) {
            handleErrors("queryAsmInstanceIdsForCommunityId: SQLException received for st.close: ", sqle);
            throw (sqle);
        }

        // rs is still null when the map had no keys, because the loop never ran a query.
        try {
            if (rs != null)
                rs.close();
        } catch (SQLException sqle) {
            handleErrors("queryAsmInstanceIdsForCommunityId: SQLException received for rs.close: ", sqle);
            throw (sqle);
        }

        communityAsmInstanceIdsMap = commAsmInstanceIdsMap;
    }

    /**
     * Retrieves data for all ASM instances.
     * 
     * @return Map of ASM instance id to AsmInstance
     * @throws SQLException
     */
    public Map<Long, AsmInstance> queryAllAsmInstances() throws java.sql.SQLException {
        String fcn_name = "queryAllAsmInstances";
        // Every asminstance row becomes one AsmInstance keyed by id; getKeyspaces relies on this
        // map to resolve assignment rows.
        String sqlCmd = "SELECT id, sipentity_id, managementaccesspointhostname, sm_type, is_monitoring, monitor_proactive_secs, monitor_reactive_secs, monitor_retries, is_cdr_enabled, cdr_fileformat, cdr_usertouser_calls, cdr_incomplete_calls, err_on_notify_failure, honor_phase_equal_endpoint, adaptation_cm_tg_id, maincm_for_lsp_app_id, maintenance_mode, storage_cluster_id, aads_applicationsystem_id  FROM asminstance";

        Statement st = null;
        ResultSet rs = null;
        Map<Long, AsmInstance> asmInstances = new HashMap<Long, AsmInstance>();

        try {
            try {
                st = db.createStatement();
            } catch (SQLException sqle) {
                handleErrors("queryAllAsmInstances: SQLException received for createStatement: ", sqle);
                throw (sqle);
            }
            try {
                rs = st.executeQuery(sqlCmd);
            } catch (SQLException sqle) {
                handleErrors("queryAllAsmInstances: SQLException received for st.executeQuery: " + sqlCmd, sqle);
                throw (sqle);
            }

            try {
                while (rs.next()) {
                    Long instanceId = rs.getLong("id");
                    AsmInstance instance = null;
                    // If sm_type equals SM in any letter case, that argument is false; any other
                    // value, including NULL, makes it true. The ids read through getObject and
                    // cast to Long keep SQL NULL as null, whereas getLong would turn NULL into 0.
                    instance = new AsmInstance(instanceId.longValue(),
                            rs.getLong("sipentity_id"),
                            rs.getString("managementaccesspointhostname"),
                            (("SM".equalsIgnoreCase(rs.getString("sm_type"))) ? false : true),
                            rs.getBoolean("is_monitoring"),
                            rs.getInt("monitor_proactive_secs"),
                            rs.getInt("monitor_reactive_secs"),
                            rs.getInt("monitor_retries"),
                            rs.getBoolean("is_cdr_enabled"),
                            rs.getString("cdr_fileformat"),
                            rs.getBoolean("cdr_usertouser_calls"),
                            rs.getBoolean("cdr_incomplete_calls"),
                            rs.getBoolean("err_on_notify_failure"),
                            rs.getBoolean("honor_phase_equal_endpoint"),
                            (Long) rs.getObject("adaptation_cm_tg_id"),
                            (Long) rs.getObject("maincm_for_lsp_app_id"),
                            rs.getBoolean("maintenance_mode"),
                            (Long) rs.getObject("storage_cluster_id"),
                            (Long) rs.getObject("aads_applicationsystem_id"));
                    asmInstances.put(instanceId, instance);
                }
            } catch (SQLException sqle) {
                handleErrors("queryAllAsmInstances: SQLException received for rs operation: ", sqle);
                throw (sqle);
            }
        } finally {
            // Closes both objects on every path and only reports close failures, so a query or
            // read exception is the one that propagates.
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException sqle) {
                handleErrors("queryAllAsmInstances: SQLException received for rs.close: ", sqle);
            }
            try {
                if (st != null)
                    st.close();
            } catch (SQLException sqle) {
                handleErrors("queryAllAsmInstances: SQLException received for st.close: ", sqle);
            }
        }
        return asmInstances;
    }

    public String queryAsmHostName(long asmInstanceId) throws java.sql.SQLException {
        String fcn_name = "queryAsmHostName";
        String sqlCmd1 = "SELECT managementaccesspointhostname FROM asminstance where id = ";
        Statement st = null;
        String managementHostName = null;
        ResultSet rs = null;

        try {
            try {
                st = db.createStatement();
            } catch (SQLException sqle) {
                handleErrors("queryAsmHostName: SQLException received for createStatement: ", sqle);
                throw (sqle);
            }
            try {
                // The id is concatenated as a number. A failure is reported with the same text,
                // minus the trailing semicolon.
                rs = st.executeQuery(sqlCmd1 + asmInstanceId + ";");
            } catch (SQLException sqle) {
                handleErrors("queryAsmHostName: SQLException received for st.executeQuery: " + sqlCmd1 + asmInstanceId, sqle);
                throw (sqle);
            }

            try {
                // Keeps the value from the last row read. If no instance has this id, the method
                // returns null.
                while (rs.next()) {
                    managementHostName = rs.getString(1);
                }

            } catch (SQLException sqle) {
                handleErrors("queryAsmHostName: SQLException received for rs.next operation: ", sqle);
                throw (sqle);
            }
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException sqle) {
                handleErrors("queryAsmHostName: SQLException received for rs.close: ", sqle);
            }
            try {
                if (st != null)
                    st.close();
            } catch (SQLException sqle) {
                handleErrors("queryAsmHostName: SQLException received for st.close: ", sqle);
            }
        }
        return managementHostName;
    }

    public Long queryUsersAsmCommProfileId(long cpSetId) throws java.sql.SQLException {
        String fcn_name = "queryUsersAsmCommProfileId";
        String sqlCmd1 = "SELECT id FROM cscommprofile WHERE cscommprofilesetid = ";
        // Restricts the lookup to the SIP-type profile within the given comm profile set.
        String sqlCmd2 = " and commprofiletype = 'SIP'";
        Statement st = null;
        Long acpId = null;
        ResultSet rs = null;

        try {
            try {
                st = db.createStatement();
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmCommProfileId: SQLException received for createStatement: ", sqle);
                throw (sqle);
            }
            try {
                rs = st.executeQuery(sqlCmd1 + cpSetId + sqlCmd2 + ";");
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmCommProfileId: SQLException received for st.executeQuery: " + sqlCmd1 + cpSetId + sqlCmd2, sqle);
                throw (sqle);
            }

            try {
                // If several SIP profiles match, the last row read wins; if none match, acpId
                // stays null.
                while (rs.next()) {
                    acpId = rs.getLong(1);
                }

            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmCommProfileId: SQLException received for rs.next operation: ", sqle);
                throw (sqle);
            }
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmCommProfileId: SQLException received for rs.close: ", sqle);
            }
            try {
                if (st != null)
                    st.close();
            } catch (SQLException sqle) {
                handleErrors("queryUsersAsmCommProfileId: SQLException received for st.close: ", sqle);
            }
        }
        return acpId;
    }

    /**
     * Returns the handler passed at construction, or null when the no-argument constructor was
     * used.
     */
    public ErrorHandler getErrorHandler() {
        return this.errorHandler;
    }
}
