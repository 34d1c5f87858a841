/*
 * Builds TLS contexts from a key store and a trust store that share one password, which is kept
 * encrypted and recovered at run time. The encrypted bytes are the standard output of a privileged
 * helper command (getStoreString). They are decrypted by crypto under an AES key and IV that are
 * both derived with HMAC-SHA256 from the first line of the kernel boot id file, then trimmed into
 * a String or char array. Store paths come from the standard javax.net.ssl system properties, read
 * when the instance is built. createSSLContext(boolean) collects paths, the password and defaults
 * and passes them to a parameterised builder, which loads the stores, builds trust and key manager
 * factories and initialises an SSLContext. getSSLOptions and createDefaultSSLContext also install
 * the result as the JVM default, and setSSLSystemParameters copies the values into system
 * properties that are still unset.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.WaitStatus;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraSSLOptions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * One shared instance is handed out by getInstance. Paths, types and passwords reach the builders
 * through protected getters, so a subclass can change where they come from without touching the
 * build logic.
 */
public class TrustMgmtUtil {

	private static Logger log = AsmLogger.getLogger(TrustMgmtUtil.class);
	
    /**
     * Standard JSSE property names. setSSLSystemParameters writes the path, type, password and
     * algorithm ones only when they are unset; the provider names are only read back for its log
     * line.
     */
    protected static final String SYSTEM_PARAM_KEY_STORE = "javax.net.ssl.keyStore";
    protected static final String SYSTEM_PARAM_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";
    protected static final String SYSTEM_PARAM_KEY_STORE_PROVIDER = "javax.net.ssl.keyStoreProvider";
    protected static final String SYSTEM_PARAM_KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";
    protected static final String SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM = "ssl.KeyManagerFactory.algorithm";

    protected static final String SYSTEM_PARAM_TRUST_STORE = "javax.net.ssl.trustStore";
    protected static final String SYSTEM_PARAM_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
    protected static final String SYSTEM_PARAM_TRUST_STORE_PROVIDER = "javax.net.ssl.trustStoreProvider";
    protected static final String SYSTEM_PARAM_TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";
    protected static final String SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM = "ssl.TrustManagerFactory.algorithm";

    /**
     * Protocol name passed to SSLContext.getInstance by this class's builders; any null
     * minimumTlsVersion argument falls back to it.
     */
    protected static final String TLS_MINIMUM_VERSION = "TLSv1.2"; 

    /**
     * Its first line is the only secret crypto derives from, so the key and IV change whenever
     * this line changes, and bytes encrypted under one value decrypt correctly only under that
     * same value.
     */
    private static final String idFile = "/proc/sys/kernel/random/boot_id";
    /**
     * Runtime.exec(String) splits this on whitespace into program and arguments; the child's
     * standard output is taken as the encrypted store password.
     */
    private static final String GETKEY_COMMAND = "/usr/bin/sudo /opt/Jaltatia/Session_Manager/bin/TMClient.sh getKey";
    
    /**
     * Both fields are read once, when the instance is constructed, so later changes to these
     * properties, including those made by setSSLSystemParameters, never reach them; either may be
     * null if the property was unset.
     */
    private String keyStorePath = System.getProperty(SYSTEM_PARAM_KEY_STORE);
    private String trustStorePath = System.getProperty(SYSTEM_PARAM_TRUST_STORE);
    
    /**
     * Paired with the synchronized getInstance: the first call creates the instance and every
     * later call returns that same object.
     */
    private static volatile TrustMgmtUtil instance = null;

    protected TrustMgmtUtil() {
		final String functionName = "TrustMgmtUtil";
		boolean isFinestEnabled = log.isFinestEnabled();
		if (isFinestEnabled) {
			log.finest(functionName + ": instantiated.");
		}
    }

    public static synchronized TrustMgmtUtil getInstance() {
    	if (instance == null) {
    		instance = new TrustMgmtUtil();
    	}
    	return instance;
    }

    /**
     * Encrypts or decrypts ksPassword with AES/CBC/PKCS5Padding through the BouncyCastle FIPS
     * provider. Because key and IV depend only on the boot id line, encrypting and then decrypting
     * on the same boot returns the original bytes, and the same input always yields the same
     * output. Throws if the file cannot be opened or read, or has no line; cipher failures
     * propagate to the caller.
     */
    public byte[] crypto(byte[] ksPassword, boolean isEncrypt) throws Exception {
		final String functionName = "crypto";
		boolean isFinestEnabled = log.isFinestEnabled();

        File private_file = new File(idFile);
        String pass = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(private_file));
            // Only the first line is used; readLine strips its line terminator, which is added
            // back to the HMAC message below.
            pass = br.readLine();
        } catch (Exception e) {
            System.err.println(functionName + ": Unable to find key file!");
            // The open or read failure is rethrown unchanged; a failure while closing in the
            // finally block is ignored, so it cannot hide the result.
            throw e;
        }
        finally
        {
            if ( br != null)
            {
                try
                {
                    br.close();
                } catch (IOException e)
                {
                    // ignore
                }
            }
        }

        // An empty file makes readLine return null, and pass.replace below would then throw a
        // NullPointerException, so this check turns that case into a clear message.
        if (pass == null) {
            throw new Exception(functionName + ": Unable to read key file!");
        }

        Mac sha256hmac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the line with every hyphen removed, as UTF-8 bytes; for a line such as
        // ab-cd-ef the key bytes are abcdef.
        SecretKeySpec secretKey = new SecretKeySpec(pass.replace("-", "").getBytes("UTF-8"), "HmacSHA256");
        sha256hmac.init(secretKey);

        // Generate Key
        // HMAC with file content plus a trailing newline character
        byte[] in = new byte[pass.getBytes().length + 1];
        // The message is the line's bytes plus one newline byte, so a 36-character line gives a
        // 37-byte message.
        System.arraycopy(pass.getBytes("UTF-8"), 0, in, 0, pass.getBytes().length);
        in[pass.getBytes().length] = '\n';
        // HMAC-SHA256 yields 32 bytes, and all 32 become the AES key, so the cipher runs as
        // AES-256.
        byte[] key = sha256hmac.doFinal(in);

        // double the character length of the file
        int len = in.length * 2;
        // doFinal above reset the Mac with its key intact, so the same instance is reused. The
        // message is written twice back to back, so a 37-byte message becomes a 74-byte buffer
        // whose HMAC differs from the key.
        byte[] data = new byte[len];
        System.arraycopy(in, 0, data, 0, in.length);
        System.arraycopy(in, 0, data, in.length, in.length);

        // HMAC it
        byte[] iv = sha256hmac.doFinal(data);

        // 128 bits
        iv = Arrays.copyOfRange(iv, 0, 16);

        // AES works on 16-byte blocks, which is why only the first 16 of the 32 HMAC bytes were
        // kept as the IV just above.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", new BouncyCastleFipsProvider());
        SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
        if (isEncrypt)
        {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(iv));
        }
        else
        {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(iv));
        }
        // When decrypting, this holds plaintext despite its name; on decrypt, input whose length
        // is not a multiple of 16 or whose padding does not check out makes doFinal throw.
        byte[] encryptedData = cipher.doFinal(ksPassword);
		if (isFinestEnabled) {
			// Only lengths are logged, never the password bytes themselves.
			log.finest(functionName + ": encryptedData.length" + encryptedData.length + ", ksPassword.length=" + ksPassword.length + ", isEncrypt=" + isEncrypt);
		}
        return encryptedData;
    }

    /**
     * Runs GETKEY_COMMAND, reads all of its standard output, and only then waits for the process
     * to exit; reading first stops the child from stalling on a full output pipe. The bytes are
     * returned only when both WaitStatus checks pass on the wait result; any other outcome is
     * logged and thrown as a RuntimeException.
     */
    public byte[] getStoreString() throws IOException, InterruptedException
    {
		final String functionName = "getStoreString";
		boolean isFinestEnabled = log.isFinestEnabled();

        byte[] result = null;

        InputStream inputStream = null;

        Process process = null;

        // exec throws IOException before the try block if the command cannot be started, so no
        // stream needs closing in that case.
        process = Runtime.getRuntime().exec(GETKEY_COMMAND);

        try
        {
            inputStream = process.getInputStream();

            // Blocks until the child closes its output, normally when it exits; zero bytes of
            // output give an empty array, not null.
            result = streamToByteArray(inputStream);
        }
        finally
        {
            inputStream.close();
        }

        // The raw value from waitFor is handed to WaitStatus; success needs WIFEXITED to hold and
        // WEXITSTATUS to be 0.
        int wStatus = process.waitFor();
        if (WaitStatus.WIFEXITED(wStatus) && (WaitStatus.WEXITSTATUS(wStatus) == 0)) {
    		if (isFinestEnabled) {
 	        	if (result != null) {
	        		log.finest(functionName + ": result.length=" + result.length);
	    		}
	        	else {
	        		log.finest(functionName + ": result=null");
	        	}
    		}
        	return (result);
        }
        else {
        	String msg = functionName + ": Command \"" + GETKEY_COMMAND + "\" did not execute properly, status=" 
        			+ WaitStatus.asString(wStatus);
        	log.error(msg);
            throw new RuntimeException(msg);
        }
    }

	/**
	 * Copies the stream into memory in chunks of up to 1024 bytes until read returns -1. The
	 * caller keeps ownership of the input stream and closes it.
	 */
	private byte[] streamToByteArray(InputStream stream)
			throws IOException
	{
		final String functionName = "streamToByteArray";
		boolean isFinestEnabled = log.isFinestEnabled();

		ByteArrayOutputStream os = null;

		try
	    {
	        byte[] buffer = new byte[1024];
	        os = new ByteArrayOutputStream();
	        int line = 0;
	        while ((line = stream.read(buffer)) != -1)
	        {
	            // Despite its name, line holds the byte count of this read, so only the filled
	            // part of the buffer is copied.
	            os.write(buffer, 0, line);
	        }
	        os.flush();
	    }
	    finally
	    {
	        os.close();
	    }
    	if (isFinestEnabled) {
        	log.finest(functionName +": os.size()=" + os.size());
    	}

	    return os.toByteArray();
	}

    /**
     * Chains getStoreString and crypto in decrypt mode. Every exception, including the
     * RuntimeException for a bad exit status, is logged and swallowed, so callers get null instead
     * of an exception and must check for it. Each call runs the helper command again.
     */
    protected byte[] getStoragePassword() {
		final String functionName = "getStoragePassword";
		boolean isFinestEnabled = log.isFinestEnabled();
		
		byte[] result = null;
		try {
			result = crypto(getStoreString(), false);
		}
		catch (IOException ioe) {
			log.error(functionName + ": crypto failed to access the file!", ioe);
		}
		catch (InterruptedException ie) {
			log.error(functionName + ": Interrupted while accessing the file!", ie);
		}
		catch (Exception e) {
			log.error(functionName + ": Exception while accessing the file!", e);
		}
		if (isFinestEnabled) {
        	if (result != null) {
        		log.finest(functionName + ": result.length=" + result.length);
    		}
        	else {
        		log.finest(functionName + ": result=null");
        	}
		}

    	return (result);
    }
    
    /**
     * Decodes the decrypted bytes as UTF-8 and trims them, which drops leading and trailing
     * characters up to the space character, so a password followed by a newline loses the newline.
     * Returns null when decryption failed or the charset is unsupported.
     */
    protected String getStoragePasswordAsString() {
		final String functionName = "getStoragePasswordAsString";
		boolean isFinestEnabled = log.isFinestEnabled();
		
		String result = null;
		
		byte[] decryptedData = getStoragePassword();
        if (decryptedData != null)
        {
            try {
				result = new String(decryptedData, "UTF-8").trim();
			} catch (UnsupportedEncodingException uee) {
				log.error(functionName + ": Cannot convert", uee);
			}
            
            // clear the decrypted bytes
            for (int j = 0; j < decryptedData.length; j++) {
                // Zeroing follows the try block, so the decrypted bytes are cleared even when
                // decoding failed.
                decryptedData[j] = 0;
            }
        }
		if (isFinestEnabled) {
        	if (result != null) {
        		log.finest(functionName + ": result.length()=" + result.length());
    		}
        	else {
        		log.finest(functionName + ": result=null");
        	}
		}
		
		return (result);
	}

    protected char[] getStoragePasswordAsCharArray() {
		final String functionName = "getStoragePasswordAsCharArray";
		boolean isFinestEnabled = log.isFinestEnabled();
		
		char[] result = null;
		
		String password = getStoragePasswordAsString();
        if (password != null)
        {
        	// Built from the trimmed String, so it holds exactly the characters of
        	// getStoragePasswordAsString; a null String gives a null array.
        	result = password.toCharArray();
        }
		if (isFinestEnabled) {
        	if (result != null) {
        		log.finest(functionName + ": result.length=" + result.length);
    		}
        	else {
        		log.finest(functionName + ": result=null");
        	}
		}

        return (result);
	}
    
    /**
     * Always takes the plain, non-revocation path; the result may be null because
     * createSSLContext(boolean) logs and swallows failures.
     */
    protected SSLContext getSSLContext() {
    	boolean useRevocationAwareSSLContext = false; 
    	return (createSSLContext(useRevocationAwareSSLContext));
    }
    
    /**
     * The key store and trust store share one password. Each call to either password getter runs
     * the helper command and the decryption again.
     */
    protected String getKeyStorePassword() {
    	return (getStoragePasswordAsString());
    }
    
    protected String getKeyStorePath() {
		final String functionName = "getKeystorePath";
		boolean isFinestEnabled = log.isFinestEnabled();

		if (isFinestEnabled) {
			log.finest(functionName + ": keystorePath=" + this.keyStorePath);
		}
    	return (this.keyStorePath);
    }
    
    /**
     * The JVM's default keystore type, taken from the keystore.type security property; the trust
     * store getter below uses the same value.
     */
    protected String getKeyStoreType() {
    	return (KeyStore.getDefaultType());
    }
    
    protected String getTrustStorePassword() {
    	return (getStoragePasswordAsString());
    }
    
    protected String getTrustStorePath() {
		final String functionName = "getTrustStorePath";
		boolean isFinestEnabled = log.isFinestEnabled();

		if (isFinestEnabled) {
			log.finest(functionName + ": trustStorePath=" + this.trustStorePath);
		}
    	return (this.trustStorePath);
    }
    
    protected String getTrustStoreType() {
    	return (KeyStore.getDefaultType());
    }
    
	/**
	 * Delegates with revocation checking turned off.
	 */
	public CassandraSSLOptions getSSLOptions() {
		boolean useRevocationAwareSSLContext = false;
		return (getSSLOptions(useRevocationAwareSSLContext));
	}

	/**
	 * Builds a context and, only if that succeeds, installs it as the JVM-wide default before
	 * wrapping it. On failure it logs and returns null, and the existing default is left as it
	 * was.
	 */
	public CassandraSSLOptions getSSLOptions(boolean useRevocationAwareSSLContext) {
		final String functionName = "getSSLOptions";
		boolean isFinestEnabled = log.isFinestEnabled();

		SSLContext sslContext = createSSLContext(useRevocationAwareSSLContext);
		CassandraSSLOptions sslOptions = null;
		
		if (sslContext != null) {

			// Process-wide side effect: every later SSLContext.getDefault call in this JVM returns
			// this context.
			SSLContext.setDefault(sslContext);

			sslOptions = new CassandraSSLOptions(sslContext);
			if (isFinestEnabled) {
				log.finest(functionName + ": Created CassandraSSLOptions. useRevocationAwareSSLContext="
						+ useRevocationAwareSSLContext + ", sslOptions=" + sslOptions);
			}
		}
		else {
			log.error(functionName + ": Could not Create CassandraSSLOptions. useRevocationAwareSSLContext="
					+ useRevocationAwareSSLContext);
		}

		return (sslOptions);
	}

	/**
	 * Validates its arguments, loads both stores from files, builds trust and key manager
	 * factories, and delegates to the factory-based overload. A null path, type or password for
	 * either store is logged and returns null instead of throwing. Null algorithms fall back to
	 * the platform defaults, and a null version falls back to TLS_MINIMUM_VERSION. Load and lookup
	 * failures are logged and rethrown.
	 */
	public SSLContext createSSLContext(
		String trustStorePath,
		String trustStoreType,
		String trustStorePassword,
		String trustManagerFactoryAlgorithm,	// if null, get default algorithm
		String trustStoreProvider,	
		String keyStorePath, 
		String keyStoreType,
		String keyStorePassword,
		String keyManagerFactoryAlgorithm,		// if null, get default algorithm
		String keyStoreProvider,	
		String minimumTlsVersion,		// if null, use TLS_MINIMUM_VERSION
		String contextProvider)
	throws KeyStoreException, KeyManagementException, NoSuchAlgorithmException, NoSuchProviderException, 
		IOException, UnrecoverableKeyException, CertificateException {
		
		final String functionName = "createSSLContext";
		boolean isFinestEnabled = log.isFinestEnabled();

		if (isFinestEnabled) {
			log.finest(functionName + ": trustStorePath="  + trustStorePath 
					+ ", trustStoreType=" + trustStoreType 
					+ ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm 
					+ ", trustStoreProvider=" + trustStoreProvider 
					+ ", keyStorePath=" + keyStorePath 
					+ ", keyStoreType=" + keyStoreType 
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm 
					+ ", keyStoreProvider=" + keyStoreProvider 
					+ ", minimumTlsVersion=" + minimumTlsVersion 
					+ ", contextProvider=" + contextProvider);
		}
		
		// Trust store arguments are checked before key store ones, and the method returns at the
		// first null found, so only that one is logged.
		if (trustStorePath == null) {
			log.error(functionName + ": trustStorePath is null");
			return (null);
		}
		
		if (trustStoreType == null) {
			log.error(functionName + ": trustStoreType is null");
			return (null);
		}
		
		if (trustStorePassword == null) {
			log.error(functionName + ": trustStorePassword is null");
			return (null);
		}
		
		if (trustManagerFactoryAlgorithm == null) {
			trustManagerFactoryAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
		}
		
		if (keyStorePath == null) {
			log.error(functionName + ": keyStorePath is null");
			return (null);
		}
		
		if (keyStoreType == null) {
			log.error(functionName + ": keyStoreType is null");
			return (null);
		}
		
		if (keyStorePassword == null) {
			log.error(functionName + ": keyStorePassword is null");
			return (null);
		}
		
		if (keyManagerFactoryAlgorithm == null) {
			keyManagerFactoryAlgorithm = javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm();
		}
		
		if (minimumTlsVersion == null) {
			minimumTlsVersion = TLS_MINIMUM_VERSION;
		}
		
    	SSLContext sslContext = null;

    	FileInputStream tsf = null;
    	FileInputStream ksf = null;
    	
		try {
	    	// Open the Trust Store
			tsf = new FileInputStream(trustStorePath);
	
			// The type must be supported by an installed provider, otherwise getInstance throws
			// KeyStoreException, which is logged and rethrown below.
			KeyStore ts = KeyStore.getInstance(trustStoreType);

			// Set up the Trust Store Passphrase
			ts.load(tsf, trustStorePassword.toCharArray());

			// Open the Key Store
			ksf = new FileInputStream(keyStorePath);
 
			KeyStore ks = KeyStore.getInstance(keyStoreType);
	
			// Set up the Key Store Passphrase
			ks.load(ksf, keyStorePassword.toCharArray());

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
			tmf.init(ts);
	        
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
	        // The store password is also used to unlock the private key entries, so each key in
	        // the key store must be protected by that same password.
	        kmf.init(ks, keyStorePassword.toCharArray());
	        
			sslContext = createSSLContext(tmf, kmf, minimumTlsVersion, null);
		}
		catch (KeyStoreException | KeyManagementException | NoSuchAlgorithmException | 
				NoSuchProviderException | IOException | UnrecoverableKeyException | CertificateException e) {
			log.error(functionName + ": Error creating SSLContext. trustStorePath=" + trustStorePath 
					+ ", trustStoreType=" + trustStoreType 
					+ ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm 
					+ ", trustStoreProvider=" + trustStoreProvider 
					+ ", keyStorePath=" + keyStorePath 
					+ ", keyStoreType=" + keyStoreType 
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm 
					+ ", keyStoreProvider=" + keyStoreProvider
					+ ", minimumTlsVersion=" + minimumTlsVersion 
					+ ", contextProvider=" + contextProvider 
					+ ", Exception="
					+ e, 
					e);
			// The log line carries every argument except the two passwords; the exception is then
			// rethrown unchanged, and the finally block still closes whichever files were opened.
			throw (e);
		}
		finally {
			// Runs whether loading succeeded or failed; a close failure is only logged, so it
			// never replaces the result or the original exception.
			try {
				if (tsf != null) {
				    tsf.close();
				}
				if (ksf != null) {
					ksf.close();
				}
			}
			catch (IOException ioe) {
				log.error(functionName + ": Error closing trust or key file.", ioe);
			}
		}

    	return (sslContext);
	}

	/**
	 * Looks up an SSLContext for the given protocol name, from the named provider when one is
	 * given, and initialises it with both factories' managers and a source from getSecureRandom. A
	 * null factory is logged and returns null; lookup and init failures are logged and rethrown.
	 */
	public SSLContext createSSLContext(
		javax.net.ssl.TrustManagerFactory trustManagerFactory,
		javax.net.ssl.KeyManagerFactory keyManagerFactory,
		String minimumTlsVersion,		// if null, use TLS_MINIMUM_VERSION
		String contextProvider)
	throws NoSuchProviderException, KeyManagementException, NoSuchAlgorithmException {
		
		final String functionName = "createSSLContext";
		boolean isFinestEnabled = log.isFinestEnabled();
		
		if (trustManagerFactory == null) {
			log.error(functionName + ": trustManagerFactory is null");
			return (null);
		}
		
		if (keyManagerFactory == null) {
			log.error(functionName + ": keyManagerFactory is null");
			return (null);
		}
		
    	SSLContext sslContext = null;
    	
		try {
			if (minimumTlsVersion == null) {
				minimumTlsVersion = TLS_MINIMUM_VERSION;
			}
			
			if (contextProvider == null) {
				sslContext = SSLContext.getInstance(minimumTlsVersion);
			}
			else {
				sslContext = SSLContext.getInstance(minimumTlsVersion, contextProvider);
			}
			
			// The factories must already be initialised, as both builders above do, before their
			// managers are read here.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), getSecureRandom());
			if (isFinestEnabled) {
				log.finest(functionName + ": Created SSLContext. minimumTlsVersion=" 
						+ minimumTlsVersion 
						+ ", sslContext=" + sslContext);
			}
		}
		catch (NoSuchProviderException | KeyManagementException | NoSuchAlgorithmException e) {
			log.error(functionName + ": Error creating SSLContext. minimumTlsVersion=" + minimumTlsVersion 
					+ ", contextProvider=" + contextProvider 
					+ ", Exception="
					+ e, 
					e);
			throw (e);
		}
		
		return (sslContext);
	}

	/**
	 * Gathers paths, types and passwords through this instance's getters, which means two
	 * decryptions, and picks the revocation-aware or plain builder. Exceptions from either are
	 * logged and swallowed here, so a null result covers both missing arguments and failed loads.
	 */
	public SSLContext createSSLContext(boolean useRevocationAwareSSLContext) {
		final String functionName = "createSSLContext";

		SSLContext sslContext = null;
		
		try {
			String trustStorePath = getTrustStorePath();
			String trustStorePassword = getTrustStorePassword();
			String trustStoreType = getTrustStoreType();
			String trustManagerFactoryAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
			String trustStoreProvider = null;
			String keyStorePath = getKeyStorePath();
			String keyStorePassword = getKeyStorePassword();
			String keyStoreType = getKeyStoreType();
			String keyManagerFactoryAlgorithm = javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm();
			String keyStoreProvider = null;
			String minimumTlsVersion = TLS_MINIMUM_VERSION;
			String contextProvider = null;
			if (useRevocationAwareSSLContext) {
				sslContext = createRevocationAwareSSLContext(
						trustStorePath, 
						trustStoreType, 
						trustStorePassword, 
						trustManagerFactoryAlgorithm, 
						trustStoreProvider, 
						keyStorePath, 
						keyStoreType, 
						keyStorePassword, 
						keyManagerFactoryAlgorithm, 
						keyStoreProvider, 
						TLS_MINIMUM_VERSION,
						contextProvider);
			}
			else {
				sslContext = createSSLContext(
						trustStorePath, 
						trustStoreType, 
						trustStorePassword, 
						trustManagerFactoryAlgorithm, 
						trustStoreProvider, 
						keyStorePath, 
						keyStoreType, 
						keyStorePassword, 
						keyManagerFactoryAlgorithm, 
						keyStoreProvider, 
						TLS_MINIMUM_VERSION,
						contextProvider);
			}
		} catch (Exception e) {
			log.error(functionName + ": Error creating SSLContext.", e);
		}
		return (sslContext);
	}
   
	/**
	 * Same as createSSLContext(boolean), but a non-null result is also installed as the JVM
	 * default; a null result is logged and the default is left unchanged.
	 */
	public SSLContext createDefaultSSLContext(boolean useRevocationAwareSSLContext) {	
		final String functionName = "createDefaultRevocationAwareSSLContext";
		boolean isFinestEnabled = log.isFinestEnabled();

		SSLContext sslContext = createSSLContext(useRevocationAwareSSLContext);
		if (sslContext != null) {
			SSLContext.setDefault(sslContext);
			if (isFinestEnabled) {
				log.finest(functionName + ": Created Default SSLContext. useRevocationAwareSSLContext="
						+ useRevocationAwareSSLContext + ", sslContext=" + sslContext);
			}
		}
		else {
			log.error(functionName + ": Error creating Default SSLContext. useRevocationAwareSSLContext="
					+ useRevocationAwareSSLContext);
		}

		return (sslContext);
	}

	/**
	 * Applies the same argument checks and defaults as the plain builder, but the manager
	 * factories come from TrustKeyManagerFactorySupplier, which is also given the provider names.
	 * Success is logged at info level; failures are logged with every argument except the
	 * passwords and rethrown.
	 */
	public SSLContext createRevocationAwareSSLContext(
			String trustStorePath,
			String trustStoreType,
			String trustStorePassword,
			String trustManagerFactoryAlgorithm,
			String trustStoreProvider,
			String keyStorePath,
			String keyStoreType,
			String keyStorePassword,
			String keyManagerFactoryAlgorithm,
			String keyStoreProvider,
			String minimumTlsVersion,
			String contextProvider)
			throws CertificateException, InvalidAlgorithmParameterException, IOException, KeyStoreException,
			KeyManagementException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {

		final String functionName = "createRevocationAwareSSLContext";
		boolean isFinestEnabled = log.isFinestEnabled();
		boolean isInfoEnabled = log.isInfoEnabled();

		if (isFinestEnabled) {
			log.finest(functionName + ": trustStorePath=" + trustStorePath 
					+ ", trustStoreType=" + trustStoreType 
					+ ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm 
					+ ", trustStoreProvider=" + trustStoreProvider 
					+ ", keyStorePath=" + keyStorePath 
					+ ", keyStoreType=" + keyStoreType 
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm 
					+ ", keyStoreProvider=" + keyStoreProvider 
					+ ", minimumTlsVersion=" + minimumTlsVersion 
					+ ", contextProvider=" + contextProvider);
		}
		
		if (trustStorePath == null) {
			log.error(functionName + ": trustStorePath is null");
			return (null);
		}
		
		if (trustStoreType == null) {
			log.error(functionName + ": trustStoreType is null");
			return (null);
		}
		
		if (trustStorePassword == null) {
			log.error(functionName + ": trustStorePassword is null");
			return (null);
		}
		
		if (trustManagerFactoryAlgorithm == null) {
			trustManagerFactoryAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
		}
		
		if (keyStorePath == null) {
			log.error(functionName + ": keyStorePath is null");
			return (null);
		}
		
		if (keyStoreType == null) {
			log.error(functionName + ": keyStoreType is null");
			return (null);
		}
		
		if (keyStorePassword == null) {
			log.error(functionName + ": keyStorePassword is null");
			return (null);
		}
		
		if (keyManagerFactoryAlgorithm == null) {
			keyManagerFactoryAlgorithm = javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm();
		}
		
		if (minimumTlsVersion == null) {
			minimumTlsVersion = TLS_MINIMUM_VERSION;
		}
		
		SSLContext sslContext = null;

		try {
			
			// A fresh supplier is created on each call, so nothing is cached between contexts.
			com.jaltatia.asm.trustmgmt.TrustKeyManagerFactorySupplier tkfs = new com.jaltatia.asm.trustmgmt.TrustKeyManagerFactorySupplier();

			javax.net.ssl.TrustManagerFactory tmf = tkfs.getTrustMgrFactory(
					trustStorePath, 
					trustStoreType, 
					trustStoreProvider, 
					trustStorePassword, 
					trustManagerFactoryAlgorithm);
	
			javax.net.ssl.KeyManagerFactory kmf = tkfs.getKeyMgrFactory(
					keyStorePath, 
					keyStoreType, 
					keyStoreProvider, 
					keyStorePassword, 
					keyManagerFactoryAlgorithm);
	
			// contextProvider is passed on, so a non-null value picks the provider used for
			// SSLContext.getInstance.
			sslContext = createSSLContext(tmf, kmf, minimumTlsVersion, contextProvider);
			if (isInfoEnabled) {
				log.info(functionName + ": Created Revocation Aware SSLContext. minimumTlsVersion=" 
						+ minimumTlsVersion 
						+ ", sslContext=" + sslContext);
			}
		}
		catch (InvalidAlgorithmParameterException | IOException | KeyStoreException | KeyManagementException | 
				NoSuchAlgorithmException | NoSuchProviderException | UnrecoverableKeyException e) {
			log.error(functionName + ": Error creating Revocation Aware SSLContext. trustStorePath=" + trustStorePath 
					+ ", trustStoreType=" + trustStoreType 
					+ ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm 
					+ ", trustStoreProvider=" + trustStoreProvider 
					+ ", keyStorePath=" + keyStorePath 
					+ ", keyStoreType=" + keyStoreType 
					+ ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm 
					+ ", keyStoreProvider=" + keyStoreProvider
					+ ", minimumTlsVersion=" + minimumTlsVersion 
					+ ", contextProvider=" + contextProvider 
					+ ", Exception="
					+ e, 
					e);
			throw (e);
		}

		return (sslContext);
	}
	
   /**
    * Copies this instance's store settings into the standard JSSE system properties, but only
    * those that are still unset, so values already given, for example on the command line, take
    * precedence. Provider properties are never written here, only shown in the log.
    */
   public void setSSLSystemParameters() {
	   final String functionName = "setSSLSystemParameters";
	   boolean isFinestEnabled = log.isFinestEnabled();

	   String trustStorePath = getTrustStorePath();
	   String trustStoreType = getTrustStoreType();
	   // Each password getter runs the helper command again; a null result leaves that property
	   // unset instead of failing.
	   String trustStorePassword = getTrustStorePassword();
	   String trustManagerFactoryAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();

	   String keyStorePath = getKeyStorePath();
	   String keyStoreType = getKeyStoreType();
	   String keyStorePassword = getKeyStorePassword();
	   String keyManagerFactoryAlgorithm = javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm();

	   // We should set the system parameters not override them,
	   //there is the precedence .. so we are checking.

	   // Set up system parameter for trust configuration
	   if ((trustStorePath != null) && (System.getProperty(SYSTEM_PARAM_TRUST_STORE) == null)) {
		   System.setProperty(SYSTEM_PARAM_TRUST_STORE, trustStorePath);
	   }
	   if ((trustStoreType != null) && (System.getProperty(SYSTEM_PARAM_TRUST_STORE_TYPE) == null)) {
		   System.setProperty(SYSTEM_PARAM_TRUST_STORE_TYPE, trustStoreType);
	   }
	   if ((trustStorePassword != null) && (System.getProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD) == null)) {
		   System.setProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD, trustStorePassword);
	   }
	   if ((trustManagerFactoryAlgorithm != null)
			   && (System.getProperty(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM) == null)) {
		   System.setProperty(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM, trustManagerFactoryAlgorithm);
	   }

	   // Set up system parameter for key configuration
	   if ((keyStorePath != null) && (System.getProperty(SYSTEM_PARAM_KEY_STORE) == null)) {
		   System.setProperty(SYSTEM_PARAM_KEY_STORE, keyStorePath);
	   }
	   if ((keyStoreType != null) && (System.getProperty(SYSTEM_PARAM_KEY_STORE_TYPE) == null)) {
		   System.setProperty(SYSTEM_PARAM_KEY_STORE_TYPE, keyStoreType);
	   }
	   if ((keyStorePassword != null) && (System.getProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD) == null)) {
		   System.setProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD, keyStorePassword);
	   }
	   if ((keyManagerFactoryAlgorithm != null)
			   && (System.getProperty(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM) == null)) {
		   System.setProperty(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM, keyManagerFactoryAlgorithm);
	   }

	   if (isFinestEnabled) {
		   // passwords are masked in the log
		   log.finest(functionName + ": "
				   + ", trustStorePath=" + trustStorePath
				   + ", trustStoreType=" + trustStoreType
				   + ", trustManagerFactoryAlgorithm=" + trustManagerFactoryAlgorithm
				   + ", keyStorePath=" + keyStorePath
				   + ", keyStoreType=" + keyStoreType
				   + ", keyManagerFactoryAlgorithm=" + keyManagerFactoryAlgorithm
				   + ",\n" + SYSTEM_PARAM_TRUST_STORE + "=" + System.getProperty(SYSTEM_PARAM_TRUST_STORE)
				   + ", " + SYSTEM_PARAM_TRUST_STORE_TYPE + "=" + System.getProperty(SYSTEM_PARAM_TRUST_STORE_TYPE)
				   + ", " + SYSTEM_PARAM_TRUST_STORE_PROVIDER + "=" + System.getProperty(SYSTEM_PARAM_TRUST_STORE_PROVIDER)
				   + ", " + SYSTEM_PARAM_TRUST_STORE_PASSWORD + "=" + (System.getProperty(SYSTEM_PARAM_TRUST_STORE_PASSWORD) != null ? "****" : null)
				   + ", " + SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM + "=" + System.getProperty(SYSTEM_PARAM_TRUST_MANAGER_FACTORY_ALGORITHM)
				   + ", " + SYSTEM_PARAM_KEY_STORE + "=" + System.getProperty(SYSTEM_PARAM_KEY_STORE)
				   + ", " + SYSTEM_PARAM_KEY_STORE_TYPE + "=" + System.getProperty(SYSTEM_PARAM_KEY_STORE_TYPE)
				   + ", " + SYSTEM_PARAM_KEY_STORE_PROVIDER + "=" + System.getProperty(SYSTEM_PARAM_KEY_STORE_PROVIDER)
				   + ", " + SYSTEM_PARAM_KEY_STORE_PASSWORD + "=" + (System.getProperty(SYSTEM_PARAM_KEY_STORE_PASSWORD) != null ? "****" : null)
				   + ", " + SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM + "=" + System.getProperty(SYSTEM_PARAM_KEY_MANAGER_FACTORY_ALGORITHM)
				   );
	   }
    }

	/**
	 * A new default SecureRandom is made for each context. The throws clause lets an override use
	 * SecureRandom.getInstance, whose algorithm lookup can fail.
	 */
	protected SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
		return (new SecureRandom());
	}
}
