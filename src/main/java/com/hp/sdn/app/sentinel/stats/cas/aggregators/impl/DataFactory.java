/*
 * Supplies the granularity, key builder and entry builder an aggregator uses, so one aggregator
 * class can count along different dimensions.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

public interface DataFactory<K> {
	
	StoredTimeBlocks getInterval();
	K createKey(CounterType counterType, StatEntry statEntry);
	CountingStatEntry createEntry(K key, long count);
	
}
