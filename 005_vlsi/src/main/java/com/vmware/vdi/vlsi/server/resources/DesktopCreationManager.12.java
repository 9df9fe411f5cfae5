package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorUtils;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Per-request state (isUpdate, updateMap, type, source, userAssignment, nonRDSServerGroupPO) is
 * read by the helpers. The string tests use exact matches, so a null field makes every type,
 * source and assignment test false.
 */
public class DesktopCreationManager {

   /**
    * Shared CName paths used to look up members in updateMap.
    */
   private static final DesktopCName.DesktopInfoCName DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();

   private final ViewAPIContext apiCtx;

   /**
    * Whether this creation manager is for a desktop creation request or a update(edit) desktop
    * request.
    */
   private boolean isUpdate;

   /**
    * for update desktop (edit desktop) request only. contains the values set by the user.
    */
   private Map<String, Object> updateMap;

   // Checks if the desktop settings contains global entitlement information.
   // If yes, performs checks the GE and desktop settings are not conflicting. GE
   // is retrieved and protocol list is checked against the list from GE.
   private void validateGlobalEntitlementData(Desktop.GlobalEntitlementData globalEntitlementData,
      List<String> desktopProtocols, boolean orrideAllowed, boolean resetAllowed,
      String defaultProtocol, boolean allowMultipleSessionsPerUser, Boolean collaborationEnabled) {

      GlobalEntitlementId geId =
         (globalEntitlementData == null) ? null : globalEntitlementData.globalEntitlement;

      // The federated permission is enforced only on create. It runs before the null return below,
      // so a missing GE skips it.
      if (!this.isUpdate && geId != null) {
         // Associating a new desktop with a global entitlement requires the
         // federated LDAP manage privilege.
         FederationUtil.enforcePermission(this.apiCtx, geId,
            AdminPrivilege.FEDERATED_LDAP_MANAGE);
      }

      // Without a GE there is nothing to reconcile with the desktop settings.
      if (geId == null) {
         return;
      }

      // Desktop create always sets Global entitlement
      // Desktop edit may or may not set Global Entitlement
      final boolean isGESetOnCreateOrUpdated = (!this.isUpdate && geId != null)
         || isUpdated(DESKTOP_INFO_CNAME.globalEntitlementData);

      // On update, checks run only if the GE or a protocol, reset or multiple-sessions field is in
      // the update map. Any other edit of a GE-bound desktop returns here without rereading the
      // GE.
      if (!isGESetOnCreateOrUpdated
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol)
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.displayProtocolSettings.defaultDisplayProtocol)
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.logoffSettings.allowUsersToResetMachines)
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.logoffSettings.allowMultipleSessionsPerUser)
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.allowMultipleSessionsPerUser)) {
         // GE is not set and Protocol and allowMultipleSessionsPerUser settings are not updated.
         return;
      }

      // Pod federation must be initialized before the GE is looked up.
      FederationUtil.enforcePodFederationInitialized();

      // Check if global entitlement exists
      GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(geId);

      DALObjectStore.DALPartialObject gePo = null;

      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         // Fails if the GE does not exist, before its attributes are read.
         GlobalAssignmentUtil.enforceGlobalEntitlementExists(ctx, geIdX);
         gePo = GlobalAssignmentUtil.getGlobalEntitlementPO(ctx, geIdX);
      }

      // If global entitlements for dedicated desktops, then desktop should be dedicated and vice
      // versa.
      boolean ge4DedicatedDesktops =
         GlobalAssignmentUtil.isGlobalEntitlementForDedicatedDesktop(gePo);
      // RDS is tested first, so an RDS farm is judged only as RDS, not by its user assignment. An
      // assignment that is neither floating nor dedicated gets no GE type check.
      if (isRDSType()) {
         if (ge4DedicatedDesktops) {
            throw FaultUtil.createInvalidRequest(
               "An RDS desktop cannot be associated with a GlobalEntitlement that supports dedicated entitlement.");
         }
      } else if (isFloatingUserAssignment()) {
         if (ge4DedicatedDesktops) {
            throw FaultUtil.createInvalidRequest(
               "A floating desktop cannot be associated with a GlobalEntitlement that supports dedicated entitlement.");
         }
      } else if (isDedicatedUserAssignment() && !ge4DedicatedDesktops) {
         throw FaultUtil.createInvalidRequest(
            "A dedicated desktop cannot be associated with a GlobalEntitlement that supports floating entitlement.");
      }

      String farmOrDesktop = isRDSType() ? "farm" : "desktop";
      // Only one direction is rejected: the GE allows choosing but the desktop does not. A desktop
      // that allows more than its GE passes.
      if (!orrideAllowed && GlobalAssignmentUtil.getGlobalEntitlementProtocolOverrideAllow(gePo)) {
         // If GE allows users to choose protocol, but desktop does not allow,
         // desktop really shouldn't be associated with such a GE.
         throw FaultUtil.createInvalidRequest(
            "Global Entitlement allows user to choose protocol but %s disallows it.", farmOrDesktop);
      }

      if (!resetAllowed && GlobalAssignmentUtil.getGlobalEntitlementMachineResetAllow(gePo)) {
         // If GE allows users to reset machines, but desktop does not allow, desktop really
         // shouldn't be associated with such a GE.
         throw FaultUtil.createInvalidRequest("Global Entitlement allows user to reset machine but %s disallows it.",
            farmOrDesktop);
      }

      // A null collaboration flag counts as disabled, so it conflicts with a GE that enables
      // collaboration.
      if (BooleanUtils.isNotTrue(collaborationEnabled)
         && (Boolean) gePo
            .get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_COLLABORATION_ENABLED)) {
         throw FaultUtil.createInvalidRequest("Global Entitlement supports Session Collaboration but"
            + " that is not supported by the %s.", farmOrDesktop);
      }

      String geDefaultProtocol = GlobalAssignmentUtil.getGlobalEntitlementDefaultDisplayProtocol(gePo);
      // When override is disallowed, the desktop default must equal the GE default exactly.
      // defaultProtocol must be non-null here.
      if (!orrideAllowed && !defaultProtocol.equals(geDefaultProtocol)) {
         throw FaultUtil.createInvalidRequest("Global Entitlement contains default protocol %s, but "
            + "this is not the default protocol of this %s, and it does not allow it to be overridden.",
            geDefaultProtocol, farmOrDesktop);
      }

      // Ensure all protocols associated with global entitlements are enabled
      // for this desktop
      Set<String> geProtocols = GlobalAssignmentUtil.getGlobalEntitlementDisplayProtocols(gePo);
      // Returning here on an empty or null Global Entitlement protocol set also skips the
      // multiple-sessions comparison at the end of this method.
      if ((geProtocols == null) || geProtocols.isEmpty()) {
         return;
      }

      if ((desktopProtocols == null) || desktopProtocols.isEmpty()) {
         throw FaultUtil.createInvalidRequest("Global Entitlement contains display protocol that is "
            + "not supported by the %s.  Protocol list for the %s is empty.", farmOrDesktop, farmOrDesktop);
      }

      // Every GE protocol must be in the desktop list; extra desktop protocols are allowed.
      // Example: GE {PCOIP} with desktop [PCOIP, RDP] passes.
      for (String protocol : geProtocols) {
         if (!desktopProtocols.contains(protocol)) {
            throw FaultUtil.createInvalidRequest("Global Entitlement contains display protocol "
               + "%s that is not supported by the %s.", protocol, farmOrDesktop);
         }
      }

      // The desktop's multiple sessions per user setting must match the one of the
      // Global Entitlement.
      if ((Boolean) gePo
         .get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_ALLOW_MULTI_SESSIONS) != allowMultipleSessionsPerUser) {
         // The message depends on which side allows multiple sessions.
         if (!allowMultipleSessionsPerUser) {
            throw FaultUtil.createInvalidRequest("Global Entitlement allows multiple sessions per "
               + "user,but that is not supported by the desktop.");
         } else {
            throw FaultUtil.createInvalidRequest("Global Entitlement does not allows multiple"
               + " sessions per user,but that is supported by the desktop");
         }
      }
   }

   /**
    * Always false on create; on update, true only if the member is present in updateMap.
    */
   private boolean isUpdated(CName<?> cname) {
      return this.isUpdate && Util.updateMapContainsMember(this.updateMap, cname);
   }

   /**
    * On create every member counts as set, so create-time validation always runs.
    */
   private boolean isCreateOrUpdated(CName<?> cname) {
      return (this.isUpdate) ? isUpdated(cname) : true;
   }

   private String type;
   private String source;

   private String userAssignment;

   // For edit desktop only. The original instant clone operate state.
   private String originalInstantCloneOperateState;

   private DALObjectStore.DALPartialObject nonRDSServerGroupPO = null;

   private DesktopCName.CustomizationSettingsCName customizationSettingsCName;

   private boolean isInstantCloneEngineSource() {
      return "INSTANT_CLONE_ENGINE".equals(this.source);
   }

   private boolean isAWSCoreSource() {
      return "AWS_CORE".equals(this.source);
   }

   private boolean isCapacityProviderSource() {
      return isAWSCoreSource();
   }

   /**
    * VC-managed covers plain VC sources and the instant clone engine.
    */
   private boolean isVCManaged() {
      return isVCSource() || isInstantCloneEngineSource();
   }

   private boolean isSVIOrInstantCloneEngineSource() {
      return isSVISource() || isInstantCloneEngineSource();
   }

   private boolean isSVISource() {
      return "VIEW_COMPOSER".equals(this.source);
   }

   private boolean isVCSource() {
      return "VIRTUAL_CENTER".equals(this.source);
   }

   private boolean isAutomatedType() {
      return "AUTOMATED".equals(this.type);
   }

   private boolean isManualType() {
      return "MANUAL".equals(this.type);
   }

   private boolean isRDSType() {
      return "RDS".equals(this.type);
   }

   private boolean isDedicatedUserAssignment() {
      return "DEDICATED".equals(this.userAssignment);
   }

   private boolean isFloatingUserAssignment() {
      return "FLOATING".equals(this.userAssignment);
   }

   /**
    * Automated pools are managed whatever their source; manual pools only when sourced from VC.
    */
   private boolean isManagedDesktop() {
      return isAutomatedType() || (isManualType() && isVCSource());
   }

   /**
    * On update, any original state other than "NONE" counts as pending, including a null state.
    */
   private boolean isPendingInstantCloneOperation() {
      if (!this.isUpdate) {
         // creation
         return false;
      }

      return !"NONE".equals(this.originalInstantCloneOperateState);
   }

   /**
    * Overwrites the PCoIP VRAM, monitor count and resolution with values read from the base image
    * snapshot and parent VM. The spec must carry automated VC provisioning data and PCoIP display
    * settings.
    */
   private void handleInstantCloneSVGASettings(Desktop.DesktopSpec spec) {
      // Fetch SVGA settings using snapshot and parent VM information.
      Desktop.VirtualCenterProvisioningData vcpd = spec.getAutomatedDesktopSpec()
         .getVirtualCenterProvisioningSettings().getVirtualCenterProvisioningData();
      BaseImageSnapshotId snapId = vcpd.getSnapshot();
      String snapPath = new BaseImageSnapshotIdX(snapId).getSnapshotPath();
      BaseImageVmId vmId = vcpd.getParentVm();
      String vmMoId = new BaseImageVmIdX(vmId).getVmMoid();
      VirtualCenterId vcId = spec.getAutomatedDesktopSpec().getVirtualCenter();
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      Map<String, String> svgaSettings =
         DesktopManagerUtil.getSvgaSettings(snapPath, vcIdX, vmMoId);

      Desktop.PCoIPDisplaySettings dispSettings =
         spec.desktopSettings.displayProtocolSettings.getPcoipDisplaySettings();

      // The SVGA values arrive as strings. A missing key or a non-numeric value makes valueOf
      // throw NumberFormatException.
      dispSettings.setVRamSizeKB(Long.valueOf(svgaSettings.get("VRAM")));
      dispSettings.setMaxNumberOfMonitors(Integer.valueOf(svgaSettings.get("MONITORS")));
      dispSettings.setMaxResolutionOfAnyOneMonitor(svgaSettings.get("RESOLUTION"));
   }

   /**
    * Sets the application access group DN on every entitlement of the given desktop pool and saves
    * it.
    */
   private static void updateApplicationAccessGroup(DALContext dalContext, DesktopIdX desktopId,
      String accessGroupDN) {
      // Given Desktop Pool, fetch the list of entitlements with the match pool DN
      String desktopDN =
         LocalLDAPObjectStoreFactories.POOL.getDN(desktopId.getInternalId());
      // Entitlements are matched to the pool by DN, ignoring case.
      AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.POOL_DN, desktopDN);

      // Only the pool DN and access group attributes are loaded, so only those can be read or set
      // on each entitlement.
      Collection<AttrDefn<?>> entitlementAttrDefns =
         AttrDefn.asList(DesktopEntityDefinition.POOL_DN,
            DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT);
      DALObjectStore entitlementObjectStore = LocalLDAPObjectStoreFactories.ENTITLEMENT
         .createObjectStore(dalContext, entitlementAttrDefns);

      // The paged result is closed by try-with-resources. Each matching entitlement is written on
      // its own, so a failure partway leaves the earlier ones already written.
      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.filter(attrFilter)) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            po.set(DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT, accessGroupDN);
            po.write();
         }
      }
   }

   /**
    * Selects entitled users or groups whose localData.desktops contains this desktop id. The And
    * wraps a single filter.
    */
   private QueryDefinition createEntitlementQueryDef(DesktopId desktopId) {
      TypeName queryEntityType =
         VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView.class)
            .getTypeName();
      QueryFilter.Contains desktopIdFilter = new QueryFilter.Contains();
      desktopIdFilter.setMemberName("localData.desktops");
      desktopIdFilter.setValue(new DesktopId[] { desktopId });

      QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[] { desktopIdFilter });

      QueryDefinition queryDfn = new QueryDefinition();
      queryDfn.setQueryEntityType(queryEntityType);
      queryDfn.setFilter(filter);
      return queryDfn;
   }

   /**
    * A null policy counts as AFTER, and any unknown value falls to the default branch. Example:
    * (null, null) gives 10, ("NEVER", 5) gives 0, ("AFTER", 30) gives 30.
    */
   private int getPreLaunchSessionTimeout(String preLaunchSessionTimeoutPolicy,
      Integer preLaunchSessionTimeoutMinutes) {
      // A missing policy is treated as AFTER; AFTER without minutes defaults to 10.
      if (preLaunchSessionTimeoutPolicy == null) {
         preLaunchSessionTimeoutPolicy = "AFTER";
      }

      switch (preLaunchSessionTimeoutPolicy) {
         case "NEVER":
            return 0;
         case "AFTER":
         default:
            return (preLaunchSessionTimeoutMinutes != null) ? preLaunchSessionTimeoutMinutes : 10;

      }
   }

   private void validateAllowMultipleAssignments(Desktop.DesktopSettings desktopSettings,
      Boolean allowMultipleAssignments, Boolean automaticAssignment, Boolean redirectWidowsProfile,
      String desktopCn) {
      // Only an explicit TRUE is checked here; null skips both branches.
      if (Boolean.TRUE.equals(allowMultipleAssignments)) {
         if (BooleanUtils.isTrue(redirectWidowsProfile)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
               ErrorCodes.ERROR_CODES.MULTI_USER_ASSIGNEMENTS_NOT_SUPPORTED.name(),
               "Multiple User assignments is not supported for persistent disk enabled pools.");
         }

         if (isFloatingUserAssignment()) {
            throw FaultUtil
               .createInvalidRequest("Multiple User assignments is not supported for floating assignment pools");
         }

         if (BooleanUtils.isTrue(automaticAssignment)) {
            throw FaultUtil
               .createInvalidRequest("Multiple User assignments is supported with manual user assignment only.");
         }

         // Cloud managed and cloud assigned desktops both reject multiple assignments.
         if (desktopSettings.cloudManaged || desktopSettings.cloudAssigned) {
            throw FaultUtil
               .createInvalidRequest("Multiple User assignments are not supported by cloud managed Desktops");
         }

      } else if (this.isUpdate && Boolean.FALSE.equals(allowMultipleAssignments)) {
         // On update, disabling reads the stored flag from nonRDSServerGroupPO, so that object
         // must be loaded first. A null stored value fails on unboxing.
         boolean allowMultipleAssignmentsOld =
            (Boolean) this.nonRDSServerGroupPO.get(DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS);
         // Check if there are any multiple user assigned machines
         if (allowMultipleAssignmentsOld) {
            PoolInformation poolInfo =
               DesktopTracker.getInstance().getPoolInformationByCn(desktopCn);
            Set<MachineInformation> machineInfos = poolInfo.getMachines();
            // Only a machine with more than one owner SID blocks disabling; machines with one or
            // no owner do not.
            for (MachineInformation mi : machineInfos) {
               // if machine is associated with multiple users ownerSids size will be more than 1
               if (mi.getOwnerSids() != null && mi.getOwnerSids().size() > 1) {
                  throw FaultUtil.createInvalidRequestWithErrorCode(
                     ErrorCodes.ERROR_CODES.MULTI_USER_MACHINE_EXISTS.name(),
                     "Machine: %s already have multiple assignments. Cannot disable allowMultipleAssignments.", mi
                        .getName());
               }
            }
         }
      }
   }

   /**
    * An existing flags map is kept, or an empty one is stored. Flags are kept as the strings
    * "true" and "false". reusePreExistingAccounts must be non-null, or unboxing throws.
    */
   private void handlePoolFlags(Boolean reusePreExistingAccounts) {
      Map<String, String> poolFlags =
         (Map<String, String>) nonRDSServerGroupPO.get(DesktopEntityDefinition.POOL_FLAGS);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.POOL_FLAGS,
         (poolFlags != null) ? poolFlags : new HashMap<>());
      nonRDSServerGroupPO.set(DesktopEntityDefinition.POOL_FLAG_USE40API,
         Boolean.toString(true));
      nonRDSServerGroupPO.set(DesktopEntityDefinition.REUSE_COMPUTER_ACCOUNT,
         Boolean.toString(reusePreExistingAccounts.booleanValue()));
   }

   private void validateFullCloneCustomizationSettings(
      Desktop.CustomizationSettings customizationSettings) {
      // Validate domain admin information when customization type is SYS_PREP and ad container is
      // used.
      InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministratorId =
         customizationSettings.instantCloneEngineDomainAdministrator;

      // A missing domain administrator is reported against customizationSettingsCName, so that
      // field must be set before this is called.
      if (instantCloneEngineDomainAdministratorId == null) {
         throw FaultUtil
            .createInvalidArgument(
               customizationSettingsCName.instantCloneEngineDomainAdministrator,
               "For full clone desktops, instant clone domain administrator must be set when customization type is SYS_PREP and adContainer is used.");
      }

      InstantCloneEngineDomainAdministratorIdX domainAdministratorIdX =
         new InstantCloneEngineDomainAdministratorIdX(instantCloneEngineDomainAdministratorId);
      DesktopCName.CustomizationSettingsCName desktopInfoCName =
         DESKTOP_INFO_CNAME.automatedDesktopData.customizationSettings;
      ADContainerIdX adContainerIdX = new ADContainerIdX(customizationSettings.adContainer);

      // The domain admin and AD container are validated on create, or on update only if either one
      // changed. Both are stored below either way.
      if (isCreateOrUpdated(desktopInfoCName.instantCloneEngineDomainAdministrator)
         || isCreateOrUpdated(desktopInfoCName.adContainer)) {
         InstantCloneEngineDomainAdministratorUtils.validateInstantCloneDominInfo(this.apiCtx,
            domainAdministratorIdX, adContainerIdX,
            customizationSettingsCName.adContainer,
            desktopInfoCName.instantCloneEngineDomainAdministrator);
      }

      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_AD_CONTAINER_RDN,
         adContainerIdX.getInternalId());
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_DOMAIN_ADMIN_ID,
         getInstantCloneEngineDomainAdministrator(customizationSettings));

   }

}
