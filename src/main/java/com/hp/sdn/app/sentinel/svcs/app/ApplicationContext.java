package com.hp.sdn.app.sentinel.svcs.app;

import com.codahale.metrics.MetricRegistry;
import com.netflix.astyanax.Keyspace;

/**
 * The application's shared resources; the host supplies the implementation.
 */
public interface ApplicationContext {

    /**
     * True when the controller runs as one of a team of nodes.
     */
    boolean isTeamed();

    Keyspace get();

    MetricRegistry metricRegistry();
}
