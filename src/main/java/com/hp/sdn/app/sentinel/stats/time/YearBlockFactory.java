package com.hp.sdn.app.sentinel.stats.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public final class YearBlockFactory extends JodaTimeBlockFactory {
    
    public static final YearBlockFactory LOCAL = new YearBlockFactory(null);

    /**
     * Use TimeBlocks.LOCAL_YEAR for Year factory in current Time Zone
     *
     * @param tz time zone.
     */
    public YearBlockFactory(DateTimeZone tz) {
        super(tz, Period.years(1));
    }

    @Override
    public TimeBlock getTimeBlock(long timeInMillis) {
        // Truncates to the start of January 1 in tz, which is 00:00 unless daylight saving skips
        // it. A null zone means the default zone.
        return new JodaTimeBlock(new DateTime(timeInMillis, tz).withDayOfYear(1).withTimeAtStartOfDay(), period);
    }
}
