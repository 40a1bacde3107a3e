/*
 * Maps a result row's rowkey, key and count columns to a DBStatEntry, the step just before
 * filtering in ParameterizedQuery.execute.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.query.impl;

import com.hp.sdn.app.sentinel.data.Func1NE;
import com.hp.sdn.app.sentinel.stats.cas.data.impl.DBStatEntry;
import com.netflix.astyanax.model.ColumnList;

public final class RowConverters {

	public static final Func1NE<ColumnList<String>, DBStatEntry> TO_STAT_ENTRY = new Func1NE<ColumnList<String>, DBStatEntry>() {
		@Override
		public final DBStatEntry apply(ColumnList<String> cols) {
			final String rowKey = cols.getStringValue("rowkey", null);
			final String key = cols.getStringValue("key", null);
			// A missing column gives null for the two strings and 0 for count rather than failing.
			final long count = cols.getLongValue("count", 0L);

			return new DBStatEntry(rowKey, key, count);
		}
	};

}
