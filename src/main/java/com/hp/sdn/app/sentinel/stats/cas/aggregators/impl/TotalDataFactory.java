/*
 * Data factory for plain counts per counter type and time block, with no further dimension,
 * tagging its results as count entries.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

public final class TotalDataFactory extends AbstractDataFactory<TotalDataFactory.Key> {

	static final class Key extends BaseKey {
		/**
		 * Adds no fields, so equality is BaseKey's own: counter type, granularity and block time.
		 */
		public Key(CounterType type, StoredTimeBlocks stb, StatEntry statEntry) {
			super(type, stb, statEntry);
		}
	}
	
	static final class Data extends CountingStatEntry {

		Data(Key key, long count) {
			// Example: three total requests in one block end up as one Data entry with count 3.
			super(EntryType.count, key.counterType, key.stb, key.time, count);
		}
	}

	public TotalDataFactory(StoredTimeBlocks stb) {
		super(stb);
	}

	@Override
	public Key createKey(CounterType type, StatEntry entry) {
		return new Key(type, stb, entry);
	}

	@Override
	public CountingStatEntry createEntry(Key key, long count) {
		return new Data(key, count);
	}
}
