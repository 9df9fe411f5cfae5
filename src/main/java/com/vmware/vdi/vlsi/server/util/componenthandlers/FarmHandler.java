package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth.FarmHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.vmware.vdi.vlsi.server.util.FarmUtil;

import java.util.List;

public class FarmHandler implements HealthStatusComputationHandler {

   private final FarmUtil farmUtil;

   /**
    * @param farmUtil farm util
    */
   public FarmHandler(FarmUtil farmUtil) {
      this.farmUtil = farmUtil;
   }

   @Override
   public HealthCounter computeHealth() {
      List<FarmHealthInfo> farmInfoList = farmUtil.getFarmHealth();
      if (farmInfoList == null || farmInfoList.isEmpty()) {
         return null;
      }
      HealthCounter farmCounter = HealthCounterUtil.getHealthCounterInstance();
      farmCounter.category = "FARM";
      farmCounter.totalCount = farmInfoList.size();
      for (FarmHealthInfo farmInfo : farmInfoList) {
         // A health string outside the four cases adds to no bucket, so the buckets may sum to
         // less than totalCount; e.g. three farms reporting OK, DISABLED and some other value give
         // total 3, healthy 1, unknown 1.
         switch (farmInfo.health) {
            case "OK":
               ++farmCounter.healthyCount;
               break;
            case "ERROR":
               ++farmCounter.errorCount;
               break;
            case "WARNING":
               ++farmCounter.warningCount;
               break;
            case "DISABLED":
               ++farmCounter.unknownCount;
               break;
         }
      }
      return farmCounter;
   }
}
