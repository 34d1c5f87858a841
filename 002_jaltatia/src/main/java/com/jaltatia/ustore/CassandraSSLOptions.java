package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds an SSL context and the cipher suites to enable on Cassandra connections.
 */
public class CassandraSSLOptions {
    private SSLContext sslContext = null;
    private final Logger log = AsmLogger.getLogger(this.getClass());
    /*
     * Default cipher suite to be used for Casandra / UStore connection.
     */
    public static final String[] DEFAULT_CASSANDRA_TLS12_CIPHER_SUITES = {

         //TLS 1.2 ciphers
         // Highest
         "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
         "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
         "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",

         // High
         "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
         "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
         "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",

         // Medium
         "TLS_RSA_WITH_AES_256_GCM_SHA384",
         "TLS_RSA_WITH_AES_128_GCM_SHA256",
         "TLS_RSA_WITH_AES_256_CBC_SHA",
         "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",

    };

    /**
     * Must stay declared after the TLS 1.2 list: static fields initialize in source order, and
     * concatArrays would get null otherwise. The TLS 1.3 suites come first, then all TLS 1.2
     * suites, so a TLSv1.3 context can still offer 1.2 suites.
     */
    public static final String[] DEFAULT_CASSANDRA_TLS13_CIPHER_SUITES = concatArrays(
        // Highest
        new String[] {
            // TLS 1.3 only ciphers
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256",

            "TLS_AES_128_CCM_8_SHA256",
            "TLS_AES_128_CCM_SHA256"
        },
        DEFAULT_CASSANDRA_TLS12_CIPHER_SUITES
    );

    private String[] cipherSuites = null;
    private final String[] cipherPrefixes = { "SSL_", "TLS_", };
    private final String[]EMPTY_STRING_ARRAY = {};

    /**
     * Uses cipherSuites exactly as given, with no filtering against the suites the JVM enables.
     */
    public CassandraSSLOptions(SSLContext sslContext, String[] cipherSuites){
        this.sslContext = sslContext;
        this.cipherSuites = cipherSuites;
    }

    /**
     * Ciphers come from CassandraClientProperties and are filtered; sslContext must be non-null
     * when none are configured, since its protocol picks the defaults.
     */
    public CassandraSSLOptions(SSLContext sslContext){
        this.sslContext = sslContext;
        setCiphers();
    }

    /**
     * Initialize a complete set of ciphers to be enabled.
     */
    private void setCiphers(){
        final String fcn_name = "setCiphers";
        final boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter");
        }

        String[] requestedCiphers = null;

        // load ciphers if they are set
        CassandraClientProperties ccp = CassandraClientProperties.getInstance();
        // A missing properties instance is only logged; the defaults for the context's protocol
        // are used instead.
        if (ccp == null) {
            log.error(fcn_name + ": CassandraClientProperties.getInstance() returned null");
        }

        else {
            requestedCiphers = ccp.getCipherSuite();
            if (requestedCiphers != null) {
                log.info(fcn_name + ": loaded requested cipher suites " + Arrays.toString(requestedCiphers));
            }
        }
        cipherSuites = buildCipherSuites(requestedCiphers);
        log.info(fcn_name + ": using the following ciphers " + Arrays.toString(cipherSuites));

        if (isFiner) {
            log.finer(fcn_name + ": leave");
        }
    }

    /**
     * Build a set of cipher suites from what the caller requested, then
     * filter it with what is supported on our system. If none are requested then use
     * the default ciphers for the SSL context's protocol.
     * @param requestedCiphers the desired cipher suites. Null means to use default ciphers.
     * @return the set of supported cipher suites desired by the caller.
     */
    private String[] buildCipherSuites(final String[] requestedCiphers) {

        final String fcn_name = "buildCipherSuites";

        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();

        // get desired ciphers
        String[] ciphers = null;
        if (isFiner) {
            log.finer(fcn_name + ": enter, requestedCiphers=" + requestedCiphers);
        }

        if (requestedCiphers == null) {
            // we didn't get cipher suites, so use defaults based on the protocol
            ciphers = buildCipherSuitesFromProtocol(sslContext.getProtocol());
            log.info(fcn_name + ": caller didn't specify ciphers so using default ciphers " + Arrays.toString(ciphers));
        }
        else {
            ciphers = requestedCiphers;
        }

        // These are the ciphers enabled by default on this JVM.
        final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // Filtering uses the JVM's default-enabled suites, not all supported ones, so a suite that
        // is supported but disabled by default is dropped.
        String[] enabledCiphers = factory.getDefaultCipherSuites();

        final ArrayList<String> finalCiphersList = new ArrayList<String>(ciphers.length);

        if (isFinest) {
            log.finest(fcn_name + ": factory.supportedCiphers=" + Arrays.toString(factory.getSupportedCipherSuites()));
            log.finest(fcn_name + ": factory.defaultCiphers=" + Arrays.toString(enabledCiphers));
        }

        // Keeps the requested order and spelling; the result can be empty if nothing requested is
        // enabled.
        for (final String cipher : ciphers) {
            if ( ! cipherContains(enabledCiphers, cipher)) {
                // cipher we wanted is not supported by the system so leave it out.
                log.info(fcn_name + ": requested cipher " + cipher + " is not supported by system and will be ignored.");
                continue;
            }

            finalCiphersList.add(cipher);
            if (isFinest) {
                log.finest(fcn_name + ": adding supported cipher " + cipher);
            }
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, returning " + finalCiphersList);
        }

        final String[] finalCiphers = new String[finalCiphersList.size()];
        return finalCiphersList.toArray(finalCiphers);
    }

    private final String[] buildCipherSuitesFromProtocol(final String tlsProtocol) {

        final String fcn_name = "buildCipherSuitesFromProtocol";

        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();

        // get desired ciphers
        String[] ciphers = EMPTY_STRING_ARRAY;
        if (isFiner) {
            log.finer(fcn_name + ": enter, tlsProtocol=" + tlsProtocol);
        }

        // Protocol names match exactly and case-sensitively; anything else, such as "TLS" or
        // "TLSv1.1", gets the TLS 1.2 list.
        if ("TLSv1.2".equals(tlsProtocol)) {
            ciphers = DEFAULT_CASSANDRA_TLS12_CIPHER_SUITES;
            if (isFinest) {
                log.finest(fcn_name + ": TLSv1.2 is specified so use its default ciphers");
            }
        }
        else if ("TLSv1.3".equals(tlsProtocol)) {
            ciphers = DEFAULT_CASSANDRA_TLS13_CIPHER_SUITES;
            if (isFinest) {
                log.finest(fcn_name + ": TLSv1.3 is specified so use its default ciphers");
            }
        }
        else { // TLS 1.1, TLS 1.0, SSL or unknown protocol
               // Choose a less secure set than the highest standard
            ciphers = DEFAULT_CASSANDRA_TLS12_CIPHER_SUITES;
            if (isFinest) {
                log.finest(fcn_name + ": less secure or unknown protocol specified so use default TLSv1.2 ciphers");
            }
        }

        if (isFiner) {
            log.finer(fcn_name + ": leave, returning " + Arrays.toString(ciphers));
        }

        // This is the shared static array, not a copy; buildCipherSuites only reads it.
        return ciphers;
    }

    private boolean cipherContains(final String[] ciphers, final String searchCipher){
        for(final String cipher: ciphers){
            if(equalCipher(cipher, searchCipher)){
                return true;
            }
        }
        return false;
    }

    /**
     * Compare cipher name
     * @param cipher1
     * @param cipher2
     * @return true if ciphers are equal, false otherwise
     */
    private boolean equalCipher(final String cipher1, final String cipher2){
        return cipherName(cipher1).equals(cipherName(cipher2));
    }

    /**
     * Strips only the first matching prefix, so "SSL_RSA_WITH_AES_128_CBC_SHA" and
     * "TLS_RSA_WITH_AES_128_CBC_SHA" both compare as "RSA_WITH_AES_128_CBC_SHA".
     */
    private Object cipherName(final String cipher){
        String cipherBase = cipher;
        for (final String pfx: cipherPrefixes) {
            if (cipher.startsWith(pfx)) {
                cipherBase = cipher.substring(pfx.length());
                break;
            }
        }
        return cipherBase;
    }

    public SSLContext getSslContext(){
        return sslContext;
    }

    /**
     * Returns the internal array, so changes made by the caller affect this object.
     */
    public String[] getCipherSuites(){
        return cipherSuites;
    }

    /**
     * Result holds arr1 then arr2 in their original order; neither argument may be null.
     */
    private static String[] concatArrays(final String[] arr1, final String[] arr2) {
        final String[] newArr = new String[arr1.length+arr2.length];
        int i = 0;
        for (final String s: arr1) {
            newArr[i++] = s;
        }

        for (final String s: arr2) {
            newArr[i++] = s;
        }

        return newArr;
    }
    @Override
    public String toString() {
        return "UStoreDAOSSLOptions [sslContext=" + sslContext + ", cipherSuites=" + Arrays.toString(cipherSuites) + "]";
    }
}
