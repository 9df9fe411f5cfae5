/*
 * Schedules, promotes, applies and cancels image maintenance on instant clone sourced automated
 * farms by editing the stored farm record and, for chosen RDS servers, their per-machine operation
 * records. The scheduleMaintenance, promotePendingImage, applyImage and cancelScheduleMaintenance
 * operations each check the caller's image management privilege, load the farm through getFarmPO,
 * run validateFarm and check the farm's current operation type before updating the farm or machine
 * records. Each of those four operations then sends an audit event from a finally block. Pending
 * image fields are filled by populatePendingImageData and emptied by clearPendingImageData, and
 * per-machine push requests go through populatePendingDataOnMachines. The imStream and imTag
 * fields are set only by imageManagementScheduleMaintenance and stay on the instance, so later
 * calls on the same instance also copy them into the records they write.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktopcontroller.NgvcHelper;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.cname.vdi.resources.FarmCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.FarmUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class implements the business logic for scheduling Recurring Maintenance
 * and Push Image operations on an instant clone sourced automated farm.
 */
public class FarmInstantCloneEngineManager {
   /**
    * Creates and sends the audit events raised in the finally blocks of the four farm operations.
    */
   private static final ViewAPIEventLogger EVENTS = new ViewAPIEventLogger();
   /**
    * Validates an incoming MaintenanceSpec at the start of scheduleMaintenance, before the farm is
    * loaded.
    */
   private static final FarmUtil.MaintenanceSpecUtil MAINTENANCE_SPEC_UTIL = new FarmUtil.MaintenanceSpecUtil();
   /**
    * Supplies the field name reported in invalid-argument faults for startInt in
    * populateRecurringMaintenanceSettings.
    */
   private static final FarmCName.MaintenanceSpecCName MAINTENANCE_SPEC_CNAME = new FarmCName.MaintenanceSpecCName();

   private final ViewAPIContext apiCtx;
   /**
    * Farm records, read via getFarmPO and written back after each successful change.
    */
   private final DALObjectStore farmStore;
   /**
    * Per-machine operation records; populatePendingDataOnMachines reads RDS server entries from
    * this store and writes their push image request into it.
    */
   private final DALObjectStore machineStore;
   /**
    * Used only by validateBaseImageAndSnapshot to fetch a full FarmInfo for vCenter validation.
    */
   private FarmRetrievalManager farmRetrievalManager;
   /**
    * Image management stream and tag recorded by imageManagementScheduleMaintenance; when both are
    * non-null, scheduleMaintenance and populatePendingDataOnMachines copy them into the records
    * they write. Nothing here resets them, so they carry over to later calls on this instance.
    */
   private ImageManagementStreamId imStream;
   private ImageManagementTagId imTag;

   /**
    * Binds both object stores to the caller's DAL context, so every read and write in this class
    * goes through that context.
    */
   public FarmInstantCloneEngineManager(ViewAPIContext ctx) {
      apiCtx = ctx;
      farmStore = FarmEntityDefinition.FARM_INFO_ENTITY.getObjectStore(ctx.getDALContext());
      farmRetrievalManager = new FarmRetrievalManager(ctx);
      machineStore = ViewComposerOperationEntityDefinition.VIEW_COMPOSER_OPERATION_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Loads the farm record by its internal id, turning a missing record into an entity-not-found
    * fault that names the requested farm.
    */
   private DALObjectStore.DALPartialObject getFarmPO(FarmIdX farmIdx) {
      try {
         return farmStore.get(farmIdx.getInternalId());
      }
      catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farmIdx, "Requested entity does not exist.");
      }
   }

   /**
    * Rejects a farm whose deleting flag is set, then any farm whose server pool type is not 19,
    * the only value accepted here as an instant clone sourced automated farm. Both fields are
    * unboxed directly, so the record must carry them.
    */
   private void validateFarm(FarmIdX farmIdx, DALObjectStore.DALPartialObject farmPO) {
      if (((Boolean)farmPO.get(FarmEntityDefinition.FARMINFO_DELETING)).booleanValue()) {
         throw FaultUtil.createInvalidState(farmIdx, "Specified instant clone farm is being deleted.");
      }
      int farmServerPoolType = ((Integer)farmPO.get(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE)).intValue();
      if (19 != farmServerPoolType) {
         throw FaultUtil.createInvalidRequest("Operation may only be performed on a instant clone sourced automated farm.");
      }
   }

   /**
    * Checks a candidate base image against the farm's vCenter by fetching the current FarmInfo,
    * overwriting its parent VM and snapshot with the candidates, and running the linked clone
    * provisioning validation on that object; a failed check propagates as a fault and nothing is
    * written to the store here.
    */
   private void validateBaseImageAndSnapshot(FarmIdX farmIdX, BaseImageVmIdX baseImageVmIdX, BaseImageSnapshotIdX baseImageSnapshotIdX) {
      Farm.FarmInfo farmInfo = this.farmRetrievalManager.get(farmIdX);
      Farm.AutomatedFarmData automatedData = farmInfo.automatedFarmData;
      Farm.VirtualCenterProvisioningData provisioningData = automatedData.virtualCenterProvisioningSettings.virtualCenterProvisioningData;
      provisioningData.parentVm = baseImageVmIdX;
      provisioningData.snapshot = baseImageSnapshotIdX;
      FarmVCValidationUtil vcValidationUtil = new FarmVCValidationUtil(new VirtualCenterIdX(automatedData.virtualCenter));
      vcValidationUtil.validateLinkedCloneProvisioningData(provisioningData, true, true, true, false, false, false);
   }

   /**
    * Resolves the base image's instance UUID and snapshot id from vCenter and stores them, with
    * the VM moid and path and the snapshot moid and path, as the farm's pending image. A null from
    * either lookup raises an unexpected fault, leaving any fields set before it on the in-memory
    * record. The pending state is reset to PENDING_PUBLISH with no error and progress 0; the
    * caller writes the record.
    */
   public static void populatePendingImageData(DALObjectStore.DALPartialObject farmPO, BaseImageVmIdX baseImageVm, BaseImageSnapshotIdX baseImageSnapshot) {
      String parentVmInstanceUUID = VirtualCenterUtil.getVmInstanceUuidByVmMoid(baseImageVm.getVirtualCenterId().getInternalId(), baseImageVm.getVmMoid());
      if (parentVmInstanceUUID == null) {
         throw FaultUtil.createUnexpectedFault("Failed to get the instance UUID for baseImageVm with path %s.", baseImageVm.getVmPath());
      }
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_INSTANCE_UUID, parentVmInstanceUUID);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_MOID, baseImageVm.getVmMoid());
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_PATH, baseImageVm.getVmPath());
      String snapshotMoid = baseImageSnapshot.getInternalId();
      Integer snapshotId = VirtualCenterUtil.getSnapshotId(baseImageVm.getVirtualCenterId(), baseImageVm.getVmMoid(), snapshotMoid);
      if (snapshotId == null) {
         throw FaultUtil.createUnexpectedFault("Failed to get the snapshotId for baseImageSnapshot with path %s.", baseImageSnapshot.getSnapshotPath());
      }
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_ID, snapshotId);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_MOID, snapshotMoid);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH, baseImageSnapshot.getSnapshotPath());
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE, "PENDING_PUBLISH");
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_ERROR, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_PROGRESS, 0);
   }

   /**
    * Derives the first recurring run from the spec's settings; startInt and everyInt must already
    * be non-null, which scheduleMaintenance ensures by defaulting them to 1.
    */
   private Date getFirstTimeForRecurringMaintenace(Farm.RecurringMaintenanceSettings recurringMaintenanceSettings, Calendar effectiveDate) {
      return getTimeForRecurringMaintenace(recurringMaintenanceSettings.startTime, recurringMaintenanceSettings.startInt.intValue(), recurringMaintenanceSettings.everyInt
            .intValue(), recurringMaintenanceSettings.maintenancePeriod, effectiveDate);
   }

   /**
    * Parses startTime as hours and minutes separated by a colon, so "22:30" gives 22 and 30, then
    * passes them with the period, startInt, everyInt and a base date to NgvcHelper to get the next
    * run time.
    */
   private Date getTimeForRecurringMaintenace(String startTime, int startInt, int everyInt, String maintenancePeriod, Calendar effectiveDate) {
      String[] timeSplit = startTime.split(":");
      Integer hours;
      Integer minutes;
      try {
         hours = Integer.valueOf(timeSplit[0]);
         minutes = Integer.valueOf(timeSplit[1]);
      }
      catch (NumberFormatException e) {
         // Non-numeric parts such as "ab:30" surface as an IllegalArgumentException carrying the
         // raw start time text.
         throw new IllegalArgumentException("Invalid recurring maintenance start time: " + startTime);
      }
      // Without a base date the calculation starts from the current time.
      if (effectiveDate == null) {
         effectiveDate = Calendar.getInstance();
      }
      // Zeroes Calendar.SECOND and Calendar.MILLISECOND so the result falls on a whole minute;
      // this changes the caller's Calendar object in place, including spec.scheduledTime.
      effectiveDate.set(13, 0);
      effectiveDate.set(14, 0);
      // The period string must match an NgvcRecurringMaintenancePeriod constant name exactly,
      // because Enum.valueOf is case-sensitive and throws IllegalArgumentException otherwise.
      Calendar maintenanceTime = NgvcHelper.determineNextRecurringMaintenanceTime(hours.intValue(), minutes.intValue(), DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.valueOf(maintenancePeriod), startInt, everyInt, effectiveDate);
      return maintenanceTime.getTime();
   }

   /**
    * Returns the requested start time when it is now or later, and the current time when it is
    * null or in the past; a request for yesterday at 09:00 is therefore scheduled for now.
    */
   private Date getScheduleTime(Calendar startTimeCal) {
      Date now = new Date();
      Date startTime;
      if ((startTimeCal != null) && (startTimeCal.getTime().compareTo(now) >= 0)) {
         startTime = startTimeCal.getTime();
      }
      else {
         startTime = now;
      }
      return startTime;
   }

   /**
    * Empties the same nine pending image fields that populatePendingImageData sets, including
    * state, error and progress, on the in-memory record; the caller writes it.
    */
   public static void clearPendingImageData(DALObjectStore.DALPartialObject farmPO) {
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_INSTANCE_UUID, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_MOID, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_PATH, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_ID, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_MOID, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_ERROR, null);
      farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_PROGRESS, null);
   }

   /**
    * Checks startInt against the period and copies the four recurring settings into the farm
    * record. WEEKLY accepts 1 to 7 and MONTHLY 1 to 31, matched case-insensitively; other periods
    * get no range check here. startInt must be non-null because it is unboxed first.
    */
   public void populateRecurringMaintenanceSettings(DALObjectStore.DALPartialObject farmPO, Farm.RecurringMaintenanceSettings recurringMaintenanceSettings) {
      int startInt = recurringMaintenanceSettings.startInt.intValue();
      String maintenancePeriod = recurringMaintenanceSettings.maintenancePeriod;
      if (("WEEKLY".equalsIgnoreCase(maintenancePeriod)) && ((startInt < 1) || (startInt > 7))) {
         throw FaultUtil.createInvalidArgument(MAINTENANCE_SPEC_CNAME.recurringMaintenanceSettings.startInt.cname(), "startInt should be between 1 to 7 for maintenancePeriod = WEEKLY.");
      }
      if (("MONTHLY".equalsIgnoreCase(maintenancePeriod)) && ((startInt < 1) || (startInt > 31))) {
         throw FaultUtil.createInvalidArgument(MAINTENANCE_SPEC_CNAME.recurringMaintenanceSettings.startInt.cname(), "startInt should be between 1 to 31 for maintenancePeriod = MONTHLY.");
      }
      farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_START_TIME, recurringMaintenanceSettings.startTime);
      farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_START_INT, Integer.valueOf(startInt));
      farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_EVERY_INT, recurringMaintenanceSettings.everyInt);
      farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_PERIOD, maintenancePeriod);
   }

   /**
    * Resolves the image to push from an image management tag and stream, then delegates to
    * scheduleMaintenance. The pool's vCenter comes from the desktop tracker's record of the pool,
    * and the asset matching tag and stream on that vCenter supplies the base VM and snapshot; when
    * no asset matches, the spec keeps whatever image settings it already had. Privilege and farm
    * checks are left to scheduleMaintenance.
    */
   public void imageManagementScheduleMaintenance(FarmId id, Farm.MaintenanceSpec spec) throws PartialFailureFault {
      
      FarmIdX farmIdX = new FarmIdX(id);
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(farmIdX.getInternalId()));
      ImageManagementAsset.ImageManagementAssetInfo imAssetInfo = new ImageManagementAssetManager(apiCtx).getByImageManagementTagAndVirtualCenter(spec.imageManagementMaintenanceSettings.imageManagementTag, spec.imageManagementMaintenanceSettings.imageManagementStream, new VirtualCenterIdX(Utility.getCnFromDn(poolInfo.getVmVCDN())));
      BaseImageVmId baseImageVmId = null;
      BaseImageSnapshotId baseImageSnapshotId = null;
      if( imAssetInfo != null) {
         baseImageVmId = imAssetInfo.getBase().getVmId();
         baseImageSnapshotId = imAssetInfo.getBase().getVmSnapshotId();
         spec.setImageMaintenanceSettings(new Farm.ImageMaintenanceSettings(baseImageVmId, baseImageSnapshotId));
         
      }
      // Stored on the instance so the delegated call can tag the farm and machine records with
      // this stream and tag.
      imStream = spec.imageManagementMaintenanceSettings.imageManagementStream;
      imTag = spec.imageManagementMaintenanceSettings.imageManagementTag;
      scheduleMaintenance(id,spec);
   }
   /**
    * Schedules an immediate or recurring push image on the farm, optionally holding the new image
    * and pushing it only to chosen RDS servers. Scheduling is allowed when the farm's operation is
    * NONE or already RECURRING_SCHEDULED_MAINTENANCE, so an existing schedule can be replaced.
    */
   public void scheduleMaintenance(FarmId id, Farm.MaintenanceSpec spec) throws PartialFailureFault {
      // Starts as the failure event type and switches to CREATED only after the write, so any
      // fault thrown earlier is logged as a failed create.
      EventType eventType = EventType.VLSI_FARM_SCHEDULED_MAINTENANCE_CREATE_FAILED;
      DALObjectStore.DALPartialObject farmPO = null;
      FarmIdX idX = null;
      try {
         PermissionUtil.enforceEntityPrivilege(apiCtx, id, AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT, "Insufficient permission to create a scheduled maintenance on the specified farm.");
         MAINTENANCE_SPEC_UTIL.validate(spec);
         // A selective push, which holds the image for chosen servers, is rejected together with a
         // recurring schedule.
         if (("RECURRING".equalsIgnoreCase(spec.maintenanceMode)) && (Boolean.TRUE.equals(spec.selectiveScheduleMaintenance))) {
            throw FaultUtil.createInvalidRequest("Secondary image cannot be pushed with recurring maintenance mode.");
         }
         idX = new FarmIdX(id);
         farmPO = getFarmPO(idX);
         PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(idX.getInternalId()));
         // While the tracker reports the pool's pending image as READY_HELD, no new push can be
         // scheduled.
         if ((poolInfo.getPendingImage() != null) && (poolInfo.getPendingImage().getParentImageState() == DesktopPool.ImageState.READY_HELD)) {
            throw FaultUtil.createInvalidRequest("Push image operation cannot be applied to a pool with a published secondary image.");
         }
         validateFarm(idX, farmPO);
         String operation = (String)farmPO.get(FarmEntityDefinition.ICE_OPERATION_TYPE);
         boolean isSelective = BooleanUtils.isTrue(spec.selectiveScheduleMaintenance);
         if (!"NONE".equals(operation) && !"RECURRING_SCHEDULED_MAINTENANCE".equals(operation)) {
            throw FaultUtil.createInvalidState(idX, "Schedule Maintenance operation may not be performed when farm has current operation %s (expected operation %s for schedule maintenace and %s for reschedule maintenance)", new Object[] { operation, "NONE", "RECURRING_SCHEDULED_MAINTENANCE" });
         }
         // Recurring mode stores the period settings and first run time but leaves
         // ICE_RECURRING_MAINTENANCE_MODE as it is, so an immediate schedule already on the farm
         // remains.
         if ("RECURRING".equalsIgnoreCase(spec.maintenanceMode)) {
            // Missing startInt or everyInt both become 1 before range validation and storage.
            if (spec.recurringMaintenanceSettings.startInt == null) {
               spec.recurringMaintenanceSettings.startInt = Integer.valueOf(1);
            }
            if (spec.recurringMaintenanceSettings.everyInt == null) {
               spec.recurringMaintenanceSettings.everyInt = Integer.valueOf(1);
            }
            populateRecurringMaintenanceSettings(farmPO, spec.recurringMaintenanceSettings);
            // When an immediate run is already stored, its scheduled time is kept instead of being
            // replaced by the first recurring time.
            if (!"IMMEDIATE".equals(farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_MODE))) {
               farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME, getFirstTimeForRecurringMaintenace(spec.recurringMaintenanceSettings, spec.scheduledTime));
            }
         }
         else {
            // Non-recurring modes store the mode itself and a start time clamped to now by
            // getScheduleTime.
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_MODE, spec.maintenanceMode);
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME, getScheduleTime(spec.scheduledTime));
         }

         // A previous pending image that failed is cleared so that a new pending image, or none,
         // can be recorded.
         if ((farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH) != null) && ("FAILED".equals(farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE)))) {
            clearPendingImageData(farmPO);
         }

         BaseImageVmIdX baseImageVm = null;
         BaseImageSnapshotIdX baseImageSnapshot = null;
         // A spec without image settings reschedules maintenance without touching the pending
         // image.
         if (spec.imageMaintenanceSettings != null) {
            baseImageVm = new BaseImageVmIdX(spec.imageMaintenanceSettings.parentVm);
            baseImageSnapshot = new BaseImageSnapshotIdX(spec.imageMaintenanceSettings.snapshot);
            // vCenter validation runs before the pending fields are filled, so a rejected image
            // sets none of them.
            validateBaseImageAndSnapshot(idX, baseImageVm, baseImageSnapshot);
            populatePendingImageData(farmPO, baseImageVm, baseImageSnapshot);
            
            // Stream and tag come only from imageManagementScheduleMaintenance on this instance
            // and are written only when both are set.
            if(imStream != null && imTag != null) 
            {
               farmPO.set(FarmEntityDefinition.IM_PENDING_STREAM_ID, imStream);
            farmPO.set(FarmEntityDefinition.IM_PENDING_TAG_ID, imTag);            
            }
         }

         farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_LOGOFF_POLICY, spec.logoffSetting);
         farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_IS_STOP_ON_ERROR, spec.stopOnFirstError);
         // Marks the farm as having a scheduled maintenance, the operation that
         // promotePendingImage and applyImage reject and cancelScheduleMaintenance expects.
         farmPO.set(FarmEntityDefinition.ICE_OPERATION_TYPE, "RECURRING_SCHEDULED_MAINTENANCE");
         if (spec.computeProfile != null) {
            farmPO.set(FarmEntityDefinition.ICE_PENDING_COMPUTE_PROFILE, Util.getFarmComputeProfiles(spec.computeProfile));
         }

         // Selective mode holds the new image on the farm and queues it on the listed servers with
         // status standby, flagged as the pending image; an empty or missing server list only sets
         // the hold flag.
         if (isSelective) {
            farmPO.set(FarmEntityDefinition.ICE_PENDING_IMAGE_HELD, Boolean.valueOf(true));
            if ((spec.rdsServers != null) && (spec.rdsServers.length != 0)) {
               populatePendingDataOnMachines(spec.rdsServers, farmPO, baseImageVm, baseImageSnapshot, spec.stopOnFirstError.booleanValue(), spec.logoffSetting, "standby", true);
            }

         }

         // The farm record is written only after the machine updates; a partial failure fault from
         // them skips this write while records of machines that succeeded stay written.
         farmPO.write();
         eventType = EventType.VLSI_FARM_SCHEDULED_MAINTENANCE_CREATED;
      }
      finally {
         // Runs on success and failure alike; farmPO is still null when the fault came before the
         // farm was loaded.
         Event event = EVENTS.create(eventType, apiCtx);
         ViewAPIEventLogger.addAll(event, EVENTS.getFarmAttributes(id, farmPO, FarmEntityDefinition.FARMINFO_DISPLAY_NAME));
         EVENTS.send(event);
      }
   }

   /**
    * Releases a held pending image for the whole farm: the pending image must be READY_HELD and
    * the farm's operation NONE; the image then becomes READY, the operation start time is set to
    * now and the farm gets a scheduled maintenance operation.
    */
   public void promotePendingImage(FarmId id) {
      EventType eventType = EventType.VLSI_FARM_SCHEDULED_MAINTENANCE_CREATE_FAILED;
      DALObjectStore.DALPartialObject farmPO = null;
      FarmIdX idX = null;
      try {
         PermissionUtil.enforceEntityPrivilege(apiCtx, id, AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT, "Insufficient permission to create a scheduled maintenance on the specified farm.");
         idX = new FarmIdX(id);
         farmPO = getFarmPO(idX);
         validateFarm(idX, farmPO);

         if (!"READY_HELD".equals(farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE))) {
            throw FaultUtil.createInvalidRequest("Promote pending image can only be applied when the pending image is in ready held state");
         }
         String operation = (String)farmPO.get(FarmEntityDefinition.ICE_OPERATION_TYPE);
         if (!"NONE".equals(operation)) {
            throw FaultUtil.createInvalidState(idX, "Promote Pending operation may not be performed when farm has current operation %s (expected operation %s for schedule maintenace and %s for reschedule maintenance)", new Object[] { operation, "NONE", "RECURRING_SCHEDULED_MAINTENANCE" });
         }
         farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE, "READY");
         // getScheduleTime(null) yields the current time.
         farmPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME, getScheduleTime(null));
         farmPO.set(FarmEntityDefinition.ICE_OPERATION_TYPE, "RECURRING_SCHEDULED_MAINTENANCE");
         farmPO.write();
         eventType = EventType.VLSI_FARM_SCHEDULED_MAINTENANCE_CREATED;
      }
      finally {
         Event event = EVENTS.create(eventType, apiCtx);
         ViewAPIEventLogger.addAll(event, EVENTS.getFarmAttributes(id, farmPO, FarmEntityDefinition.FARMINFO_DISPLAY_NAME));
         EVENTS.send(event);
      }
   }

   /**
    * Queues a push of either the held pending image or the farm's current image onto the given RDS
    * servers, marking each with status scheduled; only machine records are written, not the farm
    * record. The logoff policy and stop-on-error flag come from the farm's stored maintenance
    * settings rather than from the caller.
    */
   public void applyImage(FarmId id, RDSServerId[] rdsServers, boolean pendingImage) throws PartialFailureFault {
      EventType eventType = EventType.VLSI_FARM_SCHEDULED_MAINTENANCE_CREATE_FAILED;
      DALObjectStore.DALPartialObject farmPO = null;
      FarmIdX idX = null;
      try {
         PermissionUtil.enforceEntityPrivilege(apiCtx, id, AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT, "Insufficient permission to create a scheduled maintenance on the specified farm.");
         idX = new FarmIdX(id);
         farmPO = getFarmPO(idX);
         validateFarm(idX, farmPO);
         String operation = (String)farmPO.get(FarmEntityDefinition.ICE_OPERATION_TYPE);
         BaseImageVmIdX baseImageVm = null;
         BaseImageSnapshotIdX baseImageSnapshot = null;
         // The image IDs are built from the farm's vCenter DN and stored paths and moids, not
         // looked up again in vCenter.
         VirtualCenterIdX vcIdX = new VirtualCenterIdX(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId((String)farmPO.get(FarmEntityDefinition.VIRTUAL_CENTER_DN)));
         // With pendingImage set, the pending image fields are used and must be READY_HELD;
         // otherwise the current parent VM and snapshot are pushed.
         if (pendingImage) {
            if (!"READY_HELD".equals(farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE))) {
               throw FaultUtil.createInvalidRequest("Apply pending image can only be applied when the pending image is in ready held state");
            }
            String pendingParentVmPath = (String)farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_PATH);
            String pendingParentVmMoid = (String)farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_MOID);
            baseImageVm = new BaseImageVmIdX(vcIdX, pendingParentVmPath, pendingParentVmMoid);
            String pendingSnapshotpath = (String)farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH);
            String pendingSnapshotmoid = (String)farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_MOID);
            baseImageSnapshot = new BaseImageSnapshotIdX(baseImageVm, pendingSnapshotpath, pendingSnapshotmoid);
         }
         else {
            String currentParentVmPath = (String)farmPO.get(FarmEntityDefinition.SVI_PARENTVM_PATH);
            String currentParentVmMoid = (String)farmPO.get(FarmEntityDefinition.ICE_CURRENT_PARENT_VM_MOID);
            baseImageVm = new BaseImageVmIdX(vcIdX, currentParentVmPath, currentParentVmMoid);
            String currentSnapshotpath = (String)farmPO.get(FarmEntityDefinition.SVI_SNAPSHOT_PATH);
            String currentSnapshotmoid = (String)farmPO.get(FarmEntityDefinition.SVI_SNAPSHOT_MOID);
            baseImageSnapshot = new BaseImageSnapshotIdX(baseImageVm, currentSnapshotpath, currentSnapshotmoid);
         }

         // Checked after the IDs are built, so a farm with any operation other than NONE fails
         // here even when the image fields were readable.
         if (!"NONE".equals(operation)) {
            throw FaultUtil.createInvalidState(idX, "Apply Image operation may not be performed when farm has current operation %s (expected operation %s for schedule maintenace and %s for reschedule maintenance)", new Object[] { operation, "NONE", "RECURRING_SCHEDULED_MAINTENANCE" });
         }

         // At least one server is required; unlike the selective path in scheduleMaintenance, an
         // empty list is an error here.
         if ((rdsServers == null) || (rdsServers.length == 0)) {
            throw FaultUtil.createInvalidRequest("RDS Servers must be supplied to apply image.");
         }
         populatePendingDataOnMachines(rdsServers, farmPO, baseImageVm, baseImageSnapshot, ((Boolean)farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_IS_STOP_ON_ERROR)).booleanValue(), (String)farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_LOGOFF_POLICY), "scheduled", pendingImage);
         eventType = EventType.VLSI_FARM_SCHEDULED_MAINTENANCE_CREATED;
      }
      finally {
         Event event = EVENTS.create(eventType, apiCtx);
         ViewAPIEventLogger.addAll(event, EVENTS.getFarmAttributes(id, farmPO, FarmEntityDefinition.FARMINFO_DISPLAY_NAME));
         EVENTS.send(event);
      }
   }

   /**
    * Cancels the recurring or the immediate part of the farm's schedule, chosen by maintenanceMode
    * compared case-insensitively, then decides whether the farm keeps its operation, drops it, or
    * hands a live pending image to a cancel operation.
    */
   public void cancelScheduleMaintenance(FarmId id, String maintenanceMode) {
      EventType eventType = EventType.VLSI_FARM_SCHEDULED_MAINTENANCE_CANCEL_FAILED;
      DALObjectStore.DALPartialObject farmPO = null;
      FarmIdX idX = null;
      try {
         PermissionUtil.enforceEntityPrivilege(apiCtx, id, AdminPrivilege.POOL_SVI_IMAGE_MANAGEMENT, "Insufficient permission to cancel scheduled maintenance operation on the specified farm.");
         idX = new FarmIdX(id);
         farmPO = getFarmPO(idX);
         validateFarm(idX, farmPO);
         PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(idX.getInternalId()));
         String operation = (String)farmPO.get(FarmEntityDefinition.ICE_OPERATION_TYPE);

         // A held selective push counts as something to cancel even when the farm's operation is
         // not RECURRING_SCHEDULED_MAINTENANCE.
         boolean selectivePushPresent = poolInfo.getPendingImage() != null && (poolInfo.getPendingImage().getParentImageState() == DesktopPool.ImageState.READY_HELD
                 || poolInfo.getNgvcOperation().isPendingParentImageHeld());

         //If desktop pool in rds image management could have
         //selected machines with state as PENDING and current operation set as NONE
         //that are yet to be push spawned
         if (!"RECURRING_SCHEDULED_MAINTENANCE".equals(operation) && !selectivePushPresent) {
            throw FaultUtil.createInvalidState(idX, "Cancel scheduled maintenance operation may not be performed when farm has current operation %s (expected operation %s)", new Object[] { operation, "RECURRING_SCHEDULED_MAINTENANCE" });
         }

         // Both flags are read before either branch clears fields, so the later decision sees the
         // schedule as it was before this cancel.
         boolean immediateSchedulePresent = "IMMEDIATE".equals(farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_MODE));
         boolean recurringSchedulePresent = farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_PERIOD) != null;
         // Recurring cancel removes the four period settings but keeps any immediate mode and its
         // scheduled time.
         if ("RECURRING".equalsIgnoreCase(maintenanceMode)) {
            if (!recurringSchedulePresent) {
               throw FaultUtil.createInvalidState(idX, "No recurring maintenance is scheduled on the given farm.");
            }
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_EVERY_INT, null);
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_START_INT, null);
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_START_TIME, null);
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_PERIOD, null);
         }
         else if ("IMMEDIATE".equalsIgnoreCase(maintenanceMode)) {

            //Rds image management could have machines in pending or spawning/spawned state only
            if (!immediateSchedulePresent && !selectivePushPresent) {
               throw FaultUtil.createInvalidState(idX, "No immediate maintenance is scheduled on the given farm.");
            }
            Date maintenanceTime = null;
            // Immediate cancel falls back to the next recurring run, computed from now, when a
            // recurring schedule exists; otherwise the scheduled time becomes null.
            if (recurringSchedulePresent) {
               maintenanceTime = getTimeForRecurringMaintenace((String)farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_START_TIME), ((Integer)farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_START_INT)).intValue(), ((Integer)farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_EVERY_INT)).intValue(), (String)farmPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_PERIOD), Calendar.getInstance());
            }
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_MODE, null);
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME, maintenanceTime);
         }
         else {
            throw FaultUtil.createInvalidArgument(maintenanceMode, "Valid values for maintenanceMode are RECURRING or IMMEDIATE.");
         }

         // True unless both an immediate and a recurring schedule were stored before this cancel.
         boolean onlyOneSchedulePresent = (!immediateSchedulePresent) || (!recurringSchedulePresent);
         boolean pendingImagePresent = farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH) != null;
         // A FAILED pending image is treated as absent.
         pendingImagePresent = pendingImagePresent && (!"FAILED".equals(farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE)));
         // A live pending image turns the operation into CANCEL_SCHEDULED_MAINTENANCE due now
         // whenever the immediate part is cancelled or only one kind was stored. With both kinds
         // stored, a live pending image and RECURRING cancelled, neither branch applies and the
         // farm keeps RECURRING_SCHEDULED_MAINTENANCE for its immediate run. With no live pending
         // image and one kind stored, the operation and scheduled time are cleared.
         if ((pendingImagePresent) && (("IMMEDIATE".equalsIgnoreCase(maintenanceMode)) || (onlyOneSchedulePresent))) {
            farmPO.set(FarmEntityDefinition.ICE_OPERATION_TYPE, "CANCEL_SCHEDULED_MAINTENANCE");
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME, new Date());
         }
         else if (onlyOneSchedulePresent) {
            farmPO.set(FarmEntityDefinition.ICE_OPERATION_TYPE, null);
            farmPO.set(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME, null);
         }
         farmPO.write();
         eventType = EventType.VLSI_FARM_SCHEDULED_MAINTENANCE_CANCELLED;
      }
      finally {
         Event event = EVENTS.create(eventType, apiCtx);
         ViewAPIEventLogger.addAll(event, EVENTS.getFarmAttributes(id, farmPO, FarmEntityDefinition.FARMINFO_DISPLAY_NAME));
         EVENTS.send(event);
      }
   }

   /**
    * Checks each listed RDS server and writes a push image request into the record of each one
    * that passes; results are collected in input order as either the server id or a fault. A
    * server fails when its record is missing, it belongs to another farm, its VM state is outside
    * VALID_OPERATION_STATES, or its operation status is scheduled or cancelling.
    */
   private void populatePendingDataOnMachines(RDSServerId[] rdsServerIDs, DALObjectStore.DALPartialObject farmPO, BaseImageVmIdX baseImageVm, BaseImageSnapshotIdX baseImageSnapshot, boolean stopOnError, String logoffSetting, String machineOperationStatus, boolean isPendingImage) throws PartialFailureFault {
      int failures = 0;
      List< Object> errorAndSuccessVals = new ArrayList<>(rdsServerIDs.length);
      if (rdsServerIDs != null) {
         for (RDSServerId rdsServerId : rdsServerIDs) {
            RDSServerIdX idX = new RDSServerIdX(rdsServerId);
            DALObjectStore.DALPartialObject machinePO = null;
            try {
               machinePO = machineStore.get(idX.getInternalId());
            }
            catch (ObjectNotFound e) {
               failures++;
               errorAndSuccessVals.add(FaultUtil.createEntityNotFound(rdsServerId, "Unable to find specified machine."));
               continue;
            }
            // Membership compares the farm's pool DN with the machine's server group DN, ignoring
            // case.
            if (!StringUtils.equalsIgnoreCase(LocalLDAPObjectStoreFactories.POOL.getDN(farmPO.getObjectId()), (CharSequence)machinePO.get(ViewComposerOperationEntityDefinition.SERVER_GROUP_DN))) {
               failures++;
               errorAndSuccessVals.add(FaultUtil.createInvalidRequest("The specified machine is not a member of the specified desktop."));
            }
            else if (!ViewComposerOperationEntityDefinition.VALID_OPERATION_STATES.contains(machinePO.get(ViewComposerOperationEntityDefinition.VM_STATE))) {
               failures++;
               errorAndSuccessVals.add(FaultUtil.createInvalidState("The specified machine is in an invalid state to perform the operation."));
            }
            else {
               String operationState = (String)machinePO.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);
               // A machine already holding a scheduled or cancelling operation is left unchanged.
               if ((StringUtils.equalsIgnoreCase("scheduled", operationState)) || (StringUtils.equalsIgnoreCase("cancelling", operationState))) {
                  failures++;
                  errorAndSuccessVals.add(FaultUtil.createInvalidState("Another operation is scheduled on the specified machine."));
               }
               else {
                  DALObjectStore.DALPartialObject po = machineStore.createPartialObject(machinePO.getObjectId());
                  // Each request gets its own GUID as operation id and a scheduled time of now.
                  String operationId = Utility.allocGUID();
                  po.set(ViewComposerOperationEntityDefinition.SCHEDULED_TIME, new Date());
                  po.set(ViewComposerOperationEntityDefinition.OPERATION_STATUS, machineOperationStatus);
                  // Null image IDs store null paths and moid.
                  po.set(ViewComposerOperationEntityDefinition.PARENT_VM_PATH, baseImageVm == null ? null : baseImageVm.getVmPath());
                  po.set(ViewComposerOperationEntityDefinition.PARENT_SNAPSHOT_PATH, baseImageSnapshot == null ? null : baseImageSnapshot.getSnapshotPath());
                  po.set(ViewComposerOperationEntityDefinition.PARENT_SNAPSHOT_MOID, baseImageSnapshot == null ? null : baseImageSnapshot.getInternalId());
                  // isPendingImage picks which image type the machine records, pending or default.
                  po.set(ViewComposerOperationEntityDefinition.PENDING_VM_IMAGE, isPendingImage ? VM.ImageType.PENDING_IMAGE.getType() : VM.ImageType.DEFAULT_IMAGE.getType());

                  po.set(ViewComposerOperationEntityDefinition.OPERATION_ID, operationId);
                  po.set(ViewComposerOperationEntityDefinition.STOP_ON_ERROR, stopOnError);
                  po.set(ViewComposerOperationEntityDefinition.PENDING_OPERATION_POLICY, logoffSetting);
                  po.set(ViewComposerOperationEntityDefinition.PENDING_OPERATION, "pushImage");
                  
                  if(imStream != null && imTag != null) 
                  {
                     po.set(FarmEntityDefinition.IM_PENDING_STREAM_ID, imStream);
                     po.set(FarmEntityDefinition.IM_PENDING_TAG_ID, imTag);            
                  }
                  po.write();
                  errorAndSuccessVals.add(rdsServerId);
               }
            }
         }
         // One fault covers the whole batch after the loop; the success count is list size minus
         // failures, so three servers with one not found report two successes, and the writes
         // already made for those two are kept.
         if (failures > 0) {
            throw FaultUtil.createPartialFailureFault(errorAndSuccessVals.size() - failures, errorAndSuccessVals, "Push image failed for some of the VMs in the pool");
         }
      }
   }
}
