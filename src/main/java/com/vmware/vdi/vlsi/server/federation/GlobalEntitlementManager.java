/*
 * Manages global desktop entitlements held in the federated LDAP store: creating, reading,
 * updating and deleting them, attaching and detaching desktops, and finding compatible backup
 * entitlements. Most public operations first check the caller's federated privilege and that pod
 * federation is initialized, then read or write a partial object keyed by the entitlement id's
 * internal id. Reads combine stored attributes with counts taken from global assignments and user
 * home site records, or from the linked-mode cache when asked. Create, update and delete time
 * their work with profiling messages and, in a finally block, send a success or failure event, so
 * an event goes out whether or not the operation throws. Deletion removes assignments, home sites
 * and pod assignments before the entitlement itself.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement.GlobalEntitlementBase;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement.GlobalEntitlementData;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement.GlobalEntitlementInfo;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement.GlobalEntitlementSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.federation.GlobalEntitlementCName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.PodAssignmentIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.UserHomeSiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition;
import com.vmware.vdi.vlsi.server.query.QueryManager;
import com.vmware.vdi.vlsi.server.resources.DesktopCreationManager;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.federation.GlobalEntitlementUtil;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each instance is bound to one API context; the privilege checks, stores and helper managers it
 * holds all use that context.
 */
public class GlobalEntitlementManager {
   private static final Logger log = Logger.getLogger(GlobalEntitlementManager.class);
   private static final Logger profilingLog = ProfilingLog.getLogger(GlobalEntitlementManager.class);
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   private final ViewAPIContext ctx;
   /**
    * Store of global entitlement objects; every lookup passes the internal id taken from a
    * GlobalEntitlementIdX, not the public id string.
    */
   private final DALObjectStore geStore;
   /**
    * User home site records; searched by entitlement DN when counting overrides and when cascading
    * a delete.
    */
   private final DALObjectStore uhsStore;
   /**
    * User pod assignment records; searched by entitlement DN only when cascading a delete.
    */
   private final DALObjectStore paStore;
   private final ADUserOrGroupManager userMan;
   private final UserHomeSiteManager userHomeSiteMan;
   private final PodAssignmentManager podAssignmentMan;
   /**
    * Supplies field names for invalid-argument faults raised during validation.
    */
   private static final GlobalEntitlementCName.GlobalEntitlementBaseCName GE_BASE_CNAME = new GlobalEntitlementCName.GlobalEntitlementBaseCName();
   /**
    * Shared, stateless helpers: the base util validates fields, the info util reads, writes and
    * applies map updates, and the summary util reads summary views.
    */
   private static final GlobalEntitlementUtil.GlobalEntitlementBaseUtil BASE_UTIL = new GlobalEntitlementUtil.GlobalEntitlementBaseUtil();
   private static final GlobalEntitlementUtil.GlobalEntitlementInfoUtil INFO_UTIL = new GlobalEntitlementUtil.GlobalEntitlementInfoUtil();
   private static final GlobalEntitlementUtil.GlobalEntitlementSummaryViewUtil SUMMARY_VIEW_UTIL = new GlobalEntitlementUtil.GlobalEntitlementSummaryViewUtil();

   /**
    * Builds the three stores from the context's DAL context and gives each helper manager the same
    * context, so nested calls run under the same caller.
    */
   public GlobalEntitlementManager(ViewAPIContext context) {
      this.ctx = context;
      this.geStore = GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.uhsStore = GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.USER_HOME_SITE_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.paStore = GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.userMan = new ADUserOrGroupManager(this.ctx);
      this.userHomeSiteMan = new UserHomeSiteManager(this.ctx);
      this.podAssignmentMan = new PodAssignmentManager(this.ctx);
   }

   /**
    * Used only on create. Fills unset flags before validateBase reads them, so a request that
    * leaves displayAssignedMachineName unset is treated as false and passes the
    * floating-entitlement rule. Values the caller set are left unchanged.
    */
   private void defaultIfNullCreation(GlobalEntitlementBase geBase) {
      if (geBase.enableHTMLAccess == null) {
         geBase.enableHTMLAccess = true;
      }

      if (geBase.enableCollaboration == null) {
         geBase.enableCollaboration = false;
      }

      if (geBase.displayAssignedMachineName == null) {
         geBase.displayAssignedMachineName = false;
      }

   }

   /**
    * Returns the new id after the object is persisted. On failure the exception propagates, but
    * the finally block still sends a VLSI_GE_ADD_FAILED event and logs the end-to-end timing.
    */
   public GlobalEntitlementId create(GlobalEntitlementBase geBase) throws Exception {
      ProfilingLog.Message createProfilingMessage = null;
      boolean success = false;
      GlobalEntitlementIdX idX = null;
      // Started before the try so the finally block can always finish it, even when the permission
      // check throws first.
      ProfilingLog.Message createE2EProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.Name), geBase.displayName);

      try {
         GlobalAccessGroupIdX gagIdX = null;
         // With no access group given, gagIdX stays null and the permission check below runs
         // without a target group.
         if (geBase.globalAccessGroupId != null) {
            gagIdX = new GlobalAccessGroupIdX(geBase.globalAccessGroupId);
         }

         FederationUtil.enforcePermission(this.ctx, gagIdX, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();
         // Defaults must come before validateBase, which reads these flags to enforce the
         // dedicated/floating rules.
         this.defaultIfNullCreation(geBase);
         // Passing true makes validateBase check that the display name is not already used by a
         // desktop or application entitlement.
         this.validateBase(geBase, true);
         GlobalEntitlementInfo geInfo;
         if (this.log.isDebugEnabled()) {
            this.log.debug("About to create a GE with displayName = " + geBase.displayName);
         }

         // Runs before the write so the stored protocol list matches the Ultra flag; for example,
         // no protocols and enablePcoipUltraProtocol true yields BLAST, PCOIP, RDP, ULTRA.
         this.handlePcoipUltraProtocolSettingsForCreate(geBase);
         geInfo = new GlobalEntitlementInfo();
         geInfo.setBase(geBase);
         // A fresh id is made here; once set, the finally block can put it in the event. Failures
         // before this point send the event without an id.
         idX = new GlobalEntitlementIdX();
         DALPartialObject po = this.geStore.createPartialObject(idX.getInternalId());
         // The alias falls back to the display name before the write, so it is persisted rather
         // than only filled in on later reads.
         if (StringUtils.isBlank(geBase.aliasName)) {
            geBase.aliasName = geBase.displayName;
         }

         INFO_UTIL.write(geInfo, GlobalEntitlementEntityDefinition.GE_ENTITY_DEF, po);
         // Scope is stored as the placement policy; validateBase has already replaced a null scope
         // with ANY.
         po.set(GlobalEntitlementEntityDefinition.AD_GE_PLACEMENTPOLICY, geBase.getScope());
         // HTML access is always stored as enabled, whatever the request held.
         po.set(GlobalEntitlementEntityDefinition.AD_GE_HTML_ACCESS_ENABLED, true);
         // This inner message times only the LDAP work; the finally block finishes it only if it
         // was started.
         createProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx, "createLDAP"), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.Name), geBase.displayName);
         if (geBase.globalAccessGroupId != null) {
            this.updateFolder(new GlobalAccessGroupIdX(geBase.globalAccessGroupId), po);
         }

         po.set(GlobalEntitlementEntityDefinition.AD_GE_MACHINE_SELECTION_ALLOWED, geBase.getAllowUsersToChooseMachine());
         // The object is created in one step; success is set only after it returns, so any earlier
         // throw yields the failure event.
         po.create();
         success = true;
         return idX;
      } finally {
         if (createProfilingMessage != null) {
            createProfilingMessage.finishAndLog(profilingLog);
         }

         Event event = null;
         if (success) {
            event = events.create(EventType.VLSI_GE_ADDED, this.ctx);
         } else {
            event = events.create(EventType.VLSI_GE_ADD_FAILED, this.ctx);
         }

         // Name comes from the request; addIdAndNameToEvent skips the id when idX is still null.
         events.send(this.addIdAndNameToEvent(event, idX, geBase.getDisplayName()));
         createE2EProfilingMessage.finishAndLog(profilingLog);
      }
   }

   /**
    * The root access group maps to a null folder DN; any other group stores its internal id as the
    * folder DN.
    */
   private void updateFolder(GlobalAccessGroupIdX globalAccessGroupIdX, DALPartialObject po) {
      String folderDn = globalAccessGroupIdX.isRoot() ? null : globalAccessGroupIdX.getInternalId();
      po.set(GlobalDataEntityDefinition.A_FOLDER_DN, folderDn);
   }

   /**
    * Deletes an entitlement and its dependent records, sending VLSI_GE_DELETED or
    * VLSI_GE_DELETE_FAILED from the finally block.
    */
   public void delete(GlobalEntitlementId geId) throws Exception {
      ProfilingLog.Message deleteProfilingMessage = null;
      boolean success = false;
      String displayName = null;
      ProfilingLog.Message deleteE2EProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.ID), geId.getId());

      try {
         FederationUtil.enforcePermission(this.ctx, geId, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();
         GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(geId);

         DALPartialObject po;
         try {
            // An object that exists but is not a global entitlement is treated the same as a
            // missing one; both become an entity-not-found fault.
            po = this.geStore.get(geIdX.getInternalId());
            if (!GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.isInstance(po)) {
               throw new ObjectNotFound();
            }

            // Read early so the failure event can still carry the name when a later step throws.
            displayName = (String)po.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME);
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(geId, "Global Entitlement does not exist.");
         }

         // Refuses the delete when another entitlement references this one as its backup.
         this.validateNotBackupGE(geId);
         // A full read is needed here only to check the cloud-managed flag.
         GlobalEntitlementInfo ge = this.get(geIdX);
         this.enforceCloudManagedPrivileges(ge);
         deleteProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx, "deleteLDAP"), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.ID), geId.getId());
         // Dependents go first and the entitlement last; the two helpers below log per-record
         // failures and continue, so they never stop the final delete.
         GlobalAssignmentUtil.deleteGlobalAssignmentsForGE(this.ctx, geIdX);
         this.deleteUserHomeSitesForGe(geIdX);
         this.deletePodAssignmentsForGe(geIdX);
         this.geStore.delete(geIdX.getInternalId());
         success = true;
      } finally {
         if (deleteProfilingMessage != null) {
            deleteProfilingMessage.finishAndLog(profilingLog);
         }

         Event event;
         if (success) {
            event = events.create(EventType.VLSI_GE_DELETED, this.ctx);
         } else {
            event = events.create(EventType.VLSI_GE_DELETE_FAILED, this.ctx);
         }

         events.send(this.addIdAndNameToEvent(event, geId, displayName));
         deleteE2EProfilingMessage.finishAndLog(profilingLog);
      }

   }

   /**
    * Finds home site records whose entitlement DN matches and deletes each through the home site
    * manager. Each delete has its own try, so one failure is logged and the rest still run; the
    * paged result is closed by try-with-resources.
    */
   private void deleteUserHomeSitesForGe(GlobalEntitlementIdX geIdX) {
      String geDN = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.getDN(geIdX.getInternalId());
      AttrFilter geFilter = AttrFilter.Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_DN, geDN);

      try (DALPagedResult results = this.uhsStore.filter(geFilter)) {
         for (DALPartialObject uhsPo : results) {
            try {
               UserHomeSiteIdX id = new UserHomeSiteIdX(uhsPo.getObjectId());
               this.userHomeSiteMan.delete(id);
            } catch (Exception e) {
               this.log.error("Could not automatically delete user home site after ge deletion", e);
            }
         }
      }

   }

   /**
    * Same pattern as the home site cascade, for pod assignments: matched by entitlement DN,
    * deleted one at a time, with failures logged and skipped.
    */
   private void deletePodAssignmentsForGe(GlobalEntitlementIdX geIdX) {
      String geDN = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.getDN(geIdX.getInternalId());
      AttrFilter geFilter = AttrFilter.Equals(GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.AD_PA_GE_DN, geDN);

      try (DALPagedResult results = this.paStore.filter(geFilter)) {
         for (DALPartialObject paPo : results) {
            try {
               PodAssignmentIdX id = new PodAssignmentIdX(paPo.getObjectId());
               this.podAssignmentMan.delete(id);
            } catch (Exception e) {
               this.log.error("Could not automatically delete Pod Assignment after Global Entitlement deletion", e);
            }
         }
      }

   }

   /**
    * Counts home site records that point at this entitlement DN; reported as the site override
    * count.
    */
   private int getUserHomeSiteOverideCount(String geDN) {
      AttrFilter nameFilter = AttrFilter.Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_DN, geDN);
      return this.uhsStore.countWithFilter(nameFilter);
   }

   /**
    * Builds usage counts by walking every global assignment of the entitlement. For example, a
    * user, a group, one desktop in the local pod and two in pod P2 give userGroupCount 2,
    * userCount 1, localDesktopCount 1, remoteDesktopCount 2 and memberPods {local, P2}.
    */
   private void populateGlobalEntitlementData(GlobalEntitlementInfo geInfo, String geDN) {
      // Each assignment's pod CN is compared with this value to split local from remote desktops.
      String localPodCN = FederationUtil.getLMVLocalPodGuid();
      GlobalEntitlementData geData = new GlobalEntitlement.GlobalEntitlementData();
      // Attached before counting so the counts accumulate directly on the returned info.
      geInfo.setData(geData);

      try (DALPagedResult results = GlobalAssignmentUtil.getGlobalAssignmentsForGE(this.ctx, geDN)) {
         Set<String> podSet = new HashSet<>();

         // An assignment either names an entitled user or group, or a desktop in some pod.
         while(results.hasMore()) {
            // Fetches one object per loop pass.
            DALPartialObject po = (DALPartialObject)results.next(1).get(0);
            String entitledUserSid = GlobalAssignmentUtil.getMember(po);
            if (!StringUtils.isEmpty(entitledUserSid)) {
               try {
                  UserOrGroupIdX idx = new UserOrGroupIdX(entitledUserSid);
                  // A member that resolves to null is skipped without being counted.
                  ADUserOrGroup.ADUserOrGroupBase userBase = this.userMan.getUserInfoFromFSP(idx);
                  if (null != userBase) {
                     // userGroupCount counts users and groups together; userCount adds only
                     // entries that are not groups.
                     ++geData.userGroupCount;
                     if (!userBase.isGroup()) {
                        ++geData.userCount;
                     }
                  }
               } catch (ViewRuntimeFault ex) {
                  String errorMessage = ex.getErrorMessage();
                  if (errorMessage.contains(ErrorCodes.ERROR_CODES.AD_USER_OR_GROUP_NOT_FOUND.toString())) {
                     this.log.trace("Stale user found in AD LDS: {} ", new Object[]{entitledUserSid});
                  }
               }
            } else {
               String podCN = GlobalAssignmentUtil.getPodCn(po);
               // An assignment with neither a member nor a pod CN is traced and ignored.
               if (StringUtils.isEmpty(podCN)) {
                  this.log.trace("Invalid format of global assignment: {}", new Object[]{po.getObjectId()});
               } else {
                  if (podCN.equals(localPodCN)) {
                     ++geData.localDesktopCount;
                  } else {
                     ++geData.remoteDesktopCount;
                  }

                  // A set, so each pod appears once in memberPods however many desktops it has.
                  podSet.add(podCN);
               }
            }
         }

         // With no desktop assignments, memberPods is left unset.
         if (!podSet.isEmpty()) {
            geData.memberPods = new PodId[podSet.size()];
            Iterator<String> iterator = podSet.iterator();

            for(int i = 0; iterator.hasNext(); ++i) {
               String podCN = (String)iterator.next();
               geData.memberPods[i] = new PodIdX(podCN);
            }
         }
      }

      // Computed after the paged result is closed.
      geData.userGroupSiteOverrideCount = this.getUserHomeSiteOverideCount(geDN);
   }

   /**
    * Always reports HTML access as enabled. When the stored HTML access attribute is absent, BLAST
    * is added to the protocols; for example [PCOIP, RDP] becomes [PCOIP, RDP, BLAST]. When the
    * attribute is present, the list is unchanged. A null protocol array is left null.
    */
   public static void populateHTMLAccessSettings(GlobalEntitlementBase geBase, DALPartialObject po) {
      geBase.enableHTMLAccess = true;
      if (geBase.getSupportedDisplayProtocols() != null) {
         // Copied into a list because the array cannot grow.
         List<String> displayProtocols = new ArrayList<>();

         for (String proto : geBase.getSupportedDisplayProtocols()) {
            displayProtocols.add(proto);
         }

         // Entitlements without a stored HTML access flag always get BLAST.
         Boolean enableHTMLAccess = (Boolean)po.get(GlobalDataEntityDefinition.ATTR_LDAP_HTML_ACCESS_ENABLED_STORED);
         if (enableHTMLAccess == null && !displayProtocols.contains("BLAST")) {
            displayProtocols.add("BLAST");
         }

         geBase.setSupportedDisplayProtocols((String[])displayProtocols.toArray(new String[displayProtocols.size()]));
      }

   }

   /**
    * Needs view privilege; a missing id or an object of another type becomes an entity-not-found
    * fault. Counts are always read from assignments, never from the cache.
    */
   public GlobalEntitlementInfo get(GlobalEntitlementId geId) {
      FederationUtil.enforcePermission(this.ctx, geId, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      GlobalEntitlementIdX idX = new GlobalEntitlementIdX(geId);
      GlobalEntitlementInfo geInfo = new GlobalEntitlementInfo();
      geInfo.setId(idX);
      DALPartialObject po;
      try {
         po = this.geStore.get(idX.getInternalId());
         if (!GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.isInstance(po)) {
            throw new ObjectNotFound();
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested global entitlement does not exist");
      }

      return this.getGlobalEntitlementInfo(geInfo, po, false);
   }

   /**
    * Step order: stored attributes, alias fallback, HTML settings, usage data, then the Ultra
    * flag. With fetchFromCache true and a cache hit, the cache supplies both the counts and the
    * primary id, and the assignment walk and primary lookup are skipped.
    */
   public GlobalEntitlementInfo getGlobalEntitlementInfo(GlobalEntitlementInfo geInfo, DALPartialObject po, boolean fetchFromCache) {
      INFO_UTIL.read(geInfo, GlobalEntitlementEntityDefinition.GE_ENTITY_DEF, po);
      if (StringUtils.isBlank(geInfo.base.aliasName)) {
         geInfo.base.aliasName = geInfo.base.displayName;
      }

      populateHTMLAccessSettings(geInfo.getBase(), po);
      String geDN = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.getDN(po.getObjectId());
      boolean fromGECache = false;
      if (fetchFromCache) {
         // Returns false when the DN is not in the cache, which falls through to the direct read.
         fromGECache = this.populateGEDataFromCache(geInfo, geDN);
      }

      if (!fromGECache) {
         this.populateGlobalEntitlementData(geInfo, geDN);
         this.populatePrimaryGeId(geInfo, geDN);
      }

      // The Ultra flag is not stored on its own; it is derived from whether ULTRA is among the
      // supported protocols.
      populatePcoipUltraProtocolSettings(geInfo.getBase());
      // Only floating entitlements take the stored machine-selection flag here.
      if (!geInfo.base.isDedicated()) {
         geInfo.base.setAllowUsersToChooseMachine((Boolean)po.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_MACHINE_SELECTION_ALLOWED));
      }

      return geInfo;
   }

   /**
    * Same permission and existence checks as get, but builds only the summary fields plus HTML and
    * Ultra settings, with no assignment counts or primary id.
    */
   public GlobalEntitlementSummaryView getSummaryView(GlobalEntitlementId geId) {
      FederationUtil.enforcePermission(this.ctx, geId, AdminPrivilege.FEDERATED_LDAP_VIEW);
      FederationUtil.enforcePodFederationInitialized();
      GlobalEntitlementIdX idX = new GlobalEntitlementIdX(geId);
      GlobalEntitlementSummaryView geSV = new GlobalEntitlementSummaryView();
      geSV.setId(idX);
      DALPartialObject po;
      try {
         po = this.geStore.get(idX.getInternalId());
         if (!GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.isInstance(po)) {
            throw new ObjectNotFound();
         }
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Requested global entitlement does not exist");
      }

      SUMMARY_VIEW_UTIL.read(geSV, GlobalEntitlementEntityDefinition.GE_ENTITY_DEF, po);
      populateHTMLAccessSettings(geSV.getBase(), po);
      populatePcoipUltraProtocolSettings(geSV.getBase());
      return geSV;
   }

   /**
    * Each id is checked and read on its own, so the first missing or forbidden id throws and no
    * partial array is returned; an empty input gives an empty array.
    */
   public GlobalEntitlementSummaryView[] getSummaryViews(GlobalEntitlementId[] geIds) {
      List<GlobalEntitlementSummaryView> retVals = new ArrayList<>();

      for (GlobalEntitlementId geId : geIds) {
         retVals.add(this.getSummaryView(geId));
      }

      return (GlobalEntitlementSummaryView[])retVals.toArray(new GlobalEntitlementSummaryView[retVals.size()]);
   }

   /**
    * Applies map-entry changes to an entitlement and writes only the attributes set on a fresh
    * partial object. On success the finally block sends a change event built from the old and new
    * info; otherwise it sends a failure event with the original name.
    */
   public void update(GlobalEntitlementId geId, MapEntry[] mapEntries) {
      ProfilingLog.Message updateProfilingMessage = null;
      GlobalEntitlementInfo oldGeInfo = null;
      GlobalEntitlementInfo newGeInfo = null;
      boolean success = false;
      GlobalEntitlementCName.GlobalEntitlementInfoCName INFO = new GlobalEntitlementCName.GlobalEntitlementInfoCName();
      String orginalName = null;
      ProfilingLog.Message updateE2EProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.ID), geId.getId());

      try {
         FederationUtil.enforcePermission(this.ctx, geId, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();
         GlobalEntitlementIdX idX = new GlobalEntitlementIdX(geId);
         // Two separate reads: oldGeInfo stays untouched for the change event, while newGeInfo
         // receives the updates.
         oldGeInfo = this.get(idX);
         this.enforceCloudManagedPrivileges(oldGeInfo);
         // An entitlement used as another's backup cannot be updated.
         if (this.geStore.countWithFilter(AttrFilter.Equals(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_BACKUP_GE_ID, geId)) > 0) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.BACKUP_GE_NOT_UPDATABLE.name(), "Backup GE cannot be updated");
         }

         newGeInfo = this.get(idX);
         orginalName = oldGeInfo.getBase().getDisplayName();
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(mapEntries);
         // A new partial object, so only the attributes set on it below are written.
         DALPartialObject po = this.geStore.createPartialObject(idX.getInternalId());
         // The access group is taken out of the map so the generic update below does not apply it.
         // The caller also needs manage privilege on the target group, and the folder DN is
         // written directly.
         if (updateMap.containsKey(INFO.base.globalAccessGroupId.cname())) {
            GlobalAccessGroupId globalAccessGroupId = (GlobalAccessGroupId)updateMap.remove(INFO.base.globalAccessGroupId.cname());
            GlobalAccessGroupIdX globalAccessGroupIdX = new GlobalAccessGroupIdX(globalAccessGroupId);
            FederationUtil.enforcePermission(this.ctx, globalAccessGroupIdX, AdminPrivilege.FEDERATED_LDAP_MANAGE, "Insufficient permission to update Global access group of the global desktop entitlement");
            newGeInfo.base.globalAccessGroupId = globalAccessGroupId;
            this.updateFolder(new GlobalAccessGroupIdX(newGeInfo.base.globalAccessGroupId), po);
         }

         // Remaining map entries are applied to newGeInfo, then all its fields are written onto
         // po.
         INFO_UTIL.update(newGeInfo, updateMap);
         INFO_UTIL.write(newGeInfo, GlobalEntitlementEntityDefinition.GE_ENTITY_DEF, po);
         // Both sides are forced to true so HTML access never appears as a change, matching the
         // value always stored below.
         oldGeInfo.base.enableHTMLAccess = true;
         newGeInfo.base.enableHTMLAccess = true;
         // Name uniqueness is checked only when the name changes beyond letter case; for example,
         // "Sales" to "SALES" skips the case-insensitive lookup, which would otherwise find the
         // entitlement itself.
         this.validateBase(newGeInfo.getBase(), !StringUtils.equalsIgnoreCase(orginalName, newGeInfo.getBase().getDisplayName()));
         // The backup attribute is written only when the request names it; a null value clears the
         // backup without a compatibility check.
         if (updateMap.containsKey(INFO.base.backupGE.cname())) {
            if (newGeInfo.base.backupGE != null) {
               GlobalEntitlementInfo backupGeInfo = this.get(newGeInfo.base.backupGE);
               if (!this.isValidBackupGE(newGeInfo, backupGeInfo)) {
                  throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.INCOMPATIBLE_BACKUP_GE.name(), INFO.base.backupGE.cname(), "Backup GE cannot be updated as it is not compatible with the primary GE");
               }
            }

            po.set(GlobalEntitlementEntityDefinition.AD_GE_BACKUP_GE_ID, newGeInfo.base.backupGE);
         }

         // The scope is written as given in the map.
         if (updateMap.containsKey(INFO.base.scope.cname())) {
            po.set(GlobalEntitlementEntityDefinition.AD_GE_PLACEMENTPOLICY, (String)updateMap.get(INFO.base.scope.cname()));
         }

         po.set(GlobalEntitlementEntityDefinition.AD_GE_HTML_ACCESS_ENABLED, true);
         // Adds or removes ULTRA in the supported-protocol set held on po, keeping it consistent
         // with the requested flag.
         if (updateMap.containsKey(INFO.base.enablePcoipUltraProtocol.cname())) {
            this.handlePcoipUltraProtocolSettingsForUpdate(po, (Boolean)updateMap.get(INFO.base.enablePcoipUltraProtocol.cname()));
         }

         updateProfilingMessage = ProfilingLog.beginMessage(ProfileUtil.getOperationName(this.ctx, "updateLDAP"), ProfileUtil.getObjectType(this.ctx, ProfileUtil.ObjectSubType.ID), geId.getId());
         // An alias cleared by the update falls back to the display name and is written
         // explicitly.
         if (StringUtils.isBlank(newGeInfo.getBase().aliasName)) {
            newGeInfo.getBase().aliasName = newGeInfo.getBase().displayName;
            po.set(GlobalEntitlementEntityDefinition.AD_GE_ALIASNAME, newGeInfo.getBase().aliasName);
         }

         po.set(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_MACHINE_SELECTION_ALLOWED, newGeInfo.base.getAllowUsersToChooseMachine());
         po.write();
         success = true;
      } finally {
         if (updateProfilingMessage != null) {
            updateProfilingMessage.finishAndLog(profilingLog);
         }

         // orginalName is still null if the failure came before the entitlement was read.
         Event event;
         if (success) {
            events.createAndSendChanges(EventType.VLSI_GE_CHANGED, this.ctx, this.getCommonAttributes(oldGeInfo), (ServerUtil)INFO_UTIL, oldGeInfo, newGeInfo);
         } else {
            event = events.create(EventType.VLSI_GE_CHANGE_FAILED, this.ctx);
            events.send(this.addIdAndNameToEvent(event, geId, orginalName));
         }

         updateE2EProfilingMessage.finishAndLog(profilingLog);
      }

   }

   /**
    * Checks run in order and the first broken rule throws; for example, a dedicated entitlement
    * with allowMultipleSessionsPerUser true is rejected. When all pass, a null scope is set to ANY
    * as a side effect on base.
    */
   private void validateBase(GlobalEntitlementBase base, boolean isNewName) {
      BASE_UTIL.validate(base);
      if (base.isMultipleSessionAutoClean() && base.isDedicated()) {
         throw FaultUtil.createInvalidRequest("Dedicated Global Entitlement does not provide option to clean multiple sessions automatically.");
      } else if (base.getDisplayAssignedMachineName() && !base.isDedicated()) {
         throw FaultUtil.createInvalidRequest("Floating Global Entitlement does not provide option to display assigned machine name.");
      } else if (BooleanUtils.isTrue(base.displayMachineAlias) && !base.isDedicated()) {
         throw FaultUtil.createInvalidRequest("Floating Global Entitlement does not provide option to display machine alias.");
      } else if (BooleanUtils.isTrue(base.allowMultipleSessionsPerUser) && base.isDedicated()) {
         throw FaultUtil.createInvalidRequest("Dedicated Global Entitlement does not provide option to allow multiple sessions per user.");
      } else if (base.isRequireHomeSite() && !base.isFromHome()) {
         throw FaultUtil.createInvalidRequest("Global Entitlement cannot have require home site option without use home site option.");
      } else if (base.isFromHome() && "LOCAL".equalsIgnoreCase(base.getScope())) {
         throw FaultUtil.createInvalidRequest("Global Entitlement cannot have use home site(fromHome) option when scope is set to within pod(LOCAL)");
      } else if (base.getAllowUsersToChooseMachine() != null && base.isDedicated()) {
         throw FaultUtil.createInvalidRequest("Dedicated Global Entitlement does not support option to allow machine selection during session launch.");
      } else {
         // The display name must be unique across desktop and application entitlements.
         if (isNewName) {
            // The case-insensitive match means "Sales" collides with an existing "sales". The
            // first match in either store is named in the fault.
            AttrFilter nameFilter = AttrFilter.EqualsIgnoreCase(GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME, base.getDisplayName());

            try (DALPagedResult results = this.geStore.filter(nameFilter)) {
               if (results.hasMore()) {
                  DALPartialObject gePo = (DALPartialObject)results.next(1).get(0);
                  throw FaultUtil.createEntityAlreadyExists(new GlobalEntitlementIdX(gePo.getObjectId()), "An entitlement with the display name %s exists.", new Object[]{base.getDisplayName()});
               }
            }

            DALObjectStore gaeStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());

            try (DALPagedResult results = gaeStore.filter(nameFilter)) {
               if (results.hasMore()) {
                  DALPartialObject gePo = (DALPartialObject)results.next(1).get(0);
                  throw FaultUtil.createEntityAlreadyExists(new GlobalApplicationEntitlementIdX(gePo.getObjectId()), "An application entitlement with the display name %s exists.", new Object[]{base.getDisplayName()});
               }
            }
         }

         List<String> supportedProtocols;
         // With collaboration on, BLAST must be supported. Unless users may pick the protocol, it
         // must also be the default; for example, protocols [PCOIP, BLAST], no user choice and
         // default PCOIP is rejected.
         if (BooleanUtils.isTrue(base.enableCollaboration) && base.supportedDisplayProtocols != null) {
            supportedProtocols = Arrays.asList(base.supportedDisplayProtocols);
            if (!supportedProtocols.contains("BLAST")) {
               throw FaultUtil.createInvalidArgument(GE_BASE_CNAME.enableCollaboration, "Blast must be a supported protocol when Session Collaboration is enabled");
            }

            if (!base.allowUsersToChooseProtocol && !base.defaultDisplayProtocol.equals("BLAST")) {
               throw FaultUtil.createInvalidRequest("Blast must be the default display protocol when Session Collaboration is enabled and users are not allowed to select protocol");
            }
         }

         // Shortcut locations are allowed only when a category folder name is set.
         if (StringUtils.isEmpty(base.categoryFolderName) && base.shortcutLocations != null) {
            throw FaultUtil.createInvalidArgument(GE_BASE_CNAME.shortcutLocations, "Shortcut locations cannot be set if category folder name is unset.");
         } else {
            String[] tags = base.getConnectionServerRestrictions();
            if (tags != null) {
               // Each tag must be one or more letters, digits, underscores or hyphens; the fault
               // passed in is raised for a tag that does not match.
               Util.validateStrings(tags, "[A-Za-z0-9_\\-]+", FaultUtil.createInvalidArgument(GE_BASE_CNAME.connectionServerRestrictions.cname(), "Connection server restriction tags can only contain alphanumeric characters, '-' or '_'"));
            }

            if (base.getScope() == null) {
               base.scope = "ANY";
            }

         }
      }
   }

   /**
    * Static, so it opens its own DAL context, closed by try-with-resources, and loads only the
    * display name. Any failure, including a missing object or one of another type, is logged at
    * debug and returns null; a null id also returns null.
    */
   public static String getGENameFromId(GlobalEntitlementIdX geIdX) {
      if (geIdX == null) {
         return null;
      } else {
         try (DefaultDALContext dalContext = DefaultDALContext.get()) {
            DALObjectStore geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(dalContext);
            DALPartialObject gePo = geStore.get(geIdX.getInternalId(), AttrDefn.asList(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME));
            if (!GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.isInstance(gePo)) {
               throw new ObjectNotFound();
            }

            return (String)gePo.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME);
         } catch (Exception e) {
            log.debug("Could not get ge name from ge id", e);
            return null;
         }
      }
   }

   /**
    * Builds id and name attributes for the change event; a null info gives an empty map, so a
    * failed earlier read still yields a usable map.
    */
   private Map<EventAttribute, String> getCommonAttributes(GlobalEntitlementInfo geInfo) {
      Map<EventAttribute, String> attrs = new HashMap<>();
      if (geInfo == null) {
         return attrs;
      } else {
         if (geInfo.id != null) {
            attrs.put(EventAttribute.PROP_GE_ID, geInfo.id.getId());
         }

         if (geInfo.base != null) {
            attrs.put(EventAttribute.PROP_GE_NAME, geInfo.base.displayName);
         }

         return attrs;
      }
   }

   /**
    * A null event passes through as null. The id is added only when present, while the name is put
    * even when null.
    */
   private Event addIdAndNameToEvent(Event event, GlobalEntitlementId id, String displayName) {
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
    * Links each desktop to the entitlement through the desktop manager. An empty array returns
    * before any lookup. Per-desktop failures are collected, and checkForFault is reached only
    * after every desktop has been tried.
    */
   public void addDesktopsToGE(GlobalEntitlementId geId, DesktopId[] desktops) throws PartialFailureFault {
      if (desktops.length == 0) {
         return;
      }

      GlobalEntitlementIdX idX = new GlobalEntitlementIdX(geId);
      // The read enforces view privilege and existence; the cloud-managed check follows.
      GlobalEntitlementInfo ge = this.get(idX);
      this.enforceCloudManagedPrivileges(ge);
      DesktopCreationManager desktopCreationManager = new DesktopCreationManager(this.ctx);
      BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(desktops);

      for (DesktopId desktopId : desktops) {
         this.assignDesktopToGE(geId, desktopId, desktopCreationManager, opTracker);
      }

      opTracker.checkForFault("Not all desktops could be added to the Global Entitlement");
   }

   /**
    * Handles one desktop; any exception is recorded in the tracker rather than thrown, so the
    * remaining desktops are still processed.
    */
   private void assignDesktopToGE(GlobalEntitlementId geId, DesktopId desktopId, DesktopCreationManager desktopCreationManager, BulkOperationTracker<Void> opTracker) {
      DesktopCName.DesktopInfoCName POOL_INFO_CNAME = new DesktopCName.DesktopInfoCName();

      try {
         DesktopIdX idX = new DesktopIdX(desktopId);
         String desktopCN = idX.getInternalId();
         PoolInformation poolInformation = DesktopTracker.getInstance().getPoolInformationByCn(desktopCN);
         // Pools limited to application sessions cannot back a desktop entitlement.
         if (poolInformation != null && poolInformation.getSupportedSessionType() == 1) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_GDE_APP_SST.name(), "Cannot add desktop pools that support Application session only to Global Desktop Entitlement.");
         } else {
            MapEntry[] updates = new MapEntry[1];
            // Setting the desktop's global entitlement field to this id is what creates the link.
            updates[0] = new MapEntry(POOL_INFO_CNAME.globalEntitlementData.globalEntitlement.cname(), geId);
            desktopCreationManager.update(desktopId, updates);
            opTracker.addSuccess();
         }
      } catch (Exception e) {
         opTracker.addException(e);
      }

   }

   /**
    * Unlike add, an empty array is rejected. Only desktops currently listed as local desktops of
    * the entitlement are unlinked; each other id is recorded as a failure, and the rest are still
    * processed.
    */
   public void removeDesktopsFromGE(GlobalEntitlementId geId, DesktopId[] desktops) throws PartialFailureFault {
      if (desktops.length == 0) {
         throw FaultUtil.createInvalidRequest("Desktops cannot be null.");
      } else {
         if (StringUtils.isEmpty(geId.getId())) {
            throw FaultUtil.createInvalidRequest("GeId cannot be null.");
         }

         GlobalEntitlementIdX idX = new GlobalEntitlementIdX(geId);
         GlobalEntitlementInfo ge = this.get(idX);
         this.enforceCloudManagedPrivileges(ge);
         DesktopCreationManager desktopCreationManager = new DesktopCreationManager(this.ctx);
         BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(desktops);
         List<DesktopId> geIdDesktops = new ArrayList<>();
         new GlobalAssignmentUtil();
         // Fetched once and matched by id string in a linear scan for each requested desktop.
         geIdDesktops = GlobalAssignmentUtil.getLocalDesktopsForGE(this.ctx.getDALContext(), geId);

         for(int i = 0; i < desktops.length; ++i) {
            try {
               boolean isDesktopUnassigned = false;

               for (DesktopId gId : geIdDesktops) {
                  if (gId.getId().equals(desktops[i].getId())) {
                     this.unassignDesktopFromGE(geId, desktops[i], desktopCreationManager);
                     isDesktopUnassigned = true;
                     opTracker.addSuccess();
                     break;
                  }
               }

               if (!isDesktopUnassigned) {
                  throw FaultUtil.createInvalidRequest("Desktop not part of geId");
               }
            } catch (Exception e) {
               opTracker.addException(e);
            }
         }

         opTracker.checkForFault("Not All Desktops could be deleted.");
      }
   }

   /**
    * Returns internal ids of the entitlements the caller may view. With no view privilege on any
    * folder, the result is empty; otherwise the filter limits results to permitted folders, and an
    * empty attribute list loads no attributes.
    */
   public Set<String> listGlobalEntitlements() {
      Set<String> geCns = new HashSet<>();
      if (!PermissionUtil.checkPrivilegeOnAnyFolder(this.ctx, AdminPrivilege.FEDERATED_LDAP_VIEW)) {
         return geCns;
      } else {
         DALObjectStore geObjectStore = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.createObjectStore(this.ctx.getDALContext(), AttrDefn.emptyCollection());
         AttrFilter filter = PermissionUtil.addFolderPrivilegeToFilter(this.ctx, AdminPrivilege.FEDERATED_LDAP_VIEW, GlobalDataEntityDefinition.A_FOLDER_DN, null, "Insufficient privilege for querying Global Entitlement");

         try (DALPagedResult pos = geObjectStore.filter(filter)) {
            for (DALPartialObject po : pos) {
               geCns.add(po.getObjectId());
            }

            return geCns;
         }
      }
   }

   /**
    * Makes no privilege check; loads the given attributes for every entitlement into a map keyed
    * by object id.
    */
   public Map<String, DALPartialObject> getAllGlobalEntitlements(Collection<AttrDefn<?>> attrDefns) {
      Map<String, DALPartialObject> geIdToGePoMap = new HashMap<>();
      DALObjectStore geObjectStore = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.createObjectStore(this.ctx.getDALContext(), attrDefns);

      try (DALPagedResult dalPagedResult = geObjectStore.list()) {
         dalPagedResult.forEach((po) -> {
            geIdToGePoMap.put(po.getObjectId(), po);
         });
      }

      return geIdToGePoMap;
   }

   /**
    * A null value clears the desktop's link to the entitlement.
    */
   private void unassignDesktopFromGE(GlobalEntitlementId geId, DesktopId desktopId, DesktopCreationManager desktopCreationManager) throws Exception {
      DesktopCName.DesktopInfoCName POOL_INFO_CNAME = new DesktopCName.DesktopInfoCName();
      MapEntry[] updates = new MapEntry[1];
      updates[0] = new MapEntry(POOL_INFO_CNAME.globalEntitlementData.globalEntitlement.cname(), null);
      desktopCreationManager.update(desktopId, updates);
   }

   /**
    * A cloud-managed entitlement can be changed only from a cloud admin session.
    */
   private void enforceCloudManagedPrivileges(GlobalEntitlementInfo ge) {
      if (ge.base.cloudManaged && !this.ctx.isCloudAdminSession()) {
         throw FaultUtil.createInvalidRequest("Cloud managed resources cannot be modified from on-premise interfaces");
      }
   }

   /**
    * Looks for entitlements whose backup DN equals this DN. If several match, the last one read
    * becomes the primary.
    */
   private void populatePrimaryGeId(GlobalEntitlementInfo geInfo, String geDN) {
      AttrFilter idFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.ATTR_LDAP_BACKUP_GE_DN, geDN);

      try (DALPagedResult results = this.geStore.filter(idFilter)) {
         while(results.hasMore()) {
            DALPartialObject po = (DALPartialObject)results.next(1).get(0);
            GlobalEntitlementIdX globalEntitlementIdX = new GlobalEntitlementIdX(po.getObjectId());
            geInfo.setPrimaryGE(globalEntitlementIdX);
         }
      }

   }

   /**
    * Dedicated entitlements never have a backup and get an empty array. Otherwise every
    * entitlement from the query is tested with isValidBackupGE.
    */
   public GlobalEntitlementInfo[] listCompatibleBackupGEs(GlobalEntitlementId geId) {
      GlobalEntitlementInfo geInfo = this.get(geId);
      if (geInfo.base.isDedicated()) {
         return new GlobalEntitlementInfo[0];
      } else {
         List<GlobalEntitlementInfo> globalEntitlementInfos = this.fetchGE();
         if (globalEntitlementInfos != null && globalEntitlementInfos.size() > 0) {
            List<GlobalEntitlementInfo> backupGeList = new ArrayList<>();

            for (GlobalEntitlementInfo backupGeInfo : globalEntitlementInfos) {
               if (this.isValidBackupGE(geInfo, backupGeInfo)) {
                  backupGeList.add(backupGeInfo);
               }
            }

            return (GlobalEntitlementInfo[])backupGeList.toArray(new GlobalEntitlementInfo[backupGeList.size()]);
         } else {
            return new GlobalEntitlementInfo[0];
         }
      }
   }

   /**
    * Queries all entitlements of the GlobalEntitlementInfo type and copies the results into a
    * typed list. Returns null, not an empty list, when there are no results.
    */
   private List<GlobalEntitlementInfo> fetchGE() {
      List<GlobalEntitlementInfo> globalEntitlementInfos = null;
      QueryManager queryManager = new QueryManager(this.ctx);
      QueryDefinition queryDfn = new QueryDefinition();
      TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(GlobalEntitlementInfo.class).getTypeName();
      queryDfn.setQueryEntityType(queryEntityType);
      QueryResults queryResults = queryManager.query(queryDfn);
      if (queryResults.results != null && queryResults.results.length > 0) {
         globalEntitlementInfos = new ArrayList<>(Arrays.asList(Arrays.copyOf(queryResults.results, queryResults.results.length, GlobalEntitlement.GlobalEntitlementInfo[].class)));
      }

      return globalEntitlementInfos;
   }

   /**
    * The checks short-circuit in order. The candidate must not be the entitlement itself, must be
    * either unused as a backup or already this one's backup, must have no backup of its own and no
    * entitled users or groups, both entitlements must be floating, and all listed launch settings
    * must match.
    */
   private boolean isValidBackupGE(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return !geInfo.id.getId().equals(backupGeInfo.id.getId()) && (this.validateNotBackupGE(backupGeInfo) || this.isCurrentBackupGE(geInfo, backupGeInfo)) && this.validateNotPrimaryGE(backupGeInfo) && this.validateUserEntitlement(backupGeInfo) && this.validateUserAssigment(geInfo, backupGeInfo) && this.validateDisplayProtocolSettings(geInfo, backupGeInfo) && this.validateSupportedDisplayProtocols(geInfo, backupGeInfo) && this.validateHtmlAccess(geInfo, backupGeInfo) && this.validateLogoffSettings(geInfo, backupGeInfo) && this.validateSessionCollaboration(geInfo, backupGeInfo) && this.validateAllowMultipleSessionsSettings(geInfo, backupGeInfo) && this.validateCloudManaged(geInfo, backupGeInfo) && this.validateMachineSelection(geInfo, backupGeInfo) && this.validatePCOIPUltraEnabled(geInfo, backupGeInfo);
   }

   /**
    * Zero entitlements naming this one as backup means it is free to be chosen.
    */
   private boolean validateNotBackupGE(GlobalEntitlementInfo backupGeInfo) {
      return this.geStore.countWithFilter(AttrFilter.Equals(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_BACKUP_GE_ID, backupGeInfo.id)) == 0;
   }

   private boolean isCurrentBackupGE(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return geInfo.base.backupGE != null && backupGeInfo.id.getId().equals(geInfo.base.backupGE.getId());
   }

   private boolean validateNotPrimaryGE(GlobalEntitlementInfo backupGeInfo) {
      return backupGeInfo.base.backupGE == null;
   }

   /**
    * Counts come from the query results; a candidate with any directly entitled user or group is
    * excluded.
    */
   private boolean validateUserEntitlement(GlobalEntitlementInfo backupGeInfo) {
      return backupGeInfo.data.userCount == 0 && backupGeInfo.data.userGroupCount == 0;
   }

   private boolean validateLogoffSettings(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return backupGeInfo.base.getAllowUsersToResetMachines() == geInfo.getBase().getAllowUsersToResetMachines();
   }

   private boolean validateAllowMultipleSessionsSettings(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return geInfo.getBase().getAllowMultipleSessionsPerUser() == backupGeInfo.getBase().getAllowMultipleSessionsPerUser();
   }

   private boolean validateSessionCollaboration(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return geInfo.getBase().getEnableCollaboration() == backupGeInfo.getBase().getEnableCollaboration();
   }

   private boolean validateHtmlAccess(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return geInfo.getBase().getEnableHTMLAccess() == backupGeInfo.getBase().getEnableHTMLAccess();
   }

   /**
    * Sorting happens in place, so both entitlements' protocol arrays are reordered; [RDP, BLAST]
    * and [BLAST, RDP] compare equal.
    */
   private boolean validateSupportedDisplayProtocols(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      String[] geProtocols = geInfo.getBase().getSupportedDisplayProtocols();
      String[] backupGeProtocols = backupGeInfo.getBase().getSupportedDisplayProtocols();
      Arrays.sort(geProtocols);
      Arrays.sort(backupGeProtocols);
      return Arrays.equals(geProtocols, backupGeProtocols);
   }

   // Compatible when both let users choose the protocol, otherwise the default protocols must match.
   private boolean validateDisplayProtocolSettings(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      // For example, if the backup allows a choice but the primary does not, both defaults must
      // match, such as BLAST and BLAST.
      boolean allowUsersToChooseProtocol = backupGeInfo.base.allowUsersToChooseProtocol;
      if (allowUsersToChooseProtocol && geInfo.getBase().getAllowUsersToChooseProtocol()) {
         return true;
      } else {
         String defaultDisplayProtocol = backupGeInfo.base.getDefaultDisplayProtocol();
         return defaultDisplayProtocol.equals(geInfo.getBase().getDefaultDisplayProtocol());
      }
   }

   private boolean validateUserAssigment(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return !geInfo.base.isDedicated() && !backupGeInfo.base.isDedicated();
   }

   private boolean validateCloudManaged(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return geInfo.base.getCloudManaged() == backupGeInfo.base.getCloudManaged();
   }

   private boolean validateMachineSelection(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return geInfo.base.getAllowUsersToChooseMachine() == backupGeInfo.base.getAllowUsersToChooseMachine();
   }

   private boolean validatePCOIPUltraEnabled(GlobalEntitlementInfo geInfo, GlobalEntitlementInfo backupGeInfo) {
      return geInfo.base.getEnablePcoipUltraProtocol() == backupGeInfo.base.getEnablePcoipUltraProtocol();
   }

   /**
    * Unlike the boolean overload, which matches the backup id attribute, this matches the backup
    * DN. It throws an entity-in-use fault naming the first entitlement that references this one.
    */
   private void validateNotBackupGE(GlobalEntitlementId geId) {
      GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(geId);
      String geDN = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.getDN(this.geStore.get(geIdX.getInternalId()).getObjectId());
      AttrFilter idFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.ATTR_LDAP_BACKUP_GE_DN, geDN);

      try (DALPagedResult results = this.geStore.filter(idFilter)) {
         if (results.hasMore()) {
            DALPartialObject po = (DALPartialObject)results.next(1).get(0);
            GlobalEntitlementIdX globalEntitlementIdX = new GlobalEntitlementIdX(po.getObjectId());
            this.log.trace("Cannot delete GE as it is used as backupGE by {} ", new Object[]{globalEntitlementIdX.getInternalId()});
            throw FaultUtil.createEntityInUse(geId, globalEntitlementIdX, "Cannot delete GE as it is used as backup GE");
         }
      }

   }

   // Fills the entitlement data from the linked-mode cache; returns false when the entitlement is not cached.
   private boolean populateGEDataFromCache(GlobalEntitlementInfo geInfo, String geDN) {
      // On a hit, userCount and the site override count are set to zero. userGroupCount is the
      // cache member count, reset to zero when the entitlement has a primary. memberPods follows
      // the cache's assigned pod list.
      com.vmware.vdi.linkedmode.data.GlobalEntitlementManager gem = new com.vmware.vdi.linkedmode.data.GlobalEntitlementManager();
      com.vmware.vdi.linkedmode.data.GlobalEntitlement ge = gem.getGlobalEntitlementByDn(geDN);
      if (ge != null) {
         GlobalEntitlementData geData = new GlobalEntitlementData();
         geInfo.setData(geData);
         geData.userCount = 0;
         geData.userGroupCount = ge.getMembers().size();
         geData.localDesktopCount = ge.getLocalDesktops().size();
         geData.remoteDesktopCount = ge.getRemoteDesktopsCount();
         geData.userGroupSiteOverrideCount = 0;
         if (ge.getPrimaryGE() != null) {
            geInfo.setPrimaryGE(new GlobalEntitlementIdX(ge.getPrimaryGE().getId()));
            geData.userGroupCount = 0;
         }

         List<String> podSet = ge.getAssignedPods();
         if (!podSet.isEmpty()) {
            geData.memberPods = new PodId[podSet.size()];
            Iterator<String> iterator = podSet.iterator();

            for(int i = 0; iterator.hasNext(); ++i) {
               String podCN = (String)iterator.next();
               geData.memberPods[i] = new PodIdX(podCN);
            }
         }

         return true;
      } else {
         this.log.trace("Could not find data in cache for GE: {}", new Object[]{geDN});
         return false;
      }
   }

   /**
    * A null protocol list starts from BLAST, PCOIP and RDP. ULTRA listed without the flag is
    * rejected; with the flag set, ULTRA is appended when missing. The base's protocol array is
    * always replaced.
    */
   private void handlePcoipUltraProtocolSettingsForCreate(GlobalEntitlementBase geBase) {
      List<String> supportedProtocolsList;
      if (geBase.getSupportedDisplayProtocols() != null) {
         supportedProtocolsList = new ArrayList<>(Arrays.asList(geBase.getSupportedDisplayProtocols()));
      } else {
         supportedProtocolsList = new ArrayList<>(List.of("BLAST", "PCOIP", "RDP"));
      }

      boolean isUltraProtocolEnabled = BooleanUtils.isTrue(geBase.enablePcoipUltraProtocol);
      if (!isUltraProtocolEnabled && supportedProtocolsList.contains("ULTRA")) {
         throw FaultUtil.createInvalidArgument(GE_BASE_CNAME.enablePcoipUltraProtocol, "Pcoip Ultra protocol cannot be supported when enablePcoipUltraProtocol is false");
      } else {
         if (isUltraProtocolEnabled && !supportedProtocolsList.contains("ULTRA")) {
            supportedProtocolsList.add("ULTRA");
         }

         geBase.setSupportedDisplayProtocols((String[])supportedProtocolsList.toArray(new String[0]));
      }
   }

   /**
    * Derives the Ultra flag from the protocol array; for example [BLAST, ULTRA] gives true.
    */
   public static void populatePcoipUltraProtocolSettings(GlobalEntitlementBase globalEntitlementBase) {
      List<String> supportedProtocols = Arrays.asList(globalEntitlementBase.getSupportedDisplayProtocols());
      globalEntitlementBase.setEnablePcoipUltraProtocol(supportedProtocols.contains("ULTRA"));
   }

   /**
    * Adds ULTRA when enabling and removes it when disabling, then writes the set back onto po. For
    * example, {BLAST, PCOIP, ULTRA} with false becomes {BLAST, PCOIP}.
    */
   private void handlePcoipUltraProtocolSettingsForUpdate(DALPartialObject po, boolean enableUltraProtocol) {
      Set<String> supportedProtocols = (Set)po.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_SUPPORTED_PROTOCOLS);
      if (enableUltraProtocol && !supportedProtocols.contains("ULTRA")) {
         supportedProtocols.add("ULTRA");
      } else if (!enableUltraProtocol) {
         supportedProtocols.remove("ULTRA");
      }

      po.set(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_SUPPORTED_PROTOCOLS, supportedProtocols);
   }
}
