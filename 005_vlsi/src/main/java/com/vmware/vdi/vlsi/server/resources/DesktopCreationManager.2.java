package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopBase;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopInfo;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.GlobalEntitlementData;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName.AWSCoreDesktopSettingsCName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName.PartnerDesktopSettingsCName;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.query.QueryManager;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.resources.DesktopUtil;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Creates and updates desktops. update() overwrites updateMap and relies on the other mutable
 * fields, so one instance serves one request at a time.
 */
public class DesktopCreationManager {

   private static final Logger                     log = Logger
         .getLogger(DesktopCreationManager.class);

   private static final DesktopUtil.DesktopInfoUtil INFO_UTIL             = new DesktopUtil.DesktopInfoUtil();
   private static final DesktopCName.DesktopInfoCName DESKTOP_INFO_CNAME    = new DesktopCName.DesktopInfoCName();
   private static final ViewAPIEventLogger         events                 = new ViewAPIEventLogger();
   private final DALObjectStore nonRDSServerGroupObjectStore;
   private final DALObjectStore entitlementObjectStore;
   private final DALObjectStore vmObjectStore;
   private final DALObjectStore desktopMultiObjectStore;
   private final ViewAPIContext apiCtx;
   private final DesktopAddRemoveMachineManager addRemoveMachineMan;
   private boolean isUpdate;
   private Map<String, Object> updateMap;
   private String type;
   private DALPartialObject nonRDSServerGroupPO = null;
   private DALPartialObject entitlementPO = null;
   private final ApplicationManagerUtil applicationManagerUtil;
   private final ApplicationManager applicationManager;

   /**
    * Updates the desktop with the given CName/value pairs and sends the update events.
    *
    * @param desktopId - desktop id
    * @param mapEntries - updated properties as [CName string, new value] pairs
    */
   public void update(DesktopId desktopId, MapEntry[] mapEntries) {
      DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      DesktopInfo desktopInfoOld = null;
      DesktopInfo desktopInfoNew = null;
      String displayName = null;
      boolean success = false;
      try {
         // Keys that need only a narrower privilege are counted here. Any key beyond them also
         // requires POOL_MANAGEMENT. For example, a map holding only the enabled flag gives size 1
         // and count 1, so no management check; adding a display name gives 2 > 1.
         int updateCount = 0;
         updateMap = Util.mapEntryArrayToMap(mapEntries);
         GlobalEntitlementId geId = (GlobalEntitlementId)updateMap.get(DESKTOP_INFO_CNAME.globalEntitlementData.globalEntitlement.cname());
         PermissionUtil.enforceCloudManagedPrivileges(apiCtx, geId);
         // Rejected before any store is read, so no record is loaded for this source type.
         if (isSVISource()) {
            throw new UnsupportedOperationException("Update failed for the desktop source type. View Composer is no longer supported from Horizon version 2012 onwards.");
         }
         DALPartialObject multistorePO = desktopMultiObjectStore.get(desktopIdX.getInternalId());
         displayName = (String)multistorePO.get(DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT);
         DesktopRetrievalManager desktopRetrievalMgr = new DesktopRetrievalManager(apiCtx, true);
         if(updateMap.containsKey(DESKTOP_INFO_CNAME.globalEntitlementData.globalEntitlement.cname())){
            PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX, AdminPrivilege.POOL_VIEW,
               "Insufficient privilege to add pool to global entitlement");
            // A null value means the desktop is leaving its global entitlement, so the permission
            // is checked against the entitlement it currently has.
            if (geId == null) {
                desktopInfoOld = desktopRetrievalMgr.get(desktopIdX, multistorePO);
                geId = desktopInfoOld.globalEntitlementData.getGlobalEntitlement();
            }
            FederationUtil.enforcePermission(apiCtx,
               geId, AdminPrivilege.FEDERATED_LDAP_MANAGE);
            updateCount++;
        }
         if(updateMap.containsKey(DESKTOP_INFO_CNAME.desktopSettings.enabled.cname())){
            PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX, AdminPrivilege.POOL_ENABLE,
               "Insufficient privileges to enable or disable a desktop");
            updateCount++;
         }
         if (updateMap.size() > updateCount) {
            PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX, AdminPrivilege.POOL_MANAGEMENT,
               "Insufficient privileges to update a desktop");
            String viewFolderIdAttrNameFromEntity = DesktopEntityDefinition.A_ACCESS_GROUP.getName();
            String msg = "Insufficient privilege to update Desktop";
            // Moving to another folder also requires the target folder to exist and the caller to
            // hold POOL_MANAGEMENT on it.
            if (updateMap.containsKey(viewFolderIdAttrNameFromEntity)) {
               AccessGroupIdX folderIdX = new AccessGroupIdX(
                  (AccessGroupId) updateMap.get(viewFolderIdAttrNameFromEntity));
               AccessGroupManager.enforceFolderExists(apiCtx, folderIdX);
               PermissionUtil.enforceEntityPrivilege(apiCtx, folderIdX, AdminPrivilege.POOL_MANAGEMENT, msg);
            }
         }
         // Flash settings are not updatable and are dropped from the request
         updateMap.remove(DESKTOP_INFO_CNAME.desktopSettings.flashSettings.quality.cname());
         updateMap.remove(DESKTOP_INFO_CNAME.desktopSettings.flashSettings.throttling.cname());

         initGlobalsForUpdate(desktopIdX, updateMap);
         validateCapacityProviderForUpdate(updateMap);
         validateAwsCoreDesktopSettingsForUpdate(updateMap);

         // Old and new are read separately from the same record so the new copy can be edited
         // while the old one stays intact for the comparisons below and the change event.
         desktopInfoOld = desktopRetrievalMgr.get(desktopIdX, multistorePO);
         desktopInfoNew = desktopRetrievalMgr.get(desktopIdX, multistorePO);

         // A desktop marked as deleting is rejected after the request checks but before anything
         // is written.
         if (desktopInfoOld.desktopSettings.deleting) {
            throw FaultUtil.createInvalidState("Desktop is being deleted and cannot be updated", new Object[0]);
         }

         // A null or blank display name keeps the current one; any other value is trimmed. For
         // example, "  Pool A " is stored as "Pool A".
         if (updateMap.containsKey(DESKTOP_INFO_CNAME.base.displayName.cname())) {

            if (updateMap.get(DESKTOP_INFO_CNAME.base.displayName.cname()) != null) {
               String newDisplayName = updateMap.get(DESKTOP_INFO_CNAME.base.displayName.cname()).toString();
               if (StringUtils.isBlank(newDisplayName)) {
                  updateMap.put(DESKTOP_INFO_CNAME.base.displayName.cname(), displayName);
               } else {
                  updateMap.put(DESKTOP_INFO_CNAME.base.displayName.cname(), newDisplayName.trim());
               }
            } else {
                  updateMap.put(DESKTOP_INFO_CNAME.base.displayName.cname(), displayName);
            }
         }
         INFO_UTIL.update(desktopInfoNew, updateMap);
         // Two transitions are blocked. Leaving an application-capable type for DESKTOP is
         // rejected while application pools still use this desktop. Moving to APPLICATION is
         // rejected while user entitlements or a global entitlement exist.
         if (updateMap.containsKey(DESKTOP_INFO_CNAME.desktopSettings.supportedSessionType.cname())) {
            if (("APPLICATION"
                  .equalsIgnoreCase(desktopInfoOld.desktopSettings.supportedSessionType)
                  || "DESKTOP_AND_APPLICATION"
                        .equalsIgnoreCase(desktopInfoOld.desktopSettings.supportedSessionType))
                  && desktopInfoNew.desktopSettings.supportedSessionType
                        .equalsIgnoreCase("DESKTOP")) {
               List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByDesktop(desktopIdX);
               if (!associatedApps.isEmpty()) {
                  throw FaultUtil.createEntityInUse(desktopIdX, associatedApps,
                        "Cannot update supported session type. Desktop %s is in use by one or more application Pools.",
                        desktopIdX.getInternalId());
               }
            }
            if ("APPLICATION"
                  .equalsIgnoreCase(desktopInfoNew.desktopSettings.supportedSessionType)) {
               QueryManager queryManager = new QueryManager(apiCtx);
               int queryResults = queryManager.getCount(createEntitlementQueryDef(desktopId));
                if (queryResults > 0) {
                  throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_UPDATE_SESSION_TYPE.name(),
                        "Cannot update session type to Application. Delete the desktop entitlements for users before changing session type to Application.");
               }
               if(desktopInfoNew.globalEntitlementData.globalEntitlement != null) {
                   throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_UPDATE_SESSION_TYPE_GDE_EXISTS.name(),
                         "This desktop has Global Desktop Entitlement. Cannot change the session type to Application. The desktop pool need to be removed from Global desktop Entitlement to change the session type.");
               }
            }

         }

         // This is checked on every update whose resulting policy is NEVER, not only when the
         // policy itself changes.
         if (desktopInfoNew.desktopSettings != null && desktopInfoNew.desktopSettings.logoffSettings != null
               && "NEVER".equals(desktopInfoNew.desktopSettings.logoffSettings.sessionTimeoutPolicy)
               && this.hasGAEAssociatedApplicationsbyDesktop(desktopIdX)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_UPDATE_SESSION_TIMEOUT_POLICY.name(),
                  "Cannot update sessionTimeoutPolicy to NEVER. Delete the applications associated with the GAE before changing sessionTimeoutPolicy to NEVER.");
         }

         // Both copies are set to true for non-RDS desktops so they agree on this field whatever
         // the request sent.
         if (!"RDS".equals(type)) {
            desktopInfoOld.desktopSettings.displayProtocolSettings.enableHTMLAccess = true;
            desktopInfoNew.desktopSettings.displayProtocolSettings.enableHTMLAccess = true;
         }

         //validate desktop data and update POs immediately with CNames validation
         validateAndFillUpdatePOsWithDesktopInfo(desktopInfoNew, desktopInfoOld);

         if (isAutomatedType() && isInstantCloneEngineSource()) {
            validateSpaceReclamationSettings(desktopInfoNew.automatedDesktopData.virtualCenterProvisioningSettings.
                  virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings,
                  desktopInfoNew.automatedDesktopData.virtualCenterProvisioningSettings.
                  virtualCenterStorageSettings.useVSan,
                  desktopInfoNew.automatedDesktopData.virtualCenterProvisioningSettings.
                  virtualCenterStorageSettings.viewComposerStorageSettings.useNativeSnapshots);
         }

         // Now store the specified names
         if (isAutomatedType()
            && "SPECIFIED".equals(desktopInfoNew.automatedDesktopData.vmNamingSettings.namingMethod)
            && desktopInfoNew.automatedDesktopData.vmNamingSettings.specificNamingSettings != null
            && desktopInfoNew.automatedDesktopData.vmNamingSettings.specificNamingSettings.specifiedNames != null) {
            // Specified names are stored before the desktop records are written at the end of this
            // method.
            addRemoveMachineMan.updateAutoSpecifiedNamingDesktop(desktopIdX,
               Arrays.asList(desktopInfoNew.automatedDesktopData.vmNamingSettings.specificNamingSettings.specifiedNames));
         }

         // This runs only when provisioning goes from false to true. A null old value does not
         // count as false, so it does not trigger recovery.
         if (StringUtils.equals(desktopInfoNew.type, "AUTOMATED")
            && BooleanUtils.isTrue(desktopInfoNew.automatedDesktopData
                                      .virtualCenterProvisioningSettings.enableProvisioning)
            && BooleanUtils.isFalse(desktopInfoOld.automatedDesktopData
                                       .virtualCenterProvisioningSettings.enableProvisioning)) {
            log.debug("Enabling VMs in CLONINGERROR state for recovery because provisioning is "
                 + "enabled for instant clone pools : " + desktopIdX.getInternalId());
            String poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId());
            AttrFilter dnFilter = AttrFilter.EqualsIgnoreCase(
                  MachineEntityDefinition.DESKTOP_DN, poolDN);
            AttrFilter cloneErrorVMFilter = AttrFilter.Equals(
                  MachineEntityDefinition.VM_STATE, "CLONINGERROR");
            // Only this pool's VMs that are in CLONINGERROR and already marked as failed recovery
            // are reset, so they become eligible for recovery again.
            AttrFilter vmRecoveryFailedFilter = AttrFilter.Equals(MachineEntityDefinition.MACHINE_RECOVERY_FAILED, true);
            AttrFilter checkRecoveryFailedForErrorVM = AttrFilter.And(dnFilter,
                  cloneErrorVMFilter, vmRecoveryFailedFilter);
            // The try-with-resources closes the paged result even if a write fails partway
            // through.
            try (DALPagedResult pagedResult = vmObjectStore.filter(checkRecoveryFailedForErrorVM)) {
                for (DALPartialObject po : pagedResult) {
                        po.set(MachineEntityDefinition.MACHINE_RECOVERY_FAILED, false);
                        po.write();
                        log.debug("Enabled recovery for VM : " + po.getObjectId());
                }
            }
         }

         // The server-group record exists only for non-RDS desktops. The entitlement record is
         // written for every type.
         if (!isRDSType()) {
            this.nonRDSServerGroupPO.write();
         }
         this.entitlementPO.write();

         // A farm is passed only for RDS desktops; updateFolder reads it only on the RDS create
         // path.
         commitAdditionalForCreateAndUpdate(isRDSType() ? desktopInfoNew.rdsDesktopData.farm : null,
            desktopInfoNew.base, desktopInfoNew.globalEntitlementData, desktopIdX);
         // Re-read after the commit so the event and the returned name reflect what was stored,
         // not what was requested.
         multistorePO = desktopMultiObjectStore.get(desktopIdX.getInternalId());
         desktopInfoNew = desktopRetrievalMgr.get(desktopIdX, multistorePO);
         displayName = desktopInfoNew.getBase().getDisplayName();
         success = true;
      }
      finally {
         // If the failure came before the desktop was read, displayName is still null here. The
         // exception still propagates after the failure event is sent.
         Map<EventAttribute, String> commonAttrs = events.getDesktopAttributes(desktopIdX, displayName);
         if (success) {
            // On success an attempt event and a change event with the old/new diff are both sent.
            // Failures send only the failure event.
            events.createAndSend(EventType.VLSI_DESKTOP_UPDATE_ATTEMPT, apiCtx, commonAttrs);
            events.createAndSendChanges(EventType.VLSI_DESKTOP_UPDATED, apiCtx, commonAttrs,
                            (ServerUtil) INFO_UTIL, desktopInfoOld, desktopInfoNew);
         } else {
            events.createAndSend(EventType.VLSI_DESKTOP_UPDATE_FAILED, apiCtx, commonAttrs);
         }
      }
   }

   /***
    * Rejects the desktop update if it tries to change the capacity provider id.
    */
   private void validateCapacityProviderForUpdate(Map<String, Object> updateMap) {

      PartnerDesktopSettingsCName partnerDesktopSettings = DESKTOP_INFO_CNAME.automatedDesktopData.partnerDesktopSetting;

      // Any presence of the key is rejected, even when it carries the current value or null.
      if (updateMap.containsKey(partnerDesktopSettings.capacityProviderId.cname())) {
         throw FaultUtil.createInvalidArgument(partnerDesktopSettings.capacityProviderId.cname(),
               "Updating capacity provider for the desktop is not allowed");
      }
   }

   /**
    * For AWS core desktops, the naming pattern, bundle, directory and running mode are rejected
    * whenever their keys are present. Other sources skip these checks.
    */
   private void validateAwsCoreDesktopSettingsForUpdate(Map<String, Object> updateMap) {
      AWSCoreDesktopSettingsCName awsCoreDesktopSettings = DESKTOP_INFO_CNAME.automatedDesktopData.partnerDesktopSetting.awsCoreDesktopSettings;
      if (isAWSCoreSource()) {
         if(updateMap.containsKey(DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.
            patternNamingSettings.namingPattern.cname())) {
               throw FaultUtil.createInvalidArgument(DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.
                     patternNamingSettings.namingPattern, "Updating naming pattern for AWS core desktop pool is not supported");
         }

         if (updateMap.containsKey(awsCoreDesktopSettings.bundleId.cname())) {
            throw FaultUtil.createInvalidArgument(awsCoreDesktopSettings.bundleId.cname(),
               "Updating AWS bundle is not allowed");
         }

         if (updateMap.containsKey(awsCoreDesktopSettings.directoryId.cname())) {
            throw FaultUtil.createInvalidArgument(awsCoreDesktopSettings.directoryId.cname(),
               "Updating AWS directory is not allowed");
         }

         if (updateMap.containsKey(awsCoreDesktopSettings.workspacePowerPolicySettings.runningMode.cname())) {
            throw FaultUtil.createInvalidArgument(
               awsCoreDesktopSettings.workspacePowerPolicySettings.runningMode.cname(),
               "Updating AWS remote machine power policy is not allowed");
         }
      }
   }

   /**
    * Return true if desktop is associated with any GAE associated apps
    * @param desktopId Desktop ID
    * @return true if desktop is associated with any GAE associated apps
    */
   private boolean hasGAEAssociatedApplicationsbyDesktop(DesktopIdX desktopId) {

      List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByDesktop(desktopId);

      for(ApplicationIdX applicationIdX : associatedApps) {
          if (this.applicationManager.getGAEIdWithDefaultContext(applicationIdX) != null) {
             return true;
          }
      }
      return false;
   }

   /**
    * The folder is updated before the global entitlement.
    */
   private void commitAdditionalForCreateAndUpdate(final FarmId farmId, DesktopBase base,
      GlobalEntitlementData globalEntitlementData, DesktopIdX desktopIdX) {
      // update accessGroup
      updateFolder(base, farmId, desktopIdX);

      updateGlobalEntitlement(globalEntitlementData);
   }

   /**
    * Returns null when no farm is given; otherwise returns the type stored on the farm record.
    */
   private String getFarmType(final FarmId farmId) {
      if (farmId != null) {
         DALObjectStore farmStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(
               apiCtx.getDALContext(),
               AttrDefn.asList(new AttrDefn[]{FarmEntityDefinition.FARMINFO_TYPE}));
         FarmIdX farmIdX = new FarmIdX(farmId);
         DALPartialObject farmPO = farmStore.get(farmIdX.getInternalId());
         return (String) farmPO.get(FarmEntityDefinition.FARMINFO_TYPE);
      }
      return null;
   }

   /**
    * Updates the pool folder when the access group was created or updated; the POs and machines
    * are updated based on the type of desktop
    *
    */
   private void updateFolder(final DesktopBase base, final FarmId farmId, DesktopIdX desktopIdX) {
      DALPartialObject entitlementUpdateAccessGroupPO = entitlementObjectStore.get(desktopIdX.getInternalId());

      if (isRDSType()) {
         if (isUpdate) {
            // the folder of an RDS desktop is not changed on update
            return;
         }
         // RDS type desktop, use the folder name of RDS farm
         DALObjectStore farmStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(
               apiCtx.getDALContext(),
               AttrDefn.asList(new AttrDefn[]{DesktopEntityDefinition.VIEW_FOLDER_POOL}));
         FarmIdX farmIdX = new FarmIdX(farmId);
         DALPartialObject farmFolderPO = farmStore.get(farmIdX.getInternalId());

         entitlementUpdateAccessGroupPO.set(DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT,
               (String) farmFolderPO.get(DesktopEntityDefinition.VIEW_FOLDER_POOL));
         entitlementUpdateAccessGroupPO.write();
         return;
      }

      // Skips all folder writes when the access group was neither created nor updated.
      if (!isCreateOrUpdated(DESKTOP_INFO_CNAME.base.accessGroup)) {
         return;
      }

      AccessGroupIdX accessGroupIdX = new AccessGroupIdX(base.accessGroup);
      String folderDn;
      // The root access group is stored as a null folder DN.
      if (accessGroupIdX.isRoot()) {
         folderDn = null;
      } else {
         folderDn = accessGroupIdX.getInternalId();
      }

      DALPartialObject nonRDSServerGroupUpdateFolderPO = nonRDSServerGroupObjectStore.get(desktopIdX.getInternalId());

      nonRDSServerGroupUpdateFolderPO.set(DesktopEntityDefinition.VIEW_FOLDER_POOL, folderDn);
      entitlementUpdateAccessGroupPO.set(DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT, folderDn);

      // Update all machines
      switch (type) {
      case "AUTOMATED":
         if (nonRDSServerGroupUpdateFolderPO != null) {
            addRemoveMachineMan.updateFolderVMs(folderDn, (Collection<String>) nonRDSServerGroupUpdateFolderPO.get(
               DesktopEntityDefinition.MACHINE_DNS));
            updatePersistentDiskFolder(folderDn,
                  (Collection<String>)nonRDSServerGroupUpdateFolderPO.get(DesktopEntityDefinition.MACHINE_DNS));
         }
         break;
      case "MANUAL":
         if (nonRDSServerGroupUpdateFolderPO != null) {
            // Manual pools with a vCenter source move VMs; other manual pools move physical
            // machines.
            if (isVCSource()) {
               addRemoveMachineMan.updateFolderVMs(folderDn,
                  (Collection<String>)nonRDSServerGroupUpdateFolderPO.get(DesktopEntityDefinition.MACHINE_DNS));
            } else {
               addRemoveMachineMan.updateFolderPMs(folderDn,
                  (Collection<String>)nonRDSServerGroupUpdateFolderPO.get(DesktopEntityDefinition.MACHINE_DNS));
            }
         }
         break;
      case "RDS":
      default:
         break;
      }
      // Applications are moved to the new folder before the pool and entitlement records are
      // written.
      updateApplicationAccessGroup(apiCtx.getDALContext(), desktopIdX, folderDn);
      nonRDSServerGroupUpdateFolderPO.write();
      entitlementUpdateAccessGroupPO.write();
   }

}
