/*
 * Counts malicious traffic per group name in time slots. Each malicious stat entry adds its own
 * count, and each malicious DNS request adds one, to its group's counter in the slot for its time.
 * getData turns every slot in the range into one GroupStatEntry per group, holding the slot time
 * and the current count.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.AbstractStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;

final class GroupsMaliciousTimeline
        extends AbstractTimelineCache<Void, Map<String, AtomicLong>> {


    /**
     * Result record that exposes only the group name, alongside the time and count held by
     * AbstractStatEntry.
     */
    private final static class GroupStatEntry extends AbstractStatEntry {
        private final String group;

        public GroupStatEntry(long time, long count, String group) {
            super(time, count);
            this.group = group;
        }

        @Override
        public String getGroupName() {
            return group;
        }
    }

    GroupsMaliciousTimeline(Duration cacheDuration) {
        super(cacheDuration);
    }

    @Override
    public void update(StatEntry statEntry) {
        if (isMalicious(statEntry)) {
            update(statEntry.getTime(),statEntry.getGroupName(), statEntry.getCount());
        }
    }

    @Override
    public void update(DNSRequestInfo reqInfo, long time) {
        if(isMalicious(reqInfo)) {
            update(reqInfo.getTime(), reqInfo.getGroupName(), 1L);
        }
    }

    private void update(long time, String groupNameIn, long count) {
        // Requests and entries without a group are all counted under the empty-string key, so no
        // null group name reaches the map or the output.
        String groupName = groupNameIn == null ? "" : groupNameIn;

        Map<String, AtomicLong> value;
        // Uses the same find-or-create pattern as the end point timeline: a missing slot gets a
        // new empty map registered for this time.
        TimeSlot<Map<String, AtomicLong>> ts = timeSlots.getSlot(time);

        if(ts != null) {
            value = ts.getValue();
        } else {
            value = new HashMap<>();
            timeSlots.addTimeSlot(time,value);
        }

        AtomicLong counter = value.get(groupName);
        if (counter == null) {
            counter = new AtomicLong();
            value.put(groupName, counter);
        }
        // Adds to any earlier total; for example, three malicious requests for one group in one
        // slot leave 3.
        counter.getAndAdd(count);

    }


    @Override
    public FuncIterator<StatEntry> getData(Void params, long startTime, long endTime) {
        return timeSlots.getSlots(startTime, endTime)
                .flatMap2(new Func1NE<TimeSlot<Map<String, AtomicLong>>,
                                      List<StatEntry>>() {
                    @Override
                    public List<StatEntry> apply(TimeSlot<Map<String, AtomicLong>> slot) {
                        List<StatEntry> list = new LinkedList<>();
                        for (Map.Entry<String, AtomicLong> entry : slot.value.entrySet()) {
                            // Counts are copied out at read time, so later updates do not change
                            // the returned entries.
                            list.add(getStatEntry(slot.time,entry.getValue().get(), entry.getKey()));
                        }
                        return list;
                    }
                });
    }

    private StatEntry getStatEntry(long time, long count, String groupName)  {
        return new GroupStatEntry(time, count, groupName);
    }

}
