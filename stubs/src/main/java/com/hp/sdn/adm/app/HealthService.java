// Stand-in for the SDN controller's SDK type, which is not rebuilt here (see README).
package com.hp.sdn.adm.app;

/**
 * The controller's health monitoring, which polls the monitors added to it.
 */
public interface HealthService {

    void addHealthMonitor(HealthMonitorable monitor);

    void removeHealthMonitor(String id);
}
