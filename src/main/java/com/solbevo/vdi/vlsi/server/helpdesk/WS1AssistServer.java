/*
 * Exposes the WS1 Assist helpdesk calls as a managed object, handing each to a new
 * WS1AssistManager built from the current API context and completing the given future. Both
 * methods turn an unexpected fault whose cause text contains the invalid-opcode marker into a
 * normal result carrying AGENT_VERSION_NOT_SUPPORTED. Callers therefore see an agent that lacks
 * the operation as a status rather than a failure.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.WS1Assist;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class WS1AssistServer extends ManagedObjectBase implements WS1Assist {

    /**
     * Substring searched for in an unexpected fault's cause string to detect an agent that does
     * not know the requested operation.
     */
    public static final String INVALID_OP_CODE_ERROR_STRING = "Invalid opcode";
    /**
     * Code returned to the caller in place of a fault when that substring is found.
     */
    public static final int AGENT_VERSION_NOT_SUPPORTED = 20021;

    public WS1AssistServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void getWS1AssistAgentStatus(SessionId id, Future<WS1AssistAgentStatus> f) {
        try {
            ViewAPIContext apiCtx = ViewAPIContext.get();
            WS1AssistManager mgr = new WS1AssistManager(apiCtx);
            f.set(mgr.getWS1AssistAgentStatus(id));
        } catch (UnexpectedFault e) {
            // A fault with a null cause string, or one without the marker, is passed to the future
            // unchanged.
            if (e.getCauseString() != null && e.getCauseString().contains(INVALID_OP_CODE_ERROR_STRING)) {
                // The operation is not supported by the agent; return agent version not supported
                WS1AssistAgentStatus status = new WS1AssistAgentStatus();
                status.setStatusCode(AGENT_VERSION_NOT_SUPPORTED);
                f.set(status);
            } else {
                FaultUtil.setExceptionInFuture(f, e);
            }
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void getWS1AssistAgentId(WS1AssistSessionSpec sessionInfo, Future<WS1AssistAgentId> f) {
        try {
            ViewAPIContext apiCtx = ViewAPIContext.get();
            WS1AssistManager mgr = new WS1AssistManager(apiCtx);
            f.set(mgr.getWS1AssistAgentId(sessionInfo));
        } catch (UnexpectedFault e) {
            if (e.getCauseString() != null && e.getCauseString().contains(INVALID_OP_CODE_ERROR_STRING)) {
                // The operation is not supported by the agent; return agent version not supported
                WS1AssistAgentId agentId = new WS1AssistAgentId();
                // Here the code goes into the agent ID's error code, and the agent ID itself stays
                // unset.
                agentId.setErrorCode(AGENT_VERSION_NOT_SUPPORTED);
                f.set(agentId);
            } else {
                FaultUtil.setExceptionInFuture(f, e);
            }
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
