package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.objects.CapacityProvider;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.common.winauth.license.LicenseCheckResult;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsManager;
import com.vmware.vdi.vlsi.server.infrastructure.LicenseManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.BooleanUtils;

import software.amazon.awssdk.services.workspaces.model.RunningMode;

/**
 * Holds per-request state for creating or updating one desktop: the parent group PO, the
 * entitlement PO and the collected machine POs. The fields are mutated by the handlers, so an
 * instance serves a single request.
 */
public class DesktopCreationManager {

    private static final Logger log = Logger.getLogger(DesktopCreationManager.class);

    // Custom field names in desktop resource hierarchy.
    private static final DesktopCName.DesktopInfoCName DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();
    private static final DesktopCName.DesktopSpecCName DESKTOP_SPEC_CNAME = new DesktopCName.DesktopSpecCName();

    // Parent ADAM DAL object store from which non-rds server group objects will be retrieved
    private final DALObjectStore nonRDSServerGroupObjectStore;
    private final ViewAPIContext apiCtx;

    private final DesktopAddRemoveMachineManager addRemoveMachineMan;

    // It is either full desktopId or desktopIdApacheNaming when this is a create request
    // It is full desktopId when this is an update request
    private DesktopIdX desktopIdX;

    // True if this is update desktop, false if create desktop.
    private boolean isUpdate;

    // Source of desktop: VCMS, AWS CORE, etc
    private String source;

    // User assignment: floating vs dedicated
    private String userAssignment;

    private String capacityProviderId;

    // Should automatically assign user to a machine.
    private boolean automaticAssignment = false;

    /**
     * Null until set. Every handler that writes pool attributes dereferences it.
     */
    private DALObjectStore.DALPartialObject nonRDSServerGroupPO = null;

    /**
     * Null until set. The RDS and cloud-brokered handlers write to it.
     */
    private DALObjectStore.DALPartialObject entitlementPO = null;

    /**
     * Filled with the machine POs found while handling a managed manual desktop.
     */
    private final List<DALObjectStore.DALPartialObject> serverPOs = new ArrayList<DALObjectStore.DALPartialObject>();

    /**
     * Null until assigned. The managed manual and virtual center handlers call it.
     */
    private DesktopVCValidationUtil vcValidationUtil = null;

    private DesktopCName.VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettingsCName;

    private void handleManagedManualDesktopSpec(Desktop.ManualDesktopSpec manualDesktopSpec, boolean enableGRID) {
        VirtualCenterIdX vcIdX = new VirtualCenterIdX(manualDesktopSpec.virtualCenter);

        // Collect the machine ids to validate.
        Set<MachineIdX> machineIdXs = new HashSet<MachineIdX>();
        // The HashSet collapses duplicate machine ids.
        for (MachineId machineId : manualDesktopSpec.machines) {
            machineIdXs.add(new MachineIdX(machineId));
        }
        ChangeTrackingSet<String> machineDns;
        try {
            vcValidationUtil.validateManagedMachines(machineIdXs, enableGRID);
            // map from machine id to machine po
            Map<MachineIdX, DALObjectStore.DALPartialObject> machineId2Po =
            		addRemoveMachineMan.getManagedManualMachinePOs(machineIdXs, vcIdX);
            // Compared against distinct ids, so duplicate machine ids in the spec count once. A VM
            // missing from VC, such as 3 requested and 2 found, fails the whole request before any
            // DN or server PO is collected.
            if (machineId2Po.size() != machineIdXs.size()) {
                throw FaultUtil.createUnexpectedFault("Not all virtual machine properties could be found in VC");
            }

            machineDns = new HashChangeTrackingSet<String>();
            for (DALObjectStore.DALPartialObject machinePo : machineId2Po.values()) {
                machineDns.add(LocalLDAPObjectStoreFactories.VM.getDN(machinePo.getObjectId()));
                // Server POs are added only after every requested machine was found.
                serverPOs.add(machinePo);
            }
        } catch (InvalidArgument ia) {
            // Both the validation and the PO lookup report bad machines as InvalidArgument.
            // Tagging them with the machines field name tells the caller which input was rejected.
            ia.setParameterName(DESKTOP_SPEC_CNAME.manualDesktopSpec.machines.cname());
            throw ia;
        }

        // This reuses the deduplicated id set that was already validated against VC.
        validateViewStorageAcceleratorSettingsForManualManagedDesktopSpec(manualDesktopSpec.viewStorageAcceleratorSettings,
        		machineIdXs);

        // The caller must create nonRDSServerGroupPO before any handler runs.
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VC_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcIdX.getInternalId()));
        nonRDSServerGroupPO.set(DesktopEntityDefinition.MACHINE_DNS, machineDns);
        // For manual desktops, we will always have vm headroom count set to one.
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_HEADROOM_COUNT, 1);
        // Handle any extra attributes that we want to set for manual desktop.
        handleExtraAttributesManualDesktop();
    }

    private void handleManualDesktopSpec(Desktop.ManualDesktopSpec manualDesktopSpec, boolean enableGRID) {
        // The user assignment must be non-null, since both its fields are read.
        handleUserAssignment(manualDesktopSpec.userAssignment.automaticAssignment);
        handleAllowMultipleAssignments(manualDesktopSpec.userAssignment.allowMultipleAssignments);
        // Sources other than these two literals skip both branches. Storage accelerator settings
        // are still handled below.
        if (manualDesktopSpec.source.equals("VIRTUAL_CENTER")) {
            handleManagedManualDesktopSpec(manualDesktopSpec, enableGRID);
            handleVirtualCenterManagedCommonSettings(manualDesktopSpec.virtualCenterManagedCommonSettings);
        } else if (manualDesktopSpec.source.equals("UNMANAGED")) {
            handleUnmanagedManualDesktopSpec(manualDesktopSpec);
        }
        handleViewStorageAcceleratorSettings(manualDesktopSpec.viewStorageAcceleratorSettings);
    }

    private void validateFarm(FarmIdX farmIdX, List<String> rdsServerDNs) {

        // Check if farm is associated with a RDSDesktop already
        DesktopIdX desktopInUseBy = FarmManager.getAssociatedRDSDesktopId(apiCtx.getDALContext(), farmIdX);
        // A farm can back only one RDS desktop.
        if (desktopInUseBy != null) {
            throw FaultUtil.createEntityInUse(farmIdX, desktopInUseBy,
                "Farm %s already has an RDSDesktop %s associated with it", farmIdX.getInternalId(), desktopInUseBy.getInternalId());
        }

        // Farm should have rds servers assigned to it.
        if (rdsServerDNs == null || rdsServerDNs.isEmpty()) {
            throw FaultUtil.createInvalidRequest(
                    "No RDSServers are assigned to the Farm %s", farmIdX.getInternalId());
        }
    }

    private void handleRDSDesktopSpec(FarmIdX farmIdX, List<String> supportedProtocols,
            String defaultProtocol, boolean allowProtocolOverride, List<String> farmRdsServerDNs) {

        // Validation runs before any entitlement attribute is written, so a rejected farm leaves
        // the entitlement unchanged.
        validateFarm(farmIdX, farmRdsServerDNs);

        // Set the farm id in the entitlement
        entitlementPO.set(DesktopEntityDefinition.POOL_DN,
            LocalLDAPObjectStoreFactories.POOL.getDN(farmIdX.getInternalId()));
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL, supportedProtocols);
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT, defaultProtocol);
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE, allowProtocolOverride);
    }

    private void handleCloudBrokeredPoolSettings(boolean cloudBrokered) {
        // Validation runs only when cloud brokering is requested. False is still written
        // explicitly.
        if(cloudBrokered) {
            validateCloudBrokeredPoolSettings();
        }
        entitlementPO.set(DesktopEntityDefinition.CLOUD_BROKERED, cloudBrokered);
    }

    private void validateCloudBrokeredPoolSettings(){
        // Cloud brokering requires the pod's cloud-managed feature setting.
        if(!new GlobalSettingsManager(apiCtx).getFeatureSettings().cloudManaged){
            throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.CB_POOL_CM_POD_REQUIRED.name(),
                DESKTOP_SPEC_CNAME.rdsDesktopSpec.cloudBrokered.cname(), "Desktop can be cloud brokered when Pod is cloud managed");
        }
    }

    /**
     * Validates input {@link Desktop.DesktopSpec} and if valid fill parent and child desktop POs.
     *
     * @param spec Desktop specification based on which creation flow continue to fill PO for parent and child object and validates it
     */
    private void validateAndFillCreatePOsWithDesktopSpec(Desktop.DesktopSpec spec) {
        String namingMethod = null;
        // An unrecognised type fills nothing in the switch, but the TPM and entitlement checks
        // below still run.
        switch (spec.type) {
        case "AUTOMATED":
            // SVI sources are rejected before any PO is touched.
            if (isSVISource()) {
                throw new UnsupportedOperationException("Invalid value set for the desktop source type. "
                    + "View Composer is no longer supported from Horizon version 2012 onwards.");
            }
            boolean isSpecifiedNaming = false;
            Desktop.SpecificNamingSpec specificNamingSpec = null;

            // AWS core specs read no naming spec, so namingMethod stays null and specified naming
            // stays false.
            if (!isAWSCoreSource()) {
                namingMethod = spec.automatedDesktopSpec.vmNamingSpec.namingMethod;
                isSpecifiedNaming = "SPECIFIED".equals(namingMethod);
                specificNamingSpec = spec.automatedDesktopSpec.vmNamingSpec.specificNamingSpec;
            }
            handleDesktopType(spec.type, userAssignment, spec.automatedDesktopSpec.provisioningType, namingMethod, null);
            handleDesktopBase(spec.base, null);
            // Restrict instant clone desktop pool operations if invalid/unsupported license key
            if (isInstantCloneEngineSource()) {
                LicenseManager licenseManager = new LicenseManager(apiCtx);
                // The license is checked before any image-management or SVGA handling.
                if (!licenseManager.isFeatureLicensed(LicenseCheckResult.FeatureFlag.INSTANT_CLONE)) {
                    throw FaultUtil.createInvalidLicense(ErrorCodes.ERROR_CODES.LICENSE_INVALID.name(),
                        "Invalid license for creating instant clone pool.");
                }
                validateImageManagementSettings(spec.getAutomatedDesktopSpec().getVirtualCenterProvisioningSettings()
                    .getVirtualCenterProvisioningData());

                handleInstantCloneSVGASettings(spec);
            }
            handleDesktopSettings(desktopIdX, spec.desktopSettings, null, isSpecifiedNaming, spec.globalEntitlementData,
                specificNamingSpec != null ? specificNamingSpec.specifiedNames : null, spec.type);

            boolean redirectWindowsProfile = false;
            // This is read only for instant clone. The whole settings chain must be non-null in
            // that case.
            if (isInstantCloneEngineSource()) {
                redirectWindowsProfile = spec.automatedDesktopSpec.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.redirectWindowsProfile;
            }
            validateAllowMultipleAssignments(spec.desktopSettings,
                spec.automatedDesktopSpec.userAssignment.allowMultipleAssignments, automaticAssignment, redirectWindowsProfile, null);
            // A missing GRID vGPU flag counts as false.
            boolean enableGRIFvGPUs =
                spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs == null ? false : spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs;
            handleAutomatedDesktopSpec(spec.automatedDesktopSpec, spec.base.name, enableGRIFvGPUs,
                spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.vGPUGridProfile);
            break;
        case "MANUAL":
            handleDesktopType(spec.type, userAssignment, spec.manualDesktopSpec.source, null, null);
            handleDesktopBase(spec.base, null);
            handleDesktopSettings(desktopIdX, spec.desktopSettings, null, false, spec.globalEntitlementData, null, spec.type);
            validateAllowMultipleAssignments(spec.desktopSettings,
                spec.manualDesktopSpec.userAssignment.allowMultipleAssignments, automaticAssignment, false, null);
            // A null GRID vGPU flag counts as false.
            handleManualDesktopSpec(spec.manualDesktopSpec, BooleanUtils.isTrue(spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs));
            break;
        case "RDS":
            // Check for farmId
            FarmIdX farmIdX = new FarmIdX(spec.getRdsDesktopSpec().getFarm());
            DALObjectStore.DALPartialObject farmPO = null;
            try {
                farmPO = nonRDSServerGroupObjectStore.get(farmIdX.getInternalId(),
                    AttrDefn.asList(
                        FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS,
                        DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL, DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT,
                        DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE,
                        FarmEntityDefinition.FARMINFO_HTML_ACCESS_ENABLED,
                        FarmEntityDefinition.FARMINFO_COLLABORATION_ENABLED));
            } catch (ObjectNotFound e) {
                // A missing farm is reported with the caller's farm id.
                throw FaultUtil.createEntityNotFound(spec.getRdsDesktopSpec().getFarm(), "Unable to find specified Farm.");
            }

            List<String> farmSupportedProtocols =
                farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL);
            boolean farmAllowProtocolOverride =
                farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE);
            String farmDefaultProtocol =
                farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT);
            // This may be null and is passed on unchanged.
            Boolean iscollaborationEnabled = 
                    farmPO.get(FarmEntityDefinition.FARMINFO_COLLABORATION_ENABLED);
            // The entitlement receives the farm's protocol list exactly as read, which may be
            // null. The default list substituted below is used only for the entitlement-data
            // validation.
            handleRDSDesktopSpec(farmIdX, farmSupportedProtocols, farmDefaultProtocol,
                farmAllowProtocolOverride, farmPO.get(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS));
            handleCloudBrokeredPoolSettings(BooleanUtils.isTrue(spec.getRdsDesktopSpec().getCloudBrokered()));
            handleDesktopBase(spec.base, spec.rdsDesktopSpec.farm);
            handleDesktopSettings(desktopIdX, spec.desktopSettings, null, false,
                spec.globalEntitlementData, null, spec.type);
            // In case of RDS, if the farm has no supported protocol levels set, fall back to
            // the default protocol levels
            if (farmSupportedProtocols == null) {
                farmSupportedProtocols = FarmEntityDefinition.DEFAULT_PROTOCOL_LEVELS;
            }

            // RDS passes false for allowing users to reset machines. It uses the farm's protocol
            // override and default protocol, not the spec's.
            validateGlobalEntitlementData(spec.globalEntitlementData,
                farmSupportedProtocols, farmAllowProtocolOverride, false, farmDefaultProtocol, BooleanUtils.isTrue(spec.desktopSettings.allowMultipleSessionsPerUser), iscollaborationEnabled);
            break;
        default:
            break;
        }

        // This check runs for every desktop type, including MANUAL and RDS, because neither counts
        // as full clone or instant clone.
        if (!isFullClone() && !isInstantCloneEngineSource()) {
            if (isVirtualTPMSet(spec)) {
                throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.addVirtualTPM,
                    "addVirtualTPM is applicable only to Full Clone or Instant Clone");
            }
        }

        // RDS was already validated inside its case with the farm's protocol settings. AWS core
        // sources skip this validation.
        if (!isRDSType() && !isAWSCoreSource()) {
            validateGlobalEntitlementData(spec.globalEntitlementData, Arrays.asList(spec.desktopSettings.displayProtocolSettings.supportedDisplayProtocols),
                spec.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol, spec.desktopSettings.logoffSettings.allowUsersToResetMachines, spec.desktopSettings.displayProtocolSettings.defaultDisplayProtocol, spec.desktopSettings.logoffSettings.allowMultipleSessionsPerUser, spec.desktopSettings.displayProtocolSettings.enableCollaboration);
        }
    }

    /**
     * A full clone is an automated desktop with a VC source.
     */
    private boolean isFullClone() {
        return isAutomatedType() && isVCSource();
    }

    private boolean isVirtualTPMSet(Desktop.DesktopSpec spec) {
        // A missing automated spec or provisioning settings counts as no virtual TPM.
        return spec.automatedDesktopSpec != null && spec.automatedDesktopSpec.virtualCenterProvisioningSettings != null &&
            BooleanUtils.isTrue(spec.automatedDesktopSpec.virtualCenterProvisioningSettings.addVirtualTPM);
    }

    private void handleDesktopType(String type, String userAssignment, String provisioningType, String namingMethod, FarmId farmId) {
        DesktopPool.DeliveryModel model = getDeliveryModel(type, namingMethod);
        DesktopPool.Persistence persistence = getUserAssignment(userAssignment);
        DesktopPool.DesktopSource source = getSource(provisioningType, farmId);
        try {
            // buildType rejects unsupported combinations with IllegalArgumentException, which is
            // reported as an invalid request.
            nonRDSServerGroupPO.set(DesktopEntityDefinition.POOL_TYPE, DesktopPool.buildType(model, source, persistence));
        } catch (IllegalArgumentException e) {
            throw FaultUtil.createInvalidRequest("Invalid combination of desktop type, user assignment and provisioning type");
        }
    }

    private void validateDesktopType(String userAssignment, String namingMethod) {
        // A null naming method also fails, since only PATTERN is accepted.
        if (isInstantCloneEngineSource() && !"PATTERN".equals(namingMethod)) {
            throw FaultUtil.createInvalidArgument(DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.namingMethod,
                "For Instant Clone Engine Desktops, Virtual Machine naming method must be PATTERN");
        }
    }

    private void handleVirtualCenter(VirtualCenterIdX virtualCenterIdx) {
        // For Instant Clone desktop pools, check the Virtual Center support. Throw exception, if support not available
        if (isInstantCloneEngineSource()) {
            // The fault names the update field or the create field, whichever the caller actually
            // sent.
            vcValidationUtil.validateVcVersionForInstanceCloneDesktops(virtualCenterIdx, (isUpdate) ? DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenter : DESKTOP_SPEC_CNAME.automatedDesktopSpec.virtualCenter);
        }
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VC_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(virtualCenterIdx.getInternalId()));
    }

    private void handleUserAssignment(Boolean automaticAssignment) {
        // A null automatic-assignment flag is treated as false.
        if (isDedicatedUserAssignment()) {
            // dedicated pool: assign on first logon only when automatic assignment is requested
            nonRDSServerGroupPO.set(DesktopEntityDefinition.ASSIGN_ON_FIRST_LOGON, Boolean.TRUE.equals(automaticAssignment));
        } else {
            // if floating pool, need to automatically assign user to machine at connect time.
            nonRDSServerGroupPO.set(DesktopEntityDefinition.ASSIGN_ON_FIRST_LOGON, true);
        }
    }

    private void handlePartnerDesktop(Desktop.PartnerDesktopSettings parnterDesktopSettings) {
        CapacityProvider capacityProvider = null;
        // capacity provider will not be updated via update API
        if (!isUpdate) {
            capacityProvider = validateAndGetCapacityProvider(this.capacityProviderId);
            // The capacity provider DN is built from the provider's cn, not from the requested
            // object GUID.
            handleCapacityProvider(capacityProvider.getCn());
        }
        handleAwsCoreDesktopSettings(parnterDesktopSettings.awsCoreDesktopSettings, capacityProvider);
    }

    private void handleCapacityProvider(String capServerCn) {
        String capServerDn = LocalLDAPObjectStoreFactories.CAPACITY_PROVIDER.getDN(capServerCn);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.CAPACITY_PROVIDER_DN, capServerDn);
    }

    private CapacityProvider validateAndGetCapacityProvider(final String capacityProviderId) {
        try {
            CapacityProvider capacityProvider =
                AdamCapacityProviderManager.getInstance().getByObjectGuid(apiCtx.getVDIContext(), capacityProviderId);
            // An unknown GUID is reported as an invalid request.
            if (capacityProvider == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No such capacity provider {} ", capacityProviderId);
                }
                throw FaultUtil.createInvalidRequest("Requested capacity provider does not exist");
            }
            // Validate the provided source matches with the capacity proviers source
            if (!source.equalsIgnoreCase(capacityProvider.getProviderType())) {
                throw FaultUtil.createInvalidRequest("Desktop pool is not supported for this capacity provider");
            }
            return capacityProvider;
        } catch (ADAMServerException e) {
            throw FaultUtil.createInvalidRequest("Failed to revtrieve capacity provider details");
        }
    }

    private void handleAwsCoreDesktopSettings(Desktop.AWSCoreDesktopSettings awsCoreDesktopSettings, CapacityProvider capacityProvider) {
        handleAwsWorkspaceResources(awsCoreDesktopSettings, capacityProvider);
        handleAwsWorkspacePowerPolicy(awsCoreDesktopSettings.workspacePowerPolicySettings);
    }

    private void handleAwsWorkspacePowerPolicy(Desktop.AWSCoreWorkspacePowerPolicySettings workspacePowerPolicySettings) {
        nonRDSServerGroupPO.set(DesktopEntityDefinition.WORKSPACE_RUNNING_MODE, workspacePowerPolicySettings.runningMode);
        // Schedules are read only for the MANUAL running mode. In any other mode the running mode
        // is stored and the power schedule is left untouched.
        if (RunningMode.MANUAL.name().equals(workspacePowerPolicySettings.runningMode)) {
            Map<String, String> scheduleMap = new HashMap<>();
            final Desktop.AWSCoreWorkspaceSchedule[] schedules = workspacePowerPolicySettings.workspaceSchedules;
            // A null schedule array still stores an empty map for MANUAL mode.
            if (schedules != null) {
                // One list is passed to every schedule's validation, so a schedule can be checked
                // against the days collected from earlier ones.
                List<String> allScheduleDays = new ArrayList<>();
                for (Desktop.AWSCoreWorkspaceSchedule schedule : schedules) {
                    validateWorkspaceSchedule(schedule, allScheduleDays);
                    populateScheduleMap(schedule, scheduleMap);
                }
            }
            nonRDSServerGroupPO.set(DesktopEntityDefinition.POWER_SCHDEULE, scheduleMap);
        }
    }

}
