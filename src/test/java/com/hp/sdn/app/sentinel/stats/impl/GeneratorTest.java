/*
 * Starts the statistics generator for zero days through its JMX proxy and waits for it to finish.
 * It then checks that today's data appears in both the top-talker list and the request count.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import static com.hp.sdn.app.sentinel.stats.impl.TestHost.HOUR;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.await;
import static com.hp.sdn.app.sentinel.stats.impl.TestHost.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.app.sentinel.stats.cas.generator.impl.StatGeneratorMXBean;
import com.hp.sdn.app.sentinel.stats.time.TimeBlocks;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * J13: the synthetic statistics generator, driven through JMX.
 */
public class GeneratorTest {

    @Test
    public void j13StartZeroDaysWritesTodaysHours() throws Exception {
        StatisticsManager stats = TestHost.start("generator");
        try {
            StatGeneratorMXBean generator = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                    new ObjectName("sentinel:type=StatGenerator"), StatGeneratorMXBean.class);
            generator.start(0);
            // Waits for the run to end; the last isRunning value must be false.
            assertFalse(await(900, generator::isRunning, running -> !running));
            // "<NONE>" is reported once nothing is being generated.
            assertEquals("<NONE>", generator.getGeneratingTime());
            long today = TimeBlocks.LOCAL_DAY.getTimeBlock(System.currentTimeMillis()).getValue();
            // The window runs from the start of the local day to an hour past now, covering every
            // hour written today.
            long range = System.currentTimeMillis() - today + HOUR;
            // Top talkers are read from the store, the count from the reloaded cache.
            assertFalse(list(stats.getTopTalkers(today, range)).isEmpty());
            // Polled until it turns positive rather than read once.
            assertTrue(await(120, () -> stats.getDNSRequestsCount(today, range), n -> n > 0) > 0);
        } finally {
            stats.deactivate();
        }
    }
}
