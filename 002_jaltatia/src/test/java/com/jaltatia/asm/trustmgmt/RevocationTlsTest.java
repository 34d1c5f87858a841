/*
 * Makes real TLS connections through TMRevocationSSLServerSocketFactory and
 * TMRevocationSSLSocketFactory against a CRL built once for the class. makeStoresAndCrl uses
 * keytool to create a CA, a trust store holding the CA, and two server keystores, "good" and
 * "revoked", whose certificates the CA signs. It then has the CA issue a CRL listing the revoked
 * serial, writes the settings files and points system properties at them. One test links both
 * factories end to end. Another serves the revoked certificate from a plain JDK context and
 * expects the revocation-checking client to fail the handshake. A third loads a JKS trust store
 * without a password.
 */
package com.jaltatia.asm.trustmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS through the revocation-checking socket factories. Stores and the CRL are made with the
 * JDK's keytool; the store settings reach JBossTrustMgmtUtil through the trust-management client
 * stand-in (stubs/common) as &lt;jaltatia.tm.home.dir&gt;/mgmt.properties.
 */
class RevocationTlsTest {
    /**
     * Used for every store; keytool receives it as -storepass on each call, and load opens the
     * PKCS12 files with it.
     */
    private static final String PW = "changeit";
    @TempDir
    static Path dir;

    @BeforeAll
    static void makeStoresAndCrl() throws Exception {
        // the application server registers BC-FIPS (its "DEFAULT" SecureRandom) in java.security
        Security.addProvider(new BouncyCastleFipsProvider());
        // The bc:c extension marks this certificate as a CA, so it can sign the server
        // certificates below.
        keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-keyalg", "RSA",
                "-keystore", p("ca.p12"));
        keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", p("ca.p12"), "-file", p("ca.pem"));
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", p("ca.pem"), "-keystore", p("trust.p12"));
        // Each pass gives a server keystore a key, a CSR, a certificate signed by ca, and then the
        // chain to ca.
        for (String name : new String[] {"good", "revoked"}) {
            String ks = p(name + ".p12");
            keytool("-genkeypair", "-alias", name, "-dname", "CN=localhost", "-keyalg", "RSA", "-keystore", ks);
            keytool("-certreq", "-alias", name, "-keystore", ks, "-file", p(name + ".csr"));
            keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", p("ca.p12"), "-infile", p(name + ".csr"),
                    "-outfile", p(name + ".crt"), "-ext", "san=ip:127.0.0.1");
            // ca is imported first so the signed reply imported next can be chained to a
            // certificate already in the store.
            keytool("-importcert", "-noprompt", "-alias", "ca", "-file", p("ca.pem"), "-keystore", ks);
            // Importing the signed reply under the key's own alias replaces its self-signed
            // certificate with the chain to ca.
            keytool("-importcert", "-alias", name, "-file", p(name + ".crt"), "-keystore", ks);
        }
        Files.createDirectories(dir.resolve("crl"));
        // The CRL comes after the certificates because it needs the revoked certificate's serial;
        // -id takes the serial followed by a colon and a reason code.
        X509Certificate revoked = (X509Certificate) load("revoked.p12").getCertificate("revoked");
        keytool("-gencrl", "-alias", "ca", "-keystore", p("ca.p12"), "-id", revoked.getSerialNumber() + ":1",
                "-file", p("crl/ca.crl"));

        // Both factories read key material from good.p12 and trust from trust.p12, so in the first
        // test server and client present the same certificate.
        Files.writeString(dir.resolve("mgmt.properties"), "keyStore=" + p("good.p12") + "\nkeyStoreType=PKCS12\n"
                + "keyStorePassword=" + PW + "\ntrustStore=" + p("trust.p12") + "\ntrustStoreType=PKCS12\n"
                + "trustStorePassword=" + PW + "\n");
        Files.writeString(dir.resolve("revocation.properties"),
                "REVOC_VALIDATION=MANDATORY\nREVOC_TYPE=CRL\nCHECK_METHOD=ONLY_END_ENTITY\n");
        // Set in @BeforeAll so the properties are in place before any factory is created in a
        // test.
        System.setProperty("jaltatia.tm.home.dir", dir.toString());
        System.setProperty("revocation.properties.file", p("revocation.properties"));
        System.setProperty("revocation.properties.crlLocation", p("crl"));
    }

    @Test
    void goodCertificatePassesBothFactories() throws Exception {
        // Port 0 picks a free port. accept and read block, so the server side runs on another
        // thread, and reading one byte completes the handshake on both sides.
        try (SSLServerSocket server = (SSLServerSocket) new TMRevocationSSLServerSocketFactory().createServerSocket(0)) {
            CompletableFuture<Integer> served = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    return s.getInputStream().read();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            try (SSLSocket c = (SSLSocket) new TMRevocationSSLSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
                c.getOutputStream().write(42);
                c.getOutputStream().flush();
                // get waits for the server thread; 42 arriving shows both handshakes succeeded.
                assertEquals(42, served.get().intValue());
            }
        }
    }

    @Test
    void revokedServerCertificateIsRefused() throws Exception {
        // The server uses a plain context so that it offers the revoked certificate; null trust
        // managers and random source mean the JDK defaults.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load("revoked.p12"), PW.toCharArray());
        SSLContext plain = SSLContext.getInstance("TLSv1.2");
        plain.init(kmf.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) plain.getServerSocketFactory().createServerSocket(0)) {
            CompletableFuture.runAsync(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                } catch (Exception expected) {
                    // the client aborts the handshake
                }
            });
            try (SSLSocket c = (SSLSocket) new TMRevocationSSLSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
                SSLHandshakeException e = assertThrows(SSLHandshakeException.class, c::startHandshake);
                // The message must mention revocation, so a trust failure for some other reason
                // still fails the test.
                assertTrue(e.getMessage().contains("revoked"), e.getMessage());
            }
        }
    }

    @Test
    void trustStoreLoadsWithoutPassword() throws Exception {
        // The helper appends a store password, but JKS lets KeyStore.load run with a null password
        // and only skips the integrity check.
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", p("ca.pem"), "-keystore", p("trust.jks"),
                "-storetype", "JKS");
        // Both trailing arguments are null, as with a trust store configured without a password.
        KeyStore trust = new TrustKeyManagerFactorySupplier().getTrustStore(p("trust.jks"), "JKS", null, null);
        assertTrue(trust.containsAlias("ca"));
    }

    /**
     * Absolute path of a file in the shared temp directory.
     */
    private static String p(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * Opens a PKCS12 store from the temp directory with PW.
     */
    private static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p(name))) {
            ks.load(in, PW.toCharArray());
        }
        return ks;
    }

    /**
     * Runs the keytool of the JDK running the test and appends -storepass PW, e.g. ("-exportcert",
     * …) becomes [keytool, -exportcert, …, -storepass, changeit].
     */
    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        cmd[args.length + 1] = "-storepass";
        cmd[args.length + 2] = PW;
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Merged output is read fully before waitFor so a full pipe cannot stall keytool; it also
        // serves as the message of a failed exit-code assertion.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }
}
