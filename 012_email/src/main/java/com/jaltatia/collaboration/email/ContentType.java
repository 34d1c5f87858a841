package com.jaltatia.collaboration.email;

/**
 * ENUM ContentType specifies the content type for an email body part.
 */
public enum ContentType
{
   /**
	 * tells connector to send the content as text/plain
	 */
   TEXT_PLAIN("text/plain"), 
   /**
	 * tells connector to send the content as text/html
	 */
   TEXT_HTML("text/html"), 
   /**
	 * tells connector to send the content as text/rtf
	 */
   TEXT_RTF("text/rtf"), 
   /**
	 * tells connector to send the content as text/xml
	 */
   TEXT_XML("text/xml"), 
   /**
	 * tells connector to send the content as a vCard
	 */
   TEXT_VCARD("text/x-vcard");

   
   /**
    * Set once by the constructor from the MIME string given with each constant.
    */
   private String partType;
   
   private ContentType(String partType)
   {
      this.partType = partType;
   }
   
   /** @return the content type for the email body part. */
   @Override
   public String toString()
   {
      // Gives the MIME string rather than the constant name, so TEXT_VCARD prints as text/x-vcard.
      return this.partType;
   }
}
