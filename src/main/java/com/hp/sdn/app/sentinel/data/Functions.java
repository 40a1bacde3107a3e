/*
 * Supplies one shared identity function, cast to whatever type the caller needs.
 */
package com.hp.sdn.app.sentinel.data;

/**
 * Common functions.
 */
public final class Functions {

    private static final Func1NE<Object, Object> IDENTITY = new Func1NE<Object, Object>() {
        @Override
        public Object apply(Object value) {
            return value;
        }
    };

    private Functions() {
    }

    /**
     * Returns its argument unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> Func1NE<T, T> identity() {
        // The unchecked cast holds because the function returns its argument untouched, so its
        // output always has the input's type.
        return (Func1NE<T, T>) IDENTITY;
    }
}
