/*
 * Two-part version number parsed from text such as "3.10". It is ordered numerically, so 3.10
 * comes after 3.9.
 */
package com.hp.sdn.app.sentinel.stats.cas.dao.impl;

public final class Version implements Comparable<Version>{
	public final int major;
	public final int minor;

	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}
	
	public String toString() {
		return "" + major + "." + minor;
	}

	/**
	 * null gives 0.0 and text without a dot gives minor 0. pos > 0 needs something before the dot;
	 * otherwise the whole text goes to parseInt, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public Version(String version) {
		if (version == null) {
			major = 0;
			minor = 0;
		} else {
			int pos = version.indexOf('.');
			if (pos > 0) {
				major = Integer.parseInt(version.substring(0, pos));
				minor = Integer.parseInt(version.substring(pos + 1));
			} else {
				major = Integer.parseInt(version);
				minor = 0;
			}
		}
	}
	
	@Override
	public int compareTo(Version that) {
		// null sorts below every version.
		if (that == null) {
			return 1;
		} else {
			return major == that.major ? Integer.compare(minor, that.minor) : Integer.compare(major, that.major);
		}
	}
	
	@Override
	public boolean equals(Object that) {
		return (that instanceof Version) && compareTo((Version)that) == 0; 
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + major;
		result = prime * result + minor;
		return result;
	}
}
