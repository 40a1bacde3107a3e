package com.hp.sdn.app.sentinel.data;

/**
 * Outcome of a computation: a value, or the exception that ended it.
 */
public final class Result<T> {

    private final T value;
    private final Exception error;

    private Result(T value, Exception error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> success(T value) {
        return new Result<T>(value, null);
    }

    public static <T> Result<T> failure(Exception error) {
        return new Result<T>(null, error);
    }

    /**
     * Returns the value, or throws the exception of a failed computation.
     */
    public T get() throws Exception {
        if (error != null) {
            throw error;
        }
        return value;
    }
}
