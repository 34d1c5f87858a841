package com.jaltatia.collaboration.http;

/**
 * Instances come from HttpFactory.createHttpProperties. Ports are boxed Integer, so a caller
 * should check for null before unboxing.
 */
public interface HttpProperties
{
   /**
    * Set the path of a properties file.
    *
    * @param propertiesFile the path that point to a properties file.
    */
   public void setPropertiesFile(final String propertiesFile);


   /**
    * Get the http proxy host.
    *
    * @return proxy host
    */
   public String getHttpProxyHost();

   /**
    * Get the https proxy host.
    *
    * @return ssl proxy host
    */
   public String getHttpsProxyHost();

   /**
    * Get the http proxy port.
    *
    * @return proxy port
    */
   public Integer getHttpProxyPort();

   /**
    * Get the https proxy port.
    *
    * @return ssl proxy port
    */
   public Integer getHttpsProxyPort();
}
