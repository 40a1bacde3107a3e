/*
 * Measures how long a pass over an iterator takes and logs the figures at debug level when the
 * iterator reports its end. The iterator returned by time adds the duration of each hasNext and
 * next call to innerTime and counts each element returned. The total runs from the timer's
 * creation to the end of the pass, not from the time call.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.hp.sdn.app.sentinel.collections.AbstractImmutableFuncIterator;
import com.hp.sdn.app.sentinel.collections.FuncIterator;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IteratorTimer {
	
	private final class IteratorWrapper<T> extends AbstractImmutableFuncIterator<T> {
		private final Iterator<T> iter;

		private IteratorWrapper(Iterator<T> iter) {
			this.iter = iter;
		}

		@Override
		public boolean hasNext() {
			// A null iterator is treated as empty and never reports timing.
			if (iter == null) {
				return false;
			}
			boolean r;
			long nextTime = System.currentTimeMillis();
			try {
				r = iter.hasNext();
			} finally {
				// Added in finally, so time spent in a call that throws is still counted.
				innerTime += System.currentTimeMillis() - nextTime;
			}
			
			if (!r) {
				endTime = System.currentTimeMillis();
				reportTiming();
			}
			
			return r;
		}

		@Override
		public T next() {
			long nextTime = System.currentTimeMillis();
			try {
				T res = iter.next();
				entries++;
				return res;
			} finally {
				innerTime += System.currentTimeMillis() - nextTime;
			}
			
		}

	}
	
	private static final Logger logger = LoggerFactory.getLogger(IteratorTimer.class); 
	protected long startTime = System.currentTimeMillis();
	protected long endTime;
	protected long innerTime;
	protected long entries;

	protected IteratorTimer() {
	}

	public final <T> FuncIterator<T> time(Iterator<T> iter) {
		return new IteratorWrapper<T>(iter);
	}
	
	public final static IteratorTimer create() {
		return new IteratorTimer();
	}
	
	protected void reportTiming() {
		// Rate example: 500 entries over 2000 ms gives 500 * 1000 / 2000 = 250 entries/sec. When
		// start and end are equal it prints n/a instead of dividing by zero.
		logger.debug("Iterable profiler completed:\n  total: {}ms\n  internal: {}ms\n  entries: {}, {} entries/sec", new Object[] { endTime - startTime, innerTime, entries, endTime == startTime ? "n/a" : (entries * 1000 / (endTime - startTime)) });
	}

}
