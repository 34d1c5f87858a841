package com.jaltatia.asm.datamgr;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This is the implementation of a Thread safe object, that supports
 * read/write locks around member access.
 *
 */
public class Lockable
    implements Serializable
{

    private static final long       serialVersionUID    = -7448971571863018157L;
    private String                  ownerName;

    /**
     * Not serialized; recreated in readObject.
     */
    private transient ReadWriteLockHandler       lock;

    /**
     * Constructor requires a name for the owner
     *
     * @param ownerName
     */
    public Lockable( String ownerName )
        {
            super();

            this.ownerName    = ownerName;
            // The lock is transient and keyed by owner name, so it is created here and again in
            // readObject.
            this.lock         = new ReadWriteLockHandler(ownerName);
        }


    /**
     * The default read object does not require the call to the constructor
     * So we need to redo locks
     * @param ois
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    	 ois.defaultReadObject();
    	 // Without this, a deserialized object would have a null lock and every acquire or release
    	 // would throw NullPointerException.
    	 this.lock         = new ReadWriteLockHandler(ownerName);
    }


    /**
     * Acquires the read lock
     */
    public void acquireReadLock()
        {
            lock.acquireReadLock();
        }


    /**
     * Acquires the write lock
     */
    public void acquireWriteLock()
        {
            lock.acquireWriteLock();
        }


    /**
     * Releases the read lock
     */
    public void releaseReadLock()
        {
            lock.releaseReadLock();
        }


    /**
     * Release the write lock
     */
    public void releaseWriteLock()
        {
            lock.releaseWriteLock();
        }
}
