// Stand-in for the SDN controller that hosts this component, which is not rebuilt here (see README).
// It does the host's part only: it builds the Cassandra keyspace, gives the component plain
// versions of the six services it references, and activates it as the component framework would.
package com.hp.sdn.app.sentinel.stats.impl;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.sdn.app.sentinel.concurrency.Futures;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StatisticsProperties;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.sdn.app.sentinel.user.map.User;
import com.hp.sdn.app.sentinel.user.map.UserMapService;
import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.Host;
import com.hp.util.dcord.Node;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts StatisticsManager outside the controller. Settings are system properties:
 * cassandra.seeds (host:port, default 127.0.0.1:9160), cassandra.keyspace (default sentinel),
 * host.teamed (default false), host.users (pairs ip=user separated by ','), and each property of
 * the component (stat.flush.interval and the others, plus upgrade.delay), which overrides its
 * default.
 */
public final class StatisticsHost {

    private static final Logger LOG = LoggerFactory.getLogger(StatisticsHost.class);

    private static final String[] OVERRIDABLE = {StatisticsProperties.RETENTION_HOUR_PROP,
            StatisticsProperties.FLUSH_INTERVAL_PROP, StatisticsProperties.LIMIT_PROP,
            StatisticsProperties.CLEANUP_TIME_PROP, StatisticsProperties.CACHE_ENABLED_PROP,
            StatisticsProperties.MAX_DNS_GAUGE_PROP, "upgrade.delay"};

    /**
     * One connection pool per seeds and keyspace, kept for the life of the process.
     */
    private static final Map<String, Keyspace> KEYSPACES = new ConcurrentHashMap<String, Keyspace>();

    private StatisticsHost() {
    }

    /**
     * The component's configuration: the defaults of its properties, each replaced by a system
     * property of the same name when one is set.
     */
    public static Map<String, Object> config() {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(StatisticsProperties.RETENTION_HOUR_PROP, StatisticsProperties.DEFAULT_RETENTION_HOUR);
        config.put(StatisticsProperties.FLUSH_INTERVAL_PROP, StatisticsProperties.DEFAULT_FLUSH_INTERVAL);
        config.put(StatisticsProperties.LIMIT_PROP, StatisticsProperties.DEFAULT_LIMIT);
        config.put(StatisticsProperties.CLEANUP_TIME_PROP, StatisticsProperties.DEFAULT_CLEANUP_TIME);
        config.put(StatisticsProperties.CACHE_ENABLED_PROP, StatisticsProperties.DEFAULT_CACHE_ENABLED);
        config.put(StatisticsProperties.MAX_DNS_GAUGE_PROP, StatisticsProperties.DEFAULT_MAX_DNS_GAUGE);
        for (String key : OVERRIDABLE) {
            String value = System.getProperty(key);
            if (value != null) {
                config.put(key, value);
            }
        }
        return config;
    }

    /**
     * Binds the host's services to a new component instance and activates it.
     */
    public static StatisticsManager activate() throws ConnectionException, UnknownHostException {
        String seeds = System.getProperty("cassandra.seeds", "127.0.0.1:9160");
        Keyspace keyspace = keyspace(seeds, System.getProperty("cassandra.keyspace", "sentinel"));
        IpAddress nodeAddress = IpAddress.valueOf(InetAddress.getByName(seeds.split(":")[0]).getAddress());

        StatisticsManager manager = new StatisticsManager();
        manager.bindUserMapService(new HostUserMap(System.getProperty("host.users", "")));
        manager.bindApplicationContext(new HostApplicationContext(keyspace,
                Boolean.getBoolean("host.teamed")));
        manager.bindKs(new HostKeyspaceProvider(keyspace));
        // LocalCluster reports exactly one configured node, itself, and calls it local even when
        // host.teamed is true; only isTeamed on the application context follows that property, so
        // a teamed run here still sees a cluster of one.
        manager.bindCs(new LocalCluster(nodeAddress));
        manager.bindHealthSvc(new HostHealthService());
        manager.bindNs(new HostNotifications());
        manager.activate(config());
        return manager;
    }

    static Keyspace keyspace(String seeds, String name) throws ConnectionException {
        String id = seeds + "/" + name;
        // Connection pools are cached by seeds and keyspace name and never shut down, so a second
        // activation on the same keyspace reuses the started pool and skips
        // createKeyspaceIfNotExists.
        Keyspace keyspace = KEYSPACES.get(id);
        if (keyspace == null) {
            String[] hostPort = seeds.split(":");
            AstyanaxContext<Keyspace> context = new AstyanaxContext.Builder()
                    .forCluster("SentinelStats")
                    .forKeyspace(name)
                    .withAstyanaxConfiguration(new AstyanaxConfigurationImpl()
                            .setDiscoveryType(NodeDiscoveryType.NONE)
                            .setCqlVersion("3.0.0")
                            .setTargetCassandraVersion("1.2"))
                    .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("sentinel-stats-" + name)
                            .setPort(hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 9160)
                            .setMaxConnsPerHost(10)
                            .setSeeds(seeds))
                    .withConnectionPoolMonitor(new CountingConnectionPoolMonitor())
                    .buildKeyspace(ThriftFamilyFactory.getInstance());
            context.start();
            keyspace = context.getClient();
            keyspace.createKeyspaceIfNotExists(ImmutableMap.<String, Object>of(
                    "strategy_class", "SimpleStrategy",
                    "strategy_options", ImmutableMap.of("replication_factor", "1")));
            KEYSPACES.put(id, keyspace);
        }
        return keyspace;
    }

    public static void main(String[] args) throws Exception {
        final StatisticsManager manager = activate();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                manager.deactivate();
                System.out.println("StatisticsService deactivated");
                stopped.countDown();
            }
        }));
        System.out.println("StatisticsService active: keyspace " + System.getProperty("cassandra.keyspace", "sentinel")
                + " on Cassandra " + System.getProperty("cassandra.seeds", "127.0.0.1:9160")
                + ", MXBean sentinel:type=StatGenerator; stop with Ctrl-C");
        stopped.await();
    }

    /**
     * Answers from the configured ip=user pairs, and null for any other end point.
     */
    static final class HostUserMap implements UserMapService {
        private final Map<IpAddress, User> users = new HashMap<IpAddress, User>();

        HostUserMap(String pairs) {
            for (String pair : pairs.split(",")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    users.put(IpAddress.valueOf(parts[0]), new User(parts[1].trim()));
                }
            }
        }

        @Override
        public Future<User> getUser(IpAddress ip, MacAddress mac) {
            return Futures.success(ip == null ? null : users.get(ip));
        }
    }

    static final class HostApplicationContext implements ApplicationContext {
        private final Keyspace keyspace;
        private final boolean teamed;
        private final MetricRegistry registry = new MetricRegistry();

        HostApplicationContext(Keyspace keyspace, boolean teamed) {
            this.keyspace = keyspace;
            this.teamed = teamed;
        }

        @Override
        public boolean isTeamed() {
            return teamed;
        }

        @Override
        public Keyspace get() {
            return keyspace;
        }

        @Override
        public MetricRegistry metricRegistry() {
            return registry;
        }
    }

    static final class HostKeyspaceProvider implements KeyspaceProviderService {
        private final Keyspace keyspace;

        HostKeyspaceProvider(Keyspace keyspace) {
            this.keyspace = keyspace;
        }

        @Override
        public Keyspace get() {
            return keyspace;
        }
    }

    /**
     * A cluster of one node: this one, at the Cassandra host's address.
     */
    static final class LocalCluster implements CoordinationService, ClusterService, Node, Host {
        private final IpAddress address;

        LocalCluster(IpAddress address) {
            this.address = address;
        }

        @Override
        public ClusterService getClusterService() {
            return this;
        }

        @Override
        public Set<Node> getConfiguredNodes() {
            return Collections.<Node>singleton(this);
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public Host getHost() {
            return this;
        }

        @Override
        public IpAddress address() {
            return address;
        }
    }

    /**
     * Keeps the monitors it is given; poll asks each for its health and logs it.
     */
    static final class HostHealthService implements HealthService {
        final Map<String, HealthMonitorable> monitors = new ConcurrentHashMap<String, HealthMonitorable>();

        @Override
        public void addHealthMonitor(HealthMonitorable monitor) {
            monitors.put(monitor.id(), monitor);
        }

        @Override
        public void removeHealthMonitor(String id) {
            monitors.remove(id);
        }

        Map<String, Health> poll() {
            Map<String, Health> result = new HashMap<String, Health>();
            for (HealthMonitorable monitor : monitors.values()) {
                Health health = monitor.health();
                LOG.info("Health of {}: {}", monitor.id(), health);
                result.put(monitor.id(), health);
            }
            return result;
        }
    }

    /**
     * Logs each alert and keeps it.
     */
    static final class HostNotifications implements NotificationService {
        final List<String> alerts = new CopyOnWriteArrayList<String>();

        @Override
        public void alertLog(String message, Severity severity) {
            LOG.warn("Alert ({}): {}", severity, message);
            alerts.add(severity + ": " + message);
        }
    }
}
