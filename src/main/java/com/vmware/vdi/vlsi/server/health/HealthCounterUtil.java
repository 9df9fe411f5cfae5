package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring;

/**
 * Util to allow creating HealthCounter with all counts set to zero
 */
public class HealthCounterUtil {

   /**
    * Each count is set explicitly, so callers can add to a fresh counter without first checking
    * for unset values.
    */
   public static Monitoring.HealthCounter getHealthCounterInstance() {
      final Monitoring.HealthCounter healthCounter = new Monitoring.HealthCounter();
      healthCounter.errorCount = 0;
      healthCounter.warningCount = 0;
      healthCounter.unknownCount = 0;
      return healthCounter;
   }
}
