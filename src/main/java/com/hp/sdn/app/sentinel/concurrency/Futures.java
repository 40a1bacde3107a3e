package com.hp.sdn.app.sentinel.concurrency;

/**
 * Factories of futures.
 */
public final class Futures {

    private Futures() {
    }

    /**
     * An already completed future holding value.
     */
    public static <T> Future<T> success(T value) {
        Promise<T> promise = new Promise<T>();
        promise.completeWithSuccess(value);
        return promise;
    }
}
