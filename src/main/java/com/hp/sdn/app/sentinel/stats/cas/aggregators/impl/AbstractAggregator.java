/*
 * Base for aggregators that sum counts per key in a map. Each incoming request is wrapped as a
 * StatEntry, the data factory builds its key at the factory's granularity, and the entry's count
 * is added to the matching map entry. getEntries hands out what has accumulated and starts a new
 * map, so each call drains what was gathered since the previous call.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.WrappedStatEntry;

import java.util.Collection;
import java.util.HashMap;

public abstract class AbstractAggregator<K> implements Aggregator {

	private static final int INIT_SIZE = 10000;

	private HashMap<K, CountingStatEntry> entries = new HashMap<K, CountingStatEntry>(INIT_SIZE);

	protected final DataFactory<K> dataFactory;

	AbstractAggregator(
			DataFactory<K> dataFactory) {
		this.dataFactory = dataFactory;
	}

	@Override
	public final void process(DNSRequestInfo reqInfo) {
		process(new DNSRequestWrapper(reqInfo));
	}

	protected final K getKey(StatEntry se, CounterType type) {
		// The key combines the counter type with the entry as wrapped for the factory's interval;
		// BaseKey then settles the key's time for that interval.
		return dataFactory.createKey(type, WrappedStatEntry.withTimeBlock(se, dataFactory.getInterval()));
	}

	protected final CountingStatEntry createEntry(K key, long count) {
		return dataFactory.createEntry(key, count);
	}

	protected final void incrementCount(K key, long count) {
		// The first sighting of a key stores a new entry seeded with count, and later sightings
		// add to it in place. Example: counts 1, 1 and 3 for one key give 5.
		CountingStatEntry existing = entries.get(key);
		if (existing != null) {
			existing.incrementCount(count);
		} else {
			entries.put(key, createEntry(key, count));
		}
	}

	public final Iterable<StatEntry> getEntries() {
		// The values view is returned and the field is then replaced, so later increments go to
		// the new map and not into the returned collection. The double cast only widens
		// CountingStatEntry to StatEntry.
		Collection<StatEntry> res = (Collection<StatEntry>) (Collection) entries.values();
		entries = new HashMap<K, CountingStatEntry>(INIT_SIZE);
		return res;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}
}
