package com.hp.sdn.app.sentinel.stats.time;

import java.util.concurrent.TimeUnit;

/**
 * Splits time into equal millisecond blocks, with boundaries shifted earlier by offsetFromEpoch. A
 * zero interval throws ArithmeticException when a block is built.
 */
public class FixedIntervalTimeBlockFactory implements TimeBlockFactory {

    private final long intervalLenInMillis;
    private final long offsetFromEpoch;

    private static final class FixedLengthTimeBlock implements TimeBlock {

        private final long startBlockTime;
        private final long intervalLength;
        private final long offsetFromEpoch;

        /**
         * With a one-hour interval and a half-hour offset, time 4000000 gives 5800000 / 3600000 =
         * 1, so the block starts at 3600000 - 1800000 = 1800000.
         */
        private FixedLengthTimeBlock(long timeInMillis, long intervalLength, long offsetFromEpoch) {
            // round down to the start of the interval, shifted by the offset
            this.startBlockTime = (timeInMillis + offsetFromEpoch) / intervalLength * intervalLength - offsetFromEpoch;
            this.intervalLength = intervalLength;
            this.offsetFromEpoch = offsetFromEpoch;
        }

        @Override
        public long getValue() {
            return startBlockTime;
        }

        @Override
        public TimeBlock next() {
            // The start is already aligned, so one interval on from it is the next boundary. It
            // rounds to itself.
            return new FixedLengthTimeBlock(startBlockTime + intervalLength, intervalLength, offsetFromEpoch);
        }

        @Override
        public TimeBlock prev() {
            return new FixedLengthTimeBlock(startBlockTime - intervalLength, intervalLength, offsetFromEpoch);
        }
    }

    /**
     *
     * @param intervalLenInMillis length of interval
     * @param offsetFromEpoch offset from epoch time
     */
    public FixedIntervalTimeBlockFactory(long intervalLenInMillis, long offsetFromEpoch) {
        this.intervalLenInMillis = intervalLenInMillis;
        this.offsetFromEpoch = offsetFromEpoch;
    }

    /**
     *
     * @param duration length of interval
     * @param tu time unit of length of interval
     * @param offsetFromEpoch offset from epoch time
     */
    public FixedIntervalTimeBlockFactory(long duration, TimeUnit tu, long offsetFromEpoch) {
        // TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing.
        this(tu.toMillis(duration), offsetFromEpoch);
    }

    /**
     *
     * @param intervalLenInMillis length of interval
     */
    public FixedIntervalTimeBlockFactory(long intervalLenInMillis) {
        this(intervalLenInMillis, 0);
    }

    /**
     *
     * @param duration length of interval
     * @param tu time unit of length of interval
     */
    public FixedIntervalTimeBlockFactory(long duration, TimeUnit tu) {
        this(duration, tu, 0);
    }

    @Override
    public TimeBlock getTimeBlock(long timeInMillis) {
        return new FixedLengthTimeBlock(timeInMillis, intervalLenInMillis, offsetFromEpoch);
    }
}
