package com.jaltatia.collaboration.email;

/**
 * Constant values for the email services.
 */
final class EmailConstants
{
   /**
    * Maximum number of recipient addresses per request.
    */
   static final int MAX_REQUESTS = 10000;

   /**
    * With MAX_REQUESTS at 10000 this reads "...EMAIL recipients (10000)".
    */
   static final String EXCEEDED_MAX_REQUESTS_ERROR_MESSAGE = "Exceeded maximum number of EMAIL recipients ("
         + MAX_REQUESTS
         + ")";

   private EmailConstants()
   {

   }
}
