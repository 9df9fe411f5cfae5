/*
 * Builds the read-only Desktop.DesktopInfo view of one desktop pool from its stored LDAP
 * attributes, found either by id, from a partial object the caller already loaded, or as the first
 * pool whose naming pattern matches. get(DesktopIdX, ...) stores the record, pool type, source and
 * VC common name in instance fields, and every populate method reads those fields.
 * populateDesktopInfo fills the common base and settings, then branches on type into automated,
 * manual or RDS data. The automated branch branches again on source into VC, instant-clone and
 * capacity-provider subtrees. Because this per-call state lives in fields, calls on one instance
 * must not overlap.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.objects.CapacityProvider;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.vmware.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.vmware.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.vmware.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.aws.sdk.handler.AwsSdkHandler;
import com.vmware.vdi.aws.sdk.model.AwsBundle;
import com.vmware.vdi.aws.sdk.model.AwsDirectory;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktopcontroller.PoolManager;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.constants.vdi.resources.DesktopConstants;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.vmware.vdi.vlsi.server.entity.ResourcePoolIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VmFolderIdX;
import com.vmware.vdi.vlsi.server.entity.VmTemplateIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorEntityDefinition;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorUtils;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import software.amazon.awssdk.services.workspaces.model.RunningMode;

public
class DesktopRetrievalManager {
    private static final Logger log = Logger.getLogger(DesktopRetrievalManager.class);

    // Placeholder mount point meaning the drive letter is picked automatically
    private static final String EMPTY_MOUNT_POINT = "*";

    /**
     * Caller context used for the privilege checks, for the DAL context that opens stores, and for
     * the image-management, federation and capacity-provider lookups.
     */
    private final ViewAPIContext apiCtx;
    /**
     * Read-only pool store, opened once in the constructor and shared by get(DesktopId) and
     * getByNamingPattern.
     */
    private final DALObjectStore desktopInfoObjectStore;
    /**
     * Record of the pool being converted. It is set at the start of get(DesktopIdX, ...) and read
     * by every populate method, so it must be assigned before any of them runs.
     */
    private DALObjectStore.DALPartialObject desktopInfoPO = null;

    /**
     * True when type is "RDS". It is derived in get just before populating, because
     * populateDesktopSettings uses it to skip the settings that apply only to VDI pools.
     */
    private boolean isRDSType;
    /**
     * Set from the isInternal constructor argument. In this class it only bypasses the
     * FEDERATED_LDAP_VIEW check in populateGlobalEntitlementData; the POOL_VIEW check in
     * get(DesktopId) still applies.
     */
    private boolean skipPrivilegeCheck;
    /**
     * Pool type read from the current record: "AUTOMATED", "MANUAL" or "RDS". It drives the switch
     * in populateDesktopInfo.
     */
    private String type;
    /**
     * Pool source such as "VIRTUAL_CENTER", "VIEW_COMPOSER", "INSTANT_CLONE_ENGINE" or "AWS_CORE".
     * Every is...Source predicate compares against it exactly.
     */
    private String source;
    /**
     * Common name of the VC record, derived from VC_DN for managed pools. It is used to build
     * every VirtualCenterIdX in this class.
     */
    private String vcCn = null;

    /**
     * Opens the read-only pool store from the caller's DAL context once, so every lookup on this
     * instance shares it.
     */
    public DesktopRetrievalManager(ViewAPIContext apiCtx, boolean isInternal) {
        this.apiCtx = apiCtx;
        this.skipPrivilegeCheck = isInternal;
        desktopInfoObjectStore = DesktopEntityDefinition.POOL_INFO_ED_READ_ONLY.getObjectStore(apiCtx.getDALContext());
    }

    /**
     * Same as passing isInternal = false, so global entitlement data is filled only for callers
     * that hold FEDERATED_LDAP_VIEW on some folder.
     */
    public
    DesktopRetrievalManager(ViewAPIContext apiCtx) {
        this(apiCtx, false);
    }

    /**
     * Enforces POOL_VIEW on the desktop before touching storage. It then loads the record by
     * internal id and delegates to the two-argument overload. A missing record becomes an
     * entity-not-found fault rather than a null result.
     */
    public
    Desktop.DesktopInfo get(DesktopId desktopId) {
        final DesktopIdX desktopIdX = new DesktopIdX(desktopId);

        // Check permissions
        PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX, AdminPrivilege.POOL_VIEW,
                "Insufficient privilege to read desktops");

        DALObjectStore.DALPartialObject desktopPO = null;

        // Fetch the desktop partial object
        try {
            // The internal id derived from the DesktopIdX is the key of the read-only pool store.
            desktopPO = desktopInfoObjectStore.get(desktopIdX.getInternalId());
        } catch (ObjectNotFound e) {
            // If the desktop is not found, it does not exist
            throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
        }

        return get(desktopIdX, desktopPO);
    }

    /**
     * Converts an already loaded pool record with no privilege check, and returns null when either
     * argument is null. It caches the record, type and source, derives the image source, and
     * validates type, source and VC name before populating. A missing type, source or VC DN ends
     * in an unexpected fault instead of a partial result.
     */
    public
    Desktop.DesktopInfo get(final DesktopIdX desktopIdX, final DALObjectStore.DALPartialObject desktopInfoPO) {
        if (desktopIdX == null || desktopInfoPO == null) {
            return null;
        }

        final Desktop.DesktopInfo result = new Desktop.DesktopInfo();
        // Must be stored before any populate call, because they all read this field instead of
        // taking the record as a parameter.
        this.desktopInfoPO = desktopInfoPO;

        // Type and source are kept in fields because populateDesktopInfo, the source predicates
        // and most populate methods branch on them.
        type = desktopInfoPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE);
        source = desktopInfoPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE);

        // The image source is decided before type and source are validated, and only for automated
        // pools. A stored current stream gives "IMAGE_CATALOG", as does a pending stream when no
        // current parent VM moid exists. For example, an automated VIRTUAL_CENTER pool with
        // neither stream reports "VIRTUAL_CENTER". AWS_CORE pools without a stream leave the field
        // unset.
        if ("AUTOMATED".equals(type)) {
           // The image comes from the image catalog when a stream is assigned, or pending without a current parent VM
           if (desktopInfoPO.get(DesktopEntityDefinition.IM_CURRENT_STREAM_ID) != null ||
              (desktopInfoPO.get(DesktopEntityDefinition.ICE_CURRENT_PARENT_VM_MOID) == null &&
                    desktopInfoPO.get(DesktopEntityDefinition.IM_PENDING_STREAM_ID) != null)) {
              result.setImageSource("IMAGE_CATALOG");
           } else {
              if (!isAWSCoreSource()) {
                 result.setImageSource("VIRTUAL_CENTER");
              }
           }
        }

        // The type must be set
        if (StringUtils.isEmpty(type)) {
            throw FaultUtil.createUnexpectedFault("Cannot determine the desktop type");
        }

        // The source must be set
        if (StringUtils.isEmpty(source)) {
            throw FaultUtil.createUnexpectedFault("Cannot determine the desktop source");
        }

        // The VC cn must be set for desktops managed by VC or ICE source
        if (isManagedDesktop((DesktopPool.Type)desktopInfoPO.get(DesktopEntityDefinition.POOL_TYPE)) && !isCapacityProviderManaged()) {
            String vcDn = desktopInfoPO.get(DesktopEntityDefinition.VC_DN);
            if (StringUtils.isEmpty(vcDn)) {
                throw FaultUtil.createUnexpectedFault("Cannot determine the VC id");
            }
            // Reduces the stored DN to the object id that the VirtualCenterIdX constructors later
            // receive as vcCn.
            vcCn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);
        }

        // Cache the type for later use
        isRDSType = "RDS".equals(this.type);

        // populateDesktopInfo relies on every field set above. Calling it earlier would read the
        // previous desktop's type, source or RDS flag.
        populateDesktopInfo(result, desktopIdX);
        return result;
    }

    private
    void populateDesktopInfo(Desktop.DesktopInfo result, final DesktopIdX desktopIdX) {
        // The base and settings sections are created before the type switch, so they exist for
        // every type, including one that later hits the default fault.
        result.base = new Desktop.DesktopBase();
        result.desktopSettings = new Desktop.DesktopSettings();
        populateBase(result.base);
        populateDesktopSettings(result.desktopSettings);
        // Runs for every type. It may leave an empty GlobalEntitlementData when the caller lacks
        // federation rights or federation is not set up.
        populateGlobalEntitlementData(result);
        // Populate the corresponding Desktop Data member according to the desktop type
        // This is supposed to populate dynamically typed info, other common info is done by other objects
        switch (type) {
            case "AUTOMATED":
                result.automatedDesktopData = new Desktop.AutomatedDesktopData();
                populateAutomatedDesktopData(result.automatedDesktopData);

                // populateUserAssignment guarantees a non-empty assignment here. Machine selection
                // is reported only for floating pools; this branch matches "FLOATING" exactly,
                // while the manual branch ignores case.
                if ("FLOATING".equals(result.automatedDesktopData.userAssignment.userAssignment)) {
                    result.desktopSettings.allowUsersToChooseMachine = desktopInfoPO.get(DesktopEntityDefinition.MACHINE_SELECTION_ALLOWED);
                }

                break;

            case "MANUAL":
                result.manualDesktopData = new Desktop.ManualDesktopData();
                populateManualDesktopData(result.manualDesktopData);

                if ("FLOATING".equalsIgnoreCase(result.manualDesktopData.userAssignment.getUserAssignment())) {
                    result.desktopSettings.allowUsersToChooseMachine = desktopInfoPO.get(DesktopEntityDefinition.MACHINE_SELECTION_ALLOWED);
                }

                break;

            case "RDS":
                result.rdsDesktopData = new Desktop.RDSDesktopData();
                populateRDSDesktopData(result.rdsDesktopData);
                // RDS pools report the machine-selection flag whatever their assignment.
                result.desktopSettings.allowUsersToChooseMachine = desktopInfoPO.get(DesktopEntityDefinition.MACHINE_SELECTION_ALLOWED);

                break;

            default:
                // The three known types never reach this. Any other stored type stops the
                // conversion, even though get already accepted the non-empty value.
                throw FaultUtil.createUnexpectedFault("Invalid Type stored in LDAP");
        }

        result.setType(type);
        result.setSource(source);
        // The record's object GUID becomes the reference id, separate from the cn-based DesktopIdX
        // set next.
        result.setRefId(desktopInfoPO.get(AbstractEntityDefinition.OBJECT_GUID));
        result.setId(desktopIdX);
    }

    private
    void populateBase(Desktop.DesktopBase base) {
        base.name           = desktopInfoPO.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT);
        base.displayName    = desktopInfoPO.get(DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT);
        base.description    = desktopInfoPO.get(DesktopEntityDefinition.DESCRIPTION_ENTITLEMENT);
        // The access group id is built directly from the stored folder value, with no lookup of
        // the folder.
        base.accessGroup    = new AccessGroupIdX(desktopInfoPO.get(DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT));
    }

    /**
     * Pools outside VC management, and AWS_CORE pools, always report TAKE_NO_POWER_ACTION whatever
     * power policy is stored.
     */
    private
    void populateLogoffSettings(Desktop.LogoffSettings logoffSettings) {
        // Power Policy
        if (isManagedDesktop((DesktopPool.Type)desktopInfoPO.get(DesktopEntityDefinition.POOL_TYPE)) && !isCapacityProviderManaged()) {
            logoffSettings.powerPolicy = desktopInfoPO.get(DesktopEntityDefinition.POWER_POLICY);
        } else {
            logoffSettings.powerPolicy = "TAKE_NO_POWER_ACTION";
        }

        // Auto-Logoff Policy
        final int autoLogoffTime = desktopInfoPO.get(DesktopEntityDefinition.AUTO_LOGOFF_TIME);

        // The values -1 and 0 are sentinels, and any other value is minutes, so 30 gives AFTER
        // with automaticLogoffMinutes 30. Unboxing into int above requires the attribute to be
        // present.
        switch (autoLogoffTime) {
            case -1:
                logoffSettings.automaticLogoffPolicy = "IMMEDIATELY";
                break;

            case 0:
                logoffSettings.automaticLogoffPolicy = "NEVER";
                break;

            default:
                logoffSettings.automaticLogoffPolicy = "AFTER";
                logoffSettings.automaticLogoffMinutes = autoLogoffTime;
                break;
        }

        // Session timeout policies
        // Not possible for RDS type desktops as they depend on the RDS properties
        // Not valid for non-app remoting desktops as they depend on supporting agent only.
        String sessionType = desktopInfoPO.get(DesktopEntityDefinition.SUPPORTED_SESSION_TYPE);

        // The session timeout fields are filled only when the stored session type enables
        // application remoting; otherwise they stay unset.
        if(DesktopManagerUtil.isAppRemotingEnabled(sessionType)) {
            final int emptySessionTimeoutTime = desktopInfoPO.get(DesktopEntityDefinition.EMPTY_SESSION_TIMEOUT);
            // A stored session timeout of 0 means NEVER. Any other value is reported only as
            // DEFAULT, without minutes.
            logoffSettings.sessionTimeoutPolicy = desktopInfoPO.get(DesktopEntityDefinition.SESSION_TIMEOUT) == 0 ?
                    "NEVER" : "DEFAULT";

            // Uses the same sentinels as auto logoff, but -1 maps to "IMMEDIATE". For example, 15
            // gives AFTER with 15 minutes.
            switch (emptySessionTimeoutTime) {
                case -1:
                    logoffSettings.emptySessionTimeoutPolicy = "IMMEDIATE";
                    break;
                case 0:
                    logoffSettings.emptySessionTimeoutPolicy = "NEVER";
                    break;
                default:
                    logoffSettings.emptySessionTimeoutPolicy = "AFTER";
                    logoffSettings.emptySessionTimeoutMinutes = emptySessionTimeoutTime;
                    break;
            }

            // Logoff-after-timeout is reported only together with the timeout policies above, so
            // non-remoting pools leave it unset.
            logoffSettings.logoffAfterTimeout = desktopInfoPO.get(DesktopEntityDefinition.LOGOFF_AFTER_TIMEOUT);

            final int preLaunchSessionTimeoutTime = desktopInfoPO.get(DesktopEntityDefinition
                    .DESKTOPINFO_PRE_LAUNCH_SESSION_TIMEOUT);
            // Pre-launch timeout has no immediate case: 0 is NEVER, and any other value, including
            // a negative one, is reported as AFTER with that many minutes.
            switch (preLaunchSessionTimeoutTime) {
                case 0:
                    logoffSettings.preLaunchSessionTimeoutPolicy = "NEVER";
                    break;
                default:
                    logoffSettings.preLaunchSessionTimeoutPolicy = "AFTER";
                    logoffSettings.preLaunchSessionTimeoutMinutes = preLaunchSessionTimeoutTime;
                    break;
            }
        }

        // Allow Reset
        logoffSettings.allowUsersToResetMachines = desktopInfoPO.get(DesktopEntityDefinition.USER_RESET_ALLOWED);

        // Multi-Session allowed
        logoffSettings.allowMultipleSessionsPerUser = desktopInfoPO.get(DesktopEntityDefinition.MULTI_SESSION_ALLOWED);

        // Delete machine policy
        logoffSettings.deleteOrRefreshMachineAfterLogoff = desktopInfoPO.get(DesktopEntityDefinition.DELETE_POLICY);

        // Used VM Policy
        logoffSettings.usedVMPolicy = desktopInfoPO.get(DesktopEntityDefinition.USED_VM_POLICY);

        // Default for every source. Only VIEW_COMPOSER and INSTANT_CLONE_ENGINE pools read the
        // stored refresh policy, and an empty policy string keeps NEVER.
        logoffSettings.refreshOsDiskAfterLogoff = "NEVER";
        if (isSVISource() || isInstantCloneEngineSource()) {
            // Refresh Os Disk Policy
            String sviRefreshPolicyString = desktopInfoPO.get(DesktopEntityDefinition.SVI_VM_REFRESH_POLICY);
            if (StringUtils.isEmpty(sviRefreshPolicyString)) {
                logoffSettings.refreshOsDiskAfterLogoff = "NEVER";
            } else {
                // The policy string is parsed into a type plus either days or usage. Conditional
                // with days maps to EVERY with that period. Conditional without days maps to
                // AT_SIZE with the usage percentage. An unrecognized type falls back to NEVER.
                SVIRefreshPolicy refreshPolicy = new SVIRefreshPolicy(sviRefreshPolicyString);
                switch (refreshPolicy.getType()) {
                    case "Always":
                        logoffSettings.refreshOsDiskAfterLogoff = "ALWAYS";
                        break;
                    case "Never":
                        logoffSettings.refreshOsDiskAfterLogoff = "NEVER";
                        break;
                    case "Conditional":
                        if (refreshPolicy.getDays() != null) {
                            logoffSettings.refreshOsDiskAfterLogoff = "EVERY";
                            logoffSettings.refreshPeriodDaysForReplicaOsDisk = refreshPolicy.getDays();
                        } else {
                            logoffSettings.refreshOsDiskAfterLogoff = "AT_SIZE";
                            logoffSettings.refreshThresholdPercentageForReplicaOsDisk = refreshPolicy.getUsage();
                        }
                        break;
                    default:
                        logoffSettings.refreshOsDiskAfterLogoff = "NEVER";
                }
            }
        }
    }

    /**
     * Chooses one of three branches. Stored VC extra config on a pool whose graphics type is not 1
     * reports the stored 3D and monitor values. A managed VC pool without such config defers 3D to
     * vSphere and may report GRID. All other pools get fixed defaults.
     */
    private
    void populatePCoIPDisplaySettings(Desktop.PCoIPDisplaySettings pcoipDisplaySettings) {
        final Map<String, String> vcExtraConfig = desktopInfoPO.get(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG);

        // If the VC config exists and the graphics type is not GRID, use the values from there
        if (vcExtraConfig != null && !vcExtraConfig.isEmpty()
                && !Integer.valueOf(1).equals(
                        desktopInfoPO.get(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE))) {
            // These unboxings require ENABLE_3D and VRAM_SIZE to be present whenever extra config
            // exists.
            final boolean enable3d = desktopInfoPO.get(DesktopEntityDefinition.ENABLE_3D);
            final long vramSize = desktopInfoPO.get(DesktopEntityDefinition.VRAM_SIZE);

            // With 3D on, vramSize is divided by 1024 for the MB field, so 131072 gives 128;
            // integer division truncates, so 1500 gives 1.
            if (enable3d) {
                pcoipDisplaySettings.renderer3D = desktopInfoPO.get(DesktopEntityDefinition.RENDERER_3D);
                // Measured in mb
                pcoipDisplaySettings.vRamSizeMB = (int)(vramSize / 1024);
            } else {
                pcoipDisplaySettings.renderer3D = "DISABLED";
            }

            // Instant-clone pools also get the undivided value in the KB field, even when 3D is
            // disabled.
            if (isInstantCloneEngineSource()) {
                // initialize vram size
                pcoipDisplaySettings.vRamSizeKB = vramSize;
            }

            pcoipDisplaySettings.enableGRIDvGPUs = false;

            // Max no. of monitors
            final int maxMonitor = desktopInfoPO.get(DesktopEntityDefinition.MAX_MONITOR);
            pcoipDisplaySettings.maxNumberOfMonitors = maxMonitor;

            // Resolution
            final Integer maxWidth  = desktopInfoPO.get(DesktopEntityDefinition.MAX_WIDTH);
            final Integer maxHeight = desktopInfoPO.get(DesktopEntityDefinition.MAX_HEIGHT);

            // Without both dimensions, or with zero monitors, the resolution falls back to WUXGA.
            // The zero check also keeps the division below from failing.
            if (maxWidth == null || maxHeight == null || maxMonitor == 0) {
                // Default to WUXGA
                pcoipDisplaySettings.maxResolutionOfAnyOneMonitor = "WUXGA";
            } else {
                // Width is the stored width divided by the monitor count, and height is the stored
                // height halved. So 3840 by 2400 with two monitors yields "1920x1200", which is
                // then converted to a resolution name.
                final int width  = maxWidth / maxMonitor;
                final int height = maxHeight / 2;

                pcoipDisplaySettings.maxResolutionOfAnyOneMonitor =
                                                  DesktopManagerUtil.convertResolutionDimensionToName(width + "x" + height);
            }
        } else if (isManagedDesktop((DesktopPool.Type)desktopInfoPO.get(DesktopEntityDefinition.POOL_TYPE)) && !isCapacityProviderManaged()) {
            // VC desktop with no related config in LDAP/VC
            pcoipDisplaySettings.renderer3D = "MANAGE_BY_VSPHERE_CLIENT";

            // The cast unboxes, so VCENTER_GRAPHICS_TYPE must be present in this branch. Value 1
            // turns on GRID vGPUs and copies the profile name.
            if (((int)desktopInfoPO.get(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE)) == 1) {
                pcoipDisplaySettings.enableGRIDvGPUs = true;
                pcoipDisplaySettings.vGPUGridProfile = desktopInfoPO.get(DesktopEntityDefinition.VGPU_PROFILE);
            } else {
                pcoipDisplaySettings.enableGRIDvGPUs = false;
            }
        } else {
            // If none applies, this is the default behavior
            pcoipDisplaySettings.renderer3D = "DISABLED";
            pcoipDisplaySettings.enableGRIDvGPUs = false;
            pcoipDisplaySettings.maxNumberOfMonitors = 2;
            pcoipDisplaySettings.maxResolutionOfAnyOneMonitor = "WUXGA";
        }
    }

    /**
     * Copies the protocol defaults, filters the stored protocol list, and adds display
     * sub-settings for every source except AWS_CORE.
     */
    private
    void populateDisplayProtocolSettings(Desktop.DisplayProtocolSettings displayProtocolSettings) {
        // HTML access is always reported as enabled
        displayProtocolSettings.enableHTMLAccess = true;
        displayProtocolSettings.enableCollaboration = desktopInfoPO.get(DesktopEntityDefinition.COLLABORATION_ENABLED);
        displayProtocolSettings.defaultDisplayProtocol = desktopInfoPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT);
        displayProtocolSettings.allowUsersToChooseProtocol = desktopInfoPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE);

        final List<String> levels = desktopInfoPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL);

        // When no protocol list is stored, supportedDisplayProtocols and the ULTRA flag stay
        // unset. Otherwise entries unknown to DesktopConstants.DisplayProtocol are dropped before
        // the BLAST step, so a list of only unknown values becomes empty and then possibly
        // ["BLAST"].
        if (levels != null) {
            final List<String> levelsFiltered = new ArrayList<>();
            for (String level : levels) {
                if (DesktopConstants.DisplayProtocol.contains(level)) {
                    levelsFiltered.add(level);
                }
            }
            // If no value has been explicitly set for HTML access, make sure
            // the Blast protocol is in the protocol list.
            final Boolean enableHTMLAccess = desktopInfoPO.get(DesktopEntityDefinition.HTML_ACCESS_ENABLED);
            // BLAST is appended after the filtered entries and never added twice. An explicitly
            // stored HTML access value, true or false, suppresses the addition.
            if (enableHTMLAccess == null && !levelsFiltered.contains("BLAST")) {
                levelsFiltered.add("BLAST");
            }
            // ULTRA is read from the filtered list, so it counts only when it passed the constant
            // check.
            displayProtocolSettings.enablePcoipUltraProtocol = levelsFiltered.contains("ULTRA");
            displayProtocolSettings.supportedDisplayProtocols = levelsFiltered.toArray(new String[levelsFiltered.size()]);
        }

        // AWS_CORE pools get no display sub-settings at all, so pcoipDisplaySettings stays unset
        // for them.
        if (!isAWSCoreSource()) {
           displayProtocolSettings.pcoipDisplaySettings = new Desktop.PCoIPDisplaySettings();
           populatePCoIPDisplaySettings(displayProtocolSettings.pcoipDisplaySettings);
        }
    }

    private
    void populateAdobeFlashSettings(Desktop.DesktopSettings desktopSettings) {
        String quality = desktopInfoPO.get(DesktopEntityDefinition.FLASH_QUALITY);
        if (quality != null) {
            // Only filled when the quality is set in LDAP
            desktopSettings.flashSettings = new Desktop.AdobeFlashSettings();
            desktopSettings.flashSettings.quality = quality;
            desktopSettings.flashSettings.throttling = desktopInfoPO.get(DesktopEntityDefinition.FLASH_THROTTLING);
        }
    }

    /**
     * When the override flag is set, enabled is true exactly when a URL is stored. The flag is
     * unboxed in the if, so it must be present.
     */
    private
    void populateMirageConfigurationOverrides(Desktop.MirageConfigurationOverrides overrides) {
        overrides.overrideGlobalSetting = desktopInfoPO.get(DesktopEntityDefinition.MIRAGE_SERVER_OVERRIDDEN);

        if (overrides.overrideGlobalSetting) {
            overrides.url = desktopInfoPO.get(DesktopEntityDefinition.MIRAGE_SERVER_URL);
            overrides.enabled = overrides.url != null;
        } else {
            // Not overridden, so url and enabled stay unset
            overrides.enabled = null;
            overrides.url = null;
        }
    }

    /**
     * Fills settings common to all types. Then, for non-RDS pools only, it fills the display,
     * logoff, session type, override and flash sections.
     */
    private
    void populateDesktopSettings(Desktop.DesktopSettings desktopSettings) {
        desktopSettings.enabled = desktopInfoPO.get(DesktopEntityDefinition.DISABLED_ENTITLEMENT);
        desktopSettings.deleting = desktopInfoPO.get(DesktopEntityDefinition.IS_DELETING);

        // Tags for Access Restriction
        final List<String> tags = desktopInfoPO.get(DesktopEntityDefinition.CS_RESTRICTION_TAGS);
        // Restriction tags and shortcut locations are exported only when non-empty. An empty
        // stored list leaves the array unset rather than empty.
        if (tags != null && tags.size() > 0) {
            desktopSettings.connectionServerRestrictions = tags.toArray(new String[tags.size()]);
        }

        desktopSettings.categoryFolderName = desktopInfoPO.get(DesktopEntityDefinition.CATEGORY_FOLDER);
        desktopSettings.clientRestrictions = desktopInfoPO.get(DesktopEntityDefinition.CLIENT_RESTRICTIONS);

        // Features available only for RDS
        desktopSettings.allowMultipleSessionsPerUser = desktopInfoPO.get(DesktopEntityDefinition.RDS_MULTI_SESSION_ALLOWED);

        desktopSettings.cloudManaged = desktopInfoPO.get(DesktopEntityDefinition.CLOUD_MANAGED);
        desktopSettings.cloudAssigned = desktopInfoPO.get(DesktopEntityDefinition.CLOUD_ASSIGNED);

        // Display machine name
        desktopSettings.displayAssignedMachineName = desktopInfoPO.get(DesktopEntityDefinition.DISPLAY_ASSIGNED_MACHINE_NAME);

        // Display alias or DNS name
        desktopSettings.displayMachineAlias = desktopInfoPO.get(DesktopEntityDefinition.DISPLAY_MACHINE_ALIAS);

        // Global Shortcut Location
        final List<String> shortcutLocations = desktopInfoPO.get(DesktopEntityDefinition.SHORTCUT_LOCATIONS);
        if (shortcutLocations != null && shortcutLocations.size() > 0) {
            desktopSettings.shortcutLocations = shortcutLocations.toArray(new String[shortcutLocations.size()]);
        }

        // Features available only for VDI desktop pools
        if (!isRDSType) {
            // Multiple sessions per user apply to RDS desktops only
            desktopSettings.allowMultipleSessionsPerUser = false;

            // RDS pools leave both the display protocol and logoff sections unset, because this
            // whole block is skipped for them.
            desktopSettings.displayProtocolSettings = new Desktop.DisplayProtocolSettings();
            populateDisplayProtocolSettings(desktopSettings.displayProtocolSettings);

            desktopSettings.logoffSettings = new Desktop.LogoffSettings();
            populateLogoffSettings(desktopSettings.logoffSettings);

            //Supported Session Type
            desktopSettings.supportedSessionType = desktopInfoPO.get(DesktopEntityDefinition.SUPPORTED_SESSION_TYPE);
            // AWS_CORE pools skip the override and flash sections, just as they skip display
            // sub-settings.
            if (!isAWSCoreSource()) {
               desktopSettings.mirageConfigurationOverrides = new Desktop.MirageConfigurationOverrides();
               populateMirageConfigurationOverrides(desktopSettings.mirageConfigurationOverrides);
               populateAdobeFlashSettings(desktopSettings);
            }
        }
    }

    /**
     * Equal min and max counts mean all machines are created up front. For example, min 10 and max
     * 10 give UP_FRONT with no minimum reported, while min 2 and max 10 give ON_DEMAND with
     * minimum 2. Both counts are unboxed, so they must be present.
     */
    private
    void populatePatternNamingSettings(Desktop.PatternNamingSettings patternNamingSettings) {
        final int maxMachines = desktopInfoPO.get(DesktopEntityDefinition.VM_MAX_COUNT);
        final int minMachines = desktopInfoPO.get(DesktopEntityDefinition.VM_MIN_COUNT);

        if (minMachines == maxMachines) {
            patternNamingSettings.provisioningTime = "UP_FRONT";
        } else {
            patternNamingSettings.provisioningTime = "ON_DEMAND";
            patternNamingSettings.minNumberOfMachines = minMachines;
        }

        patternNamingSettings.namingPattern = desktopInfoPO.get(DesktopEntityDefinition.NAME_PREFIX);
        patternNamingSettings.maxNumberOfMachines = maxMachines;
        patternNamingSettings.numberOfSpareMachines = desktopInfoPO.get(DesktopEntityDefinition.VM_HEADROOM_COUNT);
    }

    /**
     * The machine count comes from the live desktop tracker keyed by pool cn, not from the record.
     * When the tracker has no entry for the pool, numMachines stays unset.
     */
    private
    void populateSpecificNamingSettings(Desktop.SpecificNamingSettings specificNamingSettings) {
        specificNamingSettings.numUnassignedMachinesKeptPoweredOn = desktopInfoPO.get(DesktopEntityDefinition.VM_HEADROOM_COUNT);

        PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformationByCn(desktopInfoPO.get(
                DesktopEntityDefinition.ITEM_CN_ENTITLEMENT));

        if (poolInfo != null) {
            specificNamingSettings.numMachines = poolInfo.getMachineCount();
        }

        // Start-in-maintenance is true only when the post-provision state equals MAINTENANCE; any
        // other or missing state gives false.
        if (VM.VmState.MAINTENANCE.equals(desktopInfoPO.get(DesktopEntityDefinition.POST_PROVISION_STATE))) {
            specificNamingSettings.startMachinesInMaintenanceMode = true;
        } else {
            specificNamingSettings.startMachinesInMaintenanceMode = false;
         }
    }

    /**
     * A non-empty name prefix selects PATTERN naming. An empty or missing prefix selects SPECIFIED
     * naming, so exactly one of the two sub-sections is filled.
     */
    private
    void populateVirtualMachineNamingSettings(Desktop.VirtualMachineNamingSettings vmNamingSettings) {
        final String patternPrefix = desktopInfoPO.get(DesktopEntityDefinition.NAME_PREFIX);

        if (!StringUtils.isEmpty(patternPrefix)) {
            vmNamingSettings.namingMethod = "PATTERN";

            vmNamingSettings.patternNamingSettings = new Desktop.PatternNamingSettings();
            populatePatternNamingSettings(vmNamingSettings.patternNamingSettings);
        } else {
            vmNamingSettings.namingMethod = "SPECIFIED";

            vmNamingSettings.specificNamingSettings = new Desktop.SpecificNamingSettings();
            populateSpecificNamingSettings(vmNamingSettings.specificNamingSettings);
        }
    }

    /**
     * UDD among the cached disk types widens the reported scope to OS and persistent disks; a
     * missing list counts as OS disks only. An empty blackout list is reported as null rather than
     * as an empty array.
     */
    private
    void populateViewStorageAcceleratorSettings(Desktop.ViewStorageAcceleratorSettings viewStorageAcceleratorSettings) {
        viewStorageAcceleratorSettings.useViewStorageAccelerator = desktopInfoPO.get(DesktopEntityDefinition.CBRC_ENABLE);
        viewStorageAcceleratorSettings.regenerateViewStorageAcceleratorDays = desktopInfoPO.get(DesktopEntityDefinition.CBRC_CACHE_REFRESH_INTERVAL);

        final List<String> diskTypes = desktopInfoPO.get(DesktopEntityDefinition.CBRC_CACHED_DISK_TYPES);
        final List<Desktop.BlackoutTime> blackoutTimes = desktopInfoPO.get(DesktopEntityDefinition.CBRC_CACHE_REFRESH_BLACKOUT);

        // UDD in the cached disk types means persistent disks are cached too
        if (diskTypes != null && diskTypes.contains("UDD")) {
            viewStorageAcceleratorSettings.viewComposerDiskTypes = "OS_AND_PERSISTENT_DISKS";
        } else {
            viewStorageAcceleratorSettings.viewComposerDiskTypes = "OS_DISKS";
        }

        viewStorageAcceleratorSettings.blackoutTimes = (blackoutTimes == null || blackoutTimes.size() == 0) ? null :
                blackoutTimes.toArray(new Desktop.BlackoutTime[blackoutTimes.size()]);
    }

    /**
     * A missing scope is reported as "VM"; a stored value is passed through unchanged.
     */
    private
    void populateVirtualCenterManagedCommonSettings(Desktop.VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
        String transparentPageSharingScope = desktopInfoPO.get(DesktopEntityDefinition.TPS_SCOPE);
        if (transparentPageSharingScope == null) {
            transparentPageSharingScope = "VM";
        }
        virtualCenterManagedCommonSettings.transparentPageSharingScope = transparentPageSharingScope;
    }

    /**
     * The threshold is converted from bytes to whole GB by integer division, so 2147483648 gives 2
     * and 1610612736 gives 1. It is read only when reclamation is on, and that flag is unboxed, so
     * it must be present.
     */
    private
    void populateSpaceReclamationSettings(Desktop.SpaceReclamationSettings spaceReclamationSettings) {
        spaceReclamationSettings.reclaimVmDiskSpace = desktopInfoPO.get(DesktopEntityDefinition.USE_SESPARSE_FORMAT);

        if (spaceReclamationSettings.reclaimVmDiskSpace) {
            // Bytes to GB
            final long reclamationThreshold = desktopInfoPO.get(DesktopEntityDefinition.SESPARSE_THRESHOLD);
            spaceReclamationSettings.reclamationThresholdGB = reclamationThreshold / (1024 * 1024 * 1024);
        }
    }

    /**
     * Turns profile redirection on and copies the disk's mount point and size. It is called once
     * per UserProfile spec, so when several exist the last one wins.
     */
    private
    void populatePersistentDiskSettings(Desktop.PersistentDiskSettings persistentDiskSettings, SVIPersistentDiskSpec diskSpec) {
        persistentDiskSettings.redirectWindowsProfile = true;
        persistentDiskSettings.diskDriveLetter = diskSpec.getMountPoint();
        persistentDiskSettings.diskSizeMB = diskSpec.getDiskSize();
    }

    private
    void populateNonPersistentDiskSettings(Desktop.NonPersistentDiskSettings nonPersistentDiskSettings, SVIPersistentDiskSpec diskSpec) {
        nonPersistentDiskSettings.redirectDisposableFiles = true;
        nonPersistentDiskSettings.diskSizeMB = diskSpec.getDiskSize();
        if (EMPTY_MOUNT_POINT.equals(diskSpec.getMountPoint())) {
            nonPersistentDiskSettings.diskDriveLetter = "Auto";
        } else {
            nonPersistentDiskSettings.diskDriveLetter = diskSpec.getMountPoint();
        }
    }

    /**
     * Branches on source. VIRTUAL_CENTER pools read plain datastore paths or an SDRS cluster,
     * while VIEW_COMPOSER and INSTANT_CLONE_ENGINE pools parse datastore specs. Every source then
     * gets the useVSan flag and accelerator settings.
     */
    private
    void populateVirtualCenterStorageSettings(Desktop.VirtualCenterStorageSettings storageSettings,
            Desktop.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {
        if (isVCSource()) {
            final List<String> datastorePaths = desktopInfoPO.get(DesktopEntityDefinition.DATASTORE_PATH);
            // A stored but empty path list ends in the fault below. A missing list falls through
            // to the SDRS cluster path, and when that is empty too, no datastore is reported.
            if (datastorePaths != null) {
                final List<Desktop.VirtualCenterDatastoreSettings> datastoresIdXs = new ArrayList<>();
                for (String datastorePath : datastorePaths) {
                    Desktop.VirtualCenterDatastoreSettings vcDatastoreSetting = new Desktop.VirtualCenterDatastoreSettings();
                    vcDatastoreSetting.datastore = new DatastoreIdX(vcIdX, datastorePath);
                    vcDatastoreSetting.sdrsCluster = false;
                    vcDatastoreSetting.storageOvercommit = "CONSERVATIVE";
                    datastoresIdXs.add(vcDatastoreSetting);
                }

                if (datastoresIdXs.size() <= 0) {
                    throw FaultUtil.createUnexpectedFault("Cannot determine the datastores");
                }

                storageSettings.datastores =
                        datastoresIdXs.toArray(new Desktop.VirtualCenterDatastoreSettings[datastoresIdXs.size()]);
                virtualCenterNamesData.datastorePaths = datastorePaths.toArray(new String[datastorePaths.size()]);

                // The host or cluster is looked up from the first datastore
                final String firstDatastorePath = virtualCenterNamesData.datastorePaths[0];
                // The host or cluster path is resolved against the VC by its internal id.
                // populateVirtualCenterProvisioningData later derives hostOrCluster again from
                // datastores[0].
                virtualCenterNamesData.hostOrClusterPath = VirtualCenterUtil.getHostOrClusterPathByDatastorePath(
                        vcIdX.getInternalId(), firstDatastorePath);
            } else {
                String sdrsClusterPath = desktopInfoPO.get(DesktopEntityDefinition.SDRS_CLUSTER_PATH);
                if (StringUtils.isNotEmpty(sdrsClusterPath)) {
                    Desktop.VirtualCenterDatastoreSettings vcDatastoreSetting = new Desktop.VirtualCenterDatastoreSettings();
                    vcDatastoreSetting.datastore = new DatastoreIdX(vcIdX, sdrsClusterPath);
                    vcDatastoreSetting.storageOvercommit = "CONSERVATIVE";
                    vcDatastoreSetting.sdrsCluster = true;
                    storageSettings.datastores = new Desktop.VirtualCenterDatastoreSettings[] { vcDatastoreSetting };
                    // The names data gets the display form of the cluster path, while the
                    // datastore id keeps the raw stored path.
                    virtualCenterNamesData.sdrsClusterPath = Util.getSdrsDisplayPath(sdrsClusterPath);

                    // The host or cluster is looked up from the SDRS cluster
                    virtualCenterNamesData.hostOrClusterPath = VirtualCenterUtil.getHostOrClusterPathBySdrsClusterPath(
                            vcIdX.getInternalId(), sdrsClusterPath);
                }
            }
        } else if (isSVISource() || isInstantCloneEngineSource()) {
            // The spec-based path can also fill persistent-disk, replica and space-reclamation
            // settings, which VIRTUAL_CENTER pools never get.
            populateViewComposerStorageSettings(storageSettings, virtualCenterNamesData, vcIdX);
        }

        storageSettings.useVSan = desktopInfoPO.get(DesktopEntityDefinition.USE_VSAN);

        // Accelerator settings are attached for every source, including pools whose datastores
        // stayed unset.
        storageSettings.viewStorageAcceleratorSettings = new Desktop.ViewStorageAcceleratorSettings();
        populateViewStorageAcceleratorSettings(storageSettings.viewStorageAcceleratorSettings);
    }

    /**
     * Starts with redirection off and turns it on only for a stored UserProfile disk; other disk
     * usages in the list are ignored.
     */
    private
    void populatePersistentDiskSettings(Desktop.PersistentDiskSettings persistentDiskSettings) {
        persistentDiskSettings.redirectWindowsProfile = false;
        final List<String> diskList = desktopInfoPO.get(DesktopEntityDefinition.SVI_PERSISTENT_DISK_SPEC);
        if (diskList == null || diskList.isEmpty()) {
            return;
        } else {
            // Only the UserProfile disk is populated
            for (String disk : diskList) {
                SVIPersistentDiskSpec diskSpec = new SVIPersistentDiskSpec(disk);
                if ("UserProfile".equals(diskSpec.getDiskUsage())) {
                    populatePersistentDiskSettings(persistentDiskSettings, diskSpec);
                }
            }
        }
    }

    /**
     * Creates the composer sub-sections first, so they exist even when no datastore specs are
     * stored and the method returns early. Each spec is classified by its first match in the order
     * OS, data, replica, so a spec listing both OS and data counts only as an OS datastore. Specs
     * without disk types are skipped.
     */
    private
    void populateViewComposerStorageSettings(Desktop.VirtualCenterStorageSettings storageSettings,
            Desktop.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {
        final Desktop.ViewComposerStorageSettings sviStorageSettings = new Desktop.ViewComposerStorageSettings();
        storageSettings.viewComposerStorageSettings = sviStorageSettings;

        storageSettings.viewComposerStorageSettings.nonPersistentDiskSettings = new Desktop.NonPersistentDiskSettings();
        // In this class, non-persistent disk redirection is reported as off for every composer or
        // instant-clone pool.
        storageSettings.viewComposerStorageSettings.nonPersistentDiskSettings.redirectDisposableFiles = false;

        // A persistent disk must always be present, i.e. cannot be null
        sviStorageSettings.persistentDiskSettings = new Desktop.PersistentDiskSettings();
        populatePersistentDiskSettings(sviStorageSettings.persistentDiskSettings);

        sviStorageSettings.spaceReclamationSettings = new Desktop.SpaceReclamationSettings();
        populateSpaceReclamationSettings(sviStorageSettings.spaceReclamationSettings);

        // The native snapshot flag is copied before the early return, so it is reported even
        // without datastore specs.
        sviStorageSettings.useNativeSnapshots = desktopInfoPO.get(DesktopEntityDefinition.USE_NATIVE_SNAPSHOT);

        final List<String> datastoresSVI = desktopInfoPO.get(DesktopEntityDefinition.SVI_DATASTORE_SPEC);

        // Returning here leaves storageSettings.datastores unset, so
        // populateVirtualCenterProvisioningData derives no host or cluster.
        if (datastoresSVI == null || datastoresSVI.isEmpty()) {
            return;
        }

        final List<Desktop.VirtualCenterDatastoreSettings> datastores = new ArrayList<>();
        final List<Desktop.VirtualCenterDatastoreSettings> persistentDiskDatastores = new ArrayList<>();
        final List<Desktop.VirtualCenterDatastoreSettings> replicaDiskDatastores = new ArrayList<>();
        // Duplicate information, used later
        final List<String> datastorePaths = new ArrayList<>();
        final List<String> persistentDiskDatastorePaths = new ArrayList<>();
        final List<String>replicaDiskDatastorePaths = new ArrayList<>();

        for (String datastoreSVI : datastoresSVI) {
            final SVIDataStoreSpec spec = new SVIDataStoreSpec(datastoreSVI);
            final Desktop.VirtualCenterDatastoreSettings vcDatastoreSetting = new Desktop.VirtualCenterDatastoreSettings();
            final List<String> diskTypes = spec.getDiskTypes();

            if (diskTypes != null) {
                final String datastorePath = spec.getPath();
                vcDatastoreSetting.datastore = new DatastoreIdX(vcIdX, datastorePath);
                vcDatastoreSetting.sdrsCluster = false;
                // Overcommit is normalized through getStorageOverCommit; for example, "moderate"
                // becomes "MODERATE" and an empty value becomes "NONE".
                vcDatastoreSetting.storageOvercommit = getStorageOverCommit(spec.getOverCommit());

                if (diskTypes.contains("OS")) {
                    datastores.add(vcDatastoreSetting);
                    datastorePaths.add(datastorePath);
                } else if (diskTypes.contains("data")) {
                    persistentDiskDatastores.add(vcDatastoreSetting);
                    persistentDiskDatastorePaths.add(datastorePath);
                } else if (diskTypes.contains("replica")) {
                    replicaDiskDatastores.add(vcDatastoreSetting);
                    replicaDiskDatastorePaths.add(datastorePath);
                }
            }
        }

        // At least one OS datastore is required; specs listing only data or replica disks end in
        // the fault below. Persistent and replica datastores are reported only alongside OS
        // datastores.
        if (!datastores.isEmpty()) {
            storageSettings.datastores = datastores
                    .toArray(new Desktop.VirtualCenterDatastoreSettings[datastores.size()]);
            virtualCenterNamesData.datastorePaths = datastorePaths.toArray(new String[datastorePaths.size()]);

            // The host or cluster is looked up from the first datastore
            final String firstDatastorePath = virtualCenterNamesData.datastorePaths[0];
            virtualCenterNamesData.hostOrClusterPath = VirtualCenterUtil
                    .getHostOrClusterPathByDatastorePath(vcIdX.getInternalId(), firstDatastorePath);

            if (!persistentDiskDatastores.isEmpty()) {
                sviStorageSettings.persistentDiskSettings.persistentDiskDatastores =
                        persistentDiskDatastores.toArray(
                                new Desktop.VirtualCenterDatastoreSettings[persistentDiskDatastores.size()]);
                virtualCenterNamesData.persistentDiskDatastorePaths =
                        persistentDiskDatastorePaths.toArray(new String[persistentDiskDatastorePaths.size()]);
                sviStorageSettings.persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks = true;
            } else {
                sviStorageSettings.persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks = false;
            }

            if (!replicaDiskDatastores.isEmpty()) {
                if (replicaDiskDatastores.size() > 1) {
                    log.warn("More than one replica disk found for desktop " + desktopInfoPO.getObjectId());
                }
                // Only the first replica datastore and its path are kept; extras are only logged
                // with the pool id above.
                sviStorageSettings.replicaDiskDatastore = replicaDiskDatastores.get(0).getDatastore();
                virtualCenterNamesData.replicaDiskDatastorePath = replicaDiskDatastorePaths.get(0);
                sviStorageSettings.useSeparateDatastoresReplicaAndOSDisks = true;
            } else {
                sviStorageSettings.useSeparateDatastoresReplicaAndOSDisks = false;
            }
        } else {
            // No OS datastore was found
            throw FaultUtil.createUnexpectedFault("Cannot determine the datastores");
        }
    }

    /**
     * Groups the stored label specs by NIC name, then emits one NIC entry per group with its
     * labels in TreeSet order. NIC order follows HashMap iteration and is not guaranteed. The
     * LinkedHashSet name arrays list each name once, in first-seen order. A missing list leaves
     * networking unset, while an empty list yields empty arrays.
     */
    private
    void populateVirtualCenterNetworkingSettings(Desktop.VirtualCenterNetworkingSettings networkingSettings,
            Desktop.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {
        final List<String> networkLabelSpecs = desktopInfoPO.get(DesktopEntityDefinition.NETWORK_LABEL_SPECS);

        if (networkLabelSpecs == null) {
            // Nothing to do, not set
            return;
        }

        // Group the label specs by nic name: nicName -> sorted set of label specs
        final Map<String, Set<NetworkLabelSpec>> nic2LabelSpecsMap = new HashMap<>();
        for (String networkLabelSpec : networkLabelSpecs) {
            final NetworkLabelSpec spec = new NetworkLabelSpec(networkLabelSpec);
            Set<NetworkLabelSpec> specSortedSet = nic2LabelSpecsMap.get(spec.getNicName());
            if (specSortedSet == null) {
                // A TreeSet orders entries by NetworkLabelSpec's own comparison, so two specs that
                // compare equal collapse into one entry.
                specSortedSet = new TreeSet<>();
                nic2LabelSpecsMap.put(spec.getNicName(), specSortedSet);
            }
            specSortedSet.add(spec);
        }

        final List<Desktop.NetworkInterfaceCardSettings> nicSettings = new ArrayList<>();
        // Duplicate information, used later
        final Set<String> nicNames = new LinkedHashSet<>();
        final Set<String> labelNames = new LinkedHashSet<>();

        // For each nic, set their network labels sorted by network label name
        for (Map.Entry<String, Set<NetworkLabelSpec>> nicEntry : nic2LabelSpecsMap.entrySet()) {
            // New nic setting model to be inserted
            Desktop.NetworkInterfaceCardSettings nicSetting = new Desktop.NetworkInterfaceCardSettings();

            // Create the nic id
            final String nicName = nicEntry.getKey();
            // NIC ids are built from the VC id and NIC name only, so NICs from different records
            // would share an id if their names match.
            nicSetting.nic = new NetworkInterfaceCardIdX(vcIdX, nicName);
            nicNames.add(nicName);

            // New list of network label specs to be assigned to the nic
            final List<Desktop.NetworkLabelAssignmentSpec> vlsiSpecs = new ArrayList<>();

            // LDAP label specs for this nic
            final Set<NetworkLabelSpec> ldapSpecs = nicEntry.getValue();

            for (NetworkLabelSpec ldapSpec : ldapSpecs) {
                // New VLSI network label model
                Desktop.NetworkLabelAssignmentSpec vlsiSpec = new Desktop.NetworkLabelAssignmentSpec();

                // Create the label id from name
                final String labelName = ldapSpec.getLabelName();
                // The same label name under two NICs appears once in networkLabelNames but gets a
                // label id under each NIC.
                vlsiSpec.networkLabel = new NetworkLabelIdX(vcIdX, labelName);
                labelNames.add(labelName);

                // Just copy the state
                vlsiSpec.enabled = ldapSpec.isEnabled();

                // Compute max label type and max limit
                final int maxVM = ldapSpec.getMaxVM();
                // A max of 0 means unlimited with no max value. For example, 25 gives LIMITED with
                // maxLabel 25.
                vlsiSpec.maxLabelType = maxVM == 0 ? "UNLIMITED" : "LIMITED";
                vlsiSpec.maxLabel = maxVM == 0 ? null : Integer.valueOf(maxVM);

                vlsiSpecs.add(vlsiSpec);
            }

            nicSetting.networkLabelAssignmentSpecs =
                    vlsiSpecs.toArray(new Desktop.NetworkLabelAssignmentSpec[vlsiSpecs.size()]);
            nicSettings.add(nicSetting);
        }

        // Now add the final array of network labels
        networkingSettings.nics = nicSettings.toArray(new Desktop.NetworkInterfaceCardSettings[nicSettings.size()]);
        virtualCenterNamesData.nicNames = nicNames.toArray(new String[nicNames.size()]);
        virtualCenterNamesData.networkLabelNames = labelNames.toArray(new String[labelNames.size()]);
    }

    /**
     * Maps the stored value, ignoring case, to one of the upper-case overcommit names. Empty, null
     * or unrecognized values all give NONE.
     */
    private
    String getStorageOverCommit(String storageOvercommit) {
        if (StringUtils.isEmpty(storageOvercommit)) {
           return "NONE";
        }
        if (storageOvercommit.equalsIgnoreCase("CONSERVATIVE")) {
           return "CONSERVATIVE";
        } else if (storageOvercommit.equalsIgnoreCase("MODERATE")) {
           return "MODERATE";
        } else if (storageOvercommit.equalsIgnoreCase("AGGRESSIVE")) {
           return "AGGRESSIVE";
        } else if (storageOvercommit.equalsIgnoreCase("UNBOUNDED")) {
           return "UNBOUNDED";
        } else {
           return "NONE";
        }
    }

    /**
     * Must run after populateVirtualCenterStorageSettings, because the host or cluster is derived
     * from the datastores it filled. It fills folder and datacenter, source-specific image fields,
     * image-management names, host or cluster and resource pool, and mirrors each path into the
     * names data.
     */
    private
    void populateVirtualCenterProvisioningData(Desktop.VirtualCenterProvisioningData virtualCenterProvisioningData,
            Desktop.VirtualCenterStorageSettings virtualCenterStorageSettings,
            Desktop.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {
        // VM Folder for both modes
        final String vmFolderPathStored = desktopInfoPO.get(DesktopEntityDefinition.VM_FOLDER_PATH);

        if (!StringUtils.isEmpty(vmFolderPathStored)) {
            virtualCenterNamesData.vmFolderPath = vmFolderPathStored;

            // This is the last subfolder, remove it
            final int indexVmFolderPath = vmFolderPathStored.lastIndexOf("/");

            // Only the parent folder is reported, so "/dc/vm/pools/pool1" gives vmFolder
            // "/dc/vm/pools". A path without any slash sets no vmFolder, but the datacenter lookup
            // still runs on the full path.
            if (indexVmFolderPath >= 0) {
                final String vmFolderPath = vmFolderPathStored.substring(0, indexVmFolderPath);
                virtualCenterProvisioningData.vmFolder = new VmFolderIdX(vcIdX, vmFolderPath);
            }

            final String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(
                    vcIdX.getInternalId(), vmFolderPathStored);

            if (datacenterPath == null) {
                throw FaultUtil.createUnexpectedFault("Cannot look up datacenter from Virtual Center. "
                        + "If the Desktop's Virtual Center has provisioning disabled, "
                        + "it must be re-enabled to retrieve this information.");
            }

            virtualCenterProvisioningData.datacenter = new DatacenterIdX(vcIdX, datacenterPath);
            virtualCenterNamesData.datacenterPath = datacenterPath;
        }

        if (isVCSource()) {
            final String templatePath = desktopInfoPO.get(DesktopEntityDefinition.TEMPLATE_PATH);
            virtualCenterProvisioningData.template = new VmTemplateIdX(vcIdX, templatePath);
            virtualCenterNamesData.templatePath = templatePath;
        } else if (isInstantCloneEngineSource()) {
            // currentParentImageState indicates if the base image is specified.
            String currentImageState = desktopInfoPO.get(DesktopEntityDefinition.ICE_CURRENT_PARENT_IMAGE_STATE);
            // Instant-clone image fields are filled only when a current image state is stored;
            // otherwise parentVm, snapshot and compute profile stay unset.
            if (currentImageState != null) {
               final String currentImagePath =
                       desktopInfoPO.get(DesktopEntityDefinition.SVI_PARENTVM_PATH);

               String currentImageSnapshotPath = desktopInfoPO.get(DesktopEntityDefinition.SVI_SNAPSHOT_PATH);

               if (currentImageSnapshotPath != null) {
                  try {
                     // The stored snapshot path is URL-decoded, so "%2F" becomes "/" and "+"
                     // becomes a space. If decoding fails, the encoded path is kept.
                     currentImageSnapshotPath = URLDecoder.decode(currentImageSnapshotPath, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                     log.warn("An error occurred during decoding: {}", e.getMessage());
                  }
               }

               // Duplicate the paths
               virtualCenterNamesData.parentVmPath = currentImagePath;
               virtualCenterNamesData.snapshotPath = currentImageSnapshotPath;

               // The base image id carries both the path and the stored moid, and the snapshot id
               // is nested under it.
               final BaseImageVmIdX baseImageIdX = new BaseImageVmIdX(vcIdX, currentImagePath,
                     desktopInfoPO.get(DesktopEntityDefinition.ICE_CURRENT_PARENT_VM_MOID));

               virtualCenterProvisioningData.parentVm = baseImageIdX;
               virtualCenterProvisioningData.snapshot = new BaseImageSnapshotIdX(baseImageIdX, currentImageSnapshotPath,
                     desktopInfoPO.get(DesktopEntityDefinition.SVI_SNAPSHOT_MOID));
               List<String> computeProfile = desktopInfoPO.get(DesktopEntityDefinition.COMPUTE_PROFILE);
               // Compute profile entries are parsed by buildComputeProfileSpec; a missing list
               // leaves the field null.
               virtualCenterProvisioningData.computeProfile = computeProfile == null ? null
                     : buildComputeProfileSpec(computeProfile);
            }
        } else {
            // Other sources, such as VIEW_COMPOSER, report the parent VM and snapshot paths only
            // as names, with no id objects and no decoding.
            final String baseImagePath =
                    desktopInfoPO.get(DesktopEntityDefinition.SVI_PARENTVM_PATH);
            final String snapshotPath = desktopInfoPO.get(DesktopEntityDefinition.SVI_SNAPSHOT_PATH);

            virtualCenterNamesData.parentVmPath = baseImagePath;
            virtualCenterNamesData.snapshotPath = snapshotPath;
        }

        // Populate image management stream and tag for VC related desktops only
        if (isVCSource() || isInstantCloneEngineSource()) {
            // Stream and tag ids are copied as stored. Their display names are fetched only when
            // an id is set, and stay unset if the lookup returns nothing.
            virtualCenterProvisioningData.imageManagementStream = desktopInfoPO.get(DesktopEntityDefinition.IM_CURRENT_STREAM_ID);
            virtualCenterProvisioningData.imageManagementTag = desktopInfoPO.get(DesktopEntityDefinition.IM_CURRENT_TAG_ID);

            if (virtualCenterProvisioningData.imageManagementStream != null) {
               final ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(apiCtx);

               final ImageManagementStream.ImageManagementStreamInfo imsInfo = imsMgr.getStream(virtualCenterProvisioningData.imageManagementStream);
               if (imsInfo != null) {
                  virtualCenterNamesData.imageManagementStreamName = imsInfo.base.name;
               }
            }

            if (virtualCenterProvisioningData.imageManagementTag != null) {
               final ImageManagementTagManager imtMgr = new ImageManagementTagManager(apiCtx);

               final ImageManagementTag.ImageManagementTagInfo imtInfo = imtMgr.getTag(virtualCenterProvisioningData.imageManagementTag);
               if (imtInfo != null) {
                  virtualCenterNamesData.imageManagementTagName = imtInfo.base.name;
               }
            }
        }

        // Take the host or cluster path from the selected datastore
        if (virtualCenterStorageSettings.datastores != null && virtualCenterStorageSettings.datastores.length > 0) {
            final DatastoreIdX datastoreIdX = new DatastoreIdX(
                    virtualCenterStorageSettings.datastores[0].datastore);

            // BooleanUtils.isTrue treats a null sdrsCluster as false, so composer datastores and
            // plain paths use the datastore lookup. A null result leaves hostOrCluster unset.
            final String hostOrClusterPath = BooleanUtils.isTrue(virtualCenterStorageSettings.datastores[0].sdrsCluster) ?
                    VirtualCenterUtil.getHostOrClusterPathBySdrsClusterPath(vcIdX.getInternalId(),
                            datastoreIdX.getInternalId())
                    : VirtualCenterUtil.getHostOrClusterPathByDatastorePath(vcIdX.getInternalId(),
                            datastoreIdX.getInternalId());

            if (hostOrClusterPath != null) {
                virtualCenterProvisioningData.hostOrCluster = new HostOrClusterIdX(vcIdX, hostOrClusterPath);
            }
        }

        final String resourcePoolPath = desktopInfoPO.get(DesktopEntityDefinition.RESOURCEPOOL_PATH);

        virtualCenterProvisioningData.resourcePool = new ResourcePoolIdX(vcIdX, resourcePoolPath);
        virtualCenterNamesData.resourcePoolPath = resourcePoolPath;
    }

    /**
     * The two provisioning flags are reported for every automated pool. Storage, provisioning data
     * and networking are filled only for VIRTUAL_CENTER and INSTANT_CLONE_ENGINE pools, in that
     * order, and they rely on vcCn set in get.
     */
    private
    void populateVirtualCenterProvisioningSettings(Desktop.VirtualCenterProvisioningSettings virtualCenterProvisioningSettings,
            Desktop.VirtualCenterNamesData virtualCenterNamesData) {
        virtualCenterProvisioningSettings.enableProvisioning =
                desktopInfoPO.get(DesktopEntityDefinition.VM_PROV_ENABLED);

        virtualCenterProvisioningSettings.stopProvisioningOnError =
                desktopInfoPO.get(DesktopEntityDefinition.VM_PROV_SUSPEND_ON_ERROR);

        if (isVCManaged()) {
            // Applies only to VC managed desktops
            virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance =
                                (Integer) desktopInfoPO.get(DesktopEntityDefinition.SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT);
            virtualCenterProvisioningSettings.addVirtualTPM =
                                desktopInfoPO.get(DesktopEntityDefinition.VM_ADD_VIRTUAL_TPM);
            // vcCn must have been set by get; for VC-managed sources the managed-pool check there
            // is what fills it.
            final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcCn);
            virtualCenterProvisioningSettings.virtualCenterStorageSettings = new Desktop.VirtualCenterStorageSettings();
            populateVirtualCenterStorageSettings(virtualCenterProvisioningSettings.virtualCenterStorageSettings,
                    virtualCenterNamesData, vcIdX);

            virtualCenterProvisioningSettings.virtualCenterProvisioningData = new Desktop.VirtualCenterProvisioningData();
            populateVirtualCenterProvisioningData(virtualCenterProvisioningSettings.virtualCenterProvisioningData,
                    virtualCenterProvisioningSettings.virtualCenterStorageSettings,
                    virtualCenterNamesData, vcIdX);

            virtualCenterProvisioningSettings.virtualCenterNetworkingSettings = new Desktop.VirtualCenterNetworkingSettings();
            populateVirtualCenterNetworkingSettings(virtualCenterProvisioningSettings.virtualCenterNetworkingSettings,
                    virtualCenterNamesData, vcIdX);
        }
    }

    private
    void populateProvisioningStatusData(Desktop.ProvisioningStatusData provisioningStatusData) {
        Calendar provErrorTime = null;
        final Long provErrorSeconds =
                desktopInfoPO.get(DesktopEntityDefinition.VM_PROV_ERROR_SECONDS_FROM_EPOCH);

        // The error time is stored as seconds since the epoch and multiplied by 1000, so 60
        // becomes 60000 ms. Null or non-positive values leave the time unset while the error text
        // is still copied.
        if (provErrorSeconds != null && provErrorSeconds > 0) {
            provErrorTime = Util.toCalendar(provErrorSeconds * 1000);
        }
        final String normalizedError = desktopInfoPO.get(DesktopEntityDefinition.VM_PROV_ERROR);
        provisioningStatusData.setLastProvisioningError(normalizedError);
        provisioningStatusData.setLastProvisioningErrorTime(provErrorTime);
        // update ICE push operation details in the DesktopInfo
        if (isInstantCloneEngineSource()) {
            final String operation = desktopInfoPO.get(DesktopEntityDefinition.ICE_OPERATION_TYPE);
            // Only instant-clone pools get this sub-section. It carries pending image, compute
            // profile, image-management and push-operation details.
            provisioningStatusData.instantCloneProvisioningStatusData = new Desktop.InstantCloneProvisioningStatusData();
            provisioningStatusData.instantCloneProvisioningStatusData.setOperation(operation);
            provisioningStatusData.instantCloneProvisioningStatusData.setInstantClonePendingImageState(
                        desktopInfoPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE));
            provisioningStatusData.instantCloneProvisioningStatusData.setPendingImageProgress(
                        desktopInfoPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_PROGRESS));
            // The pending image error is XML-escaped before export, so "a<b" becomes "a&lt;b".
            final String escapePendingError = StringEscapeUtils.escapeXml10(
                        desktopInfoPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_ERROR));
            provisioningStatusData.instantCloneProvisioningStatusData.setPendingImageError(escapePendingError);
            provisioningStatusData.instantCloneProvisioningStatusData.setInstantCloneCurrentImageState(
                        desktopInfoPO.get(DesktopEntityDefinition.ICE_CURRENT_PARENT_IMAGE_STATE));
            final String pendingImagePath =
                        desktopInfoPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_PATH);
            String pendingSnapshotPath =
                        desktopInfoPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH);
            final String pendingImageMoid =
                        desktopInfoPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_MOID);
            final String pendingSnapshotMoid =
                        desktopInfoPO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_MOID);
            // Pending base image is only set when all its properties are present
            if (pendingImagePath != null && pendingSnapshotPath != null
                    && pendingImageMoid != null && pendingSnapshotMoid != null) {
               provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVmPath = pendingImagePath;
               try {
                   // The pending snapshot path is decoded the same way as the current one, before
                   // it is stored and used for the snapshot id.
                   pendingSnapshotPath = URLDecoder.decode(pendingSnapshotPath, "UTF-8");
               } catch (UnsupportedEncodingException e) {
                   log.warn("An error occurred during decoding: {}", e.getMessage());
               }
               provisioningStatusData.instantCloneProvisioningStatusData.pendingImageSnapshotPath = pendingSnapshotPath;

               // The pending image ids use the same vcCn as the current image.
               final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcCn);
               final BaseImageVmIdX baseImageIdX = new BaseImageVmIdX(vcIdX, pendingImagePath, pendingImageMoid);
               provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVm = baseImageIdX;
               provisioningStatusData.instantCloneProvisioningStatusData.pendingImageSnapshot =
                            new BaseImageSnapshotIdX(baseImageIdX, pendingSnapshotPath, pendingSnapshotMoid);
            }
            // The pending compute profile is parsed independently of the pending image check
            // above, so it can be reported without pending image ids.
            List<String> computeProfile = desktopInfoPO.get(DesktopEntityDefinition.ICE_PENDING_COMPUTE_PROFILE);
            provisioningStatusData.instantCloneProvisioningStatusData.pendingComputeProfile =
                        computeProfile == null ? null : buildComputeProfileSpec(computeProfile);

            // Pending stream and tag names are looked up just like the current ones: only when the
            // id is set, and left unset when the lookup returns nothing.
            provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementStream = desktopInfoPO.get(DesktopEntityDefinition.IM_PENDING_STREAM_ID);
            provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementTag = desktopInfoPO.get(DesktopEntityDefinition.IM_PENDING_TAG_ID);

            if (provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementStream != null) {
               final ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(apiCtx);

               final ImageManagementStream.ImageManagementStreamInfo imsInfo =
                     imsMgr.getStream(provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementStream);
               if (imsInfo != null) {
                  provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementStreamName =
                        imsInfo.base.name;
               }
            }

            if (provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementTag != null) {
               final ImageManagementTagManager imtMgr = new ImageManagementTagManager(apiCtx);

               final ImageManagementTag.ImageManagementTagInfo imtInfo =
                     imtMgr.getTag(provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementTag);
               if (imtInfo != null) {
                  provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementTagName =
                        imtInfo.base.name;
               }
            }

            // If the operation is PUSH IMAGE, update the PushImageSettings
            if ("SCHEDULE_PUSH_IMAGE".equals(operation)) {
                    // Push settings exist only for a scheduled push. The start time becomes a
                    // Calendar in the JVM default time zone, and a missing time leaves it unset.
                    provisioningStatusData.instantCloneProvisioningStatusData.pushImageSettings =
                                new Desktop.PushImageSettings();
                    final Date startTimeDate = desktopInfoPO.get(DesktopEntityDefinition.ICE_OPERATION_START_TIME);
                    if (startTimeDate != null) {
                                final Calendar startTimeCal = Calendar.getInstance();
                                startTimeCal.setTime(startTimeDate);
                        provisioningStatusData.instantCloneProvisioningStatusData.pushImageSettings.
                                                                setStartTime(startTimeCal);
                    }
                    provisioningStatusData.instantCloneProvisioningStatusData.pushImageSettings.setLogoffSetting(
                                desktopInfoPO.get(DesktopEntityDefinition.ICE_PUSH_OPERATION_LOGOFF_POLICY));
                    provisioningStatusData.instantCloneProvisioningStatusData.pushImageSettings.setStopOnFirstError(
                                desktopInfoPO.get(DesktopEntityDefinition.ICE_PUSH_OPERATION_IS_STOP_ON_ERROR));
            }
        }
    }

    /**
     * Decision order: a stored spec name on a non-instant-clone pool gives SYS_PREP. Otherwise
     * VIRTUAL_CENTER pools get NONE, instant-clone pools are handled by
     * populateInstantCloneEngineCustomizationSettings, and everything else, such as VIEW_COMPOSER
     * without a spec, gives QUICK_PREP.
     */
    private
    void populateCustomizationSettings(Desktop.CustomizationSettings customizationSettings,
            Desktop.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {
        final String sysrepName = desktopInfoPO.get(DesktopEntityDefinition.CUSTOM_SPEC_NAME);

        if (!StringUtils.isEmpty(sysrepName) && !isInstantCloneEngineSource()) {
            customizationSettings.customizationType = "SYS_PREP";

            customizationSettings.sysprepCustomizationSettings = new Desktop.SysprepCustomizationSettings();
            customizationSettings.sysprepCustomizationSettings.customizationSpec = new CustomizationSpecIdX(
                    vcIdX, sysrepName);

            if (isVCSource()) {
                // The boolean cast unboxes, so REUSE_VMNAME_ALLOWED must be present for
                // VIRTUAL_CENTER pools that have a spec.
                customizationSettings.reusePreExistingAccounts =
                        (boolean)desktopInfoPO.get(DesktopEntityDefinition.REUSE_VMNAME_ALLOWED);

                InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministratorId
                           = desktopInfoPO.get(DesktopEntityDefinition.ICE_DOMAIN_ADMIN_ID);
                // The domain administrator and AD container are reported only when an
                // administrator id is stored.
                if (instantCloneEngineDomainAdministratorId != null) {
                   customizationSettings.instantCloneEngineDomainAdministrator = instantCloneEngineDomainAdministratorId;
                   final String adContainerRdn =
                         desktopInfoPO.get(DesktopEntityDefinition.ICE_AD_CONTAINER_RDN);
                   final String domainSid =
                         InstantCloneEngineDomainAdministratorUtils.getDomainSid(instantCloneEngineDomainAdministratorId);
                   customizationSettings.adContainer = new ADContainerIdX(domainSid, adContainerRdn);
                }
            }

            // The spec name is mirrored into the names data for every SYS_PREP pool, whatever its
            // source.
            virtualCenterNamesData.customizationSpecName = sysrepName;
        } else if (isVCSource()) {
            // No customization spec set
            customizationSettings.customizationType = "NONE";

            customizationSettings.noCustomizationSettings = new Desktop.NoCustomizationSettings();
            customizationSettings.noCustomizationSettings.doNotPowerOnVMsAfterCreation =
                    desktopInfoPO.get(DesktopEntityDefinition.VM_START_CLONE);
        } else if (isInstantCloneEngineSource()) {
           populateInstantCloneEngineCustomizationSettings(customizationSettings, vcIdX);
        } else {
            // Any other source falls back to Quick Prep
            customizationSettings.customizationType = "QUICK_PREP";
        }
    }

    /**
     * Fills the administrator, AD container, account reuse, domain join, AD site and scripts. It
     * then chooses SYS_PREP when an instant-clone spec name is stored and CLONE_PREP otherwise;
     * the CLONE_PREP section repeats the administrator and script values.
     */
    private
    void populateInstantCloneEngineCustomizationSettings(Desktop.CustomizationSettings customizationSettings, VirtualCenterIdX vcIdX) {
           // Even for CLONE_PREP the InstantCloneEngineDomainAdministratorId will be available
           InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministratorId
                               = desktopInfoPO.get(DesktopEntityDefinition.ICE_DOMAIN_ADMIN_ID);
           customizationSettings.instantCloneEngineDomainAdministrator
                               = instantCloneEngineDomainAdministratorId;

           final String adContainerRdn =
                               desktopInfoPO.get(DesktopEntityDefinition.ICE_AD_CONTAINER_RDN);
           String domainSid = InstantCloneEngineDomainAdministratorUtils.getDomainSid(
                                                           instantCloneEngineDomainAdministratorId);
           // A dummy domain SID is used when none is known
           domainSid = domainSid == null ? "DUMMY" : domainSid;
           customizationSettings.adContainer = new ADContainerIdX(domainSid, adContainerRdn);
           // The attribute is stored as text. Boolean.valueOf gives true only for "true" in any
           // letter case, and false for null or anything else.
           customizationSettings.reusePreExistingAccounts =
                               Boolean.valueOf((String)desktopInfoPO.get(DesktopEntityDefinition.REUSE_COMPUTER_ACCOUNT));
           customizationSettings.enableSysprepDomainJoin =
                               desktopInfoPO.get(DesktopEntityDefinition.ICE_ENABLE_SYSPREP_DOMAIN_JOIN);

           // Prefer the AD site set on the desktop, otherwise use the domain administrator's
           String adSiteName = desktopInfoPO.get(DesktopEntityDefinition.AD_DOMAIN_SITE);
           // When the pool has no AD site, the administrator's record is loaded from its own
           // store, and that record's site is used if it is non-empty; otherwise adSiteName stays
           // unset.
           if (!StringUtils.isEmpty(adSiteName)) {
              customizationSettings.adSiteName = adSiteName;
           } else {
              DALObjectStore domainAdministratorStore = InstantCloneEngineDomainAdministratorEntityDefinition
                       .ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN
                       .getObjectStore(apiCtx.getDALContext());

              InstantCloneEngineDomainAdministratorIdX adminIdX =
                       new InstantCloneEngineDomainAdministratorIdX(instantCloneEngineDomainAdministratorId);
              DALObjectStore.DALPartialObject po = domainAdministratorStore.get(adminIdX.getInternalId());

              String ngvcAdSiteName = po.get(InstantCloneEngineDomainAdministratorEntityDefinition.NGVC_AD_DOMAIN_SITE);
              if (!StringUtils.isEmpty(ngvcAdSiteName)) {
                  customizationSettings.adSiteName = ngvcAdSiteName;
              }
           }

           // PowerOff Script
           String powerOffScriptName = null;
           String powerOffScriptParams = null;
           final String powerOffScriptAndParams =
                               desktopInfoPO.get(DesktopEntityDefinition.ICE_CUST_POWEROFF_SCRIPT);
        // Script strings are split by getScriptElements. Parameters are taken only when exactly
        // two elements come back, and an empty result means no script.
        if (!StringUtils.isEmpty(powerOffScriptAndParams)) {
           final List<String> powerOffScriptElements = getScriptElements(powerOffScriptAndParams);
           if (!powerOffScriptElements.isEmpty()) {
               powerOffScriptName = powerOffScriptElements.get(0);
            if (powerOffScriptElements.size() == 2) {
               powerOffScriptParams = powerOffScriptElements.get(1);
            }
           }
        }
        // Post Synchronization Script
           String postSyncScriptName = null;
           String postSyncScriptParams = null;
           final String postSyncScriptAndParams =
                               desktopInfoPO.get(DesktopEntityDefinition.ICE_CUST_POSTSYNC_SCRIPT);
        if (!StringUtils.isEmpty(postSyncScriptAndParams)) {
            final List<String> postSyncScriptElements = getScriptElements(postSyncScriptAndParams);
            if (!postSyncScriptElements.isEmpty()) {
                postSyncScriptName = postSyncScriptElements.get(0);
                if (postSyncScriptElements.size() == 2) {
                    postSyncScriptParams = postSyncScriptElements.get(1);
                }
            }
        }
        // Create scripts settings if any of the fields is non null
        if (!(powerOffScriptName == null && postSyncScriptName == null)) {
            Desktop.CustomizationScriptSettings scriptSettings = new Desktop.CustomizationScriptSettings();
            scriptSettings.powerOffScriptName = powerOffScriptName;
            scriptSettings.powerOffScriptParameters = powerOffScriptParams;
            scriptSettings.postSynchronizationScriptName = postSyncScriptName;
            scriptSettings.postSynchronizationScriptParameters = postSyncScriptParams;
            customizationSettings.customizationScriptSettings = scriptSettings;
        }

        // Customization type
           String sysprepSpecName = desktopInfoPO.get(DesktopEntityDefinition.ICE_CUSTOM_SPEC_NAME);
           if (!StringUtils.isEmpty(sysprepSpecName)) {
                   customizationSettings.customizationType = "SYS_PREP";
              // SysprepCustomizationSettings
              Desktop.SysprepCustomizationSettings spCustSettings = new Desktop.SysprepCustomizationSettings();
              spCustSettings.customizationSpec = new CustomizationSpecIdX(vcIdX, sysprepSpecName);
              customizationSettings.sysprepCustomizationSettings = spCustSettings;
           } else {
                   // CLONE_PREP also copies the priming computer account, which only this branch
                   // reports.
                   customizationSettings.customizationType = "CLONE_PREP";
              // CloneprepCustomizationSettings
              Desktop.CloneprepCustomizationSettings cpCustSettings = new Desktop.CloneprepCustomizationSettings();
              // Duplicating the same values as in the script settings
              cpCustSettings.instantCloneEngineDomainAdministrator = instantCloneEngineDomainAdministratorId;
              cpCustSettings.powerOffScriptName = powerOffScriptName;
              cpCustSettings.powerOffScriptParameters = powerOffScriptParams;
              cpCustSettings.postSynchronizationScriptName = postSyncScriptName;
              cpCustSettings.postSynchronizationScriptParameters = postSyncScriptParams;
              cpCustSettings.primingComputerAccount = desktopInfoPO
                                         .get(DesktopEntityDefinition.PRIMING_COMPUTER_ACCOUNT);
              customizationSettings.cloneprepCustomizationSettings = cpCustSettings;
           }
    }

    /**
     * Loads UserAssignment.
     */
    private
    void populateUserAssignment(final Desktop.UserAssignment userAssignment) {
        // A missing assignment is a fault, because the automated and manual branches of
        // populateDesktopInfo read userAssignment without null checks.
        userAssignment.userAssignment =
            desktopInfoPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_ASSIGNMENT);

        if (StringUtils.isEmpty(userAssignment.userAssignment)) {
            throw FaultUtil.createUnexpectedFault("Cannot determine the user assignment");
        }

        userAssignment.automaticAssignment =
            desktopInfoPO.get(DesktopEntityDefinition.ASSIGN_ON_FIRST_LOGON);

        userAssignment.allowMultipleAssignments =
            desktopInfoPO.get(DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS);
    }

    /**
     * Fills assignment, naming and VC provisioning for every automated pool, capacity-provider
     * data for AWS_CORE pools, and VC id, status, customization and common settings for VC-managed
     * pools. The names data object is shared between provisioning and customization, so both write
     * into it.
     */
    private
    void populateAutomatedDesktopData(final Desktop.AutomatedDesktopData automatedDesktopData) {
        // Provisioning type
        automatedDesktopData.provisioningType = source;

        automatedDesktopData.userAssignment = new Desktop.UserAssignment();
        populateUserAssignment(automatedDesktopData.userAssignment);

        automatedDesktopData.vmNamingSettings = new Desktop.VirtualMachineNamingSettings();
        populateVirtualMachineNamingSettings(automatedDesktopData.vmNamingSettings);

        // Populate VC Settings
        automatedDesktopData.virtualCenterProvisioningSettings = new Desktop.VirtualCenterProvisioningSettings();
        automatedDesktopData.virtualCenterNamesData = new Desktop.VirtualCenterNamesData();
        populateVirtualCenterProvisioningSettings(automatedDesktopData.virtualCenterProvisioningSettings, automatedDesktopData.virtualCenterNamesData);

        // AWS_CORE pools get both partner settings and partner names data; the names data needs
        // remote lookups through the SDK handler.
        if (isCapacityProviderManaged()) {
           automatedDesktopData.partnerDesktopSetting = new Desktop.PartnerDesktopSettings();
           automatedDesktopData.partnerDesktopNamesData = new Desktop.PartnerDesktopNamesData();

           populateCapacityProviderId(automatedDesktopData.partnerDesktopSetting);
           if (isAWSCoreSource()) {
              automatedDesktopData.partnerDesktopSetting.awsCoreDesktopSettings = new Desktop.AWSCoreDesktopSettings();
              automatedDesktopData.partnerDesktopNamesData.awsCoreDesktopNamesData =
                      new Desktop.AWSCoreDesktopNamesData();

              populateAwsCoreDesktopSettings(automatedDesktopData.partnerDesktopSetting.awsCoreDesktopSettings);
              populatePartnerDesktopNamesData(automatedDesktopData.partnerDesktopNamesData.awsCoreDesktopNamesData);
           }
        }

        // Populate VC only if it's VC or Instant Clone Engine desktop pool
        if (isVCManaged()) {
           automatedDesktopData.virtualCenter = new VirtualCenterIdX(vcCn);

           automatedDesktopData.provisioningStatusData = new Desktop.ProvisioningStatusData();
           automatedDesktopData.customizationSettings = new Desktop.CustomizationSettings();
           automatedDesktopData.virtualCenterManagedCommonSettings = new Desktop.VirtualCenterManagedCommonSettings();

           final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcCn);

           // Populate VC provisioning status and customization setting
           populateProvisioningStatusData(automatedDesktopData.provisioningStatusData);
           populateCustomizationSettings(automatedDesktopData.customizationSettings, automatedDesktopData.virtualCenterNamesData, vcIdX);
           populateVirtualCenterManagedCommonSettings(automatedDesktopData.virtualCenterManagedCommonSettings);
        }
    }

    /**
     * Resolves the capacity provider record from the pool's stored DN and reports its GUID; a
     * server error becomes an unexpected fault.
     */
    private void populateCapacityProviderId(Desktop.PartnerDesktopSettings partnerDesktopSettings) {
        try {
           String capServerDn = this.desktopInfoPO.get(DesktopEntityDefinition.CAPACITY_PROVIDER_DN);
           final CapacityProvider capServer = (CapacityProvider) AdamCapacityProviderManager.getInstance()
                 .getByDN(apiCtx.getVDIContext(), capServerDn);

           partnerDesktopSettings.setCapacityProviderId(capServer.getObjectGUID());
        } catch (ADAMServerException e) {
           throw FaultUtil.createUnexpectedFault("Failed to revtrieve capacity provider details");
        }
     }

    /**
     * Copies bundle, directory and running mode. Schedules are parsed only when the running mode
     * equals RunningMode.MANUAL's constant name and a schedule map is stored.
     */
    private void populateAwsCoreDesktopSettings(
          Desktop.AWSCoreDesktopSettings awsCoreDesktopSettings) {

       awsCoreDesktopSettings.setBundleId(
             this.desktopInfoPO.get(DesktopEntityDefinition.BUNDLE));
       awsCoreDesktopSettings.setDirectoryId(
             this.desktopInfoPO.get(DesktopEntityDefinition.DIRECTORY));

       awsCoreDesktopSettings.workspacePowerPolicySettings = new Desktop.AWSCoreWorkspacePowerPolicySettings();
       awsCoreDesktopSettings.workspacePowerPolicySettings.setRunningMode(
             this.desktopInfoPO.get(DesktopEntityDefinition.WORKSPACE_RUNNING_MODE));
       Map<String, String> powerScheduleMap = this.desktopInfoPO.get(DesktopEntityDefinition.POWER_SCHDEULE);

       if(RunningMode.MANUAL.name().equals(awsCoreDesktopSettings.workspacePowerPolicySettings.runningMode)
             && powerScheduleMap!=null) {
          awsCoreDesktopSettings.workspacePowerPolicySettings.workspaceSchedules =
                getAWSCoreWorkspaceSchedules(powerScheduleMap);
       }
    }

    /**
     * Gets the region from the pool manager's driver for this capacity provider, then asks that
     * region's SDK handler for the directory and bundle. Each display name is set only when its
     * lookup returns an object.
     */
    private void populatePartnerDesktopNamesData(Desktop.AWSCoreDesktopNamesData awsCoreDesktopNamesData) {
       String capServerDn = this.desktopInfoPO.get(DesktopEntityDefinition.CAPACITY_PROVIDER_DN);
       String region = PoolManager.GetPoolManager().GetAmazonWorkspaceDriver(capServerDn).getRegion();

       AwsSdkHandler handler = AwsSdkHandler.getAwsSdkHandler(region);
       String bundleId =  this.desktopInfoPO.get(DesktopEntityDefinition.BUNDLE);
       String directoryId =  this.desktopInfoPO.get(DesktopEntityDefinition.DIRECTORY);

       Optional.ofNullable(handler.getDirectoryById(directoryId)).ifPresent(
             (AwsDirectory awsDirectory) -> awsCoreDesktopNamesData.setDirectoryName(awsDirectory.directoryName));

       Optional.ofNullable(handler.getBundleById(bundleId)).ifPresent(
             (AwsBundle awsBundle) -> awsCoreDesktopNamesData.setBundleName(awsBundle.name));
    }

    /**
     * Each map value is split on "-" into exactly four parts, and the first part is split on
     * commas. "MON,FRI-UTC-08:00-18:00" gives days [MON, FRI], timezone UTC, resume 08:00 and
     * suspend 18:00, with the map key as name. An entry with another part count is logged, and its
     * empty schedule is still added.
     */
    private Desktop.AWSCoreWorkspaceSchedule[] getAWSCoreWorkspaceSchedules(Map<String, String> powerScheduleMap) {
       List<Desktop.AWSCoreWorkspaceSchedule> powerSchedules = new ArrayList<>();
       for(Map.Entry<String, String> entry : powerScheduleMap.entrySet()) {
          Desktop.AWSCoreWorkspaceSchedule schedule = new Desktop.AWSCoreWorkspaceSchedule();
          // Expected format: days-timezone-resumeTime-suspendTime
          String[] parts = entry.getValue().split("-");
          if(parts.length==4) {
             schedule.setName(entry.getKey());
             schedule.setDaysOfTheWeek(parts[0].split(","));
             schedule.setTimezone(parts[1]);
             schedule.setResumeTime(parts[2]);
             schedule.setSuspendTime(parts[3]);
          } else {
             log.error("Invalid AWS workspace power schedule format {} ", entry.getValue());
          }
          powerSchedules.add(schedule);
       }
       return powerSchedules.toArray(new Desktop.AWSCoreWorkspaceSchedule[0]);
    }
    /**
     * Loads ManualDesktopData.
     */
    private
    void populateManualDesktopData(final Desktop.ManualDesktopData manualDesktopData) {
        // User assignment
        manualDesktopData.userAssignment = new Desktop.UserAssignment();
        // View Storage Accelerator Settings
        manualDesktopData.viewStorageAcceleratorSettings = new Desktop.ViewStorageAcceleratorSettings();
        // Image Source
        manualDesktopData.source = source;
        // Only VIRTUAL_CENTER manual pools get a VC id and common settings. User assignment and
        // accelerator settings are filled for every manual pool.
        if (isVCSource()) {
            // Virtual Center
            manualDesktopData.virtualCenter = new VirtualCenterIdX(vcCn);
            // Populate Common Settings
            manualDesktopData.virtualCenterManagedCommonSettings = new Desktop.VirtualCenterManagedCommonSettings();
            populateVirtualCenterManagedCommonSettings(manualDesktopData.virtualCenterManagedCommonSettings);
        }
        populateUserAssignment(manualDesktopData.userAssignment);
        populateViewStorageAcceleratorSettings(manualDesktopData.viewStorageAcceleratorSettings);
    }

    /**
     * Loads RDSDesktopData.
     */
    private
    void populateRDSDesktopData(final Desktop.RDSDesktopData rdsDesktopData) {
        // Farm associated with the desktop
        String farmDn = desktopInfoPO.get(DesktopEntityDefinition.POOL_DN);
        // A missing farm DN is a fault; otherwise the farm id is the object id taken from the DN.
        if (StringUtils.isEmpty(farmDn)) {
            throw FaultUtil.createUnexpectedFault("Cannot determine the Farm id");
        }
        rdsDesktopData.farm = new FarmIdX(LocalLDAPObjectStoreFactories.POOL.getObjectId(farmDn));

        // Cloud Broker
        rdsDesktopData.cloudBrokered = desktopInfoPO.get(DesktopEntityDefinition.CLOUD_BROKERED);
    }

    /**
     * Always attaches a GlobalEntitlementData, so callers see the section even when nothing is
     * filled. Non-internal callers without FEDERATED_LDAP_VIEW on any folder, and pods where
     * federation is not initialized, get it empty.
     */
    private
    void populateGlobalEntitlementData(final Desktop.DesktopInfo result) {
        result.globalEntitlementData = new Desktop.GlobalEntitlementData();

        if (!skipPrivilegeCheck && !PermissionUtil.checkPrivilegeOnAnyFolder(apiCtx, AdminPrivilege.FEDERATED_LDAP_VIEW)) {
            return;
        }

        if (!FederationUtil.isPodFederationInitialized()) {
            return;
        }

        // The default DAL context is closed by try-with-resources once the lookup is done. The
        // entitlement name is reported even when the per-entitlement check below fails; only the
        // id is withheld.
        try (DefaultDALContext defaultCtx = DefaultDALContext.get()) {
            final GlobalEntitlementIdX geIdX = GlobalAssignmentUtil.getGlobalEntitlementIdForPool(defaultCtx,
                    DesktopManager.getLocalEntitlementDN(desktopInfoPO));

            result.globalEntitlementData.setGlobalEntitlementName(new GlobalEntitlementManager(apiCtx)
                    .getGENameFromId(geIdX));

            if (FederationUtil.checkPermission(apiCtx, geIdX, AdminPrivilege.FEDERATED_LDAP_VIEW)) {
                result.globalEntitlementData.setGlobalEntitlement(geIdX);
            }
        }
    }

    /*
     * Splits a quoted script and its parameters; returns an empty list if the format is not recognized.
     */
    private
    List<String> getScriptElements(String postSyncScript) {
        final List<String> scriptElements = new ArrayList<>();
        // Strings shorter than three characters, or not starting with a quote, return an empty
        // list, which callers treat as no script.
        if (StringUtils.isEmpty(postSyncScript) || !postSyncScript.startsWith("\"")
                || postSyncScript.length() < 3) {
            return scriptElements;
        }
        // Above check guarantees that postSyncScript length is greater or equal than 3
        postSyncScript = postSyncScript.substring(1);
        // After the leading quote is dropped, "\"a.cmd\" -x" becomes a.cmd" -x and splits on
        // quote-space into ["a.cmd", "-x"]. "\"a.cmd\"" has no quote-space, so its last character
        // is cut, giving ["a.cmd"]. Two quote-space pairs give three parts, and the list stays
        // empty.
        if (postSyncScript.contains("\" ")) {
            String[] parts = postSyncScript.split("\" ");
            if (parts.length == 2) {
                scriptElements.add(parts[0]);
                scriptElements.add(parts[1]);
            }
        } else {
            scriptElements.add(postSyncScript.substring(0, postSyncScript.length() - 1));
        }
        return scriptElements;
    }

    /**
     * The source predicates compare the cached source exactly, so letter case must match the
     * stored value.
     */
    private
    boolean isInstantCloneEngineSource() {
        return "INSTANT_CLONE_ENGINE".equals(this.source);
    }

    private
    boolean isSVISource() {
        return "VIEW_COMPOSER".equals(this.source);
    }

    private
    boolean isVCSource() {
        return "VIRTUAL_CENTER".equals(this.source);
    }

    private
    boolean isAWSCoreSource() {
        return "AWS_CORE".equals(this.source);
    }

    /**
     * Only the AWS_CORE source counts as capacity-provider managed, which gates partner settings,
     * power policy and the VC name check in get.
     */
    private
    boolean isCapacityProviderManaged() {
       return isAWSCoreSource();
    }

    /**
     * VC-managed covers VIRTUAL_CENTER and INSTANT_CLONE_ENGINE but not VIEW_COMPOSER, so composer
     * pools skip VC storage, provisioning data, status and customization.
     */
    private
    boolean isVCManaged() {
       return isVCSource() || isInstantCloneEngineSource();
    }

    /**
     * Managed means automated (Provisioned or OnRequest delivery) or a manual pool sourced from
     * VC. The type must be non-null, because its getters are called directly.
     */
    protected
    static boolean isManagedDesktop(DesktopPool.Type type) {
        return isAutomatedDesktop(type) || (type.getModel() == DesktopPool.DeliveryModel.Manual && type.getSource() == DesktopPool.DesktopSource.VC);
    }

    private static
    boolean isAutomatedDesktop(DesktopPool.Type type) {
        return (type.getModel() == DesktopPool.DeliveryModel.Provisioned || type.getModel() == DesktopPool.DeliveryModel.OnRequest);
    }

    /**
     * Matches NAME_PREFIX against the pattern ignoring case, but converts only the first entry of
     * the first page. It re-reads that entry through get(DesktopId), so the POOL_VIEW check
     * applies. Returns null when nothing matches, or when conversion throws anything other than
     * ObjectNotFound.
     */
    public Desktop.DesktopInfo getByNamingPattern(final String namingPattern) {

        if (StringUtils.isEmpty(namingPattern)) {
            throw FaultUtil.createInvalidArgument("namingPattern", "namingPattern parameter cannot be empty.");
        }

        // An empty pattern is rejected above, so the filter never runs with an empty value.
        AttrFilter filter = AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.NAME_PREFIX, namingPattern);

        // Perform the filtering
        try(DALObjectStore.DALPagedResult result = desktopInfoObjectStore.filter(filter)) {

            DALObjectStore.DALPartialObject po = null;
            // The paged result is closed by try-with-resources on every return path, including the
            // early returns inside.
            if (result.hasMore()) {
                // Get just one object
                List<DALObjectStore.DALPartialObject> list = result.next(1);
                if (!list.isEmpty()) {
                        po = list.get(0);

                        DesktopIdX idx = null;
                        String cn = null;
                        try {
                          cn = po.getObjectId();
                          idx = new DesktopIdX(cn);
                          // Only the cn comes from the filtered object; the full record is loaded
                          // again by id, so it is read twice.
                          return get(idx);
                    } catch (ObjectNotFound e) {
                        // If entity is not found, we should return an error
                        throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
                    } catch (Exception e) {
                        // If the pool does not exist, log a warning and return no data instead of an error
                          log.warn(String.format("Invalid cn %s, does not exist %s", cn, e.getMessage()));
                        // Faults thrown by get while converting also land here, so they become a
                        // logged warning and a null result.
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * @param computeProfiles entries in the format RAM=16384,CPU=2,CORES_PER_SOCKET=4
     * @return the compute profile built from the entries
     */
    private Desktop.ComputeProfileSpec buildComputeProfileSpec(List<String> computeProfiles) {
       final Desktop.ComputeProfileSpec profile = new Desktop.ComputeProfileSpec();
       for (int i = 0; i < computeProfiles.size(); i++) {
          final String computeProfile = computeProfiles.get(i);
          // Each entry is split on commas into KEY=value pairs, so
          // "RAM=16384,CPU=2,CORES_PER_SOCKET=4" sets ram 16384, numCPU 2 and coresPerSocket 4.
          // Pairs without exactly one "=" and unknown keys are ignored, and later entries
          // overwrite earlier ones. A non-numeric value makes Integer.parseInt throw
          // NumberFormatException.
          String[] profileDetails = computeProfile.split(",");
          for (String specDetail : profileDetails) {
             String[] specValues = specDetail.split("=");
             if (specValues.length == 2) {
                 final String specDetailValue = specValues[0];
                 switch (specValues[0]) {
                              case "CPU":
                          profile.numCPU = Integer.parseInt(specValues[1]);
                          break;
                              case "RAM":
                          profile.ram = Integer.parseInt(specValues[1]);
                          break;
                              case "CORES_PER_SOCKET":
                          profile.coresPerSocket = Integer.parseInt(specValues[1]);
                          break;
                 }
             }
          }
       }
       return profile;
    }
}
