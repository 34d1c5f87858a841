package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmRecoveryIntf;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.OldNewDataDiffs;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Abstract to define functionality and interface methods for all Data Access Objects
 *
 */
public abstract class DataAccessObject extends DataMgr  implements GenericAlarmRecoveryIntf{

    private static final Logger log = AsmLogger.getLogger(DataAccessObject.class);
    protected JDBCBasedDAO dataSource;

    public DataAccessObject() {
    }
    public DataAccessObject(boolean supportsListeners) {
        super(supportsListeners);
    }

    /**
     * @return the URL of the "asm" database
     */
    public String getDBURL() {
        return DatabaseConfig.getInstance().getUrl("asm");
    }

    /**
     * @param dataSource the dataSource to set
     */
    public void setDataSource(JDBCBasedDAO dataSource) {
        this.dataSource = dataSource;
    }


    /**
     * This will put all events which occur on a single change back into this queue.. At any time,
     *   IF it gets queued that events exceeding reinitVal, a reinit will occur instead, otherwise
     *   these can be processed by processEventQueue and appropriate DMListeners will be notified
     */
    protected final ConcurrentLinkedQueue<DAOTableEvent> eventQueue = new ConcurrentLinkedQueue<DAOTableEvent>();

    public final void queueUpdate(DAOTableEvent tableEvent){
        eventQueue.add(tableEvent);
    }

    public final void processEventQueue(){
        int size = eventQueue.size();

        if(size == 0) return;
        
        // At or above the threshold the queued events are dropped and one full reload replaces
        // them. reinit() also clears the queue, so anything queued in between is discarded too.
        if(size >= numChangesBeforeReinit()) { // reinit
            log.info("Reinitializing " + this.getClass().getSimpleName()
             + " instead of processing " + size + " events separately");
            eventQueue.clear();
            reinit();
        }
        else{
            if (log.isFinerEnabled()) { 
            	log.finer("Processing "+size+" messages separately because "
            			+ this.getClass().getSimpleName()+" didn't get to "
            			+ numChangesBeforeReinit());
            }
            // Drains until empty, not just the size counted above, so events queued while this
            // loop runs are applied here as well.
            while(!eventQueue.isEmpty()) {
                updateDAO(eventQueue.remove());
            }            
        }
        if (log.isFinerEnabled()) log.finer("Processing complete for "+size+" events!"); 
    }

    /**
     * Consistent log message prefix of the updateDAO method...
     */
    protected String logTag(DAOReplicationEvent.OperationType operation,
                String tableName, long id) {
        return this.getClass().getSimpleName()+".updateDAO(" + operation + " "
                + tableName + " " + id + "): ";
    }

    /**
     * Subclasses implement this to apply a single queued table event
     *   to their data when the queue is processed event by event
     *   instead of reinitializing.
     */
    public abstract void updateDAO(DAOTableEvent tableEvent);

    /**
     * @return table names this DAO depends on
     */
    public abstract List<String> getDependentTables();

    /**
     * The preAlarm (should be immediately after) calls this method.
     * Because of the inter-dependencies of DAO subclasses, the override
     *   CAN and SHOULD call superclass's preRecover() initially to try to repair
     *   the caller's main data.  If that succeeds, it not long after
     *   returns true after trying to refresh any dependend data.
     */
    public boolean preAlarmAttemptRecovery(GenericAlarm alarm) {
        if(log.isFinerEnabled()) {
            log.finer("Attempting to correct before alarming: "+alarm);
        }
        return isCorrected(alarm);
    }

    /**
     * The postAlarm calls this method.
     * Because of the inter-dependencies of DAO subclasses, the override
     *   CAN and SHOULD call superclass's postRecover() initially to try to repair
     *   the caller's main data.  If that succeeds, it not long after
     *   returns true after trying to refresh any dependend data.
     */
    public boolean postAlarmAttemptRecovery(GenericAlarm alarm) {
        if(log.isFinerEnabled()) {
            log.finer("Attempting to correct after alarming: "+alarm);
        }
        return isCorrected(alarm);
    }

	/**
	 * The data is reloaded only when failed(). Success is judged by okay() afterwards. Any
	 * exception from the reload counts as not corrected.
	 */
	protected boolean isCorrected(GenericAlarm alarm) {
		try {
			// get data again by re-initializing
			// only if we are failed
			if (failed()) reinit();
			if(!okay()) {
				// failed to correct after all
				return false;
			}
		}
		catch (Exception e) {
		    // failed to correct after all
			log.warn("Caught an exception on re-init attempt for " +
					this.getClass().getSimpleName(), e);
			return false;
		}
		return true;
	}
    /**
     * Number of queued events at which a full reinit is done instead of
     *   processing each event separately: the larger of a fraction of the
     *   main collection's size and a configured minimum.
     */
	public int numChangesBeforeReinit() {
		int size = 0;
		Object mainCollection = getMainCollection();
		if(mainCollection != null) {
			if(mainCollection instanceof Map) {
		        size = getMapSize((Map)mainCollection);
	    	} else if(mainCollection instanceof Collection) {
	    		size = ((Collection)mainCollection).size();
		    }
		}
		// The cast truncates. For example, a fraction of 0.1 with 523 entries gives 52, and a
		// minimum of 20 then yields 52. A null or unsupported main collection counts as size 0, so
		// only the configured minimum applies.
		int reinitVal1 = (int)(AsmSettings.getMinThresholdContiguousEventsForReinit() * size);
		int reinitVal2 = AsmSettings.getMinContiguousEventsForReinit();
		if (log.isFinerEnabled()) {
			log.finer("numChangesBeforeReinit: "+this.getClass().getSimpleName()+
					": "+size+"; max of: "+reinitVal1 + " vs "+reinitVal2);
		}
		return Math.max(reinitVal1, reinitVal2);
	}

	protected final int getMapSize(Map mainCollection) {
		int curSize = 0;
        boolean hasNestedMap = false;
        Iterator valIter = mainCollection.values().iterator();
        // Only the first value decides whether the map is nested. If it is a Map, non-Map values
        // further on are not counted at all.
        if(valIter.hasNext()) {
            hasNestedMap = valIter.next() instanceof Map;
        }
        if(!hasNestedMap) {
            curSize = mainCollection.size();
        } else {
            // Counts leaf entries. For example, {a={x,y}, b={z}} gives 3, not 2. An empty map
            // gives 0.
            for(Object nestedMap : mainCollection.values()) {
                if(nestedMap instanceof Map) {
                    curSize += getMapSize((Map)nestedMap);
                }
            }
        }
		return curSize;
	}

    /**
     * The DAO's main collection, used by the default reinit, compareOldNewData
     *   and numChangesBeforeReinit() implementations.
     */
    abstract protected Object getMainCollection();

    @Override
    public Status reinit() {
        if (log.isFineEnabled()) {
            log.fine(this.getClass().getSimpleName()+": Reinitializing now...");
            if(!eventQueue.isEmpty())
                log.fine(this.getClass().getSimpleName()+": Purging eventQueue of "
                        + eventQueue.size() + " events because we are reinitializing");
        }
        // Queued events are dropped because the full reload already contains their effect, and
        // applying them afterwards would repeat it.
        eventQueue.clear();
        // With no listeners there is nobody to notify, so no snapshot or diff is taken.
        if (getListeners().isEmpty()) { // no need for diff work!
            init();
            if(log.isFinerEnabled()) {
                log.finer(this.getClass().getSimpleName()+".reinit(): DB work complete; "
                    +"no listeners, so no diff work");
            }
            return getStatus();
        }
        // This must be read before init(). The diff only finds changes if init() installs a new
        // collection object. If it refilled this same object, old and new would be identical and
        // listeners would get nothing.
        final Object oldData = getMainCollection();
        init();
        final Object newData = getMainCollection();
        if(log.isFinerEnabled()) {
            log.finer(this.getClass().getSimpleName()+".reinit(): DB work complete;"
                +" starting diff work");
        }
        List<OldNewDataDiffs> diffList;
        try {
            lock.acquireReadLock();
            diffList = compareOldNewData(oldData, newData); // overridable
        }
        finally {
            lock.releaseReadLock();
        }
        // TODO: Investigate whether we can avoid building the following collections
        List<Object> oldList = new ArrayList<Object>();
        List<Object> newList = new ArrayList<Object>();
        // Empty diffs are skipped. oldList and newList stay index-aligned, so entry i of each
        // describes the same change.
        for (OldNewDataDiffs diff : diffList) {
            if (!diff.isEmpty()) {
                oldList.add(diff.getOldValue());
                newList.add(diff.getNewValue());
            }
        }
        if(log.isFinerEnabled()) {
            log.finer(this.getClass().getSimpleName()+".reinit(): Diff list built; sending to DMListeners");
        }
        updateListeners(oldList, newList);
        
        if (log.isFinerEnabled()) {
            log.finer(this.getClass().getSimpleName()+".reinit(): DMListener notification complete");
        }
        return getStatus();
    }

    /**
     * DAOs can override this method for custom change detection mechanisms if desired.
     * @param oldData
     * @param newData
     * @return List of changes for the listener to act on
     */
    protected List<OldNewDataDiffs> compareOldNewData(final Object oldData,
            final Object newData) {
        List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();
        // On the first load there is no previous data, so listeners get no notifications.
        if(oldData == null) { // no previous data -> no diff
            return diffList;
        }
        long preProcess = System.currentTimeMillis();
        // The branch is chosen by oldData's type only. newData is cast to the same kind, so a
        // mismatch throws ClassCastException.
        if (oldData instanceof Map) {
            diffList = getDiffFromMap((Map)oldData, (Map)newData);
        } else if (oldData instanceof java.util.Collection) {
            diffList = getDiffFromList((java.util.Collection)oldData,
                    (java.util.Collection)newData);
        } else {
            /*
             * make DataMgr throw an exception or implement a more efficient means
             *   of getting differences for this type of data... 
             */
            log.warn("compareOldNewData: " + oldData.getClass().getSimpleName()
                    + " type not supported");
        }
        long postProcess = System.currentTimeMillis();
        if(diffList.size() > 0 && log.isFinerEnabled()) {
            log.finer(this.getClass().getSimpleName()
                +": compareOldNewData: Found " + diffList.size() + " diffs that will implicitly"
                + " be updated for their listeners; Took "
                    + (postProcess-preProcess)/1000 + " seconds to generate diff list.");
            if (log.isFinestEnabled()) {
                log.finest(this.getClass().getSimpleName()
                    + ": compareOldNewData: They are: " + diffList);
            }
        }
        return diffList;
    }


    private List<OldNewDataDiffs> getDiffFromList(Collection<?> oldList, 
                Collection<?> newList) {
        List<OldNewDataDiffs> oldNewDiffs = 
            new ArrayList<OldNewDataDiffs>();

        Map<Class<?>, Method> classMap = 
            new HashMap<Class<?>, Method>();

        // The first pass yields deletions and changed items. The second pass, with the lists
        // swapped, only adds items missing from the old list, so a change is never reported twice.
        oldNewDiffs.addAll(
            getDiffFromList(oldList, newList, classMap, true));
            
        /* add the new items that DNE old list last... */
        oldNewDiffs.addAll(
            getDiffFromList(newList, oldList, classMap, false));
        
        // Each pass compares every item with every item of the other list, so the cost grows with
        // the product of the two sizes.
        if(oldList.size() > 10000 ||
                    newList.size() > 10000) {
            log.info(this.getClass().getSimpleName()
                    + ": Very large diff list, consider moving to a Map for efficiency");
        }

        
        return oldNewDiffs;
    }

    

    private Method getObjects_getId_Method(
            Map<Class<?>, Method> map, Object o) {
        // find or initialize the class's getId()
        Class<?> clazz = o.getClass();
        Method m_getId = null;
        if(!map.containsKey(clazz)) {
            try {
                m_getId = clazz.getMethod("getId", (Class[])null);
            } catch (Exception e) {
                log.warn("getDiffFromList: " +
                        "Missing getId() method from "
                        + clazz.getSimpleName()
                        + ", using equals comparison.");
            }
            // A null is cached as well, which is why containsKey is used rather than a null check.
            // A class without getId() is warned about once per diff, and equals() is used for it
            // from then on.
            map.put(clazz, m_getId);
        }
        return map.get(clazz);
    }

    
    private List<OldNewDataDiffs> getDiffFromList(
        Collection<?> outerList, Collection<?> innerList, 
        final Map<Class<?>,Method> classMap, boolean treatAsDelete) {

        List<OldNewDataDiffs> oldNewDiffs = 
            new ArrayList<OldNewDataDiffs>();
        /**
         * Iterate this entire list and see if each item is in the other list
         **/
        Method m_getId_old = null;
        Method m_getId_new = null;

        // null entries are skipped on both sides
        for(Object oldData : outerList) {
            if(oldData == null) continue;
            m_getId_old = getObjects_getId_Method(classMap, oldData);
            Class<?> oldDataClass = oldData.getClass();
            boolean foundInBothLists = false;
            for(Object newData : innerList) {
                if(newData == null) continue;
                m_getId_new = getObjects_getId_Method(classMap, newData);
                
                Class<?> newDataClass = newData.getClass();
                // only compare same types 
                if(!newDataClass.equals(oldDataClass)) {
                    continue;
                }
                // Without getId() on both sides, a match only counts as found. No change can be
                // detected, and the scan does not break, so the remaining items are still checked.
                if(m_getId_old == null ||
                   m_getId_new == null) {
                    /* if both are not able to getId() then must compare */
                    if(oldData.equals(newData)) {
                        foundInBothLists = true;
                    }
                    continue;
                }
                /* else use Ids to compare */
                try {
                    Object oldId = m_getId_old.invoke(oldData, (Object[])null);
                    Object newId = m_getId_new.invoke(newData, (Object[])null);
                    
                    // A null id never matches anything, so that item is always reported as deleted
                    // or added.
                    if(oldId != null &&
                       oldId.equals(newId)) {
                        foundInBothLists = true;
                        /* same id but different content: record the change */
                        if(treatAsDelete && !oldData.equals(newData)) {
                            oldNewDiffs.add(new OldNewDataDiffs(oldData, newData));
                        }
                    }
                    else {
                        // try next...
                        continue;
                    }                        
                }
                catch (Exception e) {
                    // TODO: We should probably exit() or rethrow here.. :(
                    log.error("getDiffFromList: Error invoking getId() for " +
                            newDataClass, e);
                    // A failing getId() counts as no match for this candidate only. If no other
                    // candidate matches, the item ends up reported as deleted or added.
                    continue;
                }                
                // Stops at the first item with an equal id. Later items with the same id are not
                // examined.
                break;
            }
            // did not find this item in the other list; delete required! (or new)
            if(!foundInBothLists) {
                if(treatAsDelete) {
                    oldNewDiffs.add(
                            new OldNewDataDiffs(oldData, null));
                }
                else {
                    oldNewDiffs.add(
                        new OldNewDataDiffs(null, oldData));
                }
            }
        }
        return oldNewDiffs;
    }

    final protected List<OldNewDataDiffs> getDiffFromMap(Map<?,?> oldMap,
            Map<?,?> newMap) {
        List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();
        boolean isNestedMap = false;
        Object oldValue;

        for(Map.Entry oldEntry : oldMap.entrySet()) {
            oldValue = oldEntry.getValue();
            isNestedMap = oldValue instanceof Map;
            if(oldValue instanceof Collection) {
                log.warn("compareOldNewData: "
                        + "Composite collection not supported for comparison.  "
                        + "Skipping for " + this.getClass().getSimpleName());
                // This ends the whole loop, not just this entry. Entries after it are not
                // compared, and entries already compared keep their diffs.
                break; // never check next entry
            }
            // Nested maps are compared level by level, matched by the same key in newMap.
            if(isNestedMap) {
                /* get All Nested Entries to check for chages */
                final Object newNested = newMap.get(oldEntry.getKey());
                diffList.addAll(getDiffFromMap((Map)oldValue,
                                    newNested instanceof Map ? (Map)newNested : new HashMap()));
            }
            else if(newMap.containsKey(oldEntry.getKey())) {
                final Object newValue = newMap.get(oldEntry.getKey());
                // A key mapped to null on both sides is not a change.
                if(oldValue == null) {
                    if(newValue != null) {
                        diffList.add(new OldNewDataDiffs(oldValue, newValue));
                    }
                }
                else if(!oldValue.equals(newValue)) {
                    diffList.add(new OldNewDataDiffs(oldValue, newValue));
                }
            }
            else { // keep this info around so we can remove
                // A value with no new counterpart is recorded as a removal.
                diffList.add(new OldNewDataDiffs(oldValue, null));
            }
        }
        /* add the new items that DNE old map last... */
        // flat collection case; for nested maps, new keys are expanded into their entries
        for(Map.Entry newEntry : newMap.entrySet()) {
            if(!oldMap.containsKey(newEntry.getKey())) {
                if(isNestedMap && newEntry.getValue() instanceof Map) {
                    diffList.addAll(getDiffFromMap(new HashMap(), (Map)newEntry.getValue()));
                } else if(!isNestedMap) {
                    diffList.add(new OldNewDataDiffs(null, newEntry.getValue()));
                }
            }
        }

        return diffList;
    }
}
