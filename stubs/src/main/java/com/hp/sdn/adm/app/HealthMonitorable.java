// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

/**
 * Something whose health the controller polls.
 */
public interface HealthMonitorable {

    String id();

    Health health();
}
