/*
 * Answers admin API reads and checks for desktop pools. It builds summary and detail views from
 * directory object stores, validates manual VM name and user pairings, lists pools compatible with
 * a global entitlement, and runs application discovery and verification against a pool's machines.
 * Most public reads follow one path: a privilege check, then an object store lookup where
 * ObjectNotFound becomes an entity-not-found fault, then an attribute copy into a data object.
 * Extra fields then come from DesktopTracker pool information, session counts, the vCenter cache
 * or the VC directory entry. The static summary builder takes its context from
 * ViewAPIContext.get(), so it needs a context bound to the current thread.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonobjects.InstalledApplication;
import com.vmware.vdi.commonobjects.OtherFileType;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.desktoptracker.ApplicationDiscoverySupport;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.ApplicationDiscovery;
import com.vmware.vdi.sessionclientapi.ApplicationDiscoveryException;
import com.vmware.vdi.sessionclientapi.NoServersAvailableException;
import com.vmware.vdi.sessionclientapi.SessionType;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.vmware.vdi.vlsi.server.query.QueryManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.users.entitlement.LocalDesktopEntitlementEntityDefinition;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.DesktopUtil;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each instance serves one API context: every object store and helper it holds is bound to that
 * context's DAL context when it is constructed.
 */
public class DesktopManager {

   private static final Logger log = Logger.getLogger(DesktopManager.class);

   /**
    * Shared by all callers; the static summary builder uses it to copy attributes of a
    * query-entity object into a fresh DesktopSummaryData.
    */
   private static final DesktopUtil.DesktopSummaryDataUtil SUMMARY_DATA_UTIL = new DesktopUtil.DesktopSummaryDataUtil(
         "desktopSummaryData");

   /**
    * Copies detail-entity attributes into a fresh DesktopDetailData in getDetailView; shared
    * across instances like the summary util.
    */
   private static final DesktopUtil.DesktopDetailDataUtil DETAIL_DATA_UTIL = new DesktopUtil.DesktopDetailDataUtil(
         "desktopDetailData");

   /**
    * Used only to name the id field in the invalid-argument fault raised by validateVmNamesInfo.
    */
   public DesktopCName.ManualVirtualMachineDefinitionCName manualVmDefinitionCName = new DesktopCName.ManualVirtualMachineDefinitionCName();

   /**
    * Each store below is created from the same DAL context and keyed by the pool CN. The combined
    * store feeds summary views, the detail store feeds detail views, the entitlement store feeds
    * the entitled-user count, and the machine store feeds the duplicate VM name count.
    */
   private final DALObjectStore combinedObjectStore;
   private final DALObjectStore detailObjectStore;
   private final DALObjectStore entitlementObjectStore;
   private final DALObjectStore machineObjectStore;
   /**
    * Used by discoverInstalledApplications to list a pool's machine DNs;
    * validateInstalledApplications builds its own util bound to the desktop id instead.
    */
   private final DesktopManagerUtil desktopManagerUtil;
   private ViewAPIContext apiCtx = null;

   /**
    * All stores and the helper are built here from apiCtx's DAL context, so every later read by
    * this instance runs in that context.
    */
   public DesktopManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      combinedObjectStore = DesktopEntityDefinition.DESKTOP_QUERY_ENTITY
            .getObjectStore(apiCtx.getDALContext());
      detailObjectStore = DesktopEntityDefinition.DESKTOP_DETAIL_ENTITY
            .getObjectStore(apiCtx.getDALContext());
      entitlementObjectStore = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY
            .getObjectStore(apiCtx.getDALContext());
      machineObjectStore = MachineEntityDefinition.MACHINE_ENTITY
            .getObjectStore(apiCtx.getDALContext());
      desktopManagerUtil = new DesktopManagerUtil(apiCtx.getDALContext());
   }

   /**
    * Enforces POOL_VIEW on the desktop before any read, so a caller without it gets the privilege
    * fault even for an unknown id. Global entitlement data is resolved only when the caller holds
    * FEDERATED_LDAP_VIEW on some folder and pod federation is initialized; otherwise both GE id
    * and name reach the builder as null.
    */
   public Desktop.DesktopSummaryView getSummaryView(final DesktopId desktopId) {
      final DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX,
            AdminPrivilege.POOL_VIEW, "Insufficient privilege to read desktops");
      DALObjectStore.DALPartialObject po = null;
      try {
         // The combined store is read here because the static builder reads this object through
         // DESKTOP_QUERY_ENTITY.
         po = combinedObjectStore.get(desktopIdX.getInternalId());
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktopIdX,
               "Requested entity does not exist");
      }
      GlobalEntitlementIdX geIdX = null;
      String geName = null;
      if (PermissionUtil.checkPrivilegeOnAnyFolder(apiCtx,
               AdminPrivilege.FEDERATED_LDAP_VIEW)
            && FederationUtil.isPodFederationInitialized()) {
         // Get GE id associated to pool
         geIdX = GlobalAssignmentUtil.getGlobalEntitlementIdForPool(
               apiCtx.getDALContext(), getLocalEntitlementDN(po));
         if (geIdX != null) {
            final GlobalEntitlementManager geManager = new GlobalEntitlementManager(apiCtx);
            // The name is resolved only after the per-entitlement permission check passes. When
            // that check fails, the id is cleared and the name stays null.
            if (!FederationUtil.checkPermission(apiCtx, geIdX, AdminPrivilege.FEDERATED_LDAP_VIEW)){
               geIdX = null;
            } else {
               geName = geManager.getGENameFromId(geIdX);
            }
         }
      }
      // The instance overload only prepares the GE id and name; the static overload computes
      // everything else and reads the context again from the thread.
      return getSummaryView(po, geIdX, geName);
   }

   /**
    * Same permission and lookup order as getSummaryView, but against the detail store and with no
    * global entitlement resolution.
    */
   public Desktop.DesktopDetailView getDetailView(final DesktopId desktopId) {
      final DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX,
            AdminPrivilege.POOL_VIEW, "Insufficient privilege to read desktops");

      DALObjectStore.DALPartialObject po = null;
      try {
         po = detailObjectStore.get(desktopIdX.getInternalId());
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktopIdX,
               "Requested entity does not exist");
      }

      return getDetailView(po);
   }

   /**
    * Calls the single-id overload once per id in input order, so each id gets its own privilege
    * check. The first failure throws, and no partial array is returned. An empty input gives an
    * empty array.
    */
   public Desktop.DesktopSummaryView[] getSummaryViews(final DesktopId[] desktopIds) {
      final Desktop.DesktopSummaryView[] desktopSummaryView = new Desktop.DesktopSummaryView[desktopIds.length];
      for (int i = 0; i < desktopIds.length; i++) {
         desktopSummaryView[i] = getSummaryView(desktopIds[i]);
      }
      return desktopSummaryView;
   }

   // Internal use only (we trust that geIdX & geName are correctly set)
   public static Desktop.DesktopSummaryView getSummaryView(final DALObjectStore.DALPartialObject po,
   final GlobalEntitlementIdX geIdX, final String geName) {
      // Static so that callers holding a partial object can build a view without an instance. It
      // takes the API context from ViewAPIContext.get(), so it must run where a context is bound
      // to the current thread.
      final DesktopIdX desktopIdX = new DesktopIdX(po.getObjectId());

      final Desktop.DesktopSummaryData summaryData = new Desktop.DesktopSummaryData();

      final ViewAPIContext apiCtx = ViewAPIContext.get();

      // Built per call because a static method cannot reach the instance's detail store.
      final DALObjectStore detailObjectStore = DesktopEntityDefinition.DESKTOP_DETAIL_ENTITY
            .getObjectStore(apiCtx.getDALContext());

      SUMMARY_DATA_UTIL.read(summaryData, DesktopEntityDefinition.DESKTOP_QUERY_ENTITY, po);

      // Non-RDS pools take supported domains, provisioning error, session count and the
      // multiple-assignment flag from the pool itself, and their farm field is cleared. RDS pools
      // take domains, image source and session count from their farm.
      if (!"RDS".equals(summaryData.getType())) {
         summaryData.setFarm(null);
         summaryData.setSupportedDomains(getSupportedDomains(desktopIdX
               .getInternalId()));
         DALObjectStore.DALPartialObject desktopPO = null;
         try {
            // The provisioning error and the multiple-assignment flag come from the detail entity,
            // so a second lookup is made by the same CN. A missing detail object fails the whole
            // summary with entity-not-found.
            desktopPO = detailObjectStore.get(desktopIdX.getInternalId());
         } catch (final ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(desktopIdX,
                  "Requested entity does not exist");
         }
         final String lastProvError = (String) desktopPO.get(DesktopEntityDefinition.VM_PROV_ERROR);
         summaryData.setLastProvisioningError(lastProvError);
         summaryData
               .setNumSessions(DesktopManagerUtil.getSessionCount(desktopIdX.getInternalId(), SessionType.DESKTOP));
         // A missing attribute casts to null and is stored as null rather than false.
         summaryData.setAllowMultipleAssignments((Boolean) desktopPO.get(DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS));
      } else {
         //compute supported domains for RDS pools
         FarmIdX farmIdX = new FarmIdX(summaryData.farm);
         summaryData.setSupportedDomains(getSupportedDomains(farmIdX
               .getInternalId()));

         //compute the image source for farms that are automatic
         String automatedFarmImageSource = getAutomatedFarmImageSource(farmIdX.getInternalId());
         // Only an automated farm yields a value; otherwise the image source read by
         // SUMMARY_DATA_UTIL stays as it was.
         if (automatedFarmImageSource != null) {
            summaryData.setImageSource(automatedFarmImageSource);
         }

         // Get numSessions
         summaryData
               .setNumSessions(DesktopManagerUtil.getSessionCount(farmIdX.getInternalId(), SessionType.DESKTOP));
      }

      // Stored exactly as passed in; this method does no permission check on them, so callers must
      // clear them when the caller may not see the entitlement.
      summaryData.setGlobalEntitlement(geIdX);
      summaryData.setGlobalEntitlementName(geName);

      // get category folder name
      summaryData.setCategoryFolderName((String) po
            .get(DesktopEntityDefinition.CATEGORY_FOLDER));

      // Application Count and Active Application Sessions
      // For Desktop with AppRemoting disabled, we donot populate applicationCount

      if (BooleanUtils.isTrue(summaryData.enableAppRemoting)) {
         final ApplicationManagerUtil applicationManagerUtil =
               new ApplicationManagerUtil(apiCtx);
         final int applicationCount =
               applicationManagerUtil.getApplicationCountAssociatedWithDesktop(desktopIdX);
         summaryData.setApplicationCount(applicationCount);

         // Application sessions are counted by the desktop's own CN for both pool types, unlike
         // desktop sessions of RDS pools, which are counted by farm CN.
         final int numOfApplicationSessions = DesktopManagerUtil.getSessionCount(desktopIdX.getInternalId(), SessionType.APPLICATION);
         summaryData.setNumApplicationSessions(numOfApplicationSessions);
      } else {
         summaryData.setNumApplicationSessions(0);
      }

      // Only AUTOMATED pools get their image source decided here. Example: current stream id null,
      // parent VM moid null and pending stream id set gives IMAGE_CATALOG. If the parent moid is
      // set instead, it gives VIRTUAL_CENTER, unless the source is AWS_CORE, where the value read
      // earlier is kept.
      if ("AUTOMATED".equals(summaryData.type)) {
         if (po.get(DesktopEntityDefinition.IM_CURRENT_STREAM_ID) != null
               || (po
                     .get(DesktopEntityDefinition.ICE_CURRENT_PARENT_VM_MOID) == null && po
                     .get(DesktopEntityDefinition.IM_PENDING_STREAM_ID) != null)) {
            // latest desktop image has been published to the IM stream and is
            // used
            // (or) the latest desktop image has been published to the IM stream
            // but
            // not yet picked up by the javaagent for use
            // (or) we don't have an ICE parent VM reported by the javaagent
            summaryData.setImageSource("IMAGE_CATALOG");
         } else {
            // Desktop images of AWS_CORE pools come from AWS console/CLI
            if (!"AWS_CORE".equals(summaryData.source)) {
               summaryData.setImageSource("VIRTUAL_CENTER");
            }
         }
      }

      // The user/group count is the size of the member SID set; a pool with no member attribute
      // counts 0.
      final ChangeTrackingSet<String> members =
            (ChangeTrackingSet<String>) po.get(DesktopEntityDefinition.MEMBER_SIDS);
      summaryData.setUserGroupCount(members != null ? members.size() : 0);

      // Runs after all other fields are filled, so it clears any vCenter value read for AWS_CORE
      // pools.
      if ("AWS_CORE".equals(summaryData.source)) {
         // Desktop image linked to this pool comes from AWS console/CLI, so the vcenter attribute (and descendant fields) should be set to null
         summaryData.setVirtualCenter(null);
      }

      final Desktop.DesktopSummaryView result = new Desktop.DesktopSummaryView();
      result.setId(desktopIdX);
      // The summary refId is the directory object GUID, whereas the detail view takes its refId
      // from the tracker.
      result.setRefId((String) po.get(AbstractEntityDefinition.OBJECT_GUID));
      result.setDesktopSummaryData(summaryData);

      return result;
   }

   /**
    * Builds the detail view from a detail-entity object. Failures of the vCenter URL and
    * entitlement lookups are only logged and leave those fields unset, so a partial view is still
    * returned. OS and agent data are added only when the tracker knows the pool.
    */
   public Desktop.DesktopDetailView getDetailView(final DALObjectStore.DALPartialObject detailPO) {
      final DesktopIdX desktopIdX = new DesktopIdX(detailPO.getObjectId());
      final Desktop.DesktopDetailData detailData = new Desktop.DesktopDetailData();
      final String desktopName = detailPO.getObjectId();

      DETAIL_DATA_UTIL.read(detailData, DesktopEntityDefinition.DESKTOP_DETAIL_ENTITY, detailPO);

      // Decides renderer3D. When extra vCenter config exists, the stored renderer is used, or
      // DISABLED if none is stored. When it is absent, managed pool types get
      // MANAGE_BY_VSPHERE_CLIENT and others get DISABLED.
      @SuppressWarnings("unchecked")
      Map<String, String> vcExtraConfig = (Map<String, String>) detailPO
            .get(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG);
      if (vcExtraConfig != null) {
         if (detailPO.get(DesktopEntityDefinition.RENDERER_3D) != null) {
            detailData.renderer3D = (String) detailPO
                  .get(DesktopEntityDefinition.RENDERER_3D);
         } else {
            detailData.renderer3D = "DISABLED";
         }
      } else {
         if (DesktopRetrievalManager
               .isManagedDesktop((DesktopPool.Type) detailPO
                     .get(DesktopEntityDefinition.LDAP_POOL_TYPE_CONSTANT))) {
            detailData.renderer3D = "MANAGE_BY_VSPHERE_CLIENT";
         } else {
            detailData.renderer3D = "DISABLED";
         }
      }

      // The vCenter DN is turned into its CN, and the CN into a VC entry for the URL. vcCn stays
      // null only when the DN is empty, and that later skips OS data. A failed VC lookup still
      // leaves vcCn set.
      final String vcDn = (String) detailPO.get(DesktopEntityDefinition.VC_DN);
      String vcCn = null;
      if (StringUtils.isEmpty(vcDn)) {
         log.debug("Unable to determine vCenter DN for pool " + desktopName);
      } else {
         vcCn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);
         try {
            final VC vc =
                  (VC) AdamVCManager.getInstance().getById(apiCtx.getVDIContext(),
                        vcCn);
            detailData.vcenterUrl = vc.getUrl();
         } catch (final ADAMServerException e) {
            log.debug("Unable to determine vCenter URL for pool " + desktopName);
         }
      }

      DALObjectStore.DALPartialObject entPO = null;
      try {
         // The entitlement entry shares the pool's CN; a missing entry leaves numOfEntitledUsers
         // at its default.
         entPO = entitlementObjectStore.get(desktopIdX.getInternalId());
         @SuppressWarnings("unchecked")
         final ChangeTrackingSet<String> members =
               (ChangeTrackingSet<String>) entPO
                     .get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);

         // A null member set also leaves the count at its default instead of 0.
         if (members != null) {
            detailData.numOfEntitledUsers = members.size();
         }
      } catch (final ObjectNotFound e) {
         // failure to get entitled users or groups count should not fail the getDetail queries 
         log.debug("Failed to get entitled user and group count " + e.getMessage());
      }

      // Fetched for every pool because refId below reads it. A pool the tracker has no
      // information for gets no OS and agent data and no refId.
      final PoolInformation poolInfo =
            DesktopTracker.getInstance().getPoolInformation(
                  LocalLDAPObjectStoreFactories.POOL.getDN(detailPO.getObjectId()));

      // Don't populate OS and agent data for a manual desktop
      if (!"MANUAL".equals(detailData.type) && poolInfo != null) {
         if (vcCn != null) {
            populateDesktopOSData(detailPO, detailData, vcCn, poolInfo);
         }
         populateDesktopAgentData(detailPO, detailData);
      }

      final Desktop.DesktopDetailView result = new Desktop.DesktopDetailView();
      result.setId(desktopIdX);
      // Without tracker information the detail view carries no refId at all.
      if (poolInfo != null) {
         result.setRefId(poolInfo.getDesktopPoolObjectGUID());
      }
      result.setDesktopDetailData(detailData);
      return result;
   }

   /**
    * Creates a fresh desktop entitlement store from the given context and reads the POOL_DN
    * attribute of the desktop's entitlement entry. It then converts that DN to a CN with the pool
    * factory. A missing entitlement entry becomes an entity-not-found fault for the desktop id.
    */
   public static String getFarmCNFromDesktopId(final DALContext ctx,
         final DesktopIdX desktopIdX) {
      String farmCN = null;
      //fetch the farmCN that this RDS Desktop belongs to
      final String desktopCN = desktopIdX.getInternalId();
      try {
         final DALObjectStore entitlementObjectStore =
               LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT
                     .createObjectStore(ctx, DesktopEntityDefinition.entitlementAttrDefns);

         final DALObjectStore.DALPartialObject entitledPO =
               entitlementObjectStore.get(desktopCN);
         final String farmDN = (String) entitledPO.get(DesktopEntityDefinition.POOL_DN);
         farmCN = LocalLDAPObjectStoreFactories.POOL.getObjectId(farmDN);
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
      }
      return farmCN;
   }

   /**
    * The pool object stores its entitlement's CN, and the entitlement factory maps that CN to the
    * full DN used for the global assignment lookup.
    */
   public static String getLocalEntitlementDN(final DALObjectStore.DALPartialObject po) {
      final String realCn = (String) po.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT);
      return LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.getDN(realCn);
   }

   /**
    * Uses whichever machine the set's iterator returns first as the sample for the whole pool, so
    * the result can vary with the set's ordering. The machine must be a VmInformation, because
    * only its moid is used to look up the cached VM.
    */
   private void populateDesktopOSData(final DALObjectStore.DALPartialObject detailPO,
         final Desktop.DesktopDetailData detailData, final String vcCn,
         final PoolInformation poolInfo) {
      final Set<MachineInformation> machineInfos = poolInfo.getMachines();
      if (machineInfos != null && !machineInfos.isEmpty()) {
         // The VM id of just one machine of the pool is used
         // to determine VM properties.

         // Get virtual machine information
         // There is no integrity checking being done for
         // the VM part here.
         final MachineInformation machineInfo = machineInfos.iterator().next();
         final VmInformation vmInfo = (VmInformation) machineInfo;

         final String vmMoid = vmInfo.getMoid();
         try {
            CachedVirtualMachine cachedVm = null;
            // A VM missing from the vCenter cache is logged, and operatingSystem and its
            // architecture stay unset.
            cachedVm = CachedVirtualMachine.get(vcCn, vmMoid);
            detailData.operatingSystem = MachineUtil.getVMOperatingSystem(cachedVm);
            detailData.operatingSystemArchitecture = MachineUtil.getVMOperatingSystemArch(cachedVm);
         } catch (final NotInCacheException e) {
            log.debug("Unable to get operating system data for the pool "
                  + e.getMessage());
         }
      }
   }

   /**
    * Looks the pool information up again by DN and copies the first machine's UEM agent version
    * and AVM endpoints. Supported domains are then recomputed through getSupportedDomains.
    */
   private void populateDesktopAgentData(final DALObjectStore.DALPartialObject detailPO,
         final Desktop.DesktopDetailData detailData) {
      final PoolInformation poolInfo =
            DesktopTracker.getInstance().getPoolInformation(
                  LocalLDAPObjectStoreFactories.POOL.getDN(detailPO.getObjectId()));
      final Set<MachineInformation> machineInfos = poolInfo.getMachines();
      if (machineInfos != null && !machineInfos.isEmpty()) {
         final MachineInformation machineInfo = machineInfos.iterator().next();
         detailData.uemAgentVersion = machineInfo.getUEMAgentVersion();

         final List<String> avmEndpointsList = machineInfo.getAVMEndpoints();
         String[] avmEndpoints;
         // A null endpoint list leaves avmEndpoints unset, while an empty list yields an empty
         // array.
         if (avmEndpointsList != null) {
            avmEndpoints = new String[avmEndpointsList.size()];
            avmEndpoints = avmEndpointsList.toArray(avmEndpoints);
            detailData.avmEndpoints = avmEndpoints;
         }

         // populate supported domains
         detailData.supportedDomains =
               getSupportedDomains(detailPO.getObjectId());
      }
   }

   /**
    * Takes the first machine's trusted domains minus the machine's own name upper-cased. Example:
    * machine "vm01" with trusted ["CORP","VM01"] gives ["CORP"]. It returns null when the pool has
    * no machines or the machine reports no list.
    */
   private static String[] getSupportedDomains(final String objectId) {
      final PoolInformation poolInfo =
            DesktopTracker.getInstance().getPoolInformation(
                  LocalLDAPObjectStoreFactories.POOL.getDN(objectId));
      final Set<MachineInformation> machineInfos = poolInfo.getMachines();
      String[] domains = null;

      if (machineInfos != null && !machineInfos.isEmpty()) {
         // The SupportedDomains of just one machine of the pool are used.
         final MachineInformation machineInfo = machineInfos.iterator().next();
         final List<String> domainList = machineInfo.getTrustedDomains();
         if (domainList != null) {
            domainList.remove(machineInfo.getName().toUpperCase());
            domains = new String[domainList.size()];
            domains = domainList.toArray(domains);
         }
      }
      return domains;
   }

   /**
    * Returns one entry per spec, at the same index; a null spec yields a null entry. Each entry
    * carries error codes rather than throwing, except for an unknown pool id. VM names are
    * deduplicated across the request case-insensitively and usernames exactly. When a pool id is
    * given, users already owning a machine in it are flagged.
    */
   public Desktop.ManualVirtualMachineData[] validateVmNamesInfo(
         final Desktop.ManualVirtualMachineDefinition manualVirtualMachineDefinition) {

      final Set<String> vmnames = new HashSet<String>();
      final Set<String> usernames = new HashSet<String>();
      final ADUtil adutil = new ADUtil(apiCtx);
      final DesktopId desktopId = manualVirtualMachineDefinition.getId();
      final Desktop.ManualVirtualMachineData[] manualVirtualMachineDataList =
         new Desktop.ManualVirtualMachineData[manualVirtualMachineDefinition.manualVirtualMachinesSpec.length];

      final boolean isNonPersistentDesktop = BooleanUtils.isTrue(manualVirtualMachineDefinition.isNonPersistentDesktop);
      ChangeTrackingSet<String> members = null;
      // Only for persistent pools edit, we need desktopId. For new pool creation and a non-persistent pool there wont be
      // any desktopId.
      if (null != desktopId && !isNonPersistentDesktop) {
         DALObjectStore.DALPartialObject po = null;
         DesktopIdX desktopIdX = null;
         try {
            desktopIdX = new DesktopIdX(desktopId);
            final String desktopCN = desktopIdX.getInternalId();
            po = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY
                  .getObjectStore(apiCtx.getDALContext()).get(desktopCN);
         } catch (final ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(desktopIdX,
                  "Requested desktop for validation, does not exists");
         } catch (final Exception e) {
            log.warn("Invalid DesktopId, does not exists");
            throw FaultUtil.createInvalidArgument(
                  this.manualVmDefinitionCName.id.cname(), "Invalid desktopId, does not exists", e);
         }
         members =
               (ChangeTrackingSet<String>) po.get(
                     LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
      }

      final Desktop.ManualVirtualMachinesSpec[] manualVmSpec =
         manualVirtualMachineDefinition.manualVirtualMachinesSpec;
      Set<MachineInformation> machines = null;
      // Machines are loaded whenever an id is given, including for non-persistent pools. Their
      // usernames are cleared below, though, so the owner check never runs for them.
      if (desktopId != null) {
         final String desktopCN = new DesktopIdX(desktopId).getInternalId();
         final DesktopTracker tracker = DesktopTracker.getInstance();
         final PoolInformation poolInformation = tracker.getPoolInformationByCn(desktopCN);

         machines = poolInformation.getMachines();
      }

      for (int specIndex = 0; specIndex < manualVmSpec.length; specIndex++) {

         if (null == manualVmSpec[specIndex]) {
            manualVirtualMachineDataList[specIndex] = null;
         } else {
            final Desktop.ManualVirtualMachinesSpec spec = manualVmSpec[specIndex];

            manualVirtualMachineDataList[specIndex] = new Desktop.ManualVirtualMachineData();
            final Desktop.ManualVirtualMachineData manualVirtualMachineData =
               manualVirtualMachineDataList[specIndex];

            final ArrayList<String> errors = new ArrayList<>();
            final String machineName = spec.getMachineName();
            // Name checks run in order and only the first failure is recorded. Length is measured
            // in UTF-8 bytes, so eight two-byte characters (16 bytes) give VM_NAME_TOO_LONG even
            // though there are only 8 characters.
            try {
               if (null == machineName) {
                  errors.add("INVALID_VM_NAME");
               } else if (machineName.getBytes("UTF-8").length > 15) {
                  errors.add("VM_NAME_TOO_LONG");
               } else if (!DesktopManagerUtil.validateOnRequestVmName(machineName)) {
                  errors.add("INVALID_VM_NAME");
               } else if(vmnames.contains(machineName.toLowerCase())) {
                  errors.add("DUPLICATE_VM_NAME");
               } else {
                  // check if a duplicate machine name exists in adam, case in-sensitive

                  AttrFilter nameFilter = AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.MACHINE_INFO_NAME, machineName);
                  // A case-insensitive match against existing machines adds DUPLICATE_VM_NAME, but
                  // the name is still recorded below, so a later repeat in the request is flagged
                  // too.
                  if (machineObjectStore.countWithFilter(nameFilter) > 0) {
                     errors.add("DUPLICATE_VM_NAME");
                  }

                  if (!StringUtils.isEmpty(machineName)
                        && !vmnames.contains(machineName.toLowerCase())) {
                     vmnames.add(machineName.toLowerCase());
                  }
               }
            } catch (UnsupportedEncodingException e) {
               log.warn("Unsupported encoding for machineName: " + machineName);
               errors.add("INVALID_VM_NAME");
            }
            if (null != machineName) {
               // The name is echoed lower-cased even when errors were recorded for it.
               manualVirtualMachineData.setVmName(machineName.toLowerCase());
            }

            String username = spec.getUserName();
            UserOrGroupId userId = null;
            // For non-persistent pools no user fields are set and no username error can occur.
            if (isNonPersistentDesktop) {
               // Do not validate username if desktop is non-persistent.
               username = null;
            }
            if (username != null) {
               String updatedUsername = null;
               if (StringUtils.isEmpty(username)) {
                  errors.add("INVALID_USER_NAME");
               } else if(usernames.contains(username)) {
                  errors.add("DUPLICATE_USER_NAME");
               } else {
                  // Split username into user and domain
                  String user = username;
                  String domain = "";
                  if(username.contains("\\")) {

                     final String [] parts = username.trim().split("\\\\", 2);
                     // user name is not valid
                     if ( (StringUtils.isEmpty(parts[0])) ||
                           (StringUtils.isEmpty(parts[1])) ) {
                        log.error("Invalid username : " + username);
                        errors.add("INVALID_USER_NAME");
                        manualVirtualMachineData.setManualVirtualMachineErrors(errors.toArray(new String[errors.size()]));
                        manualVirtualMachineData.setUserName(username);
                        continue;
                     }

                     user = parts[1];
                     domain = parts[0];
                  }

                  // exact match user in active dir, to check if the username is valid
                  final DirectoryQueryParams.MatchType userMatchType = DirectoryQueryParams.MatchType.Exact;
                  // The exact-match directory query must return exactly one user or group for the
                  // name to be accepted.
                  final DirectoryQueryParams queryParams =
                        new DirectoryQueryParams(true, true, user, userMatchType, "", null, domain);
                  final List<ADUserOrGroup.ADUserOrGroupSummaryView> retVals = adutil
                        .queryUserOrGroupSummaryViewsFromAD(queryParams);

                  // username is not valid
                  if (retVals.size() != 1) {
                     if (retVals.size() > 1) {
                        log.warn("More than one user exists with this username");
                     }
                     errors.add("INVALID_USER_NAME");
                     manualVirtualMachineData.setManualVirtualMachineErrors(errors.toArray(new String[errors.size()]));
                     manualVirtualMachineData.setUserName(username);
                     continue;
                  }
                  final ADUserOrGroup.ADUserOrGroupSummaryView result = retVals.get(0);
                  // The directory display name replaces the typed username in the output, and the
                  // SID is returned alongside it.
                  updatedUsername = result.getBase().getDisplayName();
                  userId = result.getId();
                  manualVirtualMachineData.setSid(result.getBase().getSid());

                  String userSid = null;
                  // Each machine in the pool already owned by this SID adds DUPLICATE_USER_NAME,
                  // so a user owning two machines gets the code twice.
                  if (machines != null) {
                     UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
                     userSid = userIdX.getInternalId();
                     for (final MachineInformation machineInformation : machines) {
                        if (machineInformation.getOwnerSid() != null && 
                              machineInformation.getOwnerSid().equals(userSid)) {
                           // user is already paired with a vm in the pool
                           errors.add("DUPLICATE_USER_NAME");
                        }
                     }
                  }
                  // Recorded even when an owner conflict was found, so a repeat of the same
                  // username later in the request is flagged as a duplicate.
                  if (!usernames.contains(username)) {
                     usernames.add(username);
                  }
               }
               // updatedUsername stays null only for the empty-name and duplicate-name cases,
               // which echo the raw name.
               if (null != updatedUsername) {
                  manualVirtualMachineData.setUserName(updatedUsername);
               } else {
                  manualVirtualMachineData.setUserName(username);
               }
            }

            // Reached only when no username branch used continue; an entry may end with an empty
            // error array, meaning it passed.
            manualVirtualMachineData.setManualVirtualMachineErrors(errors.toArray(new String[errors.size()]));
         }
      }
      return manualVirtualMachineDataList;
   }

   /**
    * API to list desktops compatible with GE
    *
    * @param geId
    * @return desktops compatible with GE id supplied
    */
   public Desktop.DesktopSummaryView[] listGECompatibleDesktops(final GlobalEntitlementId geId) {
      // The GE is fetched first, so an unknown GE fails before any pool is read. Candidates are
      // pools whose summary has no global entitlement, and each non-deleting candidate needs its
      // full DesktopInfo for the compatibility check. Result order follows the query results.
      final GlobalEntitlementManager geManager = new GlobalEntitlementManager(apiCtx);
      final GlobalEntitlement.GlobalEntitlementInfo geInfo = geManager.get(geId);

      final DesktopRetrievalManager desktopRetrievalManager =
            new DesktopRetrievalManager(apiCtx);

      log.trace("GE id: {}", geId);
      log.trace("GE name: {}", geInfo.base.displayName);
      // The query returns untyped results; each element is cast to DesktopSummaryView below
      // because the query is built on that type.
      final Object[] desktopSummaryViews = fetchDesktopsNotAssociatedWithAnyGE();

      if (desktopSummaryViews!= null && desktopSummaryViews.length>0) {

         final List<Desktop.DesktopSummaryView> desktopPoolList = new ArrayList<>();

         for (final Object obj : desktopSummaryViews) {
            final Desktop.DesktopSummaryView desktopSummaryView = (Desktop.DesktopSummaryView) obj;

            // do not list the pools which are deleting
            if (!desktopSummaryView.desktopSummaryData.deleting) {
               final Desktop.DesktopInfo desktopInfo = desktopRetrievalManager.get(desktopSummaryView
                     .getId());
               log.trace("Pool id: {}", desktopSummaryView.getId());
               log.trace("Pool name: {}", desktopSummaryView.desktopSummaryData.displayName);
               final GEDesktopCompatibilityUtil compatibilityUtil =
                     new GEDesktopCompatibilityUtil(geInfo, desktopInfo, apiCtx);
               if (compatibilityUtil.validateCompatibility()) {
                  desktopPoolList.add(desktopSummaryView);
               }
            }
         }
         return desktopPoolList.toArray(new Desktop.DesktopSummaryView[desktopPoolList.size()]);
      } else {
         // return an empty array when no desktops are found
         return new Desktop.DesktopSummaryView[0];
      }
   }

   /**
    * Returns a list of Desktop Pools that are not associated with any GE
    */
   private Object[] fetchDesktopsNotAssociatedWithAnyGE() {
      // Runs the query with this manager's context, so the results are whatever QueryManager
      // returns for that caller.
      final QueryManager queryManager = new QueryManager(apiCtx);
      final QueryResults queryResults = queryManager.query(createQueryDef());
      return queryResults.getResults();
   }

   /**
    * Creates the query definition for desktops not associated with any GE
    */
   private QueryDefinition createQueryDef() {
      // The query targets DesktopSummaryView, so the filter member name below is a path inside
      // that view's data.
      final TypeName queryEntityType =
            VmodlTypeMap.Factory.getTypeMap()
                  .getVmodlType(Desktop.DesktopSummaryView.class).getTypeName();

      // Creating filter on global entitlement
      final QueryFilter.Equals geIsNullFilter = new QueryFilter.Equals();
      // Matches summaries whose globalEntitlement is null, meaning pools not linked to any GE.
      geIsNullFilter.setMemberName("desktopSummaryData.globalEntitlement");
      geIsNullFilter.setValue(null);

      // The single equality filter is wrapped in an And of one element.
      final QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[] {geIsNullFilter});

      final boolean countOnly = false;
      final int skip = 0;
      // Passed as they stand with no sort (the null argument); only the batch size of 1000 is set
      // to a non-zero value.
      final int limit = 0;
      final int batchSize = 1000;
      final QueryDefinition queryDfn =
            new QueryDefinition(queryEntityType, filter, null, countOnly, skip, limit, batchSize);
      return queryDfn;
   }

   /**
    * Discover the applications installed on a specified instance of Desktop.
    *
    * @param desktopId
    *           the id of the instance of Desktop to be discovered.
    * @return an array of {@link Application.ApplicationDiscoveryData}
    */
   public Application.ApplicationDiscoveryData[] discoverInstalledApplications(final DesktopId desktopId) {
      // Checks POOL_VIEW, then requires at least one machine DN under the pool before contacting
      // discovery. An empty pool gives NO_MACHINES_IN_DESKTOP, a null discovery result is returned
      // as null, and discovery exceptions become faults with their own error codes.
      PermissionUtil.enforceEntityPrivilege(apiCtx, desktopId, AdminPrivilege.POOL_VIEW,
      "Insufficient privilege to discover installed applications in Desktop");

      final DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      final String desktopCN = desktopIdX.getInternalId();
      final String desktopDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopCN);

      final Set<String> machineDNs = desktopManagerUtil.getMachineDNs(desktopDN);
      if (machineDNs.size() == 0) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.NO_MACHINES_IN_DESKTOP.name(),
               "Cannot discover installed applications since Desktop has no " +
               "machines. Desktop Id: %s", desktopIdX.getInternalId()
               );
      }

      try {
         final ApplicationDiscoverySupport appDiscovery = ApplicationDiscoverySupport.getInstance();

         final List<InstalledApplication> installedApplicationList =
               appDiscovery.listApplicationsOnServerGroup(desktopDN);

         if(installedApplicationList == null) {
            return null;
         }
         return populateDiscoveredApplicationBaseList(desktopIdX, installedApplicationList, apiCtx);
      } catch (final NoServersAvailableException e) {

         throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.SERVER_NOT_AVAILABLE.name(),
               desktopIdX,
               "Desktop %s has no servers available for application discovery",
               desktopIdX.getInternalId());
      } catch (final ApplicationDiscoveryException e) {
         final String errorMessage =
               "ApplicationDiscoveryException while trying to discover " +
               "installed applications on " + desktopIdX.getInternalId();
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.APPLICATION_DISCOVERY_FAILED.name(),
               errorMessage, e);
      }
   }

   /**
    * Map the list returned by {@link ApplicationDiscoverySupport#listApplicationsOnServerGroup(String)}
    * to the object model of Application.
    *
    * @param desktopIdX
    *           the id of the desktop to be discovered.
    * @param installedApplicationList
    *           applications installed on the target desktop.
    * @param context
    *           api context of caller.
    * @return an array of {@link Application.ApplicationDiscoveryData} objects.
    *         Return an empty array if installedApplicationList is empty.
    */
   private static Application.ApplicationDiscoveryData[] populateDiscoveredApplicationBaseList(final DesktopIdX desktopIdX,
                                                                                   final List<InstalledApplication> installedApplicationList,
                                                                                   final ViewAPIContext context) {
      // Produces one entry per installed application in list order; an empty list gives an empty
      // array. Icon ids are gathered by executable path, so a later app with the same path
      // replaces an earlier one's icons. ConcurrentHashMap rejects null keys, so any app with
      // icons needs an executable path.
      final Application.ApplicationDiscoveryData[] appDataList =
            new Application.ApplicationDiscoveryData[installedApplicationList.size()];
      int index = 0;

      final Map<String, List<String>> iconsByAppMap = new ConcurrentHashMap<String, List<String>>();
      for (final InstalledApplication installedApp : installedApplicationList) {

         final Application.ApplicationDiscoveryData appData =
               new Application.ApplicationDiscoveryData();
         appData.executionData =
               new Application.ApplicationExecutionData();
         appData.executionData.executablePath = installedApp.getExecutablePath();
         appData.executionData.publisher = installedApp.getPublisher();
         appData.executionData.version = installedApp.getVersion();
         appData.name = installedApp.getDisplayName();
         appData.executionData.desktop = desktopIdX;
         final List<String> iconIds = installedApp.getIconIds();
         // getIconIds is dereferenced directly, so the list must be non-null; only non-empty lists
         // are kept.
         if (!iconIds.isEmpty()){
            iconsByAppMap.put(appData.executionData.executablePath, iconIds);
         }

         final Map<String, String> extensions = installedApp.getExtensions();
         if (extensions != null) {
            // The array is sized from the map and filled in the map's iteration order. An empty or
            // null description leaves the field unset.
            final Application.FileTypeData[] fileTypes = new Application.FileTypeData[extensions.size()];

            int i = 0;
            for (final Map.Entry<String, String> extension : extensions.entrySet()) {
               final Application.FileTypeData fileTypeData = new Application.FileTypeData();
               fileTypeData.fileType = extension.getKey();
               if (!StringUtils.isEmpty(extension.getValue())) {
                  fileTypeData.description = extension.getValue();
               }
               fileTypes[i++] = fileTypeData;
            }
            appData.executionData.fileTypes = fileTypes;
         }

         // A null other-file-type list leaves otherFileTypes unset; an empty one gives an empty
         // array.
         final List<OtherFileType> otherFileTypes = installedApp.getOtherFileTypes();
         if (otherFileTypes != null) {
            final Application.OtherFileTypeData[] otherFileTypesData = new Application.OtherFileTypeData[otherFileTypes.size()];

            int i = 0;
            for (final OtherFileType otherFileType : otherFileTypes) {
               final Application.OtherFileTypeData otherFileTypeData = new Application.OtherFileTypeData();
               otherFileTypeData.type = otherFileType.getType();
               otherFileTypeData.name = otherFileType.getValue();
               otherFileTypeData.description = otherFileType.getFriendlyName();
               otherFileTypesData[i++] = otherFileTypeData;
            }
            appData.executionData.otherFileTypes = otherFileTypesData;
         }

         appDataList[index++] = appData;
         final ApplicationIconHashContext iconHashContext =
               new ApplicationIconHashContext(context);
         iconHashContext.addIconHashes(desktopIdX, iconsByAppMap);
      }
      return appDataList;
   }

   /**
    * Verify if the installed applications are still on the machines of a desktop.
    *
    * @param desktopId
    *           Desktop Id
    * @param appExePaths
    *           full paths of the application executables
    * @return Return an array of MissingApplicationInstallationData objects.
    *         Return null if no verification results are available, or if every
    *         application is properly installed on all machines of the desktop.
    */
   public Desktop.MissingApplicationInstallationData[] validateInstalledApplications(final DesktopId desktopId,
                                                                             final String[] appExePaths) {
      // Checks POOL_VIEW, then picks how machines are listed. View Composer and instant-clone
      // pools use the automated-pool listing, others all machine DNs, and the same flag is passed
      // to verification. A null or empty machine set fails with invalid request.
      PermissionUtil.enforceEntityPrivilege(apiCtx, desktopId, AdminPrivilege.POOL_VIEW,
      "Insufficient privilege to validate installed applications in Desktop");

      final DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      final String desktopCN = desktopIdX.getInternalId();
      final String desktopDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopCN);

      final DesktopManagerUtil managerUtil = new DesktopManagerUtil(apiCtx.getDALContext(), desktopIdX);
      Set<String> machineDNs = null;
      if (!managerUtil.isViewComposerSourceType() && !managerUtil.isInstantCloneEngineSourceType()) {
         machineDNs = managerUtil.getMachineDNs(desktopDN);
      } else {
         machineDNs = managerUtil.getMachinesForAutomatedVdiPool(desktopDN);
      }

      //machineDNs == null indicates a failure during retrieval of machines for the pool.
      //size = 0 indicates that there are no machines in the pool.
      if (machineDNs == null || machineDNs.size() == 0) {
         throw FaultUtil.createInvalidRequest("Cannot discover installed applications since either Desktop has no " +
               "registered Machine or failed to list the Machines. " +
               "Desktop Id: %s", desktopIdX.getInternalId()
               );
      }
      // Paths are passed to verification in caller order, but the result order comes from the map
      // iteration below.
      final List<String> applicationPaths = Arrays.asList(appExePaths);
      try {
         final ApplicationDiscoverySupport appDiscovery = ApplicationDiscoverySupport.getInstance();

         final Map<String, Map<String, ApplicationDiscovery.VerificationResult>> verificationResults =
               appDiscovery.verifyApplicationsOnServerGroup(desktopDN,
                     applicationPaths, managerUtil.isViewComposerSourceType() || managerUtil.isInstantCloneEngineSourceType());

         if(verificationResults == null) {
            return null;
         }

         // Inverts per-machine results into a map from each missing app to its machines. Only an
         // explicit false counts as missing, and null is ignored. Example: machine A reports app1
         // false and app2 true, machine B reports app1 false, giving app1 mapped to [A, B].
         final Map<String, List<String>> missingAppToServerDNsMap = new HashMap<String, List<String>>();

         for (final String machineDN : verificationResults.keySet()) {
            final Map<String, ApplicationDiscovery.VerificationResult> appResults = verificationResults.get(machineDN);
            for (final String appExePath : appResults.keySet()) {
               final Boolean result = appResults.get(appExePath).getInstalled();
               if (result != null && result == false) {
                  List<String> serverDNs = missingAppToServerDNsMap.get(appExePath);
                  if (serverDNs == null) {
                     serverDNs = new ArrayList<String>();
                     missingAppToServerDNsMap.put(appExePath, serverDNs);
                  }
                  serverDNs.add(machineDN);
               }
            }
         }

         // No missing installation returns null, the same as when verification produced no
         // results.
         if (missingAppToServerDNsMap.size() == 0) {
            return null;
         }

         // One entry per missing app, ordered by HashMap key iteration rather than by the input
         // path order.
         int index = 0;
         final Desktop.MissingApplicationInstallationData[] missingDataArray =
               new Desktop.MissingApplicationInstallationData[missingAppToServerDNsMap.size()];
         for (final String appExePath : missingAppToServerDNsMap.keySet()) {

            final List<String> serverDNs = missingAppToServerDNsMap.get(appExePath);
            final String[] machineNames = new String[serverDNs.size()];

            int i = 0;
            for (final String serverDN : serverDNs) {
               // Each machine DN is reduced to its CN for the output.
               final String machineName =
                     LocalLDAPObjectStoreFactories.MACHINE.getObjectId(serverDN);
               machineNames[i++] = machineName;
            }

            final Desktop.MissingApplicationInstallationData missingData = new Desktop.MissingApplicationInstallationData();
            missingData.applicationExePath = appExePath;
            missingData.machineNames = machineNames;
            missingDataArray[index++] = missingData;
         }
         return missingDataArray;
      } catch (final ApplicationDiscoveryException e) {
         throw FaultUtil.createUnexpectedFault("ApplicationDiscoveryException while trying to validate " +
               "installed applications on " + desktopIdX.getInternalId(), e);
      }
   }

   /**
    * Method which decides the "imageSource" for an automated farm.
    * 1. If the current image has an image management stream, the image source is the IMAGE CATALOG
    * 2. The same applies when the pending image has an image management stream
    * 3. For the rest of the cases we say that the image source is virtual center
    *
    * @param objectId  the objectId (CN) of the pool
    * @return the imageSource of an automated farm (could be null)
    */
   private static String getAutomatedFarmImageSource(final String objectId) {
      // Returns null for a pool the tracker does not know or one that is not an automated farm,
      // which leaves the caller's image source unchanged. Example: no current image and a pending
      // image with a stream id gives IMAGE_CATALOG, while neither carrying a stream id gives
      // VIRTUAL_CENTER.
      final PoolInformation poolInfo =
            DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(objectId));
      if (poolInfo == null || !poolInfo.isAutomatedFarm()) {
         return null;
      }

      if ((poolInfo.getCurrentImage() != null && poolInfo.getCurrentImage().getImageManagementStreamId() != null)
            || (poolInfo.getPendingImage() != null && poolInfo.getPendingImage().getImageManagementStreamId() != null)) {
         // a desktop image from imageManagement is used
         return "IMAGE_CATALOG";
      }
      // no image stream is setup for this farm
      return "VIRTUAL_CENTER";
   }
}
