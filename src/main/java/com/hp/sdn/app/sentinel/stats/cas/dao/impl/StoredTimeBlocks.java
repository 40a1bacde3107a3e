/*
 * Time granularities at which statistics are stored. Each constant pairs a factory that maps a
 * timestamp to its block with a second factory that maps it to a row bucket; the bucket factory is
 * built with an interval of 30 days for both.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.hp.sdn.app.sentinel.stats.time.FixedIntervalTimeBlockFactory;
import com.hp.sdn.app.sentinel.stats.time.TimeBlock;
import com.hp.sdn.app.sentinel.stats.time.TimeBlockFactory;
import com.hp.sdn.app.sentinel.stats.time.TimeBlocks;

import java.util.concurrent.TimeUnit;

public enum StoredTimeBlocks implements TimeBlockFactory {
	
	hour(TimeBlocks.HOUR, new FixedIntervalTimeBlockFactory(30, TimeUnit.DAYS)),
	local_day(TimeBlocks.LOCAL_DAY, new FixedIntervalTimeBlockFactory(30, TimeUnit.DAYS))
	;
	
	private final TimeBlockFactory blockFactory;
	private final TimeBlockFactory rowBucketFactory;
	
	private StoredTimeBlocks(TimeBlockFactory blockFactory, TimeBlockFactory bucketFactory) {
		this.blockFactory = blockFactory;
		this.rowBucketFactory = bucketFactory;
	}
	
	public TimeBlockFactory getTimeBlockFactory() {
		return blockFactory;
	}
	
	@Override
	public TimeBlock getTimeBlock(long timeInMillis) {
		return blockFactory.getTimeBlock(timeInMillis);
	}

	public TimeBlockFactory getRowBucketFactory() {
		return rowBucketFactory;
	}
	
	/**
	 * Maps a timestamp through the bucket factory, as getTimeBlock does through the block factory.
	 */
	public TimeBlock getRowBucket(long timeInMillis) {
		return rowBucketFactory.getTimeBlock(timeInMillis);
	}
}
