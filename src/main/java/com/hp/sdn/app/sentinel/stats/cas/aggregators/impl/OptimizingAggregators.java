/*
 * Feeds a batch of stat entries through a set of aggregators, one for each entry type and
 * granularity pair that yields one, and returns all their summed entries as one iterator. The set
 * is built once per instance from EntryType.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.google.common.collect.ImmutableList;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.Iterator;
import java.util.List;

public final class OptimizingAggregators {
	
	private final List<Aggregator> aggregators = buildAggregators();
	
	private static List<Aggregator> buildAggregators() {
		
		ImmutableList.Builder<Aggregator> builder = ImmutableList.builder();
		
		for(EntryType entryType : EntryType.values()) {
			for(StoredTimeBlocks stb : entryType.getGranularities()) {
				// Skip creating the Aggregator for this - it represents the finest granularity data anyway!
				if(entryType == EntryType.full && entryType.getMinGranularity() == stb) continue;
				
				// An entry type may return null for a granularity; such pairs get no aggregator.
				Aggregator aggregator = entryType.createAggregator(stb);
				if(aggregator != null)
					builder.add(aggregator);
			}
		}
		
		return builder.build();
	}
	
	public Iterator<StatEntry> processAll(Iterable<? extends StatEntry> statEntries) {
		
		// Every entry goes to every aggregator, and each aggregator decides what it counts.
		for(StatEntry statEntry : statEntries) {
			for(Aggregator aggregator : aggregators) {
				aggregator.process(statEntry);
			}
		}
		
		// The iterator joins the getEntries result of each aggregator, and getEntries resets that
		// aggregator's map.
		return FuncIterator.create(aggregators).flatMap2(new Func1NE<Aggregator, Iterable<StatEntry>>() {

			@Override
			@edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
			public Iterable<StatEntry> apply(Aggregator aggregator) {
				return aggregator.getEntries();
			}});
	}

}
