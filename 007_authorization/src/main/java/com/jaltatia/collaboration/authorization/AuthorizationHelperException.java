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
    * @param message error description
    */
   public AuthorizationHelperException(String message)
   {
      super(message);
   }

   /**
    * Keeps the underlying failure as the cause, so the original stack trace stays reachable
    * through getCause.
    */
   public AuthorizationHelperException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
