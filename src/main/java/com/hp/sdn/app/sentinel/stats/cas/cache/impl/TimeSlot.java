/*
 * Pairs a slot key with the value accumulated for it; the fields are final, but the value object
 * is shared and changed in place by the timeline that owns it.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

final class TimeSlot<T> {
    static <T> TimeSlot<T> create(long time, T value) { return new TimeSlot<T>(time, value); }

    public final long time;
    public final T value;

    TimeSlot(final long time, final T value) {

        this.time = time;
        this.value = value;
    }

    T getValue() { return value; }

}
