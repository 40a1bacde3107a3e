/*
 * Records DNS counts per time slot in a Cassandra counter table, partitioned by the local node's
 * address, and reads them back by time. The constructor picks the partition key from the cluster
 * service's configured nodes and creates the table when it is absent. Storing adds to the counter
 * for (partitionKey, time). Range reads bind a caller-supplied address, and deletes bind the local
 * key. Every statement goes through the same column family handle at quorum consistency.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.Node;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.CqlQuery;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores DNS counts in a Cassandra table.
 *
 */
public class CassandraDNSDataStore {

	private static final Logger log = LoggerFactory.getLogger(CassandraDNSDataStore.class);


	private static final String DNS_DATA_TABLE = "DnsData";
	private static final String SELECT_FIELDS = "*";

	private Keyspace ks;
	/**
	 * Stays null unless the constructor finds a local node. Whatever it holds is bound into every
	 * store and delete.
	 */
	private String partitionKey = null;
	private Set<Node> nodeList = null;

	/**
	 * Uses the local node's address as partition key and creates the
	 * table if it does not exist yet.
	 * 
	 * @param ks
	 *            the cassandra keyspace needed.
	 * @param cs
	 *            the cluster service used to find the local node.
	 * @throws ConnectionException
	 *             whenever there is some error communicating with the
	 *             datastore.
	 */
	public CassandraDNSDataStore(Keyspace ks, ClusterService cs) throws ConnectionException {
		this.ks = ks;
		nodeList = cs.getConfiguredNodes();
		for( Node n : nodeList ) {
			if( n.isLocal() ) {
				// The partition key is the local node's address. If no configured node is local,
				// partitionKey stays null.
				partitionKey = n.getHost().address().toString();
				break;
			}
		}
		// Instance field initializers such as DNSDATA_CF run before this constructor body, so
		// initTable can already use that handle here.
		if (!CassandraUtils.columnFamilyExists(ks, DNS_DATA_TABLE)) {
			initTable();
		}
	}

	/**
	 * StringSerializer for row and column keys.
	 */
	private ColumnFamily<String, String> DNSDATA_CF = ColumnFamily
			.newColumnFamily("DnsDataColumnFamily", StringSerializer.get(),
					StringSerializer.get());


	/**
	 * dnscount is a counter column clustered by time within each partition. gc_grace_seconds = 0
	 * lets compaction purge delete tombstones with no grace period.
	 */
	private static final String CREATE_DNS_DATA_TABLE = String.format(
			"create table %1$s (" + "partitionKey text, "
			+ "time bigint, " + "dnscount counter, "
			+ "primary key(partitionKey, time)) " 
			+ "with gc_grace_seconds = 0 and "
			+ "compaction={'class': 'LeveledCompactionStrategy', 'sstable_size_in_mb': 160}",
			DNS_DATA_TABLE);

	/**
	 * Placeholders are bound as count, key, time. A counter update creates the row when it is
	 * missing, so storing 3 and then 5 at time 1000 leaves dnscount at 8.
	 */
	private static final String INSERT_DATA = String.format("update %1$s set "
			+ "dnscount = dnscount + ? where partitionKey = ? and time = ?",
			DNS_DATA_TABLE);
	/**
	 * Both bounds are inclusive: startTime 100 and endTime 200 match rows with time 100 through
	 * 200.
	 */
	private static final String SELECT_TIME_RANGE = String.format(
			"select %1$s from %2$s where partitionKey = ? "
			+ "and time >= ? and time <= ? allow filtering",
			SELECT_FIELDS, DNS_DATA_TABLE);


	/**
	 * Has no partitionKey restriction, so it matches rows from every partition with time up to the
	 * bound; allow filtering permits that scan.
	 */
	private static final String SELECT_TO_DELETE = String.format(
			"select %1$s from %2$s where time <= ? allow filtering", SELECT_FIELDS, DNS_DATA_TABLE);
	
	private static final String DELETE_ROW = String.format(
			"delete from %1$s where partitionKey = ? and time = ?", DNS_DATA_TABLE);
	
	
	private static final ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
	private void initTable() throws ConnectionException {
		log.info("Initializing DnsData table");
		ks.prepareQuery(DNSDATA_CF).setConsistencyLevel(consistency)
		.withCql(CREATE_DNS_DATA_TABLE).execute();
	}

	/**
	 * Returns true whenever execute returns; a failed write surfaces as ConnectionException
	 * instead.
	 */
	public boolean store(DNSData data) throws ConnectionException {

		log.debug("CassandraDNSDataStore::store() data = {}", data);

		CqlQuery<String, String> query = ks.prepareQuery(DNSDATA_CF)
				.setConsistencyLevel(consistency).withCql(INSERT_DATA);
		query.asPreparedStatement().withLongValue(data.getDNSCount())
		.withStringValue(partitionKey).withLongValue(data.getTime()).execute();

		return true;
	}


	/**
	 * Binds addr rather than partitionKey, so it can read another node's rows. Absent columns read
	 * as 0, and the returned list cannot be modified.
	 */
	public List<DNSData> getRange(long startTime, long endTime, String addr) throws ConnectionException {
		log.debug("CassandraDNSDataStore::getRange(), addr={} ", addr);

		PreparedCqlQuery<String, String> stmt = query(SELECT_TIME_RANGE,consistency);
		stmt.withStringValue(addr);
		stmt.withLongValue(startTime);
		stmt.withLongValue(endTime);
		OperationResult<CqlResult<String, String>> result = stmt.execute();
		List<DNSData> list = new ArrayList<DNSData>();
		for (Row<String, String> row : result.getResult().getRows()) {
			ColumnList<String> columns = row.getColumns();
			list.add(new DNSData(columns.getLongValue("time", 0L), columns.getLongValue("dnscount", 0L)));
		}

		return Collections.unmodifiableList(list);
	}

	/**
	 * Rows come from all partitions but keep only time and count. Two nodes' entries for the same
	 * time therefore appear as separate, indistinguishable items.
	 */
	public List<DNSData> getTimeStampRange(long timestamp) throws ConnectionException {
		PreparedCqlQuery<String, String> stmt = query(SELECT_TO_DELETE,consistency);
		stmt.withLongValue(timestamp);
		OperationResult<CqlResult<String, String>> result = stmt.execute();
		List<DNSData> list = new ArrayList<DNSData>();
		for (Row<String, String> row : result.getResult().getRows()) {
			ColumnList<String> columns = row.getColumns();
			list.add(new DNSData(columns.getLongValue("time", 0L), columns.getLongValue("dnscount", 0L)));
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Removes only the row under the local partition key, even though rows of that time may exist
	 * under other keys.
	 */
	public void deleteDnsDataRow(long timestamp) throws ConnectionException {
       log.debug("deleting row {} from dnsdata table ", timestamp);
		ks.prepareQuery(DNSDATA_CF)
			.setConsistencyLevel(consistency)
			.withCql(DELETE_ROW)
			.asPreparedStatement()
			.withStringValue(partitionKey)
			.withLongValue(timestamp)
			.execute();
	}

	
	/**
	 * Unlike store and deleteDnsDataRow, which build their statements directly, query passes the
	 * prepared query through CassandraUtils.addRetryForStringCols before setting the CQL.
	 */
	private PreparedCqlQuery<String, String> query( String cql, ConsistencyLevel cl) {
		return CassandraUtils.addRetryForStringCols(ks.prepareQuery(DNSDATA_CF)
				.setConsistencyLevel(cl))
				.withCql(cql)
				.asPreparedStatement();
	}
}
