/*
 * Fetches a remote assistance ticket for a desktop session and records an audit event for every
 * attempt. A session in this pod is checked against the caller's entity privilege, and its user
 * and machine names are read from the local session store. A session hosted elsewhere needs
 * federation set up and a global privilege on at least one of its access groups. Both paths run
 * the REMOTEASSISTANT helpdesk operation, and the finally block sends a success or failure event
 * whether the ticket was found, missing or an exception was thrown.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.PodManager;
import com.solbevo.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.LocalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.session.SessionManager;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteAssistantTicketManager
{

   private static final Logger log = Logger.getLogger(RemoteAssistantTicketManager.class);
   /**
    * Timeout passed to both helpdesk operation calls: 100 * 1000 = 100000 milliseconds, which is
    * 100 seconds.
    */
   private static final int TIME_OUT_MS = 100 * 1000;
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Opened once per manager from the context's DAL context; only the local branch of get reads
    * it.
    */
   private final DALObjectStore localSessionStore;
   private ViewAPIContext ctx;

   public RemoteAssistantTicketManager(ViewAPIContext context)
   {
      this.ctx = context;
      this.localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Returns the ticket string, or null when the result has no TICKET entry. Privilege and
    * federation failures propagate as exceptions after the failure event has been sent.
    */
   public String get(SessionId sessionId)
   {
      SessionIdX id = new SessionIdX(sessionId);
      if (log.isDebugEnabled())
      {
         log.debug("Getting Remote assistant ticket for session with id " + id.getInternalId() + " in cluster: " + id.getHostingClusterId());
      }
      // Declared before the try so the finally block can put whatever was gathered into the event;
      // any value left unset is recorded as null.
      String userName = null;
      String machineName = null;
      String podName = null;
      boolean success = false;
      try
      {
         String ticket = null;
         Map<String, Object> result = null;

         // Stays empty: the remote assistance operation carries no parameters.
         Map<String, Object> paramMap = new HashMap<>();

         if (id.isLocalSession())
         {
            // A refused caller never reaches the store read, so the finally block sees null names,
            // logs the error line and sends the failed event.
            PermissionUtil.enforceEntityPrivilege(ctx, sessionId, AdminPrivilege.REMOTE_ASSISTANCE,
                  "Insufficient privilege to get remote assistant ticket");
            // If it's a local session, then the logged in user and the machine name can also be obtained from the store.
            DALObjectStore.DALPartialObject sessionPO = localSessionStore.get(id.getInternalId());
            userName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
            machineName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_MACHINENAME);
            result = (new LocalScopeSession(this.ctx)).helpdeskOperation(id, HelpdeskOperationCode.REMOTEASSISTANT, paramMap, TIME_OUT_MS);
         }
         else
         {
            FederationUtil.enforcePodFederationInitialized();
            List<GlobalAccessGroupId> sessionGAGs = new SessionManager(this.ctx).getSessionGAGs(id);
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(this.ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_MANAGE,
                  "Insufficient privilege to get remote assistant ticket for this non-local session");
            // The pod name is resolved before the operation runs, so a failed federated event
            // still carries the pod.
            podName = PodManager.getPodNameFromId(new PodIdX(id.getHostingClusterId()));
            String userKey = EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name();
            result = (new GlobalScopeSession(this.ctx)).helpdeskOperation(id, HelpdeskOperationCode.REMOTEASSISTANT, paramMap, TIME_OUT_MS);
            // For a remote session, the end user's display name comes from the operation result,
            // keyed by the enum constant's name, not from a store.
            userName = result.containsKey(userKey) ? (result.get(userKey)).toString() : null;
         }

         // success is set only here, so a call that returns without a TICKET entry is still logged
         // as a failure.
         if (result != null && result.containsKey("TICKET"))
         {
            ticket = (String) result.get("TICKET");
            success = true;
         }
         return ticket;
      }
      finally
      {
         Event event;
         // Local events use the VLSI_REMOTE_ASSISTANCE pair and carry the user and machine name.
         // Federated events carry the pod name and, only on success, the display name.
         if (id.isLocalSession())
         {
            EventType eventType = success ? EventType.VLSI_REMOTE_ASSISTANCE : EventType.VLSI_REMOTE_ASSISTANCE_FAILED;
            event = events.create(eventType, ctx);
            event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
            event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
            if (userName == null || machineName == null)
            {
               log.error("Cannot get username or machine name of the session : " + id.getInternalId() + " from local session store.");
            }
         }
         else
         {
            if (success)
            {
               EventType eventType = EventType.VLSI_FEDERATED_REMOTE_ASSISTANCE;
               event = events.create(eventType, ctx);
               event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
            }
            else
            {
               EventType eventType = EventType.VLSI_FEDERATED_REMOTE_ASSISTANCE_FAILED;
               event = events.create(eventType, ctx);
            }
            event.put(EventAttribute.PROP_POD_NAME, podName);
         }
         event.put(EventAttribute.PROP_SESSION_ID, id.getInternalId());
         events.send(event);
      }
   }
}
