/*
 * Stores values keyed by time block in a linked list ordered newest first, and lets callers look
 * up, insert and range-scan them. Each time passed in is first reduced through the hourly
 * TimeBlockFactory, so all times giving the same block value share one slot. Insertion first
 * evicts slots older than the cache duration, then places the new slot so that the descending
 * order holds. Both getSlot's early exit and cleanup's tail removal rely on that order.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Predicate;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;
import com.hp.sdn.app.sentinel.stats.time.TimeBlocks;

import java.util.LinkedList;
import java.util.ListIterator;

import org.joda.time.Duration;

final class TimeSlots<T> {

    static <T> TimeSlots<T> create(final Duration cacheDuration) {
        return new TimeSlots<T>(cacheDuration);
    }


    private final TimeBlockFactory tbf = TimeBlocks.HOUR;

    // Slots are kept newest first.
    private final LinkedList<TimeSlot<T>> timeSlots = new LinkedList<TimeSlot<T>>();

    private final long cacheDuration;

    TimeSlots(final Duration cacheDuration) {

        // Kept in milliseconds so cleanup can subtract it from System.currentTimeMillis().
        this.cacheDuration = cacheDuration.getMillis();
    }

    public TimeSlot<T> getSlot(long time) {

        final long tm = tbf.getTimeBlock(time).getValue();

        for (TimeSlot<T> ts : timeSlots) {
            if (tm == ts.time) return ts;
            else
            if (tm > ts.time) break;
        }

        return null;
    }


    public void addTimeSlot(long time, T value) {

        cleanup();

        final long tm = tbf.getTimeBlock(time).getValue();

        final TimeSlot<T> newTs = TimeSlot.create(tm, value);

        final ListIterator<TimeSlot<T>> iter = timeSlots.listIterator();

        while (iter.hasNext()) {

            final TimeSlot<T> ts = iter.next();

            // A slot with the same key is replaced and its old value dropped; the timelines here
            // only insert after getSlot has returned null.
            if (tm == ts.time) {
                iter.set(newTs);
                return;
            }
            else
            if (tm > ts.time) {
                // Step back over the older slot so that add inserts before it; e.g. adding 200 to
                // 300, 100 visits 300, then 100, and yields 300, 200, 100.
                iter.previous();
                iter.add(newTs);
                return;
            }
        }

        // The list is empty or the key is older than every slot, so the new slot goes at the tail.
        iter.add(newTs);
    }

    public FuncIterator<TimeSlot<T>> getSlots(final long startTime, final long endTime) {

        final long start = tbf.getTimeBlock(startTime).getValue();
        final long end = tbf.getTimeBlock(endTime).getValue();

        // Iterates oldest first; both ends of the range are inclusive and compared on block keys,
        // so a start time inside a block still includes that block.
        return FuncIterator.create(timeSlots.descendingIterator()).filter(new Predicate<TimeSlot<?>>() {
            @Override
            public final boolean test(final TimeSlot<?> ts) {
                return ts.time >= start && ts.time <= end;
            }
        });

    }

    private void cleanup() {

        // Eviction only happens on insertion, so reads can still return stale slots until the next
        // add.
        final long removeBefore = System.currentTimeMillis() - cacheDuration;

        for(;;) {

            final TimeSlot<T> ts = timeSlots.peekLast();

            // The tail holds the oldest slot, so removal stops at the first slot that is recent
            // enough.
            if (ts == null || ts.time >= removeBefore) break;

            timeSlots.removeLast();
        }
    }

    public void clear() { timeSlots.clear(); }

}
