/*
 * Keeps name/value metadata strings in a two-column Cassandra table, mirrored in an in-memory
 * concurrent map. The static init creates the table, and the constructor can load every row into
 * the map. Reads are served only from the map. set and remove write to Cassandra first and update
 * the map only if that write succeeds; they log and swallow ConnectionException. Typed helpers
 * store times as ISO date-time text and longs as decimal text, and fall back to a caller's default
 * when a value is missing or unparseable.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.Composite;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CassandraMetaData {
    private static final Logger logger = LoggerFactory.getLogger(CassandraMetaData.class);    

    public static final String STAT_META_TABLE   = "SentinelStatMetaData";    

    private static final String CREATE_META_TABLE = String.format(
            "create table %s (" +
            "name text primary key, " +
            "value text)", STAT_META_TABLE);    
    
    public static final String VERSION_PROP = "version";
    
    private static final String SELECT_ALL_META_DATA = String.format(
            "select name, value from %s",
            STAT_META_TABLE);
    
    private static final String UPDATE_META_DATA =  String.format(
            "update %s "+
            "set value=? " +
            "where name=?", 
            STAT_META_TABLE);
    
    private static final String DELETE_META_DATA =  String.format(
            "delete from %s " +
            "where name=?", 
            STAT_META_TABLE);
    
    
    /**
     * ConcurrentHashMap rejects null keys and values, so a null name or value put here throws
     * NullPointerException.
     */
    private final Map<String, String> metaData = new ConcurrentHashMap<String, String>();
    private final Keyspace keyspace;
    
    /**
     * With readExisting false the map starts empty, and lookups return null or the given default
     * until set is called.
     */
    CassandraMetaData(Keyspace keyspace, boolean readExisting) throws ConnectionException  {
        this.keyspace = keyspace;
        if( readExisting ) {
            read();
        }
    }

    /**
     * Must run before a constructor with readExisting true, since read selects from this table.
     */
    public static void init(Keyspace keyspace) throws ConnectionException {
        keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
            .setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
            .withCql(CREATE_META_TABLE)
            .execute();
    }
    
  
    
    private void read() throws ConnectionException  {
        OperationResult<CqlResult<Composite, String>> res =
                 keyspace
                .prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
                .setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
                .withCql(SELECT_ALL_META_DATA)
                .execute();
        // name is the primary key, so each row adds one distinct entry. A row whose value column
        // is null makes put throw.
        for( Row<Composite,String> row : res.getResult().getRows()) {
            ColumnList<String> columns = row.getColumns();
            metaData.put(columns.getStringValue("name", null), columns.getStringValue("value", null));
        }        
    }
    
    /**
     * Parses with the same ISO date-time format that setAsTime prints. A value in any other form
     * logs a warning and returns defaultValue.
     */
    public Long getAsTime(String name, Long defaultValue) {
        String value = metaData.get(name);
        if( value == null ) {
            return defaultValue;
        } else {
            try {
                return ISODateTimeFormat.dateTime().parseMillis(value);
            } catch(IllegalArgumentException e) {
                logger.warn("Error parsing time", e);
                return defaultValue;
            }
        }
    }
    
    public String get(String name) {
        return metaData.get(name);
    }
    
    public String getVersion() {
        return metaData.get(VERSION_PROP);
    }
    
    
    
    /**
     * On a ConnectionException the cache keeps its old value and the caller is not told the write
     * failed.
     */
    public void set(String name, String value)  {
        try {
            update(keyspace, name, value);
            metaData.put(name, value);
        } catch (ConnectionException e) {
            logger.warn("Error saving metadata {}", name, e);
        }
    }
    
    
    
    /**
     * Same order as set: the cached entry disappears only after the Cassandra delete succeeds.
     */
    public void remove(String name)  {
        try {
            delete(keyspace, name);
            metaData.remove(name);
        } catch (ConnectionException e) {
            logger.warn("Error removing metadata {}", name, e);
        }
    }
    
    public void setAsTime(String name, long timeInMillis) {
        set(name, ISODateTimeFormat.dateTime().print(timeInMillis));
    }
    
    public void setAsLong(String name, long value) {
        set(name, Long.toString(value));
    }
    
    /**
     * For example "42" yields 42L, while "abc" logs a warning and yields defaultValue.
     */
    public Long getAsLong(String name, Long defaultValue) {
        String value = get(name);
        try {
            return value==null?defaultValue:Long.parseLong(value);
        } catch(NumberFormatException e) {
            logger.warn("Error parsing property {} = {} as long", name, value, e);
            return defaultValue;
        }
    }
    
    /**
     * Binds value before name, matching the placeholder order in UPDATE_META_DATA. A CQL update
     * creates the row when the name is absent.
     */
    private static void update(Keyspace keyspace, String name, String value) throws ConnectionException  {
       keyspace
           .prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
           .setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
           .withCql(UPDATE_META_DATA)
           .asPreparedStatement()
           .withStringValue(value)
           .withStringValue(name)
           .execute();
    }
    
    private static void delete(Keyspace keyspace, String name) throws ConnectionException  {
        keyspace
            .prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
            .setConsistencyLevel(ConsistencyLevel.CL_QUORUM)
            .withCql(DELETE_META_DATA)
            .asPreparedStatement()
            .withStringValue(name)
            .execute();
     }
    
    /**
     * Builds property names of the form "first." followed by the enum constant's name.
     */
    private static String getFirstTimeProp(StoredTimeBlocks interval) {
        return String.format("first.%s", interval.name());
    }
    
    /**
     * When the property is missing or unparseable this returns the current time at the call, so
     * repeated calls give different results until setFirstTime stores a value.
     */
    public long getFirstTime(StoredTimeBlocks interval) {
        return getAsTime(getFirstTimeProp(interval), System.currentTimeMillis());
    }
    public void setFirstTime(StoredTimeBlocks interval, long value) {
        setAsTime(getFirstTimeProp(interval), value);
    }
}
