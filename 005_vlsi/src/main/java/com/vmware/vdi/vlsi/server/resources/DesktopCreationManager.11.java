package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.adamwrapper.objects.CapacityProvider;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.aws.sdk.handler.AwsSdkHandler;
import com.vmware.vdi.aws.sdk.model.AwsBundle;
import com.vmware.vdi.aws.sdk.model.AwsDirectory;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.BooleanUtils;

import software.amazon.awssdk.services.workspaces.model.RunningMode;
import software.amazon.awssdk.services.workspaces.model.WorkSpacesException;

public class DesktopCreationManager {

   private static final Logger log = Logger.getLogger(DesktopCreationManager.class);

   private static final DesktopCName.DesktopInfoCName DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();

   private final DALObjectStore nonRDSServerGroupObjectStore;
   private final DALObjectStore entitlementObjectStore;
   private DesktopIdX desktopIdX;
   private boolean isUpdate;
   private String type;
   private boolean automaticAssignment = false;

   private String originalInstantCloneCurrentImageState;
   private String originalInstantClonePendingImageState;

   private DALObjectStore.DALPartialObject nonRDSServerGroupPO = null;
   private DesktopCName.CustomizationSettingsCName customizationSettingsCName;

   private void handleAwsWorkspaceResources(Desktop.AWSCoreDesktopSettings awsCoreDesktopSettings, CapacityProvider capacityProvider) {
         // Rejected before any AWS call, on create and on update alike: an always-on running mode
         // cannot carry power schedules.
         if (RunningMode.ALWAYS_ON.name().equals(awsCoreDesktopSettings.workspacePowerPolicySettings.runningMode)
              && awsCoreDesktopSettings.workspacePowerPolicySettings.workspaceSchedules != null) {
            throw FaultUtil.createInvalidRequest("Power schedule cannot be configured when AWS remote machine policy is set to Always powered on");
         }
      // Bundle and directory are checked and stored only on create. On update, the stored values
      // are left as they were and the AWS region is never contacted.
      if (!this.isUpdate) {
         AwsSdkHandler awsSdkHandler = AwsSdkHandler.getAwsSdkHandler(capacityProvider.getRegion());

         try {
            AwsBundle awsBundle = awsSdkHandler.getBundleById(awsCoreDesktopSettings.bundleId);
            if (awsBundle == null) {
               throw FaultUtil.createInvalidRequest("Requested bundle does not exist");
            }

            AwsDirectory awsDirectory = awsSdkHandler.getDirectoryById(awsCoreDesktopSettings.directoryId);
            if (awsDirectory == null) {
               throw FaultUtil.createInvalidRequest("Requested directory does not exist");
            }
         } catch (WorkSpacesException we) {
            log.error(we.getMessage());
            // WorkSpaces reports an unknown bundle or directory id as a ValidationException. That
            // case becomes an invalid request; any other service error becomes an unexpected fault
            // carrying the AWS message.
            if (we.awsErrorDetails().errorCode().equals("ValidationException")) {
               throw FaultUtil.createInvalidRequest("Requested bundle or direcorty does not exist");
            }

            throw FaultUtil.createUnexpectedFault(we.awsErrorDetails().errorMessage());
         }

         // Written only after both lookups succeed, so a failed validation leaves the partial
         // object without a bundle or directory.
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.BUNDLE, awsCoreDesktopSettings.bundleId);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DIRECTORY, awsCoreDesktopSettings.directoryId);
      }

   }

   /**
    * allScheduleDays accumulates across all schedules of one request, so the caller must pass the
    * same list each time. Days are added only after this schedule passes, e.g. MONDAY then MONDAY
    * again fails on the second schedule.
    */
   private void validateWorkspaceSchedule(Desktop.AWSCoreWorkspaceSchedule schedule, List<String> allScheduleDays) {
      List<String> currentScheduleDays = Arrays.asList(schedule.getDaysOfTheWeek());
      validateWeekDays(currentScheduleDays);
      if (!Collections.disjoint(allScheduleDays, currentScheduleDays)) {
         throw FaultUtil.createInvalidRequest("Multiple schedules on the same day are not supported");
      } else if (!isValidTimezone(schedule.getTimezone())) {
         throw FaultUtil.createInvalidRequest("Invalid workspace timezone, e.g. timezone = Asia/Kolkata");
      } else {
         allScheduleDays.addAll(currentScheduleDays);
      }
   }

   private void validateWeekDays(List<String> currentScheduleDays) {
      currentScheduleDays.forEach((day) -> {
         try {
            // Case-insensitive, so "monday" and "Monday" are both accepted as MONDAY.
            DayOfWeek.valueOf(day.toUpperCase());
         } catch (IllegalArgumentException e) {
            throw FaultUtil.createInvalidRequest(day + " is not a valid weekday");
         }
      });
   }

   /**
    * Builds days, timezone, resume and suspend joined by "-". For example ["MONDAY","FRIDAY"],
    * Asia/Kolkata, 08:00, 18:00 gives "MONDAY,FRIDAY-Asia/Kolkata-08:00-18:00".
    */
   private void populateScheduleMap(Desktop.AWSCoreWorkspaceSchedule schedule, Map<String, String> scheduleMap) {
      String days = Arrays.stream(schedule.daysOfTheWeek).collect(Collectors.joining(","));
      String scheduleDetails = days + "-" + schedule.getTimezone() + "-" + schedule.resumeTime + "-" + schedule.suspendTime;
      // The key is the schedule name, not the day, so each schedule yields one entry. A later
      // schedule with the same name replaces the earlier one.
      Arrays.stream(schedule.getDaysOfTheWeek()).forEach((day) -> {
         scheduleMap.put(schedule.name, scheduleDetails);
      });
   }

   /**
    * Exact, case-sensitive match against region-based zone ids. Offset-only strings such as
    * "+05:30" are not in this set and are rejected.
    */
   public static boolean isValidTimezone(String timezone) {
      return ZoneId.getAvailableZoneIds().contains(timezone);
   }

   private void handleAllowMultipleAssignments(Boolean allowMultipleAssignments) {
      // A missing value is stored as false.
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS, Boolean.TRUE.equals(allowMultipleAssignments));
   }

   /**
    * The identifier must not already name an entitlement (desktop or application) or, for non-RDS
    * types, an object in the server-group store. The faults thrown inside the try are not
    * ObjectNotFound, so they propagate.
    */
   private void validateDesktopId(final String identifier) {
      try {
         // Any object found under the identifier is a conflict. The type check only picks which
         // entity the fault names.
         DALObjectStore.DALPartialObject poApp = this.entitlementObjectStore.get(identifier, AttrDefn.emptyCollection());
         if (LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.isInstance(poApp)) {
            throw FaultUtil.createEntityAlreadyExists(new DesktopIdX(identifier), "Invalid Desktop Identifier - Desktop with given Identifier already exists");
         }

         throw FaultUtil.createEntityAlreadyExists(new ApplicationIdX(identifier), "Invalid Desktop Identifier - Application with given Identifier already exists");
      } catch (ObjectNotFound notFound) {
         try {
            if (!this.isRDSType()) {
               this.nonRDSServerGroupObjectStore.get(identifier);
               throw FaultUtil.createEntityAlreadyExists(new FarmIdX(identifier), "Invalid Desktop Identifier - Farm with given Identifier already exists");
            }
         } catch (ObjectNotFound farmNotFound) {
            // Not found in either store means the identifier is free, and the method returns
            // normally.
            ;
         }

      }
   }

   /**
    * Only the exact uppercase values are accepted. A null string makes the switch throw
    * NullPointerException.
    */
   private DesktopPool.Persistence getUserAssignment(String userAssignment) {
      switch (userAssignment) {
         case "FLOATING":
            return DesktopPool.Persistence.NonPersistent;
         case "DEDICATED":
            return DesktopPool.Persistence.Persistent;
         default:
            throw FaultUtil.createInvalidRequest("Invalid User Assignment");
      }
   }

  /**
   * An unrecognised provisioning type yields null rather than a fault, so callers must handle
   * null.
   */
  private DesktopPool.DesktopSource getSource(String provisioningType, FarmId farmId) {
    switch (provisioningType) {
      case "VIEW_COMPOSER":
        return DesktopPool.DesktopSource.SVI;
      case "VIRTUAL_CENTER":
        return DesktopPool.DesktopSource.VC;
      case "INSTANT_CLONE_ENGINE":
        return DesktopPool.DesktopSource.INSTANT;
      case "UNMANAGED":
        return DesktopPool.DesktopSource.UNMANAGED;
      case "AWS_CORE":
        return DesktopPool.DesktopSource.AWSCORE;
      case "RDS":
        // RDS pools take their source from the farm: an AUTOMATED farm maps to TerminalServiceSVI,
        // any other farm type to TerminalService.
        return "AUTOMATED".equals(this.getFarmType(farmId)) ? DesktopPool.DesktopSource.TerminalServiceSVI : DesktopPool.DesktopSource.TerminalService;
      default:
        return null;
    }
  }

   private DesktopPool.DeliveryModel getDeliveryModel(String type, String namingMethod) {
      switch (type) {
         case "AUTOMATED":
            if ("PATTERN".equals(namingMethod)) {
               return DesktopPool.DeliveryModel.Provisioned;
            } else if ("SPECIFIED".equals(namingMethod)) {
               return DesktopPool.DeliveryModel.OnRequest;
            } else if (namingMethod == null) {
               return DesktopPool.DeliveryModel.Provisioned;
            } else {
               throw FaultUtil.createInvalidArgument("data.provisioningSettings.vmNaming.namingMethod", "Invalid namingMethod");
            }
         case "RDS":
            return DesktopPool.DeliveryModel.TerminalService;
         case "MANUAL":
            return DesktopPool.DeliveryModel.Manual;
         default:
            throw FaultUtil.createInvalidArgument("data.type", "Invalid Type");
      }
   }

   private void validateAndFillUpdatePOsWithDesktopInfo(Desktop.DesktopInfo desktopInfo, final Desktop.DesktopInfo desktopInfoOld) {
      // A type matching no case skips all handlers, but the global entitlement validation below
      // still runs.
      switch (this.type) {
         case "AUTOMATED":
            this.automaticAssignment = BooleanUtils.isTrue(desktopInfo.automatedDesktopData.userAssignment.automaticAssignment);
            boolean isSpecifiedNaming = "SPECIFIED".equals(desktopInfo.automatedDesktopData.vmNamingSettings.namingMethod);
            this.handleDesktopBase(desktopInfo.base, null);
            Desktop.SpecificNamingSettings specificNamingSettings = desktopInfo.automatedDesktopData.vmNamingSettings.specificNamingSettings;
            this.handleDesktopSettings(new DesktopIdX(desktopInfo.id), desktopInfo.desktopSettings, desktopInfoOld.getDesktopSettings(), isSpecifiedNaming, desktopInfo.globalEntitlementData, specificNamingSettings != null ? specificNamingSettings.specifiedNames : null, desktopInfo.type);
            boolean redirectWindowsProfile = false;
            if (this.isInstantCloneEngineSource()) {
               // This nested chain is read only for instant-clone pools. For other sources
               // redirectWindowsProfile stays false.
               redirectWindowsProfile = desktopInfo.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.redirectWindowsProfile;
            }

            this.validateAllowMultipleAssignments(desktopInfo.desktopSettings, desktopInfo.automatedDesktopData.userAssignment.allowMultipleAssignments, desktopInfo.automatedDesktopData.userAssignment.automaticAssignment, redirectWindowsProfile, (new DesktopIdX(desktopInfo.id)).getInternalId());
            if (this.isAWSCoreSource()) {
               // Replaces any client-supplied PCoIP display settings, so GRID vGPU is always off
               // for AWS core pools. It also makes the dereference in the next call non-null.
               desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings = new Desktop.PCoIPDisplaySettings();
               desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs = false;
            }

            this.handleAutomatedDesktopData(desktopInfo.automatedDesktopData, desktopInfo.base.name, desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs, desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.vGPUGridProfile);
            break;
         case "MANUAL":
            this.automaticAssignment = BooleanUtils.isTrue(desktopInfo.manualDesktopData.userAssignment.automaticAssignment);
            this.handleDesktopBase(desktopInfo.base, null);
            this.handleDesktopSettings(new DesktopIdX(desktopInfo.id), desktopInfo.desktopSettings, desktopInfoOld.getDesktopSettings(), false, desktopInfo.globalEntitlementData, null, desktopInfo.type);
            this.validateAllowMultipleAssignments(desktopInfo.desktopSettings, desktopInfo.manualDesktopData.userAssignment.allowMultipleAssignments, desktopInfo.manualDesktopData.userAssignment.automaticAssignment, false, (new DesktopIdX(desktopInfo.id)).getInternalId());
            this.handleManualDesktopData(desktopInfo.manualDesktopData);
            break;
         case "RDS":
            this.handleDesktopBase(desktopInfo.base, desktopInfo.rdsDesktopData.farm);
            this.handleDesktopSettings(new DesktopIdX(desktopInfo.id), desktopInfo.desktopSettings, desktopInfoOld.getDesktopSettings(), false, desktopInfo.globalEntitlementData, null, desktopInfo.type);
            this.handleCloudBrokeredPoolSettings(BooleanUtils.isTrue(desktopInfo.rdsDesktopData.cloudBrokered));
      }

      // RDS pools validate global entitlement against the farm's protocols, and only when
      // globalEntitlementData is part of the update. AWS core pools skip this validation entirely.
      if (this.isRDSType()) {
         if (this.isUpdated((CName) DESKTOP_INFO_CNAME.globalEntitlementData)) {
            DALObjectStore.DALPartialObject farmPO = null;

            try {
               farmPO = this.nonRDSServerGroupObjectStore.get((new FarmIdX(desktopInfo.getRdsDesktopData().getFarm())).getInternalId(), AttrDefn.asList(new AttrDefn[]{DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL, DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT, DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE, FarmEntityDefinition.FARMINFO_HTML_ACCESS_ENABLED, FarmEntityDefinition.FARMINFO_COLLABORATION_ENABLED}));
            } catch (ObjectNotFound e) {
               throw FaultUtil.createEntityNotFound(desktopInfo.getRdsDesktopData().getFarm(), "Unable to find specified Farm.");
            }

            Boolean isCollaborationEnabled = (Boolean)farmPO.get(FarmEntityDefinition.FARMINFO_COLLABORATION_ENABLED);
            String farmDefaultProtocol = (String)farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT);
            List<String> farmSupportedProtocols = (List)farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL);
            // A farm with no stored protocol list falls back to the default protocol levels.
            if (farmSupportedProtocols == null) {
               farmSupportedProtocols = FarmEntityDefinition.DEFAULT_PROTOCOL_LEVELS;
            }

            // Machine reset is passed as false for RDS pools.
            this.validateGlobalEntitlementData(desktopInfo.globalEntitlementData, farmSupportedProtocols, (Boolean)farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE), false, farmDefaultProtocol, BooleanUtils.isTrue(desktopInfo.desktopSettings.allowMultipleSessionsPerUser), isCollaborationEnabled);
         }
      } else if (!this.isAWSCoreSource()) {
         this.validateGlobalEntitlementData(desktopInfo.globalEntitlementData, Arrays.asList(desktopInfo.desktopSettings.displayProtocolSettings.supportedDisplayProtocols), desktopInfo.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol, desktopInfo.desktopSettings.logoffSettings.allowUsersToResetMachines, desktopInfo.desktopSettings.displayProtocolSettings.defaultDisplayProtocol, desktopInfo.desktopSettings.logoffSettings.allowMultipleSessionsPerUser, desktopInfo.desktopSettings.displayProtocolSettings.enableCollaboration);
      }

   }

   /**
    * Clears the last provisioning error and resets its timestamp to 0.
    */
   private void handleReEnablingProvisioning() {
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_PROV_ERROR, null);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_PROV_ERROR_SECONDS_FROM_EPOCH, 0L);
      // An instant-clone pool whose first publish failed (no current image, pending image FAILED)
      // has its initial publish re-queued at 0 progress.
      if (this.isInstantCloneEngineSource() && this.originalInstantCloneCurrentImageState == null && "FAILED".equals(this.originalInstantClonePendingImageState)) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_OPERATION_TYPE, "INITIAL_PUBLISH");
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME, new Date());
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE, "PENDING_PUBLISH");
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_ERROR, null);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_PROGRESS, 0);
      }

   }

   /**
    * Order matters for VC-managed pools. The customization change check runs before
    * handleCustomizationSettings writes the new values, and the provisioning reset comes last.
    */
   private void handleAutomatedDesktopData(Desktop.AutomatedDesktopData automatedDesktopData, final String name, boolean enableGRID, String vGPUGridProfile) {
      this.handleUserAssignment(automatedDesktopData.userAssignment.automaticAssignment);
      this.handleAllowMultipleAssignments(automatedDesktopData.userAssignment.allowMultipleAssignments);
      this.handleProvisioningSettings(automatedDesktopData.virtualCenterProvisioningSettings, name, enableGRID, vGPUGridProfile, automatedDesktopData.provisioningStatusData);
      this.handleVirtualMachineNamingSettings(automatedDesktopData.vmNamingSettings, automatedDesktopData.virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance);
      if (this.isVCManaged()) {
         VirtualCenterIdX vcIdX = new VirtualCenterIdX(automatedDesktopData.virtualCenter);
         this.handleVirtualCenter(vcIdX);
         if (this.isInstantCloneEngineSource()) {
            this.validateCustomizationSettingsUpdateForICPool(automatedDesktopData);
         }

         this.handleCustomizationSettings(automatedDesktopData.customizationSettings);
         if (this.isVCSource()) {
            this.handleExtraAttributesVCAutoDesktop();
         } else if (this.isInstantCloneEngineSource()) {
            this.handleExtraAttributesInstantCloneDesktop();
         }

         this.handleVirtualCenterManagedCommonSettings(automatedDesktopData.virtualCenterManagedCommonSettings);
         // The reset runs only when enableProvisioning is part of this update and is now true, not
         // on every save of an enabled pool.
         if (this.isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.enableProvisioning) && automatedDesktopData.virtualCenterProvisioningSettings.enableProvisioning) {
            this.handleReEnablingProvisioning();
         }
      }

      if (this.isAWSCoreSource()) {
         this.handlePartnerDesktop(automatedDesktopData.partnerDesktopSetting);
      }

   }

   /**
    * While a pending image exists and its state is not FAILED (compared case-insensitively), the
    * customization type and sysprep spec are frozen. Other customization fields may still change.
    */
   private void validateCustomizationSettingsUpdateForICPool(Desktop.AutomatedDesktopData automatedDesktopData) {
      if (automatedDesktopData.provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVm != null && !"FAILED".equalsIgnoreCase(automatedDesktopData.provisioningStatusData.instantCloneProvisioningStatusData.instantClonePendingImageState)) {
         if (this.isUpdated(this.customizationSettingsCName.customizationType)) {
            throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.CUSTOMIZATION_TYPE_CANT_CHANGE.toString(), this.desktopIdX, "Customization type cannot be changed when Image Publish is scheduled.");
         }

         if (this.isUpdated(this.customizationSettingsCName.sysprepCustomizationSettings.customizationSpec)) {
            throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.SYSPREP_CUSTOMIZATION_CANT_CHANGE.toString(), this.desktopIdX, "Sysprep customization spec cannot be changed when Image Publish is scheduled.");
         }
      }

   }

   private void handleManualDesktopData(Desktop.ManualDesktopData manualDesktopData) {
      this.handleUserAssignment(manualDesktopData.userAssignment.automaticAssignment);
      this.handleAllowMultipleAssignments(manualDesktopData.userAssignment.allowMultipleAssignments);
      // The storage accelerator settings are validated before they are written to the partial
      // object.
      this.validateViewStorageAcceleratorSettingsCommon(manualDesktopData.viewStorageAcceleratorSettings);
      this.handleViewStorageAcceleratorSettings(manualDesktopData.viewStorageAcceleratorSettings);
      // Virtual-center common settings apply only to VC-sourced manual pools.
      if (this.isVCSource()) {
         this.handleVirtualCenterManagedCommonSettings(manualDesktopData.virtualCenterManagedCommonSettings);
      }

   }
}
