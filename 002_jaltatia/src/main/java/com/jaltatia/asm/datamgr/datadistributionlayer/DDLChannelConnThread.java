package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * Thread the monitors the DDL channels and attempts to proactively restore a lost connection.
 */
public class DDLChannelConnThread extends Thread {

    /**
     * The GroupCommIntf object
     */
    protected GroupCommIntf wrapper;
    protected final Logger log;
    /**
     * Ten attempts, each after a 10 second sleep, so a lost channel is retried for about 100
     * seconds before the member is fully rejoined.
     */
    protected int MAX_RETRIES_BEFORE_REJOIN = 10;
    protected long TIME_BETWEEN_RETRIES = 10 * 1000;            // wait of 10 seconds before each attempt
    /**
     * Upper bound on the wait in waitForChannelDisruption; a disruption notice cuts it short,
     * otherwise the connection check runs once an hour.
     */
    protected long TIME_BETWEEN_AUDITS = 60 * 60 * 1000;      // else audit every hour
    private volatile boolean canRun;
    private boolean disruptionPending;

    /**
     * Constructor for this class.
     *
     * @param theDDLWrapper The Data Distribution Layer object that this thread should represent.
     */
    public DDLChannelConnThread(GroupCommIntf theDDLWrapper) {
        super("DDLChannelConnThread");
        log = AsmLogger.getLogger(DDLChannelConnThread.class);
        wrapper = theDDLWrapper;
        canRun = true;
    }

    public void run() {
        long timeToWait;
        int numRetries;
        boolean success;


        while (canRun) {
            try {
                waitForChannelDisruption();
                // destroy() clears canRun and notifies, so this ends the loop without a reconnect
                // pass during shutdown.
                if (!canRun) {
                    break;
                }

                // Reached on a notice or on the hourly timeout; if the channel is still connected
                // the pass does nothing.
                if (!wrapper.isConnected()) {

                    //try and reconnect the channel
                    success = false;
                    numRetries = 0;
                    timeToWait = TIME_BETWEEN_RETRIES;

                    // The pre-increment counts attempts from 1, so at most
                    // MAX_RETRIES_BEFORE_REJOIN reconnects run, stopping at the first success or at destroy().
                    while ((++numRetries <= MAX_RETRIES_BEFORE_REJOIN) && !success && canRun) {
                        // before each attempt sleep for the calculated time.
                        Thread.sleep(timeToWait);
                        if (!canRun) {
                            break;
                        }

                        log.info("Attempting to reopen and reconnect the " + wrapper.getGroupType() +
                                " channel.  This is the " + numRetries + " attempt (max=" + MAX_RETRIES_BEFORE_REJOIN + ").");
                        success = wrapper.reconnectChannel();
                    }

                    //unable to restore the channel so try to rejoin the member
                    if (!success && canRun) {
                        rejoinMember();
                    } else if (success) {
                        log.info("Successful in proactively restoring the channel.");
                    }
                }
            } catch (DDLException ddle) {
                //unable to restore the channel
                log.info("Caught DDLException: " + ddle.getMessage());
                // A DDLException from any step goes straight to a full rejoin and skips the
                // remaining retries.
                if (canRun) {
                    rejoinMember();
                }

            } catch (Exception e) {
                // Other exceptions, including an interrupted sleep, are only logged, and
                // monitoring continues while canRun is true.
                log.error("Caught exception while monitoring channel.", e);
            }
        }
        if (log.isFineEnabled()) {
            log.fine("Destroyed");
        }
    }

    /**
     * Fully rejoins the member of this channel's group type.
     * Is called when the channel could not be reconnected.
     */
    protected void rejoinMember() {
        log.error("Unable to successfully reconnect the channel, trying to fully rejoin the " + wrapper.getGroupType() + " member.");
        //unable to restore the channel
        DataDistLayerMember member;
        // Any group type other than INTER_SM_CLUSTER is handled as intra-cluster.
        if (wrapper.getGroupType() == GroupCommIntf.DDLGroupType.INTER_SM_CLUSTER) {
            member = getDDLFactory().getInterClusterMember();
        }
        else {
            member = getDDLFactory().getIntraClusterMember();
        }
        //fully rejoin the cluster
        getDDLFactory().rejoinMember(member);
    }

    /**
     * Returns the DataDistLayerFacotry.
     *
     * @return The DataDistLayerFactory.
     */
    protected DataDistLayerFactory getDDLFactory() {
        return DataDistLayerFactory.getInstance();
    }

    /**
     * Blocks waiting for channel disruption
     */
    synchronized public void waitForChannelDisruption() throws Exception {
        if (!disruptionPending) {
            wait(TIME_BETWEEN_AUDITS);
        }
        disruptionPending = false;

    }

    /**
     * Reports that the channel is not connected.
     */
    synchronized public void channelNotConnected() {
        //wake up the waitForChannelDisruption() method
        if (log.isFineEnabled()) {
            log.fine("Notified that the " + wrapper.getGroupType() + " channel was disrupted.");
        }
        // Wakes a thread blocked in waitForChannelDisruption on this object's monitor before its
        // hourly timeout.
        disruptionPending = true;
        notify();

    }

    /**
     * Destroy this thread.
     */
    synchronized public void destroy() {
        log.info("Destroying");
        canRun = false;
        //wake the thread waiting for a channel disruption
        notify();
    }


}
