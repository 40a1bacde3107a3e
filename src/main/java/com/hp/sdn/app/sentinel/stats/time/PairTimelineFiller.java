/*
 * Timeline filler over (time, count) pairs that emits (blockTime, 0) for each block with no pair.
 */
package com.hp.sdn.app.sentinel.stats.time;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.collections.UniformPair;

public final class PairTimelineFiller extends TimelineFiller<UniformPair<Long, Long>> {

    public PairTimelineFiller(Iterable<UniformPair<Long, Long>> iterable, long startTime, long endTime, TimeBlockFactory timeBlockFactory) {
        super(iterable, startTime, endTime, timeBlockFactory);
    }

    @Override
    protected long getTime(UniformPair<Long, Long> v) {
        // The first element is compared with block starts; a time between two starts is emitted in
        // the block after it, so it should be a block start.
        return v.getFirst();
    }

    @Override
    protected UniformPair<Long, Long> emptyElement(long time) {
        return UniformPair.newInstance(time, 0L);
    }

    public static FuncIterator<UniformPair<Long, Long>> iterator(Iterable<UniformPair<Long, Long>> iterable, long startTime, long endTime, TimeBlockFactory timeBlockFactory) {
        return new PairTimelineFiller(iterable, startTime, endTime, timeBlockFactory);
    }
}
