/*
 * Keeps one request counter per time slot across all VLANs and turns those counters back into stat
 * entries on demand. Both update methods get the slot's RequestsCounter through getCounter, which
 * uses the inherited timeSlots store, and then add to the malicious or overall tally depending on
 * isMalicious. getData walks the slots in the requested range, oldest first, and emits one
 * SystemStatEntry per slot carrying either the malicious or the overall count.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.AbstractStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import org.joda.time.Duration;

final class SystemWideTimeline extends AbstractTimelineCache<Boolean, RequestsCounter> {

    /**
     * Stat entry for the system-wide view: it carries no VLAN data, and only its malicious flag
     * decides what its domain and threat report.
     */
    public static final class SystemStatEntry extends AbstractStatEntry {

        private final boolean malicious;

        public SystemStatEntry(long time, long count,boolean malicious) {

            super(time, count);

            this.malicious = malicious;
        }

        /**
         * Malicious entries report a fixed marker string instead of a real domain; all others
         * report null.
         */
        @Override
        public String getDomain() {
            return malicious ? "???" : null;
        }

        @Override
        public String getThreat() {
            return malicious ? "???" : null;
        }

    }

    public SystemWideTimeline(final Duration cacheDuration) {

        super(cacheDuration);
    }


    @Override
    public void update(final StatEntry entry) {

        // An aggregated entry arrives with its own count; a malicious one adds to the malicious
        // tally only, unlike the per-request path below, which adds to both.
        final RequestsCounter counter = getCounter(entry.getTime());

        if (isMalicious(entry)) counter.addMalicious(entry.getCount());
        else counter.addAll(entry.getCount());

    }


    @Override
    public void update(final DNSRequestInfo reqInfo, long time) {

        // The slot is chosen by the request's own time, not by the time argument.
        final RequestsCounter counter = getCounter(reqInfo.getTime());

        // addAll(1) runs in both branches, so the overall tally gets every request and the
        // malicious tally only the flagged ones.
        if (isMalicious(reqInfo)) {

            counter.addMalicious(1);
            counter.addAll(1);
        }
        else counter.addAll(1);

    }


    /**
     * Returns the live counter for the slot holding time, creating and registering an empty one
     * when none exists; callers change it in place, so later reads see the change.
     */
    private RequestsCounter getCounter(long time) {

        final TimeSlot<RequestsCounter> ts = timeSlots.getSlot(time);
        final RequestsCounter counter;

        if(ts != null)
            counter = ts.getValue();
        else {
            counter = new RequestsCounter();
            timeSlots.addTimeSlot(time, counter);
        }

        return counter;
    }

    private StatEntry getStatEntry(long time, long count, boolean malicious) { return new SystemStatEntry(time, count, malicious); }


    @Override
    public FuncIterator<StatEntry> getData(final Boolean malicious, long startTime, long endTime) {

        return timeSlots.
                getSlots(startTime, endTime).
                map(new Func1NE<TimeSlot<RequestsCounter>, StatEntry>() {
                    @Override
                    public StatEntry apply(final TimeSlot<RequestsCounter> slot) {

                        // One entry per slot: the flag picks which tally becomes the count and is
                        // passed on, so the entry's domain and threat follow it.
                        return getStatEntry(
                                slot.time,
                                malicious ? slot.getValue().malicious.get() : slot.getValue().all.get(),
                                malicious);
                    }
                });
    }

}
