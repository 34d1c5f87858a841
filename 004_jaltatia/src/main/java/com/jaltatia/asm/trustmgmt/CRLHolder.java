package com.jaltatia.asm.trustmgmt;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton object responsible for holding a CopyOnWriteArrayList of all of the CRLs
 * that are currently loaded, and for loading those CRLs from the CRL folder.
 */
public class CRLHolder {
    private static final Logger log = AsmLogger.getLogger(CRLHolder.class);
    
    /**
     * Must stay above crlFolder: field initializers run in textual order, and crlFolder is read
     * from this utility.
     */
    private final RevocationInfoUtilities revocationInfoUtilities = RevocationInfoUtilities.getInstance();

    //Single instance of a CopyOnWriteArrayList of the CRLs currently loaded in memory
    private static CopyOnWriteArrayList<X509CRL> crlList = new CopyOnWriteArrayList<X509CRL>();

    //Single instance of CRLHolder
    private static CRLHolder instance = null;

    //Folder where CRLs are stored
    private final String crlFolder = revocationInfoUtilities.getCrlFolder();

    /**
     * Private constructor per singleton.
     */
    private CRLHolder() {
        String functionName = "CRLHolder";
        boolean isFinerEnabled = log.isFinerEnabled();
        if (isFinerEnabled) {
            log.finer(functionName+": Creating new instance.");
        }
    }
    
    /**
     * Return the single instance of the class.
     * @return Static instance of CRLHolder.
     */
    protected static CRLHolder getInstance() {
        // Creation happens under the class lock, and the inner check stops concurrent first
        // callers from building two holders.
        if (instance == null) {
            synchronized(CRLHolder.class) {
                if (instance == null) {
                    instance = new CRLHolder();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns the List of loaded X509CRL objects held by the CRLHolder class.
     * @return List of X509CRL objects.
     */
    protected List<X509CRL> getCrlList() {
        String functionName = "getCrlList";
        boolean isFinerEnabled = log.isFinerEnabled();
        if (isFinerEnabled) {
            log.finer(functionName+": returning crlList.size()="+crlList.size());
        }
        // Returns the live shared list, not a copy. Because it is copy-on-write, an iterator sees
        // a snapshot that later reloads do not change.
        return crlList;
    }
    
    /**
     * Clears all loaded X509CRL objects that are held by the CRLHolder class.
     */
    protected void clearCRLs() {
        String functionName = "clearCRLs";
        boolean isFinerEnabled = log.isFinerEnabled();
        if (isFinerEnabled) {
            log.finer(functionName + ": entered. crlFolder=" + crlFolder + ", crlList.size()=" + crlList.size());
        }

        // The shared list stays empty until the next loadCRLs.
        crlList.clear();

        if (isFinerEnabled) {
            log.finer(functionName + ": leaving. crlList.size()=" + crlList.size());
        }
    }
    
    /**
     * Load the CRL files present at crlFolder location, replacing the currently loaded CRLs.
     */
    protected void loadCRLs() {
        String functionName = "loadCRLs";
        boolean isFinerEnabled = log.isFinerEnabled();
        if (isFinerEnabled) {
            log.finer(functionName + ": entered. crlFolder=" + crlFolder);
        }
        
        if (crlFolder != null) {
            // Parsed CRLs collect in a local list, so parse failures never leave crlList half
            // rebuilt.
            List<X509CRL> crls = new ArrayList<X509CRL>();
            try {
                // Create a certificate factory and that is used to create X509CRLs from Streams later on.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // Load all files in the CRL folder.
                File folder = new File(crlFolder);
                // A missing folder, or a path that is not a directory, keeps the previously loaded
                // CRLs unchanged.
                if (folder.exists() && folder.isDirectory()) {
                    File[] crlFiles = folder.listFiles();
                    for (File fileEntry: crlFiles) {
                        // Only regular files directly inside the folder are read; subdirectories
                        // are skipped.
                        if (fileEntry.isFile()) {
                            InputStream inStream = null;
                            String crlFilename = fileEntry.getAbsolutePath();
                            // The filter sees the absolute path. Rejected files are skipped and
                            // only logged at finer level.
                            if (revocationInfoUtilities.isValidCrlFilename(crlFilename)) {
                                try {
                                    inStream = new FileInputStream(fileEntry);
                                    if (isFinerEnabled) {
                                        log.finer(functionName + ": Loading CRL. crlFileName=" + crlFilename);
                                    }
                                    // One CRL per file. A file that fails to parse is logged and
                                    // skipped, and the remaining files still load.
                                    X509CRL crl = (X509CRL) cf.generateCRL(inStream);
                                    crls.add(crl);
                                } catch (CRLException ex) {
                                    log.error(functionName + ": Unable to parse. crlFilename=" + crlFilename);
                                } catch (FileNotFoundException ex) {
                                    // Make sure crlFolder is correct.
                                    log.error(functionName + ": File not found. crlFilename=" + crlFilename);
                                } finally {
                                    // Closed in finally so the stream is released whether parsing
                                    // succeeded or threw. A close failure is only logged.
                                    if (inStream != null) {
                                        try {
                                            inStream.close();
                                        } catch (IOException ex) {
                                            log.error(functionName + ": Unable to close. crlFilename=" + crlFilename, ex);
                                        }
                                    }
                                }
                            } else if (isFinerEnabled) {
                                log.finer(functionName + ": Invalid CRL filename. crlFilename=" + crlFilename);
                            }
                        }
                    }
                    // Add the new CRLs first, then drop the old ones, so readers never see an empty list
                    crlList.addAllAbsent(crls);
                    // The replacement runs even when crls is empty, so a folder with no loadable
                    // files clears the old CRLs.
                    crlList.retainAll(crls);
                    if (isFinerEnabled) {
                        log.finer(functionName + ": leaving. Number of CRLs loaded=" + crlList.size());
                    }
                } else {
                    log.error(functionName + ": leaving. CRL Folder does not exist. crlFolder=" + crlFolder);
                }                

            } catch (CertificateException ex) {
                // No file is read in this case, and the existing list is kept.
                log.error(functionName + ": leaving. Unable to find the X.509 CertificateFactory", ex);
            }
        } else {
            log.error(functionName + ": leaving. CRL Location is null");
        }
    }

}
