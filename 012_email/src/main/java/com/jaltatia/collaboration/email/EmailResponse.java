package com.jaltatia.collaboration.email;

import java.util.List;

/**
 * The EmailResponse interface is used to provide information about a bus EmailResponse message
 * received from the EmailProxy. This EmailResponse message provides the status for a particular
 * EmailRequest. Clients receive EmailResponses via the EmailListener callback mechanism.
 */
public interface EmailResponse
{
   /**
    * Email OK request response code.
    */
   int EMAIL_OK = 200;

   /**
    * Email TEST response code.
    */
   int EMAIL_TEST = 201;

   /**
    * Email Queued response code.
    */
   int EMAIL_QUEUED = 202;

   /**
    * Email Paritial Success response code.
    */
   int EMAIL_PARTIAL_SUCCESS = 206;

   /**
    * Email Bad Request response code.
    */
   int EMAIL_BAD_REQUEST = 400;

   /**
    * Email Expired response code.
    */
   int EMAIL_EXPIRED = 408;

   /**
    * Email Connector Error response code.
    */
   int EMAIL_CONNECTOR_ERROR = 500;

   /**
    * @return The EmailRequest status code.
    */
   int getStatus();

   /**
    * @return The EmailRequest detail string.
    */
   String getDetail();

   /**
    * @return The EmailRequest invalid address list.
    */
   List<String> getInvalidAddresses();

   /**
    * @return The EmailRequest valid unsent address list.
    */
   List<String> getValidUnsentAddresses();

   /**
    * @return The EmailRequest valid sent address list.
    */
   List<String> getValidSentAddresses();
}
