/*
 * Specializes the per-VLAN malicious timeline to count malicious traffic by domain name. The base
 * class does the slot and map bookkeeping. This class only extracts the domain from incoming data
 * and builds entries that report the VLAN and domain.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.AbstractStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import org.joda.time.Duration;

final class VlanMaliciousDomainTimeline extends VlanMaliciousThingTimeline {

        /**
         * Result entry exposing the VLAN and domain; the other getters fall back to
         * AbstractStatEntry.
         */
        private static final class VlanWithDomainStatEntry extends AbstractStatEntry {

            private final int vlan;
            private final String domain;

            public VlanWithDomainStatEntry(long time, long count, int vlan, String domain) {

                super(time, count);

                this.vlan = vlan;
                this.domain = domain;
            }

            @Override
            public int getVlan() { return vlan; }

            @Override
            public String getDomain() { return domain; }

        }

        public VlanMaliciousDomainTimeline(final Duration cacheDuration) {

            super(cacheDuration);
        }

        /**
         * Null and empty domains both map to null, which the base class treats as nothing to
         * count.
         */
        @Override String getValue(StatEntry entry) {
            String domainName = entry.getDomain();
            return domainName == null || domainName.isEmpty() ? null : domainName;
        }

        /**
         * Same rule for single requests, so both input paths skip the same cases.
         */
        @Override String getValue(DNSRequestInfo reqInfo) {
            String domainName = reqInfo.getDomain();
            return domainName == null || domainName.isEmpty() ? null : domainName;
        }

        @Override StatEntry getStatEntry(long time, long count, int vlanID, String domain) {
            return new VlanWithDomainStatEntry(time, count, vlanID, domain);
        }
    }
