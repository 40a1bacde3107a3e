/*
 * Management bean that fills the statistics store with generated hourly data for a requested
 * number of days, on a thread of its own. start allows one run at a time through isRunning, feeds
 * generated entries into an hourly aggregator and saves the aggregate at each day boundary and
 * once more at the end. stop only raises a flag that the loop checks after each entry. However the
 * run ends, its state is reset and the DAO cache is reloaded. create makes one shared instance and
 * registers it with the platform MBean server, and unregister removes it.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.Aggregator;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.FullDataFactory;
import com.hp.sdn.app.sentinel.stats.cas.aggregators.impl.SimpleCounterAggregator;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatEntry;
import com.hp.sdn.app.sentinel.stats.cas.generator.impl.StatGenerator;
import com.hp.sdn.app.sentinel.stats.cas.generator.impl.StatGeneratorMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatGeneratorService implements StatGeneratorMXBean {

	private static final Logger logger = LoggerFactory.getLogger(StatGeneratorService.class);
	
	private final AtomicBoolean isRunning = new AtomicBoolean(false);
	private final CassandraStatisticsDAO dao;
	private final CassandraStatisticsStore store;
	private final CassandraMetaData metaData;
	/**
	 * Start of the day being generated, shown through getGeneratingTime; null outside a run.
	 */
	private DateTime generatingTime;
	private volatile boolean stop = false;
	
	private final Aggregator hourlyAggregator = SimpleCounterAggregator.create(new FullDataFactory(StoredTimeBlocks.hour));

	private static ObjectName mxbeanName;
	private static StatGeneratorService generator;

	public StatGeneratorService(CassandraStatisticsDAO dao, CassandraStatisticsStore store, CassandraMetaData metaData) {
		this.dao = dao;
		this.store = store;
		this.metaData = metaData;
	}
	
	@Override
	public boolean isRunning() {
		return isRunning.get();
	}
	
	@Override
	public void start(final int nDays) {
		// compareAndSet lets exactly one caller begin a run; the others log and return.
		if (!isRunning.compareAndSet(false, true)) {
			logger.info("Data generation is already in progress");
			return;
		}
		
		logger.info("Initiating data generation for {} days", nDays);
		// Cleared here, not in the thread, so a stop() right after start() is kept.
		stop = false;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long minTime = metaData.getFirstTime(StoredTimeBlocks.hour);
					StatGenerator gen = new StatGenerator();
					long nextSaveTime = 0;
					for (StatEntry entry : gen.iterator(nDays, Period.hours(1))) {
						long entryTime = entry.getTime();
						// A day boundary: the first entry only seeds the day, and later ones save
						// what has been aggregated so far. Example: an entry at 05:00 on day D
						// sets nextSaveTime to D+1 00:00, and the first entry at or after that
						// time triggers a save before it is processed.
						if (nextSaveTime <= entryTime) {
							if (nextSaveTime == 0) {
								// The stored first time moves back only when generated data starts
								// earlier.
								if (minTime > entryTime) {
									metaData.setFirstTime(StoredTimeBlocks.hour, entryTime);
								}
							} else {
								save(hourlyAggregator.getEntries());
							}
							// Days start at midnight in Joda-Time's default time zone.
							generatingTime = new DateTime(entryTime).withTimeAtStartOfDay();
							nextSaveTime = generatingTime.plusDays(1).getMillis();
							
							logger.info("Generating data for {}", ISODateTimeFormat.date().print(generatingTime));
						}
						hourlyAggregator.process(entry);

						// Checked after each entry; a stopped run returns without saving the
						// partial day.
						if (stop) {
							logger.info("Stopping data generation");
							return;
						}
					}
					// The last day (today) has no following day to trigger its save.
					save(hourlyAggregator.getEntries());
				} finally {
					// Runs on normal end, on stop and on exceptions alike.
					isRunning.set(false);
					stop = false;
					generatingTime = null;
					logger.info("Data generation has completed");
					dao.reloadCache();
				}
			}

		}).start();
	}

	@Override
	public void stop() {
		if (isRunning.get()) {
			stop = true;
		}
	}


    private void save(Iterable<StatEntry> data) {
        try {
            store.save(data, "generated");
        } catch (Exception e) {
            logger.warn("Error saving data", e);
        }
    }
    
	@Override
	public String getGeneratingTime() {
		return generatingTime == null ? "<NONE>" : generatingTime.toString();
	}
	
	static {
		// A malformed name makes class initialization fail.
		try {
			mxbeanName = new ObjectName("sentinel:type=StatGenerator");
		} catch (MalformedObjectNameException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static synchronized StatGeneratorService create(CassandraStatisticsDAO dao, CassandraStatisticsStore store, CassandraMetaData metaData) {
		// generator is assigned before registration, so if registration fails the unregistered
		// instance is still returned and kept for later calls.
		if (generator == null) {
			try {
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				generator = new StatGeneratorService(dao, store, metaData);
				mbs.registerMBean(generator, mxbeanName);
				return generator;
			} catch (Exception e) {
				logger.warn("Error creating MXBean", e);
			}
		}
		return generator;
	}
	
	public static synchronized void unregister() {
		try {
			if (generator != null) {
				// If unregistering throws, generator stays set and a later create returns the same
				// instance.
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(mxbeanName);
				generator = null;
			}
		} catch (Exception e) {
			logger.warn("Error unregistering MXBean", e);
		}
	}
}
