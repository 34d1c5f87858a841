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
 * This class is intended to make it is to write DebugDetails within
 * Applications. Simply add this class to your application to be built a sub-classed of DebugDetails.
 * 
 * You must provide your specific information that should be available in debug details to be logged for the given application.
 * 
 *
 */
public abstract class DebugDMAppBase extends BusinessLogicDM {
   private final Logger log = AsmLogger.getLogger(DebugDMAppBase.class);

   protected static DMFactory factory;

   protected DebugDM getDebugDMInstance() {
      return (DebugDM)getDataMgr(DebugDM.class);
   }

   /**
    * Fetched once and cached in a static shared by every subclass of this class.
    */
   public static DMFactory getFactory() {
      if (factory==null) {
         factory = DMFactory.getInstance();
      }
      return factory;
   }
   
   @Override
   public void init() {
      log.finest( "Calling init" );
      getDebugDMInstance();
      // Names are layered in this order: DebugDM's map, then the application's entries, then this
      // class's own short name. A later entry overwrites an earlier one for the same class.
      Map<Class<? extends DataMgr>, String> loadedClasses= getDebugDMInstance().getClassShortNames();
      Map<Class<? extends DataMgr>, String> loadedClassesApp= new HashMap<Class<? extends DataMgr>, String>(); 
      addClassShortNames(loadedClassesApp);
      loadedClasses.putAll(loadedClassesApp);
      loadedClasses.put(this.getClass(), getShortName());
      SMConsoleListener.getInstance().addClassShortNames(loadedClasses);
      
      
   }
   
   /**
    * Re-implement this method to add any App DM classes to be short named in SMConsole.
    * 
    * @param loadedClassesApp
    */
   protected abstract void addClassShortNames(Map<Class<? extends DataMgr>, String> loadedClassesApp);
   
   /**
    * Return a class name/number that should identify this BusinessLogicDM for SMConsole commands
    */
   protected abstract String getShortName();
   
   @SMConsole
   public final String reinitAppDAOs() {
      //Identify DAOs associated with this class
      log.fine("Re-initing application-specific DAOs for " + this.getClass().getSimpleName());
      // Only DAOs loaded by this application's class loader are reinitialised.
      Set<DataAccessObject> daos=DMFactory.getInstance().getDAOsByClassLoader(this.getClass().getClassLoader());
      return getDebugDMInstance().doReinitDAOs(daos);
   }
   
   @SMConsole(description = "Set the context for commands to be either 1) specific to an application or 2) all available.")
   public final List<SMConsoleCommand> setApplication() {
      log.fine("Setting command context in SMConsole to application");
      // The command context is limited to DataMgr classes from this application's class loader.
      // The set keeps one entry per class.
      Set<DataMgr> dms=DMFactory.getInstance().getDMsByClassLoader(this.getClass().getClassLoader());
      Set<Class<? extends DataMgr>> dmClassSet = new HashSet<Class<? extends DataMgr>>();
      
      for (DataMgr dm: dms) {
         dmClassSet.add(dm.getClass());
      }
      
      return SMConsoleListener.getInstance().loadAllMethods(dmClassSet);
   }

   /**
    * Return a reference to the DDLIntraCusterMember.
    */
   protected DDLIntraClusterMember getMember() {
      return DataDistLayerFactory.getInstance().getIntraClusterMember();
   }
   
   /**
    * Register this DebugDM instance is a listener for messages from other AEs.
    */
   protected void register() {
      // Needed before this instance receives debug messages from other AEs through DebugDM.
      getDebugDMInstance().addListener(this);
   }

   /**
    * Debug access method that can be invoked inter-cluster.  Methods invoked can be <b>very specific</b> to the application
    * and should be clearly documented.
    * 
    * @param message - debug command to run on this cluster-member
    * @param senderId - who sent the message
    * @return true if a response should be sent to the requester.
    */
   public boolean processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId) {
      // By default no response is sent to the requester.
      return false;
   }

   /**
    * Handle a debug-message from a DebugDM-instance on another AE
    * 
    * @param message
    * @param srcMember
    * @return result of the message.  Result must be serializable.
    */
   public Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
      // By default there is no result. Overrides must return something serializable.
      return null;
   }

}
