/*
 * Gathers static helpers for the user store: formatting, comparison and parsing utilities,
 * credential decryption, address lookup and device naming. The only shared state is one static AES
 * instance that every decryption goes through, and a pattern precompiled from the foreign-domain
 * suffix. Credential setup first decrypts four values with decryptCredentials. It then writes them
 * into the caller's environment map through setEnvClientUserPassword, with null for any value that
 * failed to decrypt. Device handles come from getDeviceHandleFromVendorModel, which first
 * normalises the model with getGenericDeviceModel and its two model-family checks.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AES;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

// Common utilities for the UserStore Manager

public class UstoreUtils {
	private static final Logger log = AsmLogger.getLogger(UstoreUtils.class);

	/**
	 * One static instance serves every call to decryptCredentials.
	 */
	private static final AES aes = new AES();

	// package-private constants
	/* package */static final String foreignDomain = "@__foreign__";

	// format elapsed time
	public static String formatTime(long total_ms) {
		// Splits the total into hours, then minutes, seconds and milliseconds, each taken modulo
		// its unit, so hours are unbounded while the other parts wrap.
		long h = total_ms / (1000 * 60 * 60);
		long m = (total_ms / (1000 * 60)) % 60;
		long s = (total_ms / 1000) % 60;
		long ms = total_ms % 1000;

		StringBuilder sb = new StringBuilder();

		// Leading zero units are omitted and the first printed unit is unpadded; e.g. 3723456 ms
		// gives h=1, m=2, s=3, ms=456 and prints " 1:02:03.456" (hours use %2d, so a single digit
		// gets a leading space), 5007 ms prints "5.007", and 42 ms prints just "42".
		if (h > 0)
			sb.append(String.format("%2d:", h));

		if (m > 0 || h > 0)
			sb.append(String.format(h > 0 ? "%02d:" : "%d:", m));

		if (s > 0 || m > 0 || h > 0)
			sb.append(String.format((h > 0 || m > 0) ? "%02d." : "%d.", s));

		sb.append(String.format((s > 0 || m > 0 || h > 0) ? "%03d" : "%d", ms));

		return sb.toString();
	}

	// compare two strings with proper null handling
	public static boolean equalStrings(String str1, String str2) {
		return equalObjects(str1, str2);
	}

	// compare two objects with proper null handling
	public static boolean equalObjects(Object obj1, Object obj2) {
		// Two nulls are equal and a single null is unequal to anything, so equals is never called
		// on a null receiver.
		if (obj1 == null) {
			if (obj2 == null) {
				return true;
			}
		} else if (obj2 != null) {
			return obj1.equals(obj2);
		}
		return false;
	}

	// null or empty string is invalid
	public static boolean isValidData(String testStr) {
		// A string of only spaces passes, since only null and emptiness are checked.
		if (testStr == null || testStr.isEmpty()) {
			return false;
		}
		return true;
	}

	// convert string in hex format to ByteBuffer (hex string has two chars for
	// one byte); returns null on malformed input
	public static ByteBuffer returnByteBuffer(String line) throws Exception
	{
		ByteBuffer byteBuffer = null;
		// The array is sized at half the length, rounded down; with odd-length input the last
		// substring runs past the end, that exception is caught below, and null is returned.
		byte[] byteArray = new byte[line.length() / 2];
		int i = 0;
		while (i < line.length()) {
			try {
				// Each pair of characters is parsed as base 16, e.g. "0aFF" gives bytes 0x0A and
				// 0xFF; a non-hex pair returns null rather than throwing, and the range check
				// sends a negative result such as one from "-1" to that same null.
				int parsedInt = Integer.parseInt(line.substring(i, i + 2), 16);
				if (parsedInt >= 0 && parsedInt <= 255) {
					byteArray[i / 2] = (byte) parsedInt;
					i = i + 2;
				} else {
					throw new NumberFormatException("Value out of range. Value:\"" + line.substring(i, i + 2));
				}
			} catch (Exception e) {
				return byteBuffer;
			}
		}
		// Wraps the filled array directly, with position 0 and limit equal to its length.
		byteBuffer = ByteBuffer.wrap(byteArray);
		return byteBuffer;
	}

	public static String getUserScopedKeyspaceName(List<AsmInstance> instances) {
		final String fcn_name = "getUserScopedKeyspaceName";

		boolean isFiner = log.isFinerEnabled();

		// The keyspace name is derived entirely by UserStoreKeyspace from the instance list; this
		// method only logs and returns its string form.
		UserStoreKeyspace keyspace = new UserStoreKeyspace(instances);

		if (isFiner)
			log.finer(fcn_name + ": keyspace name = " + keyspace.toString());

		return keyspace.toString();
	}

	public static void setEnvClientUserPasswordFromEncrypted(String enSuperUserName, String enSuperUserPasswd, String enUserName, String enUserPasswd, Map<String, String> envMap) {
		String superUserName = null;
		String superUserPasswd = null;
		String userName = null;
		String userPasswd = null;

		final String fcn_name = "setEnvClientUserPasswordFromEncrypted";

		boolean isFiner = log.isFinerEnabled();

		if (isFiner)
			log.finer(fcn_name + ", enter");

		// Each value is decrypted on its own and each failure is only logged, so a failed value
		// reaches the map as null instead of stopping the call.
		superUserName = UstoreUtils.decryptCredentials(enSuperUserName);
		if (superUserName == null) {
			log.error("setEnvClientUserPasswordFromEncrypted: cannot decrypt superUserName: " + enSuperUserName);
		}
		superUserPasswd = UstoreUtils.decryptCredentials(enSuperUserPasswd);
		if (superUserPasswd == null) {
			log.error("setEnvClientUserPasswordFromEncrypted: cannot decrypt superUserPasswd: " + enSuperUserPasswd);
		}
		userName = UstoreUtils.decryptCredentials(enUserName);
		if (userName == null) {
			log.error("setEnvClientUserPasswordFromEncrypted: cannot decrypt userName: " + enUserName);
		}

		userPasswd = UstoreUtils.decryptCredentials(enUserPasswd);
		if (userPasswd == null) {
			log.error("setEnvClientUserPasswordFromEncrypted: cannot decrypt userPasswd: " + enUserPasswd);
		}

		setEnvClientUserPassword(superUserName, superUserPasswd, userName, userPasswd, envMap);

		if (isFiner)
			log.finer(fcn_name + ", leave, envMap.size=" + envMap.size());

		return;
	}

	public static void setEnvClientUserPassword(String superUserName, String superUserPasswd, String userName, String userPasswd, Map<String, String> envMap) {

		final String fcn_name = "setEnvClientUserPassword";

		boolean isFiner = log.isFinerEnabled();

		if (isFiner)
			log.finer(fcn_name + ", enter");

		// Overwrites any earlier values for these four keys; the caller's map is modified in place
		// and nothing is returned.
		envMap.put("CASSANDRA_USER", userName);
		envMap.put("CASSANDRA_PASSWORD", userPasswd);
		envMap.put("CASSANDRA_SUPER_USER", superUserName);
		envMap.put("CASSANDRA_SUPER_PASSWORD", superUserPasswd);

		if (isFiner)
			log.finer(fcn_name + ", leave, envMap.size=" + envMap.size());
		return;
	}

	/**
	 * Returns the plaintext from the shared AES instance, or null after logging if decryption
	 * throws one of the listed checked exceptions; unchecked exceptions propagate to the caller.
	 */
	public static String decryptCredentials(String cred) {
		final String fcn_name = "decryptCredentials";
		String decryptCred = null;
		try {
			decryptCred = aes.decrypt(cred);
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | IOException | DecoderException e) {
			log.error(fcn_name + ": error decrypting credential", e);
		}
		return decryptCred;
	}

	/**
	 * Compiled once at class load and reused by every removeForeignDomain call.
	 */
	static Pattern foreignDomainPat = Pattern.compile(UstoreUtils.foreignDomain);

	public static String removeForeignDomain(String handle) {

		if (handle == null) {
			return null;
		} else {

			Matcher matcher = foreignDomainPat.matcher(handle);

			// Removes every occurrence anywhere in the handle, not only a trailing one; e.g.
			// "user1@__foreign__" becomes "user1".
			return matcher.replaceAll("");
		}
	}

	public static String asmInstanceToIpAddr(AsmInstance instance) throws DMException {
		List<String> addresses;
		final String fcn_name = "asmInstanceToIpAddr";
		try {
			// Only the first resolved address is returned; an unresolvable host is rethrown as
			// DMException carrying the original cause.
			addresses = AsmCommon.realDNSResolve(instance.getManagementAccessPointHostName());
		} catch (UnknownHostException e) {
			throw new DMException("asmInstanceToIpAddr: FQDN/IP address from AsmInstance with an unresolvable address", e);
		}
		return addresses.get(0);
	}

	public static boolean isUstoreContactOperationAllowed() {

		// Contact operations are allowed only when this is not a branch system and the named
		// application is configured.
		boolean isBranchSM = DMUtilities.isBranch();

		boolean isAADSConfigured = DMUtilities.isApplicationConfigured("Jaltatia Aura Device Services");

		return (!isBranchSM && isAADSConfigured);
	}

	static boolean is96x1Model(String model) {
		boolean retVal;

		// Matches exactly five model strings; any suffix, a different case or null gives false.
		if (model != null) {
			switch (model) {
			case "9601":
			case "9608":
			case "9611":
			case "9621":
			case "9641":
				retVal = true;
				break;
			default:
				retVal = false;
				break;
			}
		} else {
			retVal = false;
		}

		return retVal;
	}

	static boolean isJ1x9Model(String model) {
		boolean retVal = false;

		if (model != null) {
			int modelLength = model.length();
			// Accepts strings of length 4 or 6 that begin with J1 and end in 9 or 9CC; e.g. "J179"
			// and "J179CC" pass, while "J1799" fails on length and "J17A" fails on its ending.
			if (model.startsWith("J1") && (model.endsWith("9") || model.endsWith("9CC")) && (modelLength == "J1X9".length() || modelLength == "J1X9CC".length())) {
				retVal = true;
			}
		}

		return retVal;
	}

	public static String getGenericDeviceModel(String vendor, String model) {
		String genericDeviceModel = model;

		// Only this exact vendor string, compared case-sensitively, triggers mapping, e.g. "9608"
		// becomes "96x1" and "J179" becomes "J100"; other vendors and null inputs return the model
		// unchanged.
		if (vendor != null && model != null && vendor.equals("Jaltatia")) {

			// map Jaltatia 96x1 and J1x9 models to their generic family name

			if (is96x1Model(model)) {
				genericDeviceModel = "96x1";
			} else if (isJ1x9Model(model)) {
				genericDeviceModel = "J100";
			}
		}
		return genericDeviceModel;
	}

	public static String getDeviceHandleFromVendorModel(String vendor, String model) {
		StringBuilder retString = new StringBuilder();
		String separator = "@@";

		// Other vendors keep their raw model, so ("X", "1234") gives "@@X@@1234".
		String genericDeviceModel = getGenericDeviceModel(vendor, model);

		// For example, ("Jaltatia", "9608") gives "@@Jaltatia@@96x1". A null vendor or model is appended
		// as "null".
		retString.append(separator).append(vendor).append(separator).append(genericDeviceModel);

		return retString.toString();
	}
}
