package com.hp.sdn.app.sentinel.collections;

/**
 * A FuncIterator whose remove() is not supported.
 */
public abstract class AbstractImmutableFuncIterator<T> extends FuncIterator<T> {

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("remove() is not supported");
    }
}
