/*
 * Manages application pool entries in the directory-backed DAL stores: it creates, reads, updates
 * and deletes them, builds summary views, lists applications that can join a global application
 * entitlement, and deletes in bulk. Create, update and delete first check admin privileges, then
 * read or write the application entry through partial objects, and send a success or failure event
 * from a finally block driven by a local success flag. Icons come from application discovery on
 * the farm's or pool's servers, or from an App Volumes Manager, and are stored as local icon
 * entries linked to the application by DN. When pod federation is in use, the link to a global
 * application entitlement (GAE) is kept in a global assignment, and the GAE's executable path,
 * publisher, version, file types and global icons are kept in step with its first or last local
 * application.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectAlreadyExists;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.ApplicationDiscoverySupport;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.ldapcontextpool.IconUtil;
import com.vmware.vdi.linkedmode.data.GlobalIconUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.servercommon.appvolumesmanager.AppVolumesManagerClient;
import com.vmware.vdi.servercommon.appvolumesmanager.AppVolumesManagerDTO;
import com.vmware.vdi.servercommon.appvolumesmanager.AppVolumesManagerUtil;
import com.vmware.vdi.servercommon.appvolumesmanager.entity.AppShortcutResponse;
import com.vmware.vdi.servercommon.appvolumesmanager.entity.Datum;
import com.vmware.vdi.servercommon.appvolumesmanager.exception.AppVolumesManagerException;
import com.vmware.vdi.servercommon.appvolumesmanager.exception.UnauthorizedException;
import com.vmware.vdi.servercommon.appvolumesmanager.exception.UserLockedException;
import com.vmware.vdi.sessionclientapi.ApplicationDiscoveryException;
import com.vmware.vdi.sessionclientapi.NoServersAvailableException;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.resources.ApplicationCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.ChangeDescription;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalApplicationEntitlementManager;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsManager;
import com.vmware.vdi.vlsi.server.query.QueryManager;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationUtil;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ApplicationManager {

   /**
    * Shared static helpers that copy fields between the ApplicationInfo, ApplicationSpec and
    * ApplicationSummaryView bindings and DAL partial objects; UTIL also applies update maps and
    * produces the change list used for update events.
    */
   private static final ApplicationUtil.ApplicationInfoUtil UTIL = new ApplicationUtil.ApplicationInfoUtil();
   private static final ApplicationUtil.ApplicationSummaryViewUtil SUMMARY_VIEW_UTIL =
      new ApplicationUtil.ApplicationSummaryViewUtil();
   private static final ApplicationUtil.ApplicationSpecUtil SPEC_UTIL = new ApplicationUtil.ApplicationSpecUtil();
   /**
    * Builds and sends the audit events that create, update and delete emit from their finally
    * blocks.
    */
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   /**
    * Source of the member names used both as keys in update maps and as the member named in
    * invalid-argument faults.
    */
   private static final ApplicationCName.ApplicationInfoCName INFO_CNAME = new ApplicationCName.ApplicationInfoCName();
   private static final ApplicationCName.ApplicationDataCName APPLICATION_DATA_CNAME =
      new ApplicationCName.ApplicationDataCName();
   private static final Logger log = Logger.getLogger(ApplicationManager.class);
   /**
    * Discovery service that returns icons by hash or by executable path for a farm or pool DN;
    * create and update use it, and both callers turn its failures into an empty icon list.
    */
   private final ApplicationDiscoverySupport appDiscovery = ApplicationDiscoverySupport.getInstance();
   /**
    * Resolves an App Volumes Manager connection from the GUID stored on a farm, for applications
    * published from an App Volumes shortcut.
    */
   private final AppVolumesAppDiscovery appVolumesAppDiscovery = AppVolumesAppDiscovery.getInstance();
   private final ApplicationManagerUtil applicationManagerUtil;
   private final ApplicationIconManagerUtil iconManagerUtil;
   private final FarmManagerUtil farmManagerUtil;
   private final DesktopManagerUtil desktopManagerUtil;
   private final ViewAPIContext context;

   /**
    * Write-side application store used to create, update and delete entries; it is also read in
    * update to get the stored icon object ids before the final write.
    */
   private final DALObjectStore appStore;
   /**
    * Read-side application store used by get and delete and by update's App Volumes shortcut
    * lookup.
    */
   private final DALObjectStore appReadStore;
   private final DALObjectStore appSummaryViewStore;
   /**
    * Application store that loads just the ICON_DNS attribute, so icon links can be replaced
    * without touching the other attributes.
    */
   private final DALObjectStore iconDNsObjectStore;
   /**
    * Global-side counterpart of iconDNsObjectStore, holding the icon DN set of a global
    * application entitlement.
    */
   private final DALObjectStore iconDNsGlobalObjectStore;

   /**
    * Binds every helper and store to the caller's context, so an instance carries that caller's
    * identity and DAL context and is meant to serve that caller's requests.
    */
   public ApplicationManager(ViewAPIContext ctx) {
      this.context = ctx;
      this.applicationManagerUtil = new ApplicationManagerUtil(ctx);
      this.iconManagerUtil = new ApplicationIconManagerUtil(ctx);
      this.farmManagerUtil = new FarmManagerUtil(context);
      this.desktopManagerUtil = new DesktopManagerUtil(context.getDALContext());
      this.appStore = ApplicationEntityDefinition.APPLICATION_ENTITY_WRITE.getObjectStore(ctx.getDALContext());
      this.appReadStore = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(ctx.getDALContext());
      this.iconDNsObjectStore =
         ApplicationEntityDefinition.APPLICATION_ICON_DNS_ENTITY.getObjectStore(context.getDALContext());
      this.iconDNsGlobalObjectStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ICON_DNS_DEF
         .getObjectStore(context.getDALContext());
      this.appSummaryViewStore =
         ApplicationEntityDefinition.APPLICATION_SUMMARY_VIEW_ENTITY.getObjectStore(context.getDALContext());
   }

   /**
    * Fills unset fields of a creation spec in place: anti-affinity, pre-launch and cloud brokering
    * default to false, and multi-session mode to DISABLED. A DISABLED mode, compared
    * case-insensitively, clears maxMultiSessions; any other mode with no maximum gets 1, so mode X
    * with a null maximum leaves here with a maximum of 1. create calls this after the privilege
    * checks and before SPEC_UTIL.validate, so validation and the later unboxing of
    * enableAntiAffinityRules see these defaults.
    */
   private void defaultIfNullCreationSpec(final Application.ApplicationSpec spec) {
      if (spec.data != null) {
         if (spec.data.enableAntiAffinityRules == null) {
            spec.data.enableAntiAffinityRules = false;
         }
         if (spec.data.multiSessionMode == null) {
            spec.data.multiSessionMode = "DISABLED";
         }
         if ("DISABLED".equalsIgnoreCase(spec.data.multiSessionMode)) {
            spec.data.maxMultiSessions = null;
         } else {
            if (spec.data.maxMultiSessions == null) {
               spec.data.maxMultiSessions = 1;
            }
         }
         if (spec.data.enablePreLaunch == null) {
            spec.data.enablePreLaunch = false;
         }
         if (spec.data.cloudBrokered == null) {
            spec.data.cloudBrokered = false;
         }
      }
      if (spec.executionData != null &&
          spec.executionData.autoUpdateFileTypes == null) {
         // auto update of file types is enabled when not specified
         spec.executionData.autoUpdateFileTypes = true;
      }
   }

   /**
    * Creates an application pool on exactly one farm or desktop pool and returns its id, which is
    * built from spec.data.name. Privileges and the spec are checked before the entry is written,
    * and the created or failed event goes out in the finally block. Icon discovery and the GAE
    * link run only after the entry exists and that event is sent, so an exception from that later
    * work reaches the caller while the new entry stays in place.
    */
   public ApplicationId create(final Application.ApplicationSpec spec) {
      String serverGroupDN = null;
      Set<String> rdsServerDNSet = null;
      // The id is built before the try block so the finally block can put both its external and
      // internal id in the created event.
      final ApplicationIdX idx = new ApplicationIdX(spec.data.name);
      boolean success = false;
      FarmIdX farmIdX = null;
      DALObjectStore.DALPartialObject po = null;
      DesktopIdX desktopIdX = null;
      AccessGroupIdX folderIdX = null;
      // Starts as true but is recomputed from the farm field once the spec is validated; the icon
      // code after the finally block reads it to choose between the farm and the pool id.
      boolean rdsApplicationPool = true;

      try {
         // One message shared by the four privilege checks below, so a missing folder or source
         // privilege reports the same text.
         final String msg = "Insufficient privilege to create Application";

         // trim display name in spec.data
         if (StringUtils.isBlank(spec.data.displayName)) {
            spec.data.displayName = spec.data.name;
         } else {
            spec.data.displayName = spec.data.displayName.trim();
         }
         // Rejects specs that set both farm and desktop or neither, so every later branch can
         // assume exactly one source is present.
         if ((spec.executionData.farm != null && spec.executionData.desktop != null) ||
             (spec.executionData.farm == null && spec.executionData.desktop == null)) {
            throw FaultUtil
                  .createInvalidArgument(INFO_CNAME.executionData.desktop.cname(),
                                         "Either farm or desktop should be set for application pool creation.");
         }
         // POOL_MANAGEMENT is needed on both the farm's folder, which must exist, and the farm
         // itself; the folder is kept so its DN can be stored on the new entry.
         if (spec.executionData.farm != null) {
            farmIdX = new FarmIdX(spec.executionData.farm);
            folderIdX = farmManagerUtil.getFarmFolderId(farmIdX);
            AccessGroupManager.enforceFolderExists(context, folderIdX);
            PermissionUtil.enforceEntityPrivilege(context, folderIdX, AdminPrivilege.POOL_MANAGEMENT, msg);
            PermissionUtil.enforceEntityPrivilege(context, spec.executionData.farm,
                                                  AdminPrivilege.POOL_MANAGEMENT, msg);
         } else if (spec.executionData.desktop != null) {
            // For a desktop-pool source the folder is found from the pool's DN, and the same two
            // privilege checks are made on the folder and the pool.
            desktopIdX = new DesktopIdX(spec.executionData.desktop);
            final String desktopDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId());
            folderIdX = desktopManagerUtil.getDesktopFolderId(desktopDN);
            AccessGroupManager.enforceFolderExists(context, folderIdX);
            PermissionUtil.enforceEntityPrivilege(context, folderIdX, AdminPrivilege.POOL_MANAGEMENT, msg);
            PermissionUtil.enforceEntityPrivilege(context, spec.executionData.desktop,
                                                  AdminPrivilege.POOL_MANAGEMENT, msg);
         }

         // Defaults are applied before validation so that unset optional fields do not fail
         // SPEC_UTIL.validate.
         this.defaultIfNullCreationSpec(spec);
         SPEC_UTIL.validate(spec);

         // The farm-side GAE check runs only when a GAE is given; the desktop-side check is called
         // without that guard because it returns at once for a null GAE.
         if (spec.data.globalApplicationEntitlement != null && spec.executionData.farm != null) {
            this.validateGlobalApplicationEntitlement(spec.data.globalApplicationEntitlement, farmIdX,
                                                      spec.data.multiSessionMode, spec.data.appLaunchLimitEnabled);
         } else if (spec.executionData.desktop != null) {
            this.validateGlobalDesktopApplicationEntitlement(spec.data.globalApplicationEntitlement, desktopIdX);
         }

         // These checks run on the defaulted data, so a spec that leaves multi-session mode unset
         // passes the multi-session check as DISABLED.
         this.validateShortcutLocation(spec.data);
         this.validateMultiSessionMode(spec.data);
         this.validateCloudBrokeredPoolSettings(spec.data);

         // Collects the source DN and its server or machine DNs for icon discovery; both lookups
         // throw an invalid-request fault when the farm has no RDS servers or the pool has no
         // machines, which stops the create before anything is written.
         rdsApplicationPool = (spec.executionData.farm != null);
         if (rdsApplicationPool && farmIdX != null) {
            serverGroupDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmIdX.getInternalId());
            rdsServerDNSet = this.getRDSServersAssociatedWithFarm(farmIdX);
         } else if (desktopIdX != null) {
            serverGroupDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId());
            rdsServerDNSet = this.getMachinesAssociatedWithPool(desktopIdX);
         }

         // With anti-affinity off, the patterns and count are dropped so a disabled rule never
         // stores leftover values; this unboxing depends on the default set above.
         if (!spec.data.enableAntiAffinityRules) {
            spec.data.antiAffinityPatterns = null;
            spec.data.antiAffinityCount = null;
         }

         // The partial object is keyed by spec.data.name, the same value the returned id was built
         // from.
         po = this.appStore.createPartialObject(spec.data.name);
         SPEC_UTIL.write(spec, ApplicationEntityDefinition.APPLICATION_ENTITY_WRITE, po);
         // The source id goes into the farm or the desktop attribute, matching the SOURCE_TYPE
         // value written next that get and getSummaryView use to clear the other field.
         if (rdsApplicationPool) {
            po.set(ApplicationEntityDefinition.BASE_FARM_ID, spec.executionData.farm);
         } else {
            po.set(ApplicationEntityDefinition.BASE_DESKTOP_ID, spec.executionData.desktop);
         }
         // source type: 0 for a farm, 1 for a desktop pool
         po.set(ApplicationEntityDefinition.SOURCE_TYPE, (rdsApplicationPool ? 0 : 1));
         // The source's folder DN is stored so folder-scoped privilege checks on the new
         // application resolve to the same folder as its farm or pool.
         if (folderIdX != null) {
            po.set(ApplicationEntityDefinition.BASE_FOLDER_DN, folderIdX.getInternalId());
         }
         // An unset enabled flag is stored as true, so a new pool starts enabled unless the spec
         // disables it.
         if (spec.data.enabled == null) {
            po.set(ApplicationEntityDefinition.BASE_ENABLED, true);
         }
         // A name clash surfaces as an entity-already-exists fault whose message notes that
         // desktops and applications share the namespace.
         try {
            po.create();
            success = true;
         } catch (ObjectAlreadyExists f) {
            throw FaultUtil.createEntityAlreadyExists(idx, "An Application or Desktop named %s already exists.",
                                                      spec.data.name);
         }
      } finally {
         // Runs whether or not the create succeeded; a failed event carries just the display name,
         // because the ids only mean something once the entry exists.
         Event event;
         if (success) {
            final EventType eventType = EventType.VLSI_APPLICATION_CREATED;
            event = eventLogger.create(eventType, this.context);
            event.put(EventAttribute.PROP_VIEW_API_APPLICATION_ID, idx.getId());
            event.put(EventAttribute.PROP_APPLICATION_ID, idx.getInternalId());
         } else {
            final EventType eventType = EventType.VLSI_APPLICATION_CREATE_FAILED;
            event = eventLogger.create(eventType, this.context);
         }
         event.put(EventAttribute.PROP_APPLICATION_DISPLAY_NAME, spec.data.displayName);
         eventLogger.send(event);
      }

      // Collects local icon DNs for the new application: DNs already in LDAP are reused and newly
      // fetched icons are created below.
      final Set<String> iconsAssociatedWithApp = new HashSet<>();
      List<Icon> fetchedIcons = null;

      // Known icon hashes for the executable on this farm or pool are tried first; hashes with an
      // existing icon entry are linked directly and the rest are fetched by id. If no hashes are
      // known, icons are extracted from the executable path instead.
      final ApplicationIconHashContext iconHashContext = new ApplicationIconHashContext(context);
      final List<String> iconHashes =
         iconHashContext
            .getIconHashes(rdsApplicationPool ? farmIdX : (desktopIdX),
                           spec.executionData.executablePath);
      // Fetch Icons by Id
      if (!iconHashes.isEmpty()) {
         List<String> iconsToFetch = new ArrayList<>();
         for (String iconHash : iconHashes) {
            String applicationIconDN = ApplicationIconManagerUtil.getIconDNByHashFromLDAP(iconHash);
            if (applicationIconDN == null) {
               iconsToFetch.add(iconHash);
            } else {
               iconsAssociatedWithApp.add(applicationIconDN);
            }
         }
         if (!iconsToFetch.isEmpty()) {
            log.debug("Fetching icons by ids: {}", iconsToFetch);
            fetchedIcons = this.fetchIconsById(iconsToFetch, serverGroupDN, rdsServerDNSet);
            log.debug("Icons fetched by id: {}", fetchedIcons);
         }
      } else {
         // Fetch Icons by extracting through appExePath
         log.debug("Fetching icons by path {}", spec.executionData.executablePath);
         fetchedIcons = this.fetchIconsByAppExePath(spec.executionData.executablePath, serverGroupDN, rdsServerDNSet);
         log.debug("Icons fetched by path: {}", fetchedIcons);
      }
      // Each icon fetched here that has no entry for its hash yet gets a new local icon entry, and
      // its DN joins the set either way.
      if (fetchedIcons != null) {
         for (Icon icon : fetchedIcons) {
            String applicationIconDN = ApplicationIconManagerUtil.getIconDNByHashFromLDAP(icon.getId());
            if (StringUtils.isEmpty(applicationIconDN)) {
               ApplicationIconIdX iconEntityId = this.iconManagerUtil.create(icon);
               applicationIconDN = LocalLDAPObjectStoreFactories.APPLICATION_ICON.getDN(iconEntityId.getInternalId());
            }
            iconsAssociatedWithApp.add(applicationIconDN);
         }
      }
      // The icon links are written only when at least one DN was found, so an application whose
      // icons could not be fetched keeps an empty link set.
      if (!iconsAssociatedWithApp.isEmpty()) {
         log.debug("Obtained icon hashes for application from View context: {}", iconsAssociatedWithApp);
         updateApplicationIconDNs(idx, iconsAssociatedWithApp);
      }
      // Called with the add side only; it does nothing when the spec names no GAE. Only icons
      // fetched in this call are passed on, not the ones reused by hash.
      handleGlobalApplicationEntitlement(spec.data.globalApplicationEntitlement, null, po, null, fetchedIcons);
      return idx;
   }

   /**
    * Returns null without a lookup unless pod federation is initialized; otherwise it finds the
    * GAE linked to the application's DN using the given DAL context.
    */
   public GlobalApplicationEntitlementId getGAEIdWithSpecifiedContext(DALContext ctx, final ApplicationIdX idX) {
      GlobalApplicationEntitlementId gaeId = null;
      if (FederationUtil.isPodFederationInitialized()) {
         final String appDn = LocalLDAPObjectStoreFactories.APPLICATION.getDN(idX.getInternalId());
         gaeId = GlobalAssignmentUtil.getGlobalApplicationEntitlementIdForApplication(ctx, appDn);
      }
      return gaeId;
   }

   /**
    * Returns null when the caller lacks FEDERATED_LDAP_VIEW, so read paths leave the GAE field
    * empty instead of failing for users without federation rights.
    */
   private GlobalApplicationEntitlementId getGAEId(ApplicationIdX idX) {
      GlobalApplicationEntitlementId gaeId = null;
      if (FederationUtil.checkPermission(this.context, null,
                                         AdminPrivilege.FEDERATED_LDAP_VIEW)) {
         gaeId = getGAEIdWithSpecifiedContext(context.getDALContext(), idX);
      }
      return gaeId;
   }

   /**
    * Runs the GAE lookup under a DefaultDALContext rather than the caller's context, with no
    * privilege check, and closes that context afterwards through try-with-resources.
    */
   public GlobalApplicationEntitlementId getGAEIdWithDefaultContext(final ApplicationIdX idX) {
      try (DefaultDALContext defaultContext = DefaultDALContext.get()) {
         return getGAEIdWithSpecifiedContext(defaultContext, idX);
      }
   }

   /**
    * Returns a filled ApplicationInfo after a POOL_VIEW check: the stored entry is read and
    * validated against the requested id, then icon, GAE, App Volumes GUID and runtime session data
    * are added. A missing entry becomes an entity-not-found fault.
    */
   public Application.ApplicationInfo get(ApplicationId applicationId) {
      PermissionUtil.enforceEntityPrivilege(context, applicationId, AdminPrivilege.POOL_VIEW,
                                            "Insufficient privilege to read Application");
      final ApplicationIdX idx = new ApplicationIdX(applicationId);
      Application.ApplicationInfo result = new Application.ApplicationInfo();
      result.id = idx;
      DALObjectStore.DALPartialObject po;
      try {
         po = this.appReadStore.get(idx.getInternalId());
         applicationManagerUtil.validate(applicationId, po);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
      }

      UTIL.read(result, ApplicationEntityDefinition.APPLICATION_ENTITY, po);

      // keep only the farm or the desktop the application runs on
      if (((Integer) po.get(ApplicationEntityDefinition.SOURCE_TYPE)).intValue() == 1) {
         result.executionData.farm = null;
      } else {
         result.executionData.desktop = null;
      }

      // fetch customized icon
      final ApplicationIconManagerUtil iconUtil = new ApplicationIconManagerUtil(this.context);
      String iconInternalId = iconUtil.getCustomizedIconFromLocalLDAP(applicationId);
      if (iconInternalId != null) {
         ApplicationIconId iconId =
            new ApplicationIconIdX(ApplicationIconIdX.ApplicationIconType.Application, iconInternalId);
         result.customizedIcons = new ApplicationIconId[] { iconId };
      }

      // Stays null for callers without federated view rights, even when the application is linked
      // to a GAE.
      result.data.globalApplicationEntitlement = getGAEId(idx);
      result.data.avApplicationPackageGuid = (String) po
         .get(ApplicationEntityDefinition.AVM_APP_GUID);

      // fetch runtime data
      final Map<String, Set<String>> userSessionMapping = applicationManagerUtil
         .getApplicationUserMapping();
      result.runtimeData = applicationManagerUtil.buildApplicationRuntimeData(userSessionMapping,
                                                                              result.data.name);

      return result;
   }

   /**
    * Applies a map of member-name updates to one application. Privileges are chosen from the keys
    * present, the stored info is merged with the map and revalidated, icons are rediscovered and
    * relinked, the GAE link is moved if it changed, and the entry is written last. Events are sent
    * from the finally block.
    */
   public void update(ApplicationId applicationId, MapEntry[] updates) {
      final ApplicationIdX idx = new ApplicationIdX(applicationId);
      final Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
      Application.ApplicationInfo newInfo = new Application.ApplicationInfo(), oldInfo = new Application.ApplicationInfo();
      // The requested GAE is read straight from the map and the current one is looked up under the
      // default DAL context, both before any privilege check; newGaeId is read again later from
      // the merged data.
      GlobalApplicationEntitlementId newGaeId = (GlobalApplicationEntitlementId) updateMap.get(INFO_CNAME.data.globalApplicationEntitlement
         .cname());
      GlobalApplicationEntitlementId oldGaeId = getGAEIdWithDefaultContext(idx);

      boolean success = false;
      boolean isGAEUpdated = false;
      String displayName = null;
      Set<String> appIcons = Collections.emptySet();
      DALObjectStore.DALPartialObject preUpdatePo = null, po = null;
      try {
         // Counts the keys covered by narrower privileges; if the map holds more keys than that,
         // POOL_MANAGEMENT is also needed. For example, a map holding only the GAE and enabled
         // keys has size 2 and count 2, so it needs no POOL_MANAGEMENT, while adding a display
         // name makes size 3 and requires it.
         int cntUpdate = 0;
         String enabledAttrNameFromEntity = ApplicationEntityDefinition.BASE_ENABLED.getName();
         final String msg = "Insufficient privilege to update Application";

         if (updateMap.containsKey(INFO_CNAME.data.globalApplicationEntitlement.cname())) {
            // Federated manage rights are checked on the GAE being left if there is one, else on
            // the GAE being joined, plus POOL_VIEW on the application.
            FederationUtil
               .enforcePermission(this.context,
                                  oldGaeId == null ? newGaeId : oldGaeId,
                                  AdminPrivilege.FEDERATED_LDAP_MANAGE);
            PermissionUtil
               .enforceEntityPrivilege(
                                       this.context,
                                       applicationId,
                                       AdminPrivilege.POOL_VIEW,
                                       "Insufficient privilege to add application to global application entitlement");
            cntUpdate++;
         }
         // permission check for updating from UI
         if (updateMap.containsKey(enabledAttrNameFromEntity)) {
            PermissionUtil.enforceEntityPrivilege(this.context, applicationId, AdminPrivilege.POOL_ENABLE, msg);
            cntUpdate++;
         }
         if (updateMap.size() > cntUpdate) {
            PermissionUtil.enforceEntityPrivilege(this.context, applicationId, AdminPrivilege.POOL_MANAGEMENT, msg);
         }

         // get entity to be updated
         oldInfo = this.get(applicationId);
         newInfo = this.get(applicationId);

         // Check whether display name is being updated
         displayName = oldInfo.getData().displayName;
         if (updateMap.containsKey(INFO_CNAME.data.displayName.cname())) {
            if (updateMap.get(INFO_CNAME.data.displayName.cname()) != null) {
               final String newDisplayName = updateMap.get(INFO_CNAME.data.displayName.cname()).toString();
               if (StringUtils.isBlank(newDisplayName)) {
                  // blank -> keep current display name
                  updateMap.put(INFO_CNAME.data.displayName.cname(), displayName);
               } else {
                  // trim new display name
                  updateMap.put(INFO_CNAME.data.displayName.cname(), newDisplayName.trim());
               }
            } else {
               // display name doesn't need update
               updateMap.put(INFO_CNAME.data.displayName.cname(), displayName);
            }
         }

         // Disabling multi-session mode forces a null maximum. Any other mode gets a maximum of 1
         // only when the map has none; under the Map contract putIfAbsent also replaces an
         // explicit null, so a null maximum becomes 1.
         String multiSessionMode = ApplicationEntityDefinition.MULTISESSION_MODE.getName();
         if (updateMap.containsKey(multiSessionMode)) {
            if ("DISABLED".equalsIgnoreCase((String) updateMap.get(multiSessionMode))) {
               updateMap.put(ApplicationEntityDefinition.MAX_MULTISESSIONS.getName(), null);
            } else {
               // default maxMultiSessions to 1 if not provided
               updateMap.putIfAbsent(ApplicationEntityDefinition.MAX_MULTISESSIONS.getName(), 1);
            }
         }

         // update
         UTIL.update(newInfo, updateMap);

         // shortcut location validation
         this.validateShortcutLocation(newInfo.data);
         this.validateMultiSessionMode(newInfo.data);
         this.validateCloudBrokeredPoolSettings(newInfo.data);

         // As in create, turning anti-affinity off drops the patterns and count; this unboxes the
         // merged flag directly.
         if (!newInfo.data.enableAntiAffinityRules) {
            newInfo.data.antiAffinityPatterns = null;
            newInfo.data.antiAffinityCount = null;
         }

         // The GAE is revalidated when the map names the GAE or multi-session mode, because both
         // must match the GAE; the check uses the farm or desktop from the stored info, and
         // isGAEUpdated allows the relink step below.
         if (Util.updateMapContainsMember(updateMap, INFO_CNAME.data.globalApplicationEntitlement.cname()) ||
             Util.updateMapContainsMember(updateMap, INFO_CNAME.data.multiSessionMode.cname())) {
            newGaeId = newInfo.data.getGlobalApplicationEntitlement();
            if (oldInfo.executionData.farm != null) {
               final FarmIdX farmIdX = new FarmIdX(oldInfo.executionData.farm);
               this.validateGlobalApplicationEntitlement(newGaeId, farmIdX,
                                                         newInfo.data.multiSessionMode, newInfo.data.appLaunchLimitEnabled);
            } else if (oldInfo.executionData.desktop != null) {
               final DesktopIdX desktopIdX = new DesktopIdX(oldInfo.executionData.desktop);
               this.validateGlobalDesktopApplicationEntitlement(newGaeId, desktopIdX);
            }
            isGAEUpdated = true;
         }

         // update LDAP
         po = this.appStore.createPartialObject(idx.getInternalId());
         UTIL.write(newInfo, ApplicationEntityDefinition.APPLICATION_ENTITY_WRITE, po);
         if (newInfo.executionData.farm != null) {
            po.set(ApplicationEntityDefinition.BASE_FARM_ID, newInfo.executionData.farm);
         } else if (newInfo.executionData.desktop != null) {
            po.set(ApplicationEntityDefinition.BASE_DESKTOP_ID, newInfo.executionData.desktop);
         }

         // Fetch icons
         Set<String> rdsServerDNSet = null;
         String serverGroupDN = null;
         boolean isAvmApp = false;
         List<Icon> fetchedIcons = new ArrayList<>();
         if (newInfo.executionData.farm != null) {
            final FarmIdX farmIdX = new FarmIdX(newInfo.executionData.farm);
            serverGroupDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmIdX.getInternalId());
            rdsServerDNSet = this.getRDSServersAssociatedWithFarm(farmIdX);

            // Check if app is an App Volumes app
            DALObjectStore.DALPartialObject applicationReadPO;
            try {
               applicationReadPO = this.appReadStore.get(idx.getInternalId());
            } catch (ObjectNotFound e) {
               throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
            }
            String appShortcutId = (String) applicationReadPO.get(ApplicationEntityDefinition.APP_SHORTCUT_ID);
            String avmGuid = this.getAvmGuid(farmIdX, appShortcutId);
            isAvmApp = !StringUtils.isEmpty(avmGuid) && !StringUtils.isEmpty(appShortcutId);
            if (isAvmApp) {
               final AppVolumesManagerDTO appVolumesManagerDTO =
                  this.appVolumesAppDiscovery.getAVMByGuid(avmGuid);
               fetchedIcons = this.getAVMAppIcons(appVolumesManagerDTO, appShortcutId);
            }
         } else {
            // Any application without a farm is treated as desktop-pool sourced; the pool's
            // machine DNs are gathered, and an empty pool throws here.
            final DesktopIdX desktopIdX = new DesktopIdX(newInfo.executionData.desktop);
            serverGroupDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId());
            rdsServerDNSet = this.getMachinesAssociatedWithPool(desktopIdX);
         }
         if (!isAvmApp) {
            fetchedIcons = this.fetchIconsByAppExePath(newInfo.executionData.executablePath, serverGroupDN, rdsServerDNSet);
         }

         // Add customized icon (Meaning update could have possibly be for adding or deleting a
         // customized icon)
         Set<String> updatedAppIcons = new HashSet<>();
         String customizedIconObject = this.iconManagerUtil.getCustomizedIconFromLocalLDAP(applicationId);
         if (customizedIconObject != null) {
            final ApplicationIconIdX iconEntityId =
               new ApplicationIconIdX(ApplicationIconIdX.ApplicationIconType.Application, customizedIconObject);
            String applicationIconDN = LocalLDAPObjectStoreFactories.APPLICATION_ICON
               .getDN(iconEntityId.getInternalId());
            try {
               final Icon customizedIcon = IconUtil.getInstance().getIconByDn(applicationIconDN, true);
               if (fetchedIcons.isEmpty()) {
                  fetchedIcons = new ArrayList<>();
               }
               fetchedIcons.add(customizedIcon);
            } catch (Exception e) {
               log.warn("Unable to fetch customized icon for application: " + oldInfo.getData().name);
            }
         }
         // Each icon is resolved to its local DN by hash, and a new icon entry is created when
         // none exists.
         for (Icon icon : fetchedIcons) {
            String applicationIconDN = ApplicationIconManagerUtil.getIconDNByHashFromLDAP(icon.getId());
            if (StringUtils.isEmpty(applicationIconDN)) {
               ApplicationIconIdX iconEntityId = this.iconManagerUtil.create(icon);
               applicationIconDN = LocalLDAPObjectStoreFactories.APPLICATION_ICON.getDN(iconEntityId.getInternalId());
            }
            updatedAppIcons.add(applicationIconDN);
         }
         // The link set is replaced only when icons were found; with none, the existing links stay
         // as they are.
         if (!updatedAppIcons.isEmpty()) {
            log.debug("Updated application icons {}", updatedAppIcons);
            updateApplicationIconDNs(idx, updatedAppIcons);
         } else {
            log.debug("No icons found to update");
         }
         // Delete Icons that are no longer being used
         try {
            preUpdatePo = this.appStore.get(idx.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
         }
         appIcons = (Set<String>) preUpdatePo
            .get(ApplicationEntityDefinition.ICON_OBJECT_IDS);
         if (appIcons != null && (!appIcons.isEmpty())) {
            ApplicationIconManagerUtil.deleteUnusedIcons(appIcons);
         }

         // The GAE link moves only when the merged GAE differs from the stored one and a GAE or
         // multi-session key was present; the old GAE is handled before the new one.
         if (!EntityIdX.equals(oldGaeId, newGaeId) && isGAEUpdated) {
            handleGlobalApplicationEntitlement(newGaeId, oldGaeId, preUpdatePo, po, fetchedIcons);
         }

         po.write();
         success = true;
      } finally {
         if (success) {
            final EventType eventType = EventType.VLSI_APPLICATION_UPDATED;
            final List<ChangeDescription> diffs = UTIL.diff(oldInfo, newInfo);
            for (final ChangeDescription changeDescription : diffs) {
               final Event event = eventLogger.create(eventType, this.context);
               event.put(EventAttribute.PROP_VIEW_API_APPLICATION_ID, idx.getId());
               event.put(EventAttribute.PROP_APPLICATION_ID, idx.getInternalId());
               event.put(EventAttribute.PROP_APPLICATION_DISPLAY_NAME, displayName);
               eventLogger.addChangeInfo(event, ViewAPIEventLogger.ChangeType.MODIFY,
                                         changeDescription.getName(), changeDescription.getNewValue());
               eventLogger.send(event);
            }
         } else {
            final EventType eventType = EventType.VLSI_APPLICATION_UPDATE_FAILED;
            final Event event = eventLogger.create(eventType, this.context);
            event.put(EventAttribute.PROP_VIEW_API_APPLICATION_ID, idx.getId());
            event.put(EventAttribute.PROP_APPLICATION_ID, idx.getInternalId());
            event.put(EventAttribute.PROP_APPLICATION_DISPLAY_NAME, displayName);
            eventLogger.send(event);
         }
      }
   }

   /**
    * Returns null when the shortcut id is empty; otherwise reads just the App Volumes Manager GUID
    * attribute of the farm, and throws entity-not-found if the farm is gone.
    */
   private String getAvmGuid(FarmIdX farmIdX, String appShortcutId) {
      String avmGuid = null;
      if (!StringUtils.isEmpty(appShortcutId)) {
         final DALObjectStore farmStore =
            FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(context.getDALContext());
         DALObjectStore.DALPartialObject farmPO;
         try {
            farmPO =
               farmStore.get(farmIdX.getInternalId(),
                             AttrDefn.asList(FarmEntityDefinition.APP_VOLUMES_MANAGER_GUID));
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(farmIdX, "Requested entity does not exist");
         }
         avmGuid =
            (String) farmPO.get(FarmEntityDefinition.APP_VOLUMES_MANAGER_GUID);
      }
      return avmGuid;
   }

   /**
    * Asks App Volumes for the shortcut, takes the appIconId of the data entry whose id equals the
    * shortcut id, then looks up the included entry whose id is that number as a string; for
    * example, shortcut "42" with appIconId 7 uses included entry "7". Connection, authorization,
    * lock and hashing errors, or a missing icon id, return an empty list.
    */
   private List<Icon> getAVMAppIcons(AppVolumesManagerDTO dto, String appShortCutId) {
      try {
         AppShortcutResponse response =
            AppVolumesManagerClient.getInstance().getAppVolumesAppIcon(dto, appShortCutId);
         List<Datum> shortCutData = response.getData();
         List<Datum> iconsData = response.getIncludeData();
         Integer iconId = null;
         for (Datum d : shortCutData) {
            if (d.getId().equals(appShortCutId)) {
               iconId = d.getAttributes().getAppIconId();
               break;
            }
         }
         if (iconId != null && iconsData != null && !iconsData.isEmpty()) {
            String iconDataString = null;
            for (Datum d : iconsData) {
               if (d.getId().equals(Integer.toString(iconId))) {
                  iconDataString = d.getAttributes().getIconData();
                  break;
               }
            }
            return AppVolumesManagerUtil.getIconListFromAVMIconData(iconDataString);
         }
      } catch (AppVolumesManagerException | UnauthorizedException | UserLockedException
         | NoSuchAlgorithmException e) {
         log.debug("Error while connecting to AVM ", e);
         return Collections.emptyList();
      }
      return Collections.emptyList();
   }

   /**
    * Shortcut locations need a category folder; a null or empty folder name with any non-null
    * locations array is rejected.
    */
   public void validateShortcutLocation(final Application.ApplicationData appData) {
      if (StringUtils.isEmpty(appData.categoryFolderName) && appData.shortcutLocations != null) {
         throw FaultUtil.createInvalidArgument(APPLICATION_DATA_CNAME.shortcutLocations,
                                               "Shortcut locations cannot be set if category folder name is unset.");
      }
   }

   /**
    * MultiSessionMode should be disabled if application pre-launch or app launch limit is enabled.
    */
   private void validateMultiSessionMode(final Application.ApplicationData appData) {
      // The check passes if neither pre-launch nor the app launch limit is true (null counts as
      // false), or if the mode is exactly "DISABLED". This comparison is case-sensitive, unlike
      // the equalsIgnoreCase checks in create and update.
      if ((!BooleanUtils.isTrue(appData.enablePreLaunch) && !BooleanUtils.isTrue(appData.appLaunchLimitEnabled)) ||
          "DISABLED".equals(appData.multiSessionMode)) {
         // multiSessionMode can be enabled if application pre-launch and app launch limit is
         // disabled.
         return;
      }
      log.trace("MultiSessionMode: {} of the application pool should be disabled if preLaunch: {}" +
                " or appLaunchLimit: {} is enabled.", appData.multiSessionMode,
                appData.enablePreLaunch, appData.appLaunchLimitEnabled);
      throw FaultUtil.createInvalidArgument(APPLICATION_DATA_CNAME.multiSessionMode,
                                            "MultiSessionMode should be disabled if application prelaunch or appLaunchLimit is enabled.");
   }

   /**
    * A cloud-brokered application is allowed only when the pod's feature settings mark it cloud
    * managed; null or false cloudBrokered always passes.
    */
   private void validateCloudBrokeredPoolSettings(final Application.ApplicationData appData) {
      if (!new GlobalSettingsManager(context).getFeatureSettings().cloudManaged
          && BooleanUtils.isTrue(appData.cloudBrokered)) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.CB_POOL_CM_POD_REQUIRED.name(),
                                                            APPLICATION_DATA_CNAME.cloudBrokered.cname(),
                                                            "Application can be cloud brokered when Pod is cloud managed");
      }
   }

   /**
    * Deletes one application after a POOL_MANAGEMENT check and validation of the stored entry. Its
    * display name, GAE id and icon object ids are captured before deletion; icon cleanup and GAE
    * unlinking run only after a successful delete, using the in-memory copy of the deleted entry.
    */
   public void delete(ApplicationId applicationId) {
      final ApplicationIdX idx = new ApplicationIdX(applicationId);
      boolean success = false;
      Set<String> iconObjectIds = null;
      // Falls back to the external id, so a failed event still names the application when the
      // entry could not be read.
      String displayName = idx.getId();
      DALObjectStore.DALPartialObject po = null;
      GlobalApplicationEntitlementId gaeId = null;
      try {
         PermissionUtil.enforceEntityPrivilege(context, applicationId, AdminPrivilege.POOL_MANAGEMENT,
                                               "Insufficient privilege to delete Application");

         try {
            po = this.appReadStore.get(idx.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(applicationId, "Unable to find specified entity.");
         }
         applicationManagerUtil.validate(applicationId, po);
         displayName = ((String) po.get(ApplicationEntityDefinition.BASE_DISPLAY_NAME));
         gaeId = this.getGAEIdWithDefaultContext(idx);
         iconObjectIds = (Set<String>)po.get(ApplicationEntityDefinition.ICON_OBJECT_IDS);
         po.delete();
         success = true;
      } finally {
         final EventType eventType;
         if (success) {
            eventType = EventType.VLSI_APPLICATION_DELETED;
         } else {
            eventType = EventType.VLSI_APPLICATION_DELETE_FAILED;
         }
         final Event event = eventLogger.create(eventType, this.context);
         event.put(EventAttribute.PROP_VIEW_API_APPLICATION_ID, idx.getId());
         event.put(EventAttribute.PROP_APPLICATION_ID, idx.getInternalId());
         event.put(EventAttribute.PROP_APPLICATION_DISPLAY_NAME, displayName);
         eventLogger.send(event);
      }

      if (success) {
         if (iconObjectIds != null) {
            ApplicationIconManagerUtil.deleteUnusedIcons(iconObjectIds);
         }
         if (gaeId != null) {
            handleGlobalApplicationEntitlement(null, gaeId, null, po, null);
         }
      }
   }

   /**
    * Fetches icons by hash from the discovery service for the farm or pool DN; a lack of servers
    * or a discovery error yields an empty list, which callers treat as no icons.
    */
   private List<Icon> fetchIconsById(List<String> iconHashes, String farmDN, Set<String> rds) {
      try {
         final List<Icon> icons = this.appDiscovery.getIconsById(farmDN, iconHashes);
         if (icons.size() != iconHashes.size()) {
         }
         return icons;
      } catch (NoServersAvailableException e) {
         return Collections.emptyList();
      } catch (ApplicationDiscoveryException e) {
         return Collections.emptyList();
      }
   }

   /**
    * Extracts icons for the executable path through the discovery service; failures yield an empty
    * list, as in fetchIconsById.
    */
   private List<Icon> fetchIconsByAppExePath(final String appExePath, final String farmDN, final Set<String> rds) {
      try {
         return this.appDiscovery.getIconsForFile(farmDN, appExePath);
      } catch (NoServersAvailableException e) {
         return Collections.emptyList();
      } catch (ApplicationDiscoveryException e) {
         return Collections.emptyList();
      }
   }

   /**
    * Returns the farm's RDS server DNs as a set, so duplicates collapse, and throws an
    * invalid-request fault when the farm has none.
    */
   private Set<String> getRDSServersAssociatedWithFarm(FarmIdX farmIdX) {
      final List<String> rdsServerDNs = this.farmManagerUtil.getRDSServerDNs(farmIdX);
      if (rdsServerDNs == null || rdsServerDNs.isEmpty()) {
         throw FaultUtil.createInvalidRequest("No RDSServers are assigned to the Farm %s",
                                              farmIdX.getInternalId());
      }
      final Set<String> rdsServerDNSet = new HashSet<String>();
      rdsServerDNSet.addAll(rdsServerDNs);
      return rdsServerDNSet;
   }

   /**
    * Returns the pool's machine DNs and throws an invalid-request fault when the pool has none.
    */
   private Set<String> getMachinesAssociatedWithPool(DesktopIdX desktopIdX) {
      final String desktopDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId());
      final Set<String> machineDNs = this.desktopManagerUtil.getMachineDNs(desktopDN);
      if (machineDNs == null || machineDNs.isEmpty()) {
         throw FaultUtil.createInvalidRequest("No machines are assigned to the pool %s",
                                              desktopIdX.getInternalId());
      } else {
         return machineDNs;
      }
   }

   /**
    * Replaces the whole ICON_DNS set of the application with the given DNs; nothing is merged with
    * the previous set, and a missing entry becomes entity-not-found.
    */
   public void updateApplicationIconDNs(ApplicationIdX applicationIdX, Set<String> iconDNs) {
      try {
         // Get entry
         final DALObjectStore.DALPartialObject po =
            this.iconDNsObjectStore.get(applicationIdX.getInternalId(),
                                        AttrDefn.asList(new AttrDefn[] { ApplicationEntityDefinition.ICON_DNS }));
         po.set(ApplicationEntityDefinition.ICON_DNS, iconDNs);
         po.write();
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(applicationIdX, "Requested entity does not exist");
      }
   }

   /**
    * Replaces the whole icon DN set of the GAE with the given DNs, with the same entity-not-found
    * handling as for applications.
    */
   public void updateGlobalApplicationEntitlementIconDNs(GlobalApplicationEntitlementIdX gaeIdx,
                                                         Set<String> iconDNs) {
      try {
         final DALObjectStore.DALPartialObject po =
            this.iconDNsGlobalObjectStore
               .get(gaeIdx.getInternalId(),
                    AttrDefn.asList(new AttrDefn[] {
                       GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.ATTR_ICON_DNS }));
         po.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.ATTR_ICON_DNS, iconDNs);
         po.write();
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(gaeIdx, "Requested entity does not exist");
      }
   }

   /**
    * Checks if the GlobalApplicationEntitlement allowed protocols, allow override, default
    * protocol, multi-session mode and app launch limit are compatible with those for specified
    * Farm (its host).
    */
   private void validateGlobalApplicationEntitlement(final GlobalApplicationEntitlementId gaeId,
                                                     final FarmIdX farmIdX,
                                                     final String multiSessionMode,
                                                     final Boolean appLaunchLimitEnabled) {
      // A null GAE skips every check, so callers may pass the spec value unconditionally.
      if (gaeId == null) {
         return;
      }

      // check permission to pull GAE origin Farm information
      FederationUtil.enforcePermission(context, gaeId,
                                       AdminPrivilege.FEDERATED_LDAP_MANAGE);

      // Ensure pod federation is initialized
      FederationUtil.enforcePodFederationInitialized();

      GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);

      GlobalAssignmentUtil.enforceGlobalApplicationEntitlementExists(this.context.getDALContext(),
                                                                     gaeIdX);

      // Retrieve data from GAE and Farm descriptions
      DALObjectStore.DALPartialObject gaePo = GlobalAssignmentUtil.getGlobalApplicationEntitlementPO(this.context.getDALContext(), gaeIdX);
      // Only the farm's protocol override flag, display protocols, default protocol and HTML
      // access flag are loaded; a missing farm is not caught here.
      DALObjectStore farmStore = FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(this.context.getDALContext());
      DALObjectStore.DALPartialObject farmPo = farmStore.get(farmIdX.getInternalId(), AttrDefn.asList(FarmEntityDefinition.FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE,
                                                                                       FarmEntityDefinition.FARMINFO_DISPLAY_PROTOCOLS,
                                                                                       FarmEntityDefinition.FARMINFO_DEFAULT_DISPLAY_PROTOCOL,
                                                                                       FarmEntityDefinition.FARMINFO_HTML_ACCESS_ENABLED));

      // A GAE that lets users choose protocols cannot sit on a farm that forbids protocol
      // override.
      boolean overrideAllowed = (Boolean) farmPo.get(FarmEntityDefinition.FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE);
      //Check if farm allows override protocol, if not global applications associated to this Farm also
      //should not allow override protocol.
      if (!overrideAllowed && GlobalAssignmentUtil.getGlobalApplicationEntitlementProtocolOverrideAllow(gaePo)) {
         throw FaultUtil
            .createInvalidRequest("Global Application Entitlement allows user to choose protocol but application's Farm disallows it.");
      }

      //Check if all protocols selected in GAE are available in Farm
      List<String> appProtocols = (List<String>) farmPo.get(FarmEntityDefinition.FARMINFO_DISPLAY_PROTOCOLS);
      Set<String> gaeProtocols = GlobalAssignmentUtil.getGlobalApplicationEntitlementDisplayProtocols(gaePo);
      for (String protocol : gaeProtocols) {
         if (!appProtocols.contains(protocol)) {
            throw FaultUtil
               .createInvalidArgument(APPLICATION_DATA_CNAME.globalApplicationEntitlement.cname(),
                                      "Global Application Entitlement contains display protocol %s that is not supported by the application's Farm.",
                                      protocol);
         }
      }

      //If the Farm does not allow protocol override, the GAE default protocol must match the
      //Farm default protocol.
      boolean appAllowDisplayProtocolOverride = (Boolean) farmPo.get(FarmEntityDefinition.FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE);
      String appFarmDefaultProtocol = (String) farmPo.get(FarmEntityDefinition.FARMINFO_DEFAULT_DISPLAY_PROTOCOL);
      String gaeDefaultDisplayProtocol = (String) gaePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DEFAULT_PROTOCOL);
      if (!appAllowDisplayProtocolOverride && !gaeDefaultDisplayProtocol.equalsIgnoreCase(appFarmDefaultProtocol)) {
         throw FaultUtil
            .createInvalidArgument(APPLICATION_DATA_CNAME.globalApplicationEntitlement.cname(),
                                   "Global Application Entitlement contains default protocol %s, but this is not the default protocol of this Application's Farm, and it does not allow it to be overridden.",
                                   gaeDefaultDisplayProtocol);
      }

      // Check if multiSessionMode matches for GAE and app pool
      if (!multiSessionMode.equalsIgnoreCase((String) gaePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_MULTISESSION_MODE))) {
         throw FaultUtil
            .createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.MULTI_SESSION_MODE_NOT_SUPPORTED.name(),
                                               "Global Application Entitlement support for multi-session mode does not match "
                                               + "the application pool multi-session mode setting.");
      }

      // Check if appLaunchLimit matches for GAE and app pool
      if (Boolean.TRUE.equals(appLaunchLimitEnabled) != Boolean.TRUE.equals(gaePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_APP_LAUNCH_LIMIT_ENABLED))) {
         log.trace("AppLaunchLimit: {} of the Application does not match with GAE",
                   appLaunchLimitEnabled);
         throw FaultUtil
            .createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.APP_LAUNCH_LIMIT_NOT_SUPPORTED.name(),
                                               "Global Application Entitlement support for app launch limit does not match"
                                               + " the application pool app launch limit setting.");
      }
   }

   /**
    * Checks if the GlobalApplicationEntitlement allowed protocols, allow override, and default
    * protocols are compatible with those for specified Desktop (its host).
    */
   private void validateGlobalDesktopApplicationEntitlement(final GlobalApplicationEntitlementId gaeId,
                                                            final DesktopIdX desktopIdX) {
      // Desktop-pool version of the GAE check: the same permission, existence, override,
      // protocol-list and default-protocol rules, read from the pool's attributes. Multi-session
      // mode and launch limit are not compared here.
      if (gaeId == null) {
         return;
      }

      // check permission to pull GAE origin Desktop information
      FederationUtil.enforcePermission(context, gaeId,
                                       AdminPrivilege.FEDERATED_LDAP_MANAGE);

      // Ensure pod federation is initialized
      FederationUtil.enforcePodFederationInitialized();

      GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);

      GlobalAssignmentUtil.enforceGlobalApplicationEntitlementExists(this.context.getDALContext(),
                                                                     gaeIdX);

      // Retrieve data from GAE and Desktop descriptions
      DALObjectStore.DALPartialObject gaePo = GlobalAssignmentUtil.getGlobalApplicationEntitlementPO(this.context.getDALContext(), gaeIdX);
      // The pool store is built from the pool attribute definitions, and only the override flag,
      // protocol list, default protocol and HTML access flag are requested.
      DALObjectStore desktopStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(this.context.getDALContext(), DesktopEntityDefinition.poolAttrDefns);
      DALObjectStore.DALPartialObject desktopPo = desktopStore.get(desktopIdX.getInternalId(), AttrDefn.asList(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE_SG,
                                                                                          DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL_SG,
                                                                                          DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT_SG,
                                                                                       DesktopEntityDefinition.HTML_ACCESS_ENABLED));

      boolean overrideAllowed = (Boolean)desktopPo.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE_SG);
      //Check if desktop allows override protocol, if not global applications associated to this desktop also
      //should not allow override protocol.
      if (!overrideAllowed && GlobalAssignmentUtil.getGlobalApplicationEntitlementProtocolOverrideAllow(gaePo)) {
         throw FaultUtil
            .createInvalidRequest("Global Application Entitlement allows user to choose protocol but application's Desktop disallows it.");
      }

      //Check if all protocols selected in GAE are available in desktop
      List<String> appProtocols = (List<String>)desktopPo.get(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL_SG);
      Set<String> gaeProtocols = GlobalAssignmentUtil.getGlobalApplicationEntitlementDisplayProtocols(gaePo);
      for (String protocol: gaeProtocols) {
         if (!appProtocols.contains(protocol)) {
            throw FaultUtil
               .createInvalidArgument(APPLICATION_DATA_CNAME.globalApplicationEntitlement.cname(),
                                      "Global Application Entitlement contains display protocol %s that is not supported by the application's Desktop.",
                                      protocol);
         }
      }

      //If the desktop does not allow protocol override, the GAE default protocol must match the
      //desktop default protocol.
      boolean appAllowDisplayProtocolOverride = (Boolean)desktopPo.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE_SG);
      String appFarmDefaultProtocol = (String)desktopPo.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT_SG);
      String gaeDefaultDisplayProtocol = (String)gaePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DEFAULT_PROTOCOL);
      if (!appAllowDisplayProtocolOverride && !gaeDefaultDisplayProtocol.equalsIgnoreCase(appFarmDefaultProtocol)) {
         throw FaultUtil
            .createInvalidArgument(APPLICATION_DATA_CNAME.globalApplicationEntitlement.cname(),
                                   "Global Application Entitlement contains default protocol %s, but this is not the default protocol of this Application's Desktop, and it does not allow it to be overridden.",
                                   gaeDefaultDisplayProtocol);
      }

   }

   /**
    * Removes the application from one GAE and then adds it to another, each side being optional;
    * on removal the assignment is cleared before the GAE is updated, and on addition the GAE is
    * updated before the assignment points to it.
    */
   private void handleGlobalApplicationEntitlement(final GlobalApplicationEntitlementId gaeIdToAdd,
                                                   final GlobalApplicationEntitlementId gaeIdToRemove,
                                                   final DALObjectStore.DALPartialObject appPoToAdd,
                                                   final DALObjectStore.DALPartialObject appPoToRemove,
                                                   final List<Icon> appIcons) {
      if (gaeIdToRemove != null) {
         // Delete assignment while retaining access information, and delete Global Application Path
         // information for last app
         this.updateGlobalAssignment(null, appPoToRemove);
         this.updateGlobalApplicationEntitlement(gaeIdToRemove, appPoToRemove, appIcons, true);
      }
      if (gaeIdToAdd != null) {
         // Add assignment
         this.updateGlobalApplicationEntitlement(gaeIdToAdd, appPoToAdd, appIcons, false);
         this.updateGlobalAssignment(gaeIdToAdd, appPoToAdd);
      }
   }

   /**
    * Updates global assignment to point to specificed GAE determined using supplied ID.
    *
    * @param gaeId the ID of the global assignment's GAE
    * @param appPo the application to add to the global assignment
    */
   private void updateGlobalAssignment(final GlobalApplicationEntitlementId gaeId,
                                       final DALObjectStore.DALPartialObject appPo) {
      // A null GAE id gives a null DN, which clears the application's global assignment; otherwise
      // the assignment is pointed at the GAE's DN, found from the application entry's name.
      DALContext ctx = this.context.getDALContext();
      String gaeDN = null;
      if (gaeId != null) {
         GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
         gaeDN = GlobalAssignmentUtil.getGlobalApplicationEntitlementDNFromId(gaeIdX);
      }

      GlobalAssignmentUtil
         .updateGlobalAssignmentLdapAttributeForGeAndPool(ctx,
                                                          LocalLDAPObjectStoreFactories.APPLICATION
                                                             .getDN(((String) appPo
                                                                        .get(ApplicationEntityDefinition.BASE_NAME))),
                                                          gaeDN);
   }

   /**
    * We will update Global Application Object attributes when first application gets added or last
    * application gets removed.
    *
    * @param gaeId ID of the GlobalApplicationEntitlement to be updated
    * @param appPo application entry that is being added
    * @param remove True if the application is being removed
    */
   private void updateGlobalApplicationEntitlement(final GlobalApplicationEntitlementId gaeId,
                                                   final DALObjectStore.DALPartialObject appPo,
                                                   List<Icon> appIcons,
                                                   final boolean remove) {
      // Updates the GAE from the given application. If no global assignments are found it stops;
      // if any assignment has a local entitlement DN, it only refreshes the customized icon when
      // adding and leaves the other GAE attributes alone. Otherwise the GAE's path, publisher,
      // version and file types are set from the application or cleared, written, and then its
      // global icons are cleaned up on removal or relinked on addition.
      DALContext ctx = this.context.getDALContext();
      GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
      DALObjectStore gaeObjectStore =
         GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx);
      DALObjectStore.DALPartialObject gaePo = gaeObjectStore.createPartialObject(gaeIdX.getInternalId());
      String gaeDn = GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.getDN(gaeIdX.getInternalId());
      // Get Global assignment entries
      DALObjectStore.DALPagedResult globalAssignments = GlobalAssignmentUtil.getGlobalAssignmentsForGE(this.context,
                                                                                                       gaeDn);
      if (globalAssignments == null) {
         // Global assignment entries not found
         return;
      }
      // If a local assignment is found, only the customized icon is updated and the GAE
      // attributes are left unchanged.
      for (DALObjectStore.DALPartialObject po : globalAssignments) {
         String localEntitlementDn = GlobalAssignmentUtil.getLocalEntitlementDn(po);
         if (!StringUtils.isEmpty(localEntitlementDn)) {
            if (!remove) {
               Icon custIcon = GlobalIconUtil.getInstance().getCustomizedIcon(appIcons);
               if (custIcon != null) {
                  handleCustomizedIcon(gaeIdX, custIcon);
               }
            }
            return;
         }
      }
      // Removal clears the copied executable path, publisher, version and stored file types;
      // addition copies them from the application entry passed in.
      if (remove) {
         gaePo.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_EXECUTABLE_PATH, null);
         gaePo.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_PUBLISHER, null);
         gaePo.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_VERSION, null);
         this.updateRegisteredExtensionsForGAE(gaePo, appPo, true);
      } else {
         gaePo.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_EXECUTABLE_PATH,
                   ((String) appPo.get(ApplicationEntityDefinition.BASE_EXECUTABLE_PATH)));
         gaePo.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_PUBLISHER,
                   ((String) appPo.get(ApplicationEntityDefinition.BASE_PUBLISHER)));
         gaePo.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_VERSION,
                   ((String) appPo.get(ApplicationEntityDefinition.BASE_VERSION)));
         this.updateRegisteredExtensionsForGAE(gaePo, appPo, false);
      }
      // A missing GAE on write becomes an entity-not-found fault naming the application's display
      // name.
      try {
         gaePo.write();
      } catch (ObjectNotFound o) {
         throw FaultUtil.createEntityNotFound(gaeIdX,
                                              "GlobalApplicationEntitlement not found for Application %s",
                                              appPo.get(ApplicationEntityDefinition.BASE_DISPLAY_NAME));
      }

      // After removal the full GAE entry is reread so that its icon object ids can be passed to
      // the global unused-icon cleanup.
      if (remove) {
         // Delete Icons that are no longer being used
         DALObjectStore.DALPartialObject fullGaePo = gaeObjectStore.get(gaeIdX.getInternalId());
         Set<String> appIconIds = Collections.emptySet();
         appIconIds = (Set<String>) fullGaePo
            .get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.ICON_OBJECT_IDS);
         if (appIconIds != null && (!appIconIds.isEmpty())) {
            ApplicationIconManagerUtil.deleteUnusedGlobalIcons(gaeDn, appIconIds);
         }
      } else {
         // On addition, each application icon is matched to a global icon entry by hash, created
         // when missing, and the GAE's icon set is replaced with those DNs; with no icons passed,
         // the GAE icons stay as they are.
         if (appIcons == null) {
            return;
         }
         Set<String> iconsAssociatedWithGAE = new HashSet<String>();
         for (Icon icon : appIcons) {
            String gaeIconDN = ApplicationIconManagerUtil.getIconDNByHashFromGlobalLDAP(icon.getId());
            if (StringUtils.isEmpty(gaeIconDN)) {
               ApplicationIconIdX iconEntityId = this.iconManagerUtil.createGlobal(icon);
               gaeIconDN = GlobalLDAPObjectStoreFactories.APPLICATION_ICONS.getDN(iconEntityId.getInternalId());
            }
            iconsAssociatedWithGAE.add(gaeIconDN);
         }
         if (!iconsAssociatedWithGAE.isEmpty()) {
            this.updateGlobalApplicationEntitlementIconDNs(gaeIdX, iconsAssociatedWithGAE);
         }
      }
   }

   /**
    * This method will update the file types stored with the Global Application Object(GAO).
    * If the lastApp flag is set, the stored file types are cleared. Otherwise, if no file types are
    * stored yet, they are taken from the application.
    *
    * @param gaePo which contains the Global Application Object;
    * @param appPo contains the Application which is being added to the GAO;
    * @param lastApp flag which indicates that the Global application being removed is the last Application;
    */
   private void updateRegisteredExtensionsForGAE(final DALObjectStore.DALPartialObject gaePo,
                                                 final DALObjectStore.DALPartialObject appPo,
                                                 final boolean lastApp) {
      // Clears the stored file types when the last application leaves; on addition they are filled
      // from the application only if the GAE has none yet, so the first application's file types
      // are kept.
      if (lastApp) {
         gaePo.set(GlobalDataEntityDefinition.BASE_FILE_TYPES_STORED, null);
      } else {
         if (areRegExtensionsEmpty((Set<String>) gaePo.get(GlobalDataEntityDefinition.BASE_FILE_TYPES_STORED))) {
            gaePo.set(GlobalDataEntityDefinition.BASE_FILE_TYPES_STORED, transformFileTypeToString(appPo));
         }
      }
   }

   /**
    * Helper method which checks whether the file types registered exist or not.
    *
    * @param registeredExtensions the registered file types
    * @return true if there are no extensions registered.
    */
   private boolean areRegExtensionsEmpty(Set<String> registeredExtensions) {
      // A null set counts as empty.
      return (null != registeredExtensions) ? registeredExtensions.isEmpty() : true;
   }

   /**
    * Helper method which will transform the application file types to string.
    * Format:-
    * Ex; FileType/Description
    *
    * @param appPo which contains applicationdata.
    * @return set of application file types in string format.
    */
   private Set<String> transformFileTypeToString(final DALObjectStore.DALPartialObject appPo) {
      // Turns each file type into "type/description", or just "type" when the description is
      // empty; for example ".txt" with "Text" gives ".txt/Text". Null entries are skipped, and a
      // null source set returns null, which then stores no file types.
      Set<String> gaeFileTypes = null;

      Set<Application.FileTypeData> appFileTypes =
         (Set<Application.FileTypeData>) appPo.get(ApplicationEntityDefinition.BASE_FILE_TYPES);
      if (null != appFileTypes) {
         gaeFileTypes = new HashSet<String>();
         for (Application.FileTypeData fileType : appFileTypes) {
            if (null == fileType) {
               continue;
            }

            if (StringUtils.isEmpty(fileType.getDescription())) {
               gaeFileTypes.add(fileType.getFileType());
               continue;
            }
            gaeFileTypes.add(fileType.getFileType() + "/" + fileType.getDescription());
         }
      }
      return gaeFileTypes;
   }

   /**
    * Replaces the customized icon among the GAE's global icons. If the current one has the same
    * id, ignoring case, nothing changes; otherwise the old one is swapped out, a global entry is
    * created for the new one, the GAE's icon DN set is rebuilt from the whole list by hash, and
    * the old icon is passed to unused-icon cleanup. Exceptions are logged and not rethrown.
    */
   private void handleCustomizedIcon(GlobalApplicationEntitlementIdX gaeIdX, Icon custIconToadd) {
      String gaeDN = null;
      try {
         gaeDN = GlobalAssignmentUtil.getGlobalApplicationEntitlementDNFromId(gaeIdX);
         List<Icon> icons = GlobalIconUtil.getInstance().getIconsForApplication(gaeDN, false);

         Icon custIconToRemove = GlobalIconUtil.getInstance().getCustomizedIcon(icons);
         if (custIconToRemove == null || !custIconToadd.getId().equalsIgnoreCase(custIconToRemove.getId())) {
            if (custIconToRemove != null) {
               icons.remove(custIconToRemove);
            }
            icons.add(custIconToadd);
         } else {
            return;
         }

         // Create Icon Entries
         this.iconManagerUtil.createGlobal(custIconToadd);

         // Get Icon DNs based on hashes
         Set<String> iconsToAssociateWithGAE = new HashSet<String>();
         for (Icon icon : icons) {
            String gaeIconDN = ApplicationIconManagerUtil.getIconDNByHashFromGlobalLDAP(icon.getId());
            iconsToAssociateWithGAE.add(gaeIconDN);
         }

         // Create GAE to icons' DNs association
         this.updateGlobalApplicationEntitlementIconDNs(gaeIdX, iconsToAssociateWithGAE);

         // Clear icons that are not being used anymore
         if (custIconToRemove != null) {
            String id = this.iconManagerUtil.getIdXByHashFromGlobalLDAP(custIconToRemove.getId());
            ApplicationIconManagerUtil.deleteUnusedGlobalIcons(gaeDN, Collections.singleton(id));
         }
      } catch (Exception e) {
         log.warn("Unable to fetch icons for " + gaeDN);
         if (log.isDebugEnabled()) {
            log.debug("Unable to fetch icons for " + gaeDN, e);
         }
      }

   }

   /**
    * Builds a summary view after a POOL_VIEW check, reading the summary-view store and validating
    * the entry against the requested id. The GAE id and the entry's object GUID as refId are
    * added.
    */
   public Application.ApplicationSummaryView getSummaryView(ApplicationId applicationId) {

      PermissionUtil.enforceEntityPrivilege(context, applicationId, AdminPrivilege.POOL_VIEW,
                                            "Insufficient privilege to read Application");

      final ApplicationIdX idx = new ApplicationIdX(applicationId);
      Application.ApplicationSummaryView result = new Application.ApplicationSummaryView();
      result.id = idx;
      DALObjectStore.DALPartialObject po;
      try {
         po = this.appSummaryViewStore.get(idx.getInternalId());
         applicationManagerUtil.validate(applicationId, po);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
      }

      SUMMARY_VIEW_UTIL.read(result, ApplicationEntityDefinition.APPLICATION_SUMMARY_VIEW_ENTITY, po);

      // keep only the farm or the desktop the application runs on
      if (po.get(ApplicationEntityDefinition.SOURCE_TYPE) != null &&
          ((Integer) po.get(ApplicationEntityDefinition.SOURCE_TYPE)).intValue() == 1) {
         result.applicationSummaryData.farm = null;
      } else {
         result.applicationSummaryData.desktop = null;
      }

      result.applicationSummaryData.globalApplicationEntitlement = getGAEId(idx);
      result.refId = (String) po.get(AbstractEntityDefinition.OBJECT_GUID);

      return result;
   }

   /**
    * Calls getSummaryView for each id in order, so every id gets its own privilege check and the
    * first failure aborts the whole call.
    */
   public Application.ApplicationSummaryView[] getSummaryViews(final ApplicationId[] applicationIds) {
      final Application.ApplicationSummaryView[] applicationSummaryView =
         new Application.ApplicationSummaryView[applicationIds.length];
      for (int i = 0; i < applicationIds.length; i++) {
         applicationSummaryView[i] = this.getSummaryView(applicationIds[i]);
      }
      return applicationSummaryView;
   }

   /**
    * Returns summary views of applications that have no GAE and pass the compatibility check
    * against the given GAE. Farm and pool infos are cached by id so that many applications on one
    * source fetch it once; applications with neither a farm nor a desktop are skipped, and no
    * match yields an empty array.
    */
   public Application.ApplicationSummaryView[] listGAECompatibleApplications(final GlobalApplicationEntitlementId gaeId) {
      final GlobalApplicationEntitlementManager gaeManager =
         new GlobalApplicationEntitlementManager(this.context);
      final GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo = gaeManager.get(gaeId);
      final FarmRetrievalManager farmRetrievalManager = new FarmRetrievalManager(this.context);
      final DesktopRetrievalManager desktopRetrievalManager = new DesktopRetrievalManager(this.context);

      log.trace("GAE id: " + gaeId);
      final Object[] appInfos = this.fetchApplicationsNotAssociatedWithAnyGAE();
      if (appInfos != null && appInfos.length > 0) {
         final Map<String, Farm.FarmInfo> farmInfoCache = new HashMap<>();
         final Map<String, Desktop.DesktopInfo> desktopInfoCache = new HashMap<>();
         final List<Application.ApplicationSummaryView> results = new ArrayList<>();
         for (final Object obj : appInfos) {
            final Application.ApplicationInfo appInfo = (Application.ApplicationInfo) obj;
            final FarmId farmId = appInfo.getExecutionData().getFarm();
            final DesktopId desktopId = appInfo.getExecutionData().getDesktop();
            log.trace("Application id: " + appInfo.getId());

            if (farmId != null) {
               Farm.FarmInfo farmInfo = farmInfoCache.get(farmId.getId());
               if (farmInfo == null) {
                  farmInfo = farmRetrievalManager.get(farmId);
                  farmInfoCache.put(farmId.getId(), farmInfo);
               }
               if (new GAEApplicationCompatibilityUtil(gaeInfo, appInfo, farmInfo).validateCompatibility()) {
                  results.add(this.getApplicationSummaryView(appInfo));
               }
            } else if (desktopId != null) {
               Desktop.DesktopInfo desktopInfo = desktopInfoCache.get(desktopId.getId());
               if (desktopInfo == null) {
                  desktopInfo = desktopRetrievalManager.get(desktopId);
                  desktopInfoCache.put(desktopId.getId(), desktopInfo);
               }
               if (new GAEApplicationCompatibilityUtil(gaeInfo, appInfo, desktopInfo).validateCompatibility()) {
                  results.add(this.getApplicationSummaryView(appInfo));
               }
            }
         }
         return results.toArray(new Application.ApplicationSummaryView[results.size()]);
      }
      return new Application.ApplicationSummaryView[0];
   }


   /**
    * Builds the summary view straight from ApplicationInfo fields rather than from the
    * summary-view store, so it carries no refId.
    */
   private Application.ApplicationSummaryView getApplicationSummaryView(final Application.ApplicationInfo appInfo) {
      final Application.ApplicationData data = appInfo.getData();
      final Application.ApplicationExecutionData executionData = appInfo.executionData;
      final Application.ApplicationSummaryView applicationSummaryView = new Application.ApplicationSummaryView();
      applicationSummaryView.setId(appInfo.getId());
      final Application.ApplicationSummaryData applicationSummaryData =
         new Application.ApplicationSummaryData(data.name, data.displayName, data.description, data.enabled,
                                                executionData.version, executionData.publisher,
                                                executionData.farm, executionData.desktop,
                                                data.globalApplicationEntitlement, null,
                                                data.appLaunchLimitEnabled);
      applicationSummaryView.setApplicationSummaryData(applicationSummaryData);
      return applicationSummaryView;
   }

   /**
    * Runs the unassigned-application query through the QueryManager under the caller's context and
    * returns its raw results, which the caller casts to ApplicationInfo.
    */
   private Object[] fetchApplicationsNotAssociatedWithAnyGAE() {
      final QueryManager queryManager = new QueryManager(context);
      final QueryResults queryResults = queryManager.query(createQueryDef());
      return queryResults.getResults();
   }

   /**
    * Queries ApplicationInfo entities whose data.globalApplicationEntitlement equals null, wrapped
    * in a single-member And filter.
    */
   private QueryDefinition createQueryDef() {
      final TypeName queryEntityType =
         VmodlTypeMap.Factory.getTypeMap().getVmodlType(Application.ApplicationInfo.class).getTypeName();
      final QueryFilter.Equals gaeIsNullFilter = new QueryFilter.Equals();
      gaeIsNullFilter.setMemberName("data.globalApplicationEntitlement");
      gaeIsNullFilter.setValue(null);
      final QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[] { gaeIsNullFilter });

      final QueryDefinition queryDfn =
           new QueryDefinition(queryEntityType, filter, null, false, 0, 0, 1000);
      return queryDfn;
   }

   /**
    * Attempts to delete every id even after failures, records each outcome in the tracker, and
    * then lets the tracker raise a fault for the collected failures.
    */
   public void deleteApplications(final ApplicationId[] ids) throws Exception {
      final BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(ids.length);
      for (int i = 0; i < ids.length; i++) {
         try {
            this.delete(ids[i]);
            opTracker.addSuccess();
         } catch (final Exception e) {
            opTracker.addException(e);
         }
      }
      opTracker.checkForFault("Failed to delete all Applications");
   }

}
