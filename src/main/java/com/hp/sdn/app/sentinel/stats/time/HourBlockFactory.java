/*
 * Builds one-hour blocks that begin on whole hours of the given zone by shifting the
 * fixed-interval boundaries by the zone's sub-hour offset.
 */
package com.hp.sdn.app.sentinel.stats.time;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;

public final class HourBlockFactory extends FixedIntervalTimeBlockFactory {

    public static final HourBlockFactory LOCAL = new HourBlockFactory(null);

    /**
     * Use TimeBlocks.HOUR for factory in current Time Zone
     * @param tz time zone
     */
    HourBlockFactory(DateTimeZone tz) {
        super(1, TimeUnit.HOURS, getHourOffsetFromEpoch(tz));
    }

    private static final long getHourOffsetFromEpoch(DateTimeZone tz) {
        if (tz == null) {
            tz = DateTimeZone.getDefault();
        }
        // Uses the standard offset at construction time: +5:30 gives 19,800,000 % 3,600,000 =
        // 1,800,000 ms.
        return tz.getStandardOffset(System.currentTimeMillis()) % TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
    }
}
