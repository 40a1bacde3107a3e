/*
 * Checks the daily cleanup job. The first test stores TestHost's requests a year back and a minute
 * back, then restarts with a one-hour retention and a cleanup time about a minute ahead. It polls
 * until the year-old rows are gone and checks that the recent rows survive. The second test builds
 * a CassandraStatisticsDAO directly with an unparsable cleanup time and reads the delay of the
 * task it schedules.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import static com.hp.sdn.app.sentinel.stats.impl.TestHost.DAY;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.HOUR;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.await;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.list;
import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.hp.sdn.app.sentinel.config.OSGiProperties;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsDAO;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.DNSDataDaoImpl;
import com.netflix.astyanax.Keyspace;

import java.util.Collections;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * J12: the daily removal of data older than the retention period.
 */
public class CleanupTest {

    @Test
    public void j12CleanupRemovesRowsPastTheRetention() throws Exception {
        long old = System.currentTimeMillis() - 365 * DAY;
        long recent = System.currentTimeMillis() - 60_000L;
        // With an hour between flushes, deactivate writes everything in one flush.
        StatisticsManager stats = TestHost.start("cleanup", "stat.flush.interval", "3600");
        TestHost.record(stats, old);
        TestHost.record(stats, recent);
        stats.deactivate();

        // The cleanup time has minute precision: the next whole minute at least 2 s ahead.
        String soon = new DateTime().plusSeconds(62).toString("H:mm");
        // A one-hour retention keeps the minute-old data and drops the year-old data once the
        // cleanup runs.
        stats = TestHost.start("cleanup", "stat.retention.hour", "1", "stat.cleanup.time", soon);
        try {
            final StatisticsManager cleaned = stats;
            // Polled, because the cleanup runs on its own schedule; the old window must end with
            // no talkers.
            assertEquals(0, (int) await(120, () -> list(cleaned.getTopTalkers(old - HOUR, 3 * HOUR)).size(), n -> n == 0));
            assertEquals(0, (int) await(60,
                    () -> cleaned.getTeamedDNSRequestsTimeline(old - HOUR, 3 * HOUR, "127.0.0.1").size(), n -> n == 0));
            // The two end points of the recent requests remain.
            assertEquals(2, list(stats.getTopTalkers(recent - HOUR, 3 * HOUR)).size());
            assertEquals(1, stats.getTeamedDNSRequestsTimeline(recent - HOUR, 3 * HOUR, "127.0.0.1").size());
        } finally {
            stats.deactivate();
        }
    }

    @Test
    public void unparsableCleanupTimeFallsBackTo228() throws Exception {
        StatisticsManager stats = TestHost.start("cleanuptime");
        // The keyspace is taken before deactivate so that the DAO below can reuse it.
        Keyspace keyspace = stats.ks.get();
        stats.deactivate();
        OSGiProperties props = new OSGiProperties();
        props.setProperties(Collections.singletonMap("stat.cleanup.time", "half past two"));
        // A one-thread scheduler; after the DAO is built, the head of its queue is taken to be the
        // cleanup task.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        CassandraStatisticsDAO dao = new CassandraStatisticsDAO(keyspace, executor, new MetricRegistry(), props,
                new DNSDataDaoImpl(() -> keyspace, stats.cs.getClusterService()), (message, severity) -> { });
        try {
            // The expected run is 2:28 today, or 2:28 tomorrow if that time has already passed.
            DateTime expected = new DateTime().withTimeAtStartOfDay().plusHours(2).plusMinutes(28);
            if (expected.isBeforeNow()) {
                expected = expected.plusDays(1);
            }
            long delay = ((ScheduledFuture<?>) executor.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS);
            // 5000 ms allows for the time between scheduling and this check.
            assertEquals(expected.getMillis(), System.currentTimeMillis() + delay, 5000);
        } finally {
            dao.close();
            executor.shutdownNow();
        }
    }
}
