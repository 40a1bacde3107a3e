/*
 * Base StatEntry that holds only a time and a count, both fixed at construction; every other
 * getter returns null, or 0 for the VLAN, until a subclass overrides it.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public abstract class AbstractStatEntry implements StatEntry {

    protected final long time;
    protected final long count;

    public AbstractStatEntry(long time, long count) {
        this.time = time;
        this.count = count;
    }

    @Override
    public EntryType getEntryType() {
        return null;
    }

    @Override
    public CounterType getCounterType() {
        return null;
    }

    /**
     * With this default null interval, passing the entry to RowKey(StatEntry) throws
     * IllegalArgumentException, so a subclass that gets stored needs to override getInterval.
     */
    @Override
    public StoredTimeBlocks getInterval() {
        return null;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public IpAddress getIp() {
        return null;
    }

    @Override
    public MacAddress getMac() {
        return null;
    }

    @Override
    public int getVlan() {
        return 0;
    }

    @Override
    public String getGroupName() {
        return null;
    }

    @Override
    public String getDomain() {
        return null;
    }

    @Override
    public String getThreat() {
        return null;
    }

    @Override
    public String getUserName() {
        return null;
    }

    @Override
    public long getCount() {
        return count;
    }
}
