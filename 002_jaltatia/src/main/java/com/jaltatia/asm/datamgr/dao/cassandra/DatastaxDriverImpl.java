/*
 * Smooths over differences between versions of the Cassandra Java driver by finding, through
 * reflection, the driver classes and methods whose names or signatures vary, and calling them for
 * the rest of the data layer. The constructor runs every lookup once and stores the found Method,
 * Constructor and Class handles in fields, leaving a field null when its target is absent. Each
 * public method then invokes whichever stored handle is present, preferring one form when several
 * exist. Failures are logged rather than thrown, and the caller gets null, false or no effect. The
 * handles are written only during construction and only read afterwards.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraSSLOptions;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.QueryLogger;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.SSLOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import javax.net.ssl.SSLContext;

/**
 * Implements the driver interface for whichever driver is loaded at runtime; all of its lookup
 * state is set before the constructor returns.
 */
public class DatastaxDriverImpl implements DatastaxDriverIntfc {
    
    private final Logger log = AsmLogger.getLogger(getClass());

    // the QueryLogger.builder() methods
    // May be null if
    // (a) it was not present in the Datastax driver provided, or
    // (b) it could not be found by reflection for other reasons
    private Method      queryLoggerBuilder_Cluster_M  = null;
    private Method      queryLoggerBuilder_M          = null;
    
    // The SSLOptions constructor
    // Class is com.datastax.driver.core.SSLOptions.
    // Parameters must be an SSLContext and a String array of cipher suites
    // May be null if
    // (a) it was not present in the Datastax driver provided, or
    // (b) it could not be found by reflection for other reasons
    private Constructor<?> sslOptions_C          = null;

    // The static builder() on com.datastax.driver.core.RemoteEndpointAwareJdkSSLOptions
    private Method      rEAJSslOptions_builder_M                  = null;
    
    // build() on RemoteEndpointAwareJdkSSLOptions's inner class Builder
    private Method      rEAJSslOptionsBuild_build_M               = null;
    
    // withSSLContext() on RemoteEndpointAwareJdkSSLOptions's inner class Builder
    // Parameter must be an SSLContext
    private Method      rEAJSslOptions_builder_withSSLContext_M   = null;
    
    // withCipherSuites() on RemoteEndpointAwareJdkSSLOptions's inner class Builder
    // Parameter is a String array for cipher suites
    private Method      rEAJSslOptions_builder_withCipherSuites_M = null;
    
    // Each may be null if
    // (a) getter for the datatype was not present in the Datastax driver provided, or
    // (b) it could not be found by reflection for other reasons
    private Method      row_getDate_String_M          = null;
    private Method      row_getDate_int_M             = null;
    /**
     * Set by lookupDateMethods only after both Row getters were found, since that method returns
     * early when either getter is missing.
     */
    private Method      boundStatement_setDate_String_Date_M = null;
    private Method      boundStatement_setDate_int_Date_M    = null;
            
    // the transportation exception
    // may be null if class could not be found at runtime
    private Class<?>    transportationException_C      = null;
    
    /**
     * Version string reported by the loaded driver, used in log messages and as the reference that
     * checkVersion compares against.
     */
    private String      driverVersion                 = Cluster.getDriverVersion();
    
    /**
     * All reflection lookups happen here, so a missing method shows up in the log when the object
     * is created rather than at first use.
     */
    public DatastaxDriverImpl () {
        // initialize our Reflection calls
        init();
    }

    /**
     * The four lookups write separate fields, so a failure in one leaves the handles found by the
     * others intact.
     */
    private void init () {
        final String fcn_name = "init";

        log.info(fcn_name + ": Datastax driver version is " + driverVersion + ", represented internally as " + driverVersion);
        
        lookupQueryLoggerBuilderMethods();
        lookupSSLOptionsBuilderMethods();
        lookupDateMethods();
        lookupExceptions();
    }
    
    /**
     * Looks up the Cluster-taking and the no-argument forms of the static builder separately,
     * because a driver may define either one. getQueryLoggerBuilder prefers the no-argument form,
     * so missing one form is normal and only missing both is reported.
     */
    private void lookupQueryLoggerBuilderMethods() {

        final String fcn_name = "lookupQueryLoggerBuilderMethods";
        final boolean isFinest = log.isFinerEnabled();

        // QueryLogger is referenced directly, so only the builder's signature is treated as
        // variable here, not whether the class exists.
        final Class<?> queryLoggerCls = QueryLogger.class;
        // lookup QueryLogger.builder(cluster)
        try {
            // getMethod finds public methods, including static ones such as builder, and throws
            // NoSuchMethodException rather than returning null.
            queryLoggerBuilder_Cluster_M = queryLoggerCls.getMethod("builder", Cluster.class);
        } catch (NoSuchMethodException e) {
            if (isFinest) {
                log.finest(fcn_name + ": method QueryLogger.builder(Cluster) is not defined");
            }
        } catch (SecurityException e) {
            log.error(fcn_name + ": getMethod(builder) threw " + e.getClass().getName() + " for version " + driverVersion, e);
        }
        // lookup QueryLogger.builder()
        try {
            queryLoggerBuilder_M = queryLoggerCls.getMethod("builder");
        } catch (NoSuchMethodException e) {
            if (isFinest) {
                log.finest(fcn_name + ": method QueryLogger.builder() is not defined");
            }
        } catch (SecurityException e) {
            log.error(fcn_name + ": getMethod(builder) threw " + e.getClass().getName() + " for version " + driverVersion, e);
        }
        
        // check for errors
        if ((queryLoggerBuilder_Cluster_M == null) && (queryLoggerBuilder_M == null)) {
            // With both handles null, getQueryLoggerBuilder can only log and return null.
            log.error(fcn_name + ": Could not find any QueryLogger.build() method");
        }
    
    }
    
    /**
     * Probes two ways of making SSL options: a public SSLOptions(SSLContext, String[])
     * constructor, and the static builder on RemoteEndpointAwareJdkSSLOptions with its Builder's
     * withSSLContext, withCipherSuites and build methods. Class names are given as strings so that
     * a class missing from the loaded driver becomes a caught ClassNotFoundException.
     */
    private void lookupSSLOptionsBuilderMethods() {
        final boolean isFinest = log.isFinestEnabled();
        final String  fcn_name = "lookupSSLOptionsBuilderMethods";
        
        // --- check for the constructor ---
        String className = "com.datastax.driver.core.SSLOptions";
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            if (isFinest) {
                log.finest(fcn_name + ": getting class forName " + className + " threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }
        }
        // look for the constructor (only if the class was found)
        if (cls != null) {
            try {
                // If the class has no public constructor with exactly these parameter types, for
                // example when it is an interface, getConstructor throws NoSuchMethodException,
                // and only the builder path can be used.
                sslOptions_C = cls.getConstructor(new Class<?>[] { SSLContext.class, String[].class });
                
            } catch (NoSuchMethodException e) {
                if (isFinest) {
                    log.finest(fcn_name + ": constructor SSLOptions(SSLContext, String[] ciphers) does not exist");
                }
                
            } catch (SecurityException e) {
                log.error(fcn_name + ": getConstructor() threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }
        }
        
        
        // --- check for the builder() method --- 
        className = "com.datastax.driver.core.RemoteEndpointAwareJdkSSLOptions";
        // Reset so that the SSLOptions class from the step above is not mistaken for the builder
        // class when this forName fails.
        cls = null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            if (isFinest) {
                log.finest(fcn_name + ": getting class forName " + className + " threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }
        }
        // look for RemoteEndpointAwareJdkSSLOptions.builder() (only if the class was found)
        if (cls != null) {
            try {
                rEAJSslOptions_builder_M = cls.getMethod("builder");
            } catch (NoSuchMethodException | SecurityException e) {
                log.error(fcn_name + ": getting method builder() threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }

            // lookup the builder's withSSLContext(), withCipherSuites() and build() methods
            className = className + "$Builder";
            // Class.forName names a nested class with a $ separator, so this loads
            // RemoteEndpointAwareJdkSSLOptions$Builder.
            cls = null;
            try {
                // Once the outer class is known to exist, a missing Builder is logged as an error
                // rather than at finest level.
                cls = Class.forName(className);
            } catch (ClassNotFoundException e) {
                log.error(fcn_name + ": getting class forName " + className + " threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }
            if (cls != null) {
                try {
                    // Each Builder method is looked up in its own try, so one missing method does
                    // not keep the others from being recorded; getSSLOptions still needs all four
                    // builder handles before it uses this path.
                    rEAJSslOptionsBuild_build_M = cls.getMethod("build");
                } catch (NoSuchMethodException | SecurityException e) {
                    log.error(fcn_name + ": retrieving method RemoteEndpointAwareJdkSSLOptions$Builder.build() threw " + e.getClass().getName() + " for version " + driverVersion, e);
                }

                try {
                    rEAJSslOptions_builder_withSSLContext_M = cls.getMethod("withSSLContext", SSLContext.class);
                } catch (NoSuchMethodException | SecurityException e) {
                    log.error(fcn_name + ": retrieving method withSSLContext() threw " + e.getClass().getName() + " for version " + driverVersion, e);
                }

                try {
                    rEAJSslOptions_builder_withCipherSuites_M = cls.getMethod("withCipherSuites", String[].class);
                } catch (NoSuchMethodException | SecurityException e) {
                    log.error(fcn_name + ": retrieving method withCipherSuites() threw " + e.getClass().getName() + " for version " + driverVersion, e);
                } 
            }
        }

        // check for errors
        if (    (sslOptions_C == null)  && 
                ((rEAJSslOptions_builder_M == null) || (rEAJSslOptionsBuild_build_M == null) || (rEAJSslOptions_builder_withSSLContext_M == null) || (rEAJSslOptions_builder_withCipherSuites_M == null) )) {
            // Reached only when neither path is complete: the constructor is absent and at least
            // one of the four builder handles is null.
            log.error(fcn_name + ": lookup of of SSLOptions methods failed: sslOptions_C=" + sslOptions_C + 
                    ", rEAJSslOptions_builder_M=" + rEAJSslOptions_builder_M +
                    ", rEAJSslOptions_builder_withSSLContext_M=" + rEAJSslOptions_builder_withSSLContext_M +
                    ", rEAJSslOptions_builder_withCipherSuites_M=" + rEAJSslOptions_builder_withCipherSuites_M);
        }
    }
    
    /**
     * Finds the Row getter and the BoundStatement setter that exchange java.util.Date, trying the
     * names getTimestamp then getDate and setTimestamp then setDate. Each early return leaves
     * later handles null, so the setter handles are looked up only after both getters were found.
     */
    private void lookupDateMethods() {
        final String fcn_name      = "lookupDateMethods";
        final boolean isFinest     = log.isFinestEnabled();
        
        // look for the get Date methods on the row
        final String rowClassName = "com.datastax.driver.core.Row";
        Class<?> rowClass  = null;
        try {
            rowClass = Class.forName(rowClassName);
        } catch (ClassNotFoundException e) {
            log.error(fcn_name + ": getting class forName " + rowClassName + " threw " + e.getClass().getName() + " for version " + driverVersion, e);
            return;
        }
        
        // try each of the names of the date getter methods
        final String[] getMethodNames = {
                "getTimestamp",
                "getDate"
        };
        // A name is accepted only when both its String and its int overload exist. Integer.TYPE is
        // the primitive int class, so an overload taking Integer would not match. If
        // getTimestamp(String) exists but getTimestamp(int) does not, the String handle keeps
        // getTimestamp and the loop moves on to getDate. A successful getDate(String) then
        // replaces that handle, while a missing one leaves it in place.
        for (String methodName: getMethodNames) {
            try {
                // try to get the String argument method
                row_getDate_String_M = rowClass.getMethod(methodName, String.class);
                // try to get the integer arg method
                row_getDate_int_M    = rowClass.getMethod(methodName, Integer.TYPE);  
                // Stops at the first name where both overloads were found, so getTimestamp wins
                // over getDate when both exist with these signatures.
                break;
            } catch (NoSuchMethodException | SecurityException e) {
                if (isFinest) {
                    log.finest(fcn_name + ": retrieving method " + methodName + " threw " + e.getClass().getName() + " for version " + driverVersion, e);
                }
            }
            
        }

        // check for failure on the Row.getDate() methods
        if (row_getDate_String_M == null) {
            // Either missing getter ends the lookup, which also leaves both setter handles null.
            log.error(fcn_name + ": lookup of Date row.getXXXXX(String) failed");
            return;
        }
        if (row_getDate_int_M == null) {
            log.error(fcn_name + ": lookup of Date row.getXXXXX(int) failed");            
            return;
        }
        
        // now look for the set Date methods on the boundStatement
        final String boundStatementClassName = "com.datastax.driver.core.BoundStatement";
        Class<?> boundStatementClass  = null;
        try {
            boundStatementClass = Class.forName(boundStatementClassName);
        } catch (ClassNotFoundException e) {
            log.error(fcn_name + ": getting class forName " + boundStatementClassName + " threw " + e.getClass().getName() + " for version " + driverVersion, e);
            return;
        }
        
        final String[] setMethodNames = {
            "setTimestamp",
            "setDate"
        };
        // Same pattern as the getter loop; the second parameter type Date.class means that only
        // overloads taking java.util.Date match.
        for (String methodName: setMethodNames) {
            try {
                boundStatement_setDate_String_Date_M = boundStatementClass.getMethod(methodName, String.class,  Date.class);
                boundStatement_setDate_int_Date_M    = boundStatementClass.getMethod(methodName, Integer.TYPE,   Date.class); 
                break;
            } catch (NoSuchMethodException e) {
                if (isFinest) {
                    log.finest(fcn_name + ": retrieving method BoundStatement."+methodName+" for Date.class threw " + e.getClass().getName() + " for version " + driverVersion);
                }
            } catch (SecurityException e) {
                log.error(fcn_name + ": retrieving method BoundStatement."+methodName+" for Date.class threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }
            
        }
        // check for failure on the BoundStatement.setDate() methods
        if (boundStatement_setDate_String_Date_M == null) {
            log.error(fcn_name + ": lookup of boundStatement.setXXXXX(String, date) failed");
            return;
        }
        if (boundStatement_setDate_int_Date_M == null) {
            log.error(fcn_name + ": lookup of boundStatement.setXXXXX(int, Date) failed");            
            return;
        }

        
        // check for failure of any 
        if (    (boundStatement_setDate_String_Date_M == null) ||
                (boundStatement_setDate_int_Date_M == null)    ||
                ((row_getDate_String_M == null) && (row_getDate_int_M == null) )
           ) {
            log.error(fcn_name + ": lookup of of BoundStatement.setDate methods failed: " +
                    "boundStatement_setDate_String_Date=" + boundStatement_setDate_String_Date_M + ": " +
                    "boundStatement_setDate_int_Date=" + boundStatement_setDate_int_Date_M + ", " +
                    "row_getDate_String=" + row_getDate_String_M + ", " + 
                    "row_getDate_int=" + row_getDate_int_M);
        }
        
    }

    /**
     * Loads the transport exception class by name. When it is absent the field stays null, and
     * isTransportationException then returns false for every exception.
     */
    private void lookupExceptions(){
           final String fcn_name  = "lookupExceptions";
           final boolean isFinest = log.isFinestEnabled();

           final String className = "com.datastax.driver.core.exceptions.TransportException";
           try {
               transportationException_C = Class.forName(className);
           } catch (ClassNotFoundException e) {
               if (isFinest) {
                   log.finest(fcn_name + ": getting class forName " + className + " threw " + e.getClass().getName() + " for version " + driverVersion, e);
               }
           }
    }

    /**
     * Prefers the no-argument builder when both forms were found; cluster is passed only to the
     * Cluster-taking form and is otherwise unused. An invocation failure is logged and yields
     * null, so callers must be ready for a null builder.
     */
    @Override
    public QueryLogger.Builder getQueryLoggerBuilder (Cluster cluster) {
        final String fcn_name = "getQueryLoggerBuilder";
        QueryLogger.Builder builder = null;
        
        if (queryLoggerBuilder_M != null) {
            try {
                // A null receiver is how a static method is called reflectively.
                builder = (QueryLogger.Builder) queryLoggerBuilder_M.invoke(null);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.error(fcn_name + ": invoking builder() threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }            
        } else if (queryLoggerBuilder_Cluster_M != null) {
            try {
                builder = (QueryLogger.Builder) queryLoggerBuilder_Cluster_M.invoke(null, cluster);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.error(fcn_name + ": invoking builder(Cluster) threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }    
        } else {
            // error (builder method was not found for any driver version)
            log.error(fcn_name + ": no QueryLogger.builder() method found");           
        }
            
        return builder;
            
    }

    /**
     * The constructor path wins whenever it was found, and it passes the context and cipher suites
     * as given, nulls included. The builder path calls builder(), then withSSLContext and
     * withCipherSuites only for non-null values, then build, and it returns null as soon as any
     * step throws. With neither path available, the result is null.
     */
    @Override
    public SSLOptions getSSLOptions(CassandraSSLOptions cassSSLOptions) {
        final String  fcn_name           = "getQueryLoggerBuilder";
        SSLOptions    sslOptions         = null;
        
               
        if (sslOptions_C != null) {
            // if the SSLOptions constructor is present, it takes precedence
            try {
                // Because two arguments are passed, the cipher-suite array arrives as the single
                // second argument instead of being spread out as varargs.
                sslOptions = (SSLOptions) sslOptions_C.newInstance(
                                                                    cassSSLOptions.getSslContext(),
                                                                    cassSSLOptions.getCipherSuites() 
                                                                  );
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.error(fcn_name + ": invoking newInstance() threw " + e.getClass().getName() + " for version " + driverVersion, e);
            }

        } else if (    (rEAJSslOptions_builder_M != null) && 
                       (rEAJSslOptionsBuild_build_M != null) &&
                       (rEAJSslOptions_builder_withSSLContext_M != null) &&
                       (rEAJSslOptions_builder_withCipherSuites_M != null)     ) {
            // uses the builder approach
            Object remoteEndpointAwareJdkSSLOptionsBuilder = null;
            try {
                // The static builder() is called with a null receiver and returns a fresh Builder
                // that each step below continues from.
                remoteEndpointAwareJdkSSLOptionsBuilder = rEAJSslOptions_builder_M.invoke(null);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
                log.error(fcn_name + ": invoking method builder() threw " + e1.getClass().getName() + " for version " + driverVersion, e1);
                return null;
            }

            // set ssl context (if it is present)
            if (cassSSLOptions.getSslContext() != null) {
                try {
                    // The returned builder replaces the variable, so the chain stays correct
                    // whether each with-call returns the same builder or a new one.
                    remoteEndpointAwareJdkSSLOptionsBuilder = rEAJSslOptions_builder_withSSLContext_M.invoke(remoteEndpointAwareJdkSSLOptionsBuilder, cassSSLOptions.getSslContext());
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    log.error(fcn_name + ": invoking method withSSLContext() threw " + e.getClass().getName() + " for version " + driverVersion, e);
                    return null;
                }
                
            }

            // set cipher suites (if it is present)
            if (cassSSLOptions.getCipherSuites() != null) {
                try {
                    // The cast to Object stops invoke from taking the String array as its whole
                    // argument list; without it, two cipher names would be passed as two separate
                    // arguments and the call would fail with IllegalArgumentException.
                    remoteEndpointAwareJdkSSLOptionsBuilder = rEAJSslOptions_builder_withCipherSuites_M.invoke(remoteEndpointAwareJdkSSLOptionsBuilder, (Object) cassSSLOptions.getCipherSuites());
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    log.error(fcn_name + ": invoking method withCipherSuites() threw " + e.getClass().getName() + " for version " + driverVersion, e);
                    return null;
                }
                
            }
            
            // build
            try {
                // build runs on whatever builder the optional steps left, so with a null context
                // and null ciphers it builds from the plain builder() result.
                sslOptions = (SSLOptions) rEAJSslOptionsBuild_build_M.invoke(remoteEndpointAwareJdkSSLOptionsBuilder);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
                log.error(fcn_name + ": invoking method RemoteEndpointAwareJdkSSLOptions$Builder.build() threw " + e1.getClass().getName() + " for version " + driverVersion, e1);
                return null;
            }
        } else {
            // error (we could not construct)
            log.error(fcn_name + ": unable to construct SSLOptions: " +
                    "sslOptions_C=" + sslOptions_C +
                    ", sslOptionsBuilder_M=" + rEAJSslOptions_builder_M +
                    ", withSSLContext_M=" + rEAJSslOptions_builder_withSSLContext_M +
                    ", withCipherSuites_M=" + rEAJSslOptions_builder_withCipherSuites_M
                     );
        }
        
        return sslOptions;
        
    }

    
    /**
     * @param version a version string with digits and dots (.)
     * @return true if every component shared with the driver version is equal, else false
     */
    private boolean checkVersion (String version) {
        
        // The dot is escaped because split takes a regular expression in which a bare dot matches
        // any character.
        String vComps[] = version.split("\\.");
        String dComps[] = driverVersion.split("\\.");
        
        int numComps = (vComps.length < dComps.length) ? vComps.length : dComps.length;
        
        for (int i=0; i<numComps; i++) {
            // Components are compared as strings, so "03" and "3" count as different.
            if (! (vComps[i].equals(dComps[i])) ) {
                return false;
            }
        }
             
        return true;
    }

    /**
     * Returns null when the getter was not found, when invoking it throws, when the column value
     * is null, or when the result is not a java.util.Date; only the last two failure kinds are
     * logged.
     */
    @Override
    public Date getDate(Row row, String colName) {
        final String fcn_name = "getDate(colName)";
              Object retObj   = null;
        
        if (row_getDate_String_M == null) {
            return null;
        }
        // try to invoke the row.getDate()/getTimestamp(colName) method
        try {
            // An exception thrown by the driver arrives wrapped in InvocationTargetException and
            // is logged with the wrapper, not rethrown.
            retObj = row_getDate_String_M.invoke(row, colName);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            log.error(fcn_name + ": invoking method Row.getDate(String) threw " + e.getClass().getName() + " for version " + driverVersion, e);
            return null;
        }
        
        if (retObj == null) {
            return null;
        } else if (retObj instanceof java.util.Date) {
            // instanceof also accepts subclasses of java.util.Date, such as java.sql.Timestamp,
            // which are returned unchanged.
            return (Date) retObj;
        } else {
            log.error(fcn_name + ": invoking row_getDate_String_M() did not return a Date, instead " + retObj.getClass().getCanonicalName());
            return null;
        }
    }

    /**
     * Same handling as the column-name form, but the column is chosen by index.
     */
    @Override
    public Date getDate(Row row, int colNum) {
        final String fcn_name = "getDate(colNum)";
        Object retObj = null;
        
        if (row_getDate_int_M == null) {
            return null;
        }
        // try to invoke the row.getDate()/getTimestamp(colNum) method
        try {
            // colNum is boxed to an Integer for invoke and unboxed again to match the primitive
            // int parameter.
            retObj = row_getDate_int_M.invoke(row, colNum);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            log.error(fcn_name + ": invoking method Row.getDate(int) threw " + e.getClass().getName() + " for version " + driverVersion, e);
            return null;
        }
        
        if (retObj == null) {
            return null;
        } else if (retObj instanceof java.util.Date) {
            return (Date) retObj;
        } else {
            log.error(fcn_name + ": invoking row_getDate_String_M() did not return a Date, instead " + retObj.getClass().getCanonicalName());
            return null;
        }
    }

    /**
     * Does nothing when the setter handle is null. Invocation failures are logged together with
     * the column name and date and are not rethrown, so the caller cannot tell whether the value
     * was bound.
     */
    @Override
    public void setDate (BoundStatement stmt, String colName, Date date)  {
        final String fcn_name = "setDate(String)";
        
        // check for an error
        if (boundStatement_setDate_String_Date_M != null) {
        
            // try to invoke the stmt.setDate()/setTimestamp(String, Date) method
            try {
            	// The stored handle is whichever of setTimestamp or setDate matched first during
            	// lookup; both arguments go through unchanged, including a null date.
            	boundStatement_setDate_String_Date_M.invoke(stmt, colName, date);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.error(fcn_name + ": invoking method BoundStatement.setDate(Date) threw " + e.getClass().getName() + " for version " + driverVersion +
                          ", colName=" + colName +
                          ", date=" + date, e);
            }
        
        }
    }

    /**
     * Same handling as the column-name form, with the column chosen by index.
     */
    @Override
    public void setDate (BoundStatement stmt, int colNum, Date date)  {
        final String fcn_name = "setDate(int)";
        
        // check for an error
        if (boundStatement_setDate_int_Date_M != null) {
        
            // try to invoke the stmt.setDate()/setTimestamp(int, Date) method
            try {
            	// colNum is boxed for invoke and unboxed to the primitive int parameter by
            	// reflection.
            	boundStatement_setDate_int_Date_M.invoke(stmt, colNum, date);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.error(fcn_name + ": invoking method BoundStatement.setDate(Date) threw " + e.getClass().getName() + " for version " + driverVersion +
                        ", colNum=" + colNum +
                        ", date=" + date);
            }
        
        }
    }
    

    /**
     * isInstance is true for the transport exception and its subclasses and false for a null exc;
     * when the class was not found, the result is always false.
     */
    @Override
    public boolean isTransportationException (Exception exc) {
        final String fcn_name  = "isTransportationException";
        final boolean isFiner  = log.isFinerEnabled();

        // The finer messages are built only when finer logging is on, which avoids the string
        // concatenation otherwise.
        if (isFiner) log.finer(fcn_name + ": enter, " +
                "exc=" + exc + ", " +
                "transportationExceptionClass=" + transportationException_C               
                );

        boolean fcn_rc = (transportationException_C != null ) && (transportationException_C.isInstance(exc));

        if (isFiner) log.finer(fcn_name + ": leave, returning " + fcn_rc);
        return fcn_rc;
    }


}
