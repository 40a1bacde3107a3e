/*
 * Publishes the statistics service as an OSGi component that wires its injected dependencies into
 * a Cassandra-backed DAO and a RealStatisticsManager, then forwards each service call to that
 * delegate. Activation copies the configuration, forces the cache off when the application context
 * reports a teamed deployment, and builds the shared OSGiProperties, DNS data DAO and scheduled
 * executor before the delegate. Reconfiguration updates that same OSGiProperties instance in
 * place, and deactivation stops the delegate before shutting the executor down. Bind and unbind
 * callbacks keep volatile dependency fields current, and an inner health monitor reports critical
 * while any of four of them is null.
 */
package com.hp.sdn.app.sentinel.stats.impl;

import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.concurrency.ExecutionContext;
import com.hp.sdn.app.sentinel.config.OSGiProperties;
import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.stats.DNSDataDao;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsDAO;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.DNSDataDaoImpl;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.sdn.app.sentinel.user.map.UserMapService;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each property below is a default that arrives in the config map given to activate and modified;
 * the cache flag can be overridden there before it is stored.
 */
@Component(metatype = true)
@Service
@Properties({
        @Property(name = "stat.retention.hour", intValue = 730,
                description = "Retention interval in days for hourly data."),
        @Property(name = "stat.flush.interval", longValue = 60,
                description = "Interval in seconds between flushing statistics to database."),
        @Property(name = "stat.limit", intValue = 20000,
                description = "Maximum number of records retrieved in one query."),
        @Property(name = "stat.cleanup.time", value = "2:28",
                description = "Time of day to execute periodic cleanup."),
        @Property(name = "stat.cache.enabled", boolValue = true,
                description = "Enables/disables caching of most used data from home pages."),
        @Property(name = "dnsGauge.maxValue", intValue = 200000,
                description = "Maximum value of DNS per second gauge counter. Range 40000-400000. " +
                        "Default 200000.")})
public class StatisticsManager implements StatisticsService {

    private static final Logger LOG = LoggerFactory.getLogger(StatisticsManager.class.getName());

    // Serves as the health monitor id, and deactivate removes the monitor by this same value, so
    // registration and removal match.
    private static final String HEALTH_ID = StatisticsManager.class.getCanonicalName();

    // One properties holder is handed to both the Cassandra DAO and the delegate; modified calls
    // updateProperties on it rather than creating a new one, which is how later configuration
    // changes reach them.
    OSGiProperties osgiProps = new OSGiProperties();
    // Set only by activate; every StatisticsService method below forwards to it.
    private RealStatisticsManager delegate;

    // The dependency fields are volatile because the bind and unbind callbacks change them while
    // other threads, including the health monitor, read them.
    @Reference(name = "UserMapService")
    volatile UserMapService userMapper;

    @Reference(name = "ApplicationContext")
    volatile ApplicationContext appctx;

    @Reference
    volatile KeyspaceProviderService ks;

    @Reference
    volatile CoordinationService cs;

    @Reference
    volatile HealthService healthSvc;

    @Reference
    volatile NotificationService ns;

    // Registered with the health service at the end of activate and removed by its id in
    // deactivate.
    private StatsHealthMonitor statsmonitor = new StatsHealthMonitor();
    // One instance shared by the Cassandra statistics DAO and the delegate.
    private DNSDataDao dataDao;

    // Created per activation, passed to the Cassandra DAO, and shut down with shutdownNow in
    // deactivate.
    private ScheduledExecutorService ses;

    @Activate
    protected void activate(final Map<String, Object> config) {
        LOG.info("Activating StatisticsService");

        // Both dependencies are checked before anything is built, since appctx is dereferenced
        // below for the teamed flag, the context and the metric registry.
        Check.notNull(appctx, "Null dependency MetricRegistry");
        Check.notNull(userMapper, "Null dependency UserMapper");

        // Created before the DAO because the DAO takes it as a constructor argument.
        ses = new ExecutionContext("sentinel-stats");

        // The cache override is written into this private copy, not into the map passed in.
        Map<String, Object> confCopy = new HashMap<>(config);

        // disable cache for ArubaProtector teamed behaviour
        if (appctx.isTeamed()) {
            LOG.info("Aruba Protector is teamed, disabling Statistics Cache");
            // Overwrites any configured value, so a teamed deployment always runs without the
            // statistics cache: a config holding stat.cache.enabled=true is stored as false.
            confCopy.put("stat.cache.enabled", false);
        }

        this.osgiProps.setProperties(confCopy);
        // Built from the keyspace provider and the coordination service's cluster service; this
        // instance is then shared with the delegate.
        this.dataDao = new DNSDataDaoImpl(ks, cs.getClusterService());
        // Receives the executor, metric registry, properties, shared data DAO and notification
        // service.
        final CassandraStatisticsDAO dao = new CassandraStatisticsDAO(appctx.get(), ses, appctx.metricRegistry(),
                osgiProps, dataDao, ns);

        // The delegate gets the same metric registry, properties and data DAO as the Cassandra
        // DAO, so both work from one configuration and one data store.
        delegate = new RealStatisticsManager(dao, appctx.metricRegistry(), userMapper, osgiProps, dataDao);

        // Registered last, once the delegate exists.
        healthSvc.addHealthMonitor(statsmonitor);
    }

    @Modified
    protected void modified(final Map<String, Object> config) {
        // Same copy-and-override step as in activate, so a reconfiguration cannot turn the cache
        // back on for a teamed deployment.
        Map<String, Object> confCopy = new HashMap<>(config);
        // disable cache for ArubaProtector teamed behaviour
        if (appctx.isTeamed()) {
            LOG.info("Aruba Protector is teamed, disabling Statistics Cache");
            confCopy.put("stat.cache.enabled", false);
        }
        // Updates the shared instance in place; the DAO, executor and delegate are not rebuilt on
        // reconfiguration.
        this.osgiProps.updateProperties(confCopy);
    }

    private void changeAppCtxToNull() {
        this.appctx = null;
    }
    
    @Deactivate
    protected void deactivate() {
        // Stops the delegate first; shutdownNow then interrupts or discards whatever the executor
        // still has running or queued.
        delegate.stop();
        ses.shutdownNow();
        // The health service may already have been unbound, which sets this field to null.
        if (healthSvc != null) {
            healthSvc.removeHealthMonitor(statsmonitor.id());
        }
    }

    // The counter methods below only forward to the delegate, which keeps the totals.
    @Override
    public void incrementTotal(long num) {
        delegate.incrementTotal(num);
    }

    @Override
    public void incrementNormal() {
        delegate.incrementNormal();
    }

    @Override
    public void incrementDrop() {
        delegate.incrementDrop();
    }

    @Override
    public void incrementNotify() {
        delegate.incrementNotify();
    }

    @Override
    public void incrementMalicious() {
        delegate.incrementMalicious();
    }

    // Records one resolved entry together with its VLAN, group name and end point; all handling
    // happens in the delegate.
    @Override
    public void update(long time, Entry entry, int vlanId, String groupName,
                       EndPointId endPoint) {
        delegate.update(time, entry, vlanId, groupName, endPoint);
    }

    // The top-list queries take a start time and a time range and return name and count pairs
    // computed by the delegate.
    @Override
    public Iterable<UniformPair<String, Long>> getMaliciousDomains(long startTime, long timeRange) {
        return delegate.getMaliciousDomains(startTime, timeRange);
    }

    @Override
    public Iterable<UniformPair<String, Long>> getThreats(long startTime, long timeRange) {
        return delegate.getThreats(startTime, timeRange);
    }

    @Override
    public Iterable<UniformPair<String, Long>> getEndPointDomains(IpAddress ip, MacAddress mac,
                                                                  long startTime, long timeRange) {
        return delegate.getEndPointDomains(ip, mac, startTime, timeRange);
    }

    @Override
    public Iterable<UniformPair<String, Long>> getEndPointThreats(IpAddress ip, MacAddress mac,
                                                                  long startTime, long timeRange) {
        return delegate.getEndPointThreats(ip, mac, startTime, timeRange);
    }

    @Override
    public Iterable<UniformPair<String, Long>> getVlanMaliciousDomains(int vlanId, long startTime, long timeRange) {
        return delegate.getVlanMaliciousDomains(vlanId, startTime, timeRange);
    }

    @Override
    public Iterable<UniformPair<String, Long>> getVlanThreats(int vlanId, long startTime, long timeRange) {
        return delegate.getVlanThreats(vlanId, startTime, timeRange);
    }

    // Timeline queries also take a QueryInterval and return pairs of longs built by the delegate.
    @Override
    public Iterable<UniformPair<Long, Long>> getDNSRequestsTimeline(long startTime, long timeRange,
                                                                    QueryInterval interval) {
        return delegate.getDNSRequestsTimeline(startTime, timeRange, interval);
    }

    // Unlike the other timelines, this one returns DNSData rows filtered by an address string.
    @Override
    public List<DNSData> getTeamedDNSRequestsTimeline(long startTime, long timeRange, String addr) {
        return delegate.getTeamedDNSRequestsTimeline(startTime, timeRange, addr);
    }

    @Override
    public Iterable<UniformPair<Long, Long>> getMaliciousDNSRequestsTimeline(long startTime, long timeRange,
                                                                              QueryInterval interval) {
        return delegate.getMaliciousDNSRequestsTimeline(startTime, timeRange, interval);
    }

    @Override
    public Iterable<UniformPair<Long, Long>> getEndPointDNSRequestsTimeline(IpAddress ip, MacAddress mac,
                                                                             long startTime, long timeRange,
                                                                             QueryInterval interval) {
        return delegate.getEndPointDNSRequestsTimeline(ip, mac, startTime, timeRange, interval);
    }

    @Override
    public Iterable<UniformPair<Long, Long>> getEndPointMaliciousDNSRequestsTimeline(IpAddress ip,
                                                                                     MacAddress mac,
                                                                                     long startTime, long timeRange,
                                                                                     QueryInterval interval) {
        return delegate.getEndPointMaliciousDNSRequestsTimeline(ip, mac, startTime, timeRange, interval);
    }

    @Override
    public Iterable<UniformPair<Long, Long>> getVlanDNSRequestsTimeline(int vlanId, long startTime, long timeRange,
                                                                         QueryInterval interval) {
        return delegate.getVlanDNSRequestsTimeline(vlanId, startTime, timeRange, interval);
    }

    @Override
    public Iterable<UniformPair<Long, Long>> getVlanMaliciousDNSRequestsTimeline(int vlanId, long startTime,
                                                                                 long timeRange, QueryInterval interval) {
        return delegate.getVlanMaliciousDNSRequestsTimeline(vlanId, startTime, timeRange, interval);
    }

    // Count queries return a single total for the given start time and range.
    @Override
    public long getDNSRequestsCount(long startTime, long timeRange) {
        return delegate.getDNSRequestsCount(startTime, timeRange);
    }

    @Override
    public long getMaliciousDNSRequestsCount(long startTime, long timeRange) {
        return delegate.getMaliciousDNSRequestsCount(startTime, timeRange);
    }

    @Override
    public long getVlanDNSRequestsCount(int vlanId, long startTime, long timeRange) {
        return delegate.getVlanDNSRequestsCount(vlanId, startTime, timeRange);
    }

    @Override
    public long getVlanMaliciousDNSRequestsCount(int vlanId, long startTime, long timeRange) {
        return delegate.getVlanMaliciousDNSRequestsCount(vlanId, startTime, timeRange);
    }

    @Override
    public long getEndPointDNSRequestsCount(IpAddress ip, MacAddress mac, long startTime, long timeRange) {
        return delegate.getEndPointDNSRequestsCount(ip, mac, startTime, timeRange);
    }

    @Override
    public long getEndPointMaliciousDNSRequestsCount(IpAddress ip, MacAddress mac, long startTime, long timeRange) {
        return delegate.getEndPointMaliciousDNSRequestsCount(ip, mac, startTime, timeRange);
    }

    @Override
    public UniformPair<String, Long> getLastMaliciousDomain() {
        return delegate.getLastMaliciousDomain();
    }

    // The rate readers return values kept by the delegate; nothing is computed here.
    @Override
    public double getDNSRequestsRate() {
        return delegate.getDNSRequestsRate();
    }

    @Override
    public double getDNSRequestsRateMaxGaugeValue() {
        return delegate.getDNSRequestsRateMaxGaugeValue();
    }

    @Override
    public double getOneMinAverageDNSRequestsRate() {
        return delegate.getOneMinAverageDNSRequestsRate();
    }

    @Override
    public double getOneMinAverageMaliciousDNSRequestsRate() {
        return delegate.getOneMinAverageMaliciousDNSRequestsRate();
    }

    @Override
    public double getMaxDNSRequestsRate() {
        return delegate.getMaxDNSRequestsRate();
    }

    // Resets every maximum rate the delegate tracks.
    @Override
    public void resetAllMaxDNSRequestsRate() {
        delegate.resetAllMaxDNSRequestsRate();
    }

    // Summaries keyed by FullEndPointInfo, each paired with a count.
    @Override
    public Iterable<UniformPair<FullEndPointInfo, Long>> getMaliciousByEndPointsSummary(long startTime, long timeRange) {
        return delegate.getMaliciousByEndPointsSummary(startTime, timeRange);
    }

    @Override
    public Iterable<UniformPair<FullEndPointInfo, Long>> getTopTalkers(long startTime, long timeRange) {
        return delegate.getTopTalkers(startTime, timeRange);
    }

    // Returns one timeline list per group name.
    @Override
    public Map<String, List<UniformPair<Long, Long>>> getMaliciousByAllGroupsTimeline(long startTime,
                                                                                      long timeRange,
                                                                                      QueryInterval interval) {
        return delegate.getMaliciousByAllGroupsTimeline(startTime, timeRange, interval);
    }

    // Overload restricted to one end point identified by IP and MAC address.
    @Override
    public UniformPair<String, Long> getLastMaliciousDomain(IpAddress ipAddress, MacAddress macAddress) {
        return delegate.getLastMaliciousDomain(ipAddress, macAddress);
    }

    // Bind callbacks replace the reference unconditionally.
    protected void bindUserMapService(UserMapService userMapper) {
        this.userMapper = userMapper;
    }

    // Clears the field only if it still holds the departing instance, so unbinding an old service
    // after its replacement was bound leaves the new one in place.
    protected void unbindUserMapService(UserMapService userMapper) {
        if (this.userMapper == userMapper) {
            this.userMapper = null;
        }
    }

    protected void bindApplicationContext(ApplicationContext appctx) {
        this.appctx = appctx;
    }

    // Same guarded clear; a null appctx makes the health monitor report critical.
    protected void unbindApplicationContext(ApplicationContext appctx) {
        if (this.appctx == appctx) {
            this.appctx = null;
        }
    }

    protected void bindKs(KeyspaceProviderService ks) {
        this.ks = ks;
    }

    // A null keyspace provider also turns health critical.
    protected void unbindKs(KeyspaceProviderService ks) {
        if (this.ks == ks) {
            this.ks = null;
        }
    }

    protected void bindCs(CoordinationService cs) {
        this.cs = cs;
    }

    // A null coordination service also turns health critical.
    protected void unbindCs(CoordinationService cs) {
        if (this.cs == cs) {
            this.cs = null;
        }
    }

    protected void bindHealthSvc(HealthService healthSvc) {
        this.healthSvc = healthSvc;
    }

    // Clearing this field is why deactivate checks it before removing the monitor.
    protected void unbindHealthSvc(HealthService healthSvc) {
        if (this.healthSvc == healthSvc) {
            this.healthSvc = null;
        }
    }

    protected void bindNs(NotificationService ns) {
        this.ns = ns;
    }

    // The notification service is not among the dependencies the health monitor checks.
    protected void unbindNs(NotificationService ns) {
        if (this.ns == ns) {
            this.ns = null;
        }
    }

    // Inner class, so it reads the outer component's volatile dependency fields directly on each
    // health call.
    class StatsHealthMonitor implements HealthMonitorable {

        @Override
        public String id() {
            return HEALTH_ID;
        }

        /**
         * Reports critical whenever the user mapper, application context, keyspace provider or
         * coordination service is unbound, and logs each such result as an error; the health and
         * notification services are not checked.
         */
        @Override
        public Health health() {
            if (userMapper == null || appctx == null || ks == null || cs == null) {
                String healthMsg = "Dependencies for Statistics Manager are null";
                LOG.error(healthMsg + ", changing app health to critical");
                return Health.critical(healthMsg);
            }
            return Health.healthy();
        }
    }
}
