package com.hp.sdn.app.sentinel.data;

/**
 * A function of one argument that throws no checked exception.
 */
public interface Func1NE<T, R> extends Func1<T, R> {
    @Override
    R apply(T value);
}
