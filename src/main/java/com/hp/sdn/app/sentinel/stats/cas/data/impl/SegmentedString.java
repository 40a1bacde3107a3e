/*
 * Joins a list of string segments into one ':'-separated string and splits it back, escaping ':'
 * and '\' inside segments with a backslash so any text round-trips. Segments come from Builder or
 * the constructors, are copied into an ArrayList for indexed reads, and are serialized by toString
 * or getValue; fromString is the inverse parser. Null and empty segments both serialize to nothing
 * and both read back as null, so the two cannot be told apart after a round trip.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class SegmentedString {

    protected final static char SEPARATOR = ':';
    protected final static char ESC = '\\';

    public final static class Builder {
        private final List<String> segments = new LinkedList<>();
        private Builder() {}
        public Builder withSegment(String v) {
            segments.add(v);
            return this;
        }
        public Builder withSegment(int v) {
            segments.add(String.valueOf(v));
            return this;
        }
        public Builder withEmptySegment() {
            segments.add(null);
            return this;
        }
        /**
         * The constructor copies the segment list, so later withSegment calls on the same builder
         * do not change an already built instance.
         */
        public SegmentedString build() {
            return new SegmentedString(segments);
        }
    }

    /**
     * Matches a single backslash or separator; escaped puts a backslash before each, so a:b is
     * written as a\:b.
     */
    protected final static Pattern ESCAPE_PTRN = Pattern.compile("([\\\\" + SEPARATOR + "])");
    protected final static Pattern UNESCAPE_PTRN = Pattern.compile("\\\\(.)");
    protected final List<String> values;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Example: a\:b:c splits into "a:b" and "c", because the first ':' has one backslash before it
     * and is skipped. Input "" or a string ending in ':' yields a last segment of null, and null
     * input yields no segments at all.
     */
    public static SegmentedString fromString(String value) {

        // break on the separator
        Builder builder = new Builder();
        if(value != null) {
            // break on unescaped separators
            int pos = 0;
            while(pos >= 0) { // pos < 0 once the last segment was considered
                int startPos = pos;
                // find the next unescaped separator
                while(true) {
                    pos = value.indexOf(SEPARATOR, pos);
                    // A ':' preceded by an odd number of '\' is escaped and skipped; an even number
                    // are escaped backslashes. A ':' at index 0 can never be escaped, and -1 ends
                    // the search.
                    int escapes = 0;
                    while(pos - escapes > 0 && value.charAt(pos - escapes - 1) == ESC) {
                        ++escapes;
                    }
                    if(pos <= 0 || escapes % 2 == 0) {
                        break;
                    }
                    else {
                        ++pos; // skip an escaped separator
                    }
                }
                if(pos >= 0) {
                    builder.withSegment(unescaped(value.substring(startPos, pos)));
                    ++pos;
                }
                else {
                    // no more separators --> this is the last segment
                    builder.withSegment(unescaped(value.substring(startPos)));
                }
            }
        }
        return new SegmentedString(builder);
    }

    public SegmentedString(List<String> values) {
        this.values = new ArrayList<>(values);
    }

    public SegmentedString(String... values) {
        this(Arrays.asList(values));
    }

    protected SegmentedString(Builder builder) {
        this(builder.segments);
    }

    public final String getValue() {
        StringBuilder sb = new StringBuilder(256);
        for(int idx = 0; idx < values.size(); idx++) {
            appendSegment(sb, values.get(idx), idx > 0);
        }
        return sb.toString();
    }

    /**
     * Indexes past the end return null rather than throwing, so readers of a shorter string see
     * missing trailing fields as absent.
     */
    public final String get(int idx) {
        if(idx >= values.size()) {
            return null;
        }
        return nullIfEmpty(values.get(idx));
    }

    /**
     * A missing or empty segment yields defaultValue; non-numeric text makes parseInt throw
     * NumberFormatException.
     */
    public final int getInt(int idx, int defaultValue) {
        String v = get(idx);
        return null == v ? defaultValue : Integer.parseInt(v);
    }
    public final long getLong(int idx, long defaultValue) {
        String v = get(idx);
        return null == v ? defaultValue : Long.parseLong(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        for(int idx = 0; idx < values.size(); idx++) {
            appendSegment(sb, values.get(idx), idx > 0);
        }
        return sb.toString();
    }

    private final static void appendSegment(StringBuilder sb, String value, boolean separated) {

        if(separated) {
            sb.append(SEPARATOR);
        }

        if(value != null) {
            sb.append(escaped(value));
        }
    }

    public static String escaped(String value) {
        return value == null || value.isEmpty() ? "" : ESCAPE_PTRN.matcher(value).replaceAll("\\\\$1");
    }

    public static String unescaped(String value) {
        // Drops each backslash and keeps the character after it, so a\\b becomes a\b; empty input
        // becomes null.
        return value == null || value.isEmpty() ? null : UNESCAPE_PTRN.matcher(value).replaceAll("$1");
    }

    private final static String nullIfEmpty(String value) {
        return null == value || !value.isEmpty() ? value : null;
    }
}
