/*
 * Drives a TrafficGauge built with 0 and 100 through readings 160, 50 and 160, then a reset and
 * 30, expecting deltas of 60, 60, 0 and 30.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrafficGaugeTest {

    @Test
    public void deltaFollowsARisingCounterIgnoresAFallAndRestartsAfterReset() {
        TrafficGauge gauge = new TrafficGauge(0, 100);
        gauge.update(160);
        assertEquals(60, gauge.delta());
        gauge.update(50);
        assertEquals(60, gauge.delta());
        gauge.update(160);
        assertEquals(0, gauge.delta());
        gauge.reset();
        gauge.update(30);
        assertEquals(30, gauge.delta());
    }
}
