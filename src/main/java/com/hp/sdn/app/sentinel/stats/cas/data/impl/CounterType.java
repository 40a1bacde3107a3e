/*
 * Two counter kinds; RowKey stores the constant's name as its second segment.
 */
package com.hp.sdn.app.sentinel.stats.cas.data.impl;

public enum CounterType {
    malicious,
    total;
}
