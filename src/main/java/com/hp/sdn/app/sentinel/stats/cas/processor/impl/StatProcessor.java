package com.hp.sdn.app.sentinel.stats.cas.processor.impl;

import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.Iterator;

/**
 * This must be implemented by different classes computing statistics. The input data is always
 * StatEntry, however the computation and the result are not specified and can be completely
 * arbitrary.
 * 
 * @param <T>
 *            - the type of result of the computation
 */
public interface StatProcessor<T> {
    /**
     * Update internal state with the data from the given input StatEntry.
     */
    void update(StatEntry entry);

    /** Calls update for each entry in the iterator */
    void update(Iterator<? extends StatEntry> entries);

    /** Calls update for each entry in the iterable */
    void update(Iterable<? extends StatEntry> entries);

    /**
     * Returns the result of computation.
     */
    T getResult();
}
