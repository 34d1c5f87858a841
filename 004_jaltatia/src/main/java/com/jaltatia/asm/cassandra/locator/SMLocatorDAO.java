/*
 * Reads the asm PostgreSQL database over one lazily opened JDBC connection and caches two results
 * in a shared instance: the host names of SM instances, and each user community's ASM host
 * addresses. getInstance builds the instance, and the constructor fills the community map at once.
 * The SM list is filled on the first getSMs call. The static mutex serializes these loads. A
 * connection that fails to open is retried by the next query, because connInit stays false.
 */
package com.jaltatia.asm.cassandra.locator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jaltatia.asm.datamgr.DatabaseConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class retrieves the information needed to configure a Cassandra cluster.
 * The cluster consist of:
 *     1. SMs
 *     2. User communities and their primary and secondary replicas
 */
public class SMLocatorDAO {
    // from the asm database settings (the password here was only a placeholder)
    final String url = DatabaseConfig.getInstance().getUrl("asm");
    /**
     * Connection settings are final fields read from DatabaseConfig when the instance is built, so
     * later configuration changes do not reach an existing instance.
     */
    final String user = DatabaseConfig.getInstance().getUser();
    final String password = DatabaseConfig.getInstance().getPassword();
    
    /**
     * Static lock shared by getInstance, getSMs, getReplicasByUserCommunity and
     * loadUserCommunities.
     */
    static Object mutex = new Object();
    /**
     * Stays null until initConnection succeeds; both query methods return early while it is null.
     */
    Connection db;
    

    static SMLocatorDAO instance = null;
    
    List<String> smList = null;
    Map<Long, List<InetAddress> > userCommAsmMap = null;
    /**
     * Set to true only after DriverManager.getConnection returns.
     */
    Boolean connInit = false;

    private final static Logger logger = LoggerFactory.getLogger(SMLocatorDAO.class);
    
    
    /**
     * The driver class is loaded inside the lock before the instance is built. A
     * ClassNotFoundException is only logged, and construction still proceeds.
     */
    public static SMLocatorDAO getInstance() {
        String fcn_name = "getInstance"; 
        
        if (instance == null) {
            synchronized(mutex) {
                //load postgresql driver
                try {
                    Class.forName("org.postgresql.Driver");
                } catch (ClassNotFoundException e) {
                    logger.error(fcn_name+": ClassNotFoundException received: ", e);
                }
            
                if (instance == null) {
                    instance = new SMLocatorDAO();
                }
            }
        }
        return instance;
    }
    
    /**
     * Queries communities at once, so through getInstance the map is loaded under the mutex. Being
     * public, this constructor also lets callers create instances outside getInstance, each
     * opening its own connection.
     */
    public SMLocatorDAO() {
        queryUserCommunities();
    }
    
    /**
     * Opens the connection at most once. connInit is set only when getConnection succeeds, so a
     * failed attempt is retried by the next query.
     */
    private void initConnection() {
        String fcn_name = "initConnection";
        
        if (!connInit) {
            synchronized(connInit) {
                if (!connInit) {
                    try {
                        db = DriverManager.getConnection(url, user, password);
                        connInit = true;
                    }  catch (SQLException e) {
                        logger.error(fcn_name+": SQLException received: ", e);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached list object itself. It is null while the database is unreachable, and
     * each such call tries the query again.
     */
    public List<String> getSMs() {
        
        if ((smList == null)) {
            synchronized(mutex) {
                if (smList == null) {
                    querySMs();
                }
            }
        }
        return smList;
    }

    private void querySMs() {
        String fcn_name = "querySMs";

        // One row per asminstance whose sm_type is 'SM', giving its management host name.
        String sqlCmd = "SELECT managementaccesspointhostname FROM asminstance WHERE sm_type = 'SM';";
        Statement st;

        initConnection();
        if (db == null) {
            return;
        }
        try {
            st = db.createStatement();
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for createStatement: ", e);
            return;
        }
        
        ResultSet rs = null;
        // The list is assigned before the query runs. If createStatement or the query fails, smList
        // is null and the next call queries again. A failed read leaves a partial list that stays
        // cached.
        smList = new ArrayList<String>();
        try {
            rs = st.executeQuery(sqlCmd);
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for executeQuery: ", e);
            smList = null;
            try {
                st.close();
            } catch (SQLException e1) {
                logger.error(fcn_name+": SQLException received for st.close(): ", e1);
            }
            return;
        }
    
        try {
            while (rs.next()) {
                smList.add( rs.getString(1));
            }
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for rs operation: ", e);
        }
        
        // Under JDBC, closing the statement also closes its result set, and the extra rs.close on
        // a closed result set has no effect.
        try {
            st.close();
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for st.close: ", e);
        }
        try {
            rs.close();
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for rs.close: ", e);
        }
    }   
    
    /**
     * Runs the community query again under the mutex and replaces the cached map with a newly
     * built one.
     */
    public void loadUserCommunities() {
        synchronized(mutex) {
            queryUserCommunities();
        }
    }
    
    public List<InetAddress> getReplicasByUserCommunity(long commId) {
        
        // This load runs only when the map is null, which happens when no connection or statement
        // could be made. A failed executeQuery leaves an empty map, and this check does not retry
        // it.
        if (userCommAsmMap == null) {
            synchronized(mutex) {
                if (userCommAsmMap == null) {
                    queryUserCommunities();
                }
            }
        }
        // Returns null for a community id with no rows, or when the map could not be loaded.
        return userCommAsmMap == null ? null : userCommAsmMap.get(commId);
    }
    
    private void queryUserCommunities() {
        String fcn_name = "queryUserCommunities";
        
        // The join yields one row per community and assigned ASM host, so a community with two
        // ASMs appears in two rows.
        String sqlCmd = "SELECT assign.asmusercommunity_id, inst.managementaccesspointhostname FROM " +
                " asminstance inst, asmusercommunityassign assign WHERE " +
                " assign.asminstance_id=inst.id;";

        Statement st;

        initConnection();
        if (db == null) {
            return;
        }
        try {
            st = db.createStatement();
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for createStatement: ", e);
            return;
        }
        
        ResultSet rs = null;
        userCommAsmMap = new HashMap<Long, List<InetAddress> >();
        try {
            rs = st.executeQuery(sqlCmd);
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for executeQuery: ", e);
            try {
                st.close();
            } catch (SQLException e1) {
                logger.error(fcn_name+": SQLException received for st.close(): ", e1);
            }
            return;
        }
    
        try {
            while (rs.next()) {
                // Rows are grouped by community id. For example, rows (7, hostA), (7, hostB), (9,
                // hostC) give 7 mapped to [hostA, hostB] and 9 mapped to [hostC]. Under JDBC a
                // NULL id reads as 0.
                Long userCommId = rs.getLong(1);
                
                List<InetAddress> addresses = userCommAsmMap.get(userCommId);
                if (addresses == null) {
                    // Initial capacity 2; the list grows if a community has more hosts.
                    addresses = new ArrayList<InetAddress>(2);
                    userCommAsmMap.put(userCommId, addresses);
                } 
                
                InetAddress address = null;
                String addrStr = rs.getString(2);
                try {
                    // Resolves the host name to an address. An unresolvable host is skipped after
                    // its list was already created, so a community whose hosts all fail maps to an
                    // empty list, not null.
                    address = InetAddress.getByName(addrStr);
                } catch (UnknownHostException uhe) {
                    logger.error(fcn_name+": UnknownHostException for "+addrStr+", userCommId "+userCommId);
                    continue;
                }
                
                addresses.add(address);
            }
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for rs operation: ", e);
        }
        
        try {
            st.close();
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for st.close: ", e);
        }
        try {
            rs.close();
        } catch (SQLException e) {
            logger.error(fcn_name+": SQLException received for rs.close: ", e);
        }
    }   
    
}
