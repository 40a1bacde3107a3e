package com.hp.sdn.app.sentinel.stats.impl;

import static org.junit.Assert.assertEquals;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Action;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Starts the component through StatisticsHost on a keyspace of its own and records a fixed set of
 * requests: end point 1 (VLAN 10, group red, user alice) makes 3 clean requests, 2 to evil.com
 * (botnet) and 1 to bad.org (phishing); end point 2 (VLAN 20, no group) makes 2 clean requests and
 * 1 to evil.com. That is 9 requests, 4 of them malicious.
 */
final class TestHost {
    static final long HOUR = 3600_000L;
    static final long DAY = 24 * HOUR;
    static final IpAddress IP1 = IpAddress.valueOf("10.0.0.1");
    static final IpAddress IP2 = IpAddress.valueOf("10.0.0.2");
    static final MacAddress MAC1 = MacAddress.valueOf("00:00:00:00:00:01");
    static final MacAddress MAC2 = MacAddress.valueOf("00-00-00-00-00-02");
    static final FullEndPointInfo EP1 = new FullEndPointInfo(MAC1, IP1, "alice", 10, "red");
    static final FullEndPointInfo EP2 = new FullEndPointInfo(MAC2, IP2, null, 20, null);

    /** Keyspaces are named per run, so a test run never sees an earlier run's data. */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final String[] SETTINGS = {"cassandra.keyspace", "stat.flush.interval", "host.users",
            "host.teamed", "stat.cleanup.time", "stat.retention.hour", "stat.cache.enabled", "upgrade.delay"};

    private TestHost() {
    }

    static String keyspace(String name) {
        return name + "_" + RUN;
    }

    /** Settings are pairs of a system property name and its value. */
    static StatisticsManager start(String name, String... settings) throws Exception {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        System.setProperty("cassandra.keyspace", keyspace(name));
        System.setProperty("stat.flush.interval", "1");
        System.setProperty("host.users", "10.0.0.1=alice");
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        return StatisticsHost.activate();
    }

    static void record(StatisticsService stats, long time) {
        EndPointId ep1 = new EndPointId(IP1, MAC1);
        EndPointId ep2 = new EndPointId(IP2, MAC2);
        for (int i = 0; i < 3; i++) {
            stats.update(time, null, 10, "red", ep1);
        }
        for (int i = 0; i < 2; i++) {
            stats.update(time, malicious("evil.com", "botnet"), 10, "red", ep1);
        }
        stats.update(time, malicious("bad.org", "phishing"), 10, "red", ep1);
        for (int i = 0; i < 2; i++) {
            stats.update(time, null, 20, null, ep2);
        }
        stats.update(time, malicious("evil.com", "botnet"), 20, null, ep2);
    }

    static Entry malicious(String domain, String threat) {
        return new Entry(domain, threat, new Action("drop"));
    }

    static <A, B> UniformPair<A, B> pair(A first, B second) {
        return UniformPair.newInstance(first, second);
    }

    static <T> List<T> list(Iterable<T> values) {
        List<T> list = new ArrayList<T>();
        for (T value : values) {
            list.add(value);
        }
        return list;
    }

    /** Polls every 200 ms until the value satisfies done, for at most the given seconds. */
    static <T> T await(int seconds, Callable<T> value, Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        T current = value.call();
        while (!done.test(current) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            current = value.call();
        }
        return current;
    }

    static <T> void assertSoon(T expected, Callable<T> value) throws Exception {
        assertEquals(expected, await(30, value, v -> expected.equals(v)));
    }
}
