/*
 * Holds one Result, set by the first complete call; later calls are ignored. Threads waiting in
 * result() block on the promise's monitor and are woken by notifyAll, while callbacks from
 * onComplete are kept in a list until completion and then run outside the lock. map chains a new
 * promise through onComplete, so a failure of this promise and an exception from func both become
 * a failed Result in the mapped one.
 */
package com.hp.sdn.app.sentinel.concurrency;

import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.data.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by its owner. Callbacks run on the completing thread, or at once on the
 * caller's thread when the promise is already complete.
 */
public class Promise<T> implements Future<T> {

    /**
     * Stays null until completion; it is both the completed flag and the outcome.
     */
    private Result<T> result;
    private final List<Proc1<Result<T>>> callbacks = new ArrayList<Proc1<Result<T>>>();

    public void completeWithSuccess(T value) {
        complete(Result.success(value));
    }

    void complete(Result<T> res) {
        List<Proc1<Result<T>>> toCall;
        synchronized (this) {
            // First completion wins: a second success or failure is dropped.
            if (result != null) {
                return;
            }
            result = res;
            notifyAll();
            // Copies and clears the callbacks under the lock, then calls them outside it, so
            // callbacks such as map's run without holding this promise's monitor.
            toCall = new ArrayList<Proc1<Result<T>>>(callbacks);
            callbacks.clear();
        }
        for (Proc1<Result<T>> callback : toCall) {
            callback.call(res);
        }
    }

    public void onComplete(Proc1<Result<T>> callback) {
        Result<T> res;
        synchronized (this) {
            res = result;
            // Checking and adding in one lock block means a callback is either queued before
            // complete copies the list or sees the result and runs here, so none is missed.
            if (res == null) {
                callbacks.add(callback);
                return;
            }
        }
        callback.call(res);
    }

    @Override
    public synchronized boolean isCompleted() {
        return result != null;
    }

    @Override
    public T result(long timeout, TimeUnit unit) throws Exception {
        // The deadline is fixed once, so an early wake-up waits only for the time left; for
        // example a 2 s timeout woken after 0.5 s waits about 1.5 s more.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (result == null) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
        // result is set only once, so the value seen inside the loop is the one read here; get
        // rethrows the stored exception of a failure.
        return result.get();
    }

    @Override
    public <R> Future<R> map(final Func1<? super T, ? extends R> func) {
        final Promise<R> mapped = new Promise<R>();
        onComplete(new Proc1<Result<T>>() {
            @Override
            public void call(Result<T> res) {
                try {
                    // res.get() rethrows this promise's failure, which the catch turns into a
                    // failure of the mapped promise, the same as an exception from func.
                    mapped.complete(Result.<R>success(func.apply(res.get())));
                } catch (Exception e) {
                    mapped.complete(Result.<R>failure(e));
                }
            }
        });
        return mapped;
    }
}
