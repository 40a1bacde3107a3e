/*
 * Runs a stored CQL timeline statement over a time range and returns the matching statistics as
 * one lazy iterator of DBStatEntry. execute walks the time buckets from the one holding the start
 * time to the one holding the end time, and for each row key a PagingQueriesIterator runs the
 * prepared statement page by page, binding row key, start key, end key and then any extra
 * parameters. The pages are flattened, converted by RowConverters.TO_STAT_ENTRY and, if a
 * predicate is set, filtered. Instances never change after construction; the with methods return
 * copies. One RequestProfiler, shared by everything built in one execute call, counts buckets and
 * pages and sums query time.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.query.impl;

import com.hp.sdn.app.sentinel.collections.AbstractImmutableFuncIterator;
import com.hp.sdn.app.sentinel.collections.FuncIterator;
import com.hp.sdn.app.sentinel.data.Func0;
import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.data.Functions;
import com.hp.sdn.app.sentinel.data.Predicate;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.CassandraUtils;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.IteratorTimer;
import com.hp.sdn.app.sentinel.stats.cas.dao.impl.StoredTimeBlocks;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.CounterType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.DBStatEntry;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.EntryType;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.RowKey;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.StatKey;
import com.hp.sdn.app.sentinel.stats.time.TimeBlock;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.Composite;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.PreparedCqlQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParameterizedQuery {

	/**
	 * Collects figures for one execute call: buckets visited, pages fetched and the summed wall
	 * time spent inside query execution, apart from the iteration time the inherited timer tracks.
	 */
	private static final class RequestProfiler extends IteratorTimer {
		private static final Logger logger = LoggerFactory.getLogger(RequestProfiler.class);

		private final String requestID;

		private long executionTime;
		private long buckets;
		private long pages;

		private long queryStart;

		public RequestProfiler(String requestID) {
			this.requestID = requestID;
		}

		protected void incrementBuckets() {
			buckets++;
		}

		protected void incrementPages() {
			pages++;
		}

		protected void startQuery() {
			queryStart = System.currentTimeMillis();
		}

		/**
		 * The queryStart check makes a second endQuery without a new startQuery add nothing, and
		 * resetting to zero arms that check for the next call.
		 */
		protected void endQuery() {
			if (queryStart != 0) {
				executionTime += System.currentTimeMillis() - queryStart;
				queryStart = 0;
			}
		}

		@Override
		protected void reportTiming() {
			super.reportTiming();
		}

		/**
		 * Called by the row key generator once it passes the last bucket; it sets the inherited
		 * endTime and logs the counters at debug level.
		 */
		public void stopAndReport() {
			endTime = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("Query statistics (requestID={}):\n  execution time: {}ms\n  buckets: {}\n  pages: {}",
						requestID, executionTime, buckets, pages);
			}
		}
	}

	// Pages through a single row, restarting each query just after the last key seen
	// while the previous page came back full.
	private final class PagingQueriesIterator extends AbstractImmutableFuncIterator<Iterator<ColumnList<String>>> {
		private final String requestID;
		private final Keyspace ks;
		private final String rowKey;
		private final StoredTimeBlocks interval;
		private final int limit;
		private final String endKey;

		/**
		 * Start key for the next query. next clears it and the row mapper sets it again as rows
		 * are consumed, so hasNext turns true only after the caller has read at least one row of a
		 * full page.
		 */
		private String lastKey;
		/**
		 * Starts true so the first page is always fetched; after that only executeQuery sets it,
		 * when a page comes back full.
		 */
		private boolean haveMore = true;

		private final RequestProfiler profiler;
		private long subRequestCounter = 0;

		PagingQueriesIterator(String requestID, Keyspace ks, String rowKey, String startKey, String endKey,
				StoredTimeBlocks interval, int limit, RequestProfiler profiler) {
			this.requestID = requestID;
			this.ks = ks;
			this.rowKey = rowKey;
			this.endKey = endKey;
			this.interval = interval;

			this.limit = limit;

			this.lastKey = startKey != null ? startKey : "";

			this.profiler = profiler;
		}

		@Override
		public boolean hasNext() {
			return haveMore && lastKey != null;
		}

		@Override
		public FuncIterator<ColumnList<String>> next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			final String key = lastKey;
			// Both are cleared before the query runs; executeQuery may set haveMore again at once,
			// while lastKey is refilled only as the returned rows are pulled through the mapper
			// below.
			haveMore = false;
			lastKey = null;
			profiler.incrementPages();
			return executeQuery(key).map(new Func1NE<Row<Composite, String>, ColumnList<String>>() {
				@Override
				public ColumnList<String> apply(Row<Composite, String> row) {
					final ColumnList<String> col = row.getColumns();
					// Appending "~" gives a start key that sorts after this row's key, so the next
					// page begins past it; with key "a" the next start key is "a~".
					lastKey = col.getStringValue("key", null) + "~";
					return col;
				}
			});
		}

		private FuncIterator<Row<Composite, String>> executeQuery(String startKey) {
			profiler.startQuery();
			try {
				subRequestCounter += 1L;
				// Sub-requests are numbered per row, so request 7 gives 7.1, 7.2 and so on for its
				// pages.
				final String subReqID = requestID != null ? requestID + "." + subRequestCounter : null;

				final CqlResult<Composite, String> res = prepareQuery(subReqID, ks, rowKey, startKey, endKey,
						interval, limit).execute().getResult();
				final Rows<Composite, String> rows = res.getRows();
				// A page with limit rows or more counts as full. With limit 0 every page counts as
				// full, so paging for a row ends only when a page returns no rows and lastKey
				// stays null.
				if (rows.size() >= limit) {
					logger.debug("Recevied incomplete result set for requestID={} ({} rows) ", requestID, rows.size());
					haveMore = true;
				}
				return FuncIterator.create(rows);
			} catch (ConnectionException e) {
				logger.warn("Error executing request (requestID=" + requestID + ")", e);
				// Thrown rather than read as an empty page, so a failed query does not pass for a
				// shorter result.
				throw new RuntimeException(e);
			} finally {
				// Runs on success and failure alike, so the time of a failed query is still added.
				profiler.endQuery();
			}
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(ParameterizedQuery.class);

	/**
	 * Counter shared by all instances, giving each execute call its own request ID.
	 */
	private static final AtomicLong requestCounter = new AtomicLong(0);

	private static Func0<Integer> limitProvider = null;

	public static void setLimitProvider(Func0<Integer> func) {
		limitProvider = func;
	}

	/**
	 * Zero, whether from a missing provider or from a provider that throws, means the statement
	 * runs without a limit clause.
	 */
	public static int getLimit() {
		try {
			return limitProvider == null ? 0 : limitProvider.apply().intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Each setter binds one extra positional value; setters are applied in the order they were
	 * added, after the row key, start key and end key.
	 */
	abstract static class ParamSetter {
		public abstract void setParam(PreparedCqlQuery<Composite, String> query);
	}

	static final class IntParamSetter extends ParamSetter {
		private final int value;

		IntParamSetter(int value) {
			this.value = value;
		}

		@Override
		public void setParam(PreparedCqlQuery<Composite, String> query) {
			query.withIntegerValue(value);
		}
	}

	static final class LongParamSetter extends ParamSetter {
		private final long value;

		LongParamSetter(long value) {
			this.value = value;
		}

		@Override
		public void setParam(PreparedCqlQuery<Composite, String> query) {
			query.withLongValue(value);
		}
	}

	static final class StringParamSetter extends ParamSetter {
		private final String value;

		StringParamSetter(String value) {
			this.value = value;
		}

		@Override
		public void setParam(PreparedCqlQuery<Composite, String> query) {
			query.withStringValue(value);
		}
	}

	private final EntryType entryType;
	private final CounterType counterType;

	private final String statement;
	private final List<ParamSetter> params;

	private final Predicate<? super DBStatEntry> predicate;

	ParameterizedQuery(EntryType entryType, CounterType counterType, String statement, ParamSetter... params) {
		this.entryType = entryType;
		this.counterType = counterType;
		this.statement = statement;
		// Arrays.asList gives a fixed-size list; it is never added to, because the copying
		// constructor below builds a new ArrayList first.
		this.params = Arrays.asList(params);
		this.predicate = null;
	}

	/**
	 * Copies with one more parameter. The predicate is not carried over, so withFilter has to come
	 * after the last withStringParam, withIntParam or withLongParam call for the filter to stay.
	 */
	private ParameterizedQuery(ParameterizedQuery that, ParamSetter param) {
		this.entryType = that.entryType;
		this.counterType = that.counterType;
		this.statement = that.statement;
		this.params = new ArrayList<ParamSetter>(that.params);
		this.params.add(param);
		this.predicate = null;
	}

	/**
	 * Shares the parameter list by reference; no shown method changes it after construction.
	 */
	private ParameterizedQuery(ParameterizedQuery that, Predicate<? super DBStatEntry> predicate) {
		this.entryType = that.entryType;
		this.counterType = that.counterType;
		this.statement = that.statement;
		this.params = that.params;
		this.predicate = predicate;
	}

	public ParameterizedQuery withStringParam(String value) {
		return new ParameterizedQuery(this, new StringParamSetter(value));
	}

	public ParameterizedQuery withIntParam(int value) {
		return new ParameterizedQuery(this, new IntParamSetter(value));
	}

	public ParameterizedQuery withLongParam(long value) {
		return new ParameterizedQuery(this, new LongParamSetter(value));
	}

	public ParameterizedQuery withFilter(Predicate<? super DBStatEntry> predicate) {
		return new ParameterizedQuery(this, predicate);
	}

	private static String ALLOW_FILTERING = "allow filtering";

	// The limit clause has to come before a trailing "allow filtering".
	private String withLimit(String stmt, int limit) {
		String res;
		// For example, limit 100 turns "select ... allow filtering" into "select ... limit 100
		// allow filtering"; a limit of zero or less leaves the statement unchanged.
		if (limit > 0) {
			if (statement.endsWith(ALLOW_FILTERING)) {
				res = statement.substring(0, statement.length() - ALLOW_FILTERING.length()) + " limit " + limit + " " + ALLOW_FILTERING;
			} else {
				res = statement + " limit " + limit;
			}
		} else {
			res = statement;
		}
		return res;
	}

	/**
	 * Binds row key, start key and end key as the first three values, then each ParamSetter in
	 * order, so the statement's placeholders must follow that order. Reads use consistency level
	 * ONE on the composite column family, with the query passed through
	 * CassandraUtils.addRetryForCompositeCols.
	 */
	private PreparedCqlQuery<Composite, String> prepareQuery(String requestID, Keyspace ks, String rowKey, String startKey, String endKey,
			StoredTimeBlocks interval, int limit) {
		final String stmt = withLimit(statement, limit);
		if (logger.isDebugEnabled()) {
			logger.debug("Preparing query (requestID={}):\n    statement={}\n    rowKey={}\n    startKey={}\n    endKey={}", requestID,
					stmt, rowKey, startKey, endKey);
		}
		PreparedCqlQuery<Composite, String> query = CassandraUtils
				.addRetryForCompositeCols(ks.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).setConsistencyLevel(ConsistencyLevel.CL_ONE)).withCql(stmt).asPreparedStatement()
				.withStringValue(rowKey).withStringValue(startKey).withStringValue(endKey);
		for (ParamSetter param : this.params) {
			param.setParam(query);
		}
		return query;
	}

	/**
	 * Yields one row key per time bucket, from the bucket holding startTime through the bucket
	 * holding endTime, both included; if both times fall in the same bucket, exactly one key is
	 * produced.
	 */
	private FuncIterator<String> getRowKeyIterator(final long startTime, final long endTime, final StoredTimeBlocks interval, final RequestProfiler profiler) {
		return FuncIterator.create(new Func0<String>() {
			private final long endBucketTime = interval.getRowBucket(endTime).getValue();
			private TimeBlock timeBucket = interval.getRowBucket(startTime);

			@Override
			public String apply() {
				long bucketTime = timeBucket.getValue();
				// Past the last bucket the generator returns null to end the sequence, and this is
				// also where the request's statistics are logged.
				if (bucketTime > endBucketTime) {
					profiler.stopAndReport();
					return null;
				}
				timeBucket = timeBucket.next();
				return RowKey.buildString(entryType, counterType, interval, bucketTime);
			}
		});
	}

	public FuncIterator<DBStatEntry> execute(final Keyspace ks, final long startTime, final long endTime, final StoredTimeBlocks interval) {
		// The same start and end key prefixes are used in every bucket row, so inside each row the
		// time range is narrowed by key rather than by row.
		final String requestID = Long.toString(requestCounter.incrementAndGet());

		final RequestProfiler profiler = new RequestProfiler(requestID);

		final String startKey = StatKey.timePrefix(startTime);
		final String endKey = StatKey.timePrefix(endTime);

		// Read once per call, so every page of this request uses the same limit.
		final int limit = getLimit();

		FuncIterator<ColumnList<String>> comp = getRowKeyIterator(startTime, endTime, interval, profiler).flatMap(new Func1NE<String, Iterator<ColumnList<String>>>() {
			@Override
			public Iterator<ColumnList<String>> apply(String rowKey) {
				profiler.incrementBuckets();
				return new PagingQueriesIterator(requestID, ks, rowKey, startKey, endKey, interval, limit, profiler).flatMap(Functions.identity());
			}
		});

		// profiler.time wraps the flattened rows so their iteration is timed; conversion to
		// DBStatEntry and the optional filter run on rows already fetched, so filtering happens in
		// memory, not in the query.
		FuncIterator<DBStatEntry> iter = profiler.time(comp).map(RowConverters.TO_STAT_ENTRY);
		
		return predicate == null ? iter : iter.filter(predicate);
	}

	public EntryType getEntryType() {
		return entryType;
	}

}
