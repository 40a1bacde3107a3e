package com.hp.sdn.app.sentinel.stats.impl;

import static com.hp.sdn.app.sentinel.stats.impl.TestHost.EP1;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.EP2;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.HOUR;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.list;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.pair;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * J11: the last-day cache, switched by stat.cache.enabled and off on a teamed controller, and the
 * settings that modified applies at run time. An hour between flushes keeps the requests out of
 * the store until deactivate, so an answer of 0 shows that the cache was not asked.
 */
public class CacheSettingsTest {

    private static Map<String, Object> config(String key, Object value) {
        Map<String, Object> config = StatisticsHost.config();
        config.put(key, value);
        return config;
    }

    @Test
    public void j11CacheSwitchesOffReloadsFromTheStoreAndSettingsApply() throws Exception {
        long recent = System.currentTimeMillis() - 60_000L;
        StatisticsManager stats = TestHost.start("cache", "stat.flush.interval", "3600");
        TestHost.record(stats, recent);
        assertEquals(9, stats.getDNSRequestsCount(recent - HOUR, 3 * HOUR));
        stats.modified(config("stat.cache.enabled", false));
        assertEquals(0, stats.getDNSRequestsCount(recent - HOUR, 3 * HOUR));
        stats.modified(config("dnsGauge.maxValue", 40000));
        assertEquals(40000.0, stats.getDNSRequestsRateMaxGaugeValue(), 0);
        stats.deactivate();

        // A new activation loads the cache from the store; malicious requests, stored in both
        // counters, are counted once.
        stats = TestHost.start("cache");
        try {
            final StatisticsManager reloaded = stats;
            TestHost.assertSoon(9L, () -> reloaded.getDNSRequestsCount(recent - HOUR, 3 * HOUR));
            assertEquals(4, stats.getMaliciousDNSRequestsCount(recent - HOUR, 3 * HOUR));
            // A page of one row still reads every row.
            stats.modified(config("stat.limit", 1));
            assertEquals(Arrays.asList(pair(EP1, 6L), pair(EP2, 3L)), list(stats.getTopTalkers(recent - HOUR, 3 * HOUR)));
        } finally {
            stats.deactivate();
        }
    }

    @Test
    public void j11TeamedControllerKeepsTheCacheOff() throws Exception {
        long recent = System.currentTimeMillis() - 60_000L;
        StatisticsManager stats = TestHost.start("teamed", "host.teamed", "true", "stat.flush.interval", "3600");
        try {
            stats.modified(config("stat.cache.enabled", true));
            TestHost.record(stats, recent);
            assertEquals(0, stats.getDNSRequestsCount(recent - HOUR, 3 * HOUR));
        } finally {
            stats.deactivate();
        }
    }
}
