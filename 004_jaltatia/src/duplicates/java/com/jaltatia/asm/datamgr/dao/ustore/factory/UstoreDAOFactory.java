/*
 * Hands out shared Cassandra DAOs, caching one CassandraBasedDAO per host and CQL port and one
 * SessionDAO per keyspace, host and port. createSessionDAO fills in defaults for the host, ports
 * and credentials, then looks in a concurrent map without locking. Only on a miss does it take the
 * shared mutex, check again and build the value. Building a SessionDAO reuses or creates the
 * CassandraBasedDAO for the same host and port. SSL options can be registered per host and port
 * and are looked up whenever a caller passes none.
 */
package com.jaltatia.asm.datamgr.dao.ustore.factory;

import com.jaltatia.asm.core.AES;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.CassandraBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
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

/**
 * This class contains static methods which are used to create instances of
 * SessionDAO and CassandraBasedDAO
 */

public class UstoreDAOFactory
{
  private static final Logger log = AsmLogger.getLogger(UstoreDAOFactory.class);

  /**
   * These defaults replace missing or out-of-range values in createValue and serve the no-argument
   * factory methods.
   */
  public static final int DFLT_CQL_PORT = UStoreCommonConstants.CASSANDRA_CQL_PORT;
  private static final int DFLT_JMX_PORT = UStoreCommonConstants.CASSANDRA_JMX_PORT;

  /**
   * Passed to aes.decrypt by getDfltUserName; DFLT_PASSWD is used the same way by getDfltPassword.
   */
  private static final String DFLT_USER = "5754504c3562796e6f6657754f57586c6230637578513d3d";
  private static final String DFLT_PASSWD = "6c1510b430bcea8184261356309b535335cacf3472f39674";

  /**
   * Stays null if the local address lookup below fails, so any later default-host lookup or key
   * also carries a null host.
   */
  public static String DFLT_HOST = null;
    
  static
  {
    String fcn_name = "UstoreDAOFactory.static";
    try {
      DFLT_HOST = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      log.error(fcn_name + ": UnknownHostException generated getting local host", e);
    }
  }


  // Initialize the AES Instance
  public static AES aes = new AES();

  /**
   * Mutex to be used for the sessionDAO and CassandraBasedDAO creation.
   */
  protected static Object mutex = new Object();

  /**
   * Keyed on host and port only. The first DAO built for a pair is reused, so the JMX port,
   * credentials and SSL options given by later callers for that pair have no effect.
   */
  protected static Map<HostPortKey, CassandraBasedDAO> cbdInstanceMap = new HashMap<HostPortKey, CassandraBasedDAO>();

  protected static SessionDAOFactoryMap sdFactoryMap = new SessionDAOFactoryMap();

  /**
   * Reading this map on a cache hit changes nothing, because an already cached CassandraBasedDAO
   * is returned without consulting SSL options.
   */
  protected static Map<HostPortKey, CassandraSSLOptions> dfltSSLOptions = new HashMap<HostPortKey, CassandraSSLOptions>();
  
  /**
   * Key used for the DAO cache and the SSL-option registry. Its host and port are mutable, and
   * createValue rewrites them before the key is stored.
   */
  public static class HostPortKey {
    protected String host;
    protected int port;

    /**
     * @return The host
     */
    public String getHost() {
      return host;
    }
    
    /**
     * @return The Port
     */
    public int getPort() {
      return port;
    }
    
    /**
     * 
     * @param host The host
     */
    public void setHost(String host) {
      this.host = host;
    }
    
    /**
     * 
     * @param port The port
     */
    public void setPort(int port) {
      this.port = port;
    }
    
    public HostPortKey(String host, int port) {
      super();
      this.host = host;
      this.port = port;
    }
    
    /**
     * Hash example: a null host and port 9042 gives 31*1+0=31, then 31*31+9042=10003.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((host == null) ? 0 : host.hashCode());
      result = prime * result + port;
      return result;
    }
    
    /**
     * The getClass check means a plain HostPortKey never equals a KeyspaceHostPortKey, even when
     * host and port match.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      HostPortKey other = (HostPortKey)obj;
      if (host == null)
      {
        if (other.host != null)
          return false;
      }
      else if (!host.equals(other.host))
        return false;
      if (port != other.port)
        return false;
      return true;
    }
    
  }
  
  private static class KeyspaceHostPortKey extends HostPortKey {
    protected String keyspace;
    
    public String getKeyspace() {
      return keyspace;
    }

    /**
     * The keyspace is lower-cased, so "Orders" and "orders" map to the same cached SessionDAO. A
     * null keyspace is kept as null and is a valid key of its own.
     */
    public KeyspaceHostPortKey(String keyspace, String host, int port) {
      super(host, port);
      this.keyspace = (keyspace == null) ? null : keyspace.toLowerCase();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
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
      KeyspaceHostPortKey other = (KeyspaceHostPortKey)obj;
      if (keyspace == null)
      {
        if (other.keyspace != null)
          return false;
      }
      else if (!keyspace.equals(other.keyspace))
        return false;
      return true;
    }

    
  }
 
  /**
   * Generic double-checked cache whose subclasses decide what value is built on top of the shared
   * CassandraBasedDAO.
   */
  protected static abstract class FactoryMap<K extends HostPortKey,V> {
    Map<K,V> instanceMap = new ConcurrentHashMap<K,V>();
    
    protected abstract V newValue(CassandraBasedDAO cbd, K key) throws DMException;

    /**
     * Returns the cached or newly built value, or null if construction threw a DMException.
     * Nothing is stored on failure, so a later call retries.
     */
    public V createValue(K hpKey, int jmxPort, String dbUsername, String dbPassword, CassandraSSLOptions sslOptions) {
      String fcn_name = "createValue";
      V valueInstance = null;
      
      // the host and Port should not be null at this point, but just in case they are set the host if 
      // it is currently null
      String host = hpKey.getHost();
      // The key is changed in place here, so the stored map entry holds the defaulted host, not
      // null.
      if (host == null) {
        host = DFLT_HOST;
        hpKey.setHost(host);
      }
      
      // the port should always be set as the CQL port. Just in case it is not, set it to the default value
      // if it is invalid
      int port = hpKey.getPort();
      // Example: port 70000 or -1 becomes DFLT_CQL_PORT, and the key is rewritten to match.
      if ((port < 0) || (port > 65535)) {
        port = DFLT_CQL_PORT;
        hpKey.setPort(port);
      }
      
      // If the JMX port is invalid, just set it to the default JMX port
      if ((jmxPort < 0) || (jmxPort > 65535)) {
        jmxPort = DFLT_JMX_PORT;
      }
      
      // If the username or password is null, just use the default values
      if (dbUsername == null) {
        // getDfltUserName can itself return null if decryption fails, so the DAO may still receive
        // a null username.
        dbUsername = getDfltUserName();
      }
      if (dbPassword == null) {
        dbPassword = getDfltPassword();
      }
      
      try {
        // This unlocked first read is what lets a cache hit skip the mutex.
        valueInstance = instanceMap.get(hpKey);
        
        if (valueInstance == null)
        {
          // This is the same mutex used by createCassandraBasedDAO, so both paths are serialised
          // while they read and fill cbdInstanceMap.
          synchronized (mutex) {
            
            // Call a second time to see if it was created while we were waiting for the lock
            valueInstance = instanceMap.get(hpKey);
            if (valueInstance == null) {
              CassandraBasedDAO tmpCbDAOInstance = UstoreDAOFactory.createCassandraBasedDAO_unlocked(host, port,
                                                                                               jmxPort, dbUsername, dbPassword, sslOptions);
              valueInstance = newValue(tmpCbDAOInstance, hpKey);
              instanceMap.put(hpKey, valueInstance);
            }
          }
        }
      }
      catch (DMException dme) {
        // Only the exception's string form is logged, not its stack trace, and the method goes on
        // to return null.
        log.error(fcn_name + ": Exception while creating the SessionDAO or the CassandraBasedDAO objects, exception= " + dme);
      }
      return valueInstance;
    }
  }
  
  protected static class SessionDAOFactoryMap extends FactoryMap<KeyspaceHostPortKey,SessionDAO> {

    public SessionDAOFactoryMap() {
    }

    @Override
    protected SessionDAO newValue(CassandraBasedDAO cbd, KeyspaceHostPortKey key) throws DMException {
      SessionDAO sessionDAO = new SessionDAO(cbd, key.getKeyspace()); 
      return sessionDAO;
    }
    
  }
  
  /**
   * A registration only affects CassandraBasedDAOs created afterwards for that host and port. Ones
   * already cached keep the options they were built with.
   */
  public static void setDfltSSLOptions(String host, int port, CassandraSSLOptions sslOptions) {
    HostPortKey hpk = new HostPortKey(host, port);
    dfltSSLOptions.put(hpk, sslOptions);
  }
  
  public static void setDfltSSLOptions(CassandraSSLOptions sslOptions) {
    setDfltSSLOptions(DFLT_HOST, DFLT_CQL_PORT, sslOptions);
  }
  
  public static CassandraSSLOptions getDfltSSLOptions(String host, int port) {
    HostPortKey hpk = new HostPortKey(host, port);
    return dfltSSLOptions.get(hpk);
  }

  public static CassandraSSLOptions getDfltSSLOptions() {
    return getDfltSSLOptions(DFLT_HOST, DFLT_CQL_PORT);
  }

  public static SessionDAO createSessionDAO(String host, int port, int jmxPort,
                                            String dbUsername, String dbPassword,
                                            String keyspace) 
  {
    // The SSL lookup uses a plain host/port key. If nothing is registered, null is passed down and
    // createCassandraBasedDAO_unlocked repeats the same lookup.
    HostPortKey hpk = new HostPortKey(host, port);
    return(createSessionDAO(host, port, jmxPort, dbUsername,
                            dbPassword, keyspace, dfltSSLOptions.get(hpk)));
  }
  
  public static SessionDAO createSessionDAO(String host, int port, int jmxPort,
                                            String dbUsername, String dbPassword,
                                            String keyspace, CassandraSSLOptions sslOptions)
  {
    KeyspaceHostPortKey khpk = new KeyspaceHostPortKey(keyspace, host, port);
    return sdFactoryMap.createValue(khpk, jmxPort, dbUsername, dbPassword, sslOptions);
  }

  /**
   * A null keyspace is passed, so every caller of this method shares one SessionDAO for the
   * default host and port.
   */
  public static SessionDAO createSessionDAO() {
    return createSessionDAO(DFLT_HOST, DFLT_CQL_PORT, DFLT_JMX_PORT, getDfltUserName(), getDfltPassword(), null);
  }

  public static CassandraBasedDAO createCassandraBasedDAO(String host, int port, 
                                                          int jmxPort, String dbUsername, String dbPassword) throws DMException
  {
    CassandraBasedDAO dao;
    HostPortKey hpk = new HostPortKey(host, port);
    // Unlike createValue, no defaults are applied here. A null host or invalid port is used as
    // given in both the cache key and the connection info.
    synchronized (mutex) {
      dao =  createCassandraBasedDAO_unlocked(host, port, jmxPort, dbUsername, dbPassword, dfltSSLOptions.get(hpk));
    }
    return dao;
  }
  
  public static CassandraBasedDAO createCassandraBasedDAO() throws DMException {
    return createCassandraBasedDAO(DFLT_HOST, DFLT_CQL_PORT, DFLT_JMX_PORT, getDfltUserName(), getDfltPassword());
  }

  /**
   * Callers must hold mutex. cbdInstanceMap is a plain HashMap that is both read and written here.
   */
  private static CassandraBasedDAO createCassandraBasedDAO_unlocked(String host, int port,
                                                                    int jmxPort, String dbUsername, String dbPassword, CassandraSSLOptions sslOptions) throws DMException
  { 
    CassandraBasedDAO tmpCbDAOInstance = null;
    HostPortKey hpKey = new HostPortKey(host, port);
    tmpCbDAOInstance = cbdInstanceMap.get(hpKey);

    if (tmpCbDAOInstance == null)
    { 
      // An explicit sslOptions argument takes precedence, and the registered default is used only
      // when it is null.
      if (sslOptions == null) {
        sslOptions = getDfltSSLOptions(host, port);
      }
      tmpCbDAOInstance = new CassandraBasedDAO(new CassandraConnectionInfo(host, port, 
          jmxPort, sslOptions),
                                               dbUsername, dbPassword);

      // Caching happens only after the constructor returns, so a DMException from
      // CassandraBasedDAO leaves no entry behind.
      cbdInstanceMap.put(hpKey, tmpCbDAOInstance);
    }

    return tmpCbDAOInstance;
  } 

  /**
   * This method is used to get the default user Name
   * @return the decrypted default user name, or null if it could not be decrypted
   */
  private static String getDfltUserName() {
	  String fcn_name = "getDfltUserName";
	  String dfltUser = null;
	  try {
		  // Decrypts on every call with the shared aes instance, and any listed failure is logged
		  // and turned into a null return.
		  dfltUser = aes.decrypt(DFLT_USER);
	  }  catch (InvalidKeyException | NoSuchAlgorithmException | 
			  NoSuchPaddingException | IllegalBlockSizeException
			  | BadPaddingException | InvalidAlgorithmParameterException
			  | IOException | DecoderException e) {
		  log.error(fcn_name + ": error decrypting username", e);
	  }
	  return dfltUser;
  }
  
  /**
   * This method gets the default password
   * @return the decrypted default password, or null if it could not be decrypted
   */
  private static String getDfltPassword() {
	  String fcn_name = "getDfltPassword";
	  String dfltPasswd = null;
	  try {
		  dfltPasswd = aes.decrypt(DFLT_PASSWD);
	  }  catch (InvalidKeyException | NoSuchAlgorithmException | 
			  NoSuchPaddingException | IllegalBlockSizeException
			  | BadPaddingException | InvalidAlgorithmParameterException
			  | IOException | DecoderException e) {
		  log.error(fcn_name + ": error decrypting password", e);
	  }
	  return dfltPasswd;
  }


}
