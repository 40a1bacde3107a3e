/*
 * Enumerates the kinds of aggregated statistic, pairing each with a recipe for building its
 * Aggregator and with the time granularities it is stored at. Each constant's constructor sorts
 * its granularities from shortest to longest block and freezes the list, so index 0 is the finest
 * and the last index the coarsest. createAggregator runs the stored recipe for one granularity,
 * handing a freshly built data factory to SimpleCounterAggregator.create.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.Aggregator;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.DomainDataFactory;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.FullDataFactory;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.GroupDataFactory;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.SimpleCounterAggregator;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.ThreatDataFactory;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.TotalDataFactory;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.VlanDataFactory;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.time.TimeBlock;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum EntryType {
    /**
     * Only full lists two granularities; every other constant is stored at hour alone, so its
     * minimum and maximum granularity are the same.
     */
    full(Builders.fullBuilder, StoredTimeBlocks.hour, StoredTimeBlocks.local_day),
    count(Builders.countBuilder, StoredTimeBlocks.hour),
    domain(Builders.domainBuilder, StoredTimeBlocks.hour),
    group(Builders.groupBuilder, StoredTimeBlocks.hour),
    vlan(Builders.vlanBuilder, StoredTimeBlocks.hour),
    threat(Builders.threatBuilder, StoredTimeBlocks.hour);

    private final List<StoredTimeBlocks> granularities;
    private final Func1NE<StoredTimeBlocks, Aggregator> aggregatorBuilder;

    /**
     * Holds the builder functions outside the enum because enum constants are constructed before
     * the enum's own static fields are set, so a static field of EntryType would still be null
     * when passed to a constant; this nested class is initialised on first access, during those
     * constructor calls.
     */
    static final class Builders {
        private static final Func1NE<StoredTimeBlocks, Aggregator> fullBuilder =
            new Func1NE<StoredTimeBlocks, Aggregator>() {
            @Override
            public Aggregator apply(StoredTimeBlocks stb) {
                return SimpleCounterAggregator.create(new FullDataFactory(stb));
            }
        };
        private static final Func1NE<StoredTimeBlocks, Aggregator> countBuilder =
            new Func1NE<StoredTimeBlocks, Aggregator>() {
            @Override
            public Aggregator apply(StoredTimeBlocks stb) {
                return SimpleCounterAggregator.create(new TotalDataFactory(stb));
            }
        };
        private static final Func1NE<StoredTimeBlocks, Aggregator> groupBuilder =
            new Func1NE<StoredTimeBlocks, Aggregator>() {
            @Override
            public Aggregator apply(StoredTimeBlocks stb) {
                return SimpleCounterAggregator.create(new GroupDataFactory(stb));
            }
        };
        private static final Func1NE<StoredTimeBlocks, Aggregator> vlanBuilder =
            new Func1NE<StoredTimeBlocks, Aggregator>() {
            @Override
            public Aggregator apply(StoredTimeBlocks stb) {
                return SimpleCounterAggregator.create(new VlanDataFactory(stb));
            }
        };
        private static final Func1NE<StoredTimeBlocks, Aggregator> threatBuilder =
            new Func1NE<StoredTimeBlocks, Aggregator>() {
            @Override
            public Aggregator apply(StoredTimeBlocks stb) {
                // threat and domain pass CounterType.malicious as a second argument to create,
                // unlike the other four builders.
                return SimpleCounterAggregator.create(new ThreatDataFactory(stb), CounterType.malicious);
            }
        };
        private static final Func1NE<StoredTimeBlocks, Aggregator> domainBuilder =
            new Func1NE<StoredTimeBlocks, Aggregator>() {
            @Override
            public Aggregator apply(StoredTimeBlocks stb) {
                return SimpleCounterAggregator.create(new DomainDataFactory(stb), CounterType.malicious);
            }
        };
    }
    EntryType(Func1NE<StoredTimeBlocks, Aggregator> aggregatorBuilder, StoredTimeBlocks... granularity) {
        this.aggregatorBuilder = aggregatorBuilder;
        List<StoredTimeBlocks> list = Arrays.asList(granularity);
        // Sorts ascending by block length measured at time 0, as the gap between the block
        // StoredTimeBlocks gives for 0L and the block after it; a granularity whose length varies
        // over time is ranked only by that first block. The Arrays.asList view is backed by the
        // varargs array and supports set, so sorting in place works.
        Collections.sort(list, new Comparator<StoredTimeBlocks>() {
            private final long length(StoredTimeBlocks tbf) {
                TimeBlock tb = tbf.getTimeBlock(0L);
                return tb.next().getValue() - tb.getValue();
            }
            @Override
            public int compare(StoredTimeBlocks o1, StoredTimeBlocks o2) {
                return Long.compare(length(o1), length(o2));
            }
        });

        this.granularities = Collections.unmodifiableList(list);
    }

    public StoredTimeBlocks getMaxGranularity() {
        return granularities.get(granularities.size() - 1);
    }
    public StoredTimeBlocks getMinGranularity() {
        return granularities.get(0);
    }
    public StoredTimeBlocks getGranularity(int idx) {
        // Returns null instead of throwing for an index outside 0 to size minus 1; for example
        // getGranularity(1) on count gives null.
        return (idx >= 0 && idx < granularities.size()) ? granularities.get(idx) : null;
    }
    public List<StoredTimeBlocks> getGranularities() {
        return granularities;
    }
    public Aggregator createAggregator(StoredTimeBlocks stb) {
        return aggregatorBuilder.apply(stb);
    }
}
