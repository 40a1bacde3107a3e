/*
 * Runs the query side of the component against one shared instance. TestHost.record writes nine
 * requests from EP1 and EP2, four of them malicious, at each of two times, and activateAndRecord
 * waits until both batches are stored. Most tests check a family of queries for both times, so
 * answers from Cassandra and from the cache are held to the same numbers. The flush test uses a
 * DAO of its own, and the health test briefly unbinds a dependency.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import static com.hp.sdn.app.sentinel.stats.impl.TestHost.DAY;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.EP1;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.EP2;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.HOUR;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.IP1;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.IP2;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.MAC1;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.MAC2;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.await;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.list;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.pair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.hp.sdn.app.sentinel.concurrency.ExecutionContext;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.config.OSGiProperties;
import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfoData;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsDAO;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.DNSDataDaoImpl;
import com.hp.sdn.app.sentinel.stats.time.TimeBlocks;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J2 to J10 and J15 on one component. The requests are recorded twice: a year back, so that
 * queries read Cassandra, and a minute ago, so that hourly queries of the last day read the cache.
 * Each window starts an hour before the requests and spans three hours.
 */
public class StatisticsJobsTest {

    /**
     * One component is shared by every test: activated before the first and deactivated after the
     * last, so a test that changes it must restore it.
     */
    private static StatisticsManager stats;
    private static long old;
    private static long recent;

    @BeforeClass
    public static void activateAndRecord() throws Exception {
        stats = TestHost.start("jobs");
        long now = System.currentTimeMillis();
        // Aligned to half past an hour, so the window from old - HOUR over three hours holds the
        // whole block. For example, a block starting at H gives old = H + 30 min and a window from
        // H - 30 min to H + 2 h 30 min.
        old = TimeBlocks.HOUR.getTimeBlock(now - 365 * DAY).getValue() + 30 * 60_000L;
        recent = now - 60_000L;
        TestHost.record(stats, old);
        TestHost.record(stats, recent);
        for (long t : new long[] {old, recent}) {
            // Blocks until each batch is flushed, so that the tests themselves need not wait.
            await(30, () -> stored(t), done -> done);
        }
    }

    /**
     * A flush writes the end point rows first and the VLAN and then threat rows last, and these
     * queries always read the store: once they show every request, every flush is complete.
     */
    private static boolean stored(long t) {
        // VLAN 10 holds six requests and VLAN 20 holds three; botnet was seen three times and
        // phishing once.
        return stats.getVlanDNSRequestsCount(10, t - HOUR, 3 * HOUR) == 6
                && stats.getVlanDNSRequestsCount(20, t - HOUR, 3 * HOUR) == 3
                && list(stats.getThreats(t - HOUR, 3 * HOUR)).equals(
                        Arrays.asList(pair("botnet", 3L), pair("phishing", 1L)));
    }

    @AfterClass
    public static void deactivate() {
        stats.deactivate();
    }

    /**
     * The start of the hourly block containing t, which keys hourly timeline points.
     */
    private static long hour(long t) {
        return TimeBlocks.HOUR.getTimeBlock(t).getValue();
    }

    @Test
    public void j2RecordsRequestsIntoTheStoreWithTheirUser() throws Exception {
        // Counted from the store; talkers are sorted by count, highest first.
        assertEquals(9, stats.getDNSRequestsCount(old - HOUR, 3 * HOUR));
        assertEquals(Arrays.asList(pair(EP1, 6L), pair(EP2, 3L)), list(stats.getTopTalkers(old - HOUR, 3 * HOUR)));
    }

    @Test
    public void j2AFlushDuringASaveIsReleasedOnlyOnceItsOwnRequestsAreSaved() throws Exception {
        // A DAO of its own on the same keyspace, whose flushes the test asks for.
        ExecutionContext executor = new ExecutionContext("flush-test");
        // Shares the keyspace with the component, so its writes are visible to stats queries.
        CassandraStatisticsDAO dao = new CassandraStatisticsDAO(stats.ks.get(), executor, new MetricRegistry(),
                new OSGiProperties(), new DNSDataDaoImpl(stats.ks, stats.cs.getClusterService()), stats.ns);
        // flush is private, so it is reached by reflection; each call returns that flush's Future.
        Method flush = CassandraStatisticsDAO.class.getDeclaredMethod("flush");
        flush.setAccessible(true);
        // Thirty days before old, so the window holds only this test's requests.
        long t = old - 30 * DAY;
        try {
            Future<?> second = null;
            // Two batches of 200 requests, on VLANs 30 and 31, each request from its own address,
            // flushed one after the other.
            for (int vlan : new int[] {30, 31}) {
                for (int i = 0; i < 200; i++) {
                    dao.update(new DNSRequestInfoData(t, null, vlan, null,
                            new EndPointId(IpAddress.valueOf("10.3." + vlan + "." + i), MacAddress.valueOf(i + 1)), null));
                }
                second = (Future<?>) flush.invoke(dao);
            }
            // Only the second flush is awaited, yet the expected 400 needs both batches saved by
            // then.
            second.result(30, TimeUnit.SECONDS);
            assertEquals(400, stats.getDNSRequestsCount(t - HOUR, 3 * HOUR));
        } finally {
            dao.close();
            executor.shutdownNow();
        }
    }

    @Test
    public void j3LiveCountersAndRates() throws Exception {
        MetricRegistry registry = stats.appctx.metricRegistry();
        stats.incrementTotal(100);
        // A burst of 100 raises the maximum rate to 100 within a few polls.
        assertEquals(100.0, await(3, stats::getMaxDNSRequestsRate, r -> r >= 100), 0);
        stats.resetAllMaxDNSRequestsRate();
        assertEquals(0.0, stats.getMaxDNSRequestsRate(), 0);
        stats.incrementMalicious();
        stats.incrementNormal();
        stats.incrementDrop();
        stats.incrementNotify();
        for (String name : new String[] {"normal", "drop", "notify"}) {
            // Each increment marks its meter exactly once.
            assertEquals(1, registry.meter("com.hp.sdn.app.sentinel.statistics." + name).getCount());
        }
        // Meters fold their marks into the one-minute average every 5 s.
        assertTrue(await(11, stats::getOneMinAverageDNSRequestsRate, r -> r > 0) > 0);
        assertTrue(await(11, stats::getOneMinAverageMaliciousDNSRequestsRate, r -> r > 0) > 0);
        assertEquals(0.0, stats.getDNSRequestsRate(), 0);
        // With dnsGauge.maxValue unset, the gauge maximum reads 200000.
        assertEquals(200000.0, stats.getDNSRequestsRateMaxGaugeValue(), 0);
    }

    @Test
    public void j4TopMaliciousDomainsAndThreats() {
        // The year-old window reads the store and the recent one the cache; both must give the
        // same lists.
        for (long t : new long[] {old, recent}) {
            long start = t - HOUR;
            long range = 3 * HOUR;
            // Of the four malicious requests, three went to evil.com and one to bad.org, highest
            // first.
            assertEquals(Arrays.asList(pair("evil.com", 3L), pair("bad.org", 1L)),
                    list(stats.getMaliciousDomains(start, range)));
            assertEquals(Arrays.asList(pair("botnet", 3L), pair("phishing", 1L)), list(stats.getThreats(start, range)));
            assertEquals(Arrays.asList(pair("evil.com", 2L), pair("bad.org", 1L)),
                    list(stats.getVlanMaliciousDomains(10, start, range)));
            assertEquals(Arrays.asList(pair("botnet", 1L)), list(stats.getVlanThreats(20, start, range)));
            assertEquals(Arrays.asList(pair("evil.com", 2L), pair("bad.org", 1L)),
                    list(stats.getEndPointDomains(IP1, MAC1, start, range)));
            // A null IP with MAC2 matches that end point by its MAC alone.
            assertEquals(Arrays.asList(pair("botnet", 1L)), list(stats.getEndPointThreats(null, MAC2, start, range)));
            // An end point query with neither IP nor MAC is a caller's mistake: logged, empty.
            assertEquals(Collections.emptyList(), list(stats.getEndPointDomains(null, null, start, range)));
        }
    }

    @Test
    public void j5EndPointRankings() {
        for (long t : new long[] {old, recent}) {
            // EP1 made three malicious requests and EP2 made one.
            assertEquals(Arrays.asList(pair(EP1, 3L), pair(EP2, 1L)),
                    list(stats.getMaliciousByEndPointsSummary(t - HOUR, 3 * HOUR)));
            assertEquals(Arrays.asList(pair(EP1, 6L), pair(EP2, 3L)), list(stats.getTopTalkers(t - HOUR, 3 * HOUR)));
        }
    }

    @Test
    public void j6TimelinesByHourDayWeekAndMonth() {
        long start = old - HOUR;
        long range = 3 * HOUR;
        // Each timeline point is keyed by the start of its block; the whole batch lies in one
        // hour.
        assertEquals(Arrays.asList(pair(hour(old), 9L)), list(stats.getDNSRequestsTimeline(start, range, QueryInterval.hour)));
        // The day, week and month blocks around old each hold the whole batch, so their counts
        // match the hourly ones.
        assertEquals(Arrays.asList(pair(TimeBlocks.LOCAL_DAY.getTimeBlock(old).getValue(), 4L)),
                list(stats.getMaliciousDNSRequestsTimeline(start, range, QueryInterval.day)));
        assertEquals(Arrays.asList(pair(TimeBlocks.LOCAL_WEEK.getTimeBlock(old).getValue(), 6L)),
                list(stats.getVlanDNSRequestsTimeline(10, start, range, QueryInterval.week)));
        assertEquals(Arrays.asList(pair(TimeBlocks.LOCAL_MONTH.getTimeBlock(old).getValue(), 1L)),
                list(stats.getVlanMaliciousDNSRequestsTimeline(20, start, range, QueryInterval.month)));
        // End point data is stored by hour and by day: an hourly query must read the hourly rows.
        assertEquals(Arrays.asList(pair(hour(old), 6L)),
                list(stats.getEndPointDNSRequestsTimeline(IP1, MAC1, start, range, QueryInterval.hour)));
        // An IP with no MAC selects EP1 as well.
        assertEquals(Arrays.asList(pair(TimeBlocks.LOCAL_DAY.getTimeBlock(old).getValue(), 3L)),
                list(stats.getEndPointMaliciousDNSRequestsTimeline(IP1, null, start, range, QueryInterval.day)));

        // The recent window is queried by hour only, the interval for which the cache answers.
        start = recent - HOUR;
        assertEquals(Arrays.asList(pair(hour(recent), 9L)), list(stats.getDNSRequestsTimeline(start, range, QueryInterval.hour)));
        assertEquals(Arrays.asList(pair(hour(recent), 4L)),
                list(stats.getMaliciousDNSRequestsTimeline(start, range, QueryInterval.hour)));
        assertEquals(Arrays.asList(pair(hour(recent), 6L)),
                list(stats.getVlanDNSRequestsTimeline(10, start, range, QueryInterval.hour)));
        assertEquals(Arrays.asList(pair(hour(recent), 1L)),
                list(stats.getVlanMaliciousDNSRequestsTimeline(20, start, range, QueryInterval.hour)));
    }

    @Test
    public void j7MaliciousTimelinePerGroup() {
        Map<String, List<com.hp.sdn.app.sentinel.collections.UniformPair<Long, Long>>> groups =
                stats.getMaliciousByAllGroupsTimeline(old - HOUR, 3 * HOUR, QueryInterval.hour);
        // The red group holds three of the four malicious requests.
        assertEquals(Arrays.asList(pair(hour(old), 3L)), groups.get("red"));
        // Without a group name, requests are grouped by their VLAN.
        assertEquals(Arrays.asList(pair(hour(old), 1L)), groups.get("20"));
        assertEquals(Arrays.asList(pair(hour(recent), 3L)),
                stats.getMaliciousByAllGroupsTimeline(recent - HOUR, 3 * HOUR, QueryInterval.hour).get("red"));
    }

    @Test
    public void j8RequestCounts() {
        for (long t : new long[] {old, recent}) {
            long start = t - HOUR;
            long range = 3 * HOUR;
            // Both windows must give the same counts: nine requests, four of them malicious.
            assertEquals(9, stats.getDNSRequestsCount(start, range));
            assertEquals(4, stats.getMaliciousDNSRequestsCount(start, range));
            assertEquals(6, stats.getVlanDNSRequestsCount(10, start, range));
            assertEquals(1, stats.getVlanMaliciousDNSRequestsCount(20, start, range));
            // MAC2 alone selects EP2's three requests.
            assertEquals(3, stats.getEndPointDNSRequestsCount(null, MAC2, start, range));
            assertEquals(3, stats.getEndPointMaliciousDNSRequestsCount(IP1, MAC1, start, range));
        }
        // The window runs from its start over its range: a day later it holds nothing.
        assertEquals(0, stats.getDNSRequestsCount(old - HOUR + DAY, 3 * HOUR));
        assertEquals(0, stats.getEndPointDNSRequestsCount(IP1, null, old - HOUR + DAY, 3 * HOUR));
        // A window that is not aligned to days sums the day rows and the hourly rows at its edges.
        assertEquals(6, stats.getEndPointDNSRequestsCount(IP1, MAC1, old - 26 * HOUR, 52 * HOUR));
    }

    @Test
    public void j9LastMaliciousDomain() {
        // Each answer pairs a domain with the time of the latest matching request, which belongs
        // to the recent batch.
        assertEquals(pair("evil.com", recent), stats.getLastMaliciousDomain());
        // EP1's latest malicious domain is bad.org, while across all end points it is evil.com.
        assertEquals(pair("bad.org", recent), stats.getLastMaliciousDomain(IP1, MAC1));
        assertEquals(pair("bad.org", recent), stats.getLastMaliciousDomain(IP1, null));
        assertEquals(pair("evil.com", recent), stats.getLastMaliciousDomain(null, MAC2));
        // IP2 with MAC1 matches no end point, so when both parts are given, both must match.
        assertNull(stats.getLastMaliciousDomain(IP2, MAC1));
    }

    @Test
    public void j10PerNodeCountsForATeamedController() {
        List<DNSData> rows = stats.getTeamedDNSRequestsTimeline(old - HOUR, 3 * HOUR, "127.0.0.1");
        assertEquals(1, rows.size());
        assertEquals(hour(old), rows.get(0).getTime());
        assertEquals(9, rows.get(0).getDNSCount());
        assertEquals(0, stats.getTeamedDNSRequestsTimeline(old - HOUR + DAY, 3 * HOUR, "127.0.0.1").size());
        // A null address is a caller's mistake: an empty list.
        assertEquals(0, stats.getTeamedDNSRequestsTimeline(old - HOUR, 3 * HOUR, null).size());
    }

    @Test
    public void j15HealthIsCriticalWhileADependencyIsUnbound() {
        // Health states are polled as a map keyed by the manager's canonical class name.
        StatisticsHost.HostHealthService health = (StatisticsHost.HostHealthService) stats.healthSvc;
        String id = StatisticsManager.class.getCanonicalName();
        assertEquals("HEALTHY", health.poll().get(id).toString());
        com.hp.util.dcord.CoordinationService cs = stats.cs;
        // Unbinding the coordination service is expected to turn the state CRITICAL.
        stats.unbindCs(cs);
        try {
            assertTrue(health.poll().get(id).toString().startsWith("CRITICAL"));
        } finally {
            // Rebound in finally so that the shared component stays whole for the other tests.
            stats.bindCs(cs);
        }
        assertEquals("HEALTHY", health.poll().get(id).toString());
    }
}
