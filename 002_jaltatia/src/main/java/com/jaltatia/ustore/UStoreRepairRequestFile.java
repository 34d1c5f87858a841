/*
 * Keeps a list of repair requests, one entry per line, in a file whose path comes from an
 * environment variable, and lets it be read, extended or deleted from code or from the command
 * line. The constructor resolves the path once; each operation then checks for a missing path and
 * fails with false or null instead of throwing. Adding reads the whole file into a list, appends
 * the entry if it is not already present and rewrites the whole file; reading returns an empty
 * list for a missing file; clearing deletes the file. main maps one command word to one of these
 * operations and turns the result into an exit code.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Set;

/**
 * This class is responsible for managing the keyspace/table repair list
 * 
 * 
 *      The repair request file consists of ascii lines of keyspace:table name pairs 
 *      on each line.  They are separated by the colon, so an entry might look like:
 *              testspace:cfd
 *      
 */
public class UStoreRepairRequestFile {
    /**
     * Name of the environment variable that holds the file path; the env command prints this name,
     * not its value.
     */
    private static final String repairRequestFileEnvVar = "CASSANDRA_REPAIRREQUEST_FILE" ;
    private File repairRequestFile = null ;
    private Path repairRequestPath = null ;
    /**
     * Permission set rw-r--r--, applied to the file each time writeOutContents writes it.
     */
    private Set<PosixFilePermission> repairRequestPerms = PosixFilePermissions.fromString("rw-r--r--") ;
    private final Logger log = AsmLogger.getLogger(getClass());
    
    private static final String usage = "USAGE: UStoreRepairRequestFile add keyspace[:table]\n" +
                                      "       UStoreRepairRequestFile clear\n" +
                                      "       UStoreRepairRequest getenv\n" +
                                      "WHERE:\n" +
                                      "      add command adds a keyspace and optional table to the list to be repaired\n" +
                                      "      clear clears all existing requests\n" +
                                      "      prints the name of the environmental variable that stores the file path\n" ;
    
    /**
     * When the variable is unset, both repairRequestFile and repairRequestPath stay null, and
     * every read, write or clear then reports failure.
     */
    public UStoreRepairRequestFile() {
        String fcn_name = "UStoreRepairRequestFile" ;

        this.repairRequestFile = createRepairRequestFileFromEnv();
        if (this.repairRequestFile == null) {
            log.error(fcn_name + ": cannot determine path to repairRequestFile");
        } else {
            // getAbsolutePath resolves a relative setting against the process working directory,
            // so repairRequestPath and repairRequestFile refer to the same file.
            this.repairRequestPath = Paths.get(this.repairRequestFile.getAbsolutePath()) ;
        }
    }
    
    /**
     * Returns null only when the variable is unset; the path is not checked for existence, so a
     * missing file is handled later by the read and clear steps.
     */
    private File createRepairRequestFileFromEnv() {
        boolean isFiner = log.isFinerEnabled() ;
        boolean isFinest = log.isFinestEnabled() ;
        String fcn_name = "createRepairRequestFileFromEnv" ;
        if (isFiner)
            log.finer(fcn_name + ": enter") ;
        String filePath = System.getenv(repairRequestFileEnvVar) ;
        if (isFinest)
            log.finest(fcn_name + ": env variable " + repairRequestFileEnvVar + " is set to " + filePath) ;
        if (filePath == null) {
            log.warn(fcn_name + ": " + repairRequestFileEnvVar + " is not defined in the environment") ;
            return null ;
        }
        File file = new File(filePath) ;
        if (isFiner)
            log.finer(fcn_name + ": leave, returning " + file) ;
        
        return file ;
    }
    
    private static void usage(PrintStream ps) {
        ps.println(usage);
    }
    
    /*
     * Reads in the repairlist file contents and adds it into an arraylist and then returns it.
     * 
     * return values:
     *      null -- repairRequestPath is null, or encountered a NIO2 problem during the buffered read of the contents (an error message was logged)
     *      ArrayList -- contains the set of table descriptions for which repairs are needed
     */
    private ArrayList<String> readInContents() {
        String fcn_name = "readInContents" ;
        boolean isFiner = log.isFinerEnabled() ;
        if (isFiner)
            log.finer(fcn_name + ": enter") ;

        // This check also stops doAdd and doGet before any I/O is tried when no path was
        // configured.
        if (this.repairRequestPath == null) {
            log.error(fcn_name + ": repairRequestPath is null") ;
            if (isFiner)
                log.finer(fcn_name + ": returning null") ;
            return null ;
        }
        
        ArrayList<String> contents = new ArrayList<String>() ;
        BufferedReader bufReader = null ;
        
        // NoSuchFileException is a subclass of IOException, so its catch has to come first for a
        // missing file to produce an empty list instead of null.
        try {
            // Files.newBufferedReader decodes as UTF-8; bytes that are not valid UTF-8 raise an
            // IOException and make this method return null.
            bufReader = Files.newBufferedReader(this.repairRequestPath) ;
            String line ;
            
            while ((line = bufReader.readLine()) != null) {
                // readLine strips line terminators and keeps blank lines, so an empty line becomes
                // an empty-string entry.
                contents.add(line) ;
            }
        } catch (NoSuchFileException e) {
            // a missing file means there are no entries to repair
        } catch (IOException e) {
            log.error(fcn_name + ": bufReader.readLine() failed: " + e) ;
            return null ;
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close() ;
                } catch (IOException e) {
                    log.error(fcn_name + ": bufReader.close() failed with " + e.getLocalizedMessage()) ;
                }
            }
        }
        
        if (isFiner)
            log.finer(fcn_name + ": leave, contents=" + contents) ;
        return contents ;
    }
    
    /**
     * Replaces the file with exactly the given list, one entry per line. Returns false when the
     * path is null, the file cannot be opened, or a write fails; a failure to set permissions is
     * only logged and still allows true.
     */
    private boolean writeOutContents(ArrayList<String> contents) {
        String fcn_name = "writeOutContents" ;
        boolean isFiner = log.isFinerEnabled() ;
        if (isFiner)
            log.finer(fcn_name + ": enter, contents=" + contents) ;
        
        if (this.repairRequestPath == null) {
            log.error(fcn_name + ": repairRequestPath is null") ;
            if (isFiner)
                log.finer(fcn_name + ": returning false") ;
            return false ;
        }
        
        BufferedWriter bufWriter = null ;
        try {
            // Opening with the default options creates the file if needed and truncates it to zero
            // length, so the earlier contents are gone before any line is written.
            bufWriter = Files.newBufferedWriter(this.repairRequestPath) ;
        } catch (IOException e) {
            log.error(fcn_name + ": newBufferedWriter() failed for file " + this.repairRequestFile +
                        " with " + e.getLocalizedMessage()) ;
            return false ;
        }
        
        try {
            // Set file permissions to 644
            try {
                // Runs after the file has been opened, so the file exists by now even when this
                // call created it.
                Files.setPosixFilePermissions(this.repairRequestPath, this.repairRequestPerms);
            } catch (IOException | UnsupportedOperationException ex) {
                log.error(fcn_name + ": cannot set file permission for " +
                            this.repairRequestPath, ex);
            }
            try {
                for (String line : contents) {
                    bufWriter.write(line) ;
                    // newLine writes the platform line separator after every entry, including the
                    // last one.
                    bufWriter.newLine() ;
                }
                bufWriter.flush() ;
            } catch (IOException e) {
                log.error(fcn_name + ": bufWriter.write() failed with " + e.getLocalizedMessage()) ;
                // Returning here still runs the outer finally, so the writer is closed on the
                // failure path as well.
                return false ;
            }
        } finally {
            if (bufWriter != null) {
                try {
                    bufWriter.close() ;
                } catch (IOException e) {
                    log.error(fcn_name + ": bufWriter.close() failed with " + e.getLocalizedMessage()) ;
                }
            }
        }
        if (isFiner)
            log.finer(fcn_name + ": leave, returning true") ;
        return true;
    }

    /*
     * Expects a keyspace:table in the form <ks> or <ks>:<tb>  which indicates that 
     * this keyspace, or keyspace:table should be repaired.
     * 
     * 
     */
    private boolean doAdd(String kstb) {
        // Read, modify, write: duplicates are found by exact string equality, so "ks" and "ks:tb"
        // are kept as two entries and "KS" does not match "ks". If the file does not exist,
        // readInContents returns an empty list and the write below creates the file with the
        // single entry.
        String fcn_name = "doAdd" ;
        boolean isFiner = log.isFinerEnabled() ;
        if (isFiner)
            log.finer(fcn_name + ": enter, kstb=" + kstb) ;
        ArrayList<String> contents ;
        contents = readInContents() ;
        if (contents == null) {
            log.error(fcn_name + ": readInContents returned null") ;
            if (isFiner)
                log.finer(fcn_name + ": returning false") ;
            return false ;
        }
        // see if it is already included
        if (contents.contains(kstb)) {
            if (isFiner)
                log.finer(fcn_name + ": leave, returning true because contents already includes " + kstb) ;
            // A duplicate counts as success, and the file is left untouched.
            return true ;
        }
        contents.add(kstb) ;
        if (!writeOutContents(contents)) {
            log.error(fcn_name + ": writeOutContents failed, kstb=" + kstb + ", contents=" + contents) ;
            if (isFiner)
                log.finer(fcn_name + ": returning false") ;
            return false ;
        }
        if (isFiner)
            log.finer(fcn_name + ": leave, returning true") ;
        return true ;
    }
    
    /*
     * return value is the current contents of the repair Request file as an array of table 
     * name description strings.
     */
    private ArrayList<String> doGet() {
        // Passes readInContents through unchanged: null on a missing path or read failure, an
        // empty list when the file does not exist.
        String fcn_name = "doGet" ;
        boolean isFiner = log.isFinerEnabled() ;
        if (isFiner)
            log.finer(fcn_name + ": enter") ;

        ArrayList<String> contents = readInContents() ;
        
        if (isFiner)
            log.finer(fcn_name + ": return, contents=" + contents) ;
        return contents ;
    }
    
    /**
     * A file that is already absent counts as cleared and returns true; false means either no
     * configured path or a failed delete.
     */
    private boolean doClear() {
        if (this.repairRequestFile == null)
            return false ;
        boolean rc = true ;
        if (this.repairRequestFile.exists())
            rc = this.repairRequestFile.delete() ;
        return rc ;
    }
    
    /**
     * The public methods cover reading and clearing only; adding is reachable through main, which
     * can call the private doAdd.
     */
    public ArrayList<String> get() {
        return doGet() ;
    }
    public boolean clear() {
        return doClear() ;
    }

    /**
     * Handles command-line args
     */
    public static void main(String[] args) {
        // System.exit stops the program here, so args[0] below is never read from an empty array.
        if (args.length == 0) {
            usage(System.err);
            System.exit(1);
        }
        String cmd = args[0] ;
        String addArg = null ;
        boolean clearOpt = false ;
        boolean envOpt = false ;
        boolean getOpt = false ;
        switch(cmd) {
            case "add" :
                // Each case checks the argument count for its command and exits with status 1 on a
                // mismatch, so past the switch exactly one of addArg, clearOpt, envOpt or getOpt
                // is set.
                if (args.length != 2) {
                    System.err.println("add command requires a keyspace[:table] argument.") ;
                    usage(System.err) ;
                    System.exit(1) ;
                }
                addArg = args[1] ;
                break ;
            case "clear" :
                if (args.length != 1) {
                    System.err.println("clear command does not take any arguments.") ;
                    usage(System.err) ;
                    System.exit(1) ;
                }
                clearOpt = true ;
                break ;
            case "env" :
                if (args.length != 1) {
                    System.err.println("env command does not take any arguments.") ;
                    usage(System.err) ;
                    System.exit(1) ;
                }
                envOpt = true ;
                break ;
            case "get" :
                if (args.length != 1) {
                    System.err.println("get command does not take any arguments.") ;
                    usage(System.err) ;
                    System.exit(1) ;
                }
                getOpt = true ;
                break ;
            default :
                System.err.println("unrecognised command: " + cmd) ;
                usage(System.err) ;
                System.exit(1) ;
                break ;
        }
        
        // Exit status is 0 on success and 1 when the chosen operation reports failure.
        int exitRc = 0 ;
        UStoreRepairRequestFile usRepReqFile = new UStoreRepairRequestFile() ;
        if (addArg != null) {
            if (!usRepReqFile.doAdd(addArg)) {
                System.err.println("doAdd failed for " + addArg) ;
                exitRc = 1 ;
            }
        } else if (getOpt) {
            ArrayList<String> kstb = usRepReqFile.doGet() ;
            if (kstb == null) {
                System.err.println("doGet failed") ;
                exitRc = 1 ;
            } else {
                // Prints one entry per line; a missing or empty file prints nothing and still
                // exits with 0.
                kstb.forEach(n -> System.out.println(n)); 
            }
        } else if (clearOpt) {
            if (!usRepReqFile.doClear()) {
                System.err.println("doClear failed") ;
                exitRc = 1 ;
            }
        } else if (envOpt) {
            // Printing the variable name needs no file access, although the constructor above has
            // already run and logged when the variable is unset.
            System.out.println(repairRequestFileEnvVar) ;
        }
        System.exit(exitRc);
    }
}
