/*
 * Builds the detailed machine view rows for a machine query from DAL partial objects. setup
 * adjusts the query filter and loads shared state into instance fields: the group id, the API
 * context, the session store, and the image management stream and tag maps. buildResult reads
 * those fields for each object, so setup must run before it. Each row gets desktop, session,
 * managed virtual machine and image data, with pool-level values used when the machine's own
 * attributes are absent. doPostProcessing then resolves display names for the results that have
 * assigned users.
 */
package com.solbevo.vdi.vlsi.server.resources;

import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.IMAGE_MANAGEMENT_STREAM_ID;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.IMAGE_MANAGEMENT_TAG_ID;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_CLONE_ERROR;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_CLONE_ERROR_TIME;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_CREATED_TIME;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_DV_ENTITY;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_DV_SESSION_ID;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_DV_USER_ID;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_HOLD_CUSTOMIZATION_STATE;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_MISSING_IN_VCENTER_STATE;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_NETWORK_LABEL_MAP;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.MACHINE_VM_MOID;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_STREAM_ID;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.PENDING_IMAGE_MANAGEMENT_TAG_ID;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.SVI_BASE_IMAGE_PATH;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.SVI_BASE_SNAPSHOT_PATH;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.SVI_LAST_REFRESH_CALENDAR_TIME;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.SVI_OPERATION_STATUS;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.SVI_PENDING_AUTO_REFRESH_POLICY;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.SVI_PENDING_BASE_IMAGE_PATH;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.SVI_PENDING_BASE_SNAPSHOT_PATH;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.SVI_PENDING_OPERATION;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.VC_OBJECTID;
import static com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition.VIRTUAL_CENTER_ID;

import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.VcCachingManager;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine.MachineAgentUpgradeInfo;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine.MachineDetailsView;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine.MachineSessionData;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine.NetworkLabelData;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext.Key;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.solbevo.vdi.vlsi.server.users.ADUtil;
import com.solbevo.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;
import com.solbevo.vdi.vlsi.server.vdi.resources.MachineUtil.MachineDetailsViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MachineDetailsViewQueryHandler
extends DALQueryHandler<Machine.MachineDetailsView> {

    /**
     * Used in two places: it is passed to the superclass as its ServerUtil, and buildResult uses
     * it to copy entity attributes into each new view.
     */
    private static final MachineDetailsViewUtil MACHINE_DETAILS_VIEW_UTIL = new MachineDetailsViewUtil();
    private static final Key<Map<ImageManagementStreamId, ImageManagementStreamInfo>> STREAM_MAP_KEY = new Key<>();
    private static final Key<Map<ImageManagementTagId, ImageManagementTagInfo>> TAG_MAP_KEY = new Key<>();
    private static final Logger log = Logger.getLogger(MachineDetailsViewQueryHandler.class);


    /**
     * Holds the group named by a DUMMY_GROUP_ID equality filter, set in setup. When it is
     * non-null, buildResult copies it into every result's groupId.
     */
    private UserOrGroupId groupId;
    /**
     * The classic session store, resolved in setup from the API context's DAL context.
     * populateSessionData reads session records from it.
     */
    private DALObjectStore sessionStore;
    /**
     * Captured in setup. It supplies the DAL context, the privilege checks in populateDesktopData,
     * the directory lookups and the ADUserOrGroupManager.
     */
    private ViewAPIContext apiCtx;
    /**
     * Stays null until setup loads it. buildResult uses it to turn stored tag ids into display
     * names; ids that are not in the map leave the name unset.
     */
    private Map<ImageManagementTagId, ImageManagementTagInfo> tagMap = null;
    /**
     * Loaded in setup alongside tagMap. Stream ids are looked up here to fill the current and
     * pending stream names.
     */
    private Map<ImageManagementStreamId, ImageManagementStreamInfo> streamMap = null;

    /**
     * The superclass receives the shared util and the details-view entity definition that this
     * handler's rows are read from.
     */
    public MachineDetailsViewQueryHandler() {
        super((ServerUtil) MACHINE_DETAILS_VIEW_UTIL, MACHINE_DV_ENTITY);
    }

    /**
     * An AttrFilterWalker implementation for Machine detailed view.
     */
    static private class MachineDetailsViewAttrFilterWalker extends DALAttrFilterWalker {

        /**
         * Rewrites a value filter on MACHINE_DV_USER_IDS into one on MACHINE_USER_OR_GROUP_IDS. An
         * EQUALS filter stays an equality check, and every other kind becomes Contains. Filters on
         * any other attribute are returned unchanged.
         */
        @Override
        protected AttrFilter handleValueFilter(final AttrFilter filter) {
            final AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();

            if (attrDefn.equals(MachineEntityDefinition.MACHINE_DV_USER_IDS)) {
                // The value is cast to a raw List and copied into a set, so duplicate ids in the
                // filter collapse into one.
                final Set<UserOrGroupId> userOrGroupIdSet = new HashSet<>((List) filter.getValueFilter().getValue());
                return filter.getFilterKind() == AttrFilter.AttrFilterKind.EQUALS ?
                        AttrFilter.checkIsEquals(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS,userOrGroupIdSet) :
                            AttrFilter.Contains(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS, userOrGroupIdSet);
            } else {
                return filter;
            }
        }
    }

    /**
     * Prepares the filter and loads shared state before rows are built. The group expansion
     * happens first, then the privilege restriction, then the attribute rewrite, so the rewrite
     * sees the whole combined filter.
     */
    @Override
    protected void setup(final QueryContext context) throws NoPossibleResults {

        AttrFilter topfilter = context.getFilter();
        // A group id is found only when the top-level filter is itself an EQUALS value filter on
        // DUMMY_GROUP_ID (see getFilterValue).
        final Object groupIdObj = getFilterValue(context.getFilter());
        if (groupIdObj != null) {
            groupId = (UserOrGroupId) groupIdObj;
            // Produces one equality filter on MACHINE_DV_USER_ID for each non-group member of the
            // group.
            final List<AttrFilter> groupfilter = buildAssignedUserFilters(groupId);

            // If the list is empty, the filter stays as it was. This happens when the group has no
            // user members or when the member lookup failed.
            if (groupfilter != null && !groupfilter.isEmpty()) {
                // The original filter is appended and all entries are ORed together. For example,
                // a group with users A and B gives Or(user=A, user=B, original).
                groupfilter.add(context.getFilter());
                topfilter = AttrFilter.Or(groupfilter);
                context.setFilter(topfilter);
            }
        } else {
            // Cleared so that buildResult does not set a group id on rows when the query names no
            // group.
            groupId = null;
        }

        // Narrows the filter to folders in which the caller holds DESKTOP_VIEW. The string is the
        // message given when that privilege is lacking.
        topfilter = PermissionUtil.addFolderPrivilegeToFilter(context, AdminPrivilege.DESKTOP_VIEW,
                MachineEntityDefinition.MACHINE_FOLDERDN, context.getFilter(), "Insufficient privilege to query Machines");

        final MachineDetailsViewAttrFilterWalker filterTransform = new MachineDetailsViewAttrFilterWalker();

        // Applies the walker to the privilege-restricted filter, replacing user-id filters as
        // described in handleValueFilter.
        topfilter = filterTransform.transform(topfilter);
        context.setFilter(topfilter);
        // These fields are set here so that buildResult and the helper methods can reuse them for
        // every row without loading them again.
        apiCtx = ViewAPIContext.get();
        sessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(apiCtx.getDALContext());
        streamMap = ImageManagementStreamManager.getImageManagementStreamInfoMap(apiCtx.getDALContext());
        tagMap = ImageManagementTagManager.getImageManagementTagInfoMap(apiCtx.getDALContext());
    }


    /**
     * Builds one view from a partial object. Desktop data is filled first because the
     * managed-machine branch and the AWS check below read desktopData.id and desktopData.source.
     */
    @Override
    protected MachineDetailsView buildResult(final QueryContext ctx, final DALPartialObject po) {
        final MachineDetailsView detailsView = new MachineDetailsView();
        // Copies the details-view entity attributes from the partial object into the new view.
        MACHINE_DETAILS_VIEW_UTIL.read(detailsView, MACHINE_DV_ENTITY, po);
        final boolean isAAUEnabled = CommonConfigCache.getInstance().isAAUFeatureEnabled();
        // When the AAU feature is off, the agent upgrade info is replaced with an empty object,
        // discarding whatever was read into it.
        if (!isAAUEnabled) {
            detailsView.data.agentUpgradeInfo = new MachineAgentUpgradeInfo();
        }

        detailsView.setId(new MachineIdX(po.getObjectId()));
        this.populateDesktopData(detailsView);

        if (groupId != null) {
            detailsView.groupId = groupId;
        }

        // Session data is only attempted when the machine row carries a session id.
        if (po.get(MACHINE_DV_SESSION_ID) != null) {
            detailsView.sessionData = new MachineSessionData();
            detailsView.sessionData.id = po.get(MACHINE_DV_SESSION_ID);
            final boolean isSessionFound = populateSessionData(detailsView);
            // If the session record is not found, the whole sessionData is dropped. If the store
            // returns null, the data is kept with only the id filled in.
            if (!isSessionFound) {
                detailsView.sessionData = null;
            }
        }

        // The managed-machine details are filled only when the type read into the view is exactly
        // MANAGED_VIRTUAL_MACHINE.
        if (StringUtils.equals("MANAGED_VIRTUAL_MACHINE", detailsView.data.type)) {
            detailsView.managedMachineDetailsData = new Machine.ManagedMachineDetailsData();
            detailsView.managedMachineDetailsData.virtualCenter = po.get(VIRTUAL_CENTER_ID);
            detailsView.managedMachineDetailsData.inHoldCustomization = po.get(MACHINE_HOLD_CUSTOMIZATION_STATE);
            detailsView.managedMachineDetailsData.missingInVCenter = po.get(MACHINE_MISSING_IN_VCENTER_STATE);
            detailsView.managedMachineDetailsData.networkLabels = getNetworkLabelData(po);
            // When this is null, hostName, datastorePaths and virtualDisks stay unset, but the
            // agent pairing data below is still requested with the null value.
            final CachedVirtualMachine cachedVM = MachineManagerUtil.getCachedVM(po);

            if (cachedVM != null) {
                final String vcId = (String) po.get(VC_OBJECTID);
                final VcCachingManager vcCache = new VcCachingManager(vcId);
                detailsView.managedMachineDetailsData.hostName =
                        MachineManagerUtil.getHostSystemName(cachedVM, vcCache);
                detailsView.managedMachineDetailsData.datastorePaths =
                        MachineManagerUtil.retrieveDatastores(cachedVM, vcCache);

                // Disks are read only when the cached VM lists disk ids. A NotInCacheException
                // leaves virtualDisks unset.
                if (cachedVM.getVirtualDiskIds() != null) {
                    try {
                        detailsView.managedMachineDetailsData.virtualDisks = MachineManagerUtil.getVirtualDiskData(vcId, cachedVM);
                    } catch (final NotInCacheException e) {}
                }
            }

            // Built from the desktop id that populateDesktopData and the attribute read left on
            // the view. It answers the source-type checks and supplies the pending values used as
            // fallbacks below.
            final DesktopManagerUtil desktopManUtil = new DesktopManagerUtil(this.apiCtx.getDALContext(),
                    new DesktopIdX(detailsView.desktopData.id));

            // The image, pending-image and maintenance fields apply only to pools whose source is
            // View Composer or the instant clone engine.
            if (desktopManUtil.isViewComposerSourceType() || desktopManUtil.isInstantCloneEngineSourceType()) {
                final DesktopTracker tracker = DesktopTracker.getInstance();
                final PoolInformation poolInfo = tracker.getPoolInformationByCn(new DesktopIdX(detailsView.desktopData.id).getInternalId());

                // The machine's own base image path takes precedence. The pool's parent VM is used
                // only when the attribute is null.
                if (po.get(SVI_BASE_IMAGE_PATH) == null) {
                    detailsView.managedMachineDetailsData.baseImagePath = poolInfo.getSviVmParentVM();
                } else {
                    detailsView.managedMachineDetailsData.baseImagePath = po.get(SVI_BASE_IMAGE_PATH);
                }

                // The same precedence applies to the snapshot: the machine attribute wins, and
                // otherwise the pool's snapshot is used.
                if (po.get(SVI_BASE_SNAPSHOT_PATH) == null) {
                    detailsView.managedMachineDetailsData.baseImageSnapshotPath = poolInfo.getSviVmSnapshot();
                } else {
                    detailsView.managedMachineDetailsData.baseImageSnapshotPath = po.get(SVI_BASE_SNAPSHOT_PATH);
                }

                detailsView.managedMachineDetailsData.pendingBaseImagePath =
                        po.get(SVI_PENDING_BASE_IMAGE_PATH);
                detailsView.managedMachineDetailsData.pendingBaseImageSnapshotPath =
                        po.get(SVI_PENDING_BASE_SNAPSHOT_PATH);
                ImageManagementStreamInfo imStreamInfo = null;
                ImageManagementTagInfo imTagInfo = null;
                // Looks up the stream id, the tag id and the pending versions of both in the maps
                // loaded by setup. Ids with no entry leave the corresponding name unset.
                imStreamInfo = streamMap.get(po.get(IMAGE_MANAGEMENT_STREAM_ID));
                if (imStreamInfo != null) {
                    detailsView.managedMachineDetailsData.setImageManagementStreamName(imStreamInfo.base.name);
                } 

                imTagInfo = tagMap.get(po.get(IMAGE_MANAGEMENT_TAG_ID));
                if (imTagInfo != null) {
                    detailsView.managedMachineDetailsData.setImageManagementTagName(imTagInfo.base.name);
                }

                imStreamInfo = streamMap.get(po.get(PENDING_IMAGE_MANAGEMENT_STREAM_ID));
                if (imStreamInfo != null) {
                    detailsView.managedMachineDetailsData.setPendingImageManagementStreamName(imStreamInfo.base.name);
                }

                imTagInfo = tagMap.get(po.get(PENDING_IMAGE_MANAGEMENT_TAG_ID));
                if (imTagInfo != null) {
                    detailsView.managedMachineDetailsData.setPendingImageManagementTagName(imTagInfo.base.name);
                }
                
                detailsView.managedMachineDetailsData.operationState = po.get(SVI_OPERATION_STATUS);
                detailsView.managedMachineDetailsData.operation = po.get(SVI_PENDING_OPERATION);
                detailsView.managedMachineDetailsData.autoRefreshLogOffSetting = po.get(SVI_PENDING_AUTO_REFRESH_POLICY);
                detailsView.managedMachineDetailsData.lastMaintenanceTime = po.get(SVI_LAST_REFRESH_CALENDAR_TIME);
                detailsView.managedMachineDetailsData.persistentDiskRefIds = po.get(MachineEntityDefinition.VM_DATA_DISK_GUIDS);

                // Persistent disk ids are reported only when the persistent disk feature is
                // enabled; otherwise the value just read is cleared.
                if (!CommonConfigCache.getInstance().isPersistentDiskFeatureEnabled()) {
                    detailsView.managedMachineDetailsData.persistentDiskRefIds = null;
                }

                // If the machine has no pending base image path of its own, the desktop-level
                // pending parent path and snapshot are used instead.
                if (StringUtils.isEmpty(detailsView.managedMachineDetailsData.pendingBaseImagePath)) {
                    final DesktopPool.Image pendingImage = poolInfo.getPendingImage();
                    final DesktopPool.ImageState pendingImageState = pendingImage != null ? pendingImage.getParentImageState() : null;
                    // The fallback is skipped when a pending pool image exists and is FAILED or
                    // READY_HELD, or when the NGVC operation holds the pending parent image. For
                    // example, a pending image in state FAILED leaves both pending paths empty.
                    // The hold check is only evaluated when a pending image exists.
                    if (pendingImage != null && (pendingImageState == DesktopPool.ImageState.FAILED || pendingImageState == DesktopPool.ImageState.READY_HELD || poolInfo.getNgvcOperation().isPendingParentImageHeld())) {
                        // do nothing
                    } else {
                        detailsView.managedMachineDetailsData.setPendingBaseImagePath(desktopManUtil.getPendingParentVmPath());
                        detailsView.managedMachineDetailsData.setPendingBaseImageSnapshotPath(desktopManUtil.getPendingParentVmSnapshotPath());            
                    }               
                }

                // Only when no pending stream name was found on the machine are the desktop-level
                // pending stream and tag looked up. The tag fallback therefore also depends on the
                // stream name being empty.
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
            
            // Creation time, clone error details and agent pairing data are set for every managed
            // machine, whatever its pool source.
            detailsView.managedMachineDetailsData.createTime = po.get(MACHINE_CREATED_TIME);
            detailsView.managedMachineDetailsData.cloneErrorMessage = po.get(MACHINE_CLONE_ERROR);
            detailsView.managedMachineDetailsData.cloneErrorTime = po.get(MACHINE_CLONE_ERROR_TIME);
            detailsView.machineAgentPairingData = MachineManagerUtil.getMachineAgentPairingData(cachedVM);
        }
        // This runs for any machine type. An AWS_CORE desktop source overrides the type, and the
        // VM moid attribute is reported as the workspace id.
        if(StringUtils.equals("AWS_CORE", detailsView.desktopData.source)) {
            detailsView.data.type = "AWS_CORE_MACHINE";
            detailsView.data.awsWorkspaceId = po.get(MACHINE_VM_MOID);
        }
        return detailsView;
    }

    /**
     * Turns the NIC-name-to-label map into an array with one entry per NIC, in the map's iteration
     * order. The result is an empty array, not null, when the attribute is absent.
     */
    private NetworkLabelData[] getNetworkLabelData(final DALPartialObject po) {

        final Map<String, String> networkLabelMap = (Map<String, String>) po.get(MACHINE_NETWORK_LABEL_MAP);
        final List<NetworkLabelData> networkLabels = new ArrayList<>();
        if (networkLabelMap != null) {
            for (final Map.Entry<String, String> networkLabelInfo: networkLabelMap.entrySet()) {
                final NetworkLabelData data =  new NetworkLabelData();
                data.nicName = networkLabelInfo.getKey();
                data.networkLabelName = networkLabelInfo.getValue();
                networkLabels.add(data);
            }
        }
        return networkLabels.toArray(new NetworkLabelData[networkLabels.size()]);
    }



    /**
     * Runs after the results are built. It gathers the views that have a single assigned user or a
     * list of assigned users, so that display-name resolution happens in one pass over them.
     */
    @Override
    protected void doPostProcessing(final ViewAPIContext ctx, final Query.Results results) {
        if (results.results != null && !results.results.isEmpty()) {
            final List<Machine.MachineDetailsView> userDataList = new ArrayList<>();
            for (final Object resultObj : results.results) {
                final MachineDetailsView  machineDetailsView = (MachineDetailsView)resultObj;
                if (machineDetailsView.data.assignedUser != null ||
                        machineDetailsView.data.assignedUsers != null) {
                    userDataList.add(machineDetailsView);
                }
            }
            if (!userDataList.isEmpty()) {
                populateUserData(userDataList);
            }
        }
    }

    /**
     * Fills the desktop name, source, type and user assignment only when a desktop id is present
     * and the caller holds POOL_VIEW on that pool. Otherwise those fields keep their values. If
     * there is no pool information, source, type and assignment are left as they were.
     */
    private void populateDesktopData(final Machine.MachineDetailsView detailsView) {
        if (detailsView.desktopData != null && detailsView.desktopData.id != null && PermissionUtil.checkEntityPrivilege(this.apiCtx, detailsView.desktopData.id, AdminPrivilege.POOL_VIEW)) {
            final DesktopIdX desktopIdX = new DesktopIdX(detailsView.desktopData.id);
            detailsView.desktopData.name =
                    MachineManagerUtil.fetchDesktopName(desktopIdX.getInternalId(), detailsView.id);
            final DesktopTracker tracker = DesktopTracker.getInstance();
            final PoolInformation poolInfo = tracker.getPoolInformationByCn(desktopIdX.getInternalId());
            if (poolInfo != null) {
                final PoolType poolType = poolInfo.getPoolType();
                detailsView.desktopData.source = DesktopEntityDefinition.getPoolSource(poolType);
                detailsView.desktopData.type = DesktopEntityDefinition.getPoolType(poolType);
                detailsView.desktopData.userAssignment = DesktopEntityDefinition.getPoolAssignment(poolType);
            }
        }
    }

    /**
     * Fills the user, user name and protocol from the session record. It returns false only when
     * the store throws ObjectNotFound. It returns true in every other case, including when there
     * is no session id.
     */
    private boolean populateSessionData(final MachineDetailsView detailsView) {
        if (detailsView.sessionData!= null && detailsView.sessionData.id != null) {
            final SessionIdX sessionId = new SessionIdX(detailsView.sessionData.id);
            try {
                final DALPartialObject sessionPO = sessionStore.get(sessionId.getInternalId());
                if (sessionPO != null) {
                    detailsView.sessionData.user =
                            sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USER_ID);
                    detailsView.sessionData.userName =    sessionPO.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
                    detailsView.sessionData.sessionProtocol = sessionPO.get(SessionEntityDefinition.CommonSessionAttrDefn.SESSION_PROTOCOL);
                }
            } catch (final ObjectNotFound onf) {
                log.warn("Session data could not be populated for machine: {}, because session id: {} not found.", detailsView.getId().getId(), sessionId.getId());
                return false;
            }
        }
        return true;
    }

    /**
     * Lists the members of the group through the directory manager. Any exception there results in
     * an empty list, and setup then leaves the filter unchanged.
     */
    private List<AttrFilter> buildAssignedUserFilters(final UserOrGroupId groupId) {
        final DirectoryQueryManager dqm = DirectoryQueryManager.Factory.getInstance();
        List<SecurityPrincipal> sps = null;
        final UserOrGroupIdX userIdx = new UserOrGroupIdX(groupId);
        try {
            sps = dqm.getMemberList(userIdx.getInternalId(), false, apiCtx.getVDIContext());
        } catch (final Exception e) {
            ADUtil.createFault(e, "", userIdx, "group");
            return Collections.emptyList();
        }

        final List<AttrFilter> filter = new ArrayList<>();
        if (sps != null) {
            for( final SecurityPrincipal sp : sps) {
                // Group principals in the member list are skipped, so only user members produce
                // filters.
                if (!sp.isGroup()) {
                    filter.add(AttrFilter.checkIsEquals(MACHINE_DV_USER_ID, new UserOrGroupIdX(sp.getId())));
                }
            }
        }
        return filter;
    }

    /**
     * Only the top-level filter is examined. A DUMMY_GROUP_ID filter nested inside an And or Or is
     * not found, and null is returned.
     */
    private Object getFilterValue(final AttrFilter  filter) {
        if (filter != null && filter.getValueFilter()!= null)  {
            final AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
            if (attrDefn.equals(MachineEntityDefinition.DUMMY_GROUP_ID) &&
                    filter.getFilterKind().equals(AttrFilter.AttrFilterKind.EQUALS)) {
                return filter.getValueFilter().getValue();

            }
        }
        return null;
    }

    /**
     * Display names come first from a map filled from the local FSP data, which is built once for
     * all views. Ids that are not in that map fall back to a per-id lookup in
     * ADUserOrGroupManager. Any name that is still unresolved becomes an empty string.
     */
    private void populateUserData(final List<Machine.MachineDetailsView> machineDetailsView) {
        final Map<UserOrGroupId, String> userOrGroupIdToDisplayNameMap = new HashMap<UserOrGroupId, String>();
        final ADUserOrGroupManager adManager = new ADUserOrGroupManager(apiCtx);
        adManager.populateDisplayNamesFromLocalFSP(userOrGroupIdToDisplayNameMap);

        for (final MachineDetailsView detailsView : machineDetailsView) {
            final DesktopTracker tracker = DesktopTracker.getInstance();
            final PoolInformation poolInfo = tracker.getPoolInformationByCn(new DesktopIdX(detailsView.desktopData.id).getInternalId());

            // The single assigned user is kept only when the pool does not allow multiple
            // assignments. Otherwise assignedUser is cleared.
            if ( detailsView.data.assignedUser != null && !poolInfo.isAllowMultipleAssignments()) {

                final String assignedUserName = userOrGroupIdToDisplayNameMap.get(detailsView.data.assignedUser);
                if(null != assignedUserName) {
                    detailsView.data.assignedUserName = assignedUserName;
                } else {
                    try {
                        detailsView.data.assignedUserName = adManager.getBase(detailsView.data.assignedUser).displayName;
                    } catch (final Exception e) {
                        // log and continue
                        log.debug("Failed to resolve assignedUser for machine: {}. Skipping user data population", detailsView.data.name, e);
                        detailsView.data.assignedUserName = null;
                    }
                }
                // An unresolved name, whether missing from the map or a failed lookup, is reported
                // as an empty string rather than null.
                if (detailsView.data.assignedUserName == null) {
                    detailsView.data.assignedUserName = StringUtils.EMPTY;
                }
            } else {
                detailsView.data.assignedUser = null;
            }

            // Builds assignedUserNames in parallel with assignedUsers, so that index i of one
            // matches index i of the other. Entries that cannot be resolved become empty strings.
            if (detailsView.data.assignedUsers != null) {
                final int length = detailsView.data.assignedUsers.length;
                final String[] assignedUserNames = new String[length];
                for (int i = 0; i < length; i++) {
                    final String userDisplayName = userOrGroupIdToDisplayNameMap.get(detailsView.data.assignedUsers[i]);
                    if(null != userDisplayName) {
                        assignedUserNames[i] = userDisplayName;
                    } else {
                        try {
                            assignedUserNames[i] = adManager.getBase(detailsView.data.assignedUsers[i]).displayName;
                        } catch (final Exception e) {
                            // log and continue
                            log.debug("Failed to resolve assignedUsers[{}] for machine: {}. Skipping user data population", i, detailsView.data.name, e);
                            assignedUserNames[i] = null;
                        }
                    }
                    if (assignedUserNames[i] == null) {
                        assignedUserNames[i] = StringUtils.EMPTY;
                    }
                }
                detailsView.data.assignedUserNames = assignedUserNames;
            }
        }
    }
}
