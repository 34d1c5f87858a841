package com.jaltatia.collaboration.authorization.resource;

import java.util.List;

/**
 * Result of inspecting an access token at a resource: the client's scopes, the user's scopes, and
 * the subject the token was issued for.
 */
public interface AuthorizationData
{
   /**
    * 
    * @return {@code List<AuthorizationScope>} as required by the Client
    *            identified by the Access token
    */
   List<AuthorizationScope> getClientScopeList();

   /**
    * 
    * @return {@code List<AuthorizationScope>} for a user, if same access token
    *            is also used to refresh access for user.
    */
   List<AuthorizationScope> getUserScopeList();

   /**
    * 
    * @return client identifier or user identifier for whom the access token was
    *            issued.
    */
   String getSubject();
}
