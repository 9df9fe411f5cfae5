package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Turns desktop settings from a request into writes on two partial DAL objects, entitlementPO and
 * nonRDSServerGroupPO. isUpdate turns off the checks that apply only on create.
 */
public class DesktopCreationManager {

    private static final DesktopCName.DesktopSpecCName DESKTOP_SPEC_CNAME = new DesktopCName.DesktopSpecCName();
    private DesktopCName.DesktopSettingsCName desktopSettingsCName;

    private final ViewAPIContext apiCtx;
    private boolean isUpdate;
    private DALObjectStore.DALPartialObject nonRDSServerGroupPO = null;
    private DALObjectStore.DALPartialObject entitlementPO = null;
    private DesktopVCValidationUtil vcValidationUtil = null;
    private VirtualCenterId virtualCenterId = null;

    /**
     * Throws on the first rule broken. Only called for pools that are not AWS core.
     */
    private void validateDisplayProtocolSettings(Desktop.DisplayProtocolSettings displayProtocolSettings, String powerPolicy) {
        // pcoip spec-based validation
        Desktop.PCoIPDisplaySettings pcoipSettings = displayProtocolSettings.getPcoipDisplaySettings();
        // A null renderer3D does not equal "DISABLED", so it is validated as if 3D were on.
        if (!"DISABLED".equals(pcoipSettings.renderer3D)) {
            if (!isManagedDesktop()) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.renderer3D,
                        "Enabling 3D rendering requires a managed desktop", new Object[]{});

            }

            if (!isInstantCloneEngineSource() &&
                    "RDP".equals(displayProtocolSettings.defaultDisplayProtocol) &&
                    !displayProtocolSettings.allowUsersToChooseProtocol) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.renderer3D,
                        "3D rendering cannot be enabled when default protocol is RDP and users are not allowed to choose protocol.", new Object[]{});
            }
        }

        if (pcoipSettings.enableGRIDvGPUs) {
            if (!"MANAGE_BY_VSPHERE_CLIENT".equals(pcoipSettings.renderer3D)) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs,
                        "Enabling GRID support requires that 3D rendering be managed by the vSphere client", new Object[]{});

            }
            if ("SUSPEND".equals(powerPolicy)) {
                // Suspend with vGPU depends on the vCenter version, checked against the
                // virtualCenterId held by this manager.
                vcValidationUtil.validateMinVcVersionForVGPUPowerPolicy(new VirtualCenterIdX(virtualCenterId));
            }
            // An instant clone with GRID vGPUs cannot use the power-off policy. Any other policy
            // falls through.
            if (isInstantCloneEngineSource() &&
                    "POWER_OFF".equals(powerPolicy)) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs,
                        "Enabling GRID support requires that the power policy not be poweroff for instant clones", new Object[]{});
            }
        }

        // Max up to 2 monitors when 3D is enabled
        if (("AUTOMATIC".equals(pcoipSettings.renderer3D) ||
                "HARDWARE".equals(pcoipSettings.renderer3D) ||
                "SOFTWARE".equals(pcoipSettings.renderer3D)) &&
                pcoipSettings.maxNumberOfMonitors > 2) {
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.maxNumberOfMonitors,
                    "Maximum number of monitors must be 1 or 2 when 3D is AUTOMATIC, HARDWARE, or SOFTWARE", new Object[]{});
        }

        // Default (WUXGA) monitor resolution when 3D is enabled
        if (("AUTOMATIC".equals(pcoipSettings.renderer3D) ||
                "HARDWARE".equals(pcoipSettings.renderer3D) ||
                "SOFTWARE".equals(pcoipSettings.renderer3D)) &&
                !"WUXGA".equals(pcoipSettings.maxResolutionOfAnyOneMonitor)) {
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.renderer3D,
                    "Maximum monitor resolution must be set to its default when 3D is AUTOMATIC, HARDWARE, or SOFTWARE", new Object[]{});
        }

        // Session collaboration requires Blast protocol support
        if (BooleanUtils.isTrue(displayProtocolSettings.enableCollaboration) && displayProtocolSettings.supportedDisplayProtocols != null) {
            // A null supported list skips this check, so collaboration is accepted without any
            // protocol list.
            List<String> supportedProtocols = Arrays.asList(displayProtocolSettings.supportedDisplayProtocols);
            if (!supportedProtocols.contains("BLAST")) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.supportedDisplayProtocols,
                        "Blast must be a supported protocol when Session Collaboration is enabled", new Object[]{});
            }
        }

        // Pcoip Ultra requires a managed desktop
        if (BooleanUtils.isTrue(displayProtocolSettings.enablePcoipUltraProtocol) && !isManagedDesktop()) {
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.enablePcoipUltraProtocol,
                    "Ultra protocol is supported only for managed desktop pools", new Object[]{});
        }

        // On create, Ultra cannot be a supported protocol while Pcoip Ultra is disabled
        if (BooleanUtils.isFalse(displayProtocolSettings.enablePcoipUltraProtocol)
                && displayProtocolSettings.supportedDisplayProtocols != null
                && !isUpdate) {
            // Reached only on create when enablePcoipUltraProtocol is explicitly false. A null
            // flag skips this check because BooleanUtils.isFalse(null) is false, and so does an
            // update.
            List<String> supportedProtocols = Arrays.asList(displayProtocolSettings.supportedDisplayProtocols);
            if (supportedProtocols.contains("ULTRA")) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.enablePcoipUltraProtocol,
                        "Pcoip Ultra protocol cannot be supported when enablePcoipUltraProtocol is false",
                        new Object[]{});
            }
        }

        //5k 8k monitor resolution validation
        if ("UHD_5K".equals(pcoipSettings.maxResolutionOfAnyOneMonitor) ||
                "UHD_8K".equals(pcoipSettings.maxResolutionOfAnyOneMonitor)) {
            if (pcoipSettings.maxNumberOfMonitors > 2) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.maxNumberOfMonitors,
                        "Maximum number of monitor must be 1 or 2 when monitor resolution is 5K or 8K", new Object[]{});
            }
            // Passes for a full clone or for a manual pool with a vCenter source. Every other pool
            // is rejected at these resolutions.
            if ((!(isManualType() && isVCSource())) && !isFullClone()) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.maxResolutionOfAnyOneMonitor,
                        "Only Full Clone and Managed Manual Desktop Pools are supported when Monitor resolution is 5K or 8K", new Object[]{});
            }
            // Passes when Blast is the default protocol or when users may choose their own.
            if ((!"BLAST".equals(displayProtocolSettings.defaultDisplayProtocol)) &&
                     !displayProtocolSettings.allowUsersToChooseProtocol) {
                   throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.maxResolutionOfAnyOneMonitor,
                           "Blast must be a supported protocol when Monitor resolution is 5K or 8K", new Object[]{});
            }

        }
   }

    /**
     * Adds t only if it is missing, so an entry already in the list keeps its position and a new
     * one goes at the end. When bothON is false, t is removed wherever it sits. No duplicate is
     * ever added.
     */
    private void updateMember(boolean bothON, List<String> theList, String t) {
        if (bothON) {
            if (!theList.contains(t)) {
                theList.add(t);
            }
        } else {
            theList.remove(t);
        }
    }

    /**
     * Validates the protocol settings, then writes default protocol, override flag and protocol
     * level to both the entitlement and the server group.
     */
    private void handleDisplayProtocolSettings(Desktop.DisplayProtocolSettings displayProtocolSettings, String powerPolicy) {
        // AWS core pools skip spec validation and PCoIP handling. They must list exactly one
        // protocol, BLAST, and cannot let users choose.
        if (isAWSCoreSource()) {
            if (displayProtocolSettings.supportedDisplayProtocols.length != 1 ||
                    (!"BLAST".equals(displayProtocolSettings.supportedDisplayProtocols[0]))) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.supportedDisplayProtocols,
                        "AWS desktop pool supports only the BLAST protocol", new Object[]{});
            }
            if (displayProtocolSettings.allowUsersToChooseProtocol) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.allowUsersToChooseProtocol,
                        "Users are not allowed to choose protocol for AWS core desktop pool", new Object[]{});
            }
        } else {
            validateDisplayProtocolSettings(displayProtocolSettings, powerPolicy);

            Desktop.PCoIPDisplaySettings pcoipDisplay = displayProtocolSettings.pcoipDisplaySettings;
            handlePCoIPDisplaySettings(pcoipDisplay);
        }

        // The ordering is important, do not change it: the remote protocols are stored in this order.
        @SuppressWarnings("unchecked")
        List<String> multiRemoteProtocols = (List<String>) entitlementPO
                .get(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL);

        // No protocol level is stored yet, so start empty and append every enabled protocol in
        // call order.
        if (multiRemoteProtocols == null) {
            multiRemoteProtocols = new ArrayList<>();
        }

        List<String> userSupportedDisplayProtocolList;
        // A null array removes RDP, PCOIP and BLAST from the stored list. ULTRA depends only on
        // enablePcoipUltraProtocol.
        if (displayProtocolSettings.supportedDisplayProtocols == null) {
            // no display protocol is allowed, do not add any
            userSupportedDisplayProtocolList = Collections.emptyList();
        } else {
            userSupportedDisplayProtocolList = Arrays.asList(displayProtocolSettings.supportedDisplayProtocols);
        }
        
        // <Ultra,RDP,PCoIP,Blast>       
        updateMember(BooleanUtils.isTrue(displayProtocolSettings.enablePcoipUltraProtocol), multiRemoteProtocols, "ULTRA");
        // The calls run ULTRA, RDP, PCOIP, BLAST, so protocols missing from the stored list are
        // appended in that order. For example, stored [RDP, BLAST] with Ultra off and user
        // protocols {PCOIP, BLAST}: RDP is removed, BLAST stays and PCOIP is appended, giving
        // [BLAST, PCOIP].
        updateMember(userSupportedDisplayProtocolList.contains("RDP"), multiRemoteProtocols, "RDP");
        updateMember(userSupportedDisplayProtocolList.contains("PCOIP"), multiRemoteProtocols, "PCOIP");
        updateMember(userSupportedDisplayProtocolList.contains("BLAST"), multiRemoteProtocols, "BLAST");

        // Set display protocol in both Entitlement and DesktopServerGroup
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT,
                displayProtocolSettings.defaultDisplayProtocol);
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE,
                displayProtocolSettings.allowUsersToChooseProtocol);
        // The same list object is stored in the entitlement here and in the server group below.
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL, multiRemoteProtocols);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT_SG,
                displayProtocolSettings.defaultDisplayProtocol);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE_SG,
                displayProtocolSettings.allowUsersToChooseProtocol);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL_SG, multiRemoteProtocols);
        // HTML access is set on for every pool that reaches this method, whatever the request
        // says.
        nonRDSServerGroupPO.set(DesktopEntityDefinition.HTML_ACCESS_ENABLED, true);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.COLLABORATION_ENABLED,
                displayProtocolSettings.enableCollaboration);
    }

    private void handleMirageConfigurationOverrides(Desktop.MirageConfigurationOverrides mirageConfigurationOverrides) {
        // Without an override, the stored URL is cleared so the global setting applies.
        if (!mirageConfigurationOverrides.overrideGlobalSetting) {
            // use global configuration
            nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_OVERRIDDEN, false);
            nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_URL, null);
        } else {
            // override global configuration
            nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_OVERRIDDEN, true);
            // An override whose enabled flag is false or null is stored as overridden with a null
            // URL. Only an enabled override validates and keeps a URL.
            if (Boolean.TRUE.equals(mirageConfigurationOverrides.enabled)) {
                GlobalSettingsManager.validateMirageURL(mirageConfigurationOverrides.url,
                        desktopSettingsCName.mirageConfigurationOverrides.url);
                nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_URL, mirageConfigurationOverrides.url);
            } else {
                nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_URL, null);
            }
        }
    }

    /*
     * Handle the Entitlement object settings
     */
    private void handleDesktopSettings(DesktopIdX desktopIdX,
            Desktop.DesktopSettings desktopSettings,
            Desktop.DesktopSettings desktopSettingsOld,
            boolean isSpecifiedNaming,
            Desktop.GlobalEntitlementData globalEntitlementData,
            Desktop.SpecifiedName[] specifiedNames,
            String type) {
        // the settings shouldn't be marked as deleting
        if (!isUpdate) {
            // Deleting is rejected only on create. On update it is not checked here.
            if (desktopSettings.deleting) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.deleting,
                        "Deleting cannot be set", new Object[]{});
            }
        }
        // Handle cloud managed pools settings
        validateCloudManagedPool(desktopIdX, desktopSettings, desktopSettingsOld, isSpecifiedNaming, globalEntitlementData, specifiedNames, type);
      
        // Handle displayAssignedMachineName
        if (BooleanUtils.isTrue(desktopSettings.displayAssignedMachineName) && isFloatingUserAssignment()) {
            throw FaultUtil.createInvalidRequest("displayAssignedMachineName not supported for floating assignments.", new Object[]{});
        }
        // A null flag is stored as false.
        entitlementPO.set(DesktopEntityDefinition.DISPLAY_ASSIGNED_MACHINE_NAME, BooleanUtils.isTrue(desktopSettings.displayAssignedMachineName));
        
        // Handle displayMachineAlias
        if (BooleanUtils.isTrue(desktopSettings.displayMachineAlias) && isFloatingUserAssignment()) {
            throw FaultUtil.createInvalidRequest("displayMachineAlias not supported for floating assignments.", new Object[]{});
        }
        entitlementPO.set(DesktopEntityDefinition.DISPLAY_MACHINE_ALIAS, BooleanUtils.isTrue(desktopSettings.displayMachineAlias));
        

        // Enablement related setting. We need to set enabled bit 
        if (!isRDSType()) {
            // RDS pools have no server group entry here, so only the entitlement gets the flag.
            nonRDSServerGroupPO.set(DesktopEntityDefinition.DISABLED_POOL, desktopSettings.enabled);
        }
        entitlementPO.set(DesktopEntityDefinition.DISABLED_ENTITLEMENT, desktopSettings.enabled);

        // Tags are validated before storing. A null or empty array is stored as null, which clears
        // the restrictions.
        ResourcesUtil.validateResourceTags(apiCtx.getDALContext(), desktopSettingsCName.connectionServerRestrictions,
                desktopSettings.connectionServerRestrictions);
        if (desktopSettings.connectionServerRestrictions != null && desktopSettings.connectionServerRestrictions.length > 0) {
            entitlementPO.set(DesktopEntityDefinition.CS_RESTRICTION_TAGS,
                    Arrays.asList(desktopSettings.connectionServerRestrictions));
        } else {
            // clear restrictions
            entitlementPO.set(DesktopEntityDefinition.CS_RESTRICTION_TAGS, null);
        }

        // Validate category folder and shortcuts before update
        if (!StringUtils.isBlank(desktopSettings.categoryFolderName)) {
            // The name is trimmed, and blank or null becomes null. The normalized value is written
            // back into the request.
            desktopSettings.categoryFolderName = desktopSettings.categoryFolderName.trim();
        } else {
            // clear category
            desktopSettings.categoryFolderName = null;
        }
        entitlementPO.set(DesktopEntityDefinition.CATEGORY_FOLDER, desktopSettings.categoryFolderName);

        // After the normalization above the name is either null or non-blank. So this rejects any
        // shortcut locations, even an empty array, when no category is set.
        if (StringUtils.isEmpty(desktopSettings.categoryFolderName) && desktopSettings.shortcutLocations != null) {
            // Note: if category is "" we cannot remove shortcuts
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.shortcutLocations,
                    "Shortcut locations cannot be set if category folder name is unset.", new Object[]{});
        }
        // An empty array is stored as null, the same as no shortcuts.
        if (desktopSettings.shortcutLocations != null && desktopSettings.shortcutLocations.length > 0) {
            entitlementPO.set(DesktopEntityDefinition.SHORTCUT_LOCATIONS,
                    Arrays.asList(desktopSettings.shortcutLocations));
        } else {
            entitlementPO.set(DesktopEntityDefinition.SHORTCUT_LOCATIONS, null);
        }
        
        // Check for appRemoting should be allowed or not
        if (DesktopManagerUtil.isAppRemotingEnabled(desktopSettings.supportedSessionType) &&
                (isRDSType() || (isManualType() && !isVCSource()))) {
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.supportedSessionType,
                    "Application sessions are not supported for RDS or Unmanaged machine desktops.", new Object[]{});
        }
        
        if (isRDSType()) {
            // Logoff settings are not supported for RDS
            if (desktopSettings.logoffSettings != null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.logoffSettings,
                        "LogoffSettings cannot be configured for RDSDesktops. Instead, configure them in the RDSDesktop's Farm",
                        new Object[]{});
            }
            if (desktopSettings.displayProtocolSettings != null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.displayProtocolSettings,
                        "DisplayProtocolSettings cannot be configured for RDSDesktops. Instead, configure them in the RDSDesktop's Farm",
                        new Object[]{});
            }
            if (desktopSettings.mirageConfigurationOverrides != null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.mirageConfigurationOverrides,
                        "MirageConfigurationOverrides cannot be configured for RDSDesktops. Instead, configure them in the RDSDesktop's Farm",
                        new Object[]{});
            }
            // Null defaults are written back into the request before storing.
            if (desktopSettings.clientRestrictions == null) {
                desktopSettings.clientRestrictions = false;
            }
            entitlementPO.set(DesktopEntityDefinition.CLIENT_RESTRICTIONS, desktopSettings.clientRestrictions);

            if (desktopSettings.allowMultipleSessionsPerUser == null) {
                desktopSettings.allowMultipleSessionsPerUser = false;
            }
            entitlementPO.set(DesktopEntityDefinition.RDS_MULTI_SESSION_ALLOWED,
                    desktopSettings.allowMultipleSessionsPerUser);
            
            
            // RDS pools store allowUsersToChooseMachine as given, including null.
            entitlementPO.set(DesktopEntityDefinition.MACHINE_SELECTION_ALLOWED, desktopSettings.allowUsersToChooseMachine);
        } else {
            // Dedicated pools must leave allowUsersToChooseMachine null.
            if (isDedicatedUserAssignment() && (desktopSettings.allowUsersToChooseMachine != null)) {
               throw  FaultUtil.createInvalidRequest("allowUsersToChooseMachine is only supported for floating pools.", new Object[]{});
            } 
            if (desktopSettings.logoffSettings == null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.logoffSettings,
                        "LogoffSettings must be configured for non-RDS Desktops", new Object[]{});
            }
            if (desktopSettings.displayProtocolSettings == null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.displayProtocolSettings,
                        "DisplayProtocolSettings must be configured for non-RDS Desktops", new Object[]{});
            }
            // AWS core pools may omit the Mirage overrides.
            if (!isAWSCoreSource() && desktopSettings.mirageConfigurationOverrides == null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.mirageConfigurationOverrides,
                        "MirageConfigurationOverrides must be configured for non-RDS Desktops", new Object[]{});
            }
            if (isInstantCloneEngineSource() && desktopSettings.mirageConfigurationOverrides.overrideGlobalSetting) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.mirageConfigurationOverrides.overrideGlobalSetting,
                        "For instant clone desktops, overrideGlobalSetting must be set to false.", new Object[]{});
            }
            entitlementPO.set(DesktopEntityDefinition.CLIENT_RESTRICTIONS, desktopSettings.clientRestrictions);

            // Disable Multi-session feature for non-RDS entitlements
            entitlementPO.set(DesktopEntityDefinition.RDS_MULTI_SESSION_ALLOWED, false);

            // Logoff settings are handled first. Display handling takes its power policy from
            // them, and the null check above guarantees they exist.
            handleLogoffSettings(desktopSettings.logoffSettings, isSpecifiedNaming, desktopSettings.supportedSessionType);
            handleDisplayProtocolSettings(desktopSettings.displayProtocolSettings,
                    desktopSettings.logoffSettings.powerPolicy);
            // Mirage overrides are stored only for vCenter-managed pools. Other pools accept them
            // without storing them.
            if (isVCManaged()) {
                handleMirageConfigurationOverrides(desktopSettings.mirageConfigurationOverrides);
            }

            nonRDSServerGroupPO.set(DesktopEntityDefinition.SUPPORTED_SESSION_TYPE, desktopSettings.supportedSessionType);
          
            // Machine selection is only allowed for floating assignments
            entitlementPO.set(DesktopEntityDefinition.MACHINE_SELECTION_ALLOWED, desktopSettings.allowUsersToChooseMachine);
        }
    }
    
    /**
     * Handle cloud managed pools related settings validations.
     */
    private void validateCloudManagedPool(DesktopIdX desktopIdX, Desktop.DesktopSettings desktopSettings,
            Desktop.DesktopSettings desktopSettingsOld,
            boolean isSpecifiedNaming,
            Desktop.GlobalEntitlementData globalEntitlementData,
            Desktop.SpecifiedName[] specifiedNames,
            String type) {
       
        // Null flags are replaced with false in the request object itself, so later reads never
        // unbox null.
        if (desktopSettings.cloudManaged == null) {
            desktopSettings.cloudManaged = false;
        }
        if (desktopSettings.cloudAssigned == null) {
            desktopSettings.cloudAssigned = false;
        }

        if (desktopSettings.cloudManaged) {
            // type must not be null here. Only "MANUAL" is rejected.
            if (type.equals("MANUAL")) {
                throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.CM_POOL_DESKTOP_TYPE_NOT_SUPPORTED.name(),
                        DESKTOP_SPEC_CNAME.type.cname(), "Cloud managed option is not supported for manual pools.", new Object[]{});
            }
            validateCloudManaged(desktopIdX, desktopSettings, desktopSettingsOld, isSpecifiedNaming, globalEntitlementData, specifiedNames);
        } else if (desktopSettings.cloudAssigned) {
            // cloudAssigned is accepted only together with cloudManaged.
            throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.CA_POOL_CM_POOL_REQUIRED.name(), desktopSettingsCName.cloudAssigned.cname(),
                    "Only a cloud managed desktop can be marked as cloud assigned", new Object[]{});
        }

        // Runs for every pool, cloud managed or not.
        validateCloudAssigned(desktopSettings, desktopSettingsOld);
        // RDS pools do not get these flags written.
        if (!isRDSType()) {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.CLOUD_ASSIGNED, desktopSettings.cloudAssigned);
            nonRDSServerGroupPO.set(DesktopEntityDefinition.CLOUD_MANAGED, desktopSettings.cloudManaged);
        }
    }
}
