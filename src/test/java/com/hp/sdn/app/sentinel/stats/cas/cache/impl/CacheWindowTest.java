/*
 * Probes InMemoryHourlyStat.isCached with windows that end now, varying the start and the query
 * interval.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.app.sentinel.stats.QueryInterval;

import org.junit.Test;

/**
 * The cache answers hourly queries that start within its last 25 hours.
 */
public class CacheWindowTest {

    private static final long HOUR = 3600_000L;

    @Test
    public void onlyHourlyWindowsStartingWithinTheLast25HoursAreCached() {
        InMemoryHourlyStat cache = new InMemoryHourlyStat();
        long now = System.currentTimeMillis();
        assertTrue(cache.isCached(now - 24 * HOUR, now, QueryInterval.hour));
        // The form without an interval accepts the same 24-hour-old start.
        assertTrue(cache.isCached(now - 24 * HOUR, now));
        assertFalse(cache.isCached(now - 26 * HOUR, now, QueryInterval.hour));
        // A start only one hour old is still refused for a daily interval.
        assertFalse(cache.isCached(now - HOUR, now, QueryInterval.day));
    }
}
