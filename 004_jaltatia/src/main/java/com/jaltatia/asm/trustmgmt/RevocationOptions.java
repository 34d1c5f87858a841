/*
 * Holds four revocation settings as strings, each with a default: validation NONE, type CRL, type
 * preference CRL and check method ONLY_END_ENTITY. The setters, and the four-argument constructor
 * that calls them, store values in upper case, so the exact upper-case comparisons in
 * RevocationInfoImpl match whatever case the input used. The copy constructor copies the fields as
 * they are.
 */
package com.jaltatia.asm.trustmgmt;

public class RevocationOptions 
{
   public static final String DEFAULT_REVOCATION_VALIDATION       = "NONE";
   public static final String DEFAULT_REVOCATION_TYPE             = "CRL";
   public static final String DEFAULT_REVOCATION_TYPE_PREFERENCE  = "CRL";
   public static final String DEFAULT_REVOCATION_CHECK_METHOD     = "ONLY_END_ENTITY";

   private String revocationValidation      = DEFAULT_REVOCATION_VALIDATION;
   private String revocationType            = DEFAULT_REVOCATION_TYPE;
   private String revocationTypePreference  = DEFAULT_REVOCATION_TYPE_PREFERENCE;
   private String revocationCheckMethod     = DEFAULT_REVOCATION_CHECK_METHOD;

   public RevocationOptions ()
   {
   }
   
   /**
    * Goes through the setters, so each argument is upper-cased and none may be null, because
    * toUpperCase on null throws a NullPointerException.
    */
   public RevocationOptions (String revocationValidation,
                             String revocationType,
                             String revocationTypePreference,
                             String revocationCheckMethod)
   {
      setRevocationValidation(revocationValidation);
      setRevocationType(revocationType);
      setRevocationTypePreference(revocationTypePreference);
      setRevocationCheckMethod(revocationCheckMethod);
   }

   public RevocationOptions (RevocationOptions other)
   {
      // Copies without upper-casing again; the values are already upper case, because only the
      // defaults and the setters write these fields. The source object must not be null.
      this.revocationValidation = other.revocationValidation;
      this.revocationType = other.revocationType;
      this.revocationTypePreference = other.revocationTypePreference;
      this.revocationCheckMethod = other.revocationCheckMethod;
   }

   public String getRevocationCheckMethod ()
   {
      return (revocationCheckMethod);
   }
   
   public String getRevocationType ()
   {
      return (revocationType);
   }
   
   public String getRevocationTypePreference ()
   {
      return (revocationTypePreference);
   }
   
   public String getRevocationValidation ()
   {
      return (revocationValidation);
   }
   
   public void setRevocationCheckMethod (String revocationCheckMethod)
   {
      // Upper-cases the input, for example "cert_chain" becomes "CERT_CHAIN"; a null argument
      // throws a NullPointerException, and the other three setters behave the same way.
      this.revocationCheckMethod = revocationCheckMethod.toUpperCase();
   }
   
   public void setRevocationType (String revocationType)
   {
      this.revocationType = revocationType.toUpperCase();
   }
   
   public void setRevocationTypePreference (String revocationTypePreference)
   {
      this.revocationTypePreference = revocationTypePreference.toUpperCase();
   }
   
   public void setRevocationValidation (String revocationValidation)
   {
      this.revocationValidation = revocationValidation.toUpperCase();
   }

   @Override
   public String toString ()
   {
      return "[revocationCheckMethod=" + getRevocationCheckMethod() +
             ", revocationType=" + getRevocationType() +
             ", revocationTypePreference=" + getRevocationTypePreference() +
             ", revocationValidation=" + getRevocationValidation() +
             "]";
   }
}
