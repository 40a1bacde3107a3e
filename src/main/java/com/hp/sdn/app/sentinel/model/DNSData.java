/*
 * An immutable value pairing a time with a DNS request count; it only holds and prints the two
 * numbers and defines no equality of its own, so two instances with the same numbers are not
 * equal.
 */
package com.hp.sdn.app.sentinel.model;

/**
 * The number of DNS requests counted at one time.
 */
public final class DNSData {

    private final long time;
    private final long dnsCount;

    public DNSData(long time, long dnsCount) {
        this.time = time;
        this.dnsCount = dnsCount;
    }

    public long getTime() {
        return time;
    }

    public long getDNSCount() {
        return dnsCount;
    }

    @Override
    public String toString() {
        return "DNSData{time=" + time + ", dnsCount=" + dnsCount + '}';
    }
}
