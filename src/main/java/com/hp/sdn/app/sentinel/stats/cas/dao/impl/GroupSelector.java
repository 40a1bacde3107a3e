/*
 * Strategies that map each StatEntry to the key it is grouped under: the start of its time block,
 * its domain, its threat, its group name (falling back to the VLAN), or its full end-point
 * description. The string and end-point selectors are stateless shared singletons returned by the
 * static factories. The time-block selector holds its own TimeBlockFactory, so a new one is built
 * on each call.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;

public abstract class GroupSelector<T> {

    public abstract T getGroup(StatEntry statEntry);

    private static final class TimeBlockGroup extends GroupSelector<Long> {
        final TimeBlockFactory groupInterval;

        TimeBlockGroup(TimeBlockFactory groupInterval) {
            this.groupInterval = groupInterval;
        }

        @Override
        public Long getGroup(StatEntry statEntry) {
            // Entries that fall in the same block share a key. For example, if the factory yields
            // hourly blocks, entries at 10:05 and 10:55 both map to the value of the 10:00 block.
            return groupInterval.getTimeBlock(statEntry.getTime()).getValue();
        }
    }
    
    public static final GroupSelector<String> domainNameGroup = new GroupSelector<String>() {
        @Override
        public String getGroup(StatEntry statEntry) {
            return statEntry.getDomain();
        }
    };
    
    public static final GroupSelector<String> threatGroup = new GroupSelector<String>() {
        @Override
        public String getGroup(StatEntry statEntry) {
            return statEntry.getThreat();
        }
    };
    
    public static final GroupSelector<String> groupNameGroup = new GroupSelector<String>() {
        @Override
        public String getGroup(StatEntry statEntry) {
            final String groupName = statEntry.getGroupName();
            // A null or empty group name falls back to the VLAN as text, so VLAN 12 becomes the
            // key "12" and unnamed entries still group by VLAN.
            return (groupName != null && !groupName.isEmpty()) ? groupName : String
                    .valueOf(statEntry.getVlan());
        }
    };

    public static final GroupSelector<FullEndPointInfo> fullEndPointGroup = new GroupSelector<FullEndPointInfo>() {
        @Override
        public FullEndPointInfo getGroup(StatEntry statEntry) {
            // A new FullEndPointInfo is built for each entry from its MAC, IP, user name, VLAN and
            // group name.
            return new FullEndPointInfo(statEntry.getMac(), statEntry.getIp(),
                    statEntry.getUserName(), statEntry.getVlan(), statEntry.getGroupName());
        }
    };

    public static GroupSelector<Long> timeBlock(TimeBlockFactory groupInterval) {
        return new TimeBlockGroup(groupInterval);
    }

    public static GroupSelector<String> domainName() {
        return domainNameGroup;
    }
    
    public static GroupSelector<String> threat() {
        return threatGroup;
    }

    public static GroupSelector<FullEndPointInfo> fullEndPoint() {
        return fullEndPointGroup;
    }

    public static GroupSelector<String> groupName() {
        return groupNameGroup;
    }
}
