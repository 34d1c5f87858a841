package com.jaltatia.collaboration.email;

import com.jaltatia.collaboration.bus.CollaborationBusException;

import java.util.List;

/**
 * The EmailRequest interface provides methods to specify the details of the email to be sent.
 */
public interface EmailRequest
{
   // ************************** ADD METHODS *************************

   /**
    * Adds a recipient to the Bcc list of the Email object.
    *
    * @return The updated EmailRequest object.
    */
   EmailRequest addBcc(final String bcc);

   /**
    * Adds a recipient to the Cc list of the Email object.
    *
    * @return The updated EmailRequest object.
    */
   EmailRequest addCc(final String cc);

   /**
    * Adds a recipient to the list of the Email object.
    *
    * @return The updated EmailRequest object.
    */
   EmailRequest addTo(final String to);

   // ************************* GET METHODS **************************

   /**
    * Returns the text contained in the body of the Email object.
    *
    * @return The body text of the Email object.
    */
   String getTextBody();

   /**
    * Returns the Bcc list of the Email object.
    *
    * @return The Bcc list.
    */
   List<String> getBcc();
   
   /**
    * Returns the Cc list of the Email object.
    *
    * @return The Cc list.
    */
   List<String> getCc();
   
   /**
    * Returns the email address of the sender of the Email object.
    *
    * @return The email address of the sender.
    */
   String getFrom();
   
   /**
    * Returns the listener of the Email object.
    *
    * @return The listener of the object.
    */
   EmailListener getListener();
   
   /**
    * Returns the reply-to address of the Email object.
    *
    * @return The reply-to address.
    */
   String getReplyTo();
   
   /**
    * Returns the subject of the Email object.
    *
    * @return The subject of the object.
    */
   String getSubject();
   
   /**
    * Returns the to list of the Email object.
    *
    * @return The to list.
    */
   List<String> getTo();
   
   /**
    * Returns the list of body parts of the Email object.
    *
    * @return The list of bodyparts.
    */    
   List<EmailBodyPart> getBodyParts();

   // ************************* REQUEST METHODS ************************

   /**
    * Send the Email object.
    *
    * If a listener has been registered by the client, the response is delivered to that listener.
    * 
    * @exception CollaborationBusException - if the request could not be sent.
    */
   void send() throws CollaborationBusException;

   // ************************* SET METHODS **************************

   /**
    * Sets the email address of the sender of the Email object.
    *
    * @param from
    *           the email address of the sender
    */
   EmailRequest setFrom(final String from);

   /**
    * set the listener of the Request object.
    *
    * @param listener
    *           the listener of the request
    */
   EmailRequest setListener(final EmailListener listener);

   /**
    * Sets the reply-to address of the Email object.
    *
    * @param replyTo
    *           the reply-to address
    */
   EmailRequest setReplyTo(final String replyTo);

   /**
    * Sets the subject of the Email object.
    *
    * @param subject
    *           the subject string
    */
   EmailRequest setSubject(final String subject);

   /**
    * Sets the text contained in the body of the Email object.
    *
    * @param textBody
    *           the body text of the Email object
    */
   EmailRequest setTextBody(final String textBody);
   

   
   /**
    * add body part for a multipart message to a message using the content type and the content strings.
    * 
    * example: type = text/html; content = html string
    *             
    * @param contentType - content type of the new body part
    * @param content -  content for the new body part. 
    */
   EmailRequest addBodyPart(final ContentType contentType, final String content);
   
   
}
