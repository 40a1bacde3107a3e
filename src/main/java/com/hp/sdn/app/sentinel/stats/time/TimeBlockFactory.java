/*
 * Maps an instant in milliseconds to the block that contains it.
 */
package com.hp.sdn.app.sentinel.stats.time;

public interface TimeBlockFactory {

    public TimeBlock getTimeBlock(long timeInMillis);
}
