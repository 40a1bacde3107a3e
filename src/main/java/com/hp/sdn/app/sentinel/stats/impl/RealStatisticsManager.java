/*
 * Records DNS request statistics through a StatisticsDAO and Dropwizard meters, and answers
 * statistics queries for the whole network, a VLAN, an end point or all groups. Most query methods
 * turn a start time and range into an end time and forward the call to the DAO. On any exception
 * they log a warning and return an empty result, 0 or null instead of throwing. The increment
 * methods mark meters, and the total meter also drives a NonBlockingEventCounter that supplies the
 * per-second and maximum rates. stop ends that counter's sampling thread and then closes the DAO.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.config.InternalProperties;
import com.hp.sdn.app.sentinel.data.Proc1;
import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.stats.DNSDataDao;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfoData;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StatisticsProperties;
import com.hp.sdn.app.sentinel.user.map.User;
import com.hp.sdn.app.sentinel.user.map.UserMapService;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RealStatisticsManager implements StatisticsService {

    /**
     * The logger is registered under the StatisticsService interface name, so its warnings appear
     * under that category rather than under this class.
     */
    private static final Logger logger =
            LoggerFactory.getLogger(StatisticsService.class);

    /**
     * Prefix for every meter name. MetricRegistry.name joins the parts with dots, giving for
     * instance com.hp.sdn.app.sentinel.statistics.total.
     */
    private static final String BASE_NAME = "com.hp.sdn.app.sentinel.statistics";
    private final NonBlockingEventCounter dnsQueryCounter;
    private final StatisticsDAO dao;
    private final DNSDataDao dnsDataDao;

    private final UserMapService userService;

    private final Meter totalMark;
    private final Meter maliciousMark;
    private final Meter normalMark;
    private final Meter dropMark;
    private final Meter notifyMark;
    /**
     * Written only by the properties change listener; DEFAULT_MAX_DNS_GAUGE is used when the key is
     * unset.
     */
    private int maxDnsGaugeValue;

    public RealStatisticsManager(StatisticsDAO dao,
                                 MetricRegistry registry,
                                 UserMapService imcUserService,
                                 InternalProperties props,
                                 DNSDataDao dnsDataDao) {
        this.dao = dao;
        this.userService = imcUserService;
        // registry.meter returns the meter already registered under that name or creates it, so
        // these instances are shared with any other code that reads the same names from the
        // registry.
        this.totalMark = registry.meter(MetricRegistry.name(BASE_NAME, "total"));
        this.maliciousMark = registry.meter(MetricRegistry.name(BASE_NAME, "malicious"));
        this.normalMark = registry.meter(MetricRegistry.name(BASE_NAME, "normal"));
        this.dropMark = registry.meter(MetricRegistry.name(BASE_NAME, "drop"));
        this.notifyMark = registry.meter(MetricRegistry.name(BASE_NAME, "notify"));
        // The counter samples totalMark, so only incrementTotal calls affect getDNSRequestsRate
        // and getMaxDNSRequestsRate. The counter's sampling thread starts here.
        this.dnsQueryCounter = new NonBlockingEventCounter(totalMark);
        this.dnsDataDao = dnsDataDao;
        props.addChangeListener(new Proc1<InternalProperties>() {
            @Override
            public void call(InternalProperties p) {
                maxDnsGaugeValue = p.getInt(StatisticsProperties.MAX_DNS_GAUGE_PROP, StatisticsProperties.DEFAULT_MAX_DNS_GAUGE);
            }
        });
    }

    /**
     * Requests the user as a Future only when both a user service and an end point id are present;
     * otherwise the record carries a null future. The DAO receives every request either way.
     */
    @Override
    public void update(long time, Entry entry, int vlanId, String groupName, EndPointId eid) {
        //TODO fix this. Perhaps it should never be null
        Future<User> futureUser=null;
        if (userService!=null && eid!=null) {
            futureUser = userService.getUser(eid.ip(), eid.mac());
        }
        dao.update(new DNSRequestInfoData(time, entry, vlanId, groupName, eid, futureUser));
    }


    /**
     * Generic in T, so one helper serves every list return type. It logs the exception with its
     * stack trace at warn level and returns an immutable empty list. The count and single-value
     * methods call it only for the logging and discard the list.
     */
    private <T> List<T> processError(Exception e) {
        logger.warn("Error getting statistics", e);
        return Collections.emptyList();
    }

    /**
     * Converts the relative range to an absolute end: startTime 1000 with timeRange 500 queries
     * the DAO from 1000 to 1500. A DAO failure yields an empty list, so callers cannot tell an
     * error from a range with no data.
     */
    @Override
    public List<UniformPair<String, Long>> getMaliciousDomains(long startTime, long timeRange) {
        try {
            return dao.getMaliciousDomains(startTime, startTime + timeRange);
        } catch (Exception e) {
            return processError(e);
        }
    }


    @Override
    public List<UniformPair<String, Long>> getThreats(long startTime, long timeRange) {
        try {
            return dao.getThreats(startTime, startTime + timeRange);
        } catch (Exception e) {
            return processError(e);
        }
    }

    /**
     * Same pattern, narrowed to one end point identified by both its IP and its MAC address.
     */
    @Override
    public List<UniformPair<String, Long>> getEndPointDomains(IpAddress ip, MacAddress mac,
                                                              long startTime, long timeRange) {
        try {
            return dao.getEndPointMaliciousDomains(ip, mac,
                    startTime, startTime + timeRange);
        } catch (Exception e) {
            return processError(e);
        }
    }

    @Override
    public List<UniformPair<String, Long>> getEndPointThreats(IpAddress ip, MacAddress mac,
                                                              long startTime, long timeRange) {
        try {
            return dao.getEndPointThreats(ip, mac,
                    startTime, startTime + timeRange);
        } catch (Exception e) {
            return processError(e);
        }
    }

    /**
     * The VLAN variants pass the VLAN id through unchanged, ahead of the computed end time.
     */
    @Override
    public List<UniformPair<String, Long>> getVlanMaliciousDomains(
            int vlanId, long startTime, long timeRange) {
        try {
            return dao.getVlanMaliciousDomains(vlanId, startTime, startTime + timeRange);
        } catch (Exception e) {
            return processError(e);
        }
    }

    @Override
    public List<UniformPair<String, Long>> getVlanThreats(
            int vlanId, long startTime, long timeRange) {
        try {
            return dao.getVlanThreats(vlanId, startTime, startTime + timeRange);
        } catch (Exception e) {
            return processError(e);
        }
    }

    @Override
    public List<UniformPair<Long, Long>> getDNSRequestsTimeline(long startTime, long timeRange,
                                                                QueryInterval interval) {
        try {
            return dao.getDNSRequestsTimeline(startTime, startTime + timeRange, interval);
        } catch (Exception e) {
            return processError(e);
        }
    }

    /**
     * Unlike the other queries, this one reads from dnsDataDao and passes startTime, timeRange and
     * the node address straight through without computing an end time.
     */
    @Override
    public List<DNSData> getTeamedDNSRequestsTimeline(long startTime, long timeRange, String nodeAddress) {

        try {
            return dnsDataDao.getRange(startTime, timeRange, nodeAddress);
        } catch (Exception e) {
            return processError(e);
        }
    }


    @Override
    public List<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long startTime, long timeRange,
                                                                         QueryInterval interval) {
        try {
            return dao.getMaliciousDNSRequestsTimeline(startTime, startTime + timeRange, interval);
        } catch (Exception e) {
            return processError(e);
        }
    }

    @Override
    public List<UniformPair<Long, Long>> getEndPointDNSRequestsTimeline(IpAddress ip, MacAddress mac,
                                                                        long startTime, long timeRange,
                                                                        QueryInterval interval) {
        try {
            return dao.getEndPointDNSRequestsTimeline(ip, mac, startTime, startTime + timeRange, interval);
        } catch (Exception e) {
            return processError(e);
        }
    }

    @Override
    public List<UniformPair<Long, Long>> getEndPointMaliciousDNSRequestsTimeline(IpAddress ip, MacAddress mac,
                                                                        long startTime, long timeRange,
                                                                        QueryInterval interval) {
        try {
            return dao.getEndPointMaliciousDNSRequestsTimeline(ip, mac, startTime, startTime + timeRange, interval);
        } catch (Exception e) {
            return processError(e);
        }
    }


    @Override
    public List<UniformPair<Long, Long>> getVlanDNSRequestsTimeline(
            int vlanId, long startTime, long timeRange, QueryInterval interval) {
        try {
            return dao.getVlanDNSRequestsTimeline(vlanId, startTime, startTime + timeRange, interval);
        } catch (Exception e) {
            return processError(e);
        }
    }

    @Override
    public List<UniformPair<Long, Long>> getVlanMaliciousDNSRequestsTimeline(
            int vlanId, long startTime, long timeRange, QueryInterval interval) {
        try {
            return dao.getVlanMaliciousDNSRequestsTimeline(vlanId, startTime, startTime + timeRange, interval);
        } catch (Exception e) {
            return processError(e);
        }
    }

    /**
     * Count queries report 0 when the DAO throws, the same value as an empty range. The empty list
     * from processError is discarded.
     */
    @Override
    public long getDNSRequestsCount(long startTime, long timeRange) {
        try {
            return dao.getDNSRequestsCount(startTime, startTime + timeRange);
        } catch (Exception e) {
            processError(e);
            return 0;
        }
    }

    @Override
    public long getMaliciousDNSRequestsCount(long startTime, long timeRange) {
        try {
            return dao.getMaliciousDNSRequestsCount(startTime, startTime + timeRange);
        } catch (Exception e) {
            processError(e);
            return 0;
        }
    }

    @Override
    public long getVlanDNSRequestsCount(int vlanId, long startTime, long timeRange) {
        try {
            return dao.getVlanDNSRequestsCount(vlanId, startTime, startTime + timeRange);
        } catch (Exception e) {
            processError(e);
            return 0;
        }
    }

    @Override
    public long getVlanMaliciousDNSRequestsCount(int vlanId, long startTime, long timeRange) {
        try {
            return dao.getVlanMaliciousDNSRequestsCount(vlanId, startTime, startTime + timeRange);
        } catch (Exception e) {
            processError(e);
            return 0;
        }
    }

    @Override
    public long getEndPointDNSRequestsCount(IpAddress ip, MacAddress mac,
                                            long startTime, long timeRange) {
        try {
            return dao.getEndPointDNSRequestsCount(
                    ip, mac,
                    startTime,
                    startTime + timeRange);
        } catch (Exception e) {
            processError(e);
            return 0;
        }
    }

    @Override
    public long getEndPointMaliciousDNSRequestsCount(IpAddress ip, MacAddress mac,
                                                     long startTime,
                                                     long timeRange) {
        try {
            return dao.getEndPointMaliciousDNSRequestsCount(ip, mac, startTime, startTime + timeRange);
        } catch (Exception e) {
            processError(e);
            return 0;
        }
    }

    /**
     * Not wrapped in a try, so a runtime exception from the DAO reaches the caller instead of
     * being logged.
     */
    @Override
    public UniformPair<String, Long> getLastMaliciousDomain() {
        return dao.getLastMaliciousDomain();
    }

    /**
     * Returns the counter's most recent one-second sample, widened from long, rather than any of
     * the meter's own rates.
     */
    @Override
    public double getDNSRequestsRate() {
        return this.dnsQueryCounter.getCurrent();
    }

    /**
     * Returns the configured upper bound for the rate gauge, not a measured value.
     */
    @Override
    public double getDNSRequestsRateMaxGaugeValue() {
        return this.maxDnsGaugeValue;
    }

    /**
     * Meter.getOneMinuteRate is an exponentially weighted moving average in events per second over
     * roughly the last minute.
     */
    @Override
    public double getOneMinAverageDNSRequestsRate() {
        return totalMark.getOneMinuteRate();
    }

    @Override
    public double getOneMinAverageMaliciousDNSRequestsRate() {
        return maliciousMark.getOneMinuteRate();
    }

    /**
     * Largest one-second sample since construction or since the last resetAllMaxDNSRequestsRate
     * call.
     */
    @Override
    public double getMaxDNSRequestsRate() {
        return dnsQueryCounter.getMax();
    }

    /**
     * Adds num to the total meter's count, which the counter samples every second.
     */
    @Override
    public void incrementTotal(long num) {
        totalMark.mark(num);
    }

    /**
     * The normal, malicious, drop and notify meters each count one event per call. The malicious
     * meter also feeds getOneMinAverageMaliciousDNSRequestsRate.
     */
    @Override
    public void incrementNormal() {
        normalMark.mark();
    }

    @Override
    public void incrementMalicious() {
        maliciousMark.mark();
    }


    /**
     * Clears only the stored maximum; the next sample, due within a second, sets a new one.
     */
    @Override
    public void resetAllMaxDNSRequestsRate() {
        dnsQueryCounter.resetMax();
    }

    @Override
    public void incrementDrop() {
        dropMark.mark();
    }

    @Override
    public void incrementNotify() {
        notifyMark.mark();
    }

    /**
     * Returns an empty list directly on failure, the same result processError would give.
     */
    @Override
    public Iterable<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(
            long startTime, long timeRange) {
        try {
            return dao.getMaliciousByEndPointsSummary(startTime, startTime + timeRange);
        } catch (Exception e) {
            processError(e);
            return Collections.emptyList();
        }
    }

    @Override
    public Iterable<UniformPair<FullEndPointInfo, Long>> getTopTalkers(
            long startTime, long timeRange) {
        try {
            return dao.getTopTalkers(startTime, startTime + timeRange);
        } catch (Exception e) {
            processError(e);
            return Collections.emptyList();
        }
    }

    /**
     * On failure an immutable empty map is returned, so callers see no groups rather than an
     * exception.
     */
    @Override
    public Map<String, List<UniformPair<Long, Long>>> getMaliciousByAllGroupsTimeline(
            long startTime, long timeRange, QueryInterval interval) {
        try {
            return dao.getMaliciousByAllGroupsTimeline(startTime, startTime + timeRange, interval);
        } catch (Exception e) {
            processError(e);
            return Collections.emptyMap();
        }
    }

    /**
     * Returns null when the DAO throws, so callers must be ready for a null result.
     */
    @Override
    public UniformPair<String, Long> getLastMaliciousDomain(IpAddress ip, MacAddress mac) {
        try {
            return dao.getLastMaliciousDomain(ip, mac);
        } catch (Exception e) {
            processError(e);
            return null;
        }
    }

    /**
     * Package-private shutdown that stops the sampler first, waiting up to a second, and then
     * closes the DAO. Afterwards the rate getters keep returning their last values.
     */
    void stop() {
        dnsQueryCounter.stop();
        dao.close();
    }


}
