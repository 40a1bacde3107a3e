/*
 * Holds what was recorded about one processed DNS request. Time, resolver entry, VLAN, group and
 * endpoint address are fixed at construction. Domain, threat and action are read from the entry on
 * each call. The user name is kept as a future mapped from a User future, so it can arrive after
 * the object is built; getUserName reports it only once that future has completed.
 */
package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.data.Func1;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.user.map.User;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DNSRequestInfoData implements DNSRequestInfo {
	
	private static final Logger logger = LoggerFactory.getLogger(DNSRequestInfoData.class);
	
	private final long time;
	private final Entry entry;
	private final int vlanId;
	private final String groupName;
	private final IpAddress ip;
	private final MacAddress mac; 
	private final Future<String> userNameFuture;
	
	public DNSRequestInfoData(long time, Entry entry, int vlanId, String groupName, EndPointId endPoint,
			Future<User> user) {
		// A time of 0 is replaced by the current wall-clock time in milliseconds.
		this.time = (time == 0) ? System.currentTimeMillis() : time;
		this.entry = entry;
		this.vlanId = vlanId;
		this.groupName = groupName;
		// A null endpoint leaves both ip and mac null instead of failing.
		this.ip = endPoint == null ? null : endPoint.ip();
		this.mac = endPoint == null ? null : endPoint.mac();
		// With no user future, Futures.success(null) is stored, so this field is not null.
		// Otherwise the loaded User is mapped to its user name, and a null User gives a null name.
		this.userNameFuture = user == null ? Futures.success(null) : user.map(new Func1<User, String>() {
			
			@Override
			@edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
			public String apply(User loadedUser) {
				return loadedUser == null ? null : loadedUser.userName();
			}
		});
	}

	@Override
	public final long getTime() {
		return time;
	}

	@Override
	public final String getDomain() {
		return (entry == null) ? null : entry.getEntry();
	}

	@Override
	public final String getThreat() {
		return (entry == null) ? null : entry.getThreatType();
	}

	@Override
	public final MacAddress getMac() {
		return mac;
	}

	@Override
	public final IpAddress getIp() {
		return ip;
	}
	
	@Override
	public final int getVlan() {
		return vlanId;
	}

	@Override
	public final String getAction() {
		// The action text comes from the entry's action object; with no entry the result is null.
		return (entry == null) ? null : entry.getAction().getAction();
	}

	@Override
	public final String getGroupName() {
		return groupName;
	}

	@Override
	public final String getUserName() {
		// Only a completed future is read, with a 1 ns timeout, so callers do not wait on a
		// pending lookup. A pending lookup yields null, and so does any exception, which is also
		// logged as a warning.
		if (userNameFuture.isCompleted()) {
			try {
				return userNameFuture.result(1L, TimeUnit.NANOSECONDS);
			} catch (Exception e) {
				logger.warn("Error getting IMC user", e);
				return null;
			}
		}

		return null;
	}

	@Override
	public final Future<String> getUserNameFuture() {
		return userNameFuture;
	}
}
