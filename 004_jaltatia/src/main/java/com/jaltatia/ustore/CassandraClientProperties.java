package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.ReadWriteLockHandler;
import com.jaltatia.common.logging.client.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Process-wide holder of client settings, read from the file named by the system property below.
 */
public class CassandraClientProperties {
    
    private static final String CIPHER_SUITE_PROPNAME = "cipher_suite";
    private static final String SSL_ENABLED_PROPNAME = "ssl_enabled";
    private final Logger log = AsmLogger.getLogger(this.getClass());
    /* Static fields */
    /**
     * System property {@value} containing the path to the file containing the Cassandra connection properties.
     */
    protected static final String sysPropertyFilePath = "jaltatia.cassandra.client.properties.path";
    /* Dynamic fields */
    /**
     * Object containing the properties
     */
    private Properties properties = new Properties();

    /* Singleton object */
    /**
     * The static singleton CassandraClientProperties object.
     */
    private volatile static CassandraClientProperties instance = null;

    /**
     * Object for synchronizing the singleton creation.
     */
    private volatile static Object mutex = new Object();
    /**
     * Guards properties: getters share the read lock, and a load takes the write lock so readers
     * never see a half-cleared map.
     */
    ReadWriteLockHandler rwLockHdlr = new ReadWriteLockHandler(this.getClass().getSimpleName());

    /**
     * Private constructor.
     * <p>
     * This single constructor is needed to prevent construction via "Object o = new CassandraClientProperties()";
     */
    private CassandraClientProperties() {
        // Loading happens at construction. The system property must therefore be set before the
        // first getInstance call, and later changes are seen only if init runs again.
        init();
    }

    /**
     * Get the singleton instance of CassandraClientProperties.
     *
     * @return A CassandraClientProperties instance.
     */
    public static CassandraClientProperties getInstance() {
        // instance is volatile and read once into tmp, so the fast path avoids the lock; it is
        // re-read under mutex so only one object is ever created.
        CassandraClientProperties tmp = instance;
        if (tmp == null) {
            synchronized (mutex) {
                tmp = instance;
                if (tmp == null) {
                    /**
                     * Because the constructor is private, the JVM prevents any "Object o = new CassandraClientProperties()"
                     * calls in other classes. The only one allowed is right here in the getInstance() method.
                     */
                    tmp = new CassandraClientProperties();
                    instance = tmp;
                }
            }
        }
        return tmp;
    }

    /**
     * Initializes this singleton from the file named by the system property {@link #sysPropertyFilePath}.
     */
    public void init() {
        String filePath = System.getProperty(sysPropertyFilePath);
        // If the property is unset, properties stay empty and every getter returns null.
        if (filePath != null) {
            loadPropertiesFromFile(filePath);
        }
    }

    /**
     * Load the properties from a file.
     * 
     * @param filePath the path of the properties file
     * 
     */
    private void loadPropertiesFromFile(String filePath) {
        rwLockHdlr.acquireWriteLock();
        try {
            loadPropertiesFromFileLocked(filePath);
        } finally {
            rwLockHdlr.releaseWriteLock();
        }
    }
    private void loadPropertiesFromFileLocked(String filePath) {
        final String fcn_name = "loadPropertiesFromFile";
        // Clearing first means a reload drops keys no longer in the file. On a read error the map
        // holds only what was read before the error, possibly nothing.
        properties.clear();

        InputStream input = null;
        try {
            input = new FileInputStream(filePath);
            properties.load(input);
        } catch (FileNotFoundException e) {
            log.error(fcn_name + ": exception " + e.getClass() +
                    " caught, filePath=" + filePath, e);
        } catch (IOException e) {
            log.error(fcn_name + ": exception " + e.getClass() +
                    " caught, filePath=" + filePath, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error(fcn_name + ": exception " + e.getClass() +
                            " caught, closing file " + filePath, e);
                }
            }
        }
        return;
    }

    /**
     * Getter for the cipher suites to use for connections to the Cassandra cluster.
     * 
     * @return the cipher suites string array, or null if not set
     */
    public String[] getCipherSuite() {
        String value = getPropertyValue(CIPHER_SUITE_PROPNAME);
        if (value == null) {
            return null;
        } else {
            // Splits on runs of commas and whitespace, e.g. "A, B  C" gives [A, B, C].
            return value.split("[,\\s]+");
        }
    }

    /**
     * Getter for the SSL_ENABLED_PROPNAME property.
     * 
     * @return the true if the SSL_ENABLED_PROPNAME property was set to "true" and false otherwise,
     * or null if not set
     */
    public Boolean isSslEnabled() {
        String value = getPropertyValue(SSL_ENABLED_PROPNAME);
        if (value == null) {
            return null;
        } else {
            // Only "true", in any letter case, yields TRUE; any other set value, such as "yes" or
            // "1", yields FALSE.
            return Boolean.valueOf(value);
        }
    }
    
    private String getPropertyValue(String propName) {
        String value = null;
        rwLockHdlr.acquireReadLock();
        try {
            value = properties.getProperty(propName);
        } finally {
            rwLockHdlr.releaseReadLock();
        }
        return value;
    }

    /** Getter for sysPropertyFilePath.
     * @return the value of sysPropertyFilePath
     */
    public static String getSysPropertyFilePath() {
        return sysPropertyFilePath;
    }



}
