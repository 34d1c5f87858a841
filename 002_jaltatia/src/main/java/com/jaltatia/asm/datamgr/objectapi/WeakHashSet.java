package com.jaltatia.asm.datamgr.objectapi;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A Set that holds its elements weakly: an element no one else refers to drops out.
 * Single operations lock the set (DMFactory shares one between threads); iterating callers lock
 * it themselves. Iteration may meet an element already collected (null).
 */
public class WeakHashSet<E> extends AbstractSet<E> implements Set<E> {

    private final Set<E> backing = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

    @Override
    public Iterator<E> iterator() {
        return backing.iterator();
    }

    @Override
    public synchronized int size() {
        return backing.size();
    }

    @Override
    public synchronized boolean add(E e) {
        return backing.add(e);
    }

    @Override
    public synchronized boolean remove(Object o) {
        return backing.remove(o);
    }

    @Override
    public synchronized boolean contains(Object o) {
        return backing.contains(o);
    }

    @Override
    public synchronized void clear() {
        backing.clear();
    }
}
