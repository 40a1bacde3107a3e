package com.hp.sdn.app.sentinel.stats.cas.processor.impl;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * StatProcessor that, for each received input data StatEntry computes the key using the abstract
 * method {@link #getKey(StatEntry)} and sums the counter of the entry by the key. The abstract
 * method should be implemented using arbitrary logics thus allowing to sum by arbitrary aspect of
 * input StatEntry.
 */
public abstract class SumBy<T> extends AbstractStatProcessor<List<UniformPair<T, Long>>> {
    /**
     * LinkedHashMap keeps keys in the order first seen, which is the result order when no
     * comparator is given.
     */
    private final Map<T, Counter> map = new LinkedHashMap<>();
    private final Comparator<UniformPair<T, Long>> comparator;

    SumBy() {
        this(null);
    }

    SumBy(Comparator<UniformPair<T, Long>> comparator) {
        this.comparator = comparator;
    }

    /**
     * Called once per entry. Keys that are equal by equals and hashCode are summed together, and
     * null is a valid key.
     */
    abstract T getKey(StatEntry entry);

    @Override
    public final void update(StatEntry entry) {
        T key = getKey(entry);
        Counter counter = map.get(key);
        if (counter == null) {
            counter = new Counter();
            map.put(key, counter);
        }
        counter.increment(entry.getCount());
    }

    @Override
    public List<UniformPair<T, Long>> getResult() {
        // Builds a fresh list from the current counters, so repeated calls are allowed and later
        // updates show up in them.
        ArrayList<UniformPair<T, Long>> list = new ArrayList<>(map.size());
        for (Map.Entry<T, Counter> entry : map.entrySet()) {
            list.add(UniformPair.newInstance(entry.getKey(), entry.getValue().getValue()));
        }
        if (comparator != null) {
            Collections.sort(list, comparator);
        }
        return list;
    }
}
