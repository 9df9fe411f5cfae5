/*
 * Turns the event database health from EventDatabaseHealthManager into a single-item HealthCounter
 * in the EVENT_DATABASE category. It returns null when nothing is reported, the database is not
 * configured, or there is no data; otherwise it records one healthy count for the CONNECTED state
 * and one error count for any other state.
 */
package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.vlsi.binding.vdi.health.EventDatabaseHealth.EventDatabaseHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.health.EventDatabaseHealthManager;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

public class EventDatabaseHandler implements HealthStatusComputationHandler {

   private final ViewAPIContext ctx;

   public EventDatabaseHandler(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   @Override
   public HealthCounter computeHealth() {
      EventDatabaseHealthManager edhManager = new EventDatabaseHealthManager(ctx);
      EventDatabaseHealthInfo edhInfo = edhManager.get(Boolean.FALSE);
      if (edhInfo == null) {
         return null;
      } else if (!edhInfo.configured) {
         return null;
      } else if (edhInfo.data == null) {
         return null;
      }
      HealthCounter edhCounter = HealthCounterUtil.getHealthCounterInstance();
      edhCounter.category = "EVENT_DATABASE";
      edhCounter.totalCount = 1;
      // The comparison is exact and case-sensitive, so every state other than CONNECTED lands in
      // errorCount, and healthy plus error always equals the totalCount of 1.
      if (edhInfo.data.state.equals("CONNECTED")) {
         ++edhCounter.healthyCount;
      } else {
         ++edhCounter.errorCount;
      }
      return edhCounter;
   }
}
