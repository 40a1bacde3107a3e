/*
 * Encodes and decodes the row-level key of a stored statistic as four SegmentedString segments:
 * entry type name, counter type name, interval name and a day stamp. buildString encodes from
 * parts, the String constructor parses, and each getter decodes its segment, returning null where
 * it is empty.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class RowKey {

    /**
     * Prints only year and day of year in UTC, so timeFormat appends a literal 'Z' that getTime
     * strips again before parsing.
     */
    private final static DateTimeFormatter timeFormatter = ISODateTimeFormat.basicOrdinalDate().withZoneUTC();

    private final SegmentedString ss;

    private final static String name(Enum<?> en) {
        return (null == en) ? null : en.name();
    }

    private static String timeFormat(long time) {
        return timeFormatter.print(time) + 'Z';
    }

    public static String buildString(EntryType entryType, CounterType counterType, StoredTimeBlocks interval, long time) {
        return new RowKey(entryType, counterType, interval, time).toString();
    }

    public RowKey(String value) {
        ss = SegmentedString.fromString(value);
    }

    public RowKey(StatEntry entry) {
        this(entry.getEntryType(), entry.getCounterType(), entry.getInterval(), entry.getTime());
    }

    public RowKey(EntryType entryType, CounterType counterType, StoredTimeBlocks interval, long time) {

        // interval is required because the stamped time is its row bucket for time; null entry or
        // counter types are allowed and become empty segments.
        if (interval == null) {
            throw new IllegalArgumentException("'interval' must not be null");
        }

        ss = SegmentedString.builder()
                .withSegment(name(entryType))
                .withSegment(name(counterType))
                .withSegment(name(interval))
                .withSegment(timeFormat(interval.getRowBucket(time).getValue()))
                .build();
    }

    public EntryType getEntryType() {
        String value = ss.get(0);
        return (value == null) ? null : EntryType.valueOf(value);
    }
    public CounterType getCounterType() {
        String value = ss.get(1);
        return (value == null) ? null : CounterType.valueOf(value);
    }
    public StoredTimeBlocks getInterval() {
        String value = ss.get(2);
        return (value == null) ? null : StoredTimeBlocks.valueOf(value);
    }
    public Long getTime() {
        String value = ss.get(3);
        // Only the date is parsed, so the result is UTC midnight of the stamped day rather than
        // the exact bucket value written.
        return null == value || value.isEmpty() ? null : timeFormatter.parseDateTime(value.substring(0, value.length() - 1)).getMillis();
    }

    @Override
    public String toString() {
        return ss.toString();
    }
}
