/*
 * Reads or changes log levels on an agent machine. It resolves the entity's internal id to machine
 * information through DesktopTracker, then sends a GET or SET request with SDMessageManager,
 * addressed by the machine's normalized DN and its server pool DN. From the reply it takes only
 * the entry keyed by that same DN and hands it to the inherited parseResponse. A reply that
 * carries a true RetryGet flag triggers a second GET, whose levels are parsed instead.
 */
package com.vmware.vdi.vlsi.server.utils.logcollector;

import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.logcollector.constants.LogLevelUtils;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.SDMessageManager;
import com.vmware.vdi.vlsi.binding.vdi.fault.LogCollectorFault;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;

import java.util.HashMap;
import java.util.Map;

public class AgentLogLevelHandler extends LogLevelHandler {
    private static final Logger log = Logger.getLogger(AgentLogLevelHandler.class);

    public AgentLogLevelHandler(EntityIdX entityId) {
        this.entityId = entityId;
        // Sets the inherited isAgent flag so base-class code can tell this handler from the
        // connection-server one.
        isAgent = true;
    }

    @Override
    public String getComponent() {
        MachineInformation machineInfo = DesktopTracker.getInstance().getMachineInfoByCn(entityId.getInternalId());
        // The agent is identified by its normalized DN rather than the raw internal id.
        return machineInfo.getNormalizedItemDn();
    }

    @Override
    public LogCollector.LogLevelInfo sendMessage(LogLevelUtils.LogLevelOp op, LogCollector.LogLevelSpec spec) throws LogCollectorFault {
        MachineInformation machineInfo = DesktopTracker.getInstance().getMachineInfoByCn(entityId.getInternalId());
        SDMessageManager sd = new SDMessageManager(machineInfo.getNormalizedItemDn(),
                                                    LogLevelUtils.MESSAGE_TIMEOUT_MS,
                                                    machineInfo.getServerPoolDn());

        // This empty map is replaced in both non-throwing branches; the default branch throws
        // before it is read.
        Map<String, Object> response = new HashMap<String, Object>();
        switch(op) {
        case GET:
            response = sd.getLogLevel(getMessageParams(op, spec));
            break;
        case SET:
        // RESET shares SET's message path; the original op is still passed to getMessageParams, so
        // the parameters can differ.
        case RESET:
            response = sd.setLogLevel(getMessageParams(op, spec));
            break;
        default:
            log.error("Invalid operation type: {}", op);
            throw LogCollectorFaultUtil.createInternalServerError(entityId);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> logLevels = (Map<String, Object>) response.get(machineInfo.getNormalizedItemDn());
        if (isOlderAgent(logLevels)) {
            // older agents ask for a separate GET to report their levels
            sd.resetAnswer();
            // The follow-up request is always a GET with no spec, whatever op was asked for, and
            // its levels replace the first reply's.
            response = sd.getLogLevel(getMessageParams(LogLevelUtils.LogLevelOp.GET, null));
            logLevels = (Map<String, Object>) response.get(machineInfo.getNormalizedItemDn());
        }
        // op stays the caller's original operation even when the levels came from the extra GET.
        return parseResponse(op, logLevels);
    }

    /**
     * Returns true only when the levels map exists and holds RetryGet set to true; a missing map,
     * missing key or false gives false.
     */
    private boolean isOlderAgent(Map<String, Object> logLevels) {
        if (logLevels != null) {
            Object retry = logLevels.get("RetryGet");
            // The value is cast to boolean and unboxed, so it must be a Boolean.
            if (null != retry && (boolean)retry) {
                return true;
            }
        }
        return false;
    }
}
