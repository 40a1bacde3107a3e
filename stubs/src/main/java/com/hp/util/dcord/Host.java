// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.util.dcord;

import com.hp.util.ip.IpAddress;

/**
 * Where a node runs.
 */
public interface Host {

    IpAddress address();
}
