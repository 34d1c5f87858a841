/*
 * Declares read access to certificate revocation settings: the CRL list, which of OCSP and CRL
 * checking are enabled, end-entity-only checking, soft fail, OCSP preference and fallback.
 */
package com.jaltatia.asm.trustmgmt;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.util.List;

/** Certificate Revocation information.
 */
public interface RevocationInfo {
    public List<X509CRL> getCrlList() throws IOException ;

    public boolean checkEndEntityOnly();
    public boolean isOcspRevocationCheckingEnabled();
    public boolean isCrlRevocationCheckingEnabled();
    public boolean isRevocationCheckingEnabled();
    public boolean isSoftFailAllowed();
    public boolean isOcspPreferred();
    public boolean isFallbackAllowed();
}
