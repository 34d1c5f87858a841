package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.ConnectionPoolInitializerException;
import com.jaltatia.common.logging.client.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * For long-running processes that keep connections open to an external
 * resource, like cassandra, this "class" policy implements re-try with
 * back-off, when this resource goes away.
 * 
 * Take the simple case of a method that would normally have a connection pool
 * field which it gets from a static pool-producing object. In that omnicient
 * view of the world, we simply obtain the pool and use it. What about the
 * inevitable case where one of those pools is not available at runtime? This
 * class time-stamps failed attempts, backs off for a (configurable) amount of
 * time before re-trying, and, when it is not time to re-try, immediately
 * reports failure.
 * 
 */
public class ConnectionPoolInitializer {
    // What state are we in?
    enum InitStatus {
        /**
         * START or FAILED moves to INPROGRESS while init() runs, then to SUCCEEDED or FAILED. Only
         * reportError moves SUCCEEDED back to START.
         */
        START, INPROGRESS, SUCCEEDED, FAILED
    }

    InitStatus curState = InitStatus.START;
    // Protects access to the private fields of this class, so that two threads
    // who nearly simultaneously hit the class for the first time do not end up
    // confused.
    final Lock lock = new ReentrantLock();
    /**
     * Id of the thread running init() from the START or FAILED state. It is set only while that call is in
     * progress and is null otherwise.
     */
    Long initThreadId = null;
    // If two threads happen to simultaneously get here, perhaps one blocks. We
    // create a condition variable so as to avoid having to do a spin-wait.
    final Condition pendingRequests = lock.newCondition();

    // Initialize these states when object is constructed.
    int backoffFailureTimeMS = 0;
    private static RuntimeMXBean mxBean;
    
    static {
        mxBean = ManagementFactory.getRuntimeMXBean();
    }

    // When connection-creation fails, we record the current uptime.
    // Subsequent requests will quickly fail until backoffFailureTimeMS
    // has passed since that failure.
    long lastFailTimeMS = 0;
    
    private final Logger log = AsmLogger.getLogger(ConnectionPoolInitializer.class);


    /**
     * Using the default backoffFailureTime results in no backoff of any type, even when connections are failing.
     */
    public ConnectionPoolInitializer() {
        super();
    }

    /**
     * A value of 0 or less disables backoff. lastFailTimeMS plus the backoff is then never greater
     * than the current uptime.
     */
    public ConnectionPoolInitializer(int backoffFailureTimeMS) {
        super();
        this.backoffFailureTimeMS = backoffFailureTimeMS;
    }

    /**
	 * @return the backoffFailureTimeMS
	 */
	public int getBackoffFailureTimeMS() {
		return backoffFailureTimeMS;
	}

	/**
	 * @param backoffFailureTimeMS the backoffFailureTimeMS to set
	 */
	public void setBackoffFailureTimeMS(int backoffFailureTimeMS) {
		this.backoffFailureTimeMS = backoffFailureTimeMS;
	}

	/**
     * A method to be called from public entry points like a class constructor.
     */
    public void checkInit(ConnectionPoolInitializerClient client) throws ConnectionPoolInitializerException {
        @SuppressWarnings("unused")
        String fcn_name = "checkInit";
        // Set to false on every path that unlocks early, so the finally block unlocks exactly
        // once.
        boolean doUnlock = true;
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();

        if (isFiner) {
            log.finer("checkInit: enter, client=" + client + ", curState=" + curState );
        }

        lock.lock();
        try {
            switch (curState) {
            case START:
                // The typical case: we've not yet tried to obtain a connection.
            	initThreadId = Thread.currentThread().getId();
            	try {
                    performInitLocked(client);;
            	} finally {
            		initThreadId = null;
            	}
                // Leave with lock so that we can unlock uniformly, after the switch.
                break;

            case INPROGRESS:
            	// Determine if we've been called *recursively* by the thread which
            	// is performing the init... as might happen if the client's init() calls
            	// a method which calls us.
                if (initThreadId != null && initThreadId.equals(Thread.currentThread().getId())) {
                	if (isFinest) {
                		log.finest("checkInit: this thread has recursively called this method, tid=" + initThreadId);
                	}
                	// Runs init() again directly, without changing state or waiting. The outer
                	// call still sets the final state.
                	performInit(client);
                    if (isFiner) {
                        log.finer("checkInit: leave, state=" + curState);
                    }
                	return;
                }

                // Another thread is running init(). We wait for it to finish...
                try {
                    // Waits for at most one signal. Afterwards, any state but SUCCEEDED is
                    // reported as failure below, including a state that is still INPROGRESS.
                    for (int count = 0; curState == InitStatus.INPROGRESS && count < 1; count++) {
                        pendingRequests.await();
                    }
                } catch (InterruptedException e) {
                    // Avoid double-unlock by cleaning up now.
                    lock.unlock();
                    doUnlock = false;
                    log.error("checkInit: thread got interrupted, client=" + client + ", exc=", e);
                    throw new ConnectionPoolInitializerException(
                            "thread was interrupted waiting for completion of init()");
                }
                if (curState != InitStatus.SUCCEEDED) {
                    lock.unlock();
                    doUnlock = false;
                    log.info("checkInit: after waiting, init() has still failed, throwing CPIE");
                    throw new ConnectionPoolInitializerException("connections are down");
                }
                // Leave with lock so that we can unlock uniformly, after the switch.
                break;

            case FAILED:
                // If enough time has not passed, just fail immediately. After the back-off
                // period has expired, we try again.
            	long curTimeMS = getUptimeMS();
            	// Example: a failure at uptime 10,000 ms with a 5,000 ms backoff. Calls before
            	// uptime 15,000 fail here, and the first call at or after 15,000 retries.
            	if (lastFailTimeMS + backoffFailureTimeMS > curTimeMS) {
            		// It hasn't been long enough since our last failure. Fail immediately.
            		long saveLastFailTimeMS = lastFailTimeMS;
            		// There is no need to re-acquire lock before leaving this method.
            		lock.unlock();
            		doUnlock = false;
            		log.info("checkInit: we're still in backoff mode for another " + (saveLastFailTimeMS + backoffFailureTimeMS - curTimeMS) + " msecs ");
            		throw new ConnectionPoolInitializerException ("backoff mode is active");
            	}
                initThreadId = Thread.currentThread().getId();
                try {
                    performInitLocked(client);
                } finally {
                    initThreadId = null;
                }
                // Leave with lock so that we can unlock uniformly, after the switch.
                break;

            // Nothing to do. init() is not run again until reportError resets the state to START.
            case SUCCEEDED:
                // Fall through.
            default:
                break;
            }
        } finally {
            if (doUnlock) {
                lock.unlock();
            }
        }

        if (isFiner) {
            log.finer("checkInit: leave, state=" + curState);
        }
    }

    /**
     * A method called from checkInit. The lock is dropped while init() is
     * called. It's important, I think, for gracefulness to re-acquire the lock
     * before propagating a CPIE.
     * 
     * @param client
     * @throws ConnectionPoolInitializerException
     */
    void performInitLocked(ConnectionPoolInitializerClient client) throws ConnectionPoolInitializerException {
        @SuppressWarnings("unused")
        String fcn_name = "performInitLocked";
        boolean isFiner = log.isFinerEnabled();
        boolean doLock = true;


        // Set state before dropping the lock.
        curState = InitStatus.INPROGRESS;
        // Released while init() runs so that other threads can enter checkInit and wait on
        // pendingRequests instead of blocking on the lock.
        lock.unlock();

        if (isFiner) {
            log.finer("performInitLocked: enter, client=" + client);
        }

        try {
            // We don't use saveCPIE here; we pass through whatever init() throws.
            performInit(client);
            lock.lock();
            // The lock is already held; the finally clause must not take it again.
            doLock = false;

            curState = InitStatus.SUCCEEDED;
        } finally {
            // Whether init() succeeded or threw, the lock is held again on exit, so checkInit's
            // finally can release it.
            if (doLock) {
                lock.lock();
            }

            // Still INPROGRESS here means init() threw. The recorded uptime starts the backoff
            // window.
            if (curState == InitStatus.INPROGRESS) {
                curState = InitStatus.FAILED;
                lastFailTimeMS = getUptimeMS();
            }

            // Wakes every thread waiting in checkInit's INPROGRESS branch, after success and after
            // failure alike.
            pendingRequests.signalAll();
        }

        if (isFiner) {
            log.finer("performInitLocked: leave, curState=" + curState);
        }
    }

    /**
     * A method called from performInitLocked and, re-entrantly, by checkInit if
     * the client's init() is re-entrant and yet wants to establish a connection
     * as part of the construction method.
     * 
     * @param client
     * @throws ConnectionPoolInitializerException
     */
    void performInit(ConnectionPoolInitializerClient client) throws ConnectionPoolInitializerException {
        ConnectionPoolInitializerException saveCPIE = null;
        @SuppressWarnings("unused")
        String fcn_name = "performInit";
        boolean isFiner = log.isFinerEnabled();

        if (isFiner) {
            log.finer("performInit: enter, client=" + client);
        }

        // Any other Exception from init() is wrapped in a ConnectionPoolInitializerException, so
        // callers handle a single exception type.
        try {
            client.init();
        } catch (ConnectionPoolInitializerException e) {
            saveCPIE = e;
        } catch (Exception e) {
            log.warn("performInit: exception thrown from init(), throwing CPIE with InternalError", e);
            saveCPIE = new ConnectionPoolInitializerException("Exception thrown from init()", e);
        }

        if (saveCPIE != null) {
            // N.B. To be really gracious, we should ensure the lock is held
            // before throwing this.
            throw saveCPIE;
        }

        if (isFiner) {
            log.finer("performInit, leave with SUCCESS");
        }
    }

    /**
     * A method to be called by a client when it realizes that a connection to
     * an external resource has turned up as bad. If initialization had
     * succeeded, the state is reset so that the next checkInit() runs the
     * client's init() again.
     * 
     * @param client
     */
    public void reportError(ConnectionPoolInitializerClient client) {
    	try {
    		lock.lock();
            // Only SUCCEEDED is reset. A FAILED state keeps its backoff window, and a run in
            // progress is left to finish.
            if (curState == InitStatus.SUCCEEDED) {
            	curState = InitStatus.START;
            }
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * JVM uptime in milliseconds rather than wall-clock time, so changes to the system clock do
     * not shorten or stretch the backoff.
     */
    public static long getUptimeMS () {
    	return mxBean.getUptime();
    }
}
