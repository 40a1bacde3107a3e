package com.hp.sdn.app.sentinel.data;

/**
 * A function of one argument that may throw.
 */
public interface Func1<T, R> {
    R apply(T value) throws Exception;
}
