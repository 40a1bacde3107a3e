/*
 * Adapts one DNSRequestInfo to the StatEntry view that aggregators read, passing each field
 * through to the request. It reports a full entry with count 1 and a null interval, so BaseKey
 * computes a time block for it instead of reusing its raw time.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.concurrent.TimeUnit;

final class DNSRequestWrapper implements StatEntry {
	private final DNSRequestInfo reqInfo;
	
	DNSRequestWrapper(DNSRequestInfo reqInfo) {
		this.reqInfo = reqInfo;
	}

	@Override
	public EntryType getEntryType() {
		return EntryType.full;
	}

	@Override
	public CounterType getCounterType() {
		String action = reqInfo.getAction();
		// Any non-null action marks the request malicious. A null action returns null, which
		// leaves SimpleCounterAggregator to decide from the threat text.
		return action == null ? null : CounterType.malicious;
	}

	@Override
	public StoredTimeBlocks getInterval() {
		// A null interval makes BaseKey compute the block for the factory's granularity from the
		// raw request time.
		return null;
	}

	@Override
	public long getTime() {
		return reqInfo.getTime();
	}

	@Override
	public IpAddress getIp() {
		return reqInfo.getIp();
	}

	@Override
	public MacAddress getMac() {
		return reqInfo.getMac();
	}

	@Override
	public int getVlan() {
		return reqInfo.getVlan();
	}

	@Override
	public String getGroupName() {
		return reqInfo.getGroupName();
	}

	@Override
	public String getDomain() {
		return reqInfo.getDomain();
	}

	@Override
	public String getThreat() {
		return reqInfo.getThreat();
	}

	@Override
	public long getCount() {
		// Each raw request counts once.
		return 1;
	}
	
	@Override
	public String getUserName() {
		Future<String> future = reqInfo.getUserNameFuture();
		try {
		    // The user name is read only when the future has completed, waiting at most 1 ns. A
		    // null future, a pending lookup or any failure gives null.
		    return (future != null && future.isCompleted() ? future.result(1, TimeUnit.NANOSECONDS) : null);
		} catch(RuntimeException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
}
