/*
 * Forwards every StatEntry getter to a wrapped entry; withTimeBlock subclasses it to view an entry
 * at another granularity by overriding only interval and time.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public class WrappedStatEntry implements StatEntry {

    private final StatEntry statEntry;

    public WrappedStatEntry(StatEntry statEntry) {
        this.statEntry = statEntry;

    }

    @Override
    public EntryType getEntryType() {
        return statEntry.getEntryType();
    }

    @Override
    public CounterType getCounterType() {
        return statEntry.getCounterType();
    }

    @Override
    public StoredTimeBlocks getInterval() {
        return statEntry.getInterval();
    }

    @Override
    public long getTime() {
        return statEntry.getTime();
    }

    @Override
    public IpAddress getIp() {
        return statEntry.getIp();
    }

    @Override
    public MacAddress getMac() {
        return statEntry.getMac();
    }

    @Override
    public int getVlan() {
        return statEntry.getVlan();
    }

    @Override
    public String getGroupName() {
        return statEntry.getGroupName();
    }

    @Override
    public String getDomain() {
        return statEntry.getDomain();
    }

    @Override
    public String getThreat() {
        return statEntry.getThreat();
    }

    @Override
    public String getUserName() {
        return statEntry.getUserName();
    }

    @Override
    public long getCount() {
        return statEntry.getCount();
    }

    /**
     * Returns the entry itself when its interval is already stb; otherwise returns a view whose
     * interval is stb and whose time is the value of the block stb gives for the original time.
     * Every other field, including the count, still comes from the original entry.
     */
    public static StatEntry withTimeBlock(StatEntry statEntry, final StoredTimeBlocks stb) {
        if (statEntry.getInterval() == stb) {
            return statEntry;
        }
        else {
            // Computed once here, so later getTime calls on the view do not go through stb again.
            final long newTime = stb.getTimeBlock(statEntry.getTime()).getValue();

            return new WrappedStatEntry(statEntry) {
                @Override
                public StoredTimeBlocks getInterval() {
                    return stb;
                }
                @Override
                public long getTime() {
                    return newTime;
                }
            };
        }
    }
}
