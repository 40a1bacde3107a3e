/*
 * Wraps any TimelineCache behind a read-write lock. Updates and clear take the write lock and run
 * one at a time, while getData takes the read lock so several queries may run together.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SynchronizedTimelineCache<P> implements TimelineCache<P>{

    /**
     * InMemoryHourlyStat uses this factory to wrap each of its timelines.
     */
    public static <P> SynchronizedTimelineCache<P> create(TimelineCache<P> delegate) {
        return new SynchronizedTimelineCache<>(delegate);
    }

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final TimelineCache<P> delegate;

    public SynchronizedTimelineCache(TimelineCache<P> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void update(StatEntry statEntry) {
        try {
            lock.writeLock().lock();
            delegate.update(statEntry);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void update(DNSRequestInfo reqInfo, long time) {
        try {
            lock.writeLock().lock();
            delegate.update(reqInfo, time);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        try {
            lock.writeLock().lock();
            delegate.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public FuncIterator<StatEntry> getData(P params, long startTime, long endTime) {
        try {
            lock.readLock().lock();
            // toList copies the delegate's entries while the read lock is held, so callers walk a
            // snapshot rather than the live slot maps that writers keep changing.
            return FuncIterator.create(delegate.getData(params, startTime, endTime).toList());
        } finally {
            lock.readLock().unlock();
        }
    }

}
