package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring;

public class HealthCounterUtil {
   /**
    * Returns a new HealthCounter initialized with zeroes
    *
    * @return
    *       HealthCounter with values initialized to zero
    */
   public static Monitoring.HealthCounter getHealthCounterInstance() {
      // Each count is set explicitly rather than left to constructor defaults, so callers can add
      // to the counts straight away.
      Monitoring.HealthCounter healthCounter = new Monitoring.HealthCounter();
      healthCounter.errorCount = 0;
      healthCounter.warningCount = 0;
      healthCounter.unknownCount = 0;
      return healthCounter;
   }

}
