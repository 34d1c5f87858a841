package com.jaltatia.collaboration.authorization.client;

import java.util.List;

/**
 * Read-only view of an issued access token; getExpiresIn returns the raw integer interval as
 * supplied by the implementation.
 */
public interface AccessToken
{

   /**
    * Claim
    * @return subject
    */
   String getSubject();

   /**
    * Claim
    * @return scope
    */
   List<String> getScopes();

   /**
    * 
    * @return type of token returned. 
    */
   String getTokenType();

   /**
    * Claim
    * @return expiration interval
    */   
   int getExpiresIn();
   

}
