package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.coreadmin.monitor.MessageClientHealthInfo;
import com.vmware.vdi.coreadmin.monitor.MessageClientHealthInfo.MCHealthStatus;
import com.vmware.vdi.coreadmin.monitor.MessageClientMonitor;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.List;

public class MessageClientHandler  implements HealthStatusComputationHandler {

   private final ViewAPIContext ctx;
   private static final Logger LOGGER = Logger.getLogger(MessageClientHandler.class);

   public MessageClientHandler(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   @Override
   public HealthCounter computeHealth() {

      List<MessageClientHealthInfo> messageClientHealthInfos = MessageClientMonitor.getAllMessageClientInfo();
      // The list is used without a null check, so getAllMessageClientInfo is expected to return a
      // list, empty when there are no clients.
      if (messageClientHealthInfos.isEmpty()) {
         return null;
      }

      MCHealthStatus mcHealthStatus;
      HealthCounter counter = HealthCounterUtil.getHealthCounterInstance();

      counter.category = "MESSAGE_CLIENT";

      counter.totalCount = messageClientHealthInfos.size();
      for (MessageClientHealthInfo healthInfo : messageClientHealthInfos) {
         mcHealthStatus = healthInfo.getMessageClientStatus();
         switch (mcHealthStatus) {
            case REGISTERED:
            case CONNECTED:
                ++counter.healthyCount;
                break;
            case DISCONNECTED:
                ++counter.warningCount;
                break;
            // The status is logged before the fault is thrown, so the offending value reaches the
            // log even though the fault message leaves it out. A fault on any one client discards
            // the counts already made for earlier clients.
            default:
                  LOGGER.error("Invalid message client status {}", mcHealthStatus);
                  throw FaultUtil.createUnexpectedFault("Invalid message client status.");
         }
      }
      return counter;
   }
}
