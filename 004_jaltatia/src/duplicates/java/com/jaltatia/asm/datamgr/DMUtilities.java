package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.core.LocalSettings;
import com.jaltatia.asm.core.exceptions.ConfigFileEntryException;
import com.jaltatia.asm.datamgr.DMConstants.ProductType;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.RtsHostDAO;
import com.jaltatia.common.logging.client.Logger;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Scanner;

/**
 * Static helpers. Values from the install properties file are cached in volatile fields. Under
 * jUnitEnvironment, fixed test values are returned and no file is read.
 */
public class DMUtilities {
	private static Logger log = AsmLogger.getLogger(DMUtilities.class);
	
	private static volatile String productVersion = null;
	private static volatile String smgrIpAddr = null;
	private static volatile ProductType productType = null;
	private static volatile Boolean isBranch = null;
	private static volatile String installType = null;
	
    public static final long jUnitAsmInstanceId = 123456; //Used in unit testing only
    public static long jUnitCurrentTime = 0;
    
    public static long getCurrentTime() {
    	// Tests control the clock through jUnitCurrentTime.
    	if(AsmCommon.jUnitEnvironment) {
    		return jUnitCurrentTime;
    	}
    	
        return System.currentTimeMillis();
    }
    
    public static String getPoolName(int whichPool, boolean shortName) {
    	return getPoolName(whichPool, shortName, false);
    }
    
    public static Object[] getLocalAsmInstanceParams() {
    	if(AsmCommon.jUnitEnvironment) {
    		return new Object[] {jUnitAsmInstanceId};
    	}
    	
    	AsmInstanceDAO aiDAO = (AsmInstanceDAO)DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    	Long myAsmInstanceId = aiDAO.getMyInstanceId();
    	// A missing instance id becomes 0L, so the parameter array never holds null.
    	return new Object[] {myAsmInstanceId == null ? 0 : myAsmInstanceId};
    }
    
    public static Long getMyAsmInstanceId() {
    	if(AsmCommon.jUnitEnvironment) {
    		return (long)0;
    	}
    	
    	AsmInstanceDAO aiDAO = (AsmInstanceDAO)DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    	// This may return null; the params variants substitute 0 instead.
    	return aiDAO.getMyInstanceId();
    }
    
    public static Object[] getLocalAsmInstanceParams(Object id) {
    	if(AsmCommon.jUnitEnvironment) {
    		return new Object[] {jUnitAsmInstanceId, id};
    	}
    	
    	AsmInstanceDAO aiDAO = (AsmInstanceDAO)DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    	Long myAsmInstanceId = aiDAO.getMyInstanceId();
    	return new Object[] {(myAsmInstanceId == null) ? 0 : myAsmInstanceId, id};
    }

    /**
     * For AUDIO, canBorrow returns "overall" even when a short name is asked for.
     */
    public static String getPoolName(int whichPool, boolean shortName, boolean canBorrow) {
        if (whichPool == DMConstants.CacConstants.AUDIO) {
            if (canBorrow) {
                return "overall";
            } else {
                return shortName?"A":"audio";
            }
        } else if (whichPool == DMConstants.CacConstants.MULTIMEDIA) {
            return shortName?"V":"multimedia";
        } else if (whichPool == DMConstants.CacConstants.BORROW) {
             return shortName?"B":"borrow";
        } else if (whichPool == DMConstants.CacConstants.TEXT) {
                return shortName?"T":"text";
        } else if (whichPool == DMConstants.CacConstants.FAX) {
            return shortName?"F":"fax";
        } else if (whichPool == DMConstants.CacConstants.OTHER) {
            return shortName?"O":"other";
        } else if (whichPool == DMConstants.CacConstants.CALL_DENIAL) {
            return shortName?"CD":"call denial";
        } else {
             // Unrecognized pool value
            return shortName?"U":"unknown";
        }
    }

    /**
     * The trace is printed into an in-memory writer instead of a stream.
     */
    public static String getStackTrace(Throwable e) {
        Writer out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        e.printStackTrace(pw);

        return out.toString(); // to get the stack trace
    }
    
    /**
     * Returns install type. If it is null the install properties file could not be read
     */
    public static String getInstallType() {
    	// A null result is not cached, so a missing file or property is re-read and logged on
    	// every call.
    	if(installType == null) {
    		if(AsmCommon.jUnitEnvironment) {
    			return DMConstants.SM_INSTANCE;
    		}
    	
    		synchronized(DMUtilities.class) {
        		String type = readPropFile((DMConstants.INSTALL_PROP_FILE), DMConstants.INSTALL_TYPE);
        		if(type != null) {
        			type = type.trim();
        		}
        		installType = type;
    		}
        	log.info("SmInstallType in /opt/Jaltatia/install.properties is " + installType + ".");
        }
        
        return installType;
    }
    
    /**
     * Returns the product type. If unable to determine product type returns ProductType.UNKNOWN
     */
    public static ProductType getProductType() {
    	// Only a recognised value is cached. While the entry is missing or invalid, productType
    	// stays null and every call raises the alarm again.
    	if(productType == null) {
    		if(AsmCommon.jUnitEnvironment) {
    			return ProductType.UNKNOWN;
    		}
    	
    		synchronized(DMUtilities.class) {
    	    	String installType = getInstallType();
            	if(installType != null) {
            		installType = installType.trim();
            		// AUS is tested before SM, so an install type containing both strings is
            		// classified as AUS_INSTANCE.
            		if(installType.contains(DMConstants.AUS_INSTANCE)) {
                		productType = ProductType.AUS_INSTANCE;
            		} else if(installType.contains(DMConstants.SM_INSTANCE)) {
        				productType = ProductType.SM_INSTANCE;
        			} else {
        				ConfigFileEntryException e = new ConfigFileEntryException(ConfigFileEntryException.eType.ProductTypeInvalidValue, 
        							"\"InstallType\" has invalid value in properties file \"" + 
        							DMConstants.INSTALL_PROP_FILE + "\"");
        				GenericAlarmHandler.handleFailureEvent(null, e);
              		}
            	} else {
                    ConfigFileEntryException e = new ConfigFileEntryException(ConfigFileEntryException.eType.ProductTypeNotFound, 
                    								"\"InstallType\" not found in properties file \"" + 
                    								DMConstants.INSTALL_PROP_FILE + "\"");
                    GenericAlarmHandler.handleFailureEvent(null, e);
            	}
        	}
    	}
    	
    	if(productType == null) {
    		return ProductType.UNKNOWN;
    	}
    	
    	return productType;
    }
    
    /**
     * Returns true if this ASM is installed as a Branch System Manager, false otherwise
     */
    public static boolean isBranch() {
    	if(isBranch == null) {
    		if(AsmCommon.jUnitEnvironment) {
    			return false;
    		}
    	
    		synchronized(DMUtilities.class) {
        		String installType = getInstallType();
        		// The "BSM" prefix covers the exact values BSM, BSMD, BSME and BSML tested below.
        		// The result is cached even when the install type is null, so false then sticks.
        		if(installType != null && installType.startsWith("BSM")) {
        			isBranch = true;
        		} else {
        			isBranch = false;
        		}
    		}
    	}
    	return isBranch;
    }
    
    /**
     * This method is used for JUnit testing only
     * @param type
     */
    public static void setInstallType(String type) {
    	// Installation-derived values may only be overridden in test mode; elsewhere this throws.
    	if(!AsmCommon.jUnitEnvironment) {
    		throw new IllegalStateException("Attempt to set installType programatically instead of reading from configuration file!");
    	}
    	installType = type;
    }
    
    /**
     * This method is used for JUnit testing only
     * @param type
     */
    public static void setProductType(ProductType type) {
    	if(!AsmCommon.jUnitEnvironment) {
    		throw new IllegalStateException("Attempt to set Product Type programatically instead of reading from configuration file!");
    	}
    	productType = type;
    }
    
    /**
     * This method is used for JUnit testing only
     * @param branch
     */
    public static void setBranch(boolean branch) {
    	if(!AsmCommon.jUnitEnvironment) {
    		throw new IllegalStateException("Attempt to set isBranch programatically instead of reading from configuration file!");
    	}
    	isBranch = branch;
    }
    
    public static boolean isAusInstance() {
    	return getProductType() == ProductType.AUS_INSTANCE;
    }
    
    public static boolean isSmInstance() {
    	return getProductType() == ProductType.SM_INSTANCE;
    }
    
    public static boolean isUnknownInstance() {
    	return getProductType() == ProductType.UNKNOWN;
    }
    
    /**
     * Returns true of this system manager has 8300D server 
     * @return true if 8300D otherwise false
     */
    public static boolean is8300DBSM() {
        // Exact, case-sensitive match. getInstallType has already trimmed surrounding spaces.
        return ((getInstallType() != null) && (getInstallType().equals("BSMD")));    
    }
    
    /**
     * Returns true of this system manager has 8300E server 
     * @return true if 8300E otherwise false
     */
    public static boolean is8300EBSM() {
        return ((getInstallType() != null) && (getInstallType().equals("BSME")));    
    }
    
    /**
     * Returns true of this system manager has Mid-size server 
     * @return true if mid-size otherwise false
     */
    public static boolean isMidSizeBSM() {
        return ((getInstallType() != null) && (getInstallType().equals("BSM")));    
    }
    
    /**
     * Returns true of this system manager has Large server 
     * @return true if Large-Size otherwise false
     */
    public static boolean isLargeBSM() {
        return ((getInstallType() != null) && (getInstallType().equals("BSML")));    
    }
    
    /**
     * Adjusts default settings for branch installs (other than large ones)
     * or according to the number of available CPUs
     */
    public static void modifyDefaultLocalSettingsPerArchitecture() {
        // Large branch installs skip this block and are tuned by CPU count like non-branch
        // installs.
        if(isBranch() && !isLargeBSM()) {
            AsmSettings.setPollingSubscribeBaseRateIncrease(0L);
            AsmSettings.setPollingSubscribeOverloadRateIncrease(0L);
            AsmSettings.setPollingSubscribeRateDecrease(0L);
            AsmSettings.setPollingSubscribesPerSecond(20L);
            
            // An existing database value is never overwritten; the default only fills a gap.
            if(LocalSettings.getDBValue("THROTTLED_PPM_REQUESTS_PER_SECOND") == null) {
                LocalSettings.setDBValue("THROTTLED_PPM_REQUESTS_PER_SECOND", isMidSizeBSM() ? "150" : "74");
            }
        }else{
    		int numOfCPUs = Runtime.getRuntime().availableProcessors();
    		
    		// Two CPUs are set to 10 rather than 10 * 2 = 20. One CPU gives 10 and six give 60;
    		// seven or more keep the current setting.
    		if (numOfCPUs == 2) {
    			AsmSettings.setPollingSubscribesPerSecond(10L);
    		} else if (numOfCPUs < 7) {
    			AsmSettings.setPollingSubscribesPerSecond((long)(10 * numOfCPUs));
    		}
        }
    }
	/**
	 * Returns product version. If it is null version information could not be read
	 */
	public static String getProductVersion() {
		if(productVersion == null) {
    		if(AsmCommon.jUnitEnvironment) {
    			return "JUnitVersion";
    		}
    	
    		synchronized(DMUtilities.class) {
    			productVersion = readPropFile((DMConstants.INSTALL_PROP_FILE), DMConstants.VERSION_PROPERTY);
    		}
		}
		
		// The version is cached only once read, so the alarm repeats on every call while it is
		// missing.
		if(productVersion == null) {
			ConfigFileEntryException e = new ConfigFileEntryException(ConfigFileEntryException.eType.VersionNotFound, 
											"\"Release\" not found in properties file \"" + 
											DMConstants.INSTALL_PROP_FILE + "\"");
			GenericAlarmHandler.handleFailureEvent(null, e);
		}

		return productVersion;
	}
	
	public static void setProductVersion(String version) {
		productVersion = version;
	}
	
	/**
	 * Returns SMGR Ip address, or null if it can't be determined
	 */
	public static String getSMGRIpAddr() {
		if(smgrIpAddr == null) {
    		if(AsmCommon.jUnitEnvironment) {
    			return "JUnitSMGR";
    		}
    	
    		synchronized(DMUtilities.class) {
    			// Rechecked under the lock so only one thread does the file read and name lookup.
    			if(smgrIpAddr == null) {
	    			// InterClusterName takes precedence; SmgrIP is read only when it is absent.
	    			String smgrAddress = readPropFile((DMConstants.INSTALL_PROP_FILE), DMConstants.INTER_CLUSTER_NAME);
	    			if(smgrAddress == null) {
	    				smgrAddress = readPropFile((DMConstants.INSTALL_PROP_FILE), 
	    									DMConstants.SMGR_PROPERTY);
	    			}
	    			
	    			if(smgrAddress != null) {
	                    try {
	        				// This may block on a name lookup. The first resolved address is used,
	        				// and a name that cannot be resolved is kept as given.
	        				InetAddress[] addresses = InetAddress.getAllByName(smgrAddress);
	        				// Use the first resolved address
	        				if(addresses.length > 0) {
	            				smgrIpAddr = addresses[0].getHostAddress();
	        				}
	                    } catch(UnknownHostException e) {
	                    	smgrIpAddr = smgrAddress;
	                    }
	    			}

	    			// The null is not cached, so the next call tries the file and lookup again.
	    			if(smgrIpAddr == null) {
						log.fatal("SMGR IP address not found");
	    			}
    			}
    		}
		}
		
		return smgrIpAddr;
	}
	
	/**
	 * This method is used for JUnit testing only
	 * @param smgrIp
	 */
	public static void setSmgrIpAddr(String smgrIp) {
    	if(!AsmCommon.jUnitEnvironment) {
    		throw new IllegalStateException("Attempt to set SMGR IP Address programatically instead of reading from configuration file!");
    	}
    	
    	smgrIpAddr = smgrIp;
	}
	
    /**
     * Reads a property file for the specified property' entry
     * @param file
     * @param property
     * @return the value of the property entry if is found. Otherwise returns null.
     */
    public static String readPropFile(String file, String property)
    {
        String ret = null;
        try {
            Scanner scanner = new Scanner(new FileInputStream(file));
            try {
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    // Prefix match, so the first line starting with the property name wins, even a
                    // longer key with that prefix. The value is everything after the first '=' and
                    // is not trimmed; a matching line without '=' is returned whole, since indexOf
                    // gives -1 and -1 + 1 = 0. Example: "SmInstallType=BSML" gives "BSML".
                    if (line.startsWith(property)) {
                        ret = line.substring(line.indexOf('=') + 1);
                        return ret;
                    }
                }
            } finally {
                scanner.close();
            }
        } catch (Exception e) {
        	if(AsmCommon.jUnitEnvironment) {
    			log.error("Error retrieving " + property + " from " + file);
        	} else {
        		log.error("Error retrieving " + property + " from " + file, e);
        	}
        }
        
        return ret;
    } 
    
    public static String getCurrentThreadCLName() {
    	return getSimpleClassLoaderName(null);
    }
    
    public static String getSimpleClassLoaderName(ClassLoader cl) {
    	try {
    		String clName;
    		if (cl == null)
    			clName = Thread.currentThread().getContextClassLoader().toString().trim();
    		else
    			clName = cl.toString().trim();
    		
    		//This is a hack to remove the ']' char and all the following characters
            int idx = clName.indexOf(']');
            if (idx > 0)
            {
            	clName = clName.substring(0, idx+1);
            }
            return new String(clName);//If we use the same string, it will have remembered many strings
    	} catch (Exception e) {
    		log.warn("getContextClassLoader is null in " + Thread.currentThread(), e);
    	}
        // Reached when an exception is caught, for example when the context class loader is null.
        return "";
    }
    
    /*
     * Get the identity of the current CL or a specified CL
     * @param cl specified CL. If it is null then the CL of the current thread will be used.
               Sometimes this method is called in the destroy() method. At this time, the current thread's CLassLoader is already
               set to null. In this case, the caller will use getContextClassLoader() to get the CL first and save the value,
               then call this method in destroy() with the saved CL
    */
    public static String getCurrentThreadIdentity(ClassLoader cl) {
    	if (cl == null) {
    		cl = Thread.currentThread().getContextClassLoader();
    		if (cl == null) {
                log.warn("getContextClassLoader is null.");
                return "";
        	}
    	}
	    StringBuffer sb = new StringBuffer();
    	// Output is "<loader>_<parent>", or just "<loader>" for a loader with no parent.
    	sb.append(System.identityHashCode(cl));
	    ClassLoader parentCl = cl.getParent();
	    if (parentCl == null) {
		    return sb.toString(); // at most one null in each tree's root
	    } else {
		    sb.append("_");
		    sb.append(System.identityHashCode(parentCl));
		    return sb.toString();
	    }
    }
    
    public static boolean isApplicationConfigured(String appSystemName) {
    	RtsHostDAO rhDAO = (RtsHostDAO)DMFactory.getInstance().getDataMgr(RtsHostDAO.class);
    	Long appSystemTypeId = rhDAO.getApplicationSystemTypeId(appSystemName);
    	return rhDAO.isApplicationConfigured(appSystemTypeId);
    }
}
