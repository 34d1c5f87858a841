package com.jaltatia.collaboration.email;

/** The EmailFactory delegate API interface. */
public interface EmailFactoryDelegate
{

   /**
    * Creates and returns an object that implements EmailRequest.
    * 
    * @return the EmailRequest interface
    */
   EmailRequest getEmailRequest();

   /**
    * Creates and returns an object that implements EmailBodyPart.
    * 
    * @return the EmailBodyPart interface
    */
   EmailBodyPart getEmailBodyPart(final ContentType type, final String contentString);

}
