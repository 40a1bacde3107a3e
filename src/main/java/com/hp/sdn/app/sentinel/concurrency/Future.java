package com.hp.sdn.app.sentinel.concurrency;

import com.hp.sdn.app.sentinel.data.Func1;

import java.util.concurrent.TimeUnit;

/**
 * The result of an asynchronous computation.
 */
public interface Future<T> {

    boolean isCompleted();

    /**
     * Waits at most the given time for the result; throws the computation's exception, or a
     * TimeoutException when it is not complete by then.
     */
    T result(long timeout, TimeUnit unit) throws Exception;

    /**
     * A future of func applied to this one's value; it fails when this one or func fails.
     */
    <R> Future<R> map(Func1<? super T, ? extends R> func);
}
