package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.coreadmin.monitor.MessageClientHealthInfo;
import com.solbevo.vdi.coreadmin.monitor.MessageClientHealthInfo.MCHealthStatus;
import com.solbevo.vdi.coreadmin.monitor.MessageClientMonitor;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.List;

/**
 * Computes the health counter for Message Client. <br>
 * A health counter instance is considered valid for returning if any of its
 * totalCounts > 0. In other words, even a single healthy or warning or error
 * and so on and so forth we return the health counter instance.
 *
 */
public class MessageClientHandler implements HealthStatusComputationHandler {
    private final ViewAPIContext ctx;

    private static final Logger LOGGER = Logger.getLogger(MessageClientHandler.class);

    public MessageClientHandler(final ViewAPIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public HealthCounter computeHealth() {
        // Each message client is one entity; an empty list means no counter.
        List<MessageClientHealthInfo> messageClientInfos = MessageClientMonitor.getAllMessageClientInfo();
        if (messageClientInfos.isEmpty()) {
            return null;
        }
        final HealthCounter messageClientHealth = HealthCounterUtil.getHealthCounterInstance();
        messageClientHealth.category = "MESSAGE_CLIENT";
        messageClientHealth.totalCount = messageClientInfos.size();
        MCHealthStatus mcHealthStatus;

        // One client with a status outside the cases below aborts the whole computation with a
        // fault, so no partial counter is returned.
        for (MessageClientHealthInfo healthInfo : messageClientInfos) {
            mcHealthStatus = healthInfo.getMessageClientStatus();

            // REGISTERED and CONNECTED both count as healthy; DISCONNECTED only as a warning.
            switch(mcHealthStatus) {
                case REGISTERED:
                case CONNECTED:
                    ++messageClientHealth.healthyCount;
                    break;
                case DISCONNECTED:
                    ++messageClientHealth.warningCount;
                    break;
                default ://any other status is unexpected: log it and throw an unexpected fault.
                    LOGGER.error("Invalid message client status {}", mcHealthStatus);
                    throw FaultUtil.createUnexpectedFault("Invalid message client status.");
            }
        }

        return messageClientHealth;
    }
}
