package com.hp.sdn.app.sentinel.stats.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public final class MonthBlockFactory extends JodaTimeBlockFactory {

    public static final MonthBlockFactory LOCAL = new MonthBlockFactory(null);

    /**
     * Use TimeBlocks.LOCAL_MONTH for Month factory in current Time Zone
     * @param tz time zone.
     */
    public MonthBlockFactory(DateTimeZone tz) {
        super(tz, Period.months(1));
    }

    @Override
    public TimeBlock getTimeBlock(long timeInMillis) {
        // Truncates to the start of day 1 of the month in tz, which is 00:00 unless daylight saving
        // skips it. A null zone means the default zone.
        return new JodaTimeBlock(new DateTime(timeInMillis, tz).withDayOfMonth(1).withTimeAtStartOfDay(), period);
    }
}
