/*
 * Activates the component on an empty keyspace and checks that the three tables exist, the
 * metadata version reads "2.1" and the generator MXBean is registered. It then records year-old
 * requests and deactivates. After reactivation, those requests are counted from the store and the
 * version is unchanged.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import static com.hp.sdn.app.sentinel.stats.impl.TestHost.DAY;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraUtils;
import com.netflix.astyanax.Keyspace;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * J1: activation creates the schema in an empty keyspace and keeps an existing one; deactivation
 * writes what is still aggregated and unregisters the MXBean.
 */
public class StartStopTest {

    /**
     * Reads the "version" row of SentinelStatMetaData through a CQL prepared statement and returns
     * its value column, or null when that column is absent.
     */
    static String version(Keyspace keyspace) throws Exception {
        return keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
                .withCql("select value from SentinelStatMetaData where name = ?")
                .asPreparedStatement().withStringValue("version").execute().getResult()
                .getRows().getRowByIndex(0).getColumns().getStringValue("value", null);
    }

    @Test
    public void j1ActivateCreatesTheSchemaAndAReactivationKeepsTheData() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName generator = new ObjectName("sentinel:type=StatGenerator");
        // With an hour between flushes, only deactivate writes the requests.
        StatisticsManager stats = TestHost.start("startstop", "stat.flush.interval", "3600");
        Keyspace keyspace = stats.ks.get();
        // The table names are checked in lower case.
        for (String table : new String[] {"sentinelstattimeline2", "sentinelstatmetadata", "dnsdata"}) {
            assertTrue(table, CassandraUtils.columnFamilyExists(keyspace, table));
        }
        assertEquals("2.1", version(keyspace));
        assertTrue(mbs.isRegistered(generator));
        long old = System.currentTimeMillis() - 365 * DAY;
        TestHost.record(stats, old);
        stats.deactivate();
        assertFalse(mbs.isRegistered(generator));

        // Restarted on the same keyspace with the default flush interval.
        stats = TestHost.start("startstop");
        try {
            // All nine year-old requests are still in the store after the restart.
            assertEquals(9, stats.getDNSRequestsCount(old - HOUR, 2 * HOUR));
            assertEquals("2.1", version(keyspace));
        } finally {
            stats.deactivate();
        }
    }
}
