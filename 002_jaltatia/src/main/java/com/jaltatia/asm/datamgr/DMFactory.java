package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.LocalSettings;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.DaoConnectionPool;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationListener;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.loadrules.DataMgrLoadRules;
import com.jaltatia.asm.datamgr.objectapi.WeakHashSet;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.client.UserStoreFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * <p>
 * The DMFactory (Data Management Factory) is the Unity client starting point. 
 * All access to Unity functionality and access to Unity data goes through this class. 
 * DMs should be registered through this class as the "owner" of the ClassLoader. 
 * DM classes should also be requested through this class. 
 * <p>
 */
public class DMFactory   {
    private static Logger log = AsmLogger.getLogger(DMFactory.class);

    /** 
     * The actual Unity database connection method 
     */
	private JDBCBasedDAO dataSourceAsm = null;
	
    /**
     * The local running Unity database connection method
     */
	private JDBCBasedDAO dataSourceAsmLocal = null;
	
	/**
	 * volatile is needed for the unlocked first check in getInstance.
	 */
	private static volatile DMFactory myInstance = null;
	private static boolean tryJndi = true;
	
	/** 
	 * The class handling the load rules for all applications and classes
	 */
	private LoadRulesHandler loadRulesHandler = new LoadRulesHandler();
	
	/** 
	 * The class loaders that are currently registered with the DMFactory 
	 */
	private WeakHashMap<Object, String> classLoaders = new WeakHashMap<Object, String>();
	
	/** 
	 * The class loaders that are currently NOT registered but signal the DMFactory to ignore them 
	 */
	private Map<String,Object> ignoredClassLoaders = new HashMap<String,Object>();
	
	/** 
	 * The names of the class loaders that are registered and are ignored 
	 */
	private WeakHashMap<String,String> classLoaderNames = new WeakHashMap<String,String>();
	
	/** 
	 * The set of all the DataMgrs in a running application 
	 */
	private WeakHashMap<String, Set<DataMgr>> applicationDataMgrs = 
						new WeakHashMap<String, Set<DataMgr>>();
	
	/**
	 * Guards classLoaders, ignoredClassLoaders, classLoaderNames and applicationDataMgrs.
	 */
	private ReadWriteLockHandler classLoaderMapsLock = 
		new ReadWriteLockHandler("DMFactory classLoaderMaps");
	
	/**
	 * A Map of all the DataMgrs known by the factory, these are all as WeakHashReferences so that when 
     * they are no longer referenced in applicationDataMgrs classloaders go away. 
	 */
	private volatile WeakHashMap<Class<? extends DataMgr>, WeakReference<DataMgr>> dmMap = 
		new WeakHashMap<Class<? extends DataMgr>, WeakReference<DataMgr>>();
	
	/** 
	 * The lock handler for the dmMap Weak Map
	 */
	private ReadWriteLockHandler dmMapLock = new ReadWriteLockHandler("DMFactory dmMapLock");
	
	/**
	 * Weak keys, guarded by listenerMapLock.
	 */
	private volatile Map<DMListener, Set<DataMgr>> listenerMap = 
		new WeakHashMap<DMListener, Set<DataMgr>>();
	
	/** 
	 * Use a ReadWriteLockHandler for the listenerMap 
	 */
	private ReadWriteLockHandler listenerMapLock = new ReadWriteLockHandler("DMFactory listenerMapLock");
	
	/**
	 * Classes whose DAO has run init() at least once. Membership decides between init() and
	 * reinit() in getDataMgr.
	 */
	private final WeakHashSet<Class<? extends DataAccessObject>> allDAO = 
		new WeakHashSet<Class<? extends DataAccessObject>>();
	
	/**
	 * Only shutdownFactory sets this.
	 */
	private boolean shutDown = false;
	
	/** 
	 * Stores the permanent DMs sorted by class for all versions of the DM within the system.  
     * The contained classes should never be GCed. 
     * For debug/monitoring purposes only.
	 */
	private Set<DataMgr> permanentDMs = new HashSet<DataMgr>();
	
	/** 
	 * A cache to store class loaders that we have logged a warning out about already. 
	 */
	private Map<String, Long> warnedClassLoaders = new HashMap<String, Long>();
	
	/** 
	 * This determines whether we bother warning about DMs not being tracked properly. 
	 */
	private boolean classLoaderWarnings;
	
	/**
     *  @return The DMFactory for this system - this implements the singleton pattern.
	 */
	public static DMFactory getInstance() {
		// Double-checked locking. myInstance is volatile, and the second check under the class
		// lock keeps two threads from both creating a factory.
		if (myInstance == null) {
			synchronized (DMFactory.class) {
				if(myInstance == null) {
					// An instance bound under "DMFactory" in the naming context is used in
					// preference to creating one. tryJndi must be set before the first call.
					if(tryJndi) {
						try {
							Context ctx = new InitialContext();
							myInstance = (DMFactory)ctx.lookup("DMFactory");
							log.info("Using JNDI instance for DMFactory");
						}
						catch (NamingException e) {
							// NamingException means there is no binding. Any other exception is
							// logged below. In both cases a local factory is created.
							if(log.isFineEnabled()) {
								log.fine("Unable to find binding for DMFactory - if this is not a bootstrapping application, this is an error");
							}
						}
						catch (Exception e) {
						    log.error("getInstance: Unexpected error", e);
						}
					}
					
					// Reached when JNDI is off, the lookup failed, or it returned null.
					if (myInstance == null) {
						log.info("Creating DMFactory");
						myInstance = new DMFactory();
						myInstance.init();
					}
				}
			}
		}
		
		return myInstance;
	}

	/**
	 * Instances come only from getInstance or a JNDI binding.
	 */
	private DMFactory() {
	}
		
	/**
	 * The alarm handler is not created under JUnit. Untracked-class-loader warnings are on only
	 * when DMUtilities.isAusInstance() is true.
	 */
	protected void init() {
		if(!AsmCommon.jUnitEnvironment) {
			GenericAlarmHandler.create(); // init GenericAlarmHandler 
	        
		}
		classLoaderWarnings = DMUtilities.isAusInstance();

	}

	/**
	 * Each data source is built only if its field is null, so a call from either getter also fills
	 * in the other one if it is missing. On a DMException, a partly built DAO is shut down and the
	 * field reset to null, so the next getter call tries again.
	 */
	private void initJDBCBasedDAO() {		
	   // Declared outside the try blocks so the catch can log the URL.
	   String url = null;
		if (dataSourceAsmLocal == null) {
			try {
				DaoConnectionPool pool = new DaoConnectionPool();
				DatabaseConfig asmLocalDb = DatabaseConfig.getInstance();
				url = asmLocalDb.getUrl("asmlocal");
				if (log.isFineEnabled()) {
					log.fine("dataSourceAsmLocal url=" + url); 
				}
				pool.setUrl(url);
				pool.setUser(asmLocalDb.getUser());
				pool.setPassword(asmLocalDb.getPassword());
				pool.setRetries(asmLocalDb.getRetries());
				pool.setQueryTimeout(asmLocalDb.getTimeout());
				pool.setPoolSize(asmLocalDb.getPoolsize());
				pool.setDriverClass(asmLocalDb.getDriver());
				
                // Allow the JVM to sleep prior to beginning initialization if told to via property
                int initJDBCSleepTime = Integer.getInteger("initJDBCSleepTime", 0);
                if (initJDBCSleepTime > 0) {
                    log.info("sleeping initJDBCSleepTime=" + initJDBCSleepTime + ",  url=" +url);
                    try {
                        Thread.sleep(initJDBCSleepTime);
                    }
                    catch (InterruptedException e) {
                        log.error("Could not sleep initJDBCSleepTime=" + initJDBCSleepTime + ",  url=" +url,e);
                    }
                }
                
				dataSourceAsmLocal = new JDBCBasedDAO();
				dataSourceAsmLocal.setConnectionPool(pool);
				// DAO-level retries and timeout come from LocalSettings. The pool-level values
				// above come from DatabaseConfig.
				dataSourceAsmLocal.setQueryRetries(LocalSettings.getDatabaseRetries().intValue());
				dataSourceAsmLocal.setQueryTimeout(LocalSettings.getDatabaseTimeout().intValue());
				
			} catch (DMException e) {
				log.fatal("Failed creating DaoConnectionPool for ASMLOCAL. url="+url, e);

				// The field can be non-null here only if the failure happened after the DAO was
				// assigned.
				if(dataSourceAsmLocal != null) {
					dataSourceAsmLocal.shutdown();
					dataSourceAsmLocal = null;
				}
			}
		}
		
		if (dataSourceAsm == null) {
			try {
				DaoConnectionPool pool = new DaoConnectionPool();
				
				DatabaseConfig asmDb = DatabaseConfig.getInstance();
				url = asmDb.getUrl("asm");
	            if (log.isFineEnabled()) {
	                log.fine("dataSourceAsm url=" + url); 
	            }
				pool.setUrl(url);
				pool.setUser(asmDb.getUser());
				pool.setPassword(asmDb.getPassword());
				pool.setRetries(asmDb.getRetries());
				pool.setQueryTimeout(asmDb.getTimeout());
				pool.setPoolSize(asmDb.getPoolsize());
				pool.setDriverClass(asmDb.getDriver());
				
				dataSourceAsm = new JDBCBasedDAO();
				dataSourceAsm.setConnectionPool(pool);
				dataSourceAsm.setQueryRetries(LocalSettings.getDatabaseRetries().intValue());
				dataSourceAsm.setQueryTimeout(LocalSettings.getDatabaseTimeout().intValue());
			} catch (DMException e) {
				log.fatal("Failed creating DaoConnectionPool for ASM. url="+url, e);
				
				if(dataSourceAsm != null) {
					dataSourceAsm.shutdown();
					dataSourceAsm = null;
				}
			}
		}
	}
	
	/**
	 * Will return access to the Unity database, this will instantiate it if it 
     * is the first time it has been called in the system.  Classloader paranoid. 
	 */
	public synchronized JDBCBasedDAO getDataSource() {
		if (dataSourceAsm == null)
			initJDBCBasedDAO();
		
		return dataSourceAsm;
	}
	
	/**
	 * Will return access to the Local Unity database, this will instantiate it if it 
     * is the first time it has been called in the system.  Classloader paranoid. 
	 */
	public synchronized JDBCBasedDAO getLocalDataSource() {
		if (dataSourceAsmLocal == null)
			initJDBCBasedDAO();
		
		return dataSourceAsmLocal;
	}
	
	/**
	 * Obtains the Load rules handler for setting load rules.
	 */
	public LoadRulesHandler getLoadRules() {
		return loadRulesHandler;
		
	}
	
	/**
	 * @return The map of all the classloaders currently registered with 
     * the DMFactory.
	 */
	public WeakHashMap<Object, String> getClassLoaders() {
		return classLoaders;
	}
	
	/**
	 * @return The full map of all the ignored classloaders and who added them. 
	 */
	public Map<String,Object> getIgnoredClassLoaders() {
		return ignoredClassLoaders;
	}
	
	/**
	 * The map of all the applications and their registered datamgrs.  
     * This should only be used in application shut down scenarios. 
	 */
	public WeakHashMap<String,Set<DataMgr>> getApplicationDataMgrs() {
		return applicationDataMgrs;
	}
	
	/**
	 * The entry is written only when the id is absent or mapped to a different object. Re-adding
	 * the same pair is a silent no-op.
	 */
	public void addIgnoredClassLoader(String classLoaderId, Object ignoredObject) {
		classLoaderMapsLock.acquireWriteLock();
		try {
			if (ignoredClassLoaders.get(classLoaderId) == null ||
					!ignoredClassLoaders.get(classLoaderId).equals(ignoredObject)) {
				log.info("registerIgnoredCL: Adding to ignored CL tracking: " + ignoredObject + ": " + DMUtilities.getCurrentThreadCLName() + "(" + classLoaderId + ")");
				ignoredClassLoaders.put(classLoaderId, ignoredObject);
				classLoaderNames.put(classLoaderId, DMUtilities.getCurrentThreadCLName());
			}
		} finally {
			classLoaderMapsLock.releaseWriteLock();
		}
	}
	
	/**
	 * This method registers the client application for use with the DMFactory.
     * 
     * @param registrationObject The main owner object of the given ClassLoader.  
     * This should be the object to be GCed when a reload occurs.
	 */
	public void register(Object registrationObject) {
		if (log.isFineEnabled()) {
			log.fine("register: registrationObject=" + registrationObject);
		}
		
        if (registrationObject == null) {
            log.warn("Cannot register a null object!"); 
            return;
        }
        
		String classLoaderId = DMUtilities.getCurrentThreadIdentity(null);
		classLoaderMapsLock.acquireWriteLock();
		try {			
			// Duplicate registration is checked by registration object, not by class-loader id.
			if (classLoaders.containsKey(registrationObject)) {
                log.info("register: Object already registered with DMFactory.  Note this only needs to be done once."); 
                return;
			} else {
				// Do a collision check to make sure that the new object and old object are not the same
				// They should store different class loaders.  If they don't then that's weird, log it
				if (ignoredClassLoaders.containsKey(classLoaderId)) {
					log.warn("Class loader stored as an ignored CL.  Overriding: " + classLoaderNames.get(classLoaderId) + "(" + classLoaderId + ") for " + DMUtilities.getCurrentThreadCLName() + "(" +ignoredClassLoaders.get(classLoaderId) +")");
					ignoredClassLoaders.remove(classLoaderId);
					classLoaderNames.remove(classLoaderId);
				}
				
				if (applicationDataMgrs.containsKey(classLoaderId)) {
					boolean isCollision = true;
					// The same id and the same defining class loader on an existing owner means a
					// repeat registration from the same application. Any other match under this id
					// is reported as a collision.
					for (Entry<Object,String> e : classLoaders.entrySet()) {
						if (classLoaderId.equals(e.getValue()) &&
							e.getKey().getClass().getClassLoader()==
							registrationObject.getClass().getClassLoader()) {
							log.info("Class loader already tracked - it is not necessary to register more than once per application.  " +
									"This is for '" + registrationObject + "', " +
										"duplicate class loader found for '" + e.getKey() + "'"); 
							isCollision = false;
							break;
						} 
					}
					
					// This is an unlikely scenario, but report it just in case as this should mean a new application
					// got their hands on a dynamically generated class loader that matched an old one
					if (isCollision) {
						log.warn("Detected a collision in the application map for (" + classLoaderId + ")!  " +
								"Dynamic tracking of the internal cache may be effected, please " +
								"restart your system at the earliest convenience.");
					}
				}
				
				// The id String put here is the same object used as the weak key in
				// applicationDataMgrs and classLoaderNames. Once the registration object is
				// collected and its classLoaders entry goes, that String can become unreachable,
				// and then the other two entries can go as well.
				classLoaders.put(registrationObject, classLoaderId);
                // A set already tracked under this id is kept, so its DataMgrs are still destroyed
                // on unRegister.
                if (!applicationDataMgrs.containsKey(classLoaderId)) {
                    applicationDataMgrs.put(classLoaderId, new CopyOnWriteArraySet<DataMgr>());
                }
				classLoaderNames.put(classLoaderId, DMUtilities.getCurrentThreadCLName());
			}
		} finally {
			classLoaderMapsLock.releaseWriteLock();
		}
	}
	
	/**
	 * @param classLoaderId The identity of the ClassLoader to get DMs for.
	 * @return The set of unique (non-shared) DataMgrs for the current application - this is created dynamically since the 
     * information is not available and needs to be determined for each use of this method
	 */
	protected Set<DataMgr> getSingleReferencedDMs(String classLoaderId) {
		// This returns a new set holding this id's DataMgrs minus any DataMgr held by another
		// application. For example, with A = {X, Y} and B = {Y}, the result for A is {X}. It
		// returns an empty set when the id is unknown.
		Set<DataMgr> dataMgrs = new HashSet<DataMgr>();
        
        classLoaderMapsLock.acquireReadLock();
        try { 
			Set<DataMgr> allDataMgrs = applicationDataMgrs.get(classLoaderId);
			
			if (allDataMgrs == null) {
				return dataMgrs;
			}
	
			dataMgrs.addAll(allDataMgrs);
			
			// Strip out all the DataMgrs that are still referenced in other apps
			for (Entry<String,Set<DataMgr>> entry : applicationDataMgrs.entrySet()) {
				if (classLoaderId.equals(entry.getKey()))
					continue;
			
				for (DataMgr dm : entry.getValue()) {
					if (log.isFineEnabled()) {
						log.fine("getSingleReferencedDMs: Skipping " + dm + ": " +
							"Still shared with " + classLoaderNames.get(entry.getKey()) + " (" + classLoaderId + ")"); 
					}
					dataMgrs.remove(dm);
				}
			}
        }
        finally {
        	classLoaderMapsLock.releaseReadLock();
        }
		
		return dataMgrs;
	}
	
	/**
	 * Uses the same logic as getDMsByClassLoader, so this will pull 
     * out all registered DAOs for the specified ClassLoader.
	 */
	protected WeakHashSet<DataAccessObject> getDAOsByClassLoader(ClassLoader cl) {
		Set<DataMgr> dms = getDMsByClassLoader(cl);
		
		if (dms == null) {
			return null;
		}
		
		WeakHashSet<DataAccessObject> daos = new WeakHashSet<DataAccessObject>();
		for (DataMgr dm : dms) {
			if (dm instanceof DataAccessObject) {
				daos.add((DataAccessObject)dm);
			}
		}
		
		return daos;
	}
	
	/**
	 * @param classLoader The classloader to use to find the id of the requesting application 
	 * @return The unique (can include shared) DataMgrs for the current classloader. 
     * Better not to modify this map directly.
	 */
	protected Set<DataMgr> getDMsByClassLoader(ClassLoader classLoader) {
	    // A null id is not tracked. It gets a new empty set that is never stored.
	    String classLoaderId = DMUtilities.getCurrentThreadIdentity(classLoader);
		
		// This is not an app, don't bother storing the datamgr or trying to retrieve it
		if (classLoaderId == null) {
			return new HashSet<DataMgr>();
		}
		
		Set<DataMgr> dataMgrs = null;
        classLoaderMapsLock.acquireReadLock();
        try {
        	dataMgrs = applicationDataMgrs.get(classLoaderId);
        }
        finally {
        	classLoaderMapsLock.releaseReadLock();
        }
		
		if (dataMgrs != null) {
			// Collections.unmodifiableSet is a read-only view of the live set, so later additions
			// by getDataMgr show through it.
			return Collections.unmodifiableSet(dataMgrs);
		}
	
		return new HashSet<DataMgr>();
	}

	/**
	 * This method should be called at the point of application shutdown (i.e. while still in the running application classloader) 
     * to ensure that all unneeded objects are properly killed off.
	 */
	public void unRegister() {
        classLoaderMapsLock.acquireWriteLock();
        try {
        	String classLoaderId = DMUtilities.getCurrentThreadIdentity(null); 
        	log.info("Shutting down all DataMgrs for " + classLoaderNames.get(classLoaderId));
        	
        	Set<DataMgr> dataMgrs = getSingleReferencedDMs(classLoaderId);
			if (log.isFineEnabled()) {
				log.fine("The DataMgrs to destroy are: " + dataMgrs);
			}
        	
        	if (dataMgrs != null) {
        		for (DataMgr dataMgr : dataMgrs) {
        			if (log.isFinerEnabled()) {
        				log.finer("Destroying: " + dataMgr.getClass().getSimpleName());
        			}
        			// Each destroy has its own try, so one failure does not stop the rest.
        			try {
        				if (dataMgr != null) {
        					dataMgr.destroy();
        				}
        			} catch(Exception e) {
        				log.error("Exception during per application shutdown", e);
        			}
        		}
        	}
        	GenericAlarmHandler.shutdownByApp();
        	DataDistLayerFactory.getInstance().destroyListeners(Thread.currentThread().getContextClassLoader());
			// The application's entry is removed only after its DataMgrs are destroyed. The shared
			// check above used the set as it was.
			applicationDataMgrs.remove(classLoaderId);

		}  finally {
			classLoaderMapsLock.releaseWriteLock();
		}
	}
	
	/**
     * To remove specific Data Mgr from DMFactory on module undeployment
     * This method should be called at the point of application shutdown (i.e. while still in the running application classloader) 
     * to ensure that all unneeded objects are properly killed off.
     * @param clazz used to identify the Data Mgr class
     */
    public void unRegister(Class<? extends DataMgr> clazz){
      // This matches by class name, ignoring case, so every loaded copy of the class is found,
      // including copies with the same name from other class loaders.
      List<Class<? extends DataMgr>> dmList = getAllDMEntriesforDM(clazz);
      if(dmList == null){
            log.error("Could not get any entries for class: " + clazz);
            return;
      }
      // The weak references are removed from dmMap before the DataMgrs are destroyed, so a later
      // getDataMgr builds a fresh instance.
      List<WeakReference<DataMgr>> references = getAllDMWeakReferences(clazz, dmList);
      if(references == null){
            log.error("Could not get any references for class: " + clazz);
      }
      classLoaderMapsLock.acquireWriteLock();
      try{
            for(WeakReference<DataMgr> reference : references){
                  DataMgr dm = reference.get();
                  log.info("Removing DM: " + dm);
                  if(dm != null){
                        for(Entry<String, Set<DataMgr>> entry : applicationDataMgrs.entrySet()){
                              Set<DataMgr> set = entry.getValue();
                              set.remove(dm);
                        }
                        try{
                              dm.destroy();
                        }catch(Exception e){
                              log.error("Exception during dm shutdown. ", e);
                        }
                        // Dropping the classes from allDAO means the next getDataMgr for them runs
                        // init() instead of reinit().
                        allDAO.removeAll(dmList);
                  }
            }
      }catch(Exception e){
                log.error("Exception thrown on DM unregister. ", e);
                allDAO.removeAll(dmList);
      }finally{
            classLoaderMapsLock.releaseWriteLock();
      }
    }
    
	
   /**
     * 	Helper method to return all DataMgr entries for the respective 
     * 	DM as passed. 
     * 
     * @param clazz
     * @return list of all the DM entries in DMMap  
     */
    private List<Class<? extends DataMgr>> getAllDMEntriesforDM(Class<? extends DataMgr> clazz){
    	// This returns every dmMap key with the same class name, ignoring case. The list is empty
    	// when nothing matches, and null only when an exception is caught.
    	final List<Class<? extends DataMgr>> dmList = new ArrayList<Class<? extends DataMgr>>();
    	
    	this.dmMapLock.acquireWriteLock();
    	try{
    		/*
    		 * We are creating a new CopyOnWriteArraySet in order to prevent having
    		 * ConcurrentModificationException. 
    		 */
    		final CopyOnWriteArraySet< Class<? extends DataMgr> > dmSet = new CopyOnWriteArraySet< Class<? extends DataMgr> > (
    						this.dmMap.keySet() );
    		for(Class<? extends DataMgr> dmEntry : dmSet){
    			if(dmEntry.getName().equalsIgnoreCase(clazz.getName())){
    				dmList.add(dmEntry);
    			}
    		}
    	}catch(Exception e){
    		log.error("Exception on getting all the instances of registered DM. ", e);
    		return null;
    	}finally{
    		this.dmMapLock.releaseWriteLock();
    	}
    	
    	return dmList;
    }
    
    /**
     * 	Method that returns the weak references to all the passed entries
     * 	of DM classes. The respective DM reference is removed once it is 
     *  referenced.
     *  
     * @param clazz 
     * @param dmList
     * @return all weak references to all DM objects.
     */
    private List<WeakReference<DataMgr>> getAllDMWeakReferences(
    								Class<? extends DataMgr> clazz, 
    									List<Class<? extends DataMgr>> dmList){
    	// Each matching entry is removed from dmMap as its reference is collected.
    	final ArrayList<WeakReference<DataMgr>> weakRefList = new ArrayList<WeakReference<DataMgr>>();
    	
    	this.dmMapLock.acquireWriteLock();
    	
    	try{
    		for(Class<? extends DataMgr> dmEntry : dmList){
    			weakRefList.add( this.dmMap.remove(dmEntry) );
    		}
    	}catch(Exception e){
    		log.error("Exception on getting references for the registered DM. ", e);
    		return null;
    	}finally{
    		this.dmMapLock.releaseWriteLock();
    	}
    	
    	return weakRefList;
    }

	/**
	 * This is the Destruction method to bring all your threads down and free up resources. 
	 */
    protected synchronized void shutdownFactory() {
        log.info("DMFactory shutting down");
        shutDown = true;
        
        // Shut down all threads immediately
        if(!AsmCommon.jUnitEnvironment) {
        	DataDistLayerFactory.getInstance().destroy();        	
        }
        
        log.info("Shutting down all DataMgrs");
        
        for (WeakReference<DataMgr> weakDm : dmMap.values()) {
        	DataMgr dm = weakDm.get();
        	if (dm != null) {
        		dm.destroy();
        	}
        }
		
		if (dataSourceAsm != null)
			dataSourceAsm.shutdown();
		
		if (dataSourceAsmLocal != null)
			dataSourceAsmLocal.shutdown();
		
		UserStoreFactory.destroy();
		
		dataSourceAsm = null;
		dataSourceAsmLocal = null;
		
		GenericAlarmHandler.shutdown();
		
		// Homogenize the maps against chances of getting reused
		classLoaders = null;
		ignoredClassLoaders = null;
		classLoaderNames = null;
        applicationDataMgrs = null;
		dmMap = null;
		warnedClassLoaders = null;
		
		// Clearing the singleton lets getInstance create a new factory.
		myInstance = null;
		
		log.info("DMFactory is now shut down.");
    }
    
    public boolean isShutDown() {
    	return shutDown;
    }
    
    /**
     * This is a fallback method for the shutdownFactory
     */
    @Override
    protected void finalize() {
        log.info("Called finalize() on DMFactory");
        shutdownFactory();
    }
    
    /**
     * Registers the current class loader as ignored and applies the given load rules to it.
     */
    public void registerIgnoredCL(Object registeredObj, Properties properties) {
		if (log.isFineEnabled()) {
			log.fine("registerIgnoredCL: registeredObj=" + registeredObj + " properties=" + properties);
		}
		
    	// registerIgnoredCL(Object) runs first and returns the id the load rules are stored under.
    	loadRulesHandler.setLoadRules(registerIgnoredCL(registeredObj), properties);
    }
    
    /**
     * Register the class loader from this method as one to ignore (i.e. don't warn on attempts to load DataMgrs out of this classloader)
     * @param ignoredObject The object associated with this classloader
     */
    public String registerIgnoredCL(Object ignoredObject) {
    	String clId = DMUtilities.getCurrentThreadIdentity(null);
    	addIgnoredClassLoader(clId, ignoredObject);
        
        return clId;
    }
    
    public void register(Object registrationObject, Properties properties) {
    	// register must run first so classLoaders maps the object to its id.
    	register(registrationObject);
    	
    	classLoaderMapsLock.acquireReadLock();
    	try {
    		loadRulesHandler.setLoadRules(classLoaders.get(registrationObject), properties);
    	} finally {
    		classLoaderMapsLock.releaseReadLock();
    	}
    }
	
	/** 
     * Helper method to avoid dumping out copious amounts of duplicate warnings
	 * @return The String to pipe to the logs.  Returns null if no warning should be logged.
	 */
	private StringBuilder warnUntrackedClassloader(String clId, String appName, Class<? extends DataMgr> clazz) {
		boolean logWarning = false;
		
		// This synchronizes on the map itself because callers hold only the shared read lock,
		// which several threads can hold at once.
		synchronized (warnedClassLoaders) {
			if (!warnedClassLoaders.containsKey(clId) || 
					(warnedClassLoaders.get(clId) + (1000 * 60 * 60) < System.currentTimeMillis())) {// one hour between warnings of the same class loader
				warnedClassLoaders.put(clId, System.currentTimeMillis());
				logWarning = true;
			}
		}
		
		if (logWarning) {
			StringBuilder logStatement = new StringBuilder("Calling component not registered with the DMFactory: ClassLoader Name=" + appName + "(" + clId + ").  Not tracking '" + clazz.getSimpleName() + "' against this Class loader.");
			
			dmMapLock.acquireReadLock();
			try {
				if (dmMap.containsKey(clazz)) {
		  			logStatement.append(" However, requested DataMgr IS currently tracked under a DIFFERENT Class Loader.");
				} else {
					logStatement.append(" Requested DataMgr is NOT currently tracked under a different Class Loader, so this will cause a performance problem due to frequent reinitializations.");
				}
			} finally {
				dmMapLock.releaseReadLock();
			}
			
			return logStatement;
		}
		
		return null;
	}
    
	/**
	 * Request a DataMgr from the given application.  This will register this DataMgr for destruction 
     * on application shut down if it is a single reference DataMgr (NOT shared across more than 1 application at any one time).
     * Note if a DM is used across classloaders, it can be requested in any of them.  If ClassLoaderRegistration issues on multiple calls, 
     * a warning will be output.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getDataMgr(Class<? super T> clazz) {
        return (T) getDataMgr((Class<? extends DataMgr>) clazz, true);
	}
	
	/** 
     * Fetches the data manager for clazz variable, creating it if required and applicable 
	 * @param createIfNotExist If the DM doesn't exist currently and this is true, create it.
	 */
	public DataMgr getDataMgr(Class<? extends DataMgr> clazz, boolean createIfNotExist) {
		if (clazz == null) {
			log.warn("Attempted to retrieve non-DataMgr object " + clazz + " from DMFactory");
			return null;
		}
		
		String classLoaderId = DMUtilities.getCurrentThreadIdentity(null);
        
        Set<DataMgr> appDMs = null;

        String appName = null;
        
        // Add the DM to existing tracking and optionally create it if needed
        classLoaderMapsLock.acquireReadLock();
		try {
			appDMs = applicationDataMgrs.get(classLoaderId);

	        appName = classLoaderNames.get(classLoaderId);
			
			// Start generating warnings when we know who we are
			if (classLoaderWarnings && appDMs == null && !ignoredClassLoaders.containsKey(classLoaderId)) {
				StringBuilder logStatement = warnUntrackedClassloader(classLoaderId, appName, clazz);
					
				if (logStatement != null) {
					logStatement.append(" Class loader IDs stored in appMap:");
					for (Entry<String,Set<DataMgr>> entry : applicationDataMgrs.entrySet()) {
						logStatement.append(" " + entry.getKey());
					}

					// The new Throwable adds the caller's stack trace to the warning.
					log.warn(logStatement.toString(), new Throwable());
				}
			}
		} finally {
			classLoaderMapsLock.releaseReadLock();
		}
        
		// Note, lever this FULL read lock to get the DM because when we create 
        // it, we will need to put a write lock on it anyway. 
		dmMapLock.acquireReadLock();
		
		WeakReference<DataMgr> weakCurDM = dmMap.get(clazz);
		DataMgr curDM = weakCurDM == null ? null : weakCurDM.get();
		
		if (curDM == null) {
			if (createIfNotExist) {
				// A read lock cannot be upgraded in place, so it is released before the write lock
				// is taken. Another thread may create the same DataMgr in that gap, which is why
				// dmMap is checked again below.
				dmMapLock.releaseReadLock();
				dmMapLock.acquireWriteLock();
				
				try {
					// Since we essentially gave up the read lock last time, there could be a price to pay
                    // Double check after I have the write lock that a data mgr still doesn't exist
					weakCurDM = dmMap.get(clazz);
					
					// A non-null reference whose get() is null means the instance was collected.
					// It is rebuilt under the same key.
					if (weakCurDM == null || weakCurDM.get() == null) {
						if (log.isFineEnabled() && weakCurDM != null && !clazz.getSimpleName().contains("Debug")) {
							log.fine("DataMgr class was GCed prior to application getting GCed.  Recreating anyway: " + clazz.getSimpleName());
						}
						curDM = createDM(clazz);
						
						// Returning here still releases the write lock through the finally block.
						if (curDM == null)
							return null;
						
						weakCurDM = new WeakReference<DataMgr>(curDM);
						dmMap.put(clazz, weakCurDM); 

						// Add a second entry for the created class so that getDataMgr(curDM.getClass())
						// will always return the same instance
						if (!curDM.getClass().equals(clazz)) {
							dmMap.put(curDM.getClass(),weakCurDM);
							
							if (log.isFinestEnabled()) {
								log.finest("Added second DM entry for custom load rule: " +
									curDM.getClass() + " (requested=" + clazz.getSimpleName() + ")");
							}
						}
					} else {
						if (log.isFinerEnabled()) {
							log.finer(clazz.getSimpleName() + " was just added to dmMaps, using this newly added instance now");
						}
						
						curDM = weakCurDM.get();
					}
				} finally {
					dmMapLock.releaseWriteLock();
				}
			} else {
				dmMapLock.releaseReadLock();
				
				if (log.isFinerEnabled()) {
					String append = " doesn't exist and won't create.";
					if (weakCurDM != null) {
						append = " has been GCed - will not recreate and hence returning null";
					}
					log.finer("getDataMgr: " + clazz.getSimpleName() + append);
				}
			}
		} else {
			// Each of the three branches must release the read lock exactly once. Any new branch
			// has to do the same.
			dmMapLock.releaseReadLock();
		}
			
		// Callers from an unregistered class loader (appDMs null) still get the DataMgr, but it is
		// not tracked, so unRegister() will not destroy it for them.
		if (appDMs != null && curDM != null) {
			if (log.isFinestEnabled()) {
				if (!appDMs.contains(curDM)) {
					log.finest("getDataMgr: Adding " + clazz.getSimpleName() + " to be tracked under " + appName);
				}
			}
			
			appDMs.add(curDM);
		}
			
		if (curDM == null) {
			return null;
		} 
		
		try {
			if (curDM.uninitialized() && curDM.shouldInit()) {
				// A DAO is given the main data source when its URL equals the "asm" URL, and the
				// local data source otherwise.
				if (curDM instanceof DataAccessObject) {
					if (DatabaseConfig.getInstance().getUrl("asm").equals(((DataAccessObject)curDM).getDBURL()))
						((DataAccessObject)curDM).setDataSource(getDataSource());
					else
						((DataAccessObject)curDM).setDataSource(getLocalDataSource());
					
					// allDAO is keyed by the requested class, not the implementation class. The
					// first time a class is seen it and its dependent tables are registered for
					// replication before init(), so an event that arrives during init() is kept.
					// Later times it only gets reinit().
					boolean firstInit;
					synchronized (allDAO) {
						firstInit = !allDAO.contains(clazz);
						if (firstInit) {
							allDAO.add((Class<? extends DataAccessObject>) clazz);
						}
					}
					if (firstInit) {
						DAOReplicationListener.getInstance().updateEventTables((Class)clazz, ((DataAccessObject)curDM).getDependentTables());
						curDM.init();
					} else {
						curDM.reinit();
					}
				} else {
					curDM.init();
				}
			} 
		} catch (Exception e) {
			log.error("Error encountered (re)initializing " + clazz, e);
		}
		
		return curDM;
	}
	
	/** 
     * This method enforces the idea of one DataMgr per JVM, even if they are 
     * in multiple applications. 
	 * @return A new (or already existing) DataMgr with load rules applied
	 */
	protected DataMgr createDM(Class<? extends DataMgr> clazz) {
		try {
			// Default load rules are set once, keyed by the class-loader id of the first DataMgr
			// creation.
			if (!loadRulesHandler.isInitialized()) {
		        String classLoaderId = getActualCLIdentity(DMUtilities.getCurrentThreadIdentity(null));
		        
				if (log.isFineEnabled()) {
					log.fine("createDM setting default load rules clazz=" + clazz);
				}
				loadRulesHandler.setDefaultLoadRules(classLoaderId, DMUtilities.isBranch());
			}
			
			boolean setLoadRules = false;
			
			Class<? extends DataMgr> requested = clazz;
			
			// This is where we overwrite the class instantiated with the implementation class specified by the load rules
			DataMgrLoadRules dataMgrLoadRules = loadRulesHandler.getLoadRules(clazz);
            DataMgr dm = null;
            
			if (dataMgrLoadRules != null) {
				try {
					String dataMgrImplementationClass = dataMgrLoadRules.getDataMgrImplementationClass();
					
					if (dataMgrImplementationClass != null) {
						clazz = getDMClass(dataMgrImplementationClass);
						if (clazz == null)
							throw new ClassNotFoundException(dataMgrImplementationClass);
					}
                    
                    WeakReference<DataMgr> weakDM = null;

                    dmMapLock.acquireReadLock();
                    try {
                        weakDM = dmMap.get(clazz);
                    } finally {
                        dmMapLock.releaseReadLock();
                    }
                    
                    // When the implementation class already has a live instance, it is reused.
                    // This keeps one instance per implementation class even when it is requested
                    // under several classes.
                    if (weakDM != null) {
                        DataMgr existingDM = weakDM.get();
                    
                        if (existingDM != null) {
                            dm = existingDM;
                        }
                    }
					
					setLoadRules = true;
				} catch (Exception e) {
					log.warn("Failed to retrieve custom load rule for: " + requested);
					clazz = requested;
					setLoadRules = false;
				}
			}
			
            if (dm == null) {
    			log.info("createDM: Creating class: " + clazz.getSimpleName()); 
				// Class.newInstance needs an accessible no-argument constructor. Failures are
				// logged and turn into a null return.
				dm = clazz.newInstance();
            }

			// Load rules are applied even when an existing instance was reused above, so that
			// instance gets the rules again.
			if (dataMgrLoadRules != null && setLoadRules) {
				dm.setLoadRules(dataMgrLoadRules.getLoadRules().values());
			}

			return dm;
		} catch (Exception e) {
            log.fatal("Failed instantiating requested '" + clazz.getSimpleName() + "'", e);
			return null;
		}
	}
	
	public Set<Class<? extends DataAccessObject>> getAllDAOClasses() {
		synchronized (allDAO) {
			return new HashSet<Class<? extends DataAccessObject>>(allDAO);
		}
	}
	
	/**
	 * This is a snapshot of live instances, and collected ones are skipped. An instance stored
	 * under two keys appears once for each key.
	 */
	public HashMap<Class<? extends DataMgr>, DataMgr> getAllDataMgrs() {
		HashMap<Class<? extends DataMgr>, DataMgr> allDataMgrs = new HashMap<Class<? extends DataMgr>, DataMgr>();
		dmMapLock.acquireReadLock();
		
		try {
			for (Entry<Class<? extends DataMgr>, WeakReference<DataMgr>> dm : dmMap.entrySet()) {
			    DataMgr curDm = dm.getValue().get();
			    
			    if (curDm != null)
			        allDataMgrs.put(dm.getKey(), curDm);
			}
		} finally {
			dmMapLock.releaseReadLock();
		}
	
		return allDataMgrs;
	}
	
	/**
	 * Called in a freshly created permanent DM's init method.
	 * @param dm
	 */
	protected void addPermanentDM(DataMgr dm) {
		if (dm != null) {
	        if(log.isFineEnabled()) {
	            log.fine("Created permanent DM: " + dm.getClass().getSimpleName());
	        }
			
			synchronized (permanentDMs) {
				permanentDMs.add(dm);
			}
		}
	}
	
	/** 
     * Helper method to look up the class of a given name with more than one classloader. 
	 * @param className
	 * @return Null if the class is not resolved
	 */
	@SuppressWarnings("unchecked")
	protected Class<? extends DataMgr> getDMClass(String className) {
		Class<? extends DataMgr> clazz = null;
		
		try {
			// Try to get the class from the current classloader
			clazz = (Class<? extends DataMgr>) Class.forName(className); 
		} catch (ClassNotFoundException e1) {
			try {
				if (log.isFineEnabled()) {
					log.fine("getDMClass() caught ClassNotFoundException for " + className + "; retrying with context classloader");
				}
	            // Try the context classloader
	            clazz = (Class<? extends DataMgr>) Class.forName(className, true, Thread.currentThread().getContextClassLoader());
	            
			} catch (ClassNotFoundException e2) {
				log.warn("Tried to resolve " + className + "; caught exception " + e2);
			}
		}
		
		return clazz;
	}
	
	/**
	 * Helper method to distinguish between the types of class loader registration.  Looks through the 
     * internal collections until the current cl identity is found.  If not found (i.e. in a dynamic class loading instance), 
     * the given identity is returned.
	 * @param clId The current classloader identity
	 */
	protected String getActualCLIdentity(String clId) {
		String actualClId = null;
		
		classLoaderMapsLock.acquireReadLock();
		try {
			for (String o : classLoaders.values()) {
				if (o.equals(clId)) {
					actualClId = o;
				}
			}
			
			// Only look at the ignored class loaders if no registered id was found
			if (actualClId == null) {
				for (String o : ignoredClassLoaders.keySet()) {
					if (o.equals(clId)) {
						actualClId = o;
					}
				}
			}
		} finally {
			classLoaderMapsLock.releaseReadLock();
		}
			
		if (actualClId == null && clId != null) {
			actualClId = clId;
		}
		
		return actualClId;
	}
	
	/**
	 * True when this node is the distribution-layer leader.
	 */
	public boolean isContainerProcess() {
		return DataDistLayerFactory.getInstance().isLeader();
	}
	
	/**
	 * Sets the flag indicating whether to try a JNDI lookup or not. 
     * Default is true, needs to be set prior to the first DMFactory.getInstance call.
	 */
	public static void setTryJndi(boolean tryJndi) {
		DMFactory.tryJndi = tryJndi;
	}
	
	public String getAppNameForCLIdentity(String clId) {
		classLoaderMapsLock.acquireReadLock();
		try {
			return classLoaderNames.get(clId);
		} finally {
			classLoaderMapsLock.releaseReadLock();
		}
	}
	
	/**
	 * Weak keys mean registration does not keep a listener alive. Each listener has one set of
	 * DataMgrs.
	 */
	public void registerListener(DMListener listener, DataMgr dm) {
		listenerMapLock.acquireWriteLock();
		
		try {
			Set<DataMgr> set = listenerMap.get(listener);
			
			if (set == null) {
				set = new HashSet<DataMgr>();
				listenerMap.put(listener, set);
			}
			
			set.add(dm);	
		} finally {
			listenerMapLock.releaseWriteLock();
		}
	}
	
	public void removeListener(DMListener listener, DataMgr dm) {
		listenerMapLock.acquireWriteLock();
		
		try {
			Set<DataMgr> set = listenerMap.get(listener);
			
			if (set != null) {
				set.remove(dm);
				
				// A listener with no DataMgrs left is removed entirely.
				if (set.isEmpty()) {
					listenerMap.remove(listener);
				}
			}
		} finally {
			listenerMapLock.releaseWriteLock();
		}
	}
	
	/** 
     * This should <b>NOT</b> be used during normal usage, this is only used for debugging.
	 * @return All of the contents of the internal factory maps
	 */
	public String dumpFactoryMaps() {
		StringBuilder builder = new StringBuilder();
		
		classLoaderMapsLock.acquireReadLock();
		try {
			builder.append("ClassLoaders (" + classLoaders.size() + "):\n");
			for (Entry e: classLoaders.entrySet()) {
				builder.append(" *\t");
				builder.append(e.getKey());
				builder.append(": ");
				builder.append(classLoaderNames.get(e.getValue()));
				builder.append("(");
				builder.append(e.getValue());
				builder.append(")\n");
			}
			
			builder.append("Ignored ClassLoaders (" + ignoredClassLoaders.size() + "):\n");
			for (Entry e: ignoredClassLoaders.entrySet()) {
				builder.append(" *\t");
				builder.append(classLoaderNames.get(e.getKey()));
				builder.append("(");
				builder.append(e.getKey());
				builder.append("): ");
				builder.append(e.getValue());
				builder.append("\n");
			}
			
			builder.append("Applications (" + applicationDataMgrs.size() + "):\n");
			for (Entry e: applicationDataMgrs.entrySet()) {
				builder.append(" *\t");
				builder.append(classLoaderNames.get(e.getKey()));
				builder.append(": ");
				builder.append(e.getValue()); 
				builder.append("\n");
			}
		} finally {
			classLoaderMapsLock.releaseReadLock();
		}
		
		// Try to find duplicate classes in dmMap
		// Could possibly happen if an application is redeployed
		Map<String,Set<Object>> duplicateDataMgrs = new HashMap<String,Set<Object>>();
		
		dmMapLock.acquireReadLock();
		try {
			builder.append("DataMgr (" + dmMap.size() + "):\n");
			int nullCount = 0;
			int nonNullCount = 0;
			for (Entry e: dmMap.entrySet()) {
				if (((WeakReference)e.getValue()).get() == null) {
					nullCount++;
				} else {
					nonNullCount++;
				}
				
				builder.append("\nClass: ");
				builder.append(e.getKey());
				builder.append("\n");
				builder.append("Classloader: ");
				builder.append(((Class)e.getKey()).getClassLoader());
				builder.append("\n");
				builder.append("Instance: ");
				builder.append(e.getValue() + "=" + ((WeakReference)e.getValue()).get());
				builder.append("\n");
			}
			
			builder.append("\nFound " + nonNullCount +" active DMs and " + nullCount + " null DMs\n");
			builder.append("Null DataMgr (" + nullCount + "):\n");
			for (Entry e: dmMap.entrySet()) {
				if (((WeakReference)e.getValue()).get() == null) {
					builder.append(" *\tClass: ");
					builder.append(e.getKey());
					builder.append("\n");
					nullCount++;
				}
			}
			
			synchronized (permanentDMs) {
				builder.append("Permanent DataMgr (" + permanentDMs.size() + "):\n *\t");
				int i = 0;
				for (DataMgr dm : permanentDMs) {
					// This puts ", " between items but not after the last. With three items,
					// commas follow the first and second only.
					builder.append(dm.getClass().getSimpleName() + (++i < permanentDMs.size() ? ", " : ""));
				}
			}
			
			builder.append("\n");
				
			// A duplicate is two distinct Class objects with the same name, such as copies from
			// different class loaders, where both instances are still alive.
			for (Class clazz: dmMap.keySet()) {
				for (Class clazz2: dmMap.keySet()) {
					if (clazz == clazz2)
						continue;
					
					String curName = clazz.getName();
					Object o = dmMap.get(clazz).get();
					
					if (curName.equals(clazz2.getName()) && o != null && dmMap.get(clazz2).get() != null) {
						Set<Object> curSet = duplicateDataMgrs.get(curName);
						if (curSet == null) {
							curSet = new HashSet<Object>();
							duplicateDataMgrs.put(curName, curSet);
						}
						
						curSet.add(o);
					}
				}
			}
		} finally {
			dmMapLock.releaseReadLock();
		}
		
		if (!duplicateDataMgrs.isEmpty()) {
			builder.append("Duplicate classes (" + duplicateDataMgrs.size() + ") - likely from a redeployment of an application:\n");
			
			for (Entry<String,Set<Object>> e : duplicateDataMgrs.entrySet()) {
				builder.append(" *\t");
				builder.append(e.getKey());
				builder.append(" (" + e.getValue().size() + "): ");
				builder.append(e.getValue());
				builder.append("\n");
			}
		}
		
		return builder.toString();
	}
}
