/*
 * Map key for aggregation. Keys are equal when their counter type, granularity and block time
 * match, and subclasses add fields of their own.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

public abstract class BaseKey {
	
	public final CounterType counterType;
	public final StoredTimeBlocks stb;
	public final long time;
	
	BaseKey(CounterType counterType, StoredTimeBlocks stb, StatEntry statEntry) {
		this.counterType = counterType;
		this.stb = stb;
		// An entry already at this granularity keeps its time; any other entry is moved to the stb
		// block that contains its time, so two requests in the same block get equal keys.
		if(stb == statEntry.getInterval()) {
			this.time = statEntry.getTime();
		} else {
			this.time = stb.getTimeBlock(statEntry.getTime()).getValue();
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((counterType == null) ? 0 : counterType.hashCode());
		result = prime * result + ((stb == null) ? 0 : stb.hashCode());
		result = prime * result + (int) (time ^ (time >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The getClass check keeps keys of different subclasses unequal even when the base fields
		// match. Counter type and granularity are compared by reference.
		if (getClass() != obj.getClass())
			return false;
		BaseKey other = (BaseKey) obj;
		if (counterType != other.counterType)
			return false;
		if (stb != other.stb)
			return false;
		if (time != other.time)
			return false;
		return true;
	}
}
