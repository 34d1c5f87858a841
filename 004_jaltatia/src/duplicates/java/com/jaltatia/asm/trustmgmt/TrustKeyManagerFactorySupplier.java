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
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Manage Trust Management for ASM/PPM. Take in all the information pertaining a trust or key store, a
 * certificate chain, or revoked certificates and generate the appropriate KeyManagerFactory, Trust Manager Factory, TrustStore or
 * KeyStore based on those input parameters.
 */
public class TrustKeyManagerFactorySupplier {

	/** PKIX algorithm to be used for Certificates. */
	private static final String ALGO_PKIX = "PKIX";

	/** X.509 algorithm to be used for Certificates. */
	private static final String ALGO_X509 = "X.509";

	/** SUN provider to be used for checking revoked certificates. */
	private static final String PROVIDER_SUN = "SUN";

	/** System property name of the key store path. */
	private static final String SYSTEM_PARAM_KEY_STORE = "javax.net.ssl.keyStore";

	/** System property name of the key store type. */
	private static final String SYSTEM_PARAM_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";

	/** System property name of the key store provider. */
	private static final String SYSTEM_PARAM_KEY_STORE_PROVIDER = "javax.net.ssl.keyStoreProvider";

	/** System property name of the key store password. */
	private static final String SYSTEM_PARAM_KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";

	/** System property name of the key manager factory algorithm. */
	private static final String SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM = "ssl.KeyManagerFactory.algorithm";

	/** System property name of the trust store path. */
	private static final String SYSTEM_PARAM_TRUST_STORE = "javax.net.ssl.trustStore";

	/** System property name of the trust store type. */
	private static final String SYSTEM_PARAM_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";

	/** System property name of the trust store provider. */
	private static final String SYSTEM_PARAM_TRUST_STORE_PROVIDER = "javax.net.ssl.trustStoreProvider";

	/** System property name of the trust store password. */
	private static final String SYSTEM_PARAM_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	/** System property name of the trust manager factory algorithm. */
	private static final String SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM = "ssl.TrustManagerFactory.algorithm";

	/** Default trust store path name, initialized from system properties. */
	private static final String DEFAULT_TRUST_STORE_PATH = System.getProperty(SYSTEM_PARAM_TRUST_STORE, null);

	/** Default trust store type, initialized from system properties. */
	private static final String DEFAULT_TRUST_STORE_TYPE = System.getProperty(SYSTEM_PARAM_TRUST_STORE_TYPE, KeyStore.getDefaultType());

	/** Default trust store provider, initialized from system properties. */
	private static final String DEFAULT_TRUST_STORE_PROVIDER = System.getProperty(SYSTEM_PARAM_TRUST_STORE_PROVIDER, null);

	/** Default trust store password, initialized from system properties. */
	private static final String DEFAULT_TRUST_STORE_PASSWORD = System.getProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD, null);

	/** Default trust manager algorithm, initialized from system properties. */
	private static final String DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM = System.getProperty(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM, null);

	/** Default key store path name, initialized from system properties. */
	private static final String DEFAULT_KEY_STORE_PATH = System.getProperty(SYSTEM_PARAM_KEY_STORE, null);

	/** Default key store type, initialized from system properties. */
	private static final String DEFAULT_KEY_STORE_TYPE = System.getProperty(SYSTEM_PARAM_KEY_STORE_TYPE, KeyStore.getDefaultType());

	/** Default key store provider, initialized from system properties. */
	private static final String DEFAULT_KEY_STORE_PROVIDER = System.getProperty(SYSTEM_PARAM_KEY_STORE_PROVIDER, null);

	/** Default key store password, initialized from system properties. */
	private static final String DEFAULT_KEY_STORE_PASSWORD = System.getProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD, null);

	/** Default Key manager algorithm, initialized from system properties. */
	private static final String DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM = System.getProperty(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM, null);

	/** If default revocation checker should be used. */
	private static final boolean useDefaultRevocationChecker =
			Boolean.getBoolean("com.jaltatia.asm.trustmgmt.useDefaultRevocationChecker");

	/** If stack dump should be shown. */
	private static boolean dumpStackIsEnabled = false;

	/** Logger. */
	private static Logger log = AsmLogger.getLogger(TrustKeyManagerFactorySupplier.class);

	/**
	 * Return a new KeyManagerFactory based on information in supplied parameters.
	 * 
	 * @param keyStorePath - the keystore path location
	 * 
	 * @param keyStoreType - the type of the keyStore
	 * 
	 * @param keyStoreProvider - the trusted keyStore provider
	 * 
	 * @param keyStorePassword - the password to access the keyStore
	 * 
	 * @return - Returns the new KeyManagerFactory
	 * 
	 * @throws CertificateException is thrown if any of the CA certificates are invalid
	 * @throws IOException is thrown if there is an I/O or format problem with the keyStore data, if a
	 *         password is required but not given, or if the given password was incorrect. If the error is
	 *         due to a wrong password, the cause of the IOException should be an UnrecoverableKeyException
	 * @throws KeyStoreException is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException is thrown if the algorithm used to check the integrity of the
	 *         keystore cannot be found
	 * @throws NoSuchProviderException is thrown if the keyStore provider cannot be found
	 * @throws UnrecoverableKeyException Thrown if the key cannot be recovered
	 */
	public KeyManagerFactory getKeyMgrFactory(final String keyStorePath, final String keyStoreType, final String keyStoreProvider,
			final char[] keyStorePassword) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException {

		final String credential = new String(keyStorePassword);
		return getKeyMgrFactory(keyStorePath, keyStoreType, keyStoreProvider, credential);
	}

	/**
	 * Return a new KeyManagerFactory based on information in supplied parameters.
	 * 
	 * @param keyStorePath - the keystore path location
	 * 
	 * @param keyStoreType - the type of the keyStore
	 * 
	 * @param keyStoreProvider - the trusted keyStore provider
	 * 
	 * @param keyStorePassword - the password to access the keyStore
	 * 
	 * @return - Returns the new KeyManagerFactory
	 * 
	 * @throws CertificateException is thrown if any of the CA certificates are invalid
	 * @throws IOException is thrown if there is an I/O or format problem with the keyStore data, if a
	 *         password is required but not given, or if the given password was incorrect. If the error is
	 *         due to a wrong password, the cause of the IOException should be an UnrecoverableKeyException
	 * @throws KeyStoreException is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException is thrown if the algorithm used to check the integrity of the
	 *         keystore cannot be found
	 * @throws NoSuchProviderException is thrown if the keyStore provider cannot be found
	 * @throws UnrecoverableKeyException Thrown if the key cannot be recovered
	 */
	public KeyManagerFactory getKeyMgrFactory(final String keyStorePath, final String keyStoreType, final String keyStoreProvider,
			final String keyStorePassword) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException {

		final String keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		return getKeyMgrFactory(keyStorePath, keyStoreType, keyStoreProvider, keyStorePassword, keyManagerFactoryAlgorithm);
	}

	/**
	 * Return a new KeyManagerFactory based on information in supplied parameters.
	 * 
	 * @param keyStorePath - the keystore path location
	 * 
	 * @param keyStoreType - the type of the keyStore
	 * 
	 * @param keyStoreProvider - the trusted keyStore provider
	 * 
	 * @param keyStorePassword - the password to access the keyStore
	 * 
	 * @param keyManagerFactoryAlgorithm - keyManager Factory Algorithm
	 * 
	 * @return - Returns the new KeyManagerFactory
	 * 
	 * @throws CertificateException is thrown if any of the CA certificates are invalid
	 * @throws IOException is thrown if there is an I/O or format problem with the keyStore data, if a
	 *         password is required but not given, or if the given password was incorrect. If the error is
	 *         due to a wrong password, the cause of the IOException should be an UnrecoverableKeyException
	 * @throws KeyStoreException is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException is thrown if the algorithm used to check the integrity of the
	 *         keystore cannot be found
	 * @throws NoSuchProviderException is thrown if the keyStore provider cannot be found
	 * @throws UnrecoverableKeyException Thrown if the key cannot be recovered
	 */
	public KeyManagerFactory getKeyMgrFactory(final String keyStorePath, final String keyStoreType, final String keyStoreProvider,
			final String keyStorePassword, final String keyManagerFactoryAlgorithm) throws CertificateException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {

		final String functionName = "getKeyMgrFactory";
		final boolean isFineEnabled = log.isFineEnabled();

		KeyManagerFactory keyMgrFactory = null;

		String localKeyStorePath = keyStorePath;
		String localKeyStoreType = keyStoreType;
		String localKeyStoreProvider = keyStoreProvider;
		String localKeyStorePassword = keyStorePassword;
		String localKeyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;

		try {
			if (isFineEnabled) {
				final StringBuilder sb = new StringBuilder();
				sb.append("getKeyMgrFactory: keyStorePath=").append(keyStorePath);
				sb.append(", keyStoreType=").append(keyStoreType);
				sb.append(", keyStoreProvider=").append(keyStoreProvider);
				sb.append(", keyManagerFactoryAlgorithm=").append(keyManagerFactoryAlgorithm);
				sb.append(", ").append(SYSTEM_PARAM_KEY_STORE).append("=").append(DEFAULT_KEY_STORE_PATH);
				sb.append(", ").append(SYSTEM_PARAM_KEY_STORE_TYPE).append("=").append(DEFAULT_KEY_STORE_TYPE);
				sb.append(", ").append(SYSTEM_PARAM_KEY_STORE_PROVIDER).append("=").append(DEFAULT_KEY_STORE_PROVIDER);
				sb.append(", ").append(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM).append("=").append(DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM);
				sb.append(", KeyManagerFactory.getDefaultAlgorithm()=").append(KeyManagerFactory.getDefaultAlgorithm());

				log.fine(sb.toString());
			}

			if (localKeyStorePath == null) {
				localKeyStorePath = DEFAULT_KEY_STORE_PATH;
			}

			if (localKeyStoreType == null) {
				localKeyStoreType = DEFAULT_KEY_STORE_TYPE;
			}

			if (localKeyStoreProvider == null) {
				localKeyStoreProvider = DEFAULT_KEY_STORE_PROVIDER;
			}

			if (localKeyStorePassword == null) {
				localKeyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
			}

			if (localKeyManagerFactoryAlgorithm == null) {
				localKeyManagerFactoryAlgorithm = DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM;
				if (localKeyManagerFactoryAlgorithm == null) {
					localKeyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
				}
			}

			// Get the keyStore
			final KeyStore keyStore = getKeyStore(localKeyStorePath, localKeyStoreType, localKeyStoreProvider, localKeyStorePassword);

			// Generate KeyManagerFactory
			keyMgrFactory = getKeyMgrFactory(keyStore, localKeyStorePassword, localKeyManagerFactoryAlgorithm);

		} catch (final KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("Error getting keyMgrFactory.");
			sb.append(": keyStorePath=").append(localKeyStorePath);
			sb.append(", keyStoreType=").append(localKeyStoreType);
			sb.append(", keyStoreProvider=").append(localKeyStoreProvider);
			sb.append(", keyManagerFactoryAlgorithm=").append(localKeyManagerFactoryAlgorithm);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE).append("=").append(DEFAULT_KEY_STORE_PATH);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE_TYPE).append("=").append(DEFAULT_KEY_STORE_TYPE);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE_PROVIDER).append("=").append(DEFAULT_KEY_STORE_PROVIDER);
			sb.append(", ").append(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM).append("=").append(DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM);
			sb.append(", KeyManagerFactory.getDefaultAlgorithm()=").append(KeyManagerFactory.getDefaultAlgorithm());

			log.error(sb.toString(), e);
			throw e;
		}

		return keyMgrFactory;
	}

	/**
	 * Get a new instance KeyManagerFactory based on information in supplied parameters.
	 * 
	 * @param keyStore - the keyStore to use
	 * 
	 * @param keyStorePassword - the password to access the keyStore
	 * 
	 * @return - Returns the new KeyManagerFactory
	 * 
	 * @throws KeyStoreException is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException is thrown if the key manager factory algorithm cannot be found
	 * @throws UnrecoverableKeyException Thrown if the key cannot be recovered
	 */
	public KeyManagerFactory getKeyMgrFactory(final KeyStore keyStore, final String keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {

		final String keyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		return getKeyMgrFactory(keyStore, keyStorePassword, keyManagerFactoryAlgorithm);
	}

	/**
	 * Get a new instance KeyManagerFactory based on information in supplied parameters.
	 * 
	 * @param keyStore - the keyStore to use
	 * 
	 * @param keyStorePassword - the password to access the keyStore
	 * 
	 * @param keyManagerFactoryAlgorithm - keyManager Factory Algorithm
	 * 
	 * @return - Returns the new KeyManagerFactory
	 * 
	 * @throws KeyStoreException is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException is thrown if the key manager factory algorithm cannot be found
	 * @throws UnrecoverableKeyException Thrown if the key cannot be recovered
	 */
	public KeyManagerFactory getKeyMgrFactory(final KeyStore keyStore, final String keyStorePassword, final String keyManagerFactoryAlgorithm)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

		final String functionName = "getKeyMgrFactory";
		final boolean isFineEnabled = log.isFineEnabled();
		final boolean isInfoEnabled = log.isInfoEnabled();

		KeyManagerFactory keyMgrFactory = null;

		String localKeyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;

		try {
			if (isFineEnabled) {
				final StringBuilder sb = new StringBuilder();
				sb.append("getKeyMgrFactory: ");
				sb.append("keyManagerFactoryAlgorithm=").append(keyManagerFactoryAlgorithm);
				sb.append(", ").append(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM).append("=").append(DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM);
				sb.append(", KeyManagerFactory.getDefaultAlgorithm()=").append(KeyManagerFactory.getDefaultAlgorithm());
				log.fine(sb.toString());
			}

			// Dump the call stack when enabled
			if (dumpStackIsEnabled) {
				Thread.dumpStack();
			}

			String localKeyStorePassword = keyStorePassword;
			if (localKeyStorePassword == null) {
				localKeyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
			}

			if (localKeyManagerFactoryAlgorithm == null) {
				localKeyManagerFactoryAlgorithm = DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM;
				if (localKeyManagerFactoryAlgorithm == null) {
					localKeyManagerFactoryAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
				}
			}

			// Generate the KeyManagerFactory
			keyMgrFactory = KeyManagerFactory.getInstance(localKeyManagerFactoryAlgorithm);
			keyMgrFactory.init(keyStore, localKeyStorePassword == null ? null : localKeyStorePassword.toCharArray());

		} catch (final KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("Error getting keyMgrFactory.");
			sb.append(", keyManagerFactoryAlgorithm=").append(localKeyManagerFactoryAlgorithm);
			sb.append(", ").append(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM).append("=").append(DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM);
			sb.append(", KeyManagerFactory.getDefaultAlgorithm()=").append(KeyManagerFactory.getDefaultAlgorithm());
			log.error(sb.toString(), e);
			throw e;
		}

		return keyMgrFactory;
	}

	/**
	 * Returns java.security.KeyStore based on information in supplied parameters.
	 * 
	 * @param keyStorePath
	 *            - the keystore path location
	 * 
	 * @param keyStoreType
	 *            - the type of the keyStore
	 * 
	 * @param keyStoreProvider
	 *            - the trusted keyStore provider
	 * 
	 * @param keyStorePassword
	 *            - the password to access the keyStore
	 * 
	 * @return - Returns the loaded KeyStore
	 * 
	 * @throws CertificateException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws IOException
	 *             is thrown if there is an I/O or format problem with the keyStore data, if a password is required but not given, or if the given password
	 *             was incorrect. If the error is due to a wrong password, the cause of the IOException should be an
	 *             UnrecoverableKeyException
	 * @throws KeyStoreException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException
	 *             is thrown if the algorithm used to check the integrity of the keystore cannot be found
	 * @throws NoSuchProviderException
	 *             is thrown if the keyStore provider cannot be found
	 */
	public KeyStore getKeyStore(final String keyStorePath, final String keyStoreType, final String keyStoreProvider, final String keyStorePassword)
			throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

		final String functionName = "getKeyStore";
		final boolean isFineEnabled = log.isFineEnabled();

		if (isFineEnabled) {
			final StringBuilder sb = new StringBuilder();
			sb.append("getKeyStore: ");
			sb.append("keyStorePath=").append(keyStorePath);
			sb.append(", keyStoreType=").append(keyStoreType);
			sb.append(", keyStoreProvider=").append(keyStoreProvider);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE).append("=").append(DEFAULT_KEY_STORE_PATH);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE_TYPE).append("=").append(DEFAULT_KEY_STORE_TYPE);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE_PROVIDER).append("=").append(DEFAULT_KEY_STORE_PROVIDER);
			log.fine(sb.toString());
		}

		String localKeyStorePath = keyStorePath;
		if (localKeyStorePath == null) {
			localKeyStorePath = DEFAULT_KEY_STORE_PATH;
		}

		String localKeyStoreType = keyStoreType;
		if (localKeyStoreType == null) {
			localKeyStoreType = DEFAULT_KEY_STORE_TYPE;
		}

		String localKeyStoreProvider = keyStoreProvider;
		if (localKeyStoreProvider == null) {
			localKeyStoreProvider = DEFAULT_KEY_STORE_PROVIDER;
		}

		String localKeyStorePassword = keyStorePassword;
		if (localKeyStorePassword == null) {
			localKeyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
		}

		// Get the KeyStore
		KeyStore keyStore = null;

		try (FileInputStream fileInputStream = new FileInputStream(localKeyStorePath);) {

			if (localKeyStoreProvider == null) {
				keyStore = KeyStore.getInstance(localKeyStoreType);
			} else {
				keyStore = KeyStore.getInstance(localKeyStoreType, localKeyStoreProvider);
			}
			keyStore.load(fileInputStream, localKeyStorePassword == null ? null : localKeyStorePassword.toCharArray());

		} catch (final CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("Error getting KeyStore.");
			sb.append(" keyStorePath=").append(localKeyStorePath);
			sb.append(", keyStoreType=").append(localKeyStoreType);
			sb.append(", keyStoreProvider=").append(localKeyStoreProvider);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE).append("=").append(DEFAULT_KEY_STORE_PATH);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE_TYPE).append("=").append(DEFAULT_KEY_STORE_TYPE);
			sb.append(", ").append(SYSTEM_PARAM_KEY_STORE_PROVIDER).append("=").append(DEFAULT_KEY_STORE_PROVIDER);
			log.error(sb.toString(), e);
			throw e;
		}

		return keyStore;
	}

	/**
	 * Return a PKIXBuilderParameters based on supplied trust store.
	 * 
	 * @param trustStore
	 *            - the trust store used to get trust info from
	 * 
	 * @return - Returns the new params
	 * 
	 * @throws InvalidAlgorithmParameterException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws IOException
	 *             is thrown if there is an I/O or format problem with the truststore data, if a password is required but not given, or if the given password
	 *             was incorrect. If the error is due to a wrong password, the cause of the IOException should be an
	 *             UnrecoverableKeyException
	 * @throws KeyStoreException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException
	 *             is thrown if a required algorithm cannot be found
	 * @throws NoSuchProviderException
	 *             is thrown if a requested provider cannot be found
	 */
	private PKIXParameters getPKIXParametersFromTrustStore(final KeyStore trustStore) throws InvalidAlgorithmParameterException, IOException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

		final String functionName = "getPKIXParametersFromTrustStore";
		final boolean isInfoEnabled = log.isInfoEnabled();
		final boolean isFineEnabled = log.isFineEnabled();

		// PKIXBuilderParameters extends from PKIXParameters used in certificate chain validation
		// Get the RevocationInfo from RevocationInfoManager
		final RevocationInfo revocationInfo = RevocationInfoManager.getInstance().getRevocationInfo();
		if (isFineEnabled) {
			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(" ");
			sb.append("RevocationInfo=").append(revocationInfo);
			sb.append(", useDefaultRevocationChecker=").append(useDefaultRevocationChecker);
			log.fine(sb.toString());
		}

		PKIXParameters params = null;
		try {
			// Do basic certificate chain validation to start with
			params = new PKIXBuilderParameters(trustStore, null);

			if (revocationInfo.isRevocationCheckingEnabled()) {
				if (isInfoEnabled) {
					final StringBuilder sb = new StringBuilder();
					sb.append(functionName).append(": ").append("Revocation Checking is enabled");
					log.info(sb.toString());
				}

				// Add a CertStore that has the CRLs listed
				if (revocationInfo.isCrlRevocationCheckingEnabled()) {
					final List<X509CRL> crlList = revocationInfo.getCrlList();
					if (isFineEnabled) {
						final StringBuilder sb = new StringBuilder();
						sb.append(functionName).append(": ").append("CRL List Retrieved: ").append(crlList);
						log.fine(sb.toString());
					}

					final CertStoreParameters cparam = new CollectionCertStoreParameters(crlList);
					final CertStore cs = CertStore.getInstance("Collection", cparam);
					params.addCertStore(cs);
				}

				if (useDefaultRevocationChecker) {
					// Use the default revocation checker
					params.setRevocationEnabled(true);
				} else {
					// If setRevocationEnabled is set to true the default checker is used
					// but we need to set some options on the default checker, so we need to go a different path
					// If setRevocationEnabled is false, it is expected that
					// the user has set up his own revocation checker if needed
					params.addCertPathChecker(getRevocationChecker());
					params.setRevocationEnabled(false);
				}
			} else {
				if (isInfoEnabled) {
					final StringBuilder sb = new StringBuilder();
					sb.append(functionName).append(": ").append("Revocation Checking is NOT enabled");
					log.info(sb.toString());
				}
				params.setRevocationEnabled(false);
			}
		} catch (final InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
			log.error(functionName + ": Error getting PKIX Parameters from trustStore." + ", params=" + params + ", RevocationInfo=" + revocationInfo, e);
			throw e;
		}

		return params;
	}

	/**
	 * Gets the revocation checker with the set options for Soft Fail, CRLs Only, etc...
	 * 
	 * @return The revocation checker.
	 * @throws NoSuchAlgorithmException
	 *             Thrown if certpathvalidator fails to be instantiated, all exceptions are passed up.
	 * @throws NoSuchProviderException
	 *             Thrown if certpathvalidator fails to be instantiated, all exceptions are passed up.
	 * @throws UnsupportedOperationException
	 *             Thrown if certpathvalidator fails to be instantiated, all exceptions are passed up.
	 */
	private PKIXRevocationChecker getRevocationChecker() throws NoSuchAlgorithmException, NoSuchProviderException, UnsupportedOperationException {

		final String functionName = "getRevocationChecker";
		final boolean isFineEnabled = log.isFineEnabled();
		final String certPathValidatorAlgorithm = ALGO_PKIX;
		final String certPathValidatorProvider = PROVIDER_SUN;

		final RevocationInfo revocationInfo = RevocationInfoManager.getInstance().getRevocationInfo();

		PKIXRevocationChecker revocationChecker = null;
		CertPathValidator cpv = null;
		try {
			cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm, certPathValidatorProvider);
			if (isFineEnabled) {
				final StringBuilder sb = new StringBuilder();
				sb.append(functionName).append(": ");
				sb.append(" revocationInfo=").append(revocationInfo);
				sb.append(", CertPathValidator.getDefaultType()=").append(CertPathValidator.getDefaultType());
				sb.append(", certPathValidatorAlgorithm=").append(certPathValidatorAlgorithm);
				sb.append(", certPathValidatorProvider=").append(certPathValidatorProvider);
				sb.append(", cpv.getProvider()=").append(cpv.getProvider());
				sb.append(", cpv.getAlgorithm()=").append(cpv.getAlgorithm());
				log.fine(sb.toString());
			}

			revocationChecker = (PKIXRevocationChecker) cpv.getRevocationChecker();
			final HashSet<PKIXRevocationChecker.Option> set = new HashSet<PKIXRevocationChecker.Option>();
			if (revocationInfo.isSoftFailAllowed()) {
				set.add(PKIXRevocationChecker.Option.SOFT_FAIL);
			}
			if (revocationInfo.checkEndEntityOnly()) {
				set.add(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
			}

			if (!revocationInfo.isFallbackAllowed()) {
				set.add(PKIXRevocationChecker.Option.NO_FALLBACK);
			}

			if (!revocationInfo.isOcspPreferred()) {
				set.add(PKIXRevocationChecker.Option.PREFER_CRLS);
			}

			// Only add the set if it is non-empty, if it is empty nothing needs to be done
			if (!set.isEmpty()) {
				revocationChecker.setOptions(set);
			}

			if (isFineEnabled) {
				final StringBuilder sb = new StringBuilder();
				sb.append(functionName).append(": ").append("Revocation Options set.").append(" set=").append(set).append(" rc=").append(revocationChecker)
						.append(", revocationInfo=").append(revocationInfo);
				log.fine(sb.toString());
			}
		} catch (NoSuchAlgorithmException | NoSuchProviderException | UnsupportedOperationException e) {
			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("Error getting revocation checker.");
			sb.append(" revocationInfo=").append(revocationInfo);
			sb.append(", CertPathValidator.getDefaultType()=").append(CertPathValidator.getDefaultType());
			sb.append(", certPathValidatorAlgorithm=").append(certPathValidatorAlgorithm);
			sb.append(", certPathValidatorProvider=").append(certPathValidatorProvider);
			log.error(sb.toString(), e);
			throw e;
		}

		return revocationChecker;
	}

	/**
	 * Return a new TrustManagerFactory based on information in supplied parameters.
	 * 
	 * @param trustStorePath - the truststore path location
	 * 
	 * @param trustStoreType - the type of the truststore
	 * 
	 * @param trustStoreProvider - the trusted store provider
	 * 
	 * @param trustStorePassword - the password to access the truststore
	 * 
	 * @return - Returns the new TrustManagerFactory
	 * 
	 * @throws CertificateException is thrown if any of the CA certificates are invalid
	 * @throws InvalidAlgorithmParameterException is thrown if any of the CA certificates are invalid
	 * @throws IOException is thrown if there is an I/O or format problem with the truststore data, if a
	 *         password is required but not given, or if the given password was incorrect. If the error is
	 *         due to a wrong password, the cause of the IOException should be an UnrecoverableKeyException
	 * @throws KeyStoreException is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException is thrown if the algorithm used to check the integrity of the
	 *         truststore cannot be found
	 * @throws NoSuchProviderException is thrown if a requested provider cannot be found
	 * @throws UnrecoverableKeyException is thrown if the key could not be recovered
	 */
	public TrustManagerFactory getTrustMgrFactory(final String trustStorePath, final String trustStoreType, final String trustStoreProvider,
			final char[] trustStorePassword) throws CertificateException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {

		final String credential = new String(trustStorePassword);
		return getTrustMgrFactory(trustStorePath, trustStoreType, trustStoreProvider, credential);
	}

	/**
	 * Return a new TrustManagerFactory based on information in supplied parameters.
	 * 
	 * @param trustStorePath
	 *            - the truststore path location
	 * 
	 * @param trustStoreType
	 *            - the type of the truststore
	 * 
	 * @param trustStoreProvider
	 *            - the trusted store provider
	 * 
	 * @param trustStorePassword
	 *            - the password used by the truststore
	 * 
	 * @return - Returns the new TrustManagerFactory
	 * 
	 * @throws CertificateException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws InvalidAlgorithmParameterException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws IOException
	 *             is thrown if there is an I/O or format problem with the truststore data, if a password is required but not given, or if the given password
	 *             was incorrect. If the error is due to a wrong password, the cause of the IOException should be an
	 *             UnrecoverableKeyException
	 * @throws KeyStoreException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException
	 *             is thrown if the algorithm used to check the integrity of the truststore cannot be found
	 * @throws NoSuchProviderException
	 *             is thrown if a requested provider cannot be found
	 * @throws UnrecoverableKeyException
	 *             is thrown if the key could not be recovered
	 */
	public TrustManagerFactory getTrustMgrFactory(final String trustStorePath, final String trustStoreType, final String trustStoreProvider,
			final String trustStorePassword) throws CertificateException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {

		final String trustManagerFactoryAlgorithm = ALGO_PKIX;

		return getTrustMgrFactory(trustStorePath, trustStoreType, trustStoreProvider, trustStorePassword, trustManagerFactoryAlgorithm);
	}

	/**
	 * Return a new TrustManagerFactory based on information in supplied parameters.
	 * 
	 * @param trustStorePath
	 *            - the truststore path location
	 * 
	 * @param trustStoreType
	 *            - the type of the truststore
	 * 
	 * @param trustStoreProvider
	 *            - the trusted store provider
	 * 
	 * @param trustStorePassword
	 *            - the password used by the truststore
	 * @param trustManagerFactoryAlgorithm
	 *            - trust Manager Factory Algorithm
	 * 
	 * @return - Returns the new TrustManagerFactory
	 * 
	 * @throws CertificateException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws InvalidAlgorithmParameterException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws IOException
	 *             is thrown if there is an I/O or format problem with the truststore data, if a password is required but not given, or if the given password
	 *             was incorrect. If the error is due to a wrong password, the cause of the IOException should be an
	 *             UnrecoverableKeyException
	 * @throws KeyStoreException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException
	 *             is thrown if the algorithm used to check the integrity of the truststore cannot be found
	 * @throws NoSuchProviderException
	 *             is thrown if a requested provider cannot be found
	 * @throws UnrecoverableKeyException
	 *             is thrown if the key could not be recovered
	 */
	public TrustManagerFactory getTrustMgrFactory(final String trustStorePath, final String trustStoreType, final String trustStoreProvider,
			final String trustStorePassword, final String trustManagerFactoryAlgorithm) throws CertificateException, InvalidAlgorithmParameterException,
			IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {

		final String functionName = "getTrustMgrFactory";
		final boolean isFineEnabled = log.isFineEnabled();

		TrustManagerFactory trustMgrFactory = null;

		String localTrustStorePath = trustStorePath;
		String localTrustStoreType = trustStoreType;
		String localTrustStorePassword = trustStorePassword;
		String localTrustStoreProvider = trustStoreProvider;
		String localTrustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;

		try {

			if (isFineEnabled) {
				final StringBuilder sb = new StringBuilder();
				sb.append("getTrustMgrFactory: ");
				sb.append("trustStorePath=").append(trustStorePath);
				sb.append(", trustStoreType=").append(trustStoreType);
				sb.append(", trustStoreProvider=").append(trustStoreProvider);
				sb.append(", trustManagerFactoryAlgorithm=").append(trustManagerFactoryAlgorithm);
				sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE).append("=").append(DEFAULT_TRUST_STORE_PATH);
				sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_TYPE).append("=").append(DEFAULT_TRUST_STORE_TYPE);
				sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_PROVIDER).append("=").append(DEFAULT_TRUST_STORE_PROVIDER);
				sb.append(", ").append(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM).append("=").append(DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM);
				sb.append(", TrustManagerFactory.getDefaultAlgorithm()=").append(TrustManagerFactory.getDefaultAlgorithm());
				sb.append(", useDefaultRevocationChecker=").append(useDefaultRevocationChecker);
				log.fine(sb.toString());
			}

			if (localTrustStorePath == null) {
				localTrustStorePath = DEFAULT_TRUST_STORE_PATH;
			}

			if (localTrustStoreType == null) {
				localTrustStoreType = DEFAULT_TRUST_STORE_TYPE;
			}

			if (localTrustStorePassword == null) {
				localTrustStorePassword = DEFAULT_TRUST_STORE_PASSWORD;
			}

			if (localTrustStoreProvider == null) {
				localTrustStoreProvider = DEFAULT_TRUST_STORE_PROVIDER;
			}

			if (localTrustManagerFactoryAlgorithm == null) {
				localTrustManagerFactoryAlgorithm = DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM;
				if (localTrustManagerFactoryAlgorithm == null) {
					localTrustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				}
			}

			// Get the trustStore
			final KeyStore trustStore = getTrustStore(localTrustStorePath, localTrustStoreType, localTrustStoreProvider, localTrustStorePassword);

			// Generate the TrustManagerFactory
			trustMgrFactory = getTrustMgrFactory(trustStore, localTrustManagerFactoryAlgorithm);

		} catch (final InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {

			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("Error getting TrustMgrFactory.");
			sb.append(": trustStorePath=").append(localTrustStorePath);
			sb.append(", trustStoreType=").append(localTrustStoreType);
			sb.append(", trustStoreProvider=").append(localTrustStoreProvider);
			sb.append(", trustManagerFactoryAlgorithm=").append(localTrustManagerFactoryAlgorithm);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE).append("=").append(DEFAULT_TRUST_STORE_PATH);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_TYPE).append("=").append(DEFAULT_TRUST_STORE_TYPE);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_PROVIDER).append("=").append(DEFAULT_TRUST_STORE_PROVIDER);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM).append("=").append(DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM);
			sb.append(", TrustManagerFactory.getDefaultAlgorithm()=").append(TrustManagerFactory.getDefaultAlgorithm());
			sb.append(", useDefaultRevocationChecker=").append(useDefaultRevocationChecker);
			log.error(sb.toString(), e);
			throw e;
		}

		return trustMgrFactory;
	}

	/**
	 * Return a new TrustManagerFactory based on information in supplied parameters.
	 * 
	 * @param trustStore - the truststore to use to generate the TrustManagerFactory, generate a trustStore
	 *        file using a getTrustStore method
	 * 
	 * @return - Returns the new TrustManagerFactory
	 * 
	 * @throws InvalidAlgorithmParameterException is thrown if any of the CA certificates are invalid
	 * @throws IOException is thrown if there is an I/O or format problem with the truststore data, if a
	 *         password is required but not given, or if the given password was incorrect. If the error is
	 *         due to a wrong password, the cause of the IOException should be an UnrecoverableKeyException
	 * @throws KeyStoreException is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException is thrown if the algorithm used to check the integrity of the
	 *         truststore cannot be found
	 * @throws NoSuchProviderException is thrown if a requested provider cannot be found
	 */
	public TrustManagerFactory getTrustMgrFactory(final KeyStore trustStore) throws InvalidAlgorithmParameterException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException {

		final String functionName = "getTrustMgrFactory";
		final boolean isFineEnabled = log.isFineEnabled();

		final String trustManagerFactoryAlgorithm = ALGO_PKIX;
		if (isFineEnabled) {
			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("no algorithm specified, defaulting to ").append(trustManagerFactoryAlgorithm);
			log.fine(sb.toString());
		}

		return getTrustMgrFactory(trustStore, trustManagerFactoryAlgorithm);
	}

	/**
	 * Return a new TrustManagerFactory based on information in supplied parameters.
	 * 
	 * @param trustStore - the truststore to use to generate the TrustManagerFactory, generate a trustStore
	 *        file using a getTrustStore method
	 * 
	 * @param trustManagerFactoryAlgorithm - trust Manager Factory Algorithm
	 * 
	 * @return - Returns the new TrustManagerFactory
	 * 
	 * @throws InvalidAlgorithmParameterException is thrown if any of the CA certificates are invalid
	 * @throws IOException is thrown if there is an I/O or format problem with the truststore data, if a
	 *         password is required but not given, or if the given password was incorrect. If the error is
	 *         due to a wrong password, the cause of the IOException should be an UnrecoverableKeyException
	 * @throws KeyStoreException is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException is thrown if the algorithm used to check the integrity of the
	 *         truststore cannot be found
	 * @throws NoSuchProviderException is thrown if a requested provider cannot be found
	 */
	public TrustManagerFactory getTrustMgrFactory(final KeyStore trustStore, final String trustManagerFactoryAlgorithm)
			throws InvalidAlgorithmParameterException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

		final String functionName = "getTrustMgrFactory";
		final boolean isFineEnabled = log.isFineEnabled();

		TrustManagerFactory trustMgrFactory = null;

		String localTrustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;

		try {

			if (isFineEnabled) {
				final StringBuilder sb = new StringBuilder();
				sb.append("getTrustMgrFactory: ");
				sb.append("trustManagerFactoryAlgorithm=").append(trustManagerFactoryAlgorithm);
				sb.append(", ").append(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM).append("=").append(DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM);
				sb.append(", TrustManagerFactory.getDefaultAlgorithm()=").append(TrustManagerFactory.getDefaultAlgorithm());
				sb.append(", useDefaultRevocationChecker=").append(useDefaultRevocationChecker);
				log.fine(sb.toString());
			}

			// Dump the call stack when enabled
			if (dumpStackIsEnabled) {
				Thread.dumpStack();
			}

			if (localTrustManagerFactoryAlgorithm == null) {
				localTrustManagerFactoryAlgorithm = DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM;
				if (localTrustManagerFactoryAlgorithm == null) {
					localTrustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				}
			}

			// Generate the TrustManagerFactory
			final PKIXParameters params = getPKIXParametersFromTrustStore(trustStore);
			final CertPathTrustManagerParameters certPathParams = new CertPathTrustManagerParameters(params);
			trustMgrFactory = TrustManagerFactory.getInstance(localTrustManagerFactoryAlgorithm);
			trustMgrFactory.init(certPathParams);
		} catch (final InvalidAlgorithmParameterException | IOException | KeyStoreException | NoSuchAlgorithmException e) {

			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("Error getting trustMgrFactory.");
			sb.append(" trustManagerFactoryAlgorithm=").append(localTrustManagerFactoryAlgorithm);
			sb.append(", DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM=").append(DEFAULT_TRUST_MANAGER_FACTORY_ALGORITHM);
			sb.append(", TrustManagerFactory.getDefaultAlgorithm()=").append(TrustManagerFactory.getDefaultAlgorithm());
			sb.append(", useDefaultRevocationChecker=").append(useDefaultRevocationChecker);
			log.error(sb.toString(), e);
			throw e;
		}

		return trustMgrFactory;
	}

	/**
	 * Get java.security.KeyStore generated from supplied parameters.
	 * 
	 * @param trustStorePath
	 *            - the truststore path location
	 * 
	 * @param trustStoreType
	 *            - the type of the truststore
	 * 
	 * @param trustStoreProvider
	 *            - the trusted store provider
	 * 
	 * @param trustStorePassword
	 *            - the password used to access the truststore
	 * 
	 * @return - The reference to the truststore
	 * 
	 * @throws CertificateException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws IOException
	 *             is thrown if there is an I/O or format problem with the truststore data, if a password is required but not given, or if the given password
	 *             was incorrect. If the error is due to a wrong password, the cause of the IOException should be an
	 *             UnrecoverableKeyException
	 * @throws KeyStoreException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException
	 *             is thrown if the algorithm used to check the integrity of the truststore cannot be found
	 * @throws NoSuchProviderException
	 *             is thrown if the trustStore provider cannot be found
	 */
	public KeyStore getTrustStore(final String trustStorePath, final String trustStoreType, final String trustStoreProvider, final String trustStorePassword)
			throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

		final String functionName = "getTrustStore";
		final boolean isFineEnabled = log.isFineEnabled();

		if (isFineEnabled) {
			final StringBuilder sb = new StringBuilder();
			sb.append("getTrustStore: ");
			sb.append("trustStorePath=").append(trustStorePath);
			sb.append(", trustStoreType=").append(trustStoreType);
			sb.append(", trustStoreProvider=").append(trustStoreProvider);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE).append("=").append(DEFAULT_TRUST_STORE_PATH);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_TYPE).append("=").append(DEFAULT_TRUST_STORE_TYPE);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_PROVIDER).append("=").append(DEFAULT_TRUST_STORE_PROVIDER);
			log.fine(sb.toString());
		}

		String localTrustStorePath = trustStorePath;
		if (localTrustStorePath == null) {
			localTrustStorePath = DEFAULT_TRUST_STORE_PATH;
		}

		String localTrustStoreType = trustStoreType;
		if (localTrustStoreType == null) {
			localTrustStoreType = DEFAULT_TRUST_STORE_TYPE;
		}

		String localTrustStoreProvider = trustStoreProvider;
		if (localTrustStoreProvider == null) {
			localTrustStoreProvider = DEFAULT_TRUST_STORE_PROVIDER;
		}

		String localTrustStorePassword = trustStorePassword;
		if (localTrustStorePassword == null) {
			localTrustStorePassword = DEFAULT_TRUST_STORE_PASSWORD;
		}

		// Get the trustStore
		KeyStore trustStore = null;
		try (FileInputStream fileInputStream = new FileInputStream(localTrustStorePath)) {
			if (localTrustStoreProvider == null) {
				trustStore = KeyStore.getInstance(localTrustStoreType);
			} else {
				trustStore = KeyStore.getInstance(localTrustStoreType, localTrustStoreProvider);
			}
			// A trust store may be loaded without a password
			trustStore.load(fileInputStream, localTrustStorePassword == null ? null : localTrustStorePassword.toCharArray());

		} catch (final CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {

			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("Error getting trustStore.");
			sb.append(": trustStorePath=").append(localTrustStorePath);
			sb.append(", trustStoreType=").append(localTrustStoreType);
			sb.append(", trustStoreProvider=").append(localTrustStoreProvider);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE).append("=").append(DEFAULT_TRUST_STORE_PATH);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_TYPE).append("=").append(DEFAULT_TRUST_STORE_TYPE);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_PROVIDER).append("=").append(DEFAULT_TRUST_STORE_PROVIDER);
			log.error(sb.toString(), e);
			throw e;
		}

		return trustStore;
	}

	/**
	 * Determine if the supplied certificateChain has certificates in the certificate path that are trusted or not based on the information given
	 * 
	 * @param certificateChain
	 *            - the certificate chain to validate
	 * 
	 * @param trustStorePath
	 *            - the truststore path location
	 * 
	 * @param trustStoreType
	 *            - the type of the truststore
	 * 
	 * @param trustStoreProvider
	 *            - the provider of the truststore
	 * 
	 * @param trustStorePassword
	 *            - the password used to access the truststore
	 * 
	 * @return - boolean to indicate if the certificate can be trusted or not
	 * 
	 * @throws CertificateException
	 *             is thrown if there is an error in the certificateChain
	 * @throws CertPathValidatorException
	 *             is thrown when an exception occurs while validating a certification path
	 * @throws InvalidAlgorithmParameterException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws IOException
	 *             is thrown if there is an I/O or format problem with the truststore data, if a password is required but not given, or if the given password
	 *             was incorrect. If the error is due to a wrong password, the cause of the IOException should be an
	 *             UnrecoverableKeyException
	 * @throws KeyStoreException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException
	 *             is thrown if the algorithm used to check the integrity of the truststore cannot be found
	 * @throws NoSuchProviderException
	 *             is thrown if a requested provider cannot be found
	 */
	public boolean isCertificateTrusted(final List<Certificate> certificateChain, final String trustStorePath, final String trustStoreType,
			final String trustStoreProvider, final char[] trustStorePassword)
							throws CertificateException, CertPathValidatorException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
							NoSuchAlgorithmException, NoSuchProviderException {

		final String credential = new String(trustStorePassword);
		return isCertificateTrusted(certificateChain, trustStorePath, trustStoreType, trustStoreProvider, credential);
	}

	/**
	 * Determine if the supplied certificateChain has certificates in the certificate path that are trusted or not based on the information given
	 * 
	 * @param certificateChain
	 *            - the certificate chain to validate
	 * 
	 * @param trustStorePath
	 *            - the truststore path location
	 * 
	 * @param trustStoreType
	 *            - the type of the truststore
	 * 
	 * @param trustStoreProvider
	 *            - the provider of the truststore
	 * 
	 * @param trustStorePassword
	 *            - the password used to access the truststore
	 * 
	 * @return - boolean to indicate if the certificate can be trusted or not
	 * 
	 * @throws CertificateException
	 *             is thrown if there is an error in the certificateChain
	 * @throws CertPathValidatorException
	 *             is thrown when an exception occurs while validating a certification path
	 * @throws InvalidAlgorithmParameterException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws IOException
	 *             is thrown if there is an I/O or format problem with the truststore data, if a password is required but not given, or if the given password
	 *             was incorrect. If the error is due to a wrong password, the cause of the IOException should be an
	 *             UnrecoverableKeyException
	 * @throws KeyStoreException
	 *             is thrown if any of the CA certificates are invalid
	 * @throws NoSuchAlgorithmException
	 *             is thrown if the algorithm used to check the integrity of the truststore cannot be found
	 * @throws NoSuchProviderException
	 *             is thrown if a requested provider cannot be found
	 */
	public boolean isCertificateTrusted(final List<Certificate> certificateChain, final String trustStorePath, final String trustStoreType,
			final String trustStoreProvider, final String trustStorePassword)
							throws CertificateException, CertPathValidatorException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
							NoSuchAlgorithmException, NoSuchProviderException {

		final String functionName = "isCertificateTrusted";
		final boolean isFineEnabled = log.isFineEnabled();

		String localTrustStorePath = trustStorePath;
		String localTrustStoreType = trustStoreType;
		String localTrustStoreProvider = trustStoreProvider;
		String localTrustStorePassword = trustStorePassword;

		try {
			if (isFineEnabled) {
				final StringBuilder sb = new StringBuilder();
				sb.append("isCertificateTrusted ");
				sb.append("certificateChain=").append(certificateChain);
				sb.append(", trustStorePath=").append(trustStorePath);
				sb.append(", trustStoreType=").append(trustStoreType);
				sb.append(", trustStoreProvider=").append(trustStoreProvider);
				sb.append(", CertPathValidator.getDefaultType()=").append(CertPathValidator.getDefaultType());
				sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE).append("=").append(DEFAULT_TRUST_STORE_PATH);
				sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_TYPE).append("=").append(DEFAULT_TRUST_STORE_TYPE);
				sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_PROVIDER).append("=").append(DEFAULT_TRUST_STORE_PROVIDER);
				log.fine(sb.toString());
			}

			if (localTrustStorePath == null) {
				localTrustStorePath = DEFAULT_TRUST_STORE_PATH;
			}

			if (localTrustStoreType == null) {
				localTrustStoreType = DEFAULT_TRUST_STORE_TYPE;
			}

			if (localTrustStoreProvider == null) {
				localTrustStoreProvider = DEFAULT_TRUST_STORE_PROVIDER;
			}

			if (localTrustStorePassword == null) {
				localTrustStorePassword = DEFAULT_TRUST_STORE_PASSWORD;
			}

			// Get the trustStore
			final KeyStore trustStore = getTrustStore(localTrustStorePath, localTrustStoreType, localTrustStoreProvider, localTrustStorePassword);

			// PKIXParameters is used in certificate chain validation
			final PKIXParameters params = getPKIXParametersFromTrustStore(trustStore);

			final String certificateFactoryAlgorithm = ALGO_X509;
			final String certificateFactoryProvider = null;

			CertificateFactory cf = null;
			if (certificateFactoryProvider == null) {
				cf = CertificateFactory.getInstance(certificateFactoryAlgorithm);
			} else {
				cf = CertificateFactory.getInstance(certificateFactoryAlgorithm, certificateFactoryProvider);
			}

			final String certPathValidatorAlgorithm = ALGO_PKIX;
			final String certPathValidatorProvider = null;

			CertPathValidator cpv = null;
			if (certPathValidatorProvider == null) {
				cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm);
			} else {
				cpv = CertPathValidator.getInstance(certPathValidatorAlgorithm, certPathValidatorProvider);
			}
			final CertPath certPath = cf.generateCertPath(certificateChain);
			cpv.validate(certPath, params);
		} catch (final CertificateException | CertPathValidatorException | InvalidAlgorithmParameterException | IOException | KeyStoreException
				| NoSuchAlgorithmException | NoSuchProviderException e) {

			final StringBuilder sb = new StringBuilder();
			sb.append(functionName).append(": ").append("Error validating certificate chain.");
			sb.append(" certificateChain=").append(certificateChain);
			sb.append(", trustStorePath=").append(localTrustStorePath);
			sb.append(", trustStoreType=").append(localTrustStoreType);
			sb.append(", trustStoreProvider=").append(localTrustStoreProvider);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE).append("=").append(DEFAULT_TRUST_STORE_PATH);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_TYPE).append("=").append(DEFAULT_TRUST_STORE_TYPE);
			sb.append(", ").append(SYSTEM_PARAM_TRUST_STORE_PROVIDER).append("=").append(DEFAULT_TRUST_STORE_PROVIDER);
			log.error(sb.toString(), e);

			throw e;
		}
		return true;
	}
}
