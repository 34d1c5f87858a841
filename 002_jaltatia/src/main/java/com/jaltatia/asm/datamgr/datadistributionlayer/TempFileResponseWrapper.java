package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Temp file based response wrapper -- transfers a payload by saving it to a temp file
 */
public class TempFileResponseWrapper implements Serializable {

    private static Logger log = AsmLogger.getLogger(TempFileResponseWrapper.class);
    
    private static final long serialVersionUID = -1093912012907341145L;
    private static final String TEMP_FILE_PREFIX = "DDLPyld";
    private static final String TEMP_FILE_SUFFIX = ".tmp";

    private Object payload = null;
    private File tempFile = null;

    /**
     * Construct with the payload that will be serialized to the temp file
     * 
     * @param payload
     */    
    public TempFileResponseWrapper(Object payload) {
        this.payload = payload;
    }
    
    /**
     * Create a temp file and serialize the payload to it
     * 
     * @return wrapper containing the temp file for transfer of the payload (and actual payload nulled out)
     * @throws IOException
     */
    public TempFileResponseWrapper toTempFile()  throws IOException {
        
        if (this.payload == null) return null;
        
        ObjectOutputStream writer = null;
        
        try {
            try {
                this.tempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
                
                // set the permissions
                try {
                    Files.setPosixFilePermissions(this.tempFile.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
                }
                catch (UnsupportedOperationException uoe) {
                    // POSIX permissions not supported on this file system
                }

                // serialize the payload
                writer = new ObjectOutputStream(new FileOutputStream(this.tempFile));
                writer.writeObject(this.payload);
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
        catch (Exception e) {
            log.error("caught exception creating temp file", e);
            if (this.tempFile != null) {
                this.tempFile.delete();
                this.tempFile = null;
            }
            throw e;
        }

        if (log.isFinestEnabled()) {
            log.finest("using temp file: " + this.tempFile.toString());
        }
        
        // the payload is now held in the temp file
        this.payload = null;
        
        return this;
    }
    
    /**
     * Read the payload from the given temp file and delete the temp file
     * 
     * @return deserialized payload
     * @throws FileNotFoundException, IOException, ClassNotFoundException
     */
    public Object fromTempFile() throws FileNotFoundException, IOException, ClassNotFoundException {

        if (this.tempFile == null) return null;        

        ObjectInputStream reader = null;
        
        try {
            try {
                // deserialize the payload
                reader = new ObjectInputStream(new FileInputStream(this.tempFile));
                return reader.readObject();     
            }
            finally {
                if (reader != null) {
                    reader.close();
                }
                if (this.tempFile != null) {
                    if (log.isFinestEnabled()) {
                        log.finest("deleting temp file: " + this.tempFile.toString());
                    }
                    this.tempFile.delete();
                }
            }
        }
        catch (Exception e) {
            log.error("caught exception deserializing temp file", e);
            throw e;
        }
    }

}
