package com.hp.sdn.app.sentinel.svcs.app;

import com.netflix.astyanax.Keyspace;

/**
 * Gives the application's Cassandra keyspace; the host supplies the implementation.
 */
public interface KeyspaceProviderService {

    Keyspace get();
}
