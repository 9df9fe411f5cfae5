/*
 * Computes one combined health counter for Active Directory domains and returns it as a
 * HealthStatusComputationHandler. Each call to computeHealth builds a fresh ADDomainHealthManager
 * from the stored context and lists the domains. Each domain's per-connection-server states are
 * then folded into exactly one bucket per domain.
 */
package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.coreadmin.monitor.DomainInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.ADDomainHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.health.ADDomainHealthManager;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.Arrays;
import java.util.List;

public class ADDomainHandler implements HealthStatusComputationHandler {

   private final ViewAPIContext ctx;

   public ADDomainHandler(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   @Override
   public Monitoring.HealthCounter computeHealth(){
      ADDomainHealthManager healthManager = new ADDomainHealthManager(ctx);
      ADDomainHealth.ADDomainHealthInfo[] infos = healthManager.list();

      // When there are no domains, whether the list is null or empty, the result is null rather
      // than a zero counter.
      if (infos != null && infos.length != 0) {
         Monitoring.HealthCounter domainCounter = HealthCounterUtil.getHealthCounterInstance();
         domainCounter.category = "AD_DOMAIN";
         // Every domain adds to the total, even one whose states match none of the buckets below,
         // so the bucket counts can sum to less than totalCount.
         domainCounter.totalCount = infos.length;

         for (ADDomainHealth.ADDomainHealthInfo info : infos) {
            List<ADDomainHealth.ConnectionServerConnectionData> infoList = Arrays.asList(info.connectionServerState);
            // Buckets are tried in priority order. A domain is healthy only if all connection
            // servers report OK. Otherwise any ERROR wins over WARN, which wins over UNKNOWN. For
            // example, states OK, WARN and ERROR count as one error. An empty state list passes
            // allMatch and counts as healthy.
            if (infoList.stream().allMatch(e -> DomainInfo.DomainState.OK.name().equals(e.status))) {
               domainCounter.healthyCount++;
            } else if (infoList.stream().anyMatch(e -> DomainInfo.DomainState.ERROR.name().equals(e.status))) {
               domainCounter.errorCount++;
            } else if (infoList.stream().anyMatch(e -> DomainInfo.DomainState.WARN.name().equals(e.status))) {
               domainCounter.warningCount++;
            } else if (infoList.stream().anyMatch(e -> DomainInfo.DomainState.UNKNOWN.name().equals(e.status))) {
               domainCounter.unknownCount++;
            }
         }
         return domainCounter;
      }
      return null;
   }
}
