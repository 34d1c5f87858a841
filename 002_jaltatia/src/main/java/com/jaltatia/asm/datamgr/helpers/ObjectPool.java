package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A simple, fixed-size Stack-based Object Pool
 * Pooling is for the API code, NOT for the returned object itself
 */
public class ObjectPool<T> {
	
	/**
	 * A generic "constructor"
	 */
	public static interface ObjectAllocator<T, E extends Exception> {
		public T allocate() throws E;
	}
	
	private static final Logger log = AsmLogger.getLogger(ObjectPool.class);

	/**
	 * Used as a LIFO stack: push and pop work at the head, so the most recently released object is
	 * reused first.
	 */
	private ArrayDeque<T> pool;
	/**
	 * The default is read from ObjectPoolUtils.POOL_SIZE when the pool is created.
	 */
	private int maxPoolSize = ObjectPoolUtils.POOL_SIZE;
	private String name;

	/**
	 * Create an ObjectPool of the designated maxPoolSize size
	 */
	public ObjectPool(String name, int maxPoolSize) { 
		super(); 
		pool = new ArrayDeque<T>();
		this.name = name;
		this.maxPoolSize = maxPoolSize; 
	}

	/**
	 * Create an ObjectPool of the default size
	 */
	public ObjectPool(String name) { 
		super(); 
		pool = new ArrayDeque<T>();
		this.name = name;
	}

	/**
	 * Set the maximum size of the Pool. Pool is not resized. If size is exceeded, object not returned to pool.
	 */
	public void setMaxPoolSize(int maxPoolSize ) {
		this.maxPoolSize = maxPoolSize;		
	}
	
	/**
	 * Get an object, allocate if required
	 */
	public <E extends Exception> T get(ObjectAllocator<T, E> allocator) throws E {
		// The allocator runs while holding the pool lock, so concurrent gets wait for any slow
		// allocation.
		synchronized(pool) {
			if(!pool.isEmpty()) {
				return pool.pop();
			}
			return allocator.allocate();
		}
	}

	/**
	 * Return/add an already created object to the pool
	 */
	public void release(T t)
	{
		final String fcn_name = "release";
        String infoMsg = null;
        boolean alreadyReleased=false;
		if(t==null)
		{
			// ArrayDeque cannot hold null elements.
			throw new IllegalArgumentException("Cannot release a null object");
		}
		synchronized(pool) {
			// Identity, not equals, detects a double release; the scan is linear in the pool size.
			Iterator<T> iterator = pool.iterator();
			while (iterator.hasNext()) {
				T p = iterator.next();
				if (p == t) {
					infoMsg = ": attempt to release an already released object to pool " + name + ", object="+t; 
					alreadyReleased=true;
				}
			}
			if(!alreadyReleased) {
				// A full pool drops the object; the limit is checked only here, so lowering it
				// never shrinks an existing pool.
				if(pool.size()>=maxPoolSize) {
					infoMsg = ": pool " + name + " is full with " + pool.size()+ ", pool.size=" + pool.size();
				} else {
					pool.push(t);
				}
			}
		}
		if (infoMsg != null) {
			log.info(fcn_name + infoMsg);
		}
	}

}
