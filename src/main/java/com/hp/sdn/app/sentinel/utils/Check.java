package com.hp.sdn.app.sentinel.utils;

/**
 * Argument checks.
 */
public final class Check {

    private Check() {
    }

    /**
     * Throws NullPointerException with the message when value is null.
     */
    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
