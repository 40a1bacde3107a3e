/*
 * Reads a stored statistic back from its two encoded keys. The row key supplies entry type,
 * counter type and interval; the stat key supplies time, sysID and the address and label fields;
 * the count is kept as given. The String constructor parses both keys through RowKey and StatKey.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public final class DBStatEntry implements StatEntry {

    private final RowKey rowKey;
    private final StatKey statKey;
    private final long count;

    public DBStatEntry(String rowKey, String key, long count) {
        this(new RowKey(rowKey), new StatKey(key), count);
    }

    public DBStatEntry(RowKey rowKey, StatKey key, long count) {
        this.rowKey = rowKey;
        this.statKey = key;
        this.count = count;
    }

    @Override
    public EntryType getEntryType() {
        return rowKey.getEntryType();
    }

    @Override
    public CounterType getCounterType() {
        return rowKey.getCounterType();
    }

    @Override
    public StoredTimeBlocks getInterval() {
        return rowKey.getInterval();
    }

    /**
     * Time comes from the stat key, which holds whole seconds, so sub-second millis written
     * through StatKey come back as zero; the row key's time is not consulted here.
     */
    @Override
    public long getTime() {
        return statKey.getTime();
    }

    @Override
    public IpAddress getIp() {
        return statKey.getIp();
    }

    @Override
    public MacAddress getMac() {
        return statKey.getMac();
    }

    @Override
    public int getVlan() {
        return statKey.getVlan();
    }

    @Override
    public String getGroupName() {
        return statKey.getGroupName();
    }

    @Override
    public String getDomain() {
        return statKey.getDomain();
    }

    @Override
    public String getThreat() {
        return statKey.getThreat();
    }

    @Override
    public String getUserName() {
        return statKey.getUserName();
    }

    @Override
    public long getCount() {
        return count;
    }

    public String getSysID() {
        return statKey.getSysID();
    }
}
