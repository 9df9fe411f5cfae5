/*
 * Ends a process inside a desktop session on an administrator's request and records an audit event
 * for the attempt. After checking the process fields, it splits on where the session lives. A
 * local session needs the MANAGE_REMOTE_PROCESS entity privilege and supplies user and machine
 * names from the local session store. A session in another pod needs federation and
 * FEDERATED_SESSIONS_MANAGE on one of its access groups. Both paths send the END_PROCESS helpdesk
 * operation, and the finally block sends a success or failure event that names the process.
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
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.RemoteProcess;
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

public class RemoteProcessManager
{
   private static final Logger log = Logger.getLogger(RemoteProcessManager.class);
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Opened once per manager from the context's DAL context and read only for local sessions.
    */
   private final DALObjectStore localSessionStore;
   private ViewAPIContext ctx;

   public RemoteProcessManager(ViewAPIContext context)
   {
      this.ctx = context;
      this.localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(this.ctx.getDALContext());
   }

   /**
    * Package-private. Returns false for rejected input and true once the operation call returns;
    * otherwise it throws after the failure event is sent.
    */
   boolean endProcess(SessionId sessionId, RemoteProcess.RemoteProcessBase process)
   {
      SessionIdX id = new SessionIdX(sessionId);
      if (log.isDebugEnabled())
      {
         log.debug("Ending remote process for session with id " + id.getInternalId() + " in cluster: " + id.getHostingClusterId());
      }
      Map<String, Object> paramMap = new HashMap<>();
      // Validation runs before the try, so rejected input is only logged and sends no event. A
      // processId of 0 passes, but a createTime of 0 or below is refused, as is a null name.
      if (process.processId < 0L || process.createTime <= 0L || process.name == null)
      {
         log.warn("Invalid parameters, passed parameters are processId: " + process.processId + " process name: " + process.name
               + " process create time: " + process.createTime);
         return false;
      }

      // The three values reach the helpdesk operation under these keys, with the numbers boxed as
      // Long.
      paramMap.put("processId", Long.valueOf(process.processId));
      paramMap.put("createTime", Long.valueOf(process.createTime));
      paramMap.put("processName", process.name);

      String userName = null;
      String machineName = null;
      String podName = null;
      boolean success = false;
      try
      {
         if (id.isLocalSession())
         {
            PermissionUtil.enforceEntityPrivilege(ctx, id, AdminPrivilege.MANAGE_REMOTE_PROCESS,
               "Insufficient privilege to end the remote process");
            // If it's a local session, then the logged in user and the machine name can also be obtained from the store.
            DALObjectStore.DALPartialObject sessionPO = this.localSessionStore.get(id.getInternalId());
            userName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
            machineName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_MACHINENAME);
            (new LocalScopeSession(this.ctx)).helpdeskOperation(id, HelpdeskOperationCode.END_PROCESS, paramMap, 0);
         }
         else
         {
            FederationUtil.enforcePodFederationInitialized();
            List<GlobalAccessGroupId> sessionGAGs = new SessionManager(this.ctx).getSessionGAGs(id);
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(this.ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_MANAGE,
               "Insufficient privilege to end the remote proess for this non-local session");
            // Resolved before the operation so that a failed federated event still names the pod.
            podName = PodManager.getPodNameFromId(new PodIdX(id.getHostingClusterId()));
            String userKey = EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name();
            Map<String, Object> result = (new GlobalScopeSession(this.ctx)).helpdeskOperation(id, HelpdeskOperationCode.END_PROCESS, paramMap, 0);
            // For a remote session, the display name comes from the operation result, keyed by the
            // enum constant's name.
            userName = result.containsKey(userKey) ? (result.get(userKey)).toString() : null;
         }
         // Reached only when no check or call threw, so success marks every run that ends without
         // an exception.
         success = true;
         return true;
      }
      finally
      {

         Event event;
         // Local events carry the user and machine name and log an error when either is missing,
         // as happens when the privilege check throws. Federated events carry the pod and, on
         // success, the display name.
         if (id.isLocalSession())
         {
            EventType eventType = success ? EventType.VLSI_KILLEDPROCESS : EventType.VLSI_KILLPROCESS_FAILED;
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
               EventType eventType = EventType.VLSI_FEDERATED_KILLEDPROCESS;
               event = events.create(eventType, ctx);
               event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
            }
            else
            {
               EventType eventType = EventType.VLSI_FEDERATED_KILLPROCESS_FAILED;
               event = events.create(eventType, ctx);
            }
            event.put(EventAttribute.PROP_POD_NAME, podName);
         }

         // The process id, process name and session id are added on both paths; the long id is
         // narrowed to an Integer for the event.
         event.put(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_ID, Integer.valueOf((int) process.processId));
         event.put(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME, process.name);
         event.put(EventAttribute.PROP_SESSION_ID, id.getInternalId());
         events.send(event);
      }
   }
}
