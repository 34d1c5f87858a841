package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.WeakHashSet;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * The DataMgr class should be thought of as a building block for all lower-ASM functionality.  It is designed
 * to be easy to write, but also to work well in a variety of environments.
 *
 */
public abstract class DataMgr implements DMListener {
   
   
   /**
    * The partial-failure text is stored on the shared enum constant. Every holder of that status
    * sees it in toString until setPartial is called again. setPartial returns the constant itself.
    */
   public enum Status {
      OKAY, UNINITIALIZED, PARTIAL, FAIL;
      private String partialFailures = "";
      public Status setPartial(String s) {
         partialFailures = s;
         return this;
      }
      public String toString() {
         // For example, PARTIAL after setPartial("x") prints "PARTIAL(x)". An empty text prints
         // just the name.
         return name() + (partialFailures.length() > 0 ? "(" + partialFailures + ")" : "");
      }
   };

   /**
    * Static counter shared by all subclasses. The first DataMgr constructed gets id 1, and ids
    * follow construction order.
    */
   private static int instanceId = 0;
   private final int id;

   private static Logger log = AsmLogger.getLogger(DataMgr.class);


   private Status status = Status.UNINITIALIZED;
   private final WeakHashSet<DMListener> listeners = new WeakHashSet<DMListener>();

   protected DMFactory dmFactory;

   /**
    * This is an effective concurrency lock used by this DataMgr Child-classes which read cache data should aquire this with the read property, and
    * child-classes which write/update data should aquire it in the write property.
    */
   protected final ReadWriteLockHandler lock;
   

   /**
    * Whether an init is pending. Cleared when read through {@link #shouldInit()} and
    * set again when the status returns to UNINITIALIZED.
    */
   private AtomicBoolean shouldInit = new AtomicBoolean(true);
   protected Map<String,Set<String>> loadRules = new HashMap<String,Set<String>>();

   /**
    * If this DataMgr supports {@link DMListener}s, set this to true in the constructor.
    * Registering a listener on a DataMgr that does not support them is rejected.
    */
   protected final boolean supportsListeners;


   public DataMgr() {
      this(false);
   }

   public DataMgr(boolean supportsListeners) {
      this.supportsListeners = supportsListeners;
      synchronized (DataMgr.class) {
         id = ++instanceId;
      }
      lock = new ReadWriteLockHandler(getClass().getSimpleName());
   }

   /**
    * Initialization method called when DataMgr is loaded into existence, or when it needs to be re-initialized
    */
   public abstract void init();
   
   public boolean uninitialized() {
      return status == Status.UNINITIALIZED; 
   }
   
   public boolean okay() {
      return status == Status.OKAY;
   }
   
   public boolean failed() {
      return status == Status.FAIL;
   }
   
   public boolean partial() {
      return status == Status.PARTIAL;
   }
   
   public void setStatus(Status status) {
      this.status = status;
      // Going back to UNINITIALIZED re-arms the flag, so the next shouldInit() call returns true
      // once.
      if (status==Status.UNINITIALIZED) {
         this.shouldInit.set(true);
      }
   }
   @SMConsole
   public Status getStatus() {
      return status;
   }
   
   public String toString() {
      return getClass().getSimpleName()+ "[id=" + id + ", status=" + status.name() + "]" ;
   }

   
   protected DMFactory getDMFactoryInstance() {
      if (dmFactory == null) {
         dmFactory = DMFactory.getInstance();
      }
      return dmFactory;
   }
   
   protected DataMgr getDataMgr(Class <? extends DataMgr>clazz) {
      DataMgr dataMgr = getDMFactoryInstance().getDataMgr(clazz);
      // Only dynamic data managers and DAOs subscribe to the DataMgr they fetch. The registration
      // throws IllegalArgumentException if the fetched DataMgr was built without listener support.
      if ((this instanceof DynamicDataMgr)||(this instanceof DataAccessObject)) {
         dataMgr.registerListener(this);
      }
      return dataMgr;
   }
   
   
   /**
    * Intended to be used by DynamicDataMgr and DataAccessObject to read load rules passed in
    * 
    * @param appLoadRules
    */
   protected void setLoadRules(Collection<LoadRule> appLoadRules) {
      // Cleared first, so a null collection leaves no rules at all. Values from different rules
      // that share a parameter name are merged into one set, and duplicate values collapse.
      loadRules.clear();
      //Copy loadrules into class field 
      if (appLoadRules == null) {
         return;
      }
      for (LoadRule rule: appLoadRules) {
         for (Map.Entry<String, String> entry: rule.getParameters().entrySet()) {
            if (!loadRules.containsKey(entry.getKey())) {
               loadRules.put(entry.getKey(), new HashSet<String>());
            }
            loadRules.get(entry.getKey()).add(entry.getValue());
         }
      }
      if (log.isFinestEnabled()) {
         log.finest("Load Rules for "+getClass().getSimpleName()+" are now: "+loadRules);
      }
   }


   public void registerListener(DMListener listener) {
      if (!this.supportsListeners) {
         throw new IllegalArgumentException("Attempt to register DMListener(" + listener.getClass().getSimpleName() + ") to DataMgr which does not support Listeners (" + getClass().getSimpleName() + ")");
      }
      synchronized (listeners) {
         // equals compares classes only, so a fresh instance of an already registered class counts
         // as contained. For DataMgr listeners the stale instance is swapped for the new one.
         if (!listeners.contains(listener)) {
            listeners.add(listener);
         } else {
            if (listener instanceof DataMgr) {
               for (DMListener l : getListeners()) {
                  if ( l.equals(listener) && ( l!= listener )) {
                     log.finer("registerListener: We are replacing this listener with a new version: "+
                     listener.getClass().getSimpleName()+" for "+getClass().getSimpleName());
                     listeners.remove(l);
                     listeners.add(listener);
                  }
               }
            }
         }
         // The factory is told about the registration even when the listener was already present.
         getDMFactoryInstance().registerListener(listener, this);
      }
   }

   public void removeListener(DMListener listener) {
      synchronized (listeners) {
         listeners.remove(listener);
         getDMFactoryInstance().removeListener(listener, this);
      }
   }

   public List<DMListener> getListeners() {
      synchronized (listeners) {

         List<DMListener> list = new ArrayList<DMListener>();
         for(Iterator<DMListener> it = listeners.iterator(); it.hasNext();) {
            DMListener listener = it.next();
            // Entries of collected listeners come back as null and are pruned here. The returned
            // list is a snapshot, so callers iterate without holding the lock.
            if (listener != null) {
               list.add(listener);
            } else {
               it.remove();
            }
         }

         return list;
      }
   }

   /**
    * Notify all listeners of this DataMgr
    * 
    * @param newObject
    */
   protected void updateListeners(Object oldObject, Object newObject) {
      // A failing listener is logged and, if it is a DataMgr, reinitialised. The exception never
      // reaches the caller, and the remaining listeners are still notified.
      List<DMListener> listeners = getListeners();
      for (DMListener listener : listeners) {
         try {
            listener.objectChanged(oldObject, newObject);
         } catch (Exception e){
            log.error("Encountered an error while invoking objectChanged on DMListener " + listener.getClass().getSimpleName(), e);
            if (listener instanceof DataMgr) {
               ((DataMgr) listener).reinit();
            }
         }
      }
   }

   /**
    * Send a list of updates to all listeners.  If the number of updates reaches the
    * {@link #numChangesBeforeReinit()}, a full DataMgr reinit is recommended to each listener.
    * 
    * @param oldObjects
    * @param newObjects
    */
   protected void updateListeners(List<Object> oldObjects, List<Object> newObjects) {
      boolean reinit = false;
      // Null or mismatched lists force a reinit of every DataMgr listener. Other listeners receive
      // nothing in that case.
      if (oldObjects == null || newObjects == null || oldObjects.size() != newObjects.size()) {
         log.warn("updateListeners called with parameters of different sizes: " + oldObjects + " " + newObjects);
         reinit = true;
      }

      // MAX_VALUE is only used when oldObjects is null, and then reinit is already set, so no
      // index loop runs with it.
      int size = (oldObjects==null ? Integer.MAX_VALUE: oldObjects.size());
      List<DMListener> listeners = getListeners();
      for (DMListener listener : listeners) {
         try {
            if (listener instanceof DataMgr) {
               DataMgr dm = (DataMgr) listener;
               // For example, a batch of 5 changes sent to a listener whose threshold is 5
               // triggers one reinit instead of 5 objectChanged calls.
               if (reinit || size >= dm.numChangesBeforeReinit()) {
                  dm.reinit();
                  continue;
               }
               for ( int i = 0; i < size; i++ ) {
                  dm.objectChanged(oldObjects.get(i), newObjects.get(i));
               }
            } else {
               if (!reinit) {
                  for ( int i = 0; i < size; i++ ) {
                     listener.objectChanged(oldObjects.get(i), newObjects.get(i));
                  }
               }
            }
         } catch (Exception e) {
            log.error("Encountered an error while invoking objectChanged on DMListener " + listener.getClass().getSimpleName(), e);
            if (listener instanceof DataMgr) {
               ((DataMgr) listener).reinit();
            }
         }
      }
   }

   
   /**
    * Implement this method to return the number of changes allowed before this
    * DataMgr recommends a full reinit of this DataMgr.
    * 
    * The default behavior of this class (as seen here) is to always recommend an
    * incremental update (return an integer max value).
    */
   public int numChangesBeforeReinit() {
      // With MAX_VALUE, a batch of real changes never reaches the threshold, so updates stay
      // incremental.
      return Integer.MAX_VALUE;
   }

   /**
    * The conservative fall-back method for listeners: reinit on any incremental object change.  
    */
   @Override
   public void objectChanged(Object oldObject, Object newObject) {
      log.warn("objectChanged: Default behavior executing, this could have ill effects: " + getClass().getSimpleName());
      // Any single change triggers a full init. Subclasses that can apply changes incrementally
      // override this.
      init();
   }

   /**
    * Re-init this DataMgr (this can be overridden to implement any cleanup that may necessary to proceed in the event
    * of a failure).
    * 
    * @return The status of this DataMgr after the reinit is executed is returned.
    */
   public Status reinit() {
      init();
      return status;
   }
   
   /**
    * Returns whether an init is pending and clears the flag.
    */
   public boolean shouldInit() {
      // getAndSet means only one caller sees true each time the flag is armed. The flag starts
      // armed, so the first call returns true.
      return this.shouldInit.getAndSet(false);
   }
   
   /**
    * Destroy happens when a DataMgr may want to notify a resource of its destruction
    */
   public void destroy() {
      
   }

   public boolean equals(Object o) {
      // Every instance of the same runtime class is equal, matching hashCode. The listener set
      // therefore holds at most one listener per class.
      return (o==null? false: o.getClass().equals(this.getClass()));
   }
   public int hashCode() {
      return this.getClass().hashCode();
   }
}
