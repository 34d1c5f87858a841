/*
 * Exposes only the refresh token's expiry interval, reached through a TokenAggregate.
 */
package com.jaltatia.collaboration.authorization.client;

public interface RefreshToken
{ 
   public int getRefreshExpiresIn();
}
