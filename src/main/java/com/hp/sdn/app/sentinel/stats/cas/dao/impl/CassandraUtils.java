/*
 * Static helpers for the Astyanax keyspace that check whether a table exists, drop tables or
 * indexes, and attach one shared constant-backoff retry policy to queries. Every statement here is
 * sent as CQL text through the CQL3_COMPOSITE_CF handle. The drop helpers log failures instead of
 * throwing them.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.Composite;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.ColumnFamilyQuery;
import com.netflix.astyanax.retry.ConstantBackoff;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.serializers.CompositeSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.Iterator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CassandraUtils {
    private static final Logger logger = LoggerFactory.getLogger(CassandraUtils.class);
    
    /**
     * The handle has composite row keys and string column names. The statements passed to withCql
     * name their own tables, so this handle is only the typed entry point for running CQL.
     */
    public static final ColumnFamily<Composite, String> CQL3_COMPOSITE_CF = ColumnFamily
            .newColumnFamily("schema_columnfamilies",
                    CompositeSerializer.get(), StringSerializer.get());

    /**
     * The backoff waits 200 ms between attempts and allows up to 20 retries, which adds up to
     * about 4 seconds of sleeping before a failure reaches the caller.
     */
    private static final int BASE_SLEEP_MS = 200, NUM_RETRIES = 20;

    private static final RetryPolicy RETRY_POLICY = new ConstantBackoff(BASE_SLEEP_MS, NUM_RETRIES);

    private CassandraUtils() { }

    public static boolean columnFamilyExists(Keyspace keyspace, String name)
            throws ConnectionException {
        // The name is matched both as given and lower-cased, because CQL stores unquoted
        // identifiers in lower case. For example, "SentinelStatTimeline2" is stored as
        // "sentinelstattimeline2". Locale.ENGLISH keeps the lower-casing the same under every
        // default locale.
        final CqlResult<Composite, String> res = keyspace
                .prepareQuery(CQL3_COMPOSITE_CF)
                .withCql("select count(*) from system.schema_columnfamilies where "
                        + "keyspace_name=? and columnfamily_name in (?, ?)")
                .asPreparedStatement().withStringValue(keyspace.getKeyspaceName())
                .withStringValue(name)
                .withStringValue(name.toLowerCase(Locale.ENGLISH)).execute().getResult();

        Iterator<Row<Composite, String>> iter = res.getRows().iterator();
        // count(*) returns a single row with the count in column 0. An empty result set counts as
        // zero, so the table is reported as missing.
        long n = iter.hasNext() ? iter.next().getColumns().getColumnByIndex(0).getLongValue() : 0;
        return (n > 0);
    }

    public static void dropTable(Keyspace keyspace, String name) {
        // Any exception is logged and swallowed, so dropping a table that does not exist does not
        // stop the caller.
        try {
            keyspace.prepareQuery(CQL3_COMPOSITE_CF)
                    .setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
                    .withCql("drop table " + name)
                    .execute();
        } catch (Exception e) {
            logger.warn("Error dropping table {}", name, e);
        }
    }

    /**
     * Drops secondary index with name {@code name}.
     */
    public static void dropIndex(Keyspace keyspace, String name) {
        try {
            keyspace.prepareQuery(CQL3_COMPOSITE_CF)
                    .setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
                    .withCql("drop index " + name)
                    .execute();
        } catch (Exception e) {
            logger.warn("Error dropping index {}", name, e);
        }
    }

    public static ColumnFamilyQuery<Composite, String> addRetryForCompositeCols(
            ColumnFamilyQuery<Composite, String> query) {
        // The query is returned so the call can be chained, as in
        // CassandraStatisticsStore.saveWithoutAggregation. Both retry helpers share the same
        // policy instance.
        return query.withRetryPolicy(RETRY_POLICY);
    }

    public static ColumnFamilyQuery<String, String> addRetryForStringCols(
            ColumnFamilyQuery<String, String> query) {
        return query.withRetryPolicy(RETRY_POLICY);
    }
}
