package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.core.LocalSettings;
import com.jaltatia.asm.core.exceptions.ConfigFileEntryException;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.RtsHostDAO;
import com.jaltatia.common.logging.client.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Values read from install.properties are cached in volatile static fields. A null field means
 * "not yet found", so a lookup that fails is repeated on every call. The test setters throw unless
 * AsmCommon.jUnitEnvironment is set.
 */
public class DMUtilities
{
	/** Logger for this class. */
	private static Logger log;
    
    private static volatile Properties installProperties;
    
	// Static block to perform initialization
	static 
	{
		log = AsmLogger.getLogger(DMUtilities.class);
	}	
	
	/** The product version. */
	private static volatile String productVersion = null;

	/** The SMGR IP for this product "instance". */
	private static volatile String smgrIpAddr = null;
	
	/** The Product Type for this  product "instance". */
	private static volatile DMConstants.ProductType productType = null;
	
	/** Whether this product "instance" is a branch ("BSM"), and its install type. */
	private static volatile Boolean isBranch = null;
	private static volatile String installType = null;

	/** The ASM instance id used in the JUnit environment. */
	public static final long jUnitAsmInstanceId = 123456L;

    /** The file containing the install properties */
    private static final File installPropertiesFile = new File(DMConstants.INSTALL_PROP_FILE);
	
	/** Get the name of the named access pool for the given pool type.
	 *  Valid pool types are:
	 *   0 - Audio
	 *   1 - Multimedia
	 *   2 - Borrow
	 *   3 - Fax
	 *   4 - Text
	 *   5 - Other
	 *   6 - Call denial
	 */
	public static String getPoolName(int whichPool, boolean shortName) {
		// canBorrow is false here, so the audio pool gives "A" or "audio" and never "overall".
		return getPoolName(whichPool,shortName, false);
	}	

    /**
     * In the JUnit environment this returns jUnitAsmInstanceId (123456), while getMyAsmInstanceId
     * returns 0.
     */
    public static Object[] getLocalAsmInstanceParams() {
        Long myAsmInstanceId = null;
        if (AsmCommon.jUnitEnvironment) {
            return new Object[] { new Long(jUnitAsmInstanceId) };
        }
        else {
            AsmInstanceDAO aiDAO  = DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);

            myAsmInstanceId = aiDAO.getMyInstanceId();
            // A missing instance id becomes 0 in the array.
            return new Object[] { new Long( myAsmInstanceId == null ? 0 : myAsmInstanceId.longValue()) };
        }
    }
    public static Long getMyAsmInstanceId() {
        if (AsmCommon.jUnitEnvironment) {
            return 0L;
        }
        else {
            AsmInstanceDAO aiDAO  = DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
            // This can return null. There is no null-to-0 substitution as in
            // getLocalAsmInstanceParams.
            return aiDAO.getMyInstanceId();
        }
    }    

    /**
     * The array always holds the instance id first, then the given id.
     */
    public static Object[] getLocalAsmInstanceParams(Object id)
    {
        Long myAsmInstanceId = null;
        if (AsmCommon.jUnitEnvironment)
        {
            return new Object[] { new Long(jUnitAsmInstanceId), id };
        }
            else
        {
            AsmInstanceDAO aiDAO  = DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);

            myAsmInstanceId = aiDAO.getMyInstanceId();
            if(myAsmInstanceId==null)
            	myAsmInstanceId = 0L;
            return new Object[] { myAsmInstanceId, id };
        }
    }    

	/**
	 * Get the name of the pool for the given pool type; for the audio pool,
	 * "overall" is returned when canBorrow is set.
	 */
	public static String getPoolName(int whichPool, boolean shortName, boolean canBorrow) {
		// With canBorrow set, the audio pool yields "overall" whatever shortName is.
		if ( whichPool == DMConstants.CacConstants.AUDIO ) {
			if (canBorrow){
				return "overall";
			}
			return shortName ? "A" : "audio";
		}
		else if ( whichPool == DMConstants.CacConstants.MULTIMEDIA ) {
			return shortName ? "V" : "multimedia";		// V for video
		}
		else if ( whichPool == DMConstants.CacConstants.BORROW ) {
			return shortName ? "B" : "borrow";
		}		
		else if ( whichPool == DMConstants.CacConstants.TEXT ) {
			return shortName ? "T" : "text";
		}
		else if ( whichPool == DMConstants.CacConstants.FAX ) {
			return shortName ? "F" : "fax";
		}
		else if ( whichPool == DMConstants.CacConstants.OTHER ) {
			return shortName ? "O" : "other";
		}
		else if ( whichPool == DMConstants.CacConstants.CALL_DENIAL ) {
			// "CD" is the only short name longer than one letter.
			return shortName ? "CD" : "call denial";
		}
		else {
			// Any value outside 0 to 6 lands here.
			return shortName ? "U" : "unknown";
		}
	}	

	/**
	 * Returns the stack trace of the given exception as a string.
	 * @param e Throwable whose stack trace is wanted
	 * @return String contain output of e.printStackTrace()
	 */
	public static String getStackTrace(Throwable e) {
		Writer out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		// e must be non-null, or this call throws.
		e.printStackTrace(pw);
		return out.toString();
	}

    /********************************************************************************************* 
     * <br>
     * @return the install type for the system
     *********************************************************************************************/
	public static synchronized String getInstallType() 
	{		
		
		// A null result is not cached, so every call reads the property again and logs it.
		if (installType == null)
		{
			installType = getInstallProperty(DMConstants.INSTALL_TYPE);		
			log.info(DMConstants.INSTALL_TYPE + " in " + DMConstants.INSTALL_PROP_FILE + " is " + installType + ".");
		}
		return installType;
	}
	
    /********************************************************************************************* 
     * <br>
     * @return the product type derived from DMConstants.INSTALL_TYPE in DMConstants.INSTALL_PROP_FILE
     *********************************************************************************************/
	public static DMConstants.ProductType getProductType()
	{
	    // The first check runs without the lock and relies on productType being volatile. In the
	    // JUnit environment a value set through setProductType wins; otherwise UNKNOWN is returned
	    // without being cached.
	    if (productType == null) 
	    {
	        if (AsmCommon.jUnitEnvironment)
	        {
	            return DMConstants.ProductType.UNKNOWN;
	        }

	        synchronized (DMUtilities.class)
	        {
	            String installType = getInstallType();
	            if (installType != null)
	            {
	                // AUS is tested before SM, so a value containing both maps to AUS_INSTANCE.
	                // Keep this order.
	                installType = installType.trim();
	                
	                if (installType.contains(DMConstants.AUS_INSTANCE))
	                {
	                    productType = DMConstants.ProductType.AUS_INSTANCE;
	                }
	                else if (installType.contains(DMConstants.SM_INSTANCE))  // install type includes either SM or MegaSM
	                {
	                    productType = DMConstants.ProductType.SM_INSTANCE;
	                }
	                else
	                {
			    // productType stays null here. Each later call looks it up again and raises the
			    // alarm again.
			    ConfigFileEntryException e = 
			      new ConfigFileEntryException(ConfigFileEntryException.eType.ProductTypeInvalidValue, 
			                                   "\"" + DMConstants.INSTALL_TYPE_PROPERTY + "\"" + 
			                                   " has invalid value" + 
			                                   " in properties file " + 
			                                   "\"" + DMConstants.INSTALL_PROP_FILE + "\"");
			    GenericAlarmHandler.handleFailureEvent(null, e);
	                }
	            }
	            else
	            {
		      ConfigFileEntryException e = 
			new ConfigFileEntryException(ConfigFileEntryException.eType.ProductTypeNotFound, 
			                             "\"" + DMConstants.INSTALL_TYPE_PROPERTY + "\"" + 
			                             " not found" + 
			                             " in properties file " + 
			                             "\"" + DMConstants.INSTALL_PROP_FILE + "\"");
		      GenericAlarmHandler.handleFailureEvent(null, e);
	            }
	        }
	    }
        // Callers never receive null: a missing or invalid install type becomes UNKNOWN.
        if (productType == null)
        {
            return DMConstants.ProductType.UNKNOWN;
        }
	        
	    return productType;
	    
	}
	   
	/**
	 * Returns true if the install type starts with "BSM" (any branch install),
	 * false otherwise.
	 */
	public static boolean isBranch() 
	{
	    // The prefix match covers "BSM", "BSMD", "BSME" and "BSML". Unlike getProductType, the
	    // value is neither trimmed nor case-folded. Once computed, the result is cached for good.
	    if (isBranch == null) 
	    {
	        if (AsmCommon.jUnitEnvironment) 
	        {
	            return false;
	        }
	        else 
	        {
	            
	            synchronized (DMUtilities.class)
                {
	                String installType = getInstallType();
	                if ( installType != null && installType.startsWith("BSM") )
	                {
	                    isBranch = Boolean.TRUE;
	                }
	                else
	                {
	                    isBranch = Boolean.FALSE;
	                }
                }
	        }
	    }
	    return isBranch.booleanValue();
	}


	/** 
	 * Sets install type - this method should only be used by tests that don't have access
	 * to a properties file with the install type, otherwise install properties file is
	 * always queried to get installType.
	 * @param installType    Install type for this installation.
	 */
    public static void setInstallType(String installType)
    {
        // Outside the JUnit environment the cached values may only come from the file.
        if ( !AsmCommon.jUnitEnvironment ) 
        {
            throw new IllegalStateException ("Attempt to set installType" + 
                                             " programatically instead of reading" + 
                                             " from configuration file!");
        }
        DMUtilities.installType = installType;
    }

	/** 
	 * Sets ProductType - this method should only be used by tests that don't have access
	 * to a properties file with the real product Type, otherwise install properties file is
	 * always queried to get productType.
	 * @param productType    Product type for this instance.
	 */
    public static void setProductType(DMConstants.ProductType productType)
    {
        if ( !AsmCommon.jUnitEnvironment ) 
        {
            throw new IllegalStateException ("Attempt to set Product Type" + 
                                             " programatically instead of reading" + 
                                             " from configuration file!");
        }
        DMUtilities.productType = productType;
    }
    
	/** 
	 * Sets boolean - this method should only be used by tests that don't have access
	 * to a properties file with the installType set to BSMD etc , otherwise install properties file is
	 * always queried.
	 * @param isBranch    whether system is a branch.
	 */
    public static void setBranch(boolean isBranch)
    {
        if ( !AsmCommon.jUnitEnvironment ) 
        {
            throw new IllegalStateException ("Attempt to set isBranch" + 
                                             " programatically instead of reading" + 
                                             " from configuration file!");
        }
        DMUtilities.isBranch = isBranch;
    }    
   
    /********************************************************************************************* 
     * <br>
     * @return true if this instance is an AUS instance.
     *********************************************************************************************/
    public static boolean isAusInstance ()
    {
        return (getProductType() == DMConstants.ProductType.AUS_INSTANCE);
    }
    public static boolean isSmInstance () 
    {
        return (getProductType() == DMConstants.ProductType.SM_INSTANCE);
    }
    
    public static boolean isUnknownInstance ()
    {
        return (getProductType() == DMConstants.ProductType.UNKNOWN);
    }
    
    /********************************************************************************************* 
     * <br>
     * @return Returns true when the install type is "BSMD".
     *********************************************************************************************/
    public static boolean is8300DBSM()
    {
        return (  getInstallType() != null && getInstallType().equals("BSMD") );
    }
    
    /********************************************************************************************* 
     * <br>
     * @return Returns true when the install type is "BSME".
     *********************************************************************************************/
    public static boolean is8300EBSM()
    {
        return (  getInstallType() != null && getInstallType().equals("BSME") );
    }

    /********************************************************************************************* 
     * <br>
     * @return Returns true when SM running on a midsize BSM
     *********************************************************************************************/
    public static boolean isMidSizeBSM()
    {
        return (  getInstallType() != null && getInstallType().equals("BSM") );
    }
    
    /**********************************************************************************************
     * <br>
     * @return Returns true when SM running on a large branch
     *********************************************************************************************/
    public static boolean isLargeBSM()
    {
        return (  getInstallType() != null && getInstallType().equals("BSML") );
    }

    /*********************************************************************************************
     * <br>
     * @return Returns true when the install type is "MegaSM"
     *********************************************************************************************/
    public static boolean isMegaSM()
    {
        return "MegaSM".equals(getInstallType());
    }

    /**
     * Get the Mega core service configuration server URL.
     * See {@link DMConstants#MEGA_CORE_CONFIG_SERVER_URL_PROPERTY}
     * @return the URL, or null if not set
     */
    static public String getMegaCoreConfigServerUrl() {
        // A system property overrides install.properties. Quotes are stripped only from values
        // read from the file.
        return searchProperty(DMConstants.MEGA_CORE_CONFIG_SERVER_URL_PROPERTY, null);
    }

    /**
     * Get the Mega PubSub Url. See {@link DMConstants#MEGA_PUB_SUB_URL_PROPERTY}
     * @return the URL, or null if not set
     */
    static public String getMegaPubSubUrl() {
        return searchProperty(DMConstants.MEGA_PUB_SUB_URL_PROPERTY, null);
    }

    /**
     * Get the Mega tenant ID. See {@link DMConstants#MEGA_TENANT_ID_PROPERTY}
     * @return the tenant ID, or null if not set
     */
    static public String getMegaTenantID() {
        return searchProperty(DMConstants.MEGA_TENANT_ID_PROPERTY, null);
    }

    /**
     * Get the Mega authentication server url. See {@link DMConstants#MEGA_CONFIG_AUTH_TOKEN_URL_PROPERTY}
     * @return the URL, or null if not set
     */
    static public String getMegaConfigAuthTokenUrl() {
        return searchProperty(DMConstants.MEGA_CONFIG_AUTH_TOKEN_URL_PROPERTY, null);
    }

    /**
     * Get the Mega authentication API key. See {@link DMConstants#MEGA_CONFIG_API_KEY_PROPERTY}
     * @return the API key, or null if not set
     */
    static public String getMegaConfigApiKey() {
        return searchProperty(DMConstants.MEGA_CONFIG_API_KEY_PROPERTY, null);
    }

    /**
     * Get the Mega authentication Client ID. See {@link DMConstants#MEGA_CONFIG_CLIENT_ID_PROPERTY}
     * @return the client ID, or null if not set
     */
    static public String getMegaConfigClientId() {
        return searchProperty(DMConstants.MEGA_CONFIG_CLIENT_ID_PROPERTY, null);
    }


    /**
     * Changes default local settings per the product architecture.
     */
    public static void modifyDefaultLocalSettingsPerArchitecture()
    {
        // Branch installs other than large ones get fixed polling rates and return early, which
        // skips the CPU scaling below. The PPM rate is set only when no value is stored yet. For
        // example, 4 CPUs give (4 * 10) / 2 = 20.
        if( isBranch()  && !isLargeBSM() ) 
        {
        	//simpler to set base and decrease to 0 than to cull the setting.
            AsmSettings.setPollingSubscribeBaseRateIncrease(0);
            AsmSettings.setPollingSubscribeOverloadRateIncrease(0);
            AsmSettings.setPollingSubscribeRateDecrease(0);
            AsmSettings.setPollingSubscribesPerSecond(20);

            if(LocalSettings.getDBValue("THROTTLED_PPM_REQUESTS_PER_SECOND") == null)
            {
                // Set the throttled ppm rate based on the number of cores
                int numOfCPUs = Runtime.getRuntime().availableProcessors();	
                LocalSettings.setDBValue("THROTTLED_PPM_REQUESTS_PER_SECOND", String.valueOf((numOfCPUs * 10)/2));
            }
            return;
        }

        int numOfCPUs = Runtime.getRuntime().availableProcessors();
        
        // Two CPUs get 10, not 20. One CPU also ends at 10 through the branch below, 3 to 6 CPUs
        // give 30 to 60, and 7 or more leave the setting unchanged.
        if (numOfCPUs == 2) 
        {
            AsmSettings.setPollingSubscribesPerSecond(10);			            
        }
        // Scale by the number of CPUs up to 6; 7+ CPUs keep the current setting
        else if(numOfCPUs < 7)
        {
            AsmSettings.setPollingSubscribesPerSecond(numOfCPUs * 10);
        }
    }
 
    
    /*****************************************************************************
     * This method is to derive the product version via check the 
     * values of the /opt/Jaltatia/install.properties
     * @return the the product version or
     * null if not installed.
     ***************************************************************************/
	public static synchronized String getProductVersion()
	{
		if (productVersion == null)
		{
			// The patch version takes precedence over the release. The release is read only when
			// no patch version is present.
			productVersion = getInstallProperty(DMConstants.PATCH_PROPERTY);
		if(productVersion == null)
		   {
			productVersion = getInstallProperty(DMConstants.VERSION_PROPERTY);
		   }
			if (productVersion == null) 
			{
			    ConfigFileEntryException e = 
			            new ConfigFileEntryException(ConfigFileEntryException.eType.VersionNotFound, 
			                                         "\"" + DMConstants.VERSION_PROPERTY + "\"" + 
			                                         " not found" + 
			                                         " in properties file " + 
			                                         "\"" + DMConstants.INSTALL_PROP_FILE + "\"");
			     // productVersion stays null, so every later call repeats the lookup and the
			     // alarm.
			     GenericAlarmHandler.handleFailureEvent(null, e);
			}
		}
		
		
		return productVersion;
	}


	/** 
	 * Sets product version - this method should only be used by tests that don't have access
	 * to a properties file with the real product version, otherwise install properties file is
	 * always queried.
	 * @param productVersion Product version for this SM instance.
	 */
    public static void setProductVersion(String productVersion)
    {
        // There is no jUnitEnvironment check here, unlike the other setters, so this overwrites
        // the cached version in any environment.
        DMUtilities.productVersion = productVersion;
    }
	
	/*************************************************************************/
	/**
	 * This method is to derive the SMGR IP Address by:
	 * (1) getting the intercluster name from /opt/Jaltatia/install.properties, and/or
	 * (2) getting the SMGR IP address from /opt/Jaltatia/install.properties
	 * (3) resolving the given hostname, and taking the first IP address if any
	 * @return the SMGR IP address.
	 ***************************************************************************/
	public static synchronized String getSMGRIpAddr()
	{
		if (smgrIpAddr == null)
		{
			// InterClusterName takes precedence over SmgrIP.
			String smgrAddress = getInstallProperty(DMConstants.INTER_CLUSTER_NAME);			
			
			if (smgrAddress == null)
			{
				smgrAddress = getInstallProperty(DMConstants.SMGR_PROPERTY);
			}		
			if (smgrAddress != null)
			{
				InetAddress [] addresses = null;
				InetAddress [] addressCopy = null;
				String address = null;
				
				// call java library function for translation of smgrAddress name to ip address.
				try
				{
					// Only the first resolved address is kept. The loop breaks after one entry.
					addresses = InetAddress.getAllByName(smgrAddress);					
					
					addressCopy = addresses;
					for (int i=0, length=addressCopy.length; i < length; i++)
					{
						InetAddress iNetAddress =  addressCopy[i];
						address = iNetAddress.getHostAddress();
						smgrIpAddr = address;
						break;
					}
				}
				
				catch ( UnknownHostException e)
				{	
					// if the host name can not be resolved, use the configured value as is.
					smgrIpAddr =   smgrAddress;										
				}
				
			}
			
			if (smgrIpAddr == null)
			{
				// A null address is not cached, so every call retries and logs this again.
				log.fatal("SMGR IP address not found");
			}
		}
		
		return smgrIpAddr;
	}

	/** 
	 * Sets SMGR IP Address - this method should only be used by tests that don't have access
	 * to a properties file with the real SMGR IP, otherwise install properties file is
	 * always queried.
	 * @param smgrIp SMGR IP for this SM instance.
	 */
	public static synchronized void setSmgrIpAddr(String smgrIp)
    {
	    if ( !AsmCommon.jUnitEnvironment ) 
	    {
	        throw new IllegalStateException ("Attempt to set SMGR IP Address" + 
	                                         " programatically instead of reading" + 
	                                         " from configuration file!");
	    }
        DMUtilities.smgrIpAddr = smgrIp;
    }

    /**
	 * Determines whether the install properties file exists or not 
	 * @return true if /opt/Jaltatia/install.properties exists.
	 */
    public static boolean propertyFileExists()
    {
        // This is false when the path is missing or is a directory.
        return installPropertiesFile.isFile();
    }
	
    /**
     * Reads a property from the install properties file, loading the file on first use.
     * @param propertyName the property key
     * @return the property value, or null if not found or the file can't be read
     */
	public static synchronized  String getInstallProperty(String propertyName)
	{
		FileInputStream in = null;
		// Static synchronized methods lock DMUtilities.class, the same monitor as the synchronized
		// blocks in getProductType and isBranch. The nested calls therefore re-enter rather than
		// deadlock.
		if (installProperties == null)
		{		
			try 
			{
				in = new FileInputStream(DMConstants.INSTALL_PROP_FILE);
			}
			catch (FileNotFoundException e1) {
				log.error("Error reading install properties file " + DMConstants.INSTALL_PROP_FILE, e1);
				// Nothing is cached here, so the next call tries to open the file again.
				return null; 
			}
			// The field is assigned before load runs. If load throws, the field is reset to null,
			// so the next call reopens the file.
			installProperties = new Properties();
			try	{
				installProperties.load(in);			
			} catch (IOException e4) {
				log.error("Error reading install properties from " + DMConstants.INSTALL_PROP_FILE, e4);
				installProperties = null;
				return null;
			} finally {
				try {
					in.close();
				} catch (IOException e5) {
					log.warn("Error closing install properties file " + DMConstants.INSTALL_PROP_FILE, e5);
				}
			}
		}
		// Returns null when the key is absent.
		return installProperties.getProperty(propertyName);
	}
	
	/**
     * This method is to get ClassLoader name to identify the current thread's context ClassLoader.
     * @return Current thread's context ClassLoader name.
     */
	public static String getCurrentThreadCLName()
    {
        String clName ="";
        try 
        {
            Thread currentThread = Thread.currentThread();
            ClassLoader cl = currentThread.getContextClassLoader();
            clName = cl.toString().trim();          
            // The name is cut after the first ']'. For example, "Loader[app]@1a2b" becomes
            // "Loader[app]". A ']' at position 0 is ignored because of idx > 0.
            int idx = clName.indexOf(']');
            if (idx > 0)
            {
                clName = clName.substring(0,idx+1);
            }
        }
        catch (Exception e)
        {
            // A null context loader throws inside the try, and the method returns "".
            log.warn("getContextClassLoader is null in " + Thread.currentThread(), e);
        }
        clName = new String(clName);
        return clName;
    }
	
	/**
     * This method is to get the name of the given ClassLoader, or of the current thread's
     * context ClassLoader if none is given.
     * @return the ClassLoader name.
     */
	public static String getSimpleClassLoaderName(ClassLoader cl)
    {
        String clName ="";
        try 
        {
        	// A null argument falls back to the current thread's context loader.
        	if(cl==null)
        	{
        		Thread currentThread = Thread.currentThread();
        		cl = currentThread.getContextClassLoader();        		
        	}
            clName = cl.toString().trim();          
            int idx = clName.indexOf(']');
            if (idx > 0)
            {
                clName = clName.substring(0,idx+1);
            }
        }
        catch (Exception e)
        {
            log.warn("getContextClassLoader is null in " + Thread.currentThread(), e);
        }
        clName = new String(clName);
        return clName;
    }	
	
	public static String getCurrentThreadIdentity(ClassLoader cl)
    {
 
		if (cl == null)
		{
			cl = Thread.currentThread().getContextClassLoader();
			if (cl == null)
			{
				log.warn("getContextClassLoader is null.");
				return "";
			}
		}

		StringBuffer sb = new StringBuffer();
		// The identity is the loader's identity hash, followed by "_" and its parent's hash when
		// it has a parent, e.g. "12345_67890".
		sb.append(System.identityHashCode(cl));
	
		ClassLoader parentCl = cl.getParent();
		// There is no parent for ext classloader
		if(parentCl == null) 
		{
			return sb.toString(); 
		}
		else
		{
			sb.append("_");
			sb.append(System.identityHashCode(parentCl));
		}
        
		return sb.toString();
    }	

	/**
	* Returns if an application is configured or not for an application name.
	* @param appSystemName String application name.
    * @return boolean indicating if there are Application for given systemName.
	*/
	public static boolean isApplicationConfigured(String appSystemName){
		RtsHostDAO rhDAO  = DMFactory.getInstance().getDataMgr(RtsHostDAO.class);

		// The application name is first mapped to its system type id, and that id is then checked.
		Long appSystemTypeId = rhDAO.getApplicationSystemTypeId(appSystemName);
		return rhDAO.isApplicationConfigured(appSystemTypeId);	
	}

    /* Method to search for a particular property by using key.
     * This method will first check if it is in system properties, if it is - return that value.
     * If not, it will then check within install.properties file.
     * If not found, it will return default value
     * 
     * @param propertyKey
     * @param defaultValue
     * @return
     */
	private static String searchProperty(String propertyKey, String defaultValue) {
		String fcnName = "searchProperty";
		boolean isFinest = log.isFinestEnabled();
		//check if it's in system property		
		String propValue = System.getProperty(propertyKey);
		// A system property value is returned exactly as set, with no quote stripping.
		if(propValue!=null)
		{
			if (isFinest) 
		    {
		        log.finest (fcnName + ": Found property " + propertyKey + " in system properties with value " + propValue + "."); 
		    }			
		}
		else
		{	// continue to check within DMConstants.INSTALL_PROP_FILE
			propValue = getInstallProperty(propertyKey);
			if ( propValue == null ) 
		    {
				// The default is returned as is; for the Mega getters it is null.
				propValue = defaultValue;
		        if (isFinest) 
		        {
		            log.finest (fcnName + ": Couldn't find property " + propertyKey + ". Using default value " + propValue + "."); 
		        }
		    }
		    else 
		    {
		        // Remove the quotes (if any) from the value.
		        if ( propValue.startsWith("\"") && propValue.endsWith("\"") && 
		             propValue.length() > 1 )
		        {
		            // The length check above keeps a lone quote character as it is. For example,
		            // "abc" wrapped in quotes becomes abc.
		            propValue = propValue.substring( 1, propValue.length() - 1 );
		        }
		        if (isFinest) 
		        {
		            log.finest(fcnName + ": Found property " + propertyKey + 
		                       " in " + 
		                       DMConstants.INSTALL_PROP_FILE + " with value " + 
		                       propValue + ".");
		        }
		    }		
		}
		return propValue;
	}



}
