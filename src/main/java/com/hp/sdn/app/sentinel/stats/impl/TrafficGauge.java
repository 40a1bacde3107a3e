package com.hp.sdn.app.sentinel.stats.impl;

/**
 * Gauge for current traffic rate computation. Previous counter value and delta is held by a single instance.
 */
public class TrafficGauge {
    private long delta;
    private long prevCount;

    public TrafficGauge(long delta, long prevCount) {
        this.delta = delta;
        this.prevCount = prevCount;
    }

    /**
     * A smaller count is ignored and both fields stay unchanged. For example, prev 100 and next
     * 160 give delta 60; a following 50 keeps delta 60.
     */
    public void update(long nextCount) {
        if (this.prevCount <= nextCount) {
            this.delta = nextCount - this.prevCount;
            this.prevCount = nextCount;
        }
    }

    /**
     * After a reset, the next update reports the whole counter as delta.
     */
    public void reset() {
        this.delta = 0;
        this.prevCount = 0;
    }

    public long delta() {
        return this.delta;
    }
    @Override
    public String toString() {
        return "GaugeValue{" +
                "delta=" + delta +
                ", prevCount=" + prevCount +
                '}';
    }
}
