package com.jaltatia.collaboration.http;

import java.lang.reflect.Method;
import java.security.ProviderException;

public final class HttpFactory
{
   /**
    * Loaded by name at run time, so this class has no compile-time reference to it. The class must
    * have a public static no-argument getInstance returning a HttpFactoryDelegate.
    */
   private static String              httpFactoryImplName   = "com.jaltatia.collaboration.http.HttpFactoryImpl";

   /** Delegate instance */
   private static volatile HttpFactoryDelegate httpFactoryDelegate;

   /** Default constructor */
   private HttpFactory() {
   }

   /**
    * Gets the HttpFactoryDelegate instance to be used. This will return an
    * instance of HttpFactoryDelegate.
    *
    * @return An instance of {@link HttpFactoryDelegate} delegate instance
    */
   private static HttpFactoryDelegate getHttpFactoryDelegate() {
      // Once the delegate is set, this volatile read lets calls skip the lock.
      if (httpFactoryDelegate == null) {
         try {
            synchronized (HttpFactory.class) {

               @SuppressWarnings("rawtypes")
               Class httpFactoryClass = Class.forName(httpFactoryImplName);
               @SuppressWarnings("unchecked")
               Method httpFactoryMethod = httpFactoryClass.getMethod("getInstance");
               // The null target works because getInstance is static.
               httpFactoryDelegate = (HttpFactoryDelegate) httpFactoryMethod.invoke(null);
            }
         } catch (final Exception e) {
            // A missing class, a missing method, or a result of the wrong type all end up here as
            // an unchecked ProviderException with the cause kept.
            throw new java.security.ProviderException("Failed to find delegate class for HttpFactory", e);
         }
      }
      return httpFactoryDelegate;
   }

   /**
    * Get an instance of HttpProperties object.
    *
    * @return An instance of HttpProperties object.
    */
   public static HttpProperties createHttpProperties() {
      return getHttpFactoryDelegate().createHttpProperties();
   }


}
