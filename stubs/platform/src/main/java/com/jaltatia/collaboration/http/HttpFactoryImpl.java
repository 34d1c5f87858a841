/*
 * Stand-in for the service platform's HttpFactoryDelegate: proxy settings read from the properties
 * file set with setPropertiesFile, under the JDK's own keys (http.proxyHost, http.proxyPort,
 * https.proxyHost, https.proxyPort); without a file, from the system properties.
 */
package com.jaltatia.collaboration.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class HttpFactoryImpl implements HttpFactoryDelegate
{
   private static final HttpFactoryImpl INSTANCE = new HttpFactoryImpl();

   public static HttpFactoryImpl getInstance()
   {
      return INSTANCE;
   }

   public HttpProperties createHttpProperties()
   {
      return new HttpProperties()
      {
         private Properties properties = System.getProperties();

         public void setPropertiesFile(final String propertiesFile)
         {
            Properties loaded = new Properties();
            try (InputStream in = Files.newInputStream(Paths.get(propertiesFile)))
            {
               loaded.load(in);
            }
            catch (IOException e)
            {
               throw new UncheckedIOException("cannot read " + propertiesFile, e);
            }
            properties = loaded;
         }

         public String getHttpProxyHost()
         {
            return properties.getProperty("http.proxyHost");
         }

         public String getHttpsProxyHost()
         {
            return properties.getProperty("https.proxyHost");
         }

         public Integer getHttpProxyPort()
         {
            return port("http.proxyPort");
         }

         public Integer getHttpsProxyPort()
         {
            return port("https.proxyPort");
         }

         private Integer port(String key)
         {
            String value = properties.getProperty(key);
            return value == null ? null : Integer.valueOf(value.trim());
         }
      };
   }
}
