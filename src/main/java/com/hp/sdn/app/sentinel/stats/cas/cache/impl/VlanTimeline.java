/*
 * Keeps an overall and a malicious request counter per VLAN in each time slot, and reads back one
 * VLAN's series on demand. Both update methods go through getCounter, which finds or creates the
 * slot and then the VLAN's RequestsCounter. They then add to the tallies according to isMalicious.
 * getData uses VlanTimelineParams to pick the VLAN and the tally to report, and emits one
 * VlanStatEntry per slot in range, oldest first.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.AbstractStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.Duration;

final class VlanTimeline extends AbstractTimelineCache<VlanTimeline.VlanTimelineParams, Map<Integer, RequestsCounter>> {

    /**
     * Per-VLAN result entry; its domain and threat are always the same fixed marker string,
     * because these counts are not broken down by either.
     */
    private static final class VlanStatEntry extends AbstractStatEntry {

        private final int vlan;

        public VlanStatEntry(long time, long count, int vlan) {
            super(time, count);
            this.vlan = vlan;
        }

        @Override
        public int getVlan() { return vlan; }

        @Override
        public String getDomain() {
            return "???";
        }

        @Override
        public String getThreat() {
            return "???";
        }

    }

    /**
     * Query selector for getData: which VLAN to read, and whether to report the malicious tally
     * instead of the overall one.
     */
    public static final class VlanTimelineParams {

        public final int vlanID;
        public final boolean malicious;

        public VlanTimelineParams(final int vlanID, final boolean malicious) {

            this.vlanID = vlanID;
            this.malicious = malicious;
        }

    }

    public VlanTimeline(final Duration cacheDuration) {

        super(cacheDuration);
    }

    @Override
    public void update(final StatEntry entry) {

        final RequestsCounter counter = getCounter(entry.getTime(), entry.getVlan());

        // As in the system-wide view, an aggregated malicious entry adds to the malicious tally
        // only, while a single malicious request below adds to both.
        if (isMalicious(entry)) counter.addMalicious(entry.getCount());
        else counter.addAll(entry.getCount());

    }

    @Override
    public void update(final DNSRequestInfo reqInfo, long time) {

        // The slot follows the request's own time, not the time argument.
        final RequestsCounter counter = getCounter(reqInfo.getTime(), reqInfo.getVlan());

        if(isMalicious(reqInfo)) {

            counter.addMalicious(1);
            counter.addAll(1);
        }
        else counter.addAll(1);

    }

    /**
     * Returns the live counter for this VLAN in the slot for time, creating the slot map and the
     * counter as needed; callers update it in place.
     */
    private RequestsCounter getCounter(final long time, final int vlanId) {

        final TimeSlot<Map<Integer, RequestsCounter>> ts = timeSlots.getSlot(time);

        Map<Integer, RequestsCounter> value;

        if (ts != null) value = ts.getValue();
        else {
            value = new HashMap<>();
            timeSlots.addTimeSlot(time, value);
        }

        RequestsCounter counter = value.get(vlanId);

        if (counter == null) {
            counter = new RequestsCounter();
            value.put(vlanId, counter);
        }

        return counter;
    }

    @Override
    public FuncIterator<StatEntry> getData(final VlanTimelineParams params, long startTime, long endTime) {

        return timeSlots.
                getSlots(startTime, endTime).
                map(new Func1NE<TimeSlot<Map<Integer, RequestsCounter>>, StatEntry>() {
                    @Override
                    public StatEntry apply(final TimeSlot<Map<Integer, RequestsCounter>> slot) {

                        // A VLAN absent from a slot gets a fresh counter, so every slot in range
                        // still yields an entry instead of being skipped.
                        final RequestsCounter counter = slot.getValue().get(params.vlanID);

                        return getStatEntry(
                                slot.time,
                                params.vlanID,
                                params.malicious,
                                counter == null ? new RequestsCounter() : counter);
                    }
                });
    }

    /**
     * The malicious flag only chooses which tally becomes the count; the entry itself does not
     * record the flag.
     */
    private StatEntry getStatEntry(long time, int vlanID, boolean malicious, RequestsCounter requestsCounter) {
        return new VlanStatEntry(time,  malicious ? requestsCounter.malicious.get() : requestsCounter.all.get(), vlanID);
    }

}
