/*
 * Base for data-manager listeners. On construction it loads service.properties through the
 * thread's context class loader and keeps serviceName and serviceVersion for subclasses to read.
 * Subclasses supply objectChanged.
 */
package com.jaltatia.zephyr.platform.dm;

import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Just a class which implements DMListener
 * 
 */
public abstract class AbstractDMListener implements DMListener {
    private static final Logger LOG = Logger.getLogger(AbstractDMListener.class);
    private String configFile = "service.properties";
    private String serviceName;
    private String serviceVersion;

    public AbstractDMListener() {
        // Runs during construction, before any subclass field initializers. Both values stay null
        // if the file is missing, cannot be read, or lacks the key.
        this.readConfig();
    }

    private void readConfig() {
        Properties properties = new Properties();
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        InputStream configIn = contextClassLoader.getResourceAsStream(this.configFile);
        // A missing resource is only logged; nothing is thrown, and both getters then return null.
        if (configIn == null) {
            LOG.error("Config file does not exist: " + this.configFile);
            return;
        }
        try {
            properties.load(configIn);
            // A key absent from the file leaves its field null.
            serviceName = properties.getProperty("serviceName");
            serviceVersion = properties.getProperty("serviceVersion");
            configIn.close();
        } catch (IOException e) {
            // Read errors are logged and not rethrown, so construction always completes.
            LOG.error("Caught Exception: " + e);
        }
    }

    /**
     * @see com.jaltatia.asm.datamgr.DMListener#objectChanged(java.lang.Object,
     *      java.lang.Object)
     */
    public abstract void objectChanged(Object callData, Object aNotificationObject);

    public final String getServiceName() {
        return serviceName;
    }

    public final String getServiceVersion() {
        return serviceVersion;
    }

}
