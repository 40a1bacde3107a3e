/*
 * Specializes the per-VLAN malicious timeline to count malicious traffic by threat. The base class
 * does the slot and map bookkeeping. This class only pulls the threat from incoming data and
 * builds entries that report the VLAN and threat.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.AbstractStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import org.joda.time.Duration;

final class VlanThreatTimeline extends VlanMaliciousThingTimeline {

        /**
         * Result entry exposing the VLAN and threat; the domain and other getters come from
         * AbstractStatEntry.
         */
        private static final class VlanWithThreatStatEntry extends AbstractStatEntry {

            private final int vlan;
            private final String threat;

            public VlanWithThreatStatEntry(long time, long count, int vlan, String threat) {

                super(time, count);

                this.vlan = vlan;
                this.threat = threat;
            }

            @Override
            public int getVlan() { return vlan; }

            @Override
            public String getThreat() { return threat; }

        }

        public VlanThreatTimeline(final Duration cacheDuration) {

            super(cacheDuration);
        }

        /**
         * Null and empty threats both become null, so the base class skips the input.
         */
        @Override String getValue(final StatEntry entry) {
            String threat = entry.getThreat();
            return threat == null || threat.isEmpty() ? null : threat;
        }

        /**
         * Same rule for single requests, so aggregated and per-request inputs are filtered alike.
         */
        @Override String getValue(final DNSRequestInfo reqInfo) {
            String threat = reqInfo.getThreat();
            return threat == null || threat.isEmpty() ? null : threat;
        }

        @Override StatEntry getStatEntry(long time, long count, int vlan, String threat) {
            return new VlanWithThreatStatEntry(time, count, vlan, threat);
        }
    }
