/*
 * Ends a process inside a user's session and records an audit event for the attempt. The process
 * parameters are validated first, and invalid ones return false with no remote call and no event.
 * Valid ones are packed into a parameter map and sent as an END_PROCESS helpdesk operation. Local
 * sessions are checked against MANAGE_REMOTE_PROCESS and named from the local session store.
 * Federated sessions are checked against a global privilege on their access groups and named from
 * the operation result. A success or failure event is always sent from finally, and exceptions
 * still propagate to the caller.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.RemoteProcess;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.PodManager;
import com.vmware.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.LocalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.vmware.vdi.vlsi.server.users.session.SessionManager;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Internal Server API class for the ViewPod.RemoteProcess interface.
 */
public class RemoteProcessManager {
    private static final Logger log = Logger.getLogger(RemoteProcessManager.class);

    /**
     * A single static event logger is shared by all instances.
     */
    private final static ViewAPIEventLogger events = new ViewAPIEventLogger();

    /**
     * Local session store resolved from the request's DAL context, read only when the session is
     * local.
     */
    private final DALObjectStore localSessionStore;

    private ViewAPIContext ctx;

    /**
     * Create an instance of the remote process manager
     *
     * @param ctx the API context from which the request originates.
     */
    public RemoteProcessManager(ViewAPIContext ctx) {
        this.ctx = ctx;
        localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(this.ctx.getDALContext());
    }

    /**
     * Kill remote process for a session
     *
     * @param sessionId the identifier of the session
     * @param process the process to end
     * @return false if the process parameters are invalid, true otherwise
     */
    boolean endProcess(SessionId sessionId, RemoteProcess.RemoteProcessBase process) {
        final SessionIdX x = new SessionIdX(sessionId);

        if (log.isDebugEnabled()) {
            log.debug("Ending remote process for session with id " + x.getInternalId() + " in cluster: "
                    + x.getHostingClusterId());
        }

        HashMap<String, Object> paramMap = new HashMap<>();
        // Validation example: processId -1, createTime 0 or a null name each return false at once;
        // processId 0 with createTime 1 passes.
        if (process.processId < 0 || process.createTime <= 0 || process.name == null) {
            log.warn("Invalid parameters, passed parameters are processId: " + process.processId + " process name: "
                    + process.name + " process create time: " + process.createTime);
            return false;
        }
        // These keys carry the process id, creation time and name into the END_PROCESS operation.
        paramMap.put("processId", process.processId);
        paramMap.put("createTime", process.createTime);
        paramMap.put("processName", process.name);

        String userName = null;
        String machineName = null;
        String podName = null;
        // success is set only after the operation returns without throwing, and the finally block
        // reads it to pick the event type.
        boolean success = false;

        try {
            if (x.isLocalSession()) {
                // The privilege is enforced before the session record is read, so a refusal leaves
                // user and machine names null in the failure event.
                PermissionUtil.enforceEntityPrivilege(ctx, x, AdminPrivilege.MANAGE_REMOTE_PROCESS,
                    "Insufficient privilege to end the remote process");

                DALObjectStore.DALPartialObject sessionPO = localSessionStore.get(x.getInternalId());

                userName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
                machineName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_MACHINENAME);
                // Timeout 0 is passed here, and the local result is not inspected.
                new LocalScopeSession(ctx).helpdeskOperation(x, HelpdeskOperationCode.END_PROCESS, paramMap, 0);
            } else {
                // enforce global scope privilege on SessionGAGs associated with the session
                FederationUtil.enforcePodFederationInitialized();

                // Federated path: the caller must hold FEDERATED_SESSIONS_MANAGE on at least one
                // of the session's global access groups.
                List<GlobalAccessGroupId> sessionGAGs = new SessionManager(ctx).getSessionGAGs(x);

                FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(ctx, sessionGAGs,
                    AdminPrivilege.FEDERATED_SESSIONS_MANAGE,
                    "Insufficient privilege to end the remote proess for this non-local session");

                // The pod name is resolved before the operation so that a failure event can still
                // report it.
                podName = PodManager.getPodNameFromId(new PodIdX(x.getHostingClusterId()));

                final String userKey = EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name();

                Map<String, Object> result = new GlobalScopeSession(ctx).helpdeskOperation(x,
                    HelpdeskOperationCode.END_PROCESS, paramMap, 0);
                // The end-user name comes from the federated result under the attribute's enum
                // name; a missing key leaves it null.
                userName = (result.containsKey(userKey)) ? result.get(userKey).toString() : null;
            }

            // Any call that returns without an exception counts as success, whatever the remote
            // result contains.
            success = true;
        } finally {
            Event event;
            if (x.isLocalSession()) {
                // Local events carry user and machine names; an error is logged if either is
                // missing, including after an early failure.
                EventType eventType = (success) ? EventType.VLSI_KILLEDPROCESS : EventType.VLSI_KILLPROCESS_FAILED;
                event = events.create(eventType, ctx);
                event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
                event.put(EventAttribute.PROP_MACHINE_NAME, machineName);

                if (userName == null || machineName == null) {
                    log.error("Cannot get username or machine name of the session : " + x.getInternalId()
                            + " from local session store.");
                }
            } else {
                if (success) {
                    EventType eventType = EventType.VLSI_FEDERATED_KILLEDPROCESS;
                    event = events.create(eventType, ctx);
                    event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
                } else {
                    // The federated failure event records no user name, only the pod name added
                    // below.
                    EventType eventType = EventType.VLSI_FEDERATED_KILLPROCESS_FAILED;
                    event = events.create(eventType, ctx);
                }
                event.put(EventAttribute.PROP_POD_NAME, podName);
            }
            // Process id and name come from the validated input, so they appear in both success
            // and failure events.
            event.put(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_ID, (int) process.processId);
            event.put(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME, process.name);
            event.put(EventAttribute.PROP_SESSION_ID, x.getInternalId());

            // The event is sent in finally, before any exception from the try continues to the
            // caller.
            events.send(event);
        }
        // Reached only when the try finished normally, so callers get false only for invalid
        // parameters and otherwise true or a thrown fault.
        return true;
    }

}
