package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

public class SimpleCounterAggregator<K> extends AbstractAggregator<K> {

	public static <T> AbstractAggregator<T> create(DataFactory<T> dataFactory) {
		return new SimpleCounterAggregator<T>(dataFactory);
	}

	public static <T> AbstractAggregator<T> create(DataFactory<T> dataFactory, CounterType counterType) {
		return new SimpleCounterAggregator<T>(dataFactory, counterType);
	}

	protected final CounterType counterType;

	public SimpleCounterAggregator(DataFactory<K> dataFactory, CounterType counterType) {
		super(dataFactory);
		this.counterType = counterType;
	}

	public SimpleCounterAggregator(DataFactory<K> dataFactory) {
		this(dataFactory, null);
	}

	@Override
	public final void process(StatEntry entry) {

		long count = entry.getCount();
		CounterType type = entry.getCounterType();
		if (type == null) {
			// With no explicit type, a non-empty threat counts as malicious and anything else as
			// total.
			type = entry.getThreat() != null && !entry.getThreat().isEmpty() ? CounterType.malicious : CounterType.total;
		}

		// A null filter counts every type. Otherwise only entries of the configured type are
		// counted.
		if (counterType == null || counterType == type) {
			incrementCount(getKey(entry, type), count);
		}

		// A raw malicious request also counts toward total, so total includes malicious ones.
		// For example, 3 malicious and 2 clean requests give malicious 3, total 5.
		// Pre-aggregated entries carry their own total rows and are not added again, and an
		// aggregator filtered to malicious counts no total.
		if (type == CounterType.malicious && entry instanceof DNSRequestWrapper
				&& (counterType == null || counterType == CounterType.total)) {
			incrementCount(getKey(entry, CounterType.total), count);
		}
	}
}
