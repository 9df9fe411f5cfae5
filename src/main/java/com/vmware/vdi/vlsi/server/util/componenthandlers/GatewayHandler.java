package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.coreadmin.monitor.GWMonitor;
import com.vmware.vdi.coreadmin.monitor.ViewMonitor;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.health.GatewayHealth.GatewayHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.health.GatewayHealthManager;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.List;

public class GatewayHandler implements HealthStatusComputationHandler {

   private static final Logger LOGGER = Logger.getLogger(GatewayHandler.class);
   private final ViewAPIContext ctx;
   /**
    * Obtained once in the constructor from ViewMonitor.getViewMonitor and reused by every
    * computeHealth call.
    */
   private final ViewMonitor viewMonitor;

   /**
    * @param ctx view api context
    */
   public GatewayHandler(ViewAPIContext ctx) {
      this.ctx = ctx;
      viewMonitor = ViewMonitor.getViewMonitor();
   }

   @Override
   public HealthCounter computeHealth() {
      // These four hold only the current monitor's figures; each pass of the monitor loop
      // overwrites them for its own warning check and debug log.
      int xmlApiRequestCount = 0;
      int blastRequestCount = 0;
      int pcoipRequestCount = 0;
      int tunnelRequestCount = 0;
      GatewayHealthManager gwhManager = new GatewayHealthManager(ctx);
      GatewayHealthInfo[] gwInfoList = gwhManager.list();
      if (gwInfoList == null || gwInfoList.length == 0) {
         return null;
      }
      HealthCounter gwCounter = HealthCounterUtil.getHealthCounterInstance();
      gwCounter.category = "GATEWAY";
      gwCounter.totalCount = gwInfoList.length;
      for (GatewayHealthInfo gwInfo : gwInfoList) {
         // Order matters: a contacted gateway with a stale status counts as an error even if it is
         // also marked active. Only fresh statuses are split into warning (inactive) and healthy
         // (active), and gateways that were not contacted go to unknown.
         if (gwInfo.gatewayContacted) {
            if (gwInfo.gatewayStatusStale) {
               ++gwCounter.errorCount;
            } else if (!gwInfo.gatewayStatusActive) {
               ++gwCounter.warningCount;
            } else if (gwInfo.gatewayStatusActive) {
               ++gwCounter.healthyCount;
            }
         } else if (!gwInfo.gatewayContacted) {
            ++gwCounter.unknownCount;
         }
      }

      List<String> gwMonitors = viewMonitor.getGWMonitorIdentities();

      for (String gwMonitor : gwMonitors) {
         GWMonitor gwMon = viewMonitor.getGWMonitor(gwMonitor);
         xmlApiRequestCount = gwMon.getUnrecognizedXMLApiRequestsCount();
         blastRequestCount = gwMon.getUnrecognizedBlastRequestsCount();
         pcoipRequestCount = gwMon.getUnrecognizedPcoipRequestsCount();
         tunnelRequestCount = gwMon.getUnrecognizedTunnelRequestsCount();
         // If there is any unrecognized request detected, warning counter will get incremented
         if (xmlApiRequestCount > 0 || blastRequestCount > 0 || pcoipRequestCount > 0 || tunnelRequestCount > 0) {
            LOGGER.debug("Incrementing the warning count : Reason : unrecognized request detected. XML API count={}, Pcoip count={}, Tunnel count={}, blast count={}", xmlApiRequestCount, pcoipRequestCount, tunnelRequestCount, blastRequestCount);
            ++gwCounter.warningCount;
            ++gwCounter.totalCount;
         }
      }
      return gwCounter;
   }
}
