package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import org.apache.commons.lang3.BooleanUtils;

public class DesktopCreationManager {
   private static final Logger log = Logger.getLogger(DesktopCreationManager.class);
   private static final DesktopCName.DesktopInfoCName DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();
   private static final DesktopCName.DesktopSpecCName DESKTOP_SPEC_CNAME = new DesktopCName.DesktopSpecCName();

   private final DALObjectStore updateObjectStore;
   private final ViewAPIContext apiCtx;
   private boolean isUpdate;
   private DALObjectStore.DALPartialObject nonRDSServerGroupPO = null;
   private DALObjectStore.DALPartialObject entitlementPO = null;
   private DesktopCName.DesktopSettingsCName desktopSettingsCName;

   /**
    * Moves the persistent data disks of the given machines into the given access group.
    */
   private void updatePersistentDiskFolder(String folderDn, Collection<String> machineDns) {
      DALObjectStore uddObjectStore = PersistentDiskEntityDefinition.DATA_DISK_ENTITY.getObjectStore(apiCtx.getDALContext());
      // A null collection is a no-op.
      if (machineDns != null) {
         for (String machineDn : machineDns) {
            DALObjectStore.DALPartialObject machinePO = updateObjectStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(machineDn));
            Set<String> uddIds = (Set<String>) machinePO.get(MachineEntityDefinition.VM_DATA_DISK_CNS);
            if (uddIds == null) {
               return;
            }
            for (String uddId : uddIds) {
               DALObjectStore.DALPartialObject po = uddObjectStore.createPartialObject(uddId);
               po.set(PersistentDiskEntityDefinition.ACCESS_GROUP_DN, folderDn);
               // If a disk entry is missing, it is logged and the loop continues with the next
               // disk.
               try {
                  po.write();
               } catch (ObjectNotFound e) {
                  log.error("Failed to update access group of persistent disk");
               }
            }
         }
      }
   }

   /**
    * On create, the link is written only when a global entitlement is supplied. On update, it is
    * written only when that field was marked changed. A null id passes a null DN.
    */
   private void updateGlobalEntitlement(Desktop.GlobalEntitlementData globalEntitlementData) {
      if ((!isUpdate && globalEntitlementData.globalEntitlement != null)
            || isUpdated((CName) DESKTOP_INFO_CNAME.globalEntitlementData)) {
         GlobalEntitlementId geId = globalEntitlementData.globalEntitlement;
         String geDN;
         if (geId == null) {
            geDN = null;
         } else {
            geDN = GlobalAssignmentUtil.getGlobalEntitlementDNFromId(new GlobalEntitlementIdX(globalEntitlementData.globalEntitlement));
         }
         GlobalAssignmentUtil.updateGlobalAssignmentLdapAttributeForGeAndPool(apiCtx.getDALContext(),
               DesktopManager.getLocalEntitlementDN(this.entitlementPO), geDN);
      }
   }

   private void handleDesktopBase(Desktop.DesktopBase base, FarmId farmId) {
      validateDesktopBase(base, farmId);

      // The display name falls back to the name. Validation runs first, so a rejected base leaves
      // both partial objects untouched.
      String displayName = Util.defaultIfNull(base.displayName, base.name);
      // RDS desktops take their pool-level name and description from elsewhere, so only the
      // entitlement entry is written for them.
      if (!isRDSType()) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DISPLAY_NAME_POOL, displayName);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DESCRIPTION_POOL, base.description);
      }

      this.entitlementPO.set(DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT, displayName);
      this.entitlementPO.set(DesktopEntityDefinition.DESCRIPTION_ENTITLEMENT, base.description);
   }

   private void validateDesktopBase(Desktop.DesktopBase base, FarmId farmId) {
      AccessGroupIdX accessGroupIdX = new AccessGroupIdX(base.accessGroup);
      // An RDS desktop's access group follows its farm, so changing it directly is refused. Any
      // other change needs the target folder to exist and POOL_MANAGEMENT on it.
      if (isUpdated(DESKTOP_INFO_CNAME.base.accessGroup)) {
         if (isRDSType()) {
            throw FaultUtil.createInvalidArgument(DESKTOP_INFO_CNAME.base.accessGroup,
                  "Access group cannot be changed for RDS desktops. Change its farm's instead.");
         }

         AccessGroupManager.enforceFolderExists(apiCtx, accessGroupIdX);
         PermissionUtil.enforceEntityPrivilege(apiCtx, accessGroupIdX,
               AdminPrivilege.POOL_MANAGEMENT,
               "Insufficient privilege to update to the given access group.");
      } else if (!isUpdate) {
         AccessGroupManager.enforceFolderExists(apiCtx, accessGroupIdX);
         if (isRDSType()) {
            FarmIdX farmIdX = new FarmIdX(farmId);
            DALObjectStore farmStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(
                  apiCtx.getDALContext(), AttrDefn.asList(DesktopEntityDefinition.VIEW_FOLDER_POOL));
            DALObjectStore.DALPartialObject farmFolderPO = farmStore.get(farmIdX.getInternalId());
            String farmFolderDn = (String) farmFolderPO.get(DesktopEntityDefinition.VIEW_FOLDER_POOL);
            // A farm with no folder counts as the root group. The DN comparison ignores case.
            if (((farmFolderDn == null) && !accessGroupIdX.isRoot()) ||
                  ((farmFolderDn != null) && !farmFolderDn.equalsIgnoreCase(accessGroupIdX.getInternalId()))) {
               throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.base.accessGroup : DESKTOP_SPEC_CNAME.base.accessGroup,
                     "Access group for RDS Desktop should be same as that of corresponding farm");
            }
         }
      }
   }

   /**
    * Validate logoff settings.
    */
   private void validateLogoffSettings(Desktop.LogoffSettings logoffSettings, boolean isSpecifiedNaming) {
      // Floating instant clone pools tie the logoff action to the naming mode: specific naming
      // needs REFRESH and pattern naming needs DELETE. They must also stay powered on.
      if (isInstantCloneEngineSource() && isFloatingUserAssignment()) {
         if (isSpecifiedNaming) {
            if (!"REFRESH".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)) {
               throw FaultUtil.createInvalidArgument(
                     this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                     "For floating instant clone desktops with specific naming, deleteOrRefreshMachineAfterLogoff must be set to REFRESH.");
            }
         } else {
            if (!"DELETE".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)) {
               throw FaultUtil.createInvalidArgument(
                     this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                     "For floating instant clone desktops with pattern naming, deleteOrRefreshMachineAfterLogoff must be set to DELETE.");
            }
         }


         if (!"ALWAYS_POWERED_ON".equals(logoffSettings.powerPolicy)) {
            throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.logoffSettings.powerPolicy,
                  "For floating instant clone desktops, powerPolicy must be set to ALWAYS_POWERED_ON.");
         }
      }

      // Unmanaged and AWS core desktops accept only TAKE_NO_POWER_ACTION, so a null powerPolicy is
      // rejected too.
      if (!isManagedDesktop() && !"TAKE_NO_POWER_ACTION".equals(
            logoffSettings.powerPolicy)) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.powerPolicy,
               "Power policy can only be set to non-default for managed desktops");
      }
      if (isAWSCoreSource() && !"TAKE_NO_POWER_ACTION".equals(
            logoffSettings.powerPolicy)) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.powerPolicy,
               "Power policy can only be set to default for AWS core desktops");
      }
      if ((logoffSettings.allowMultipleSessionsPerUser) &&
            (!isFloatingUserAssignment())) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.allowMultipleSessionsPerUser,
               "Multiple sessions per user can only be enabled for floating user assignment");
      }

      // A null value counts as not NEVER, so it fails here for non-floating pools. Constant-first
      // equals avoids a NullPointerException.
      if (!"NEVER".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)) {
         if (!isFloatingUserAssignment()) {
            throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                  "deleteOrRefreshMachineAfterLogoff can only be set for floating user assignment");
         }
         if ("REFRESH".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)
               && !isInstantCloneEngineSource()) {
            throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                  "deleteOrRefreshMachineAfterLogoff can equal REFRESH only when machine Source is Instant Clone");
         }
         if ("DELETE".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff) && isSpecifiedNaming) {
            throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                  "deleteOrRefreshMachineAfterLogoff cannot equal DELETE for desktops that are using specific naming since dynamic creation and deletion of VMs is not supported");
         }
      }

      // A null value also fails this check unless the pool is a dedicated SVI or instant clone
      // pool.
      if ((!"NEVER".equals(logoffSettings.refreshOsDiskAfterLogoff)) &&
            ((!isSVIOrInstantCloneEngineSource()) || (!isDedicatedUserAssignment()))) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.refreshOsDiskAfterLogoff,
               "refreshOsDiskAfterLogoff is only applicable for dedicated-assignment clone machines");
      }
   }

   private void validateUsedVMPolicy(Desktop.LogoffSettings logoffSettings) {
      // ALLOW_WITHOUT_REFRESH and AUTO_REFRESH are rejected for manual, RDS and dedicated-assignment pools
      if ((isManualType() || isRDSType() || isDedicatedUserAssignment()) &&
            ("ALLOW_WITHOUT_REFRESH".equals(logoffSettings.usedVMPolicy) ||
             "AUTO_REFRESH".equals(logoffSettings.usedVMPolicy))) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.usedVMPolicy,
               "usedVMPolicy is only applicable for automated desktop pool with floating user assignment");
      }

      // Floating full clones that keep machines after logoff cannot reuse used machines.
      if ((isFullClone()) && (isFloatingUserAssignment()) &&
            ("NEVER".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)) &&
            (("ALLOW_WITHOUT_REFRESH".equals(logoffSettings.usedVMPolicy)) ||
             ("AUTO_REFRESH".equals(logoffSettings.usedVMPolicy)))) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.usedVMPolicy,
               "usedVMPolicy is only applicable for floating full clone desktops with deleteOrRefreshMachineAfterLogoff equal DELETE");
      }

      // In FIPS mode, reusing a machine without refresh is never allowed.
      if ((JCA.isFips()) &&
            ("ALLOW_WITHOUT_REFRESH".equals(logoffSettings.usedVMPolicy))) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.usedVMPolicy,
               "For floating automated desktops in FIPS mode, usedVMPolicy must be set to either BLOCK_ACCESS or AUTO_REFRESH.");
      }
   }

   /**
    * automaticLogoffPolicy must not be null, or the switch throws. With AFTER, a null minutes
    * value throws on unboxing. NEVER stores 0 and IMMEDIATELY stores -1.
    */
   private int getLogOffTime(String automaticLogoffPolicy, Integer automaticLogoffTime) {
      switch (automaticLogoffPolicy) {
         case "AFTER":
            return automaticLogoffTime;
         case "NEVER":
            return 0;
         case "IMMEDIATELY":
            return -1;
         default:
            return 0;
      }
   }

   /**
    * A null policy is treated as AFTER, and missing minutes default to 1. Note the spelling
    * IMMEDIATE here, unlike IMMEDIATELY in getLogOffTime. It maps to -1, and NEVER maps to 0.
    */
   private int getEmptySessionTimeout(String emptySessionTimeoutPolicy, Integer emptySessionTimeoutMinutes) {
      if (emptySessionTimeoutPolicy == null) {
         emptySessionTimeoutPolicy = "AFTER";
      }
      switch (emptySessionTimeoutPolicy) {
         case "AFTER":
            return emptySessionTimeoutMinutes != null ? emptySessionTimeoutMinutes : 1;
         case "NEVER":
            return 0;
         case "IMMEDIATE":
            return -1;
         default:
            return emptySessionTimeoutMinutes != null ? emptySessionTimeoutMinutes : 1;
      }
   }

   private void handleLogoffSettings(Desktop.LogoffSettings logoffSettings, boolean isSpecifiedNaming, String supportedSessionType) {
      // Both validations run before any attribute is set, so a rejected request writes nothing
      // here.
      validateLogoffSettings(logoffSettings, isSpecifiedNaming);
      validateUsedVMPolicy(logoffSettings);

      if (DesktopManagerUtil.isAppRemotingEnabled(supportedSessionType)) {
         int emptySessionTimeout = getEmptySessionTimeout(logoffSettings.emptySessionTimeoutPolicy, logoffSettings.emptySessionTimeoutMinutes);
         int preLaunchSessionTimeout = getPreLaunchSessionTimeout(logoffSettings.preLaunchSessionTimeoutPolicy, logoffSettings.preLaunchSessionTimeoutMinutes);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SESSION_TIMEOUT, getSessionTimeout(logoffSettings.sessionTimeoutPolicy));
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.EMPTY_SESSION_TIMEOUT, emptySessionTimeout);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.LOGOFF_AFTER_TIMEOUT, BooleanUtils.isTrue(logoffSettings.logoffAfterTimeout));
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DESKTOPINFO_PRE_LAUNCH_SESSION_TIMEOUT, preLaunchSessionTimeout);
      } else {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.EMPTY_SESSION_TIMEOUT, null);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.LOGOFF_AFTER_TIMEOUT, null);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DESKTOPINFO_PRE_LAUNCH_SESSION_TIMEOUT, null);
      }

      int automaticLogoffTime = getLogOffTime(logoffSettings.automaticLogoffPolicy, logoffSettings.automaticLogoffMinutes);

      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.POWER_POLICY, logoffSettings.powerPolicy);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.AUTO_LOGOFF_TIME, automaticLogoffTime);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.USER_RESET_ALLOWED, logoffSettings.allowUsersToResetMachines);
      // Multi-session applies only to floating assignment, and the delete and used-VM policies
      // only to automated floating pools. Dedicated SVI or instant clone pools get an OS disk
      // refresh policy instead.
      if (isFloatingUserAssignment()) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MULTI_SESSION_ALLOWED, logoffSettings.allowMultipleSessionsPerUser);
         if (isAutomatedType()) {
            String deletePolicy = logoffSettings.deleteOrRefreshMachineAfterLogoff;
            String usedVMPolicy = logoffSettings.usedVMPolicy;

            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DELETE_POLICY, deletePolicy);
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.USED_VM_POLICY, usedVMPolicy);
         }
      } else if (isSVIOrInstantCloneEngineSource()) {
         SVIRefreshPolicy refreshPolicy = new SVIRefreshPolicy();
         String refreshOs = logoffSettings.refreshOsDiskAfterLogoff;
         // A null value throws from the switch. An unmatched value stores the policy with whatever
         // defaults SVIRefreshPolicy was constructed with. EVERY and AT_SIZE both map to
         // "Conditional", set by days or by usage percentage.
         switch (refreshOs) {
            case "ALWAYS":
               refreshPolicy.setType("Always");
               break;
            case "NEVER":
               refreshPolicy.setType("Never");
               break;
            case "EVERY":
               refreshPolicy.setType("Conditional");
               refreshPolicy.setDays(logoffSettings.refreshPeriodDaysForReplicaOsDisk);
               break;
            case "AT_SIZE":
               refreshPolicy.setType("Conditional");
               refreshPolicy.setUsage(logoffSettings.refreshThresholdPercentageForReplicaOsDisk);
               break;
         }
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SVI_VM_REFRESH_POLICY, refreshPolicy.getADAMStringRepresentation());
      }
   }

   /**
    * Only NEVER yields 0. Null, DEFAULT and any other value yield -1.
    */
   private int getSessionTimeout(String sessionTimeoutPolicy) {
      if (sessionTimeoutPolicy == null) {
         return -1;
      }
      switch (sessionTimeoutPolicy) {
         case "DEFAULT":
            return -1;
         case "NEVER":
            return 0;
         default:
            return -1;
      }
   }

   private void handlePCoIPDisplaySettings(Desktop.PCoIPDisplaySettings pcoipDisplaySettings) {

      // Unmanaged desktops have no display settings to store, so nothing is written.
      if (!isManagedDesktop()) {
         return;
      }
      // This changes the caller's settings object so instant clone sources go through the
      // vSphere-managed branch below.
      if (isInstantCloneEngineSource()) {
         pcoipDisplaySettings.setRenderer3D("MANAGE_BY_VSPHERE_CLIENT");
      }
      // Graphics type is 1 when GRID vGPUs are enabled and 0 otherwise. Extra config is cleared,
      // then set to an empty map only when a vGPU profile is given.
      if ("MANAGE_BY_VSPHERE_CLIENT".equals(pcoipDisplaySettings.renderer3D)) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG, null);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE,
               pcoipDisplaySettings.enableGRIDvGPUs ? 1 : 0);
         if (pcoipDisplaySettings.vGPUGridProfile != null && !pcoipDisplaySettings.vGPUGridProfile.isEmpty()) {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG, new HashMap<String, String>());
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VGPU_PROFILE,
                  pcoipDisplaySettings.vGPUGridProfile);
         }
         return;
      }

      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE, 0);

      boolean isDisabled = "DISABLED".equals(pcoipDisplaySettings.renderer3D);

      int maxMonitor = pcoipDisplaySettings.maxNumberOfMonitors;
      String maxResolution = null;
      Integer maxWidth = null;
      Integer maxHeight = null;
      // Instant clone takes the resolution string as given, and only on create. Other sources
      // convert a resolution name to a dimension string first.
      if (isInstantCloneEngineSource()) {
         if (!isUpdate) {
            maxResolution = pcoipDisplaySettings.maxResolutionOfAnyOneMonitor;
         }
      } else {
         maxResolution = DesktopManagerUtil.convertResolutionNameToDimension(pcoipDisplaySettings.maxResolutionOfAnyOneMonitor);
      }

      if (maxResolution != null) {
         int index = maxResolution.indexOf("x");
         // maxResolution must have the form "WIDTHxHEIGHT". Without an "x", indexOf gives -1 and
         // substring(0, -1) throws.
         String width = maxResolution.substring(0, index);
         String height = maxResolution.substring(index + 1, maxResolution.length());

         // Width is multiplied by the monitor count, but height is always doubled, whatever the
         // count. For example, "1920x1200" with 2 monitors gives maxWidth 3840 and maxHeight 2400.
         maxWidth = Integer.parseInt(width) * maxMonitor;
         maxHeight = Integer.parseInt(height) * 2;
      }

      Long vramSize;
      if (isDisabled) {
         if (isInstantCloneEngineSource()) {
            vramSize = pcoipDisplaySettings.vRamSizeKB;
         } else if (maxWidth != null && maxHeight != null) {
            // 4 bytes per pixel, converted to KB
            vramSize = maxWidth * maxHeight * 4 / 1024L;
         } else {
            vramSize = 0L;
         }
      } else {
         // VRAM is stored in KB in both branches. For example, 128 MB becomes 131072 KB.
         vramSize = pcoipDisplaySettings.vRamSizeMB * 1024L;
      }

      // An instant clone update keeps its existing extra config. Every other case resets it to an
      // empty map.
      if (!isInstantCloneEngineSource() || !isUpdate) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG, new HashMap<String, String>());
      }
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ENABLE_3D, !isDisabled);

      // On update, instant clone pools keep their stored VRAM, monitor count and dimensions. Only
      // creation writes them, and only with a parsed resolution.
      if (isInstantCloneEngineSource()) {
         if (!isUpdate) {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VRAM_SIZE, vramSize);
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_MONITOR, maxMonitor);
            if (maxWidth != null && maxHeight != null) {
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_WIDTH, maxWidth);
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_HEIGHT, maxHeight);
            }
         }
      } else {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VRAM_SIZE, vramSize);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_MONITOR, maxMonitor);
         // These writes run even when width and height are null, which clears the stored values.
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_WIDTH, maxWidth);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_HEIGHT, maxHeight);
      }

      // The renderer is stored only when 3D is enabled. DISABLED is recorded through ENABLE_3D
      // alone.
      if (!isDisabled) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.RENDERER_3D, pcoipDisplaySettings.renderer3D);
      }

   }

}
