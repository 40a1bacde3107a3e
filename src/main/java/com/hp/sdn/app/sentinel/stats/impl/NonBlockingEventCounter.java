/*
 * Samples a Dropwizard Meter once per second on a dedicated single-thread scheduler and turns the
 * meter's running total into a per-sample count, which callers read as the current value. The
 * largest sample seen is kept as a maximum until resetMax clears it. Sampling starts in the
 * constructor, so both values read 0 until the first tick, and stop must be called to end the
 * scheduler thread.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import com.codahale.metrics.Meter;
import com.hp.util.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class NonBlockingEventCounter {

    private final Meter counterProvider;
    private final AtomicLong maxEventsPerSecond = new AtomicLong(0);
    private final AtomicLong currentCounter = new AtomicLong(0);

    private final ScheduledExecutorService ses = Executors
            .newSingleThreadScheduledExecutor(NamedThreadFactory
                    .namedThreads("sen-gauge-counter"));
    private final long timeout = 1; /*seconds*/

    public NonBlockingEventCounter(Meter counterProvider) {
        this.counterProvider = counterProvider;
        ses.scheduleAtFixedRate(new MeterSampler(), 0, 1, TimeUnit.SECONDS);
    }

    public long getCurrent() {
        return currentCounter.get();
    }

    public long getMax() {
        return maxEventsPerSecond.get();
    }

    public void resetMax() {
        maxEventsPerSecond.set(0);
    }

    /**
     * Runs only on the scheduler thread. The gauge keeps state between ticks, so each run feeds it
     * the meter's cumulative count and takes its delta as the new sample.
     */
    private class MeterSampler implements Runnable {

        private final TrafficGauge tg = new TrafficGauge(0, 0);


        @Override
        public void run() {
            long sum = counterProvider.getCount();
            tg.update(sum);
            final long count = tg.delta();
            //we record new MAX occurred in the last second
            if (maxEventsPerSecond.get() < count) { maxEventsPerSecond.set(count); }
            currentCounter.set(count);
        }
    }

    public void stop() {
        ses.shutdown();
        try {
            ses.awaitTermination(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
    }
}
