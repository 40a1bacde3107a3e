package com.hp.sdn.app.sentinel.stats.cas.processor.impl;

import com.hp.sdn.app.sentinel.collections.UniformPairComparators;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;

/**
 * Implementation of StatProcessor that sums the counters by the given TimeBlockFactory and sorts
 * the result by the key in ascending order.
 */
public final class SumByTimeInterval extends SumBy<Long> {
    private final TimeBlockFactory timeBlockFactory;

    public SumByTimeInterval(TimeBlockFactory timeBlockFactory) {
        // Results are sorted by the first element of each pair, which is the bucket time.
        super(UniformPairComparators.byFirst());
        this.timeBlockFactory = timeBlockFactory;
    }

    @Override
    Long getKey(StatEntry entry) {
        // Without a factory, every distinct timestamp is its own bucket. Otherwise the key is the
        // value of the time block that contains the entry's time.
        return timeBlockFactory == null ? entry.getTime() : timeBlockFactory.getTimeBlock(
                entry.getTime()).getValue();
    }
}
