/*
 * Keeps DNS request statistics in a Cassandra-backed store and answers timeline, count and top-N
 * queries over time ranges. Each update is handed asynchronously to a request handler and, when
 * the cache is enabled, also applied to an in-memory hourly cache. Many reads use that cache when
 * it covers the requested range and otherwise query the store, grouping stored blocks into the
 * requested interval. The constructor wires these parts in a fixed order, and a one-shot cleanup
 * task re-arms itself for the next day on each run.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.codahale.metrics.MetricRegistry;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.collections.UniformPairComparators;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.config.InternalProperties;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.stats.DNSDataDao;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.cas.cache.impl.InMemoryHourlyStat;
import com.hp.sdn.app.sentinel.stats.cas.dao.query.impl.ParameterizedQuery;
import com.hp.sdn.app.sentinel.stats.cas.dao.query.impl.Queries;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.MultiGroupTimeline;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.Sum;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.SumByGroupSelector;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.SumByTimeInterval;
import com.hp.sdn.app.sentinel.stats.cas.upgrade.impl.Upgrader;
import com.hp.sdn.app.sentinel.stats.impl.StatisticsDAO;
import com.hp.sdn.app.sentinel.stats.time.TimeBlock;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;
import com.hp.sdn.app.sentinel.stats.time.TimeBlocks;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraStatisticsDAO implements StatisticsDAO {
    private final static Logger logger = LoggerFactory
            .getLogger(CassandraStatisticsDAO.class);
    /**
     * Shared executor; it is used here to run the daily cleanup and is also given to the request
     * handler.
     */
    private final ScheduledExecutorService es;
    private final CassandraStatisticsStore store;
    private final RequestHandler handlerActor;
    NotificationService ns;
    private final InternalProperties internalProps;
    /**
     * Replaced on every cleanup run with the next day's task, so close() always cancels the
     * pending one.
     */
    private ScheduledFuture<?> scheduledCleanup;
    private final InMemoryHourlyStat cache;
    /**
     * Written by the property change listener and read by update and the query methods; volatile
     * makes a toggle visible to those callers without locking.
     */
    private volatile boolean cacheEnabled = true;

    /**
     * A ConnectionException from building the store is logged and rethrown unchecked, so no
     * instance exists without a store.
     */
    public CassandraStatisticsDAO(Keyspace keyspace, ScheduledExecutorService es, MetricRegistry metReg,
			InternalProperties internalProps, DNSDataDao dnsdatadao, NotificationService ns) {
	this.es = es;
        this.ns = ns;
	try {
	    store = new CassandraStatisticsStore(keyspace, internalProps,dnsdatadao);
            this.internalProps =internalProps;
	} catch (ConnectionException e) {
	    logger.warn("Error initializing statistics store", e);
	    throw new RuntimeException(e);
	}

	Upgrader.upgrade(this, store);
	handlerActor = new RequestHandler(es, store, metReg, internalProps, ns);
	// scheduleCleanup reads internalProps, so this call must stay after that field is assigned.
	scheduledCleanup = scheduleCleanup();
	// The listener below and reloadCache use the cache, so it must be assigned before the listener
	// is registered.
	cache = new InMemoryHourlyStat();
        internalProps.addChangeListener(new Proc1<InternalProperties>() {
            @Override
            public void call(InternalProperties props) {
                // The flag defaults to true when the property is absent. The listener does not
                // check which property changed, so while enabled, any property change clears the
                // cache and reloads it from the store.
                cacheEnabled = props.getBoolean("stat.cache.enabled", true);
                if (cacheEnabled) {
                    cache.clear();
                    cache.load(store);
                } else {
                    cache.clear();
                }
            }
        });
	StatGeneratorService.create(this, store, store.getMetaData());
    }

    /**
     * Returns the next run time from "stat.cleanup.time" in the default time zone; an unparsable
     * value is logged and 2:28 is used instead.
     */
    private DateTime getCleanupTime() {
	String timeStr = internalProps.getString("stat.cleanup.time", "2:28");
	int hour = 2, minute = 28;
	try {
	    LocalTime time = LocalTime.parse(timeStr);
	    hour = time.getHourOfDay();
	    minute = time.getMinuteOfHour();
	} catch (Exception e) {
	    logger.warn("Error parsing property {} as time '{}'", "stat.cleanup.time", timeStr);
	}
	DateTime cleanupDateTime = new DateTime().withTimeAtStartOfDay().plusHours(hour).plusMinutes(minute);
	// The one-second margin matters when the task re-arms itself at run time. At 02:28:00.2 with
	// the time set to 2:28, today's 02:28:00 is before 02:28:01.2, so tomorrow is chosen. Without
	// the margin, a zero or negative delay could fire the task again at once.
	return cleanupDateTime.isBefore(System.currentTimeMillis() + 1000) ? cleanupDateTime.plusDays(1)
		: cleanupDateTime;
    }

    /**
     * Schedules a single run rather than a fixed-rate task, so the cleanup time is read again each
     * day and a changed property takes effect from the next run.
     */
    private ScheduledFuture<?> scheduleCleanup() {
	DateTime cleanupTime = getCleanupTime();

	return es.schedule(new Runnable() {
	    @Override
	    public void run() {
		// Re-arming before cleanup() means an exception thrown by the cleanup does not stop later
		// runs.
		scheduledCleanup = scheduleCleanup();
		cleanup();
	    }
	}, cleanupTime.getMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void update(DNSRequestInfo reqInfo) {
	// The handler processes the update asynchronously, while the cache is updated on the caller's
	// thread.
	handlerActor.tell(reqInfo);
	if (cacheEnabled) {
	    cache.update(reqInfo);
	}
    }

    @Override
    public void close() {
	StatGeneratorService.unregister();
	cache.clear();
	scheduledCleanup.cancel(false);
	RequestHandler.StopMessage msg = new RequestHandler.StopMessage();

	handlerActor.tell(msg);

	try {
	    msg.getResult().result(4, TimeUnit.SECONDS);
	} catch (Exception e) {
	    logger.warn("Error waiting statistics to stop", e);
	}
    }

    /**
     * Maps a query interval to a grouping factory; any value not listed falls back to hourly
     * blocks.
     */
    private TimeBlockFactory toTimeBlockFactory(QueryInterval interval) {
	final TimeBlockFactory timeBlockFactory;
	switch (interval) {
	case hour:
	    timeBlockFactory = TimeBlocks.HOUR;
	    break;
	case day:
	    timeBlockFactory = TimeBlocks.LOCAL_DAY;
	    break;
	case week:
	    timeBlockFactory = TimeBlocks.LOCAL_WEEK;
	    break;
	case month:
	    timeBlockFactory = TimeBlocks.LOCAL_MONTH;
	    break;
	default:
	    timeBlockFactory = TimeBlocks.HOUR;
	}
	return timeBlockFactory;
    }

    /**
     * Length of the block that contains time 0, taken as the next block's start minus this block's
     * start. The local day, week and month factories are measured at that one point, so the month
     * length is January's.
     */
    private static long lengthAt0(TimeBlockFactory tbf) {
	TimeBlock timeBlock = tbf.getTimeBlock(0);
	return timeBlock.next().getValue() - timeBlock.getValue();
    }

    /**
     * Picks the stored granularity to read for a requested interval, with the first granularity as
     * the fallback. It scans the rest and takes an exact length match, otherwise the last one
     * whose length divides the requested length. It stops at the first longer block, which relies
     * on the list being ordered by increasing length. Example: with lengths 1h, 1d and 1w and a
     * month request (31 days), 1d divides and is kept, while 1w does not divide and is skipped.
     * The list must not be empty, or iter.next() throws.
     */
    private StoredTimeBlocks toStoredTimeblock(EntryType entryType, QueryInterval interval) {
	Iterator<StoredTimeBlocks> iter = entryType.getGranularities().iterator();
	StoredTimeBlocks result = iter.next();
	if (iter.hasNext()) {
	    long reqLen = lengthAt0(toTimeBlockFactory(interval));
	    while (iter.hasNext()) {
		StoredTimeBlocks storedTimeBlock = iter.next();
		long storedLen = lengthAt0(storedTimeBlock);
		if (storedLen == reqLen) {
		    result = storedTimeBlock;
		    break;
		} else if (storedLen > reqLen) {
		    break;
		} else if (reqLen % storedLen == 0) {
		    result = storedTimeBlock;
		}
	    }
	}

	return result;
    }

    private List<UniformPair<Long, Long>> getTimeline(long startTime, long endTime, QueryInterval interval,
	    ParameterizedQuery query) throws ConnectionException {
	final TimeBlockFactory groupInterval = toTimeBlockFactory(interval);
	final StoredTimeBlocks storeInterval = toStoredTimeblock(query.getEntryType(), interval);
	if (groupInterval == null || storeInterval == null) {
	    throw new IllegalArgumentException("Unsupported query interval " + interval);
	}

	// The start is moved down to its block start, and the end is treated as exclusive and moved up
	// to the end of the block that holds endTime-1. Hourly example: 10:15 to 12:00 becomes 10:00
	// to 12:00, but 10:15 to 12:01 becomes 10:00 to 13:00.
	final long adjStartTime = groupInterval.getTimeBlock(startTime).getValue();
	final long adjEndTime = groupInterval.getTimeBlock(endTime - 1).next().getValue();

	// Rows are read at the stored granularity and summed into the coarser group blocks.
	return store.getData(adjStartTime, adjEndTime, query, storeInterval,
		new SumByTimeInterval(groupInterval));
    }

    private <T> List<UniformPair<T, Long>> getSumBy(long startTime, long endTime, ParameterizedQuery query,
	    GroupSelector<T> groupBy) throws ConnectionException {
	// Sums per group, and the result is ordered by count from highest to lowest (bySecondRev).
	return store.getAggregatedData(startTime, endTime, query,
		SumByGroupSelector.create(groupBy, UniformPairComparators.bySecondRev()));
    }

    private long getSum(long startTime, long endTime, ParameterizedQuery query) throws ConnectionException {
	return store.getAggregatedData(startTime, endTime, query, new Sum()).longValue();
    }

    @Override
    public List<UniformPair<Long, Long>> getDNSRequestsTimeline(long startTime, long endTime, QueryInterval interval)
	    throws Exception {
	// The same pattern holds in each cached query: the cache is used only when it is enabled and
	// reports the whole range as cached, otherwise the store answers.
	if (cacheEnabled && cache.isCached(startTime, endTime, interval)) {
	    return cache.getDNSRequestsTimeline(startTime, endTime, interval);
	}
	return getTimeline(startTime, endTime, interval, Queries.allSystem(EntryType.count));
    }

    @Override
    public List<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long startTime, long endTime,
	    QueryInterval interval) throws ConnectionException {
	if (cacheEnabled && cache.isCached(startTime, endTime, interval)) {
	    return cache.getMaliciousDNSRequestsTimeline(startTime, endTime, interval);
	}
	return getTimeline(startTime, endTime, interval, Queries.maliciousSystem());
    }

    @Override
    public List<UniformPair<String, Long>> getThreats(long startTime, long endTime) throws ConnectionException {
	return getSumBy(startTime, endTime, Queries.maliciousSystem(EntryType.threat), GroupSelector.threat());
    }

    @Override
    public List<UniformPair<String, Long>> getMaliciousDomains(long startTime, long endTime)
	    throws ConnectionException {
	return getSumBy(startTime, endTime, Queries.maliciousSystem(EntryType.domain), GroupSelector.domainName());
    }

    @Override
    public long getDNSRequestsCount(long startTime, long endTime) throws ConnectionException {
	if (cacheEnabled && cache.isCached(startTime, endTime)) {
	    return cache.getDNSRequestsCount(startTime, endTime);
	}
	return getSum(startTime, endTime, Queries.allSystem(EntryType.count));
    }

    @Override
    public long getMaliciousDNSRequestsCount(long startTime, long endTime) throws ConnectionException {
	if (cacheEnabled && cache.isCached(startTime, endTime)) {
	    return cache.getMaliciousDNSRequestsCount(startTime, endTime);
	}
	return getSum(startTime, endTime, Queries.maliciousSystem());
    }

    @Override
    public List<UniformPair<Long, Long>> getVlanDNSRequestsTimeline(int vlanId, long startTime, long endTime,
	    QueryInterval interval) throws ConnectionException {
	if (cacheEnabled && cache.isCached(startTime, endTime, interval)) {
	    return cache.getVlanDNSRequestsTimeline(vlanId, startTime, endTime, interval);
	}
	return getTimeline(startTime, endTime, interval, Queries.allByVlanID(EntryType.vlan, vlanId));
    }

    @Override
    public List<UniformPair<Long, Long>> getVlanMaliciousDNSRequestsTimeline(int vlanId, long startTime, long endTime,
	    QueryInterval interval) throws ConnectionException {
	if (cacheEnabled && cache.isCached(startTime, endTime, interval)) {
	    return cache.getVlanMaliciousDNSRequestsTimeline(vlanId, startTime, endTime, interval);
	}
	return getTimeline(startTime, endTime, interval, Queries.maliciousByVlanID(EntryType.vlan, vlanId));
    }

    @Override
    public List<UniformPair<String, Long>> getVlanThreats(int vlanId, long startTime, long endTime)
	    throws ConnectionException {
	if (cacheEnabled && cache.isCached(startTime, endTime)) {
	    return cache.getVlanThreats(vlanId, startTime, endTime);
	}
	return getSumBy(startTime, endTime, Queries.maliciousByVlanID(EntryType.vlan, vlanId), GroupSelector.threat());
    }

    @Override
    public List<UniformPair<String, Long>> getVlanMaliciousDomains(int vlanId, long startTime, long endTime)
	    throws ConnectionException {
	if (cacheEnabled && cache.isCached(startTime, endTime)) {
	    return cache.getVlanMaliciousDomains(vlanId, startTime, endTime);
	}
	return getSumBy(startTime, endTime, Queries.maliciousByVlanID(EntryType.vlan, vlanId),
		GroupSelector.domainName());
    }

    /**
     * These VLAN counts have no cache check and always read the store.
     */
    @Override
    public long getVlanDNSRequestsCount(int vlanId, long startTime, long endTime) throws ConnectionException {
	return getSum(startTime, endTime, Queries.allByVlanID(EntryType.vlan, vlanId));
    }

    @Override
    public long getVlanMaliciousDNSRequestsCount(int vlanId, long startTime, long endTime)
	    throws ConnectionException {
	return getSum(startTime, endTime, Queries.maliciousByVlanID(EntryType.vlan, vlanId));
    }

    @Override
    public List<UniformPair<Long, Long>> getEndPointDNSRequestsTimeline(IpAddress ip, MacAddress mac, long startTime,
	    long endTime, QueryInterval interval) throws ConnectionException {
	// The endpoint queries use the full entry type and are keyed by both MAC and IP.
	return getTimeline(startTime, endTime, interval, Queries.allByEndPoint(EntryType.full, mac, ip));
    }

    @Override
    public List<UniformPair<Long, Long>> getEndPointMaliciousDNSRequestsTimeline(IpAddress ip, MacAddress mac,
	    long startTime, long endTime, QueryInterval interval) throws ConnectionException {
	return getTimeline(startTime, endTime, interval, Queries.maliciousByEndPoint(EntryType.full, mac, ip));
    }

    @Override
    public List<UniformPair<String, Long>> getEndPointThreats(IpAddress ip, MacAddress mac, long startTime,
	    long endTime) throws ConnectionException {
	return getSumBy(startTime, endTime, Queries.maliciousByEndPoint(EntryType.full, mac, ip),
		GroupSelector.threat());
    }

    @Override
    public List<UniformPair<String, Long>> getEndPointMaliciousDomains(IpAddress ip, MacAddress mac, long startTime,
	    long endTime) throws ConnectionException {
	return getSumBy(startTime, endTime, Queries.maliciousByEndPoint(EntryType.full, mac, ip),
		GroupSelector.domainName());
    }

    @Override
    public long getEndPointDNSRequestsCount(IpAddress ip, MacAddress mac, long startTime, long endTime)
	    throws ConnectionException {
	return getSum(startTime, endTime, Queries.allByEndPoint(EntryType.full, mac, ip));
    }

    @Override
    public long getEndPointMaliciousDNSRequestsCount(IpAddress ip, MacAddress mac, long startTime, long endTime)
	    throws ConnectionException {
	return getSum(startTime, endTime, Queries.maliciousByEndPoint(EntryType.full, mac, ip));
    }

    @Override
    public UniformPair<String, Long> getLastMaliciousDomain() {
	return store.getLastMaliciousDomain();
    }

    /**
     * Package-private; called by the scheduled task in scheduleCleanup.
     */
    void cleanup() {
	logger.debug("Executing statistics cleanup");
	store.removeOldData();
    }

    @Override
    public UniformPair<String, Long> getLastMaliciousDomain(IpAddress ip, MacAddress mac) {
	return store.getLastMaliciousDomain(ip, mac);
    }

    @Override
    public List<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(long startTime, long endTime)
	    throws ConnectionException {
	if (cacheEnabled && cache.isCached(startTime, endTime)) {
	    return cache.getMaliciousByEndPointsSummary(startTime, endTime);
	}
	// Malicious requests grouped per full endpoint and sorted by descending count.
	return getSumBy(startTime, endTime, Queries.maliciousSystem(EntryType.full), GroupSelector.fullEndPoint());
    }

    @Override
    public List<UniformPair<FullEndPointInfo, Long>> getTopTalkers(long startTime, long endTime)
	    throws ConnectionException {
	// Top talkers count all requests, not only malicious ones, grouped per endpoint in descending
	// order.
	return getSumBy(startTime, endTime, Queries.allSystem(EntryType.full), GroupSelector.fullEndPoint());
    }

    @Override
    public Map<String, List<UniformPair<Long, Long>>> getMaliciousByAllGroupsTimeline(long startTime, long endTime,
	    QueryInterval interval) throws Exception {
	if (cacheEnabled && cache.isCached(startTime, endTime, interval)) {
	    return cache.getMaliciousByAllGroupsTimeline(startTime, endTime, interval);
	}
	TimeBlockFactory timeBlockFactory = toTimeBlockFactory(interval);
	// The times go to the store as given, without the block alignment that getTimeline applies.
	// The result is one timeline per group name, each bucketed by the requested interval.
	return store.getData(startTime, endTime, Queries.maliciousSystem(EntryType.full),
		toStoredTimeblock(EntryType.full, interval), MultiGroupTimeline.create(timeBlockFactory, GroupSelector.groupName()));
    }

    public void reloadCache() {
	// cache is still null if this runs during construction before it is assigned, for example
	// through code handed this earlier in the constructor. When the cache is disabled, nothing
	// happens.
	if (cacheEnabled && cache != null) {
	    cache.clear();
	    cache.load(store);
	}
    }

    /**
     * The returned future completes once the handler has processed the flush message, so callers
     * can wait for queued writes before reading.
     */
    Future<Void> flush() {
	RequestHandler.FlushMessage msg = new RequestHandler.FlushMessage();
	handlerActor.tell(msg);
	return msg.getResult();
    }

    /**
     * Delegates to the store; package-private.
     */
    void setFirstTime(long time) {
	store.setFirstTime(time);
    }
}
