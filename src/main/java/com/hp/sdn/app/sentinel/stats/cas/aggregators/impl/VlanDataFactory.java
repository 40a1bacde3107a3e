/*
 * Supplies the key and entry types that AbstractDataFactory uses when stat entries are aggregated
 * per VLAN. createKey turns each incoming entry into a VlanKey, and that key's equals and hashCode
 * decide which entries fall together. createEntry turns a key and its count back into a
 * VlanStatEntry that reports the same VLAN, domain and threat.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

/**
 * Groups entries by the base key plus VLAN, domain and threat; each distinct key becomes one
 * VlanStatEntry of type vlan carrying the summed count.
 */
public final class VlanDataFactory extends AbstractDataFactory<VlanDataFactory.VlanKey> {

    /**
     * Adds VLAN, domain and threat to the base key fields, read once from the entry at
     * construction. Two keys match only when the base fields and all three of these match.
     */
    static final class VlanKey extends BaseKey {

        public final int vlan;
        public final String domain;
        public final String threat;

        public VlanKey(CounterType counterType, StoredTimeBlocks stb,
                       StatEntry entry) {
            super(counterType, stb, entry);
            vlan = entry.getVlan();
            domain = entry.getDomain();
            threat = entry.getThreat();

        }


        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            // A null domain or threat hashes as 0, which fits equals treating two nulls as equal,
            // so equal keys always hash alike.
            result = prime * result + (domain == null ? 0 : domain.hashCode());
            result = prime * result + (threat == null ? 0 : threat.hashCode());
            result = prime * result + vlan;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The class test after the base comparison stops a plain BaseKey, or another subclass
            // with equal base fields, from matching a VlanKey.
            if (!super.equals(obj)) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            VlanKey other = (VlanKey) obj;
            // Two null domains match, but null against a value does not; the threat check below
            // follows the same rule.
            if (domain == null) {
                if (other.domain != null) {
                    return false;
                }
            } else if (!domain.equals(other.domain)) {
                return false;
            }
            if (threat == null) {
                if (other.threat != null) {
                    return false;
                }
            } else if (!threat.equals(other.threat)) {
                return false;
            }
            if (vlan != other.vlan) {
                return false;
            }
            return true;
        }

    }

    static final class VlanStatEntry extends CountingStatEntry {
        private final int vlan;
        private final String domain;
        private final String threat;

        public VlanStatEntry(VlanKey key, long count) {
            // The entry type is fixed to vlan, while counter type, time block and time come from
            // the key, so each output entry sits at its key's time.
            super(EntryType.vlan, key.counterType, key.stb, key.time, count);
            vlan = key.vlan;
            domain = key.domain;
            threat = key.threat;
        }


        @Override
        public int getVlan() {
            return vlan;
        }

        @Override
        public String getDomain() {
            return domain;
        }

        @Override
        public String getThreat() {
            return threat;
        }


    }


    public VlanDataFactory(StoredTimeBlocks stb) {
        super(stb);
    }

    @Override
    public CountingStatEntry createEntry(VlanKey key, long count) {
        return new VlanStatEntry(key, count);
    }

    @Override
    public VlanKey createKey(CounterType type, StatEntry entry) {
        // Every key gets the factory's own stb, not a value taken from the entry.
        return new VlanKey(type, stb, entry);
    }

}
