package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring;

/**
 * Functional interface which defines computeHealth interface
 * Encapsulates the code which is responsible for fetching the health counter information
 * of particular type.
 */
public interface HealthStatusComputationHandler {

   /**
    * This method should contain logic for aggregating the status of all the health nodes of particular
    * type.
    *
    * @return
    *       HealthCounter object which carries the aggregated counter values of all the health components
    *
    */
   Monitoring.HealthCounter computeHealth();
}
