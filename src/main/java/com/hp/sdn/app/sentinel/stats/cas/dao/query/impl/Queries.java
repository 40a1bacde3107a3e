/*
 * Builds ParameterizedQuery instances over the full stored timeline, narrowing by end point, VLAN
 * or group only through predicates applied in memory to each converted entry. The all methods fix
 * the counter type to total and the malicious methods to malicious, and everything runs
 * SELECT_TIMELINE with no extra parameters.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.query.impl;

import com.hp.sdn.app.sentinel.data.Predicate;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsStore;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.DBStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

public final class Queries {

	private Queries() {
		// hide the constructor.
	}

	/**
	 * No predicate: every entry of the given entry and counter type in the requested range is
	 * returned.
	 */
	public static ParameterizedQuery everything(EntryType entryType, CounterType type) {
		return new ParameterizedQuery(entryType, type, CassandraStatisticsStore.SELECT_TIMELINE);
	}

	public static ParameterizedQuery byEndPoint(EntryType entryType,
			CounterType type, final MacAddress mac, final IpAddress ip) {
		// At least one of MAC and IP is required; whichever is given must match, and when both are
		// given both must match.
		if (mac == null && ip == null) {
			throw new RuntimeException("Both MAC and IP cannot be null for end point queries");
		}

		final ParameterizedQuery query;
		if (mac == null) {
			query = everything(entryType, type).withFilter(new Predicate<DBStatEntry>() {
				@Override
				public boolean test(DBStatEntry entry) {
					return ip.equals(entry.getIp());
				}
			});
		} else if (ip == null) {
			query = everything(entryType, type).withFilter(new Predicate<DBStatEntry>() {
				@Override
				public boolean test(DBStatEntry entry) {
					return mac.equals(entry.getMac());
				}
			});
		} else {
			query = everything(entryType, type).withFilter(new Predicate<DBStatEntry>() {
				@Override
				public boolean test(DBStatEntry entry) {
					return mac.equals(entry.getMac()) && ip.equals(entry.getIp());
				}
			});
		}
		return query;
	}

	public static ParameterizedQuery byVlanID(EntryType entryType, CounterType type, final int vlanID) {
		return everything(entryType, type).withFilter(new Predicate<DBStatEntry>() {
			@Override
			public final boolean test(DBStatEntry entry) {
				// Entries for every VLAN are fetched and dropped here, so the cost depends on the
				// whole range, not on the VLAN's share of it.
				return entry.getVlan() == vlanID;
			}
		});
	}

	public static ParameterizedQuery byGroupName(EntryType entryType, CounterType type, final String groupName) {
		return everything(entryType, type).withFilter(new Predicate<DBStatEntry>() {
			@Override
			public final boolean test(DBStatEntry entry) {
				final String entryGrpName = entry.getGroupName();
				// A null group name matches entries with no group, whether null or empty;
				// otherwise the names must be equal, so an empty groupName matches only an empty
				// entry name, not a null one.
				return groupName == null ? (entryGrpName == null || entryGrpName.isEmpty()) : groupName.equals(entryGrpName);
			}
		});
	}

	public static ParameterizedQuery allSystem(EntryType entryType) {
		return everything(entryType, CounterType.total);
	}

	public static ParameterizedQuery allByEndPoint(EntryType entryType, MacAddress mac, IpAddress ip) {
		return byEndPoint(entryType, CounterType.total, mac, ip);
	}

	public static ParameterizedQuery allByVlanID(EntryType entryType, int vlanID) {
		return byVlanID(entryType, CounterType.total, vlanID);
	}

	public static ParameterizedQuery allByGroupName(EntryType entryType, String groupName) {
		return byGroupName(entryType, CounterType.total, groupName);
	}

	public static ParameterizedQuery maliciousSystem(EntryType entryType) {
		return everything(entryType, CounterType.malicious);
	}

	/**
	 * Uses EntryType.count as the entry type.
	 */
	public static ParameterizedQuery maliciousSystem() {
		return maliciousSystem(EntryType.count);
	}

	public static ParameterizedQuery maliciousByEndPoint(EntryType entryType, MacAddress mac, IpAddress ip) {
		return byEndPoint(entryType, CounterType.malicious, mac, ip);
	}

	public static ParameterizedQuery maliciousByVlanID(EntryType entryType, int vlanID) {
		return byVlanID(entryType, CounterType.malicious, vlanID);
	}
	
	public static ParameterizedQuery maliciousByGroupName(EntryType entryType, String groupName) {
		return byGroupName(entryType, CounterType.malicious, groupName);
	}
	
}
