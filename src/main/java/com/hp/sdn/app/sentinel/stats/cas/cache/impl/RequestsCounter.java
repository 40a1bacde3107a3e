/*
 * Two atomic running totals, all and malicious, each added to on its own, so a reader may see one
 * updated before the other.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import java.util.concurrent.atomic.AtomicLong;

final class RequestsCounter {

    public final AtomicLong all = new AtomicLong();
    public final AtomicLong malicious = new AtomicLong();

    public void addAll(long value) {
        all.addAndGet(value);
    }

    public void addMalicious(long value) {
        malicious.addAndGet(value);
    }

}
