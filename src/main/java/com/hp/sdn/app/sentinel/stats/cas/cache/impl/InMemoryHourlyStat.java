/*
 * Keeps six in-memory timeline caches, each behind its own read-write lock, and passes every
 * incoming DNS request or stored stat entry to all of them; each cache decides for itself what to
 * keep. load replays stored hourly full entries on a background thread, and the update methods add
 * live data. The query methods read a single cache over a time range and either reduce the entries
 * with a StatProcessor or map them to (time, count) pairs. isCached lets callers decide whether a
 * range can be answered from memory.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.google.common.collect.ImmutableList;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.collections.UniformPairComparators;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsStore;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.GroupSelector;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.MultiGroupTimeline;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.StatProcessor;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.Sum;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.SumByGroupSelector;
import com.hp.sdn.app.sentinel.stats.time.TimeBlocks;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in memory cache used to retrieve statistics for the last 24 hours in realtime
 *
 */
public final class InMemoryHourlyStat {

    private static Logger logger = LoggerFactory.getLogger(
            InMemoryHourlyStat.class);

    /**
     * isCached and load both use this length, and every cache window is created with it.
     */
    private final static Duration cacheDuration = Duration.standardHours(25); // A little more than
    // 24 hours

    private final static Func1NE<StatEntry, UniformPair<Long,Long>> statEntryToTimeCountPair =
            new Func1NE<StatEntry, UniformPair<Long, Long>>() {
                // Reduces an entry to a (time, count) pair, the point format of the system and
                // VLAN timeline lists.
                @Override
                public UniformPair<Long, Long> apply(StatEntry entry) {
                    return UniformPair.newInstance(entry.getTime(), entry.getCount());
                }
            };


    private final TimelineCache<Void> groupsMalicious =
        SynchronizedTimelineCache.create(new GroupsMaliciousTimeline(cacheDuration));

    private final TimelineCache<VlanTimeline.VlanTimelineParams> vlans =
            SynchronizedTimelineCache.create(new VlanTimeline(cacheDuration));

    private final TimelineCache<Boolean> systemWide =
            SynchronizedTimelineCache.create(new SystemWideTimeline(cacheDuration));

    private final TimelineCache<Integer> vlanMaliciousDomains =
            SynchronizedTimelineCache.create(new VlanMaliciousDomainTimeline(cacheDuration));

    private final TimelineCache<Integer> vlanThreats =
            SynchronizedTimelineCache.create(new VlanThreatTimeline(cacheDuration));

    private final TimelineCache<Void> endPoints =
            SynchronizedTimelineCache.create(new EndPointMaliciousTimeline(cacheDuration));

    /**
     * Updates and clear reach the caches in this order, each under its own lock, so a reader may
     * briefly see one cache updated and another not.
     */
    private final List<TimelineCache<?>> allCaches = ImmutableList.of(groupsMalicious,
                                                                     vlans,
                                                                     systemWide,
                                                                     vlanMaliciousDomains,
                                                                     vlanThreats, endPoints);


    /**
     * Only startTime decides: the range counts as cached when it begins after now minus 25 hours.
     * With now at 12:00, a start at 11:30 the day before is cached and a start at 10:30 is not.
     */
    public boolean isCached(long startTime, long endTime) {
        return DateTime.now().minus(cacheDuration).isBefore(startTime);
    }

    /**
     * Only hourly queries are served from memory, matching the hour blocks the caches are filled
     * with.
     */
    public boolean isCached(long startTime, long endTime, QueryInterval interval) {
        if (interval != QueryInterval.hour) {
            return false;
        } else {
            return isCached(startTime, endTime);
        }
    }


    /**
     * Returns at once, and the replay runs on a new thread alongside live updates, which the
     * per-cache locks serialize. Each call starts another replay whose counts add to whatever the
     * caches already hold.
     */
    public  void load(final CassandraStatisticsStore storage) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                long count = 0;

                DateTime endDate = DateTime.now();
                // The start is the current hour rounded down and then moved back by the cache
                // duration. At 14:37 the range runs from 13:00 the previous day to now.
                DateTime startDate = endDate.withTime(endDate.getHourOfDay(), 0, 0, 0).minus
                                    (cacheDuration);
                logger.debug("Loading initial statistics into cache for {}",cacheDuration);

                for (CounterType ct : CounterType.values()) {
                    // Each counter type is loaded on its own. If one throws, the error is logged,
                    // entries already applied from it stay, and the loop goes on with the next
                    // type.
                    try {
                        Iterable<? extends StatEntry> values = storage.getAllData(startDate.getMillis
                                        (),
                                endDate.getMillis(), EntryType.full,
                                ct, StoredTimeBlocks.hour);
                        for (StatEntry entry : values) {
                            ++count;
                            // Stored entries go through the same fan-out as live ones, so each
                            // cache filters them the same way.
                            InMemoryHourlyStat.this.update(entry);
                        }
                    } catch (Exception e) {
                        logger.warn("Error loading statistics entries", e);
                    }
                }
                logger.debug("Processed and loaded {} statistics entries", count);
            }


        }).start();
    }

    public void update(DNSRequestInfo reqInfo) {
        // Every cache receives the start of the request's hour block along with the request.
        long time = TimeBlocks.HOUR.getTimeBlock(reqInfo.getTime()).getValue();
        for (TimelineCache<?> cache : allCaches) {
            cache.update(reqInfo, time);
        }
    }

    public void update(StatEntry statEntry) {
        for (TimelineCache<?> cache : allCaches) {
            cache.update(statEntry);
        }
    }

    public void clear() {
        for (TimelineCache<?> cache : allCaches) {
            cache.clear();
        }
    }

    /**
     * The processor consumes the whole iterator before its result is taken. Each query builds a
     * new processor, so no totals carry over between calls.
     */
    private static <T> T getData(Iterator<? extends StatEntry> entries, StatProcessor<T> proc) {
        proc.update(entries);
        return proc.getResult();
    }

    public long getDNSRequestsCount(long startTime, long endTime) {
        // The system-wide cache's Boolean parameter is the malicious flag, as named in
        // getSystemTimeline; it is false here and true in the next method.
        return getData(systemWide.getData(false, startTime, endTime), new Sum()).longValue();
    }

    public long getMaliciousDNSRequestsCount(long startTime, long endTime) {
        return getData(systemWide.getData(true, startTime, endTime), new Sum()).longValue();
    }

    private List<UniformPair<Long, Long>> getSystemTimeline(long startTime, long endTime, boolean
                                                            malicious) {
        // The points keep the order in which the cache returns its entries.
        return systemWide.getData(malicious, startTime, endTime)
                        .map(statEntryToTimeCountPair).toList();
    }

    // QueryInterval interval is ignored

    public List<UniformPair<Long, Long>> getDNSRequestsTimeline(long startTime, long endTime,
                                                                QueryInterval interval) {
        return getSystemTimeline(startTime, endTime, false);
    }

    public List<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long startTime, long
                                                                               endTime,
                                                                         QueryInterval interval) {
        return getSystemTimeline(startTime, endTime, true);
    }

    private List<UniformPair<Long, Long>> getVlanTimeline(int vlanId, long startTime,
                                                          long endTime,  boolean malicious) {
        // The VLAN id and the malicious flag travel together as the cache's query parameters.
        return vlans.getData(new VlanTimeline.VlanTimelineParams(vlanId, malicious), startTime, endTime)
                    .map(statEntryToTimeCountPair).toList();
    }

    public List<UniformPair<Long, Long>> getVlanDNSRequestsTimeline(int vlanId,
                                                                    long startTime,
                                                                    long endTime,
                                                                    QueryInterval interval) {
        return getVlanTimeline(vlanId, startTime, endTime, false);
    }

    public List<UniformPair<Long, Long>> getVlanMaliciousDNSRequestsTimeline(int vlanId,
                                                                             long startTime,
                                                                             long endTime,
                                                                             QueryInterval interval) {
        return getVlanTimeline(vlanId, startTime, endTime, true);
    }


    public Map<String, List<UniformPair<Long, Long>>> getMaliciousByAllGroupsTimeline(long startTime,
                                                                                      long endTime,
                                                                                      QueryInterval interval) {
        // The groups cache takes no parameters, hence null, and MultiGroupTimeline builds one list
        // per group name on hour blocks.
        return getData(groupsMalicious.getData(null, startTime,endTime),
                MultiGroupTimeline.create(TimeBlocks.HOUR, GroupSelector.groupName()));
    }


    public List<UniformPair<String, Long>> getVlanThreats(int vlanId, long startTime, long endTime) {
        // Sums the VLAN's entries per threat and orders the pairs with bySecondRev on the summed
        // count; the domain and end point summaries below follow the same pattern.
        return getData(vlanThreats.getData(vlanId, startTime, endTime),
                SumByGroupSelector.create(GroupSelector.threat(), UniformPairComparators.bySecondRev()));
    }


    public List<UniformPair<String, Long>> getVlanMaliciousDomains(int vlanId, long startTime,
                                                                   long endTime) {
        return getData(vlanMaliciousDomains.getData(vlanId, startTime, endTime),
                SumByGroupSelector.create(GroupSelector.domainName(), UniformPairComparators.bySecondRev()));
    }

    public List<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(long startTime,
                                                                                    long endTime) {
        // Pairs are keyed by the end point that GroupSelector.fullEndPoint builds from each
        // EPEntry.
        return getData(endPoints.getData(null, startTime, endTime),
                SumByGroupSelector.create(GroupSelector.fullEndPoint(), UniformPairComparators.bySecondRev()));
    }


}
