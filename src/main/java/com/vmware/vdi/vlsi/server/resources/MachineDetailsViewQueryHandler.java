/*
 * Answers machine details queries over a DALObjectStore, turning each matching stored machine into
 * a Machine.MachineDetailsView enriched with pool, session, virtual center, image management and
 * assigned user data. setup runs once per query: it expands a group filter into per-user filters,
 * adds the folder privilege restriction, rewrites user-id filters and caches the API context,
 * session store and stream and tag maps in instance fields. buildResult reads those fields for
 * every matching object, so setup must run before any result is built. doPostProcessing receives
 * the collected results and resolves assigned user display names for all of them in one pass.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.SecurityPrincipal;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.PoolType;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MachineDetailsViewQueryHandler extends DALQueryHandler<Machine.MachineDetailsView> {
   /**
    * Context captured in setup. It supplies the DAL context for stores and pool lookups, the VDI
    * context for group membership queries and the caller used for pool privilege checks.
    */
   private ViewAPIContext apiCtx;

   private static final ViewAPIContext.Key<Map<ImageManagementStreamId, ImageManagementStream.ImageManagementStreamInfo>> STREAM_MAP_KEY = new ViewAPIContext.Key();
   private static final ViewAPIContext.Key<Map<ImageManagementTagId, ImageManagementTag.ImageManagementTagInfo>> TAG_MAP_KEY = new ViewAPIContext.Key();
   /**
    * Stream and tag info by id, loaded once per query in setup so each row turns its current and
    * pending image management ids into names with plain map lookups.
    */
   private Map<ImageManagementTagId, ImageManagementTag.ImageManagementTagInfo> tagMap = null;
   private Map<ImageManagementStreamId, ImageManagementStream.ImageManagementStreamInfo> streamMap = null;

   /**
    * One util instance serves both the base handler, through the constructor, and the attribute
    * copy in buildResult, so both use the same mapping.
    */
   private static final com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineDetailsViewUtil MACHINE_DETAILS_VIEW_UTIL = new com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineDetailsViewUtil();
   /**
    * Set in setup from the DAL context; populateSessionData resolves each machine's referenced
    * session id against it.
    */
   private DALObjectStore sessionStore;
   /**
    * Group taken from a top-level DUMMY_GROUP_ID equals filter, or null; buildResult copies it
    * onto every result of the query.
    */
   private UserOrGroupId groupId;

   private static final Logger log = Logger.getLogger(MachineDetailsViewQueryHandler.class);

   public MachineDetailsViewQueryHandler() {
      // Pairs the base handler with the details-view util and MACHINE_DV_ENTITY, the same pair
      // buildResult uses to copy stored attributes.
      super(MACHINE_DETAILS_VIEW_UTIL, MachineEntityDefinition.MACHINE_DV_ENTITY);

   }

   /**
    * Rewrites value filters on MACHINE_DV_USER_IDS into filters on MACHINE_USER_OR_GROUP_IDS;
    * every other value filter is returned unchanged.
    */
   static private class MachineDetailsViewAttrFilterWalker extends DALAttrFilterWalker {

      @SuppressWarnings("unchecked")
      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter) {
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         if (attrDefn.equals(MachineEntityDefinition.MACHINE_DV_USER_IDS)) {
            // The list value becomes a set, dropping duplicates, and only EQUALS stays Equals
            // while any other kind becomes Contains. For example, a CONTAINS filter with [u1, u2,
            // u1] becomes Contains on {u1, u2}.
            Set<UserOrGroupId> userOrGroupIdSet = new HashSet<UserOrGroupId>((List<UserOrGroupId>) filter.getValueFilter().getValue());
            return filter.getFilterKind() == AttrFilter.AttrFilterKind.EQUALS ? AttrFilter.Equals(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS, userOrGroupIdSet)
            : AttrFilter.Contains(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS, userOrGroupIdSet);
         }
         return filter;
      }
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // A group filter is expanded into filters on the assigned users that are members of the group.
      AttrFilter filter = ctx.getFilter();
      // Only a filter that is itself an EQUALS on DUMMY_GROUP_ID yields a value; a group condition
      // nested inside an And or Or gives null here, and groupId is cleared.
      Object value = getFilterValue(ctx.getFilter());
      if(value != null) {
         groupId = (UserOrGroupId) value;
         List<AttrFilter> assignedUserFilters = buildAssignedUserFilters(groupId);
         // For a group whose user members are u1 and u2, the filter becomes Or(MACHINE_DV_USER_ID
         // = u1, MACHINE_DV_USER_ID = u2, original group filter); nested groups add no term. The
         // isEmpty check also keeps add from running on the immutable empty list returned when the
         // member lookup fails. In that case the group filter is left as it is.
         if(assignedUserFilters != null && !assignedUserFilters.isEmpty()) {
            assignedUserFilters.add(ctx.getFilter());
            ctx.setFilter(AttrFilter.Or(assignedUserFilters));
         }
      } else {
         // Cleared so a group from an earlier setup on this instance is not echoed onto these
         // results.
         groupId = null;
      }
      // Reads the possibly expanded filter from the context, not the local captured before
      // expansion, and overwrites that local with the privilege-restricted filter.
      filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.DESKTOP_VIEW, MachineEntityDefinition.MACHINE_FOLDERDN, ctx.getFilter(),
              "Insufficient privilege to query Machines");
      MachineDetailsViewAttrFilterWalker filterTransform = new MachineDetailsViewAttrFilterWalker();
      // Applied to the filter that already carries the privilege restriction; the result is what
      // the query runs with.
      filter = filterTransform.transform(filter);
      ctx.setFilter(filter);
      apiCtx = ViewAPIContext.get();
      // The session store and the two maps are read per row by buildResult and
      // populateSessionData, so they are set here before any result is built.
      sessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(apiCtx.getDALContext());
      streamMap = ImageManagementStreamManager.getImageManagementStreamInfoMap(apiCtx.getDALContext());
      tagMap = ImageManagementTagManager.getImageManagementTagInfoMap(apiCtx.getDALContext());
   }

   @Override
   protected Machine.MachineDetailsView buildResult(QueryContext context, DALObjectStore.DALPartialObject po) {
      Machine.MachineDetailsView detailsView = new Machine.MachineDetailsView();
      // Copies the stored machine attributes into a fresh view; every later step fills or
      // overrides individual fields on it.
      MACHINE_DETAILS_VIEW_UTIL.read(detailsView, MachineEntityDefinition.MACHINE_DV_ENTITY, po);

      boolean isAAUEnabled = CommonConfigCache.getInstance().isAAUFeatureEnabled();
      // With the AAU feature disabled, the copied upgrade info is replaced by an empty object.
      if (!isAAUEnabled) {
         detailsView.data.agentUpgradeInfo = new Machine.MachineAgentUpgradeInfo();
      }
      // Must precede populateDesktopData, which passes detailsView.id to fetchDesktopName.
      detailsView.setId(new MachineIdX(po.getObjectId()));

      // Populate desktop name, source and user assignment type.
      populateDesktopData(detailsView);

      // Populate groupId if exists.
      if (groupId != null) {
         detailsView.groupId = groupId;
      }

      // populate session data
      if(po.get(MachineEntityDefinition.MACHINE_DV_SESSION_ID) != null) {
         detailsView.sessionData = new Machine.MachineSessionData();
         // The session stub holds only the id until populateSessionData fills the user fields or
         // reports the session missing.
         detailsView.sessionData.id = (SessionId) po.get(MachineEntityDefinition.MACHINE_DV_SESSION_ID);

         boolean isSessionFound = populateSessionData(detailsView);
         if (!isSessionFound) {
            // the referenced session object does not exist, so drop the reference
            detailsView.sessionData = null;
         }
      }

      // Tests the stored type, before any AWS_CORE override at the end, so machines in an AWS_CORE
      // pool can still receive managed details here.
      if (StringUtils.equals("MANAGED_VIRTUAL_MACHINE", detailsView.data.type)) {
         detailsView.managedMachineDetailsData = new Machine.ManagedMachineDetailsData();
         detailsView.managedMachineDetailsData.virtualCenter = (VirtualCenterId) po.get(MachineEntityDefinition.VIRTUAL_CENTER_ID);
         detailsView.managedMachineDetailsData.inHoldCustomization = (Boolean) po.get(MachineEntityDefinition.MACHINE_HOLD_CUSTOMIZATION_STATE);
         detailsView.managedMachineDetailsData.missingInVCenter = (Boolean) po.get(MachineEntityDefinition.MACHINE_MISSING_IN_VCENTER_STATE);
         detailsView.managedMachineDetailsData.networkLabels = getNetworkLabelData(po);

         // Host, datastore and disk details come from the cached virtual machine; when none is
         // found, these fields stay unset.
         CachedVirtualMachine cachedVM = MachineManagerUtil.getCachedVM(po);
         if (cachedVM != null) {
            String vcId = (String) po.get(MachineEntityDefinition.VC_OBJECTID);
            VcCachingManager vcCache = new VcCachingManager(vcId);
            detailsView.managedMachineDetailsData.hostName = MachineManagerUtil.getHostSystemName(cachedVM, vcCache);
            detailsView.managedMachineDetailsData.datastorePaths = MachineManagerUtil.retrieveDatastores(cachedVM, vcCache);
            if (cachedVM.getVirtualDiskIds() != null) {
               try {
                  // A NotInCacheException leaves virtualDisks unset while the rest of the managed
                  // data is still returned.
                  detailsView.managedMachineDetailsData.virtualDisks = MachineManagerUtil.getVirtualDiskData(vcId, cachedVM);
               } catch (NotInCacheException e) {
                  //ignore
               }
            }
         }

         // The pool's source type, reached through the view's desktop id, decides whether the
         // image and maintenance fields below are filled.
         DesktopManagerUtil desktopManUtil = new DesktopManagerUtil(apiCtx.getDALContext(), new DesktopIdX(detailsView.desktopData.id));
         // only for View Composer and instant clone pools
         if (desktopManUtil.isViewComposerSourceType() || desktopManUtil.isInstantCloneEngineSourceType()) {
            DesktopTracker tracker = DesktopTracker.getInstance();
            // Pool information supplies the fallback base image paths and the pending image state
            // checked further down.
            com.vmware.vdi.desktoptracker.PoolInformation poolInfo = tracker.getPoolInformationByCn(new DesktopIdX(detailsView.desktopData.id).getInternalId());
            // The machine's own base image and snapshot paths win; only when one is absent on the
            // machine does the pool's parent VM or snapshot take its place.
            if (po.get(MachineEntityDefinition.SVI_BASE_IMAGE_PATH) == null) {
               detailsView.managedMachineDetailsData.baseImagePath = poolInfo.getSviVmParentVM();
            } else {
               detailsView.managedMachineDetailsData.baseImagePath = (String) po.get(MachineEntityDefinition.SVI_BASE_IMAGE_PATH);
            }
            if (po.get(MachineEntityDefinition.SVI_BASE_SNAPSHOT_PATH) == null) {
               detailsView.managedMachineDetailsData.baseImageSnapshotPath = poolInfo.getSviVmSnapshot();
            } else {
               detailsView.managedMachineDetailsData.baseImageSnapshotPath = (String) po.get(MachineEntityDefinition.SVI_BASE_SNAPSHOT_PATH);
            }

            detailsView.managedMachineDetailsData.pendingBaseImagePath = (String) po.get(MachineEntityDefinition.SVI_PENDING_BASE_IMAGE_PATH);
            detailsView.managedMachineDetailsData.pendingBaseImageSnapshotPath = (String) po.get(MachineEntityDefinition.SVI_PENDING_BASE_SNAPSHOT_PATH);

            ImageManagementStream.ImageManagementStreamInfo imStreamInfo = null;
            ImageManagementTag.ImageManagementTagInfo imTagInfo = null;

            // An id with no entry in the map leaves the matching name unset; the same holds for
            // the tag and pending lookups below.
            imStreamInfo = streamMap.get(po.get(MachineEntityDefinition.IMAGE_MANAGEMENT_STREAM_ID));
            if (imStreamInfo != null) {
               detailsView.managedMachineDetailsData.setImageManagementStreamName(imStreamInfo.base.name);
            }

            imTagInfo = tagMap.get(po.get(MachineEntityDefinition.IMAGE_MANAGEMENT_TAG_ID));
            if (imTagInfo != null) {
               detailsView.managedMachineDetailsData.setImageManagementTagName(imTagInfo.base.name);
            }

            imStreamInfo = streamMap.get(po.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_STREAM_ID));
            if (imStreamInfo != null) {
               detailsView.managedMachineDetailsData.setPendingImageManagementStreamName(imStreamInfo.base.name);
            }

            imTagInfo = tagMap.get(po.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_TAG_ID));
            if (imTagInfo != null) {
               detailsView.managedMachineDetailsData.setPendingImageManagementTagName(imTagInfo.base.name);
            }

            detailsView.managedMachineDetailsData.operationState = (String) po.get(MachineEntityDefinition.SVI_OPERATION_STATUS);
            detailsView.managedMachineDetailsData.operation = (String) po.get(MachineEntityDefinition.SVI_PENDING_OPERATION);
            detailsView.managedMachineDetailsData.autoRefreshLogOffSetting = (String) po.get(MachineEntityDefinition.SVI_PENDING_AUTO_REFRESH_POLICY);
            detailsView.managedMachineDetailsData.lastMaintenanceTime = (Calendar) po.get(MachineEntityDefinition.SVI_LAST_REFRESH_CALENDAR_TIME);

            detailsView.managedMachineDetailsData.persistentDiskRefIds = (String[]) po.get(MachineEntityDefinition.VM_DATA_DISK_GUIDS);
            // The ids are read first and then dropped when the persistent disk feature is off, so
            // the field is null in that case whatever is stored.
            if (!CommonConfigCache.getInstance().isPersistentDiskFeatureEnabled()) {
               detailsView.managedMachineDetailsData.persistentDiskRefIds = null;
            }

            // Only when the machine has no pending path of its own are the pool's pending parent
            // VM and snapshot shown. They are skipped when a pending image exists and is FAILED or
            // READY_HELD, or when the pool's pending operation holds the parent image. With no
            // pending image at all, the desktopManUtil paths are used.
            if (StringUtils.isEmpty(detailsView.managedMachineDetailsData.pendingBaseImagePath)) {
               com.vmware.vdi.adamwrapper.objects.DesktopPool.Image pendingImage = poolInfo.getPendingImage();
               DesktopPool.ImageState pendingImageState = pendingImage != null ? pendingImage.getParentImageState() : null;

               if (pendingImage != null && (pendingImageState == DesktopPool.ImageState.FAILED || pendingImageState == DesktopPool.ImageState.READY_HELD || poolInfo.getNgvcOperation().isPendingParentImageHeld())) {
                  // don't set pending parent base image path and snapshot path if image path is held or pending image state is FAILED or HELD
               } else {
                  detailsView.managedMachineDetailsData.setPendingBaseImagePath(desktopManUtil.getPendingParentVmPath());
                  detailsView.managedMachineDetailsData.setPendingBaseImageSnapshotPath(desktopManUtil.getPendingParentVmSnapshotPath());
               }
            }

            // The pool-level pending stream and tag are consulted only when the machine supplied
            // no pending stream name. The tag fallback hangs on the same check, so a machine with
            // a pending stream but no pending tag gets no pool-level tag.
            if (StringUtils.isEmpty(detailsView.managedMachineDetailsData.pendingImageManagementStreamName)) {
               imStreamInfo = streamMap.get(desktopManUtil.getPendingImageManagementStream());
               if (imStreamInfo != null) {
                  detailsView.managedMachineDetailsData.setPendingImageManagementStreamName(imStreamInfo.base.name);
               }

               imTagInfo = tagMap.get(desktopManUtil.getPendingImageManagementTag());
               if (imTagInfo != null) {
                  detailsView.managedMachineDetailsData.setPendingImageManagementTagName(imTagInfo.base.name);
               }
            }
         }

         // Creation and clone error data apply to every managed machine, not only to View Composer
         // or instant clone ones.
         detailsView.managedMachineDetailsData.createTime = (Calendar) po.get(MachineEntityDefinition.MACHINE_CREATED_TIME);
         detailsView.managedMachineDetailsData.cloneErrorMessage = (String) po.get(MachineEntityDefinition.MACHINE_CLONE_ERROR);
         detailsView.managedMachineDetailsData.cloneErrorTime = (Calendar) po.get(MachineEntityDefinition.MACHINE_CLONE_ERROR_TIME);

         // Uses the same cached VM looked up above, which may be null at this point.
         detailsView.machineAgentPairingData = MachineManagerUtil.getMachineAgentPairingData(cachedVM);
      }

      // Update the machine type to AWS_CORE_MACHINE if the desktop source is AWS_CORE
      if (StringUtils.equals("AWS_CORE", detailsView.desktopData.source)) {
         detailsView.data.type = "AWS_CORE_MACHINE";
         detailsView.data.awsWorkspaceId = (String) po.get(MachineEntityDefinition.MACHINE_VM_MOID);
      }
      return detailsView;
   }

   /**
    * Turns the stored NIC-to-network-label map into an array of pairs in the map's iteration
    * order; a missing map yields an empty array, never null.
    */
   private Machine.NetworkLabelData[] getNetworkLabelData(DALObjectStore.DALPartialObject po) {
      @SuppressWarnings("unchecked")
      Map<String, String> networkLabelMap = (Map<String, String>) po.get(MachineEntityDefinition.MACHINE_NETWORK_LABEL_MAP);
      List<Machine.NetworkLabelData> networkLabels = new ArrayList<Machine.NetworkLabelData>();
      if (networkLabelMap != null) {
         for (Map.Entry<String, String> networkLabelInfo : networkLabelMap.entrySet()) {
            Machine.NetworkLabelData data = new Machine.NetworkLabelData();
            data.nicName = networkLabelInfo.getKey();
            data.networkLabelName = networkLabelInfo.getValue();
            networkLabels.add(data);
         }
      }
      return networkLabels.toArray(new Machine.NetworkLabelData[networkLabels.size()]);
   }

   @Override
   protected void doPostProcessing(ViewAPIContext ctx, Query.Results results) {
      // Works over the whole result list so populateUserData builds its local display name map
      // once per query rather than once per row.
      if (results.results == null || results.results.isEmpty()) {
         return;
      }

      List<Machine.MachineDetailsView> userDataList = new ArrayList<>();
      for (Object resultObj : results.results) {
         Machine.MachineDetailsView machineDetailsView = (Machine.MachineDetailsView) resultObj;
         // Rows with neither a single nor a multiple assignment have no names to resolve and are
         // left out.
         if (machineDetailsView.data.assignedUser == null && machineDetailsView.data.assignedUsers == null) {
            continue;
         }
         userDataList.add(machineDetailsView);
      }

      if (!userDataList.isEmpty()) {
         populateUserData(userDataList);
      }
   }

   private void populateDesktopData(Machine.MachineDetailsView detailsView) {
      // Name, source, type and user assignment are filled only when the view names a desktop and
      // the caller holds POOL_VIEW on it; otherwise those fields keep whatever the attribute copy
      // set.
      if(detailsView.desktopData != null && detailsView.desktopData.id != null && PermissionUtil.checkEntityPrivilege(apiCtx, detailsView.desktopData.id, AdminPrivilege.POOL_VIEW)) {
         DesktopIdX desktopIdX = new DesktopIdX(detailsView.desktopData.id);
         detailsView.desktopData.name = MachineManagerUtil.fetchDesktopName(desktopIdX.getInternalId(), detailsView.id);
         DesktopTracker tracker = DesktopTracker.getInstance();
         PoolInformation poolInfo = tracker.getPoolInformationByCn(desktopIdX.getInternalId());
         // With no tracker information for the pool, only the name is filled.
         if(poolInfo != null) {
            PoolType poolType = poolInfo.getPoolType();
            detailsView.desktopData.source = DesktopEntityDefinition.getPoolSource(poolType);
            detailsView.desktopData.type = DesktopEntityDefinition.getPoolType(poolType);
            detailsView.desktopData.userAssignment = DesktopEntityDefinition.getPoolAssignment(poolType);
         }
      }
   }

   private boolean populateSessionData(Machine.MachineDetailsView detailsView) {
      // Returns false only when the session store throws ObjectNotFound, which buildResult uses to
      // drop the stale session reference. A null lookup result or a missing id returns true and
      // leaves the user fields unset.
      if(detailsView.sessionData != null && detailsView.sessionData.id != null) {
         SessionIdX sessionId = new SessionIdX(detailsView.sessionData.id);
         DALObjectStore.DALPartialObject sessionPO;
         try {
            sessionPO = sessionStore.get(sessionId.getInternalId());
            if (sessionPO != null) {
               detailsView.sessionData.user = (com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USER_ID);
               detailsView.sessionData.userName = (String) sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
               detailsView.sessionData.sessionProtocol = (String) sessionPO.get(SessionEntityDefinition.CommonSessionAttrDefn.SESSION_PROTOCOL);
            }
         } catch (ObjectNotFound onf) {
            // this typically indicates that there is a stale entry for MACHINE_DV_SESSION_ID
            log.warn("Session data could not be populated for machine: {}, because session id: {} not found.", new Object[]{detailsView.getId().getId(), sessionId.getId()});
            return false;
         }
      }
      return true;
   }

   /**
    * Builds one MACHINE_DV_USER_ID equals filter for each member returned for the group, skipping
    * members that are groups themselves. A failed lookup goes through ADUtil.createFault and
    * returns an immutable empty list, and a null member list gives an empty mutable list; either
    * way setup keeps the plain group filter.
    */
   private List<AttrFilter> buildAssignedUserFilters(UserOrGroupId groupId) {

      DirectoryQueryManager dqm = DirectoryQueryManager.Factory.getInstance();
      List<SecurityPrincipal> sps = null;
      UserOrGroupIdX userIdx = new UserOrGroupIdX(groupId);
      try {
         // Fetch the members of the group.
         sps = dqm.getMemberList(userIdx.getInternalId(), false, apiCtx.getVDIContext());
      } catch (Exception e) {
         ADUtil.createFault(e, "", userIdx, "group");
         return Collections.emptyList();
      }

      List<AttrFilter> filter = new ArrayList<>();
      if(sps != null) {
         for (SecurityPrincipal sp : sps) {
            if (!sp.isGroup()) {
               filter.add(AttrFilter.Equals(MachineEntityDefinition.MACHINE_DV_USER_ID, new UserOrGroupIdX(sp.getId())));
            }
         }
      }
      return filter;
   }

   /**
    * Checks if the attr filter is an equals value filter on the DUMMY_GROUP_ID attribute. If matched,
    * its value is returned.
    * @param filter Attr filter to be passed.
    * @return filter value held by DUMMY_GROUP_ID attr. Null if not found.
    */
   private Object getFilterValue(AttrFilter filter) {
      // A null filter, or a compound filter with no value filter of its own, yields null.
      if (filter == null || filter.getValueFilter() == null) {
         return null;
      }
      AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
      if (!attrDefn.equals(MachineEntityDefinition.DUMMY_GROUP_ID) ||
              !filter.getFilterKind().equals(AttrFilter.AttrFilterKind.EQUALS)) {
         return null;
      }
      return filter.getValueFilter().getValue();
   }

   /**
    * Resolves display names for single and multiple assigned users. Each name comes first from a
    * map filled once from local FSP entries, then from adManager.getBase, and a null name becomes
    * an empty string. Names found through getBase are not added to the map, so a user missing from
    * it is looked up again on every row.
    */
   private void populateUserData(List<Machine.MachineDetailsView> machineDetailsView) {
      Map<UserOrGroupId, String> userOrGroupIdToDisplayNameMap = new HashMap<>();
      ADUserOrGroupManager adManager = new ADUserOrGroupManager(apiCtx);
      adManager.populateDisplayNamesFromLocalFSP(userOrGroupIdToDisplayNameMap);

      for (Machine.MachineDetailsView detailsView : machineDetailsView) {
         // assigned user
         DesktopTracker tracker = DesktopTracker.getInstance();
         PoolInformation poolInfo =  tracker.getPoolInformationByCn(new DesktopIdX(detailsView.desktopData.id).getInternalId());
         // The pool decides which assignment field survives: assignedUser is named only when the
         // pool does not allow multiple assignments, and is cleared otherwise, leaving only
         // assignedUsers.
         if (detailsView.data.assignedUser != null && !poolInfo.isAllowMultipleAssignments()) {
            String assignedUserName = userOrGroupIdToDisplayNameMap.get(detailsView.data.assignedUser);
            if (null != assignedUserName) {
               detailsView.data.assignedUserName = assignedUserName;
            } else {
               detailsView.data.assignedUserName = adManager.getBase(detailsView.data.assignedUser).displayName;
            }
            if (detailsView.data.assignedUserName == null) {
               detailsView.data.assignedUserName = "";
            }
         } else {
            // unset this attribute!
            detailsView.data.assignedUser = null;
         }

         // assigned users
         if (detailsView.data.assignedUsers != null) {
            // assignedUserNames runs parallel to assignedUsers. For [u1, u2] with only u1 in the
            // map, entry 0 takes u1's mapped name, and entry 1 takes u2's directory display name,
            // or "" if that is null.
            int length = detailsView.data.assignedUsers.length;
            String[] assignedUserNames = new String[length];
            for (int i = 0; i < length; i++) {
               String userDisplayName = userOrGroupIdToDisplayNameMap.get(detailsView.data.assignedUsers[i]);
               if (null != userDisplayName) {
                  assignedUserNames[i] = userDisplayName;
               } else {
                  assignedUserNames[i] = adManager.getBase(detailsView.data.assignedUsers[i]).displayName;
               }
               if (assignedUserNames[i] == null) {
                  assignedUserNames[i] = "";
               }
            }
            detailsView.data.assignedUserNames = assignedUserNames;
         }
      }
   }
}
