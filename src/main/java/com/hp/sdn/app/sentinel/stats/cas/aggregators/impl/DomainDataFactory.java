/*
 * Plugs a domain-keyed grouping into AbstractDataFactory. createKey turns a StatEntry into a
 * DomainKey carrying BaseKey's fields plus the entry's domain. createEntry turns a key and its
 * count back into a DomainStatEntry that reports that domain.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

/**
 * Counts requests per domain name within each time block.
 */
public final class DomainDataFactory extends AbstractDataFactory<DomainDataFactory.DomainKey> {

	static final class DomainKey extends BaseKey {

		public final String domain;

		public DomainKey(StoredTimeBlocks stb, StatEntry entry) {
			// The counter type is always malicious, whatever the factory was asked for.
			super(CounterType.malicious, stb, entry);
			this.domain = entry.getDomain();
		}

		@Override
		public int hashCode() {
			// Extends BaseKey's hash with the domain's, using 0 for a null domain, so keys without
			// a domain still hash.
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result
					+ ((domain == null) ? 0 : domain.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			DomainKey other = (DomainKey) obj;
			// Two null domains are equal; a null and a non-null domain are not.
			if (domain == null) {
				if (other.domain != null)
					return false;
			} else if (!domain.equals(other.domain))
				return false;
			return true;
		}
	}

	static final class DomainStatEntry extends CountingStatEntry {

		public final String domain;

		DomainStatEntry(DomainKey key, long count) {
			// Counter type, time blocks and time come from the key, so the entry reports the
			// values it was grouped by.
			super(EntryType.domain, key.counterType, key.stb, key.time, count);
			this.domain = key.domain;
		}

		@Override
		public String getDomain() {
			return domain;
		}
	}

	public DomainDataFactory(StoredTimeBlocks stb) {
		super(stb);
	}

	@Override
	public DomainKey createKey(CounterType counterType, StatEntry statEntry) {
		// counterType is not passed on; DomainKey sets its own.
		return new DomainKey(stb, statEntry);
	}

	@Override
	public CountingStatEntry createEntry(DomainKey key, long count) {
		return new DomainStatEntry(key, count);
	}

}
