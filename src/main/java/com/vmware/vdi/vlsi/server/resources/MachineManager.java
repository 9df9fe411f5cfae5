/*
 * Implements the view API's machine operations. It reads machines into info, summary, names and
 * state views, updates fields, and runs reset, restart, rebuild and maintenance. It also deletes
 * and recovers machines, registers them, manages user and alias assignment, and counts machines
 * per state. Reads go through DAL object stores bound to the request context and are enriched from
 * desktop settings, the VC cache, DesktopTracker and the image management managers. Mutations
 * check privileges and held-machine rules first, change a partial object, write it, then send a
 * success or failure event. Bulk methods run the single-item logic per id through a
 * BulkOperationTracker and finish with checkForFault.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.SVIOperationFlags;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.agentautoupgrade.AgentAutoUpgradeTrackerHelper;
import com.vmware.vdi.coreadmin.dc.ScheduledMaintenanceTask;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.IVMControlProvider;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.ldapcontextpool.Util;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.cname.vdi.resources.MachineCName;
import com.vmware.vdi.vlsi.server.ChangeDescription;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DatastorePathIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.users.session.SessionManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.utils.advanced.MachineAdvancedSettingsHandler;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.DatastorePathManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class MachineManager {

  private static final Logger log = Logger.getLogger(MachineManager.class);

  /**
   * Static helpers shared by every manager instance. Each one maps a binding view type onto a DAL
   * entity definition through read. INFO_UTIL also applies update maps and writes values back into
   * a partial object for update().
   */
  private static final com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineInfoUtil INFO_UTIL =
      new com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineInfoUtil();
  private static final com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineSummaryViewUtil SUMMARY_VIEW_UTIL =
      new com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineSummaryViewUtil();
  private static final com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineNamesViewUtil NAMES_VIEW_UTIL =
      new com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineNamesViewUtil();
  private static final com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineStateViewUtil STATE_VIEW_UTIL =
      new com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineStateViewUtil();
  private static final com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.ViewComposerDataUtil VIEW_COMPOSER_DATA_UTIL =
      new com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.ViewComposerDataUtil();
  private static final com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.VirtualCenterDataUtil VC_DATA_UTIL =
      new com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.VirtualCenterDataUtil();
  private static final ViewAPIContext.Key<Map<ImageManagementStreamId, ImageManagementStream.ImageManagementStreamInfo>> STREAM_MAP_KEY =
      new ViewAPIContext.Key<>();
  private static final ViewAPIContext.Key<Map<ImageManagementTagId, ImageManagementTag.ImageManagementTagInfo>> TAG_MAP_KEY =
      new ViewAPIContext.Key<>();
  /**
   * Checks a RegisterSpec before register() hands its fields to RegistrationUtil.
   */
  private static final com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.RegisterSpecUtil REGISTER_UTIL =
      new com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.RegisterSpecUtil();
  /**
   * Creates and sends every machine event in this class, both single events and change events that
   * compare an original info with an updated one.
   */
  private static final ViewAPIEventLogger EVENTS = new ViewAPIEventLogger();

  /**
   * The per-request context. It supplies the DAL context for every store, the caller for privilege
   * checks, the cloud-admin flag and the source of events. All stores below are built from it, so
   * a manager is tied to one context.
   */
  private ViewAPIContext ctx = null;
  /**
   * Each store reads or writes a different attribute set of the same machine objects. The info
   * store serves full reads, delete validation and rebuild; sv and nv serve the summary and names
   * views. The update store serves writes and the user-conflict counts. heldResourcesStore holds
   * the single held-resources record.
   */
  private final DALObjectStore infoObjectStore;
  private final DALObjectStore svObjectStore;
  private final DALObjectStore nvObjectStore;
  private final DALObjectStore updateObjectStore;
  private final IVirtualCenter virtualCenter;
  private final DALObjectStore heldResourcesStore;
  /**
   * Refreshes the local FSP entry of a user after that user is assigned to a machine by update()
   * or assignUsers().
   */
  private ADUtil adUtil;
  /**
   * Name constants; their cname() values are the keys looked up in the update map, and their
   * fields identify arguments in validation errors.
   */
  private static final MachineCName.MachineInfoCName INFO_NAME = new MachineCName.MachineInfoCName();
  /**
   * Argument names used when validateDeleteSpec rejects a DeleteSpec field.
   */
  private static final MachineCName.DeleteSpecCName DELETE_SPEC_CNAME = new MachineCName.DeleteSpecCName();

  /**
   * The VirtualCenter instance is used only by the bulk VC path-clearing step of
   * deleteVCManagedMachines.
   */
  public MachineManager(ViewAPIContext ctx) {
    this.ctx = ctx;
    this.infoObjectStore = MachineEntityDefinition.MACHINE_ENTITY.getObjectStore(ctx.getDALContext());
    this.svObjectStore = MachineEntityDefinition.MACHINE_SV_ENTITY.getObjectStore(ctx.getDALContext());
    this.nvObjectStore = MachineEntityDefinition.MACHINE_NV_ENTITY.getObjectStore(ctx.getDALContext());
    this.updateObjectStore = MachineEntityDefinition.MACHINE_LDAP_UPDATE_ENTITY.getObjectStore(ctx.getDALContext());
    this.virtualCenter = new VirtualCenter();
    this.heldResourcesStore = HeldResourceEntityDefinition.HELD_RESOURCES
            .getObjectStore(ctx.getDALContext());

    adUtil = new ADUtil(ctx);
  }

  public Machine.MachineInfo get(MachineId machineId) {
    // Checks the view privilege before anything else, so a caller without it gets a privilege
    // error even for a machine id that does not exist.
    PermissionUtil.enforceEntityPrivilege(this.ctx, machineId, AdminPrivilege.DESKTOP_VIEW,
    "Insufficient privilege to view machine.");

    try {
      MachineIdX idx = new MachineIdX(machineId);
      DALObjectStore.DALPartialObject po = validateAndGetDALPartialObject(idx, this.infoObjectStore);
      // The catch maps an ObjectNotFound raised while assembling the info, for example from the
      // secondary stores get(po) reads, into the same EntityNotFound the primary lookup produces.
      return get(po);
    } catch (ObjectNotFound ex) {
      throw FaultUtil.createEntityNotFound(machineId, "Unable to find specified Machine.");
    }
  }

  public Machine.MachineSummaryView getSummaryView(MachineId machineId) {
    // Same privilege and lookup order as get(MachineId), but reads through the summary-view store
    // and builds the lighter summary view.
    PermissionUtil.enforceEntityPrivilege(this.ctx, machineId, AdminPrivilege.DESKTOP_VIEW,
      "Insufficient privilege to view machine.");

    try {
      MachineIdX idx = new MachineIdX(machineId);
      DALObjectStore.DALPartialObject po = validateAndGetDALPartialObject(idx, this.svObjectStore);
      return populateSummaryView(po, ctx);
    } catch (ObjectNotFound ex) {
      throw FaultUtil.createEntityNotFound(machineId, "Unable to find specified Machine.");
    }
  }

  /**
   * Static so callers that already hold a summary-view partial object can build the view without a
   * manager. It only reads; the ctx argument is used just to build the DesktopManagerUtil.
   */
  public static Machine.MachineSummaryView populateSummaryView(DALObjectStore.DALPartialObject po,
      ViewAPIContext ctx) {
    Machine.MachineSummaryView summaryView = new Machine.MachineSummaryView();
    summaryView.setId(new MachineIdX(po.getObjectId()));

    SUMMARY_VIEW_UTIL.read(summaryView, MachineEntityDefinition.MACHINE_SV_ENTITY, po);

    summaryView.summaryData = new Machine.SummaryData();

    // The desktop name is looked up by the desktop's internal id and is not stored on the machine
    // object.
    summaryView.base.desktopName = MachineManagerUtil
        .fetchDesktopName(new DesktopIdX(summaryView.base.desktop).getInternalId(), summaryView.id);

    // When the AAU feature flag is off, whatever upgrade info was read is replaced by an empty
    // MachineAgentUpgradeInfo.
    boolean isAAUEnabled = CommonConfigCache.getInstance().isAAUFeatureEnabled();
    if (!isAAUEnabled) {
      summaryView.base.agentUpgradeInfo = new Machine.MachineAgentUpgradeInfo();
    }

    DesktopManagerUtil desktopManUtil =
        new DesktopManagerUtil(ctx.getDALContext(), new DesktopIdX(summaryView.base.desktop));

    // Desktops that allow several users per machine report no single user here; the user read from
    // the store is dropped.
    if (desktopManUtil.isAllowMultipleAssignments()) {
      summaryView.base.user = null;
    }

    // Managed VMs take their VC id from the store and their OS name and architecture from the VC
    // cache. On a cache miss the OS fields keep the values read from the store. Any other type
    // gets its OS string from the stored PM_OS_VERSION.
    if (StringUtils.equals("MANAGED_VIRTUAL_MACHINE", summaryView.base.type)) {
      String vcId = po.get(MachineEntityDefinition.VC_OBJECTID);
      summaryView.summaryData.virtualCenter = new VirtualCenterIdX(vcId);

      CachedVirtualMachine cachedVm = MachineManagerUtil.getCachedVM(po);
      if (cachedVm != null) {
        summaryView.base.operatingSystem = MachineUtil.getVMOperatingSystem(cachedVm);
        summaryView.getBase()
            .setOperatingSystemArchitecture(MachineUtil.getVMOperatingSystemArch(cachedVm));
      }

    } else {
      summaryView.base.operatingSystem =
        MachineUtil.getOSString(po.get(MachineEntityDefinition.PM_OS_VERSION));
    }

    return summaryView;
  }

  /**
   * A missing machine is logged and skipped, so the result can be shorter than ids and positions
   * need not line up with the input. Any other error, such as a privilege failure, stops the whole
   * call.
   */
  public Machine.MachineSummaryView[] getSummaryViews(MachineId[] ids) {
    List<Machine.MachineSummaryView> summaryViews = new ArrayList<>();
    for (int i = 0; i < ids.length; i++) {
      MachineId machineId = ids[i];
      try {
        Machine.MachineSummaryView machineInfo = getSummaryView(machineId);
        summaryViews.add(machineInfo);
      } catch (EntityNotFound ex) {
        log.warn("Machine {} not found. Check if it is deleted/deleting machine.", machineId);
      }
    }
    return summaryViews.toArray(new Machine.MachineSummaryView[summaryViews.size()]);
  }

  /**
   * Only copies the state-view attributes from an existing partial object; it does no privilege
   * check or lookup of its own.
   */
  public static Machine.MachineStateView populateStateView(DALObjectStore.DALPartialObject po) {
    Machine.MachineStateView stateView = new Machine.MachineStateView();
    stateView.setId(new MachineIdX(po.getObjectId()));

    STATE_VIEW_UTIL.read(stateView, MachineEntityDefinition.MACHINE_STV_ENTITY, po);
    return stateView;
  }

  /**
   * Builds the full info from a partial object the caller already fetched; it performs no
   * privilege check. Base fields come from INFO_UTIL, then desktop settings, the VC cache,
   * DesktopTracker and the image managers fill in derived data.
   */
  public Machine.MachineInfo get(DALObjectStore.DALPartialObject po) {
    MachineIdX idx = new MachineIdX(po.getObjectId());
    Machine.MachineInfo result = new Machine.MachineInfo();
    result.id = idx;
    INFO_UTIL.read(result, MachineEntityDefinition.MACHINE_ENTITY, po);

    boolean isAAUEnabled = CommonConfigCache.getInstance().isAAUFeatureEnabled();
    if (!isAAUEnabled) {
      result.base.agentUpgradeInfo = new Machine.MachineAgentUpgradeInfo();
    }

    // read desktop data
    if (result.base.desktop != null) {
      result.base.desktopName = MachineManagerUtil
          .fetchDesktopName(new DesktopIdX(result.base.desktop).getInternalId(), result.id);
    }

    DesktopManagerUtil desktopManUtil =
        new DesktopManagerUtil(ctx.getDALContext(), new DesktopIdX(result.base.desktop));

    if (desktopManUtil.isAllowMultipleAssignments()) {
      result.base.user = null;
    }

    // read managed machine data
    if (StringUtils.equals("MANAGED_VIRTUAL_MACHINE", result.base.type)) {
      result.managedMachineData = new Machine.ManagedMachineData();
      result.managedMachineData.inMaintenanceMode = StringUtils.equals("MAINTENANCE", result.base.basicState);
      result.managedMachineData.createTime =
          po.get(MachineEntityDefinition.MACHINE_CREATED_TIME);
      result.managedMachineData.cloneErrorMessage =
          po.get(MachineEntityDefinition.MACHINE_CLONE_ERROR);
      result.managedMachineData.cloneErrorTime =
          po.get(MachineEntityDefinition.MACHINE_CLONE_ERROR_TIME);

      // cachedVm may be null on a cache miss. getVirtualCenterData copes with that, and the OS
      // fields below are then left as read.
      CachedVirtualMachine cachedVm = MachineManagerUtil.getCachedVM(po);
      result.managedMachineData.virtualCenterData = getVirtualCenterData(po, cachedVm);

      if (cachedVm != null) {
        result.base.operatingSystem = MachineUtil.getVMOperatingSystem(cachedVm);
        result.getBase()
            .setOperatingSystemArchitecture(MachineUtil.getVMOperatingSystemArch(cachedVm));
      }

      // Composer data is filled only for desktops whose source type is View Composer or the
      // instant clone engine; other managed machines keep viewComposerData null.
      if (desktopManUtil.isViewComposerSourceType()
        || desktopManUtil.isInstantCloneEngineSourceType()) {
        result.managedMachineData.viewComposerData = getViewComposerData(po);

        // Persistent disk feature is disabled: clear the disks associated with the machine
        // from the machine view.
        if (!CommonConfigCache.getInstance().isPersistentDiskFeatureEnabled()) {
          result.managedMachineData.viewComposerData.persistentDiskRefIds = null;
        }

        // The pool information is looked up by desktop internal id. It is needed only when the
        // image management data below does not already supply a pending base image path.
        DesktopTracker tracker = DesktopTracker.getInstance();
        PoolInformation poolInfo = tracker.getPoolInformationByCn(
          ((DesktopIdX) po.get(MachineEntityDefinition.MACHINE_INFO_DESKTOP_ID)).getInternalId());

        // For IC pools pending parent details are tracked in IMS.
        if (desktopManUtil.isInstantCloneEngineSourceType()) {
          populateViewComposerDataForImageManagement(po, result.managedMachineData.viewComposerData);
        }

        // Populate pending base image path & new properties only if pending parentVm path
        // is not available in IMS.
        if (StringUtils.isEmpty(result.managedMachineData.viewComposerData.pendingBaseImagePath)) {
          DesktopPool.Image pendingImage = poolInfo.getPendingImage();
          DesktopPool.ImageState pendingImageState =
              pendingImage != null ? pendingImage.getParentImageState() : null;
          if (pendingImage == null || ((pendingImageState != DesktopPool.ImageState.FAILED)
              && (pendingImageState != DesktopPool.ImageState.READY_HELD)
              && !poolInfo.getNgvcOperation().isPendingParentImageHeld())) {
            result.managedMachineData.viewComposerData
                .setPendingBaseImagePath(desktopManUtil.getPendingParentVmPath());
            result.managedMachineData.viewComposerData
                .setPendingBaseImageSnapshotPath(desktopManUtil.getPendingParentVmSnapshotPath());
          }
        }

        // Populate pending image management stream details if pending image details
        // are not set for IC.
        if (StringUtils
            .isEmpty(result.managedMachineData.viewComposerData.pendingImageManagementStreamName)) {
          ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(ctx);
          if (desktopManUtil.getPendingImageManagementStream() != null) {
            ImageManagementStream.ImageManagementStreamInfo imsInfo =
                imsMgr.getStream(desktopManUtil.getPendingImageManagementStream());
            if (imsInfo != null) {
              result.managedMachineData.viewComposerData
                  .setPendingImageManagementStreamName(imsInfo.base.name);
            }
          }

          ImageManagementTagManager imtMgr = new ImageManagementTagManager(ctx);
          if (desktopManUtil.getPendingImageManagementTag() != null) {
            ImageManagementTag.ImageManagementTagInfo imtInfo =
                imtMgr.getTag(desktopManUtil.getPendingImageManagementTag());
            if (imtInfo != null) {
              result.managedMachineData.viewComposerData
                  .setPendingImageManagementTagName(imtInfo.base.name);
            }
          }
        }
      }

      // Read machine agent pairing data
      result.setMachineAgentPairingData(MachineManagerUtil.getMachineAgentPairingData(cachedVm));

      // Whether the machine is held comes from DesktopTracker, not from the stored object.
      result.base.held = DesktopTracker.getInstance().isMachineHeld(po.getObjectId());
    } else {
      // Machines of any other type get their OS string from the stored physical-machine OS version
      // and carry no managed data.
      result.base.operatingSystem =
        MachineUtil.getOSString(po.get(MachineEntityDefinition.PM_OS_VERSION));
      result.managedMachineData = null;
    }

    // Runs after the type-based branch above, so that branch still used the stored type. For these
    // desktops the reported type is replaced, and the workspace id is taken from the VM MOID
    // attribute.
    if (desktopManUtil.isAWSCoreSourceType()) {
      result.base.type = "AWS_CORE_MACHINE";

      // the VM MOID holds the workspace id
      result.base.awsWorkspaceId = po.get(MachineEntityDefinition.MACHINE_VM_MOID);
    }

    return result;
  }

  /**
   * Same skip-on-missing behaviour as getSummaryViews: absent machines are logged and left out of
   * the result, while other errors end the call.
   */
  public Machine.MachineInfo[] getInfos(MachineId[] ids) throws PartialFailureFault {
    List<Machine.MachineInfo> machineInfos = new ArrayList<>();
    for (int i = 0; i < ids.length; i++) {
      MachineId machineId = ids[i];
      try {
        Machine.MachineInfo machineInfo = get(machineId);
        machineInfos.add(machineInfo);
      } catch (EntityNotFound ex) {
        log.warn("Machine {} not found. Check if it is deleted/deleting machine.", machineId);
      }
    }
    return machineInfos.toArray(new Machine.MachineInfo[machineInfos.size()]);
  }

  public Machine.MachineNamesView getMachineNamesView(MachineId machineId) {
    // Unlike get(), there is no catch here; validateAndGetDALPartialObject already turns a missing
    // object into EntityNotFound. The assigned-type check therefore runs twice.
    PermissionUtil.enforceEntityPrivilege(this.ctx, machineId, AdminPrivilege.DESKTOP_VIEW,
    "Insufficient privilege to view machine.");
    MachineIdX idx = new MachineIdX(machineId);
    MachineManagerUtil.enforceAssignedMachineType(idx);
    DALObjectStore.DALPartialObject po = validateAndGetDALPartialObject(idx, this.nvObjectStore);
    return populateMachineNamesView(po, ctx);
  }

  /**
   * Static builder for the names view from a names-view partial object. The desktop name is
   * written to both namesData and base. Host and datastore names are filled only for managed VMs
   * found in the VC cache.
   */
  public static Machine.MachineNamesView populateMachineNamesView(DALObjectStore.DALPartialObject po,
      ViewAPIContext context) {
    Machine.MachineNamesView namesView = new Machine.MachineNamesView();
    namesView.setId(new MachineIdX(po.getObjectId()));

    NAMES_VIEW_UTIL.read(namesView, MachineEntityDefinition.MACHINE_NV_ENTITY, po);

    namesView.namesData = new Machine.NamesData();

    namesView.namesData.desktopName = namesView.base.desktopName = MachineManagerUtil
        .fetchDesktopName(new DesktopIdX(namesView.base.desktop).getInternalId(), namesView.id);

    if (StringUtils.equals("MANAGED_VIRTUAL_MACHINE", namesView.base.type)) {
      namesView.managedMachineNamesData = new Machine.ManagedMachineNamesData();

      CachedVirtualMachine cachedVM = MachineManagerUtil.getCachedVM(po);
      if (cachedVM != null) {
        String vcId = po.get(MachineEntityDefinition.VC_OBJECTID);
        // One VcCachingManager for the machine's VC serves both the host-name lookup and the
        // datastore lookup.
        VcCachingManager vcCache = new VcCachingManager(vcId);

        namesView.managedMachineNamesData.hostName =
            MachineManagerUtil.getHostSystemName(cachedVM, vcCache);
        namesView.managedMachineNamesData.datastorePaths =
            MachineManagerUtil.retrieveDatastores(cachedVM, vcCache);

        namesView.base.operatingSystem =
            MachineUtil.getVMOperatingSystem(cachedVM);
        namesView.getBase()
            .setOperatingSystemArchitecture(MachineUtil.getVMOperatingSystemArch(cachedVM));

      }
    } else {
      namesView.base.operatingSystem =
        MachineUtil.getOSString(po.get(MachineEntityDefinition.PM_OS_VERSION));
    }

    return namesView;
  }

  /**
   * Shared entry point for reads and delete validation. The machine-type check runs before the
   * store read, so an id of the wrong type fails without touching the store, and a missing object
   * becomes EntityNotFound.
   */
  private DALObjectStore.DALPartialObject validateAndGetDALPartialObject(MachineIdX machineIdX,
      DALObjectStore objectStore) {
    MachineManagerUtil.enforceAssignedMachineType(machineIdX);
    try {
      DALObjectStore.DALPartialObject po = objectStore.get(machineIdX.getInternalId());
      return po;
    } catch (ObjectNotFound e) {
      throw FaultUtil.createEntityNotFound(
          machineIdX, "Requested Machine does not exist");
    }
  }

  /**
   * Null means the info carries no managed data. update() treats null as "no maintenance change
   * requested" and only acts on a non-null value.
   */
  private static Boolean getInMaintenanceMode(Machine.MachineInfo info) {
    if (info.managedMachineData == null) {
      return null;
    }
    return info.managedMachineData.inMaintenanceMode;
  }

  /**
   * Reads the attributes of the LDAP update entity. Objects that are not VM instances get
   * managedMachineData cleared, so their maintenance flag reads as null unless the update map
   * supplies one.
   */
  private void read(Machine.MachineInfo info, DALObjectStore.DALPartialObject po) {
    INFO_UTIL.read(info, MachineEntityDefinition.MACHINE_LDAP_UPDATE_ENTITY, po);
    if (!LocalLDAPObjectStoreFactories.VM.isInstance(po)) {
      info.managedMachineData = null;
    }
  }

  /**
   * Checks the user that update() has just written into machinePO, and returns that user's AD
   * summary or null when the machine is left without a user. validateInAD is true only when a new,
   * different user is being set.
   */
  private ADUserOrGroup.ADUserOrGroupSummaryView validateMachineOwner(DALObjectStore.DALPartialObject machinePO,
      DesktopManagerUtil desktopManUtil, boolean validateInAD) {

    // The cloud-managed restriction applies only to a real user change from a non-cloud-admin
    // session. A null context skips it.
    if (ctx != null && !ctx.isCloudAdminSession() && desktopManUtil.isCloudManaged() && validateInAD) {
      throw FaultUtil.createInvalidRequestWithErrorCode(
        ErrorCodes.ERROR_CODES.CM_POOL_MACHINE_USER_ASSIGNMENT_NOT_ALLOWED.name(),
        "Users cannot be assigned to machines belonging to"
          + " desktops managed by Horizon Cloud Services");
    }

    UserOrGroupId user = machinePO.get(MachineEntityDefinition.LDAP_USER_ID);
    // No user means an unassignment. That is accepted before the floating check, so clearing the
    // user on a floating desktop passes.
    if (user == null) {
      return null;
    }

    if (desktopManUtil.isFloatingUserAssignment()) {
      throw FaultUtil.createInvalidRequest("Users cannot be assigned to floating desktops.");
    }

    ADUserOrGroup.ADUserOrGroupSummaryView result = ResourcesUtil.enforceUser(ctx, user,
        INFO_NAME.base.user, validateInAD);

    // the user must not already be assigned another machine in the same desktop
    AttrFilter userFilter =
        AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.ATTR_SIDSTRING,
            (String) machinePO.get(MachineEntityDefinition.ATTR_SIDSTRING));
    AttrFilter desktopFilter =
        AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.DESKTOP_DN,
            (String) machinePO.get(MachineEntityDefinition.DESKTOP_DN));
    AttrFilter machineFilter =
        AttrFilter.Not(AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.CN,
            (String) machinePO.get(MachineEntityDefinition.CN)));
    if (updateObjectStore
        .countWithFilter(AttrFilter.And(new AttrFilter[] {userFilter, desktopFilter, machineFilter})) > 0) {
      throw FaultUtil.createInvalidRequestWithErrorCode(
          ErrorCodes.ERROR_CODES.USER_ALREADY_ASSIGNED.name(),
          "Specified user is already assigned a machine in the desktop.");
    }

    return result;
  }

  /**
   * Does nothing when the requested mode equals the stored MAINTENANCE value. Otherwise it submits
   * a scheduled maintenance task for the VM DN and VC DN. The mode change is carried out by that
   * task, not written here.
   */
  private void updateMaintenanceMode(MachineIdX idX,
      DALObjectStore.DALPartialObject po, boolean requestedMaintenanceMode, String vcDN) {
    boolean inMaintenanceMode =
        (Boolean) po.get(MachineEntityDefinition.MAINTENANCE);

    if (requestedMaintenanceMode != inMaintenanceMode) {
      String vmDN = LocalLDAPObjectStoreFactories.VM.getDN(idX.getInternalId());

      // Only leaving maintenance mode is blocked while an agent upgrade includes this machine;
      // entering is always submitted.
      if (!requestedMaintenanceMode) {
        validateOngoingAgentUpgradeForExitMaintenance(vmDN);
      }

      try {
        ScheduledMaintenanceTask.ScheduledMaintenanceTaskBuilder.submit(vmDN, vcDN,
                requestedMaintenanceMode);
      } catch (ScheduledMaintenanceTask.ScheduledMaintenanceTaskException e) {
        // A task submission failure becomes an unexpected fault. Callers that already wrote other
        // changes, such as update(), keep those changes.
        throw FaultUtil.createUnexpectedFault(e,
            "Failed to enter/exit maintenance mode");
      }
    }
  }

  /**
   * The VM DN is passed through Util.normaliseDN before asking the upgrade tracker whether the
   * machine is part of an existing upgrade.
   */
  private static void validateOngoingAgentUpgradeForExitMaintenance(String vmDN) {
    String normalizedVmDn = Util.normaliseDN(vmDN);
    if (AgentAutoUpgradeTrackerHelper.getInstance().isMachinePartOfExistingUpgrade(normalizedVmDn)) {
      throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.MACHINE_PENDING_AGENT_UPGRADE.name(),
        "Machine cannot be exited from maintenance mode as agent is being upgraded."
        + " Please wait for the upgrade to complete or cancel the upgrade"
        + " to bring the machine out of maintenance mode.");
    }
  }

  /**
   * Sets the owner of every data disk linked to the machine to newUserId; null is written when
   * users are unassigned. Each disk is written through a fresh partial object without being read
   * first, and a disk that no longer exists is skipped. A machine with no disk set does nothing.
   */
  private void updatePersistentDiskAssignments(DALObjectStore.DALPartialObject machinePO, UserOrGroupId newUserId) {
    Set<String> uddIds = machinePO.get(MachineEntityDefinition.VM_DATA_DISK_CNS);
    if (uddIds == null) {
      return;
    }

    DALObjectStore uddObjectStore =
      PersistentDiskEntityDefinition.DATA_DISK_ENTITY.getObjectStore(ctx.getDALContext());

    for (String uddId : uddIds) {
      DALObjectStore.DALPartialObject po = uddObjectStore.createPartialObject(uddId);
      po.set(PersistentDiskEntityDefinition.USER_ID, newUserId);
      try {
        po.write();
      } catch (ObjectNotFound found) {
        // ignore
      }
    }
  }

  /**
   * Applies a map of field changes to a machine and writes them. The order matters: privilege and
   * state checks come first, then the changes go into the partial object, the owner is validated,
   * the object is written, and side effects follow. Exactly one event is sent, either the change
   * event or the failure event.
   */
  public void update(MachineId id, MapEntry[] updates) {
    boolean success = false;
    Machine.MachineInfo originalMachineInfo = new Machine.MachineInfo();
    Machine.MachineInfo updatedMachineInfo = new Machine.MachineInfo();
    DALObjectStore.DALPartialObject po = null;
    MachineIdX idX = null;
    try {
      try {
        idX = new MachineIdX(id);
        // Held machines are rejected before the update map is parsed or any privilege is checked.
        blockOperationIfMachineIsHeld(idX);
        Map<String, Object> updateMap = com.vmware.vdi.vlsi.server.util.Util.mapEntryArrayToMap(updates);

        // enforce required permissions to update specific fields
        if (updateMap.containsKey(INFO_NAME.base.user.cname())) {
          PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_USER_MANAGEMENT,
            "Insufficient privilege to modify user assignments for machine.");
        }

        if (updateMap.containsKey(INFO_NAME.managedMachineData.inMaintenanceMode.cname())) {
          PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_MAINTENANCE,
            "Insufficient privilege to perform maintenance operations.");
        }

        po = this.updateObjectStore.get(idX.getInternalId());

        // A machine not attached to a desktop is reported as not found, as are machines of RDS
        // desktops below.
        if (po.get(MachineEntityDefinition.DESKTOP_DN) == null) {
          throw FaultUtil.createEntityNotFound(
            id, "Unable to find specified machine.");
        }

        DesktopManagerUtil desktopManUtil = new DesktopManagerUtil(ctx.getDALContext(),
          new DesktopIdX(LocalLDAPObjectStoreFactories.POOL
            .getObjectId(po.get(MachineEntityDefinition.DESKTOP_DN))));

        if (desktopManUtil.isRDSType()) {
          throw FaultUtil.createEntityNotFound(
            id, "Unable to find specified machine.");
        }

        // Pools with multiple assignments keep their users in a set managed by assignUsers and
        // unassignUsers, so the single user field cannot be set here.
        if (desktopManUtil.isAllowMultipleAssignments()
            && updateMap.containsKey(INFO_NAME.base.user.cname())) {
          throw FaultUtil.createInvalidRequest("User field cannot be updated for pools supporting multiple assignments");
        }

        // Two separate copies are read from the same object: the original stays untouched for the
        // change event, and the updated one receives the map.
        read(originalMachineInfo, po);
        read(updatedMachineInfo, po);

        // Basic state and VC DN are read through an ad hoc three-attribute entity. Both copies get
        // the same basic state, so it never shows as a changed field. The VC DN is kept for the
        // maintenance task below.
        DALEntityDefinition entity = new DALEntityDefinition(
            MachineEntityDefinition.FACTORY,
            new AttrDefn[] {MachineEntityDefinition.MACHINE_CN, MachineEntityDefinition.MACHINE_INFO_BASIC_STATE,
                    MachineEntityDefinition.MACHINE_VIRTUAL_CENTER_DN});
        DALObjectStore dtStore = entity.getObjectStore(this.ctx.getDALContext());
        DALObjectStore.DALPartialObject getPO = dtStore.get(idX.getInternalId());
        originalMachineInfo.base.basicState = getPO.get(MachineEntityDefinition.MACHINE_INFO_BASIC_STATE);
        updatedMachineInfo.base.basicState = getPO.get(MachineEntityDefinition.MACHINE_INFO_BASIC_STATE);

        INFO_UTIL.update(updatedMachineInfo, updateMap);

        // Captured after the map is applied. It is non-null only if managed data exists on the
        // updated copy, which read() allows only for VM objects unless the map supplies it.
        Boolean requestedMaintenanceMode = getInMaintenanceMode(updatedMachineInfo);

        // Copies the updated values into the partial object. Nothing is stored until po.write(),
        // so the checks below can still reject the update.
        INFO_UTIL.write(updatedMachineInfo,
            MachineEntityDefinition.MACHINE_LDAP_UPDATE_ENTITY, po);

        // Example: re-sending the current user gives false, so the cloud-managed and AD checks are
        // skipped but the duplicate-assignment count still runs. A new non-null user gives true.
        boolean validateInAD = updatedMachineInfo.base.user != null
            && !EntityIdX.equals(originalMachineInfo.base.user, updatedMachineInfo.base.user);
        ADUserOrGroup.ADUserOrGroupSummaryView fspUpdate = validateMachineOwner(po, desktopManUtil,
          validateInAD);

        if (requestedMaintenanceMode != null && !LocalLDAPObjectStoreFactories.VM.isInstance(po)) {
          throw FaultUtil.createInvalidRequest("Only managed machines can be in Maintenance Mode");
        }

        // Written before the hold, disk, FSP and maintenance steps, so a failure in any of those
        // leaves the field changes stored.
        po.write();

        // The new user is passed as a one-element array; putMachineOnHoldIfUserIsHeld ignores a
        // null user and non-instant-clone desktops.
        if (updateMap.containsKey(INFO_NAME.base.user.cname())) {
          putMachineOnHoldIfUserIsHeld(desktopManUtil.isInstantCloneEngineSourceType(),
                  new UserOrGroupId[]{updatedMachineInfo.base.user}, idX, po);
        }

        // update persistent disk assignments if user changes
        if (!EntityIdX.equals(originalMachineInfo.base.user, updatedMachineInfo.base.user)) {
          updatePersistentDiskAssignments(po, updatedMachineInfo.base.user);
        }

        // The machine is already written, so a failed FSP refresh is logged rather than failing
        // the call.
        if (fspUpdate != null) {
          UserOrGroupIdX userIdX = new UserOrGroupIdX(fspUpdate.id);
          try {
            adUtil.updateLocalFSP(userIdX);
          } catch (Exception e) {
            log.error("Unable to update FSP for "
                + userIdX.getInternalId() + " in local LDAP", e);
          }
        }

        if (requestedMaintenanceMode != null) {
          updateMaintenanceMode(idX, po, requestedMaintenanceMode,
                  getPO.get(MachineEntityDefinition.MACHINE_VIRTUAL_CENTER_DN));
        }

      } catch (ObjectNotFound e) {
        throw FaultUtil.createEntityNotFound(
            id, "Unable to find specified machine.");
      }
    } catch (Throwable e) {
      Map<EventAttribute, String> commonAttrs =
          new EnumMap<>(EventAttribute.class);
      if (idX != null) {
        commonAttrs.put(EventAttribute.PROP_MACHINE_ID, idX.getInternalId());
      }
      commonAttrs.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, id.getId());
      commonAttrs.put(EventAttribute.PROP_MACHINE_NAME,
          ViewAPIEventLogger.getName(po, MachineEntityDefinition.DISPLAY_NAME));
      if (success) {
        EVENTS.createAndSendChanges(EventType.VLSI_MACHINE_UPDATED, ctx, commonAttrs, (ServerUtil) INFO_UTIL,
            originalMachineInfo, updatedMachineInfo);
      } else {
        EVENTS.createAndSend(EventType.VLSI_MACHINE_UPDATE_FAILED, ctx, commonAttrs);
      }
      throw e;
    }
    // Reached only when every step succeeded. The change event compares the original and updated
    // infos field by field through INFO_UTIL.
    success = true;
    Map<EventAttribute, String> commonAttrs = new EnumMap<>(EventAttribute.class);
    if (idX != null) {
      commonAttrs.put(EventAttribute.PROP_MACHINE_ID, idX.getInternalId());
    }
    commonAttrs.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, id.getId());
    commonAttrs.put(EventAttribute.PROP_MACHINE_NAME,
        ViewAPIEventLogger.getName(po, MachineEntityDefinition.DISPLAY_NAME));
    if (success) {
      EVENTS.createAndSendChanges(EventType.VLSI_MACHINE_UPDATED, ctx, commonAttrs,
          (ServerUtil) INFO_UTIL, originalMachineInfo, updatedMachineInfo);
    } else {
      EVENTS.createAndSend(EventType.VLSI_MACHINE_UPDATE_FAILED, ctx, commonAttrs);
    }
  }

  /**
   * Combines three sources: the managed-entity store for stored VC data, the network label map,
   * and the cached VM for live details. Live fields stay unset when cachedVM is null.
   */
  private Machine.VirtualCenterData getVirtualCenterData(DALObjectStore.DALPartialObject po,
      CachedVirtualMachine cachedVM) {
    Machine.VirtualCenterData vcData = new Machine.VirtualCenterData();

    DALObjectStore vcManagedDataObjectStore =
      MachineEntityDefinition.MACHINE_MANAGED_ENTITY.getObjectStore(ctx.getDALContext());
    DALObjectStore.DALPartialObject managedPO = vcManagedDataObjectStore.get(po.getObjectId());
    VC_DATA_UTIL.read(vcData, MachineEntityDefinition.MACHINE_MANAGED_ENTITY, managedPO);

    // virtual center id
    String vcId = po.get(MachineEntityDefinition.VC_OBJECTID);
    populateNetworkLabelData(vcData, managedPO);

    if (cachedVM != null) {
      VcCachingManager vcCache = new VcCachingManager(vcId);

      // A stored path wins; the cache's full VC path is used only when the stored one is empty.
      if (StringUtils.isEmpty(vcData.path)) {
        vcData.path = cachedVM.getFullVcPath();
      }
      CachedVirtualMachine.PowerState pState = cachedVM.getRuntimePowerState();
      if (pState != null) {
        vcData.virtualMachinePowerState = pState.name();
      }
      vcData.memoryMB = cachedVM.getConfigHardwareMemoryMB();

      // Disk data needs the VM's disk ids. If the disks are not in the VC cache, virtualDisks is
      // left unset and the rest of the data is still returned.
      if (cachedVM.getVirtualDiskIds() != null) {
        try {
          populateVirtualDiskData(vcData, vcId, cachedVM);
        } catch (NotInCacheException e) {
          // not in cache; virtual disk data stays unset
        }
      }

      vcData.hostname = MachineManagerUtil.getHostSystemName(cachedVM, vcCache);
    }
    return vcData;
  }

  /**
   * Converts the stored NIC-name-to-label map into an array with one entry per NIC, in the map's
   * iteration order. A missing map leaves networkLabels unset rather than empty.
   */
  private void populateNetworkLabelData(Machine.VirtualCenterData vcData,
      DALObjectStore.DALPartialObject managedPO) {
    Map<String, String> networkLabelMap = managedPO.get(MachineEntityDefinition.MACHINE_NETWORK_LABEL_MAP);
    if (networkLabelMap != null) {
      List<Machine.NetworkLabelData> networkLabels = new ArrayList<>();
      for (Map.Entry<String, String> networkLabelInfo: networkLabelMap.entrySet()) {
        Machine.NetworkLabelData data = new Machine.NetworkLabelData();
        data.nicName = networkLabelInfo.getKey();
        data.networkLabelName = networkLabelInfo.getValue();
        networkLabels.add(data);
      }
      vcData.networkLabels = networkLabels.toArray(new Machine.NetworkLabelData[networkLabels.size()]);
    }
  }

  /**
   * Reads composer data from its own entity for the same object id, then adds datastore paths from
   * the VC cache. A machine without a VM MOID, or one not in the cache, keeps datastorePaths
   * unset.
   */
  private Machine.ViewComposerData getViewComposerData(DALObjectStore.DALPartialObject po) {
    DALObjectStore viewComposerDataObjectStore =
      MachineEntityDefinition.MACHINE_VIEW_COMPOSER_ENTITY.getObjectStore(ctx.getDALContext());
    DALObjectStore.DALPartialObject composerPO = viewComposerDataObjectStore.get(po.getObjectId());
    Machine.ViewComposerData sviData = new Machine.ViewComposerData();
    VIEW_COMPOSER_DATA_UTIL.read(sviData,
        MachineEntityDefinition.MACHINE_VIEW_COMPOSER_ENTITY, composerPO);

    String vmMoid = po.get(MachineEntityDefinition.MACHINE_VM_MOID);

    if (vmMoid != null) {
      String vcId = po.get(MachineEntityDefinition.VC_OBJECTID);

      try {
        CachedVirtualMachine cachedVM = CachedVirtualMachine.get(vcId, vmMoid);
        VcCachingManager vcCache = new VcCachingManager(vcId);
        sviData.datastorePaths = MachineManagerUtil.retrieveDatastores(cachedVM, vcCache);
      } catch (NotInCacheException e) {
        // not in cache; datastore paths stay unset
      }
    }

    return sviData;
  }

  /**
   * Converts the four image management ids on the composer entity into names: current stream,
   * current tag, pending stream and pending tag. Each lookup runs only when its id is present, and
   * a lookup that returns null leaves that name unset.
   */
  private void populateViewComposerDataForImageManagement(DALObjectStore.DALPartialObject po,
      Machine.ViewComposerData sviData) {
    DALObjectStore viewComposerDataObjectStore =
      MachineEntityDefinition.MACHINE_VIEW_COMPOSER_ENTITY.getObjectStore(ctx.getDALContext());
    DALObjectStore.DALPartialObject composerPO = viewComposerDataObjectStore.get(po.getObjectId());

    if (composerPO.get(MachineEntityDefinition.IMAGE_MANAGEMENT_STREAM_ID) != null) {
      ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(ctx);
      ImageManagementStream.ImageManagementStreamInfo imStreamInfo = imsMgr.getStream(composerPO.get(MachineEntityDefinition.IMAGE_MANAGEMENT_STREAM_ID));
      if (imStreamInfo != null) {
        sviData.setImageManagementStreamName(imStreamInfo.base.name);
      }
    }
    if (composerPO.get(MachineEntityDefinition.IMAGE_MANAGEMENT_TAG_ID) != null) {
      ImageManagementTagManager imtMgr = new ImageManagementTagManager(ctx);
      ImageManagementTag.ImageManagementTagInfo imtInfo = imtMgr.getTag(composerPO.get(MachineEntityDefinition.IMAGE_MANAGEMENT_TAG_ID));
      if (imtInfo != null) {
        sviData.setImageManagementTagName(imtInfo.base.name);
      }
    }

    if (composerPO.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_STREAM_ID) != null) {
      ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(ctx);
      ImageManagementStream.ImageManagementStreamInfo imStreamInfo = imsMgr.getStream(composerPO.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_STREAM_ID));
      if (imStreamInfo != null) {
        sviData.setPendingImageManagementStreamName(imStreamInfo.base.name);
      }
    }
    if (composerPO.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_TAG_ID) != null) {
      ImageManagementTagManager imtMgr = new ImageManagementTagManager(ctx);
      ImageManagementTag.ImageManagementTagInfo imtInfo = imtMgr.getTag(composerPO.get(MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_TAG_ID));
      if (imtInfo != null) {
        sviData.setPendingImageManagementTagName(imtInfo.base.name);
      }
    }
  }

  /**
   * Separate wrapper so getVirtualCenterData can catch NotInCacheException for the disk data
   * alone.
   */
  private static void populateVirtualDiskData(Machine.VirtualCenterData vcData, String vcGuid,
      CachedVirtualMachine cachedVM) throws NotInCacheException {
    vcData.virtualDisks = MachineManagerUtil.getVirtualDiskData(vcGuid, cachedVM);
  }

  /**
   * Each id gets one addSuccess or addException, in order, and checkForFault runs after all ids
   * are tried. Only Exceptions are recorded; an Error stops the loop.
   */
  public void resetMachines(MachineId[] ids) throws PartialFailureFault {
    BulkOperationTracker<?> opTracker = new BulkOperationTracker<Object>(ids);
    for (int i = 0; i < ids.length; i++) {
      try {
        reset(ids[i]);
        opTracker.addSuccess();
      } catch (Exception ex) {
        opTracker.addException(ex);
      }
    }
    opTracker.checkForFault("Unable to reset all specified machines");
  }

  /**
   * eventType starts as the failure type and switches to success only after resetVm returns, so
   * the finally block sends exactly one event that matches the outcome. po is null if the lookup
   * failed, and that null is what goes to getName.
   */
  public void reset(MachineId id) throws Exception {
    EventType eventType = EventType.VLSI_MACHINE_RESET_FAILED;
    DALObjectStore.DALPartialObject po = null;
    try {
      PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_REBOOT,
        "Insufficient permission to reset machine.");
      MachineIdX idX = new MachineIdX(id);
      // A held machine is not blocked here but needs the forensics privilege in addition to the
      // reboot privilege.
      enforceForensicPrivilegeIfMachineIsHeld(idX);
      try {
        // Only the display name is fetched; it is needed just for the event and the VM-class
        // check.
        po = this.updateObjectStore.get(idX.getInternalId(),
          AttrDefn.asList(new AttrDefn[] { MachineEntityDefinition.DISPLAY_NAME }));
      } catch (ObjectNotFound e) {
        throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine.");
      }

      if (!LocalLDAPObjectStoreFactories.VM.isInstance(po)) {
        throw FaultUtil.createInvalidRequest("Only Virtual Machines can be reset");
      }

      // No default control provider means the power operation cannot be sent, and this is reported
      // as an unexpected fault.
      IVMControlProvider vmController = DesktopTracker.getDefaultControlProvider();
      if (vmController == null) {
        throw FaultUtil.createUnexpectedFault("Connection server has not started properly");
      }
      vmController.resetVm(LocalLDAPObjectStoreFactories.VM.getDN(po.getObjectId()), true);

      eventType = EventType.VLSI_MACHINE_RESET;
    } finally {
      sendMachineEvent(id, ViewAPIEventLogger.getName(po, MachineEntityDefinition.DISPLAY_NAME),
        eventType);
    }
  }

  public void restartMachines(MachineId[] ids) throws PartialFailureFault {
    BulkOperationTracker<?> opTracker = new BulkOperationTracker<Object>(ids);
    for (int i = 0; i < ids.length; i++) {
      try {
        restart(ids[i]);
        opTracker.addSuccess();
      } catch (Exception ex) {
        opTracker.addException(ex);
      }
    }
    opTracker.checkForFault("Unable to restart all specified machines");
  }

  /**
   * Follows reset() step for step: the same privileges, held rule, lookup, VM-class check and
   * event pattern, but calls restartVm and uses the restart event types.
   */
  public void restart(MachineId id) throws Exception {
    EventType eventType = EventType.VLSI_MACHINE_RESTART_FAILED;
    DALObjectStore.DALPartialObject po = null;
    try {
      PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_REBOOT,
        "Insufficient permission to restart machine.");
      MachineIdX idX = new MachineIdX(id);
      enforceForensicPrivilegeIfMachineIsHeld(idX);
      try {
        po = this.updateObjectStore.get(idX.getInternalId(),
          AttrDefn.asList(new AttrDefn[] { MachineEntityDefinition.DISPLAY_NAME }));
      } catch (ObjectNotFound e) {
        throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine.");
      }

      if (!LocalLDAPObjectStoreFactories.VM.isInstance(po)) {
        throw FaultUtil.createInvalidRequest("Only Virtual Machines can be restart");
      }

      IVMControlProvider vmController = DesktopTracker.getDefaultControlProvider();
      if (vmController == null) {
        throw FaultUtil.createUnexpectedFault("Connection server has not started properly");
      }
      vmController.restartVm(LocalLDAPObjectStoreFactories.VM.getDN(po.getObjectId()), true);

      eventType = EventType.VLSI_MACHINE_RESTART;
    } finally {
      sendMachineEvent(id, ViewAPIEventLogger.getName(po, MachineEntityDefinition.DISPLAY_NAME),
        eventType);
    }
  }

  /**
   * Unlike reset and restart, each Throwable is recorded per id, so even an Error on one machine
   * does not stop the rest.
   */
  public void rebuildMachines(MachineId[] ids) throws PartialFailureFault {
    BulkOperationTracker<?> opTracker = new BulkOperationTracker<Object>(ids);

    for (MachineId id : ids) {
      try {
        rebuild(id);
        opTracker.addSuccess();
      } catch (Throwable ex) {
        opTracker.addException(ex);
      }
    }
    opTracker.checkForFault("Unable to rebuild all specified machines.");
  }

  /**
   * Rebuild needs the machine-management privilege, a managed VM type, a desktop, a full-clone
   * desktop and no active session, checked in that order. It then hands the VM DN to the control
   * provider.
   */
  public void rebuild(MachineId id) throws Exception {
    EventType eventType = EventType.VLSI_MACHINE_REBUILD_FAILED;
    DALObjectStore.DALPartialObject po = null;
    try {
      PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_MANAGEMENT,
        "Insufficient permission to rebuild the machine.");

      MachineIdX idX = new MachineIdX(id);
      enforceForensicPrivilegeIfMachineIsHeld(idX);

      try {
        po = this.infoObjectStore.get(idX.getInternalId());
      } catch (ObjectNotFound e) {
        throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine.");
      }

      if (!"MANAGED_VIRTUAL_MACHINE".equals(
        po.get(MachineEntityDefinition.MACHINE_INFO_TYPE))) {
        throw FaultUtil.createInvalidRequest("Only managed virtual machines can be rebuilt.");
      }

      if (po.get(MachineEntityDefinition.DESKTOP_DN) == null) {
        throw FaultUtil.createEntityNotFound(id,
            "Unable to find desktop for the machine.");
      }

      DesktopManagerUtil desktopManagerUtil = new DesktopManagerUtil(ctx.getDALContext(),
          new DesktopIdX(LocalLDAPObjectStoreFactories.POOL.getObjectId(po
              .get(MachineEntityDefinition.DESKTOP_DN))));

      if (!desktopManagerUtil.isFullCloneType()) {
        throw FaultUtil
            .createInvalidRequest("Rebuild operation can be applied only to machines belonging to Full Clone Desktops.");
      }

      // Any recorded session blocks the rebuild; there is no forced-logoff option on this path.
      checkForSessionsInProgress(po);

      IVMControlProvider vmController = DesktopTracker.getDefaultControlProvider();
      if (vmController == null) {
        throw FaultUtil.createUnexpectedFault("Connection server has not started properly.");
      }

      vmController.rebuildVm(LocalLDAPObjectStoreFactories.VM.getDN(po.getObjectId()), true);

      eventType = EventType.VLSI_MACHINE_REBUILD;
    } finally {
      sendMachineEvent(id, ViewAPIEventLogger.getName(po, MachineEntityDefinition.DISPLAY_NAME),
        eventType);
    }
  }

  /**
   * Runs enterMaintenanceMode per id and records every Throwable, then reports through
   * checkForFault.
   */
  public void enterMaintenanceModeMachines(MachineId[] ids) throws PartialFailureFault {
    BulkOperationTracker<?> opTracker = new BulkOperationTracker<Object>(ids);

    for (MachineId id : ids) {
      try {
        enterMaintenanceMode(id);
        opTracker.addSuccess();
      } catch (Throwable ex) {
        opTracker.addException(ex);
      }
    }
    opTracker.checkForFault("Unable to enter machines in maintenance mode.");
  }

  public void enterMaintenanceMode(MachineId id) throws Exception {
    performMaintenanceOperation(id, true);
  }

  /**
   * Runs exitMaintenanceMode per id with the same tracking pattern as entering maintenance mode.
   */
  public void exitMaintenanceModeMachines(MachineId[] ids) throws PartialFailureFault {
    BulkOperationTracker<?> opTracker = new BulkOperationTracker<Object>(ids);

    for (MachineId id : ids) {
      try {
        exitMaintenanceMode(id);
        opTracker.addSuccess();
      } catch (Throwable ex) {
        opTracker.addException(ex);
      }
    }
    opTracker.checkForFault("Unable to exit machines from maintenance mode.");
  }

  public void exitMaintenanceMode(MachineId id) throws Exception {
    performMaintenanceOperation(id, false);
  }

  /**
   * Enters/exits maintenance mode as per the {@code requestedMaintenanceMode}
   * parameter
   *
   * @param requestedMaintenanceMode true for entering maintenance mode, false
   *        for exiting
   */
  private void performMaintenanceOperation(MachineId id,
      boolean requestedMaintenanceMode) throws Exception {
    // Held machines need the forensics privilege here, whereas update() rejects them outright.
    // Only VM objects attached to a desktop get past the checks. The VC DN comes from the same ad
    // hoc three-attribute entity update() uses.
    EventType eventType = EventType.VLSI_MACHINE_MAINTENANCE_FAILED;
    DALObjectStore.DALPartialObject po = null;
    try {
      PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_MAINTENANCE,
        "Insufficient privilege to perform maintenance operations.");

      MachineIdX idX = new MachineIdX(id);
      enforceForensicPrivilegeIfMachineIsHeld(idX);

      try {
        po = this.updateObjectStore.get(idX.getInternalId());
      } catch (ObjectNotFound e) {
        throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine.");
      }

      if (!LocalLDAPObjectStoreFactories.VM.isInstance(po)) {
        throw FaultUtil.createInvalidRequest("Only managed virtual machines can enter/exit maintenance mode.");
      }

      if (po.get(MachineEntityDefinition.DESKTOP_DN) == null) {
        throw FaultUtil.createEntityNotFound(id,
          "Unable to find desktop for the machine.");
      }

      DesktopManagerUtil desktopManagerUtil = new DesktopManagerUtil(ctx.getDALContext(),
        new DesktopIdX(LocalLDAPObjectStoreFactories.POOL
          .getObjectId(po.get(MachineEntityDefinition.DESKTOP_DN))));

      DALEntityDefinition entity = new DALEntityDefinition(
        MachineEntityDefinition.FACTORY,
        new AttrDefn[] {MachineEntityDefinition.MACHINE_CN,
          MachineEntityDefinition.MACHINE_INFO_BASIC_STATE, MachineEntityDefinition.MACHINE_VIRTUAL_CENTER_DN});
      DALObjectStore dtStore = entity.getObjectStore(this.ctx.getDALContext());
      DALObjectStore.DALPartialObject getPO = dtStore.get(idX.getInternalId());

      // When the machine is already in the requested mode nothing is submitted, yet the success
      // event is still sent.
      updateMaintenanceMode(idX, po, requestedMaintenanceMode,
              getPO.get(MachineEntityDefinition.MACHINE_VIRTUAL_CENTER_DN));

      eventType = EventType.VLSI_MACHINE_MAINTENANCE;
    } finally {
      sendMachineEvent(id, ViewAPIEventLogger.getName(po, MachineEntityDefinition.DISPLAY_NAME),
        eventType);
    }
  }

  /**
   * Builds the event from the machine id alone. The VM id attribute joins the cluster GUID and the
   * machine's internal id with "/"; cluster g and machine m give "g/m".
   */
  private void sendMachineEvent(MachineId id, String displayName, EventType eventType) {
    Event event = EVENTS.create(eventType, ctx);
    MachineIdX idx = new MachineIdX(id);
    event.put(EventAttribute.PROP_MACHINE_ID, ViewAPIEventLogger.getInternalId(idx));
    event.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, ViewAPIEventLogger.getId(id));
    event.put(EventAttribute.PROP_MACHINE_NAME, displayName);
    event.put(EventAttribute.PROP_VM_ID, String.join("/",
            DesktopTracker.getInstance().getClusterGuid(), idx.getInternalId()));

    EVENTS.send(event);
  }

  public void delete(MachineId id, Machine.DeleteSpec spec) throws Exception {
    // Public delete never runs in recovery mode; recover() uses the private overload with
    // isRecover true.
    delete(id, spec, false);
  }

  public void deleteMachines(MachineId[] ids, Machine.DeleteSpec spec) throws Exception {
    deleteMachines(ids, spec, false);
  }

  /**
   * Runs the bulk path for a single id and, on a partial failure, rethrows the first result's
   * fault, so single-item callers see the real error instead of a PartialFailureFault.
   */
  private void delete(MachineId id, Machine.DeleteSpec spec, boolean isRecover) throws Exception {
      try {
        deleteMachines(new MachineId[] {id}, spec, isRecover);
      } catch (PartialFailureFault pff) {
        throw pff.getResults()[0].getFault();
      }
  }

  /**
   * Validates all ids, checks that the batch is consistent, then sends each machine to the path
   * for its type and source. Unmanaged machines are removed from the store, recovery resyncs
   * instant clones, and the rest go through the SVI, VC and AWS-core delete paths. One event per
   * input id is sent in input order.
   */
  private void deleteMachines(MachineId[] ids, Machine.DeleteSpec spec, boolean isRecover) throws Exception {
    BulkOperationTracker<Void> opTracker = new BulkOperationTracker<Void>(ids.length);
    boolean totalFailure = true;
    boolean containsNonIcOrLcMachine = false;
    boolean containsICOrLCMachine = false;
    boolean containsAdminMaintainedMachine = false;
    boolean containsAWSCoreManagedMachine = false;

    Map<String, String> idToDisplayNameMap = new HashMap<String, String>(); // used for events
    Map<DesktopIdX, DesktopManagerUtil> desktopToDesktopMgrUtilMap = new HashMap<>();

    try {
      // Recovery never spans desktops. Otherwise spec.allowDeleteFromMultiDesktops decides, and a
      // null spec or null field counts as false.
      boolean bypassDesktopCheck = isRecover ? false
              : (spec != null && spec.allowDeleteFromMultiDesktops != null
                  ? spec.allowDeleteFromMultiDesktops : false);

      // Ids that fail privilege, held, type or existence checks are recorded as exceptions and
      // left out of the returned map; the map keeps the input order of the ids that passed.
      LinkedHashMap<MachineIdX, DALObjectStore.DALPartialObject> machineIdsToPOMap = validateAndPopulateMachinePOMap(
              ids, opTracker, idToDisplayNameMap, isRecover);

      DesktopManagerUtil desktopManUtil = null;
      DesktopIdX desktopIdX = null;
      String machineType = null;
      for (DALObjectStore.DALPartialObject po : machineIdsToPOMap.values()) {
        String thisMachineType = po.get(MachineEntityDefinition.MACHINE_INFO_TYPE);
        // The first machine's type is the reference; a batch that mixes managed and unmanaged
        // machines is rejected as a whole.
        if (machineType == null) {
          machineType = thisMachineType;
        } else if (!StringUtils.equals(machineType, thisMachineType)) {
          throw FaultUtil
              .createInvalidRequest("All machines should be of the same type, managed or unmanaged");
        }

        // Remembers whether any machine is in admin-requested maintenance; only the recovery
        // branch uses this.
        if (containsAdminMaintainedMachine == false
                && ((Boolean) po.get(MachineEntityDefinition.MAINTENANCE_ADMIN)).booleanValue() == true) {
          containsAdminMaintainedMachine = true;
        }

        DesktopIdX thisDesktopIdX = new DesktopIdX(
                (DesktopId) po.get(MachineEntityDefinition.MACHINE_INFO_DESKTOP_ID));

        if (bypassDesktopCheck == false) {
          // unless deleting from multiple desktops is allowed, all machines must share one desktop
          if (desktopIdX == null) {
            desktopIdX = thisDesktopIdX;
          } else if (!desktopIdX.equals(thisDesktopIdX)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
                ErrorCodes.ERROR_CODES.MACHINES_IN_DIFFERENT_POOL.name(),
                "All Machines should belong to the same Desktop");
          }
        }

        // With the desktop check on, only the first machine builds a DesktopManagerUtil, since all
        // machines share its desktop. With bypass on, each new desktop builds one, validates the
        // spec against its source type and caches it.
        if (bypassDesktopCheck == true || desktopManUtil == null) {
          if (desktopToDesktopMgrUtilMap.containsKey(thisDesktopIdX) == false) {
            desktopManUtil = new DesktopManagerUtil(ctx.getDALContext(), thisDesktopIdX);
            if (isRecover && !"INSTANT_CLONE_ENGINE".equals(desktopManUtil.getSourceType())) {
              throw FaultUtil.createInvalidRequest(
                      "Recover operation can be applied only to machines belonging to Instant Clone Desktops");
            }
            // spec is replaced by the validated, defaulted copy. With bypass on, defaults set by
            // one desktop carry into the next. Example: an instant-clone desktop sets
            // deleteFromDisk to true, and a later plain-VC desktop then keeps true instead of its
            // default false.
            spec = validateDeleteSpec(spec, desktopManUtil.getSourceType(),
                    desktopManUtil.isRedirectWindowsProfile(), machineType, po);
            desktopToDesktopMgrUtilMap.put(thisDesktopIdX, desktopManUtil);
          } else {
            // reuse the cached desktop util
            desktopManUtil = desktopToDesktopMgrUtilMap.get(thisDesktopIdX);
          }
        } // else we use the old desktopManUtil, which had the machine type determined.

        // Flags the delete paths needed, using the source type of this machine's desktop; a source
        // matching none of the three sets no flag.
        if (desktopManUtil.isVirtualCenterSourceType()) {
          containsNonIcOrLcMachine = true;
        } else if (desktopManUtil.isInstantCloneEngineSourceType()
                || desktopManUtil.isViewComposerSourceType()) {
          containsICOrLCMachine = true;
        } else if (desktopManUtil.isAWSCoreSourceType()) {
          containsAWSCoreManagedMachine = true;
        }
      }

      // A null util means no id passed validation. totalFailure then stays true, and checkForFault
      // reports the recorded errors.
      if (desktopManUtil != null) {
        if (StringUtils.equals("UNMANAGED_MACHINE", machineType)) {
          deleteUnmanagedMachines(machineIdsToPOMap, opTracker, desktopToDesktopMgrUtilMap);
        } else if (isRecover && desktopManUtil.isInstantCloneEngineSourceType()) {
          if (containsAdminMaintainedMachine) {
            throw FaultUtil.createInvalidRequest(
                    "Recover operation cannot be applied to instant clones put in maintenance mode by Admin.");
          }

          resyncDedicatedICMachines(machineIdsToPOMap, opTracker, spec.isForceLogoffSession());
        } else {
          // The SVI path records success for instant-clone and composer machines and a skip for
          // the rest. The tracker is reset before the VC path, which then records results for
          // VC-sourced machines.
          if (containsICOrLCMachine) {
            deleteSVIManagedMachines(machineIdsToPOMap, spec, opTracker, desktopToDesktopMgrUtilMap);
          }

          if (containsNonIcOrLcMachine) {
            opTracker.reset();
            deleteVCManagedMachines(machineIdsToPOMap, spec, opTracker, desktopToDesktopMgrUtilMap);
          }

          if (containsAWSCoreManagedMachine) {
            deleteAWSCoreManagedMachines(machineIdsToPOMap, spec, opTracker);
          }
        }
        // Set once a delete path ran without an escaping error; per-id success is then read from
        // the tracker.
        totalFailure = false;
      }

      opTracker.checkForFault("Failed to " + (isRecover ? "recover" : "delete") + " all Machines.");
    } finally {
      // Events follow the input ids. Because of the short-circuit, i advances only when
      // totalFailure is false. When it is true, every id gets the failure event. Ids that failed
      // validation carry the display name "(unknown)".
      int i = 0;
      for (MachineId id : ids) {
        boolean success = ((totalFailure == false) && opTracker.isSuccessAt(i++));
        String displayName = idToDisplayNameMap.get(id.getId());
        if (success) {
          sendMachineEvent(id, displayName,
              isRecover ? EventType.VLSI_MACHINE_RECOVERY_REQUESTED : EventType.VLSI_MACHINE_DELETED);
        } else {
          sendMachineEvent(id, displayName, isRecover
              ? EventType.VLSI_MACHINE_RECOVERY_REQUEST_FAILED
              : EventType.VLSI_MACHINE_DELETE_FAILED);
        }
      }
    }
  }

  /**
   * With deleteFromDisk the VM objects are only marked DELETING with their SID cleared, and
   * nothing is removed here. Otherwise each VM object is deleted from the store at once. The spec
   * comes from validateDeleteSpec, whose default for this source is deleteFromDisk false.
   */
  private void deleteAWSCoreManagedMachines(LinkedHashMap<MachineIdX, DALObjectStore.DALPartialObject> machineIdsToPOMap,
    Machine.DeleteSpec spec, BulkOperationTracker<Void> opTracker) {
    Map<String, DALObjectStore.DALPartialObject> vmPOs = getPartialObjectsForDelete(machineIdsToPOMap.keySet());

    if (spec.deleteFromDisk) {
      for (Map.Entry<MachineIdX, DALObjectStore.DALPartialObject> entry: machineIdsToPOMap.entrySet()) {
        MachineIdX idx = entry.getKey();
        try {
          DALObjectStore.DALPartialObject vmPO = vmPOs.get(idx.getInternalId());
          vmPO.set(VirtualMachineEntityDefinition.STATE, VM.VmState.DELETING);
          vmPO.set(VirtualMachineEntityDefinition.SID_STRING, (String) null);
          vmPO.write();
          opTracker.addSuccess();
        } catch (Exception ex) {
          opTracker.addException(ex);
        }
      }
    } else {
      List<MachineIdX> machineIds = new ArrayList<>();
      for (Map.Entry<MachineIdX, DALObjectStore.DALPartialObject> entry: machineIdsToPOMap.entrySet()) {
        MachineIdX idx = entry.getKey();
        machineIds.add(idx);
      }
      for (MachineIdX idx: machineIds) {
        DALObjectStore.DALPartialObject vmPO = vmPOs.get(idx.getInternalId());
        try {
          vmPO.delete();
          opTracker.addSuccess();
        } catch (Exception ex) {
          opTracker.addException(ex);
        }
      }
    }
  }

  /**
   * Each machine is resynced through the control provider after the session check. A failed forced
   * logoff fails that machine, because logoff failures are not ignored here. Each machine's result
   * is recorded separately, so one failure does not stop the rest.
   */
  private void resyncDedicatedICMachines(LinkedHashMap<MachineIdX, DALObjectStore.DALPartialObject> machineIdsToPOMap,
    BulkOperationTracker<Void> opTracker, Boolean isForceLogoffSession) throws Exception {
    for (Map.Entry<MachineIdX, DALObjectStore.DALPartialObject> entry: machineIdsToPOMap.entrySet()) {
      MachineIdX idx = entry.getKey();
      DALObjectStore.DALPartialObject po = entry.getValue();
      try {
        checkForSessionsInProgress(po, isForceLogoffSession, false);

        IVMControlProvider vmController = DesktopTracker.getDefaultControlProvider();
        if (vmController == null) {
          throw FaultUtil.createUnexpectedFault("Connection server has not started properly.");
        }

        vmController.resyncVm(LocalLDAPObjectStoreFactories.VM.getDN(po.getObjectId()), true);

        opTracker.addSuccess();
      } catch (Exception ex) {
        opTracker.addException(ex);
      }
    }
  }

  public void recover(MachineId id) throws Exception {
    // Recovery reuses the delete pipeline with a fixed spec and isRecover true, which routes
    // instant-clone batches to resync instead of deletion.
    delete(id, getDeleteSpecForRecoverMachine(), true);
  }

  public void recoverMachines(MachineId[] ids) throws Exception {
    deleteMachines(ids, getDeleteSpecForRecoverMachine(), true);
  }

  /**
   * Null or empty input returns quietly without recording anything. Each machine needs the
   * image-management privilege and must belong to a pool known to DesktopTracker whose type is
   * SVI-provisioned. Then the cancel is delegated to the advanced settings handler.
   */
  public void cancelTasks(MachineId[] ids) throws PartialFailureFault {
    if ((ids == null) || (ids.length == 0)) {
      log.debug("No machines passed to the API");
      return;
    }

    BulkOperationTracker<Void> opTracker = new BulkOperationTracker<Void>(ids);
    MachineAdvancedSettingsHandler handler = new MachineAdvancedSettingsHandler();
    for (MachineId id : ids) {
      try {
        PermissionUtil.enforceEntityPrivilege(this.ctx, id,
          AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT,
          "Insufficient privilege to cancel pending tasks on the machine.");

        DALObjectStore.DALPartialObject po;
        try {
          po = this.infoObjectStore.get(new MachineIdX(id).getInternalId());
        } catch (ObjectNotFound e) {
          throw FaultUtil.createEntityNotFound(id, "Unable to find specified machine.");
        }
        DesktopTracker tracker = DesktopTracker.getInstance();
        PoolInformation poolInformation = tracker
            .getPoolInformationByCn(((DesktopIdX) po.get(MachineEntityDefinition.MACHINE_INFO_DESKTOP_ID))
                .getInternalId());
        if (poolInformation == null || !poolInformation.getPoolType().isSviProvisioned()) {
          throw FaultUtil.createInvalidRequest("Specified machine should be View Composer provisioned machine");
        }

        handler.performOperation(ctx, id, "cancelOperation", null);
        opTracker.addSuccess();
      } catch (Exception e) {
        opTracker.addException(e);
      }
    }
    opTracker.checkForFault("Task cancellation could not be completed successfully on all the specified machines");
  }

  /**
   * Delete from disk without archiving and with no archive path; for an instant-clone source
   * validateDeleteSpec accepts exactly this combination.
   */
  private Machine.DeleteSpec getDeleteSpecForRecoverMachine() {
    Machine.DeleteSpec spec = new Machine.DeleteSpec();
    spec.deleteFromDisk = true;
    spec.archivePersistentDisk = false;
    spec.archiveDatastorePath = null;
    return spec;
  }

  /**
   * First pass of a delete or recover. Either the machine-management or the pool-management
   * privilege is enough. Recovery lets held machines through with the forensics privilege, while
   * deletion rejects them. Valid ids are recorded as skips and invalid ones as exceptions before
   * the tracker is reset for the delete paths.
   */
  private LinkedHashMap<MachineIdX, DALObjectStore.DALPartialObject> validateAndPopulateMachinePOMap(
          MachineId[] ids, BulkOperationTracker<Void> opTracker,
          Map<String, String> idToDisplayNameMap, boolean isRecover) {
    LinkedHashMap<MachineIdX, DALObjectStore.DALPartialObject> machineIdsToPOMap = new LinkedHashMap<>();
    for (MachineId id : ids) {
      try {
        MachineIdX idx = new MachineIdX(id);
        PermissionUtil.enforceAtLeastOneEntityPrivilege(ctx, id,
                Arrays.asList(new AdminPrivilege[] { AdminPrivilege.DESKTOP_MANAGEMENT, AdminPrivilege.POOL_MANAGEMENT }),
                "Insufficient privilege to delete machine.");
        if (isRecover) {
          enforceForensicPrivilegeIfMachineIsHeld(idx);
        } else {
          blockOperationIfMachineIsHeld(idx);
        }
        DALObjectStore.DALPartialObject po = validateAndGetDALPartialObject(idx, infoObjectStore);
        machineIdsToPOMap.put(idx, po);
        idToDisplayNameMap.put(id.getId(), po.get(MachineEntityDefinition.DISPLAY_NAME));
        opTracker.skip();
      } catch (Exception ex) {
        idToDisplayNameMap.put(id.getId(), "(unknown)");
        opTracker.addException(ex);
      }
    }
    opTracker.reset();
    return machineIdsToPOMap;
  }

  /**
   * Removes each unmanaged machine's physical-machine object one by one and records its result; a
   * missing object counts as that machine's failure.
   */
  private void deleteUnmanagedMachines(Map<MachineIdX, DALObjectStore.DALPartialObject> machineIdsToPOMap,
          BulkOperationTracker<Void> opTracker, Map<DesktopIdX, DesktopManagerUtil> desktopToDesktopMgrUtilMap) {
    for (Map.Entry<MachineIdX, DALObjectStore.DALPartialObject> entry : machineIdsToPOMap.entrySet()) {
      MachineIdX idx = entry.getKey();
      DALObjectStore.DALPartialObject po = entry.getValue();
      try {
        DesktopManagerUtil desktopMgrUtil = desktopToDesktopMgrUtilMap
                .get(new DesktopIdX((DesktopId) po.get(MachineEntityDefinition.MACHINE_INFO_DESKTOP_ID)));
        deleteUnmanagedMachine(idx, po);
        opTracker.addSuccess();
      } catch (Exception ex) {
        opTracker.addException(ex);
      }
    }
  }

  /**
   * VC-sourced machines are deleted in one of two ways. With deleteFromDisk, each machine is
   * checked for sessions and then marked for deletion. Without it, the VM paths of the whole batch
   * are cleared on the VC in one call and the VM objects are then deleted from the store.
   */
  private void deleteVCManagedMachines(LinkedHashMap<MachineIdX, DALObjectStore.DALPartialObject> machineIdsToPOMap,
    Machine.DeleteSpec spec, BulkOperationTracker<Void> opTracker,
    Map<DesktopIdX, DesktopManagerUtil> desktopToDesktopMgrUtilMap) {
    Map<String, DALObjectStore.DALPartialObject> vmPOs = getPartialObjectsForDelete(machineIdsToPOMap.keySet());
    if (spec.deleteFromDisk) {
      for (Map.Entry<MachineIdX, DALObjectStore.DALPartialObject> entry: machineIdsToPOMap.entrySet()) {
        MachineIdX idx = entry.getKey();
        DALObjectStore.DALPartialObject po = entry.getValue();
        try {
          DesktopManagerUtil desktopMgrUtil = desktopToDesktopMgrUtilMap
              .get(new DesktopIdX((DesktopId) po.get(MachineEntityDefinition.MACHINE_INFO_DESKTOP_ID)));
          // In a mixed batch only VC-sourced machines are handled here; the other machines were
          // already recorded by the SVI path.
          if (desktopMgrUtil.isVirtualCenterSourceType()) {
            checkForSessionsInProgress(po, spec.isForceLogoffSession(), false);

            DALObjectStore.DALPartialObject vmPO = vmPOs.get(idx.getInternalId());
            deleteVMFromDisk(vmPO, spec);
            opTracker.addSuccess();
          }
        } catch (Exception ex) {
          opTracker.addException(ex);
        }
      }
    }
    else {
      // VC VM paths are cleaned in bulk.
      List<String> vmPaths = new ArrayList<String>();
      List<MachineIdX> machineIds = new ArrayList<MachineIdX>();
      String vcId = null;
      for (Map.Entry<MachineIdX, DALObjectStore.DALPartialObject> entry: machineIdsToPOMap.entrySet()) {
        MachineIdX idx = entry.getKey();
        DALObjectStore.DALPartialObject po = entry.getValue();

        DesktopManagerUtil desktopMgrUtil = desktopToDesktopMgrUtilMap
                .get(new DesktopIdX((DesktopId) po.get(MachineEntityDefinition.MACHINE_INFO_DESKTOP_ID)));

        // the VC of the first machine is used for the whole batch
        if (vcId == null) {
          vcId = po.get(MachineEntityDefinition.VC_OBJECTID);
        }

        try {
          DALObjectStore.DALPartialObject vmPO = vmPOs.get(idx.getInternalId());
          String vmPath = vmPO.get(VirtualMachineEntityDefinition.VMPATH);
          // A machine without a VM path cannot be cleared on the VC, so it is recorded as failed
          // and left out of the bulk call.
          if (StringUtils.isEmpty(vmPath)) {
            throw FaultUtil.createUnexpectedFault(
              "Cannot delete managed machine: VM path information not found");
          }
          vmPaths.add(vmPath);
          machineIds.add(idx);
          opTracker.skip();
        }
        catch (Exception ex) {
          opTracker.addException(ex);
        }
      }
      opTracker.reset();

      // No VC id aborts the whole call before anything is cleared or deleted, and deleteMachines'
      // finally then sends failure events.
      if (StringUtils.isEmpty(vcId)) {
        throw FaultUtil.createUnexpectedFault(
          "Cannot delete managed machine: VirtualCenterId is not found");
      }

      VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(new VirtualCenterIdX(vcId));
      virtualCenter.clearVmMachineIds(vc, vmPaths);
      for (MachineIdX idx: machineIds) {
        DALObjectStore.DALPartialObject vmPO = vmPOs.get(idx.getInternalId());
        try {
          vmPO.delete();
          opTracker.addSuccess();
        }
        catch (Exception ex) {
          opTracker.addException(ex);
        }
      }
    }
  }

  /**
   * Only composer and instant-clone machines are marked for deletion here; others are recorded as
   * skips for the VC or AWS-core paths. A failed forced logoff is logged and ignored on this path,
   * so the machine is still deleted.
   */
  private void deleteSVIManagedMachines(LinkedHashMap<MachineIdX, DALObjectStore.DALPartialObject> machineIdsToPOMap,
    Machine.DeleteSpec spec, BulkOperationTracker<Void> opTracker,
    Map<DesktopIdX, DesktopManagerUtil> desktopToDesktopMgrUtilMap) {
    Map<String, DALObjectStore.DALPartialObject> vmPOs = getPartialObjectsForDelete(machineIdsToPOMap.keySet());
    for (Map.Entry<MachineIdX, DALObjectStore.DALPartialObject> entry: machineIdsToPOMap.entrySet()) {
      MachineIdX idx = entry.getKey();
      DALObjectStore.DALPartialObject po = entry.getValue();
      try {
        DesktopManagerUtil desktopMgrUtil = desktopToDesktopMgrUtilMap
            .get(new DesktopIdX((DesktopId) po.get(MachineEntityDefinition.MACHINE_INFO_DESKTOP_ID)));
        if (desktopMgrUtil.isViewComposerSourceType()
                || desktopMgrUtil.isInstantCloneEngineSourceType()) {
          checkForSessionsInProgress(po, spec.isForceLogoffSession(), true);

          DALObjectStore.DALPartialObject vmPO = vmPOs.get(idx.getInternalId());
          deleteVMFromDisk(vmPO, spec);
          opTracker.addSuccess();
        } else {
          opTracker.skip();
        }
      } catch (Exception ex) {
        opTracker.addException(ex);
      }
    }
  }

  /**
   * Fills defaults and rejects contradictory flags based on machine type and desktop source, then
   * returns the spec, which is changed in place. A null spec becomes a new one, and
   * allowDeleteFromMultiDesktops defaults to false.
   */
  private Machine.DeleteSpec validateDeleteSpec(Machine.DeleteSpec spec, String source,
      boolean getRedirectWindowsProfile, String machineType, DALObjectStore.DALPartialObject po) {
    if (spec == null) {
      spec = new Machine.DeleteSpec();
    }

    if (spec.allowDeleteFromMultiDesktops == null) {
      spec.allowDeleteFromMultiDesktops = false;
    }

    // update spec based on machine origins

    // Machine type is either unmanaged or managed
    if (StringUtils.equals("UNMANAGED_MACHINE", machineType)) {
      if (Boolean.TRUE.equals(spec.deleteFromDisk)) {
        throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.deleteFromDisk,
            "For Unmanaged machine delete, deleteFromDisk must always be false");
      }
      if (Boolean.TRUE.equals(spec.archivePersistentDisk)) {
        throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.archivePersistentDisk,
          "For Unmanaged machine delete, archivePersistentDisk must always be false");
      }
      spec.deleteFromDisk = false;
      spec.archivePersistentDisk = false;
    } else if ("VIEW_COMPOSER".equals(source)) { // machine type is View Composer

      if (Boolean.FALSE.equals(spec.deleteFromDisk)) {
        throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.deleteFromDisk,
            "For View Composer VM delete, deleteFromDisk must always be true");
      }
      spec.deleteFromDisk = true;

      // check whether the machine has data disks
      DALObjectStore viewComposerDataObjectStore =
          MachineEntityDefinition.MACHINE_VIEW_COMPOSER_ENTITY.getObjectStore(ctx.getDALContext());
      DALObjectStore.DALPartialObject composerPO = viewComposerDataObjectStore.get(po.getObjectId());

      if (getRedirectWindowsProfile == false && composerPO.get(MachineEntityDefinition.VM_DATA_DISK_IDS) == null) {
        if (Boolean.TRUE.equals(spec.archivePersistentDisk)) {
          throw FaultUtil
              .createInvalidArgument(
                  DELETE_SPEC_CNAME.archivePersistentDisk,
                  "For View Composer VM delete, deleteFromDisk cannot be true "
                      + "if the machine's desktop does not redirect the Window's profile.");
        }
        spec.archivePersistentDisk = false;
      } else {
        spec.archivePersistentDisk = com.vmware.vdi.vlsi.server.util.Util.defaultIfNull(spec.archivePersistentDisk,
            true);
      }
    } else if ("INSTANT_CLONE_ENGINE".equals(source)) {
      if (Boolean.FALSE.equals(spec.deleteFromDisk)) {
        throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.deleteFromDisk,
          "For Instant clone VM delete, deleteFromDisk must always be true");
      }

      spec.deleteFromDisk = true;
      if (Boolean.TRUE.equals(spec.archivePersistentDisk)) {
        throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.archivePersistentDisk,
          "For non-View Composer VM delete, archivePersistentDisk must always be false");
      }
      spec.archivePersistentDisk = false;
    } else { // other source types
      // For other sources, deleteFromDisk defaults to false while an explicit value is kept, and
      // archiving is always false.
      spec.deleteFromDisk = com.vmware.vdi.vlsi.server.util.Util.defaultIfNull(spec.deleteFromDisk, false);
      if (Boolean.TRUE.equals(spec.archivePersistentDisk)) {
        throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.archivePersistentDisk,
            "For non-View Composer VM delete, archivePersistentDisk must always be false");
      }
      spec.archivePersistentDisk = false;
    }

    // An archive path is checked by DatastorePathManager only when archiving is on. Supplying a
    // path while archiving is off is rejected, and archiving on without a path is accepted.
    if (BooleanUtils.isTrue(spec.archivePersistentDisk)) {
      if (spec.archiveDatastorePath != null) {
        DatastorePathManager dsPathManager = new DatastorePathManager(ctx);
        dsPathManager.validate(spec.archiveDatastorePath);
      }
    } else if (spec.archiveDatastorePath != null) {
      throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.archiveDatastorePath,
        "archiveDatastorePath must be unset if archivePersistentDisk is disabled");
    }

    return spec;
  }

  /**
   * Uses a separate store over the physical-machine factory and DesktopEntityDefinition's PM
   * attributes; a missing object becomes EntityNotFound.
   */
  private void deleteUnmanagedMachine(MachineIdX idx, DALObjectStore.DALPartialObject po) {
    DALObjectStore pmObjectStore = LocalLDAPObjectStoreFactories.PM
        .createObjectStore(ctx.getDALContext(), DesktopEntityDefinition.pmAttrDefns);
    DALObjectStore.DALPartialObject machinePO = null;
    try {
      machinePO = pmObjectStore.get(idx.getInternalId());
      machinePO.delete();
    } catch (ObjectNotFound e) {
      throw FaultUtil.createEntityNotFound(idx, "The Machine does not exist");

    }

  }

  /**
   * Fetches the VM objects of the whole batch in one getMultiple call keyed by machine CN. The
   * four attributes are the ones the delete paths read or set.
   */
  private Map<String, DALObjectStore.DALPartialObject> getPartialObjectsForDelete(Set<MachineIdX> machineIds) {
    List<String> machineCNs = new ArrayList<>();
    for (MachineIdX idx: machineIds) {
      machineCNs.add(idx.getInternalId());
    }
    DALEntityDefinition entity = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VM,
      new AttrDefn[] {VirtualMachineEntityDefinition.STATE, VirtualMachineEntityDefinition.VMPATH,
        VirtualMachineEntityDefinition.SID_STRING,
        VirtualMachineEntityDefinition.SVI_OPERATION_FLAGS});
    DALObjectStore ldapStore = entity.getObjectStore(ctx.getDALContext());
    return ldapStore.getMultiple(machineCNs);
  }

  /**
   * Writes the SVI operation flags, marks the VM DELETING and clears its SID in one write. Data
   * disks are archived only when the spec says so, and the archive path is null unless archiving
   * is on and a path was given.
   */
  private void deleteVMFromDisk(DALObjectStore.DALPartialObject vmPO, Machine.DeleteSpec spec) {
    SVIOperationFlags sviOperationFlags = new SVIOperationFlags();
    sviOperationFlags.setArchiveDataDisks(spec.archivePersistentDisk);
    // the OS disk is never archived
    sviOperationFlags.setArchiveOSdisk(false);
    sviOperationFlags.setArchiveDatastorePath(getArchiveDatastorePath(spec));
    vmPO.set(VirtualMachineEntityDefinition.SVI_OPERATION_FLAGS,
        sviOperationFlags.getADAMStringRepresentation());
    vmPO.set(VirtualMachineEntityDefinition.STATE, VM.VmState.DELETING);
    vmPO.set(VirtualMachineEntityDefinition.SID_STRING, (String) null);
    vmPO.write();
  }

  /**
   * Makes the same DELETING and SID changes as deleteVMFromDisk but writes no SVI operation flags.
   */
  @SuppressWarnings("unused")
  private void deleteVMFromDiskAWS(DALObjectStore.DALPartialObject vmPO, Machine.DeleteSpec spec) {
    vmPO.set(VirtualMachineEntityDefinition.STATE, VM.VmState.DELETING);
    vmPO.set(VirtualMachineEntityDefinition.SID_STRING, (String) null);
    vmPO.write();
  }

  private String getArchiveDatastorePath(Machine.DeleteSpec spec) {
    // translate the datastore path id into a datastore path
    if (spec.archivePersistentDisk && spec.archiveDatastorePath != null) {
      DatastorePathIdX datastorePathIdX = new DatastorePathIdX(spec.archiveDatastorePath);
      return datastorePathIdX.getDatastorePath();
    }
    return null;
  }

  /**
   * Registers a machine by DNS name, OS, desktop and source and returns its id with the pairing
   * token. The finally block always sends one event naming the DNS name; machine ids are added
   * only after registration returned a CN.
   */
  public Machine.RegisterResult register(Machine.RegisterSpec spec) {
    EventType eventType = EventType.VLSI_MACHINE_REGISTRATION_FAILED;
    MachineIdX resultId = null;
    try {
      PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_DESKTOP_REGISTER,
        "Insufficient permission to register a machine.");
      REGISTER_UTIL.validate(spec);

      RegistrationUtil registrationUtil = new RegistrationUtil(ctx);
      RegistrationUtil.RegistrationResult result = registrationUtil
          .registerMachine(spec.dnsName, spec.operatingSystem, spec.desktop, spec.source);
      resultId = new MachineIdX(result.machineCN);
      eventType = EventType.VLSI_MACHINE_REGISTERED;
      return new Machine.RegisterResult(resultId, result.pairingToken);
    } finally {
      Event event = EVENTS.create(eventType, ctx);
      event.put(EventAttribute.PROP_MACHINE_NAME, spec.dnsName);
      if (resultId != null) {
        event.put(EventAttribute.PROP_MACHINE_ID, resultId.getInternalId());
        event.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, resultId.getId());
      }
      EVENTS.send(event);

    }
  }

  /**
   * Single-argument form used by rebuild: any recorded session is an error, with no logoff option.
   */
  private void checkForSessionsInProgress(DALObjectStore.DALPartialObject po) {
    SessionId sessionId = po.get(MachineEntityDefinition.MACHINE_INFO_SESSION_ID);
    if (sessionId != null) {
      throw FaultUtil.createInvalidState(
          "Machine cannot be deleted as there is an outstanding session");
    }
  }

  /**
   * A forced logoff is attempted when a session exists and the flag is true; its failure is
   * rethrown unless ignoreLogoffFailure is set, in which case it is logged. A session with a false
   * flag is an error. A null flag matches neither branch, so the check passes even with a session.
   */
  private void checkForSessionsInProgress(DALObjectStore.DALPartialObject po, Boolean isForceLogoffSession,
      boolean ignoreLogoffFailure) {
    SessionId sessionId = po.get(MachineEntityDefinition.MACHINE_INFO_SESSION_ID);
    if (sessionId != null && BooleanUtils.isTrue(isForceLogoffSession)) {
      SessionManager sessionMgr = new SessionManager(ctx);
      try {
        sessionMgr.logoffForced(sessionId);
      } catch (Exception e) {
        if (!ignoreLogoffFailure) {
          throw e;
        }
        log.warn("Failed to kill session {}. Ignoring it.", sessionId.getId());
      }
    } else if (sessionId != null && BooleanUtils.isFalse(isForceLogoffSession)) {
      throw FaultUtil.createInvalidState(
          "Machine cannot be deleted as there is an outstanding session");
    }
  }

  /**
   * Adds users to a machine's user set and reports per-user failures as a partial failure.
   * Rejections for one user do not stop the others, and the object is written once after the loop
   * if anything was added. An empty array returns at once without an event.
   */
  public void assignUsers(MachineId id, UserOrGroupId[] userIds)  throws Exception{
    if (userIds.length == 0) {
      return;
    }

    boolean success = false;
    int addedUserCount = 0;
    MachineIdX idX = null;
    DALObjectStore.DALPartialObject po = null;
    ChangeTrackingSet<UserOrGroupId> existingUserIDs = null;

    try {
      idX = new MachineIdX(id);
      PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_USER_MANAGEMENT,
        "Insufficient privilege to modify user assignments for machine.");
      blockOperationIfMachineIsHeld(idX);
      MachineManagerUtil.enforceAssignedMachineType(idX);
      DALObjectStore updateStore =
          MachineEntityDefinition.MACHINE_USERS_UPDATE_ENTITY.getObjectStore(ctx.getDALContext());
      po = updateStore.get(idX.getInternalId());
      DesktopManagerUtil desktopManUtil = new DesktopManagerUtil(ctx.getDALContext(),
          new DesktopIdX(LocalLDAPObjectStoreFactories.POOL
            .getObjectId(po.get(MachineEntityDefinition.DESKTOP_DN))));

      // Single-assignment desktops accept at most one user per call.
      if (!desktopManUtil.isAllowMultipleAssignments() && userIds.length > 1) {
        throw FaultUtil.createInvalidRequest("Multilple user assignment is not allowed for this Desktop.");
      }

      checkUserAssignmentValidity(id, po, desktopManUtil);

      int failures = 0;
      List<Object> errorAndSuccessVals = new ArrayList<Object>(userIds.length);
      existingUserIDs = po.get(MachineEntityDefinition.LDAP_USER_IDS);
      if (existingUserIDs == null) {
        existingUserIDs = new HashChangeTrackingSet<UserOrGroupId>();
      }

      // On single-assignment desktops the new user replaces the current one, so hasExistingUsers
      // is always false there.
      if (!desktopManUtil.isAllowMultipleAssignments()) {
        // a single assignment replaces the existing user
        existingUserIDs.clear();
      }
      boolean hasExistingUsers = !existingUserIDs.isEmpty();

      for (UserOrGroupId userId : userIds) {
        // The count covers every machine of the desktop, this one included, so a user already
        // assigned here is also reported as already assigned.
        if (checkIfUserAlreadyAssigned(userId, po, updateStore)) {
          failures++;
          errorAndSuccessVals.add(FaultUtil.createInvalidRequestWithErrorCode(
            ErrorCodes.ERROR_CODES.USER_ALREADY_ASSIGNED.name(),
            "user: %s is already assigned a machine in the desktop.", userId.getId()));
          continue;
        }

        // On instant-clone desktops a held user is refused when the machine already has users or
        // when several users are assigned in one call.
        if (checkMultipleUserAssignmentWithHeldUsers(userIds, desktopManUtil.isInstantCloneEngineSourceType(),
                userId, hasExistingUsers)) {
          failures++;
          errorAndSuccessVals.add(FaultUtil.createInvalidRequestWithErrorCode(
                  ErrorCodes.ERROR_CODES.MULTI_USER_ASSIGNMENT_HELD_USER.name(),
                  "Held user %s cannot be part of multiple user assignment.", userId.getId()));
          continue;
        }

        ADUserOrGroup.ADUserOrGroupSummaryView result = null;
        try {
          result = ResourcesUtil.enforceUsers(ctx, userId, INFO_NAME.base.users);
        } catch (Exception e) {
          failures++;
          errorAndSuccessVals.add(e);
          continue;
        }

        if (result != null) {
          UserOrGroupIdX userIdX = new UserOrGroupIdX(result.id);
          try {
            adUtil.updateLocalFSP(userIdX);
          } catch (Exception e) {
            log.error("Unable to update FSP for "
                + userIdX.getInternalId() + " in local LDAP", e);
          }
        }

        // Data disks are handed to each added user in turn, so after several successful users the
        // disks belong to the last one.
        updatePersistentDiskAssignments(po, userId);
        addedUserCount++;
        existingUserIDs.add(userId);
        errorAndSuccessVals.add(userId);
      }

      // Nothing is written when every user failed. The hold step then only acts when exactly one
      // user was passed.
      if (addedUserCount > 0) {
        po.set(MachineEntityDefinition.LDAP_USER_IDS, existingUserIDs);
        po.write();
        putMachineOnHoldIfUserIsHeld(desktopManUtil.isInstantCloneEngineSourceType(), userIds, idX, po);
      }
      // success is set before the partial failure is thrown, so the event reports the users that
      // were written. Example: three users with one already assigned gives three values, one
      // failure and two successes.
      success = true;
      if (failures > 0) {
        throw FaultUtil.createPartialFailureFault(errorAndSuccessVals.size() - failures, errorAndSuccessVals,
          "Unable to assign all specified users.");
      }
    } finally {
      logMachineUpdateEvent(id, success, addedUserCount, idX, po, existingUserIDs);
    }
  }

  /**
   * Removes each listed user from the machine's user set; users not in the set are reported as
   * failures. Unlike assignUsers, the object is written even when no user was removed.
   */
  public void unassignUsers(MachineId id, UserOrGroupId[] userIds)  throws PartialFailureFault {
    if (userIds.length == 0) {
      return;
    }
    boolean success = false;
    int removedUserCount = 0;
    MachineIdX idX = null;
    DALObjectStore.DALPartialObject po = null;
    ChangeTrackingSet<UserOrGroupId> existingUserIDs = null;
    try {
      idX = new MachineIdX(id);
      PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_USER_MANAGEMENT,
        "Insufficient privilege to modify user assignments for machine.");
      blockOperationIfMachineIsHeld(idX);
      MachineManagerUtil.enforceAssignedMachineType(idX);
      DALObjectStore updateStore =
          MachineEntityDefinition.MACHINE_USERS_UPDATE_ENTITY.getObjectStore(ctx.getDALContext());
      po = updateStore.get(idX.getInternalId());
      DesktopManagerUtil desktopManUtil = new DesktopManagerUtil(ctx.getDALContext(),
          new DesktopIdX(LocalLDAPObjectStoreFactories.POOL
            .getObjectId(po.get(MachineEntityDefinition.DESKTOP_DN))));
      checkUserAssignmentValidity(id, po, desktopManUtil);

      List<Object> errorAndSuccessVals = new ArrayList<Object>(userIds.length);
      int failures = 0;

      existingUserIDs = po.get(MachineEntityDefinition.LDAP_USER_IDS);
      for (UserOrGroupId userId : userIds) {
        if (existingUserIDs != null && existingUserIDs.contains(userId)) {
          // Each removal clears the owner of all the machine's data disks, even if other users
          // remain.
          updatePersistentDiskAssignments(po, null);
          existingUserIDs.remove(userId);
          removedUserCount++;
          errorAndSuccessVals.add(userId);
        } else {
          failures++;
          errorAndSuccessVals.add(FaultUtil.createInvalidRequestWithErrorCode(
            ErrorCodes.ERROR_CODES.USER_NOT_ASSIGNED.name(),
            "Specified user : %s is not assigned to the machine.", userId.getId()));
        }
      }

      // drop aliases of users that are no longer assigned
      Map<UserOrGroupIdX, String> existingAliases = po.get(MachineEntityDefinition.MACHINE_ALIASES);
      // Aliases whose user is no longer in the set are dropped, so the alias map keys stay within
      // the assigned users.
      if (existingAliases != null && !existingAliases.isEmpty()) {
        existingAliases.keySet().retainAll(existingUserIDs);
      }

      po.set(MachineEntityDefinition.LDAP_USER_IDS, existingUserIDs);
      po.set(MachineEntityDefinition.MACHINE_ALIASES, existingAliases);
      po.write();
      success = true;
      if (failures > 0) {
        throw FaultUtil.createPartialFailureFault(errorAndSuccessVals.size() - failures, errorAndSuccessVals,
          "Some of the specified users are either a group or already unassigned from the machine.");
      }
    } finally {
      logMachineUpdateEvent(id, success, removedUserCount, idX, po, existingUserIDs);
    }
  }

  /**
   * On success with a non-zero count, the event records base.users as a modification whose new
   * value is the full remaining user set. Otherwise, including when nothing changed, the
   * update-failed event is sent.
   */
  private void logMachineUpdateEvent(MachineId id, boolean success, int count, MachineIdX idX,
    DALObjectStore.DALPartialObject po, ChangeTrackingSet<UserOrGroupId> existingUserIDs) {
    Map<EventAttribute, Object> commonAttrs = new EnumMap<>(EventAttribute.class);
    if (idX != null) {
      commonAttrs.put(EventAttribute.PROP_MACHINE_ID, idX.getInternalId());
    }
    commonAttrs.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, id.getId());
    commonAttrs.put(EventAttribute.PROP_MACHINE_NAME,
      ViewAPIEventLogger.getName(po, MachineEntityDefinition.DISPLAY_NAME));
    if (success && count > 0) {
      commonAttrs.put(EventAttribute.PROP_ATTR_NAME, "base.users");
      commonAttrs.put(EventAttribute.PROP_ATTR_CHANGE_TYPE, ChangeDescription.ChangeType.MODIFY.name());
      commonAttrs.put(EventAttribute.PROP_ATTR_VALUE_NEW, getUsersFieldStringValue(existingUserIDs));
      EVENTS.createAndSend(EventType.VLSI_MACHINE_UPDATED, ctx, commonAttrs);
    } else {
      EVENTS.createAndSend(EventType.VLSI_MACHINE_UPDATE_FAILED, ctx, commonAttrs);
    }
  }

  /**
   * Produces the List.toString form of the user ids, for example "[u1, u2]", or null when the set
   * is missing or empty.
   */
  private String getUsersFieldStringValue(Set<UserOrGroupId> existingUserIDs) {
    if (existingUserIDs != null && !existingUserIDs.isEmpty()) {
      List<String> ids = new ArrayList<>();
      for (UserOrGroupId userId: existingUserIDs) {
        ids.add(userId.getId());
      }
      return ids.toString();
    }
    return null;
  }

  /**
   * Wraps the user's SID in a one-element set for the Contains filter, limited to machines with
   * the same desktop DN, and returns true if at least one matches.
   */
  private boolean checkIfUserAlreadyAssigned(UserOrGroupId userId, DALObjectStore.DALPartialObject po,
    DALObjectStore updateStore) {
    ChangeTrackingSet<String> userSidSet = new HashChangeTrackingSet<>();
    userSidSet.add(new UserOrGroupIdX(userId).getInternalId());
    AttrFilter userFilter = AttrFilter.Contains(MachineEntityDefinition.ATTR_SIDSTRINGS, userSidSet);
    AttrFilter desktopFilter =
      AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.DESKTOP_DN,
          (String) po.get(MachineEntityDefinition.DESKTOP_DN));
    return updateStore.countWithFilter(AttrFilter.And(new AttrFilter[] {userFilter, desktopFilter})) > 0;
  }

  /**
   * Shared by assign and unassign: the machine must have a desktop, cloud-managed desktops need a
   * cloud-admin session unless ctx is null, and floating desktops take no users.
   */
  private void checkUserAssignmentValidity(MachineId id, DALObjectStore.DALPartialObject po,
    DesktopManagerUtil desktopManUtil) {
    if (po.get(MachineEntityDefinition.DESKTOP_DN) == null) {
      throw FaultUtil.createEntityNotFound(
        id, "Unable to find specified machine.");
    }

    if (ctx != null && !ctx.isCloudAdminSession() && desktopManUtil.isCloudManaged()) {
      throw FaultUtil.createInvalidRequestWithErrorCode(
        ErrorCodes.ERROR_CODES.CM_POOL_MACHINE_USER_ASSIGNMENT_NOT_ALLOWED.name(),
        "Users cannot be assigned to machines belonging to desktops managed by Horizon Cloud Services");
    }

    if (desktopManUtil.isFloatingUserAssignment()) {
      throw FaultUtil.createInvalidRequest("Users cannot be assigned to floating desktops.");
    }
  }

  /**
   * Sets one alias per assigned user. Aliases are trimmed first, and a blank alias becomes null.
   * Duplicates and unassigned users are filtered out and reported, the rest are merged into the
   * stored map and written, and an event is sent in the finally block.
   */
  public void updateMachineAliases(MachineId id, Machine.MachineAlias[] aliases) throws PartialFailureFault {
    if (aliases.length == 0) {
      return;
    }

    // Trim the machine aliases since trailing & leading spaces aren't allowed.
    for (Machine.MachineAlias machineAlias : aliases) {
      if (machineAlias.getAlias() != null) {
        String trimmedAlias = machineAlias.getAlias().trim();
        if (trimmedAlias.isEmpty()) {
          machineAlias.setAlias(null);
        } else {
          machineAlias.setAlias(trimmedAlias);
        }
      }
    }

    boolean success = false;
    MachineIdX idX = null;
    DALObjectStore.DALPartialObject po = null;
    Map<UserOrGroupIdX, String> assignedUserAliases = new HashMap<>();

    try {
      idX = new MachineIdX(id);
      PermissionUtil.enforceEntityPrivilege(this.ctx, id, AdminPrivilege.DESKTOP_USER_MANAGEMENT,
        "Insufficient privilege to modify machine aliases.");
      MachineManagerUtil.enforceAssignedMachineType(idX);

      DALObjectStore updateStore = MachineEntityDefinition.MACHINE_ALIASES_UPDATE_ENTITY
            .getObjectStore(ctx.getDALContext());
      po = updateStore.get(idX.getInternalId());

      // Only floating pools known to DesktopTracker are rejected; a machine the tracker does not
      // know passes this check.
      VmInformation info = DesktopTracker.getInstance()
            .getVmInfoByCn(po.get(MachineEntityDefinition.CN));
      PoolInformation poolInfo = (info != null) ? info.getPoolInformation() : null;

      if (poolInfo != null && poolInfo.isFloatingNgvcPool()) {
        throw FaultUtil.createInvalidRequest("Machine alias operation is not supported for floating assignment.");
      }

      // A user counts as assigned only if it is already a key in this stored alias map;
      // filterUnassignedUserMachineAliases relies on that.
      assignedUserAliases = po.get(MachineEntityDefinition.MACHINE_ALIASES);
      List<Object> resultOrExceptions = new ArrayList<>(aliases.length);
      // Collect User Aliases requested to be updated.
      Map<UserOrGroupIdX, String> providedAliases = new HashMap<>();
      int failures = 0;

      // Filter duplicate aliases provided for a user. If multiple aliases are provided for same user,
      // then no alias will be updated for that user.
      failures += filterDuplicateMachineAliases(aliases, resultOrExceptions, providedAliases);

      // Filter aliases for users which are not assigned to the machine.
      failures += filterUnassignedUserMachineAliases(assignedUserAliases, resultOrExceptions, providedAliases);

      // Results are grouped, not kept in input order: duplicate errors come first, then
      // unassigned-user errors, then the aliases that were set.
      for (Map.Entry<UserOrGroupIdX, String> providedAlias : providedAliases.entrySet()) {
        Machine.MachineAlias updatedAlias = new Machine.MachineAlias(providedAlias.getKey(),
            providedAlias.getValue());
        resultOrExceptions.add(updatedAlias);
        assignedUserAliases.put(providedAlias.getKey(), providedAlias.getValue());
      }

      // The write happens, and success becomes true, only when at least one alias survived both
      // filters.
      if (!providedAliases.isEmpty()) {
        po.set(MachineEntityDefinition.MACHINE_ALIASES, assignedUserAliases);
        po.write();
        success = true;
      }

      if (failures > 0) {
        throw FaultUtil.createPartialFailureFault(resultOrExceptions.size() - failures, resultOrExceptions,
                "Some of the specified machine aliases are not set.");
      }
    } finally {
      logMachineAliasUpdateEvent(id, success, idX, po, assignedUserAliases);
    }
  }

  /**
   * Uses the iterator's own remove to drop entries while walking the map. Each dropped entry adds
   * one USER_NOT_ASSIGNED error and counts as one failure.
   */
  private int filterUnassignedUserMachineAliases(Map<UserOrGroupIdX, String> assignedUserAliases,
    List<Object> resultOrExceptions, Map<UserOrGroupIdX, String> providedAliases) {
    int filteredAliases = 0;
    Iterator<Map.Entry<UserOrGroupIdX, String>> iterator = providedAliases.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<UserOrGroupIdX, String> entry = iterator.next();
      if (!assignedUserAliases.containsKey(entry.getKey())) {
        resultOrExceptions.add(FaultUtil.createInvalidRequestWithErrorCode(
                ErrorCodes.ERROR_CODES.USER_NOT_ASSIGNED.name(),
                "Machine alias %s is not set for the user %s as the user is not assigned to the machine.",
                        entry.getValue(), entry.getKey().getId()));
        iterator.remove();
        filteredAliases++;
      }
    }
    return filteredAliases;
  }

  /**
   * Counts aliases per user id. Every alias of a user that appears more than once is rejected, and
   * the remaining ones go into uniqueAliases. Example: u1 "a", u1 "b" and u2 "c" give two failures
   * for u1 and keep u2 → "c".
   */
  private int filterDuplicateMachineAliases(Machine.MachineAlias[] aliases, List<Object> resultOrExceptions,
    Map<UserOrGroupIdX, String> uniqueAliases) {
    int filteredAliases = 0;
    Set<String> duplicateUserIds = Arrays.asList(aliases).stream().map(alias -> alias.user)
          .collect(Collectors.toList())
          .stream().collect(Collectors.groupingByConcurrent(EntityId::getId, Collectors.counting()))
          .entrySet().stream().filter(e -> e.getValue() > 1L)
          .map(e -> e.getKey()).collect(Collectors.toSet());

    for (Machine.MachineAlias alias : aliases) {
      if (duplicateUserIds.contains(alias.user.getId())) {
        resultOrExceptions.add(FaultUtil.createInvalidRequestWithErrorCode(
                ErrorCodes.ERROR_CODES.DUPLICATE_MACHINE_ALIAS.name(),
                "Machine alias %s is not set for the user %s as multiple aliases are provided for this user.",
                 alias.alias, alias.user.getId()));
        filteredAliases++;
      } else {
        uniqueAliases.put(new UserOrGroupIdX(alias.user), alias.alias);
      }
    }
    return filteredAliases;
  }

  /**
   * On success the new value lists every stored alias as "id = alias"; otherwise the update-failed
   * event is sent with the base attributes only.
   */
  private void logMachineAliasUpdateEvent(MachineId id, boolean success, MachineIdX idX,
    DALObjectStore.DALPartialObject po, Map<UserOrGroupIdX, String> assignedUserAliases) {
    Map<EventAttribute, Object> commonAttrs = new EnumMap<>(EventAttribute.class);
    if (idX != null) {
      commonAttrs.put(EventAttribute.PROP_MACHINE_ID, idX.getInternalId());
    }
    commonAttrs.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, id.getId());
    commonAttrs.put(EventAttribute.PROP_MACHINE_NAME,
      ViewAPIEventLogger.getName(po, MachineEntityDefinition.DISPLAY_NAME));
    if (success) {
      commonAttrs.put(EventAttribute.PROP_ATTR_NAME, "base.aliases");
      commonAttrs.put(EventAttribute.PROP_ATTR_CHANGE_TYPE, ChangeDescription.ChangeType.MODIFY.name());
      List<String> machineAliasStringValues = assignedUserAliases
              .entrySet().stream().map(e -> e.getKey().getId() + " = " + e.getValue()).collect(Collectors.toList());
      commonAttrs.put(EventAttribute.PROP_ATTR_VALUE_NEW, machineAliasStringValues.toString());
      EVENTS.createAndSend(EventType.VLSI_MACHINE_UPDATED, ctx, commonAttrs);
    } else {
      EVENTS.createAndSend(EventType.VLSI_MACHINE_UPDATE_FAILED, ctx, commonAttrs);
    }
  }

  /**
   * Counts only machines of single-session pools in folders where the caller has the view
   * privilege. Unmanaged machines and VMs are counted separately, and machines of any other class
   * are ignored.
   */
  public Machine.MachineStateCounts getMachineStateCounts() {
    Set<String> folderDns =
        AccessGroupManager.getPermittedFolderDNs(ctx, Collections.singletonList(AdminPrivilege.DESKTOP_VIEW));
    Machine.MachineStateCounts machineStateCounts = createMachineStateCounts();

    for (PoolInformation poolInfo : DesktopTracker.getInstance().getAllPools()) {
      if (poolInfo.getPoolType().areMultipleSessionsSupported() == false) {
        if (MachineUtil.isUserIsHavingAccessGroupPrivilege(poolInfo.getAdminFolderDN(), folderDns)) {
          for (MachineInformation machineInfo : poolInfo.getAllMachines()) {
            if (machineInfo instanceof UnManagedMachineInformation) {
              populateMachineStateCounts(machineStateCounts.unManagedMachineCounts, machineInfo);
            } else if (machineInfo instanceof VmInformation) {
              populateMachineStateCounts(machineStateCounts.vCenterVmCounts, machineInfo);
            }
          }
        }
      }

    }

    return machineStateCounts;
  }

  /**
   * Builds zeroed counters for both groups. blockedAgentVersion and waitForHybridDomainJoin are
   * set to 0 explicitly; the other counters keep their initial values.
   */
  private Machine.MachineStateCounts createMachineStateCounts() {
    Machine.MachineStateCounts machineStateCounts = new Machine.MachineStateCounts();

    machineStateCounts.unManagedMachineCounts = new Machine.StateCount();
    machineStateCounts.unManagedMachineCounts.problemCount = new Machine.ProblemMachineCount();
    machineStateCounts.unManagedMachineCounts.preparedCount = new Machine.PreparedMachineCount();
    machineStateCounts.unManagedMachineCounts.underConstructionCount =
        new Machine.UnderConstructionMachineCount();
    machineStateCounts.unManagedMachineCounts.problemCount.blockedAgentVersion = 0;
    machineStateCounts.unManagedMachineCounts.underConstructionCount.waitForHybridDomainJoin = 0;

    machineStateCounts.vCenterVmCounts = new Machine.StateCount();
    machineStateCounts.vCenterVmCounts.problemCount = new Machine.ProblemMachineCount();
    machineStateCounts.vCenterVmCounts.preparedCount = new Machine.PreparedMachineCount();
    machineStateCounts.vCenterVmCounts.underConstructionCount = new Machine.UnderConstructionMachineCount();
    machineStateCounts.vCenterVmCounts.problemCount.blockedAgentVersion = 0;
    machineStateCounts.vCenterVmCounts.underConstructionCount.waitForHybridDomainJoin = 0;

    return machineStateCounts;
  }

  /**
   * The state lists are checked in order: problem, then under construction, then prepared. A state
   * in none of them is not counted, and a state in more than one is counted only in the first.
   */
  public void populateMachineStateCounts(Machine.StateCount stateCount, MachineInformation machineInfo) {
    String state = MachineUtil.getMachineState(machineInfo);
    if (MachineUtil.problemVMStates.contains(state)) {
      problemCount(stateCount.problemCount, state);
    } else if (MachineUtil.underConstructionVMStates.contains(state)) {
      underConstructionCount(stateCount.underConstructionCount, state);
    } else if (MachineUtil.preparedForUseVMStates.contains(state)) {
      preparedCount(stateCount.preparedCount, state);
    }
  }

  /**
   * Adds one to the counter for the matching problem state; a state without a case is ignored.
   */
  private void problemCount(Machine.ProblemMachineCount problemMachineCount, String state) {
    switch (state) {
    case "AGENT_ERR_DISABLED":
      problemMachineCount.agentDisabled++;
      break;
    case "AGENT_UNREACHABLE":
      problemMachineCount.agentUnreachable++;
      break;
    case "AGENT_ERR_INVALID_IP":
      problemMachineCount.invalidIp++;
      break;
    case "AGENT_ERR_NEED_REBOOT":
      problemMachineCount.needReboot++;
      break;
    case "AGENT_ERR_PROTOCOL_FAILURE":
      problemMachineCount.protocolFailure++;
      break;
    case "AGENT_ERR_DOMAIN_FAILURE":
      problemMachineCount.domainFailure++;
      break;
    case "AGENT_CONFIG_ERROR":
      problemMachineCount.configError++;
      break;
    case "UNASSIGNED_USER_CONNECTED":
      problemMachineCount.unassignedUserConnected++;
      break;
    case "UNASSIGNED_USER_DISCONNECTED":
      problemMachineCount.unassignedUserDisconnected++;
      break;
    case "PROVISIONING_ERROR":
      problemMachineCount.provisioningError++;
      break;
    case "ERROR":
      problemMachineCount.error++;
      break;
    case "UNKNOWN":
      problemMachineCount.unknown++;
      break;
    case "ALREADY_USED":
      problemMachineCount.alreadyUsed++;
      break;
    case "BLOCKED_AGENT_VERSION":
      problemMachineCount.blockedAgentVersion++;
      break;
    }
  }

  /**
   * Adds one to the counter for the matching under-construction state; unknown states change
   * nothing.
   */
  private void underConstructionCount(
      Machine.UnderConstructionMachineCount underConstructionCount, String state) {
    switch (state) {
    case "PROVISIONING":
      underConstructionCount.provisioning++;
      break;
    case "CUSTOMIZING":
      underConstructionCount.customizing++;
      break;
    case "AGENT_ERR_WAIT_FOR_HYBRID_JOIN":
      underConstructionCount.waitForHybridDomainJoin++;
      break;
    case "MAINTENANCE":
      underConstructionCount.maintenance++;
      break;
    case "DELETING":
      underConstructionCount.deleting++;
      break;
    case "WAIT_FOR_AGENT":
      underConstructionCount.waitForAgent++;
      break;
    case "AGENT_ERR_STARTUP_IN_PROGRESS":
      underConstructionCount.startupProgress++;
      break;
    case "VALIDATING":
      underConstructionCount.validating++;
      break;
    }
  }

  /**
   * Adds one to the counter for the matching prepared state; unknown states change nothing.
   */
  private void preparedCount(Machine.PreparedMachineCount preparedCount, String state) {
    switch (state) {
    case "AVAILABLE":
      preparedCount.available++;
      break;
    case "PROVISIONED":
      preparedCount.provisioned++;
      break;
    case "CONNECTED":
      preparedCount.connected++;
      break;
    case "DISCONNECTED":
      preparedCount.disconnected++;
      break;
    }
  }

  /**
   * Used by reset, restart, maintenance, recover and rebuild: a held machine needs the forensics privilege.
   */
  private void enforceForensicPrivilegeIfMachineIsHeld(MachineIdX machineIdX) {
    // A machine that is not held needs no extra privilege.
    if (isMachineHeld(machineIdX)) {
      PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.FORENSICS,
              "Insufficient permission to perform operation on held machine.");
    }
  }

  // Held machines are kept unchanged, so operations on them are rejected.
  private void blockOperationIfMachineIsHeld(MachineIdX machineIdX) {
    // Used by update, assignUsers, unassignUsers and non-recovery deletes.
    if (isMachineHeld(machineIdX)) {
      throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.MACHINE_ON_HOLD.name(),
              "Operation cannot be performed on held machine.");
    }
  }

  /**
   * The held state is read from DesktopTracker by the machine's internal id, not from the store.
   */
  private boolean isMachineHeld(MachineIdX machineIdX) {
    return DesktopTracker.getInstance().isMachineHeld(machineIdX.getInternalId());
  }

  private boolean checkMultipleUserAssignmentWithHeldUsers(UserOrGroupId[] userIds, boolean isInstantClone,
          UserOrGroupId userId, boolean hasExistingUsers) {
    // For instant clones a held user cannot be part of a multiple user assignment, since it
    // would be unclear which machine to put on hold.
    if (isInstantClone && (hasExistingUsers || userIds.length > 1)) {
      // Example: an instant-clone desktop with no current users and one user in the call skips the
      // check, while two users in one call checks each of them.
      return DesktopTracker.getInstance().isUserOrGroupHeld(new UserOrGroupIdX(userId).getInternalId());
    }
    return false;
  }

  private void putMachineOnHoldIfUserIsHeld(boolean isInstantClone, UserOrGroupId[] userOrGroupIds,
          MachineIdX machineIdX, DALObjectStore.DALPartialObject machinePo) {
    // Only instant clone machines with a single user being assigned are put on hold.
    if ((isInstantClone == false) || (userOrGroupIds.length != 1)) {
      return;
    }

    UserOrGroupId userOrGroupId = userOrGroupIds[0];

    if (userOrGroupId == null) {
      return;
    }

    // The machine's DN is added to the machine-DN set of the single "HeldResources" record and
    // written. The tracker's cached VM info is then tagged with the user's SID, and a hold event
    // is sent.
    String userOrGroupSid = new UserOrGroupIdX(userOrGroupId).getInternalId();
    if (DesktopTracker.getInstance().isUserOrGroupHeld(userOrGroupSid)) {
      String machineDN = LocalLDAPObjectStoreFactories.VM.getDN(machineIdX.getInternalId());

      DALObjectStore.DALPartialObject heldResourcesPo = heldResourcesStore.get("HeldResources");
      ChangeTrackingSet<String> heldMachines = heldResourcesPo
              .get(HeldResourceEntityDefinition.MACHINE_DNS);
      heldMachines.add(machineDN);
      heldResourcesPo.set(HeldResourceEntityDefinition.MACHINE_DNS, heldMachines);
      heldResourcesPo.write();

      // update the tracker cache
      DesktopTracker.getInstance().getVmInfoByDn(machineDN)
              .setForensicProperties(userOrGroupSid);

      logMachineOnHoldEvent(machinePo, userOrGroupId);
    }
  }

  /**
   * The event carries the user's display name from the AD user manager and the machine's display
   * name.
   */
  private void logMachineOnHoldEvent(DALObjectStore.DALPartialObject machinePo, UserOrGroupId userOrGroupId) {
    Map<EventAttribute, Object> attrs = new EnumMap<>(EventAttribute.class);
    String userName = new ADUserOrGroupManager(ctx).getBase(userOrGroupId).getDisplayName();
    attrs.put(EventAttribute.PROP_USER_NAME, userName);
    String machineName = ViewAPIEventLogger.getName(machinePo, MachineEntityDefinition.DISPLAY_NAME);
    attrs.put(EventAttribute.PROP_MACHINE_NAME, machineName);
    EVENTS.createAndSend(EventType.VLSI_MACHINE_HOLD, ctx, attrs);
  }
}
