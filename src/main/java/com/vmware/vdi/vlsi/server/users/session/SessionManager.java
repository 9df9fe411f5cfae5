/*
 * Carries out administrator actions on sessions: reading a local summary view, disconnecting,
 * resetting or restarting, logging off, and sending messages. Each single-session method checks
 * whether the session id is local and routes it to one of two paths. A local session gets a
 * privilege check that can fall back to federated privileges through the session's global access
 * groups, and its record is read for the names that go into audit events. Any other session needs
 * a federated privilege on one of its access groups and an initialized pod federation, and its pod
 * name comes from a per-instance cache. The disconnect, logoff and send-message methods send an
 * audit event after success and also on failure before rethrowing. The bulk methods call the
 * single methods once per id and report the combined outcome through a BulkOperationTracker.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.DesktopOperationType;
import com.vmware.vdi.sessionclientapi.FarmImp;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.constants.vdi.users.SessionConstants;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.PodManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.users.SessionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * An instance is bound to the context passed to its constructor, and keeps a pod-name cache for
 * its own lifetime.
 */
public class SessionManager {
   private static final Logger log = Logger.getLogger(SessionManager.class);
   /**
    * Shared, stateless reader that copies fields from a stored local session record into a
    * SessionLocalSummaryView.
    */
   private static final SessionUtil.SessionLocalSummaryViewUtil LOCAL_SESSION_UTIL =
         new SessionUtil.SessionLocalSummaryViewUtil();
   /**
    * Builds and dispatches the audit events recorded for each session action.
    */
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Caller context, used for privilege checks, for opening the session store and as the source of
    * each audit event.
    */
   private ViewAPIContext ctx;
   /**
    * Local session records keyed by a session's internal id, opened once in the constructor from
    * the classic session entity definition.
    */
   private final DALObjectStore localSessionStore;
   /**
    * Pod id to pod name, filled lazily by getPodNameFromCachedId. Entries are never removed, so a
    * name is looked up at most once per pod per instance.
    */
   private Map<PodIdX, String> podId2NameMap;

   public SessionManager(ViewAPIContext context) {
      ctx = context;
      // The store is tied to this context's DAL context, so every local read made through this
      // instance uses it.
      localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(
            ctx.getDALContext());
      podId2NameMap = new HashMap<>();
   }

   /**
    * Callers that have already enforced permission (disconnect, sessionOperation, sendMessage)
    * pass checkPrivilege false so the privilege is not checked twice. A session id that is not
    * local is rejected with an invalid-request fault instead of being looked up.
    */
   public Session.SessionLocalSummaryView getLocalSummaryView(SessionId id, boolean checkPrivilege) {

      SessionIdX idX = new SessionIdX(id);
      if (log.isDebugEnabled()) {
         log.debug("getting local session summary view with id " + idX.getInternalId() + " on cluster: " + idX.getHostingClusterId());
      }
      if (idX.isLocalSession()) {
         if (checkPrivilege) {
            // Viewing needs DESKTOP_VIEW, or FEDERATED_SESSIONS_VIEW on one of the session's
            // access groups when the local privilege is missing.
            enforcePermissionOnLocalSession("view", idX,
                  AdminPrivilege.DESKTOP_VIEW, AdminPrivilege.FEDERATED_SESSIONS_VIEW);
         }

         try {
            // A missing record raises ObjectNotFound, which the catch below turns into an
            // entity-not-found fault carrying SESSION_NOT_FOUND.
            DALObjectStore.DALPartialObject po = localSessionStore.get(idX.getInternalId());

            Session.SessionLocalSummaryView view = new Session.SessionLocalSummaryView();
            // The entity definition tells the reader which stored attributes map to which view
            // fields.
            LOCAL_SESSION_UTIL.read(view, SessionEntityDefinition.CLASSIC_SESSION_ENTITY, po);

            return view;
         } catch (ObjectNotFound onf) {
            // Translate from an DAL originating exception to a VLSI originating exception
            throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.SESSION_NOT_FOUND.name(), idX,
                  "Session EntityId not found.");
         }
      } else {
         throw FaultUtil.createInvalidRequest("Session %s is not a local session", idX.getId());
      }
   }

   /**
    * Local path: permission check, then a summary read for the user and machine names, then a
    * state check, then the disconnect itself. Federated path: privilege on the session's access
    * groups, a federation check and the pod name, then the remote request. Either path sends
    * exactly one audit event.
    */
   public void disconnect(SessionId id) {
      SessionIdX idX = new SessionIdX(id);
      if (log.isDebugEnabled()) {
         log.debug("Disconnecting session with id " + idX.getInternalId() + " on cluster: " + idX.getHostingClusterId());
      }
      // These start as null and are filled only as far as the try gets. A failure before the
      // summary read therefore leaves them out of the failure event.
      String userName = null;
      String machineName = null;
      String podName = null;
      // Still false in the catch block, so the failure branch always picks the failed event type.
      // It is set to true only once the try block has completed.
      boolean success = false;
      try {
         if (idX.isLocalSession()) {
            // For local sessions, we always need session details and GAG information as we need to check privilege before sending the request
            enforcePermissionOnLocalSession(
                  "disconnect", idX, AdminPrivilege.DESKTOP_MANAGE_VDI_SESSION,
                  AdminPrivilege.FEDERATED_SESSIONS_MANAGE);

            // The permission was enforced just above, so the view is read without a second check.
            Session.SessionLocalSummaryView sessionSV = getLocalSummaryView(idX, false);
            userName = sessionSV.getNamesData().getUserName();
            machineName = sessionSV.namesData.machineOrRDSServerName;
            // Compared with the literal state string. A session already in that state gets an
            // invalid-state fault with SESSION_ALREADY_DISCONNECTED, and that fault is audited as
            // a failed disconnect by the catch below.
            if ("DISCONNECTED".equals(sessionSV.getSessionData().getSessionState())) {
               throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.SESSION_ALREADY_DISCONNECTED.name(),
                     id, "Session is already disconnected");
            }
            new LocalScopeSession(ctx).disconnect(idX);
         } else {
            // Returns null when pod federation is not initialized, or when no matching global view
            // or access groups are found. Note that the privilege check runs before the federation
            // check below.
            List<GlobalAccessGroupId> sessionGAGs = getSessionGAGs(idX);
            // For federated session we need to enforce that the current user has
            // appropriate federated privileges for at least one of the users
            // object it belongs to (so that the user is authorized to manage it)
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(
                  ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_MANAGE);

            // Make sure that pod federation is initialized
            FederationUtil.enforcePodFederationInitialized();

            // Resolved before the remote request, so a failure in the request still carries the
            // pod name in its audit event.
            podName = getPodNameFromCachedId(new PodIdX(idX.getHostingClusterId()));

            new GlobalScopeSession(ctx).disconnect(idX);
         }
      } catch (Throwable e) {
         Event event;

         // Log audit event for disconnect failure
         if (idX.isLocalSession()) {
            // success is false at this point, so this example with a failing local disconnect
            // yields ADMIN_DESKTOP_SESSION_DISCONNECT_FAILED.
            EventType eventType = (success)? EventType.ADMIN_DESKTOP_SESSION_DISCONNECTED :
                  EventType.ADMIN_DESKTOP_SESSION_DISCONNECT_FAILED;
            event = events.create(eventType, ctx);
            event.put(EventAttribute.PROP_OBJECT_ID, idX.getInternalId());
            if (userName != null) {
               event.put(EventAttribute.PROP_USER_NAME, userName);
            }
            if (machineName != null) {
               event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
            }
         } else {
            EventType eventType = (success)? EventType.VLSI_FEDERATED_DESKTOP_SESSION_DISCONNECT_REQUEST_SENT :
                  EventType.VLSI_FEDERATED_DESKTOP_SESSION_DISCONNECT_REQUEST_SEND_FAILED;
            event = events.create(eventType, ctx);
            // podName is still null if the failure happened before the lookup, for example when
            // the federated privilege was denied.
            event.put(EventAttribute.PROP_POD_NAME, podName);
            event.put(EventAttribute.PROP_POD_ID, idX.getHostingClusterId().getId());
         }
         // Both scopes record the session's internal id, whichever branch built the event.
         event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
         events.send(event);

         throw e;
      }
      // Reached only when the try block finished without throwing.
      success = true;

      Event event;
      // Log audit event for disconnect success
      if (idX.isLocalSession()) {
         // success is true here, so a local disconnect records ADMIN_DESKTOP_SESSION_DISCONNECTED.
         EventType eventType = (success)? EventType.ADMIN_DESKTOP_SESSION_DISCONNECTED :
               EventType.ADMIN_DESKTOP_SESSION_DISCONNECT_FAILED;
         event = events.create(eventType, ctx);
         event.put(EventAttribute.PROP_OBJECT_ID, idX.getInternalId());
         if (userName != null) {
            event.put(EventAttribute.PROP_USER_NAME, userName);
         }
         if (machineName != null) {
            event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
         }
      } else {
         // The federated event records only that the request was sent, not that the remote pod
         // completed it.
         EventType eventType = (success)? EventType.VLSI_FEDERATED_DESKTOP_SESSION_DISCONNECT_REQUEST_SENT :
               EventType.VLSI_FEDERATED_DESKTOP_SESSION_DISCONNECT_REQUEST_SEND_FAILED;
         event = events.create(eventType, ctx);
         event.put(EventAttribute.PROP_POD_NAME, podName);
         event.put(EventAttribute.PROP_POD_ID, idX.getHostingClusterId().getId());
      }
      event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
      events.send(event);
   }

   /**
    * Shared by resetSessions and restartSessions, which pass RESET and RESTART. The switches below
    * map only those two values to event types. For a local session the order is: base privilege,
    * then FORENSICS if the machine is held, then rejection of RDS, unmanaged and application
    * sessions.
    */
   public void sessionOperation(SessionId id, DesktopOperationType operation) {
      SessionIdX idX = new SessionIdX(id);
      if (log.isDebugEnabled()) {
         log.debug(operation + " desktop with session " + idX.getInternalId() +
               " on cluster " + idX.getHostingClusterId());
      }
      String machineName = null;
      String podName = null;
      boolean success = false;
      try {
         if (idX.isLocalSession()) {
            // A local reset or restart needs DESKTOP_REBOOT, or FEDERATED_SESSIONS_MANAGE on one
            // of the session's access groups.
            enforcePermissionOnLocalSession(
                  operation.name(), idX, AdminPrivilege.DESKTOP_REBOOT, AdminPrivilege.FEDERATED_SESSIONS_MANAGE);

            // Get the local session to find out if this is a session to a machine
            // as we might need to validate for FORENSICS privilege if the machine
            // is part of a held pool
            try {
               Session.SessionLocalSummaryView sessionSV = getLocalSummaryView(idX, false);
               machineName = sessionSV.namesData.machineOrRDSServerName;
               // The machine is taken from the view's reference data and checked against
               // DesktopTracker. When it is held, FORENSICS is required on top of the privilege
               // checked above.
               if (isHeldMachine(sessionSV.referenceData.machine)) {
                  PermissionUtil.enforcePrivilege(ctx, idX, AdminPrivilege.FORENSICS,
                        "Insufficient privilege to " + operation + " this local session");
               }
               String desktopType = sessionSV.namesData.desktopType;
               // StringUtils.equals is null-safe, so a view with no desktop type passes this
               // check.
               if (StringUtils.equals(desktopType, "RDS")) {
                  throw FaultUtil.createInvalidRequest("Cannot " + operation + " an RDS desktop session");
               }

               // The three rejections run only after the privilege checks, so a caller without
               // FORENSICS on a held machine gets a privilege fault first.
               String desktopSource = sessionSV.namesData.desktopSource;
               if (StringUtils.equals(desktopSource, "UNMANAGED")) {
                  throw FaultUtil.createInvalidRequest("Cannot " + operation + " an unmanaged machine");
               }

               String sessionType = sessionSV.sessionData.sessionType;
               if (StringUtils.equals(sessionType, "APPLICATION")) {
                  throw FaultUtil.createInvalidRequest("Cannot " + operation + " an application session");
               }

               // Runs only after all the checks above have passed.
               new LocalScopeSession(ctx).sessionOperation(idX, operation);
            } catch (ObjectNotFound onf) {
               // Translate from an DAL originating exception to a VLSI originating exception
               throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.SESSION_NOT_FOUND.name(), idX,
                     "Session not found");
            }
         } else {
            // Same federated gate as disconnect: a privilege on at least one access group, then
            // federation initialized, then the pod name.
            List<GlobalAccessGroupId> sessionGAGs = getSessionGAGs(idX);
            // For federated session we need to enforce that the current user has
            // appropriate federated privileges for at least one of the users
            // object it belongs to (so that the user is authorized to manage it)
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(
                  ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_MANAGE);

            // Make sure that pod federation is initialized
            FederationUtil.enforcePodFederationInitialized();

            podName = getPodNameFromCachedId(new PodIdX(idX.getHostingClusterId()));

            new GlobalScopeSession(ctx).sessionOperation(idX, operation);
         }
      } catch (Throwable e) {
         // The switch sets the type for RESET and RESTART.
         EventType eventType = null;
         Event event;

         // Log audit event for session operation failure
         if (idX.isLocalSession()) {
            switch (operation) {
               case RESET:
                  eventType = (success) ? EventType.ADMIN_DESKTOP_SESSION_RESET :
                        EventType.ADMIN_DESKTOP_SESSION_RESET_FAILED;
                  break;
               case RESTART:
                  eventType = (success) ? EventType.ADMIN_DESKTOP_SESSION_RESTARTED :
                        EventType.ADMIN_DESKTOP_SESSION_RESTART_FAILED;
                  break;
            }

            // Unlike disconnect and logoff, a local reset or restart event carries the machine
            // name but no user name or object id.
            event = events.create(eventType, ctx);
            if (machineName != null) {
               event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
            }
         } else {
            switch (operation) {
               case RESET:
                  eventType = (success) ? EventType.VLSI_FEDERATED_DESKTOP_SESSION_RESET_REQUEST_SENT :
                        EventType.VLSI_FEDERATED_DESKTOP_SESSION_RESET_REQUEST_SEND_FAILED;
                  break;
               case RESTART:
                  eventType = (success) ? EventType.VLSI_FEDERATED_DESKTOP_SESSION_RESTART_REQUEST_SENT :
                        EventType.VLSI_FEDERATED_DESKTOP_SESSION_RESTART_REQUEST_SEND_FAILED;
                  break;
            }

            event = events.create(eventType, ctx);
            event.put(EventAttribute.PROP_POD_NAME, podName);
            event.put(EventAttribute.PROP_POD_ID, idX.getHostingClusterId().getId());
         }
         event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
         events.send(event);

         throw e;
      }
      // Marks completion so that the switches below choose the success event types.
      success = true;

      EventType eventType = null;
      Event event;
      // Log audit event for session operation success
      if (idX.isLocalSession()) {
         switch (operation) {
            case RESET:
               eventType = (success) ? EventType.ADMIN_DESKTOP_SESSION_RESET :
                     EventType.ADMIN_DESKTOP_SESSION_RESET_FAILED;
               break;
            case RESTART:
               eventType = (success) ? EventType.ADMIN_DESKTOP_SESSION_RESTARTED :
                     EventType.ADMIN_DESKTOP_SESSION_RESTART_FAILED;
               break;
         }
         // With RESET and a local session this creates ADMIN_DESKTOP_SESSION_RESET.
         event = events.create(eventType, ctx);
         if (machineName != null) {
            event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
         }
      } else {
         switch (operation) {
            case RESET:
               eventType = (success) ? EventType.VLSI_FEDERATED_DESKTOP_SESSION_RESET_REQUEST_SENT :
                     EventType.VLSI_FEDERATED_DESKTOP_SESSION_RESET_REQUEST_SEND_FAILED;
               break;
            case RESTART:
               eventType = (success) ? EventType.VLSI_FEDERATED_DESKTOP_SESSION_RESTART_REQUEST_SENT :
                     EventType.VLSI_FEDERATED_DESKTOP_SESSION_RESTART_REQUEST_SEND_FAILED;
               break;
         }
         event = events.create(eventType, ctx);
         event.put(EventAttribute.PROP_POD_NAME, podName);
         event.put(EventAttribute.PROP_POD_ID, idX.getHostingClusterId().getId());
      }
      event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
      events.send(event);
   }

   /**
    * Converts the public machine id to its internal id and asks the DesktopTracker singleton
    * whether that machine is held.
    */
   private boolean isHeldMachine(MachineId machineId) {
      return DesktopTracker.getInstance().isMachineHeld(new MachineIdX(machineId).getInternalId());
   }

   public void logoff(SessionId id) {
      // Passing false means a locked session is not forced to end.
      logoff(id, false);
   }

   public void logoffForced(SessionId id) {
      // Passing true asks for a locked session to be terminated too.
      logoff(id, true);
   }

   /**
    * Follows the same pattern as disconnect, with two differences. The user and machine names are
    * read straight from the stored record's attributes instead of from a summary view. There is
    * also no session-state check before logging off.
    */
   private void logoff(SessionId id, boolean terminateLockedSession) {
      SessionIdX idX = new SessionIdX(id);
      if (log.isDebugEnabled()) {
         log.debug("Logging off session with id " + idX.getInternalId() + " and terminateLockedSession " +
               terminateLockedSession + " on cluster " + idX.getHostingClusterId());
      }
      String userName = null;
      String machineName = null;
      String podName = null;
      boolean success = false;
      try {
         if (idX.isLocalSession()) {
            // For local sessions, we always need session details and GAG information as we need to check privilege before sending the request
            enforcePermissionOnLocalSession("logoff", idX,
                  AdminPrivilege.DESKTOP_MANAGE_VDI_SESSION, AdminPrivilege.FEDERATED_SESSIONS_MANAGE);

            try {
               // The read and the logoff share one try, so a missing record raises
               // SESSION_NOT_FOUND and logoff is never called.
               DALObjectStore.DALPartialObject sessionPO = localSessionStore.get(idX.getInternalId());
               // Stored attributes come back untyped and are cast to String. These values feed
               // only the audit event.
               userName = (String)sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
               machineName = (String)sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_MACHINENAME);
               // terminateLockedSession is passed through unchanged from logoff or logoffForced.
               new LocalScopeSession(ctx).logoff(idX, terminateLockedSession);
            } catch (ObjectNotFound onf) {
               // Translate from an DAL originating exception to a VLSI originating exception
               throw FaultUtil.createEntityNotFoundWithErrorCode(ErrorCodes.ERROR_CODES.SESSION_NOT_FOUND.name(), idX,
                     "Session not found");
            }
         } else {
            List<GlobalAccessGroupId> sessionGAGs = getSessionGAGs(idX);
            // For federated session we need to enforce that the current user has
            // appropriate federated privileges for at least one of the users
            // object it belongs to (so that the user is authorized to manage it)
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(
                  ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_MANAGE);

            // Make sure that pod federation is initialized
            FederationUtil.enforcePodFederationInitialized();

            // The pod name is cached per pod, so repeated federated logoffs to the same pod look
            // it up once.
            podName = getPodNameFromCachedId(new PodIdX(idX.getHostingClusterId()));

            new GlobalScopeSession(ctx).logoff(idX, terminateLockedSession);
         }
      } catch (Throwable e) {
         Event event;

         // Log audit event for logoff failure
         if (idX.isLocalSession()) {
            // Local logoff failure yields ADMIN_DESKTOP_SESSION_LOGOFF_FAILED, with any names read
            // before the failure.
            EventType eventType = (success)? EventType.ADMIN_DESKTOP_SESSION_LOGOFF :
                  EventType.ADMIN_DESKTOP_SESSION_LOGOFF_FAILED;
            event = events.create(eventType, ctx);
            event.put(EventAttribute.PROP_OBJECT_ID, idX.getInternalId());
            if (userName != null) {
               event.put(EventAttribute.PROP_USER_NAME, userName);
            }
            if (machineName != null) {
               event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
            }
         } else {
            EventType eventType = (success)? EventType.VLSI_FEDERATED_DESKTOP_SESSION_LOGOFF_REQUEST_SENT :
                  EventType.VLSI_FEDERATED_DESKTOP_SESSION_LOGOFF_REQUEST_SEND_FAILED;
            event = events.create(eventType, ctx);
            event.put(EventAttribute.PROP_POD_NAME, podName);
            event.put(EventAttribute.PROP_POD_ID, idX.getHostingClusterId().getId());
         }
         event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
         events.send(event);

         throw e;
      }
      // Marks completion so the block below records the logoff event itself rather than its
      // failure.
      success = true;

      Event event;
      // Log audit event for logoff success
      if (idX.isLocalSession()) {
         EventType eventType = (success)? EventType.ADMIN_DESKTOP_SESSION_LOGOFF :
               EventType.ADMIN_DESKTOP_SESSION_LOGOFF_FAILED;
         event = events.create(eventType, ctx);
         event.put(EventAttribute.PROP_OBJECT_ID, idX.getInternalId());
         if (userName != null) {
            event.put(EventAttribute.PROP_USER_NAME, userName);
         }
         if (machineName != null) {
            event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
         }
      } else {
         EventType eventType = (success)? EventType.VLSI_FEDERATED_DESKTOP_SESSION_LOGOFF_REQUEST_SENT :
               EventType.VLSI_FEDERATED_DESKTOP_SESSION_LOGOFF_REQUEST_SEND_FAILED;
         event = events.create(eventType, ctx);
         event.put(EventAttribute.PROP_POD_NAME, podName);
         event.put(EventAttribute.PROP_POD_ID, idX.getHostingClusterId().getId());
      }
      event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
      events.send(event);
   }

   /**
    * The message type is validated before the local or federated branch is chosen. An unknown type
    * therefore fails with an invalid-argument fault for every session and is audited as a failed
    * send.
    */
   public void sendMessage(SessionId id, String msgType, String message) {
      SessionIdX idX = new SessionIdX(id);
      if (log.isDebugEnabled()) {
         log.debug("Sending message to session with id " + idX.getInternalId() + " on cluster " + idX.getHostingClusterId());
      }
      String userName = null;
      String machineName = null;
      String podName = null;
      boolean success = false;
      try {
         // The check runs against the SessionMessageType values. A rejected type leaves the names
         // and podName null in the failure event.
         if (!SessionConstants.SessionMessageType.contains(msgType)) {
            // Validate the message type
            throw FaultUtil.createInvalidArgument("msgType", "Invalid message type");
         }

         if (idX.isLocalSession()) {
            enforcePermissionOnLocalSession(
                  "send a message to", idX, AdminPrivilege.DESKTOP_MANAGE_VDI_SESSION,
                  AdminPrivilege.FEDERATED_SESSIONS_MANAGE);
            // Read with checkPrivilege false, because the permission was enforced on the line
            // above.
            Session.SessionLocalSummaryView sessionSV = getLocalSummaryView(idX, false);

            userName = sessionSV.getNamesData().getUserName();
            machineName = sessionSV.namesData.machineOrRDSServerName;
            // The names captured above are recorded in the audit event, whether the send succeeds
            // or fails.
            new LocalScopeSession(ctx).sendMessage(idX, msgType, message);
         } else {
            List<GlobalAccessGroupId> sessionGAGs = getSessionGAGs(idX);
            // For federated session we need to enforce that the current user has
            // appropriate federated privileges for at least one of the users
            // object it belongs to (so that the user is authorized to manage it)
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(
                  ctx, sessionGAGs, AdminPrivilege.FEDERATED_SESSIONS_MANAGE);

            // Make sure that pod federation is initialized
            FederationUtil.enforcePodFederationInitialized();

            podName = getPodNameFromCachedId(new PodIdX(idX.getHostingClusterId()));

            // msgType and message are forwarded unchanged to the remote pod.
            new GlobalScopeSession(ctx).sendMessage(idX, msgType, message);
         }
      } catch (Throwable e) {
         Event event;

         // Log audit event for send message failure
         if (idX.isLocalSession()) {
            EventType eventType = (success)? EventType.ADMIN_SESSION_SENDMSG :
                  EventType.ADMIN_SESSION_SENDMSG_FAILED;
            event = events.create(eventType, ctx);
            event.put(EventAttribute.PROP_OBJECT_ID, idX.getInternalId());
            if (userName != null) {
               event.put(EventAttribute.PROP_USER_NAME, userName);
            }
            if (machineName != null) {
               event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
            }
         } else {
            EventType eventType = (success)? EventType.VLSI_FEDERATED_DESKTOP_SESSION_SEND_MESSAGE_REQUEST_SENT :
                  EventType.VLSI_FEDERATED_DESKTOP_SESSION_SEND_MESSAGE_REQUEST_SEND_FAILED;
            event = events.create(eventType, ctx);
            event.put(EventAttribute.PROP_POD_NAME, podName);
            event.put(EventAttribute.PROP_POD_ID, idX.getHostingClusterId().getId());
         }
         // The message text is recorded in the event for both scopes and both outcomes.
         event.put(EventAttribute.PROP_SESSION_MESSAGE, message);
         event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
         events.send(event);

         throw e;
      }
      success = true;

      Event event;
      // Log audit event for send message success
      if (idX.isLocalSession()) {
         EventType eventType = (success)? EventType.ADMIN_SESSION_SENDMSG :
               EventType.ADMIN_SESSION_SENDMSG_FAILED;
         event = events.create(eventType, ctx);
         event.put(EventAttribute.PROP_OBJECT_ID, idX.getInternalId());
         if (userName != null) {
            event.put(EventAttribute.PROP_USER_NAME, userName);
         }
         if (machineName != null) {
            event.put(EventAttribute.PROP_MACHINE_NAME, machineName);
         }
      } else {
         EventType eventType = (success)? EventType.VLSI_FEDERATED_DESKTOP_SESSION_SEND_MESSAGE_REQUEST_SENT :
               EventType.VLSI_FEDERATED_DESKTOP_SESSION_SEND_MESSAGE_REQUEST_SEND_FAILED;
         event = events.create(eventType, ctx);
         event.put(EventAttribute.PROP_POD_NAME, podName);
         event.put(EventAttribute.PROP_POD_ID, idX.getHostingClusterId().getId());
      }
      // On success the message text goes into the event as well, just as in the failure branch.
      event.put(EventAttribute.PROP_SESSION_MESSAGE, message);
      event.put(EventAttribute.PROP_SESSION_ID, idX.getInternalId());
      events.send(event);
   }

   /**
    * Each id is handled independently: a failure on one id is recorded and the loop carries on
    * with the next. Only Exception is caught here, so an Error raised by a single call ends the
    * loop and propagates.
    */
   public void disconnectSessions(SessionId[] ids)
         throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker =
            new BulkOperationTracker<Void>(ids);

      for (SessionId id : ids) {
         try {
            // disconnect itself sends the audit event for this id, whatever the outcome.
            disconnect(id);
            opTracker.addSuccess();
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      // The tracker decides from the recorded successes and exceptions whether to raise the
      // declared PartialFailureFault with this message.
      opTracker.checkForFault("Not all sessions disconnected successfully");
   }

   public void logoffSessions(SessionId[] ids)
         throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker =
            new BulkOperationTracker<Void>(ids);

      for (SessionId id : ids) {
         try {
            // This is the non-forced logoff, so locked sessions are not terminated.
            logoff(id);
            opTracker.addSuccess();
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.checkForFault("Not all sessions logged off successfully");
   }

   public void logoffSessionsForced(SessionId[] ids)
         throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker =
            new BulkOperationTracker<Void>(ids);

      for (SessionId id : ids) {
         try {
            // The forced variant ends the session even when it is locked.
            logoffForced(id);
            opTracker.addSuccess();
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.checkForFault("Not all sessions logged off successfully");
   }

   public void resetSessions(SessionId[] ids)
         throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker =
            new BulkOperationTracker<Void>(ids);

      for (SessionId id : ids) {
         try {
            // Every reset in the batch follows the same local and federated checks as a single
            // reset.
            sessionOperation(id, DesktopOperationType.RESET);
            opTracker.addSuccess();
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.checkForFault("Not all sessions reset successfully");
   }

   public void restartSessions(SessionId[] ids)
         throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker =
            new BulkOperationTracker<Void>(ids);

      for (SessionId id : ids) {
         try {
            // RESTART selects the restart event types inside sessionOperation.
            sessionOperation(id, DesktopOperationType.RESTART);
            opTracker.addSuccess();
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.checkForFault("Not all sessions restarted successfully");
   }

   public void sendMessages(SessionId[] ids, String msgType, String message)
         throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker =
            new BulkOperationTracker<Void>(ids);

      for (SessionId id : ids) {
         try {
            // msgType is validated again for every id, so an invalid type records one failure per
            // session.
            sendMessage(id, msgType, message);
            opTracker.addSuccess();
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.checkForFault("Not all messages sent successfully");
   }

   /**
    * For example, the first call for pod P asks PodManager and stores P's name, and later calls
    * for P return the stored value. Because containsKey is checked rather than the value, a null
    * name is cached and returned too.
    */
   private String getPodNameFromCachedId(PodIdX podIdX) {
      // The lookup relies on PodIdX equality, so two PodIdX built from the same hosting cluster id
      // resolve to the same entry.
      if (podId2NameMap.containsKey(podIdX)) {
         return podId2NameMap.get(podIdX);
      }

      String podName = PodManager.getPodNameFromId(podIdX);
      podId2NameMap.put(podIdX, podName);
      return podName;
   }

   /**
    * Returns null when pod federation is not initialized, when no global view matches the id, or
    * when that view has no reference data or access groups. Callers treat null and an empty list
    * alike.
    */
   public List<GlobalAccessGroupId> getSessionGAGs(SessionIdX idX) {
      // If pod federation was not set up, then gag info is absent.
      if (!FederationUtil.isPodFederationInitialized()) {
         return null;
      }
      GlobalSessionQueryService.QuerySpec spec = new GlobalSessionQueryService.QuerySpec();
      // The query is narrowed by hosting pod, by the user SID derived from the session's internal
      // id, and by the session itself.
      spec.pod = idX.getHostingClusterId();
      // FarmImp extracts the user's SID from the internal session id, so the query never has to
      // read the local session record.
      spec.user = new UserOrGroupIdX(FarmImp.getUserSIDFromSessionId(idX.getInternalId()));
      spec.session = idX;

      List<Session.SessionGlobalSummaryView> sessionGlobalSummaryViews =
            new GlobalScopeSession(ctx).queryGlobalSummaryView(new GlobalSessionQueryUtils.GlobalSessionQueryFilter(spec));

      // Assume there is only one session from a given session id.
      Optional<Session.SessionGlobalSummaryView> session =
            sessionGlobalSummaryViews.stream().filter(sessionGlobalSummaryView ->
                  new SessionIdX(sessionGlobalSummaryView.getId()).equals(idX)).findFirst();

      if (session.isPresent() && session.get().getReferenceData() != null
            && session.get().getReferenceData().globalAccessGroups != null) {
         // Arrays.asList gives a fixed-size list backed by the view's array.
         return Arrays.asList(session.get().getReferenceData().globalAccessGroups);
      }

      return null;
   }

   /**
    * A caller who holds the local privilege on the session passes at once, without any global
    * query. Otherwise the session's access groups decide: with none, the local privilege is
    * enforced with the operation's message; with some, the federated privilege must hold on at
    * least one group.
    */
   public void enforcePermissionOnLocalSession(String operation, SessionIdX idX,
         AdminPrivilege localPrivilege, AdminPrivilege federatedPrivielege) {
      // if the operator does not have the local privilege to perform the operation,
      // then we enforce the federation permission.
      if (!PermissionUtil.checkEntityPrivilege(ctx, idX, localPrivilege)) {
         // Queried only on the fallback path, because it requires a global session query.
         List<GlobalAccessGroupId> sessionGAGs = getSessionGAGs(idX);
         if (sessionGAGs == null || sessionGAGs.isEmpty()) {
            // For example, an operation of "logoff" produces the message "Insufficient privilege
            // to logoff this local session".
            PermissionUtil.enforceEntityPrivilege(ctx, idX, localPrivilege,
                  "Insufficient privilege to " + operation + " this local session");
         } else {
            // Holding the federated privilege on any one group is enough to let the local
            // operation proceed.
            FederationUtil.enforceGlobalPrivilegeForAtLeastOneEntity(
                  ctx, sessionGAGs, federatedPrivielege,
                  "Insufficient privilege to " + operation + " this local session");
         }
      }
   }
}
