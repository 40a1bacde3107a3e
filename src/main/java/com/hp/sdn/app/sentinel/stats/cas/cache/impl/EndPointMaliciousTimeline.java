/*
 * Counts malicious traffic per end point, keyed by MAC, IP, user, VLAN and group, in time slots
 * held by the base class. Both update paths drop anything not malicious and add to a per-slot map:
 * a stat entry adds its own count and a DNS request adds one. getData expands each slot in the
 * requested range into one EPEntry per end point, carrying the slot time and the count at that
 * moment. The maps are plain HashMaps with no locking here; InMemoryHourlyStat reaches this class
 * through SynchronizedTimelineCache.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.AbstractStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;

final class EndPointMaliciousTimeline
            extends AbstractTimelineCache<Void, Map<FullEndPointInfo, AtomicLong>>{


    /**
     * Read-only result record for getData; it overrides the end point getters and leaves time and
     * count to AbstractStatEntry.
     */
    private final static class EPEntry extends AbstractStatEntry {
        public final MacAddress mac;
        public final IpAddress ip;
        public final int vlan;
        public final String groupName;
        public final String userName;


        public EPEntry(long time, long count, MacAddress mac, IpAddress ip,
                       int vlan, String groupName, String userName) {
            super(time, count);
            this.mac = mac;
            this.ip = ip;
            this.vlan = vlan;
            this.groupName = groupName;
            this.userName = userName;
        }

        @Override
        public MacAddress getMac() {
            return mac;
        }

        @Override
        public IpAddress getIp() {
            return ip;
        }

        @Override
        public int getVlan() {
            return vlan;
        }

        @Override
        public String getGroupName() {
            return groupName;
        }

        @Override
        public String getUserName() {
            return userName;
        }

    }


    EndPointMaliciousTimeline(Duration cacheDuration) {
        super(cacheDuration);
    }

    @Override
    public void update(StatEntry statEntry) {
        if (!isMalicious(statEntry)) {
            return;
        }
        // The FullEndPointInfo constructor takes the user name before the VLAN and the group name.
        update(new FullEndPointInfo(statEntry.getMac(), statEntry.getIp(),
                          statEntry.getUserName(), statEntry.getVlan(),
                          statEntry.getGroupName()), statEntry.getTime(),
                statEntry.getCount()
        );
    }


    @Override
    public void update(DNSRequestInfo reqInfo, long time) {
        if (!isMalicious(reqInfo)) {
            return;
        }
        update(new FullEndPointInfo(reqInfo.getMac(), reqInfo.getIp(),
                                    reqInfo.getUserName(), reqInfo.getVlan(),
                                    reqInfo.getGroupName()), reqInfo.getTime(), 1L);
    }

    /**
     * Finds or creates the slot for the time, then the end point's counter inside it, then adds
     * the count. An end point equal to one already in the slot shares that counter.
     */
    private void update(FullEndPointInfo epInfo, long time, long count) {

        Map<FullEndPointInfo, AtomicLong> epMap;

        TimeSlot<Map<FullEndPointInfo, AtomicLong>> ts =
                timeSlots.getSlot(time);

        // There is no slot yet for this time, so an empty map is registered and this call fills
        // it.
        if(ts != null) {
            epMap = ts.getValue();
        } else {
            epMap = new HashMap<>();
            timeSlots.addTimeSlot(time, epMap);
        }

        AtomicLong counter = epMap.get(epInfo);
        if (counter == null) {
            counter = new AtomicLong();
            epMap.put(epInfo, counter);
        }

        // For example, two entries for the same end point in one slot with counts 3 and 4 leave a
        // counter of 7.
        counter.addAndGet(count);
    }


    @Override
    public FuncIterator<StatEntry> getData(Void params, long startTime, long endTime) {
        return timeSlots.getSlots(startTime, endTime)
                .flatMap2(new Func1NE<TimeSlot<Map<FullEndPointInfo, AtomicLong>>,
                        List<StatEntry>>() {
                    @Override
                    public List<StatEntry> apply(TimeSlot<Map<FullEndPointInfo, AtomicLong>> slot) {
                        List<StatEntry> res = new LinkedList<>();
                        for (Map.Entry<FullEndPointInfo, AtomicLong> entry : slot.getValue().entrySet()) {
                            // The counter's value is read now, so the returned entry keeps that
                            // number even if later updates change the counter.
                            res.add(getStatEntry(slot.time, entry.getValue().get(), entry.getKey()));
                        }
                        return res;
                    }
                });
    }

    private StatEntry getStatEntry(long time, long count, FullEndPointInfo ep)  {
        return new EPEntry(time, count, ep.getMac(), ep.getIp(), ep.getVlanID(), ep.getGroupName(), ep.getUserName());
    }


}
