// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.util.dcord;

/**
 * A controller node of the cluster.
 */
public interface Node {

    boolean isLocal();

    Host getHost();
}
