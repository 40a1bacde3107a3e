package com.hp.sdn.app.sentinel.data;

/**
 * A function of no arguments.
 */
public interface Func0<R> {
    R apply();
}
