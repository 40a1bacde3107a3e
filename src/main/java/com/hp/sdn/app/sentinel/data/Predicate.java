package com.hp.sdn.app.sentinel.data;

/**
 * A condition on one value.
 */
public interface Predicate<T> {
    boolean test(T value);
}
