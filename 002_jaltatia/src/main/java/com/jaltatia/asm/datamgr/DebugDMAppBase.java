package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLIntraClusterMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage;
import com.jaltatia.asm.datamgr.tools.SMConsoleCommand;
import com.jaltatia.asm.datamgr.tools.SMConsoleListener;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DebugDMAppBase is used to register application classes with the SMConsole
 * under short names, and to offer application-specific console commands.
 * 
 * Applications are created by adding a simple debug<Application> DataMgr that extends this.
 */
public abstract class DebugDMAppBase extends BusinessLogicDM {

    private final Logger log = AsmLogger.getLogger(DebugDMAppBase.class);

    // Lazily obtained DMFactory instance.
    protected static DMFactory factory = null;

    protected DebugDM getDebugDMInstance() {
        return getDataMgr(DebugDM.class);
    }
    
    public static DMFactory getFactory() {
    	// The factory is kept in a static field, so it is fetched once and shared by all
    	// subclasses.
    	if (factory == null) {
    		factory = DMFactory.getInstance();
    	}
    	return factory;
    }

    
    @Override
    public void init() {

        if (log.isFinestEnabled()) {
            log.finest("Calling init");
        }
        
        getDebugDMInstance();

        Map<Class<? extends DataMgr>, String> loadedClasses = getDebugDMInstance().getClassShortNames();

        // Add extra application classes
        Map<Class<? extends DataMgr>, String> loadedClassesApp = new HashMap<Class<? extends DataMgr>, String>();
        addClassShortNames(loadedClassesApp);
        // putAll overwrites, so an application short name replaces the DebugDM one for the same
        // class. The entry for this class is put last and wins over both.
        loadedClasses.putAll(loadedClassesApp);
        
        // Add this DebugXXXApp! If that is included, then 'reinitAppDAOs' will be available
        // without ill effects. This is quite convenient.
        loadedClasses.put(this.getClass(), getShortName());

        SMConsoleListener.getInstance().addClassShortNames(loadedClasses);
    }
    
    /**
     * Adds the application's classes and their short names for the SMConsole.
     * 
     * @param loadedClasses
     */
    protected abstract void addClassShortNames(Map<Class<? extends DataMgr>, String> loadedClasses);
    
    /**
     * Short name of the application.
     * 
     * NOT MEANT TO BE CALLED BY @SMConsole
     * 
     * @return the short name
     */
    protected abstract String getShortName();

    /**
     * Reinit all the DAOs that were loaded by this application's class loader.
     */
    @SMConsole
    public final String reinitAppDAOs() {
        if (log.isFineEnabled()) {
            log.fine("Re-initing application-specific DAOs for " + this.getClass().getSimpleName());
        }
        // The class loader decides which DAOs belong to this application, so only those DAOs are
        // reinitialized.
        Set<DataAccessObject> daos = DMFactory.getInstance().getDAOsByClassLoader(this.getClass().getClassLoader());
        return getDebugDMInstance().doReinitDAOs(daos);
    }
    
    /**
     * Set the context for commands to be either 1) specific to an application or 2) all available.
     * 
     * The context consists of the DataMgrs loaded by this application's class loader.
     */
    @SMConsole (
            description="Set the context for commands to be either 1) specific to an application or 2) all available." 
            )
    public final List<SMConsoleCommand> setApplication() {
        if (log.isFineEnabled()) {
            log.fine("Setting command context in SMConsole to application");
        }

        // Find DataMgr instances that live on this application's classloader
        Set<DataMgr> dms = DMFactory.getInstance().getDMsByClassLoader(this.getClass().getClassLoader());
        // Several instances of one DataMgr class collapse to a single class entry.
        Set<Class<? extends DataMgr>> dmClassSet = new HashSet<Class<? extends DataMgr>>();
        for (DataMgr dm : dms) {
            dmClassSet.add(dm.getClass());
        }
        
        return SMConsoleListener.getInstance().loadAllMethods(dmClassSet);
    }
    
	protected DDLIntraClusterMember getMember() {
	    return DataDistLayerFactory.getInstance().getIntraClusterMember();
    }

    protected void register() {
        // Nothing in this class calls register(); subclasses call it to be added to DebugDM.
        getDebugDMInstance().addListener(this);
    }

    // default implementation; derived classes may override
    public boolean processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId) {
        // By default this returns false and handleMessage() returns null. Subclasses override both
        // to act on data distribution layer messages.
        return false;
    }
    
    // default implementation; derived classes may override
    public Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
        return null;
    }

}
