/*
 * Gives AbstractDataFactory the key and entry types for per-group statistics. createKey reads the
 * group name and VLAN from a StatEntry into a GroupKey, handing the requested counter type and the
 * time blocks to BaseKey. createEntry turns a key and its count into a GroupStatEntry reporting
 * the same group name and VLAN.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import java.util.Objects;

/**
 * Counts requests per group name and VLAN within each time block. The VLAN is kept because a
 * request without a group is grouped by its VLAN.
 */
public final class GroupDataFactory extends AbstractDataFactory<GroupDataFactory.GroupKey> {

    static final class GroupKey extends BaseKey {

        public final String groupName;
        public final int vlan;

        public GroupKey(CounterType counterType, StoredTimeBlocks stb, StatEntry entry) {
            super(counterType, stb, entry);
            groupName = entry.getGroupName();
            vlan = entry.getVlan();
        }

        @Override
        public int hashCode() {
            // Multiplies by 31 to combine BaseKey's hash, the group name's hash (0 when null) and
            // the VLAN: base 1, name hash 2 and VLAN 10 give 31*(31*1+2)+10 = 1033.
            return 31 * (31 * super.hashCode() + Objects.hashCode(groupName)) + vlan;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            GroupKey other = (GroupKey) obj;
            // Group name and VLAN must both match, so one group seen on two VLANs makes two keys;
            // a null group name equals only another null.
            return vlan == other.vlan && Objects.equals(groupName, other.groupName);
        }
    }

    static final class GroupStatEntry extends CountingStatEntry {
        private final String groupName;
        private final int vlan;

        GroupStatEntry(GroupKey key, long count) {
            super(EntryType.group, key.counterType, key.stb, key.time, count);
            // Copied from the key so the entry reports exactly the values it was grouped by.
            groupName = key.groupName;
            vlan = key.vlan;
        }

        @Override
        public String getGroupName() {
            return groupName;
        }

        @Override
        public int getVlan() {
            return vlan;
        }
    }

    public GroupDataFactory(StoredTimeBlocks stb) {
        super(stb);
    }

    @Override
    public CountingStatEntry createEntry(GroupKey key, long count) {
        return new GroupStatEntry(key, count);
    }

    @Override
    public GroupKey createKey(CounterType type, StatEntry entry) {
        return new GroupKey(type, stb, entry);
    }
}
