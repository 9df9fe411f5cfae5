/*
 * Handles two helpdesk actions on remote applications within a session: reading the S4B pairing
 * mode and ending an application by id. The pairing mode goes through
 * HelpDeskOperationUtil.callOperation. Ending an application does its own privilege and scope
 * checks, sends END_APPLICATION to the local or global session scope, parses the returned
 * application map and always records an audit event. For local sessions the user and machine names
 * come from the classic session store opened in the constructor. For non-local sessions the user
 * name comes from the response and the pod name from the pod manager.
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
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.Performance;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.PodManager;
import com.solbevo.vdi.vlsi.server.users.session.GlobalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.LocalScopeSession;
import com.solbevo.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.session.SessionManager;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteApplicationManager {

    private static final Logger log = Logger.getLogger(RemoteApplicationManager.class);
    private static final String S4B_PAIRING_MODE_KEY_NAME = "s4b_pairing_mode";
    private static final String APPLICATION_KEY_NAME = "application";

    /**
     * One static event logger is shared by all instances and used only to create and send the
     * end-application events.
     */
    private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
    /**
     * Store for classic local sessions, bound to the DAL context of the request's API context;
     * endApplication reads the session's user and machine names from it.
     */
    private final DALObjectStore localSessionStore;
    private ViewAPIContext ctx;

    public RemoteApplicationManager(ViewAPIContext apiCtx) {
        this.ctx = apiCtx;
        this.localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
    }

    /**
     * Returns the string form of the value under "s4b_pairing_mode". If the result is null or
     * lacks that key, it logs a warning and returns null.
     */
    public String getS4BPairingMode(SessionId id) {
        SessionIdX idX = new SessionIdX(id);
        log.debug("Getting s4b pairing mode for session with id {} in cluster: {}",
            idX.getInternalId(), idX.getHostingClusterId());
        Map<String, Object> result = HelpDeskOperationUtil.callOperation(ctx, idX, HelpdeskOperationCode.S4B_PAIRING_MODE, new HashMap<>());
        if (result != null && result.containsKey(S4B_PAIRING_MODE_KEY_NAME)) {
            String s4bPairingMode = result.get(S4B_PAIRING_MODE_KEY_NAME).toString();
            return s4bPairingMode;
        }
        log.warn("Could not get s4b pairing mode for session with id {}", id.toString());
        return null;
    }

    /**
     * Turns the "application" entry of the response, a map of string keys to string values, into a
     * statistics object. Known keys set the process id, name, status, description and application
     * id; other keys are logged and skipped, and absent keys leave their field unset. Returns null
     * when the entry is missing. A cast or parse failure, such as "process_id" holding "abc", is
     * wrapped as an unexpected fault.
     */
    private Performance.RemoteApplicationStatistics parseEndApplicationResponse(Map<String, Object> endApplicationResponse) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, String> applicationStatisticsMap = (Map<String, String>) endApplicationResponse.get(APPLICATION_KEY_NAME);
            if (applicationStatisticsMap == null) {
                log.error("Failed to get application info for the killed application");
                return null;
            }
            final Performance.RemoteApplicationStatistics remoteApplicationStatistics = new Performance.RemoteApplicationStatistics();
            applicationStatisticsMap.forEach((k,v) -> {
                switch(k) {
                    case "process_id":
                        remoteApplicationStatistics.setProcessId(Long.parseLong(v));
                        break;
                    case "name":
                        remoteApplicationStatistics.setName(v);
                        break;
                    case "status":
                        remoteApplicationStatistics.setStatus(v);
                        break;
                    case "description":
                        remoteApplicationStatistics.setDescription(v);
                        break;
                    case "application_id":
                        remoteApplicationStatistics.setApplicationId(v);
                        break;
                    default:
                        log.warn("Unexpected metric " + k);
                }
            });
            return remoteApplicationStatistics;
        }
        catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Unexpected fault when parsing end application response data");
        }
    }

   /**
    * Ends one application and records the outcome; the application id is sent to the session under
    * the "applicationId" parameter. Exceptions still propagate to the caller, but the finally
    * block sends an event first.
    */
   public void endApplication(SessionId sessionId, String applicationId) {
       SessionIdX idX = new SessionIdX(sessionId);
      if (log.isDebugEnabled()) {
         log.debug("Ending application for session with id " +
               idX.getInternalId() + " in cluster: " + idX.getHostingClusterId());
      }
      HashMap<String, Object> paramMap = new HashMap<>();
      String userName = null;
      String machineName = null;
      String podName = null;
      // success becomes true only after the response has been parsed. Any failure before that,
      // including a privilege fault, therefore produces a failure event.
      boolean success = false;
      Map<String, Object> result = null;
      // Starts as an empty string so the event always has a description, even when the call fails
      // or the response lacks application info.
      String applicationDescription = "";
      paramMap.put("applicationId", applicationId);
      try {
          if (idX.isLocalSession()) {
              // A local session needs MANAGE_REMOTE_PROCESS on the session itself. Unlike
              // HelpDeskOperationUtil, there is no federated-privilege fallback here.
              PermissionUtil.enforceEntityPrivilege(ctx, idX, AdminPrivilege.MANAGE_REMOTE_PROCESS, "Insufficient privilege to end the remote application");
              // For local session, get the user name and machine name from the local session store
              DALObjectStore.DALPartialObject sessionPO = this.localSessionStore.get(idX.getInternalId());
              userName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
              machineName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_MACHINENAME);
              result = new LocalScopeSession(ctx).helpdeskOperation(idX, HelpdeskOperationCode.END_APPLICATION, paramMap, 0);
          } else {
              // Non local session
              FederationUtil.enforcePodFederationInitialized();
              List<GlobalAccessGroupId> sessionGAGs = new SessionManager(ctx).getSessionGAGs(idX);
              FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_MANAGE, "Insufficient privilege to end the remote application for this non-local session");
              // The pod name is resolved from the hosting cluster id before the operation runs, so
              // a failure event can still carry it.
              podName = PodManager.getPodNameFromId(new PodIdX(idX.getHostingClusterId()));
              // For non-local session, user name is obtained from the response.
              String userKey = EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name();
              result = new GlobalScopeSession(ctx).helpdeskOperation(idX, HelpdeskOperationCode.END_APPLICATION, paramMap, 0);
              // Global scope session returns the user name as well for the event added in the backend
              userName = result.containsKey(userKey) ? result.get(userKey).toString() : null;
          }
          Performance.RemoteApplicationStatistics remoteApplicationStatistics = parseEndApplicationResponse(result);
          // A null statistics object, from a response without the "application" entry, still
          // counts as success, with an empty description.
          applicationDescription = (remoteApplicationStatistics == null ? "" : remoteApplicationStatistics.getDescription());
          success = true;
      } finally {
          Event event;
          // Local events use one type pair for success and failure and always carry the user and
          // machine names. Both names are null if the failure came before the store lookup, and
          // that case is also logged as an error. For example, a privilege fault leaves both names
          // null, sends VLSI_KILLAPPLICATION_FAILED and logs the error.
          if(idX.isLocalSession()) {
              EventType eventType = success ? EventType.VLSI_KILLEDAPPLICATION : EventType.VLSI_KILLAPPLICATION_FAILED;
              event = events.create(eventType, ctx);
              event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
              event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
              if (userName == null || machineName == null) {
                  log.error("Cannot get username or machine name of the session : " + idX.getInternalId() + " from local session store.");
              }
          } else {
              // A federated success event adds the user name from the response, while a failure
              // event omits it. Both carry the pod name, which is null if the failure came before
              // it was resolved.
              if (success) {
                  EventType eventType = EventType.VLSI_FEDERATED_KILLEDAPPLICATION;
                  event = events.create(eventType, ctx);
                  event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, userName);
              } else {
                  EventType eventType = EventType.VLSI_FEDERATED_KILLAPPLICATION_FAILED;
                  event = events.create(eventType, ctx);
              }
              event.put(EventAttribute.PROP_POD_NAME, podName);
          }
          // Adding application id and the description which comes from the response
          event.put(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_ID, applicationId);
          event.put(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION, applicationDescription);
          event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
          events.send(event);
      }
   }
}
