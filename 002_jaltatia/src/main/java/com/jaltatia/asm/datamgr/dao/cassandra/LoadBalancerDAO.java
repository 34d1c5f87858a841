/*
 * Reads and writes resolved addresses stored per load balancer and key in the resolvedaddress
 * table of the loadbalancer keyspace. The constructor sets default TLS options when the
 * trust-management utility supplies them and creates a Cassandra-based DAO. The session and all
 * five prepared statements are created lazily by getSession, which every query method calls first.
 * Query methods catch exceptions from the driver calls and report failure by returning null or the
 * list built so far. compareAndSetResolvedLocation pairs a conditional update with a follow-up
 * read so the caller learns the value that is stored.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.trustmgmt.IBMTrustMgmtUtil;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraSSLOptions;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadBalancerDAO {
	private final Logger log = AsmLogger.getLogger(LoadBalancerDAO.class);
	
	private final String LOAD_BALANCER_KEYSPACE = "loadbalancer";
	private final String SELECT_SQL = 
			"SELECT resolved_address FROM resolvedaddress WHERE loadbalancer_id=? AND key=?";
	private final String SELECT_ALL_KEY_SQL = 
			"SELECT key FROM resolvedaddress WHERE loadbalancer_id=? ALLOW FILTERING";
	private final String SELECT_ALL_SQL = 
			"SELECT key, resolved_address FROM resolvedaddress WHERE loadbalancer_id=? ALLOW FILTERING";
	private final String UPDATE_SQL = 
			"UPDATE resolvedaddress SET resolved_address=? WHERE loadbalancer_id=? AND key=?";
	private final String UPDATE_IF_SQL = 
			"UPDATE resolvedaddress SET resolved_address=? WHERE loadbalancer_id=? AND key=? IF resolved_address=?";
	
	private CassandraBasedDAO cbDAO = null;
	/**
	 * This is volatile so that a thread seeing a non-null session also sees the prepared
	 * statements assigned before it in getSession.
	 */
	private volatile Session session = null;
	private PreparedStatement selectPs = null;
	private PreparedStatement selectAllKeyPs = null;
	private PreparedStatement selectAllPs = null;
	private PreparedStatement updatePs = null;
	private PreparedStatement updateIfPs = null;
	
	public LoadBalancerDAO(final String host, final int port, final int jmxPort,
   				   final String dbUsername, final String dbPassword) throws DMException {
		// A null result is only logged; the DAO is still created, without setting the factory's
		// default TLS options.
		CassandraSSLOptions sslOptions = IBMTrustMgmtUtil.getInstance().getSSLOptions();
		if (sslOptions == null) {
			log.error("LoadBalancerDAO: Unable to get CassandraSSLOptions");
		} else {
			UstoreDAOFactory.setDfltSSLOptions(sslOptions);
			log.info("LoadBalancerDAO: Set up TLS for accessing Cassandra");
		}				
		cbDAO = UstoreDAOFactory.createCassandraBasedDAO(
				host, port, jmxPort,
				dbUsername, dbPassword);
	}
	
	/**
	 * This uses double-checked lazy setup: the unsynchronised check skips the lock once a session
	 * exists, and the second check inside the lock stops two threads from both creating one. It
	 * returns null if cbDAO is null or session creation fails.
	 */
	private Session getSession() {
		if (cbDAO != null && session == null) {
			synchronized(this) {
				if (session == null) {
					try {
						Session newSession = cbDAO.createSession(LOAD_BALANCER_KEYSPACE);
						selectPs = newSession.prepare(SELECT_SQL);
						selectAllKeyPs = newSession.prepare(SELECT_ALL_KEY_SQL);
						selectAllPs = newSession.prepare(SELECT_ALL_SQL);
						updatePs = newSession.prepare(UPDATE_SQL);
						updateIfPs = newSession.prepare(UPDATE_IF_SQL);
						// The session is published last, after every statement is prepared, so no
						// caller gets a session whose statements are still null.
						session = newSession;
					} catch (DMException e) {
						log.error("getSession: DMException=" + e, e);
						// The session field stays null, so the next call tries to create the
						// session again.
						return null;
					}
				}
			}
		}
		return session;
	}
	
	public void closeCluster() {
		log.info("Calling closeCluster()");
		cbDAO.closeCluster();
	}
	
	/**
	 * Returns the stored address, or null when there is no session, no row or a failed query, so
	 * the return value alone does not tell these cases apart.
	 */
	public String queryResolvedAddress(final Long loadBalancerId,
			                           final String key) {
		log.finer("queryResolvedAddress: loadBalancerId=" + loadBalancerId +
				", key=" + key);
		Session session = getSession();
		if (session == null) {
			log.error("queryResolvedAddress: null session!");
			return null;
		}

		try {
			ResultSet rs = session.execute(selectPs.bind(loadBalancerId, key));
			Row row = rs.one();
			if (row == null) {
				log.finer("queryResolvedAddress: null row!");
				return null;
			}
			String resolvedAddress = row.getString("resolved_address");
			log.finer("queryResolvedAddress: returning " + resolvedAddress);
			return resolvedAddress;
		} catch (Exception e) {
			log.error("queryResolvedAddress: caught exception e=" + e, e);
		}
		return null;
	}

	/**
	 * Returns null only when no session is available; if the query or iteration fails, the
	 * exception is logged and the keys gathered so far are returned, possibly an empty list.
	 */
	public List<String> queryKeys(final Long loadBalancerId) {
		log.finer("queryKeys: loadBalancerId=" + loadBalancerId);
		Session session = getSession();
		if (session == null) {
			log.error("queryKeys: null session!");
			return null;
		}

		List<String> retVal = new ArrayList<String>(); 
		try {
			ResultSet rs = session.execute(selectAllKeyPs.bind(loadBalancerId));
			Iterator<Row> iter = rs.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				retVal.add(row.getString("key"));
			}
			log.finer("queryKeys: returning " + retVal);
			return retVal;
		} catch (Exception e) {
			log.error("queryKeys: caught exception e=" + e, e);
		}

		return retVal;
	}

	/**
	 * Reads every key and address for the load balancer and keeps the keys whose address equals
	 * addr, comparing on the client. For example, rows k1→a, k2→b, k3→a with addr a give [k1, k3].
	 * A null addr throws inside the try, so the exception is logged and an empty list comes back.
	 */
	public List<String> queryKeys(final Long loadBalancerId, final String addr) {
		log.finer("queryKeys: loadBalancerId=" + loadBalancerId +
				", addr=" + addr);
		
		Session session = getSession();
		if (session == null) {
			log.error("queryKeys: null session!");
			return null;
		}

		List<String> retVal = new ArrayList<String>(); 
		try {
			ResultSet rs = session.execute(selectAllPs.bind(loadBalancerId));
			Iterator<Row> iter = rs.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (addr.equals(row.getString("resolved_address"))) {
					retVal.add(row.getString("key"));
				}
			}
			log.finer("queryKeys: returning " + retVal);
			return retVal;
		} catch (Exception e) {
			log.error("queryKeys: caught exception e=" + e, e);
		}

		return retVal;
	}

	public String setResolvedAddress(final Long loadBalancerId,
					  				 final String key,
			                         final String addr) {
		log.finer("setResolvedAddress: loadBalancerId=" + loadBalancerId +
				", key=" + key +
				", addr=" + addr);
		Session session = getSession();
		if (session == null) {
			log.error("setResolvedAddress: null session!");
			return null;
		}

		try {
			// The bind order follows UPDATE_SQL: new address, then load balancer id, then key.
			ResultSet rs = session.execute(updatePs.bind(addr, loadBalancerId, key));
			log.finer("setResolvedAddress: wasApplied()=" + rs.wasApplied());
			// The UPDATE is unconditional, and the driver reports wasApplied() as true for
			// non-conditional statements, so a completed call returns addr.
			return rs.wasApplied() ? addr : null;
		} catch (Exception e) {
			log.error("setResolvedAddress: caught exception e=" + e, e);
		}
		return null;
	}
	
	/**
	 * Replaces expect with update for one key through a lightweight transaction. If the update is
	 * applied it returns update; otherwise it reads and returns the current address. Example:
	 * stored a, expect a, update b returns b; stored c, expect a, update b returns c. Null means
	 * no session, no row or an error.
	 */
	public String compareAndSetResolvedLocation(final Long loadBalancerId,
					  							final String key,
					  							final String expect,
					  							final String update) {
		log.finer("compareAndSetResolvedLocation: loadBalancerId=" + loadBalancerId +
				", key=" + key +
				", expect=" + expect + 
				", update=" + update);
		
		Session session = getSession();
		if (session == null) {
			log.error("compareAndSetResolvedLocation: null session!");
			return null;
		}

		try {
			ResultSet rs = session.execute(updateIfPs.bind(update, loadBalancerId, key, expect));
			if (rs.wasApplied()) {
				log.finer("compareAndSetResolvedLocation: wasApplied()=true, returning " + update);
				return update;
			}
			// A rejected conditional update still returns one row carrying the applied flag, so a
			// missing row is treated as an error.
			Row row = rs.one();
			if (row == null) {
				log.error("compareAndSetResolvedLocation: null row!");
				return null;
			}
			
			// This re-reads the address with the plain select, so the returned value is whatever
			// is stored at that moment and can differ from the one that made the condition fail if
			// another writer ran in between.
			row = session.execute(selectPs.bind(loadBalancerId, key)).one();
			if (row == null) {
				log.finer("compareAndSetResolvedLocation for select query: null row!");
				return null;
			}
			String addr = row.getString("resolved_address");
			log.finer("compareAndSetResolvedLocation: wasApplied()=false, returning " + addr);
			return addr;
			
		} catch (Exception e) {
			log.error("queryResolvedAddress: caught exception e=" + e, e);
		}
		return null;
	}
}
