/*
 * Round-trips SegmentedString text and the StatKey and RowKey strings built from it. It checks
 * escaping, how empty or absent segments read back, and which fields each key restores.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import org.junit.Test;

/**
 * Segmented strings and the row and column keys built from them.
 */
public class KeysTest {

    /**
     * A fixed instant whose last three digits are not zero, so dropping the milliseconds is
     * visible.
     */
    private static final long TIME = 1234567890123L;

    @Test
    public void segmentsEscapeSeparatorsAndBackslashesAndEmptySegmentsReadAsNull() {
        String text = SegmentedString.builder().withSegment("a:b").withSegment("c\\d").withEmptySegment()
                .withSegment("").withSegment(7).build().toString();
        // Segments are joined by ':'. A colon inside a segment is written as \: and a backslash as
        // \\, and both the empty segment and "" write nothing between their separators.
        assertEquals("a\\:b:c\\\\d:::7", text);
        SegmentedString back = SegmentedString.fromString(text);
        assertEquals("a:b", back.get(0));
        assertEquals("c\\d", back.get(1));
        // Both forms of empty segment read back as null, not as "".
        assertNull(back.get(2));
        assertNull(back.get(3));
        assertEquals(7, back.getInt(4, 0));
        // Index 5 lies past the last segment, so get gives null and getInt returns its default.
        assertNull(back.get(5));
        assertEquals(-1, back.getInt(5, -1));
    }

    @Test
    public void aSegmentEndingInABackslashOrAnEmptyFirstSegmentMovesNoOtherSegment() {
        // The trailing backslash is doubled when written, so it does not escape the separator and
        // "alice" stays the second segment.
        SegmentedString back = SegmentedString.fromString(new SegmentedString("lab\\", "alice").toString());
        assertEquals("lab\\", back.get(0));
        assertEquals("alice", back.get(1));
        // A null entry type leaves the first segment empty; the counter type, interval and time
        // are still read from their own positions.
        RowKey key = new RowKey(RowKey.buildString(null, CounterType.total, StoredTimeBlocks.hour, TIME));
        assertNull(key.getEntryType());
        assertEquals(CounterType.total, key.getCounterType());
        assertEquals(StoredTimeBlocks.hour, key.getInterval());
    }

    @Test
    public void statKeyKeepsEveryDimensionAtSecondPrecision() {
        final MacAddress mac = MacAddress.valueOf("0a:1b:2c:3d:4e:5f");
        final IpAddress ip = IpAddress.valueOf("fe80::1");
        StatEntry entry = new AbstractStatEntry(TIME, 1) {
            public MacAddress getMac() { return mac; }
            public IpAddress getIp() { return ip; }
            public int getVlan() { return 7; }
            public String getGroupName() { return "g:1"; }
            public String getUserName() { return "u"; }
            public String getDomain() { return "d.com"; }
            public String getThreat() { return "t"; }
        };
        StatKey key = StatKey.fromString(StatKey.buildString(entry, "sys"));
        // 1234567890123 ms becomes 1234567890000, because the key keeps whole seconds only.
        assertEquals(1234567890000L, key.getTime());
        assertEquals("sys", key.getSysID());
        assertEquals(mac, key.getMac());
        assertEquals(ip, key.getIp());
        assertEquals(7, key.getVlan());
        assertEquals("g:1", key.getGroupName());
        assertEquals("u", key.getUserName());
        assertEquals("d.com", key.getDomain());
        assertEquals("t", key.getThreat());

        // An entry that sets no dimension, with an empty system ID, reads back null addresses, a
        // null domain and VLAN 0.
        StatKey empty = StatKey.fromString(StatKey.buildString(new AbstractStatEntry(TIME, 1) { }, ""));
        assertNull(empty.getMac());
        assertNull(empty.getIp());
        assertEquals(0, empty.getVlan());
        assertNull(empty.getDomain());
        // Keys of equal width sort by time.
        assertEquals("0000000005", StatKey.timePrefix(5999));
    }

    @Test
    public void rowKeyNamesTheRowBucketOfItsTime() {
        RowKey key = new RowKey(RowKey.buildString(EntryType.full, CounterType.malicious, StoredTimeBlocks.local_day, TIME));
        assertEquals(EntryType.full, key.getEntryType());
        assertEquals(CounterType.malicious, key.getCounterType());
        assertEquals(StoredTimeBlocks.local_day, key.getInterval());
        // The stored time is the start of TIME's local-day row bucket, not TIME itself.
        assertEquals(StoredTimeBlocks.local_day.getRowBucket(TIME).getValue(), (long) key.getTime());
    }
}
