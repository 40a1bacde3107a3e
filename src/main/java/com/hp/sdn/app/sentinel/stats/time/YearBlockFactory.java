package com.hp.sdn.app.sentinel.stats.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public final class YearBlockFactory extends JodaTimeBlockFactory {
    
    public static final YearBlockFactory LOCAL = new YearBlockFactory((DateTimeZone) null);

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
        // Truncates to 00:00 on January 1 in tz. A null zone means the default zone.
        return new JodaTimeBlock(new DateTime(timeInMillis, tz).withTime(0, 0, 0, 0).withDayOfYear(1), period);
    }
}
