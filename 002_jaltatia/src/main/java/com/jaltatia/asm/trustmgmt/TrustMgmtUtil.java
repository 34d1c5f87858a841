package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.WaitStatus;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraSSLOptions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * TrustMgmtUtil provides access to Trust management support functions.
 * 
 */
public class TrustMgmtUtil {

	private static Logger log = AsmLogger.getLogger(TrustMgmtUtil.class);

	/*
	 * Keystore and Truststore properties
	 */
	/**
	 * System property for the algorithm used by the KeyManagerFactory.
	 */
	protected static final String SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM = "ssl.KeyManagerFactory.algorithm";

	/**
	 * System Property for the Keystore used for the Default SSL context
	 *
	 */
	protected static final String SYSTEM_PARAM_KEY_STORE = "javax.net.ssl.keyStore";

	/**
	 * System Property for the Keystore password
	 *
	 */
	protected static final String SYSTEM_PARAM_KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";

	/**
	 * System Property for the Keystore provider
	 */
	protected static final String SYSTEM_PARAM_KEY_STORE_PROVIDER = "javax.net.ssl.keyStoreProvider";

	/**
	 * System Property for the Keystore type
	 */
	protected static final String SYSTEM_PARAM_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";

	/**
	 * System property for the algorithm used by the TrustManagerFactory.
	 */
	protected static final String SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM = "ssl.TrustManagerFactory.algorithm";

	/**
	 * System Property for the Truststore used for the Default SSL context
	 *
	 */
	protected static final String SYSTEM_PARAM_TRUST_STORE = "javax.net.ssl.trustStore";

	/**
	 * System Property for the Truststore password
	 *
	 */
	protected static final String SYSTEM_PARAM_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	/**
	 * System Property for the Truststore provider
	 */
	protected static final String SYSTEM_PARAM_TRUST_STORE_PROVIDER = "javax.net.ssl.trustStoreProvider";

	/**
	 * System Property for the Truststore type
	 */
	protected static final String SYSTEM_PARAM_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";

	/*
	 * TLS
	 */
	/**
	 * System property for the size of the TLS ephemeral Diffie-Hellman key size
	 * that is used in DiffieHellman key exchange (in bits)
	 *
	 */
	protected static final String SYSTEM_PARAM_TLS_EPHEMERAL_DH_KEY_SIZE = "jdk.tls.ephemeralDHKeySize";

	/*
	 * Misc
	 */

	/**
	 * System Property to prefer the IPv4 stack.
	 */
	protected static final String SYSTEM_PARAM_PREFER_IPV4_STACK = "java.net.preferIPv4Stack";

	/**
	 * System Property for the client TLS protocols.
	 */
	protected static final String SYSTEM_PARAM_TLS_CLIENT_PROTOCOLS = "jdk.tls.client.protocols";

	/**
	 * System Property for the server TLS protocols.
	 */
	protected static final String SYSTEM_PARAM_TLS_SERVER_PROTOCOLS = "jdk.tls.server.protocols";

	/**
	 * System Property for the client TLS cipher suites.
	 */
	protected static final String SYSTEM_PARAM_TLS_CLIENT_CIPHER_SUITES = "jdk.tls.client.cipherSuites";

	/**
	 * System Property for the server TLS cipher suites.
	 */
	protected static final String SYSTEM_PARAM_TLS_SERVER_CIPHER_SUITES = "jdk.tls.server.cipherSuites";

	/**
	 * Enable updating of the CRL online when checking for revoked certificates
	 */
	protected static final String SUN_SYSTEM_PARAM_ENABLE_CRLDP = "com.sun.security.enableCRLDP";

	/**
	 * Check revocation of certificates
	 */
	protected static final String SUN_SYSTEM_PARAM_CHECK_REVOCATION = "com.sun.net.ssl.checkRevocation";

	/**
	 * System property for the {@link TrustKeyManagerFactorySupplier}.
	 *
	 */
	protected static final String SYSTEM_PARAM_TRUST_KEY_MANAGER_FACTORY_SUPPLIER = "com.jaltatia.mgmt.trust.TrustKeyManagerFactorySupplier";

	/**
	 * The TLS protocol version to use when creating the {@link SSLContext}
	 *
	 */
	protected static final String SYSTEM_PARAM_TLS_VERSION = "com.jaltatia.asm.trustmgmt.tlsVersion";

	/*
	 * Debugging properties
	 */

	/**
	 * System Property. For SSL debugging enable all verbose output of the SSL
	 * session.
	 */
	protected static final String SYSTEM_PARAM_JAVAX_NET_DEBUG = "javax.net.debug";

	/**
	 * System Property. For Java Security Debugging. Java security related
	 * logging.
	 */
	protected static final String SYSTEM_PARAM_JAVA_SECURITY_DEBUG = "java.security.debug";

	/*
	 * Misc JALTATIA Properties and default values
	 */

	/**
	 * ASM TM Hostname Verifier: valid values are: DEFAULT, ASM, NONE. DEFAULT =
	 * JDK default. ASM = AsmHostnameVerifier. NONE = hostname verifier that
	 * logs every hostname and defers to the JDK default.
	 *
	 */
	protected static final String SYSTEM_PARAM_ASM_TM_HOSTNAME_VERIFIER = "com.jaltatia.asm.trustmgmt.tmHostnameVerifier";

	/**
	 * Default ephemeral Diffie-Hellman key size
	 *
	 */
	protected static final String DEFAULT_TLS_EPHEMERAL_DH_KEY_SIZE = "2048";

	/**
	 * Enable Updating of the CRL Online when checking for revoked certificates
	 */
	protected static final String DEFAULT_ENABLE_CRLDP = "true";

	/**
	 * The default TLS Version
	 */
	protected static final String DEFAULT_TLS_VERSION = "TLSv1.2";

	// file whose content is used to derive the key for the store password
	private static final String idFile = "/proc/sys/kernel/random/boot_id";

	// command that prints the encrypted store password
	private static final String GETKEY_COMMAND = "/usr/bin/sudo /opt/Jaltatia/Session_Manager/bin/TMClient.sh getKey";

	// null means the default provider is used
	protected String sslContextProvider = null;

	/**
	 * The TLS protocol version to use when creating the {@link SSLContext} (e.g.
	 * "TLSv1.2").
	 * 
	 */
	protected String tlsVersion = System.getProperty(SYSTEM_PARAM_TLS_VERSION, DEFAULT_TLS_VERSION);

	/**
	 * Name of the hostnameVerifier to be used. See SYSTEM_PARAM_ASM_TM_HOSTNAME_VERIFIER
	 * definition of hostnameVerifier names and the
	 * corresponding system property.
	 * 
	 */
	protected String hostnameVerifier = null;

	// the JDK default hostname verifier, captured before any replacement
	private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	protected String getHostnameVerifier() {
		return hostnameVerifier;
	}

	/**
	 * Maps a case-insensitive verifier name onto the process-wide HttpsURLConnection default.
	 * DEFAULT leaves the current default as it is. An unknown name is logged and changes neither
	 * the field nor the default. A null name throws NullPointerException.
	 */
	protected void setHostnameVerifier(String hostnameVerifier) {

		// enter method
		String functionName = "setHostnameVerifier";

		boolean isFinerEnabled = log.isFinerEnabled();

		boolean validVerifier = true;

		if (hostnameVerifier.equalsIgnoreCase("ASM")) {
			// Replaces the default for every HttpsURLConnection created afterwards in this JVM,
			// not just for this instance.
			HttpsURLConnection.setDefaultHostnameVerifier(new AsmHostnameVerifier());
		} else if (hostnameVerifier.equalsIgnoreCase("NONE")) {
			this.hostnameVerifier = hostnameVerifier;
			// The NONE verifier logs every hostname at info level, then defers to the verifier
			// captured when this class was initialized. It keeps that behavior even if ASM was
			// installed earlier.
			HostnameVerifier loggingVerifier = new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					log.info("NONE HostnameVerifier called. hostname=" + hostname);
					return platformHostnameVerifier.verify(hostname, session);
				}
			};
			HttpsURLConnection.setDefaultHostnameVerifier(loggingVerifier);
		} else if (!hostnameVerifier.equalsIgnoreCase("DEFAULT")) {
			validVerifier = false;
		}

		if (validVerifier) {
			this.hostnameVerifier = hostnameVerifier;
		} else {
			// log the error.
			log.error("setHostnameVerifier: Ignored unsupported hostnameVerifier=" + hostnameVerifier);
		}

		// leave method
		if (isFinerEnabled) {
			log.finer("setHostnameVerifier: hostnameVerifier=" + getHostnameVerifier());
		}
	}

	/*
	 * Instance members
	 */

	private static volatile TrustMgmtUtil instance = null;

	protected TrustMgmtUtil() {

		// enter method
		String functionName = "TrustMgmtUtil";

		boolean isFinerEnabled = log.isFinerEnabled();

		// Order matters: property defaults are filled first, then the verifier name is read from
		// its system property. Both steps change JVM-wide state, and each new instance repeats
		// them.
		initSystemParameters();

		// Set the Jaltatia specific HostnameVerifier
		String hostnameVerifier = System.getProperty(SYSTEM_PARAM_ASM_TM_HOSTNAME_VERIFIER, "DEFAULT");

		setHostnameVerifier(hostnameVerifier);

		// leave method
		if (isFinerEnabled) {
			log.finer("TrustMgmtUtil: leave. instantiated. ");
		}

	}

	/**
	 * Factory method for TrustMgmtUtil that prevents instantiation directly
	 *
	 * @return TrustMgmtUtil instance
	 */
	public static synchronized TrustMgmtUtil getInstance() {
		// Lazily creates one shared instance. The method is synchronized so concurrent first calls
		// do not each run the constructor's JVM-wide setup.
		if (instance == null) {
			instance = new TrustMgmtUtil();
		}
		return instance;
	}

	/**
	 * Set defaults for the security-related parameters.
	 *
	 */
	protected void initSystemParameters() {

		// enter method
		String functionName = "initSystemParameters";

		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("initSystemParameters: entered.");
		}

		// These defaults only fill unset properties, so values given on the command line take
		// precedence. The ephemeral DH size is 2048 bits unless overridden.
		setSystemPropertyIfNull(SYSTEM_PARAM_TLS_EPHEMERAL_DH_KEY_SIZE, DEFAULT_TLS_EPHEMERAL_DH_KEY_SIZE);
		setSystemPropertyIfNull(SUN_SYSTEM_PARAM_ENABLE_CRLDP, DEFAULT_ENABLE_CRLDP);

		// leave method
		if (isFinerEnabled) {
			log.finer("initSystemParameters: leave.");
		}
	}

	/*
	 * Crypt and trust management support.
	 */

	/**
	 * Get the cipher
	 *
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	public Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// A new FIPS provider object is passed in on every call rather than looked up by name. The
		// cipher therefore comes from BouncyCastle FIPS regardless of the registered provider
		// order.
		return Cipher.getInstance("AES/CBC/PKCS5Padding",
								  new BouncyCastleFipsProvider());
	}

	/**
	 * Encrypt/decrypt the truststore or keystore password using the boot_id in
	 * /proc/sys/kernel/random/boot_id
	 *
	 * @param ksPassword
	 *            A byte[] containing either the plaintext password or the same
	 *            password encrypted
	 * @param isEncrypt
	 *            If true, encrypt. If false, decrypt.
	 * @return If isEncrypt is true returns the ksPassword encrypted. If
	 *         isEncrypt is false, returns the ksPassword decrypted.
	 * @throws java.lang.Exception
	 *             If unable to read the boot_id, the hashing fails,
	 *             NoSuchAlgorithmException, NoSuchPaddingException,
	 *             UnsupportedEncodingException, InvalidKeyException,
	 *             IllegalBlockSizeException, BadPaddingException,
	 *             InvalidAlgorithmParameterException
	 */
	public byte[] crypto(byte[] ksPassword,
						 boolean isEncrypt) throws Exception {
		// enter method
		String functionName = "crypto";

		boolean isFinerEnabled = log.isFinerEnabled();

		// Derives an AES key and IV from the first line of the boot_id file and runs the input
		// through AES/CBC/PKCS5Padding in the chosen direction. The file is reread on every call.
		File bootId = new File(idFile);
		String keyString = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(bootId));
			keyString = reader.readLine();
		} catch (Exception e) {
			// Open and read failures are printed to stderr and rethrown unchanged, so callers see
			// the original exception type.
			System.err.println("crypto: Unable to find key file!");
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore exception for close
				}
			}
		}
		// readLine returns null for an empty file. Without this check, the replace below would
		// throw a NullPointerException instead of this message.
		if (keyString == null) {
			throw new Exception("crypto: Unable to read key file!");
		}
		Mac sha256hmac = Mac.getInstance("HmacSHA256");
		// HMAC keyed with the boot_id without dashes
		final SecretKeySpec secretKey = new SecretKeySpec(keyString.replace("-", "").getBytes("UTF-8"), "HmacSHA256");
		// The HMAC key is the boot_id line with its dashes removed, while the data hashed below
		// keeps the dashes. Both the AES key and the IV come from this one keyed Mac.
		sha256hmac.init(secretKey);

		// hash of the boot_id line is the key used in the AES/CBC/PKCS5Padding Cipher
		byte bootIdBytes[] = new byte[keyString.getBytes().length + 1];
		System.arraycopy(keyString.getBytes("UTF-8"), 0, bootIdBytes, 0, keyString.getBytes().length);
		// The hashed message is the boot_id line plus a trailing '\n'; a 36-character line gives
		// 37 bytes. The sizes use the platform charset and the copy uses UTF-8, and the two agree
		// only while the line is ASCII.
		bootIdBytes[keyString.getBytes().length] = '\n';
		// HmacSHA256 yields 32 bytes, so the AES key is 256 bits. doFinal also resets the Mac, so
		// the same keyed instance can be reused below for the IV.
		byte[] key = sha256hmac.doFinal(bootIdBytes);
		// The IV input is the same message written twice, so 37 bytes become 74. It therefore
		// hashes to a value different from the key.
		int len = bootIdBytes.length * 2;
		byte[] bootIdBytesForIV = new byte[len];
		System.arraycopy(bootIdBytes, 0, bootIdBytesForIV, 0, bootIdBytes.length);
		System.arraycopy(bootIdBytes, 0, bootIdBytesForIV, bootIdBytes.length, bootIdBytes.length);
		byte[] bootIdForIVHash = sha256hmac.doFinal(bootIdBytesForIV);
		byte[] iv = new byte[16];
		// AES/CBC needs a 16-byte IV, so only the first 16 of the 32 HMAC bytes are kept.
		System.arraycopy(bootIdForIVHash, 0, iv, 0, iv.length);
		// Initialize Cipher and encrypt or decrypt
		Cipher cipher = getCipher(); // AES/CBC/PKCS5Padding from the
										// BouncyCastle FIPS provider

		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

		// Key and IV depend only on the boot_id, so the same password always encrypts to the same
		// bytes. Data encrypted under one boot_id will not decrypt to the original under another.
		if (isEncrypt) {
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
		} else {
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		}

		byte[] encryptedData = cipher.doFinal(ksPassword);

		// Leave method
		if (isFinerEnabled) {
			log.finer("crypto: leave. returning encryptedData.length" + encryptedData.length
					+ ", ksPassword.length=" + ksPassword.length
					+ ", isEncrypt=" + isEncrypt);
		}

		return encryptedData;
	}

	/**
	 * Retrieve the password for the keystore and truststore
	 *
	 * @return the password retrieved
	 */
	public byte[] getStoreString() throws IOException, InterruptedException {
		// enter method
		String functionName = "getStoreString";

		boolean isFinerEnabled = log.isFinerEnabled();

		// Returns the raw helper output for crypto to decrypt. If the command prints nothing, the
		// result is an empty array, not null.
		byte[] result = null;
		InputStream inputStream = null;
		Process process = null;
		// Starts the helper through sudo on every call. An IOException is thrown if the process
		// cannot be started.
		process = Runtime.getRuntime().exec(GETKEY_COMMAND);
		try {
			inputStream = process.getInputStream();
			// All of stdout is drained before waitFor. Otherwise the child could block on a full
			// pipe while this thread waits for it to exit.
			result = streamToByteArray(inputStream);
		} finally {
			if (result == null) {
				// the read did not complete, so the helper is not waited for
				process.destroy();
				process.getErrorStream().close();
				process.getOutputStream().close();
			}
			inputStream.close();
		}

		// Wait for the process to complete
		final int wStatus;
		try {
			wStatus = process.waitFor();
		} finally {
			process.getErrorStream().close();
			process.getOutputStream().close();
		}

		// Only a normal exit with status 0 returns the output. A signal or a non-zero code becomes
		// a RuntimeException, which getStoragePassword logs and turns into null.
		if (WaitStatus.WIFEXITED(wStatus) && WaitStatus.WEXITSTATUS(wStatus) == 0) {
			if (isFinerEnabled) {
				if (result != null) {
					log.finer("getStoreString: leave. result.length=" + result.length);
				} else {
					log.finer("getStoreString: leave .result=null");
				}
			}
			return result;

		} else {
			final String msg = "getStoreString: Command \"" + GETKEY_COMMAND
					+ "\" did not execute properly, status="
					+ WaitStatus.asString(wStatus);
			log.error(msg);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and keeps everything in memory. Closing a
	 * ByteArrayOutputStream has no effect, so size() and toByteArray() still work afterwards.
	 */
	private byte[] streamToByteArray(InputStream stream) throws IOException {

		// enter method
		String functionName = "streamToByteArray";

		boolean isFinestEnabled = log.isFinestEnabled();

		ByteArrayOutputStream os = null;
		try {
			byte[] buffer = new byte[1024];
			os = new ByteArrayOutputStream();
			int bytesRead = 0;
			// read bytes from stream, and store them in buffer
			while ((bytesRead = stream.read(buffer)) != -1) {
				// Writes bytes from byte array (buffer) into output stream.
				os.write(buffer, 0, bytesRead);
			}
			os.flush();
		} finally {
			os.close();
		}

		// leave method
		if (isFinestEnabled) {
			log.finest("streamToByteArray: leave. os.size()=" + os.size());
		}

		return os.toByteArray();
	}

	/**
	 * Retrieves and decrypts the keystore and truststore password.
	 * 
	 * @return Returns the decrypted password as a byte[], of null if the
	 *         password cannot be obtained.
	 */
	protected byte[] getStoragePassword() {

		// enter method
		String functionName = "getStoragePassword";

		boolean isFinerEnabled = log.isFinerEnabled();

		byte[] result = null;

		// Every failure is logged and turns into a null result rather than an exception. This
		// includes a RuntimeException from a failed helper command and any decryption error.
		try {
			result = crypto(getStoreString(), false);
		} catch (IOException ioe) {
			final String msg = "getStoragePassword: crypto failed to access the file!";
			log.error(msg, ioe);
		} catch (InterruptedException ie) {
			final String msg = "getStoragePassword: Interrupted while accessing the file!";
			log.error(msg, ie);
		} catch (Exception e) {
			// Catch-all for any exception thrown by crypto(...)
			final String msg = "getStoragePassword: Exception while accessing the file!";
			log.error(msg, e);
		}
		if (result == null) {
			log.error("getStoragePassword: leave. result=null");
		} else {
			// leave method
			if (isFinerEnabled) {
				log.finer("getStoragePassword: leave. result.length=" + result.length);
			}
		}
		return result;
	}

	/**
	 * Retrieve the decrypted password
	 * 
	 * @return If unable to decrypt return null, otherwise the decrypted
	 *         password as a String
	 */
	protected String getStoragePasswordAsString() {

		// enter method
		String functionName = "getStoragePasswordAsString";

		boolean isFinerEnabled = log.isFinerEnabled();

		String result = null;

		byte[] decryptedData = getStoragePassword();

		if (decryptedData != null) {
			// convert the byte[] into String
			try {
				// use trim() to remove any trailing newline character
				result = new String(decryptedData, "UTF-8").trim();
			} catch (UnsupportedEncodingException uee) {
				final String msg = "getStoragePasswordAsString: Cannot convert";
				log.error(msg, uee);
			}
			// clear the decrypted password bytes
			for (int j = 0; j < decryptedData.length; j++) {
				// The decrypted byte copy is zeroed once the String has been built, on both the
				// success and the conversion-failure paths.
				decryptedData[j] = 0;
			}
		}

		// leave method
		if (isFinerEnabled) {
			if (result != null) {
				log.finer("getStoragePasswordAsString: leave. result.length()=" + result.length());
			} else {
				log.finer("getStoragePasswordAsString: leave. result=null");
			}
		}
		return result;
	}

	/*
	 * SSL Context support
	 */

	/**
	 * Creates an {@link SSLContext} without revocation checks.
	 *
	 * @return the {@link SSLContext} that was created, or null on error.
	 *
	 */
	protected SSLContext getSSLContext() {
		// Builds from the configured stores without revocation checks. Unlike the
		// createDefaultSSLContext methods, it does not install the result as the JVM default.
		final boolean useRevocationAwareSSLContext = false;

		return createSSLContext(useRevocationAwareSSLContext);
	}

	/**
	 * Get the configured algorithm to use for instantiating instances of
	 * KeyManagerFactory. If the property is not set, then the default
	 * KeyManagerFactory algorithm is returned.
	 *
	 * @return The algorithm (e.g., "SunX509").
	 */
	public String getKeyManagerFactoryAlgorithm() {
		return System.getProperty(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM,
								  KeyManagerFactory.getDefaultAlgorithm());
	}

	/**
	 * Get the configured password to use for instantiating instances of
	 * KeyStore.
	 *
	 * @return The password.
	 */
	protected String getKeyStorePassword() {
		// Java evaluates the default argument before the lookup. The helper command and the
		// decryption therefore run on every call, even when the property is set; a set property
		// still wins.
		return System.getProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD,
								  getStoragePasswordAsString());
	}

	/**
	 * Get the configured path to the keystore.
	 *
	 * @return The path name
	 */
	protected String getKeyStorePath() {
		return System.getProperty(SYSTEM_PARAM_KEY_STORE, null);
	}

	/**
	 * Get the configured keyStore provider
	 * 
	 * @return The provider or null if the default should be used.
	 */
	public String getKeyStoreProvider() {
		return System.getProperty(SYSTEM_PARAM_KEY_STORE_PROVIDER, null);
	}

	/**
	 * Get the configured keyStore type
	 * 
	 * @return The keyStore type, or if not configured use the default.
	 */
	protected String getKeyStoreType() {
		return System.getProperty(SYSTEM_PARAM_KEY_STORE_TYPE, KeyStore.getDefaultType());
	}

	/**
	 * Set the TLS version to use when creating the {@link SSLContext}
	 *
	 * @param tlsVersion
	 *            TLS Version to use
	 */
	public void setTlsVersion(String tlsVersion) {
		// Affects only contexts created after this call. The system property is read only once,
		// when the instance is built.
		this.tlsVersion = tlsVersion;
	}

	/**
	 * Get the TLS version to use when creating the {@link SSLContext}.
	 *
	 * @return TLS Version
	 */
	public String getTlsVersion() {
		return tlsVersion;
	}

	/**
	 * Get the configured algorithm to use for instantiating instances of
	 * TrustManagerFactory. If the property is not set, then the default
	 * TrustManagerFactory algorithm is returned.
	 *
	 * @return The algorithm (e.g., "SunX509").
	 */
	public String getTrustManagerFactoryAlgorithm() {
		return System.getProperty(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM,
								  TrustManagerFactory.getDefaultAlgorithm());
	}

	/**
	 * Get the configured password to use for instantiating instances of
	 * TrustStore.
	 *
	 * @return The password. If not configured, the decrypted storage
	 *         password is used.
	 */
	protected String getTrustStorePassword() {
		// As with the key store password, the decrypted default is computed before the property is
		// checked, and the property wins when present.
		return System.getProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD,
								  getStoragePasswordAsString());
	}

	/**
	 * Get the configured path to the Truststore.
	 *
	 * @return The path name, returns null if not configured.
	 */
	protected String getTrustStorePath() {
		// Null means no trust store is configured, and createSSLContext then skips building trust
		// managers.
		return System.getProperty(SYSTEM_PARAM_TRUST_STORE, null);
	}

	/**
	 * Get the configured trustStore provider.
	 * 
	 * @return The provider or null if the default should be used.
	 */
	public String getTrustStoreProvider() {
		return System.getProperty(SYSTEM_PARAM_TRUST_STORE_PROVIDER, null);
	}

	/**
	 * Get the configured trustStore type.
	 *
	 * @return The trustStore type, or if not configured use the default.
	 */
	protected String getTrustStoreType() {
		return System.getProperty(SYSTEM_PARAM_TRUST_STORE_TYPE, KeyStore.getDefaultType());
	}

	/**
	 * Get the configured provider when instantiating an SSLContext.
	 *
	 * @return The methods configured SSL context provider, null indicates the default should be used.
	 */
	public String getSSLContextProvider() {
		return sslContextProvider;
	}

	/**
	 * Returns the per-process SSLOptions instance definition.
	 *
	 * @return {@link CassandraSSLOptions}
	 */
	public CassandraSSLOptions getSSLOptions() {
		// Revocation checking is off in this convenience form.
		final boolean useRevocationAwareSSLContext = false;

		return getSSLOptions(useRevocationAwareSSLContext);
	}

	/**
	 * Create a {@link SSLContext} based on the configured TLS version, trust
	 * store, and key store configuration, set it as the default SSLContext
	 * and wrap it in {@link CassandraSSLOptions}.
	 *
	 * @param useRevocationAwareSSLContext
	 *            If true, then enable revocation checks.
	 * @return {@link CassandraSSLOptions} The options that were created, or
	 *         null on error
	 */
	public CassandraSSLOptions getSSLOptions(boolean useRevocationAwareSSLContext) {

		// enter method
		String functionName = "getSSLOptions";

		boolean isFinerEnabled = log.isFinerEnabled();

		CassandraSSLOptions sslOptions = null;
		// On success, the new context replaces the JVM-wide default SSLContext before it is
		// wrapped. On failure, the default is left as it was and null is returned.
		SSLContext sslContext = createSSLContext(useRevocationAwareSSLContext);

		if (sslContext != null) {
			// Set the default SSLContext
			SSLContext.setDefault(sslContext);
			sslOptions = new CassandraSSLOptions(sslContext);
			if (isFinerEnabled) {
				log.finer("getSSLOptions: leave. Created CassandraSSLOptions. useRevocationAwareSSLContext="
						+ useRevocationAwareSSLContext + ", sslOptions="
						+ sslOptions);
			}
		} else {
			log.error("getSSLOptions: leave. Could not Create CassandraSSLOptions. useRevocationAwareSSLContext="
					+ useRevocationAwareSSLContext);
		}
		return sslOptions;
	}

	/**
	 * Create a default {@link SSLContext} based on the configured TLS version,
	 * trust store, and key store configuration.
	 *
	 * @return {@link SSLContext} The sslContext that was created
	 */
	public SSLContext createDefaultSSLContext() {

		// enter method
		String functionName = "createDefaultSSLContext";

		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createDefaultSSLContext: entered.");
		}

		// Once installed, the context is returned by SSLContext.getDefault() anywhere in the JVM,
		// so connections opened elsewhere use it too.
		SSLContext sslContext = getSSLContext();
		if (sslContext != null) {

			// Set the new default SSLContext
			SSLContext.setDefault(sslContext);
			// leave method
			if (isFinerEnabled) {
				log.finer("createDefaultSSLContext: leave. Created Default SSLContext., sslContext=" + sslContext);
			}
		} else {
			// The default SSLContext has not been changed
			log.error("createDefaultSSLContext: Error creating Default SSLContext. " + toString());
		}

		return sslContext;
	}

	/**
	 * Create a default {@link SSLContext} based on the configured TLS version,
	 * trust store, and key store configuration and set the default SSLContext.
	 *
	 * @param useRevocationAwareSSLContext
	 *            If true, then enable revocation checks.
	 * @return {@link SSLContext} The sslContext that was created
	 */
	public SSLContext createDefaultSSLContext(boolean useRevocationAwareSSLContext) {

		// enter method
		String functionName = "createDefaultSSLContext";

		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createDefaultSSLContext: entered. useRevocationAwareSSLContext="
					+ useRevocationAwareSSLContext);
		}
		// The context becomes the JVM default only when creation succeeded; a null result leaves
		// the previous default in place.
		SSLContext sslContext = createSSLContext(useRevocationAwareSSLContext);
		if (sslContext != null) {
			// Set the default SSLContext
			SSLContext.setDefault(sslContext);
			// leave method
			if (isFinerEnabled) {
				log.finer("createDefaultSSLContext: leave. Created Default SSLContext. useRevocationAwareSSLContext="
						+ useRevocationAwareSSLContext + ", sslContext=" + sslContext);
			}
		} else {
			// The default SSLContext has not been changed
			log.error("createDefaultSSLContext: leave. Error creating Default SSLContext. useRevocationAwareSSLContext="
					+ useRevocationAwareSSLContext);
		}
		return sslContext;
	}

	/**
	 * Create a default {@link SSLContext} based on the configured TLS version,
	 * trust store, and key store configuration and set the default SSLContext.
	 * The configuration is augmented with the provided trust store
	 * and useRevocationAwareSSLContext information
	 *
	 * @param trustStorePath
	 *            Path to the trust store file
	 * @param trustStoreType
	 *            Type (JKS, PKCS12 or BCFKS) of the trust store
	 * @param trustStoreProvider
	 *            The provider for the trust store
	 * @param trustStorePassword
	 *            The password for the trust store
	 * @param useRevocationAwareSSLContext
	 *            If true, then enable revocation checks.
	 * @return {@link SSLContext} The sslContext that was created
	 */
	public SSLContext createDefaultSSLContext(
											  String trustStorePath,
											  String trustStoreType,
											  String trustStoreProvider,
											  String trustStorePassword,
											  boolean useRevocationAwareSSLContext) {

		// enter method
		String functionName = "createDefaultSSLContext";

		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createDefaultSSLContext: entered. trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider
					+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext);
		}
		// Only the trust side comes from the arguments here; the key store is left empty by the
		// overload called.
		SSLContext sslContext = createSSLContext(trustStorePath,
				trustStoreType,
				trustStoreProvider,
				trustStorePassword,
				useRevocationAwareSSLContext);
		if (sslContext != null) {
			// Set the default SSLContext
			SSLContext.setDefault(sslContext);
			// leave method
			if (isFinerEnabled) {
				log.finer("createDefaultSSLContext: leave. Created Default SSLContext. trustStorePath="
						+ trustStorePath + ", trustStoreType=" + trustStoreType
						+ ", trustStoreProvider=" + trustStoreProvider
						+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext
						+ ", sslContext=" + sslContext);
			}
		} else {
			// The default SSLContext has not been changed
			log.error("createDefaultSSLContext: leave. Error creating Default SSLContext. trustStorePath="
					+ trustStorePath + ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider
					+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext);
		}

		return sslContext;
	}

	/**
	 * Create a default {@link SSLContext} based on the configured TLS version,
	 * trust store, and key store configuration and set the default SSLContext.
	 * The configuration is augmented with the provided trust store, key store
	 * and useRevocationAwareSSLContext information
	 *
	 * @param trustStorePath
	 *            Path to the trust store file
	 * @param trustStoreType
	 *            Type (JKS, PKCS12 or BCFKS) of the trust store
	 * @param trustStoreProvider
	 *            The provider for the trust store
	 * @param trustStorePassword
	 *            The password for the trust store
	 * @param keyStorePath
	 *            Path to the key store file
	 * @param keyStoreType
	 *            Type (JKS, PKCS12 or BCFKS) of the key store
	 * @param keyStoreProvider
	 *            The provider for the key store
	 * @param keyStorePassword
	 *            The password for the key store
	 * @param useRevocationAwareSSLContext
	 *            If true, then enable revocation checks.
	 * @return {@link SSLContext} The sslContext that was created
	 */
	public SSLContext createDefaultSSLContext(String trustStorePath,
											  String trustStoreType,
											  String trustStoreProvider,
											  String trustStorePassword,
											  String keyStorePath,
											  String keyStoreType,
											  String keyStoreProvider,
											  String keyStorePassword,
											  boolean useRevocationAwareSSLContext) {

		// enter method
		String functionName = "createDefaultSSLContext";

		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createDefaultSSLContext: entered. trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider
					+ ", keyStorePath=" + keyStorePath
					+ ", keyStoreType=" + keyStoreType
					+ ", keyStoreProvider=" + keyStoreProvider
					+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext);
		}
		// All store settings come from the arguments; only the TLS version, the factory algorithms
		// and the context provider are still read from configuration.
		SSLContext sslContext = createSSLContext(trustStorePath,
				trustStoreType,
				trustStoreProvider,
				trustStorePassword,
				keyStorePath,
				keyStoreType,
				keyStoreProvider,
				keyStorePassword,
				useRevocationAwareSSLContext);
		if (sslContext != null) {
			// Set the default SSLContext
			SSLContext.setDefault(sslContext);
			// leave method
			if (isFinerEnabled) {
				log.finer("createDefaultSSLContext: leave. Created Default SSLContext. trustStorePath="
						+ trustStorePath + ", trustStoreType=" + trustStoreType
						+ ", trustStoreProvider=" + trustStoreProvider
						+ ", keyStorePath=" + keyStorePath
						+ ", keyStoreType=" + keyStoreType
						+ ", keyStoreProvider=" + keyStoreProvider
						+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext
						+ ", sslContext=" + sslContext);
			}
		} else {
			// The default SSLContext has not been changed
			log.error("createDefaultSSLContext: leave. Error creating Default SSLContext. trustStorePath="
					+ trustStorePath + ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider
					+ ", keyStorePath=" + keyStorePath
					+ ", keyStoreType=" + keyStoreType
					+ ", keyStoreProvider=" + keyStoreProvider
					+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext);
		}

		return sslContext;
	}

	/**
	 * Create a {@link SSLContext} based on the configured TLS version, trust
	 * store, and key store configuration. If revocation checks are requested
	 * then a revocation aware SSLContext will be constructed.
	 *
	 * @param useRevocationAwareSSLContext
	 *            If true, then enable revocation checks.
	 * @return {@link SSLContext} The sslContext that was created
	 */
	public SSLContext createSSLContext(boolean useRevocationAwareSSLContext) {

		// enter method
		String functionName = "createSSLContext";
		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createSSLContext: entered. useRevocationAwareSSLContext=" + useRevocationAwareSSLContext);
		}

		// get the trust store parameters
		String trustStorePath = getTrustStorePath();
		String trustStoreType = getTrustStoreType();
		String trustStoreProvider = getTrustStoreProvider();
		// Each password getter runs the helper command and decrypts on its own, so one call here
		// runs the command twice.
		String trustStorePassword = getTrustStorePassword();

		// get the key store parameters
		String keyStorePath = getKeyStorePath();
		String keyStoreType = getKeyStoreType();
		String keyStoreProvider = getKeyStoreProvider();
		String keyStorePassword = getKeyStorePassword();

		// create the SSL Context
		SSLContext sslContext = createSSLContext(trustStorePath,
												 trustStoreType,
												 trustStoreProvider,
												 trustStorePassword,
												 keyStorePath,
												 keyStoreType,
												 keyStoreProvider,
												 keyStorePassword,
												 useRevocationAwareSSLContext);
		return sslContext;
	}

	/**
	 * Create a {@link SSLContext} based on the configured TLS version and the
	 * provided trust store. If revocation checks are requested
	 * then a revocation aware SSLContext will be constructed.
	 *
	 * @param trustStorePath
	 *            Path to the trust store file
	 * @param trustStoreType
	 *            Type (JKS, PKCS12 or BCFKS) of the trust store
	 * @param trustStoreProvider
	 *            The provider for the trust store
	 * @param trustStorePassword
	 *            The password for the trust store
	 * @param useRevocationAwareSSLContext
	 *            If true, then enable revocation checks.
	 * @return {@link SSLContext} The sslContext that was created
	 */
	public SSLContext createSSLContext(String trustStorePath,
									   String trustStoreType,
									   String trustStoreProvider,
									   String trustStorePassword,
									   boolean useRevocationAwareSSLContext) {

		// enter method
		String functionName = "createSSLContext";
		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createSSLContext: entered. trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider
					+ ", trustStorePassword<hidden>,"
					+ " useRevocationAwareSSLContext=" + useRevocationAwareSSLContext);
		}

		// the keystore information is not used
		String keyStorePath = null;
		String keyStoreType = null;
		String keyStoreProvider = null;
		String keyStorePassword = null;

		// Passing null key store values means the key store properties are never consulted by this
		// overload.
		SSLContext sslContext = createSSLContext(trustStorePath,
												 trustStoreType,
												 trustStoreProvider,
												 trustStorePassword,
												 keyStorePath,
												 keyStoreType,
												 keyStoreProvider,
												 keyStorePassword,
												 useRevocationAwareSSLContext);

		return sslContext;
	}

	/**
	 * Create a {@link SSLContext} based on the configured TLS version and the
	 * provided trust store and key store. If revocation checks are requested
	 * then a revocation aware SSLContext will be constructed.
	 *
	 * @param trustStorePath
	 *            Path to the trust store file
	 * @param trustStoreType
	 *            Type (JKS, PKCS12 or BCFKS) of the trust store
	 * @param trustStoreProvider
	 *            The provider for the trust store
	 * @param trustStorePassword
	 *            The password for the trust store
	 * @param keyStorePath
	 *            Path to the key store file
	 * @param keyStoreType
	 *            Type (JKS, PKCS12 or BCFKS) of the key store
	 * @param keyStoreProvider
	 *            The provider for the key store
	 * @param keyStorePassword
	 *            The password for the key store
	 * @param useRevocationAwareSSLContext
	 *            If true, then enable revocation checks.
	 * @return {@link SSLContext} The sslContext that was created
	 */
	public SSLContext createSSLContext(String trustStorePath,
									   String trustStoreType,
									   String trustStoreProvider,
									   String trustStorePassword,
									   String keyStorePath,
									   String keyStoreType,
									   String keyStoreProvider,
									   String keyStorePassword,
									   boolean useRevocationAwareSSLContext) {

		// enter method
		String functionName = "createSSLContext";
		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createSSLContext: entered. trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider
					+ ", trustStorePassword=<hidden>"
					+ ", keyStorePath=" + keyStorePath
					+ ", keyStoreType=" + keyStoreType
					+ ", keyStoreProvider=" + keyStoreProvider
					+ ", keyStorePassword=<hidden>"
					+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext);
		}

		// get the keystore and truststore algorithms
		String trustManagerFactoryAlgorithm = getTrustManagerFactoryAlgorithm();
		String keyManagerFactoryAlgorithm = getKeyManagerFactoryAlgorithm();

		// get remaining TLS parameters
		String tlsVersion = getTlsVersion();
		String sslContextProvider = getSSLContextProvider();

		SSLContext sslContext = createSSLContext(trustStorePath,
												 trustStoreType,
												 trustStoreProvider,
												 trustStorePassword,
												 trustManagerFactoryAlgorithm,
												 keyStorePath,
												 keyStoreType,
												 keyStoreProvider,
												 keyStorePassword,
												 keyManagerFactoryAlgorithm,
												 tlsVersion,
												 sslContextProvider,
												 useRevocationAwareSSLContext);

		return sslContext;
	}

	/**
	 * Create a {@link SSLContext} based on the provided arguments. If
	 * revocation checks are requested then a revocation aware
	 * {@link TrustManagerFactory} will be constructed.
	 *
	 * @param trustStorePath
	 *            Path to the trust store file
	 * @param trustStoreType
	 *            Type (JKS, PKCS12 or BCFKS) of the trust store
	 * @param trustStoreProvider
	 *            The provider for the trust store
	 * @param trustStorePassword
	 *            The password for the trust store
	 * @param trustManagerFactoryAlgorithm
	 *            Trust manager algorithm
	 * @param keyStorePath
	 *            Path to the key store file
	 * @param keyStoreType
	 *            Type (JKS, PKCS12 or BCFKS) of the key store
	 * @param keyStoreProvider
	 *            The provider for the key store
	 * @param keyStorePassword
	 *            The password for the key store
	 * @param keyManagerFactoryAlgorithm
	 *            Key manager algorithm
	 * @param tlsVersion
	 *            TLS version. If not specified use the default TLS version.
	 * @param sslContextProvider
	 *            SSLContext provider name. If not specified use the default TLS
	 *            provider.
	 * @param useRevocationAwareSSLContext
	 *            If true, then enable revocation checks.
	 * @return {@link SSLContext} The sslContext that was created, or null on
	 *         error
	 */
	public SSLContext createSSLContext(String trustStorePath,
									   String trustStoreType,
									   String trustStoreProvider,
									   String trustStorePassword,
									   String trustManagerFactoryAlgorithm,
									   String keyStorePath,
									   String keyStoreType,
									   String keyStoreProvider,
									   String keyStorePassword,
									   String keyManagerFactoryAlgorithm,
									   String tlsVersion,
									   String sslContextProvider,
									   boolean useRevocationAwareSSLContext) {
		// enter method
		String functionName = "createSSLContext";

		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createSSLContext: entered. trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider
					+ ", trustStorePassword=<hidden>"
					+ ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
					+ ", keyStorePath=" + keyStorePath
					+ ", keyStoreType=" + keyStoreType
					+ ", keyStoreProvider=" + keyStoreProvider
					+ ", keyStorePassword=<hidden>"
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm
					+ ", tlsVersion=" + tlsVersion
					+ ", sslContextProvider=" + sslContextProvider
					+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext);
		}

		SSLContext sslContext = null;
		// Every failure here is logged and turned into null, including any from the factory
		// supplier. Callers must check for null rather than catch.
		try {

			// A new supplier is created for each context; nothing is cached between calls.
			TrustKeyManagerFactorySupplier tkfs = new TrustKeyManagerFactorySupplier();
			TrustManagerFactory tmf = null;
			KeyManagerFactory kmf = null;

			// Initialize the TrustManagerFactory if we are doing trust
			// management
			if (trustStorePath != null) {
				tmf = tkfs.getTrustMgrFactory(trustStorePath,
											  trustStoreType,
											  trustStoreProvider,
											  trustStorePassword,
											  trustManagerFactoryAlgorithm,
											  useRevocationAwareSSLContext);
			}
			// Initialize the KeyManagerFactory if we are checking keystore
			if (keyStorePath != null) {
				// The same rule applies to the key store: a null path means no key managers from
				// this code are supplied to init.
				kmf = tkfs.getKeyMgrFactory(keyStorePath, keyStoreType, keyStoreProvider, keyStorePassword, keyManagerFactoryAlgorithm);
			}

			// Create the SSL Context
			sslContext = createSSLContext(tmf, kmf, tlsVersion, sslContextProvider);

			// leave method - reported in createSSLContext
		} catch (Exception e) {
			// log the error and return null
			log.error("createSSLContext: Error creating SSLContext. trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider
					+ ", trustStorePassword=<hidden>"
					+ ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
					+ ", keyStorePath=" + keyStorePath
					+ ", keyStoreType=" + keyStoreType
					+ ", keyStoreProvider=" + keyStoreProvider
					+ ", keyStorePassword=<hidden>"
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm
					+ ", tlsVersion=" + tlsVersion
					+ ", sslContextProvider=" + sslContextProvider
					+ ", useRevocationAwareSSLContext=" + useRevocationAwareSSLContext
					+ "," + toString()
					+ ", exception=" + e,
					e);
		}

		return sslContext;
	}

	/**
	 * Create a SSL Context based on the provided arguments
	 *
	 * @param trustManagerFactory
	 *            The trust manager factory for the trust store.
	 *            Optional, if not specified then use default TrustManager
	 * @param keyManagerFactory
	 *            The key manager factory for the key store. Optional, if not specified
	 *            then use default KeyManager.
	 * @param tlsVersion
	 *            The TLS version (e.g. "TLSv1.2"). If null use the configured
	 *            TLS version.
	 * @param sslContextProvider
	 *            The provider of the SSLContext. If null use the default
	 *            provider
	 * @return {@link SSLContext} The sslContext that was created
	 * @throws NoSuchProviderException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public SSLContext createSSLContext(TrustManagerFactory trustManagerFactory,
									   KeyManagerFactory keyManagerFactory,
									   String tlsVersion,
									   String sslContextProvider) throws NoSuchProviderException, KeyManagementException, NoSuchAlgorithmException {

		// enter method
		String functionName = "createSSLContext";
		boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer("createSSLContext: entered. trustManagerFactory="
					+ trustManagerFactory + ", keyManagerFactory="
					+ keyManagerFactory + ", tlsVersion=" + tlsVersion + ", "
					+ "contextProvider=" + sslContextProvider);
		}

		// if tlsVersion was not specified then use default
		if (tlsVersion == null) {
			// A null version falls back to the instance setting. That setting is the tlsVersion
			// system property read at construction, or TLSv1.2.
			tlsVersion = getTlsVersion();
		}

		SSLContext sslContext = null;
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;
		// Failures are logged here and rethrown, unlike the longer overloads, which log them and
		// return null.
		try {
			// If sslContextProvider is null, then the default provider will be used
			if (sslContextProvider == null) {
				sslContext = SSLContext.getInstance(tlsVersion);
			} else {
				sslContext = SSLContext.getInstance(tlsVersion, sslContextProvider);
			}
			// Get the key managers from the KeyManagerFactory
			// If keyManagerFactory is null, pass null as arg, to use the
			// default KeyManager
			if (keyManagerFactory != null) {
				keyManagers = keyManagerFactory.getKeyManagers();
			}
			// Get the trust managers from the TrustManagerFactory
			// If trustManagerFactory is null, pass null as arg, to use the
			// default TrustManager list
			if (trustManagerFactory != null) {
				trustManagers = trustManagerFactory.getTrustManagers();
			}

			// getSecureRandom is the single source of randomness for every context built here, so
			// overriding it affects all of them.
			SecureRandom secureRandom = getSecureRandom();

			// Initialize the SSLContext
			sslContext.init(keyManagers, trustManagers, secureRandom);
			// leave method
			if (isFinerEnabled) {
				final String secureRandomAlgorithm = (secureRandom != null) ? secureRandom.getAlgorithm() : null;
				log.finer("createSSLContext: leave. Created SSLContext. tlsVersion=" + tlsVersion
						+ ", keyManagers=" + keyManagers + ", trustManagers=" + trustManagers
						+ ", provider=" + sslContext.getProvider() + ", protocol=" + sslContext.getProtocol()
						+ ", defaultProtocols=" + Arrays.toString(sslContext.getDefaultSSLParameters().getProtocols())
						+ ", supportedProtocols=" + Arrays.toString(sslContext.getSupportedSSLParameters().getProtocols())
						+ ", secureRandom=" + secureRandom + ", secureRandomAlgorithm=" + secureRandomAlgorithm
						+ ", sslContext=" + sslContext);
			}
			return sslContext;
		} catch (NoSuchProviderException | KeyManagementException | NoSuchAlgorithmException e) {
			// Log exception and rethrow
			log.error("createSSLContext: Error creating SSLContext. tlsVersion=" + tlsVersion
					+ ", sslContextProvider=" + sslContextProvider + ", "
					+ toString()
					+ ", Exception=" + e, e);
			throw e;
		}
	}

	/**
	 * Builds a revocation-aware SSLContext from the named stores (JBossTrustMgmtUtil's form).
	 * A missing store path, type or password gives null; null algorithms take the JDK defaults,
	 * a null TLS version the configured one.
	 */
	public SSLContext createRevocationAwareSSLContext(String trustStorePath, String trustStoreType,
			String trustStorePassword, String trustManagerFactoryAlgorithm, String trustStoreProvider,
			String keyStorePath, String keyStoreType, String keyStorePassword, String keyManagerFactoryAlgorithm,
			String keyStoreProvider, String minimumTlsVersion, String contextProvider)
			throws java.security.cert.CertificateException, java.security.InvalidAlgorithmParameterException,
			IOException, java.security.KeyStoreException, KeyManagementException, NoSuchAlgorithmException,
			NoSuchProviderException, java.security.UnrecoverableKeyException {

		final String functionName = "createRevocationAwareSSLContext";
		if (trustStorePath == null || trustStoreType == null || trustStorePassword == null
				|| keyStorePath == null || keyStoreType == null || keyStorePassword == null) {
			log.error(functionName + ": a store path, type or password is null. trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType + ", keyStorePath=" + keyStorePath
					+ ", keyStoreType=" + keyStoreType);
			return null;
		}
		if (trustManagerFactoryAlgorithm == null) {
			trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		}
		if (keyManagerFactoryAlgorithm == null) {
			keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		}
		TrustKeyManagerFactorySupplier tkfs = new TrustKeyManagerFactorySupplier();
		TrustManagerFactory tmf = tkfs.getTrustMgrFactory(trustStorePath, trustStoreType, trustStoreProvider,
				trustStorePassword, trustManagerFactoryAlgorithm, true);
		KeyManagerFactory kmf = tkfs.getKeyMgrFactory(keyStorePath, keyStoreType, keyStoreProvider,
				keyStorePassword, keyManagerFactoryAlgorithm);
		return createSSLContext(tmf, kmf, minimumTlsVersion, contextProvider);
	}

	/**
	 * Set the system property parameter for the specified parameter, if the
	 * property has not yet been defined.
	 *
	 * @param parameterName
	 *            The parameter name (key) for the system property
	 * @param parameterValue
	 *            The value for the parameter
	 */
	protected void setSystemPropertyIfNull(String parameterName,
										   String parameterValue) {

		// enter method
		String functionName = "setSystemPropertyIfNull";

		boolean isFinerEnabled = log.isFinerEnabled();

		// System.setProperty rejects null keys and values, so a null name or value is only logged
		// and nothing is set.
		if (parameterName != null && parameterValue != null) {
			if (System.getProperty(parameterName) == null) {
				System.setProperty(parameterName, parameterValue);
				if (isFinerEnabled) {
					log.finer("setSystemPropertyIfNull: set " + parameterName
							+ "=" + parameterValue);
				}
			}
		} else {
			log.error("setSystemPropertyIfNull: ERROR"
					+ " parameterName=" + parameterName
					+ ", parameterValue" + parameterValue);
		}
		// leave method
	}

	/**
	 * Set the system property parameter for the specified parameter.
	 *
	 * @param parameterName
	 *            The parameter name (key) for the system property
	 * @param parameterValue
	 *            The value for the parameter
	 */
	protected void setSystemProperty(String parameterName,
									 String parameterValue) {

		// enter method
		String functionName = "setSystemParameter";

		boolean isFinerEnabled = log.isFinerEnabled();

		// Unlike setSystemPropertyIfNull, this overwrites any existing value. Null names and
		// values are logged and skipped for the same reason.
		if (parameterName != null && parameterValue != null) {
			System.setProperty(parameterName, parameterValue);
			if (isFinerEnabled) {
				log.finer("setSystemParameter: set " + parameterName
						+ "=" + parameterValue);
			}
		} else {
			log.error("setSystemParameter: ERROR"
					+ " parameterName=" + parameterName
					+ ", parameterValue" + parameterValue);
		}
		// leave method
	}

	/**
	 * Specifies that the default truststore and default keystore (and
	 * passwords) should be set using the values in the current configuration.
	 */
	public void setSSLSystemParameters() {
		String functionName = "setSSLSystemParameters";
		boolean isFinerEnabled = log.isFinerEnabled();
		if (isFinerEnabled) {
			log.finer("setSSLSystemParameters: entered.");
		}

		String trustStorePath = getTrustStorePath();
		String trustStoreType = getTrustStoreType();
		String trustStorePassword = getTrustStorePassword();
		String trustManagerFactoryAlgorithm = getTrustManagerFactoryAlgorithm();

		String keyStorePath = getKeyStorePath();
		String keyStoreType = getKeyStoreType();
		String keyStorePassword = getKeyStorePassword();
		String keyManagerFactoryAlgorithm = getKeyManagerFactoryAlgorithm();

		// The resolved values, decrypted passwords included, are written back as JVM-wide
		// properties. After this call the password getters return these properties.
		if (trustStorePath != null) {
			setSystemProperty(SYSTEM_PARAM_TRUST_STORE, trustStorePath);
		}
		// The type and algorithm getters fall back to platform defaults and are never null, so
		// those properties are always written.
		if (trustStoreType != null) {
			setSystemProperty(SYSTEM_PARAM_TRUST_STORE_TYPE, trustStoreType);
		}
		if (trustStorePassword != null) {
			setSystemProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD, trustStorePassword);
		}
		if (trustManagerFactoryAlgorithm != null) {
			setSystemProperty(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM, trustManagerFactoryAlgorithm);
		}
		if (keyStorePath != null) {
			setSystemProperty(SYSTEM_PARAM_KEY_STORE, keyStorePath);
		}
		if (keyStoreType != null) {
			setSystemProperty(SYSTEM_PARAM_KEY_STORE_TYPE, keyStoreType);
		}
		if (keyStorePassword != null) {
			setSystemProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD, keyStorePassword);
		}
		if (keyManagerFactoryAlgorithm != null) {
			setSystemProperty(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM, keyManagerFactoryAlgorithm);
		}
		if (isFinerEnabled) {
			log.finer("setSSLSystemParameters: leaving. " + toString());
		}
	}

	/**
	 * Get the {@link SecureRandom} instance used for the SSLContext.
	 *
	 * @return SecureRandom instance
	 * @throws NoSuchAlgorithmException
	 */
	protected SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
		// A new generator is created for each context using the platform's default algorithm.
		// Subclasses may override this to choose another.
		return new SecureRandom();
	}

	/*
	 * Display/Log support
	 */
	public String getSystemParameterAsString(String systemParameter) {
		// An unset property prints as name=null.
		return systemParameter + '=' + System.getProperty(systemParameter);
	}

	public String getSecuritySystemParametersAsString() {
		return getSystemParameterAsString(SUN_SYSTEM_PARAM_CHECK_REVOCATION)
				+ ", " + getSystemParameterAsString(SUN_SYSTEM_PARAM_ENABLE_CRLDP)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_KEY_STORE)
				+ ", " + SYSTEM_PARAM_KEY_STORE_PASSWORD + "=<hidden>"
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_KEY_STORE_PROVIDER)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_KEY_STORE_TYPE)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TRUST_STORE)
				+ ", " + SYSTEM_PARAM_TRUST_STORE_PASSWORD + "=<hidden>"
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TRUST_STORE_PROVIDER)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TRUST_STORE_TYPE)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TLS_EPHEMERAL_DH_KEY_SIZE)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_PREFER_IPV4_STACK)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TLS_CLIENT_PROTOCOLS)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TLS_SERVER_PROTOCOLS)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TLS_CLIENT_CIPHER_SUITES)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_TLS_SERVER_CIPHER_SUITES)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_JAVAX_NET_DEBUG)
				+ ", " + getSystemParameterAsString(SYSTEM_PARAM_JAVA_SECURITY_DEBUG)
				+ ", KeyManagerFactory.getDefaultAlgorithm()=" + KeyManagerFactory.getDefaultAlgorithm()
				+ ", TrustManagerFactory.getDefaultAlgorithm()=" + TrustManagerFactory.getDefaultAlgorithm()
				+ ", KeyStore.getDefaultType()=" + KeyStore.getDefaultType()
				+ ", securityProviders=" + Arrays.toString(Security.getProviders());
	}

	/**
	 * Reads only getters that do not decrypt, so logging this object never runs the helper
	 * command. Passwords are shown as <hidden>.
	 */
	@Override
	public String toString() {
		// Standard Runtime parameters
		Runtime rt = Runtime.getRuntime();

		// Create a one line string listing up the values of the TrustMgmtUtil
		// fields.
		return "[tlsVersion=" + getTlsVersion()
				+ "hostnameVerifier=" + getHostnameVerifier()
				+ ", keyManagerFactoryAlgorithm=" + getKeyManagerFactoryAlgorithm()
				+ ", keyStorePassword=<hidden>"
				+ ", keyStorePath=" + getKeyStorePath()
				+ ", keyStoreProvider=" + getKeyStoreProvider()
				+ ", keyStoreType=" + getKeyStoreType()
				+ ", trustManagerFactoryAlgorithm=" + getTrustManagerFactoryAlgorithm()
				+ ", trustStorePassword=<hidden>"
				+ ", trustStorePath=" + getTrustStorePath()
				+ ", trustStoreProvider=" + getTrustStoreProvider()
				+ ", trustStoreType=" + getTrustStoreType()
				+ ", systemParameters=[" + getSecuritySystemParametersAsString() + "]"
				+ ", heapSize=" + rt.totalMemory()
				+ ", heapMaxSize=" + rt.maxMemory()
				+ ", heapFreeSize=" + rt.freeMemory() + "]";
	}

}
