package com.hp.sdn.app.sentinel.stats.cas.processor.impl;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.GroupSelector;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.Comparator;

/**
 * Implementation of StatProcessor that sums the counters by arbitrary aspect of data computed by
 * the passed GroupSelector and, if a comparator is given, sorts the result with it.
 */
public final class SumByGroupSelector<T> extends SumBy<T> {
    private final GroupSelector<T> selector;

    public SumByGroupSelector(GroupSelector<T> selector) {
        this(selector, null);
    }

    /**
     * A null comparator leaves groups in the order they were first seen.
     */
    public SumByGroupSelector(GroupSelector<T> selector, Comparator<UniformPair<T, Long>> comparator) {
        super(comparator);
        this.selector = selector;
    }

    public static final <T> SumByGroupSelector<T> create(GroupSelector<T> selector) {
        return new SumByGroupSelector<>(selector);
    }

    public static final <T> SumByGroupSelector<T> create(GroupSelector<T> selector,
            Comparator<UniformPair<T, Long>> comparator) {
        return new SumByGroupSelector<>(selector, comparator);
    }

    @Override
    T getKey(StatEntry entry) {
        // Whatever the selector returns, including null, becomes the grouping key. Its equals and
        // hashCode decide which entries are summed together.
        return selector.getGroup(entry);
    }
}
