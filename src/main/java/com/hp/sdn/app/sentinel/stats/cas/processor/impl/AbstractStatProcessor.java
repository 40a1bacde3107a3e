/*
 * Both bulk update forms are final and pass each entry, in iteration order, to the single-entry
 * update that subclasses supply; the Iterable form goes through the Iterator form.
 */
package com.hp.sdn.app.sentinel.stats.cas.processor.impl;

import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.Iterator;

/**
 * Base class for most implementations of {@link StatProcessor}
 */
public abstract class AbstractStatProcessor<T> implements StatProcessor<T> {

    @Override
    public final void update(Iterator<? extends StatEntry> entries) {
        while (entries.hasNext()) {
            update(entries.next());
        }
    }

    @Override
    public final void update(Iterable<? extends StatEntry> entries) {
        update(entries.iterator());
    }
}
