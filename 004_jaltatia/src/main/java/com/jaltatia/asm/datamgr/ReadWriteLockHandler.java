/*
 * Wraps a fair ReentrantReadWriteLock with acquire methods that first try for a bounded time, then
 * log diagnostics and block until the lock is obtained. Read attempts wait 2 seconds and write
 * attempts 5 seconds before the fallback, and the owner name only labels log lines. Each acquire
 * must be paired with the matching release on the same thread, since release simply unlocks the
 * underlying read or write lock.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockHandler extends ReentrantReadWriteLock {
    private static final long serialVersionUID = 1L;
    private  transient Logger log = AsmLogger.getLogger(ReadWriteLockHandler.class);

	private String ownerName;

	public ReadWriteLockHandler(String ownerName) {
		// Fair mode grants the lock to waiting threads roughly in arrival order, so a steady
		// stream of readers cannot starve a writer.
		super(true);
		this.ownerName = ownerName;
	}

	public void acquireReadLock() {
        final String fcn_name = "acquireReadLock";

		long oldTime = System.currentTimeMillis();

		// Try and get it first.
		try {
			if (readLock().tryLock(2, TimeUnit.SECONDS)) {
				return;
			}
		} catch (InterruptedException e) {
			log.warn("Thread " + Thread.currentThread().getId() + " " + fcn_name + "(" + ownerName + "): We were interrupted trying to get the lock.");
			// After an interrupt the lock is still taken with uninterruptible lock(), and the
			// interrupt flag is then restored so callers can see it; the method never returns
			// without the read lock.
			readLock().lock();
			Thread.currentThread().interrupt();
			
			return;
		}

		// Didn't get it.
		Thread owner = getOwner();
		Thread current = Thread.currentThread();
		// getOwner reports only the thread holding the write lock, so stacks are dumped only when
		// a writer is in the way; otherwise only the generic warning below is logged.
		if (owner != null) {
			StackTraceElement[] elements = owner.getStackTrace();
			log.warn("Thread " + current.getId() + " waited over 2 seconds to acquire READ LOCK for "
					+ ownerName + ": RLocks=" + getReadLockCount() + ":\nWe are (priority "
                    + Thread.currentThread().getPriority() + "):" + printStack(Thread.currentThread().getStackTrace()) 
                    + "\nPotential Lock Owner (priority " + owner.getPriority() 
					+ "):" + printStack(elements));
		}

		log.warn("Thread " + current.getId() + " trying to acquire read lock indefinitely now on " + ownerName + ".");
		
        // Now try a little harder. Yield maybe the owner can finish up what they are doing.
		Thread.yield();

		readLock().lock();
		
		long newTime = System.currentTimeMillis();
		// The figure leaves out the initial wait: starting at 1000 ms and locking at 3500 ms logs
		// 3500 - (1000 + 2000) = 500 ms.
		log.info("Thread " + current.getId() + " got the read lock for " + ownerName + ".  Waited a total of "
				+ (newTime - (oldTime + 2000)) + "ms after the 2 second wait to finally get it.");
	}

	public void acquireWriteLock() {
        final String fcn_name = "acquireWriteLock";
		long oldTime = System.currentTimeMillis();
		
		// Try and get it first.
		try {
			if (writeLock().tryLock(5, TimeUnit.SECONDS)) {
				return;
			}
		} catch (InterruptedException e) {
			log.warn("Thread " + Thread.currentThread().getId() + " " + fcn_name + "(" + ownerName + " " + Thread.currentThread().getId()
						+ "): We were interrupted trying to get the lock.");
			writeLock().lock();
			Thread.currentThread().interrupt();
			
			return;
		}

		// Didn't get it.
		Thread owner = getOwner();
	    Thread current = Thread.currentThread();
		if (owner != null) {
	        StackTraceElement[] elements = owner.getStackTrace();
			log.warn("Thread " + current.getId() + " waited over 5 seconds to acquire WRITE LOCK for "
					+ ownerName + ":\nWe are (priority "
					+ Thread.currentThread().getPriority() + "):"
					+ printStack(Thread.currentThread().getStackTrace()) + "\nPotential Lock Owner (priority " 
					+ owner.getPriority() + "):"
					+ printStack(elements));
		}
		
		log.warn("Thread " + current.getId() + " trying to acquire write lock indefinitely now on " + ownerName + ".");
		
		// Now try a little harder. Yield maybe the owner can finish up what they are doing (holder or some earlier
		// getting the read lock).
		Thread.yield();

		writeLock().lock();
		
		long newTime = System.currentTimeMillis();
		log.info("Thread " + current.getId() + " got the write lock for " + ownerName + ".  Waited a total of "
				+ (newTime - (oldTime + 5000)) + "ms AFTER the 5 sec wait to finally get it.");
	}

    private static String printStack(StackTraceElement[] ste) {
        StringBuffer stackTrace = new StringBuffer();
        for (StackTraceElement e : ste) {
            stackTrace.append(e.toString()+"\n");
        }
        return stackTrace.toString();
    }
    
	public void releaseReadLock() {
		readLock().unlock();
	}
	
	public void releaseWriteLock() {
		writeLock().unlock();
	}
	
	@Override
	public boolean isWriteLocked() {
		// Unlike the inherited method, this is true only when the calling thread holds the write
		// lock, not when any thread does.
		return isWriteLockedByCurrentThread();
	}
}
