/*
 * Checks how StatisticsManager treats the version stored in a keyspace at start. Each test
 * prepares its keyspace first, writing a version into SentinelStatMetaData and, for 1.x, creating
 * SentinelStatTimeline with rows in the 1.x layout; TestHost.start then activates a manager on the
 * same keyspace name. The upgrade tests poll the stored version until it reads 2.1, then query the
 * manager for the copied counts.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import static com.hp.sdn.app.sentinel.stats.impl.TestHost.DAY;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.HOUR;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.IP1;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.MAC1;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.await;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.list;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.pair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraMetaData;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraUtils;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.SegmentedString;
import com.hp.sdn.app.sentinel.stats.time.TimeBlocks;
import com.hp.sdn.app.sentinel.stats.time.WeekBlockFactory;
import com.netflix.astyanax.Keyspace;

import java.util.Arrays;

import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.Test;

/**
 * J14: a 1.x statistics database is upgraded; a newer major version is refused.
 */
public class UpgradeTest {

    private static Keyspace keyspaceAtVersion(String name, String version) throws Exception {
        // TestHost.keyspace adds the run suffix that TestHost.start puts into cassandra.keyspace;
        // with the default seeds, StatisticsHost returns the cached Keyspace the manager will use.
        Keyspace keyspace = StatisticsHost.keyspace("127.0.0.1:9160", TestHost.keyspace(name));
        CassandraMetaData.init(keyspace);
        // The row named version holds what start compares: the last test shows 3.0 refused and 2.3
        // accepted.
        cql(keyspace, "update SentinelStatMetaData set value = ? where name = ?", version, "version");
        return keyspace;
    }

    /** A 1.x keyspace with the 1.x timeline table. */
    private static Keyspace version1(String name) throws Exception {
        Keyspace keyspace = keyspaceAtVersion(name, "1.0");
        cql(keyspace, "create table SentinelStatTimeline (rowkey text, key text, username text, threat text, "
                + "count bigint, primary key (rowkey, key))");
        return keyspace;
    }

    private static void cql(Keyspace keyspace, String statement, Object... values) throws Exception {
        com.netflix.astyanax.query.PreparedCqlQuery<?, ?> query = keyspace
                .prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).withCql(statement).asPreparedStatement();
        for (Object value : values) {
            // Values bind in order: a Long binds as bigint, like the count in oldRow, and anything
            // else is cast to String.
            if (value instanceof Long) {
                query.withLongValue((Long) value);
            } else {
                query.withStringValue((String) value);
            }
        }
        query.execute();
    }

    /** A row of the 1.x timeline: one row key per UTC week, the key's segments as 1.x wrote them. */
    private static void oldRow(Keyspace keyspace, String counterType, long time, String domain, String threat,
            long count) throws Exception {
        // Day 1 is Monday in Joda, so the row key names the UTC week start of the time as year and
        // day of year plus Z, such as the year followed by 006Z for day 6.
        long week = new WeekBlockFactory(1, DateTimeZone.UTC).getTimeBlock(time).getValue();
        String rowKey = new SegmentedString("endPoint", counterType, "hour",
                ISODateTimeFormat.basicOrdinalDate().withZoneUTC().print(week) + 'Z').toString();
        // The segments are epoch seconds, an empty segment, MAC1 without separators, IP1, VLAN 10,
        // group red and the domain, so the row belongs to end point 1.
        String key = new SegmentedString(Long.toString(time / 1000), "", "000000000001", "10.0.0.1", "10", "red",
                domain).toString();
        cql(keyspace, "insert into SentinelStatTimeline (rowkey, key, username, threat, count) values (?, ?, ?, ?, ?)",
                rowKey, key, "alice", threat, count);
    }

    @Test
    public void j14Version1DataIsCopiedAndTheOldTableDropped() throws Exception {
        // This is half past an hour a year back, so a window from old - HOUR lasting 3 hours
        // starts 30 minutes before that hour.
        long old = TimeBlocks.HOUR.getTimeBlock(System.currentTimeMillis() - 365 * DAY).getValue() + 30 * 60_000L;
        Keyspace keyspace = version1("upgrade");
        oldRow(keyspace, "total", old, null, "", 5L);
        oldRow(keyspace, "malicious", old, "evil.com", "botnet", 2L);

        StatisticsManager stats = TestHost.start("upgrade", "upgrade.delay", "0");
        try {
            // await returns its last value after 120 s, so a stalled upgrade fails showing the
            // version it reached.
            assertEquals("2.1", await(120, () -> StartStopTest.version(keyspace), "2.1"::equals));
            assertFalse(await(30, () -> CassandraUtils.columnFamilyExists(keyspace, "SentinelStatTimeline"), e -> !e));
            // 5 and 2 are the counts oldRow wrote, so these checks pass only if the rows were
            // copied.
            assertEquals(5, stats.getEndPointDNSRequestsCount(IP1, MAC1, old - HOUR, 3 * HOUR));
            assertEquals(2, stats.getMaliciousDNSRequestsCount(old - HOUR, 3 * HOUR));
            assertEquals(Arrays.asList(pair("evil.com", 2L)), list(stats.getMaliciousDomains(old - HOUR, 3 * HOUR)));
        } finally {
            stats.deactivate();
        }
    }

    @Test
    public void j14AnInterruptedUpgradeResumesAtItsMarker() throws Exception {
        // The week's Monday plus a day and 30 minutes is 00:30 on Tuesday, so both rows share one
        // weekly row key and fall in consecutive hours.
        long first = new WeekBlockFactory(1, DateTimeZone.UTC).getTimeBlock(System.currentTimeMillis() - 365 * DAY)
                .getValue() + DAY + 30 * 60_000L;
        Keyspace keyspace = version1("resume");
        oldRow(keyspace, "total", first, null, "", 5L);
        oldRow(keyspace, "total", first + HOUR, null, "", 3L);
        // The interrupted run had copied the first hour and recorded the start of the second.
        cql(keyspace, "update SentinelStatMetaData set value = ? where name = ?",
                ISODateTimeFormat.dateTime().print(first + HOUR), "last.upgraded.total");

        StatisticsManager stats = TestHost.start("resume", "upgrade.delay", "0");
        try {
            assertEquals("2.1", await(120, () -> StartStopTest.version(keyspace), "2.1"::equals));
            // The expected count is 3, not 8, because copying starts at the marker's hour and the
            // first hour's 5 is not written again.
            assertEquals(3, stats.getDNSRequestsCount(first - HOUR, 3 * HOUR));
        } finally {
            stats.deactivate();
        }
    }

    @Test
    public void newerMajorVersionIsRefusedAndNewerMinorAccepted() throws Exception {
        keyspaceAtVersion("newermajor", "3.0");
        assertThrows(RuntimeException.class, () -> TestHost.start("newermajor"));
        keyspaceAtVersion("newerminor", "2.3");
        TestHost.start("newerminor").deactivate();
    }
}
