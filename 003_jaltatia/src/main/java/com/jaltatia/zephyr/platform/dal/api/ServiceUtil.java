package com.jaltatia.zephyr.platform.dal.api;

import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Tells a service who it is: the serviceName and serviceVersion of the service.properties found
 * through the calling thread's context class loader (the keys AbstractDMListener reads).
 */
public final class ServiceUtil {

    private static final Logger LOG = Logger.getLogger(ServiceUtil.class);
    private static final String CONFIG_FILE = "service.properties";

    private ServiceUtil() {
    }

    /**
     * @return the calling service's descriptor, or null when there is no service.properties or it
     *         lacks a name or version.
     */
    public static ServiceDescriptor getServiceDescriptor() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = loader.getResourceAsStream(CONFIG_FILE)) {
            if (in == null) {
                return null;
            }
            properties.load(in);
        } catch (IOException e) {
            LOG.error("Cannot read " + CONFIG_FILE, e);
            return null;
        }
        String name = properties.getProperty("serviceName");
        String version = properties.getProperty("serviceVersion");
        if (name == null || version == null) {
            return null;
        }
        return new ServiceDescriptor(name, version);
    }
}
