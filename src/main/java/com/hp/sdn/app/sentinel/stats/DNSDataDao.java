/*
 * Stores DNSData rows, reads them by time range and node address, finds rows to delete for a
 * retention time, and deletes rows by time.
 */
package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.model.DNSData;

import java.util.List;

public interface DNSDataDao {

	boolean store(DNSData data);
	
	List<DNSData> getRange(long startTime, long timeRange, String nodeAddress);

	List<DNSData> getRangeToDelete(long retentionTime);

	void deleteRow(long time);
}
