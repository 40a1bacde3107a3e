/*
 * Base for calendar-aware factories: subclasses truncate an instant to a DateTime in tz, and
 * JodaTimeBlock steps by adding or subtracting period, so steps follow the calendar's varying
 * month and year lengths.
 */
package com.hp.sdn.app.sentinel.stats.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public abstract class JodaTimeBlockFactory implements TimeBlockFactory {

    /**
     * May be null, which Joda DateTime treats as the default zone.
     */
    protected final DateTimeZone tz;
    protected final Period period;

    public static class JodaTimeBlock implements TimeBlock {

        private final Period period;
        private final DateTime time;

        JodaTimeBlock(DateTime dt, Period period) {
            this.period = period;
            this.time = dt;
        }

        @Override
        public long getValue() {
            return time.getMillis();
        }

        @Override
        public TimeBlock next() {
            return new JodaTimeBlock(time.plus(period), period);
        }

        @Override
        public TimeBlock prev() {
            return new JodaTimeBlock(time.minus(period), period);
        }

    }

    public JodaTimeBlockFactory(DateTimeZone tz, Period period) {
        this.tz = tz;
        this.period = period;
    }
}
