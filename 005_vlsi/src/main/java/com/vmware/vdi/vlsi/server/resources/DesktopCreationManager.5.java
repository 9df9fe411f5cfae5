package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.VM.VmState;
import com.vmware.vdi.commonutils.vmnameparser.VmNameTemplateException;
import com.vmware.vdi.commonutils.vmnameparser.VmNameTemplateParser;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.GlobalEntitlementData;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.PatternNamingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.SpecificNamingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.SpecificNamingSpec;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.SpecifiedName;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualMachineNamingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualMachineNamingSpec;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsManager;
import com.vmware.vdi.vlsi.server.users.entitlement.LocalDesktopEntitlementEntityDefinition;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import java.util.Arrays;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

/**
 * Handles functionality related to desktop creation and desktop update
 */
public class DesktopCreationManager {
   private static final DesktopCName.DesktopInfoCName DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();
   private static final DesktopCName.DesktopSpecCName DESKTOP_SPEC_CNAME = new DesktopCName.DesktopSpecCName();

   private final DALObjectStore nonRDSServerGroupObjectStore;
   private final DALObjectStore localDesktopEntitlementStore;
   private final ViewAPIContext apiCtx;
   private final DesktopAddRemoveMachineManager addRemoveMachineMan;
   private DesktopIdX desktopIdX;
   /**
    * Selects DESKTOP_INFO names for faults on update and DESKTOP_SPEC names on create. It also
    * enables the reads of existing entitlements and machines.
    */
   private boolean isUpdate;
   private boolean automaticAssignment = false;
   /**
    * Must be loaded before any naming handler runs, since those handlers both read and write it.
    */
   private DALPartialObject nonRDSServerGroupPO = null;

   private void validateCloudManaged(
            DesktopIdX desktopIdX,
            final DesktopSettings desktopSettings,
            final DesktopSettings desktopSettingsOld,
            boolean isSpecifiedNaming,
            GlobalEntitlementData globalEntitlementData,
            SpecifiedName specifiedNames[]) {

      // Checks run in order and the first failure is thrown. The last two read the entitlement
      // store and the desktop tracker. The earlier ones use only request data and pod feature
      // settings.
      if (!desktopSettings.enabled) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_DISABLE_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(), "Disabled desktop cannot be cloud managed");
      }

      if (desktopSettings.connectionServerRestrictions != null && desktopSettings.connectionServerRestrictions.length > 0) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_CS_RESTRICTIONS_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "A desktop with connection server restrictions cannot be cloud managed");
      }

      // Dedicated assignment must also be automatic. Floating assignment passes regardless of
      // automaticAssignment.
      if (isDedicatedUserAssignment() && !automaticAssignment) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_NON_AUTO_ASSIGN_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "A desktop with dedicated user asignment and automatic assignment not enabled, cannot be cloud managed");
      }

      // The session type must equal "DESKTOP" exactly, so null or any other value is rejected.
      if (!"DESKTOP".equals(desktopSettings.supportedSessionType)) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_DESKTOP_SESSION_TYPE_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "Desktop can be cloud managed when supportedSessionType as 'DESKTOP'");
      }

      GlobalSettingsManager gsManager = new GlobalSettingsManager(apiCtx);
      // The pod itself must have the cloud-managed feature turned on.
      if (!gsManager.getFeatureSettings().cloudManaged) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_CM_POD_REQUIRED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "Desktop can be cloud managed when Pod is cloud managed");
      }

      validateEntitlementsForCloudManagedPool(desktopIdX, isSpecifiedNaming, globalEntitlementData, specifiedNames, desktopSettingsOld);

      validateIfAnyMachineIsAssignedToUser(desktopIdX, desktopSettings, desktopSettingsOld);
   }

   private void validateEntitlementsForCloudManagedPool(
            DesktopIdX desktopIdX,
            boolean isSpecifiedNaming,
            GlobalEntitlementData globalEntitlementData,
            SpecifiedName[] specifiedNames,
            DesktopSettings desktopSettingsOld) {
      // Only specified names that carry a user block cloud management. Names without a user pass.
      if (isSpecifiedNaming && specifiedNames != null && specifiedNames.length > 0) {
         for (SpecifiedName specifiedName : specifiedNames) {
            if (specifiedName.user != null) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_SPECIFIED_NAME_USER_ASSIGN_NOT_ALLOWED.name(),
                        desktopSettingsCName.cloudManaged.cname(),
                        "When name of the VMs in the desktop are specified and has user assignment, the desktop cannot be cloud managed");
            }
         }
      }

      // Any non-null global entitlement blocks cloud management.
      if (globalEntitlementData != null && globalEntitlementData.globalEntitlement != null) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_GE_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "Desktop with global entitlement cannot be cloud managed");
      }

      // Runs only when an existing desktop that is not cloud managed is being switched on. A new
      // desktop, or one already cloud managed, skips the local entitlement check.
      if (desktopSettingsOld != null && !desktopSettingsOld.cloudManaged) {
         if (!validateIfLocalEntitlementExists(desktopIdX)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_LE_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "Desktop with local entitlement cannot be cloud managed");
         }
      }
   }

   /**
    * Returns false only on an update whose local entitlement lists at least one member SID. On
    * create it always returns true, so true means no local entitlement stands in the way.
    */
   private boolean validateIfLocalEntitlementExists(DesktopIdX desktopIdX) {
      if (isUpdate) {
         DALPartialObject po = localDesktopEntitlementStore.get(desktopIdX.getInternalId(), AttrDefn.asList(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS));
         ChangeTrackingSet<String> memberSids = (ChangeTrackingSet<String>) po.get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
         if (memberSids != null && !memberSids.isEmpty()) {
            return false;
         }
      }
      return true;
   }

   private void validateIfAnyMachineIsAssignedToUser(
            DesktopIdX desktopIdX,
            final DesktopSettings desktopSettings,
            final DesktopSettings desktopSettingsOld) {
      // Only converting an existing, non-cloud-managed desktop with dedicated assignment is
      // checked. One assigned machine is enough to reject.
      if (isUpdate && desktopSettingsOld != null && !desktopSettingsOld.cloudManaged && isDedicatedUserAssignment()) {
         DesktopTracker desktopTracker = DesktopTracker.getInstance();
         PoolInformation poolInfo = desktopTracker.getPoolInformationByCn(desktopIdX.getInternalId());
         Set<MachineInformation> machineInfos = poolInfo.getMachines();
         for (MachineInformation machineInfo : machineInfos) {
            if (machineInfo.isAssigned()) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_MACHINE_ASSIGNED_NOT_ALLOWED.name(),
                        desktopSettingsCName.cloudManaged.cname(),
                        "When any of the machines of a desktop is assigned to a user, the desktop cannot be cloud managed");
            }
         }
      }
   }

   private DesktopCName.DesktopSettingsCName desktopSettingsCName;
   private DesktopCName.VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettingsCName;

   private void validateCloudAssigned(
            final DesktopSettings desktopSettings,
            final DesktopSettings desktopSettingsOld) {
      // Checked on create or when cloudAssigned changes. An unchanged value passes even outside a
      // cloud session.
      if (desktopSettingsOld == null
               || !desktopSettingsOld.cloudAssigned.equals(desktopSettings.cloudAssigned)) {
         // Setting cloudAssigned requires a cloud admin session, and clearing it does not.
         if (desktopSettings.cloudAssigned && !apiCtx.isCloudAdminSession()) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CA_POOL_CLOUD_SESSION_REQUIRED.name(),
                     desktopSettingsCName.cloudAssigned.cname(),
                     "A desktop can be marked as cloud assigned from a cloud-session only");
         }
         // On create the entitlement check always passes. Only an update that clears cloudAssigned
         // on a cloud-managed desktop with local entitlement members is rejected.
         if (desktopSettings.cloudManaged
                  && !desktopSettings.cloudAssigned
                  && !validateIfLocalEntitlementExists(desktopIdX)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_WITH_LE_NON_CA_POOL_NOT_ALLOWED.name(),
                     desktopSettingsCName.cloudAssigned.cname(),
                     "For a cloud managed desktop with entitlements, cloud assigned cannot be unset.");
         }
      }
   }

   private void handlePatternNaming(
            PatternNamingSettings patternSettings,
            int minReadyVMsOnVComposerMaintenance) {
      // Validation must run before the sets below. It compares the request with the NAME_PREFIX
      // still stored on this desktop, and it may rewrite minNumberOfMachines, which is then stored
      // as VM_MIN_COUNT.
      validateNamingPattern(patternSettings, minReadyVMsOnVComposerMaintenance);

      nonRDSServerGroupPO.set(DesktopEntityDefinition.NAME_PREFIX, patternSettings.namingPattern);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MAX_COUNT, patternSettings.maxNumberOfMachines);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MIN_COUNT, patternSettings.minNumberOfMachines);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_HEADROOM_COUNT, patternSettings.numberOfSpareMachines);
      // Pattern naming pools are created with provisioning posture Ready.
      nonRDSServerGroupPO.set(DesktopEntityDefinition.POST_PROVISION_STATE, VmState.READY);
   }

   private void validateNamingPattern(PatternNamingSettings patternSettings, int minReadyVMsOnVComposerMaintenance) {
      try {
         VmNameTemplateParser vntp = new VmNameTemplateParser();
         vntp.isValidVmName(patternSettings.namingPattern);
      }
      catch (VmNameTemplateException e) {
         throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.namingPattern
                                                    : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.namingPattern,
                                                      "Specified naming pattern is not valid: " + e.getMessage());
      }
      // Uniqueness passes when an update keeps the prefix already stored on this desktop, or when
      // no desktop has the pattern. The store count ignores case, so "Desk-A" held by another
      // desktop blocks "DESK-A". The stored-prefix comparison is case-sensitive.
      if ((isUpdate && StringUtils.equals(patternSettings.namingPattern,
                                          (String)nonRDSServerGroupPO.get(DesktopEntityDefinition.NAME_PREFIX))) // desktop is being updated
                                             ||
          nonRDSServerGroupObjectStore.countWithFilter(
                  AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.NAME_PREFIX, patternSettings.namingPattern)) <= 0) { // desktop is being created
         // For up-front provisioning, min is forced to max. A differing min is rejected only when
         // this request sets it explicitly. Example: max 10 and min left unset stores min 10.
         if (patternSettings.provisioningTime.equals("UP_FRONT")) {
            if (patternSettings.minNumberOfMachines != null
                     && (patternSettings.minNumberOfMachines != patternSettings.maxNumberOfMachines)
                     && isCreateOrUpdated(
                              DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.minNumberOfMachines)) {
               throw FaultUtil.createInvalidArgument(isUpdate ?
                                                     DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.minNumberOfMachines
                                                      : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.minNumberOfMachines,
                                                     "Minimum machines cannot be set if provisioning is up-front");
            }
            else {
               // For up-front provisioning, minNumberOfMachines must equal maxNumberOfMachines.
               patternSettings.minNumberOfMachines = patternSettings.maxNumberOfMachines;
            }
         }
         else {
            // On-demand requires min strictly below max, so min 5 with max 5 fails. Other
            // provisioning times skip this check.
            if (patternSettings.provisioningTime.equals("ON_DEMAND") && (patternSettings.minNumberOfMachines >= patternSettings.maxNumberOfMachines)) {
               throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.minNumberOfMachines
                                                        : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.minNumberOfMachines,
                                                           "For on-demand provisioning, minimum number of machines must be less than the maximum number of machines");
            }
         }

         // Spare machines may equal max but not exceed it, so max 10 with 11 spares fails.
         if (patternSettings.numberOfSpareMachines > patternSettings.maxNumberOfMachines) {
            throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.numberOfSpareMachines
                                                     : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.numberOfSpareMachines,
                                                        "Spare number of machines cannot be greater than the maximum number of machines");
         }

         // A value of 0 turns this check off. Otherwise it must be below min, and for up-front
         // provisioning min already equals max. Example: with min 10, a value of 10 fails and 9
         // passes.
         if (minReadyVMsOnVComposerMaintenance != 0
                  && minReadyVMsOnVComposerMaintenance >= patternSettings.minNumberOfMachines) {
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
                     "minReadyVMsOnVComposerMaintenance must be less than the minimum and maximum number of machines");
         }
      }
      else {
         // Reached when another desktop already holds the pattern, or when an update changes to a
         // pattern that some desktop holds.
         throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.namingPattern
                                                  : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.namingPattern,
                                                     "The naming pattern already exists for another desktop");
      }
   }

   private void handleSpecificNamingCommon(int numUnassignedMachinesKeptPoweredOn,
                                           boolean startMachinesInMaintenanceMode,
                                           int minReadyVMsOnVComposerMaintenance,
                                           int specifiedMachineCount) {
         // Machine-count limits are checked only for fields this request changes. Headroom and
         // post-provision state are written either way.
         boolean isNumUnassignedMachinesKeptPoweredOnUpdated = isUpdated(
               DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.specificNamingSettings.numUnassignedMachinesKeptPoweredOn);
         boolean isMinReadyVMsOnVComposerMaintenanceUpdated = isUpdated(
               DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance);

         if (isNumUnassignedMachinesKeptPoweredOnUpdated || isMinReadyVMsOnVComposerMaintenanceUpdated) {
            int machineCount = addRemoveMachineMan.countMachinesInDesktop(desktopIdX);
            // The limit is existing machines plus the names added in this request. Example: 8
            // existing and 2 added allows up to 10. The message reports only the existing count.
            if (isNumUnassignedMachinesKeptPoweredOnUpdated
                  && numUnassignedMachinesKeptPoweredOn > machineCount + specifiedMachineCount) {
               throw FaultUtil.createInvalidArgument(
                     DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.specificNamingSettings.numUnassignedMachinesKeptPoweredOn,
                     "Number of unassigned machines kept powered on must not be greater than the number of existing machines (%d) in this desktop",
                     machineCount);
            }

            // This bound is strict and 0 is exempt. Example: 8 existing and 2 added allows at most
            // 9.
            if (isMinReadyVMsOnVComposerMaintenanceUpdated
                  && minReadyVMsOnVComposerMaintenance != 0
                  && minReadyVMsOnVComposerMaintenance >= machineCount + specifiedMachineCount) {
               throw FaultUtil.createInvalidArgument(
                     virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
                     "Minimum ready VMs on View Composer maintenance must be less than the number of existing machines (%d) in this desktop",
                     machineCount);
            }
         }

         nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_HEADROOM_COUNT, numUnassignedMachinesKeptPoweredOn);
         if (startMachinesInMaintenanceMode) {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.POST_PROVISION_STATE, VmState.MAINTENANCE);
         }
         else {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.POST_PROVISION_STATE, VmState.READY);
         }
   }

   private void handleSpecificNamingSpec(SpecificNamingSpec specificNamingSpec,
                                         int minReadyVMsOnVComposerMaintenance) {
         // Create path: both limits are measured against the initial specified names, so
         // specifiedNames is dereferenced and must be present.
         if (specificNamingSpec.numUnassignedMachinesKeptPoweredOn > specificNamingSpec.specifiedNames.length) {
            throw FaultUtil.createInvalidArgument(
                  DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.specificNamingSpec.numUnassignedMachinesKeptPoweredOn,
                  "Number of unassigned machines kept powered on cannot be greater than the initial number of specified name machines");
         }
         // Unlike pattern naming, 0 is not exempt here. An empty name list therefore fails even
         // when this value is 0.
         if (minReadyVMsOnVComposerMaintenance >= specificNamingSpec.specifiedNames.length) {
            throw FaultUtil.createInvalidArgument(
                  virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
                  "Minimum ready VMs on View Composer maintenance must be less than than the initial number of specified name machines");
         }
         try {
            addRemoveMachineMan.validateSpecifiedNames(desktopIdX,
                  Arrays.asList(specificNamingSpec.specifiedNames), isDedicatedUserAssignment());
         } catch (InvalidArgument ia) {
            ia.setParameterName(DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.specificNamingSpec.specifiedNames.cname());
            throw ia;
         }
         // Zero out the pattern-naming machine counts in the backing store.
         nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MAX_COUNT, 0);
         nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MIN_COUNT, 0);
         // Passes 0 extra names because the limits for the initial names were already checked
         // above.
         handleSpecificNamingCommon(specificNamingSpec.numUnassignedMachinesKeptPoweredOn,
                                    specificNamingSpec.startMachinesInMaintenanceMode,
                                    minReadyVMsOnVComposerMaintenance, 0);
   }

   private void handleSpecificNamingSettings(SpecificNamingSettings specifiedNamingSettings,
                                             int minReadyVMsOnVComposerMaintenance) {
      SpecifiedName[] specifiedNames = specifiedNamingSettings.specifiedNames;
      // Update path: names added in this request count toward the limits, and a null list counts
      // as 0.
      handleSpecificNamingCommon(specifiedNamingSettings.numUnassignedMachinesKeptPoweredOn,
                                 specifiedNamingSettings.startMachinesInMaintenanceMode,
                                 minReadyVMsOnVComposerMaintenance,
                                 specifiedNames == null ? 0 : specifiedNames.length);
   }

   private void handleVirtualMachineNamingSettings(VirtualMachineNamingSettings vmNamingSettings,
                                                   int minReadyVMsOnVComposerMaintenance) {
      // A naming method other than PATTERN or SPECIFIED leaves the naming fields unchanged.
      if (vmNamingSettings.namingMethod.equals("PATTERN")) {
         handlePatternNaming(vmNamingSettings.patternNamingSettings, minReadyVMsOnVComposerMaintenance);
      } else if (vmNamingSettings.namingMethod.equals("SPECIFIED")) {
         handleSpecificNamingSettings(vmNamingSettings.specificNamingSettings, minReadyVMsOnVComposerMaintenance);
      }
   }

   private void handleVirtualMachineNamingSpec(VirtualMachineNamingSpec vmNamingSpec,
                                               int minReadyVMsOnVComposerMaintenance) {
      if (vmNamingSpec.namingMethod.equals("PATTERN")) {
         handlePatternNaming(vmNamingSpec.patternNamingSettings, minReadyVMsOnVComposerMaintenance);
      } else if (vmNamingSpec.namingMethod.equals("SPECIFIED")) {
         // AWS sources reject specified naming only on create. The update path has no such check.
         if (isAWSCoreSource()) {
            throw FaultUtil.createInvalidArgument(DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.namingMethod,
                  "Specified naming method is not supported for AWS desktops");
         }
         handleSpecificNamingSpec(vmNamingSpec.specificNamingSpec, minReadyVMsOnVComposerMaintenance);
      }
   }

}
