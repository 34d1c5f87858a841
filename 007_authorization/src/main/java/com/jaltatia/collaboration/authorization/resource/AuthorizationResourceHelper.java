package com.jaltatia.collaboration.authorization.resource;

import com.jaltatia.collaboration.authorization.AuthorizationHelperException;
import com.jaltatia.collaboration.authorization.spi.ResourceHelperProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.ProviderException;

/**
 * Static facade over a single ResourceHelperProvider loaded by class name on first use. The
 * private constructor blocks instances.
 */
public final class AuthorizationResourceHelper
{
   private AuthorizationResourceHelper()
   {
   }

   /**
    * Created lazily under lock and never reset; if creation fails it stays null and the next call
    * tries again.
    */
   private static ResourceHelperProvider resourceHelperDelegate = null;
   /**
    * Must name a class that implements ResourceHelperProvider and has a public no-argument
    * constructor.
    */
   private static String authorizationResourceHelperDelegateImpl = "com.jaltatia.collaboration.authorization.resource.ResourceHelperProviderImpl";
   private static Object lock = new Object();

   /**
    * Declares no checked exceptions. Every loading failure, including a failed instantiation,
    * becomes an unchecked ProviderException, unlike the client helper.
    */
   private static ResourceHelperProvider getAuthorizationResourceHelperDelegate()
   {
      synchronized (lock)
      {
         if (resourceHelperDelegate == null)
         {
            Class< ? > clazz;

            try
            {
               clazz = Class.forName(authorizationResourceHelperDelegateImpl);
            }
            catch (ClassNotFoundException e)
            {
               throw new ProviderException("failed to find delegate class: "
                     + authorizationResourceHelperDelegateImpl, e);
            }

            Constructor< ? > constructor;

            try
            {
               constructor = clazz.getConstructor();
            }
            catch (NoSuchMethodException | SecurityException e)
            {
               throw new ProviderException(
                     "failed to find the default constructor of the delegate class: "
                           + authorizationResourceHelperDelegateImpl, e);
            }

            try
            {
               resourceHelperDelegate = (ResourceHelperProvider) constructor.newInstance();
            }
            catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassCastException e)
            {
               // A ClassCastException here means the named class does not implement
               // ResourceHelperProvider.
               throw new ProviderException("failed to instanstiate the delegate class: "
                     + authorizationResourceHelperDelegateImpl, e);
            }
         }
      }
      return resourceHelperDelegate;
   }

   /**
    * Validates access token.
    * 
    * @param accessToken
    *           access token for a client or a user whose scopes which are to be
    *           validated
    * @return true if valid and false otherwise
    * @throws AuthorizationHelperException
    */
   public static boolean isValid(final String accessToken) throws AuthorizationHelperException
   {
      // Creating the delegate can throw the unchecked ProviderException, beyond the declared
      // AuthorizationHelperException.
      return getAuthorizationResourceHelperDelegate().isValid(accessToken);
   }

   /**
    * When access token is presented to the REST resource,
    * getAuthorizationData can be used to determine the following:
    * <ul>
    * <li>Client that presented the access token</li>
    * <li>Client scopes that the access token is authorized</li>
    * <li>Users for whom the client might be using the access token</li>
    * <li>User scopes, if access token is valid for refreshing user access</li>
    * </ul>
    * 
    * @param accessToken
    *           access token for which AuthorizationData is requested
    * @return AuthorizationData
    * @throws AuthorizationHelperException
    */
   public static AuthorizationData getAuthorizationData(final String accessToken)
         throws AuthorizationHelperException
   {
      return getAuthorizationResourceHelperDelegate().getAuthorizationData(accessToken);
   }

}
