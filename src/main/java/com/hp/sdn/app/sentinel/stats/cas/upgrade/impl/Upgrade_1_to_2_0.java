/*
 * Copies hourly statistics from the old timeline table into the current store on a background
 * thread. It then records the current version, removes the old progress and format properties and
 * drops the old table. For each counter type, rowIterator yields one row key per weekly bucket up
 * to the time of the call. pagingIterator reads each row in pages through columns, and each result
 * row becomes an OldStatEntry. doUpgrade buffers entries and flushes the buffer at each hour
 * boundary. Before each write, save records the first entry's time as a resume marker, so a failed
 * run continues from that batch on the next start.
 */
package com.hp.sdn.app.sentinel.stats.cas.upgrade.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func0;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraMetaData;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsDAO;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsStore;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraUtils;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.SegmentedString;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.sdn.app.sentinel.stats.time.TimeBlock;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;
import com.hp.sdn.app.sentinel.stats.time.WeekBlockFactory;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.Composite;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Upgrade_1_to_2_0 {
    /**
     * Delay in seconds before the copy begins. It is read from the store's internal properties and
     * defaults to 60.
     */
    public static final String UPGRADE_DELAY_PROP = "upgrade.delay";
    private static final Logger logger = LoggerFactory.getLogger(Upgrade_1_to_2_0.class);
    private static final String OLD_TIMELINE_TABLE = "SentinelStatTimeline";
    private static final int LIMIT = 10000;
    /**
     * Reads one page of a row: at most LIMIT result rows whose key sorts at or after the bound, so
     * paging moves on by passing a bound just past the last key seen.
     */
    private static final String SELECT = String.format("select * from %s where rowkey = ? and key >= ? limit %d",
            OLD_TIMELINE_TABLE, LIMIT);
    /**
     * One-week buckets in UTC. Each old row holds one bucket, and rowIterator steps through them
     * one week at a time.
     */
    private static final TimeBlockFactory buckets = new WeekBlockFactory(1, DateTimeZone.UTC);
    private static final DateTimeFormatter bucketTimeFormatter = ISODateTimeFormat.basicOrdinalDate().withZoneUTC();
    /**
     * Fallback for a missing first.hour property, and the latest possible start of a first run.
     */
    private final long minFirstTime = DateTime.parse("2014-01-01").getMillis();

    private final Keyspace keyspace;
    private final CassandraStatisticsDAO dao;
    private final CassandraStatisticsStore store;
    private final CassandraMetaData metaData;

    Upgrade_1_to_2_0(Keyspace keyspace, CassandraStatisticsDAO dao, CassandraStatisticsStore store) {
        this.keyspace = keyspace;
        this.dao = dao;
        this.store = store;
        this.metaData = store.getMetaData();
    }

    /**
     * Upgrades data from tables used in version 1.x to new format. The upgrade runs in a background
     * thread after a configurable delay.
     */
    public void upgrade() {
        // Seconds are turned into milliseconds here; for example, the default 60 gives a 60000 ms
        // sleep.
        final int delay = store.getInternalProperties().getInt(UPGRADE_DELAY_PROP, 60) * 1000;
        // create server thread, so the upgrade does not block server start
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("Statistics database upgrade is required. Starting upgrade procedure in {} sec",
                            delay / 1000);
                    Thread.sleep(delay);
                    doUpgrade();
                } catch (RuntimeException e) {
                    // Failures are only logged. The stored version stays old, so the upgrade is
                    // attempted again on the next start, from the saved markers.
                    logger.warn("Error upgrading statistics", e);
                } catch (InterruptedException | ConnectionException e) {
                    logger.warn("Error upgrading statistics", e);
                }
            }
        });
        // Low priority, so the copy competes less for CPU with normal work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private void doUpgrade() throws ConnectionException {
        logger.info("Starting statistics database upgrade to new version");
        long startTime = System.currentTimeMillis();
        long dbStartTime = metaData.getAsTime("first.hour", minFirstTime);
        String[] counterTypes = new String[] { "total", "malicious" };
        // Shared by both counter types, so the second "Processed total" log line includes the
        // records of the first type.
        long counter = 0;
        for (String counterType : counterTypes) {
            String lastUpgradedProp = "last.upgraded." + counterType;
            // Null means this counter type has not saved any batch yet.
            Long lastUpgradedTime = metaData.getAsTime(lastUpgradedProp, null);
            // A first run starts at the earlier of the first hour and the default lower bound. A
            // resumed run starts at its marker, so only the hour whose start was last recorded is
            // read again.
            long fromTime = lastUpgradedTime == null ? Math.min(dbStartTime, minFirstTime)
                    : Math.max(dbStartTime, lastUpgradedTime);

            // process all data in the old timeline table and upgrade to new timeline table
            ArrayList<StatEntry> buf = new ArrayList<>(100000);
            // Zero boundaries make the first entry start both a day log and an hour flush; that
            // flush finds an empty buffer and does nothing.
            long nextHour = 0;
            long nextDay = 0;
            for (StatEntry entry : selectAllData(fromTime, counterType).iterable()) {
                long time = entry.getTime();
                // Rows hold whole weeks, so entries of the first week before fromTime are skipped.
                if (time < fromTime) {
                    continue;
                }
                // Day starts use the JVM's default time zone, so log lines follow local days.
                if (time >= nextDay) {
                    DateTime dt = new DateTime(time).withTimeAtStartOfDay();
                    nextDay = dt.plusDays(1).getMillis();
                    logger.info("Processing old statistics data for {}. Processed {} records.", dt, counter);
                }
                // Only a time at or past the boundary flushes. With entries at 10:05, 10:40 and
                // 11:02, the 11:02 entry saves [10:05, 10:40] and then starts a new buffer. A
                // later entry with an earlier time joins the current buffer.
                if (time >= nextHour) {
                    DateTime dt = new DateTime(time);
                    // save data to new tables
                    nextHour = dt.withTime(dt.getHourOfDay(), 0, 0, 0).plusHours(1).getMillis();
                    save(buf, lastUpgradedProp);
                    buf.clear();
                }
                counter++;
                buf.add(entry);
            }
            // Saves the last buffered hour, which no later entry pushed out.
            save(buf, lastUpgradedProp);
            buf.clear();
            logger.info("Processed total {} records", counter);
        }

        logger.info("Succefully completed statistics database upgrade in {} ms", System.currentTimeMillis() - startTime);

        // The version is written before the cleanup below. If a cleanup step fails, the next start
        // finds matching versions and does not run this code again.
        metaData.set(CassandraMetaData.VERSION_PROP, CassandraStatisticsStore.VERSION.toString());

        // clean up upgrade progress markers and properties of the old format, then drop the old table
        for (String counterType : counterTypes) {
            metaData.remove("last.upgraded." + counterType);
        }
        metaData.remove("first.local_day");
        metaData.remove("first.min");
        CassandraUtils.dropTable(keyspace, OLD_TIMELINE_TABLE);
        logger.info("Reloading statistics cache");
        // Refreshes the DAO's cached view once the data and metadata have changed.
        dao.reloadCache();
    }

    private void save(List<StatEntry> entries, String lastUpgradedProp) throws ConnectionException {
        if (entries.isEmpty())
            return;
        // The marker comes from the first entry, which opened the hour. Because it is written
        // before store.save, a failed write means that hour is read again on resume.
        long time = entries.get(0).getTime();
        metaData.setAsTime(lastUpgradedProp, time);
        store.save(entries, "upgraded");
    }

    /**
     * Turns each weekly row key into its pages of column lists, then converts each column list
     * into an OldStatEntry.
     */
    private FuncIterator<StatEntry> selectAllData(long startTime, final String counterType) {
        return rowIterator(startTime, counterType).flatMap(new Func1NE<String, Iterator<ColumnList<String>>>() {
            @Override
            public Iterator<ColumnList<String>> apply(String rowkey) {
                return pagingIterator(rowkey);
            }
        }).map(new Func1NE<ColumnList<String>, StatEntry>() {
            @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
            @Override
            public StatEntry apply(ColumnList<String> cols) {
                return new OldStatEntry(cols);
            }
        });
    }

    private Iterator<ColumnList<String>> pagingIterator(final String rowkey) {
        // Holds the key of the last row read, or null once a page has been requested and no row
        // has come back. An empty page therefore ends the row, which costs one extra query per
        // row. The next bound must be requested only after the previous page has been fully
        // consumed.
        final AtomicReference<String> lastKey = new AtomicReference<>(" ");
        return FuncIterator.create(new Func0<String>() {
            @Override
            public String apply() {
                if (lastKey.get() == null)
                    return null;
                // Adding "~" puts the bound after the last key read, so that key is not returned
                // again. For example, a page ending at key "k" leads to the bound "k~".
                String key = lastKey.get() + "~";
                lastKey.set(null);
                return key;
            }
        }).flatMap(new Func1NE<String, Iterator<ColumnList<String>>>() {
            @Override
            public Iterator<ColumnList<String>> apply(String key) {
                return columns(rowkey, key).map(new Func1NE<ColumnList<String>, ColumnList<String>>() {
                    @Override
                    public ColumnList<String> apply(ColumnList<String> cols) {
                        lastKey.set(cols.getStringValue("key", " "));
                        return cols;
                    }
                });
            }
        });
    }

    private FuncIterator<ColumnList<String>> columns(String rowkey, String key) {
        // Reads at consistency level ONE, so a single replica answers each page.
        CqlQuery<Composite, String> selectQuery = keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
                .setConsistencyLevel(ConsistencyLevel.CL_ONE)
                .withCql(SELECT);

        try {
            OperationResult<CqlResult<Composite, String>> op =
                    selectQuery.asPreparedStatement().withStringValue(rowkey).withStringValue(key).execute();
            return FuncIterator.create(op.getResult().getRows()).map(new Func1NE<Row<Composite, String>, ColumnList<String>>() {
                @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
                @Override
                public ColumnList<String> apply(Row<Composite, String> row) {
                    return row.getColumns();
                }
            });
        } catch (ConnectionException e) {
            // A connection failure ends the upgrade, which resumes at its marker on the next start,
            // rather than skip the rest of the row.
            throw new RuntimeException(e);
        }
    }

    private FuncIterator<String> rowIterator(final long startTime, final String counterType) {
        // Captured once, so buckets that begin after this call are not read.
        final long now = System.currentTimeMillis();
        return FuncIterator.create(new Func0<String>() {
            /** round start time to the beginning of the bucket. */
            private TimeBlock tb = buckets.getTimeBlock(startTime);

            @Override
            public String apply() {
                long time = tb.getValue();
                // Ends the row keys at the first bucket whose value reaches the captured time.
                if (time >= now)
                    return null;
                tb = tb.next();
                // The counter type is the second segment, index 1, which is where OldStatEntry
                // reads it back from the rowkey column.
                return new SegmentedString("endPoint", counterType, "hour", formatBucketTime(time)).toString();
            }
        });
    }

    /**
     * Uses ISO basic ordinal form in UTC (year followed by the three-digit day of the year) and
     * appends 'Z'.
     */
    private static String formatBucketTime(long time) {
        return bucketTimeFormatter.print(time) + 'Z';
    }

    /**
     * Adapts one old result row to StatEntry. The key column is split into segments: 0 is time in
     * seconds, 2 is the MAC, 3 is the IP, 4 is the VLAN, 5 is the group and 6 is the domain.
     * Username and threat come from their own columns.
     */
    static final class OldStatEntry implements StatEntry {
        private final CounterType counterType;
        private final SegmentedString key;
        private final String username;
        private final String threat;
        private final long count;

        OldStatEntry(ColumnList<String> cols) {
            key = SegmentedString.fromString(cols.getStringValue("key", ""));
            count = cols.getLongValue("count", 0L);
            username = cols.getStringValue("username", null);
            threat = cols.getStringValue("threat", null);
            SegmentedString rowkey = SegmentedString.fromString(cols.getStringValue("rowkey", ""));
            String value = rowkey.get(1);
            // Any rowkey value other than "total" is mapped to malicious.
            counterType = value.equals("total") ? CounterType.total : CounterType.malicious;
        }

        @Override
        public EntryType getEntryType() {
            // Every old entry is reported as full and hourly.
            return EntryType.full;
        }

        @Override
        public CounterType getCounterType() {
            return counterType;
        }

        @Override
        public StoredTimeBlocks getInterval() {
            return StoredTimeBlocks.hour;
        }

        @Override
        public long getTime() {
            // Converts seconds to milliseconds in long arithmetic, so 3600 becomes 3600000. A
            // missing time segment becomes 0.
            return 1000 * key.getLong(0, 0);
        }

        @Override
        public IpAddress getIp() {
            String value = key.get(3);
            // A missing or empty segment yields null rather than a parse attempt.
            return value == null || value.isEmpty() ? null : IpAddress.valueOf(value);
        }

        @Override
        public MacAddress getMac() {
            String value = key.get(2);
            return value == null || value.isEmpty() ? null : MacAddress.valueOf(value);
        }

        @Override
        public int getVlan() {
            return key.getInt(4, 0);
        }

        @Override
        public String getGroupName() {
            return key.get(5);
        }

        @Override
        public String getDomain() {
            return key.get(6);
        }

        @Override
        public String getThreat() {
            return threat;
        }

        @Override
        public String getUserName() {
            return username;
        }

        @Override
        public long getCount() {
            return count;
        }
    }
}
