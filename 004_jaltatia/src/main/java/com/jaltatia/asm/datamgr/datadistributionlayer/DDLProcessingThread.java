package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.Comparator;

/**
 * Instances of this class add messages to a queue of type E to be processed by a callback when the message is applicable.
 *
 */
public class DDLProcessingThread<E> extends Thread {

    protected final Logger log = AsmLogger.getLogger(DDLProcessingThread.class);

    private DDLProcessingIntfc<E> callBack;

    private BlockingWaitNotifyQueue<E> messageQueue;

    /**
     * Set by the constructor and cleared by destroy(); run() keeps looping while it stays true.
     */
    private boolean canRun = false;

    /**
     * Constructs an instance of the DDLProcessingThread, named "DDLProcessingThread" constructed with the passed in DDLProcessingIntfc callback that
     * will consume messages from messageQueue.
     *
     * @param callBack Callback to be used for processing messages from messageQueue
     */
    public DDLProcessingThread(DDLProcessingIntfc<E> callBack) {
        // Every instance gets the same thread name.
        super("DDLProcessingThread");
        this.callBack = callBack;
        this.messageQueue = new BlockingWaitNotifyQueue<E>();
        this.canRun = true;
        if (log.isFineEnabled()) {
            log.fine("Created the DDL message processing thread " + this.getName() + ".");
        }
    }

    /**
     * Execution method of the thread. This method continuously waits for messages to be added to the queue, upon receipt, it pops them off the queue
     * and executes the callback to process them.
     */
    @Override
    public void run() {
        // Declared outside the loop so the catch below can log the message that was being handled
        // when the callback threw.
        E e = null;
        while (canRun) {
            try {
                // A null result is skipped without calling the callback.
                e = messageQueue.poll();

                if (e != null) {
                    callBack.execute(e);
                }
            } catch (InterruptedException ex) {
                log.error("Interrupted unexpectedly!", ex);
            } catch (Exception ex) {
                log.error("run() threw an exception: " + e, ex);
            }
        }
    }

    /**
     * Adds the specified element to the end of the queue now being processed by the execute method of this class.
     *
     * @param e Element to be added to the requested queue
     * @return Current size of the queue
     */
    public int addToQueue(E e) {
        messageQueue.add(e);
        return messageQueue.size();
    }

    /**
     * Replaces the queue this thread consumes. Elements still in the old queue are no longer
     * polled here.
     */
    public void setMessageQueue(BlockingWaitNotifyQueue<E> messageQueue) {
        this.messageQueue = messageQueue;
    }

    /**
     * Gracefully cause the thread to stop processing messages in its queue and destroy it.
     */
    public void destroy() {
        // Clears the loop flag before stopping the queue. The logged count is whatever remains
        // after stop().
        canRun = false;
        messageQueue.stop();
        if (log.isFineEnabled()) {
            log.fine("Destroyed the DDL message processing thread " + this.getName() + ". Discarded " + messageQueue.size() + " messages");
        }
    }

    /**
     * Removes the elements of the queue that the comparator matches with the given element.
     *
     * @param e Element to match queued elements against
     * @param comp Comparator used to match queued elements
     * @return The number of elements removed from the queue
     */
    public int purgeQueue(E e, Comparator<E> comp) {
        // The removed count is a size difference, so elements added by other threads during the
        // purge reduce it.
        int size = messageQueue.size();
        messageQueue.purgeQueue(e, comp);
        return size - messageQueue.size();
    }

    /**
     * Returns the queue which is being consumed.
     */
    public BlockingWaitNotifyQueue<E> getQueue() {
        return messageQueue;
    }

    /**
     * The current number of elements in the processing queue.
     */
    public int getQueueSize() {
        return messageQueue.size();
    }
}
