package com.jaltatia.collaboration.authorization.client;

import com.jaltatia.collaboration.authorization.AuthorizationHelperException;
import com.jaltatia.collaboration.authorization.spi.AccessTokenProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.ProviderException;
import java.util.List;

import javax.servlet.ServletRequest;

/**
 * Static facade over a single AccessTokenProvider that is loaded by class name on first use. Every
 * public method delegates to it unchanged, so its arguments, results and exceptions are the
 * provider's own. The private constructor blocks instances.
 */
public final class AuthorizationClientHelper
{

   /**
    * Created lazily under lock and never reset to null in this class. A failed creation leaves it
    * null, so the next call tries again.
    */
   private static AccessTokenProvider tokenProvider = null;
   /**
    * Loaded by name, so this API needs no compile-time dependency on the implementation. The class
    * must implement AccessTokenProvider and have a public no-argument constructor.
    */
   private static String accessTokenProviderImpl = "com.jaltatia.collaboration.authorization.client.AccessTokenProviderImpl";
   /**
    * Guards creation so that concurrent first calls build only one provider.
    */
   private static Object lock = new Object();

   private AuthorizationClientHelper()
   {
   }

   /**
    * Returns the shared provider and creates it on first use. A missing class or constructor
    * throws the unchecked ProviderException. A failed instantiation throws the checked
    * AuthorizationHelperException.
    */
   private static AccessTokenProvider getAccessTokenProvider() throws AuthorizationHelperException
   {
      synchronized (lock)
      {
         if (tokenProvider == null)
         {
            Class< ? > clazz;

            try
            {
               // The one-argument forName resolves through this class's own loader, so the
               // implementation must be visible from it.
               clazz = Class.forName(accessTokenProviderImpl);

            }
            catch (ClassNotFoundException e)
            {
               throw new ProviderException("failed to find delegate class: "
                     + accessTokenProviderImpl, e);
            }

            Constructor< ? > constructor;

            try
            {
               // getConstructor only finds public constructors, so a non-public no-argument
               // constructor also ends up here.
               constructor = clazz.getConstructor();
            }
            catch (NoSuchMethodException | SecurityException e)
            {
               throw new ProviderException("failed to find the default constructor of the delegate class: "
                     + accessTokenProviderImpl, e);
            }

            try
            {
               // A ClassCastException here means the named class does not implement
               // AccessTokenProvider; it is reported like any other instantiation failure.
               tokenProvider = (AccessTokenProvider) constructor.newInstance();
            }
            catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassCastException e)
            {
               // Unlike the two lookups above, this failure is a checked exception callers must
               // handle. It also covers exceptions thrown by the provider's own constructor.
               throw new AuthorizationHelperException(
                     "Failed to instantiate AuthorizationClientHelper. Check if required service attributes related to Authorization are in place.",
                     e);

            }
         }
      }
      return tokenProvider;
   }

   /**
    * Returns an Access Token for the OAUTH2 client with scopes as configured in Service Attributes.
    * 
    * @return Access Token data interface.
    * @throws AuthorizationHelperException 
    * @throws HttpResponseException 
    */
   public static AccessToken getAccessToken() throws AuthorizationHelperException, HttpResponseException
   {
      // The first call to any helper method pays the reflective creation cost, and it may throw
      // even when the token request itself would succeed.
      return getAccessTokenProvider().getAccessToken();
   }

   /**
    * 
    * Returns the tokens for the OAUTH2 client with scopes as configured in Service Attributes.
    * 
    * @return Access and refresh tokens in the TokenAggregate object
    * @throws AuthorizationHelperException 
    * @throws HttpResponseException 
    */
   public static TokenAggregate getTokenAggregate() throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getTokenAggregate();
   }

   /**
    *  Gets an access token with the specified scopes for the client from OAUTH2 server.
    *  Note: The scopes requested must be registered for the client as it is maintained 
    *        in OAUTH2 server.
    * @param requestedScopes AuthorizationScope list to fetch access token
    * @return Access Token data interface.
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static AccessToken getAccessToken(List<String> requestedScopes)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getAccessToken(requestedScopes);
   }

   /**
    *  Gets the tokens with the specified scopes for the client from OAUTH2 server.
    *  Note: The scopes requested must be registered for the client as it is maintained 
    *        in OAUTH2 server.
    * @param requestedScopes AuthorizationScope list to fetch access token
    * @return Access and refresh tokens in the TokenAggregate object
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static TokenAggregate getTokenAggregate(List<String> requestedScopes)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getTokenAggregate(requestedScopes);
   }

   /**
    * 
    * @param request   {@link ServletRequest} must contain the FORM attributes correctly filled in
    * @return Access Token data interface.
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static AccessToken getAccessTokenForUser(ServletRequest request)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getAccessTokenForUser(request);
   }
   
   /**
    * 
    * @param request   {@link ServletRequest} must contain the FORM attributes correctly filled in
    * @return Access and refresh tokens in the TokenAggregate object
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static TokenAggregate getTokenAggregateForUser(ServletRequest request)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getTokenAggregateForUser(request);
   }

   /**
    * 
    * @param userId          User ID
    * @param password        User password
    * @return Access Token for the specified user ID.
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static AccessToken getAccessTokenForUser(String userId, String password)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getAccessTokenForUser(userId, password);
   }
   
   /**
    * 
    * @param userId          User ID
    * @param password        User password
    * @return Access and refresh tokens in the TokenAggregate object
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static TokenAggregate getTokenAggregateForUser(String userId, String password)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getTokenAggregateForUser(userId, password);
   }

   /**
    * 
    * @param userId               User ID
    * @param password             User password
    * @param requestedScopes      Access token with requested AuthorizationScope for specified user ID.
    * @return Access Token data interface.
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static AccessToken getAccessTokenForUser(String userId, String password,
         List<String> requestedScopes) throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getAccessTokenForUser(userId, password, requestedScopes);
   }

   /**
    * 
    * @param userId               User ID
    * @param password             User password
    * @param requestedScopes      Access token with requested AuthorizationScope for specified user ID.
    * @return Access and refresh tokens in the TokenAggregate object
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static TokenAggregate getTokenAggregateForUser(String userId, String password,
         List<String> requestedScopes) throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getTokenAggregateForUser(userId, password, requestedScopes);
   }

   /**
    * Get an access and optional refresh token(s) using a previous refresh token
    * @param refreshToken    String containing the refresh token
    * @return Access and refresh tokens in the TokenAggregate object
    * @throws AuthorizationHelperException
    * @throws HttpResponseException 
    */
   public static TokenAggregate getTokenAggregate(String refreshToken)
         throws AuthorizationHelperException, HttpResponseException
   {
      return getAccessTokenProvider().getTokenAggregate(refreshToken);
   }

   /**
    * Get the authorization URL for end user login to get the authorization code
    * 
    * @param request ServletRequest from servlet container
    * 
    * @return String representing the authorization URL
    * @throws AuthorizationHelperException
    */
   public static String getAuthorizationEndpoint(ServletRequest request)
         throws AuthorizationHelperException
   {
      return getAccessTokenProvider().getAuthorizationEndpoint(request);
   }

   /**
    * Get the authorization URL for end user login to get the authorization code
    * 
    * @param request ServletRequest from servlet container
    * @param scopes List<String> The "scope" of the authentication
    * 
    * @return String representing the authorization URL
    * @throws AuthorizationHelperException
    */
   public static String getAuthorizationEndpoint(ServletRequest request, List<String> scopes)
         throws AuthorizationHelperException
   {
      return getAccessTokenProvider().getAuthorizationEndpoint(request, scopes);
   }

   /**
    * Does not create a provider: if no helper method has run yet, nothing happens. The field keeps
    * its reference afterwards.
    */
   public static void shutdown()
   {
      if (tokenProvider != null)
      {
         tokenProvider.shutDown();
      }
   }

}
