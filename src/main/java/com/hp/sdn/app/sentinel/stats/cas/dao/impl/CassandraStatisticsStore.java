package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.config.InternalProperties;
import com.hp.sdn.app.sentinel.data.Func0;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.sdn.app.sentinel.stats.DNSDataDao;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.OptimizingAggregators;
import com.hp.sdn.app.sentinel.stats.cas.dao.query.impl.ParameterizedQuery;
import com.hp.sdn.app.sentinel.stats.cas.dao.query.impl.Queries;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.DBStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.RowKey;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatKey;
import com.hp.sdn.app.sentinel.stats.cas.processor.impl.StatProcessor;
import com.hp.sdn.app.sentinel.stats.time.TimeBlock;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Composite;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.query.CqlQuery;

import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores statistics as counter rows in one timeline table. It answers time-range queries at
 * several granularities and prunes rows past their retention. The schema and metadata are created
 * on first construction against a keyspace.
 */
public final class CassandraStatisticsStore {
    private static final Logger logger = LoggerFactory.getLogger(CassandraStatisticsStore.class);

    public static final Version VERSION = new Version(2, 1);
    
    private static final String TIMELINE_TABLE = "SentinelStatTimeline2";
    /**
     * This is a counter table. rowkey is the partition key and key the clustering column, so one
     * row bucket can be range-scanned by key. Every non-key column of a counter table must be a
     * counter, which is why the only write is an increment. gc_grace_seconds = 0 lets tombstones
     * left by the row deletes be purged at the next compaction.
     */
    private static final String CREATE_TIMELINE_TABLE = String.format(
            "create table %1$s" + " (" + "  rowkey text,"
                    + "  key text,"
                    + "  count counter,  " + " primary key (rowkey, key)) "
                    + "  with gc_grace_seconds = 0 "
                    + "  and compaction={'class': 'LeveledCompactionStrategy', "
                    + "    'sstable_size_in_mb': 160}"
            , TIMELINE_TABLE);

    /**
     * The bind order is count, rowkey, key, and saveWithoutAggregation supplies values in that
     * order.
     */
    private static final String INCREMENT_COUNT = String.format(
            "update %1$s set "
                    + "  count = count + ? "
                    + " where rowkey = ? and key = ?", TIMELINE_TABLE);

    private static final String DELETE_ROW_FROM_TIMELINE = String.format(
            "delete from %1$s where rowkey = ?", TIMELINE_TABLE);

    /**
     * Ranges over the clustering column within a single rowkey: the lower key bound is inclusive
     * and the upper one exclusive.
     */
    public static final String SELECT_TIMELINE = String
            .format("select * from %1$s where rowkey = ? and key >= ? and key < ?",
                    TIMELINE_TABLE);

    private final Keyspace keyspace;
    private final CassandraMetaData metaData;
    private final InternalProperties internalProps;
    private final DNSDataDao dnsdatadao;
    /**
     * The change listener writes this and query threads read it through the limit provider;
     * volatile makes each new value visible to readers.
     */
    private volatile int limit;

    public CassandraStatisticsStore(final Keyspace keyspace,
            InternalProperties internalProps, DNSDataDao dnsdatadao)
            throws ConnectionException {
        this.keyspace = keyspace;
        this.internalProps = internalProps;
        this.dnsdatadao = dnsdatadao;
        // Each table is created only when absent, so restarting against an existing keyspace keeps
        // its data.
        if (!CassandraUtils.columnFamilyExists(keyspace, TIMELINE_TABLE)) {
            initTables();
        }
        // A new metadata table is seeded with the version and first times; an existing one is
        // opened as is.
        if (!CassandraUtils.columnFamilyExists(keyspace, CassandraMetaData.STAT_META_TABLE)) {
            this.metaData = initMetaData(keyspace);
        } else {
            this.metaData = new CassandraMetaData(keyspace, true);
        }
        internalProps.addChangeListener(new Proc1<InternalProperties>() {
            @Override
            public final void call(InternalProperties props) {
                limit = props.getInt(StatisticsProperties.LIMIT_PROP, StatisticsProperties.DEFAULT_LIMIT);
            }
        });
        // The provider is set through a static method, so it applies to ParameterizedQuery as a
        // whole, not only to this instance.
        ParameterizedQuery.setLimitProvider(new Func0<Integer>() {
            @Override
            public final Integer apply() {
                return limit;
            }
        });
    }

    private void initTables() throws ConnectionException {
        logger.debug("Initializing statistics tables");        
        keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
                .setConsistencyLevel(ConsistencyLevel.CL_QUORUM).withCql(CREATE_TIMELINE_TABLE)
                .execute();
                
    }

    private CassandraMetaData initMetaData(final Keyspace keyspace)
            throws ConnectionException {
        // Creating metadata first time
        CassandraMetaData.init(keyspace);
        CassandraMetaData metaData = new CassandraMetaData(keyspace, false);
        metaData.set(CassandraMetaData.VERSION_PROP, VERSION.toString());
        // Every granularity starts from the row bucket containing this fixed start date, and
        // old-data removal walks forward from these first times.
        final DateTime startDate = DateTime.parse("2013-01-01");
        setFirstTime(metaData, startDate.getMillis());
        return metaData;
    }

    public <T> T getData(long startTime, long endTime, ParameterizedQuery query,
            StoredTimeBlocks interval, StatProcessor<T> proc)
            throws ConnectionException {
        // The processor consumes every entry before its result is read.
        proc.update(getData(startTime, endTime, query, interval).iterator());
        return proc.getResult();
    }

    /**
     * Obtain statistics for the specified time stamps.
     * 
     * The results will be grouped by time blocks in the requested time
     * {@code interval} For example, a single day query could yield 24 results
     * grouped by their hour. This method will query the data source using
     * time units of {@code interval} granularity.
     * 
     * This method will internally correct the {@code startTime} and
     * {@code endTime} corresponding to the given {@code interval}
     * 
     * @param query
     *            the query to execute
     * @param startTime
     *            the starting time unix timestamp, inclusive
     * @param endTime
     *            the end time unix timestamp, exclusive
     * @param interval
     *            the time granularity of the records to return.
     *            {@link StoredTimeBlocks} objects define the forms of result
     *            time block generator available.
     * @return all the statistics stored in the DB for this query and the
     *         specified time frame, in the {@link FuncIterator collection} form
     * @throws ConnectionException
     */
    public FuncIterator<DBStatEntry> getData(long startTime, long endTime,
            ParameterizedQuery query, StoredTimeBlocks interval)
            throws ConnectionException {
        // Widens the frame to whole blocks. With hourly blocks, 10:20–12:05 becomes 10:00–13:00.
        // An end of exactly 12:00 stays 12:00, because the block is taken for endTime - 1.
        final long adjStartTime = interval.getTimeBlock(startTime).getValue();
        final long adjEndTime = interval.getTimeBlock(endTime - 1).next()
                .getValue();
        return getDataNoTimeAdjustment(adjStartTime, adjEndTime, query,
                interval);
    }

    /**
     * Obtain the statistics from the DB that matches the provided query in the
     * time frame between {@code startTime} and {@code endTime}. The statistics
     * are organized into time blocks as specified by the {@code interval}
     * parameter. This method will do no time stamps adjustment like the public
     * analog of it {@link #getData(long, long, ParameterizedQuery, StoredTimeBlocks)
     * getData}.
     * 
     * @param startTime
     *            the starting time unix timestamp, inclusive
     * @param endTime
     *            the end time unix timestamp, exclusive
     * @param query
     *            the query to execute
     * @param interval
     *            the time granularity of the records that will be stored in the
     *            relevant time-wise buckets. {@link StoredTimeBlocks} objects
     *            define the forms of result time block generator available.
     * @return the collection of {@link DBStatEntry} items from the DB that
     *         match the input parameters
     * @throws ConnectionException
     */
    private FuncIterator<DBStatEntry> getDataNoTimeAdjustment(
            final long startTime, final long endTime,
            final ParameterizedQuery query, final StoredTimeBlocks interval)
            throws ConnectionException {
        // An empty or inverted frame returns nothing without querying the database.
        if (startTime >= endTime) {
            return FuncIterator.<DBStatEntry> empty();
        }
        return query.execute(keyspace, startTime, endTime, interval);
    }

    public <T> T getAggregatedData(long startTime, long endTime,
            ParameterizedQuery query, StatProcessor<T> processor)
            throws ConnectionException {
        // Starts from the coarsest granularity: the list is sorted ascending, so the last index
        // holds the longest block.
        return getAggregatedData(query.getEntryType().getGranularities()
                .size() - 1, startTime, endTime, query, processor);
    }

    /**
     * Retrieves summed statistics by using the stored records of the longest
     * time blocks that fit in the requested time frame.
     * 
     * Note the function is called recursively on smaller time intervals until
     * hitting the smallest granularity interval. The function tries to compute
     * the returning value using values for the longest possible time blocks,
     * and then filling in the small leftover fragments of the intervals that
     * are not.
     * 
     * The method is called with the maximum possible granularity available and
     * then goes down the interval chain while enough data is accumulated to
     * answer the requested query.
     * 
     * @param granularityIndex
     *            the time granularity index in the list of granularities
     *            available for the target statistics, sorted by ascending
     * @param startTime
     *            the lower bound of the time frame to be queried, inclusive
     * @param endTime
     *            the higher bound of the time frame to be queried, exclusive
     * @param query
     *            the query
     * @return the result of the processor
     * @throws ConnectionException
     */
    private <T> T getAggregatedData(final int granularityIndex,
            final long startTime, final long endTime,
            final ParameterizedQuery query, final StatProcessor<T> processor)
            throws ConnectionException {
        // Recursion stops here when the granularity lookup gives null or the frame is empty.
        final StoredTimeBlocks stb = query.getEntryType().getGranularity(
                granularityIndex);
        if (stb == null || startTime >= endTime) {
            return processor.getResult();
        }
        // At the smallest granularity partial blocks are kept whole, so results can include data
        // up to one smallest block outside the frame on each side.
        final boolean minTimeBlock = granularityIndex == 0;

        TimeBlock startTB = stb.getTimeBlock(startTime);
        // above the minimal granularity only whole blocks starting at or after
        // startTime are used; at the minimal one the block containing
        // startTime is kept
        if (!minTimeBlock && startTB.getValue() < startTime) {
            startTB = startTB.next();
        }

        // above the minimal granularity only whole blocks ending at or before
        // endTime are used; at the minimal one the block containing the last
        // moment is kept
        TimeBlock endTB = stb.getTimeBlock(endTime - 1).next();
        if (!minTimeBlock && endTB.getValue() > endTime) {
            endTB = endTB.prev();
        }

        // keep the block range inside the requested frame and non-negative
        final long startBlockTime = Math.min(startTB.getValue(), endTime);
        final long endBlockTime = Math.max(startBlockTime, endTB.getValue());

        // The left fragment, the whole blocks and the right fragment are fed in that order, so the
        // processor sees time-ordered input. With daily over hourly, 22:00 of day 1 to 03:00 of
        // day 3 gives hours 22–24, then all of day 2, then hours 00–03 of day 3.
        getAggregatedData(granularityIndex - 1, startTime, startBlockTime,
                query, processor);

        processor.update(getDataNoTimeAdjustment(startBlockTime, endBlockTime,
                query, stb).iterator());

        getAggregatedData(granularityIndex - 1, endBlockTime, endTime, query,
                processor);

        return processor.getResult();
    }

    // ///////////////////////////////////////////////////////////////////
    // /////////////////// Persisting data ///////////////////////////////
    // ///////////////////////////////////////////////////////////////////

    private static final class SaveCounter {
        /**
         * Holds per-call tallies for the debug report; each save pass creates its own instance and
         * uses it from one thread.
         */
        private final EnumMap<EntryType, AtomicLong> types = new EnumMap<EntryType, AtomicLong>(
                EntryType.class);
        private int all = 0;
        private final long startTime = System.currentTimeMillis();
        private long endTime;

        public SaveCounter() {
        }

        public void update(StatEntry entry) {
            all++;
            final EntryType entryType = entry.getEntryType();
            AtomicLong el = types.get(entryType);
            if (el == null) {
                el = new AtomicLong(0L);
                types.put(entryType, el);
            }
            el.incrementAndGet();
        }

        public void stopAndReport() {
            endTime = System.currentTimeMillis();
            final StringBuilder sb = new StringBuilder(256);
            for (Map.Entry<EntryType, AtomicLong> entry : types.entrySet()) {
                sb.append("\n  ").append(entry.getValue().get()).append(" '")
                        .append(entry.getKey()).append("' records");
            }
            // The rate is records × 1000 / elapsed ms, so 500 records in 250 ms gives 2000
            // records/sec. Zero elapsed prints "n/a" instead of dividing by zero.
            logger.debug(
                    "Saved {} statistics records in {}ms:{}\n  {} records/sec",
                    all, (endTime - startTime), sb,
                    (endTime == startTime ? "n/a" : (all * 1000L / (endTime - startTime))));
        }
    }

    public void saveWithoutAggregation(final Iterator<StatEntry> entries,String systemID)
            throws ConnectionException {
    	
	// One statement is reused for every entry, at consistency ONE, with the shared
	// constant-backoff retry policy.
	CqlQuery<Composite, String> query = CassandraUtils.addRetryForCompositeCols(keyspace
                .prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
                .setConsistencyLevel(ConsistencyLevel.CL_ONE)).withCql(
                        INCREMENT_COUNT);
        final SaveCounter counter = new SaveCounter();
        while (entries.hasNext()) {
            StatEntry entry = entries.next();
            logger.debug("entry = {} Entry Type = {} Timestamp = {}", entry.getCount(),
                   entry.getEntryType().name(),System.currentTimeMillis());
           
			// Entries whose entry type is "count" and counter type "total" (names compared
			// ignoring case) are also stored as DNSData. The store result is not checked, so a
			// failed DNS write does not stop the counter update.
			if (entry.getEntryType().name().equalsIgnoreCase("count") && entry.getCounterType().name().equalsIgnoreCase("total"))
			{
				DNSData dnsdata = new DNSData(entry.getTime(), entry.getCount());
				dnsdatadao.store(dnsdata);
			
			}
			
            // A ConnectionException here ends the loop. Increments already executed stay applied,
            // the rest are not written and no report is logged.
            query.asPreparedStatement().withLongValue(entry.getCount())
                    .withStringValue(new RowKey(entry).toString())
                    .withStringValue(StatKey.buildString(entry,systemID))
                    .execute();
	
	
            counter.update(entry);
        }
        counter.stopAndReport();
    }
    
    
    /**
     * Save statistics for all levels of granularity in the DB.
     * 
     * @param entries
     *            statistics to store
     * @throws ConnectionException
     */
    public void save(Iterable<StatEntry> entries) throws ConnectionException {
    	// An empty system ID goes into every StatKey.
    	save(entries,"");
    }

    public void save(Iterable<StatEntry> entries,String systemID) throws ConnectionException {
        // process entry stats
        OptimizingAggregators aggregators = new OptimizingAggregators();

        // Raw entries are written first, then the aggregated ones. The same Iterable is handed to
        // both, so it must be iterable more than once.
        saveWithoutAggregation(FuncIterator.<StatEntry> create(entries).concat(
                aggregators.processAll(entries)),systemID);
    }

    // ///////////////////////////////////////////////////////////////////
    // //////////////////// Data maintenance /////////////////////////////
    // ///////////////////////////////////////////////////////////////////

    private static final int TWO_DAYS = 1000 * 60 * 60 * 24 * 2;
	
    /**
     * TWO_DAYS is 172,800,000 ms, which fits in an int. A ConnectionException escaping the
     * timeline cleanup also skips the DNS cleanup.
     */
    public void removeOldData() {
        try {
            removeOldTimelineData();
			removeOldDnsTimelineData(System.currentTimeMillis() - TWO_DAYS);
        } catch (ConnectionException e) {
            logger.warn("Error removing timeline data", e);
        }
    }

    private void removeOldTimelineData() throws ConnectionException {
        // Retention is counted in whole days back from local midnight today.
        final DateTime today = DateTime.now().withTimeAtStartOfDay();
        final CqlQuery<Composite, String> deleteQuery = keyspace
                .prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
                .setConsistencyLevel(ConsistencyLevel.CL_ONE)
                .withCql(DELETE_ROW_FROM_TIMELINE);
        long counter = 0;
        boolean noErrors = true;
        // deleteBefore depends only on the granularity and today, so entry types sharing a
        // granularity put the same value here.
        EnumMap<StoredTimeBlocks, Long> deletedBefore = new EnumMap<StoredTimeBlocks, Long>(
                StoredTimeBlocks.class);
        for (EntryType entryType : EntryType.values()) {
            for (StoredTimeBlocks stb : entryType.getGranularities()) {
                final long firstTime = metaData.getFirstTime(stb);
                final TimeBlock startFrom = stb.getRowBucket(firstTime);
                final int periodInDays = DataConfig.getRetention(internalProps,
                        stb);
                // Rows strictly before the bucket containing today minus the retention period are
                // deleted; with 730 days, two years of buckets are kept.
                final long deleteBefore = stb.getRowBucket(
                        today.minusDays(periodInDays).getMillis()).getValue();
                // Each entry type, granularity, counter type and bucket is deleted separately, and
                // a failed delete is logged while the walk continues.
                for (CounterType counterType : CounterType.values()) {
                    for (TimeBlock bucket = startFrom; bucket.getValue() < deleteBefore; bucket = bucket
                            .next()) {
                        String rowKey = RowKey.buildString(entryType,
                                counterType, stb, bucket.getValue());
                        try {
                            logger.debug("Removing row:\n    satement={}\n    rowKey={}",
                                    DELETE_ROW_FROM_TIMELINE, rowKey);

                            deleteQuery.asPreparedStatement()
                                    .withStringValue(rowKey).execute();
                            counter++;
                        } catch (Exception e) {
                            logger.warn("Error deleting '{}' old data row",
                                    rowKey, e);
                            noErrors = false;
                        }
                    }
                }
                // When the first time already reaches the cutoff nothing was due, so that first
                // time is left unchanged.
                if (startFrom.getValue() < deleteBefore) {
                    deletedBefore.put(stb, deleteBefore);
                }
            }
        }
        logger.debug("Removed {} rows", counter);
        // Advance the stored first times only if every row was deleted
        // without errors
        if (noErrors) {
            // After any failure the old first times stay, so the next run walks those buckets
            // again. Repeating a delete on a removed row only writes another tombstone.
            for (Map.Entry<StoredTimeBlocks, Long> entry : deletedBefore
                    .entrySet()) {
                metaData.setFirstTime(entry.getKey(), entry.getValue());
            }
        }
    }

    
	/**
	 * Per-row failures are logged and skipped; the DAO returns an empty list when the range lookup
	 * fails.
	 */
	private void removeOldDnsTimelineData(final long timeStamp) {
		List<DNSData> dnsList = dnsdatadao.getRangeToDelete(timeStamp);
		for (DNSData dnsRowValue : dnsList) {
			long timestamp = dnsRowValue.getTime();
			try {
				logger.debug("Removing row: " + new Date(timestamp));
				dnsdatadao.deleteRow(timestamp);
			} catch (Exception e) {
				logger.warn("Error deleting '{}' old data row", timestamp, e);
			}

		}

	}

    public FuncIterator<DBStatEntry> getAllData(long startTime, long endTime,
            EntryType entryType, CounterType counterType, StoredTimeBlocks stb)
            throws ConnectionException {
        return getData(startTime, endTime,
                Queries.everything(entryType, counterType), stb);
    }

    /**
     * Holds the latest malicious domain and its time. Each set replaces it regardless of time, so
     * the last writer wins.
     */
    private final AtomicReference<UniformPair<String, Long>> lastMalicious = new AtomicReference<UniformPair<String, Long>>();

    /**
     * Keyed by (IP, MAC). Lookups build a fresh pair, so matching relies on UniformPair's equals
     * and hashCode.
     */
    private final ConcurrentHashMap<UniformPair<IpAddress, MacAddress>, UniformPair<String, Long>> lastMaliciousPerMAC
    = new ConcurrentHashMap<UniformPair<IpAddress, MacAddress>, UniformPair<String, Long>>();

    public UniformPair<String, Long> getLastMaliciousDomain() {
        return lastMalicious.get();
    }

    void setLastMaliciousDomain(final String domain, final long time) {
        lastMalicious.set(UniformPair.newInstance(domain, time));
    }

    public UniformPair<String, Long> getLastMaliciousDomain(IpAddress ip,
            MacAddress mac) {
        // Returns null when nothing has been recorded for this pair.
        if (ip != null && mac != null) {
            return lastMaliciousPerMAC.get(UniformPair.newInstance(ip, mac));
        }
        // A null ip or mac matches any: the matching entry with the latest time wins.
        UniformPair<String, Long> last = null;
        for (Map.Entry<UniformPair<IpAddress, MacAddress>, UniformPair<String, Long>> entry : lastMaliciousPerMAC
                .entrySet()) {
            final UniformPair<IpAddress, MacAddress> key = entry.getKey();
            if ((ip == null || ip.equals(key.getFirst())) && (mac == null || mac.equals(key.getSecond()))
                    && (last == null || entry.getValue().getSecond() > last.getSecond())) {
                last = entry.getValue();
            }
        }
        return last;
    }

    void setLastMaliciousDomain(IpAddress ip, MacAddress mac,
            final String domain, final long time) {
        lastMaliciousPerMAC.put(UniformPair.newInstance(ip, mac),
                UniformPair.newInstance(domain, time));
    }

    public CassandraMetaData getMetaData() {
        return metaData;
    }

    private static void setFirstTime(CassandraMetaData metaData,
            final long time) {
        // Each granularity gets the start of the row bucket containing time, not time itself.
        for (StoredTimeBlocks stb : StoredTimeBlocks.values()) {
            metaData.setFirstTime(stb, stb.getRowBucket(time).getValue());
        }
    }

    /**
     * Resets the first time for all granularities at once.
     */
    public void setFirstTime(final long time) {
        setFirstTime(metaData, time);
    }

    public InternalProperties getInternalProperties() {
        return internalProps;
    }

    public Keyspace getKeyspace() {
        return keyspace;
    }
}
