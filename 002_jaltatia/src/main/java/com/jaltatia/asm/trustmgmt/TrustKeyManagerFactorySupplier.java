/*
 * Builds JSSE key and trust manager factories from keystore files, and checks certificate chains
 * against a trust store. Any null store path, type, provider, password or algorithm is filled from
 * the matching javax.net.ssl or ssl.* system property. Key material flows from getKeyStore into
 * getKeyMgrFactory. Trust material flows from getTrustStore into getTrustMgrFactory, which for
 * revocation-aware use wraps the PKIX parameters built by getPKIXParametersFromTrustStore. Those
 * parameters, and any revocation checker or prefetched CRL store added to them, are rebuilt on
 * every call from the shared RevocationInfoManager singleton, so a change there affects the next
 * factory built. Switches read once from system properties decide which revocation path is taken,
 * and each failure is logged with a dump of the security settings and rethrown unchanged.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Instances have no fields of their own. Everything a method reads is static configuration, system
 * properties or the RevocationInfoManager singleton, so results depend only on arguments and
 * process-wide settings.
 */
public class TrustKeyManagerFactorySupplier {
	/**
	 * PKIX is the algorithm for the one-argument getTrustMgrFactory and for every
	 * CertPathValidator created here; X.509 is the CertificateFactory type that turns a
	 * certificate list into a CertPath.
	 */
	private final static String ALGO_PKIX = "PKIX";
	private final static String ALGO_X509 = "X.509";

	// System properties used to get the TrustStore and the KeyStore parameters.
	private final static String SYSTEM_PARAM_KEY_STORE = "javax.net.ssl.keyStore";
	private final static String SYSTEM_PARAM_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";
	private final static String SYSTEM_PARAM_KEY_STORE_PROVIDER = "javax.net.ssl.keyStoreProvider";
	private final static String SYSTEM_PARAM_KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";
	/**
	 * Consulted only when the algorithm argument is null; if the property is unset too,
	 * KeyManagerFactory.getDefaultAlgorithm() is used.
	 */
	private final static String SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM = "ssl.KeyManagerFactory.algorithm";
	/**
	 * The trust store properties follow the same rule: getTrustStore and isCertificateTrusted read
	 * them only for arguments passed as null.
	 */
	private final static String SYSTEM_PARAM_TRUST_STORE = "javax.net.ssl.trustStore";
	private final static String SYSTEM_PARAM_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
	private final static String SYSTEM_PARAM_TRUST_STORE_PROVIDER = "javax.net.ssl.trustStoreProvider";
	private final static String SYSTEM_PARAM_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";
	private final static String SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM = "ssl.TrustManagerFactory.algorithm";

	/**
	 * Within this class these names are read only to build getSecuritySystemParametersAsString, so
	 * error logs show the TLS settings in effect.
	 */
	protected final static String SYSTEM_PARAM_TLS_EPHEMERAL_DH_KEY_SIZE = "jdk.tls.ephemeralDHKeySize";

	protected final static String SYSTEM_PARAM_PREFER_IPV4_STACK = "java.net.preferIPv4Stack";

	// System parameters used to configure the class used to create the Trust/Key Manager Factory.
	protected final static String SYSTEM_PARAM_TRUST_KEY_MANAGER_FACTORY_SUPPLIER = "com.jaltatia.mgmt.trust.TrustKeyManagerFactorySupplier";

	/**
	 * The value is this class's own fully qualified name.
	 */
	protected final static String DEFAULT_TRUST_KEY_MANAGER_FACTORY_SUPPLIER = "com.jaltatia.asm.trustmgmt.TrustKeyManagerFactorySupplier";

	/**
	 * Both debug property names are printed in the diagnostic string; java.security.debug is also
	 * read as a boolean for sslSecurityDebugEnabled.
	 */
	protected final static String SYSTEM_PARAM_JAVAX_NET_DEBUG = "javax.net.debug";
	protected final static String SYSTEM_PARAM_JAVA_SECURITY_DEBUG = "java.security.debug";

	/** Configuration to control the use of the JDK/BouncyCastle Default Revocation checker. */
	private final static boolean useDefaultRevocationChecker = Boolean
			.getBoolean("com.jaltatia.asm.trustmgmt.useDefaultRevocationChecker"); // Def:false

	/**
	 * Boolean.getBoolean is true only when the property's value is "true", ignoring case, and the
	 * result is fixed at class load; this flag is reported in toString.
	 */
	private final static boolean useCustomRevocationChecker = Boolean
			.getBoolean("com.jaltatia.asm.trustmgmt.useCustomRevocationChecker");

	/** Configuration to allow disabling the use of pre-fetched CRLs. */
	private final static boolean disablePrefetchedCrls = Boolean
			.getBoolean("com.jaltatia.asm.trustmgmt.disablePrefetchedCrls");

	/**
	 * Static and mutable. When true, getKeyMgrFactory(KeyStore, ...) and
	 * getTrustMgrFactory(KeyStore, ...) print the calling thread's stack to standard error on
	 * entry.
	 */
	private static boolean dumpStackIsEnabled = false;

	/**
	 * One logger is shared by all instances; every method checks the finer or finest level first,
	 * so the message strings are built only when they will be written.
	 */
	private static Logger log = AsmLogger.getLogger(TrustKeyManagerFactorySupplier.class);
	
	/**
	 * Gates the PKIX parameter and CRL list dumps together with the log level, so both must be on
	 * for those lines to appear. Boolean.getBoolean makes this true only for the value "true", not
	 * for other values the JDK debug property accepts.
	 */
	private static final boolean sslSecurityDebugEnabled = Boolean.getBoolean("java.security.debug");

	/**
	 * No state is set; construction only logs at finer level.
	 */
	public TrustKeyManagerFactorySupplier() {
		String functionName = "TrustKeyManagerFactorySupplier";

		final boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer(functionName + ": instantiated.");
		}
	}

	/**
	 * Get the KeyMgrFactory using the passed in keyStore information.
	 * 
	 * @param keyStorePath
	 * @param keyStoreType
	 * @param keyStoreProvider
	 * @param keyStorePassword
	 * @param keyManagerFactoryAlgorithm
	 * @return KeyManagerFactory
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws UnrecoverableKeyException
	 */
	public KeyManagerFactory getKeyMgrFactory(String keyStorePath, String keyStoreType, String keyStoreProvider,
			String keyStorePassword, String keyManagerFactoryAlgorithm) throws CertificateException, IOException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
		// Loads the store with getKeyStore and then initialises the factory from it. The catch
		// names only the factory-stage exceptions, so CertificateException, IOException and
		// NoSuchProviderException from getKeyStore propagate without a second log, as getKeyStore
		// has already logged them.
		final String functionName = "getKeyMgrFactory";

		final boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer(functionName + ": entered. keyStorePath=" + keyStorePath + ", keyStoreType=" + keyStoreType
					+ ", keyStoreProvider=" + keyStoreProvider + ", keyStorePassword=<hidden>"
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm);
		}

		KeyManagerFactory keyMgrFactory = null;

		try {
			// The same password is used twice: first to check the store's integrity on load, then,
			// in the other overload, to unlock its private keys.
			KeyStore keyStore = getKeyStore(keyStorePath, keyStoreType, keyStoreProvider, keyStorePassword);

			keyMgrFactory = getKeyMgrFactory(keyStore, keyStorePassword, keyManagerFactoryAlgorithm);

		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {

			log.error(functionName + ": Error getting keyMgrFactory. keyStorePath=" + keyStorePath + ", keyStoreType="
					+ keyStoreType + ", keyStoreProvider=" + keyStoreProvider + ", keyManagerFactoryAlgorithm="
					+ keyManagerFactoryAlgorithm + ", "
					+ "toString=" + this.toString(), e);

			// Rethrowing the caught object keeps the original exception type and stack for the
			// caller.
			throw e;
		}

		return keyMgrFactory;
	}

	/**
	 * Creates a KeyManagerFactory for the resolved algorithm and initialises it with an
	 * already-loaded key store. Null password and algorithm arguments are defaulted from system
	 * properties before use.
	 */
	public KeyManagerFactory getKeyMgrFactory(KeyStore keyStore, String keyStorePassword, String keyManagerFactoryAlgorithm)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		final String functionName = "getKeyMgrFactory";

		final boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer(functionName + ": entered. keyStore=" + keyStore + ", keyStorePassword=<hidden>"
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm);
		}

		if (dumpStackIsEnabled) { // Dump stack for debugging.
			Thread.dumpStack();
		}

		// Get defaults if not passed in.
		if (keyStorePassword == null) {
			// Called through the path-based overload, this argument is still null even though
			// getKeyStore defaulted its own copy, so the property is read again here and gives the
			// same value.
			keyStorePassword = System.getProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD, null);
		}

		if (keyManagerFactoryAlgorithm == null) {
			// Worked case: with a null argument and no ssl.KeyManagerFactory.algorithm property,
			// the algorithm becomes KeyManagerFactory.getDefaultAlgorithm().
			keyManagerFactoryAlgorithm = System.getProperty(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM,
					KeyManagerFactory.getDefaultAlgorithm());
		}

		KeyManagerFactory keyMgrFactory = null;

		try {
			// An unknown algorithm name throws NoSuchAlgorithmException here, before init is
			// reached.
			keyMgrFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
			// The same password unlocks the private key entries, so every key entry must share the
			// store password; otherwise init throws UnrecoverableKeyException. The password comes
			// from the argument or javax.net.ssl.keyStorePassword, and may be null.
			keyMgrFactory.init(keyStore, keyStorePassword == null ? null : keyStorePassword.toCharArray());

		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			// The password is never written to the log; only the algorithm and the class
			// diagnostics are.
			log.error(functionName + ": Error getting keyMgrFactory., keyStorePassword=<hidden>"
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm
					+ ", toString=" + this.toString(), e);
			throw e;
		}

		if (isFinerEnabled) {
			log.finer(functionName + ": leave." + ", keyStorePassword=<hidden>" + ", keyManagerFactoryAlgorithm="
					+ keyManagerFactoryAlgorithm);
		}

		return keyMgrFactory;
	}

	/**
	 * Resolves each null parameter from its system property, opens the file, creates the store for
	 * the resolved type and provider, and loads it. The loaded KeyStore is returned to the caller.
	 */
	public KeyStore getKeyStore(String keyStorePath, String keyStoreType, String keyStoreProvider, String keyStorePassword)
			throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
		final String functionName = "getKeyStore";

		final boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer(functionName + ": entered. keyStorePath=" + keyStorePath + ", keyStoreType=" + keyStoreType
					+ ", keyStoreProvider=" + keyStoreProvider + ", keyStorePassword=<hidden>");
		}

		KeyStore keyStore = null;

		// Each null argument falls back to its javax.net.ssl system property. The path has no
		// further default, so the argument or the property must supply it; a null password loads
		// the store without an integrity check.
		if (keyStorePath == null) {
			// If neither the argument nor the property gives a path, the FileInputStream
			// constructor throws NullPointerException, which is not among the caught types.
			keyStorePath = System.getProperty(SYSTEM_PARAM_KEY_STORE, null);
		}

		if (keyStoreType == null) {
			// Worked case: with no type argument and no javax.net.ssl.keyStoreType property, the
			// store type is KeyStore.getDefaultType(), taken from the keystore.type security
			// property.
			keyStoreType = System.getProperty(SYSTEM_PARAM_KEY_STORE_TYPE, KeyStore.getDefaultType());
		}

		if (keyStoreProvider == null) {
			keyStoreProvider = System.getProperty(SYSTEM_PARAM_KEY_STORE_PROVIDER, null);
		}

		if (keyStorePassword == null) {
			keyStorePassword = System.getProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD, null);
		}

		// Try-with-resources closes the file after loading, including when getInstance or load
		// throws.
		try (FileInputStream fis = new FileInputStream(keyStorePath)) {

			// With no provider, the highest-priority installed provider that supports the type is
			// chosen. A named provider that is not installed gives NoSuchProviderException.
			if (keyStoreProvider == null) {
				keyStore = KeyStore.getInstance(keyStoreType);
			} else {
				keyStore = KeyStore.getInstance(keyStoreType, keyStoreProvider);
			}

			// A wrong password normally shows up as an IOException from load. A missing algorithm
			// or a bad certificate in the file raises NoSuchAlgorithmException or
			// CertificateException instead.
			keyStore.load(fis, keyStorePassword == null ? null : keyStorePassword.toCharArray());

		} catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException
				| NoSuchProviderException e) {
			log.error(functionName + ": Error getting KeyStore. " + "keyStorePath=" + keyStorePath + ", keyStoreType="
					+ keyStoreType + ", keyStoreProvider=" + keyStoreProvider + ", keyStorePassword=<hidden>" + ", toString="
					+ this.toString(), e);

			throw e;
		}

		if (isFinerEnabled) {
			log.finer(functionName + ": leave. keyStorePath=" + keyStorePath + ", keyStoreType=" + keyStoreType
					+ ", keyStoreProvider=" + keyStoreProvider + ", keyStorePassword=<hidden>");
		}

		return keyStore;
	}

	/**
	 * Get the PKIXBuilderParameters for the passed in TrustStore, used for Trust validation and Revocation.
	 * 
	 * @param trustStore
	 *            - the keyStore.
	 * @return PKIXParameters - Parameters for validating certificates.
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	private PKIXParameters getPKIXParametersFromTrustStore(KeyStore trustStore)
			throws InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException {
		// Builds the PKIX parameters used both by the revocation-aware trust manager factory and
		// by isCertificateTrusted. The trust anchors always come from the store; the revocation
		// settings come from the current RevocationInfo and the class-level switches.
		final String functionName = "getPKIXParametersFromTrustStore";
		
		final boolean isFinerEnabled = log.isFinerEnabled();

		// Fetched fresh on each call, so the parameters reflect the revocation configuration held
		// by the manager at that moment.
		RevocationInfo revocationInfo = RevocationInfoManager.getInstance().getRevocationInfo();
		
		if (sslSecurityDebugEnabled && isFinerEnabled) {
			log.finer(functionName + " entered. revocationInfo=" + revocationInfo);
		}

		PKIXParameters params = null;

		// PKIXBuilderParameters makes every trusted-certificate entry in the store a trust anchor,
		// with no target selector. Construction throws InvalidAlgorithmParameterException when the
		// store holds no trusted certificate, and KeyStoreException when the store was not loaded.
		try {
			// Get the list of trust anchors - the trust certificates in the trust store.
			params = new PKIXBuilderParameters(trustStore, null);

			// Three outcomes: revocation checking off, or on with the provider's default checker,
			// or on with a PKIXRevocationChecker configured from RevocationInfo. The last is used
			// unless useDefaultRevocationChecker is set.
			if (revocationInfo.isRevocationCheckingEnabled()) { // Configured to do Revocation checking.

				if (disablePrefetchedCrls && isFinerEnabled) {
					log.finer(functionName + ": Prefetched CRLS disabled");
				}
				
				// Check revocation using CRLs specified?
				final boolean usePrefetchedCrls = !disablePrefetchedCrls && revocationInfo.isCrlRevocationCheckingEnabled();

				// Worked case: with disablePrefetchedCrls false and CRL checking enabled,
				// usePrefetchedCrls is true, so the CRL store is added on either branch. Setting
				// the disable property to true drops it even while CRL checking stays on.
				if (useDefaultRevocationChecker) {
					// Use the default BC/JDK Certificate Checker.
					if (isFinerEnabled) {
						log.finer(functionName + ": Default BC Certpath Checker enabled (limited functionality).");
					}
					// Use prefetched CRLs and Revocation checking via Certpath Checker.
					if (usePrefetchedCrls) {
						// CRLs in an added CertStore are available to the validator's revocation
						// check, in addition to any it fetches itself.
						params.addCertStore(getPrefetchedCrls());
					}
					
					// No PKIXRevocationChecker is added here, so the provider's built-in
					// revocation mechanism runs with its default options.
					params.setRevocationEnabled(true);
				
				} else { 	// Use Jaltatia Certpath Checker.
					if (isFinerEnabled) {
						log.finer(functionName + ": Jaltatia Revocation Checker enabled. usePrefetchedCrls=" + usePrefetchedCrls);
					}

					if (usePrefetchedCrls) {
						params.addCertStore(getPrefetchedCrls());
					}
					
					// When a PKIXRevocationChecker is among the cert path checkers and revocation
					// is enabled, the PKIX validator uses it in place of its default revocation
					// checking. This is how the RevocationInfo options take effect.
					params.addCertPathChecker(getJaltatiaRevocationChecker());
					
					params.setRevocationEnabled(true);
				} 
			} else {
				// Disable revocation checking.
				if (isFinerEnabled) {
					log.finer(functionName + ": Revocation Checking is NOT enabled");
				}
				
				// The trust anchors still apply; only the revocation status of the chain
				// certificates is left unchecked.
				params.setRevocationEnabled(false);
			}
		} catch (InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException
				| NoSuchProviderException e) {
			// params may still be null in this message when the PKIXBuilderParameters constructor
			// itself threw.
			log.error(functionName + ": Error getting PKIX Parameters from trustStore." 
					+ ", params=" + params 
					+ ", revocationInfo=" + revocationInfo
					+ ", toString=" + this.toString(), e);
			throw e;
		}

		if (sslSecurityDebugEnabled && isFinerEnabled) {
			log.finer(functionName + ": returning params=" + params.toString());
		}
		
		return params;
	}

	/**
	 * Get a PKIX revocation checker configured with the options from the revocation info.
	 * 
	 * @return PKIXRevocationChecker
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException 
	 * @throws UnsupportedOperationException 
	 */
	private PKIXRevocationChecker getJaltatiaRevocationChecker() throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedOperationException {
		// Obtains the revocation checker of the default PKIX CertPathValidator and converts
		// RevocationInfo flags into PKIXRevocationChecker options. A new checker is configured on
		// every call.
		final String functionName = "getJaltatiaRevocationChecker";

		final boolean isFinerEnabled = log.isFinerEnabled();
		final boolean isFinestEnabled = log.isFinestEnabled();

		final String certPathValidatorAlgorithm = ALGO_PKIX;
		
		RevocationInfo revocationInfo = RevocationInfoManager.getInstance().getRevocationInfo();

		PKIXRevocationChecker revocationChecker = null;

		CertPathValidator cpv = null;
		try {
			// Taken from the default provider, the same lookup isCertificateTrusted uses for its
			// validator.
			cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm);

			if (isFinestEnabled) {
				log.finest(functionName + ": entered. revocationInfo=" + revocationInfo 
					+ ", CertPathValidator.getDefaultType()="    + CertPathValidator.getDefaultType()
					+ ", certPathValidatorAlgorithm=" + certPathValidatorAlgorithm
					+ ", cpv.getProvider()=" + cpv.getProvider() + ", cpv.getAlgorithm()=" + cpv.getAlgorithm());
			}
			
			// Revocation requires this cast.
			revocationChecker = (PKIXRevocationChecker) cpv.getRevocationChecker();

			if (isFinestEnabled) {
				log.finest(functionName + ": revocationChecker=" + revocationChecker
					+ ", getOptions=" + revocationChecker.getOptions());
			}

			// Get the appropriate options...
			HashSet<PKIXRevocationChecker.Option> set = new HashSet<PKIXRevocationChecker.Option>();
			// Worked case: soft fail allowed, all certificates checked, fallback allowed and OCSP
			// not preferred give the set {SOFT_FAIL, PREFER_CRLS}.
			if (revocationInfo.isSoftFailAllowed()) {
				set.add(PKIXRevocationChecker.Option.SOFT_FAIL);
			}
			if (revocationInfo.checkEndEntityOnly()) {
				set.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
			}
			if (!revocationInfo.isFallbackAllowed()) { // No fallback to the secondary revocation mechanism.
				set.add(PKIXRevocationChecker.Option.NO_FALLBACK);
			}
			if (!revocationInfo.isOcspPreferred()) { // Prefer CRLs (even if OCSP URI is specified).
				set.add(PKIXRevocationChecker.Option.PREFER_CRLS);
			}
			
			// setOptions replaces any earlier options. An empty set leaves the checker's defaults:
			// hard failure, OCSP first, fallback to CRLs allowed, and every certificate in the
			// chain checked.
			revocationChecker.setOptions(set);

			if (isFinerEnabled) {
				log.finer(functionName + ": leave. Revocation Options set., revocationChecker=" + revocationChecker
					+ ", getOptions=" + revocationChecker.getOptions());
			}
			
		} catch (NoSuchAlgorithmException | UnsupportedOperationException e) {
			// NoSuchProviderException is not caught here, so it propagates without this log line.
			log.error(functionName + ": leave. Error getting revocation checker."
					+ " revocationInfo=" + revocationInfo 
					+ ", CertPathValidator.getDefaultType()="    + CertPathValidator.getDefaultType()
					+ ", certPathValidatorAlgorithm=" + certPathValidatorAlgorithm 
					+ ", toString=" + this.toString() 
					+ ", exception=" + e,
					e);
			throw e;
		}

		return revocationChecker;
	}
	
	/**
	 * Get the TrustMgrFactory using the passed in keyStore information.
	 * 
	 * @param trustStorePath
	 * @param trustStoreType
	 * @param trustStoreProvider
	 * @param trustStorePassword
	 * @param trustManagerFactoryAlgorithm
	 * @param isRevocationAware
	 *            - should we configured for Revocation checking and are trust\cert chains good.
	 * @return TrustManagerFactory
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public TrustManagerFactory getTrustMgrFactory(String trustStorePath, String trustStoreType, String trustStoreProvider,
			String trustStorePassword, String trustManagerFactoryAlgorithm, boolean isRevocationAware)
			throws CertificateException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
		// Loads the trust store with getTrustStore and hands it to the three-argument
		// getTrustMgrFactory. Revocation awareness decides whether PKIX parameters or the plain
		// store initialise the factory.
		final String functionName = "getTrustMgrFactory";

		final boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer(functionName + ": entered. trustStorePath=" + trustStorePath + ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider + ", trustStorePassword=<hidden>"
					+ ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm + ", isRevocationAware="
					+ isRevocationAware + ", toString=" + this.toString());
		}

		TrustManagerFactory trustMgrFactory = null;

		try {
			// getTrustStore already logs its own failures, so store-loading errors among the
			// caught types are logged twice, once there and once below.
			KeyStore trustStore = getTrustStore(trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword);

			trustMgrFactory = getTrustMgrFactory(trustStore, trustManagerFactoryAlgorithm, isRevocationAware);

		} catch (InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException
				| NoSuchProviderException e) {

			log.error(functionName + ": Error getting TrustMgrFactory.: trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType + ", trustStoreProvider=" + trustStoreProvider
					+ ", trustStorePassword=<hidden>" + ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
					+ ", toString=" + this.toString(), e);

			// CertificateException from getTrustStore is not in this catch and propagates without
			// this second log.
			throw e;
		}

		return trustMgrFactory;
	}

	/**
	 * Get the TrustMgrFactory with the PKIX algorithm and Revocation awareness enabled.
	 * 
	 * @param trustStore
	 * @return TrustManagerFactory
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public TrustManagerFactory getTrustMgrFactory(KeyStore trustStore)
			throws InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException {
		// A shortcut for callers that always want the PKIX factory with revocation parameters
		// applied.
		final String functionName = "getTrustMgrFactory";

		final boolean isFinerEnabled = log.isFinerEnabled();

		final String trustManagerFactoryAlgorithm = ALGO_PKIX;
		final boolean isRevocationAware = true;

		if (isFinerEnabled) {
			log.finer(functionName + ": entered." + " trustStore=" + trustStore + ", set trustManagerFactoryAlgorithm="
					+ trustManagerFactoryAlgorithm + ", set isRevocationAware=" + isRevocationAware);
		}

		return getTrustMgrFactory(trustStore, trustManagerFactoryAlgorithm, isRevocationAware);
	}

	/**
	 * 
	 * @param trustStore
	 * @param trustManagerFactoryAlgorithm
	 * @param isRevocationAware
	 *            - configure for revocation and check for valid certificate chains (valid = no revocation errors).
	 * @return TrustManagerFactory
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public TrustManagerFactory getTrustMgrFactory(KeyStore trustStore, String trustManagerFactoryAlgorithm,
			boolean isRevocationAware) throws InvalidAlgorithmParameterException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException {
		// Creates the factory and initialises it either with PKIX revocation parameters built from
		// the store or with the store alone.
		final String functionName = "getTrustMgrFactory";

		final boolean isFinerEnabled = log.isFinerEnabled();
		final boolean isFinestEnabled = log.isFinestEnabled();

		if (isFinerEnabled) {
			log.finer(functionName + ": entered. trustStore=" + trustStore 
				+ ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
				+ ", isRevocationAware=" + isRevocationAware);
		}

		if (dumpStackIsEnabled) { // Dump stack for debugging.
			Thread.dumpStack();
		}

		// Get defaults if not passed in.
		if (trustManagerFactoryAlgorithm == null) {
			// Worked case: with a null algorithm and no ssl.TrustManagerFactory.algorithm
			// property, TrustManagerFactory.getDefaultAlgorithm() is used.
			trustManagerFactoryAlgorithm = System.getProperty(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM,
					TrustManagerFactory.getDefaultAlgorithm());
		}

		TrustManagerFactory trustMgrFactory = null;

		try {
			trustMgrFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);

			// CertPathTrustManagerParameters is accepted only by a PKIX trust manager factory.
			// With revocation awareness on and another algorithm such as SunX509, init throws
			// InvalidAlgorithmParameterException.
			if (isRevocationAware) { // Revocation enabled.

				PKIXParameters params = getPKIXParametersFromTrustStore(trustStore);

				// Set the Trust Manager Factory parameters.
				CertPathTrustManagerParameters certPathParams = new CertPathTrustManagerParameters(params);

				trustMgrFactory.init(certPathParams);

			} else {
				// No parameters from this class are applied on this path, so RevocationInfo and
				// the CRL settings have no effect.
				trustMgrFactory.init(trustStore); // Normal init.
			}

			// getTrustManagers returns an array, so this line logs the array reference rather than
			// its elements.
			if (isFinerEnabled) {
				log.finer(functionName + ": leave. Initialized trustMgrFactory, trustManagerFactory=" + trustMgrFactory
						+ ", getAlgorithm()=" + trustMgrFactory.getAlgorithm() + ", getDefaultAlgorithm()="
						+ TrustManagerFactory.getDefaultAlgorithm() + ", getProvider()=" + trustMgrFactory.getProvider()
						+ ", getTrustManagers()=" + trustMgrFactory.getTrustManagers());
			}

		} catch (InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException e) {

			// NoSuchProviderException from getPKIXParametersFromTrustStore is not caught here; it
			// propagates after that method has logged it.
			log.error(functionName + ": leave. Error getting trustMgrFactory."
					+ " trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm, e);

			throw e;
		}

		return trustMgrFactory;
	}

	/**
	 * Get the TrustStore using the passed in keyStore information.
	 * 
	 * @param trustStorePath
	 * @param trustStoreType
	 * @param trustStoreProvider
	 * @param trustStorePassword
	 * @return KeyStore
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public KeyStore getTrustStore(String trustStorePath, String trustStoreType, String trustStoreProvider,
			String trustStorePassword) throws CertificateException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException {
		// Mirrors getKeyStore for the trust store, with the same property fallbacks, provider
		// choice and null-path behaviour.
		final String functionName = "getTrustStore";

		final boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer(functionName + ": entered. trustStorePath=" + trustStorePath + ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider + ", trustStorePassword=<hidden>");
		}

		// Get defaults if not passed in.
		if (trustStorePath == null) {
			trustStorePath = System.getProperty(SYSTEM_PARAM_TRUST_STORE, null);
		}

		if (trustStoreType == null) {
			trustStoreType = System.getProperty(SYSTEM_PARAM_TRUST_STORE_TYPE, KeyStore.getDefaultType());
		}

		if (trustStoreProvider == null) {
			trustStoreProvider = System.getProperty(SYSTEM_PARAM_TRUST_STORE_PROVIDER, null);
		}

		if (trustStorePassword == null) {
			trustStorePassword = System.getProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD, null);
		}

		KeyStore trustStore = null;

		// The stream is closed after load whether or not loading succeeds.
		try (FileInputStream fis = new FileInputStream(trustStorePath)) {

			if (trustStoreProvider == null) {
				trustStore = KeyStore.getInstance(trustStoreType);
			} else {
				trustStore = KeyStore.getInstance(trustStoreType, trustStoreProvider);
			}

			trustStore.load(fis, trustStorePassword == null ? null : trustStorePassword.toCharArray());

		} catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException
				| NoSuchProviderException e) {

			log.error(functionName + ": Error getting trustStore. " + "trustStorePath=" + trustStorePath
					+ ", trustStoreType=" + trustStoreType + ", trustStoreProvider=" + trustStoreProvider
					+ ", trustStorePassword=<hidden>" + ", toString=" + this.toString(), e);

			throw e;
		}

		return trustStore;
	}

	/**
	 * Peform a trust check on the provided certificate chain, using the trust store parameters.
	 * 
	 * @param certificateChain
	 *            - the certificate chain that needs to be checked thru trust store and revocation.
	 * @param trustStorePath
	 * @param trustStoreType
	 * @param trustStoreProvider
	 * @param trustStorePassword
	 * @return boolean - true if the chain validated; a failed validation is reported by an exception.
	 * @throws CertificateException
	 * @throws CertPathValidatorException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public boolean isCertificateTrusted(List<Certificate> certificateChain, String trustStorePath, String trustStoreType,
			String trustStoreProvider, String trustStorePassword) throws CertificateException, CertPathValidatorException,
			InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException {
		// Validates a chain against the anchors and revocation settings that the revocation-aware
		// trust manager would use. It returns true on success and throws on any failure, so a
		// false result never occurs.
		final String functionName = "isCertificateTrusted";

		final boolean isFinerEnabled = log.isFinerEnabled();

		if (isFinerEnabled) {
			log.finer(functionName + " entered." + " certificateChain=" + certificateChain
					+ ", trustStorePath=" + trustStorePath + ", trustStoreType=" + trustStoreType
					+ ", trustStoreProvider=" + trustStoreProvider + ", CertPathValidator.getDefaultType()="
					+ CertPathValidator.getDefaultType());
		}

		// Get defaults if not passed in.
		if (trustStorePath == null) {
			trustStorePath = System.getProperty(SYSTEM_PARAM_TRUST_STORE, null);
		}

		if (trustStoreType == null) {
			// The property default here is null, not the platform default. Worked case: with no
			// type argument or property, null reaches getTrustStore, which then falls back to
			// KeyStore.getDefaultType().
			trustStoreType = System.getProperty(SYSTEM_PARAM_TRUST_STORE_TYPE, null);
		}

		if (trustStoreProvider == null) {
			trustStoreProvider = System.getProperty(SYSTEM_PARAM_TRUST_STORE_PROVIDER, null);
		}

		if (trustStorePassword == null) {
			trustStorePassword = System.getProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD, null);
		}

		try {
			KeyStore trustStore = getTrustStore(trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword);

			// The parameters carry the same revocation choices as getTrustMgrFactory uses, so the
			// outcome matches what the revocation-aware trust manager would decide.
			PKIXParameters params = getPKIXParametersFromTrustStore(trustStore);

			final String certificateFactoryAlgorithm = ALGO_X509;
			final String certificateFactoryProvider = null;

			// The provider name is null, so the first branch runs and the default provider's X.509
			// factory is used.
			CertificateFactory cf = null;
			if (certificateFactoryProvider == null) {
				cf = CertificateFactory.getInstance(certificateFactoryAlgorithm);

			} else {
				cf = CertificateFactory.getInstance(certificateFactoryAlgorithm, certificateFactoryProvider);
			}

			// Use ALGO_PKIX for the CertPathValidator.
			final String certPathValidatorAlgorithm = ALGO_PKIX;
			final String certPathValidatorProvider = null;

			CertPathValidator cpv = null;
			if (certPathValidatorProvider == null) {
				cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm);

			} else {
				cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm, certPathValidatorProvider);
			}

			// The list must be ordered from the end-entity certificate toward the trust anchor, as
			// an X.509 CertPath requires. A non-X.509 element makes generateCertPath throw
			// CertificateException.
			CertPath certPath = cf.generateCertPath(certificateChain);

			// A failed chain or revocation check throws CertPathValidatorException, which is
			// logged below and rethrown; the return that follows runs only after a successful
			// validation.
			cpv.validate(certPath, params);

			return true; // Certificate Chain validated and is trusted.
		} catch (CertificateException | CertPathValidatorException | InvalidAlgorithmParameterException | IOException
				| KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {

			log.error(functionName + ": Error validating certificate chain. certificateChain=" + certificateChain
					+ ", trustStorePath=" + trustStorePath + ", trustStoreType=" + trustStoreType + ", trustStoreProvider="
					+ trustStoreProvider + ", trustStorePassword=<hidden>" + ", toString=" + this.toString(), e);

			throw e;
		}
	}

	/**
	 * Get the certificate store containing the (optional) CRLs.
	 * 
	 * @return the CRL Certificate Store.
	 * @throws InvalidAlgorithmParameterException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	CertStore getPrefetchedCrls() throws InvalidAlgorithmParameterException, IOException, NoSuchAlgorithmException {
		// Wraps the CRLs held by RevocationInfo in a Collection CertStore, so the PKIX validator
		// can look them up during revocation checking.
		final String functionName = "getPrefetchedCrls";

		final boolean isFinestEnabled = log.isFinestEnabled();

		final RevocationInfo revocationInfo = RevocationInfoManager.getInstance().getRevocationInfo();

		CertStore crlStore = null;

		try {
			// Build a CRL certificate store from the prefetched CRL list.
			final List<X509CRL> crlList = revocationInfo.getCrlList();

			// CollectionCertStoreParameters does not copy the list, so CRLs added to it later are
			// visible to this store. A null list throws NullPointerException, which is not caught.
			final CertStoreParameters crlParams = new CollectionCertStoreParameters(crlList);
			// The "Collection" type serves the CRLs straight from the wrapped list; its parameters
			// must be CollectionCertStoreParameters.
			crlStore = CertStore.getInstance("Collection", crlParams); // Configure the Certificate store.

			if (sslSecurityDebugEnabled && isFinestEnabled) {
				log.finest(functionName + ": leave. prefetched crlList=" + crlList + ", crlList.size()=" + crlList.size());
			}

		} catch (InvalidAlgorithmParameterException | IOException | NoSuchAlgorithmException e) {
			log.error(functionName + ": leave. Error getting Prefetched CRLs."
					+ ", revocationInfo=" + revocationInfo + ", toString=" + this.toString(), e);

			throw e;
		}

		return crlStore;
	}

	/**
	 * Returns the name and value joined by '='; an unset property shows as "null".
	 */
	public String getSystemParameterAsString(String systemParameter) {
		return systemParameter + "=" + System.getProperty(systemParameter);
	}

	/**
	 * Builds the diagnostic string used by toString and so by every error log. The password
	 * properties are never read; their names are printed with <hidden> in place of the value.
	 */
	public String getSecuritySystemParametersAsString() {
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append(getSystemParameterAsString(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_KEY_STORE)).append(", ")
				.append(SYSTEM_PARAM_KEY_STORE_PASSWORD).append("=<hidden>, ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_KEY_STORE_PROVIDER)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_KEY_STORE_TYPE)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_TRUST_STORE)).append(", ")
				.append(SYSTEM_PARAM_TRUST_STORE_PASSWORD).append("=<hidden>, ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_TRUST_STORE_PROVIDER)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_TRUST_STORE_TYPE)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_TLS_EPHEMERAL_DH_KEY_SIZE)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_PREFER_IPV4_STACK)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_TRUST_KEY_MANAGER_FACTORY_SUPPLIER)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_JAVAX_NET_DEBUG)).append(", ")
				.append(getSystemParameterAsString(SYSTEM_PARAM_JAVA_SECURITY_DEBUG))
				.append(", KeyManagerFactory.getDefaultAlgorithm()=").append(KeyManagerFactory.getDefaultAlgorithm())
				.append(", TrustManagerFactory.getDefaultAlgorithm()=").append(TrustManagerFactory.getDefaultAlgorithm())
				.append(", KeyStore.getDefaultType()=").append(KeyStore.getDefaultType())
				.append(", securityProviders=").append(Arrays.toString(Security.getProviders()));

		return stringBuffer.toString();
	}

	@Override
	public String toString() {
		// Combines the class switches, the security property dump and current heap figures. Error
		// logs call it, so each failure record shows the configuration in effect and the memory
		// state.
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("[").append("useDefaultRevocationChecker=").append(useDefaultRevocationChecker)
				.append(", useCustomRevocationChecker=").append(useCustomRevocationChecker)
				.append(", disablePrefetchedCrls=").append(disablePrefetchedCrls).append(", dumpStackIsEnabled=")
				.append(dumpStackIsEnabled).append(", ").append(getSecuritySystemParametersAsString());

		Runtime rt = Runtime.getRuntime();

		stringBuffer.append(", heapSize=").append(rt.totalMemory()).append(", heapMaxSize=").append(rt.maxMemory())
				.append(", heapFreeSize=").append(rt.freeMemory());

		stringBuffer.append("]");

		return stringBuffer.toString();
	}
}
