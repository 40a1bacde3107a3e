/*
 * Contract for components that take statistics one entry or request at a time and later drain the
 * summed entries.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

public interface Aggregator {
	
	void process(StatEntry stat);
	void process(DNSRequestInfo reqInfo);
	
	Iterable<StatEntry> getEntries();
	boolean isEmpty();
}
