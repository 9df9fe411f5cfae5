/*
 * Computes one combined health counter for certificate single sign-on connectors. On each call it
 * lists them through a CertificateSSOConnectorHealthManager built from the stored context. Only
 * enabled connectors are counted, each one by its overall state string.
 */
package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.health.CertificateSSOConnectorHealthManager;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

public class CertificateSSOConnectorHandler implements HealthStatusComputationHandler{

   private final ViewAPIContext ctx;

   public CertificateSSOConnectorHandler(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   @Override
   public Monitoring.HealthCounter computeHealth() {
      CertificateSSOConnectorHealthManager healthManager = new CertificateSSOConnectorHealthManager(ctx);
      CertificateSSOConnectorHealth.CertificateSSOConnectorHealthInfo[] infos = healthManager.list();
      if (infos != null && infos.length != 0) {
         Monitoring.HealthCounter counter = HealthCounterUtil.getHealthCounterInstance();
         counter.category = "CERTIFICATE_SSO";
         for (CertificateSSOConnectorHealth.CertificateSSOConnectorHealthInfo info : infos) {
            // Disabled connectors are skipped entirely, so they add to neither the total nor any
            // bucket.
            if (info.isEnabled()) {
               counter.totalCount++;
               switch(info.data.overallState) {
                  case "ERROR":
                     counter.errorCount++;
                     break;
                  case "WARN":
                     counter.warningCount++;
                     break;
                  case "OK":
                     counter.healthyCount++;
                     break;
                  // Any other state still counts toward totalCount but goes into no bucket, since
                  // this counter keeps no unknown tally.
                  default:
               }
            }
         }
         // If connectors exist but none are enabled, null is returned, just as for an empty list.
         return counter.totalCount > 0 ? counter : null;
      }
      return null;
   }
}
