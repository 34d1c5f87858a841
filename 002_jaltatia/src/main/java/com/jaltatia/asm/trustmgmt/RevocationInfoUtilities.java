package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.nio.file.FileSystems;

/**
 * Utilities to help with the tm/revocation/revocation.properties file and 
 * the tm/revocation/crl folder.
 *
 */
public class RevocationInfoUtilities
{
    private static final Logger log = AsmLogger.getLogger(RevocationInfoUtilities.class);

    /**
     * Used when the crlLocation property is unset or does not name an existing directory.
     */
    private static final String defaultCrlFolder = "/opt/Jaltatia/wildfly-24.0.0.Final/standalone/configuration/tm/revocation/crl";
    private static final String defaultRevocationPropertiesFile = "/opt/Jaltatia/wildfly-24.0.0.Final/standalone/configuration/tm/revocation/revocation.properties";
    
    // Optional override of the CRL folder; null means the default location is used.
    private final static String crlFolderProperty = System.getProperty("revocation.properties.crlLocation");

    // Falls back to the default location when the property is not set.
    private final static String revocationPropertiesFile = System.getProperty("revocation.properties.file", defaultRevocationPropertiesFile);
    
    // Holds the singleton instance
    private static RevocationInfoUtilities instance = null;

    /**
     * Creates a new instance
     */
    private RevocationInfoUtilities()
    {
        final String functionName = "RevocationInfoUtilities";
        final boolean isFineEnabled = log.isFineEnabled();
        
        if(isFineEnabled)
        {
            log.fine("RevocationInfoUtilities: Creating new instance.");
        }
    }
    
    /**
     * Get a singleton instance of RevocationInfoUtilities.
     * 
     * @return The singleton instance.
     */
    public static RevocationInfoUtilities getInstance()
    {
        // Lazy creation with a second null test inside the lock, so two threads that both saw null
        // build only one instance.
        if(instance == null)
        {
            synchronized(RevocationInfoUtilities.class)
            {
                if(instance == null)
                {
                    instance = new RevocationInfoUtilities();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the configuration folder to save CRLs.
     * The default can be overridden by a system property naming an existing folder.
     * 
     * @return the crl folder to use
     */
    public String getCrlFolder() 
    {
        String result = defaultCrlFolder;
        // The override is checked on every call. A folder created after startup is picked up
        // later, and a folder that disappears reverts to the default.
        if(crlFolderProperty != null) 
        {
            File folder = new File(crlFolderProperty);
            if(folder.exists() && folder.isDirectory())
            {
                result = crlFolderProperty;
            }
        }
        
        // Use Linux paths
        if(!result.endsWith("/"))
        {
            // Guarantees a trailing separator so callers can append a filename directly. For
            // example, "/data/crl" becomes "/data/crl/".
            result += "/";
        }
        
        return result;
    }

    /**
     * Returns the configuration file that drives TLS Revocation Client.
     * The default can be overridden by a system property.
     * 
     * @return the revocation properties file to use
     */
    public String getRevocationPropertiesFile() 
    {
        return revocationPropertiesFile;
    }

    /**
     * Validate if the CRL filename ends in .crl or .pem.
     * 
     * @param filename The filename to be verified.
     * @return true - It is a CRL filename.
     *         false - It is not a CRL filename.
     */
    public boolean isValidCrlFilename(String filename)
    {
        boolean result = false;
        
        // Null is never a CRL filename. The match is case-sensitive: "list.pem" passes, "list.CRL"
        // does not.
        if(filename != null)
        {
            // filename cases include absolute path, local path or just a name.
            result = filename.endsWith(".crl") || filename.endsWith(".pem");
        }
        
        return result;
    }

    /**
     * Validate if the specified filename is the revocation properties filename.
     * 
     * @param filename The filename to be verified.
     * @return true - It is the revocation properties filename.
     *         false - It is NOT the revocation properties filename.
     */
    public boolean isRevocationPropertiesFilename(String filename)
    {
        boolean result = false;
        
        if(filename != null)
        {
            // Only the last path element is compared, so "/any/dir/revocation.properties" matches
            // wherever the configured file lives. A string that is not a valid path makes getPath
            // throw InvalidPathException.
            String filenameString = FileSystems.getDefault().getPath(filename).getFileName().toString();
            String revFilenameString = FileSystems.getDefault().getPath(revocationPropertiesFile).getFileName().toString();
            result = filenameString.contentEquals(revFilenameString);
        }
        
        return result;
    }

    /**
     * Deletes the CRL files from the crl folder.
     */
    public void clearCrlFolder()
    {
        final String functionName = "clearCrlFolder";
        final boolean isFinestEnabled = log.isFinestEnabled();
        
        String crlFolder = getCrlFolder();
        if(crlFolder != null)
        {
            try
            {
                File folder = new File(crlFolder);
                if(folder.exists() && folder.isDirectory())
                {
                    // Only .crl and .pem files are deleted. Other files stay.
                    for (File file : folder.listFiles())
                    {
                        String crlFilename = file.getAbsolutePath();
                        if(isValidCrlFilename(crlFilename))
                        {
                            // A failed delete is logged and the loop continues with the remaining
                            // files.
                            if(file.delete() == false)
                            {
                                log.error("clearCrlFolder: Cannot delete. crlFilename=" + crlFilename);
                            }
                            else 
                            {
                                if(isFinestEnabled)
                                {
                                    log.finest("clearCrlFolder: Deleted. crlFilename=" + crlFilename);
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any exception ends the sweep, and files not yet visited are left in place.
                log.error("clearCrlFolder: Exception clearing CRL Folder: ", e);
            }
        }
    }
}
