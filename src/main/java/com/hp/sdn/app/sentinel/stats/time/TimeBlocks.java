/*
 * Shared factory constants for common block lengths; all but MINUTE follow the JVM default zone.
 */
package com.hp.sdn.app.sentinel.stats.time;

import java.util.concurrent.TimeUnit;

/**
 * Predefined time block factories.
 */
public final class TimeBlocks {

    private TimeBlocks() {
        ;
    }

    /**
     * No offset, so minute blocks align to whole minutes since the epoch.
     */
    public static final TimeBlockFactory MINUTE = new FixedIntervalTimeBlockFactory(1, TimeUnit.MINUTES);
    public static final TimeBlockFactory HOUR = HourBlockFactory.LOCAL;
    public static final TimeBlockFactory LOCAL_DAY = DayBlockFactory.LOCAL;
    public static final TimeBlockFactory LOCAL_WEEK = WeekBlockFactory.LOCAL;
    public static final TimeBlockFactory LOCAL_MONTH = MonthBlockFactory.LOCAL;
    public static final TimeBlockFactory LOCAL_YEAR = YearBlockFactory.LOCAL;
}
