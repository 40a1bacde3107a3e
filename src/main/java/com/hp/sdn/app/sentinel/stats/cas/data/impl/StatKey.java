/*
 * Encodes and decodes the per-statistic key inside a row as nine SegmentedString segments: time in
 * seconds, sysID, MAC, IP, VLAN, group, user, domain and threat. The StatEntry constructor writes
 * them in that order and each getter reads its fixed index, so reordering segments breaks stored
 * keys. Absent values become empty segments and read back as null, or as 0 for time and VLAN.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public final class StatKey {

    private final SegmentedString ss;

    public static String buildString(StatEntry entry, String sysID) {
        return new StatKey(entry, sysID).toString();
    }

    public static StatKey fromString(String value) {
        return new StatKey(value);
    }

    private StatKey(SegmentedString ss) {
        this.ss = ss;
    }

    public StatKey(String value) {
        this(SegmentedString.fromString(value));
    }

    public StatKey(StatEntry entry, String sysID) {
        this(SegmentedString.builder()
            .withSegment(timePrefix(entry.getTime()))
            .withSegment(sysID)
            .withSegment((null == entry.getMac()) ? "" : (MacFormatter.format(entry.getMac())))
            .withSegment((null == entry.getIp()) ? "" : entry.getIp().toString())
            .withSegment((entry.getVlan() == 0) ? "" : String.valueOf(entry.getVlan()))
            .withSegment(entry.getGroupName())
            .withSegment(entry.getUserName())
            .withSegment(entry.getDomain())
            .withSegment(entry.getThreat())
            .build());

    }

    /**
     * Truncates to whole seconds and zero-pads to ten digits, so keys for non-negative times sort
     * as strings in time order; for example 1234567 ms gives "0000001234", which getTime reads
     * back as 1234000.
     */
    public static String timePrefix(long time) {
        return String.format("%010d", time / 1000L);
    }

    public long getTime() {
        String value = ss.get(0);
        return (null == value || value.isEmpty()) ? 0L : Long.parseLong(value) * 1000L;
    }

    public String getSysID() {
        return ss.get(1);
    }

    public MacAddress getMac() {
        String str = ss.get(2);
        return (null == str || str.isEmpty()) ? null : MacAddress.valueOf(str);
    }
    public IpAddress getIp() {
        String str = ss.get(3);
        return (null == str || str.isEmpty()) ? null : IpAddress.valueOf(str);
    }
    /**
     * A VLAN of 0 is written as an empty segment and read back here as the default 0.
     */
    public int getVlan() {
        return ss.getInt(4, 0);
    }
    public String getGroupName() {
        return ss.get(5);
    }
    public String getUserName() {
        return ss.get(6);
    }
    public String getDomain() {
        return ss.get(7);
    }
    public String getThreat() {
        return ss.get(8);
    }

    @Override
    public String toString() {
        return ss.toString();
    }
}
