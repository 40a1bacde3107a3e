/*
 * Read-only view of one statistic: its row classification (entry type, counter type, interval),
 * its time, its identifying attributes and its count; the other classes here implement or wrap it.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public interface StatEntry {
    EntryType getEntryType();
    CounterType getCounterType();
    StoredTimeBlocks getInterval();
    long getTime();
    IpAddress getIp();
    MacAddress getMac();
    int getVlan();
    String getGroupName();
    String getDomain();
    String getThreat();
    String getUserName();
    long getCount();
}
