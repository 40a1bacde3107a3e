/*
 * Keys of the statistics properties and their defaults. RequestHandler reads the flush interval in
 * seconds; the other defaults carry no units in this code.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

public interface StatisticsProperties {
	String RETENTION_HOUR_PROP = "stat.retention.hour";
	String FLUSH_INTERVAL_PROP = "stat.flush.interval";
	String LIMIT_PROP = "stat.limit";
	String CLEANUP_TIME_PROP = "stat.cleanup.time";
	String MAX_DNS_GAUGE_PROP = "dnsGauge.maxValue";
	String CACHE_ENABLED_PROP = "stat.cache.enabled";
	
	
	int DEFAULT_RETENTION_HOUR = 730;
    long DEFAULT_FLUSH_INTERVAL = 60; // in seconds
    int DEFAULT_LIMIT = 20000;
    String DEFAULT_CLEANUP_TIME = "2:28";
    int DEFAULT_MAX_DNS_GAUGE = 200000;
    boolean DEFAULT_CACHE_ENABLED = true;

}
