/*
 * Base for the in-memory timeline caches: it owns the TimeSlots store sized by the cache duration
 * and gives subclasses the tests that decide which inputs count as malicious.
 */
package com.hp.sdn.app.sentinel.stats.cas.cache.impl;

import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;

import org.joda.time.Duration;

public abstract class AbstractTimelineCache<P, V> implements TimelineCache<P> {

    protected TimeSlots<V> timeSlots;

    AbstractTimelineCache(Duration cacheDuration) {
        timeSlots = TimeSlots.create(cacheDuration);
    }
    @Override
    public final void clear() {
        timeSlots.clear();
    }

    public final static boolean isMalicious(DNSRequestInfo reqInfo) {
        // A request counts as malicious when it carries any action at all.
        return reqInfo.getAction() != null;
    }

    public final static boolean isMalicious(StatEntry statEntry) {
        String threat  = statEntry.getThreat();
        // An empty threat string counts as not malicious, the same as null.
        return threat != null && !threat.isEmpty();
    }

}
