/*
 * Declares sleeping and the creation of named threads with a chosen daemon flag.
 */
package com.jaltatia.javafacade;

public interface ThreadFacade {
    public void sleep(long timeInMilliseconds) throws InterruptedException;
    public Thread createThread(Runnable r, String threadId, boolean isDaemon);
}
