// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.util.dcord;

import java.util.Set;

/**
 * The controller's cluster membership.
 */
public interface ClusterService {

    Set<Node> getConfiguredNodes();
}
