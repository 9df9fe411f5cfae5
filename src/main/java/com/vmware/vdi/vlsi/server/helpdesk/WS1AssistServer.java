/*
 * Exposes the Workspace ONE Assist API as a managed object. Each call builds a WS1AssistManager
 * from the current thread's ViewAPIContext, runs the lookup and delivers the result or the fault
 * through the supplied Future. An UnexpectedFault whose cause mentions an invalid opcode becomes a
 * normal result carrying AGENT_VERSION_NOT_SUPPORTED instead of a fault.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.WS1Assist;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class WS1AssistServer extends ManagedObjectBase implements WS1Assist {
  public static final String INVALID_OP_CODE_ERROR_STRING = "Invalid opcode";
  /**
   * Code placed in the status or error field when the agent rejects the opcode.
   */
  public static final int AGENT_VERSION_NOT_SUPPORTED = 20021;

  public WS1AssistServer(String moId, AdapterServer server) {
    super(moId, server);
  }

  public void getWS1AssistAgentStatus(SessionId id,
                                     Future<WS1AssistAgentStatus> f) {
    try {
      ViewAPIContext apiCtx = ViewAPIContext.get();
      WS1AssistManager mgr = new WS1AssistManager(apiCtx);
      // A null from the manager is passed on as the Future's value, not as a fault.
      f.set(mgr.getWS1AssistAgentStatus(id));
    } catch(UnexpectedFault e) {
      // agents that do not know the opcode report an unsupported version
      if(e.getCauseString() != null && e.getCauseString().contains(INVALID_OP_CODE_ERROR_STRING)) {
        WS1AssistAgentStatus status = new WS1AssistAgentStatus();
        status.setStatusCode(AGENT_VERSION_NOT_SUPPORTED);
        f.set(status);
      }   else {
        FaultUtil.setExceptionInFuture(f, e);
      }
    } catch (Throwable t) {
      // Every other throwable, including parse errors from the manager, is set as the Future's
      // exception, so the Future completes with the failure instead of being left unset.
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  public void getWS1AssistAgentId(WS1AssistSessionSpec sessionInfo,
                             Future<WS1AssistAgentId> f) {
    try {
        ViewAPIContext apiCtx = ViewAPIContext.get();
        WS1AssistManager mgr = new WS1AssistManager(apiCtx);
        f.set(mgr.getWS1AssistAgentId(sessionInfo));
    } catch(UnexpectedFault e) {
      // agents that do not know the opcode report an unsupported version
      if(e.getCauseString() != null && e.getCauseString().contains(INVALID_OP_CODE_ERROR_STRING)) {
        WS1AssistAgentId agentId = new WS1AssistAgentId();
        // Only the error code is filled in here; the agent id stays unset.
        agentId.setErrorCode(AGENT_VERSION_NOT_SUPPORTED);
        f.set(agentId);
      }   else {
        FaultUtil.setExceptionInFuture(f, e);
      }
    } catch (Throwable t) {
        FaultUtil.setExceptionInFuture(f, t);
    }
  }
}
