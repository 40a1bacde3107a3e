// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.util.dcord;

/**
 * The controller's distributed coordination.
 */
public interface CoordinationService {

    ClusterService getClusterService();
}
