package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.desktopcontroller.AdServiceManager;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorUtils;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes desktop settings into the non-RDS server group and entitlement partial objects. Both
 * start null and must be assigned before any handler runs, since every handler writes to them
 * unchecked.
 */
public class DesktopCreationManager {

    private static final DesktopCName.DesktopInfoCName DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();
    private static final DesktopCName.DesktopSpecCName DESKTOP_SPEC_CNAME = new DesktopCName.DesktopSpecCName();

    private final ViewAPIContext apiCtx;

    private final DesktopAddRemoveMachineManager addRemoveMachineMan;

    private DesktopIdX desktopIdX;

    private boolean isUpdate;
    private Map<String, Object> updateMap;

    // Non-RDS server group
    /** The non-rds server group partial object. */
    private DALObjectStore.DALPartialObject nonRDSServerGroupPO = null;

    /** The entitlement partial object. */
    private DALObjectStore.DALPartialObject entitlementPO = null;

    private DesktopVCValidationUtil vcValidationUtil = null;
    private DesktopCName.VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettingsCName;
    private DesktopCName.CustomizationSettingsCName customizationSettingsCName;

    private void setCustomizationScripts(
        String powerOffScriptName,
        String powerOffScriptParameters,
        String postSyncScriptName,
        String postSyncScriptParameters) {
        // Both attributes are always written. A script name that is absent or empty stores null
        // and clears the old value.
        String poweroffScript = getScriptWithParam(powerOffScriptName,
            powerOffScriptParameters);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUST_POWEROFF_SCRIPT,
            poweroffScript);
        String postSyncScript = getScriptWithParam(postSyncScriptName,
            postSyncScriptParameters);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUST_POSTSYNC_SCRIPT,
            postSyncScript);
    }

    private boolean isCloneprepCustomizationScriptUpdated() {
        // Always false on create. It is true only when the update map holds cloneprep settings and
        // at least one of the four script fields changed.
        return isUpdate && Util.updateMapContainsMember(updateMap,
            customizationSettingsCName.cloneprepCustomizationSettings)
            && (isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.powerOffScriptName)
            || isUpdated(
            customizationSettingsCName.cloneprepCustomizationSettings.powerOffScriptParameters)
            || isUpdated(
            customizationSettingsCName.cloneprepCustomizationSettings.postSynchronizationScriptName)
            || isUpdated(
            customizationSettingsCName.cloneprepCustomizationSettings.postSynchronizationScriptParameters));
    }

    private void validateSysprepCustomizationSettings(CustomizationSpecIdX customizationSpecIdX) {
        // The spec is checked against vCenter only when it is created or changed, so untouched
        // updates avoid the round trip.
        if (isCreateOrUpdated(
            DESKTOP_INFO_CNAME.automatedDesktopData.customizationSettings.sysprepCustomizationSettings.customizationSpec)) {
            vcValidationUtil.validateCustomizationSpec(customizationSpecIdX);
        }
    }

    private void handleCustomizationSettings(
        Desktop.CustomizationSettings customizationSettings) {
        // This runs before the switch, so by the time the SYS_PREP or CLONE_PREP branch handles an
        // instant clone, the type is limited to those two and adContainer is set.
        if (isInstantCloneEngineSource()) {
            validateInstantCloneCustomizationSettings(customizationSettings);
        }
        if (isVCSource() && customizationSettings.customizationType
            .equals("SYS_PREP")) {
            if (customizationSettings.adContainer != null) {
                validateFullCloneCustomizationSettings(customizationSettings);
            }
        }
        // A null customizationType makes this String switch throw NullPointerException. Unknown
        // values fall through the default case and change nothing.
        switch (customizationSettings.customizationType) {
            case "SYS_PREP": {
                CustomizationSpecIdX sysPrepSpecIdX = new CustomizationSpecIdX(
                    customizationSettings.sysprepCustomizationSettings.customizationSpec);

                // The spec is validated even for instant clones, where it is not stored in
                // CUSTOM_SPEC_NAME.
                validateSysprepCustomizationSettings(sysPrepSpecIdX);

                if (isInstantCloneEngineSource()) {
                    handleInstantCloneCustomizationSettings(customizationSettings);
                }
                else {
                    nonRDSServerGroupPO.set(DesktopEntityDefinition.CUSTOM_SPEC_NAME,
                        sysPrepSpecIdX.getInternalId());
                    if (isVCSource()) {
                        // Only VC-sourced desktops write REUSE_VMNAME_ALLOWED. Other sources leave
                        // the stored value as it was.
                        nonRDSServerGroupPO.set(DesktopEntityDefinition.REUSE_VMNAME_ALLOWED,
                            customizationSettings.reusePreExistingAccounts);
                    }
                }
                break;
            }
            case "QUICK_PREP":
                if (!isSVISource()) {
                    throw FaultUtil.createInvalidArgument(customizationSettingsCName.customizationType,
                        "customizationType can be QUICK_PREP only for linked cloned desktops");
                }
                break;
            case "NONE":
                if (isVCSource()) {
                    handleNoCustomizationSettings(customizationSettings.noCustomizationSettings);
                    // NONE clears CUSTOM_SPEC_NAME, so switching an existing desktop to NONE drops
                    // its previous spec.
                    nonRDSServerGroupPO.set(DesktopEntityDefinition.CUSTOM_SPEC_NAME, null);
                }
                else {
                    throw FaultUtil.createInvalidArgument(customizationSettingsCName.customizationType,
                        "customizationType can be NONE only for full clone desktops");
                }
                break;
            case "CLONE_PREP":
                if (!isInstantCloneEngineSource()) {
                    throw FaultUtil.createInvalidArgument(customizationSettingsCName.customizationType,
                        "customizationType can be CLONE_PREP only for instant clone desktops");
                }
                handleInstantCloneCustomizationSettings(customizationSettings);
                break;
            default:
        }
    }

    private void validateInstantCloneCustomizationSettings(
        Desktop.CustomizationSettings customizationSettings) {
        if (!"CLONE_PREP"
            .equals(customizationSettings.customizationType)
            && !"SYS_PREP"
            .equals(customizationSettings.customizationType)) {
            throw FaultUtil.createInvalidArgument(
                customizationSettingsCName.customizationType,
                "For instant clone desktops, Customization type must either be CLONE_PREP or SYS_PREP.");
        }

        if (customizationSettings.domainAdministrator != null) {
            throw FaultUtil.createInvalidArgument(
                customizationSettingsCName.domainAdministrator,
                "For instant clone desktops, View Composer domain administrator must not be set.");
        }

        InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministratorId = getInstantCloneEngineDomainAdministrator(
            customizationSettings);
        InstantCloneEngineDomainAdministratorIdX instantCloneEngineDomainAdministratorIdX;
        if (instantCloneEngineDomainAdministratorId == null) {
            throw FaultUtil.createInvalidArgument(
                customizationSettingsCName.instantCloneEngineDomainAdministrator,
                "For instant clone desktops, instant clone domain administrator must be set.");
        }
        instantCloneEngineDomainAdministratorIdX = new InstantCloneEngineDomainAdministratorIdX(
            instantCloneEngineDomainAdministratorId);

        if (customizationSettings.adContainer == null) {
            String domainSid = InstantCloneEngineDomainAdministratorUtils
                .getDomainSid(instantCloneEngineDomainAdministratorId);
            domainSid = (domainSid == null) ?
                "DUMMY" :
                domainSid;

            // Fills in the caller's settings object, so the default container is still set after
            // this method returns. It must come before the domain validation below, which reads
            // customizationSettings.adContainer. A null SID is replaced by "DUMMY" so the default
            // container can still be built.
            customizationSettings.adContainer = new ADContainerIdX(
                domainSid, "CN=Computers");
        }

        DesktopCName.CustomizationSettingsCName desktopInfoCName = DESKTOP_INFO_CNAME.automatedDesktopData.customizationSettings;
        // The domain check against AD runs only on create or when the administrator or container
        // changed. An update that leaves all three alone skips it.
        if (isCreateOrUpdated(desktopInfoCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator)
            || isCreateOrUpdated(desktopInfoCName.instantCloneEngineDomainAdministrator)
            || isCreateOrUpdated(desktopInfoCName.adContainer)) {
            ADContainerIdX adContainerIdX = new ADContainerIdX(
                customizationSettings.adContainer);
            CName<InstantCloneEngineDomainAdministratorId> iceDomainAdministratorCName;
            // The fault names whichever administrator field the request changed, so the caller
            // sees the field they actually sent.
            if (isCreateOrUpdated(desktopInfoCName.instantCloneEngineDomainAdministrator)) {
                iceDomainAdministratorCName = desktopInfoCName.instantCloneEngineDomainAdministrator;
            }
            else {
                iceDomainAdministratorCName = desktopInfoCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
            }
            InstantCloneEngineDomainAdministratorUtils.validateInstantCloneDominInfo(
                this.apiCtx, instantCloneEngineDomainAdministratorIdX, adContainerIdX,
                customizationSettingsCName.adContainer,
                iceDomainAdministratorCName);
        }

        String ngvcAdDN = LocalLDAPObjectStoreFactories.ICE_DOMAIN_ADMINISTRATOR
            .getDN(instantCloneEngineDomainAdministratorIdX.getInternalId());
        // The AD site is checked whenever a name is given, whether or not it changed, using the
        // administrator's DN as the lookup key.
        if (customizationSettings.adSiteName != null && !AdServiceManager
            .getInstance().isValidAdSite(ngvcAdDN, customizationSettings.adSiteName)) {
            throw FaultUtil.createInvalidArgument(customizationSettings.adSiteName,
                "AD Site Name is not valid.");
        }
    }

    private InstantCloneEngineDomainAdministratorId getInstantCloneEngineDomainAdministrator(
        Desktop.CustomizationSettings customizationSettings) {
        // SYS_PREP reads only the top-level administrator. Other types prefer whichever field this
        // request changed, checking the top-level one first. Otherwise they take the top-level
        // value and fall back to the cloneprep one. That last fallback dereferences
        // cloneprepCustomizationSettings, so it must be present when the top-level value is null.
        if ("SYS_PREP"
            .equals(customizationSettings.customizationType)) {
            return customizationSettings.instantCloneEngineDomainAdministrator;
        }
        else {
            if (isUpdated(customizationSettingsCName.instantCloneEngineDomainAdministrator)
                && customizationSettings.instantCloneEngineDomainAdministrator != null) {
                return customizationSettings.instantCloneEngineDomainAdministrator;
            }
            else if (isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator)
                && customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator != null) {
                return customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
            }
            else {
                return customizationSettings.instantCloneEngineDomainAdministrator != null ?
                    customizationSettings.instantCloneEngineDomainAdministrator :
                    customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
            }
        }
    }

    private void handleAutomatedDesktopSpec(Desktop.AutomatedDesktopSpec automatedDesktopSpec, String name, boolean enableGRID, String vGPUGridProfile) {
        handleUserAssignment(automatedDesktopSpec.userAssignment.automaticAssignment);
        handleAllowMultipleAssignments(automatedDesktopSpec.userAssignment.allowMultipleAssignments);
        handleProvisioningSettings(
            automatedDesktopSpec.virtualCenterProvisioningSettings, name,
            enableGRID, vGPUGridProfile, null);
        handleVirtualMachineNamingSpec(
            automatedDesktopSpec.vmNamingSpec,
            automatedDesktopSpec.virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance);

        // The same POOL_DN and IS_DELETING values may be set again by the extra-attribute handlers
        // below. Repeating them writes identical values.
        if (isAWSCoreSource()) {
            handlePartnerDesktop(automatedDesktopSpec.partnerDesktopSetting);
            entitlementPO.set(DesktopEntityDefinition.POOL_DN,
                LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
            // Setting "deleting" to false a new desktop
            entitlementPO.set(DesktopEntityDefinition.IS_DELETING, false);
        }

        // vcValidationUtil starts out null and is dereferenced during customization and storage
        // validation, so it must be assigned before those run.
        if (isVCManaged()) {
            VirtualCenterIdX vcIdX = new VirtualCenterIdX(automatedDesktopSpec.virtualCenter);
            handleVirtualCenter(vcIdX);
            handleCustomizationSettings(automatedDesktopSpec.customizationSettings);
            if (isVCSource()) {
                handleExtraAttributesVCAutoDesktop();
            }
            else if (isInstantCloneEngineSource()) {
                handleExtraAttributesInstantCloneDesktop();
            }
            handleVirtualCenterManagedCommonSettings(
                automatedDesktopSpec.virtualCenterManagedCommonSettings);
        }
    }

    private void handleExtraAttributesInstantCloneDesktop() {
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_CALCULATED_VALUES, false);
        entitlementPO.set(DesktopEntityDefinition.POOL_DN,
            LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
        // Setting "deleting" to false a new desktop
        entitlementPO.set(DesktopEntityDefinition.IS_DELETING, false);
    }

    private void validateSpaceReclamationSettings(
        Desktop.SpaceReclamationSettings spaceReclamationSettings,
        boolean useVsan, boolean useNativeSnapshots) {

        // Floating assignment blocks space reclamation only for instant clones. The checks run in
        // order, so only the first matching fault is reported.
        if ((isInstantCloneEngineSource() && spaceReclamationSettings.reclaimVmDiskSpace) &&
            isFloatingUserAssignment()) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace,
                "Space Reclamation setting must be false for floating Instant Clone Engine desktops");
        }

        if (spaceReclamationSettings.reclaimVmDiskSpace && useVsan) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace,
                "Space Reclamation cannot be used with desktops configured to use VSAN");
        }

        if (spaceReclamationSettings.reclaimVmDiskSpace && useNativeSnapshots) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace,
                "Space Reclamation cannot be used with desktops configured to use Native Snapshots");
        }

        if (!spaceReclamationSettings.reclaimVmDiskSpace && !useNativeSnapshots) {
        }

        // The vCenter-side check runs only when reclamation is on and the flag itself was created
        // or changed.
        if (spaceReclamationSettings.reclaimVmDiskSpace && isCreateOrUpdated(
            DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace)) {
            vcValidationUtil.validateSpaceReclamation();
        }
    }

    private void validateInstantCloneDatastoreSettings(Desktop.VirtualCenterDatastoreSettings[] datastoreSettings) {
        // Every datastore must be UNBOUNDED, and a null storageOvercommit is rejected too. An
        // empty array passes; a null array throws NullPointerException.
        for (Desktop.VirtualCenterDatastoreSettings virtualCenterDatastoreSettings : datastoreSettings) {
            if (!"UNBOUNDED"
                .equals(virtualCenterDatastoreSettings.storageOvercommit)) {
                throw FaultUtil.createInvalidArgument(
                    virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores,
                    "Datastore storage overcommit setting must be set to UNBOUNDED for Instant Clone Engine sourced desktops");
            }
        }
    }

    private void validateViewComposerStorageSettings(
        Desktop.ViewComposerStorageSettings viewComposerStorageSettings,
        boolean useVSan) {
        // The VSAN and native snapshot checks come first, so their faults win over the space
        // reclamation and disk checks that follow.
        if (viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks && useVSan) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks,
                "Seperate replica and OS datastore disks are not supported on desktops using VSAN");
        }

        if (isInstantCloneEngineSource() && viewComposerStorageSettings.useNativeSnapshots) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useNativeSnapshots,
                "Use native snapshots must be false for Instant Clone Engine desktops");
        }

        validateSpaceReclamationSettings(
            viewComposerStorageSettings.spaceReclamationSettings,
            useVSan,
            viewComposerStorageSettings.useNativeSnapshots);

        validateDiskSettings(viewComposerStorageSettings.persistentDiskSettings,
            viewComposerStorageSettings.nonPersistentDiskSettings,
            useVSan);
    }

    /**
     * return a string like "\"script\" param".
     * @param script script name
     * @param param script parameter
     * @return script with parameters, null if the script is not given.
     */
    private String getScriptWithParam(String script, String param) {
        // A null result clears the stored script attribute.
        if (script == null || script.length() == 0) {
            // clear the script name if no script is specified.
            return null;
        }
        else {
            // An all-whitespace script is not treated as missing. "   " yields "\"\"".
            String trimedScript = script.trim();
            String trimedParam = null;
            if ((param != null) && (param.length() > 0)) {
                trimedParam = param.trim();
            }
            // A parameter that is empty after trimming adds nothing. For example, script " a.cmd "
            // with param " -x " gives "\"a.cmd\" -x", and with param "  " gives "\"a.cmd\"".
            if ((trimedParam == null) || (trimedParam.length() == 0)) {
                return "\"" + trimedScript + "\"";
            }
            else {
                return "\"" + trimedScript + "\"" + " " + trimedParam;
            }
        }
    }


    private void handleExtraAttributesVCAutoDesktop() {
        nonRDSServerGroupPO.set(DesktopEntityDefinition.USE_SESPARSE_FORMAT, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_CALCULATED_VALUES, false);
        handlePoolFlags(false);
        entitlementPO.set(DesktopEntityDefinition.POOL_DN,
            LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
        // Setting "deleting" to false a new desktop
        entitlementPO.set(DesktopEntityDefinition.IS_DELETING, false);
    }

    private void handleUnmanagedManualDesktopSpec(Desktop.ManualDesktopSpec manualDesktopSpec) {
        validateViewStorageAcceleratorSettingsCommon(manualDesktopSpec.viewStorageAcceleratorSettings);

        // Ids are wrapped first, so every machine is resolved before any DN is collected.
        Set<MachineIdX> machineIdXs = new HashSet<MachineIdX>();
        for (MachineId machineId : manualDesktopSpec.machines) {
            machineIdXs.add(new MachineIdX(machineId));
        }

        ChangeTrackingSet<String> machineDns = new HashChangeTrackingSet<String>();
        // Any InvalidArgument from a single machine is relabelled with the machines parameter
        // name. MACHINE_DNS is written only after every machine validates, so a failure leaves it
        // untouched.
        try {
            for (MachineIdX machineIdX : machineIdXs) {
                addRemoveMachineMan.getAndValidateUnmanagedMachine(machineIdX);
                machineDns.add(LocalLDAPObjectStoreFactories.PM.getDN(machineIdX.getInternalId()));
            }
        } catch (InvalidArgument ia) {
            ia.setParameterName(DESKTOP_SPEC_CNAME.manualDesktopSpec.machines.cname());
            throw ia; // rethrow
        }

        nonRDSServerGroupPO.set(DesktopEntityDefinition.MACHINE_DNS, machineDns);

        // These attributes are always false/0 for a manual desktop
        nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_ENABLE, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_HEADROOM_COUNT, 0);

        // manual desktop does not have provision spec, Hence, set related attributes here.
        handleExtraAttributesManualDesktop();
    }

    private void handleExtraAttributesManualDesktop() {
        // Manual desktops have no provisioning spec, so counts are zero. VM_CALCULATED_VALUES is
        // true here, while VC and instant clone desktops set it false.
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MAX_COUNT, 0);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MIN_COUNT, 0);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_PROV_ENABLED, true);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_PROV_SUSPEND_ON_ERROR, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_START_CLONE, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_CALCULATED_VALUES, true);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.USE_VSAN, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.USE_SESPARSE_FORMAT, false);
        // Manual machines are treated as ready as soon as they are added.
        nonRDSServerGroupPO.set(DesktopEntityDefinition.POST_PROVISION_STATE, VM.VmState.READY);
        entitlementPO.set(DesktopEntityDefinition.POOL_DN,
            LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
        // Setting "deleting" to false a new desktop
        entitlementPO.set(DesktopEntityDefinition.IS_DELETING, false);
    }

}
