/*
 * Draws normally distributed values whose standard deviation is relStdDev times the mean,
 * optionally clamped to a min and/or max. When a draw is clamped, the amount cut off is kept in
 * correction and added to the next draw, so the excess carries over rather than being lost. One
 * Random is shared by all instances, and correction makes each instance stateful between calls.
 */
package com.hp.sdn.app.sentinel.stats.cas.generator.impl;

import java.util.Random;

public final class Gaussian implements Distribution {

    private final static Random rnd = new Random();

    private final double avgValue; // average magnitude
    private final double stdDev;

    private double correction = 0.0;

    private final Double min;
    private final Double max;

    public Gaussian(double avgValue, double relStdDev, Double min,
                    Double max) {
        // A zero relStdDev is accepted and makes every draw equal avgValue plus any carried
        // correction.
        if (relStdDev < 0){
            throw new IllegalArgumentException("'relStdDev' must be positive");
        }
        this.avgValue = avgValue;
        this.stdDev = avgValue * relStdDev;
        this.min = min;
        this.max = max;
    }

    public Gaussian(final double avgValue, final double relStdDev) {
        this(avgValue, relStdDev, null, null);
    }

    public Gaussian(final double avgValue, final double relStdDev, Double min) {
        this(avgValue, relStdDev, min, null);
    }

    @Override
    public double next() {
        double res = rnd.nextGaussian() * stdDev + avgValue + correction;
        correction = 0;
        // Example: avg 1.0, min 0.0, raw draw -0.3 returns 0.0 and stores -0.3, so the next raw
        // draw is lowered by 0.3.
        if (min != null && res < min) {
            correction = (res - min);
            res = min;
        } else if (max != null && res > max) {
            correction = (res - max);
            res = max;
        }
        return res;
    }
}
