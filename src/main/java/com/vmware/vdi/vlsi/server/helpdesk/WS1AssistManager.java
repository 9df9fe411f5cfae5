/*
 * Answers helpdesk questions about the Workspace ONE Assist agent in a desktop session by sending
 * helpdesk operation codes to the agent and turning the string map it returns into API result
 * objects. The status lookup goes through HelpDeskOperationUtil. The agent-id lookup first checks
 * the spec and enforces the remote-assistance privilege, then calls the agent through a
 * local-scope or global-scope session, depending on where the session lives. Both lookups read the
 * same tag names and parse their values from strings to integers. A successful agent-id lookup
 * also sends a helpdesk event naming the end user and the admin.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.WS1Assist;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.LocalScopeSession;
import com.vmware.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WS1AssistManager {
    private final static Logger log = Logger.getLogger(WS1AssistManager.class);
    /**
     * Keys read from the map the agent returns; their values arrive as strings and go through
     * Integer.parseInt, so a non-numeric value throws NumberFormatException out of the calling
     * method.
     */
    private static final String TAG_NAME_ERROR_CODE = "ErrorCode";
    private static final String TAG_NAME_SUPPORTED = "WS1RemoteHelpSupported";
    private static final String TAG_NAME_AGENT_ID = "WS1RemoteHelpAgentId";

    private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
    private ViewAPIContext ctx;
    private final DALObjectStore localSessionStore;

    public WS1AssistManager(ViewAPIContext ctx) {
        this.ctx   = ctx;
        // The classic session store is read only for local sessions, to find the session's user
        // name for the event.
        this.localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
    }

    /**
     * Notify agent to get status of WS1 Assist agent status code
     * @param id
     * @return WS1AssistAgentStatus
     */
    public WS1Assist.WS1AssistAgentStatus getWS1AssistAgentStatus(SessionId id) {
        SessionIdX idX = new SessionIdX(id);
        log.debug("Getting Workspace ONE Assist agent status for session {} in cluster {}", idX.getInternalId(), idX.getHostingClusterId());

        // The status operation needs no parameters, so an empty map is sent.
        Map<String, Object> result = HelpDeskOperationUtil.callOperation(ctx,
                idX,
                HelpdeskOperationCode.WS1_ASSIST_AGENT_STATUS,
                new HashMap<>()
        );
        // A missing support flag is handled like no answer at all: null is returned instead of a
        // status object.
        if(result == null || !result.containsKey(TAG_NAME_SUPPORTED)) {
            log.warn("failed to get Workspace ONE Assist agent status for operation {}", HelpdeskOperationCode.WS1_ASSIST_AGENT_STATUS);
            return null;
        }

        WS1Assist.WS1AssistAgentStatus agentStatus = new WS1Assist.WS1AssistAgentStatus();
        String supported = (String) result.get(TAG_NAME_SUPPORTED);
        int value = Integer.parseInt(supported);
        // A support flag of 1 maps to status code 0; e.g. {WS1RemoteHelpSupported: "1"} yields
        // code 0 even if an ErrorCode is also present.
        if(value == 1) {
            agentStatus.setStatusCode(0);
            return agentStatus;
        }
        // Any other flag value falls back to the agent's error code, e.g. {WS1RemoteHelpSupported:
        // "0", ErrorCode: "5"} yields code 5; with no ErrorCode the method returns null.
        if(result.containsKey(TAG_NAME_ERROR_CODE)) {
            String errorCode = (String) result.get(TAG_NAME_ERROR_CODE);
            agentStatus.setStatusCode(Integer.parseInt(errorCode));
            return agentStatus;
        }
        log.debug("failed to get Workspace ONE Assist agent status code");
        return null;
    }

    /**
     * Get the WS1 remote help agent id for given sessionId
     * @param sessionSpec
     * @return WS1AssistAgentId
     */
    public WS1Assist.WS1AssistAgentId getWS1AssistAgentId(WS1Assist.WS1AssistSessionSpec sessionSpec){
    	/* check the input validation */
        SessionId id = sessionSpec.getSessionId();
        // All four inputs are required; a null session id or an empty customer id, tenant id or
        // server URL returns null before any privilege check or agent call.
        if (id == null || StringUtils.isEmpty(sessionSpec.getCustomerId())
        		|| StringUtils.isEmpty(sessionSpec.getTenantId())
        		|| StringUtils.isEmpty(sessionSpec.getWs1AssistServerUrl())) { 
        	log.debug("invalid session spec to get Workspace ONE Assist agent ID {}", sessionSpec);
        	return null;
        }

        SessionIdX idX = new SessionIdX(id);
        log.debug("Getting Workspace ONE Assist agent id  for session {} in cluster {}", idX.getInternalId(), idX.getHostingClusterId());
        String userName = null;
        Map<String, Object> result = null;

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("customerID", sessionSpec.customerId);
        paramMap.put("tenantID", sessionSpec.getTenantId());
        paramMap.put("ws1ServerURL", sessionSpec.getWs1AssistServerUrl());
        // The privilege is enforced before any session lookup or agent call, so a caller without
        // remote-assistance rights gets a fault and no event is sent.
        PermissionUtil.enforcePrivilege(ctx, id, AdminPrivilege.REMOTE_ASSISTANCE, "Insufficient privilege to get Workspace ONE Assist agent ID");

        // Local sessions take the user name from the stored session record; global sessions take
        // it from the display-name attribute in the result map returned by the remote pod.
        if(idX.isLocalSession()) {
            DALObjectStore.DALPartialObject sessionPO = localSessionStore.get(idX.getInternalId());
            userName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
            result = new LocalScopeSession(ctx).helpdeskOperation(idX,
                    HelpdeskOperationCode.WS1_ASSIST_AGENT_ID,
                    paramMap ,
                    0);
        } else {
            // Global lookups need pod federation to be set up, and this check runs before the
            // remote helpdesk operation.
            FederationUtil.enforcePodFederationInitialized();
            String userKey = EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name();
            result = new GlobalScopeSession(ctx).helpdeskOperation(idX,
                    HelpdeskOperationCode.WS1_ASSIST_AGENT_ID,
                    paramMap,
                    0);
            userName = result.containsKey(userKey) ? result.get(userKey).toString() : null;
        }
        if(result == null) {
            log.warn("failed to get Workspace ONE Assist agent ID for helpdesk operation {}", HelpdeskOperationCode.WS1_ASSIST_AGENT_ID);
            return null;
        }
        WS1Assist.WS1AssistAgentId agentId = new WS1Assist.WS1AssistAgentId();
        if(result.containsKey(TAG_NAME_AGENT_ID)) {
            agentId.setAgentId((String) result.get(TAG_NAME_AGENT_ID));
        }
        // A non-zero error code returns the object at once with no event; an ErrorCode of "0" or
        // none falls through, e.g. {WS1RemoteHelpAgentId: "abc", ErrorCode: "0"} returns id "abc"
        // and sends one event.
        if(result.containsKey(TAG_NAME_ERROR_CODE)) {
            agentId.setErrorCode(Integer.parseInt((String) result.get(TAG_NAME_ERROR_CODE)));
            if(agentId.getErrorCode() != 0) {
                log.debug("failed to get Workspace ONE Assist agent ID, error code : {}", agentId.getErrorCode());
                return agentId;
            }
        }
        // The event records the end user, the admin's display name from the request context and
        // the session's internal id.
        Event event = events.create(EventType.HELPDESK_GET_WS1_ASSIST_AGENT_ID, ctx);
        event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
        event.put(EventAttribute.PROP_USER_DISPLAY, ctx.getVDIContext().getUserContext().getUserDisplayName());
        event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
        events.send(event);
        return agentId;
    }
}
