/*
 * Stand-in for the maker's trust-management client (no registry serves it): the key/trust store
 * settings of one service, read from <location>/<service>.properties (keys keyStore,
 * keyStoreType, keyStorePassword, trustStore, trustStoreType, trustStorePassword,
 * defaultAuthUser, defaultAuthPasskey), else from the javax.net.ssl.* system properties.
 */
package com.jaltatia.mgmt.trust.tmclient.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class TMServiceQuery
{
    private final Properties settings = new Properties();

    TMServiceQuery(String service, String location) throws IOException
    {
        Path file = Paths.get(location == null ? "." : location, service + ".properties");
        if (Files.isReadable(file))
        {
            try (InputStream in = Files.newInputStream(file))
            {
                settings.load(in);
            }
        }
    }

    private String get(String key)
    {
        return settings.getProperty(key, System.getProperty("javax.net.ssl." + key));
    }

    public String getKeyStorePath()
    {
        return get("keyStore");
    }

    public String getKeyStoreType()
    {
        return get("keyStoreType");
    }

    /** The real client checks user and passkey with the TM service; here they are not checked. */
    public String getKeyStorePassword(String user, String passkey)
    {
        return get("keyStorePassword");
    }

    public String getTrustStorePath()
    {
        return get("trustStore");
    }

    public String getTrustStoreType()
    {
        return get("trustStoreType");
    }

    public String getTrustStorePassword(String user, String passkey)
    {
        return get("trustStorePassword");
    }

    public String getDefaultAuthUser()
    {
        return settings.getProperty("defaultAuthUser");
    }

    public String getDefaultAuthPasskey()
    {
        return settings.getProperty("defaultAuthPasskey");
    }
}
