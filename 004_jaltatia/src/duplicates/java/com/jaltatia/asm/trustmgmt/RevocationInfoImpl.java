/*
 * Turns the string settings held in a RevocationOptions object into yes/no answers about
 * certificate revocation: whether checking is on, whether CRL and OCSP are used, which one is
 * preferred, whether fallback or soft failure is allowed, and whether only the end-entity
 * certificate is checked. Each query reads the current options when it is called, so replacing
 * them through setRevocationOptions changes every later answer. CRL data comes from the shared
 * CRLHolder, which is asked to load on each request.
 */
package com.jaltatia.asm.trustmgmt;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.util.List;

public class RevocationInfoImpl implements RevocationInfo
{
   /**
    * Starts with default options, so every query works before setRevocationOptions is called; with
    * the defaults (validation NONE), revocation checking is reported as disabled.
    */
   RevocationOptions revocationOptions = new RevocationOptions ();

   @Override
   public boolean checkEndEntityOnly ()
   {
      boolean result = true;

      String revocationCheckMethod = revocationOptions.getRevocationCheckMethod ();

      // Only the exact value CERT_CHAIN turns this off; the default ONLY_END_ENTITY, or any other
      // value, keeps the answer true.
      if (revocationCheckMethod.equals ("CERT_CHAIN"))
         result = false;

      return (result);
   }

   @Override
   public List<X509CRL> getCrlList () throws IOException
   {
      CRLHolder crlHolder = CRLHolder.getInstance ();

      // Every call asks the shared holder to load before reading its list, so an IOException from
      // loading reaches the caller.
      crlHolder.loadCRLs ();

      return (crlHolder.getCrlList ());
   }

   public RevocationOptions getRevocationOptions ()
   {
      return (revocationOptions);
   }

   @Override
   public boolean isCrlRevocationCheckingEnabled ()
   {
      boolean result = false;

      // CRL checking also requires revocation checking to be on; for example validation NONE with
      // type BOTH gives false.
      if (isRevocationCheckingEnabled ())
      {
         String revocationType = revocationOptions.getRevocationType ();

         if (revocationType.equals ("CRL") ||
            revocationType.equals ("BOTH"))
            result = true;
      }

      return (result);
   }

   @Override
   public boolean isFallbackAllowed ()
   {
      boolean result = false;

      String  revocationType = revocationOptions.getRevocationType ();

      // Fallback depends only on the type being BOTH and does not look at whether checking is
      // enabled.
      if (revocationType != null)
         if (revocationType.equals ("BOTH"))
            result = true;

      return (result);
   }

   @Override
   public boolean isOcspPreferred ()
   {
      boolean result = false;

      String revocationType = revocationOptions.getRevocationType ();

      if (revocationType != null)
      {
         // OCSP is preferred when it is the only type, or when the type is BOTH and the preference
         // is OCSP; with type CRL the preference is never consulted, so CRL plus preference OCSP
         // gives false.
         if (revocationType.equals ("OCSP"))
            result = true;
         else
         {
            if (revocationType.equals ("BOTH"))
            {
               String revocationTypePreference = revocationOptions.getRevocationTypePreference ();
               if (revocationTypePreference != null)
                  if (revocationTypePreference.equals ("OCSP"))
                     result = true;
            }
         }
      }
      return (result);
   }

   @Override
   public boolean isOcspRevocationCheckingEnabled ()
   {
      boolean result = false;

      // Uses the same gate as CRL checking: for example BEST_EFFORT with BOTH gives true here and
      // in isCrlRevocationCheckingEnabled.
      if (isRevocationCheckingEnabled ())
      {
         String revocationType = revocationOptions.getRevocationType ();
         if (revocationType.equals ("OCSP") ||
            revocationType.equals ("BOTH"))
            result = true;
      }
      return (result);
   }

   @Override
   public boolean isRevocationCheckingEnabled ()
   {
      boolean result = false;

      String revocationValidation = revocationOptions.getRevocationValidation ();
      // BEST_EFFORT and MANDATORY turn checking on; NONE or any other value leaves it off.
      if (revocationValidation != null &&
         (revocationValidation.equals ("BEST_EFFORT") ||
         revocationValidation.equals ("MANDATORY")))
         result = true;

      return (result);
   }

   @Override
   public boolean isSoftFailAllowed ()
   {
      // Soft failure is allowed unless validation is MANDATORY, so both NONE and BEST_EFFORT
      // answer true.
      boolean result = true;

      String revocationValidation = revocationOptions.getRevocationValidation ();
      if (revocationValidation != null && revocationValidation.equals ("MANDATORY"))
         result = false;

      return (result);
   }

   /**
    * Because the copy constructor copies only immutable strings, later changes made through the
    * caller's object do not reach the options held here.
    */
   public void setRevocationOptions (RevocationOptions revocationOptions)
   {
      // Deep copy.
      this.revocationOptions = new RevocationOptions (revocationOptions);
   }

   @Override
   public String toString ()
   {
      // Includes the result of every query, so the string shows the derived answers as well as the
      // raw options.
      return "[revocationOptions=" + revocationOptions.toString () +
         ", checkEndEntityOnly=" + checkEndEntityOnly () +
         ", crlRevocationCheckingEnabled=" + isCrlRevocationCheckingEnabled () +
         ", fallbackAllowed=" + isFallbackAllowed () +
         ", ocspPreferred=" + isOcspPreferred () +
         ", ocspRevocationCheckingEnabled=" + isOcspRevocationCheckingEnabled () +
         ", revocationCheckingEnabled=" + isRevocationCheckingEnabled () +
         ", softFailAllowed=" + isSoftFailAllowed () +
         "]";
   }
}
