package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth.FarmHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth.RDSServerHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.vmware.vdi.vlsi.server.util.FarmUtil;

import java.util.List;

public class RDSServerHandler implements HealthStatusComputationHandler {

   private final FarmUtil farmUtil;

   /**
    * @param farmUtil farm util
    */
   public RDSServerHandler(FarmUtil farmUtil) {
      this.farmUtil = farmUtil;
   }

   @Override
   public HealthCounter computeHealth() {
      List<FarmHealthInfo> farmInfoList = farmUtil.getFarmHealth();
      if (farmInfoList == null || farmInfoList.isEmpty()) {
         return null;
      }
      HealthCounter rdsServerCounter = HealthCounterUtil.getHealthCounterInstance();
      rdsServerCounter.category = "RDS_SERVER";
      for (FarmHealthInfo farmInfo : farmInfoList) {
         if (farmInfo.rdsServerHealth == null || farmInfo.rdsServerHealth.length == 0) {
            continue;
         }
         // totalCount sums the server array lengths across farms, so two farms with two and three
         // servers give 5. A health string outside the four cases counts toward the total only.
         rdsServerCounter.totalCount += farmInfo.rdsServerHealth.length;
         for (RDSServerHealthInfo rdsServerHealthInfo : farmInfo.rdsServerHealth) {
            switch (rdsServerHealthInfo.health) {
               case "OK":
                  ++rdsServerCounter.healthyCount;
                  break;
               case "WARNING":
                  ++rdsServerCounter.warningCount;
                  break;
               case "ERROR":
                  ++rdsServerCounter.errorCount;
                  break;
               case "DISABLED":
                  ++rdsServerCounter.unknownCount;
                  break;
            }
         }
      }
      // When farms exist but none has servers, the total stays 0 and the result is null, so an
      // empty category is never reported.
      return rdsServerCounter.totalCount > 0 ? rdsServerCounter : null;
   }
}
