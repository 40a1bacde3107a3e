package com.hp.sdn.app.sentinel.stats.time;

/**
 * Represents a time block that can step to the neighbouring blocks.
 * For example, same day/hour/week.
 */
public interface TimeBlock {

    /**
     * Start of the block in epoch milliseconds.
     */
    public long getValue();

    public TimeBlock next();

    public TimeBlock prev();
}
