/*
 * Implements ThreadFacade using Thread directly; createThread returns the thread unstarted.
 */
package com.jaltatia.javafacade.impl;

import com.jaltatia.javafacade.ThreadFacade;

public class ThreadFacadeImpl implements ThreadFacade {
    protected ThreadFacadeImpl() {}

    @Override
    public void sleep(long timeInMilliseconds) throws InterruptedException {
        Thread.sleep(timeInMilliseconds);
    }

    @Override
    public Thread createThread(Runnable r, String threadId, boolean isDaemon) {
        Thread t = new Thread(r, threadId);
        // The daemon flag is set here because setDaemon must be called before the caller starts
        // the thread.
        t.setDaemon(isDaemon);
        return t;
    }
}
