package com.jaltatia.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/*
 * Manages a status flag that records whether the U*Store Agent has completed its initialization.
 *
 * The flag is a status file: if the file does not exist, initialization has not been completed;
 * once it exists, initialization has been completed.  The file is created with mode rw-r--r--.
 *
 * The location of this file is supplied by the environment variable USTORE_INITCOMPLETE_FILE.  If this
 * env variable is not set, a warning is logged and the status cannot be determined.
 *
 * The class can be used through its methods or as a stand-alone program via main().
 */
public class UStoreAgentStatus {
    private static final String initCompleteFileEnvVar = "USTORE_INITCOMPLETE_FILE" ;
    private File initCompletionFile = null ;
    private Path initCompletionPath = null ;
    private Set<PosixFilePermission> initCompletionPerms ;
    private final Logger log = AsmLogger.getLogger(getClass());

    /**
     * The path is read from the environment once, here. If USTORE_INITCOMPLETE_FILE is unset, all
     * three fields stay null, and each public method returns null or false instead of throwing.
     */
    public UStoreAgentStatus() {
        this.initCompletionFile = createInitCompletedFileFromEnv() ;
        if (this.initCompletionFile != null) {
            // This Path is used only for Files.setPosixFilePermissions. It must name the same file
            // as initCompletionFile, or the permissions would land on a different file.
            this.initCompletionPath = Paths.get(this.initCompletionFile.getAbsolutePath()) ;
            // The mode is applied explicitly after creation because the mode createNewFile gives
            // depends on the process umask.
            this.initCompletionPerms = PosixFilePermissions.fromString("rw-r--r--") ;
        }
    }

    /*
     * return values:
     * null - something went wrong
     * true - file was removed
     * false - file wasn't removed
     */
    public Boolean clearInitializationCompleted() {
        boolean isFinest = log.isFinestEnabled() ;
        boolean isFiner = log.isFinerEnabled() ;
        String fcn_name = "clearInitializationCompleted" ;
        if (isFiner)
            log.finer(fcn_name + ": enter, initCompletionFile=" + initCompletionFile) ;

        if (this.initCompletionFile == null) {
            log.warn(fcn_name + ": initCompletionFile is null") ;
            if (isFiner)
                log.finer(fcn_name + ": leave, returning null") ;
            return null ;
        }

        // This stays null when delete throws SecurityException, which gives the documented null
        // result. File.delete also returns false when the file was already absent, so false does
        // not tell "never set" apart from "could not remove".
        Boolean fcnRC = null ;
        try {
            fcnRC = this.initCompletionFile.delete() ;
            if (isFinest)
                log.finest(fcn_name + ": initCompletionFile.delete() returned " + fcnRC +
                            " for file " + this.initCompletionFile) ;
        } catch (SecurityException e) {
            log.error(fcn_name + ": " + e.getClass().getSimpleName() + " thrown for " +
                        this.initCompletionFile, e) ;
        }

        if (isFiner)
            log.finer(fcn_name + ": leave, returning " + fcnRC) ;
        return fcnRC ;
    }

    /*
     * return values:
     * null - creation failed with exception
     * true - file didn't exist and was created
     * false - file already existed, or initCompletionFile is null
     *
     */
    public Boolean setInitializationCompleted() {
        boolean isFiner = log.isFinerEnabled() ;
        boolean isFinest = log.isFinestEnabled() ;
        String fcn_name = "setInitializationCompleted" ;
        if (isFiner)
            log.finer(fcn_name + ": enter, initCompletionFile=" + initCompletionFile) ;
        // All null handling is done in createInitializationCompletedFile. An unset variable
        // therefore yields false here, the same as an already existing file, while the other two
        // public methods return null.
        Boolean fcnRC = createInitializationCompletedFile() ;
        if (isFinest)
            log.finest(fcn_name + ": createInitializationCompletedFile returned " + fcnRC) ;
        if (isFiner)
            log.finer(fcn_name + ": leave, returning " + fcnRC) ;
        return fcnRC ;
    }

    /*
     * return values:
     * null - unable to determine or upon failure to check
     * true - file already exists
     * false - file does not exist
     */
    public Boolean isInitializationCompleted() {
        boolean isFiner = log.isFinerEnabled() ;
        boolean isFinest = log.isFinestEnabled() ;
        String fcn_name = "isInitializationCompleted" ;
        if (isFiner)
            log.finer(fcn_name + ": enter, initCompletionFile=" + this.initCompletionFile) ;

        if (this.initCompletionFile == null) {
            log.info(fcn_name + ": initCompletionFile is null") ;
            if (isFiner)
                log.finer(fcn_name + ": leave, returning null") ;
            return null ;
        }

        // This stays null only when exists() throws SecurityException.
        Boolean fcnRC = null ;
        try {
            fcnRC = this.initCompletionFile.exists() ;
            if (isFinest)
                log.finest(fcn_name + ": initCompletionFile.exists() returned " + fcnRC) ;
        } catch (SecurityException e) {
            log.error(fcn_name + ": " + e.getClass().getSimpleName() + " thrown for " +
                        this.initCompletionFile, e) ;
        }

        if (isFiner)
            log.finer(fcn_name + ": leave, returning " + fcnRC) ;
        return fcnRC ;
    }

    /*
     * return values:
     * false - initCompletionFile is null which probably means that the env variable is null
     *
     */
    private Boolean createInitializationCompletedFile() {
        String fcn_name = "createInitializationCompletedFile" ;
        boolean isFiner = log.isFinerEnabled() ;
        boolean isFinest = log.isFinestEnabled() ;
        if (isFiner)
            log.finer(fcn_name + ": enter, initCompletionFile=" +  this.initCompletionFile) ;

        if (this.initCompletionFile == null) {
            log.warn(fcn_name + ": initCompletionFile is null") ;
            return false ;
        }

        Boolean fcnRC = null ;
        try {
            // createNewFile checks and creates in one step. It returns true only to the caller
            // that actually made the file, so only that caller sets the mode, and a file that
            // already existed keeps its own mode.
            fcnRC = this.initCompletionFile.createNewFile() ;
            if (isFinest)
                log.finest(fcn_name + ": createNewFile returned " + fcnRC) ;
            //  Change permissions mode to 644 file.
            if (fcnRC) {
                try {
                    Files.setPosixFilePermissions(this.initCompletionPath, this.initCompletionPerms);
                } catch (IOException | UnsupportedOperationException ex) {
                    // A permission failure is only logged. fcnRC stays true, so the flag still
                    // counts as set.
                    log.error(fcn_name + ": cannot set file permission for " +
                                this.initCompletionPath, ex);
                }
            }
        } catch (IOException e) {
            // fcnRC is still null here, which callers see as "creation failed", for example when
            // the parent directory does not exist.
            log.error(fcn_name + ": createNewFile() threw " +
                        e.getClass().getSimpleName() + " for file " +
                        this.initCompletionFile.getAbsolutePath(), e) ;
        }
        if (isFiner)
            log.finer(fcn_name + ": leave, returning " + fcnRC) ;
        return fcnRC ;
    }

    /*
     * returns null if env variable is not set
     */
    private File createInitCompletedFileFromEnv() {
        boolean isFiner = log.isFinerEnabled() ;
        boolean isFinest = log.isFinestEnabled() ;
        String fcn_name = "createInitCompletedFileFromEnv" ;
        if (isFiner)
            log.finer(fcn_name + ": enter") ;
        String filePath = System.getenv(initCompleteFileEnvVar) ;
        if (isFinest)
            log.finest(fcn_name + ": env variable " + initCompleteFileEnvVar + " is set to " + filePath) ;
        if (filePath == null) {
            log.warn(fcn_name + ": " + initCompleteFileEnvVar + " is not defined in the environment") ;
            return null ;
        }
        File file = new File(filePath) ;
        if (isFiner)
            log.finer(fcn_name + ": leave, returning " + file) ;

        return file ;
    }

    // when running as a main program, the first arg is used as a command.  Allowed commands are:
    // c -- clear, remove file
    // s -- set, create file
    // i -- is, determine if the file exists
    // e -- env print the name of the env variable
    //
    // Except for e, the return code is printed via stdout as RC=<value>
    // return code values are the same as defined by the class methods;
    // an unknown or missing command prints RC=null
    public static void main(String[] args) {
        // rc stays null with no arguments or an unknown command, so "RC=null" is printed.
        Boolean rc = null ;
        boolean printRC = true ;

        UStoreAgentStatus usaS = null ;
        if (args.length > 0) {
            switch(args[0]) {
                case "c" :
                    // Each command builds its own instance, so "e" and unknown commands never read
                    // the environment variable.
                    usaS = new UStoreAgentStatus() ;
                    rc = usaS.clearInitializationCompleted() ;
                    break ;
                case "s" :
                    usaS = new UStoreAgentStatus() ;
                    rc = usaS.setInitializationCompleted() ;
                    break ;
                case "i" :
                    usaS = new UStoreAgentStatus() ;
                    rc = usaS.isInitializationCompleted() ;
                    break ;
                case "e" :
                    // Only the variable name is printed, not its value. Control then falls through
                    // into default, which only breaks.
                    printRC = false ;
                    System.out.println(initCompleteFileEnvVar) ;
                default :
                    break ;
            }
        }
        if (printRC)
            System.out.println("RC=" + rc) ;
    }
}
