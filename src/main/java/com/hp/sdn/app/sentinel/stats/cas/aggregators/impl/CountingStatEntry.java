/*
 * Mutable StatEntry produced by aggregators. Entry type, counter type, granularity and block time
 * are fixed at creation, while count grows through incrementCount. Each descriptive field returns
 * null, or 0 for VLAN, so a subclass overrides only the dimensions its key carries, as
 * ThreatStatEntry does for threat.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

abstract class CountingStatEntry implements StatEntry {
	
	protected final EntryType entryType;
	protected final CounterType counterType;
	protected final long time;
	protected final StoredTimeBlocks stb;
	protected long count;
	
	CountingStatEntry(EntryType entryType, CounterType counterType, StoredTimeBlocks stb,
			long time, long count) {
		this.entryType = entryType;
		this.counterType = counterType;
		this.stb = stb;
		this.time = time;
		this.count = count;
	}

	@Override
	public final EntryType getEntryType() {
		return entryType;
	}

	@Override
	public final CounterType getCounterType() {
		return counterType;
	}

	@Override
	public final StoredTimeBlocks getInterval() {
		return stb;
	}

	@Override
	public final long getTime() {
		return time;
	}

	@Override
	public final long getCount() {
		return count;
	}
	
	/**
	 * Adds to the running total in place; in the code shown, AbstractAggregator.incrementCount is
	 * the only caller, on the entry stored in its map.
	 */
	public final void incrementCount(long amount) {
		count += amount;
	}

	/**
	 * These defaults mark a dimension as not part of this entry; the wrapper and the subclasses
	 * supply real values.
	 */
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
	
	public String getUserName() {
		return null;
	}
}
