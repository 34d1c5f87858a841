/*
 * Pairs an access token with its refresh token, as the getTokenAggregate methods return.
 */
package com.jaltatia.collaboration.authorization.client;

public interface TokenAggregate
{

   /**
    * @return AccessToken
    */
   AccessToken getAccessToken();
   
   /**
    * @return RefreshToken
    */
   RefreshToken getRefreshToken();

}
