/*
 * Contract shared by the timelines: feed in aggregated entries or single requests, clear the
 * cache, and read back the entries for a time range, filtered by a parameter of type P.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

interface TimelineCache<P> {

    public void update(StatEntry entry);
    public void update(DNSRequestInfo reqInfo, long time);

    public void clear();

    public FuncIterator<StatEntry> getData(P params, long startTime, long endTime);

}
