/*
 * Supplies AbstractDataFactory with a key and an entry type for full end-point statistics.
 * createKey copies an entry's MAC, IP, VLAN, group and user into a FullKey, and createEntry wraps
 * a key and count in a FullStatEntry whose getters read straight from that key. The counter type
 * decides how fine the key is, since domain and threat are copied only for the malicious counter
 * and left null otherwise.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Objects;

/**
 * Counts requests per end point (MAC, IP, VLAN, group and user) within each time block; the
 * malicious counter is also split by domain and threat. A total entry carries no domain or
 * threat, so reading it back never counts it as malicious.
 */
public final class FullDataFactory extends AbstractDataFactory<FullDataFactory.FullKey> {

    static final class FullKey extends BaseKey {

        public final MacAddress mac;
        public final IpAddress ip;
        public final int vlan;
        public final String groupName;
        public final String userName;
        public final String domain;
        public final String threat;

        public FullKey(CounterType counterType, StoredTimeBlocks stb, StatEntry entry) {
            super(counterType, stb, entry);
            mac = entry.getMac();
            ip = entry.getIp();
            vlan = entry.getVlan();
            groupName = entry.getGroupName();
            userName = entry.getUserName();
            // For any other counter type domain and threat are forced to null, so entries from one
            // end point that differ only in domain or threat give equal keys: two requests from
            // one host to different domains make one key for a non-malicious counter but two for
            // the malicious one.
            final boolean malicious = counterType == CounterType.malicious;
            domain = malicious ? entry.getDomain() : null;
            threat = malicious ? entry.getThreat() : null;
        }

        @Override
        public int hashCode() {
            // Combines BaseKey's hash with all seven fields; Objects.hash accepts the null domain
            // and threat of non-malicious keys.
            return 31 * super.hashCode() + Objects.hash(mac, ip, vlan, groupName, userName, domain, threat);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            FullKey other = (FullKey) obj;
            // Compares the same fields hashCode uses, so equal keys hash alike; a null field
            // equals only null.
            return vlan == other.vlan && Objects.equals(mac, other.mac) && Objects.equals(ip, other.ip)
                    && Objects.equals(groupName, other.groupName) && Objects.equals(userName, other.userName)
                    && Objects.equals(domain, other.domain) && Objects.equals(threat, other.threat);
        }
    }

    static final class FullStatEntry extends CountingStatEntry {
        /**
         * Keeps the key itself instead of copying its fields; those fields are final, so the
         * entry's answers cannot change.
         */
        private final FullKey key;

        FullStatEntry(FullKey key, long count) {
            // Counter type, time blocks and time also come from the key.
            super(EntryType.full, key.counterType, key.stb, key.time, count);
            this.key = key;
        }

        @Override
        public MacAddress getMac() {
            return key.mac;
        }

        @Override
        public IpAddress getIp() {
            return key.ip;
        }

        @Override
        public int getVlan() {
            return key.vlan;
        }

        @Override
        public String getGroupName() {
            return key.groupName;
        }

        @Override
        public String getUserName() {
            return key.userName;
        }

        @Override
        public String getDomain() {
            return key.domain;
        }

        @Override
        public String getThreat() {
            return key.threat;
        }
    }

    public FullDataFactory(StoredTimeBlocks stb) {
        super(stb);
    }

    @Override
    public CountingStatEntry createEntry(FullKey key, long count) {
        return new FullStatEntry(key, count);
    }

    @Override
    public FullKey createKey(CounterType type, StatEntry entry) {
        // Unlike DomainDataFactory, the requested counter type is passed through and decides
        // whether domain and threat are kept.
        return new FullKey(type, stb, entry);
    }
}
