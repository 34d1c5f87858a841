package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * This class will be responsible for retrieving SSL properties, such as Keystore passwords, from the application
 * server (WAS) configuration.
 */
public class IBMTrustMgmtUtil extends TrustMgmtUtil {
    // The logger used to log info, error and debug messages.
    private static Logger log = AsmLogger.getLogger(IBMTrustMgmtUtil.class);
    
    // The 'self' instance of the singleton
    private static volatile IBMTrustMgmtUtil instance = null;

    // Keys in the NodeDefaultSSLSettings properties.
    private static final String IBM_KEYSTORE_PWD = "com.ibm.ssl.keyStorePassword";
    /**
     * Property names looked up in the NodeDefaultSSLSettings Properties.
     */
    private static final String IBM_TRUSTSTORE_KEY = "com.ibm.ssl.trustStore";
    private static final String IBM_KEYSTORE_KEY = "com.ibm.ssl.keyStore";
    private static final String IBM_SSL_PROVIDER_KEY = "com.ibm.ssl.contextProvider";

    /**
     * JSSEHelper is reached only through reflection, so this class has no compile-time dependency
     * on the server's SSL classes.
     */
    private static final String IBM_JSSEHELPER = "com.ibm.websphere.ssl.JSSEHelper";
    private static final String IBM_NODE_DEFAULT_SSL_SETTING = "NodeDefaultSSLSettings";
    private static final String GET_INSTANCE_METHOD = "getInstance";
    private static final String GET_PROPERTIES_METHOD = "getProperties";

    /*
     * Constructor used by getInstance() to instantiate the singleton
     */
    private IBMTrustMgmtUtil() {
    }
    
    /*
     * getInstance is used to access the singleton from other classes
     */
    public static synchronized IBMTrustMgmtUtil getInstance() {
        // The whole method is synchronized, so instance is only ever read and written under the
        // class lock.
        if (instance == null) {
            instance = new IBMTrustMgmtUtil();
        }
        return instance;
    }

    // The SSL Settings Properties created by the JSSEHelper class.
    private Properties aNodeDefaultSSLSettingsProperties = null;
    
    /**
     * This method initializes the class for the IBM application server Environment. It gets the instance of the
     * JSSEHelper class and then gets the NodeDefaultSSLSettings properties.
     * @return true if the NodeDefaultSSLSettings properties are available; else false.
     */
    @SuppressWarnings("rawtypes")
    private synchronized boolean init() {
        // The properties are cached once loaded. A failed init leaves them null, so each later
        // call repeats the whole reflective lookup.
        if (aNodeDefaultSSLSettingsProperties == null) {
            String fcn_name = "IBMTrustMgmtUtil";

            Class jsseHelperClass = null;   // The JSSEHelper class, loaded by name
            try {
            	jsseHelperClass = Class.forName(IBM_JSSEHELPER);
    		} catch (ClassNotFoundException e) {
    			log.error(fcn_name + ": Could not find class " + IBM_JSSEHELPER, e);
    	    }

    		// Every step that fails is logged and makes init return false. The getters then return
    		// null.
    		if (jsseHelperClass == null) return false;
        
            // Call the getInstance() method of the JSSEHelper class to get an instance of the helper.
            Method getInstanceMethod = null;    // For method getInstance
            try {
            	getInstanceMethod = jsseHelperClass.getMethod(GET_INSTANCE_METHOD);
			} catch (NoSuchMethodException e) {
    			log.error(fcn_name + ": Could not find method " + GET_INSTANCE_METHOD , e);
    		} catch (SecurityException e) {
    			log.error(fcn_name + ": Security problem for method " + GET_INSTANCE_METHOD , e);
    		}

    		if (getInstanceMethod == null) return false;
            
    		Object aJSSEHelperObject = null;          // The JSSEHelper instance
    		try {
    			// getInstance is static, so the receiver argument passed to invoke is ignored.
    			aJSSEHelperObject = getInstanceMethod.invoke(jsseHelperClass);
    		} catch (IllegalAccessException e) {
    			log.error(fcn_name + ": bad to access to instance method", e);
    		} catch (IllegalArgumentException e) {
    			log.error(fcn_name + ": bad argument to instance method", e);
    		} catch (InvocationTargetException e) {
    			log.error(fcn_name + ": instance method threw exception", e);
    		}

    		if (aJSSEHelperObject == null) return false;
        	
        	//
        	// Get the NodeDefaultSSLSettings properties from the helper
        	//
        	Method getPropertiesMethod = null;
            try {
            	// getDeclaredMethod matches only methods declared on JSSEHelper itself, including
            	// non-public ones, but not inherited ones.
            	getPropertiesMethod = jsseHelperClass.getDeclaredMethod(GET_PROPERTIES_METHOD, String.class);
            } catch (NoSuchMethodException e) {
    			log.error(fcn_name + ": Could not find method " + GET_PROPERTIES_METHOD, e);
		    } catch (SecurityException e) {
    			log.error(fcn_name + ": Security problem for method " + GET_PROPERTIES_METHOD, e);
    		}

    		if (getPropertiesMethod == null) return false;

    		try {
    			// The settings name is passed as the single String argument. A null result is
    			// treated as failure just like an exception.
    			aNodeDefaultSSLSettingsProperties = (Properties) getPropertiesMethod.invoke(aJSSEHelperObject, new String(IBM_NODE_DEFAULT_SSL_SETTING));
    		} catch (IllegalAccessException e) {
    			log.error(fcn_name + ": bad to access to method " + IBM_NODE_DEFAULT_SSL_SETTING, e);
    		} catch (IllegalArgumentException e) {
    			log.error(fcn_name + ": bad argument to method " + IBM_NODE_DEFAULT_SSL_SETTING, e);
    		} catch (InvocationTargetException e) {
    			log.error(fcn_name + ": getProperties method threw exception for " + IBM_NODE_DEFAULT_SSL_SETTING, e);
    		}

    		if (aNodeDefaultSSLSettingsProperties == null) return false;
    	}
    	return true;
    }

    /**
     * Get the storage password from NodeDefaultSSLSettings
     */
    @Override
    protected byte[] getStoragePassword() {
        if (init() == false) return null;

    	// getBytes() uses the JVM's default charset, so the byte form of non-ASCII passwords
    	// depends on that charset.
    	return ((String)aNodeDefaultSSLSettingsProperties.get(IBM_KEYSTORE_PWD)).getBytes();
    }

    /**
     * Get a TLSv1.2 SSLContext from the SSL provider configured in NodeDefaultSSLSettings.
     */
    @Override
    protected SSLContext getSSLContext() {
        String fcn_name = "getSSLContext";

        if (init() == false) return null;

        SSLContext ctx = null;
        // The protocol is fixed at TLSv1.2, and only the provider comes from the settings. Either
        // checked exception below is logged and null is returned.
        String ibmSSLProvider = (String)aNodeDefaultSSLSettingsProperties.get(IBM_SSL_PROVIDER_KEY);
        try {
            ctx = SSLContext.getInstance("TLSv1.2", ibmSSLProvider);
        } catch (NoSuchAlgorithmException nsae) {
            log.error(fcn_name + ": There is no default algorithm configured for the KeymanagerFactory", nsae);
        } catch (NoSuchProviderException nspe) {
            log.error(fcn_name + ": There is no provider for the KeymanagerFactory", nspe);
        }
                
        return ctx;
    }

    /**
     * Get the IBM Truststore Path
     */
    @Override
    protected String getTrustStorePath() {
        // Returns the stored value as is. The result is null when init fails or the key is absent.
        if (init() == false) return null;

        return (String)aNodeDefaultSSLSettingsProperties.get(IBM_TRUSTSTORE_KEY);
    }
 
    /**
     * Get the IBM Keystore Path
     */
    @Override
    protected String getKeyStorePath() {
        // Returns the stored value as is. The result is null when init fails or the key is absent.
        if (init() == false) return null;

        return (String)aNodeDefaultSSLSettingsProperties.get(IBM_KEYSTORE_KEY);
    }
}
