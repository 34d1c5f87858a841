package com.jaltatia.collaboration.http;

/**
 * Implemented by the class that HttpFactory loads through getInstance.
 */
public interface HttpFactoryDelegate
{
   /**
    * Get an instance of HttpProperties.
    *
    * @return a HttpProperties instance.
    */
   public HttpProperties createHttpProperties();
}
