/*
 * Schedules, reschedules, promotes, applies and cancels image pushes for instant clone desktop
 * pools, and writes the matching per-machine pending operations. The instance entry points
 * schedulePushImage, promotePendingImage, applyImage and cancelScheduledPushImage follow the same
 * path. Each one checks the image-management privilege, loads the pool's partial object from
 * desktopStore and rejects pools that are being deleted or are not instant-clone sourced. It then
 * checks the operation-type and pending-image attributes, writes the new values and sends an event
 * from a finally block. imageManagementSchedulePushImage turns a tag and stream into a base VM and
 * snapshot, stores them in the imStream and imTag fields, and then calls schedulePushImage. Those
 * fields are later read when desktop and machine entries are written.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktopcontroller.PoolManager;
import com.vmware.vdi.desktopcontroller.VirtualCenterDriver;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.DesktopUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance is bound to the ViewAPIContext given to its constructor. It keeps the imStream and
 * imTag fields between calls, so a value set by one call is still there for later calls on the
 * same instance.
 */
public class DesktopInstantCloneEngineManager {

    /**
     * A single static logger shared by all instances. Every public instance method uses it in its
     * finally block to create, fill and send one event per call.
     */
    private static final ViewAPIEventLogger         EVENTS                     = new ViewAPIEventLogger();
    /**
     * Validates a plain PushImageSpec. schedulePushImage calls it only after the permission check
     * has passed.
     */
    private static final DesktopUtil.PushImageSpecUtil PUSH_IMAGE_SPEC_UTIL    = new DesktopUtil.PushImageSpecUtil();
    /**
     * Validates an ImageManagementPushImageSpec as the very first step of
     * imageManagementSchedulePushImage, before any lookup.
     */
    private static final DesktopUtil.ImageManagementPushImageSpecUtil IM_PUSH_IMAGE_SPEC_UTIL = new DesktopUtil.ImageManagementPushImageSpecUtil();

    private final ViewAPIContext                    apiCtx;
    /**
     * Reads and writes the pool entries holding the DesktopEntityDefinition attributes. Only the
     * poolAttrDefns attributes are requested from it.
     */
    private final DALObjectStore                    desktopStore;
    /**
     * Holds the per-machine operation entries read by populatePendingDataOnMachines. That method
     * also writes new pending operations to it.
     */
    private final DALObjectStore                    machineStore;
    /**
     * Used only by validateBaseImageAndSnapshot to fetch the full DesktopInfo of a pool.
     */
    private DesktopRetrievalManager                 desktopRetrievalManager;
    /**
     * Null until imageManagementSchedulePushImage sets it, and never cleared after that. Desktop
     * and machine entries get the stream and tag only when both this field and imTag are non-null.
     */
    private ImageManagementStreamId                 imStream;
    /**
     * The tag half of the image-management pair. It follows the same both-or-neither rule as
     * imStream.
     */
    private ImageManagementTagId                    imTag;


    /**
     * Both stores are built from the context's DAL context, so every read and write in this class
     * runs under the caller's DAL context.
     */
    public DesktopInstantCloneEngineManager(final ViewAPIContext ctx) {
        apiCtx = ctx;
        desktopStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(
                ctx.getDALContext(), DesktopEntityDefinition.poolAttrDefns);
        machineStore = ViewComposerOperationEntityDefinition
                .VIEW_COMPOSER_OPERATION_ENTITY.getObjectStore(ctx.getDALContext());
        desktopRetrievalManager = new DesktopRetrievalManager(ctx);
    }

    /*
     * Desktop Level ICE centric Apis
     */

    private void validateDesktop(final DesktopIdX idX, final DALObjectStore.DALPartialObject desktopPO) {
        // not in deletion
        if ((Boolean) desktopPO.get(DesktopEntityDefinition.IS_DELETING)) {
            // Deletion is checked before the source type, so a pool being deleted reports an
            // invalid state rather than an invalid request.
            throw FaultUtil.createInvalidState(idX, "Specified desktop is being deleted.");
        }

        // Check source
        final DesktopPool.Type desktopType = DesktopPool.Type.class.cast(desktopPO.get(DesktopEntityDefinition.POOL_TYPE));
        // Only pools whose type has the INSTANT source pass. Any other source fails the whole call
        // before anything is written.
        if (DesktopPool.DesktopSource.INSTANT != desktopType.getSource()) {
            throw FaultUtil.createInvalidRequest(
                    "Operation may only be performed on a Instant Clone Engine sourced desktop.");
        }
    }

    /**
     * Fills desktopPO with a new scheduled push: start time, logoff policy, stop-on-error, vTPM,
     * optional compute profile, pending image and image-management ids. With selective resync it
     * also marks the pending image as held and queues per-machine operations. It does not write
     * the desktop entry; schedulePushImage calls write() after it returns.
     */
    private void populatePushImageData(final MachineId[] machines, final DALObjectStore.DALPartialObject desktopPO,
            final BaseImageVmIdX baseImageVm,
            final BaseImageSnapshotIdX baseImageSnapshot, final String logoffSetting,
            final Calendar startTimeCal, final boolean stopOnFirstError,
            final boolean addVirtualTPM, final boolean isSelectiveResync, final Desktop.ComputeProfileSpec computeProfiles)
                    throws PartialFailureFault {
        // getScheduleTime replaces a missing or past start time with the current time, so the
        // stored start time is never earlier than this call.
        desktopPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME, getScheduleTime(startTimeCal));
        desktopPO.set(DesktopEntityDefinition.ICE_PUSH_OPERATION_LOGOFF_POLICY, logoffSetting);
        desktopPO.set(DesktopEntityDefinition.ICE_PUSH_OPERATION_IS_STOP_ON_ERROR, stopOnFirstError);
        desktopPO.set(DesktopEntityDefinition.ICE_PUSH_OPERATION_VIRTUALTPM, addVirtualTPM);
        // schedulePushImage reads this value later to treat the next call as a reschedule, and
        // cancelScheduledPushImage accepts it as cancellable.
        desktopPO.set(DesktopEntityDefinition.ICE_OPERATION_TYPE, "SCHEDULE_PUSH_IMAGE");
        // A null compute profile leaves any pending compute profile already stored on the pool
        // unchanged.
        if (computeProfiles != null) {
           desktopPO.set(DesktopEntityDefinition.ICE_PENDING_COMPUTE_PROFILE,
              Util.getDesktopComputeProfiles(computeProfiles));
        }

        // A FAILED pending image with no current parent VM means a pool whose first image never
        // published. Clearing the provisioning error and re-enabling provisioning lets the new
        // push provision it.
        if ("FAILED".equals(desktopPO
                .get(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE))
                && desktopPO.get(DesktopEntityDefinition.ICE_CURRENT_PARENT_VM_MOID) == null) {
            // Clear state for a blank pool.
            desktopPO.set(DesktopEntityDefinition.VM_PROV_ERROR, null);
            desktopPO.set(DesktopEntityDefinition.VM_PROV_ENABLED, true);
        }

        // Store pending view composer parent image data.
        populatePendingImageData(desktopPO, baseImageVm, baseImageSnapshot);

        // Both ids must be set. A pool pushed through imageManagementSchedulePushImage gets them
        // here, while a plain call on a fresh instance leaves both attributes unset.
        if (imStream != null && imTag != null) {
            desktopPO.set(DesktopEntityDefinition.IM_PENDING_STREAM_ID, imStream);
            desktopPO.set(DesktopEntityDefinition.IM_PENDING_TAG_ID, imTag);
        };

        // For a selective resync the pending image is held and only the listed machines get
        // pending operations, marked "standby" and pointing at the pending image.
        if (isSelectiveResync) {
            desktopPO.set(DesktopEntityDefinition.ICE_PENDING_IMAGE_HELD, true);
            final DesktopIdX idX = new DesktopIdX(desktopPO.getObjectId());
            // Get desktop info from desktop tracker
            final PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(
                    LocalLDAPObjectStoreFactories.POOL.getDN(idX.getInternalId()));
            // With no machines, only the desktop attributes set above are kept, and the caller's
            // write persists them.
            if (machines == null || machines.length == 0) {
                return;
            }
            // Machine entries are written here, one at a time, before the caller writes the
            // desktop entry. A PartialFailureFault from this call therefore skips that desktop
            // write, while machines already written stay written.
            populatePendingDataOnMachines(machines, desktopPO, poolInfo, baseImageVm,
                    baseImageSnapshot, stopOnFirstError, addVirtualTPM, logoffSetting,
                    "standby", true);
        }
    }

    /**
     * Returns the calendar's time if it is now or later, and otherwise returns now. For example, a
     * start of 09:00 asked for at 10:00 becomes 10:00, and null also becomes now.
     */
    private Date getScheduleTime(final Calendar startTimeCal) {
        Date startTime = null;
        final Date now = new Date();
        if ((startTimeCal != null) && (startTimeCal.getTime().compareTo(now) >= 0)) {
            startTime = startTimeCal.getTime();
        } else {
            startTime = now;
        }

        return startTime;
    }

    /**
     * Checks that the requested VM and snapshot suit this pool. It places them into a DesktopInfo
     * fetched for the pool and runs the vCenter linked-clone validation on it. This method does
     * not write the modified provisioning data anywhere.
     */
    private void validateBaseImageAndSnapshot(final DesktopIdX desktopIdX,
            final BaseImageVmIdX baseImageVmIdX,
            final BaseImageSnapshotIdX baseImageSnapshotIdX) {
        // Set VM and Snapshot information
        final Desktop.DesktopInfo desktopInfo = desktopRetrievalManager.get(desktopIdX);
        final Desktop.AutomatedDesktopData automatedData = desktopInfo.automatedDesktopData;
        final Desktop.VirtualCenterProvisioningData provisioningData =
                automatedData.virtualCenterProvisioningSettings.virtualCenterProvisioningData;
        // Overwriting parentVm and snapshot makes the validator check the requested image instead
        // of the pool's current one.
        provisioningData.parentVm = baseImageVmIdX;
        provisioningData.snapshot = baseImageSnapshotIdX;
        // The validator is tied to the pool's own vCenter, so a VM from a different vCenter is
        // checked against this pool's vCenter.
        final DesktopVCValidationUtil vcValidationUtil = new DesktopVCValidationUtil(new VirtualCenterIdX(automatedData.virtualCenter));
        vcValidationUtil.validateLinkedCloneProvisioningData(provisioningData,
                true, desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs, true, true, false, false, false);
    }

    /**
     * A reschedule may only move the start time. Everything else given must equal what the pending
     * push already stores, and any mismatch is an invalid request.
     */
    private void validateReschedule(final DesktopIdX desktopIdX, final DALObjectStore.DALPartialObject desktopPO,
            final BaseImageVmIdX baseImageVm, final BaseImageSnapshotIdX baseImageSnapshot,
            final String logoffSetting, final boolean stopOnFirstError) {

        // 1. check if time is already passed.
        final Date now = new Date();
        final Date scheduledTime = Date.class
                .cast(desktopPO.get(DesktopEntityDefinition.ICE_OPERATION_START_TIME));
        // Rejects a reschedule when the stored start time is missing or already passed. For
        // example, with a stored 10:00 and now 10:05 it fails, while now exactly 10:00 is still
        // allowed because only a strictly later now is rejected.
        if ((scheduledTime == null) || now.compareTo(scheduledTime) > 0) {
            throw FaultUtil.createInvalidRequest(
                    "Reschedule operation failed, reschedule cannot be done after the existing scheduled time has elasped");
        }

        // 2. check for the behaviour flags.
        if (!StringUtils.equals(
                (String) desktopPO.get(DesktopEntityDefinition.ICE_PUSH_OPERATION_LOGOFF_POLICY),
                logoffSetting)) {
            // StringUtils.equals treats two nulls as equal, so a missing stored policy matches
            // only a null logoffSetting.
            throw FaultUtil.createInvalidRequest(
                    "Reschedule operation failed, given logoffSetting does not match existing logoffSetting");
        }
        // The stored flag is unboxed and compared with the requested primitive, boxed again for
        // equals.
        if (!((Boolean) desktopPO.get(DesktopEntityDefinition.ICE_PUSH_OPERATION_IS_STOP_ON_ERROR))
                .equals(stopOnFirstError)) {
            throw FaultUtil.createInvalidRequest(
                    "Reschedule operation failed, given stopOnFirstError setting does not match existing stopOnFirstError setting");
        }

        // 3. check if images are the same on desktop
        final VirtualCenterIdX vcIdX = new VirtualCenterIdX(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId((String)desktopPO.get(DesktopEntityDefinition.VC_DN)));
        // The stored pending path and moid are rebuilt into a BaseImageVmIdX on the pool's vCenter
        // from VC_DN. This lets EntityIdX.equals compare it with the requested id in the same
        // form.
        final String pendingParentVmPath = (String) desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_PATH);
        final String pendingParentVmMoid = (String) desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_MOID);

        final BaseImageVmIdX existingBaseImageVm = new BaseImageVmIdX(vcIdX, pendingParentVmPath, pendingParentVmMoid);
        if (!EntityIdX.equals(existingBaseImageVm, baseImageVm)) {
            throw FaultUtil.createInvalidRequest(
                    "Reschedule operation failed, given parentVM does not match existing parentVM");
        }

        // check for snapshot
        final String pendingParentVmSnapshotPath = (String) desktopPO
                .get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH);
        final String pendingParentVmSnapshotMoid = (String) desktopPO
                .get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_MOID);
        // The stored snapshot is attached to the rebuilt VM id, so a snapshot with the same moid
        // under a different VM does not match.
        final BaseImageSnapshotIdX existingBaseImageSnapshot = new BaseImageSnapshotIdX(existingBaseImageVm, pendingParentVmSnapshotPath, pendingParentVmSnapshotMoid);
        if (!EntityIdX.equals(existingBaseImageSnapshot, baseImageSnapshot)) {
            throw FaultUtil.createInvalidRequest(
                    "Reschedule operation failed, given snapshot does not match existing snapshot");
        }
    }

    /**
     * Finds the image-management asset for the given tag and stream on the pool's vCenter, takes
     * its base VM and snapshot, and schedules a normal push with them. The stream and tag are
     * remembered on this instance for the writes that follow.
     */
    public void imageManagementSchedulePushImage(final DesktopId desktopId,
        final Desktop.ImageManagementPushImageSpec spec) throws PartialFailureFault {
        IM_PUSH_IMAGE_SPEC_UTIL.validate(spec);

        final DesktopIdX desktopIdX = new DesktopIdX(desktopId);
        final PoolInformation poolInfo =
           DesktopTracker.getInstance().getPoolInformation(
              LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));

        // The vCenter id is the CN of the vCenter DN reported by the desktop tracker for this
        // pool.
        final ImageManagementAsset.ImageManagementAssetInfo imAssetInfo =
            new ImageManagementAssetManager(apiCtx).getByImageManagementTagAndVirtualCenter(
               spec.imageManagementTag, spec.imageManagementStream,
               new VirtualCenterIdX(Utility.getCnFromDn(poolInfo.getVmVCDN())));

        BaseImageVmId baseImageVmId = null;
        BaseImageSnapshotId baseImageSnapshotId = null;
        // With no matching asset, both image ids stay null and are passed on as they are to the
        // plain spec.
        if (imAssetInfo != null) {
           baseImageVmId = imAssetInfo.getBase().getVmId();
           baseImageSnapshotId = imAssetInfo.getBase().getVmSnapshotId();
        }

        // These fields must be set before the delegated call, because populatePushImageData and
        // populatePendingDataOnMachines read them during that call.
        imStream = spec.imageManagementStream;
        imTag = spec.imageManagementTag;
        schedulePushImage(desktopId, new Desktop.PushImageSpec(baseImageVmId,
            baseImageSnapshotId, spec.settings, false,
            null, null));
    }

    /**
     * Schedules a new push when the pool has no ICE operation, or moves the start time of an
     * already scheduled push. It refuses pools with admin-maintenance VMs, a published held
     * secondary image, a pending deletion or a non-instant source.
     */
    public void schedulePushImage(final DesktopId id,
            final Desktop.PushImageSpec spec) throws PartialFailureFault {
        // Starts as the failure event and becomes the scheduled event only after write() succeeds.
        // Any fault thrown earlier is therefore logged as a failure in the finally block.
        EventType eventType = EventType.VLSI_DESKTOP_SCHEDULE_PUSH_IMAGE_FAILED;
        DALObjectStore.DALPartialObject desktopPO = null;
        DesktopIdX idX = null;
        try {
            // The permission check comes before validation and lookup. When it fails, desktopPO is
            // still null for the event attributes.
            PermissionUtil.enforceEntityPrivilege(apiCtx, id, AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT,
                    "Insufficient permission to push image to the specified desktop.");

            PUSH_IMAGE_SPEC_UTIL.validate(spec);

            idX = new DesktopIdX(id);
            try {
                // A missing pool entry becomes an entity-not-found fault for the caller's id.
                desktopPO = desktopStore.get(idX.getInternalId());
            } catch (final ObjectNotFound e) {
                throw FaultUtil.createEntityNotFound(id, "Unable to find specified desktop.");
            }

            // Get desktop info from desktop tracker
            final PoolInformation poolInfo =
                DesktopTracker.getInstance().getPoolInformation(
                    LocalLDAPObjectStoreFactories.POOL.getDN(idX.getInternalId()));
            // Even one VM in admin maintenance blocks the whole push.
            if (poolInfo.getVmCountByState(VmInformation.VmState.MAINTENANCE_ADMIN) > 0) {
               throw FaultUtil.createInvalidRequest("Push image operation cannot be applied to instant clones put in maintenance mode by Admin.");
            }

            // A pending image in READY_HELD state is a published held image. A new push is refused
            // until it is promoted or cancelled.
            if ((poolInfo.getPendingImage() != null)
                  && (poolInfo.getPendingImage().getParentImageState() == DesktopPool.ImageState.READY_HELD)) {
               throw FaultUtil.createInvalidRequest("Push image operation cannot be applied to a pool with a published secondary image.");
            }

            validateDesktop(idX, desktopPO);

            // Set VM and snapshot information
            final BaseImageVmIdX baseImageVm = new BaseImageVmIdX(spec.parentVm);
            final BaseImageSnapshotIdX baseImageSnapshot = new BaseImageSnapshotIdX(spec.snapshot);

            // The current operation picks the path. NONE means a new schedule, with image
            // validation and data population. SCHEDULE_PUSH_IMAGE means a reschedule, checked for
            // an identical image and flags. Any other value is an invalid state.
            final String operation = (String) desktopPO.get(DesktopEntityDefinition.ICE_OPERATION_TYPE);
            if ("NONE".equals(operation)) {
                validateBaseImageAndSnapshot(idX, baseImageVm,
                        baseImageSnapshot);
                populatePushImageData(spec.machines, desktopPO, baseImageVm,
                        baseImageSnapshot, spec.settings.logoffSetting,
                        spec.settings.startTime, spec.settings.stopOnFirstError,
                        BooleanUtils.isTrue(spec.settings.addVirtualTPM),
                        BooleanUtils.isTrue(spec.selectivePushImage), spec.computeProfile);
            } else if ("SCHEDULE_PUSH_IMAGE".equals(operation)) {
                validateReschedule(idX, desktopPO, baseImageVm,
                        baseImageSnapshot, spec.settings.logoffSetting,
                        spec.settings.stopOnFirstError);
                // On a reschedule only the start time changes, after the same past-time rule as a
                // new schedule.
                desktopPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME,
                        getScheduleTime(spec.settings.startTime));
            } else {
                throw FaultUtil.createInvalidState(idX,
                        "Push image operation may not be performed when desktop has current operation %s (expected operation %s for push image and %s for reschedule push image)",
                        operation, "NONE",
                        "SCHEDULE_PUSH_IMAGE");

            }

            // A single write persists every attribute set on desktopPO in either branch.
            desktopPO.write();

            eventType = EventType.VLSI_DESKTOP_PUSH_IMAGE_SCHEDULED;
        } finally {
            // Runs on both success and failure. It adds the pool's display name and id attributes
            // from desktopPO when it was loaded.
            final Event event = EVENTS.create(eventType, apiCtx);
            ViewAPIEventLogger.addAll(event,
                    EVENTS.getDesktopAttributes(id, desktopPO,
                            DesktopEntityDefinition.DISPLAY_NAME_POOL));
            EVENTS.send(event);
        }

    }

    /**
     * Turns a pending image held in READY_HELD into READY and schedules a push for right now, by
     * setting the operation type to SCHEDULE_PUSH_IMAGE with the current time.
     */
    public void promotePendingImage(final DesktopId id)
            throws PartialFailureFault {
        EventType eventType = EventType.VLSI_DESKTOP_SCHEDULE_PUSH_IMAGE_FAILED;
        DALObjectStore.DALPartialObject desktopPO = null;
        DesktopIdX idX = null;

        try {
            PermissionUtil.enforceEntityPrivilege(apiCtx, id, AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT,
                    "Insufficient permission to push image to the specified desktop.");
            idX = new DesktopIdX(id);

            try {
                desktopPO = desktopStore.get(idX.getInternalId());
            } catch (final ObjectNotFound e) {
                throw FaultUtil.createEntityNotFound(id, "Unable to find specified desktop.");
            }

            // Validate push image operation
            validateDesktop(idX, desktopPO);

            // Validate promote pending image
            // check pending image state
            final String pendingImageState = (String) desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE);
            // Only a held ready image can be promoted. Any other pending state, including none, is
            // an invalid request.
            if (!"READY_HELD".equals(pendingImageState)) {
               throw FaultUtil.createInvalidRequest("Promote pending image can only be applied when the pending image is in ready held state");
            }
            // check operation
            final String operation = (String) desktopPO.get(DesktopEntityDefinition.ICE_OPERATION_TYPE);
            // A pending cancel blocks promotion. Any other operation type, including an existing
            // schedule, is overwritten by the new schedule.
            if ("CANCEL_SCHEDULED_PUSH_IMAGE".equals(operation)) {
                throw FaultUtil.createInvalidState(idX,"Cancel push image operation may not be performed when desktop has cancel operation %s .", operation);
            } else {
                // change the pending image to ready
                desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE, "READY");
                // Passing null to getScheduleTime yields the current time, so the push is due at
                // once.
                desktopPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME, getScheduleTime(null));
                desktopPO.set(DesktopEntityDefinition.ICE_OPERATION_TYPE, "SCHEDULE_PUSH_IMAGE");
                desktopPO.write();

                eventType = EventType.VLSI_DESKTOP_PUSH_IMAGE_SCHEDULED;
            }

        } finally {
            final Event event = EVENTS.create(eventType, apiCtx);
            ViewAPIEventLogger.addAll(event, EVENTS.getDesktopAttributes(id, desktopPO, DesktopEntityDefinition.DISPLAY_NAME_POOL));
            EVENTS.send(event);
        }

    }


   /**
    * Queues "scheduled" pending operations on the given machines with either the held pending
    * image or the pool's current image. It reads the stored stop-on-error, vTPM and logoff
    * settings from the pool, and it writes only machine entries, never the desktop entry.
    */
   public void applyImage(final DesktopId id, final MachineId[] machines, final boolean pendingImage)
                 throws PartialFailureFault {
        EventType eventType = EventType.VLSI_DESKTOP_SCHEDULE_PUSH_IMAGE_FAILED;
        DALObjectStore.DALPartialObject desktopPO = null;
        DesktopIdX idX = null;

        try {
            PermissionUtil.enforceEntityPrivilege(apiCtx, id, AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT,
                    "Insufficient permission to push image to the specified desktop.");
            idX = new DesktopIdX(id);

            try {
                desktopPO = desktopStore.get(idX.getInternalId());
            } catch (final ObjectNotFound e) {
                throw FaultUtil.createEntityNotFound(id, "Unable to find specified desktop.");
            }

            validateDesktop(idX, desktopPO);

            BaseImageVmIdX baseImageVm = null;
            BaseImageSnapshotIdX baseImageSnapshot = null;
            // The pool's vCenter id is resolved from its stored VC_DN. It anchors whichever image
            // ids are rebuilt below.
            final VirtualCenterIdX vcIdX = new VirtualCenterIdX(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId((String)desktopPO.get(DesktopEntityDefinition.VC_DN)));
            // Get desktop info from desktop tracker
            final PoolInformation poolInfo =
               DesktopTracker.getInstance().getPoolInformation(
                  LocalLDAPObjectStoreFactories.POOL.getDN(idX.getInternalId()));

            if (pendingImage) {
               // check pending image state
               final String pendingImageState =
                  (String) desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE);
               // Applying the pending image needs it in READY_HELD state, the same rule as
               // promotePendingImage.
               if (!"READY_HELD".equals(pendingImageState)) {
                  throw FaultUtil.createInvalidRequest("Apply pending image can only be applied when the pending image is in ready held state");
               }
               // set image info with pending image
               final String pendingParentVmPath = (String)desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_PATH);
               final String pendingParentVmMoid = (String)desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_MOID);
               // The ids are rebuilt from the pending attributes that populatePendingImageData
               // stored.
               baseImageVm = new BaseImageVmIdX(vcIdX, pendingParentVmPath, pendingParentVmMoid);
               final String pendingSnapshotpath = (String)desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH);
               final String pendingSnapshotmoid = (String)desktopPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_MOID);
               baseImageSnapshot = new BaseImageSnapshotIdX(baseImageVm, pendingSnapshotpath, pendingSnapshotmoid);
            }
            else {
               // set image info with current image
               final String currentParentVmPath = (String)desktopPO.get(DesktopEntityDefinition.SVI_PARENTVM_PATH);
               final String currentParentVmMoid = (String)desktopPO.get(DesktopEntityDefinition.ICE_CURRENT_PARENT_VM_MOID);
               // The current image takes its path and snapshot from the SVI attributes, but its VM
               // moid from ICE_CURRENT_PARENT_VM_MOID.
               baseImageVm = new BaseImageVmIdX(vcIdX, currentParentVmPath, currentParentVmMoid);
               final String currentSnapshotpath = (String)desktopPO.get(DesktopEntityDefinition.SVI_SNAPSHOT_PATH);
               final String currentSnapshotmoid = (String)desktopPO.get(DesktopEntityDefinition.SVI_SNAPSHOT_MOID);
               baseImageSnapshot = new BaseImageSnapshotIdX(baseImageVm, currentSnapshotpath, currentSnapshotmoid);
            }

            // A null array is rejected here. An empty array passes and results in no machine
            // writes and no fault.
            if (machines == null) {
               throw FaultUtil.createInvalidRequest("Desktop machines must be supplied to apply image.");
            }

            // The stored Boolean settings are unboxed for the boolean parameters. The status
            // "scheduled" is the same value that the per-machine check treats as a conflicting
            // operation on later calls.
            populatePendingDataOnMachines(machines, desktopPO, poolInfo, baseImageVm,
                  baseImageSnapshot, (Boolean)desktopPO.get(DesktopEntityDefinition.ICE_PUSH_OPERATION_IS_STOP_ON_ERROR),
                  (Boolean)desktopPO.get(DesktopEntityDefinition.ICE_PUSH_OPERATION_VIRTUALTPM),
                  (String)desktopPO.get(DesktopEntityDefinition.ICE_PUSH_OPERATION_LOGOFF_POLICY),
                  "scheduled",
                  pendingImage);

            eventType = EventType.VLSI_DESKTOP_PUSH_IMAGE_SCHEDULED;
        } finally {
            final Event event = EVENTS.create(eventType, apiCtx);
            ViewAPIEventLogger.addAll(event, EVENTS.getDesktopAttributes(id, desktopPO, DesktopEntityDefinition.DISPLAY_NAME_POOL));
            EVENTS.send(event);
        }

   }

    /**
     * Marks the pool's push as cancelled. This works for a scheduled push whose start time has not
     * passed, or at any time when a held selective push is present.
     */
    public void cancelScheduledPushImage(final DesktopId id) {
        EventType eventType = EventType.VLSI_DESKTOP_CANCEL_PUSH_IMAGE_FAILED;
        DALObjectStore.DALPartialObject desktopPO = null;
        DesktopIdX idX = null;
        try {
            PermissionUtil.enforceEntityPrivilege(apiCtx, id, AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT,
                    "Insufficient permission to cancel push image to the specified desktop.");

            idX = new DesktopIdX(id);
            try {
                desktopPO = desktopStore.get(idX.getInternalId());
            } catch (final ObjectNotFound e) {
                throw FaultUtil.createEntityNotFound(id, "Unable to find specified desktop.");
            }

            // check if instant clone engine is enabled on the desktop.
            validateDesktop(idX, desktopPO);

            // Get desktop info from desktop tracker
            final PoolInformation poolInfo =
               DesktopTracker.getInstance().getPoolInformation(
                  LocalLDAPObjectStoreFactories.POOL.getDN(idX.getInternalId()));

            // 1. check if there is an operation in progress
            final String operation = (String) desktopPO.get(DesktopEntityDefinition.ICE_OPERATION_TYPE);
            // A selective push counts as present when the tracker has a pending image that is
            // either READY_HELD or marked held by the pool's NGVC operation.
            final boolean selectivePushPresent = (poolInfo.getPendingImage() != null) &&
                  ((poolInfo.getPendingImage().getParentImageState() == DesktopPool.ImageState.READY_HELD) ||
                  poolInfo.getNgvcOperation().isPendingParentImageHeld());

            // The request is rejected only when there is neither a scheduled push nor a selective
            // push. Either one alone lets it through.
            if (!"SCHEDULE_PUSH_IMAGE".equals(operation) && !selectivePushPresent) {
                throw FaultUtil.createInvalidState(idX,
                        "Cancel push image operation may not be performed when desktop has current operation %s (expected operation %s).",
                        operation, "SCHEDULE_PUSH_IMAGE");
            } else {
                // if found, check if time is already passed
                final Date now = new Date();
                final Date scheduledTime = Date.class
                        .cast(desktopPO.get(DesktopEntityDefinition.ICE_OPERATION_START_TIME));
                // The start-time limit applies only to ordinary scheduled pushes. A held selective
                // push can be cancelled after its start time.
                if (!selectivePushPresent && ((scheduledTime == null) || now.compareTo(scheduledTime) > 0)) {
                    throw FaultUtil.createInvalidRequest(
                            "Scheduled push image operations cannot be cancelled on the desktop after the scheduled time.");
                } else {
                    // The operation is set to CANCEL_SCHEDULED_PUSH_IMAGE and its start time to
                    // now. While this value stands, promotePendingImage refuses to run and
                    // schedulePushImage reports an invalid state.
                    desktopPO.set(DesktopEntityDefinition.ICE_OPERATION_TYPE,
                            "CANCEL_SCHEDULED_PUSH_IMAGE");
                    desktopPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME, new Date());

                    desktopPO.write();
                    eventType = EventType.VLSI_DESKTOP_PUSH_IMAGE_CANCELLED;
                }
            }
        } finally {
            final Event event = EVENTS.create(eventType, apiCtx);
            ViewAPIEventLogger.addAll(event,
                    EVENTS.getDesktopAttributes(id, desktopPO,
                            DesktopEntityDefinition.DISPLAY_NAME_POOL));
            EVENTS.send(event);
        }
    }

    /**
     * Copies the base VM and snapshot into the pool's pending-image attributes. It looks up the VM
     * instance UUID and the numeric snapshot id in vCenter and resets the pending state to
     * PENDING_PUBLISH with no error and zero progress. It only sets values on desktopPO, and the
     * caller must write it.
     */
    public static void populatePendingImageData(final DALObjectStore.DALPartialObject desktopPO,
            final BaseImageVmIdX baseImageVm, final BaseImageSnapshotIdX baseImageSnapshot) {
        // Store pending view composer parent image data.
        final String parentVmInstanceUUID = VirtualCenterUtil.getVmInstanceUuidByVmMoid(baseImageVm.getVirtualCenterId().getInternalId(), baseImageVm.getVmMoid());
        // A VM that vCenter cannot map to an instance UUID stops the call with an unexpected
        // fault, before any pending attribute is set.
        if (parentVmInstanceUUID == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the instance UUID for baseImageVm with path %s.", baseImageVm.getVmPath(), new Object[0]);
        }
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_INSTANCE_UUID, parentVmInstanceUUID);
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_MOID, baseImageVm.getVmMoid());
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_PATH, baseImageVm.getVmPath());

        // Store pending view composer parent snapshot data.
        final String snapshotMoid = baseImageSnapshot.getInternalId();
        // A failed snapshot id lookup throws after the VM attributes are already set on desktopPO.
        // Those values stay unwritten unless a caller writes the object.
        final Integer snapshotId = VirtualCenterUtil.getSnapshotId(baseImageVm.getVirtualCenterId(), baseImageVm.getVmMoid(), snapshotMoid);
        if (snapshotId == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get the snapshotId for baseImageSnapshot with path %s.", baseImageSnapshot.getSnapshotPath(), new Object[0]);
        }
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_ID, snapshotId);
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_MOID, snapshotMoid);
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH, baseImageSnapshot.getSnapshotPath());

        // Every new pending image starts with state PENDING_PUBLISH, a null error and 0 progress.
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE, "PENDING_PUBLISH");
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_ERROR, null);
        desktopPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_PROGRESS, 0);
    }

    /*
     * Machine Level ICE centric Apis
     */

    private void populatePendingDataOnMachines(final MachineId[] machines,
            final DALObjectStore.DALPartialObject desktopPO, final PoolInformation poolInfo,
            final BaseImageVmIdX baseImageVm,
            final BaseImageSnapshotIdX baseImageSnapshot, final boolean stopOnError, final boolean addVirtualTPM,
            final String logoffSetting, final String machineOperationStatus, final boolean isPendingImage)
            throws PartialFailureFault {
        // For each machine id, loads its entry and checks that it is in this pool, is in a valid
        // state, and has no "scheduled" or "cancelling" operation. It then writes a pending push
        // or archive operation. Failures are collected rather than thrown, and a
        // PartialFailureFault is raised once at the end if any machine failed.
        int failures = 0;
        // Holds one entry per input machine in input order: the fault for a failed machine or the
        // MachineId for a written one.
        final List<Object> errorAndSuccessVals = new ArrayList<>(machines.length);
        if (machines != null) {
            for (final MachineId machineId : machines) {
                final MachineIdX idX = new MachineIdX(machineId);
                DALObjectStore.DALPartialObject machinePO = null;

                try {
                    machinePO = machineStore.get(idX.getInternalId());
                } catch (final ObjectNotFound e) {
                    // A missing machine entry is recorded and skipped without stopping the loop.
                    ++failures;
                    errorAndSuccessVals.add(FaultUtil.createEntityNotFound(machineId, "Unable to find specified machine."));
                    continue;
                }

                // Verify the Machine belongs to the desktop
                if (!StringUtils.equalsIgnoreCase(LocalLDAPObjectStoreFactories.POOL.getDN(desktopPO.getObjectId()), (String) machinePO
                        .get(ViewComposerOperationEntityDefinition.SERVER_GROUP_DN))) {
                    // Pool membership compares the pool's DN with the machine's server group DN,
                    // ignoring case.
                    ++failures;
                    errorAndSuccessVals.add(FaultUtil.createInvalidRequest("The specified machine is not a member of the specified desktop."));
                }
                // is machine operation-able
                else if (!ViewComposerOperationEntityDefinition.VALID_OPERATION_STATES
                        .contains(machinePO.get(ViewComposerOperationEntityDefinition.VM_STATE))) {
                    ++failures;
                    // Machines whose VM state is not in VALID_OPERATION_STATES are skipped with an
                    // invalid-state fault.
                    errorAndSuccessVals.add(FaultUtil.createInvalidState("The specified machine is in an invalid state to perform the operation."));
                }

                // Check if another operate/recompose is scheduled on this
                // machine
                else if (StringUtils.equalsIgnoreCase("scheduled",
                        (String) machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS)) ||
                        StringUtils.equalsIgnoreCase("cancelling",
                                (String) machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS))) {
                    // Both "scheduled" and "cancelling" count as a conflicting operation, compared
                    // without regard to case.
                    ++failures;
                    errorAndSuccessVals.add(FaultUtil.createInvalidState("Another operation is scheduled on the specified machine."));
                } else {
                    // A fresh partial object for the same id means the write touches only the
                    // attributes set below.
                    final DALObjectStore.DALPartialObject po = machineStore.createPartialObject(machinePO.getObjectId());
                    // Each machine gets its own GUID as the operation id.
                    final String operationId = Utility.allocGUID();

                    // store pending SVI Operation
                    final String pendingSviOp = determinePushImageSviOperation(poolInfo, idX);
                    // A null result means a held machine whose vCenter has no archival datastore.
                    // That machine fails, and no write is made for it.
                    if (pendingSviOp == null) {
                       ++failures;
                       errorAndSuccessVals.add(FaultUtil.createInvalidRequest("Push image failed for held vm because no archival datastore was set."));
                    } else {
                       po.set(ViewComposerOperationEntityDefinition.PENDING_OPERATION, pendingSviOp);
                       po.set(ViewComposerOperationEntityDefinition.OPERATION_STATUS, machineOperationStatus);
                       po.set(ViewComposerOperationEntityDefinition.PARENT_VM_PATH, baseImageVm == null ? null : baseImageVm.getVmPath());
                       po.set(ViewComposerOperationEntityDefinition.PARENT_SNAPSHOT_PATH, baseImageSnapshot == null ? null : baseImageSnapshot.getSnapshotPath());
                       po.set(ViewComposerOperationEntityDefinition.PARENT_SNAPSHOT_MOID, baseImageSnapshot == null ? null : baseImageSnapshot.getInternalId());
                       // The image type tells the machine entry whether to use the pending image
                       // or the default current image.
                       po.set(ViewComposerOperationEntityDefinition.PENDING_VM_IMAGE, isPendingImage ?
                             VM.ImageType.PENDING_IMAGE.getType() : VM.ImageType.DEFAULT_IMAGE.getType());
                       // The machine's scheduled time is always now, whatever start time is stored
                       // on the pool.
                       po.set(ViewComposerOperationEntityDefinition.SCHEDULED_TIME, new Date());
                       po.set(ViewComposerOperationEntityDefinition.OPERATION_ID, operationId);
                       po.set(ViewComposerOperationEntityDefinition.STOP_ON_ERROR, stopOnError);
                       po.set(ViewComposerOperationEntityDefinition.ICE_PUSH_VIRTUALTPM, addVirtualTPM);
                       po.set(ViewComposerOperationEntityDefinition.PENDING_OPERATION_POLICY, logoffSetting);

                       // store image mgmt info if present
                       if (imStream != null && imTag != null) {
                           // The desktop-level stream and tag attribute constants are also used
                           // for the machine entry, and only when both fields are set.
                           po.set(DesktopEntityDefinition.IM_PENDING_STREAM_ID, imStream);
                           po.set(DesktopEntityDefinition.IM_PENDING_TAG_ID, imTag);
                       };

                       // Each machine is written on its own, so machines written before a later
                       // failure keep their pending operations.
                       po.write();
                       errorAndSuccessVals.add(machineId);
                    }
                }
            }
        }

        // Raise any errors as PartialFailureFault
        if (failures > 0) {
            // The success count is the list size minus the failures. For example, with 5 machines
            // and 2 failures the fault reports 3 successes and carries all 5 entries.
            throw FaultUtil.createPartialFailureFault(errorAndSuccessVals.size() - failures, errorAndSuccessVals, "Push image failed for some of the VMs in the pool");
        }
    }

    /**
     * Chooses the pending operation for one machine. A machine held by the desktop tracker gets
     * "archive" if its vCenter has at least one archival datastore, and null otherwise. Any
     * machine that is not held gets "pushImage".
     */
    private String determinePushImageSviOperation(final PoolInformation poolInfo,
            final MachineIdX machineIdX) {
       final DesktopTracker dt = DesktopTracker.getInstance();
       // check if machine is held
       if (dt.isMachineHeld(machineIdX.getInternalId())) {
          // if held pushImage to archive, if archive is not set fail.
          final String vcDn = poolInfo.getVmVCDN();
          // The vCenter driver is looked up by the pool's vCenter DN as reported by the desktop
          // tracker.
          final VirtualCenterDriver vcDriver = PoolManager.GetPoolManager().GetVirtualCenterDriver(vcDn);
          final List<String> archivalDatastores = vcDriver.getArchivalDatastores();
          // A null or empty datastore list both lead to the null result.
          if ((archivalDatastores != null) && (archivalDatastores.size() > 0)) {
             return "archive";
          }
          // fail operation with error
          return null;
       }
       // else NGVC push image
       return "pushImage";
    }
}
