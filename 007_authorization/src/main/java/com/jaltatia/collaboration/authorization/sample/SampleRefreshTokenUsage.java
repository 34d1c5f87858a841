/*
 * Has only a private constructor, so it cannot be instantiated or used.
 */
package com.jaltatia.collaboration.authorization.sample;

public final class SampleRefreshTokenUsage
{
   private SampleRefreshTokenUsage()
   {      
   }     
}
