package com.hp.sdn.app.sentinel.stats.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public final class DayBlockFactory extends JodaTimeBlockFactory {

    public static final DayBlockFactory LOCAL = new DayBlockFactory(null);

    /**
     * Use TimeBlocks.LOCAL_DAY for factory in current Time Zone
     *
     * @param tz time zone
     */
    public DayBlockFactory(DateTimeZone tz) {
        super(tz, Period.days(1));
    }

    @Override
    public TimeBlock getTimeBlock(long timeInMillis) {
        // A null zone means the JVM default zone, so the block starts at local midnight and steps
        // by one calendar day.
        return new JodaTimeBlock(new DateTime(timeInMillis, tz).withTimeAtStartOfDay(), period);
    }
}
