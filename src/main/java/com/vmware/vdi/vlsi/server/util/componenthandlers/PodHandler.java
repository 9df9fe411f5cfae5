package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.binding.vdi.health.PodHealth.PodEndpointHealthData;
import com.vmware.vdi.vlsi.binding.vdi.health.PodHealth.PodHealthInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.vmware.vdi.vlsi.server.health.PodHealthManager;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

public class PodHandler implements HealthStatusComputationHandler {

   private final ViewAPIContext ctx;

   public PodHandler(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   @Override
   public HealthCounter computeHealth() {
      // Skip check if pod federation is not initialized or the caller lacks view privilege
      if (!FederationUtil.isPodFederationInitialized() ||
          !PermissionUtil.checkPrivilege(ctx, AdminPrivilege.ADMINISTRATOR_VIEW)) {
         return null;
      }

      PodHealthManager podMgr = new PodHealthManager(ctx);
      PodHealthInfo[] podInfoList = podMgr.list();
      if (podInfoList == null || podInfoList.length == 0) {
         return null;
      }
      HealthCounter podCounter = HealthCounterUtil.getHealthCounterInstance();
      podCounter.category = "REMOTE_CONNECTION_SERVER";
      // totalCount is built up inside the loop rather than set from the pod count; e.g. pod A with
      // endpoints ONLINE and OFFLINE plus pod B with null endpointHealth give total 3, healthy 1,
      // error 2.
      for (PodHealthInfo podInfo : podInfoList) {
         if (podInfo.data.endpointHealth == null) {
            ++podCounter.totalCount;
            ++podCounter.errorCount;
         } else if (podInfo.data.endpointHealth != null) {
            podCounter.totalCount += podInfo.data.endpointHealth.length;
            for (PodEndpointHealthData endPointHealth : podInfo.data.endpointHealth) {
               // States other than ONLINE, UNCHECKED and OFFLINE count toward totalCount but go
               // into no bucket.
               switch (endPointHealth.state) {
                  case "ONLINE":
                     ++podCounter.healthyCount;
                     break;
                  case "UNCHECKED":
                     ++podCounter.unknownCount;
                     break;
                  case "OFFLINE":
                     ++podCounter.errorCount;
                     break;
               }
            }
         }
      }
      // A non-empty pod list whose pods all have empty endpoint arrays leaves totalCount at 0, and
      // that is reported as null, the same as having no pods.
      return podCounter.totalCount > 0 ? podCounter : null;
   }
}
