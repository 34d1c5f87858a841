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

/**
 * A collection of general purpose Ustore specific utility methods.
 */
public class UstoreUtils {

    private static final Logger log = AsmLogger.getLogger(UstoreUtils.class);

    private static final AES aes = new AES();
    
    /**
     * This method takes, in milliseconds, and formats the time into a nice
     * readable format
     * 
     * @param total_ms
     *            the time to be formatted
     * @return the string containing the formatted string
     */
    public static String formatTime(long total_ms) {

        // Hours are not reduced modulo 24, so long durations keep growing the first field.
        // Example: 3723004 ms gives h=1, m=2, s=3, ms=4, which formats as " 1:02:03.004" because
        // %2d pads a single-digit hour with a space.
        long h = total_ms / 3600000; // hours
        long m = total_ms / 60000 % 60; // min
        long s = total_ms / 1000 % 60; // sec
        long ms = total_ms % 1000; // msec

        StringBuilder sb = new StringBuilder();

        if (h > 0) {
            sb.append(String.format("%2d:", h));
        }
        // m
        if (m > 0 || h > 0) {
            // Only the leading field is unpadded and later fields are zero-padded. Example: 62004
            // ms gives "1:02.004", and 4 ms gives just "4".
            sb.append(String.format(h > 0 ? "%02d:" : "%d:", m));
        }
        // s
        if (s > 0 || m > 0 || h > 0) {
            sb.append(String.format(h > 0 || m > 0 ? "%02d." : "%d.", s));
        }
        // ms
        sb.append(String.format(s > 0 || m > 0 || h > 0 ? "%03d" : "%d", ms));

        return sb.toString();
    }

    /**
     * Determine if two String objects are either both null or equal.
     * 
     * @param str1
     *            One string to test.
     * @param str2
     *            The other string to test.
     * @return true if both objects are null or they have equal
     *         {@link String#equals(Object)} values. Otherwise return false.
     * @see #equalObjects(Object, Object)
     */
    public static boolean equalStrings(String str1, String str2) {
        return equalObjects(str1, str2);
    }

    /**
     * Determine if two objects are either both null or equal
     * 
     * @param obj1
     *            One object to test.
     * @param obj2
     *            The other object to test.
     * @return true if both objects are null or they have equal
     *         {@link Object#equals(Object)} values. Otherwise, return false.
     */
    public static boolean equalObjects(Object obj1, Object obj2) {
        boolean result = false;

        // equals is called only when both are non-null, so exactly one null always yields false
        // and never throws.
        if (obj1 == null) {
            if (obj2 == null) {
                result = true;
            }
        } else if (null != obj2) {
            result = obj1.equals(obj2);
        }
        return result;
    }

    /**
     * Checks for valid data.
     * 
     * @param testStr - string to test.
     * @return true if string not null and not empty.
     */
    public static boolean isValidData(String testStr) {
        // Whitespace-only strings count as valid; only null and "" are rejected.
        if (null == testStr || testStr.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Converts hexadecimal string to byte buffer.  Ex: "31ed" -> [31][ed]
     * 
     * @param line - to parse
     * @return ByteBuffer - byte buffer of converted hex string.  If error converting returns
     *         null.
     */
    public static ByteBuffer returnByteBuffer(String line) throws Exception {

        int ALLOWABLE_HEX_VAL_MAX = 255;
        int CONVERT_STEPS = 2;
        
        ByteBuffer byteBuffer = null;

        // A null line throws NullPointerException here, outside the try. An empty line yields an
        // empty buffer, not null.
        byte[] byteArray = new byte[line.length()/CONVERT_STEPS];
        for (int i = 0; i < line.length();) {
            int parsedInt = 0;
            try {
            // With an odd length, the last substring runs past the end. The resulting
            // StringIndexOutOfBoundsException is caught and null is returned. Non-hex pairs also
            // return null.
            parsedInt = Integer.parseInt(line.substring(i,i+CONVERT_STEPS),16);
            
                // Two hex digits cannot exceed 255, so this check only rejects signed pairs such
                // as "-1". A pair like "+f" parses to 15 and is accepted.
                if (parsedInt < 0 || parsedInt > ALLOWABLE_HEX_VAL_MAX) {
                    throw new NumberFormatException("Value out of range. Value:\"" + line.substring(i,i+CONVERT_STEPS));
                } else {
                    byteArray[i/CONVERT_STEPS] = (byte)parsedInt;
                    i+=CONVERT_STEPS;
                }
            } catch (Exception e) {
                return byteBuffer;
            }
        }

        // The wrapped buffer starts at position 0 with its limit at the byte count. Example:
        // "31ed" gives 2 bytes.
        byteBuffer = ByteBuffer.wrap(byteArray);
        
        return byteBuffer;
    }

    /**
     * get Keyspace as a user-scope for a userStore in a specific instance
     * @param instances The userStore instances for the asking user.
     * @return the name of the keyspace for the users dynamic profile
     */
    public static String getUserScopedKeyspaceName(List<AsmInstance> instances) {
        final String fcn_name = "getUserScopedKeyspaceName";
        final boolean isFiner = log.isFinerEnabled();
        UserStoreKeyspace keyspace = new UserStoreKeyspace(instances);
        if (isFiner) {
            log.finer("getUserScopedKeyspaceName:" + " keyspace name = " + keyspace.toString());
        }
        return keyspace.toString();
    }

    /**
     * set client (aadi) userName and password from encrypted ones.
     * @param enSuperUserName - superUser name
     * @param enSuperUserPasswd - superUser password
     * @param enUserName - user name
     * @param enUserPasswd - user password
     * @param envMap - environment map
     */
    public static void setEnvClientUserPasswordFromEncrypted(String enSuperUserName, String enSuperUserPasswd,
            String enUserName, String enUserPasswd, Map<String, String> envMap) {
        String superUserName = null;
        String superUserPasswd = null;
        String userName = null;
        String userPasswd = null;
        
        final String fcn_name = "setEnvClientUserPasswordFromEncrypted";
        
        final boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ", enter");
        }
        
        // Each credential is decrypted independently. A failure is logged but does not stop the
        // others, and the null result is still passed on.
        superUserName = decryptCredentials(enSuperUserName);
        if (null == superUserName) {
            log.error(fcn_name + ": cannot decrypt superUserName");
        }
        
        superUserPasswd = decryptCredentials(enSuperUserPasswd);
        if (null == superUserPasswd) {
            log.error(fcn_name + ": cannot decrypt superUserPasswd");
        }

        userName = decryptCredentials(enUserName);
        if (null == userName) {
            log.error(fcn_name + ": cannot decrypt userName");
        }

        userPasswd = decryptCredentials(enUserPasswd);
        if (null ==  userPasswd) {
            log.error(fcn_name + ": cannot decrypt userPasswd");
        }
        
        setEnvClientUserPassword(superUserName, superUserPasswd, userName, userPasswd, envMap);
        
        if (isFiner) {
            log.finer(fcn_name + ", leave, envMap.size=" + envMap.size());
        }
    }
    
    /**
     * set client (aadi) userName and password from none-encrypted ones.
     * @param superUserName - user name for aadi client
     * @param superUserPasswd - password for aadi client
     * @param userName - user name for aadi client
     * @param userPasswd  - password for aadi client
     * @param envMap - environment map
     */
    public static void setEnvClientUserPassword(String superUserName, String superUserPasswd,
            String userName, String userPasswd, Map<String, String> envMap) {

        final String fcn_name = "setEnvClientUserPassword";
        
        final boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ", enter");
        }
        
        // These keys overwrite existing entries. Null values are stored as given, so maps that
        // reject null keys or values (such as Hashtable or ConcurrentHashMap) throw here.
        envMap.put("CASSANDRA_USER", userName);
        envMap.put("CASSANDRA_PASSWORD", userPasswd);
        envMap.put("CASSANDRA_SUPER_USER", superUserName);
        envMap.put("CASSANDRA_SUPER_PASSWORD", superUserPasswd); 

        if (isFiner) {
            log.finer(fcn_name + ", leave, envMap.size=" + envMap.size());
        }
    }

    /**
     * decrypt encrypted string
     * @param cred - string to decrypt
     * @return converted string or null if fail 
     */
    public static String decryptCredentials(String cred) {
        final String fcn_name = "decryptCredentials";
        String decryptCred = null;

        try {
            // Only the listed checked exceptions become a null result; unchecked exceptions
            // propagate. All callers share one static AES instance.
            decryptCred = aes.decrypt(cred);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | 
                IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | 
                IOException | DecoderException e) {
            log.error(fcn_name + ": error decrypting credential", e);
        }
        
        return decryptCred;
    }
    
    /** Foreign domain sub string */
    final static String foreignDomain = "@__foreign__";
    
    /**
     * The pattern has no regex metacharacters, so it matches the literal text.
     */
    static Pattern foreignDomainPat = Pattern.compile(foreignDomain);
    
    /**
     * Remove foreign domain from handle.
     * 
     * @param handle - handle to remove foreign domain from.
     * 
     * @return handle after removing foreign domain.
     */
    public static String removeForeignDomain(String handle) {
        if (null == handle) {
            return null;
        }
        Matcher matcher = foreignDomainPat.matcher(handle);
        // Every occurrence is removed, not just a trailing one. Example: "user@__foreign__"
        // becomes "user".
        return matcher.replaceAll("");
    }

    /**
     * Convert AsmInstance ip address to a string.
     * @param instance - asmInstance from which to retrieve the IP address.
     * 
     * @return a string containing the IP address.
     * 
     * @throws DMException if the management access point host name cannot be resolved
     */
    public static String asmInstanceToIpAddr(AsmInstance instance) throws DMException {
        final String fcn_name = "asmInstanceToIpAddr";
        List<String> addresses;

        try {
            addresses = AsmCommon.realDNSResolve(instance.getManagementAccessPointHostName());
        } catch (UnknownHostException e) {
            throw new DMException(fcn_name 
                    + ": FQDN/IP address from AsmInstance with an unresolvable address", e);           
        }
         
        // Only the first address from realDNSResolve is returned, so its ordering decides which
        // address callers use.
        return addresses.get(0);
    }

    /**
     * Verify if system is in the correct mode to contact ustore and that optional
     * applications that use ustore are present. 
     * 
     * If we are running in branch, don't contact ustore. Otherwise, contact ustore only
     * if the optional Application 'Jaltatia Aura Device Services' is configured.
     * 
     * @return true if we are good to contact ustore. False otherwise.
     */
    public static boolean isUstoreContactOperationAllowed() { 
        // Both checks run before branching, so the application lookup happens even on a branch.
        final boolean isBranchSM = DMUtilities.isBranch(); 
        final boolean isAADSConfigured = DMUtilities.isApplicationConfigured("Jaltatia Aura Device Services");
        // if we are on branch SM, then return false.
        if (isBranchSM) {
            return false;
        } 
    
        if (isAADSConfigured) {
            return true;
        } 
            
        return false;
    }
}
