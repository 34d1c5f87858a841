/*
 * Holds the SSLContext and the TLS cipher-suite list for Cassandra client connections. The
 * two-argument constructor stores the suites as given. The one-argument constructor reads them
 * from the CassandraClientProperties singleton. When that singleton is null or has no cipher_suite
 * property, it falls back to DEFAULT_CASSANDRA_CIPHER_SUITES.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.Arrays;

import javax.net.ssl.SSLContext;

public class CassandraSSLOptions {
    private SSLContext sslContext = null;
    private final Logger log = AsmLogger.getLogger(this.getClass());
    
    /**
     * Fallback list for setCiphers. The field is then set to this shared array itself, not a copy,
     * and getCipherSuites returns that same array.
     */
    public static final String[] DEFAULT_CASSANDRA_CIPHER_SUITES = {
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"
        };
    private String[] cipherSuites = null;
    
    /**
     * Constructor
     * 
     * @param sslContext
     * @param cipherSuites
     */
    public CassandraSSLOptions(SSLContext sslContext, String[] cipherSuites) {
        this.sslContext = sslContext;
        // Stored as given, including null. This path never falls back to the default suites.
        this.cipherSuites = cipherSuites;
    }
    
    /**
     * Constructor that gets the cipher suites from the cipher suites property file
     * @param sslContext
     */
    public CassandraSSLOptions(SSLContext sslContext) {
        this.sslContext = sslContext;
        setCiphers();
    }
    
    /**
     * Set the cipherSuites private member from property file
     */
    private void setCiphers() {
        final String fcn_name = "setCiphers";

        CassandraClientProperties ccp = CassandraClientProperties.getInstance();
        if (ccp == null) {
            log.error(fcn_name + ": CassandraClientProperties.getInstance() returned null");
        } else {
            // The property value arrives already split on runs of commas and whitespace. For
            // example, "A, B  C" becomes {A, B, C}.
            cipherSuites = ccp.getCipherSuite();
            if (cipherSuites != null) {
                log.info(fcn_name + ": loaded cipher suites " + Arrays.toString(cipherSuites));
            }
        }

        // Covers both a null singleton and an absent property, so this constructor never leaves
        // cipherSuites null.
        if (cipherSuites == null) {
            cipherSuites = DEFAULT_CASSANDRA_CIPHER_SUITES;
            log.info(fcn_name + ": using default cipher suites " + Arrays.toString(cipherSuites));
        }
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public String[] getCipherSuites() {
        return cipherSuites;
    }

    /**
     * Prints the SSL context and the cipher suites.
     */
    @Override
    public String toString() {
        return "UStoreDAOSSLOptions [sslContext=" + this.sslContext + ", cipherSuites=" + Arrays.toString(cipherSuites) + "]";
    }

}
