/*
 * Declares the storage and query operations behind the statistics service. update stores one DNS
 * request record, close releases the store, and the other methods return timelines, top lists,
 * counts and the latest malicious domain for the whole network, a VLAN, an end point or all
 * groups. Query ranges take an absolute end time, which RealStatisticsManager derives as start
 * plus range.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.stats.DNSRequestInfo;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;
import java.util.Map;

public interface StatisticsDAO {

    /**
     * Declares no checked exception, so the manager calls it without a try. The record may carry a
     * null user future.
     */
    void update(DNSRequestInfo rdata);

    /**
     * Called from the manager's stop, after its rate counter has stopped.
     */
    void close();


    /**
     * Timeline queries may throw any exception; the manager catches it and substitutes an empty
     * list.
     */
    List<UniformPair<Long, Long>> getDNSRequestsTimeline(long startTime, long endTime,
                                                         QueryInterval interval) throws Exception;

    List<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long startTime, long endTime,
                                                                  QueryInterval interval) throws Exception;

    List<UniformPair<String, Long>> getThreats(long startTime, long endTime) throws Exception;


    List<UniformPair<String, Long>> getMaliciousDomains(long startTime, long endTime) throws Exception;

    /**
     * Counts declare Exception, and the manager turns any failure into 0.
     */
    long getDNSRequestsCount(long startTime, long endTime) throws Exception;

    long getMaliciousDNSRequestsCount(long startTime, long endTime) throws Exception;

    List<UniformPair<Long, Long>> getVlanDNSRequestsTimeline(
            int vlanId,
            long startTime, long endTime,
            QueryInterval interval) throws Exception;

    List<UniformPair<Long, Long>> getVlanMaliciousDNSRequestsTimeline(
            int vlanId,
            long startTime, long endTime,
            QueryInterval interval) throws Exception;


    List<UniformPair<String, Long>> getVlanThreats(int vlanId, long startTime, long endTime) throws Exception;

    List<UniformPair<String, Long>> getVlanMaliciousDomains(
            int vlanId, long startTime, long endTime) throws Exception;

    long getVlanDNSRequestsCount(int vlanId, long startTime, long endTime) throws Exception;

    long getVlanMaliciousDNSRequestsCount(int vlanId, long startTime, long endTime) throws Exception;


    List<UniformPair<Long, Long>> getEndPointDNSRequestsTimeline(
            IpAddress ip, MacAddress mac,
            long startTime, long endTime,
            QueryInterval interval) throws Exception;

    List<UniformPair<Long, Long>> getEndPointMaliciousDNSRequestsTimeline(
            IpAddress ip, MacAddress mac,
            long startTime, long endTime,
            QueryInterval interval) throws Exception;

    List<UniformPair<String, Long>> getEndPointThreats(IpAddress ip, MacAddress mac,
                                                       long startTime, long endTime) throws Exception;

    List<UniformPair<String, Long>> getEndPointMaliciousDomains(IpAddress ip, MacAddress mac,
                                                                long startTime, long endTime) throws Exception;

    long getEndPointDNSRequestsCount(IpAddress ip, MacAddress mac,
                                     long startTime, long endTime) throws Exception;

    long getEndPointMaliciousDNSRequestsCount(IpAddress ip, MacAddress mac,
                                              long startTime, long endTime) throws Exception;


    /**
     * Neither overload declares a checked exception. The manager wraps only the end-point overload
     * in a try and turns its failures into null.
     */
    UniformPair<String, Long> getLastMaliciousDomain();
    UniformPair<String, Long> getLastMaliciousDomain(IpAddress ip, MacAddress mac);

    /**
     * Returns a List, which the manager hands out as an Iterable.
     */
    List<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(
            long startTime, long endTime) throws Exception;

    List<UniformPair<FullEndPointInfo, Long>> getTopTalkers(
            long startTime, long endTime) throws Exception;

    /**
     * The map is keyed by String, and each value is a timeline list. On failure the manager
     * returns an empty map.
     */
    Map<String, List<UniformPair<Long, Long>>> getMaliciousByAllGroupsTimeline(
            long startTime, long endTime,
            QueryInterval interval) throws Exception;

}
