package com.hp.sdn.app.sentinel.stats.cas.processor.impl;

import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

/**
 * Simple implementation of StatProcessor that simply computes the sum of counts of StatEntry
 * instances.
 */
public final class Sum extends AbstractStatProcessor<Long> {
    private long sum = 0;

    @Override
    public void update(StatEntry entry) {
        // There is no overflow check; a very large total wraps around like any long addition.
        sum += entry.getCount();
    }

    @Override
    public Long getResult() {
        return sum;
    }
}
