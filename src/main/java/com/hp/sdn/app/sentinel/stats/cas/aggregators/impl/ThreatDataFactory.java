/*
 * Data factory that counts malicious requests per threat name and time block. It builds ThreatKey
 * keys and ThreatStatEntry results tagged as threat entries.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

public final class ThreatDataFactory extends AbstractDataFactory<ThreatDataFactory.ThreatKey> {
	
	static final class ThreatKey extends BaseKey {
		
		public final String threat;
		
		public ThreatKey(StoredTimeBlocks stb, StatEntry entry) {
			// The counter type is fixed to malicious whatever the entry holds.
			super(CounterType.malicious, stb, entry);
			// A null threat is a valid key value and groups entries that have no threat together.
			this.threat = entry.getThreat();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result
					+ ((threat == null) ? 0 : threat.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			// Base equality covers type, granularity and block time; the threat string must then
			// match as well, with two nulls counting as equal.
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			ThreatKey other = (ThreatKey) obj;
			if (threat == null) {
				if (other.threat != null)
					return false;
			} else if (!threat.equals(other.threat))
				return false;
			return true;
		}
	}
	
	static final class ThreatStatEntry extends CountingStatEntry {
		
		public final String threat;
		
		ThreatStatEntry(ThreatKey key, long count) {
			// The key's fields are copied, so the entry reports the block time rather than a raw
			// request time.
			super(EntryType.threat, key.counterType, key.stb, key.time, count);
			this.threat = key.threat;
		}
		
		@Override
		public String getThreat() {
			return threat;
		}
	}

	public ThreatDataFactory(StoredTimeBlocks stb) {
		super(stb);
	}

	@Override
	public ThreatKey createKey(CounterType counterType, StatEntry statEntry) {
		// The counterType argument is not used here; ThreatKey sets malicious itself.
		return new ThreatKey(stb, statEntry);
	}

	@Override
	public CountingStatEntry createEntry(ThreatKey key, long count) {
		return new ThreatStatEntry(key, count);
	}

}
