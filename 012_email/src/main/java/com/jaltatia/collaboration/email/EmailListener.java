package com.jaltatia.collaboration.email;

/**
 * The EmailListener interface provides a callback interface for the client to receive EmailResponses
 * to a previously submitted EmailRequest.
 */
public interface EmailListener
{
   
   /**
   * Email Response callback, called when a response to a submitted request is received.
   */
   void responseReceived(EmailResponse emailResponse);
}
