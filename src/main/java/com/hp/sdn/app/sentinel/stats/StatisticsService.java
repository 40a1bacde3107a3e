package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.List;
import java.util.Map;

/**
 * Counters, rankings, timelines and rates over processed DNS requests. Times and ranges are in
 * milliseconds, as documented on getMaliciousByAllGroupsTimeline.
 */
public interface StatisticsService  {

	/**
	 * Unlike the other increment methods, this adds a caller-given amount rather than one.
	 */
	void incrementTotal(long num);
	void incrementNormal();
	void incrementDrop();
	void incrementNotify();
	void incrementMalicious();
	/**
	 * Records one request. The arguments match the DNSRequestInfoData constructor.
	 */
	void update(long time, Entry entry, int vlanId, String groupName, EndPointId endPoint);

	/**
	 * Each pair holds a name (domain, threat) and its count for the window from startTime over
	 * timeRange.
	 */
	Iterable<UniformPair<String,Long>> getMaliciousDomains(long startTime, long timeRange);
	Iterable<UniformPair<String,Long>> getThreats(long startTime, long timeRange);
	Iterable<UniformPair<String,Long>> getEndPointDomains(IpAddress ip, MacAddress mac, long startTime, long timeRange);
	Iterable<UniformPair<String,Long>> getEndPointThreats(IpAddress ip, MacAddress mac, long startTime, long timeRange);
	Iterable<UniformPair<String,Long>> getVlanMaliciousDomains(int vlanId, long startTime, long timeRange);
	Iterable<UniformPair<String,Long>> getVlanThreats(int vlanId, long startTime, long timeRange);

	/**
	 * Each pair holds a bucket timestamp and a count, with buckets sized by queryInterval.
	 */
	Iterable<UniformPair<Long, Long>> getDNSRequestsTimeline(long startTime, long timeRange, QueryInterval queryInterval);
	/**
	 * Returns raw DNSData rows for one node address rather than aggregated pairs.
	 */
	List<DNSData> getTeamedDNSRequestsTimeline(long startTime, long timeRange, String nodeAddress);
	Iterable<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long startTime, long timeRange, QueryInterval queryInterval);
	Iterable<UniformPair<Long, Long>> getEndPointDNSRequestsTimeline(IpAddress ip, MacAddress mac, long startTime, long timeRange, QueryInterval queryInterval);
	Iterable<UniformPair<Long, Long>> getEndPointMaliciousDNSRequestsTimeline(IpAddress ip, MacAddress mac, long startTime, long timeRange, QueryInterval queryInterval);
	Iterable<UniformPair<Long, Long>> getVlanDNSRequestsTimeline(int vlan, long startTime, long timeRange, QueryInterval queryInterval);
	Iterable<UniformPair<Long, Long>> getVlanMaliciousDNSRequestsTimeline(int vlan, long startTime, long timeRange, QueryInterval queryInterval);

	long getDNSRequestsCount(long startTime, long timeRange);
	long getMaliciousDNSRequestsCount(long startTime, long timeRange);
	long getVlanDNSRequestsCount(int vlan, long startTime, long timeRange);
	long getVlanMaliciousDNSRequestsCount(int vlan, long startTime, long timeRange);
	long getEndPointDNSRequestsCount(IpAddress ip, MacAddress mac, long startTime, long timeRange);
	long getEndPointMaliciousDNSRequestsCount(IpAddress ip, MacAddress mac, long startTime, long timeRange);

	UniformPair<String,Long> getLastMaliciousDomain();

	/**
	 * Each end point is paired with its request count in the window.
	 */
	Iterable<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(long startTime, long timeRange);
	Iterable<UniformPair<FullEndPointInfo, Long>> getTopTalkers(long startTime, long timeRange);
	
	/**
	 * Retrieve a timeline for malicious requests by group name for all configured groups
	 * from the given start time and over the given time range. The start time and time range
	 * should be accurate to the millisecond, but the intended usage of this method is
	 * to round both of these to some reasonable granularity (hour, day, week, month etc.).
	 * 
	 * @param startTime
	 *      earliest time to be included in the result, in milliseconds
	 * @param timeRange
	 *      time range to be included, in milliseconds
	 * @param queryInterval
	 *      the interval, week, day or month over which the data points are collected
	 * @return a list of (timestamp, count) points for each that has at least 1 data point, associated with
	 * group name. For any groups without data points, there is no entry at all in the map.
	 */
	Map<String, List<UniformPair<Long, Long>>> getMaliciousByAllGroupsTimeline(long startTime, long timeRange, QueryInterval queryInterval);

	/**
	 * Retrieve the last malicious domain and threat for the given end point (ip, mac).
	 * <p>
	 * Either ip or mac can be null if they are not desired.
	 * </p>
	 * 
	 * @param ip
	 *      look only for domains and threats that match ip (null for any)
	 * @param mac
	 *      look only for domains and threats that match mac (null for any)
	 * @return The last domain (UniformPair) or null if there are no domains matching ip and mac.	
	 */
	UniformPair<String,Long> getLastMaliciousDomain(IpAddress ip, MacAddress mac);
	
	/**
	 * @return The DNS Request rate.
	 */
	double getDNSRequestsRate();
	
	/**
	 * @return The maximum gauge value for the DNS Request rate.
	 */
	double getDNSRequestsRateMaxGaugeValue();
	
	/**
	 * @return The average (of the last minute) DNS Request rate.
	 */
	double getOneMinAverageDNSRequestsRate();
	
	/**
	 * @return The average (of the last minute) Malicious DNS Request rate.
	 */
	double getOneMinAverageMaliciousDNSRequestsRate();
	
	/**
	 * @return The maximum DNS Request rate.
	 */
	double getMaxDNSRequestsRate();

	
	/**
	 * Reset all data related to Max DNS Requests rate computation.
	 */
	void resetAllMaxDNSRequestsRate();
	
}
