// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.util.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * An IPv4 or IPv6 address, made from a literal or from its bytes; no name is ever looked up.
 */
public final class IpAddress {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private final InetAddress address;

    private IpAddress(InetAddress address) {
        this.address = address;
    }

    public static IpAddress valueOf(String literal) {
        String s = literal.trim();
        // Only an IPv4 literal or text with ':' (which Java parses as an IPv6 literal) reaches
        // InetAddress, so no host name is resolved.
        if (!IPV4.matcher(s).matches() && s.indexOf(':') < 0) {
            throw new IllegalArgumentException("Not an IP address: " + literal);
        }
        try {
            return new IpAddress(InetAddress.getByName(s));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + literal, e);
        }
    }

    public static IpAddress valueOf(byte[] bytes) {
        try {
            return new IpAddress(InetAddress.getByAddress(bytes));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + Arrays.toString(bytes), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IpAddress && address.equals(((IpAddress) obj).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}
