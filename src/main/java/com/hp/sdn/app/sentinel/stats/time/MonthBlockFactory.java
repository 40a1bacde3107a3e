package com.hp.sdn.app.sentinel.stats.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public final class MonthBlockFactory extends JodaTimeBlockFactory {

    public static final MonthBlockFactory LOCAL = new MonthBlockFactory((DateTimeZone) null);

    /**
     * Use TimeBlocks.LOCAL_MONTH for Month factory in current Time Zone
     * @param tz time zone.
     */
    public MonthBlockFactory(DateTimeZone tz) {
        super(tz, Period.months(1));
    }

    @Override
    public TimeBlock getTimeBlock(long timeInMillis) {
        // Truncates to 00:00 on day 1 of the month in tz. A null zone means the default zone.
        return new JodaTimeBlock(new DateTime(timeInMillis, tz).withTime(0, 0, 0, 0).withDayOfMonth(1), period);
    }
}
