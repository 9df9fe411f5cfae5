/*
 * Fetches a remote assistance ticket for a session and records an audit event for the attempt. A
 * local session is checked against the caller's REMOTE_ASSISTANCE privilege and its user and
 * machine names are read from the local session store. A federated session needs federation
 * initialised and a global privilege on one of its access groups, and its user name comes back in
 * the operation result. Both paths run the same REMOTEASSISTANT helpdesk operation and read the
 * ticket from the "TICKET" entry. The finally block then sends a success or failure event, even
 * when an exception is propagating.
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
 * Internal Server API class for the ViewPod.RemoteAssistantTicket interface.
 */
public class RemoteAssistantTicketManager {
    private static final Logger log = Logger.getLogger(RemoteAssistantTicketManager.class);

    /**
     * Timeout handed to helpdeskOperation: 100 * 1000 = 100000, which is 100 seconds in the
     * millisecond unit the name states.
     */
    private static final int TIME_OUT_MS = 100 * 1000;

    /**
     * A single static event logger is shared by every manager instance.
     */
    private final static ViewAPIEventLogger events = new ViewAPIEventLogger();

    /**
     * Store of local session records, used only on the local path to look up user and machine
     * names.
     */
    private final DALObjectStore localSessionStore;

    private ViewAPIContext ctx;

    /**
     * Create an instance of the ticket manager
     *
     * @param ctx the API context from which the request originates.
     */
    public RemoteAssistantTicketManager(ViewAPIContext ctx) {
        this.ctx = ctx;
        // The store is resolved from this request's DAL context, so a manager is tied to the
        // context it was built with.
        localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(this.ctx.getDALContext());
    }

    /**
     * Get the Remote assistant ticket.
     *
     * @param sessionId the identifier of the session for which the ticket is requested
     *
     * @return the remote assistant ticket, or null if none was returned.
     */
    public String get(SessionId sessionId) {
        final SessionIdX x = new SessionIdX(sessionId);

        if (log.isDebugEnabled()) {
            log.debug("Getting Remote assistant ticket for session with id " + x.getInternalId() + " in cluster: "
                    + x.getHostingClusterId());
        }

        // These stay null until their branch reaches the step that sets them, so a failure early
        // in the try leaves them null in the event.
        String userName = null;
        String machineName = null;
        String podName = null;

        // success becomes true only when a ticket entry is found, so an exception or a missing
        // entry produces a failure event.
        boolean success = false;
        try {
            String ticket = null;
            Map<String, Object> result = null;
            HashMap<String, Object> paramMap = new HashMap<>();

            if (x.isLocalSession()) {
                // The privilege check runs before the session lookup, so a refused caller gets the
                // exception and a failure event whose user and machine names are null.
                PermissionUtil.enforceEntityPrivilege(ctx, sessionId, AdminPrivilege.REMOTE_ASSISTANCE,
                    "Insufficient privilege to get remote assistant ticket");

                DALObjectStore.DALPartialObject sessionPO = localSessionStore.get(x.getInternalId());

                userName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
                machineName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_MACHINENAME);

                // The parameter map is empty because this operation needs no arguments.
                result = new LocalScopeSession(ctx).helpdeskOperation(x, HelpdeskOperationCode.REMOTEASSISTANT,
                    paramMap, TIME_OUT_MS);
            } else {
                // Federated path: the call fails here if pod federation is not initialised, before
                // any lookup.
                FederationUtil.enforcePodFederationInitialized();

                List<GlobalAccessGroupId> sessionGAGs = new SessionManager(ctx).getSessionGAGs(x);

                FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(ctx, sessionGAGs,
                    AdminPrivilege.FEDERATED_SESSIONS_MANAGE,
                    "Insufficient privilege to get remote assistant ticket for this non-local session");

                // The pod name is resolved before the operation, so a failure event from a failing
                // operation still carries it.
                podName = PodManager.getPodNameFromId(new PodIdX(x.getHostingClusterId()));

                final String userKey = EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name();

                result = new GlobalScopeSession(ctx).helpdeskOperation(x, HelpdeskOperationCode.REMOTEASSISTANT,
                    paramMap, TIME_OUT_MS);

                // For non-local sessions the end-user name is read from the result under the event
                // attribute's enum name; an absent key gives null.
                userName = (result.containsKey(userKey)) ? result.get(userKey).toString() : null;
            }

            // A null result or one without "TICKET" returns null with no exception, but still
            // counts as a failure for the event.
            if (result != null && result.containsKey("TICKET")) {
                ticket = (String) result.get("TICKET");
                success = true;
            }

            return ticket;

        } finally {
            Event event;
            // Local events carry user and machine names, and the error log also fires when an
            // early failure left them unread.
            if (x.isLocalSession()) {
                EventType eventType = (success) ? EventType.VLSI_REMOTE_ASSISTANCE
                    : EventType.VLSI_REMOTE_ASSISTANCE_FAILED;
                event = events.create(eventType, ctx);
                event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
                event.put(EventAttribute.PROP_MACHINE_NAME, machineName);

                if (userName == null || machineName == null) {
                    log.error("Cannot get username or machine name of the session : " + x.getInternalId()
                            + " from local session store.");
                }
            } else {
                // A federated failure event omits the user name; both federated outcomes record
                // the pod name.
                if (success) {
                    EventType eventType = EventType.VLSI_FEDERATED_REMOTE_ASSISTANCE;
                    event = events.create(eventType, ctx);
                    event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
                } else {
                    EventType eventType = EventType.VLSI_FEDERATED_REMOTE_ASSISTANCE_FAILED;
                    event = events.create(eventType, ctx);
                }
                event.put(EventAttribute.PROP_POD_NAME, podName);
            }
            // Every event records the session's internal id and is sent from finally, whatever the
            // outcome.
            event.put(EventAttribute.PROP_SESSION_ID, x.getInternalId());

            events.send(event);
        }
    }

}
