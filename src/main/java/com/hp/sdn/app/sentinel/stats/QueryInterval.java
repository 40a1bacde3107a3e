package com.hp.sdn.app.sentinel.stats;

/**Enum of possible intervals for queries.
 */
public enum QueryInterval {
	/**
	 * Declared from shortest to longest interval.
	 */
	hour,
	day,
	week,
	month,
}
