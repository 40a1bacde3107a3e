/*
 * Truncates an instant to the start of its week in tz, with weeks beginning on a Joda day number
 * (Monday = 1).
 */
package com.hp.sdn.app.sentinel.stats.time;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public final class WeekBlockFactory extends JodaTimeBlockFactory {

    private final int firstDayOfWeek;
    // converts Calendar day numbering (Sunday = 1) to Joda numbering (Monday = 1)
    public static final WeekBlockFactory LOCAL = new WeekBlockFactory((Calendar.getInstance().getFirstDayOfWeek() + 5) % 7 + 1, null);

    public WeekBlockFactory(int firstDayOfWeek, DateTimeZone tz) {
        super(tz, Period.weeks(1));
        this.firstDayOfWeek = firstDayOfWeek;
    }

    @Override
    public TimeBlock getTimeBlock(long timeInMillis) {
        DateTime dt = new DateTime(timeInMillis, tz).withTimeAtStartOfDay();
        // Days before firstDayOfWeek belong to the previous week: with Sunday (7) first, a
        // Wednesday (3) steps back a week so withDayOfWeek lands on the prior Sunday.
        if (dt.getDayOfWeek() < firstDayOfWeek)
        {
            dt = dt.minusWeeks(1);
        }
        return new JodaTimeBlock(dt.withDayOfWeek(firstDayOfWeek), period);
    }
}
