/*
 * Loads certificate revocation options from a properties file into the inherited revocationOptions
 * and writes them back. The file path is taken from RevocationInfoUtilities once, when the object
 * is built. If that path is null, neither loading nor saving touches the disk. A missing file
 * leaves revocationOptions as it is. Loading runs in the constructor and can be repeated with
 * loadRevocationProperties. saveRevocationOptionsToFile stores the current options under the same
 * four keys, filling null values with the defaults the loader uses, so a saved file loads back to
 * the same settings.
 */
package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** Certificate Revocation information.
 */
public class RevocationInfoFileImpl extends RevocationInfoImpl {

    /** The log variable. */
    private static final Logger log = AsmLogger.getLogger(RevocationInfoFileImpl.class);

    /**
     * Keys in the properties file. Each one has a default in setRevocationOptions and the same
     * default in getRevocationProperties.
     */
    public static final String PROPERTY_REVOCATION_CHECK_METHOD = "CHECK_METHOD";
    public static final String PROPERTY_REVOCATION_VALIDATION = "REVOC_VALIDATION";
    public static final String PROPERTY_REVOCATION_TYPE = "REVOC_TYPE";
    public static final String PROPERTY_REVOCATION_TYPE_PREFERENCE = "TYPE_PREFERENCE";

    private final RevocationInfoUtilities revocationInfoUtilities = RevocationInfoUtilities.getInstance();
    /**
     * Field initialisers run before the constructor body, so this path is set by the time the
     * constructor calls loadRevocationProperties.
     */
    private final String revocationPropertiesFile = revocationInfoUtilities.getRevocationPropertiesFile();

    /**
     * I/O errors while loading are logged, not thrown, so a bad file still yields an object with
     * its earlier options.
     */
    public RevocationInfoFileImpl() {
        loadRevocationProperties();
    }

    /**
     * Synchronized on this object together with saving and the option setters, so a reload cannot
     * interleave with a save.
     */
    public synchronized void loadRevocationProperties() {
        String functionName = "loadRevocationProperties";
        final boolean isFinerEnabled = log.isFinerEnabled();

        if (revocationPropertiesFile != null) {
            FileInputStream fileInputStream = null;
            try {
                final File revFile = new File(revocationPropertiesFile);
                // A missing file is logged at info level, not as an error, and the options stay
                // unchanged.
                if (!revFile.exists()) {
                    log.info(functionName + ": Using Default Revocation Options."
                            + " revocationPropertiesFile does not exist (" + revocationPropertiesFile + ")");
                }
                else {
                    fileInputStream = new FileInputStream(revocationPropertiesFile);
                    if (isFinerEnabled) {
                        log.finer(functionName + ": Loading."
                                + " revocationPropertiesFile=" + revocationPropertiesFile);
                    }

                    final Properties revocationProperties = new Properties();
                    // Properties.load reads ISO 8859-1 text with backslash escapes.
                    revocationProperties.load(fileInputStream);

                    // Every key is reset here, including ones absent from the file. For example, a
                    // file holding only REVOC_TYPE still sets the validation, preference and check
                    // method back to their defaults.
                    setRevocationOptions(revocationProperties);
                }
            }
            catch (FileNotFoundException e) {
                // This can still happen after the exists check passed, for example when the path
                // is a directory or is not readable.
                log.error(functionName + ": File not found. "
                        + " revocationPropertiesFile=" + revocationPropertiesFile);
            }
            catch (IOException e) {
                log.error(functionName + ": Error reading file."
                        + " revocationPropertiesFile=" + revocationPropertiesFile);
            }
            finally {
                // The stream is closed in finally, so it is released even when the load fails.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    }
                    catch (IOException e) {
                        log.error(functionName + ": Unable to close."
                                + " revocationPropertiesFile=" + revocationPropertiesFile);
                    }
                }
            }
        }
        else {
            if (isFinerEnabled) {
                log.finer(functionName + ": System property revocation.properties.file not set, using defaults");
            }
        }

        if (isFinerEnabled) {
            log.finer(functionName + ": leaving."
                    + " revocationInfo=" + super.toString());
        }
    }

    /**
     * Rewrites the whole file from the current options, dropping any other keys that were in it.
     */
    public synchronized void saveRevocationOptionsToFile() {
        String functionName = "saveRevocationOptionsToFile";
        final boolean isFinerEnabled = log.isFinerEnabled();

        if (revocationPropertiesFile != null) {
            FileOutputStream fileOutputStream = null;
            try {
                Properties revocationProperties = getRevocationProperties();

                // FileOutputStream truncates an existing file before anything is written.
                fileOutputStream = new FileOutputStream(revocationPropertiesFile);
                revocationProperties.store(fileOutputStream, " Certificate Revocation Properties (This file is autogenerated by TM Agent)");

                if (isFinerEnabled) {
                    log.finer(functionName + ": revocationPropertiesFile=" + revocationPropertiesFile
                            + ", revocationProperties=" + revocationProperties);
                }
            }
            catch (FileNotFoundException e) {
                log.error(functionName + ": File not found. revocationPropertiesFile=" + revocationPropertiesFile, e);
            }
            catch (IOException e) {
                log.error(functionName + ": Error writing file. revocationPropertiesFile=" + revocationPropertiesFile, e);
            }
            finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();

                        // Permissions are set only after a successful close, and setReadable(true,
                        // false) grants read access to all users.
                        File revFile = new File(revocationPropertiesFile);
                        if (!revFile.setReadable(true, false)) {
                            log.error(functionName + ": Failed to set read permissions."
                                    + " revocationPropertiesFile=" + revocationPropertiesFile);
                        }
                    }
                    catch (IOException e) {
                        log.error(functionName + ": Unable to close. revocationPropertiesFile=" + revocationPropertiesFile, e);
                    }
                }
            }
        }
        else {
            if (isFinerEnabled) {
                // With no configured path, the save is skipped and noted only at finer level.
                log.finer(functionName + ": revocation.properties.file not saved");
            }
        }
    }

    private synchronized void setRevocationOptions(final Properties revocationProperties) {
        String functionName = "setRevocationProperties";
        final boolean isFinerEnabled = log.isFinerEnabled();

        if (isFinerEnabled) {
            log.finer(functionName + ": revocationProperties=" + revocationProperties);
        }

        // Values are stored as read, and interpreting them is left to revocationOptions. Defaults
        // are NONE for validation, CRL for type and preference, and ONLY_END_ENTITY for the check
        // method.
        revocationOptions.setRevocationValidation(revocationProperties.getProperty(PROPERTY_REVOCATION_VALIDATION, "NONE"));
        revocationOptions.setRevocationType(revocationProperties.getProperty(PROPERTY_REVOCATION_TYPE, "CRL"));
        revocationOptions.setRevocationTypePreference(revocationProperties.getProperty(PROPERTY_REVOCATION_TYPE_PREFERENCE, "CRL"));
        revocationOptions.setRevocationCheckMethod(revocationProperties.getProperty(PROPERTY_REVOCATION_CHECK_METHOD, "ONLY_END_ENTITY"));
    }

    private synchronized Properties getRevocationProperties() {
        String revocationValidation = revocationOptions.getRevocationValidation();
        String revocationType = revocationOptions.getRevocationType();
        String revocationTypePreference = revocationOptions.getRevocationTypePreference();
        String revocationCheckMethod = revocationOptions.getRevocationCheckMethod();

        // Properties.setProperty throws NullPointerException on a null value, so each null option
        // is replaced by the loader's default before it is stored.
        if (revocationValidation == null) {
            revocationValidation = "NONE";
        }

        if (revocationType == null) {
            revocationType = "CRL";
        }

        if (revocationTypePreference == null) {
            revocationTypePreference = "CRL";
        }

        if (revocationCheckMethod == null) {
            revocationCheckMethod = "ONLY_END_ENTITY";
        }

        final Properties result = new Properties();
        result.setProperty(PROPERTY_REVOCATION_VALIDATION, revocationValidation);
        result.setProperty(PROPERTY_REVOCATION_TYPE, revocationType);
        result.setProperty(PROPERTY_REVOCATION_TYPE_PREFERENCE, revocationTypePreference);
        result.setProperty(PROPERTY_REVOCATION_CHECK_METHOD, revocationCheckMethod);

        return result;
    }
}
