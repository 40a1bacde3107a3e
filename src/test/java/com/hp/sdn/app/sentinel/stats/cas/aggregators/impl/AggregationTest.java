/*
 * Checks how aggregators turn DNS requests into stored counter entries, each stamped with the
 * start of TIME's hour block. A full-data aggregator takes raw requests and emits one malicious
 * entry per distinct domain and threat, plus one total entry covering every request. The domain,
 * threat and VLAN aggregators are then fed those stored entries: the first two keep only malicious
 * counts and the VLAN one keeps totals. A last case feeds one raw malicious request to a
 * total-filtered aggregator and to a threat aggregator, and expects one entry of count 1 from
 * each.
 */
package com.hp.sdn.app.sentinel.stats.cas.aggregators.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Action;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfoData;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The counting rules behind every stored figure.
 */
public class AggregationTest {

    /**
     * A fixed instant in epoch milliseconds, so every request falls into the same hourly block.
     */
    private static final long TIME = 1_700_000_000_000L;

    /**
     * Builds a request at TIME on VLAN 10, in group "red", from one end point; the tests count a
     * request with a null entry as non-malicious.
     */
    private static DNSRequestInfoData request(Entry entry) {
        return new DNSRequestInfoData(TIME, entry, 10, "red",
                new EndPointId(IpAddress.valueOf("10.0.0.1"), MacAddress.valueOf(1)), null);
    }

    /**
     * Adds up the counts per counter type. merge sums entries of the same type, so two malicious
     * entries of 1 give 2, and a type with no entry maps to null.
     */
    private static Map<CounterType, Long> sums(Iterable<StatEntry> entries) {
        Map<CounterType, Long> sums = new EnumMap<CounterType, Long>(CounterType.class);
        for (StatEntry entry : entries) {
            sums.merge(entry.getCounterType(), entry.getCount(), Long::sum);
        }
        return sums;
    }

    @Test
    public void aMaliciousRequestAlsoCountsTowardTotalAndWithoutAnActionTheThreatDecides() {
        Aggregator full = SimpleCounterAggregator.create(new FullDataFactory(StoredTimeBlocks.hour));
        full.process(request(new Entry("evil.com", "botnet", new Action("drop"))));
        // The action holds null, yet the request is still counted as malicious because it names a
        // threat.
        full.process(request(new Entry("odd.com", "spam", new Action(null))));
        full.process(request(null));
        full.process(request(null));
        List<StatEntry> entries = new ArrayList<StatEntry>();
        for (StatEntry entry : full.getEntries()) {
            entries.add(entry);
            assertEquals(StoredTimeBlocks.hour.getTimeBlock(TIME).getValue(), entry.getTime());
            if (entry.getCounterType() == CounterType.total) {
                // A total entry names no domain or threat, so it is never read back as malicious.
                assertNull(entry.getThreat());
                assertEquals(4, entry.getCount());
            }
        }
        // Two malicious entries, one for evil.com/botnet and one for odd.com/spam, plus the single
        // total entry of 4.
        assertEquals(3, entries.size());
        assertEquals(Long.valueOf(2), sums(entries).get(CounterType.malicious));
        assertEquals(Long.valueOf(4), sums(entries).get(CounterType.total));
        // Reading the entries is expected to leave the aggregator empty.
        assertEquals(true, full.isEmpty());
    }

    @Test
    public void domainAndThreatAggregatorsCountMaliciousEntriesOnly() {
        Aggregator full = SimpleCounterAggregator.create(new FullDataFactory(StoredTimeBlocks.hour));
        full.process(request(new Entry("evil.com", "botnet", new Action("drop"))));
        full.process(request(new Entry("evil.com", "botnet", new Action("notify"))));
        full.process(request(null));
        // This Iterable is walked three times below, so the test relies on it yielding the same
        // entries on every pass.
        Iterable<StatEntry> stored = full.getEntries();
        for (EntryType type : new EntryType[] {EntryType.domain, EntryType.threat}) {
            Aggregator aggregator = type.createAggregator(StoredTimeBlocks.hour);
            for (StatEntry entry : stored) {
                aggregator.process(entry);
            }
            List<StatEntry> entries = new ArrayList<StatEntry>();
            for (StatEntry entry : aggregator.getEntries()) {
                entries.add(entry);
            }
            // The two evil.com/botnet requests merge into one entry of 2 even though their actions
            // differ; the total entry is not kept.
            assertEquals(1, entries.size());
            assertEquals(CounterType.malicious, entries.get(0).getCounterType());
            assertEquals(2, entries.get(0).getCount());
        }
        Aggregator vlans = EntryType.vlan.createAggregator(StoredTimeBlocks.hour);
        for (StatEntry entry : stored) {
            vlans.process(entry);
        }
        // The VLAN aggregator keeps the total entry: 3 requests, with each malicious one counted
        // once.
        assertEquals(Long.valueOf(3), sums(vlans.getEntries()).get(CounterType.total));
    }

    @Test
    public void filteredAggregatorsCountARawMaliciousRequestOnce() {
        // Restricted to the total counter, so the raw malicious request adds to the total only.
        Aggregator totals = SimpleCounterAggregator.create(new TotalDataFactory(StoredTimeBlocks.hour), CounterType.total);
        Aggregator threats = EntryType.threat.createAggregator(StoredTimeBlocks.hour);
        for (Aggregator aggregator : new Aggregator[] {totals, threats}) {
            aggregator.process(request(new Entry("evil.com", "botnet", new Action("drop"))));
            List<StatEntry> entries = new ArrayList<StatEntry>();
            for (StatEntry entry : aggregator.getEntries()) {
                entries.add(entry);
            }
            assertEquals(1, entries.size());
            assertEquals(1, entries.get(0).getCount());
        }
    }
}
