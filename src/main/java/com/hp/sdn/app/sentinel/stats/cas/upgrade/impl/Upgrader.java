/*
 * Runs once at startup against the version stored in the statistics metadata. Equal versions
 * return at once. An older database is sent to the migration for its major and minor numbers. A
 * newer minor within the same major is accepted with a log line. Any other newer version throws,
 * which stops the caller. Only the 1.x path moves data, and it does so on its own thread, so
 * upgrade returns before any copying is done.
 */
package com.hp.sdn.app.sentinel.stats.cas.upgrade.impl;

import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraMetaData;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsDAO;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraStatisticsStore;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.Version;
import com.netflix.astyanax.Keyspace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects the currently installed version of Statistics database and upgrades to current version
 * if necessary.
 */
public final class Upgrader {
    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);
    private final Keyspace keyspace;
    private final CassandraStatisticsDAO dao;
    private final CassandraStatisticsStore store;

    private Upgrader(CassandraStatisticsDAO dao, CassandraStatisticsStore store) {
        this.keyspace = store.getKeyspace();
        this.dao = dao;
        this.store = store;
    }

    /**
     * Upgrades the statistics database to current version if necessary.
     */
    public static void upgrade(CassandraStatisticsDAO dao, CassandraStatisticsStore store) {
        new Upgrader(dao, store).doUpgrade();
    }

    private void doUpgrade() {
        Version dbver = new Version(store.getMetaData().getVersion());
        Version thisVersion = CassandraStatisticsStore.VERSION;
        if (dbver.equals(thisVersion))
            return;

        // True when the stored (major, minor) is at least the current pair, comparing major first.
        // With a current 2.0, both 2.1 and 3.0 pass, while 1.9 goes to the else branch.
        if (dbver.major >= thisVersion.major && (dbver.major != thisVersion.major || dbver.minor >= thisVersion.minor)) {
            // Refuses a higher major, and also a matching major and minor that still failed the
            // equals test above; for a current 2.0, a stored 3.0 throws, while a stored 2.1 only
            // logs.
            if (dbver.major != thisVersion.major || dbver.minor <= thisVersion.minor) {
                logger.warn("Statistics version in database {} is higher than current version {}", dbver, thisVersion);
                throw new RuntimeException("Unsupported version of statistics database " + dbver);
            }
            // this would work if changes in minor version do not require changes in the DB
            // format.
            logger.info("Statistics database version {} is higher  in minor number than current version {}", dbver,
                    thisVersion);
        } else {
            logger.info("Statistics version in database {} is lower than current version {}", dbver, thisVersion);
            upgradeFrom(dbver);
        }
    }

    private void upgradeFrom(Version fromVersion) {
        if (fromVersion.major == 1) {
            new Upgrade_1_to_2_0(keyspace, dao, store).upgrade();
        } else if (fromVersion.major == 2 && fromVersion.minor == 0) {
            // The stored version is left unchanged, so this warning repeats on every start.
            logger.warn("Migration from from {} to {} is not supported. Some reports may return incorrect results.",
                    fromVersion, CassandraStatisticsStore.VERSION);
        } else {
            logger.warn("Do not know how to upgrade from {} to {}", fromVersion, CassandraStatisticsStore.VERSION);
            // The stored version is set to the current one without moving any data, so the next
            // start finds equal versions and returns.
            store.getMetaData().set(CassandraMetaData.VERSION_PROP, CassandraStatisticsStore.VERSION.toString());
        }
    }
}
