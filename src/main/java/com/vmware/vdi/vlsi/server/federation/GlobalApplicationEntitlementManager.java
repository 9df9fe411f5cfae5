/*
 * Manages global application entitlements (GAEs) held in a federated LDAP-backed data store,
 * handling create, read, update and delete along with the cleanup and compatibility checks around
 * them. Each public operation first enforces a federated-LDAP privilege and pod-federation
 * initialization, then reads or writes a DALPartialObject keyed by the entitlement's internal id.
 * Read paths build a GlobalApplicationEntitlementInfo from stored attributes, then add derived
 * counts either from a linked-mode cache or by scanning global assignments and user home sites.
 * Mutating paths emit a success or failure event and close profiling messages in a finally block,
 * so the event fires whether or not the operation threw. Backup relationships tie entitlements
 * together, and several checks refuse changes that would break them.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.linkedmode.data.GlobalEntitlement;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.federation.GlobalApplicationEntitlementCName;
import com.vmware.vdi.vlsi.cname.vdi.resources.ApplicationCName;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.PodAssignmentIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.UserHomeSiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.query.QueryManager;
import com.vmware.vdi.vlsi.server.resources.ApplicationIconManagerUtil;
import com.vmware.vdi.vlsi.server.resources.ApplicationManager;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.federation.GlobalApplicationEntitlementUtil;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Instances are bound to one ViewAPIContext; every store and helper manager is built from that
 * context in the constructor and shared by all methods.
 */
public class GlobalApplicationEntitlementManager {
   /**
    * Ordinary diagnostic logger, separate from the profiling logger that receives the timing
    * messages opened and closed around each operation.
    */
   private static final Logger log = Logger.getLogger(GlobalApplicationEntitlementManager.class);
   private static final Logger profilingLog = ProfilingLog.getLogger(GlobalApplicationEntitlementManager.class);
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   private final ViewAPIContext ctx;
   private final DALObjectStore gaeStore;
   /**
    * Desktop entitlement store; it is used here only so that validateBase can reject display names
    * already taken by a desktop entitlement.
    */
   private final DALObjectStore geStore;
   /**
    * User home site store, filtered by entitlement DN both to count overrides and to find records
    * to remove on delete.
    */
   private final DALObjectStore uhsStore;
   /**
    * Pod assignment store, filtered by entitlement DN so that delete can remove the assignments
    * that point at the entitlement.
    */
   private final DALObjectStore paStore;
   private final ADUserOrGroupManager userMan;
   private final UserHomeSiteManager userHomeSiteMan;
   private final PodAssignmentManager podAssignmentMan;
   /**
    * Shared, stateless name and utility helpers: the cname supplies field names for argument
    * faults, and the utils validate, read, write and diff entitlement objects.
    */
   private static final GlobalApplicationEntitlementCName.GlobalApplicationEntitlementBaseCName GAE_BASE_CNAME = new GlobalApplicationEntitlementCName.GlobalApplicationEntitlementBaseCName();
   private static final GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementBaseUtil BASE_UTIL = new GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementBaseUtil();
   private static final GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementInfoUtil INFO_UTIL = new GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementInfoUtil();

   /**
    * Builds the LDAP distinguished name from the internal id; other records reference an
    * entitlement by this DN, so every DN-based filter in this class goes through here.
    */
   private static String getGAEDN(GlobalApplicationEntitlementIdX gaeIdX) {
      return GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.getDN(gaeIdX.getInternalId());
   }

   /**
    * All four object stores come from the same DAL context as the caller, so reads and writes made
    * here share that context.
    */
   public GlobalApplicationEntitlementManager(ViewAPIContext context) {
      this.ctx = context;
      this.gaeStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.uhsStore = GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.USER_HOME_SITE_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.paStore = GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.userMan = new ADUserOrGroupManager(this.ctx);
      this.userHomeSiteMan = new UserHomeSiteManager(this.ctx);
      this.podAssignmentMan = new PodAssignmentManager(this.ctx);
   }

   /**
    * Performs the checks, then builds a partial object under a freshly generated id, fills it from
    * the base, and persists it with a single po.create(). On success it returns that id. In every
    * case it sends either an added or an add-failed event.
    */
   public GlobalApplicationEntitlementId create(GlobalApplicationEntitlement.GlobalApplicationEntitlementBase gaeBase) throws Exception {
      // The end-to-end profiling message spans the whole call, while createProfilingMessage times
      // only the LDAP part and stays null if the call fails before reaching it.
      ProfilingLog.Message createE2EProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.Name), gaeBase.displayName);
      ProfilingLog.Message createProfilingMessage = null;
      boolean success = false;
      GlobalApplicationEntitlementIdX idX = null;

      try {
         // A null access group id is passed to the permission check as null, and no folder
         // attribute is written later in that case.
         GlobalAccessGroupIdX gagIdX = null;
         if (gaeBase.globalAccessGroupId != null) {
            gagIdX = new GlobalAccessGroupIdX(gaeBase.globalAccessGroupId);
         }

         FederationUtil.enforcePermission(this.ctx, gagIdX, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();
         // The true argument forces the display-name uniqueness check, because a new entitlement
         // cannot clash with itself.
         this.validateBase(gaeBase, true);
         if (log.isDebugEnabled()) {
            log.debug("About to create a GAE with displayName = " + gaeBase.displayName);
         }

         GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo = new GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo();
         gaeInfo.setBase(gaeBase);
         // The new id object generates the internal id that keys the partial object; idX stays
         // null if an earlier check throws, and the failure event then carries no id.
         idX = new GlobalApplicationEntitlementIdX();
         DALObjectStore.DALPartialObject po = this.gaeStore.createPartialObject(idX.getInternalId());
         // The caller's base is changed in place: a blank alias takes the display name, so a base
         // named "Office" with no alias is stored with alias "Office".
         if (StringUtils.isBlank(gaeBase.aliasName)) {
            gaeBase.aliasName = gaeBase.displayName;
         }

         // A blank scope defaults to "ANY" before writing, and the same value is copied into the
         // placement policy attribute just below.
         if (StringUtils.isBlank(gaeBase.scope)) {
            gaeBase.scope = "ANY";
         }

         INFO_UTIL.write(gaeInfo, GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF, po);
         po.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_PLACEMENTPOLICY, gaeBase.getScope());
         // HTML access is stored as enabled on every created entitlement, whatever the incoming
         // base says.
         po.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_HTML_ACCESS_ENABLED, true);
         createProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx, "createLDAP"), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.Name), gaeBase.displayName);
         // The folder is set only for an explicit access group; updateFolder stores null for the
         // root group.
         if (gaeBase.globalAccessGroupId != null) {
            this.updateFolder(new GlobalAccessGroupIdX(gaeBase.globalAccessGroupId), po);
         }

         // Nothing reaches the store until this call, so a failure in any earlier step leaves no
         // partial record behind.
         po.create();
         success = true;
         return idX;
      } finally {
         if (createProfilingMessage != null) {
            createProfilingMessage.finishAndLog(profilingLog);
         }

         Event event = null;
         // This runs in finally, so a failed create still logs a failure event with the display
         // name, and with the id if one was generated.
         if (success) {
            event = events.create(EventType.VLSI_GAE_ADDED, this.ctx);
         } else {
            event = events.create(EventType.VLSI_GAE_ADD_FAILED, this.ctx);
         }

         events.send(this.addIdAndNameToEvent(event, idX, gaeBase.getDisplayName()));
         createE2EProfilingMessage.finishAndLog(profilingLog);
      }
   }

   /**
    * Loads the entitlement to capture its display name and icon ids, refuses removal while another
    * entitlement uses it as a backup, then removes dependent records before removing the
    * entitlement itself.
    */
   public void delete(GlobalApplicationEntitlementId gaeId) throws Exception {
      ProfilingLog.Message deleteE2EProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.ID), gaeId.getId());
      ProfilingLog.Message deleteProfilingMessage = null;
      boolean success = false;
      String displayName = null;
      // Starts as an empty set so the icon cleanup step below has a safe value even if the stored
      // attribute is never read.
      Set<String> appIconIds = Collections.emptySet();

      try {
         FederationUtil.enforcePermission(this.ctx, gaeId, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();
         GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);

         try {
            DALObjectStore.DALPartialObject po = this.gaeStore.get(gaeIdX.getInternalId());
            // A record that exists but is not a global application entitlement is treated the same
            // as a missing one.
            if (!GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.isInstance(po)) {
               throw new ObjectNotFound();
            }

            displayName = (String)po.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME);
            appIconIds = (Set)po.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.ICON_OBJECT_IDS);
         } catch (ObjectNotFound e) {
            // Both a missing object and one of the wrong type become an entity-not-found fault
            // naming the requested id.
            throw FaultUtil.createEntityNotFound(gaeId, "Global Application Entitlement does not exist.", new Object[0]);
         }

         // This runs before anything is deleted, so an entitlement still referenced as a backup is
         // left fully intact.
         this.validateNotBackupGAE(gaeId);
         deleteProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx, "deleteLDAP"), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.ID), gaeId.getId());
         // Global assignments go first, then home sites and pod assignments; the two helper
         // deletions log per-record errors and continue, so their failures do not stop the
         // entitlement from being deleted.
         GlobalAssignmentUtil.deleteGlobalAssignmentsForGAE(this.ctx, gaeIdX);
         this.deleteUserHomeSitesForGae(gaeIdX);
         this.deletePodAssignmentsForGae(gaeIdX);
         // Icon cleanup runs only when the stored icon set is non-null and non-empty, and it is
         // given the entitlement DN.
         if (appIconIds != null && !appIconIds.isEmpty()) {
            ApplicationIconManagerUtil.deleteUnusedGlobalIcons(getGAEDN(gaeIdX), appIconIds);
         }

         // The entitlement record is removed last, after the records that point at it have been
         // cleaned up.
         this.gaeStore.delete(gaeIdX.getInternalId());
         success = true;
      } finally {
         if (deleteProfilingMessage != null) {
            deleteProfilingMessage.finishAndLog(profilingLog);
         }

         Event event;
         if (success) {
            event = events.create(EventType.VLSI_GAE_DELETED, this.ctx);
         } else {
            event = events.create(EventType.VLSI_GAE_DELETE_FAILED, this.ctx);
         }

         // displayName is null if the lookup failed, and the failure event then carries a null
         // name.
         events.send(this.addIdAndNameToEvent(event, gaeId, displayName));
         deleteE2EProfilingMessage.finishAndLog(profilingLog);
      }

   }

   /**
    * The root access group maps to a null folder DN; any other group's internal id is stored as
    * the folder DN, and permission filters later match against it.
    */
   private void updateFolder(GlobalAccessGroupIdX globalAccessGroupIdX, DALObjectStore.DALPartialObject po) {
      String folderDn = globalAccessGroupIdX.isRoot() ? null : globalAccessGroupIdX.getInternalId();
      po.set(GlobalDataEntityDefinition.A_FOLDER_DN, folderDn);
   }

   /**
    * Deletes every user home site whose entitlement DN matches this entitlement. Each record is
    * deleted through the home site manager, and a failure is logged and skipped so the remaining
    * records are still processed.
    */
   private void deleteUserHomeSitesForGae(GlobalApplicationEntitlementIdX gaeIdX) {
      String gaeDN = getGAEDN(gaeIdX);
      AttrFilter geFilter = AttrFilter.Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_DN, gaeDN);

      // try-with-resources closes the paged result even if iteration throws.
      try (DALObjectStore.DALPagedResult results = this.uhsStore.filter(geFilter)) {
         for (DALObjectStore.DALPartialObject uhsPo : results) {
            try {
               this.userHomeSiteMan.delete(new UserHomeSiteIdX(uhsPo.getObjectId()));
            } catch (Exception e) {
               log.error("Could not automatically delete user home site after gae deletion", e);
            }
         }
      }

   }

   /**
    * Same pattern as the home site cleanup, applied to pod assignments: match on the entitlement
    * DN, delete each through its manager, and log then skip individual failures.
    */
   private void deletePodAssignmentsForGae(GlobalApplicationEntitlementIdX gaeIdX) {
      String gaeDN = getGAEDN(gaeIdX);
      AttrFilter geFilter = AttrFilter.Equals(GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.AD_PA_GE_DN, gaeDN);

      try (DALObjectStore.DALPagedResult results = this.paStore.filter(geFilter)) {
         for (DALObjectStore.DALPartialObject paPo : results) {
            try {
               this.podAssignmentMan.delete(new PodAssignmentIdX(paPo.getObjectId()));
            } catch (Exception e) {
               log.error("Could not automatically delete Pod Assignment after Global Application Entitlement deletion", e);
            }
         }
      }

   }

   /**
    * Returns the number of home site overrides stored for the given DN; it counts without loading
    * the records.
    */
   private int getUserHomeSiteOverrideCount(String gaeDN) {
      AttrFilter nameFilter = AttrFilter.Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_DN, gaeDN);
      return this.uhsStore.countWithFilter(nameFilter);
   }

   /**
    * Rebuilds the data section by scanning every global assignment of the DN. Resolvable users and
    * groups add to userGroupCount, and only non-groups add to userCount. Each pod entry adds to
    * the local or remote count. For example, pod assignments on local X, remote Y and remote Y
    * give a local count of 1, a remote count of 2, and two member pods.
    */
   private void populateGlobalApplicationEntitlementData(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, String gaeDN) {
      // Pod CNs are compared with this GUID to decide whether an application counts as local or
      // remote.
      String localPodCN = FederationUtil.getLMVLocalPodGuid();
      GlobalApplicationEntitlement.GlobalApplicationEntitlementData gaeData = new GlobalApplicationEntitlement.GlobalApplicationEntitlementData();
      // A fresh data object replaces any existing one, so the counts below start from their
      // defaults.
      gaeInfo.setData(gaeData);

      try (DALObjectStore.DALPagedResult results = GlobalAssignmentUtil.getGlobalAssignmentsForGE(this.ctx, gaeDN)) {
         Set<String> podSet = new HashSet<>();
         while (results.hasMore()) {
            // Results are pulled one at a time with next(1), keeping memory flat however many
            // assignments exist.
            DALObjectStore.DALPartialObject po = (DALObjectStore.DALPartialObject)results.next(1).get(0);
            String entitledUserSid = GlobalAssignmentUtil.getMember(po);
            // An assignment carries either a user/group member or a pod
            if (!StringUtils.isEmpty(entitledUserSid)) {
               ADUserOrGroup.ADUserOrGroupBase userBase = this.userMan.getUserInfoFromFSP(new UserOrGroupIdX(entitledUserSid));
               // A member SID that cannot be resolved is skipped without being counted, but its
               // assignment is still consumed by the continue.
               if (null != userBase) {
                  gaeData.userGroupCount = gaeData.userGroupCount + 1;
                  if (!userBase.isGroup()) {
                     gaeData.userCount = gaeData.userCount + 1;
                  }
               }
               continue;
            }

            String podCN = GlobalAssignmentUtil.getPodCn(po);
            if (StringUtils.isEmpty(podCN)) {
               // An assignment with neither a member nor a pod CN is ignored, and logged only at
               // trace level.
               log.trace("Invalid format of global assignment: {}", po.getObjectId());
               continue;
            }

            if (podCN.equals(localPodCN)) {
               ++gaeData.localApplicationCount;
            } else {
               ++gaeData.remoteApplicationCount;
            }

            // The set removes duplicate pods, so memberPods lists each pod once while the local
            // and remote counts still count every assignment.
            podSet.add(podCN);
         }

         // memberPods is left unset when no pod assignments exist; its order follows HashSet
         // iteration and is not defined.
         if (!podSet.isEmpty()) {
            gaeData.memberPods = new PodId[podSet.size()];
            Iterator<String> iterator = podSet.iterator();

            for(int i = 0; iterator.hasNext(); ++i) {
               String podCN = iterator.next();
               gaeData.memberPods[i] = new PodIdX(podCN);
            }
         }
      }

      // The override count is queried separately, outside the assignment scan.
      gaeData.userGroupSiteOverrideCount = this.getUserHomeSiteOverrideCount(gaeDN);
   }

   /**
    * Fills gaeInfo in place from po and returns the same object. With fetchFromCache set, the
    * derived data and primary id come from the cache on a hit; on a miss, or without the flag,
    * they are recomputed from LDAP. HTML access settings are applied on both paths.
    */
   public GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo getGlobalApplicationEntitlementInfo(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, GlobalApplicationEntitlementIdX idX, DALObjectStore.DALPartialObject po, boolean fetchFromCache) {
      INFO_UTIL.read(gaeInfo, GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF, po);
      // Records stored with no alias report the display name as their alias, matching the default
      // applied on create.
      if (StringUtils.isBlank(gaeInfo.base.aliasName)) {
         gaeInfo.base.aliasName = gaeInfo.base.displayName;
      }

      String gaeDN = getGAEDN(idX);
      boolean fromGECache = false;
      if (fetchFromCache) {
         fromGECache = this.populateGAEDataFromCache(gaeInfo, gaeDN);
      }

      // The LDAP scan and the primary lookup run only when the cache did not supply data, because
      // a cache hit already sets both.
      if (!fromGECache) {
         this.populateGlobalApplicationEntitlementData(gaeInfo, gaeDN);
         this.populatePrimaryGaeId(gaeInfo, gaeDN);
      }

      this.populateHTMLAccessSettings(gaeInfo.getBase(), po);
      return gaeInfo;
   }

   /**
    * Always reports HTML access as enabled. When the stored HTML flag attribute is absent, it adds
    * BLAST to the supported protocols unless it is already listed; for example, [RDP] becomes
    * [RDP, BLAST]. A null protocol array is left null.
    */
   public void populateHTMLAccessSettings(GlobalApplicationEntitlement.GlobalApplicationEntitlementBase gaeBase, DALObjectStore.DALPartialObject po) {
      gaeBase.enableHTMLAccess = true;
      if (gaeBase.getSupportedDisplayProtocols() != null) {
         // The array is copied into a list so that BLAST can be appended before the result is
         // written back as a new array.
         List<String> displayProtocols = new ArrayList<>();
         for (String proto : gaeBase.getSupportedDisplayProtocols()) {
            displayProtocols.add(proto);
         }

         // Without a stored HTML access flag, BLAST is added to the supported protocols
         Boolean enableHTMLAccess = (Boolean)po.get(GlobalDataEntityDefinition.ATTR_LDAP_HTML_ACCESS_ENABLED_STORED);
         if (enableHTMLAccess == null && !displayProtocols.contains("BLAST")) {
            displayProtocols.add("BLAST");
         }

         gaeBase.setSupportedDisplayProtocols(displayProtocols.toArray(new String[displayProtocols.size()]));
      }

   }

   /**
    * Requires view privilege, loads the stored object, and builds a full info with derived data
    * computed from LDAP, never from the cache. Each call returns a newly built object.
    */
   public GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo get(GlobalApplicationEntitlementId gaeId) {
      FederationUtil.enforcePermission(this.ctx, gaeId, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      GlobalApplicationEntitlementIdX idX = new GlobalApplicationEntitlementIdX(gaeId);
      GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo = new GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo();
      gaeInfo.setId(idX);
      DALObjectStore.DALPartialObject po;
      try {
         po = this.gaeStore.get(idX.getInternalId());
         // The type check rejects objects of another kind that share the id, turning them into the
         // same not-found fault as a missing object.
         if (!GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.isInstance(po)) {
            throw new ObjectNotFound();
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested global application entitlement does not exist", new Object[0]);
      }

      this.getGlobalApplicationEntitlementInfo(gaeInfo, idX, po, false);
      return gaeInfo;
   }

   /**
    * Applies a cname-keyed map of changes. It validates the merged result, writes only the changed
    * partial object, and sends a change event that diffs the before and after states. If any step
    * throws, nothing is written and a change-failed event is sent instead.
    */
   public void update(GlobalApplicationEntitlementId gaeId, MapEntry[] mapEntries) {
      ProfilingLog.Message updateE2EProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.ID), gaeId.getId());
      ProfilingLog.Message updateProfilingMessage = null;
      GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo oldGaeInfo = null;
      GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo newGaeInfo = null;
      boolean success = false;
      GlobalApplicationEntitlementCName.GlobalApplicationEntitlementInfoCName INFO = new GlobalApplicationEntitlementCName.GlobalApplicationEntitlementInfoCName();
      String orginalName = null;

      try {
         FederationUtil.enforcePermission(this.ctx, gaeId, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();
         GlobalApplicationEntitlementIdX idX = new GlobalApplicationEntitlementIdX(gaeId);
         // get is called twice so that newGaeInfo can be changed freely while oldGaeInfo keeps the
         // stored values for the change diff.
         oldGaeInfo = this.get(idX);
         newGaeInfo = this.get(idX);
         orginalName = oldGaeInfo.getBase().getDisplayName();
         // An entitlement that another entitlement names as its backup cannot be edited at all,
         // which keeps backup compatibility from being broken by a later edit.
         if (this.gaeStore.countWithFilter(AttrFilter.Equals(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_BACKUP_GE_ID, gaeId)) > 0) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.BACKUP_GAE_NOT_UPDATABLE.name(), "Backup GAE cannot be updated", new Object[0]);
         }

         Map<String, Object> updateMap = Util.mapEntryArrayToMap(mapEntries);
         DALObjectStore.DALPartialObject po = this.gaeStore.createPartialObject(idX.getInternalId());
         if (updateMap.containsKey(INFO.base.globalAccessGroupId.cname())) {
            // The access group is removed from the map before the generic update, because it needs
            // its own permission check on the target group and is stored as a folder DN rather
            // than as a plain field.
            GlobalAccessGroupId globalAccessGroupId = (GlobalAccessGroupId)updateMap.remove(INFO.base.globalAccessGroupId.cname());
            GlobalAccessGroupIdX globalAccessGroupIdX = new GlobalAccessGroupIdX(globalAccessGroupId);
            FederationUtil.enforcePermission(this.ctx, globalAccessGroupIdX, AdminPrivilege.FEDERATED_LDAP_MANAGE, "Insufficient permission to update Global access group of the global application entitlement");
            newGaeInfo.base.globalAccessGroupId = globalAccessGroupId;
            this.updateFolder(new GlobalAccessGroupIdX(newGaeInfo.base.globalAccessGroupId), po);
         }

         // The remaining map entries are merged into newGaeInfo, and the merged result is written
         // onto po below.
         INFO_UTIL.update(newGaeInfo, updateMap);
         if (StringUtils.isBlank(newGaeInfo.base.scope)) {
            newGaeInfo.base.scope = "ANY";
         }

         INFO_UTIL.write(newGaeInfo, GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF, po);
         // Both copies are forced to true so the change event never shows a difference in HTML
         // access, which is not editable here.
         oldGaeInfo.base.enableHTMLAccess = true;
         newGaeInfo.base.enableHTMLAccess = true;
         // The uniqueness check runs only when the name changes ignoring case. Renaming "Calc" to
         // "calc" skips it; otherwise the entitlement's own record would match and block the
         // rename. Validation happens before po.write, so an invalid update is never persisted.
         this.validateBase(newGaeInfo.getBase(), !StringUtils.equalsIgnoreCase(orginalName, newGaeInfo.getBase().getDisplayName()));
         // Backup compatibility is checked only when this update sets a non-null backup; this.get
         // also fails with not-found if that backup id does not exist.
         if (updateMap.containsKey(INFO.base.backupGAE.cname()) && newGaeInfo.base.backupGAE != null && !this.isValidBackupGAE(newGaeInfo, this.get(newGaeInfo.base.backupGAE))) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.INCOMPATIBLE_BACKUP_GAE.name(), INFO.base.backupGAE.cname(), "Backup GAE cannot be updated as it is not compatible with the primary GAE", new Object[0]);
         }

         // The placement policy is rewritten only when scope is part of this update, and a blank
         // scope is stored as "ANY".
         if (updateMap.containsKey(INFO.base.scope.cname())) {
            String newScope = (String)updateMap.get(INFO.base.scope.cname());
            if (StringUtils.isBlank(newScope)) {
               newScope = "ANY";
            }

            po.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_PLACEMENTPOLICY, newScope);
         }

         po.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_HTML_ACCESS_ENABLED, true);
         updateProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx, "updateLDAP"), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.ID), gaeId.getId());
         // Clearing the alias through the update makes it fall back to the display name, and that
         // value is written explicitly.
         if (StringUtils.isBlank(newGaeInfo.getBase().aliasName)) {
            newGaeInfo.getBase().aliasName = newGaeInfo.getBase().displayName;
            po.set(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_ALIASNAME, newGaeInfo.getBase().aliasName);
         }

         po.write();
         success = true;
      } finally {
         if (updateProfilingMessage != null) {
            updateProfilingMessage.finishAndLog(profilingLog);
         }

         if (success) {
            // oldGaeInfo is fully loaded whenever success is true, so the common attributes carry
            // its id and original name.
            events.createAndSendChanges(EventType.VLSI_GAE_CHANGED, this.ctx, this.getCommonAttributes(oldGaeInfo), (ServerUtil)INFO_UTIL, oldGaeInfo, newGaeInfo);
         } else {
            Event event = events.create(EventType.VLSI_GAE_CHANGE_FAILED, this.ctx);
            events.send(this.addIdAndNameToEvent(event, gaeId, orginalName));
         }

         updateE2EProfilingMessage.finishAndLog(profilingLog);
      }

   }

   /**
    * Validates a base with the shared field rules, an optional name uniqueness check, and then
    * cross-field rules. The cross-field rules are an else-if chain, so only the first violated
    * rule raises a fault.
    */
   private void validateBase(GlobalApplicationEntitlement.GlobalApplicationEntitlementBase base, boolean isNewName) {
      BASE_UTIL.validate(base);
      if (isNewName) {
         // Display names must be unique across both application and desktop entitlements
         AttrFilter nameFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME, base.getDisplayName());

         // Two lookups with a single-result peek: the first match in either the application or the
         // desktop entitlement store raises entity-already-exists with that match's id.
         try (DALObjectStore.DALPagedResult results = this.gaeStore.filter(nameFilter)) {
            if (results.hasMore()) {
               DALObjectStore.DALPartialObject gePo = (DALObjectStore.DALPartialObject)results.next(1).get(0);
               throw FaultUtil.createEntityAlreadyExists(new GlobalApplicationEntitlementIdX(gePo.getObjectId()), "An application entitlement with the display name %s exists.", new Object[]{base.getDisplayName()});
            }
         }

         try (DALObjectStore.DALPagedResult results = this.geStore.filter(nameFilter)) {
            if (results.hasMore()) {
               DALObjectStore.DALPartialObject gePo = (DALObjectStore.DALPartialObject)results.next(1).get(0);
               throw FaultUtil.createEntityAlreadyExists(new GlobalEntitlementIdX(gePo.getObjectId()), "An entitlement with the display name %s exists.", new Object[]{base.getDisplayName()});
            }
         }
      }

      // Shortcut locations require a category folder name; setting locations with an empty folder
      // name is rejected.
      if (StringUtils.isEmpty(base.categoryFolderName) && base.shortcutLocations != null) {
         throw FaultUtil.createInvalidArgument(GAE_BASE_CNAME.shortcutLocations, "Shortcut locations cannot be set if category folder name is unset.", new Object[0]);
      } else if (BooleanUtils.isTrue(base.enablePreLaunch) && base.multiSessionMode != null && !"DISABLED".equals(base.multiSessionMode)) {
         throw FaultUtil.createInvalidArgument(GAE_BASE_CNAME.multiSessionMode, "MultiSessionMode should be disabled if gae prelaunch is enabled.", new Object[0]);
      } else if (BooleanUtils.isTrue(base.appLaunchLimitEnabled) && base.multiSessionMode != null && !"DISABLED".equals(base.multiSessionMode)) {
         log.trace("MultiSessionMode: {} of the GAE should be disabled if appLaunchLimit: {} is enabled", base.multiSessionMode, base.appLaunchLimitEnabled);
         throw FaultUtil.createInvalidArgument(GAE_BASE_CNAME.multiSessionMode, "MultiSessionMode should be disabled if gae app launch limit is enabled.", new Object[0]);
      } else {
         String[] tags = base.getConnectionServerRestrictions();
         if (tags != null) {
            // Each tag must match letters, digits, underscore or hyphen: "east_1" passes, while
            // "east 1" fails because of the space.
            Util.validateStrings(tags, "[A-Za-z0-9_\\-]+", FaultUtil.createInvalidArgument(GAE_BASE_CNAME.connectionServerRestrictions.cname(), "Connection server restriction tags can only contain alphanumeric characters, '-' or '_'", new Object[0]));
         }

      }
   }

   /**
    * Static lookup that opens its own DAL context and fetches only the display name attribute. It
    * returns null for a null id, and any failure, including a missing or wrong-type object, is
    * logged at debug level and also returns null.
    */
   public static String getGAENameFromId(GlobalApplicationEntitlementIdX geIdX) {
      if (geIdX == null) {
         return null;
      } else {
         try {
            try (DefaultDALContext ctx = DefaultDALContext.get()) {
               DALObjectStore geStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx);
               DALObjectStore.DALPartialObject gePo = geStore.get(geIdX.getInternalId(), AttrDefn.asList(new AttrDefn[]{GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME}));
               if (!GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.isInstance(gePo)) {
                  throw new ObjectNotFound();
               }

               return (String)gePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME);
            }
         } catch (Exception e) {
            log.debug("Could not get gae name from gae id", e);
            return null;
         }
      }
   }

   /**
    * Builds the id and name attributes attached to the change event; a null info, id or base
    * simply leaves the matching attribute out.
    */
   private Map<EventAttribute, String> getCommonAttributes(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo) {
      Map<EventAttribute, String> attrs = new HashMap<>();
      if (gaeInfo == null) {
         return attrs;
      } else {
         if (gaeInfo.id != null) {
            attrs.put(EventAttribute.PROP_GE_ID, gaeInfo.id.getId());
         }

         if (gaeInfo.base != null) {
            attrs.put(EventAttribute.PROP_GE_NAME, gaeInfo.base.displayName);
         }

         return attrs;
      }
   }

   /**
    * Passes a null event straight through. The id is added only when present, but the name is
    * always put, even when it is null.
    */
   private Event addIdAndNameToEvent(Event event, GlobalApplicationEntitlementId id, String displayName) {
      if (event == null) {
         return null;
      } else {
         if (id != null) {
            event.put(EventAttribute.PROP_GE_ID, id.getId());
         }

         event.put(EventAttribute.PROP_GE_NAME, displayName);
         return event;
      }
   }

   /**
    * Links each listed application to this entitlement by updating the application. Each failure
    * is recorded in the tracker rather than stopping the loop, and after all are tried
    * checkForFault reports any that failed. An empty array returns immediately without creating a
    * manager.
    */
   public void addApplicationsToGAE(GlobalApplicationEntitlementId gaeId, ApplicationId[] applications) throws PartialFailureFault {
      if (applications.length != 0) {
         ApplicationManager appManager = new ApplicationManager(this.ctx);
         BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(applications);

         for (ApplicationId appId : applications) {
            this.assignApplicationToGAE(gaeId, appId, appManager, opTracker);
         }

         opTracker.checkForFault("Not all applications could be added to the Global Application Entitlement");
      }
   }

   /**
    * Returns the object ids of the entitlements the caller may view. Without view privilege on any
    * folder it returns an empty set. Otherwise the filter limits results to folders where the
    * caller holds the privilege, and no attributes are loaded because only ids are needed.
    */
   public Set<String> listGlobalApplicationEntitlements() {
      Set<String> gaeCns = new HashSet<>();
      if (!PermissionUtil.checkPrivilegeOnAnyFolder(this.ctx, AdminPrivilege.FEDERATED_LDAP_VIEW)) {
         return gaeCns;
      } else {
         DALObjectStore geObjectStore = GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.createObjectStore(this.ctx.getDALContext(), AttrDefn.emptyCollection());
         AttrFilter filter = PermissionUtil.addFolderPrivilegeToFilter(this.ctx, AdminPrivilege.FEDERATED_LDAP_VIEW, GlobalDataEntityDefinition.A_FOLDER_DN, null, "Insufficient privilege for querying Global Application Entitlement");

         try (DALObjectStore.DALPagedResult pos = geObjectStore.filter(filter)) {
            for (DALObjectStore.DALPartialObject po : pos) {
               gaeCns.add(po.getObjectId());
            }

            return gaeCns;
         }
      }
   }

   /**
    * Lists every application entitlement with the requested attributes, keyed by object id; this
    * method applies no privilege filter of its own.
    */
   public Map<String, DALObjectStore.DALPartialObject> getAllGlobalApplicationEntitlements(Collection<AttrDefn<?>> attrDefns) {
      Map<String, DALObjectStore.DALPartialObject> gaeIdToGaePoMap = new HashMap<>();
      DALObjectStore gaeObjectStore = GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.createObjectStore(this.ctx.getDALContext(), attrDefns);

      try (DALObjectStore.DALPagedResult dalPagedResult = gaeObjectStore.list()) {
         dalPagedResult.forEach((po) -> {
            gaeIdToGaePoMap.put(po.getObjectId(), po);
         });
      }

      return gaeIdToGaePoMap;
   }

   /**
    * Sets the application's globalApplicationEntitlement field to the entitlement id through a
    * single-entry update. Any exception is recorded in the tracker and not rethrown.
    */
   private void assignApplicationToGAE(GlobalApplicationEntitlementId gaeId, ApplicationId appId, ApplicationManager appManager, BulkOperationTracker<Void> opTracker) {
      ApplicationCName.ApplicationInfoCName APP_INFO_CNAME = new ApplicationCName.ApplicationInfoCName();

      try {
         MapEntry[] updates = new MapEntry[]{new MapEntry(APP_INFO_CNAME.data.globalApplicationEntitlement.cname(), gaeId)};
         appManager.update(appId, updates);
         opTracker.addSuccess();
      } catch (Exception e) {
         opTracker.addException(e);
      }

   }

   /**
    * Any entitlement whose backup DN equals this DN is treated as its primary; the match is
    * case-insensitive, and if several match, the last one read wins.
    */
   private void populatePrimaryGaeId(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, String gaeDN) {
      AttrFilter idFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.ATTR_LDAP_BACKUP_GE_DN, gaeDN);

      try (DALObjectStore.DALPagedResult results = this.gaeStore.filter(idFilter)) {
         while(results.hasMore()) {
            DALObjectStore.DALPartialObject po = (DALObjectStore.DALPartialObject)results.next(1).get(0);
            GlobalApplicationEntitlementIdX globalApplicationEntitlementIdX = new GlobalApplicationEntitlementIdX(po.getObjectId());
            gaeInfo.setPrimaryGAE(globalApplicationEntitlementIdX);
         }
      }

   }

   /**
    * Loads the entitlement, queries every entitlement visible to the caller, and keeps those that
    * pass the compatibility rules. It returns an empty array when the query finds none.
    */
   public GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo[] listCompatibleBackupGAEs(GlobalApplicationEntitlementId gaeId) {
      GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo = this.get(gaeId);
      List<GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo> globalApplicationEntitlementInfos = this.fetchGAE();
      if (globalApplicationEntitlementInfos != null && globalApplicationEntitlementInfos.size() > 0) {
         List<GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo> backupGaeList = new ArrayList<>();

         for (GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo : globalApplicationEntitlementInfos) {
            if (this.isValidBackupGAE(gaeInfo, backupGaeInfo)) {
               backupGaeList.add(backupGaeInfo);
            }
         }

         return backupGaeList.toArray(new GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo[backupGaeList.size()]);
      } else {
         return new GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo[0];
      }
   }

   /**
    * Runs a query over all entitlement infos and returns null, not an empty list, when there are
    * no results; the caller checks for this.
    */
   private List<GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo> fetchGAE() {
      List<GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo> globalApplicationEntitlementInfos = null;
      QueryManager queryManager = new QueryManager(this.ctx);
      QueryDefinition queryDfn = new QueryDefinition();
      TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo.class).getTypeName();
      queryDfn.setQueryEntityType(queryEntityType);
      QueryResults queryResults = queryManager.query(queryDfn);
      if (queryResults.results != null && queryResults.results.length > 0) {
         // The untyped result array is copied into a typed array so its elements can be used as
         // entitlement infos.
         globalApplicationEntitlementInfos = new ArrayList<>(Arrays.asList(Arrays.copyOf(queryResults.results, queryResults.results.length, GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo[].class)));
      }

      return globalApplicationEntitlementInfos;
   }

   /**
    * Candidate rules, combined with short-circuit AND: the candidate must not be the entitlement
    * itself; it must not back up another entitlement unless it is this one's current backup; it
    * must have no backup of its own; it must have no entitled users or groups; and its protocol,
    * HTML access, multi-session and machine selection settings must match.
    */
   private boolean isValidBackupGAE(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      return !gaeInfo.id.getId().equals(backupGaeInfo.id.getId()) && (this.validateNotBackupGAE(backupGaeInfo) || this.isCurrentBackupGAE(gaeInfo, backupGaeInfo)) && this.validateNotPrimaryGAE(backupGaeInfo) && this.validateUserEntitlement(backupGaeInfo) && this.validateDisplayProtocolSettings(gaeInfo, backupGaeInfo) && this.validateSupportedDisplayProtocols(gaeInfo, backupGaeInfo) && this.validateHtmlAccess(gaeInfo, backupGaeInfo) && this.validateMultiSessionMode(gaeInfo, backupGaeInfo) && this.validateMachineSelection(gaeInfo, backupGaeInfo);
   }

   private boolean validateNotPrimaryGAE(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      return backupGaeInfo.base.backupGAE == null;
   }

   /**
    * Reports whether no stored entitlement names this candidate's id as its backup.
    */
   private boolean validateNotBackupGAE(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      return this.gaeStore.countWithFilter(AttrFilter.Equals(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_BACKUP_GE_ID, backupGaeInfo.id)) == 0;
   }

   /**
    * Allows the backup already linked to this entitlement to pass even though it is in use as a
    * backup.
    */
   private boolean isCurrentBackupGAE(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      return gaeInfo.base.backupGAE != null && backupGaeInfo.id.getId().equals(gaeInfo.base.backupGAE.getId());
   }

   /**
    * Multi-session modes must be equal ignoring case; two null modes also count as equal.
    */
   private boolean validateMultiSessionMode(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      return StringUtils.equalsIgnoreCase(gaeInfo.base.multiSessionMode, backupGaeInfo.base.multiSessionMode);
   }

   private boolean validateMachineSelection(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      return gaeInfo.base.getAllowUsersToChooseMachine() == backupGaeInfo.base.getAllowUsersToChooseMachine();
   }

   /**
    * A backup must have no direct user or group entitlements; on a cache hit both counts are zero
    * when the entry has a primary.
    */
   private boolean validateUserEntitlement(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      return backupGaeInfo.data.userCount == 0 && backupGaeInfo.data.userGroupCount == 0;
   }

   private boolean validateHtmlAccess(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      return gaeInfo.getBase().isEnableHTMLAccess() == backupGaeInfo.getBase().isEnableHTMLAccess();
   }

   /**
    * The two arrays are sorted in place before comparing, so order does not matter: [RDP, BLAST]
    * equals [BLAST, RDP].
    */
   private boolean validateSupportedDisplayProtocols(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      String[] gaeProtocols = gaeInfo.getBase().getSupportedDisplayProtocols();
      String[] backupGaeProtocols = backupGaeInfo.getBase().getSupportedDisplayProtocols();
      Arrays.sort(gaeProtocols);
      Arrays.sort(backupGaeProtocols);
      return Arrays.equals(gaeProtocols, backupGaeProtocols);
   }

   /**
    * When both entitlements let users choose the protocol, the defaults are not compared.
    * Otherwise the defaults must match exactly and case-sensitively; for example, BLAST and RDP
    * fail.
    */
   private boolean validateDisplayProtocolSettings(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo backupGaeInfo) {
      boolean allowUsersToChooseProtocol = backupGaeInfo.base.allowUsersToChooseProtocol;
      if (allowUsersToChooseProtocol && gaeInfo.getBase().isAllowUsersToChooseProtocol()) {
         return true;
      } else {
         String defaultDisplayProtocol = backupGaeInfo.base.getDefaultDisplayProtocol();
         return defaultDisplayProtocol.equals(gaeInfo.getBase().getDefaultDisplayProtocol());
      }
   }

   /**
    * Throws entity-in-use, naming the first entitlement that lists this DN as its backup. The
    * delete path calls this before any dependent records are removed.
    */
   private void validateNotBackupGAE(GlobalApplicationEntitlementId gaeId) {
      GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
      String gaeDN = getGAEDN(gaeIdX);
      AttrFilter idFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.ATTR_LDAP_BACKUP_GE_DN, gaeDN);

      try (DALObjectStore.DALPagedResult results = this.gaeStore.filter(idFilter)) {
         if (results.hasMore()) {
            DALObjectStore.DALPartialObject po = (DALObjectStore.DALPartialObject)results.next(1).get(0);
            GlobalApplicationEntitlementIdX globalApplicationEntitlementIdX = new GlobalApplicationEntitlementIdX(po.getObjectId());
            log.trace("Cannot delete GAE as it is used as backupGAE by {} ", globalApplicationEntitlementIdX.getInternalId());
            throw FaultUtil.createEntityInUse(gaeId, globalApplicationEntitlementIdX, "Cannot delete GAE as it is in use as backup GAE", new Object[0]);
         }
      }

   }

   /**
    * Reads derived data from the linked-mode global entitlement cache. It returns false on a cache
    * miss so the caller falls back to LDAP. On a hit, userCount and the home site override count
    * are set to zero, userGroupCount comes from the member list and is reset to zero when the
    * entry has a primary, and the application counts come from the local desktop list and the
    * remote count.
    */
   private boolean populateGAEDataFromCache(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo, String gaeDN) {
      com.vmware.vdi.linkedmode.data.GlobalEntitlementManager gem = new com.vmware.vdi.linkedmode.data.GlobalEntitlementManager();
      GlobalEntitlement ge = gem.getGlobalEntitlementByDn(gaeDN);
      if (ge != null) {
         GlobalApplicationEntitlement.GlobalApplicationEntitlementData gaeData = new GlobalApplicationEntitlement.GlobalApplicationEntitlementData();
         gaeInfo.setData(gaeData);
         List<String> members = ge.getMembers();
         gaeData.userCount = 0;
         gaeData.userGroupCount = members.size();
         gaeData.localApplicationCount = ge.getLocalDesktops().size();
         gaeData.remoteApplicationCount = ge.getRemoteDesktopsCount();
         gaeData.userGroupSiteOverrideCount = 0;
         if (ge.getPrimaryGE() != null) {
            gaeInfo.setPrimaryGAE(new GlobalApplicationEntitlementIdX(ge.getPrimaryGE().getId()));
            gaeData.userGroupCount = 0;
         }

         // As on the LDAP path, memberPods is left unset when the cached pod list is empty; here
         // the order follows the cached list.
         List<String> podSet = ge.getAssignedPods();
         if (!podSet.isEmpty()) {
            gaeData.memberPods = new PodId[podSet.size()];
            Iterator<String> iterator = podSet.iterator();

            for(int i = 0; iterator.hasNext(); ++i) {
               String podCN = iterator.next();
               gaeData.memberPods[i] = new PodIdX(podCN);
            }
         }

         // Returning true makes the caller skip both the assignment scan and the primary lookup,
         // because the primary id was set here from the cache.
         return true;
      } else {
         log.trace("Could not find data in cache for GAE: {}", gaeDN);
         return false;
      }
   }
}
