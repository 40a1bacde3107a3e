/*
 * Contract for a source of random doubles, one per call to next.
 */
package com.hp.sdn.app.sentinel.stats.cas.generator.impl;

public interface Distribution {
    double next();
}
