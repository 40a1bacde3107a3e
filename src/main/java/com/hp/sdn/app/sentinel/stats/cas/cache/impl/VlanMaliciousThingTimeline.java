/*
 * Counts malicious traffic per time slot, per VLAN and per string value. Subclasses choose the
 * value, a domain or a threat, and the entry type built from the counts. Both public update
 * methods pass only the inputs that isMalicious accepts into the private update. That method finds
 * or creates the slot, then the VLAN's map, then the value's counter. getData reads these nested
 * maps back as one entry per value for a single VLAN.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;

abstract class VlanMaliciousThingTimeline extends AbstractTimelineCache<Integer, Map<Integer, Map<String, AtomicLong>>> {

    public VlanMaliciousThingTimeline(final Duration cacheDuration) {

        super(cacheDuration);
    }

    /**
     * Subclass hooks: returning null skips an input, and getStatEntry wraps a counted value back
     * into an entry.
     */
    abstract String getValue(StatEntry entry);
    abstract String getValue(DNSRequestInfo reqInfo);
    abstract StatEntry getStatEntry(long time, long count, int vlanID, String value);

    @Override
    public void update(final StatEntry entry) {

        if (isMalicious(entry)) {
            // Non-malicious aggregated entries are ignored entirely here.
            update(entry.getTime(), entry.getVlan(), getValue(entry), entry.getCount());
        }
    }


    @Override
    public void update(final DNSRequestInfo reqInfo, long time) {

        if (isMalicious(reqInfo)) {
            // Each request adds one, keyed by the request's own time.
            update(reqInfo.getTime(), reqInfo.getVlan(), getValue(reqInfo), 1);
        }
    }

    private void update(final long time, final int vlanID, final String value, final long count) {

        // Inputs without a usable value are dropped before any slot is created, so they leave no
        // empty slots behind.
        if(value == null) return;

        final TimeSlot<Map<Integer, Map<String, AtomicLong>>> ts = timeSlots.getSlot(time);

        final Map<Integer, Map<String, AtomicLong>> vlanMap;

        if (ts != null) vlanMap = ts.getValue();
        else {
            vlanMap = new HashMap<>();

            timeSlots.addTimeSlot(time, vlanMap);
        }


        // Nested maps are created lazily; e.g. the first count for VLAN 5 and value x in a new
        // slot creates the slot map, then VLAN 5's map, then a new counter before count is added.
        Map<String, AtomicLong> valuesMap = vlanMap.get(vlanID);

        if (valuesMap == null) {
            valuesMap = new HashMap<>();
            vlanMap.put(vlanID, valuesMap);
        }

        AtomicLong counter = valuesMap.get(value);

        if (counter == null) {
            counter = new AtomicLong();
            valuesMap.put(value, counter);
        }

        counter.addAndGet(count);
    }

    @Override
    public FuncIterator<StatEntry> getData(final Integer vlanID, long startTime, long endTime) {

        return timeSlots.
                getSlots(startTime, endTime).
                flatMap2(new Func1NE<TimeSlot<Map<Integer, Map<String, AtomicLong>>>, List<StatEntry>>() {
                    @Override
                    public List<StatEntry> apply(final TimeSlot<Map<Integer, Map<String, AtomicLong>>> slot) {

                        // Slots where the VLAN saw nothing yield no entries, unlike VlanTimeline,
                        // which still emits an entry for every slot.
                        final Map<String, AtomicLong> values = slot.value.get(vlanID);

                        if (values == null) return Collections.emptyList();

                        final List<StatEntry> res = new LinkedList<>();

                        // One entry per value, in HashMap iteration order, which is unspecified.
                        for (Map.Entry<String, AtomicLong> entry : values.entrySet()) {
                            res.add(getStatEntry(slot.time, entry.getValue().get(), vlanID, entry.getKey()));
                        }

                        return res;
                    }
                });
    }

}
