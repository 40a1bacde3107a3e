// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.sdn;

/**
 * Severity of an alert.
 */
public enum Severity {
    WARNING
}
