/*
 * Adapts CassandraDNSDataStore to DNSDataDao by catching ConnectionException and turning it into a
 * log entry plus a fallback result: false for store, an empty list for the range lookups, and
 * nothing for deleteRow. Only the constructor fails loudly, by wrapping the connection error in a
 * RuntimeException so that no half-built DAO is returned.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

import com.hp.sdn.app.sentinel.model.DNSData;
import com.hp.sdn.app.sentinel.stats.DNSDataDao;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.util.dcord.ClusterService;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNSDataDaoImpl implements DNSDataDao {
	private CassandraDNSDataStore dataStore;
	private static final Logger log = LoggerFactory.getLogger(DNSDataDaoImpl.class);


	public DNSDataDaoImpl(KeyspaceProviderService ks, ClusterService cs) {
		try {
			dataStore = new CassandraDNSDataStore(ks.get(),cs);
		} catch (ConnectionException e) {
			log.warn("Error initializing DNSDataDaoImpl", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean store(DNSData data) {
		// A null record returns false without touching the store.
		if (data == null) {
			return false;
		}
		log.debug("data={}", data);
		try{
			return dataStore.store(data);
		}catch(ConnectionException e){
			log.error("Exception in store()");
			log.info(e.getMessage());
			return false;
		}
	}

	@Override
	public List<DNSData> getRange(long startTime, long timeRange, String addr) {
		// Collections.emptyList() is immutable, so callers must not try to add to a result from
		// the failure paths.
		final List<DNSData> EMPTY_LIST = Collections.emptyList();

		if (log.isDebugEnabled()) {
			log.debug("processing getRange start[{}] range[{}] addr[{}]",
					startTime, timeRange, addr);
		}
		if (addr == null)
			return EMPTY_LIST;
		try {
			// The range is turned into an absolute end, so startTime=1000 with timeRange=500
			// queries from 1000 to 1500.
			return dataStore.getRange(startTime, startTime + timeRange, addr);
		} catch (ConnectionException e) {
			log.error("Exception getRange", e);
			return EMPTY_LIST;
		}
	}
	
		@Override
	public List<DNSData> getRangeToDelete(long timestamp) {
		final List<DNSData> EMPTY_LIST = Collections.emptyList();
		// A zero cutoff returns an empty list without querying, so nothing gets deleted.
		if (timestamp == 0)
			return EMPTY_LIST;
		log.debug("the time before which dnsdata entries to be removed = {} ",new Date(timestamp));
		try {
			return dataStore.getTimeStampRange(timestamp);
		} catch (ConnectionException e) {
			log.error("Exception in getRangeToDelete", e);
			return EMPTY_LIST;
		}
	}
	
	@Override
	public void deleteRow(long timestamp) {
		try{
			// Errors are only logged, so a failed delete looks the same to the caller as a
			// successful one.
			dataStore.deleteDnsDataRow(timestamp);
		}catch(ConnectionException e){
			log.error("Exception in deleteRow()", e);
		}			
	}
}
