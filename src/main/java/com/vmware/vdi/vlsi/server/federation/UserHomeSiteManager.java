/*
 * Manages home-site overrides. Each override pins a directory user or group to a federation site,
 * either in general or for one global entitlement or global application entitlement. Each override
 * is stored as a DAL object holding the user's SID, the site's DN and, optionally, the
 * entitlement's DN. Most public operations first check federated-LDAP privileges and that pod
 * federation is initialized, then read or write through the four object stores opened in the
 * constructor; getUserHomeSiteInfo is the shared reader that other methods reuse. Create, update
 * and delete send an added/deleted or failed audit event from a finally block, so a fault still
 * produces an event. resolveHomeSites merges the entitlements of a user and the user's groups,
 * asks the linked-mode brokering service which overrides apply to each one, and labels every
 * result as a direct or default assignment of the user or of a group.
 */
package com.vmware.vdi.vlsi.server.federation;

import static com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT;
import static com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_BACKUP_GE_ID;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.SiteEntityDefinition.SITE_ENTITY_DEF;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_DN;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_SITE_DN;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USER_SID;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USE_HOMESITE_FOR_REDIRECTION;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.USER_HOME_SITE_ENTITY_DEF;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.commonutils.ProfilingLog.Message;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.linkedmode.LinkedModeBrokeringService;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserHomeSiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.InsufficientPermission;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement.GlobalEntitlementInfo;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite.UserHomeSiteBase;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite.UserHomeSiteInfo;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite.UserHomeSiteResolutionData;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite.UserHomeSiteResolutionInfo;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite.UserHomeSitesSpec;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup.EntitledUserOrGroupInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup.GloballyEntitledData;
import com.vmware.vdi.vlsi.cname.vdi.federation.UserHomeSiteCName.UserHomeSiteInfoCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.FolderIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.SiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserHomeSiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.users.EntitledUserOrGroupManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil.ObjectSubType;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.federation.UserHomeSiteUtil.UserHomeSiteInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides create, read, delete and resolution operations on UserHomeSite entities.
 */
public class UserHomeSiteManager {
   /**
    * Used for debug tracing before creates and deletes, and for warnings about groups skipped
    * during home-site resolution.
    */
   private static final Logger log = Logger.getLogger(UserHomeSiteManager.class);
   /**
    * Receives every finished ProfilingLog message; each public operation begins a message and
    * finishes it into this logger.
    */
   private static Logger profileLog = ProfilingLog.getLogger(UserHomeSiteManager.class);

   /**
    * Shared by all instances; builds the audit events for create, update and delete and sends
    * them.
    */
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Copies the stored attributes of a home-site object into a UserHomeSiteInfo inside
    * getUserHomeSiteInfo.
    */
   private static final UserHomeSiteInfoUtil UHS_INFO_UTIL = new UserHomeSiteInfoUtil();
   /**
    * Supplies the field names, such as base.globalEntitlement or base.site, that invalid-argument
    * faults report as the offending field.
    */
   private static final UserHomeSiteInfoCName UHS_INFO_CNAME =
         new UserHomeSiteInfoCName();

   /**
    * The caller's API context: every permission check uses it, the stores are opened from its DAL
    * context, and events and profiling messages take their operation names from it.
    */
   private final ViewAPIContext ctx;
   /**
    * Holds the home-site override records themselves; create, list, delete and the duplicate
    * searches all go through this store.
    */
   private final DALObjectStore userHomeSiteStore;
   private final DALObjectStore siteStore;
   /**
    * Besides validating global entitlements, this store is used in getUserHomeSiteInfo to decide
    * whether a stored entitlement reference names a GE or a GAE.
    */
   private final DALObjectStore geStore;
   private final DALObjectStore gaeStore;
   /**
    * adUserMan resolves users to get display names; adUtil lists a user's directory groups for the
    * global assignment check.
    */
   private final ADUserOrGroupManager adUserMan;
   private final ADUtil adUtil;

   /**
    * Opens all four stores from the same DAL context, so every operation on one manager instance
    * shares that context.
    */
   public UserHomeSiteManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.userHomeSiteStore = USER_HOME_SITE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.siteStore = SITE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.geStore = GE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.gaeStore = GAE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.adUserMan = new ADUserOrGroupManager(ctx);
      this.adUtil = new ADUtil(ctx);
   }

   /**
    * Two-stage permission check: the caller needs view rights on some folder before the record is
    * read, and then view rights on the specific GE or GAE the record points to. A GE reference
    * takes precedence over a GAE one. When the record has neither, null is handed to
    * enforcePermission unchanged.
    */
   public UserHomeSiteInfo get(UserHomeSiteId userHomeSiteId) {
      FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      UserHomeSiteInfo uhsInfo = getUserHomeSiteInfo(userHomeSiteId);
      EntityId geOrGaeId = (uhsInfo.base.globalEntitlement != null ? uhsInfo.base.globalEntitlement
            : uhsInfo.base.globalApplicationEntitlement);
      FederationUtil.enforcePermission(ctx, geOrGaeId,
                                       AdminPrivilege.FEDERATED_LDAP_VIEW);
      return uhsInfo;
   }

   /**
    * invariant: does not call FederationUtil.enforcePermissionOnAnyFolder
    */
   public UserHomeSiteInfo getUserHomeSiteInfo(UserHomeSiteId userHomeSiteId) {
      Message getProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
                                                           ProfileUtil.getObjectType(ctx,
                                                                                     ObjectSubType.ID),
                                                           userHomeSiteId.getId());
      // Wraps the API id so its internal LDAP id can be used as the store key.
      UserHomeSiteIdX uhsIdX = new UserHomeSiteIdX(userHomeSiteId);
      UserHomeSiteInfo uhsInfo = new UserHomeSiteInfo();
      uhsInfo.setId(uhsIdX);
      DALPartialObject uhsPo;
      try {
         // A missing record becomes an EntityNotFound fault carrying the requested id.
         uhsPo = userHomeSiteStore.get(uhsIdX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(uhsIdX, "Requested entity UserHomeSite does not exist");
      }
      UHS_INFO_UTIL.read(uhsInfo, USER_HOME_SITE_ENTITY_DEF, uhsPo);

      // When the read left globalEntitlement set, that id is looked up in the global entitlement
      // store. The object's type then decides which field survives. If it is a GLOBAL_ENTITLEMENT
      // object, globalApplicationEntitlement is cleared; otherwise globalEntitlement is cleared.
      // After this block at most one of the two fields is set.
      if (uhsInfo.getBase().getGlobalEntitlement() != null) {
         try {
            GlobalEntitlementIdX geIdX =
               new GlobalEntitlementIdX(uhsInfo.getBase().getGlobalEntitlement());
            DALPartialObject po = geStore.get(geIdX.getInternalId());
            if (GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.isInstance(po)) {
               uhsInfo.getBase().setGlobalApplicationEntitlement(null);
            } else {
               uhsInfo.getBase().setGlobalEntitlement(null);
            }

         } catch (ObjectNotFound e) {
            throw FaultUtil
               .createInvalidArgument(UHS_INFO_CNAME.base.globalEntitlement.cname(),
                                      "Global entitlement does not exist");
         }
      }

      getProfilingMssg.finishAndLog(profileLog);
      return uhsInfo;
   }

   /**
    * Batch read. Every id goes through get, so each one repeats the folder check and its own
    * entitlement check.
    */
   public UserHomeSiteInfo[] getInfos(UserHomeSiteId[] userHomeSiteIds) {
      Message getInfosProfilingMssg =
         ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
                                   ProfileUtil.getObjectType(ctx, ObjectSubType.List),
                                   "UserHomeSiteGetInfos");
      FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      // A null or empty array is refused with an invalid-request fault instead of returning an
      // empty result.
      if ((userHomeSiteIds == null) || (userHomeSiteIds.length == 0)) {
         throw FaultUtil.createInvalidRequest("UserHomeSiteId must be supplied when invoking getInfos.");
      }
      List<UserHomeSiteInfo> uhsInfoList = new ArrayList<>();
      // The first id that is missing or not viewable throws out of the loop, so the caller gets
      // either every info or a fault, never a partial array.
      for (UserHomeSiteId uhsId : userHomeSiteIds) {
         uhsInfoList.add(get(uhsId));
      }
      getInfosProfilingMssg.finishAndLog(profileLog);
      return uhsInfoList.toArray(new UserHomeSiteInfo[uhsInfoList.size()]);
   }

   /**
    * Creates one override after validating the site, the user, the entitlement and uniqueness. The
    * finally block always records the outcome as an added or add-failed event.
    */
   public UserHomeSiteId create(UserHomeSiteBase base) {
      // The profiling label shows only the GE id, so a GAE-only request is logged as "User:<id>
      // GE:null Site:<id>".
      final Message createProfilingMssg =
         ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
                                   ProfileUtil.getObjectType(ctx, ObjectSubType.Name),
                                   "User:" + base.userOrGroup.getId() + " GE:"
                                   + (base.globalEntitlement == null ? "null"
                                                                     : base.globalEntitlement
                                                                        .getId())
                                   + " Site:"
                                   + (base.site == null ? "null" : base.site.getId()));
      // Built before the try so that the event in the finally block always has a SID, even when an
      // early check throws.
      UserOrGroupIdX userIdX = new UserOrGroupIdX(base.getUserOrGroup());
      String userDisplayName = null;
      String siteName = null;
      String geName = null;
      UserHomeSiteIdX uhsIdX = null;
      EntityIdX entitlementIdX = null;
      // Flipped only after the record is written; the finally block uses it to choose between the
      // added and the add-failed event.
      boolean success = false;

      try {
         // A GE takes precedence over a GAE, and manage permission on that entitlement is enforced
         // before the both-set check further down. With neither supplied, null is passed to
         // enforcePermission unchanged.
         EntityId geOrGaeId =
            base.globalEntitlement != null ? base.globalEntitlement
                                           : base.globalApplicationEntitlement;
         FederationUtil.enforcePermission(ctx, geOrGaeId,
                                          AdminPrivilege.FEDERATED_LDAP_MANAGE);

         FederationUtil.enforcePodFederationInitialized();
         // The user's internal id is the SID; it is written to the record and used as the key in
         // the duplicate search.
         final String userSID = userIdX.getInternalId();
         // ensure that the site exists
         SiteId siteId = base.getSite();
         SiteIdX siteIdX = new SiteIdX(siteId);
         DALPartialObject sitePo;
         try {
            // The site must exist; otherwise an EntityNotFound fault with the SITE_NOT_FOUND error
            // code is raised.
            sitePo = siteStore.get(siteIdX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil
               .createEntityNotFoundWithErrorCode(ERROR_CODES.SITE_NOT_FOUND.name(),
                                                  siteId,
                                                  "Cannot resolve to a Site with SiteId: %s",
                                                  siteId.getId());
         }

         siteName =
            (String) sitePo.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_DISPLAYNAME);
         // Overrides reference their site by DN, derived here from the site object's id.
         String siteDn = GlobalLDAPObjectStoreFactories.SITE.getDN(sitePo.getObjectId());

         // The display name fetched here feeds both the audit event and the unentitled-user
         // message.
         ADUserOrGroup.ADUserOrGroupBase userBase = adUserMan.getBase(userIdX);
         userDisplayName = userBase.getDisplayName();
         // These stay null when no entitlement is supplied. That case creates a default override
         // for the user with no entitlement DN, and skips the entitlement checks below.
         DALObjectStore entitlementStore = null;
         LDAPObjectStoreFactories.LDAPObjectStoreFactory entitlementFactory =
            null;
         String entitlementCname = null;
         String entitlementDn = null;
         AttrDefn<String> entitlementDisplayNameDefn = null;
         AttrDefn<Boolean> entitlementFromHomeDefn = null;

         // Supplying both kinds is refused with CANNOT_CONFIGURE_GE_AND_GAE, reported against the
         // base.site field.
         if ((base.getGlobalEntitlement() != null)
             && (base.getGlobalApplicationEntitlement() != null)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CANNOT_CONFIGURE_GE_AND_GAE
                                                                   .name(),
                                                               UHS_INFO_CNAME.base.site
                                                                  .cname(),
                                                               "Cannot configure Global Entitlement and Global Application Entitlement for a home site");
         } else if (base.getGlobalEntitlement() != null) {
            entitlementIdX = new GlobalEntitlementIdX(base.getGlobalEntitlement());
            // The cloud-managed privilege check is applied only in the GE branch.
            PermissionUtil.enforceCloudManagedPrivileges(ctx, base.getGlobalEntitlement());
            entitlementStore = geStore;
            entitlementCname = UHS_INFO_CNAME.base.globalEntitlement.cname();
            entitlementFactory = GLOBAL_ENTITLEMENT;
            entitlementDisplayNameDefn = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME;
            entitlementFromHomeDefn = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_FROMHOME;
         } else if (base.getGlobalApplicationEntitlement() != null) {
            entitlementIdX = new GlobalApplicationEntitlementIdX(base.getGlobalApplicationEntitlement());
            entitlementStore = gaeStore;
            entitlementCname =
               UHS_INFO_CNAME.base.globalApplicationEntitlement.cname();
            entitlementFactory = GLOBAL_APPLICATION_ENTITLEMENT;
            entitlementDisplayNameDefn =
               GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME;
            entitlementFromHomeDefn =
               GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_FROMHOME;
         }

         // Both branches set all three values together, so this block runs exactly when one
         // entitlement was supplied.
         if ((entitlementStore != null) && (entitlementIdX != null)
             && (entitlementFactory != null)) {
            // The DN is computed from the internal id before the existence check. It is the value
            // written to the new record and matched by the duplicate filter.
            entitlementDn = entitlementFactory.getDN(entitlementIdX.getInternalId());
            DALPartialObject entitlementPo;
            try {
               entitlementPo = entitlementStore.get(entitlementIdX.getInternalId());

               // The object exists but is of the other kind, for example a GAE id supplied as
               // globalEntitlement; this raises UNEXPECTED_GE_TYPE.
               if (!entitlementFactory.isInstance(entitlementPo)) {
                  throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.UNEXPECTED_GE_TYPE
                                                                        .name(),
                                                                     entitlementCname,
                                                                     "Global entitlement is not of the expected type");
               }
            } catch (ObjectNotFound e) {
               // A missing entitlement is reported as GE_NOT_FOUND against base.site, for GAEs as
               // well as GEs.
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.GE_NOT_FOUND
                                                                     .name(),
                                                                  UHS_INFO_CNAME.base.site
                                                                     .cname(),
                                                                  "Cannot resolve to a Global Entitlement with Id: %s",
                                                                  entitlementIdX.getInternalId());
            }

            // The entitlement's use-home-site flag must be on; an override on an entitlement with
            // that flag off is refused as an invalid request.
            Boolean fromHomEnabled = entitlementPo.get(entitlementFromHomeDefn);
            if (!fromHomEnabled) {
               throw FaultUtil.createInvalidRequest("Cannot create a home site override to a global entitlement since its use home site policy is disabled.",
                                                    entitlementIdX.getInternalId());
            }
            // Counts GEs whose backup-id attribute equals this GE. A count above zero means this
            // GE is configured as another GE's backup, and overrides on it are refused.
            if ((base.getGlobalEntitlement() != null)
                && (geStore.countWithFilter(AttrFilter.Equals(AD_GE_BACKUP_GE_ID,
                                                              base.getGlobalEntitlement())) > 0)) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.UHS_CANNOT_BE_CREATED_FOR_BACKUP_GE
                                                                    .name(),
                                                                 "Cannot create a home site override to a backup global entitlement");
            }

            // Same backup test for GAEs, against the GAE backup-id attribute.
            if ((base.getGlobalApplicationEntitlement() != null)
                && (gaeStore.countWithFilter(AttrFilter.Equals(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_BACKUP_GE_ID,
                                                               base.getGlobalApplicationEntitlement())) > 0)) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.UHS_CANNOT_BE_CREATED_FOR_BACKUP_GAE
                                                                    .name(),
                                                                 "Cannot create a home site override to a backup global application entitlement");
            }
            geName = (String) entitlementPo.get(entitlementDisplayNameDefn);
            // Runs after the type, policy and backup checks: the user, or a group the user belongs
            // to, must hold a global assignment to this entitlement.
            enforceGlobalAssignmentExists(userIdX, userDisplayName, entitlementIdX, userSID);
         }

         // ensure that a UHS doesn't already exist for the given (userSID, GlobalEntitlement) tuple
         List<AttrFilter> filterList = new ArrayList<>();
         // Uniqueness is keyed on the SID and the entitlement DN only, not the site. For example,
         // a user who already has an override for GE X at site A is refused a second override for
         // GE X at site B. With no entitlement, entitlementDn is still null and is passed to the
         // filter as is.
         filterList.add(AttrFilter
            .Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USER_SID,
                    userSID));
         filterList
            .add(AttrFilter.Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_DN,
                                   entitlementDn));
         AttrFilter filter = AttrFilter.And(filterList);

         // Try-with-resources closes the paged result whether or not the duplicate fault is
         // thrown.
         try (DALPagedResult pagedResult = userHomeSiteStore.filter(filter);) {

            // pull back a 1-record page of UHS records matching the filter
            // uniqueness constraint implies that there can be at most 1 UHS returned
            if (pagedResult.hasMore()) {
               // Only the first match is fetched; its id is reported in the already-exists fault.
               DALPartialObject po = pagedResult.next(1).get(0);
               throw FaultUtil
                  .createEntityAlreadyExistsWithErrorCode(ERROR_CODES.USER_HOME_SITE_ALREADY_EXISTS
                                                             .name(),
                                                          new UserHomeSiteIdX(po
                                                             .getObjectId()),
                                                          "UserHomeSite already exists for (UserOrGroup: %s, Site: %s, GE: %s",
                                                          userIdX.getId(),
                                                          siteId.getId(),
                                                          (entitlementIdX != null
                                                                                  ? entitlementIdX.getInternalId()
                                                                                  : "N/A"));
            }
         }

         // proceed with UHS creation
         boolean useHomesiteForRedirection = false;

         // The redirection flag is optional; when omitted the record stores false.
         if (base.getUseHomesiteForRedirection() != null) {
            // TRUE is refused when the site has no URL, or has an empty URL string. FALSE is
            // accepted whatever the site URL is.
            if (((sitePo.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_URL) == null)
                 || ((String) sitePo.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_URL)).isEmpty())
                && Boolean.TRUE.equals(base.getUseHomesiteForRedirection())) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.SITE_URL_BLANK_FOR_REDIRECTION
                                                                     .name(),
                                                                  "base.useHomesiteForRedirection",
                                                                  "Home Site cannot be used for redirection if site does not have URL.");
            }

            // Unboxed here; the null case was excluded by the enclosing test.
            useHomesiteForRedirection = base.useHomesiteForRedirection;
         }
         if (log.isDebugEnabled()) {
            log.debug("About to create a UserHomeSite.");
         }

         // The only write in this method; every check above must pass before the record exists.
         uhsIdX = createHomeSite(userSID, siteDn, entitlementDn, useHomesiteForRedirection);
         success = true;
         return uhsIdX;
      } finally {
         // Runs on every outcome. Values not reached before a fault stay null in the event; for
         // example, when the site is missing, siteName is null but the requested site id is still
         // recorded.
         createAndEmitEvent(base, createProfilingMssg, userIdX, userDisplayName, siteName, geName, uhsIdX, entitlementIdX, success);
      }
   }

   /**
    * Lists the overrides stored for one user or group that the caller may view.
    */
   public UserHomeSiteInfo[] list(UserOrGroupId userOrGroupId) {
      Message listProfilingMssg =
         ProfilingLog
            .beginMessage(ProfileUtil.getOperationName(ctx),
                          ProfileUtil.getObjectType(ctx, ObjectSubType.List),
                          "UserHomeSiteList:" + userOrGroupId.getId());
      FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(userOrGroupId);
      adUserMan.getBase(userOrGroupIdX);

      // Matches on SID alone, so default overrides and per-entitlement overrides for this user are
      // all returned.
      AttrFilter sidFilter =
                           AttrFilter.Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USER_SID,
                                             userOrGroupIdX.getInternalId());
      try (DALPagedResult pagedResult = userHomeSiteStore.filter(sidFilter);) {
         List<UserHomeSiteInfo> result = new ArrayList<>();
         while (pagedResult.hasMore()) {
            // Records are fetched 100 at a time until the paged result is exhausted.
            List<DALPartialObject> pos = pagedResult.next(100);
            for (DALPartialObject po : pos) {
               UserHomeSiteIdX uhsIdX = new UserHomeSiteIdX(po.getObjectId());
               // Each match is fully re-read so that its GE/GAE classification is settled before
               // the permission test.
               UserHomeSiteInfo uhsInfo = getUserHomeSiteInfo(uhsIdX);
               EntityId geOrGaeId =
                  (uhsInfo.base.globalEntitlement != null ? uhsInfo.base.globalEntitlement
                                                          : uhsInfo.base.globalApplicationEntitlement);
               // Records the caller cannot view are left out without a fault, unlike get. For a
               // default override both fields are null, and null is what checkPermission receives.
               if (FederationUtil.checkPermission(ctx, geOrGaeId,
                                                  AdminPrivilege.FEDERATED_LDAP_VIEW)) {
                  result.add(uhsInfo);
               }
            }
         }
         listProfilingMssg.finishAndLog(profileLog);
         return result.toArray(new UserHomeSiteInfo[result.size()]);
      }
   }

   /**
    * Bulk entry point with two modes. With allowUpdate, each base replaces any existing override
    * for the same user and entitlement. Without it, each base is passed to create and duplicates
    * fail. Both modes collect per-item results in the tracker.
    */
   public UserHomeSiteId[] createOrUpdate(UserHomeSitesSpec spec)
      throws PartialFailureFault {
      UserHomeSiteBase[] bases = spec.bases;
      BulkOperationTracker<UserHomeSiteId> opTracker =
         new BulkOperationTracker<>(bases);

      // Sized to the input; entries for failed items stay null.
      UserHomeSiteId[] userHomeSites = new UserHomeSiteId[spec.bases.length];

      // A null allowUpdate is treated as false, and the batch takes the create-only path at the
      // bottom.
      if ((spec.getAllowUpdate() != null) && spec.allowUpdate) {
         // The folder-level manage check covers the whole batch and throws before any item is
         // tried. The per-entitlement checks run inside the loop, so a denial there fails only
         // that item.
         FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();

         int index = 0;
         for (UserHomeSiteBase base : bases) {
            // Each item gets its own profiling message, finished in that item's finally block.
            Message createProfilingMssg =
               ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
                                         ProfileUtil.getObjectType(ctx, ObjectSubType.Name),
                                         "User:" + base.userOrGroup.getId() + " GE:"
                                         + (base.globalEntitlement == null ? "null"
                                                                           : base.globalEntitlement
                                                                              .getId())
                                         + " Site:"
                                         + (base.site == null ? "null" : base.site.getId()));
            UserOrGroupIdX userIdX = new UserOrGroupIdX(base.getUserOrGroup());
            String userDisplayName = null;
            String siteName = null;
            String geName = null;
            UserHomeSiteIdX uhsIdX = null;
            EntityIdX entitlementIdX = null;
            boolean success = false;

            try {
               final String userSID = userIdX.getInternalId();
               // ensure that the site exists
               SiteId siteId = base.getSite();
               SiteIdX siteIdX = new SiteIdX(siteId);
               DALPartialObject sitePo;
               try {
                  sitePo = siteStore.get(siteIdX.getInternalId());
               } catch (ObjectNotFound e) {
                  // A missing site here raises a plain EntityNotFound with no error code.
                  throw FaultUtil.createEntityNotFound(siteId,
                                                       "Cannot resolve to a Site with SiteId: %s",
                                                       siteId.getId());
               }
               siteName =
                  (String) sitePo.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_DISPLAYNAME);
               String siteDn = GlobalLDAPObjectStoreFactories.SITE.getDN(sitePo.getObjectId());

               ADUserOrGroup.ADUserOrGroupBase userBase =
                  adUserMan.getBase(userIdX);
               userDisplayName = userBase.getDisplayName();
               DALObjectStore entitlementStore = null;
               LDAPObjectStoreFactories.LDAPObjectStoreFactory entitlementFactory = null;
               String entitlementCname = null;
               String entitlementDn = null;
               AttrDefn<String> entitlementDisplayNameDefn = null;

               // Supplying both kinds fails this item with an invalid argument, with no error code
               // attached.
               if ((base.getGlobalEntitlement() != null)
                   && (base.getGlobalApplicationEntitlement() != null)) {
                  throw FaultUtil.createInvalidArgument(UHS_INFO_CNAME.base.site
                                                           .cname(),
                                                        "Cannot configure Global Entitlement and Global Application Entitlement for a home site");
               } else if (base.getGlobalEntitlement() != null) {
                  // The manage check on the entitlement runs inside the item's try, so a denial is
                  // recorded for this item and the loop continues.
                  FederationUtil.enforcePermission(ctx, base.globalEntitlement,
                                                   AdminPrivilege.FEDERATED_LDAP_MANAGE);
                  entitlementIdX =
                     new GlobalEntitlementIdX(base.getGlobalEntitlement());
                  entitlementStore = geStore;
                  entitlementCname =
                     UHS_INFO_CNAME.base.globalEntitlement.cname();
                  entitlementFactory = GLOBAL_ENTITLEMENT;
                  entitlementDisplayNameDefn =
                     GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME;
               } else if (base.getGlobalApplicationEntitlement() != null) {
                  FederationUtil.enforcePermission(ctx, base.globalApplicationEntitlement,
                                                   AdminPrivilege.FEDERATED_LDAP_MANAGE);
                  entitlementIdX =
                     new GlobalApplicationEntitlementIdX(base.getGlobalApplicationEntitlement());
                  entitlementStore = gaeStore;
                  entitlementCname =
                     UHS_INFO_CNAME.base.globalApplicationEntitlement.cname();
                  entitlementFactory = GLOBAL_APPLICATION_ENTITLEMENT;
                  entitlementDisplayNameDefn =
                     GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME;
               }

               if ((entitlementStore != null) && (entitlementIdX != null)
                   && (entitlementFactory != null)) {
                  entitlementDn =
                     entitlementFactory.getDN(entitlementIdX.getInternalId());
                  DALPartialObject entitlementPo;
                  try {
                     entitlementPo =
                        entitlementStore.get(entitlementIdX.getInternalId());
                     // The display name is read before the type check, so a failing item's event
                     // may still carry the name of the wrong-typed object.
                     geName = entitlementPo.get(entitlementDisplayNameDefn);

                     if (!entitlementFactory.isInstance(entitlementPo)) {
                        throw FaultUtil.createInvalidArgument(entitlementCname,
                                                              "Global entitlement is not of the expected type");
                     }
                  } catch (ObjectNotFound e) {
                     throw FaultUtil.createInvalidArgument(UHS_INFO_CNAME.base.site
                                                              .cname(),
                                                           "Cannot resolve to a Global Entitlement with Id: %s",
                                                           entitlementIdX
                                                              .getInternalId());
                  }
                  // This path makes the global-assignment check but not the use-home-site,
                  // backup-entitlement or cloud-managed checks that create performs.
                  enforceGlobalAssignmentExists(userIdX, userDisplayName, entitlementIdX, userSID);
               }

               List<AttrFilter> filterList = new ArrayList<>();
               filterList
                  .add(AttrFilter
                     .Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USER_SID,
                             userSID));
               filterList
                  .add(AttrFilter
                     .Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_DN,
                             entitlementDn));
               AttrFilter filter = AttrFilter.And(filterList);
               // Every existing override for the same SID and entitlement DN is removed through
               // delete. That call re-checks manage permission, sends its own deleted event, and
               // throws if denied, failing this item. Records are fetched one per page until none
               // remain.
               try (DALPagedResult pagedResult = userHomeSiteStore.filter(filter);) {
                  while (pagedResult.hasMore()) {
                     DALPartialObject po = pagedResult.next(1).get(0);
                     UserHomeSiteIdX id =
                        new UserHomeSiteIdX(po.getObjectId());
                     delete(id);
                  }
               }
               boolean useHomesiteForRedirection = false;

               // The supplied flag is taken only when the site's URL attribute is non-null;
               // otherwise false is stored. No fault is raised here, so an empty-string URL with
               // TRUE stores true.
               if ((sitePo.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_URL) != null)
                   && (base.getUseHomesiteForRedirection() != null)) {
                  useHomesiteForRedirection =
                     base.useHomesiteForRedirection;
               }
               uhsIdX =
                  createHomeSite(userSID, siteDn, entitlementDn, useHomesiteForRedirection);
               // Successful ids are packed in order of success, not input position. For example,
               // if input 1 of 3 fails, the ids of inputs 0 and 2 land at slots 0 and 1 and slot 2
               // stays null.
               userHomeSites[index++] = uhsIdX;
               success = true;
               opTracker.addResult(uhsIdX);
            } catch (Exception ex) {
               opTracker.addException(ex);
            } finally {
               createAndEmitEvent(base, createProfilingMssg, userIdX, userDisplayName, siteName, geName, uhsIdX, entitlementIdX, success);
            }
         }

         // Called only after every base has been tried, so one failure does not stop the others
         // from being written.
         opTracker.checkForFault("Not all home site configurations could be created");

         return userHomeSites;
      }

      // Create-only mode: each create repeats the full set of checks. A successful id lands at its
      // input index, and failed slots stay null.
      for (int i = 0; i < bases.length; i++) {
         try {
            userHomeSites[i] = create(bases[i]);
            opTracker.addResult(userHomeSites[i]);
         } catch (InsufficientPermission e) {
            opTracker.addException(e);
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.checkForFault("Not all home site configurations could be created");

      return userHomeSites;
   }

   /**
    * Shared by create and the update loop. It finishes the item's profiling message and sends one
    * audit event describing the outcome.
    */
   private void createAndEmitEvent(UserHomeSiteBase base, Message createProfilingMssg,
         UserOrGroupIdX userIdX, String userDisplayName, String siteName, String geName,
         UserHomeSiteIdX uhsIdX, EntityIdX entitlementIdX, boolean success) {
      createProfilingMssg.finishAndLog(profileLog);

      // The event type reflects only the success flag; the fault itself is not attached to the
      // event.
      final EventType eventType = success ? EventType.VLSI_USER_HOME_SITE_ADDED
                                          : EventType.VLSI_USER_HOME_SITE_ADD_FAILED;
      final Event event = events.create(eventType, ctx);
      event.put(EventAttribute.PROP_USER_NAME, userDisplayName);
      event.put(EventAttribute.PROP_USER_SID, userIdX.getInternalId());
      // Site attributes are added whenever the request named a site, even if the lookup failed and
      // siteName is still null.
      if (base.getSite() != null) {
         event.put(EventAttribute.PROP_SITE_NAME, siteName);
         event.put(EventAttribute.PROP_SITE_ID, base.getSite().getId());
      }
      // entitlementIdX is set as soon as an entitlement branch is chosen. GAE ids are recorded
      // under the same GE name and id attributes.
      if (entitlementIdX != null) {
         event.put(EventAttribute.PROP_GE_NAME, geName);
         event.put(EventAttribute.PROP_GE_ID,
                   entitlementIdX.getInternalId());
      }
      // On failure the home-site id is usually null, because the id is assigned only after the
      // record has been written.
      event.put(EventAttribute.PROP_USER_HOME_SITE_ID,
                uhsIdX == null ? null : uhsIdX.getId());
      events.send(event);
   }

   /**
    * Writes a new override record and returns its id. Callers must already have validated every
    * value passed in.
    */
   private UserHomeSiteIdX createHomeSite(String userSID, String siteDn,
                                          String entitlementDn, boolean useHomesiteForRedirection) {
      // The no-argument constructor supplies the id; its internal form becomes the new object's
      // key.
      UserHomeSiteIdX uhsIdX = new UserHomeSiteIdX();
      DALPartialObject uhsPo =
         userHomeSiteStore.createPartialObject(uhsIdX.getInternalId());
      uhsPo.set(AD_UHS_SITE_DN, siteDn);
      uhsPo.set(AD_UHS_USER_SID, userSID);
      // Default overrides have no entitlement, so they carry no GE DN attribute at all.
      if (entitlementDn != null) {
         uhsPo.set(AD_UHS_GE_DN, entitlementDn);
      }
      uhsPo.set(AD_UHS_USE_HOMESITE_FOR_REDIRECTION,
                useHomesiteForRedirection);
      // Nothing reaches the store until create is called on the fully populated partial object.
      uhsPo.create();
      return uhsIdX;
   }

   /**
    * Throws UNENTITLED_USER unless the user's SID, or the SID of one of the user's directory
    * groups, has a global assignment to the entitlement.
    */
   private void enforceGlobalAssignmentExists(UserOrGroupIdX userIdX, String userDisplayName,
         EntityIdX entitlementIdX, final String userSID) {
      // ensure the user, or one of the user's groups, has a global assignment to the entitlement
      if (entitlementIdX.getInternalId() != null) {
         // The direct assignment is checked first; the user's groups are fetched only when that
         // lookup is empty.
         if (GlobalAssignmentUtil.getGlobalAssignmentForGeAndUser(ctx,
                                                                  entitlementIdX.getInternalId(),
                                                                  userSID).size() == 0) {
            List<UserOrGroupIdX> groupIds = adUtil.listGroupsForUserFromAD(userIdX);
            boolean found = false;
            // Stops at the first group with an assignment. For example, for groups A, B and C
            // where only B is assigned, the lookups run for the user, A and B, and C is never
            // queried.
            for (UserOrGroupIdX groupId : groupIds) {
               String groupSID = groupId.getInternalId();
               if (GlobalAssignmentUtil.getGlobalAssignmentForGeAndUser(ctx,
                                                                        entitlementIdX.getInternalId(),
                                                                        groupSID).size() > 0) {
                  found = true;
                  break;
               }
            }
            if (!found) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.UNENTITLED_USER.name(),
                                                                 "Cannot create a home site override to global entitlement %s. the user %s or his group is not entitled to it.",
                                                                 entitlementIdX.getInternalId(),
                                                                 userDisplayName);
            }
         }
      }
   }

   /**
    * Deletes one override. The record's user, site and entitlement are resolved first, both for
    * the permission check and for the audit event sent in the finally block.
    */
   public void delete(UserHomeSiteId userHomeSiteId) {
      Message deleteProfilingMssg =
         ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
                                   ProfileUtil.getObjectType(ctx, ObjectSubType.ID),
                                   userHomeSiteId.getId());

      // These start as null so that the finally block can send an event with whatever was resolved
      // before a fault.
      UserOrGroupIdX userIdX = null;
      String userDisplayName = null;
      SiteIdX siteIdX = null;
      String siteName = null;
      String id = null;
      String geName = null;
      UserHomeSiteIdX uhsIdX = null;
      boolean success = false;

      try {
         FederationUtil.enforcePermissionOnAnyFolder(ctx,
                                                     AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();
         if (log.isDebugEnabled()) {
            log.debug("About to delete UserHomeSite: " + userHomeSiteId.getId());
         }
         uhsIdX = new UserHomeSiteIdX(userHomeSiteId);
         DALPartialObject uhsPo;
         try {
            uhsPo = userHomeSiteStore.get(uhsIdX.getInternalId());
         } catch (ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(uhsIdX, "User home site not found");
         }

         // The user and site references are read from the record; either may be null, and the
         // event then leaves out those attributes.
         UserOrGroupId userId =
            uhsPo.get(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_USER_ID);
         SiteId siteId = uhsPo.get(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_SITE_ID);
         if (userId != null) {
            userIdX = new UserOrGroupIdX(userId);
            // A failed user lookup is swallowed, so a record for a user no longer in the directory
            // can still be deleted; the event then has a SID but no name.
            try {
               userDisplayName = adUserMan.getBase(userIdX).getDisplayName();
            } catch (Exception e) {
               // ignore
            }
         }
         if (siteId != null) {
            siteIdX = new SiteIdX(siteId);
            siteName = SiteManager.getSiteNameFromId(siteIdX);
         }
         EntityIdX geOrGaeIdX = null;
         // A non-null name from getGENameFromId is taken to mean the GE exists. If neither name
         // lookup returns a name, geOrGaeIdX stays null, and the record is treated as having no
         // entitlement in the permission check below.
         if (uhsPo.get(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_ID) != null) {
            GlobalEntitlementId geId =
                     uhsPo.get(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_ID);
            GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(geId);
            geName = GlobalEntitlementManager.getGENameFromId(geIdX);
            // GE_ID and GAE_ID share the same LDAP attribute, so we check for the
            // existence of the GE to figure out if the UHS is referencing a GE or
            // GAE
            if (geName != null) {
               geOrGaeIdX = geIdX;
            } else {
               GlobalApplicationEntitlementId gaeId =
                        uhsPo.get(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GAE_ID);
               GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
               geName = GlobalApplicationEntitlementManager.getGAENameFromId(gaeIdX);
               if (geName != null) {
                  geOrGaeIdX = gaeIdX;
               }
            }
         }

         // Manage permission is checked on the resolved entitlement, or on null for a default
         // override. A denial raises InsufficientPermission naming the folder that PermissionUtil
         // reports for that entitlement.
         if (!FederationUtil.checkPermission(ctx, geOrGaeIdX,
                                             AdminPrivilege.FEDERATED_LDAP_MANAGE)) {
            //@formatter:off
            FolderIdX folderId = PermissionUtil.getFolderId(ctx, geOrGaeIdX);
            throw FaultUtil.createInsufficientPermission(ctx, userHomeSiteId,
                                                         AdminPrivilege.FEDERATED_LDAP_MANAGE, folderId,
                                                         "Insufficient permission for deleting user home site");
            //@formatter:on
         }

         // id is set only here, so the event carries GE attributes only when an entitlement was
         // resolved. The cloud-managed check runs after the permission check and before the store
         // delete.
         if (geOrGaeIdX != null) {
           id = geOrGaeIdX.getId();
           PermissionUtil.enforceCloudManagedPrivileges(ctx, geOrGaeIdX);
         }

         // success flips only after the store delete returns; a fault from any earlier step yields
         // the delete-failed event.
         userHomeSiteStore.delete(uhsIdX.getInternalId());
         success = true;
      } finally {
         // Runs on every outcome; the profiling message is finished before the event is built.
         deleteProfilingMssg.finishAndLog(profileLog);

         final EventType eventType = success ? EventType.VLSI_USER_HOME_SITE_DELETED
                                             : EventType.VLSI_USER_HOME_SITE_DELETE_FAILED;
         final Event event = events.create(eventType, ctx);
         if (userIdX != null) {
            event.put(EventAttribute.PROP_USER_NAME, userDisplayName);
            event.put(EventAttribute.PROP_USER_SID, userIdX.getInternalId());
         }
         if (siteIdX != null) {
            event.put(EventAttribute.PROP_SITE_NAME, siteName);
            event.put(EventAttribute.PROP_SITE_ID, siteIdX.getId());
         }
         if (id != null) {
            event.put(EventAttribute.PROP_GE_NAME, geName);
            event.put(EventAttribute.PROP_GE_ID, id);
         }
         event.put(EventAttribute.PROP_USER_HOME_SITE_ID,
                   uhsIdX == null ? null : uhsIdX.getId());
         events.send(event);
      }
   }

   /**
    * Deletes each id independently; a failure on one id is recorded and the remaining ids are
    * still processed.
    */
   public void deleteUserHomeSites(UserHomeSiteId[] userHomeSiteIds)
      throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker =
         new BulkOperationTracker<>(userHomeSiteIds);
      for (UserHomeSiteId userHomeSiteId : userHomeSiteIds) {
         try {
            delete(userHomeSiteId);
            opTracker.addSuccess();
         } catch (InsufficientPermission e) {
            opTracker.addException(e);
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }
      // Called only after every id has been tried.
      opTracker.checkForFault("Not all home site configurations could be removed");
   }

   /**
    * Returns the overrides that apply to a user for one GE, as chosen by the linked-mode brokering
    * service.
    */
   public UserHomeSiteInfo[] resolve(UserOrGroupId userOrGroupId,
                                     GlobalEntitlementId geId) {
      Message resolveProfilingMssg =
         ProfilingLog
            .beginMessage(ProfileUtil.getOperationName(ctx),
                          ProfileUtil.getObjectType(ctx, ObjectSubType.Name),
                          "Resolve User:" + userOrGroupId.getId() + " GE:" + geId.getId());
      // View permission on the GE is checked before its existence, so a denied caller gets a
      // permission fault even for an unknown id.
      FederationUtil.enforcePermission(ctx, geId, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();

      GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(geId);
      try {
         DALPartialObject po = geStore.get(geIdX.getInternalId());
         // An id that exists but is not a GE is an invalid argument; a missing one is an
         // EntityNotFound fault.
         if (!GLOBAL_ENTITLEMENT.isInstance(po)) {
            throw FaultUtil.createInvalidArgument(UHS_INFO_CNAME.base.globalEntitlement
                                                     .cname(),
                                                  "Entitlement is not a GlobalEntitlement");
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(geIdX,
                                              "Invalid GlobalEntitlementId: %s",
                                              geId.getId());
      }
      // The API id goes along for error messages, and the internal id serves as the entitlement CN
      // that the brokering service expects.
      UserHomeSiteInfo[] uhsInfos =
         resolve(userOrGroupId, geId.getId(), geIdX.getInternalId());
      resolveProfilingMssg.finishAndLog(profileLog);
      return uhsInfos;
   }

   /**
    * Mirror of the GE resolve for global application entitlements, with the same permission and
    * type checks against the GAE store.
    */
   public UserHomeSiteInfo[] resolveForGAE(UserOrGroupId userOrGroupId,
                                           GlobalApplicationEntitlementId gaeId) {
      Message resolveProfilingMssg =
         ProfilingLog
            .beginMessage(ProfileUtil.getOperationName(ctx),
                          ProfileUtil.getObjectType(ctx, ObjectSubType.Name),
                          "Resolve User:" + userOrGroupId.getId() + " GAE:" + gaeId.getId());
      FederationUtil.enforcePermission(ctx, gaeId, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();

      GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
      try {
         DALPartialObject po = gaeStore.get(gaeIdX.getInternalId());
         if (!GLOBAL_APPLICATION_ENTITLEMENT.isInstance(po)) {
            throw FaultUtil.createInvalidArgument(UHS_INFO_CNAME.base.globalApplicationEntitlement
                                                     .cname(),
                                                  "Entitlement is not GlobalApplicationEntitlement");
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(gaeIdX,
                                              "Invalid GlobalApplicationEntitlementId: %s",
                                              gaeId.getId());
      }
      UserHomeSiteInfo[] uhsInfos =
         resolve(userOrGroupId, gaeId.getId(), gaeIdX.getInternalId());
      resolveProfilingMssg.finishAndLog(profileLog);
      return uhsInfos;
   }

   /**
    * Shared by both resolve paths; it turns the brokering service's answer into full infos.
    */
   private UserHomeSiteInfo[] resolve(UserOrGroupId userOrGroupId, String geId,
                                      String geCn) {
      UserOrGroupIdX userIdX = new UserOrGroupIdX(userOrGroupId);
      // The user is resolved through adUserMan before the brokering service is asked.
      adUserMan.getBase(userOrGroupId);
      List<UserHomeSiteInfo> retList = new ArrayList<>();
      try {
         // The service returns the CNs of the override records that apply to this SID and
         // entitlement; a null list yields an empty result.
         List<String> uhsCns =
            LinkedModeBrokeringService.getInstance()
               .resolveAllHomeSites(userIdX.getInternalId(), geCn);
         if (uhsCns != null) {
            for (String uhsCn : uhsCns) {
               UserHomeSiteIdX uhsIdx = new UserHomeSiteIdX(uhsCn);
               // Each record is read with getUserHomeSiteInfo, which applies no permission check
               // of its own.
               retList.add(getUserHomeSiteInfo(uhsIdx));
            }
         }
      } catch (ViewRuntimeFault rte) {
         throw rte;
      } catch (Exception e) {
         throw FaultUtil
            .createUnexpectedFault("Unable to resolve UserHomeSite for user:%s and GE:%s due to: %s",
                                   userOrGroupId.getId(), geId,
                                   e.getMessage());
      }
      return retList.toArray(new UserHomeSiteInfo[retList.size()]);
   }

   /**
    * Builds a resolution entry for every use-home-site entitlement the user holds directly or
    * through a group. Each entry lists the overrides that apply and how each one was assigned.
    */
   public UserHomeSiteResolutionInfo[] resolveHomeSites(UserOrGroupId selectedUserOrGroupId) {

      // Maps each site id to its display name for labelling results. Collectors.toMap throws
      // IllegalStateException if two listed sites share an id.
      Map<String, String> siteIdToSiteNameMap =
               Arrays.asList(new SiteManager(ctx).list()).stream()
                        .collect(Collectors.toMap(site -> site.getId().getId(), site -> site.getBase().getDisplayName()));

      // Index 0 holds the user's own summary; the summaries of the user's groups follow.
      EntitledUserOrGroupGlobalSummaryView[] userOrGroupsGlobalSummaryList =
               getUserAndTheUserGroupsInfo(selectedUserOrGroupId);

      // Both sets are shared across all summaries. An entitlement reached through the user and
      // several groups is therefore resolved once, under the first summary that lists it.
      Set<String> processedGEs = new HashSet<>();
      Set<String> processedGAEs = new HashSet<>();
      List<UserHomeSiteResolutionInfo> resolutions = new ArrayList<>();
      for (EntitledUserOrGroupGlobalSummaryView userOrGroupGlobalSummaryView : userOrGroupsGlobalSummaryList) {
         // Summaries without global data contribute nothing.
         if (userOrGroupGlobalSummaryView.getGlobalData() != null) {
            GloballyEntitledData globalData = userOrGroupGlobalSummaryView.getGlobalData();
            List<UserHomeSiteResolutionInfo> resolutionsForGEs = resolveUserHomeSiteForGEs(selectedUserOrGroupId,
                                                                                          siteIdToSiteNameMap,
                                                                                          globalData,
                                                                                          processedGEs);
            resolutions.addAll(resolutionsForGEs);

            List<UserHomeSiteResolutionInfo> resolutionsForGAEs = resolveUserHomeSiteForGAEs(selectedUserOrGroupId,
                                                                                             siteIdToSiteNameMap,
                                                                                             globalData,
                                                                                             processedGAEs);
            resolutions.addAll(resolutionsForGAEs);
         }
      }
      return resolutions.toArray(new UserHomeSiteResolutionInfo[resolutions.size()]);
   }

   /**
    * Collects the global-entitlement summary of a user and of each group listed in the user's
    * group memberships.
    */
   private EntitledUserOrGroupGlobalSummaryView[] getUserAndTheUserGroupsInfo(UserOrGroupId selectedUserOrGroupId) {
      ADUserOrGroupManager adUserOrGroupManager = new ADUserOrGroupManager(ctx);
      ADUserOrGroupInfo adUserOrGroupInfo = adUserOrGroupManager.get(selectedUserOrGroupId);
      // Only users are accepted; a group id is refused as an invalid argument on the id field.
      if (adUserOrGroupInfo.base.group) {
         throw FaultUtil.createInvalidArgument("id", "Home site resolution for group is not supported");
      }
      List<EntitledUserOrGroupGlobalSummaryView> globalSummaryViews = new ArrayList<>();
      EntitledUserOrGroupManager entitledUserorGroupManager = new EntitledUserOrGroupManager(ctx);
      globalSummaryViews.add(entitledUserorGroupManager.getGlobalSummaryView(selectedUserOrGroupId));

      List<UserOrGroupId> groupIds = new ArrayList<>();
      // Without extended data or group memberships, only the user's own summary is returned.
      if (adUserOrGroupInfo.getExtendedData() != null
               && adUserOrGroupInfo.getExtendedData().groupMemberships != null) {
         groupIds.addAll(Arrays.asList(adUserOrGroupInfo.getExtendedData().groupMemberships));

      }
      for (UserOrGroupId groupId : groupIds) {
         // A group that cannot be found is skipped with a warning; any other fault ends the whole
         // resolution.
         try {
            globalSummaryViews.add(entitledUserorGroupManager.getGlobalSummaryView(groupId));
         } catch (EntityNotFound enf) {
            // The group could not be found; skip it instead of failing the whole request.
            log.warn("AD group search failed/dropped for group [{}] for user [{}]. Reason: {}",
                     groupId, selectedUserOrGroupId,
                     enf.getErrorMessage());
         }
      }
      return globalSummaryViews.toArray(new EntitledUserOrGroupGlobalSummaryView[0]);
   }

   /**
    * Resolves every not-yet-seen GE in one summary and adds it to processedGEs, which the caller
    * passes in for each summary.
    */
   private List<UserHomeSiteResolutionInfo>
            resolveUserHomeSiteForGEs(UserOrGroupId selectedUserOrGroupId,
                                      Map<String, String> siteIdToSiteNameMap,
                                      GloballyEntitledData globalData,
                                      Set<String> processedGEs) {
      // A null or empty GE list yields an empty list instead of touching the managers.
      if ((globalData.getGlobalEntitlements() == null) || (globalData.getGlobalEntitlements().length == 0)) {
         return new ArrayList<>(0);
      }
      List<UserHomeSiteResolutionInfo> resolutions = new ArrayList<>();

      GlobalEntitlementManager geManager = new GlobalEntitlementManager(ctx);
      for (GlobalEntitlementId geId : globalData.getGlobalEntitlements()) {
         // Set.add returns false for an id already seen in an earlier summary, which skips it.
         if (processedGEs.add(geId.getId())) {
            GlobalEntitlementInfo geInfo = geManager.get(geId);
            // Only GEs with the use-home-site flag produce an entry. GEs without it are still
            // marked as processed and are not looked at again.
            if (geInfo.getBase().fromHome) {
               String geDisplayName = geInfo.getBase().getDisplayName();
               // Goes through the public resolve, which re-checks view permission and GE type for
               // each GE; a denial there propagates out of resolveHomeSites.
               UserHomeSiteInfo[] homeSiteInfos = resolve(selectedUserOrGroupId, geInfo.getId());
               UserHomeSiteResolutionInfo hsrInfo = getHomeSiteResolutionInfo(selectedUserOrGroupId,
                                                                              geId, geDisplayName,
                                                                              homeSiteInfos,
                                                                              siteIdToSiteNameMap);
               resolutions.add(hsrInfo);
            }
         }
      }
      return resolutions;
   }

   /**
    * GAE counterpart of resolveUserHomeSiteForGEs, sharing processedGAEs across summaries in the
    * same way.
    */
   private List<UserHomeSiteResolutionInfo>
            resolveUserHomeSiteForGAEs(UserOrGroupId selectedUserOrGroupId,
                                       Map<String, String> siteIdToSiteNameMap,
                                       GloballyEntitledData globalData,
                                       Set<String> processedGAEs) {
      if ((globalData.getGlobalApplicationEntitlements() == null) || (globalData.getGlobalApplicationEntitlements().length == 0)) {
         return new ArrayList<>(0);
      }

      List<UserHomeSiteResolutionInfo> resolutions = new ArrayList<>();

      GlobalApplicationEntitlementManager gaeManager = new GlobalApplicationEntitlementManager(ctx);
      for (GlobalApplicationEntitlementId gaeId : globalData.getGlobalApplicationEntitlements()) {
         if (processedGAEs.add(gaeId.getId())) {
            GlobalApplicationEntitlementInfo gaeInfo = gaeManager.get(gaeId);
            if (gaeInfo.getBase().fromHome) {
               String gaeDisplayName = gaeInfo.getBase().getDisplayName();
               // Uses the public resolveForGAE, so the view-permission and type checks apply to
               // each GAE here too.
               UserHomeSiteInfo[] homeSiteInfos = resolveForGAE(selectedUserOrGroupId, gaeId);
               UserHomeSiteResolutionInfo hsrInfo = getHomeSiteResolutionInfo(selectedUserOrGroupId,
                                                                              gaeId, gaeDisplayName,
                                                                              homeSiteInfos,
                                                                              siteIdToSiteNameMap);
               resolutions.add(hsrInfo);
            }
         }
      }
      return resolutions;
   }

   /**
    * Wraps one entitlement's resolved overrides. GAE ids are stored in the same globalEntitlement
    * field as GE ids.
    */
   private UserHomeSiteResolutionInfo getHomeSiteResolutionInfo(UserOrGroupId userOrGroupId,
                                                                EntityId geId,
                                                                String geDisplayName,
                                                                UserHomeSiteInfo[] homeSiteInfos,
                                                                Map<String, String> siteIdToSiteNameMap) {

      UserHomeSiteResolutionInfo hsrInfo = new UserHomeSiteResolutionInfo();
      // One manager instance serves every group-name lookup for this entitlement's records.
      EntitledUserOrGroupManager entitledUserorGroupService = new EntitledUserOrGroupManager(ctx);
      hsrInfo.globalEntitlement = geId;
      hsrInfo.globalEntitlementName = geDisplayName;
      // With no resolved overrides, resolvedData is not set; otherwise it has one element per
      // override, in the order returned.
      if (homeSiteInfos != null && homeSiteInfos.length != 0) {
         UserHomeSiteResolutionData[] data = new UserHomeSiteResolutionData[homeSiteInfos.length];
         hsrInfo.setResolvedData(data);
         for (int i = 0; i < homeSiteInfos.length; i++) {
            UserHomeSiteInfo homeSite = homeSiteInfos[i];
            data[i] = populateUserHomeSiteResolutionData(userOrGroupId, siteIdToSiteNameMap,
                                                         entitledUserorGroupService, homeSite);
         }
      }
      return hsrInfo;
   }

   /**
    * Describes one resolved override: its id, its site and site name, and the kind of assignment
    * it represents.
    */
   private UserHomeSiteResolutionData
            populateUserHomeSiteResolutionData(UserOrGroupId userOrGroupId,
                                               Map<String, String> siteIdToSiteNameMap,
                                               EntitledUserOrGroupManager entitledUserorGroupService,
                                               UserHomeSiteInfo homeSite) {

      UserHomeSiteBase homeSiteBase = homeSite.getBase();
      UserHomeSiteResolutionData resolutionData = new UserHomeSiteResolutionData();
      resolutionData.id = homeSite.id;
      resolutionData.site = homeSiteBase.site;
      // Map.get returns null when the override's site is missing from the listed sites, leaving
      // siteName null.
      resolutionData.siteName = siteIdToSiteNameMap.get(homeSiteBase.getSite().getId());
      // Records with no entitlement are default overrides; records with one are direct overrides.
      // For example, a group-owned record for GE X is DIRECT_GROUP, and a user-owned record with
      // no entitlement is DEFAULT_USER.
      if ((homeSiteBase.getGlobalEntitlement() == null)
          && (homeSiteBase.getGlobalApplicationEntitlement() == null)) {
         // Owner and selected user are compared by id string. Any other owner is treated as a
         // group: its name is fetched, and it is filled into the group fields.
         if (homeSiteBase.getUserOrGroup().getId().equals(userOrGroupId.getId())) {
            resolutionData.type = "DEFAULT_USER";
         } else {
            EntitledUserOrGroupInfo groupInfo = entitledUserorGroupService.get((UserOrGroupId) homeSiteBase.userOrGroup, false);
            resolutionData.group = homeSiteBase.userOrGroup;
            resolutionData.groupName = groupInfo.getBase().getName();
            resolutionData.type = "DEFAULT_GROUP";
         }
      } else {
         if (homeSiteBase.getUserOrGroup().getId().equals(userOrGroupId.getId())) {
            resolutionData.type = "DIRECT_USER";
         } else {
            EntitledUserOrGroupInfo groupInfo = entitledUserorGroupService.get((UserOrGroupId) homeSiteBase.userOrGroup, false);
            resolutionData.group = homeSiteBase.userOrGroup;
            resolutionData.groupName = groupInfo.getBase().getName();
            resolutionData.type = "DIRECT_GROUP";
         }
      }
      return resolutionData;
   }

}
