package com.jaltatia.asm.datamgr.dao.replication;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * DAOReplicationQueueServicer is really meant for single-threaded use. If we want
 * to broadcast events to multiple different DAOReplicationEventBuckets, then we'll
 * want to use multiple DAOReplicationQueueServicers.
 *
 */
public class DAOReplicationQueueServicer extends Thread {

    /**
     * Takes events from the queue one at a time and passes them to its bucket, keeping per-table
     * counts.
     */
    private static final Logger log = AsmLogger.getLogger(DAOReplicationQueueServicer.class);

    private boolean canRun;

    private DAOReplicationQueue eventQueue;
    private DAOReplicationEventBucket bucket;
    private HashMap<String, Integer> eventCount;
    /**
     * Counts every serviced event, including "stats" requests.
     */
    public int count = 0;

    public DAOReplicationQueueServicer(DAOReplicationQueue queue) {
        super.setDaemon(true); // daemon so it does not keep the JVM alive
                               // on application shut down
        super.setName("DAOReplicationQueueServicer");
        eventQueue = queue;
        canRun = true;
        bucket = new DAOReplicationEventBucket();
        eventCount = new HashMap<String, Integer>();
    }

    /**
     * Creates a queue servicer. You'll need to set the event queue manually and
     * call the start() method to get it going.
     *
     * Note: bucket won't be initialized
     */
    public DAOReplicationQueueServicer() {
        canRun = true;
        eventCount = new HashMap<String, Integer>();
    }

    public void destroy() {
        canRun = false;
        // The interrupt wakes run from a blocked getEvent, so the loop re-checks canRun and exits.
        interrupt();
    }

    @Override
    public void run() {
        while (canRun) {
            try {
                if (log.isFinestEnabled()) {
                    log.finest("Event queue is " + eventQueue);
                }
                DAOReplicationEvent event = eventQueue.getEvent();
                if (log.isFinestEnabled()) {
                    log.finest("Servicing event: " + event);
                }
                serviceEvent(event);
            }
            catch (InterruptedException ie) {
                // ignore. It is from the destroy method.
            }
            catch (Exception genEx) {
                // Other exceptions are logged and the loop continues, so one bad event does not
                // stop the thread.
                log.error(genEx.toString(), genEx);
            }
        }
        log.info("DAOReplicationQueueServicer stopped.");
    }

    /**
     * Flush prompts carry a null table and are counted under the null key, which HashMap allows.
     */
    private synchronized void serviceEvent(DAOReplicationEvent event) {
        /* we received an event, let's count it */
        String primaryTable = event.getPrimaryTable();
        count++;
        if (log.isFinestEnabled()) {
            log.finest("serviceEvent(): count = " + count);
        }

        /* here's the special case. If the primary table is "stats", that means
         * that we need to spit out our replication event statistics.
         */
        if ("stats".equals(primaryTable)) {
            // "stats" requests skip the per-table counts and never reach the bucket.
            dumpCounts();
            return;
        }

        // it's a normal event, let's account for it.
        if (!eventCount.containsKey(primaryTable)) {
            eventCount.put(primaryTable, 1);
        } else {
            int count = eventCount.get(primaryTable);
            count++;
            eventCount.put(primaryTable, count);
        }

        bucket.executeEventUpdates(event);
    }

    public DAOReplicationQueue getEventQueue() {
        return eventQueue;
    }

    public void setEventQueue(DAOReplicationQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    public DAOReplicationEventBucket getBucket() {
        return bucket;
    }

    public void setBucket(DAOReplicationEventBucket bucket) {
        this.bucket = bucket;
    }

    /**
     * Logs the number of primary table change events received for each primary
     * table name that we have seen since startup. This is for analysis and
     * debugging purposes.
     */
    public void dumpCounts() {
        // Produces output only at finest level.
        if (log.isFinestEnabled()) {
            log.finest("Replication event statistics:");
            for (String primaryTable : eventCount.keySet()) {
                int count = eventCount.get(primaryTable);
                log.finest("received " + count + " " + primaryTable + " events");
            }
        }
    }

    public void updateEventTables(Class<? extends DataAccessObject> daoClazz, List<String> dependentTables) {
        bucket.init(daoClazz, dependentTables);
    }
}
