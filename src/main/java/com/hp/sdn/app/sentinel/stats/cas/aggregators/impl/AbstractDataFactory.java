/*
 * Base data factory that holds the time-block granularity shared by the keys and entries it
 * builds.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;

public abstract class AbstractDataFactory<K> implements DataFactory<K> {
	
	protected final StoredTimeBlocks stb;
	
	AbstractDataFactory(StoredTimeBlocks stb) {
		this.stb = stb;
	}

	public final StoredTimeBlocks getInterval() {
		return stb;
	}
	
}
