/*
 * Runs the two WS1 Assist helpdesk operations for a desktop session and turns their string-valued
 * responses into API objects. getWS1AssistAgentStatus sends one operation through the shared
 * helpdesk helper and maps the supported flag or error code to a status code. getWS1AssistAgentId
 * validates the request, enforces the remote-assistance privilege, and sends the operation through
 * the local or the global session scope depending on where the session lives. It records a
 * helpdesk event unless a nonzero error code comes back. Each instance keeps the API context and a
 * local session store taken from it.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.WS1Assist;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.LocalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WS1AssistManager {

    private static final Logger log = Logger.getLogger(WS1AssistManager.class);
    private static final String TAG_NAME_ERROR_CODE = "ErrorCode";
    private static final String TAG_NAME_SUPPORTED = "WS1RemoteHelpSupported";
    private static final String TAG_NAME_AGENT_ID = "WS1RemoteHelpAgentId";
    /**
     * The event logger is shared by all instances and used only to record agent ID lookups that
     * did not fail.
     */
    private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
    private ViewAPIContext ctx;
    private final DALObjectStore localSessionStore;

    public WS1AssistManager(ViewAPIContext context) {
        ctx = context;
        // This store of locally hosted sessions is used only to read the end user's name for the
        // event.
        this.localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
    }

    public WS1Assist.WS1AssistAgentStatus getWS1AssistAgentStatus(SessionId id) {
        SessionIdX idX = new SessionIdX(id);
        log.debug("Getting Workspace ONE Assist agent status for session {} in cluster {}", idX.getInternalId(),
                idX.getHostingClusterId());
        Map<String, Object> result = HelpDeskOperationUtil.callOperation(ctx, idX,
                HelpdeskOperationCode.WS1_ASSIST_AGENT_STATUS, new HashMap<String, Object>());
        // A response without WS1RemoteHelpSupported yields null rather than a status.
        if ((result == null) || !result.containsKey(TAG_NAME_SUPPORTED)) {
            log.warn("failed to get Workspace ONE Assist agent status for operation {}",
                    HelpdeskOperationCode.WS1_ASSIST_AGENT_STATUS);
            return null;
        }
        WS1Assist.WS1AssistAgentStatus agentStatus = new WS1Assist.WS1AssistAgentStatus();
        String supported = (String) result.get(TAG_NAME_SUPPORTED);
        // Values arrive as strings; a non-numeric value makes parseInt throw
        // NumberFormatException, which the server layer passes to the caller's future.
        int value = Integer.parseInt(supported);
        // A supported flag of 1 maps to status 0 whatever the ErrorCode. Supported 0 with
        // ErrorCode 5 gives status 5, and supported 0 with no ErrorCode gives null.
        if (value == 1) {
            agentStatus.setStatusCode(0);
            return agentStatus;
        }
        if (result.containsKey(TAG_NAME_ERROR_CODE)) {
            String errorCode = (String) result.get(TAG_NAME_ERROR_CODE);
            agentStatus.setStatusCode(Integer.parseInt(errorCode));
            return agentStatus;
        }
        log.debug("failed to get Workspace ONE Assist agent status code");
        return null;
    }

    public WS1Assist.WS1AssistAgentId getWS1AssistAgentId(WS1Assist.WS1AssistSessionSpec sessionSpec) {
        SessionId id = sessionSpec.getSessionId();

        // The session id and all three WS1 parameters must be non-empty; otherwise null is
        // returned before any privilege check or remote call.
        if ((id == null) || StringUtils.isEmpty(sessionSpec.getCustomerId())
                || StringUtils.isEmpty(sessionSpec.getTenantId())
                || StringUtils.isEmpty(sessionSpec.getWs1AssistServerUrl())) {
            log.debug("invalid session spec to get Workspace ONE Assist agent ID {}", sessionSpec);
            return null;
        }
        SessionIdX idX = new SessionIdX(id);
        log.debug("Getting Workspace ONE Assist agent id  for session {} in cluster {}", idX.getInternalId(),
                idX.getHostingClusterId());
        String userName = null;
        Map<String, Object> result = null;
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("customerID", sessionSpec.customerId);
        paramMap.put("tenantID", sessionSpec.getTenantId());
        paramMap.put("ws1ServerURL", sessionSpec.getWs1AssistServerUrl());
        // The privilege is enforced for the target session before either operation is sent, so a
        // caller without remote-assistance rights triggers no agent call and no event.
        PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.REMOTE_ASSISTANCE, "Insufficient privilege to get Workspace ONE Assist agent ID");

        // Local sessions take the user name from the local store. Remote sessions require pod
        // federation and take it from the response's end-user key, which can leave it null.
        if (idX.isLocalSession()) {
            DALObjectStore.DALPartialObject sessionPO = localSessionStore.get(idX.getInternalId());
            userName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
            result = new LocalScopeSession(ctx).helpdeskOperation(idX, HelpdeskOperationCode.WS1_ASSIST_AGENT_ID, paramMap, 0);

        } else {
            FederationUtil.enforcePodFederationInitialized();
            String userKey = EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name();
            result = new GlobalScopeSession(ctx).helpdeskOperation(idX, HelpdeskOperationCode.WS1_ASSIST_AGENT_ID, paramMap, 0);
            userName = (result != null && result.containsKey(userKey)) ? result.get(userKey).toString() : null;
        }

        if (result == null) {
            log.warn("failed to get Workspace ONE Assist agent ID for helpdesk operation {}",
                    HelpdeskOperationCode.WS1_ASSIST_AGENT_ID);
            return null;
        }
        WS1Assist.WS1AssistAgentId agentId = new WS1Assist.WS1AssistAgentId();
        // The agent ID stays unset when the key is absent, yet the object is still returned and an
        // event sent unless an error code says otherwise.
        if (result.containsKey(TAG_NAME_AGENT_ID)) {
            agentId.setAgentId((String) result.get(TAG_NAME_AGENT_ID));
        }

        // A nonzero error code returns early with no event, while zero or a missing code is
        // treated as success.
        if (result.containsKey(TAG_NAME_ERROR_CODE)) {
            agentId.setErrorCode(Integer.parseInt((String) result.get(TAG_NAME_ERROR_CODE)));
            if (agentId.getErrorCode() != 0) {
                log.debug("failed to get Workspace ONE Assist agent ID, error code : {}", agentId.getErrorCode());
                return agentId;
            }
        }
        {
            // The event records the end user as the target, the acting administrator's display
            // name and the internal session id.
            Event event = events.create(EventType.HELPDESK_GET_WS1_ASSIST_AGENT_ID, ctx);
            // target for this operation is End User
            event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
            event.put(EventAttribute.PROP_USER_DISPLAY, ctx.getVDIContext().getUserContext().getUserDisplayName());
            event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
            events.send(event);
        }

        return agentId;
    }
}
