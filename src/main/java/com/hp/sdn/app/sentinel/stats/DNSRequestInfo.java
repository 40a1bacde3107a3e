package com.hp.sdn.app.sentinel.stats;

import com.hp.sdn.app.sentinel.concurrency.Future;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * Read-only view of one processed DNS request, as passed to the statistics aggregators.
 */
public interface DNSRequestInfo {

	/**
	 * Get the time of the DNS Request processing.
	 * 
	 * @return The time of the request.
	 */
	long getTime();

	/**
	 * Get the domain of the DNS Request (the DNS Request entry)
	 * @return The domain requested.
	 */
	String getDomain();
	
	/**
	 * Get the threat type associated with the domain (if any).
	 * @return The threat associated with the domain (null if none).
	 */
	String getThreat();
	
	/**
	 * Get the source MAC address associated with the request.
	 * @return The source MAC address associated with the request.
	 */
	MacAddress getMac();
	
	/**
	 * Get the Source IP Address associated with the request.
	 * @return The source IP Address associated with the request.
	 */
	IpAddress getIp();
	
	/**
	 * Get the VLAN id associated with the request.
	 * @return The VLAN id associated with the request (0 if none).
	 */
	int getVlan();
	
	/**
	 * Get the action (to perform) associated with the request (null if none).
	 * 
	 * @return The action associated with the request.
	 */
	String getAction();

	/**
	 * Get the Group name associated with the request (may be null).
	 * 
	 * @return The group name associated with the request (may be null).
	 */
	String getGroupName();
	
	/**
	 * Get the IMC User name who triggered this request (may be null).
	 * 
	 * @return The IMC User user name, or null
	 */
	String getUserName();

	/**
	 * Asynchronous form of getUserName. The implementation's getUserName returns null while the
	 * lookup is pending, so callers that need the name once it resolves should use this future.
	 */
	Future<String> getUserNameFuture();
	
}
