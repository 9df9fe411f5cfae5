/*
 * Builds the views of an entitled user or group that the API returns. Local data is read from the
 * local store, global data from the federated store, and current desktop and application session
 * data can be added. Local views keep only the pool, application, machine, URL redirection and
 * persistent disk ids this administrator may view; the static helpers below build those permitted
 * sets by querying DAL stores with folder privilege filters. Global views need pod federation and
 * FEDERATED_LDAP_VIEW. Batch methods build views without session data, then attach session data
 * from one getUserSessionDataBySID call covering every SID.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.VDILogger;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALPagedResultControls;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.desktopcontroller.PoolManager;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.linkedmode.data.GlobalEntitlement;
import com.vmware.vdi.linkedmode.data.GlobalEntitlementManager;
import com.vmware.vdi.sessionclientapi.SessionType;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodAssignmentId;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserHomeSiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.PodAssignmentIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.vmware.vdi.vlsi.server.entity.UserEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserHomeSiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.URLRedirectionEntityDefinition;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.PersistentDiskEntityDefinition;
import com.vmware.vdi.vlsi.server.users.entitlement.LocalDesktopEntitlementEntityDefinition;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtilBase;
import com.vmware.vdi.vlsi.server.util.FederationUtilBase;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.users.EntitledUserOrGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances hold the request context and the two stores resolved from it. The static helpers take
 * a context argument, so the static view builders can call them without an instance.
 */
public class EntitledUserOrGroupManager {

   private static final VDILogger log = VDILogger.getLogger(EntitledUserOrGroupManager.class);

   /**
    * Shared by every instance and used only by the static local view builder, which passes it a
    * fresh view and the partial object to read from.
    */
   private static final EntitledUserOrGroupUtil.EntitledUserOrGroupLocalSummaryViewUtil LOCAL_SUMMARY_VIEW_UTIL = new EntitledUserOrGroupUtil.EntitledUserOrGroupLocalSummaryViewUtil();
   /**
    * Shared global counterpart of the reader above, used by the static global view builder.
    */
   private static final EntitledUserOrGroupUtil.EntitledUserOrGroupGlobalSummaryViewUtil GLOBAL_SUMMARY_VIEW_UTIL = new EntitledUserOrGroupUtil.EntitledUserOrGroupGlobalSummaryViewUtil();

   /**
    * Holding at least one of these privileges is what makes an access group count for session
    * visibility in getUserSessionDataBySID.
    */
   private final static Collection<AdminPrivilege> SESSION_ADMIN_PRIVILEGES = new HashSet<AdminPrivilege>(Arrays.asList(
      AdminPrivilege.DESKTOP_VIEW,
      AdminPrivilege.POOL_VIEW,
      AdminPrivilege.FEDERATED_SESSIONS_VIEW));

   /**
    * The request context; every lookup and permission check made through an instance uses it.
    */
   private final ViewAPIContext apiCtx;
   /**
    * Store of locally known users and groups, keyed by SID; the private local view builder reads
    * it.
    */
   private final DALObjectStore localFSPObjectStore;
   /**
    * Store of users and groups in the federated data, keyed by SID; the private global view
    * builder reads it.
    */
   private final DALObjectStore globalFSPObjectStore;
   /**
    * Used only when a SID is missing from a store and AD lookup is enabled, to build the base
    * details from AD instead.
    */
   private final ADUserOrGroupManager adUserMan;

   /**
    * Static and shared by all instances, because the static populate methods need it without an
    * instance.
    */
   private static final GlobalEntitlementManager geMgr = new GlobalEntitlementManager();

   /**
    * Both stores are resolved once from the request's DAL context, so an instance should not
    * outlive the request it was built for.
    */
   public EntitledUserOrGroupManager(ViewAPIContext ctx) {
      this.apiCtx = ctx;
      DALContext dalContext = ctx.getDALContext();
      localFSPObjectStore = UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF.getObjectStore(dalContext);
      globalFSPObjectStore = UserOrGroupEntityDefinition.GLOBAL_FSP_ENTITY_DEF.getObjectStore(dalContext);
      this.adUserMan = new ADUserOrGroupManager(ctx);
   }

   /**
    * Merges the local and the global view. A lookup that fails with EntityNotFound only leaves its
    * half of the result unset; a fault is thrown only when neither half yields base details.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupInfo get(UserOrGroupIdX entityId, boolean includeSessionData) {
      EntitledUserOrGroup.EntitledUserOrGroupInfo retVal = new EntitledUserOrGroup.EntitledUserOrGroupInfo();
      ADUserOrGroup.ADUserOrGroupBase userOrGroupBase = null;
      try {
         // Session data is not requested here, so that it is computed once below with the right
         // global flag.
         final EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView localSV = getLocalSummaryView(entityId, false);
         userOrGroupBase = localSV.getBase();
         retVal.setLocalData(localSV.getLocalData());
      } catch (EntityNotFound e) {
         // Not an error.
      }
      // Becomes true only when federation is up and the caller holds FEDERATED_LDAP_VIEW on some
      // folder. It then gates both the global lookup and the widened session filter passed to
      // getUserSessionDataBySID.
      boolean checkGlobalSessionsPriv = false;
      if (FederationUtilBase.isPodFederationInitialized() &&
          PermissionUtil.checkAtLeastOnePrivilegeOnAnyFolder(apiCtx, Collections.singletonList(AdminPrivilege.FEDERATED_LDAP_VIEW))) {
         checkGlobalSessionsPriv = true;
         try {
            final EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView globalSV = getGlobalSummaryView(entityId, false);
            // Local base details win; the global view supplies them only when the local lookup
            // found nothing.
            if (userOrGroupBase == null) {
               userOrGroupBase = globalSV.getBase();
            }
            retVal.setGlobalData(globalSV.getGlobalData());
         } catch (EntityNotFound e) {
            // Not an error.
         }
      }
      // Example: local record missing with AD lookup disabled, and federation not initialized, so
      // base stays null and this fault is thrown.
      if (userOrGroupBase == null) {
         throw FaultUtilBase.createEntityNotFoundWithErrorCode(
            ErrorCodes.ERROR_CODES.AD_USER_OR_GROUP_NOT_FOUND.name(),
            entityId,
            "Could not find user or group in AD");
      }
      if (includeSessionData) {
         final String userSID = entityId.getInternalId();
         // getUserSessionDataBySID puts an entry for every SID it is given, so this get returns
         // data and not null.
         final EntitledUserOrGroup.UserSessionData userSessionData = getUserSessionDataBySID(apiCtx, Collections.singleton(userSID), checkGlobalSessionsPriv).get(userSID);
         retVal.setSessionData(userSessionData);
      }
      retVal.setId(entityId);
      retVal.setBase(userOrGroupBase);
      return retVal;
   }

   /**
    * Results are keyed by SID, so duplicate ids in the input give a single entry. The returned
    * array follows HashMap order, not input order.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupInfo[] getInfos(UserOrGroupId[] entityIds) {
      Map<String, EntitledUserOrGroup.EntitledUserOrGroupInfo> entitledUserOrGroupInfos =
         new HashMap<String, EntitledUserOrGroup.EntitledUserOrGroupInfo>(entityIds.length);
      Set<String> userSIDs = new HashSet<String>();
      for (UserOrGroupId userOrGroupId : entityIds) {
         final String userOrGroupSID = UserOrGroupIdX.getSID(userOrGroupId);
         try {
            userSIDs.add(userOrGroupSID);
            // Session data is left out per id so that one batched lookup after the loop serves all
            // of them.
            entitledUserOrGroupInfos.put(userOrGroupSID, get(userOrGroupId, false));
         } catch (EntityNotFound ex) {
            // An unknown id is logged and skipped rather than failing the whole batch; its SID
            // stays in userSIDs.
            log.warn("Skipping unknown/stale user or group {}", userOrGroupSID);
         }
      }
      // Called with false, so the global-only widening of the session filter never applies to this
      // batch.
      final Map<String, EntitledUserOrGroup.UserSessionData> userToSessionData = getUserSessionDataBySID(apiCtx, userSIDs, false);
      userToSessionData.forEach((key, value) -> {
         EntitledUserOrGroup.EntitledUserOrGroupInfo info = entitledUserOrGroupInfos.get(key);
         // Session data for skipped SIDs is discarded here because no info exists for them.
         if (info != null) {
            info.setSessionData(value);
         }
      });

      return entitledUserOrGroupInfos.values().toArray(new EntitledUserOrGroup.EntitledUserOrGroupInfo[entitledUserOrGroupInfos.size()]);

   }

   /**
    * Returns one UserSessionData per requested SID, in the SIDs' iteration order. Each holds
    * application and desktop session ids found by DesktopTracker, limited to sessions the caller's
    * access groups allow. SIDs without sessions get empty arrays and zero counts, never a missing
    * entry.
    */
   public static Map<String, EntitledUserOrGroup.UserSessionData> getUserSessionDataBySID(ViewAPIContext ctx, Collection<String> sids, boolean checkGlobalSessionsPriv) {
      Set<String> localAccessDNs = PermissionUtil.getMyLocalAccessGroupDNs(
         ctx.getVDIContext(), 
         SESSION_ADMIN_PRIVILEGES, 
         PermissionUtil.PrivilegeMatchType.ATLEAST_ONE
      );
      // The global DNs only decide whether the widening below applies; they are never passed to
      // the session queries.
      final Set<String> globalAccessDNs = FederationUtilBase.isPodFederationInitialized() ?
         PermissionUtil.getMyGlobalAccessGroupDNs(
            ctx.getVDIContext(),
            SESSION_ADMIN_PRIVILEGES,
            PermissionUtil.PrivilegeMatchType.ATLEAST_ONE) :
         Collections.emptySet();

      // The widening below is considered only when this lookup returns null.
      final String rootAccessDN = PermissionUtil.getRootAccessGroupDN(localAccessDNs);

      // Example: checkGlobalSessionsPriv true, no root group among the local DNs, one global DN
      // present. The local set is then replaced by the single fixed DN below, and both session
      // queries filter by it alone.
      if (rootAccessDN == null && checkGlobalSessionsPriv && !globalAccessDNs.isEmpty()) {
         // If we have a global-only admin who can view global sessions let them
         // see everything.
         localAccessDNs = Collections.singleton("OU=Groups,DC=vdi,DC=vmware,DC=int");
      }

      // A LinkedHashMap keeps the entries in the order the SIDs were iterated.
      final Map<String, EntitledUserOrGroup.UserSessionData> userSessionDataBySID =
         new LinkedHashMap<String, EntitledUserOrGroup.UserSessionData>();

      // Application sessions are fetched for all SIDs in one query; a SID absent from the result
      // has no visible application sessions.
      final Map<String, List<String>> sessionsBySID =
         DesktopTracker.getInstance()
            .getCurrentSessionIDsByFilter(sids, localAccessDNs, SessionType.APPLICATION);

      // Creates the entry for each SID if needed; the desktop loop below reuses the same entries.
      sids.stream().forEach(sid -> {
        EntitledUserOrGroup.UserSessionData userSessionData = userSessionDataBySID.get(sid);
        if (userSessionData == null) {
           userSessionData = new EntitledUserOrGroup.UserSessionData();
           userSessionDataBySID.put(sid, userSessionData);
        }
        final List<String> appSessionIds = sessionsBySID.get(sid);
        // Example: a SID with 2 application session ids gets an array of length 2 and a count of
        // 2; a SID missing from the map gets an empty array and a count of 0.
        final int appSessionCount = appSessionIds == null ? 0 : appSessionIds.size();
        SessionIdX[] appSessionIdArray = new SessionIdX[appSessionCount];
        if (appSessionIds != null) {
           for (int index = 0; index < appSessionCount; ++index) {
              // Each session id is wrapped with a null first argument, using only the string id
              // the tracker returned.
              appSessionIdArray[index] = new SessionIdX(null, appSessionIds.get(index));
           }
        }
        userSessionData.applicationLocalSessions = appSessionIdArray;
        userSessionData.applicationLocalSessionCount = appSessionCount;
      });
      // A second query for desktop sessions, run with the same SIDs and DN filter as the
      // application query.
      final Map<String, List<String>> desktopSessionsBySID =
         DesktopTracker.getInstance()
            .getCurrentSessionIDsByFilter(sids, localAccessDNs, SessionType.DESKTOP);
      sids.stream().forEach(sid -> {
        EntitledUserOrGroup.UserSessionData userSessionData = userSessionDataBySID.get(sid);
        if (userSessionData == null) {
           userSessionData = new EntitledUserOrGroup.UserSessionData();
           userSessionDataBySID.put(sid, userSessionData);
        }
        final List<String> desktopSessionIds = desktopSessionsBySID.get(sid);
        final int desktopSessionCount = desktopSessionIds == null ? 0 : desktopSessionIds.size();
        SessionIdX[] desktopSessionIdArray = new SessionIdX[desktopSessionCount];
        if (desktopSessionIds != null) {
           for (int index = 0; index < desktopSessionCount; ++index) {
              desktopSessionIdArray[index] = new SessionIdX(null, desktopSessionIds.get(index));
           }
        }
        userSessionData.desktopLocalSessions = desktopSessionIdArray;
        // After both loops, every entry has all four session fields set, each array at least
        // empty.
        userSessionData.desktopLocalSessionCount = desktopSessionCount;
      });
      return userSessionDataBySID;
   }

   /**
    * Builds the local summary view of the user or group, limited to the entities
    * this administrator is permitted to view.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView getLocalSummaryView(ViewAPIContext ctx,
                                                                                      UserOrGroupIdX userOrGroupIdX,
                                                                                      DALObjectStore.DALPartialObject po,
                                                                                      boolean includeSessionData) {
      // Each of the five permission sets comes from its own store query on every call, all
      // restricted to this one SID.
      return getLocalSummaryView(ctx, po, getPermittedEntitledPoolNormalizedCNs(ctx, userOrGroupIdX), getPermittedEntitledAppNormalizedCNs(ctx, userOrGroupIdX),
              getPermittedAssignedMachineCNs(ctx, userOrGroupIdX), getPermittedURLRedirectionCNs(ctx, userOrGroupIdX), getPermittedDataDiskGuids(ctx, userOrGroupIdX), includeSessionData);
   }

   /**
    * The permitted sets are matched with exact, case-sensitive contains against the internal ids
    * read from the record. Each id list is replaced by its filtered copy, so ids the administrator
    * may not view are dropped silently. Entitlement id arrays are built only afterwards, so they
    * pair the user only with permitted items.
    */
   public static EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView getLocalSummaryView(ViewAPIContext ctx,
                                                                                             DALObjectStore.DALPartialObject po,
                                                                                             Set<String> permittedPoolCNs,
                                                                                             Set<String> permittedAppCNs,
                                                                                             Set<String> permittedMachineCNs,
                                                                                             Set<String> permittedURLRedirectionCNs,
                                                                                             Set<String> permittedDataDiskGuids,
                                                                                             boolean includeSessionData) {
      final UserOrGroupIdX userIdX = new UserOrGroupIdX(po.getObjectId());
      final EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView retVal = new EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView();
      retVal.setId(userIdX);
      // Fills the base details and the local data of retVal from the partial object, using the
      // local entity definition.
      LOCAL_SUMMARY_VIEW_UTIL.read(retVal, UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF, po);
      final EntitledUserOrGroup.LocallyEntitledData localData = retVal.getLocalData();
      // Pools and applications share the desktops list. When it is null, neither the desktops nor
      // the applications array is set here.
      if (localData.getDesktops() != null) {
         // Filter permitted list
         final List<DesktopId> verifiedPoolIds = new ArrayList<DesktopId>();
         final List<ApplicationId> verifiedAppIds = new ArrayList<>();
         for (DesktopId poolOrAppId : localData.getDesktops()) {
            final String poolOrAppCN = new DesktopIdX(poolOrAppId).getInternalId();
            // The pool set is checked first, so a CN present in both sets is kept as a pool only;
            // a CN in neither set is dropped.
            if (permittedPoolCNs.contains(poolOrAppCN)) {
               verifiedPoolIds.add(poolOrAppId);
            } else if (permittedAppCNs.contains(poolOrAppCN)) {
               // Permitted applications are rebuilt as application ids from the CN, then moved out
               // of the desktops list into their own array.
               verifiedAppIds.add(new ApplicationIdX(poolOrAppCN));
            }
         }
         localData.setDesktops(verifiedPoolIds.toArray(new DesktopId[verifiedPoolIds.size()]));
         localData.setApplications(verifiedAppIds.toArray(new ApplicationId[verifiedAppIds.size()]));
      }
      if (localData.getMachines() != null) {
         // Filter permitted list
         final List<MachineId> verifiedMachineIds = new ArrayList<MachineId>();
         for (MachineId unverifiedMachineId : localData.getMachines()) {
            final String unverifiedMachineCN = new MachineIdX(unverifiedMachineId).getInternalId();
            if (permittedMachineCNs.contains(unverifiedMachineCN)) {
               verifiedMachineIds.add(unverifiedMachineId);
            }
         }
         localData.setMachines(verifiedMachineIds.toArray(new MachineId[verifiedMachineIds.size()]));
      }
      // With the feature off, the disk ids are nulled and the filter below is skipped entirely.
      if (!CommonConfigCache.getInstance().isPersistentDiskFeatureEnabled()) {
         // Don't return any persistent disks
         localData.setPersistentDiskRefIds(null);
      }
      if (localData.getPersistentDiskRefIds() != null) {
         // Filter permitted list
         final List<String> verifiedPersistentDiskIds = new ArrayList<String>();
         for (String unverifiedDiskGuid: localData.getPersistentDiskRefIds()) {
            if (permittedDataDiskGuids.contains(unverifiedDiskGuid)) {
               verifiedPersistentDiskIds.add(unverifiedDiskGuid);
            }
         }
         localData.setPersistentDiskRefIds(verifiedPersistentDiskIds.toArray(new String[verifiedPersistentDiskIds.size()]));
      }
      if (localData.getUrlRedirectionSettings() != null) {
         // Filter permitted list
         final List<URLRedirectionId> verifiedURLRedirectionIds = new ArrayList<URLRedirectionId>();
         for (URLRedirectionId unverifiedURLRedirectionId : localData.getUrlRedirectionSettings()) {
            final String unverifiedURLRedirectionCN = new URLRedirectionIdX(unverifiedURLRedirectionId).getInternalId();
            if (permittedURLRedirectionCNs.contains(unverifiedURLRedirectionCN)) {
               verifiedURLRedirectionIds.add(unverifiedURLRedirectionId);
            }
         }
         localData.setUrlRedirectionSettings(verifiedURLRedirectionIds.toArray(new URLRedirectionId[verifiedURLRedirectionIds.size()]));
      }

      // Runs on the filtered pools, one entitlement id per pool at the same index; e.g. 3
      // permitted pools give 3 entitlement ids.
      final DesktopId poolIds[] = localData.getDesktops();
      if (poolIds != null) {
         final UserEntitlementId userEntitlementIds[] = new UserEntitlementId[poolIds.length];
         for (int i = 0; i < userEntitlementIds.length; i++) {
            userEntitlementIds[i] = new UserEntitlementIdX(new DesktopIdX(poolIds[i]), userIdX);
         }
         localData.setDesktopUserEntitlements(userEntitlementIds);
      }

      // Runs only when an applications array is present, pairing each permitted application with
      // this user.
      final ApplicationId appIds[] = localData.getApplications();
      if (appIds != null) {
         final UserEntitlementId userEntitlementIds[] = new UserEntitlementId[appIds.length];
         for (int i = 0; i < userEntitlementIds.length; i++) {
            userEntitlementIds[i] = new UserEntitlementIdX(new ApplicationIdX(appIds[i]), userIdX);
         }
         localData.setApplicationUserEntitlements(userEntitlementIds);
      }
      // URL redirection entitlement ids are built from the filtered list, one per redirection at
      // the same index.
      final URLRedirectionId urlRedirectionIds[] = localData.getUrlRedirectionSettings();
      if (urlRedirectionIds != null) {
         final UserEntitlementId userEntitlementIds[] = new UserEntitlementId[urlRedirectionIds.length];
         for (int i = 0; i < userEntitlementIds.length; i++) {
            userEntitlementIds[i] = new UserEntitlementIdX(new URLRedirectionIdX(urlRedirectionIds[i]), userIdX);
         }
         localData.setUrlRedirectionUserEntitlements(userEntitlementIds);
      }

      // The unauthenticated access flag is looked up fresh on every call and written onto the base
      // details.
      final UnauthenticatedAccessUserManager unauthAccessMgr = new UnauthenticatedAccessUserManager(ctx);
      retVal.getBase().setUnauthenticatedAccessUser(unauthAccessMgr.isUnaunthenticatedAccessUser(userIdX));
      if (includeSessionData) {
         final String userSID = userIdX.getInternalId();
         // Passes false, so this local path never widens the session filter for global-only
         // administrators.
         final EntitledUserOrGroup.UserSessionData userSessionData = getUserSessionDataBySID(ctx, Collections.singleton(userSID), false).get(userSID);
         retVal.setSessionData(userSessionData);
      }
      return retVal;
   }

   /**
    * Looks the SID up in the local store. On a miss with AD lookup enabled, it returns a view with
    * AD base details and empty local data; with AD lookup disabled, it throws EntityNotFound.
    */
   private EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView getLocalSummaryView(UserOrGroupId entityId, boolean includeSessionData) {
      final UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(entityId);
      final DALObjectStore.DALPartialObject userPo;
      try {
         userPo = localFSPObjectStore.get(userOrGroupIdX.getInternalId());
      } catch (ObjectNotFound onf) {
         if (PoolManager.GetPoolManager().isADLookupEnabled()) {
            EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView retVal = new EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView();
            retVal.setId(entityId);
            ADUserOrGroup.ADUserOrGroupBase base = adUserMan.getBase(entityId, false);
            retVal.setBase(base);
            // An empty LocallyEntitledData stands for a user or group known to AD but with nothing
            // entitled locally.
            retVal.setLocalData(new EntitledUserOrGroup.LocallyEntitledData());
            if (includeSessionData) {
               final String userSID = userOrGroupIdX.getInternalId();
               final EntitledUserOrGroup.UserSessionData userSessionData = getUserSessionDataBySID(apiCtx, Collections.singleton(userSID), false).get(userSID);
               retVal.setSessionData(userSessionData);
            }
            return retVal;
         } else {
            throw FaultUtil.createEntityNotFoundWithErrorCode(
                    ErrorCodes.ERROR_CODES.AD_USER_OR_GROUP_NOT_FOUND.name(),
                    entityId,
                    "Could not find user or group in AD");
         }
      }
      // Found in the store, so the full path with permission filtering is taken.
      return getLocalSummaryView(apiCtx, userOrGroupIdX, userPo, includeSessionData);
   }

   /**
    * The public single-id form always includes session data.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView getLocalSummaryView(UserOrGroupId entityId) {
      return getLocalSummaryView(entityId, true);
   }

   /**
    * Unlike getInfos, this does not catch EntityNotFound, so one unknown id with AD lookup
    * disabled fails the whole batch. The output follows HashMap order.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView[] getLocalSummaryViews(UserOrGroupId[] entityIds) {
      final Map<String, EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView> retVals = new HashMap<String, EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView>();
      final Set<String> userSIDs = new HashSet<String>();
      String userSID = null;
      for (UserOrGroupId userOrGroupId : entityIds) {
         userSID = UserOrGroupIdX.getSID(userOrGroupId);
         userSIDs.add(userSID);
         // Session data is left out per id and attached after the loop from one batched lookup.
         retVals.put(userSID, getLocalSummaryView(userOrGroupId, /* includeSessionData */ false));
      }
      // Passes false, matching the local single-id path.
      final Map<String, EntitledUserOrGroup.UserSessionData> userToSessionData = getUserSessionDataBySID(apiCtx, userSIDs, false);
      userToSessionData.forEach((key, value) -> {
         EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView info = retVals.get(key);
         if (info != null) {
            info.setSessionData(value);
         }
      });
      return retVals.values().toArray(new EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView[retVals.size()]);
   }

   /**
    * Builds the three SID-keyed maps for just this one SID, then delegates to the static builder.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView getGlobalSummaryView(ViewAPIContext ctx,
                                                                                        UserOrGroupIdX userIdX,
                                                                                        DALObjectStore.DALPartialObject po,
                                                                                        boolean includeGlobalSessionData) {
      final Collection<String> userSIDColl = Collections.singleton(userIdX.getInternalId());
      return getGlobalSummaryView(ctx, userIdX, po, getUserHomeSiteIdsByUser(ctx, userSIDColl), getPodAssignmentIdsByUser(ctx, userSIDColl),
              getURLRedirectionIdsByUser(ctx, userSIDColl), includeGlobalSessionData);
   }

   /**
    * The three maps are keyed by SID and may cover many users, so batch callers can query once and
    * reuse them. A SID missing from a map leaves the matching field of the global data unset.
    */
   public static EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView getGlobalSummaryView(ViewAPIContext ctx,
                                                                                               UserOrGroupIdX userIdX,
                                                                                               DALObjectStore.DALPartialObject po,
                                                                                               Map<String, Set<UserHomeSiteIdX>> userId2UHSIdSetMap,
                                                                                               Map<String, Set<PodAssignmentIdX>> userId2PodAssignmentIdSetMap,
                                                                                               Map<String, Set<URLRedirectionIdX>> userId2URLRedirectionIdSetMap,
                                                                                               boolean includeSessionData) {
      final EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView retVal = new EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView();
      retVal.setId(userIdX);
      GLOBAL_SUMMARY_VIEW_UTIL.read(retVal, UserOrGroupEntityDefinition.GLOBAL_FSP_ENTITY_DEF, po);
      // A fresh GloballyEntitledData replaces whatever the reader set, so every global field comes
      // from the steps below.
      EntitledUserOrGroup.GloballyEntitledData data = new EntitledUserOrGroup.GloballyEntitledData();
      retVal.setGlobalData(data);
      // Only access groups granting FEDERATED_LDAP_VIEW limit which global entitlements are
      // listed; the set is empty when federation is not initialized.
      final Set<String> globalAccessDNs = FederationUtilBase.isPodFederationInitialized() ?
         PermissionUtil.getMyGlobalAccessGroupDNs(
            ctx.getVDIContext(),
            Arrays.asList(AdminPrivilege.FEDERATED_LDAP_VIEW),
            PermissionUtil.PrivilegeMatchType.ATLEAST_ONE) :
         Collections.emptySet();
      // Desktop and application global entitlements are fetched separately, each with its own
      // query by SID.
      populateGlobalEntitlementIdsByUser(userIdX, data, globalAccessDNs);
      populateGlobalApplicationEntitlementIdsByUser(userIdX, data, globalAccessDNs);

      final String userSID = userIdX.getInternalId();

      // populate url redirections and corresponding user entitlements.
      final Set<URLRedirectionIdX> urlIdSet = userId2URLRedirectionIdSetMap.get(userSID);
      if (urlIdSet != null) {
         final List<UserEntitlementId> urlRedirectionUserEntitlementIds = new ArrayList<UserEntitlementId>();
         for (URLRedirectionIdX urlId : urlIdSet) {
            // Both arrays come from iterating the same unmodified set, so index i in each refers
            // to the same redirection.
            urlRedirectionUserEntitlementIds.add(new UserEntitlementIdX(urlId, userIdX));
         }
         data.setUrlRedirectionSettings(urlIdSet.toArray(new URLRedirectionId[urlIdSet.size()]));
         data.setUrlRedirectionUserEntitlements(urlRedirectionUserEntitlementIds.toArray(new UserEntitlementId[urlRedirectionUserEntitlementIds.size()]));
      }

      final Set<UserHomeSiteIdX> uhsIdSet = userId2UHSIdSetMap.get(userSID);
      if (uhsIdSet != null) {
         data.setUserHomeSites(uhsIdSet.toArray(new UserHomeSiteId[uhsIdSet.size()]));
      }

      // Pod assignments are attached only for users; groups never get them, even if the map holds
      // an entry for their SID.
      if (!retVal.getBase().isGroup()) {
         final Set<PodAssignmentIdX> podAssignmentIdSet = userId2PodAssignmentIdSetMap.get(userSID);
         if (podAssignmentIdSet != null) {
            data.setPodAssignments(podAssignmentIdSet.toArray(new PodAssignmentId[podAssignmentIdSet.size()]));
         }
      }

      final UnauthenticatedAccessUserManager unauthAccessMgr = new UnauthenticatedAccessUserManager(ctx);
      retVal.getBase().setUnauthenticatedAccessUser(unauthAccessMgr.isUnaunthenticatedAccessUser(userIdX));
      if (includeSessionData) {
         // Passes true, so a global-only administrator with global session privileges gets the
         // widened session filter.
         final EntitledUserOrGroup.UserSessionData userSessionData = getUserSessionDataBySID(ctx, Collections.singleton(userSID), true).get(userSID);
         retVal.setSessionData(userSessionData);
      }
      return retVal;
   }

   /**
    * The permission and federation checks run before any store read. The lookup misses then follow
    * the same AD fallback as the local path, with empty global data.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView getGlobalSummaryView(UserOrGroupId entityId, boolean includeSessionData) {
      final UserOrGroupIdX userOrGroupIdX;
      FederationUtil.enforcePermissionOnAnyFolder(apiCtx, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      userOrGroupIdX = new UserOrGroupIdX(entityId);
      final DALObjectStore.DALPartialObject userPo;
      try {
         userPo = globalFSPObjectStore.get(userOrGroupIdX.getInternalId());
      } catch (ObjectNotFound onf) {
         if (PoolManager.GetPoolManager().isADLookupEnabled()) {
            final EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView retVal = new EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView();
            retVal.setId(entityId);
            final ADUserOrGroup.ADUserOrGroupBase base = adUserMan.getBase(entityId, false);
            retVal.setBase(base);
            retVal.setGlobalData(new EntitledUserOrGroup.GloballyEntitledData());
            if (includeSessionData) {
               final String userSID = userOrGroupIdX.getInternalId();
               // Passes true here, unlike the local fallback path.
               final EntitledUserOrGroup.UserSessionData userSessionData = getUserSessionDataBySID(apiCtx, Collections.singleton(userSID), true).get(userSID);
               retVal.setSessionData(userSessionData);
            }
            return retVal;
         } else {
            throw FaultUtil.createEntityNotFoundWithErrorCode(
                    ErrorCodes.ERROR_CODES.AD_USER_OR_GROUP_NOT_FOUND.name(),
                    entityId,
                    "Could not find user or group in AD");
         }
      }

      return getGlobalSummaryView(apiCtx, userOrGroupIdX, userPo, includeSessionData);
   }

   /**
    * The public single-id form always includes session data.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView getGlobalSummaryView(UserOrGroupId entityId) {
      return getGlobalSummaryView(entityId, true);
   }

   /**
    * Every id goes through the permission and federation checks, so either failing, or one unknown
    * id with AD lookup disabled, aborts the whole batch.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView[] getGlobalSummaryViews(UserOrGroupId[] entityIds) {
      final Map<String, EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView> retVals = new HashMap<String, EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView>();
      final Set<String> userSIDs = new HashSet<String>();
      String userSID = null;
      for (UserOrGroupId userOrGroupId : entityIds) {
         userSID = UserOrGroupIdX.getSID(userOrGroupId);
         userSIDs.add(userSID);
         retVals.put(userSID, getGlobalSummaryView(userOrGroupId, false));
      }
      // Passes true, so global-only widening can apply to the whole batch.
      final Map<String, EntitledUserOrGroup.UserSessionData> userToSessionData = getUserSessionDataBySID(apiCtx, userSIDs, true);
      userToSessionData.forEach((key, value) -> {
         EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView info = retVals.get(key);
         if (info != null) {
            info.setSessionData(value);
         }
      });
      return retVals.values().toArray(new EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView[retVals.size()]);
   }

   /**
    * Return the set of (normalized) CNs of the user's entitled pools that are visible to this administrator
    */
   public static Set<String> getPermittedEntitledPoolNormalizedCNs(ViewAPIContext ctx, UserOrGroupIdX userIdX) {
      final Set<String> retVal = new HashSet<String>();
      AttrFilter filter = null;
      if (userIdX != null) {
         ChangeTrackingSet<String> set = new HashChangeTrackingSet<String>();
         set.add(userIdX.getInternalId());
         filter = AttrFilter.Contains(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS, set);
      }
      try {
         // Combines the member filter with a folder restriction on POOL_VIEW; NoPossibleResults
         // means no folder qualifies.
         filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW, LocalDesktopEntitlementEntityDefinition.DESKTOP_FOLDER_DN, filter);
      }
      catch (DALQueryHandler.NoPossibleResults npr) {
         return retVal;
      }

      final DALPagedResultControls controls = new DALPagedResultControls();
      // No attributes are requested, because only each object's id is used.
      controls.setAttrDefns(AttrDefn.emptyCollection());

      // try-with-resources closes the paged result even if the loop throws.
      try (DALObjectStore.DALPagedResult poolEntitlementResults =
              LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY.getObjectStore(ctx.getDALContext()).filter(filter, controls)) {
         for (DALObjectStore.DALPartialObject po : poolEntitlementResults) {
            final String poolCN = po.getObjectId();
            // Lowercased so the set holds the normalized form the javadoc names.
            retVal.add(poolCN.toLowerCase());
         }
      }

      return retVal;
   }

   /**
    * Return the set of (normalized) CNs of the user's entitled applications that are visible to this administrator
    */
   public static Set<String> getPermittedEntitledAppNormalizedCNs(ViewAPIContext ctx, UserOrGroupIdX userIdX) {
      final Set<String> retVal = new HashSet<String>();
      final DALObjectStore applicationEntitlementStore =  ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(ctx.getDALContext());
      AttrFilter filter = null;
      if (userIdX != null) {
         ChangeTrackingSet<String> set = new HashChangeTrackingSet<String>();
         set.add(userIdX.getInternalId());
         filter = AttrFilter.Contains(ApplicationEntityDefinition.MEMBER_SIDS, set);
      }
      try {
         filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW, ApplicationEntityDefinition.BASE_FOLDER_DN, filter);
      } catch (DALQueryHandler.NoPossibleResults npr) {
         return retVal;
      }
      final DALPagedResultControls controls = new DALPagedResultControls();
      controls.setAttrDefns(AttrDefn.emptyCollection());
      try (DALObjectStore.DALPagedResult appEntitlementResults = applicationEntitlementStore.filter(filter, controls)) {
         for (DALObjectStore.DALPartialObject po : appEntitlementResults) {
            final String appCN = po.getObjectId();
            // Lowercased, like the pool CNs.
            retVal.add(appCN.toLowerCase());
         }
      }
      return retVal;
   }

   /**
    * Return the set of CNs of the user's dedicated assignment machines that are visible to this administrator
    */
   public static Set<String> getPermittedAssignedMachineCNs(ViewAPIContext ctx, UserOrGroupIdX userIdX) {
      final Set<String> retVal = new HashSet<String>();
      final DALObjectStore machineStore = MachineEntityDefinition.MACHINE_ENTITY.getObjectStore(ctx.getDALContext());
      AttrFilter filter = null;
      if (userIdX != null) {
         filter = AttrFilter.Equals(MachineEntityDefinition.MACHINE_USERID, userIdX.getInternalId());
      }
      else {
         // A NotEquals null filter selects every machine with a user id set.
         filter = AttrFilter.NotEquals(MachineEntityDefinition.MACHINE_USERID, null);
      }
      try {
         filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.DESKTOP_VIEW, MachineEntityDefinition.MACHINE_FOLDERDN, filter);
      }
      catch (DALQueryHandler.NoPossibleResults npr) {
         return retVal;
      }

      final DALPagedResultControls controls = new DALPagedResultControls();
      controls.setAttrDefns(AttrDefn.emptyCollection());
      try (DALObjectStore.DALPagedResult machineResults = machineStore.filter(filter, controls)) {
         for (DALObjectStore.DALPartialObject po : machineResults) {
            final String machineCN = po.getObjectId();
            retVal.add(machineCN);
         }
      }
      return retVal;
   }

    /**
     * Return the set of (normalized) CNs of the user's entitled url redirections that are visible to this administrator
     */
    public static Set<String> getPermittedURLRedirectionCNs(ViewAPIContext ctx, UserOrGroupIdX userIdX) {
       final Set<String> retVal = new HashSet<String>();
       final DALObjectStore urlRedirectionobjectStore = URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY.getObjectStore(ctx.getDALContext());
       AttrFilter filter = null;
       if (userIdX != null) {
          ChangeTrackingSet<String> set = new HashChangeTrackingSet<String>();
          set.add(userIdX.getInternalId());
          filter = AttrFilter.Contains(URLRedirectionEntityDefinition.MEMBER_SIDS, set);
       }

       if (!PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
          return retVal;
       }

       final DALPagedResultControls controls = new DALPagedResultControls();
       controls.setAttrDefns(AttrDefn.emptyCollection());
       try (DALObjectStore.DALPagedResult urlRedirectionResults = urlRedirectionobjectStore.filter(filter, controls)) {
          for (DALObjectStore.DALPartialObject po : urlRedirectionResults) {
             final String cn = po.getObjectId();
             // Lowercased, like the pool and application CNs.
             retVal.add(cn.toLowerCase());
          }
       }
       return retVal;
    }

    /**
     * Collects the object GUIDs of persistent disks matched by the store filter, limited by
     * UDD_VIEW on each disk's access group DN. The empty set is returned when no folder grants
     * UDD_VIEW.
     */
    public static Set<String> getPermittedDataDiskGuids(ViewAPIContext ctx, UserOrGroupIdX userIdX) {
       final Set<String> retVal = new HashSet<String>();
       final DALObjectStore persistentDiskStore = PersistentDiskEntityDefinition.DATA_DISK_ENTITY.getObjectStore(ctx.getDALContext());
       AttrFilter filter = null;
       if (userIdX != null) {
          filter = AttrFilter.Equals(PersistentDiskEntityDefinition.USER_SID, userIdX.getInternalId());
       }
       else {
          filter = AttrFilter.NotEquals(PersistentDiskEntityDefinition.USER_SID, null);
       }
       try {
          filter = AttrFilter.NotEquals(AbstractEntityDefinition.OBJECT_GUID, null);
          filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.UDD_VIEW, PersistentDiskEntityDefinition.ACCESS_GROUP_DN, filter);
       }
       catch (DALQueryHandler.NoPossibleResults npr) {
          return retVal;
       }

       final DALPagedResultControls controls = new DALPagedResultControls();
       // Only OBJECT_GUID is requested, since it is the value read from each result below.
       controls.setAttrDefns(Collections.singletonList(AbstractEntityDefinition.OBJECT_GUID));
       try (DALObjectStore.DALPagedResult results = persistentDiskStore.filter(filter, controls)) {
          for (DALObjectStore.DALPartialObject po : results) {
             // The GUID attribute is cast to String and added to the set as read.
             retVal.add((String)po.get(AbstractEntityDefinition.OBJECT_GUID));
          }
       }
       return retVal;
    }

    /**
     * Always sets both arrays, empty when the SID has no desktop global entitlements visible
     * through globalAccessDNs. The two arrays are parallel: index i holds an entitlement and the
     * user entitlement pairing it with this SID.
     */
    public static void populateGlobalEntitlementIdsByUser(UserOrGroupIdX userIdX, EntitledUserOrGroup.GloballyEntitledData data, Set<String> globalAccessDNs) {
       final String userSID = userIdX.getInternalId();
       final List<GlobalEntitlement> geList = geMgr.getEntitlementsByFilter(Arrays.asList(userSID), globalAccessDNs,
          SessionType.DESKTOP);
       final GlobalEntitlementId[] geIds = new GlobalEntitlementId[geList.size()];
       // The array is created with the subclass element type; each element stored in it is of that
       // type.
       final UserEntitlementId[] userEntitlementIds = new UserEntitlementIdX[geList.size()];
       GlobalEntitlementIdX geId = null;
       for (int index = 0; index < geList.size(); ++index) {
          geId = GlobalEntitlementIdX.getGEIDX(geList.get(index).getId());
          geIds[index] = geId;
          userEntitlementIds[index] = new UserEntitlementIdX(geId, userIdX);
       }
       data.setGlobalEntitlements(geIds);
       data.setGlobalUserEntitlements(userEntitlementIds);
    }

    /**
     * Same as the desktop version but for the APPLICATION session type, filling the application
     * entitlement fields instead.
     */
    public static void populateGlobalApplicationEntitlementIdsByUser(UserOrGroupIdX userIdX, EntitledUserOrGroup.GloballyEntitledData data, Set<String> globalAccessDNs) {
       final String userSID = userIdX.getInternalId();
       final List<GlobalEntitlement> geList = geMgr.getEntitlementsByFilter(Arrays.asList(userSID), globalAccessDNs,
          SessionType.APPLICATION);
       final GlobalApplicationEntitlementId[] gaeIds = new GlobalApplicationEntitlementId[geList.size()];
       final UserEntitlementId[] userEntitlementIds = new UserEntitlementIdX[geList.size()];
       GlobalApplicationEntitlementIdX gaeId = null;
       for (int index = 0; index < geList.size(); ++index) {
          gaeId = GlobalApplicationEntitlementIdX.getGAEIDX(geList.get(index).getId());
          gaeIds[index] = gaeId;
          userEntitlementIds[index] = new UserEntitlementIdX(gaeId, userIdX);
       }
       data.setGlobalApplicationEntitlements(gaeIds);
       data.setGlobalUserApplicationEntitlements(userEntitlementIds);
    }


    /**
     * A null or empty SID collection lists every home site record, so the map then covers all
     * users. Otherwise SIDs are matched case-insensitively and OR'ed into one filter. Map keys are
     * the SID values read from each record.
     */
    public static Map<String, Set<UserHomeSiteIdX>> getUserHomeSiteIdsByUser(ViewAPIContext ctx, Collection<String> userSIDs) {
       final Map<String, Set<UserHomeSiteIdX>> userId2UHSIdSetMap = new HashMap<String, Set<UserHomeSiteIdX>>();
       final DALObjectStore uhsStore = GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.USER_HOME_SITE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
       final List<AttrFilter> validUserFilters = new ArrayList<AttrFilter>();
       if (userSIDs != null) {
          for (final String userSID : userSIDs) {
             validUserFilters.add(AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USER_SID, userSID));
          }
       }
       DALObjectStore.DALPagedResult results = null;
       try {
          if (validUserFilters.isEmpty()) {
             results = uhsStore.list();
          } else {
             results = uhsStore.filter(AttrFilter.Or(validUserFilters));
          }
          for (final DALObjectStore.DALPartialObject uhsPo : results) {
             final UserHomeSiteIdX uhsIdX = new UserHomeSiteIdX(uhsPo.getObjectId());
             // Grouped by the SID stored on the record, so one user with several home sites gets
             // one set holding all of them.
             final String userSID = (String) uhsPo.get(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USER_SID);
             Set<UserHomeSiteIdX> uhsIdSet = userId2UHSIdSetMap.get(userSID);
             if (uhsIdSet == null) {
                uhsIdSet = new HashSet<UserHomeSiteIdX>();
                userId2UHSIdSetMap.put(userSID, uhsIdSet);
             }
             uhsIdSet.add(uhsIdX);
          }
       } finally {
          if (results != null) {
             results.close();
          }
       }
       return userId2UHSIdSetMap;
    }

   /**
    * Same shape as getUserHomeSiteIdsByUser: a null or empty SID collection lists every pod
    * assignment, otherwise the case-insensitive SID filters are OR'ed together.
    */
   public static Map<String, Set<PodAssignmentIdX>> getPodAssignmentIdsByUser(ViewAPIContext ctx, Collection<String> userSIDs) {
      final Map<String, Set<PodAssignmentIdX>> userId2PodAssignmentIdSetMap = new HashMap<String, Set<PodAssignmentIdX>>();
      final DALObjectStore podAssignmentStore = GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      final List<AttrFilter> validUserFilters = new ArrayList<AttrFilter>();
      if (userSIDs != null) {
         for (final String userSID : userSIDs) {
            validUserFilters.add(AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.AD_PA_USER_SID, userSID));
         }
      }
      DALObjectStore.DALPagedResult results = null;
      try {
         if (validUserFilters.isEmpty()) {
            results = podAssignmentStore.list();
         } else {
            results = podAssignmentStore.filter(AttrFilter.Or(validUserFilters));
         }
         for (final DALObjectStore.DALPartialObject podAssignmentPo : results) {
            final PodAssignmentIdX podAssignmentIdX = new PodAssignmentIdX(podAssignmentPo.getObjectId());
            final String userSID = (String) podAssignmentPo.get(GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.AD_PA_USER_SID);
            Set<PodAssignmentIdX> podAssignmentIdSet = userId2PodAssignmentIdSetMap.get(userSID);
            if (podAssignmentIdSet == null) {
               podAssignmentIdSet = new HashSet<PodAssignmentIdX>();
               userId2PodAssignmentIdSetMap.put(userSID, podAssignmentIdSet);
            }
            podAssignmentIdSet.add(podAssignmentIdX);
         }
      } finally {
         if (results != null) {
            results.close();
         }
      }
      return userId2PodAssignmentIdSetMap;
   }

	/**
	 * Matches records whose member SID set contains any requested SID; a null or empty collection
	 * lists them all. Every member of a matched record becomes a map key, so the map can hold SIDs
	 * that were never requested.
	 */
	public static Map<String, Set<URLRedirectionIdX>> getURLRedirectionIdsByUser(ViewAPIContext ctx, Collection<String> userSIDs) {
		final DALObjectStore urlRedirectionGlobalStore = URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY.getObjectStore(ctx.getDALContext());
		final List<AttrFilter> validUserFilters = new ArrayList<AttrFilter>();
		if (userSIDs != null) {
			for (final String userSID : userSIDs) {
				ChangeTrackingSet<String> set = new HashChangeTrackingSet<String>();
				set.add(userSID);
				// One Contains filter per SID, each built on its own single-entry set; the filters
				// are OR'ed below.
				AttrFilter filter = AttrFilter.Contains(URLRedirectionEntityDefinition.MEMBER_SIDS, set);
				validUserFilters.add(filter);
			}
		}
		final Map<String, Set<URLRedirectionIdX>> userId2URLRedirectionIdSetMap = new HashMap<String, Set<URLRedirectionIdX>>();
		DALObjectStore.DALPagedResult results = null;
		try {
			if (validUserFilters.isEmpty()) {
				results = urlRedirectionGlobalStore.list();
			} else {
				results = urlRedirectionGlobalStore.filter(AttrFilter.Or(validUserFilters));
			}
			for (final DALObjectStore.DALPartialObject po : results) {
				final URLRedirectionIdX idX = new URLRedirectionIdX(po.getObjectId());
				// Unchecked cast of the stored member SID set, read from each matched record.
				final ChangeTrackingSet<String> members = (ChangeTrackingSet<String>)po.get(URLRedirectionEntityDefinition.MEMBER_SIDS);
				// Records without members are skipped, as no SID can be keyed from them.
				if (members == null) {
					continue;
				}
				// Example: a record with members A and B matched while querying only A adds this
				// redirection to both A's set and B's set.
				for (String userSid : members) {
					Set<URLRedirectionIdX> urlRedirectionIdSet = userId2URLRedirectionIdSetMap.get(userSid);
					if (urlRedirectionIdSet == null) {
						urlRedirectionIdSet = new HashSet<URLRedirectionIdX>();
						userId2URLRedirectionIdSetMap.put(userSid, urlRedirectionIdSet);
					}
					urlRedirectionIdSet.add(idX);
				}
			}
		} finally {
			if (results != null) {
				results.close();
			}
		}
		return userId2URLRedirectionIdSetMap;
	}

   /**
    * Wraps the plain id and delegates to the get overload that takes the wrapped id.
    */
   public EntitledUserOrGroup.EntitledUserOrGroupInfo get(UserOrGroupId entityId, boolean includeSessionData) {
      return get(new UserOrGroupIdX(entityId), includeSessionData);
   }
}
