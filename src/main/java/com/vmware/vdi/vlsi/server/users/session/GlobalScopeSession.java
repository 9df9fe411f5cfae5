/*
 * Runs admin actions and queries against sessions spread across federated pods by going through
 * the LinkedModeBrokeringService singleton. The action methods (disconnect, logoff, sendMessage,
 * sessionOperation, helpdeskOperation) each pair the hosting cluster's internal id with the
 * session's internal id in a LinkedModeSessionId and turn a failure into a fault.
 * getGlobalSessionCount requires at least one filter and maps each pod's count to a success or
 * fault record. queryGlobalSummaryView first works out which folders the caller may see, then
 * fetches per-pod session field maps. It builds each view through createSessionFromMap, which
 * fills names and reference data, and keeps only views that pass hasPermission.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.linkedmode.ILinkedModeUtils;
import com.vmware.vdi.linkedmode.LinkedModeBrokeringService;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.DesktopOperationType;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.sessionclientapi.NoSuchSessionException;
import com.vmware.vdi.sessionclientapi.RemoteSession;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.cname.vdi.users.SessionCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalApplicationEntitlementManager;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.vmware.vdi.vlsi.server.resources.SessionAccessor;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.users.SessionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Concrete class to implement service interface for operations
 * against the sessions that live across the federated pods
 */
public class GlobalScopeSession implements ScopeAwareSession {

   // Constants
   private static final Logger log = Logger.getLogger(GlobalScopeSession.class);
   /**
    * Used only to derive the local-reference-data cname for the shared reader below.
    */
   private static final SessionCName.SessionGlobalSummaryViewCName SESSION_GLOBAL_SV_CNAME =
         new SessionCName.SessionGlobalSummaryViewCName();

   /**
    * Static, so one reader is shared by every instance; populateReferenceData uses it to copy DAL
    * fields into a SessionLocalReferenceData.
    */
   private static SessionUtil.SessionLocalReferenceDataUtil globalSessionLocalReferenceDataUtil =
      new SessionUtil.SessionLocalReferenceDataUtil(SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.cname());

   /**
    * Supplies the DAL context, the caller's user SID, and the permission lookups used by the query
    * methods.
    */
   private ViewAPIContext ctx;

   // Dal objectstore for the global session entity
   private DALObjectStore dtStore;

   /**
    * Used only in createSessionFromMap, to rewrite the user name of unauthenticated sessions.
    */
   private final UnauthenticatedAccessUserManager uaUserManager;

   /**
    * The DAL store is resolved once here from the context, so the context must be non-null at
    * construction.
    */
   public GlobalScopeSession(ViewAPIContext viewApiContext) {
      this.ctx = viewApiContext;
      this.dtStore = SessionEntityDefinition.GLOBAL_SESSION_ENTITY.getObjectStore(this.ctx.getDALContext());
      this.uaUserManager = new UnauthenticatedAccessUserManager(viewApiContext);
   }

   /**
    * A WinAuthException becomes a view runtime fault; both query methods call this inside their
    * try blocks, so there the catch wraps it again in an unexpected fault.
    */
   private String getAuthUserSID() {
      String userSid;
      try {
         userSid = this.ctx.getVDIContext().getUserContext().getUserSID();
      } catch (WinAuthException e) {
         throw FaultUtil.createViewRuntimeFault("Unable to retrieve User SID.  Error message: %s", e.getMessage());
      }
      return userSid;
   }

   /**
    * The disconnect reason is always the manual admin reason; callers cannot choose another.
    */
   @Override
   public void disconnect(SessionIdX idX) {
      if (null == idX) {
         throw new IllegalArgumentException("SessionIdX is null");
      }

      // Linked mode sessionId wrapping installationId
      LinkedModeBrokeringService.LinkedModeSessionId sessionId = new LinkedModeBrokeringService.LinkedModeSessionId(idX.getHostingClusterId().getInternalId(),
               idX.getInternalId());
      // A non-OK return code is thrown from inside the try, so the catch below also receives it
      // and rewraps it as an unexpected fault with the same message.
      try {
         RemoteSession.SessionDisconnectReason reason = RemoteSession.SessionDisconnectReason.DISCONNECT_ADMIN_MANUAL;
         LinkedModeBrokeringService.ReturnCode code = LinkedModeBrokeringService.getInstance().disconnectSession(sessionId, reason);
         if (code != LinkedModeBrokeringService.ReturnCode.OK) {
            throw FaultUtil.createViewRuntimeFault("Failed to disconnect session %s", idX.getId());
         }
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to disconnect session %s", idX.getId());
      }
   }

   /**
    * terminateLockedSession is passed unchanged to killSession; the error handling is the same as
    * in disconnect.
    */
   @Override
   public void logoff(SessionIdX idX, boolean terminateLockedSession) {
      if (null == idX) {
         throw new IllegalArgumentException("SessionIdX is null");
      }

       // Linked mode sessionId wrapping installationId
      LinkedModeBrokeringService.LinkedModeSessionId sessionId = new LinkedModeBrokeringService.LinkedModeSessionId(idX.getHostingClusterId().getInternalId(), idX.getInternalId());
      try {
         LinkedModeBrokeringService.ReturnCode code = LinkedModeBrokeringService.getInstance().killSession(sessionId, terminateLockedSession);
         if (code != LinkedModeBrokeringService.ReturnCode.OK) {
            throw FaultUtil.createViewRuntimeFault("Failed to logoff session %s", idX.getId());
         }
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to logoff session %s", idX.getId());
      }
   }

   /**
    * msgType picks the icon: "warning" or "error" (any case) pick those icons, and any other text
    * falls back to info.
    */
   @Override
   public void sendMessage(SessionIdX idX, String msgType, String message) {
      if (null == idX) {
         throw new IllegalArgumentException("SessionIdX is null");
      }

      LinkedModeBrokeringService.LinkedModeSessionId sessionId = new LinkedModeBrokeringService.LinkedModeSessionId(idX.getHostingClusterId().getInternalId(), idX.getInternalId());
      try {
         ILinkedModeUtils.IconType type = ILinkedModeUtils.IconType.ICON_INFO;
         // A null msgType throws here inside the try, so the caller gets an unexpected fault
         // rather than a NullPointerException.
         if (msgType.equalsIgnoreCase("warning")) {
            type = ILinkedModeUtils.IconType.ICON_WARNING;
         } else if (msgType.equalsIgnoreCase("error")) {
            type = ILinkedModeUtils.IconType.ICON_ERROR;
         }
         LinkedModeBrokeringService.ReturnCode code = LinkedModeBrokeringService.getInstance().sendMessage(sessionId, message, type);
         if (code != LinkedModeBrokeringService.ReturnCode.OK) {
            throw FaultUtil.createViewRuntimeFault("Failed to send message to session %s", idX.getId());
         }

      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to send message to session %s", idX.getId());
      }
   }

   /**
    * The operation's string form is placed into the fault message, so a failed call reports which
    * operation was attempted.
    */
   @Override
   public void sessionOperation(SessionIdX idX, DesktopOperationType operation) {
      if (null == idX) {
         throw new IllegalArgumentException("SessionIdX is null");
      }

      LinkedModeBrokeringService.LinkedModeSessionId sessionId = new LinkedModeBrokeringService.LinkedModeSessionId(idX.getHostingClusterId().getInternalId(), idX.getInternalId());
      try {
         LinkedModeBrokeringService.ReturnCode code = LinkedModeBrokeringService.getInstance().sessionOperation(sessionId, operation);
         if (code != LinkedModeBrokeringService.ReturnCode.OK) {
            throw FaultUtil.createViewRuntimeFault("Failed to " + operation + " session %s", idX.getId());
         }
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to " + operation + " session %s", idX.getId());
      }
   }

   /**
    * The global entitlement id wins when both it and the application entitlement id are set;
    * otherwise the application entitlement id is sent.
    */
   @Override
   public List<GlobalSessionQueryService.PodSessionCounter> getGlobalSessionCount(GlobalSessionQueryUtils.GlobalSessionQueryFilter filters) {
      String geOrGaeCN = filters.getGeInternalId() != null ? filters.getGeInternalId() : filters.getGaeInternalId();
      // Null, empty and whitespace-only values all count as blank. This check runs before the try,
      // so the invalid-request fault reaches the caller directly instead of being wrapped.
      if (StringUtils.isBlank(filters.getUserSID())
            && StringUtils.isBlank(filters.getHostingPodClusterId())
            && StringUtils.isBlank(filters.getBrokeringPodClusterId())
            && StringUtils.isBlank(geOrGaeCN)
            && StringUtils.isBlank(filters.getClientName())) {
         throw FaultUtil.createInvalidRequest("At least one query filtering parameter must be specific to count");
      }

      Map<String, Integer> map;
      try {
         // The caller's accessible global and application entitlements are sent with the query, so
         // the remote pods can limit what they count; the last argument is left null.
         Set<String> accessibleGes = new GlobalEntitlementManager(ctx).listGlobalEntitlements();
         Set<String> accessibleGaes = new GlobalApplicationEntitlementManager(ctx).listGlobalApplicationEntitlements();
         map = LinkedModeBrokeringService.getInstance().querySessionsSummary(
               getAuthUserSID(),
               filters.getUserSID(),
               filters.getHostingPodClusterId(),
               filters.getBrokeringPodClusterId(),
               filters.getClientName(),
               geOrGaeCN,
               accessibleGes,
               accessibleGaes,
               null);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to query session counts against remote pods for: %s", filters.toString());
      }

      // A null or empty reply produces an empty list, not a fault.
      List<GlobalSessionQueryService.PodSessionCounter> payload = new ArrayList<>();
      if (map == null || map.size() == 0) {
         if (log.isDebugEnabled()) {
            log.debug("InterPod api for session count returns an empty map for: " + filters.toString());
         }
         return payload;
      }

      Set<String> keys = map.keySet();
      // Each key is a pod id. A null or negative count becomes a failed entry with a server fault,
      // while zero is a valid count; for example {podA=5, podB=-1} gives podA success with count 5
      // and podB success false with a fault.
      for (String key : keys) {
         GlobalSessionQueryService.PodSessionCounter podSessionCount = new GlobalSessionQueryService.PodSessionCounter();
         podSessionCount.id = new PodIdX(key);

         Integer count = map.get(key);
         if (count == null) {
            // Process null objects if any
            if (log.isDebugEnabled()) {
               log.debug("InterPod api for session count return null for pod: " +  key + " Query filters: " + filters.toString());
            }
            podSessionCount.success = false;
            podSessionCount.fault = FaultUtil.createViewServerFault("Unable to retrieve session count for pod %s",
                  podSessionCount.id.getId());
         } else if (count < 0) {
            // Process count at target unable success
            if (log.isDebugEnabled()) {
               log.debug("InterPod api for session count return negative number: " + count + " for pod: " +  key + " Query filters: " + filters.toString());
            }
            podSessionCount.success = false;
            podSessionCount.fault = FaultUtil.createViewServerFault("Unable to retrieve session count for pod %s",
                  podSessionCount.id.getId());
         } else {
            podSessionCount.success = true;
            podSessionCount.count = count;
         }

         payload.add(podSessionCount);
      }

      return payload;
   }

   /**
    * Authorization is applied in this method after the remote query, because querySessions is not
    * given the accessible entitlement sets that the count query sends.
    */
   @Override
   public List<Session.SessionGlobalSummaryView> queryGlobalSummaryView(GlobalSessionQueryUtils.GlobalSessionQueryFilter filters)
   {
      // Authorization check -
      // Retrieve the local folders with DESKTOP_VIEW and the global folders with FEDERATED_SESSIONS_VIEW permission
      Set<String> localFolderDns = PermissionUtil.getPermittedLocalFolderDNs(ctx, Collections.singletonList(AdminPrivilege.DESKTOP_VIEW));
      // If either set is null, its root flag stays false and its id list stays null, which
      // hasPermission treats as no access through that kind of folder.
      Set<String> globalFolderDns = PermissionUtil.getPermittedGlobalFolderDNs(ctx, Collections.singletonList(AdminPrivilege.FEDERATED_SESSIONS_VIEW));

      List<String> accessibleGAGAdamIds = null;
      List<String> accessibleAGAdamIds = null;
      boolean hasRootGAGPermission = false;
      boolean hasRootAGPermission = false;

      // Calculate the global and local folder ids that are currently accessible by the admin.
      if (globalFolderDns != null) {
         // Permission on the root folder makes the id list unnecessary, so the list is left null
         // and the root flag decides alone; ids are lowercased so later matching ignores case.
         hasRootGAGPermission = globalFolderDns.stream().anyMatch(f -> new GlobalAccessGroupIdX(f).isRoot());
         if (!hasRootGAGPermission) {
            accessibleGAGAdamIds = globalFolderDns.stream()
                  .map(folderDn -> new GlobalAccessGroupIdX(folderDn).getAdamFolderId().toLowerCase())
                  .collect(Collectors.toList());
         }
      }

      if (localFolderDns != null) {
         hasRootAGPermission = localFolderDns.stream().anyMatch(f -> new AccessGroupIdX(f).isRoot());
         if (!hasRootAGPermission) {
            accessibleAGAdamIds = localFolderDns.stream()
                  .map(folderDn -> new AccessGroupIdX(folderDn).getAdamFolderId().toLowerCase())
                  .collect(Collectors.toList());
         }
      }

      List<Session.SessionGlobalSummaryView> summaryList = new ArrayList<>();

      // A desktop filter narrows the query to the local pod. For example, hosting pod "B" with
      // local pod "A" returns an empty list without calling the remote service; with no pod
      // filter, the pod becomes the local one.
      String resourcePodId = filters.getHostingPodClusterId();
      if (filters.getDesktopInternalId() != null) {
         String localPodId = FederationUtil.getLMVLocalPodGuid();
         // Ensure the local pod and resource pod are the same if desktopId is present
         if (resourcePodId != null && !StringUtils.equals(localPodId, resourcePodId)) {
            if (log.isDebugEnabled()) {
               log.debug("GlobalScopeSession specified both a DesktopId and non-local PodId: " + filters.toString());
            }
            return summaryList;
         }
         resourcePodId = localPodId;
      }

      Map<String, Object> sessionMap;
      try {
         // The same global-over-application entitlement preference as in the count query applies
         // here.
         String geOrGaeCN = filters.getGeInternalId() != null ? filters.getGeInternalId() : filters.getGaeInternalId();
         sessionMap = LinkedModeBrokeringService.getInstance().querySessions(
               getAuthUserSID(),
               filters.getUserSID(),
               resourcePodId,
               filters.getBrokeringPodClusterId(),
               filters.getClientName(),
               geOrGaeCN,
               filters.getSessionInternalId());
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to query sessions against pods for: %s", filters.toString());
      }

      // No sessions from any pod yields an empty list, not a fault.
      if (sessionMap == null || sessionMap.isEmpty()) {
         if (log.isDebugEnabled()) {
            log.debug("InterPod api for session query returns an empty list for: " + filters.toString());
         }
         return summaryList;
      }

      // The live session store is read only when it is enabled and the resource pod is the local
      // pod (ignoring case). When no pod filter or desktop filter is given, resourcePodId is null,
      // the map stays empty, and local data then comes from the DAL.
      Map<String, VLSISessionInformation> vlsiSessionMap = new HashMap<>();
      String localPodId = FederationUtil.getLMVLocalPodGuid();
      if (!com.vmware.vdi.vlsi.server.resources.SessionUtil.isSessionLiveObjectStoreDisabled() && StringUtils.equalsIgnoreCase(localPodId, resourcePodId)) {
         SessionAccessor sessionAccessor = new SessionAccessor();
         Collection<VLSISessionInformation> sessions = sessionAccessor.list();
         for (VLSISessionInformation session : sessions) {
            vlsiSessionMap.put(session.getScaSessionId(), session);
         }
      }

      // This name cache is shared across all pods, while the farm caches below are rebuilt for
      // each pod entry.
      Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name = new HashMap<>();
      int successCount = 0;
      int failureCount = 0;
      // Each entry key is a pod id and its value a list of field maps. A value that is not such a
      // list fails at the cast outside the per-session try, which ends the whole call.
      for (Map.Entry<String, Object> entry : sessionMap.entrySet()) {
         List<Map<String,Object>> podSessions = (List<Map<String,Object>>) entry.getValue();

         // Cache the following collections to avoid repeat lookups
         Map<FarmIdX, DesktopIdX> farmIdX2RDSPoolIdMap = new HashMap<>();
         Map<FarmIdX, String> farmIdX2RDSPoolNameMap = new HashMap<>();
         Map<FarmIdX, String> farmIdX2RDSPoolCNMap = new HashMap<>();
         // Fetched once per pod entry and shared by all of that pod's sessions.
         Map<String, GlobalAccessGroupIdX> geGaeCn2GagIdX = FederationUtil.getGeGaeCnToGlobalAccessGroupIdXMap();

         // Create session object from the map of the fields
         for (Map<String,Object> map : podSessions) {
            // Each session is built in its own try, so one bad field map is logged and counted as
            // a failure while the rest are still returned.
            try {
               Session.SessionLocalReferenceData localRefData = null;

               // Check to see if the session is local to the VLSI
               if (!com.vmware.vdi.vlsi.server.resources.SessionUtil.isSessionLiveObjectStoreDisabled() && StringUtils.equalsIgnoreCase(entry.getKey(), localPodId)) {
                  // Live reference data is used only for the local pod's sessions found by SCA
                  // session id; otherwise localRefData stays null and populateReferenceData reads
                  // the DAL instead.
                  String scaSessionId = (String) map.get("SCASESSIONID");
                  if (vlsiSessionMap.containsKey(scaSessionId)) {
                     VLSISessionInformation vlsiSessionInformation = vlsiSessionMap.get(scaSessionId);
                     localRefData = vlsiSessionInformation.toLocalReferenceData();
                  }
               }

               Session.SessionGlobalSummaryView view = createSessionFromMap(map, farmIdX2RDSPoolIdMap,
                     farmIdX2RDSPoolNameMap, farmIdX2RDSPoolCNMap, gaeIdX2Name, geGaeCn2GagIdX, localRefData);

               // The desktop filter is checked on the built view. A view without local reference
               // data throws here, and the catch counts it as a failure.
               if (filters.getDesktopInternalId() != null &&
                     !ObjectUtils.equals(new DesktopIdX(filters.getDesktopInternalId()), view.getReferenceData().getLocalReferenceData().getDesktop())) {
                  continue;
               }

               // check against permission and add to summaryList
               boolean hasPermission = hasPermission(view,
                     hasRootGAGPermission,
                     hasRootAGPermission,
                     accessibleGAGAdamIds,
                     accessibleAGAdamIds);

               // successCount includes only permitted views; sessions dropped by the filter or by
               // permission are counted nowhere.
               if (hasPermission) {
                  summaryList.add(view);
                  successCount++;
               }
            } catch(Exception e) {
               log.error("Cannot create session from Interpod API session map: {}. Session: {}", e.toString(), map);
               failureCount++;
            }
         }
      }

      if (log.isDebugEnabled()) {
         log.debug("Session query returned with success count = " + successCount + ", failure count = " + failureCount
                  + " for filters: " + filters.toString());
      }

      return summaryList;
   }

   /**
    * Sessions with global access groups pass on root global permission or a shared global folder
    * id; otherwise a session with local data passes on root local permission or membership of its
    * access group. Sessions without global groups pass only by the local rules, e.g. accessible
    * local ids [ag1] and session access group AG1 gives true.
    */
   private boolean hasPermission(Session.SessionGlobalSummaryView view, boolean hasRootGAGPermission, boolean hasRootAGPermission, List<String> accessibleGAGAdamIds, List<String> accessibleAGAdamIds) {
      // Check if the user has FEDERATED_SESSION_VIEW on any GAG or its parents.
      // Check if the user has DESKTOP_VIEW on any AG or its parents.
      GlobalAccessGroupId[] sessionGAGs = view.getReferenceData().globalAccessGroups;
      // Starting from true lets the root-permission cases through without further checks.
      boolean hasPermission = true;
      if (sessionGAGs != null) {
         if (!hasRootGAGPermission) {
            List<String> sessionGAGAdamIds = Arrays.stream(sessionGAGs)
                  .map(sessionGAG -> ((GlobalAccessGroupIdX) sessionGAG).getAdamFolderId().toLowerCase())
                  .collect(Collectors.toList());

            // A null id list (no global folders were returned) means no shared global folder is
            // possible.
            hasPermission = accessibleGAGAdamIds != null
                  && !Collections.disjoint(accessibleGAGAdamIds, sessionGAGAdamIds);

            // Fall back to the local access group of a locally hosted session
            if (!hasPermission && view.getReferenceData().getLocalReferenceData() != null) {

               hasPermission = true;
               if (!hasRootAGPermission) {

                  // A null local list means the caller was returned no local folders, so the
                  // session is denied.
                  hasPermission = accessibleAGAdamIds == null ? false :
                        accessibleAGAdamIds.contains(((AccessGroupIdX) view.getReferenceData().getLocalReferenceData().accessGroup).getAdamFolderId().toLowerCase());
               }
            }
         }

         // User has permission if he has root permission.
      } else if (!hasRootAGPermission) {
         // Without local reference data this throws; queryGlobalSummaryView's per-session catch
         // then counts the session as a failure.
         hasPermission = accessibleAGAdamIds == null ? false :
               accessibleAGAdamIds.contains(((AccessGroupIdX) view.getReferenceData().getLocalReferenceData().accessGroup).getAdamFolderId().toLowerCase());
      }
      return hasPermission;
   }

   // Create the session global names data from the session information
   private Session.SessionGlobalNamesData populateNamesData(VLSISession vlsiSession)
   {
      // Copies display fields straight from the session; no defaults are filled in for missing
      // values.
      Session.SessionGlobalNamesData globalNameData = new Session.SessionGlobalNamesData();
      Session.SessionNamesData nameData = new Session.SessionNamesData();

      nameData.setMachineOrRDSServerName(vlsiSession.getMachineOrRDSServerDisplayName());
      nameData.setMachineOrRDSServerDNS(vlsiSession.getMachineOrRDSServereDNS());
      nameData.setUserName(vlsiSession.getUserDisplayName());
      nameData.setDesktopName(vlsiSession.getDesktopDisplayName());
      nameData.setDesktopType(vlsiSession.getDesktopType());
      nameData.setDesktopSource(vlsiSession.getDesktopSource());
      nameData.setFarmName(vlsiSession.getFarmName());
      nameData.setSecurityGatewayDNS(vlsiSession.getSecurityGatewayDNS());
      nameData.setClientLocationID(vlsiSession.getClientLocation());
      nameData.setClientName(vlsiSession.getClientName());
      nameData.setClientAddress(vlsiSession.getClientAddress());
      nameData.setClientType(vlsiSession.getClientType());
      nameData.setAgentVersion(vlsiSession.getAgentVersion());
      nameData.setClientVersion(vlsiSession.getClientVersion());
      nameData.setSecurityGatewayAddress(vlsiSession.getSecurityGatewayAddress());
      nameData.setSecurityGatewayLocation(vlsiSession.getSecurityGatewayLocation());
      nameData.setApplicationNames(vlsiSession.getApplicationNames());

      globalNameData.baseNames = nameData;
      globalNameData.setEntitlementName(vlsiSession.getGeName());
      globalNameData.setBrokeringPodName(vlsiSession.getBrokeringPodName());
      globalNameData.setPodName(vlsiSession.getResourcePodName());
      globalNameData.setSiteName(vlsiSession.getSiteName());
      globalNameData.setApplicationEntitlementNames(vlsiSession.getGlobalApplicationEntitlementNames());

      return globalNameData;
   }

   // Create the reference data from session information
   private Session.SessionGlobalReferenceData populateReferenceData(VLSISession vlsiSession, Session.SessionLocalReferenceData localRefData)
   {
      // Fills the global identifiers first; local reference data is attached only to sessions that
      // are not hosted remotely.
      Session.SessionGlobalReferenceData refData = new Session.SessionGlobalReferenceData();

      refData.setUser(vlsiSession.getUserIdX());
      refData.setBrokerUser(vlsiSession.getBrokerUserIdX());

      refData.setBrokeringPod(vlsiSession.getBrokeringPodIdX());
      refData.setPod(vlsiSession.getResourcePodIdX());

      // refData.{gaeId, gaeIds} and refData.geId are exclusive
      if ("APPLICATION".equals(vlsiSession.getType())) {
         refData.setGlobalApplicationEntitlement(vlsiSession.getGaeIdX());
         refData.setGlobalApplicationEntitlements(vlsiSession.getGlobalApplicationEntitlements());
      } else {
         refData.setGlobalEntitlement(vlsiSession.getGeIdX());
      }

      refData.setGlobalAccessGroups(vlsiSession.getGlobalAccessGroups());

      refData.setSite(vlsiSession.getSiteIdX());

      // Attempt to read from DesktopTracker DAL if it's not a remote resource
      if (!vlsiSession.isResourcedRemotely()) {
         try {
            if (localRefData == null) {
               localRefData = new Session.SessionLocalReferenceData();
               DALObjectStore.DALPartialObject sessionPO = dtStore.get(vlsiSession.getSessionIdX().getInternalId());
               globalSessionLocalReferenceDataUtil.read(localRefData, SessionEntityDefinition.GLOBAL_SESSION_ENTITY, sessionPO);
            }

            refData.localReferenceData = localRefData;
         } catch (Exception e) {
            log.error("Could not read from Session DesktopTracker DAL: " + e.getMessage());
            log.debug("Could not read from Session DesktopTracker DAL", e);
         }
      }

      return refData;
   }

   // Create a global session from the interpod session map
   private Session.SessionGlobalSummaryView createSessionFromMap(Map<String, Object> map,
         Map<FarmIdX, DesktopIdX> farmIdX2RDSPoolIdMap, Map<FarmIdX, String> farmIdX2RDSPoolNameMap,
         Map<FarmIdX, String> farmIdX2RDSPoolCNMap, Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name,
         Map<String, GlobalAccessGroupIdX> geGaeCn2GagIdX, Session.SessionLocalReferenceData localRefData) {
      // Field keys are upper-case names from the remote reply. NumberUtils.toLong gives 0 for null
      // or unparsable text (e.g. "abc" becomes 0), and BooleanUtils.toBoolean accepts "true",
      // "yes" or "on" in any case. FOREVERSESSION counts only as a Boolean object equal to TRUE.
      VLSISession vlsiSession = new VLSISession(
            true,
            FederationUtil.getLMVLocalPodGuid(),
            map.get("SESSIONTYPE"),
            (String) map.get("SCASESSIONID"),
            (String) map.get("USERNAME"),
            (String) map.get("DOMAINNAME"),
            (String) map.get("SERVERDNSNAME"),
            (String) map.get("LOCATIONID"),
            (String) map.get("SECURITYGATEWAYID"),
            (String) map.get("USERSID"),
            (String) map.get("BROKERUSERSID"),
            null,
            (String) map.get("ENTITLEMENTID"),
            (String) map.get("SITEID"),
            (String) map.get("BROKERINGPODID"),
            (String) map.get("PODID"),
            (String) map.get("ENTITLEMENTNAME"),
            (String) map.get("SITENAME"),
            (String) map.get("BROKERINGPODNAME"),
            (String) map.get("PODNAME"),
            (String) map.get("STATE"),
            (String) map.get("PROTOCOL"),
            NumberUtils.toLong((String) map.get("STARTTIME")),
            NumberUtils.toLong((String) map.get("STARTTICK")),
            NumberUtils.toLong((String) map.get("LASTCONNECTTICK")),
            NumberUtils.toLong((String) map.get("LASTDISCONNECTTICK")),
            null, // globalFolderDns
            null, // accessGroupDn
            (String) map.get("MACHINENAME"),
            null, // dataGrid
            (String) map.get("DESKTOPNAME"),
            (String) map.get("APPLICATIONNAME"),
            (String) map.get("POOLTYPE"),
            null, // farm
            farmIdX2RDSPoolIdMap,
            farmIdX2RDSPoolNameMap,
            farmIdX2RDSPoolCNMap,
            BooleanUtils.toBoolean((String) map.get("UNAUTHENTICATEDACCESS")),
            (String) map.get("CLIENTNAME"),
            (String) map.get("CLIENTADDRESS"),
            (String) map.get("CLIENTTYPE"),
            (List<String>) map.get("GLOBALAPPLICATIONENTITLEMENTS"),
            gaeIdX2Name,
            (String) map.get("AGENTVERSION"),
            (String) map.get("CLIENTVERSION"),
            (String) map.get("SECURITYGATEWAYIPADDRESS"),
            (String) map.get("SECURITYGATEWAYLOCATION"),
            NumberUtils.toLong((String) map.get("IDLEDURATION")),
            (String)map.get("APPIDHISTORY"),
            geGaeCn2GagIdX,
            Boolean.TRUE.equals(map.get("FOREVERSESSION")));

      Session.SessionGlobalSummaryView sessionView = new Session.SessionGlobalSummaryView();
      Session.SessionGlobalReferenceData refData = populateReferenceData(vlsiSession, localRefData);
      Session.SessionGlobalNamesData nameData = populateNamesData(vlsiSession);

      Session.SessionData sessData = vlsiSession.toSessionData();

      sessionView.setReferenceData(refData);
      sessionView.setNamesData(nameData);
      sessionView.setSessionData(sessData);
      sessionView.setId(vlsiSession.getSessionIdX());
      sessionView.setRefId(vlsiSession.getRefId());

      // For unauthenticated sessions the manager is given the broker user and the base names
      // object, so it can replace the displayed user name in place.
      if (Boolean.TRUE.equals(sessionView.getSessionData().getUnauthenticated())) {
         this.uaUserManager.updateUserNameforUnauthenticatedSession(sessionView.getSessionData().getSessionType(),
               sessionView.getReferenceData().getBrokerUser(), sessionView.getNamesData().getBaseNames());
      }

      return sessionView;
   }

   /**
    * paramMap and timeout go to the remote call unchanged.
    */
   @Override
   public Map<String, Object> helpdeskOperation(SessionIdX idX, HelpdeskOperationCode opcode,
                                                HashMap<String, Object> paramMap, int timeout) {
      if (null == idX) {
         throw new IllegalArgumentException("SessionIdX is null");
      }

      // Linked mode sessionId wrapping installationId
      LinkedModeBrokeringService.LinkedModeSessionId sessionId = new LinkedModeBrokeringService.LinkedModeSessionId(idX.getHostingClusterId().getInternalId(), idX.getInternalId());
      try {
         Map<String, Object> result = LinkedModeBrokeringService.getInstance().helpdeskOperation(sessionId, opcode, paramMap, timeout);
         // A null result is thrown inside the try, so it reaches the caller wrapped as an
         // unexpected fault.
         if (result == null) {
            throw FaultUtil.createViewRuntimeFault("helpdeskOperation get null result for session %s", idX.getId());
         }
         return result;
      } catch (NoSuchSessionException e) {
         // A missing session is reported as entity-not-found for the given id rather than as an
         // unexpected fault.
         throw FaultUtil.createEntityNotFound(idX, "Could not look up the given session");
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to do helpdeskOperation for session %s", idX.getId());
      }
   }
}
