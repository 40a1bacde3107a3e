/*
 * JMX management operations to start, monitor and stop a generation run.
 */
package com.hp.sdn.app.sentinel.stats.cas.generator.impl;

public interface StatGeneratorMXBean {
    void start(int nDays);
    boolean isRunning();
    String getGeneratingTime();
    void stop();
}
