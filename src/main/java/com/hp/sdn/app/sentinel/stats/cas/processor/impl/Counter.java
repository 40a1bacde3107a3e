package com.hp.sdn.app.sentinel.stats.cas.processor.impl;

/**
 * Class that is very similar to AtomicLong but is not intended for concurrent access.
 */
final class Counter {
    private long value = 0;

    public Counter() {
    }

    public void increment() {
        value++;
    }

    /**
     * Adds incr as given: a negative value lowers the count, and long overflow wraps around.
     */
    public void increment(long incr) {
        value += incr;
    }

    public long getValue() {
        return value;
    }
}
