/*
 * Checks that each TimeBlockFactory rounds a time down to the start of its block and that next and
 * prev step by whole blocks, in UTC and in zones with DST or offsets that are not whole hours.
 */
package com.hp.sdn.app.sentinel.stats.time;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.junit.Test;

/**
 * Block factories round a time down to the start of its block and step to the next.
 */
public class TimeBlocksTest {

    /**
     * Parses ISO text in UTC; a date without a time means midnight.
     */
    private static long utc(String time) {
        return new DateTime(time, DateTimeZone.UTC).getMillis();
    }

    @Test
    public void weeksStartOnTheConfiguredDay() {
        long wednesday = utc("2026-12-16T15:00");
        TimeBlock sundayWeek = new WeekBlockFactory(DateTimeConstants.SUNDAY, DateTimeZone.UTC).getTimeBlock(wednesday);
        assertEquals(utc("2026-12-13"), sundayWeek.getValue());
        assertEquals(utc("2026-12-20"), sundayWeek.next().getValue());
        TimeBlockFactory mondayWeeks = new WeekBlockFactory(DateTimeConstants.MONDAY, DateTimeZone.UTC);
        assertEquals(utc("2026-12-14"), mondayWeeks.getTimeBlock(wednesday).getValue());
        // A time that is already a week start maps to itself.
        assertEquals(utc("2026-12-14"), mondayWeeks.getTimeBlock(utc("2026-12-14")).getValue());
    }

    @Test
    public void monthsAndDaysFollowTheCalendar() {
        // The leap day rounds to the first of February; next and prev move by a whole calendar
        // month, whatever its length.
        TimeBlock february = new MonthBlockFactory(DateTimeZone.UTC).getTimeBlock(utc("2024-02-29T13:00"));
        assertEquals(utc("2024-02-01"), february.getValue());
        assertEquals(utc("2024-03-01"), february.next().getValue());
        assertEquals(utc("2024-01-01"), february.prev().getValue());
        DateTimeZone newYork = DateTimeZone.forID("America/New_York");
        // The day New York moves its clocks forward is 23 hours long, so day blocks follow local
        // midnights rather than adding 24 hours.
        TimeBlock dstDay = new DayBlockFactory(newYork).getTimeBlock(new DateTime("2026-03-08T12:00", newYork).getMillis());
        assertEquals(TimeUnit.HOURS.toMillis(23), dstDay.next().getValue() - dstDay.getValue());
        // Sao Paulo skipped midnight on 2018-11-04; its month and year still start at midnight.
        DateTimeZone saoPaulo = DateTimeZone.forID("America/Sao_Paulo");
        long skipped = new DateTime("2018-11-04T12:00", saoPaulo).getMillis();
        assertEquals(new DateTime("2018-11-01", saoPaulo).getMillis(), new MonthBlockFactory(saoPaulo).getTimeBlock(skipped).getValue());
        assertEquals(new DateTime("2018-01-01", saoPaulo).getMillis(), new YearBlockFactory(saoPaulo).getTimeBlock(skipped).getValue());
    }

    @Test
    public void fixedIntervalsAreShiftedByTheirOffset() {
        TimeBlockFactory halfPast = new FixedIntervalTimeBlockFactory(1, TimeUnit.HOURS, TimeUnit.MINUTES.toMillis(30));
        // With a period of 1 h and an offset of 30 min, blocks start at 1,800,000 plus whole
        // hours: 4,000,000 lies between 1,800,000 and 5,400,000, and prev gives -1,800,000, so
        // blocks continue below zero.
        TimeBlock block = halfPast.getTimeBlock(4000000);
        assertEquals(1800000, block.getValue());
        assertEquals(5400000, block.next().getValue());
        assertEquals(-1800000, block.prev().getValue());
        // Hours of a zone half an hour off UTC start at half past the UTC hour.
        HourBlockFactory india = new HourBlockFactory(DateTimeZone.forOffsetHoursMinutes(5, 30));
        // 11:15 UTC is 16:45 at +5:30; that hour starts at 16:00 local, which is 10:30 UTC.
        assertEquals(utc("2026-12-16T10:30"), india.getTimeBlock(utc("2026-12-16T11:15")).getValue());
    }
}
