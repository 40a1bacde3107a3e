package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.hp.sdn.app.sentinel.config.InternalProperties;

/**
 * Keeps track of configurable options for the database usage
 * 
 */
public final class DataConfig {
    private DataConfig() { }

    /**
     * @param internalProps
     *            the properties holding the retention setting
     * @param stb
     *            the time granularity of the statistics
     * @return number of units holding statistics data for corresponding
     *         {@code stb}
     */
    public static int getRetention(InternalProperties internalProps, StoredTimeBlocks stb) {
        // The value is a number of days, since removeOldTimelineData subtracts it from today.
        return internalProps.getInt(StatisticsProperties.RETENTION_HOUR_PROP, StatisticsProperties.DEFAULT_RETENTION_HOUR);
    }
}
