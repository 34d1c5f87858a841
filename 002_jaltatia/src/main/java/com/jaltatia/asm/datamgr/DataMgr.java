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
 * DataMgr
 * 
 * The base class for the Data Manager Framework. DataMgr provides a level of
 * indirection between Data and Data Consumers. This class defines initialize
 * methods and status methods, and implements the DMListener interface. Any
 * changes are pushed to the registered DMListeners.
 * 
 * Implementation Notes:
 * ---------------------
 * 1) The init() method should avoid destructive access to the old stored objects, in
 *    order to prevent concurrency issues. Instead a new map should be created
 *    to hold new objects from the store(s), and then swapped out.
 * 2) The init() method should hold the read/write lock in exclusive mode whilst it
 *    is executing, so that other methods are blocked while init() runs.
 * 3) All other methods should lock in SHARE mode and unlock from SHARE mode, except
 *    methods that manage the status.
 */
public abstract class DataMgr implements DMListener {
	
    private static int instanceId = 0;

    /**
     * Status
     * 
     * Status provides information on the status of the DataMgr. The period where the
     * DataMgr is in an Uninitialized state indicates that is initialization is still
     * underway. The period during which the DataMgr is in the Okay state indicates
     * that initialization has succeeded. The period during which the DataMgr is in
     * the Failure state indicates that the critical parts of initialization have failed.
     * The period during which the DataMgr is on the Partial state indicates that parts of
     * initialization failed.
     */
    public enum Status {
        OKAY, UNINITIALIZED, PARTIAL, FAIL;

        @Override
        public String toString() {
            return name();
        }
    }

    private static Logger log = AsmLogger.getLogger(DataMgr.class);

    /**
     * The manager starts UNINITIALIZED, matching shouldInit starting as true.
     */
    private Status status = Status.UNINITIALIZED;

    private final WeakHashSet<DMListener> listeners = new WeakHashSet<DMListener>();

    protected DMFactory dmFactory;

    protected final ReadWriteLockHandler lock;

    private final int id;

    private AtomicBoolean shouldInit = new AtomicBoolean(true);

    protected Map<String, Set<String>> loadRules = new HashMap<String, Set<String>>();
    
    protected final boolean supportsListeners;

    public DataMgr() {
        this(false);
    }
    
    public DataMgr(boolean supportsListeners) {
        // The lock is named after the concrete subclass, not after DataMgr.
        this.lock = new ReadWriteLockHandler(this.getClass().getSimpleName());
        this.supportsListeners = supportsListeners;
        // Each instance takes the next value of the shared counter, so the first instance gets id
        // 1. In this class the id is only shown by toString().
        synchronized (DataMgr.class) {
            this.id = ++instanceId;
        }
    }
    
    /**
     * initialize shared variables.
     */
    public abstract void init();

    /**
     * Uninitialized check.
     * 
     * @return true if the status is uninitialized, otherwise false.
     */
    public boolean uninitialized() {
        return (status == Status.UNINITIALIZED);
    }

    /**
     * Okay check.
     * 
     * @return true if the status is okay, otherwise false.
     */
    public boolean okay() {
        return (status == Status.OKAY);
    }

    /**
     * Failure check.
     * 
     * @return true if the status is failure, otherwise false.
     */
    public boolean failed() {
        return (status == Status.FAIL);
    }

    /**
     * Partial check.
     * 
     * @return true if the status is partial, otherwise false.
     */
    public boolean partial() {
        return (status == Status.PARTIAL);
    }

    /**
     * Set the status.
     * 
     * @param status
     *            status of the DataMgr.
     */
    public void setStatus(Status status) {
        this.status = status;
        // Returning to UNINITIALIZED means the next shouldInit() call returns true.
        if (status == Status.UNINITIALIZED) {
            shouldInit.set(true);
        }
    }

    /**
     * Get the status.
     * 
     * @return the current status of the DataMgr.
     */
    @SMConsole
    public Status getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[id=" + this.id + ", status=" + this.status.name() + "]";
    }

    protected DMFactory getDMFactoryInstance() {
        if (dmFactory == null) {
            // The factory is fetched on first use and kept for later calls.
            dmFactory = DMFactory.getInstance();
        }
        return dmFactory;
    }

    @SuppressWarnings("unchecked")
    protected <T> T getDataMgr(Class<? super T> clazz) {
        DataMgr dataMgr = getDMFactoryInstance().getDataMgr((Class<? extends DataMgr>) clazz, true);
        // Only dynamic DataMgrs and DAOs subscribe to the manager they look up. That manager must
        // support listeners, or registerListener() throws IllegalArgumentException.
        if ((this instanceof DynamicDataMgr || this instanceof DataAccessObject)) {
            dataMgr.registerListener(this);
        }
        return (T) dataMgr;
    }

    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        // The old rules are always dropped first, so a null collection leaves the map empty.
        loadRules.clear();
        if (appLoadRules == null)
            return;
        for (LoadRule rule : appLoadRules) {
            // Parameters with the same key from different rules merge into one set, and duplicate
            // values collapse into one.
            for (Map.Entry<String, String> entry : rule.getParameters().entrySet()) {
                if (!loadRules.containsKey(entry.getKey())) {
                    loadRules.put(entry.getKey(), new HashSet<String>());
                }
                loadRules.get(entry.getKey()).add(entry.getValue());
            }
        }
        if (log.isFinestEnabled()) {
            log.finest("Load Rules for " + this.getClass().getSimpleName() + " are now: " + loadRules);
        }
    }

    /**
     * Register a listener (during the process of initing).
     * 
     * @param listener
     *            the DataMgr to register as a listener.
     */
    public void registerListener(DMListener listener) {
        // This check runs before the lock is taken. Managers built with the no-argument
        // constructor always reject listeners.
        if (!supportsListeners) {
            throw new IllegalArgumentException("Attempt to register DMListener(" + listener.getClass().getSimpleName() + ") to DataMgr which does not support Listeners (" + this.getClass().getSimpleName() + ")");
        }
        synchronized (listeners) {
            // contains() goes by equals(), so a second instance of a class already registered
            // counts as present.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            } else {
                // An already present listener that is not a DataMgr keeps its first registration.
                // Only DataMgr listeners get replaced.
                if (listener instanceof DataMgr) {
                    // An equal but different instance is replaced by the new one
                    for (DMListener l : getListeners()) {
                        // getListeners() returns a copy and re-enters the same monitor, so
                        // removing and adding here does not disturb the loop. The identity check
                        // leaves a re-registration of the very same instance untouched.
                        if (l.equals(listener) && l != listener) {
                            if (log.isFinerEnabled()) {
                                log.finer("registerListener: We are replacing this listener with a new version: " + listener.getClass().getSimpleName() + " for " + this.getClass().getSimpleName());
                            }
                            listeners.remove(l);
                            listeners.add(listener);
                        }
                    }
                }
            }
            // Register with the factory in any case
            getDMFactoryInstance().registerListener(listener, this);
        }
    }

    /**
     * Remove a listener
     * 
     * @param listener
     *            the listener to remove.
     */
    public void removeListener(DMListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            // Removal is mirrored to the factory, as registration is in registerListener().
            getDMFactoryInstance().removeListener(listener, this);
        }
    }

    /**
     * Get all listeners of this DM
     * 
     * @return the listeners still referenced; cleared entries are removed.
     */
    public List<DMListener> getListeners() {
        List<DMListener> list;
        synchronized (listeners) {
            list = new ArrayList<DMListener>();
            Iterator<DMListener> it = listeners.iterator();
            while (it.hasNext()) {
                DMListener listener = it.next();
                // A null element is a cleared entry and is removed as it is met. Callers get a
                // copy they can iterate without holding the lock.
                if (listener != null) {
                    list.add(listener);
                } else {
                    it.remove();
                }
            }
        }
        return list;
    }

    /**
     * Notifies all listeners of a change; a failing DataMgr listener is reinitialized.
     * 
     * @param oldObject
     * @param newObject
     */
    protected void updateListeners(Object oldObject, Object newObject) {
        // This loop iterates a copy outside the lock, so listeners may register or be removed
        // during callbacks.
        for (DMListener listener : getListeners()) {
            try {
                listener.objectChanged(oldObject, newObject);
            } catch (Exception e) {
                // One failing listener does not stop the remaining listeners from being notified.
                log.error("Encountered an error while invoking objectChanged on DMListener " + listener.getClass().getSimpleName(), e);
                // if there was an exception, we assume that the state is bad
                // on the listening DataMgr and we need to make sure that it
                // can handle the incomplete object notifications so we reinit
                if (listener instanceof DataMgr) {
                    ((DataMgr) listener).reinit();
                }
            }
        }
    }

    /**
     * Notifies all listeners of a list of changes; a DataMgr listener is
     * reinitialized when the lists mismatch, there are too many changes, or
     * notification fails.
     * 
     * @param oldObjects
     * @param newObjects
     */
    protected void updateListeners(List<Object> oldObjects, List<Object> newObjects) {
        boolean reinit = false;
        if (oldObjects == null || newObjects == null || oldObjects.size() != newObjects.size()) {
            log.warn("updateListeners called with parameters of different sizes: " + oldObjects + " " + newObjects);
            reinit = true;
        }
        // When either list is null, reinit is already true, so a size of Integer.MAX_VALUE never
        // drives a loop.
        int size = oldObjects == null ? Integer.MAX_VALUE : oldObjects.size();
        for (DMListener listener : getListeners()) {
            try {
                if (listener instanceof DataMgr) {
                    DataMgr dm = (DataMgr) listener;
                    // A batch whose size reaches numChangesBeforeReinit() is replaced by reinit().
                    // With a threshold of 100, a batch of 99 gives 99 objectChanged() calls and a
                    // batch of 100 gives one reinit(). With the default Integer.MAX_VALUE, every
                    // valid batch is applied one by one.
                    if (!reinit && size < dm.numChangesBeforeReinit()) {
                        for (int i = 0; i < size; i++) {
                            dm.objectChanged(oldObjects.get(i), newObjects.get(i));
                        }
                    } else {
                        dm.reinit();
                    }
                } else {
                    // Listeners that are not a DataMgr cannot be reinitialized, so on mismatched
                    // or null lists they receive no notification at all.
                    if (!reinit) {
                        for (int i = 0; i < size; i++) {
                            listener.objectChanged(oldObjects.get(i), newObjects.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Encountered an error while invoking objectChanged on DMListener " + listener.getClass().getSimpleName(), e);
                // if there was an exception, we assume that the state is bad
                // on the listening DataMgr and we need to make sure that it
                // can handle the incomplete object notifications so we reinit
                if (listener instanceof DataMgr) {
                    ((DataMgr) listener).reinit();
                }
            }
        }
    }

    /**
     * The number of changes from which a batch update is replaced by a full
     * reinit() of this DM. Setting this appropriately bounds the time spent
     * applying large batches of changes one by one.
     */
    public int numChangesBeforeReinit() {
        return Integer.MAX_VALUE;
    }

    /**
     * Default implementation of the callback: the manager is simply
     * initialized again.
     * 
     * FIXME: This is always causing an init() on DMs that do NOT override
     * objectChanged()
     */
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        log.warn("objectChanged: Default behavior executing, this could have ill effects: " + this.getClass().getSimpleName());
        init();
    }

    /**
     * Something has changed to require a potential reinit of this resource. For
     * the moment we choose to simply reinit everything.
     * 
     * @return the status after init().
     */
    public Status reinit() {
        // The status reported is whatever init() left behind.
        init();
        return status;
    }

    /**
     * This method does two things: 1) returns the current value of shouldInit
     * 2) clears it so that a subsequent call will return false
     * 
     * @return the previous value of shouldInit
     */
    public boolean shouldInit() {
        // Only one caller sees true until setStatus(UNINITIALIZED) sets the flag again. The flag
        // starts true, so the first call returns true.
        return shouldInit.getAndSet(false);
    }

    /**
     * A hook for cleaning up after a DM is no longer needed. The default does
     * nothing.
     */
    public void destroy() {
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances of the same concrete class are equal, whatever their state. So a
        // listener set holds at most one instance per class.
        return (o == null) ? false : (o.getClass().equals(this.getClass()));
    }

    @Override
    public int hashCode() {
        // This matches equals(): every instance of one class has the same hash code.
        return this.getClass().hashCode();
    }

}
