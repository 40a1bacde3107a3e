package com.hp.sdn.app.sentinel.data;

/**
 * A procedure of one argument.
 */
public interface Proc1<T> {
    void call(T value);
}
