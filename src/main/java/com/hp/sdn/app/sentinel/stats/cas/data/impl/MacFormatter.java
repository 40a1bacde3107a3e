/*
 * Formats a MAC address without delimiters for key storage; null becomes the empty string.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

import com.hp.util.ip.MacAddress;

public final class MacFormatter {
    private MacFormatter() {}
    public static final String format(MacAddress mac) {
        return (null == mac) ? "" : mac.toFormattedString(MacAddress.Format.NO_DELIMITER);
    }
}
