package com.jaltatia.collaboration.authorization;

/**
 * Thrown by AuthorizationClientHelper or AuthorizationResourceHelper when an
 * authorization operation fails.
 */
public class AuthorizationHelperException extends Exception
{

   private static final long serialVersionUID = 1L;

   /**
    * constructor accepting String
    * @param str error description
    */
   public AuthorizationHelperException(String str)
   {
      super(str);
   }

   /**
    * Keeps the underlying failure as the cause, so the original stack trace stays reachable
    * through getCause.
    */
   public AuthorizationHelperException(String string, Throwable e)
   {
      super(string, e);
   }
}
