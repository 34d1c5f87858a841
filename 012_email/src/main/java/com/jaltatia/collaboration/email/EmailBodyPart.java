package com.jaltatia.collaboration.email;

/**
 * The EmailBodyPart interface provides a means of for bodyparts to be used in an email
 * notification request. The bodypart content must be a string with the content type enumerated by
 * ContentType.
 */
public interface EmailBodyPart
{
   /** @return the content for the email body part. */
   String getContent();

   /** @return the content type for the email body part. */
   ContentType getContentType();
}
