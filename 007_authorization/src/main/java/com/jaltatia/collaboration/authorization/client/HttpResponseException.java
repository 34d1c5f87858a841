/*
 * Checked exception that carries an HTTP status code with its message; each token-fetching method
 * of AuthorizationClientHelper and AccessTokenProvider declares it.
 */
package com.jaltatia.collaboration.authorization.client;

public class HttpResponseException extends Exception
{

   private static final long serialVersionUID = -5273952041189673405L;

   private final int statusCode;
   private final String statusMessage;

   public HttpResponseException(int statusCode, String statusMessage) {
       // The message also goes to the superclass, so getMessage and getStatusMessage return the
       // same text.
       super(statusMessage);
       this.statusCode = statusCode;
       this.statusMessage = statusMessage;
   }

   /**
    * @return the statusCode
    */
   public int getStatusCode()
   {
      return statusCode;
   }


   /**
    * @return the statusMessage
    */
   public String getStatusMessage()
   {
      return statusMessage;
   }
}
