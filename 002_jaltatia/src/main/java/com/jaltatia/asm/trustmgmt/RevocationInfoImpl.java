/*
 * Answers revocation-policy questions (whether to check at all, via CRL, OCSP or both, which one
 * is preferred, whether fallback and soft fail are allowed, and whether only the end entity is
 * checked). It reads string settings from the held RevocationOptions on every call. The system
 * property read into disableOcsp overrides the configured type: it forces CRL checking on whenever
 * checking is enabled and makes every OCSP-related answer false. The CRL and OCSP enabled checks
 * both require isRevocationCheckingEnabled first, while fallback and preference depend only on the
 * type.
 */
package com.jaltatia.asm.trustmgmt;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.util.List;

/**
 * Revocation settings derived from a RevocationOptions object, plus access
 * to the loaded CRLs.
 */
public class RevocationInfoImpl
        implements RevocationInfo
{
    /**
     * setRevocationOptions replaces this with a new object built from the caller's, and every
     * query reads it afresh, so answers follow the latest options.
     */
    RevocationOptions revocationOptions;
    
    /**
     * Read once at class load; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case, so any other value or absence leaves OCSP allowed.
     */
    private static final boolean disableOcsp  = Boolean.getBoolean("com.jaltatia.asm.trustmgmt.disableOcsp");
    
    /*
     * Creates a new instance of RevocationInfoImpl
     */
    public RevocationInfoImpl()
    {
        // Starting from a fresh RevocationOptions gives the queries an object to read before
        // setRevocationOptions is called.
        revocationOptions = new RevocationOptions();
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.asm.trustmgmt.RevocationInfo#checkEndEntityOnly()
     */
    @Override
    public boolean checkEndEntityOnly()
    {
        boolean result = true;
        String revocationCheckMethod = revocationOptions.getRevocationCheckMethod();
        // Only the exact value "CERT_CHAIN" asks for the whole chain; any other method string
        // leaves result true, meaning only the end-entity certificate is checked.
        if(revocationCheckMethod.equals("CERT_CHAIN"))
        {
            result = false;
        }
        
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.jaltatia.asm.trustmgmt.RevocationInfo#getCrlList()
     */
    @Override
    public List<X509CRL> getCrlList()
        throws IOException
    {
        CRLHolder crlHolder = CRLHolder.getInstance();
        // loadCRLs runs on every call before the list is read; an IOException from it reaches the
        // caller.
        crlHolder.loadCRLs();
        return crlHolder.getCrlList();
    }
    
    /**
     * Getter for the RevocationOptions object.
     */
    public RevocationOptions getRevocationOptions()
    {
        return revocationOptions;
    }

    /*
     * (non-Javadoc)
     * @see com.jaltatia.asm.trustmgmt.RevocationInfo#isCrlRevocationCheckingEnabled()
     */
    @Override
    public boolean isCrlRevocationCheckingEnabled()
    {
        boolean result = false;
        if(isRevocationCheckingEnabled())
        {
            String revocationType = revocationOptions.getRevocationType();
            // With checking enabled, disableOcsp alone forces CRL on: validation "BEST_EFFORT",
            // type "OCSP" and the property set gives true. Without the property the type must be
            // "CRL" or "BOTH", and the constant-first equals keeps a null type false.
            if(disableOcsp 
               || "CRL".equals(revocationType) 
               || "BOTH".equals(revocationType))
            {
                result = true;
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.jaltatia.asm.trustmgmt.RevocationInfo#isFallbackAllowed()
     */
    @Override
    public boolean isFallbackAllowed()
    {
        boolean result = false;
        // Needs type "BOTH" and OCSP not disabled; unlike the enabled checks it ignores
        // revocationValidation, so it can be true while checking is off.
        if(!disableOcsp)
        {
            String revocationType = revocationOptions.getRevocationType();
            if(revocationType != null
               && revocationType.equals("BOTH"))
            {
                result = true;
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.jaltatia.asm.trustmgmt.RevocationInfo#isOcspPreferred()
     */
    @Override
    public boolean isOcspPreferred()
    {
        boolean result = false;
        if(!disableOcsp)
        {
            String revocationType = revocationOptions.getRevocationType();
            if(revocationType != null)
            {
                // Type "OCSP" is preferred outright; "BOTH" defers to the preference setting, so
                // "BOTH" with preference "CRL" or null gives false.
                if(revocationType.equals("OCSP"))
                {
                    result = true;
                }
                else if(revocationType.equals("BOTH"))
                {
                    String revocationTypePreference = revocationOptions.getRevocationTypePreference();
                    if(revocationTypePreference != null 
                       && revocationTypePreference.equals("OCSP"))
                    {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.asm.trustmgmt.RevocationInfo#isOcspRevocationCheckingEnabled()
     */
    @Override
    public boolean isOcspRevocationCheckingEnabled()
    {
        boolean result = false;
        // Both gates must pass (OCSP not disabled by the property, validation "BEST_EFFORT" or
        // "MANDATORY"); then type "OCSP" or "BOTH" enables it.
        if(!disableOcsp && isRevocationCheckingEnabled())
        {
            String revocationType = revocationOptions.getRevocationType();
            if("OCSP".equals(revocationType) 
               || "BOTH".equals(revocationType))
            {
                result = true;
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.jaltatia.asm.trustmgmt.RevocationInfo#isRevocationCheckingEnabled()
     */
    @Override
    public boolean isRevocationCheckingEnabled()
    {
        boolean result = false;
        String revocationValidation = revocationOptions.getRevocationValidation();
        // Matching is exact and case-sensitive: null, "NONE" or "mandatory" all leave checking
        // disabled.
        if(revocationValidation != null 
           && (revocationValidation.equals("BEST_EFFORT") 
               || revocationValidation.equals("MANDATORY")))
        {
            result = true;
        }
        return result;
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.asm.trustmgmt.RevocationInfo#isSoftFailAllowed()
     */
    @Override
    public boolean isSoftFailAllowed()
    {
        // A missing revocationValidation value allows soft fail instead of throwing.
        boolean result = true;
        String revocationValidation = revocationOptions.getRevocationValidation();
        // Only "MANDATORY" forbids soft fail; "BEST_EFFORT" or any unrecognised value still allows
        // it.
        if(revocationValidation != null 
           && revocationValidation.equals("MANDATORY"))
        {
            result = false;
        }
        return result;
    }
    
    /**
     * Setter for the RevocationOptions object.
     * 
     * @param newRevocationOptions - The new RevocationOptions object.
     */
    public void setRevocationOptions(RevocationOptions newRevocationOptions)
    {
        // clone the RevocationOptions sent from other modules
        revocationOptions = new RevocationOptions(newRevocationOptions);
    }
    
    @Override
    public String toString()
    {
        // Each flag is computed on the spot from the current options, so the string shows the
        // derived answers next to the raw options.
        return "[" 
               + "revocationOptions=" + revocationOptions.toString()
               + ", checkEndEntityOnly=" + checkEndEntityOnly()
               + ", crlRevocationCheckingEnabled=" + isCrlRevocationCheckingEnabled()
               + ", fallbackAllowed=" + isFallbackAllowed()
               + ", ocspPreferred=" + isOcspPreferred()
               + ", ocspRevocationCheckingEnabled=" + isOcspRevocationCheckingEnabled() 
               + ", revocationCheckingEnabled=" + isRevocationCheckingEnabled() 
               + ", softFailAllowed=" + isSoftFailAllowed()
               + "]";
    }
}
