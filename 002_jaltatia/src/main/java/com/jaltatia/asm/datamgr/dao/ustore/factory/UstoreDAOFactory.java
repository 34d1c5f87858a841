/*
 * Builds and caches Cassandra data-access objects so that each host, port and connection
 * management policy shares one CassandraBasedDAO, and each keyspace on top of it shares one
 * SessionDAO. The createSessionDAO overloads build a KeyspaceHostPortKey and pass it to the static
 * SessionDAOFactoryMap. Its createValue fills in defaults, then, under the shared mutex, gets the
 * underlying CassandraBasedDAO through createCassandraBasedDAO_unlocked and wraps it with
 * newValue. The createCassandraBasedDAO overloads take the same mutex and reach the same cache
 * directly. SSL options registered per host and port with setDfltSSLOptions are used whenever a
 * caller supplies none, and default credentials are decrypted with the shared AES instance on each
 * call that needs them.
 */
package com.jaltatia.asm.datamgr.dao.ustore.factory;

import com.jaltatia.asm.core.AES;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo.ConnectionManagementPolicy;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraSSLOptions;
import com.jaltatia.ustore.UStoreCommonConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

public class UstoreDAOFactory {

		private static final Logger log = AsmLogger.getLogger(UstoreDAOFactory.class);

		/**
		 * The default CQL port switches to the TLS port when client TLS is configured; both
		 * createValue and the no-argument overloads fall back to it.
		 */
		public static final int DFLT_CQL_PORT = UStoreCommonConstants.CASSANDRA_CLIENT_TLS ? UStoreCommonConstants.CASSANDRA_CQL_PORT_SSL : UStoreCommonConstants.CASSANDRA_CQL_PORT;
		public static final int DFLT_JMX_PORT = UStoreCommonConstants.CASSANDRA_JMX_PORT;

		// Encrypted default credentials, decrypted on demand with aes
		private final static String DFLT_USER = "5754504c3562796e6f6657754f57586c6230637578513d3d";
		private static final String DFLT_PASSWD = "6c1510b430bcea8184261356309b535335cacf3472f39674";

		/**
		 * Not final: the static block below replaces a null configured host with the local
		 * address. If that lookup fails, the host stays null and keys built from it carry a null
		 * host.
		 */
		public static String DFLT_HOST = UStoreCommonConstants.CASSANDRA_CQL_HOST;

		public static AES aes = new AES();

    static {

		String fcn_name = "UstoreDAOFactory.static";

        if (DFLT_HOST == null) {
						try {
								DFLT_HOST = InetAddress.getLocalHost().getHostAddress();
						} catch (UnknownHostException e) {
								log.error(fcn_name + ": UnknownHostException generated getting local host", e);
						}
				}
    }

    /**
     * Guards cbdInstanceMap and the create-and-insert step of createValue; every write to
     * cbdInstanceMap in this class happens while this lock is held.
     */
    protected static Object mutex = new Object();

		/**
		 * Cache key for a CassandraBasedDAO. Equality and hash cover host, port and policy, so two
		 * calls that differ only in policy get separate DAOs. The key is mutable: createValue
		 * rewrites host and port before the key is stored, so a key must not be changed once it is
		 * in a map.
		 */
		public static class HostPortKey {
				protected String host;
				protected int port;
				/**
				 * The three-argument constructor keeps this default when given a null policy, so
				 * null and the default policy produce equal keys.
				 */
				protected ConnectionManagementPolicy connMgmtPolicy = CassandraConnectionInfo.DEFAULT_CONNECTION_MGMT_POLICY;

				public HostPortKey(final String host, final int port) {
						this.host = host;
						this.port = port;
				}

				public HostPortKey(final String host, final int port, final ConnectionManagementPolicy connMgmtPolicy) {
						this.host = host;
						this.port = port;
						if (connMgmtPolicy != null) {
								this.connMgmtPolicy = connMgmtPolicy;
						}
				}

				public String getHost() {
						return host;
				}

				public int getPort() {
						return port;
				}

				public void setHost(String host) {
						this.host = host;
				}

				public void setPort(int port) {
						this.port = port;
				}

				/**
				 * @return the connMgmtPolicy
				 */
				public ConnectionManagementPolicy getConnMgmtPolicy() {
						return connMgmtPolicy;
				}

				/**
				 * @param connMgmtPolicy the connMgmtPolicy to set
				 */
				public void setConnMgmtPolicy(ConnectionManagementPolicy connMgmtPolicy) {
						this.connMgmtPolicy = connMgmtPolicy;
				}

				@Override
				public int hashCode() {
						final int prime = 31;
						int result = 1;
						result = prime * result + ((connMgmtPolicy == null) ? 0 : connMgmtPolicy.hashCode());
						result = prime * result + ((host == null) ? 0 : host.hashCode());
						result = prime * result + port;
						return result;
				}

				@Override
				public boolean equals(Object obj) {
						if (this == obj)
								return true;
						if (obj == null)
								return false;
						if (getClass() != obj.getClass())
								return false;
						HostPortKey other = (HostPortKey) obj;
						if (connMgmtPolicy != other.connMgmtPolicy)
								return false;
						if (host == null) {
								if (other.host != null)
										return false;
						} else if (!host.equals(other.host))
								return false;
						if (port != other.port)
								return false;
						return true;
				}
		}

    // Need to manage a list of the keyspaces also, since multiple connections to the Cassandra CQL port can be made
    // to manage just a single keyspace
		private static class KeyspaceHostPortKey extends HostPortKey  {

				/**
				 * Stored lower-cased, so "Sales" and "sales" map to the same SessionDAO; a null
				 * keyspace stays null and matches only other null keyspaces.
				 */
				protected String keyspace;

				public KeyspaceHostPortKey(final String keyspace, final  String host, final int port) {
						super (host, port);
						this.keyspace = (keyspace == null) ? null : keyspace.toLowerCase();
				}

				public KeyspaceHostPortKey(final String keyspace, final  String host, final int port, final ConnectionManagementPolicy connMgmtPolicy) {
						super(host, port, connMgmtPolicy);
						this.keyspace = (keyspace == null) ? null : keyspace.toLowerCase();
				}

				public String getKeyspace() { return keyspace; }

				@Override
				public int hashCode() {
						final int prime = 31;
						// Builds on the parent hash, so the keyspace only refines host, port and
						// policy. A KeyspaceHostPortKey never equals a plain HostPortKey with the
						// same host and port, because equals compares the exact class.
						int result = super.hashCode();
						result = prime * result + ((keyspace == null) ? 0 : keyspace.hashCode());
						return result;
				}

				@Override
				public boolean equals(Object obj) {
						if (this == obj)
								return true;
						if (!super.equals(obj))
								return false;
						if (getClass() != obj.getClass())
								return false;
						KeyspaceHostPortKey other = (KeyspaceHostPortKey) obj;
						if (keyspace == null) {
								if (other.keyspace != null)
										return false;
						} else if (!keyspace.equals(other.keyspace))
								return false;
						return true;
				}

		}

		/**
		 * Double-checked cache: reads go lock-free to the concurrent map, while creation is
		 * serialized on the class-wide mutex, so newValue and the CassandraBasedDAO cache run one
		 * at a time.
		 */
		protected static abstract class FactoryMap<K extends HostPortKey, V> {
				Map<K, V>	instanceMap = new ConcurrentHashMap<>();

				/**
				 * Ensure to use an appropriately synchronized implement of newValue()
				 */
				protected abstract V newValue(CassandraBasedDAO cbd, K key) throws DMException;

				/**
				 * Returns null, after logging, when creation throws a DMException; nothing is
				 * cached in that case, so a later call retries.
				 */
				public V createValue(final K hpKey, int jmxPort, String dbUsername, String dbPassword, CassandraSSLOptions sslOptions) {
						String fcn_name = "createValue";
						String host = hpKey.getHost();
						// Defaults are written back into the key before any lookup, so a call with
						// a null host and one with DFLT_HOST share the same entry.
						if (host == null) {
								host = DFLT_HOST;
								hpKey.setHost(host);
						}
						int port = hpKey.getPort();
						// Out-of-range ports are replaced: for example, -1 or 70000 becomes
						// DFLT_CQL_PORT, while 0 is accepted as is.
						if (port < 0 || port > 65535) {
								port = DFLT_CQL_PORT;
								hpKey.setPort(port);
						}
						if (jmxPort < 0 || jmxPort > 65535) {
								jmxPort = DFLT_JMX_PORT;
						}
						// The default credentials can still be null if decryption fails; they are
						// passed on unchanged.
						if (dbUsername == null) {
								dbUsername = getDfltUserName();
						}
						if (dbPassword == null) {
								dbPassword = getDfltPassword();
						}
						V valueInstance = null;

						try {
								// Fast path without the lock; the second get inside the lock stops
								// two threads that both missed from building two instances.
								valueInstance = instanceMap.get(hpKey);
								if (valueInstance == null) {
										// Check if an instance is already existing for this key
										synchronized(mutex) {
												valueInstance = instanceMap.get(hpKey);
												if (valueInstance == null) {
														// The returned CassandraBasedDAO may already exist
														// for the same host, port and policy, so several
														// keyspaces share one connection object; jmxPort,
														// credentials and SSL options only matter when it is
														// first built.
														CassandraBasedDAO tmpCbDAOInstance = createCassandraBasedDAO_unlocked(host, port, jmxPort, dbUsername, dbPassword, sslOptions, hpKey.getConnMgmtPolicy());

														valueInstance = newValue(tmpCbDAOInstance, hpKey);
														instanceMap.put(hpKey, valueInstance);
												}
										}
								}
						} catch (DMException dme) {
								log.error(fcn_name + ": Exception while creating the SessionDAO or the CassandraBasedDAO objects, exception= " + dme);
						}
						return valueInstance;
				}

		}

		protected static class SessionDAOFactoryMap extends FactoryMap<KeyspaceHostPortKey, SessionDAO> {

				public SessionDAOFactoryMap() {

				}

				@Override
				protected SessionDAO newValue(CassandraBasedDAO cbd, KeyspaceHostPortKey key) throws DMException {

						// The keyspace may be null, as it is when reached from the no-argument
						// createSessionDAO.
						return new SessionDAO(cbd, key.getKeyspace());
				}

		}

    /**
     * A plain HashMap, read and written only inside createCassandraBasedDAO_unlocked, which
     * callers reach while holding mutex.
     */
    protected static Map<HostPortKey, CassandraBasedDAO> cbdInstanceMap = new HashMap<>();

    protected static SessionDAOFactoryMap sdFactoryMap = new SessionDAOFactoryMap();

		/**
		 * Keys come from the two-argument HostPortKey constructor and so always carry the default
		 * policy; a lookup with another policy, or with a KeyspaceHostPortKey (whose class
		 * differs), finds nothing.
		 */
		protected static Map<HostPortKey, CassandraSSLOptions> dfltSSLOptions = new HashMap<>();

		public static void setDfltSSLOptions(final String host, final int port, final CassandraSSLOptions sslOptions) {

				HostPortKey hpk = new HostPortKey(host, port);

				dfltSSLOptions.put(hpk, sslOptions);
		}

		public static void setDfltSSLOptions(final CassandraSSLOptions sslOptions) {
				setDfltSSLOptions(DFLT_HOST, DFLT_CQL_PORT, sslOptions);
		}

		public static CassandraSSLOptions getDfltSSLOptions(final String host, final int port) {
				HostPortKey hpk = new HostPortKey(host, port);

				return dfltSSLOptions.get(hpk);
		}

		public static CassandraSSLOptions getDfltSSLOptions() {
				return getDfltSSLOptions(DFLT_HOST, DFLT_CQL_PORT);
		}

    /**
     * Returns the shared SessionDAO for the keyspace, host and port, using the SSL options registered for the host
     * and port. Returns null if it could not be created.
     */
    public static SessionDAO createSessionDAO(final String host, final int port, final int jmxPort, final String dbUsername, final String dbPassword, final String keyspace) {

				HostPortKey hpk = new HostPortKey(host, port);

				// This key only selects the registered SSL options; the cache key is built in the
				// next overload.
				return createSessionDAO(host, port, jmxPort, dbUsername, dbPassword, keyspace, dfltSSLOptions.get(hpk));

    }

    /**
     * Returns the shared SessionDAO for the keyspace, host and port. Returns null if it could not be created.
     */
    public static SessionDAO createSessionDAO(final String host, final int port, final int jmxPort, final String dbUsername, final String dbPassword,
    		                                  final String keyspace, final CassandraSSLOptions sslOptions) {

				KeyspaceHostPortKey khpk = new KeyspaceHostPortKey(keyspace, host, port);

				return sdFactoryMap.createValue(khpk, jmxPort, dbUsername, dbPassword, sslOptions);
    }

    /**
     * Returns the shared SessionDAO for the keyspace, host, port and connection management policy. Returns null if it
     * could not be created.
     */
    public static SessionDAO createSessionDAO(final String host, final int port, final int jmxPort, final String dbUsername, final String dbPassword,
    		                                  final String keyspace, final ConnectionManagementPolicy connMgmtPolicy) {

				KeyspaceHostPortKey khpk = new KeyspaceHostPortKey(keyspace, host, port, connMgmtPolicy);

				// khpk is a KeyspaceHostPortKey, so this lookup in dfltSSLOptions returns null,
				// and the SSL options are instead resolved by host and port inside
				// createCassandraBasedDAO_unlocked.
				return sdFactoryMap.createValue(khpk, jmxPort, dbUsername, dbPassword, dfltSSLOptions.get(khpk));
    }

    /**
     * @return the SessionDAO for the default host and ports, or null if it could not be created
     */
    public static SessionDAO createSessionDAO() {

    		// Passes a null keyspace, so the result is cached under a key with no keyspace.
    		return createSessionDAO( DFLT_HOST, DFLT_CQL_PORT, DFLT_JMX_PORT, getDfltUserName(), getDfltPassword(), null);
    }

    public static CassandraBasedDAO createCassandraBasedDAO(final String host, final int port, final int jmxPort, final String dbUsername, final String dbPassword)
    																		throws DMException {

    		ConnectionManagementPolicy connMgmtPolicy = CassandraConnectionInfo.DEFAULT_CONNECTION_MGMT_POLICY;

    		// The key carries the default policy, so the SSL lookup below matches entries
    		// registered by setDfltSSLOptions.
    		HostPortKey hpk = new HostPortKey(host, port, connMgmtPolicy);
    		CassandraBasedDAO	dao;

    		synchronized (mutex) {
    				dao = createCassandraBasedDAO_unlocked(host, port, jmxPort, dbUsername, dbPassword,
    																				dfltSSLOptions.get(hpk), connMgmtPolicy);
    		}

    		return dao;
    }

    public static CassandraBasedDAO createCassandraBasedDAO(final String host, final int port, final int jmxPort, final String dbUsername, final String dbPassword, final ConnectionManagementPolicy connMgmtPolicy)
    																		throws DMException {
    		// With a non-default policy the SSL lookup misses, and
    		// createCassandraBasedDAO_unlocked then retries with getDfltSSLOptions(host, port).
    		HostPortKey hpk = new HostPortKey(host, port, connMgmtPolicy);
    		CassandraBasedDAO	dao;

    		synchronized (mutex) {
    				dao = createCassandraBasedDAO_unlocked(host, port, jmxPort, dbUsername, dbPassword,
    						dfltSSLOptions.get(hpk), connMgmtPolicy);
    		}

    		return dao;
    }

    public static CassandraBasedDAO createCassandraBasedDAO(final ConnectionManagementPolicy connMgmtPolicy)
				throws DMException {
				return createCassandraBasedDAO(DFLT_HOST, DFLT_CQL_PORT, DFLT_JMX_PORT, getDfltUserName(), getDfltPassword(), connMgmtPolicy);
		}

    public static CassandraBasedDAO createCassandraBasedDAO()
				throws DMException {
				// The null policy becomes the default inside HostPortKey, so this returns the same
				// cached DAO as the five-argument overload with default host and ports.
				return createCassandraBasedDAO(DFLT_HOST, DFLT_CQL_PORT, DFLT_JMX_PORT, getDfltUserName(), getDfltPassword(), null);
		}

    // This method assumes that it is being called from a synchronized block
    private static CassandraBasedDAO createCassandraBasedDAO_unlocked(final String host, final int port, final int jmxPort, final String dbUsername, final String dbPassword,
    																																	CassandraSSLOptions sslOptions, final ConnectionManagementPolicy connMgmtPolicy)
				throws DMException {
				CassandraBasedDAO tmpCbDAOInstance = null;

				// Check if instance of CassandraBasedDAO is already existing for this host and port
				HostPortKey hpKey = new HostPortKey(host, port, connMgmtPolicy);

				// Only host, port and policy identify a cached instance; if one exists, the given
				// jmxPort, credentials and SSL options are ignored.
				tmpCbDAOInstance = cbdInstanceMap.get(hpKey);

				if (tmpCbDAOInstance == null) {
						// Second chance for SSL options: looked up by host and port under the
						// default policy.
						if (sslOptions == null) {
								sslOptions = getDfltSSLOptions(host, port);
						}
						tmpCbDAOInstance = new CassandraBasedDAO(new CassandraConnectionInfo(host, port, jmxPort, sslOptions, connMgmtPolicy), dbUsername, dbPassword);
						cbdInstanceMap.put(hpKey, tmpCbDAOInstance);
				}
				return tmpCbDAOInstance;
		}

    /**
     * Decrypts on every call; on any of the listed cipher or decoding errors it logs and returns
     * null rather than throwing.
     */
    private static String getDfltUserName() {
        String fcn_name = "getDfltUserName";
        String dfltUser = null;
        try {
            dfltUser = aes.decrypt(DFLT_USER);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | InvalidAlgorithmParameterException | IOException | DecoderException e) {
            log.error(fcn_name + ": error decrypting username", e);
        }
        return dfltUser;
    }

    /**
     * Same contract as getDfltUserName, applied to the password.
     */
    private static String getDfltPassword() {
        String fcn_name = "getDfltPassword";
        String dfltPasswd = null;

        try {
            dfltPasswd = aes.decrypt(DFLT_PASSWD);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | InvalidAlgorithmParameterException | IOException | DecoderException e) {
            log.error(fcn_name + ": error decrypting password", e);
        }
        return dfltPasswd;
    }

}
