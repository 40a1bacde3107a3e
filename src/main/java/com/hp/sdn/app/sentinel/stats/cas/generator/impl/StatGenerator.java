/*
 * Builds a lazy stream of synthetic traffic statistics. Time slots run from midnight ndays ago up
 * to now, one per period. In each slot every client id from 0 to nClients-1 is visited in order.
 * Each client yields one total entry, then malicious entries spread over randomly picked domains.
 * Request counts come from the configured per-second rate distributions times the slot length in
 * seconds. Endpoints and domains are created on first use and cached in maps shared by every
 * iterator of this generator, so the maps fill only as entries are consumed.
 */
package com.hp.sdn.app.sentinel.stats.cas.generator.impl;

import com.google.common.collect.ImmutableList;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func0;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.data.Functions;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Period;

public final class StatGenerator {

    /**
     * Entry built directly from generated values: the entry type is always full and the interval
     * is null. Total entries carry no domain, so getDomain and getThreat return null for them.
     */
    static final class GenStatEntry implements StatEntry {

        final CounterType counterType;
        final long time;
        final EndPointInfo ep;
        final DomainInfo domain;
        final long count;

        public GenStatEntry(CounterType counterType, DateTime time, EndPointInfo ep,
                            DomainInfo domain, long count) {
            this.time = time.getMillis();
            this.ep = ep;
            this.domain = domain;
            this.count = count;
            this.counterType = counterType;
        }

        @Override
        public EntryType getEntryType() {
            return EntryType.full;
        }

        @Override
        public CounterType getCounterType() {
            return counterType;
        }

        @Override
        public StoredTimeBlocks getInterval() {
            return null;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public IpAddress getIp() {
            return ep.ip;
        }

        @Override
        public MacAddress getMac() {
            return ep.mac;
        }

        @Override
        public int getVlan() {
            return ep.vlan;
        }

        @Override
        public String getGroupName() {
            return ep.groupName;
        }

        @Override
        public String getDomain() {
            return domain == null ? null : domain.domain;
        }

        @Override
        public String getThreat() {
            return domain == null ? null : domain.threat;
        }

        @Override
        public String getUserName() {
            return ep.userName;
        }

        @Override
        public long getCount() {
            return count;
        }
    }

    /**
     * Per-client attributes; the bad flag is decided once at creation and then reused for every
     * slot.
     */
    private final static class EndPointInfo {
        public final MacAddress mac;
        public final IpAddress ip;
        public final int vlan;
        public final String groupName;
        public final String userName;
        public final boolean bad;

        public EndPointInfo(IpAddress ip, MacAddress mac, int vlan, String groupName,
                            String userName, boolean bad) {
            this.ip = ip;
            this.mac = mac;
            this.vlan = vlan;
            this.groupName = groupName;
            this.userName = userName;
            this.bad = bad;
        }
    }

    private final static class DomainInfo {
        public final String domain;
        public final String threat;

        public DomainInfo(String domain, String threat) {
            this.domain = domain;
            this.threat = threat;
        }
    }

    /**
     * Rates are per-second values that get multiplied by the slot length in seconds and rounded to
     * give counts. The fields are public and mutable.
     */
    public final static class StatGenConfig {
        public int nClients;
        public double percentBad;
        public int nMaliciousDomains;
        public int threats;
        public int vlans;
        public int groups;
        public Distribution reqRate;
        public Distribution offHourReqRate;
        public Distribution goodClientMaliciousReqRate;
        public Distribution badClientMaliciousReqRate;
        public Distribution uniqMaliciousDomainsRate;

        public StatGenConfig(int nClients, double percentBad, int nMaliciousDomains, int threats,
                             int vlans, int groups, Distribution reqRate,
                             Distribution offHourReqRate, Distribution goodClientMaliciousReqRate,
                             Distribution badClientMaliciousReqRate,
                             Distribution uniqMaliciousDomainsRate) {
            this.nClients = nClients;
            this.percentBad = percentBad;
            this.nMaliciousDomains = nMaliciousDomains;
            this.threats = threats;
            this.vlans = vlans;
            this.groups = groups;
            this.reqRate = reqRate;
            this.offHourReqRate = offHourReqRate;
            this.goodClientMaliciousReqRate = goodClientMaliciousReqRate;
            this.badClientMaliciousReqRate = badClientMaliciousReqRate;
            this.uniqMaliciousDomainsRate = uniqMaliciousDomainsRate;
        }

        /**
         * Example for a 600 s period: reqRate mean 5/18 ≈ 0.278 gives about 167 requests per slot,
         * and offHourReqRate mean 5/432 ≈ 0.0116 gives about 7. Every rate has relative deviation
         * 0.5 and is clamped at 0.
         */
        public static final StatGenConfig DEFAULT =
                new StatGenConfig(
                        5000,
                        0.05,
                        1000,
                        20,
                        20,
                        5,
                        new Gaussian(5.0 / (6.0 * 3.0), 0.5, 0.0), //normal
                        new Gaussian(5.0 / (6.0 * 72.0), 0.5, 0.0), //off hours
                        new Gaussian(1.0 / (6.0 * 14400.0), 0.5, 0.0), //malicious good
                        new Gaussian(1.0 / (6.0 * 144.0), 0.5, 0.0), //malicious bad
                        new Gaussian(1.0 / (6.0 * 12.0 * 5), 0.5, 0.0) //uniq domains
                );
    }

    private final Random random = new Random();
    private final StatGenConfig config;
    /**
     * Keyed by client id; filled lazily by getEndPoint.
     */
    private final Map<Long, EndPointInfo> endPoints;
    /**
     * Keyed by domain id; filled lazily by getBadDomain.
     */
    private final Map<Long, DomainInfo> badDomains;

    public StatGenerator() {
        this(StatGenConfig.DEFAULT);
    }

    public StatGenerator(StatGenConfig config) {
        this.config = config;
        endPoints = new HashMap<>(config.nClients);
        badDomains = new HashMap<>(config.nMaliciousDomains);
    }

    /**
     * Example: ndays 1 called at 15:30 gives slots from yesterday 00:00 up to the last one before
     * 15:30. The slot length comes from toStandardSeconds, which Joda rejects for periods
     * containing months or years.
     */
    public FuncIterator<StatEntry> iterator(int ndays, final Period period) {
        DateTime end = DateTime.now();
        DateTime start = end.withTimeAtStartOfDay().minusDays(ndays);
        return dateTimeIterator(start, end, period).flatMap(
                new Func1NE<DateTime, Iterator<StatEntry>>() {
                    @Override
                    public Iterator<StatEntry> apply(DateTime dt) {
                        long duration = period.toStandardSeconds().getSeconds();
                        return clientsDataIterator(dt, duration, config.nClients);
                    }
                });
    }

    /**
     * Yields start, start+period and so on, each strictly before end; null signals that no slot
     * remains.
     */
    private FuncIterator<DateTime> dateTimeIterator(final DateTime start, final DateTime end,
                                                    final Period period) {
        return FuncIterator.create(new Func0<DateTime>() {
            private DateTime current = start;

            @Override
            public final DateTime apply() {
                if (current.isBefore(end)) {
                    DateTime res = current;
                    current = current.plus(period);
                    return res;
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Visits ids 0 to nclients-1 in order and flattens each client's entry iterator into one
     * stream.
     */
    private FuncIterator<StatEntry> clientsDataIterator(final DateTime dt, final long duration,
                                                        final int nclients) {
        return FuncIterator
                .create(new Func0<Iterator<StatEntry>>() {
                    private int n = 0;

                    @Override
                    public final Iterator<StatEntry> apply() {
                        if (n >= nclients) {
                            return null;
                        } else {
                            int id = n++;
                            return clientDataIterator(dt, duration, getEndPoint(id));
                        }
                    }
                })
                        .flatMap(Functions.<Iterator<StatEntry>>identity());
    }

    /**
     * A slot with zero requests yields nothing. Otherwise the total entry holds the non-malicious
     * part, reqNum minus badReqNum, and is followed by the malicious entries.
     */
    private FuncIterator<StatEntry> clientDataIterator(DateTime dt, long duration, EndPointInfo ep) {
        long reqNum = numberOfRequests(dt, duration, ep);
        if (reqNum == 0L) {
            return FuncIterator.empty();
        }
        long badReqNum = numberOfBadRequests(dt, duration, ep, reqNum);
        StatEntry good = createStatEntry(dt, ep, reqNum - badReqNum);
        return FuncIterator.create(ImmutableList.of(good))
                .concat(maliciousDataIterator(dt, duration, ep, badReqNum).iterator());
    }

    private FuncIterator<StatEntry> maliciousDataIterator(final DateTime dt, final long duration,
                                                          final EndPointInfo ep,
                                                          final long reqNum) {
        if (reqNum <= 0L) {
            return FuncIterator.empty();
        }
        // Fixed before iteration starts; if it is zero, no malicious entries are produced even
        // when reqNum is positive.
        final long uniqueDomains = numberOfUniqDomains(duration, ep, reqNum);
        return FuncIterator.create(new Func0<StatEntry>() {
            private long remainingReqNumber = reqNum;
            private int n = 0;

            @Override
            public StatEntry apply() {
                if (n >= uniqueDomains) {
                    return null;
                } else {
                    // The remainder is split evenly and the last domain takes what is left, so
                    // counts sum to reqNum. Example: 10 requests over 3 domains gives 3, 3, 4.
                    long num = remainingReqNumber / (uniqueDomains - n);
                    n++;
                    remainingReqNumber -= num;
                    // Domains are drawn at random, so two entries in one slot can name the same
                    // domain.
                    return createMaliciousStatEntry(dt, ep, getMaliciousDomain(dt, ep), num);
                }
            }
        });
    }

    private DomainInfo getMaliciousDomain(DateTime dt, EndPointInfo ep) {
        return getBadDomain(random.nextLong());
    }

    private StatEntry createMaliciousStatEntry(DateTime dt, EndPointInfo ep,
                                               DomainInfo domainInfo, long count) {
        return new GenStatEntry(CounterType.malicious, dt, ep, domainInfo, count);
    }

    private StatEntry createStatEntry(DateTime dt, EndPointInfo ep, long count) {
        return new GenStatEntry(CounterType.total, dt, ep, null, count);
    }

    /**
     * Modulo keeps the result below max. Example: a scaled rate that rounds to 7 with max 5 gives
     * 2 unique domains.
     */
    private long numberOfUniqDomains(long duration, EndPointInfo ep, long max) {
        return Math.round(config.uniqMaliciousDomainsRate.next() * duration) % max;
    }

    private long numberOfRequests(DateTime dt, long duration, EndPointInfo ep) {
        int dayOfWeek = dt.getDayOfWeek();
        int hourOfDay = dt.getHourOfDay();
        // Saturdays, Sundays and hours outside 7:00–16:59 in dt's time zone use the off-hour rate.
        // Example: Tuesday 17:00 is off-hour.
        boolean offHour =
                dayOfWeek == DateTimeConstants.SUNDAY || dayOfWeek == DateTimeConstants.SATURDAY ||
                        hourOfDay < 7 || hourOfDay >= 17;
        return Math.round((offHour ? config.offHourReqRate.next() : config.reqRate.next()) *
                duration);
    }

    private long numberOfBadRequests(DateTime dt, long duration, EndPointInfo ep, long max) {
        // Guards the modulo below against division by zero.
        if (max == 0L) {
            return 0L;
        }
        long value = Math.round(
                (ep.bad ? config.badClientMaliciousReqRate : config.goodClientMaliciousReqRate)
                        .next() * duration);
        // Strictly less than max, so the total entry in clientDataIterator always keeps at least
        // one request.
        return value % max;
    }

    private EndPointInfo getEndPoint(long value) {
        // The absolute value of the remainder keeps id in [0, nClients) for negative inputs too.
        long id = Math.abs(value % config.nClients);
        EndPointInfo ep = endPoints.get(id);
        if (ep == null) {
            int vlan = (int) (id % config.vlans);
            // The IP is the low 32 bits of id, most significant byte first. Example: id 258 gives
            // 0.0.1.2. The VLAN, group and user are also derived from id.
            ep = new EndPointInfo(
                    IpAddress.valueOf(
                            new byte[]{(byte) ((id >> 24) & 0xFF), (byte) ((id >> 16) & 0xFF),
                                       (byte) ((id >> 8) & 0xFF), (byte) (id & 0xFF)}),
                    MacAddress.valueOf(id),
                    vlan,
                    "Group-" + id % config.groups,
                    "User-" + id, random.nextDouble() <= config.percentBad
            );
            endPoints.put(id, ep);
        }
        return ep;
    }

    private DomainInfo getBadDomain(long value) {
        // Random longs can be negative, and abs of the remainder maps them into [0,
        // nMaliciousDomains).
        long id = Math.abs(value % config.nMaliciousDomains);
        DomainInfo info = badDomains.get(id);
        if (info == null) {
            String domain = "malicious-" + id + ".bad";
            // Example: id 45 with 20 threats gives threat-5.
            String threat = "threat-" + id % config.threats;
            info = new DomainInfo(domain, threat);
            badDomains.put(id, info);
        }
        return info;
    }
}
