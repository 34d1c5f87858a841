package com.jaltatia.ustore.client;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.CustomClassLoadingUtil;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns a client for interacting with user store.
 *
 */
public class UserStoreFactory {
    
    /** User store Client */
    protected static volatile UserStoreClient usClient = null;

    protected static final Logger log = AsmLogger.getLogger(UserStoreFactory.class);
    
    protected static ClassLoader userStoreClientCL;
    
    /**
     * Get a user store REST client.  The UserStoreClient object uses HTTP to interface with UserStore.
     * @return the client.
     */
    public static UserStoreClient getUserStoreRESTClient() {
        // Double-checked locking; usClient must stay volatile so other threads never see a
        // partially built client. A failed creation leaves it null, and the next call retries.
        if (usClient == null) {
            synchronized (UserStoreFactory.class) {
                if (usClient == null) {
                    usClient = createUserStoreRESTClient();
                }
            }
        }
        
        return usClient;
    }

    /**
     * Shut down the client 
     */
    public static void destroy() {
        // usClient is cleared, so later getUserStoreRESTClient calls create a new
        // instance.
        if (usClient != null) {
            usClient.destroy();
            usClient = null;
        }
    }
    
    /**
     * Create a REST client.  This instance is loaded in its own classloader.
     * @return a client
     */
    protected static synchronized UserStoreClient createUserStoreRESTClient() {

        // The context loader is swapped so client code that resolves classes through it finds the
        // jars. The finally block restores it even when creation fails.
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        ClassLoader newCl = getUserStoreClientCL();
        try {
            Thread.currentThread().setContextClassLoader(newCl);
            return (UserStoreClient) CustomClassLoadingUtil.load(UserStoreClientConstants.USTORE_CLIENT, new Class[0],
                    new Object[0], getUserStoreClientCL());
        } catch (Exception e) {
            log.error("createUserStoreRESTClient: Unable to create User Store Client", e);
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }
    } 
    
    /**
     * Get the classloader containing the UserStoreClient artifacts.
     * @return the classloader
     */
    protected static synchronized ClassLoader getUserStoreClientCL() {
        // Only a successful loader is cached. A null result from a failed creation is retried on
        // the next call.
        if (userStoreClientCL == null) {
            userStoreClientCL = createUserStoreClientClassLoader();
        }
        return userStoreClientCL;
    }
    
    /**
     * Create a classloader with client artifacts.
     * @return the classloader
     */
    protected static ClassLoader createUserStoreClientClassLoader() {
        try {
            if (log.isFinestEnabled()) {
                log.finest("Reloading all http client jars.");
            }
            File dynDir = new File(UserStoreFactory.getHttpClientDir());
            if (!dynDir.exists() || !dynDir.isDirectory()) {
                throw new IOException("Dynamic http client directory "+ UserStoreFactory.getHttpClientDir() + " does not exist.");
            }
            List<URL> urls = new ArrayList<URL>();
            // listFiles order is unspecified, so jar search order can vary. A null listing causes
            // a NullPointerException, which is caught below and yields null.
            for (File f : dynDir.listFiles()) {
                if (f.isFile() && f.getName().endsWith(".jar")) {
                    urls.add(f.toURI().toURL());
                }
            }
            // The parent is the factory's own loader, so shared interfaces such as UserStoreClient
            // resolve to the same class on both sides of the cast.
            return new UserStoreClientClassLoader(urls.toArray(new URL[urls.size()]), UserStoreFactory.class.getClassLoader());
        } catch (Exception e) {
            log.warn("Exception thrown while loading http client jars.", e);
            return null;
        }
    }

    /**
     * Get the location of the client jars.
     * 
     * @return the location of client jars
     */
    protected static String getHttpClientDir() {
        return UserStoreClientConstants.HTTP_CLIENT_JARS_DIR;
    }
}
