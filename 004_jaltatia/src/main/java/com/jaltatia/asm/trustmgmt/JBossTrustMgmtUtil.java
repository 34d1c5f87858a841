/*
 * Supplies key store and trust store settings, passwords and SSL contexts, each looked up through
 * a per-service query built by the factory, from one process-wide instance. The no-argument
 * getters use the default service name. The one-argument forms replace a null name with that
 * default and open a new query against serviceLocation. On any exception they log it and return
 * null rather than throw. createRevocationAwareSSLContext gathers all six store values through
 * those getters and passes them to the inherited builder. The default variant also installs the
 * result as the JVM's default SSLContext.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;
import com.jaltatia.ustore.CassandraSSLOptions;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class JBossTrustMgmtUtil extends TrustMgmtUtil {

    /** The log. */
    private static Logger log = AsmLogger.getLogger(JBossTrustMgmtUtil.class);

    /**
     * Fallback service name, used when the system property below is unset.
     */
    private static final String MGMT = "mgmt";
    private static final String JBOSS_USER = "jboss";
    private static final String JBOSS_SSHID = "/home/jboss/.ssh/id_rsa";
    private static final String TM_SERVICE_LOCATION = "/opt/Jaltatia/wildfly-10.1.0.Final/standalone/configuration/tm/";
    /**
     * Read once when the class is initialised, so setting the property later has no effect on this
     * value.
     */
    private static final String defaultServiceName = System.getProperty("com.jaltatia.asm.trustmgmt.serviceName", MGMT);
    /**
     * Configuration directory handed to the factory by every per-service getter. Like
     * defaultServiceName, it is fixed when the class loads.
     */
    private static final String serviceLocation = System.getProperty("jaltatia.tm.home.dir",
            TM_SERVICE_LOCATION);

    /**
     * Belongs to the instance, but the constructor is private and only getInstance calls it, so
     * the process has one such factory through this class.
     */
    private TMServiceQueryFactory tmServiceFactory = new TMServiceQueryFactory();

    /**
     * Written only inside the synchronized getInstance.
     */
    private static volatile JBossTrustMgmtUtil instance = null;

    /** Default constructor. */
    private JBossTrustMgmtUtil() {
        // The constructor does no work beyond a finest-level log line, so creating the instance
        // has no side effects on the trust configuration.
        final String functionName = "JBossTrustMgmtUtil";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if (isFinestEnabled) {
            log.finest(functionName + ": instantiated.");
        }
    }

    /** Get instance of JBossTrustMgmtUtil. */
    public static synchronized JBossTrustMgmtUtil getInstance() {
        // Lazy creation under the class lock, so callers that race on first use all receive the
        // same object.
        if (instance == null) {
            instance = new JBossTrustMgmtUtil();
        }

        return instance;
    }

    @Override
    protected byte[] getStoragePassword() {
        // Uses the fixed TM_SERVICE_LOCATION rather than serviceLocation, so jaltatia.tm.home.dir
        // does not change where this lookup reads. It authenticates as the jboss user with that
        // user's SSH key.
        return getStoragePassword(defaultServiceName, JBOSS_USER, JBOSS_SSHID, TM_SERVICE_LOCATION);
    }

    /**
     * Unlike the keystore and truststore password getters, this takes the user and key as
     * arguments instead of asking the query for its default ones.
     */
    private byte[] getStoragePassword(String tmServiceName, String tmServiceUser, String sshId, String tmConfLocation) {
        String functionName = "getStoragePassword";
        final boolean isFinestEnabled = log.isFinestEnabled();


        byte[] result = null;
        try {
            // A new query is requested on every call, built from the given name and configuration
            // directory.
            TMServiceQuery serviceQuery = tmServiceFactory.getTMServiceQuery(tmServiceName, tmConfLocation);
            String keyStorePassword = serviceQuery.getKeyStorePassword(tmServiceUser, sshId);

            // A null password from the query leaves the result null, not an empty array.
            if (keyStorePassword != null) {
                result = keyStorePassword.getBytes("UTF-8");
            }
        }
        catch (Exception e) {
            // Catches failures from the factory, the query and the UTF-8 encoding alike, and
            // appends the exception text to the message. The method then returns null.
            log.error(functionName + ": Could not retrieve password." + e);
        }

        // Only the byte count is logged, so the password itself never reaches the log.
        if (isFinestEnabled) {
            if (result != null) {
                log.finest(functionName + ": result.length=" + result.length);
            }
            else {
                log.finest(functionName + ": result=null");
            }
        }

        return result;
    }

    /**
     * Gets the keyStore password.
     */
    @Override
    protected String getKeyStorePassword() {
        return getKeyStorePassword(defaultServiceName);
    }

    /**
     * Gets the keyStore password.
     *
     * @param serviceName the service name used to determine the client keystore password
     */
    protected String getKeyStorePassword(String serviceName) {
        String functionName = "getKeyStorePassword";
        final boolean isFinestEnabled = log.isFinestEnabled();

        // A null name is treated as the default, so getKeyStorePassword(null) gives the same
        // result as getKeyStorePassword().
        if (serviceName == null) {
            serviceName = defaultServiceName;
        }

        String result = null;
        try {
            final TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
            // The query supplies both the user and the passkey that it then uses to unlock its own
            // keystore password.
            final String defaultAuthUser = query.getDefaultAuthUser();
            final String defaultAuthPassKey = query.getDefaultAuthPasskey();
            result = query.getKeyStorePassword(defaultAuthUser, defaultAuthPassKey);
        }
        catch (Exception e) {
            // A failure in any of the three query calls leaves result null, and the error line
            // records the directory and service name.
            log.error(functionName + ": Can't get keyStorePassword. serviceLocation=" + serviceLocation
                    + ", serviceName=" + serviceName, e);
        }

        // Logs the length and never the value, matching the storage-password lookup.
        if (isFinestEnabled) {
            if (result != null) {
                log.finest(functionName + ": result.length()=" + result.length()
                        + " serviceLocation=" + serviceLocation
                        + ", serviceName=" + serviceName);
            }
            else {
                log.finest(functionName + ": result=null"
                        + " serviceLocation=" + serviceLocation
                        + ", serviceName=" + serviceName);
            }
        }

        return result;
    }

    /**
     * Gets the keyStore path
     */
    @Override
    protected String getKeyStorePath() {
        return getKeyStorePath(defaultServiceName);
    }

    /**
     * Gets the keyStore path.
     *
     * @param serviceName the service name used to determine the keystore path
     */
    protected String getKeyStorePath(String serviceName) {
        String functionName = "getKeyStorePath";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if (serviceName == null) {
            serviceName = defaultServiceName;
        }

        String keyStorePath = null;
        try {
            final TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
            // The path is returned exactly as the query reports it, with no check that the file
            // exists.
            keyStorePath = query.getKeyStorePath();
        }
        catch (Exception e) {
            log.error(functionName + ": Can't get keyStorePath. serviceLocation=" + serviceLocation + ", serviceName="
                    + serviceName, e);
        }

        if (isFinestEnabled) {
            // Paths are logged in full, unlike passwords.
            log.finest(functionName + ": keystorePath=" + keyStorePath + " serviceLocation=" + serviceLocation
                    + ", serviceName=" + serviceName);
        }

        return keyStorePath;
    }

    /**
     * Gets the keyStore type
     */
    @Override
    protected String getKeyStoreType() {
        return getKeyStoreType(defaultServiceName);
    }

    /**
     * Gets the keyStore type
     *
     * @param serviceName the service name used to determine the keystore type
     */
    protected String getKeyStoreType(String serviceName) {
        String functionName = "getKeyStoreType";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if (serviceName == null) {
            serviceName = defaultServiceName;
        }

        String keyStoreType = null;
        try {
            final TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
            // A failed lookup returns null here too, so callers must allow for a missing type.
            keyStoreType = query.getKeyStoreType();
        }
        catch (Exception e) {
            log.error(functionName + ": Can't get keyStoreType. serviceLocation=" + serviceLocation + ", serviceName="
                    + serviceName, e);
        }

        if (isFinestEnabled) {
            log.finest(functionName + ": keyStoreType=" + keyStoreType + ", serviceLocation=" + serviceLocation
                    + ", serviceName=" + serviceName);
        }

        return keyStoreType;
    }

    /**
     * Gets the trustStore password.
     */
    @Override
    protected String getTrustStorePassword() {
        return getTrustStorePassword(defaultServiceName);
    }

    /**
     * Gets the trustStore password.
     *
     * @param serviceName the service name used to determine the client truststore password
     */
    protected String getTrustStorePassword(String serviceName) {
        String functionName = "getTrustStorePassword";
        final boolean isFinestEnabled = log.isFinestEnabled();
        if (serviceName == null) {
            serviceName = defaultServiceName;
        }

        String result = null;
        try {
            final TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
            // Same three-step lookup as getKeyStorePassword, but ends by asking for the truststore
            // password.
            final String defaultAuthUser = query.getDefaultAuthUser();
            final String defaultAuthPassKey = query.getDefaultAuthPasskey();
            result = query.getTrustStorePassword(defaultAuthUser, defaultAuthPassKey);
        }
        catch (Exception e) {
            log.error(functionName + ": Can't get trustStore Password. serviceLocation=" + serviceLocation
                    + ", serviceName=" + serviceName, e);
        }

        if (isFinestEnabled) {
            if (result != null) {
                log.finest(functionName + ": result.length()=" + result.length() + ", serviceLocation="
                        + serviceLocation + ", serviceName=" + serviceName);
            }
            else {
                log.finest(functionName + ": result=null, serviceLocation=" + serviceLocation
                        + ", serviceName=" + serviceName);
            }
        }

        return result;
    }

    /**
     * Gets the trustStore path
     */
    @Override
    protected String getTrustStorePath() {
        return getTrustStorePath(defaultServiceName);
    }

    /**
     * Gets the trustStore path
     *
     * @param serviceName the service name used to determine the truststore path
     */
    protected String getTrustStorePath(String serviceName) {
        String functionName = "getTruststorePath";
        final boolean isFinestEnabled = log.isFinestEnabled();
        if (serviceName == null) {
            serviceName = defaultServiceName;
        }

        String trustStorePath = null;
        try {
            final TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
            // The result may be null when the query fails, and that null is passed on unchanged to
            // the SSLContext builder.
            trustStorePath = query.getTrustStorePath();
        }
        catch (Exception e) {
            log.error(functionName + ": Can't get trustStore Path. serviceLocation=" + serviceLocation
                    + ", serviceName=" + serviceName, e);
        }

        if (isFinestEnabled) {
            log.finest(functionName + ": trustStorePath=" + trustStorePath + " serviceLocation=" + serviceLocation
                    + ", serviceName=" + serviceName);
        }

        return trustStorePath;
    }

    /**
     * Gets the trustStore type
     */
    @Override
    protected String getTrustStoreType() {
        return getTrustStoreType(defaultServiceName);
    }

    /**
     * Gets the trustStore type
     *
     * @param serviceName the service name used to determine the truststore type
     */
    protected String getTrustStoreType(String serviceName) {
        String functionName = "getTrustStoreType";
        final boolean isFinestEnabled = log.isFinestEnabled();

        if (serviceName == null) {
            serviceName = defaultServiceName;
        }

        String trustStoreType = null;
        try {
            final TMServiceQuery query = tmServiceFactory.getTMServiceQuery(serviceName, serviceLocation);
            // Same pattern as getKeyStoreType, but reads the truststore type instead.
            trustStoreType = query.getTrustStoreType();
        }
        catch (Exception e) {
            log.error(functionName + ": Can't get trustStoreType. serviceLocation=" + serviceLocation + ", serviceName="
                    + serviceName, e);
        }

        if (isFinestEnabled) {
            log.finest(functionName + ": trustStoreType=" + trustStoreType + " serviceLocation=" + serviceLocation
                    + ", serviceName=" + serviceName);
        }

        return trustStoreType;
    }

    /**
     * Revocation aware SSLContext.
     */
    @Override
    protected SSLContext getSSLContext() {
        // Each call also replaces the JVM-wide default SSLContext as a side effect.
        return createDefaultRevocationAwareSSLContext(defaultServiceName);
    }

    /** Returns a CassandraSSLOptions object.
     */
    @Override
    public CassandraSSLOptions getSSLOptions() {
        // Delegates to the inherited overload with the flag set to true.
        return getSSLOptions(true);
    }

    /** Create the Default SSLContext.
     * @param serviceName - the service name, as known in TM
     */
    public SSLContext createDefaultRevocationAwareSSLContext(final String serviceName) {
        String functionName = "createDefaultRevocationAwareSSLContext";
        final boolean isFinestEnabled = log.isFinestEnabled();

        // A null name is passed through unchanged, and createRevocationAwareSSLContext substitutes
        // the default.
        SSLContext sslContext = createRevocationAwareSSLContext(serviceName);
        if (sslContext != null) {
            // Changes what SSLContext.getDefault returns for the whole JVM. It runs only on
            // success, so a failed build leaves the previous default in place.
            SSLContext.setDefault(sslContext);
            if (isFinestEnabled) {
                log.finest(functionName + ": Created Default Revocation Aware SSLContext. serviceName=" + serviceName + ", sslContext=" + sslContext);
            }
        }
        else {
            // The null is still returned, so the caller must check for it.
            log.error(functionName + ": Error creating Default Revocation Aware SSLContext. serviceName=" + serviceName);
        }
        return sslContext;
    }

    /** Create a Revocation Aware SSLContext.
     * @param serviceName - the service name, as known in TM
     */
    public SSLContext createRevocationAwareSSLContext(String serviceName) {
        String functionName = "createRevocationAwareSSLContext";

        if (serviceName == null) {
            serviceName = defaultServiceName;
        }

        SSLContext sslContext = null;
        try {
            // Each of these six lookups opens its own query and returns null on failure instead of
            // throwing, so the builder may receive null values.
            String trustStorePath = getTrustStorePath(serviceName);
            String trustStorePassword = getTrustStorePassword(serviceName);
            String trustStoreType = getTrustStoreType(serviceName);
            // The JDK's configured default algorithms, taken from the
            // ssl.TrustManagerFactory.algorithm and ssl.KeyManagerFactory.algorithm security
            // properties.
            String trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            // Null is passed for the provider, and the inherited builder decides what that means.
            String trustStoreProvider = null;

            String keyStorePath = getKeyStorePath(serviceName);
            String keyStorePassword = getKeyStorePassword(serviceName);
            String keyStoreType = getKeyStoreType(serviceName);
            String keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            String keyStoreProvider = null;

            // Lowest protocol version handed to the builder.
            String minimumTlsVersion = "TLSv1.2";
            String contextProvider = null;

            // The argument order is the truststore group, then the keystore group, then the
            // protocol and the context provider.
            sslContext = createRevocationAwareSSLContext(
                    trustStorePath, trustStoreType, trustStorePassword, trustManagerFactoryAlgorithm, trustStoreProvider,
                    keyStorePath, keyStoreType, keyStorePassword, keyManagerFactoryAlgorithm, keyStoreProvider,
                    minimumTlsVersion, contextProvider);
        }
        catch (Exception e) {
            // A builder exception is logged here and turned into a null return.
            log.error(functionName + ": Error creating Revocation Aware SSLContext. serviceName=" + serviceName, e);
        }
        return sslContext;
    }

    @Override
    protected SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException, passed to the caller, when no installed provider
        // registers an algorithm under this name.
        return SecureRandom.getInstance("DEFAULT");
    }
}
