package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.entity.ResourcePoolIdX;
import com.vmware.vdi.vlsi.server.entity.VmFolderIdX;
import com.vmware.vdi.vlsi.server.entity.VmTemplateIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import java.util.Date;

/**
 * Builds or updates the stored record of a non-RDS desktop pool from API input. isUpdate picks
 * between create and update rules. imageManagementEnabled is set during validation and later read
 * when the record is written, so validation has to run before the handle methods.
 */
public class DesktopCreationManager {
   private static final Logger log =
         Logger.getLogger(DesktopCreationManager.class);

   private final ViewAPIContext apiCtx;
   private final IVirtualCenter virtualCenter;
   private boolean isUpdate;
   private DALObjectStore.DALPartialObject nonRDSServerGroupPO = null;
   private DesktopVCValidationUtil vcValidationUtil = null;
   private DesktopCName.DesktopSettingsCName desktopSettingsCName;
   private DesktopCName.VirtualCenterProvisioningSettingsCName
         virtualCenterProvisioningSettingsCName;
   private boolean imageManagementEnabled = false;
   private VirtualCenterId virtualCenterId = null;

   /**
    * Copies the vCenter provisioning input into the pool record. The folder work runs only on
    * create. Which image fields get written depends on the source type. The resource pool path is
    * written on both create and update.
    */
   private void handleVirtualCenterProvisioningData(
         Desktop.VirtualCenterProvisioningData vcProvisioningData,
         String name) {

      if (!this.isUpdate) {
         VmFolderIdX folderIdX = new VmFolderIdX(vcProvisioningData.vmFolder);

         // Any failure while looking up the vCenter or creating the sub-folder is rethrown as one
         // unexpected fault carrying the folder error code.
         try {
            VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(
               folderIdX.getVirtualCenterId());

            this.virtualCenter.checkAndCreateSubVmFolder(vc, folderIdX.getFolderPath(),
               name);
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(e,
               ErrorCodes.ERROR_CODES.ERROR_VC_DESKTOP_FOLDER_CREATE_FIND.name(),
                  "Could not create or check desktop sub-folder in VC");
         }

         // The pool gets its own sub-folder named after the desktop, e.g. "/DC/vm/Pools" and
         // "pool1" give "/DC/vm/Pools/pool1".
         String vmFolderPath = folderIdX.getFolderPath() + "/" + name;
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_FOLDER_PATH, vmFolderPath);
      }

      if (isVCSource()) {
         VmTemplateIdX templateIdX = new VmTemplateIdX(vcProvisioningData.template);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.TEMPLATE_PATH,
            templateIdX.getTemplatePath());
         // When image management is off, the current stream and tag DNs are cleared so the record
         // keeps no image catalog link left over from before.
         if (imageManagementEnabled) {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.CURRENT_IMAGE_STREAM_DN,
               LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN(
               new ImageManagementStreamIdX(vcProvisioningData.imageManagementStream).getInternalId()));
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.CURRENT_IMAGE_TAG_DN,
               LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG.getDN(
               new ImageManagementTagIdX(vcProvisioningData.imageManagementTag).getInternalId()));
         } else {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.CURRENT_IMAGE_STREAM_DN,
               null);
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.CURRENT_IMAGE_TAG_DN,
               null);
         }
      } else if (isInstantCloneEngineSource()) {
         // On update of an instant clone pool nothing is written here. Pending operation data is
         // set only when the pool is first created.
         if (!this.isUpdate) {
            // Set operation data. Instant clone pools always deploy (i.e. initial publish) at start.
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_OPERATION_TYPE, "INITIAL_PUBLISH");
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME, new Date());

            // With no compute profile given, the pending compute profile field is left unset.
            if (vcProvisioningData.computeProfile != null) {
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_PENDING_COMPUTE_PROFILE,
                  Util.getDesktopComputeProfiles(vcProvisioningData.computeProfile));
            }

            // The initial publish is for the pool definition itself
            DesktopInstantCloneEngineManager.populatePendingImageData(
               this.nonRDSServerGroupPO,
               new BaseImageVmIdX(vcProvisioningData.parentVm),
               new BaseImageSnapshotIdX(vcProvisioningData.snapshot));

            // Stream and tag go into the pending fields, not the current ones, since the first
            // publish has not run yet.
            if (imageManagementEnabled) {
               log.debug("Setting image management settings for IC desktops");
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.PENDING_IMAGE_STREAM_DN,
                  LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN(
                  new ImageManagementStreamIdX(vcProvisioningData.imageManagementStream).getInternalId()));
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.PENDING_IMAGE_TAG_DN,
                  LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG.getDN(
                  new ImageManagementTagIdX(vcProvisioningData.imageManagementTag).getInternalId()));
            }
         }
      } else if (isSVISource()) {
         BaseImageVmIdX baseIdX = new BaseImageVmIdX(vcProvisioningData.parentVm);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SVI_PARENTVM_PATH,
            baseIdX.getVmPath());

         BaseImageSnapshotIdX snapshotIdX = new BaseImageSnapshotIdX(vcProvisioningData.snapshot);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SVI_SNAPSHOT_PATH,
            snapshotIdX.getSnapshotPath());
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SVI_SNAPSHOT_MOID,
             snapshotIdX.getInternalId());
      }

      // Written on both create and update, so an update must always carry a resource pool.
      ResourcePoolIdX resPoolIdX = new ResourcePoolIdX(vcProvisioningData.resourcePool);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.RESOURCEPOOL_PATH,
         resPoolIdX.getResourcePoolPath());
   }

   /**
    * Rejects provisioning input that does not fit the source type. The "changed" flags tell the
    * vCenter checks which parts need re-checking.
    */
   private void validateVirtualCenterProvisioningData(
         Desktop.VirtualCenterProvisioningData vcProvisioningData,
         boolean enableGRID,
         String vGPUGridProfile) {

      boolean templateChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template);
      boolean parentVmChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm);
      boolean snapshotChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot);
      boolean vmFolderChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.vmFolder);
      boolean hostOrClusterChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      boolean resourcePoolChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.resourcePool);
      // Do not allow Cluster to be modified once set if the pool has a pending operation.
      if (isInstantCloneEngineSource() &&
            isPendingInstantCloneOperation() &&
            hostOrClusterChanged) {
         throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster,
               "The cluster of an Instant Clone Engine desktop cannot be updated when there is a pending operation.");
      }

      // This must run before the null checks below. When image management is being turned on, it
      // fills in template, or parentVm and snapshot, from the image asset. Marking those fields
      // changed makes the vCenter checks re-validate the image that was filled in. The call is
      // skipped when image management is already marked enabled.
      if (!this.imageManagementEnabled && validateImageManagementSettings(vcProvisioningData)) {
         if (isVCSource()) {
            templateChanged = true;
         } else {
            parentVmChanged = true;
            snapshotChanged = true;
         }
      }

      // Full clone pools take only a template. A parentVm or snapshot is rejected.
      if (isVCSource()) {
         if (vcProvisioningData.parentVm != null) {
            throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm,
               "Linked clone desktop settings cannot be set for a full clone desktop");
         }
         if (vcProvisioningData.snapshot != null) {
            throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot,
               "Linked clone desktop settings cannot be set for a full clone desktop");
         }
         if (vcProvisioningData.template == null) {
            throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template,
               "Invalid Template Id - template cannot be null for full clone desktops");
         }

         vcValidationUtil.validateFullCloneProvisioningData(
            vcProvisioningData,
            enableGRID,
            templateChanged,
            vmFolderChanged,
            hostOrClusterChanged,
            resourcePoolChanged);
      } else  {
         // Linked and instant clone pools take parentVm and snapshot, never a template.
         if (vcProvisioningData.template != null) {
            throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template,
               "Full clone desktop settings cannot be set for a linked or instant clone desktop");
         }

         // On an instant clone update, parentVm and snapshot may be left out, but may not be
         // changed.
         boolean isCreateForInstantCloneEngine =
            isInstantCloneEngineSource() && !this.isUpdate;
         if (isCreateForInstantCloneEngine || isSVISource()) {
            if (vcProvisioningData.parentVm == null) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm,
                  "Invalid ParentVm Id - parentVm cannot be null for linked or instant clone desktops");
            }
            if (vcProvisioningData.snapshot == null) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot,
                  "Invalid Snapshot Id - snapshot cannot be null for linked or instant clone desktops");
            }
         } else {
            // isUpdated is used here rather than isCreateOrUpdated, because this branch is only
            // reached on an instant clone update.
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm)) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm,
                  "Invalid ParentVm Id - parentVm cannot be modified for instant clone desktops");
            }
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot)) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot,
                  "Invalid Snapshot Id - snapshot cannot be modified for instant clone desktops");
            }
         }

         // With vGPU on, an instant clone pool needs a non-empty profile. The profile is checked
         // against the given datacenter and cluster.
         if (enableGRID && isInstantCloneEngineSource()) {
            // vGPU Enabled IC Desktop needs a profile selection
            if ((vGPUGridProfile == null) || vGPUGridProfile.isEmpty()) {
               throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.vGPUGridProfile,
                  "vGPU Grid Profile must be set for instant clone pool as vGPU is enabled.");
            }
            vcValidationUtil.validateVGPUGridProfile(vGPUGridProfile,
               vcProvisioningData.datacenter, vcProvisioningData.hostOrCluster);
         }

         vcValidationUtil.validateLinkedCloneProvisioningData(
            vcProvisioningData,
            isInstantCloneEngineSource(),
            enableGRID,
            parentVmChanged,
            snapshotChanged,
            vmFolderChanged,
            hostOrClusterChanged,
            resourcePoolChanged);
      }
   }

   /**
    * Returns true when image management is to be used. In that case it overwrites template, or
    * parentVm and snapshot, in vcProvisioningData from the image asset and sets
    * imageManagementEnabled. Returns false when the request leaves image management out of play.
    * Throws on a mix of inputs that is not allowed.
    */
   private boolean validateImageManagementSettings(
         Desktop.VirtualCenterProvisioningData vcProvisioningData) {

      if (this.isUpdate) { // Pool update specific validation
         // A missing current stream DN or tag DN means the pool is not yet on the image catalog.
         if (this.nonRDSServerGroupPO.get(DesktopEntityDefinition.CURRENT_IMAGE_STREAM_DN) == null // image catalog disabled
            || this.nonRDSServerGroupPO.get(DesktopEntityDefinition.CURRENT_IMAGE_TAG_DN) == null) {

            // A switch is only requested when both stream and tag are given. Supplying one alone
            // is treated as no switch.
            if (vcProvisioningData.getImageManagementStream() == null || vcProvisioningData.getImageManagementTag() == null) {
               return false; // Switch to image catalog not requested
            }
            // To switch to image management, parent vm, snapshot and template must not be updated
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm) ||
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot)
               || isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template)) {
               throw FaultUtil.createInvalidRequest(
                  "invalid argument - template, parentVm and snapshot cannot be set if desktop is being updated to image catalog.");
            }
         } else { // update on an image catalog created pool
            log.debug("Updating image management enabled desktop");
            // parentVm and snapshot cannot be updated
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm) ||
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot)) {
               throw FaultUtil.createInvalidRequest(
                  "invalid argument - parentVm and snapshot cannot be set if desktop is created with image catalog.");
            }

            // Stream cannot be updated without a tag update
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementStream) &&
               !isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag)) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag,
                  "Invalid Image Management Tag Id - tag id need to be updated for desktops if image management stream id is updated.");
            }

            // template cannot be updated with a stream and tag update
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template) &&
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementStream) &&
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag)) {
               throw FaultUtil.createInvalidRequest(
                  "invalid argument - template cannot be set if desktop is created with image catalog.");
            }

            // tag cannot be updated for IC desktop
            if (isInstantCloneEngineSource() &&
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag)) {
               throw FaultUtil.createInvalidRequest(
                  "Invalid argument - stream and tag id cannot be modified for instant clone desktops");
            }

            // If only template is updated just return false
            if (!isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementStream) &&
               !isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag) &&
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template)) {
               return false;
            }
         }
      } else { // Pool create specific validation
         // At create, giving neither stream nor tag means a plain pool. Giving only one of them is
         // rejected below.
         if (vcProvisioningData.imageManagementStream == null && vcProvisioningData.imageManagementTag == null) {
            return false;
         } else { // Validate input
            // Reaching here with a null stream means only a tag was given.
            if (vcProvisioningData.imageManagementStream == null) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag,
                  "Image Management tag cannot be set if image management stream is not set for a desktop");
            }
            if (vcProvisioningData.imageManagementTag == null) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag,
                  "Image Management tag must be set if image management stream is set for a desktop");
            }
            // An image catalog pool takes its image only from the asset. Explicit image ids cannot
            // be mixed in.
            if ((vcProvisioningData.template != null || vcProvisioningData.parentVm != null ||
               vcProvisioningData.snapshot != null)) {
               throw FaultUtil.createInvalidRequest(
                  "Image Management stream and tag cannot be set if Template Id or parentVm or snapshot is set for a desktop");
            }
            if (isSVISource()) {
               throw FaultUtil.createInvalidRequest(
                  "Image Management is not supported for a Linked Clone desktop");
            }
         }
      }

      // If we are here it means image management need to be enabled for the pool
      ImageManagementAsset.ImageManagementAssetInfo imAssetInfo =
         new ImageManagementAssetManager(this.apiCtx).getByImageManagementTagAndVirtualCenter(
            vcProvisioningData.getImageManagementTag(),
            vcProvisioningData.getImageManagementStream(),
            this.virtualCenterId);

      // Full clone pools need a template from the asset. Other pools need both a VM and a
      // snapshot. If a part is missing, an unexpected fault is raised rather than an invalid
      // argument.
      if (isVCSource()) {
         VmTemplateId templateId = imAssetInfo.getBase().getVmTemplateId();
         if (templateId == null) {
            throw FaultUtil.createUnexpectedFault("Template details not found for the given image management asset");
         }
         vcProvisioningData.setTemplate(templateId);
      } else {
         BaseImageVmId baseImageVmId = imAssetInfo.getBase().getVmId();
         BaseImageSnapshotId baseImageSnapshotId = imAssetInfo.getBase().getVmSnapshotId();
         if (baseImageVmId == null || baseImageSnapshotId == null) {
            throw FaultUtil.createUnexpectedFault("BaseImageVM or BaseImageSnapshot details not found for the given image management asset");
         }
         vcProvisioningData.setParentVm(baseImageVmId);
         vcProvisioningData.setSnapshot(baseImageSnapshotId);
      }
      this.imageManagementEnabled = true;
      return true;
   }

   private void handleNoCustomizationSettings(
         Desktop.NoCustomizationSettings noCustomizationSettings) {
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_START_CLONE,
         noCustomizationSettings.doNotPowerOnVMsAfterCreation);
   }

   /**
    * Writes instant clone customization settings into the pool record.
    */
   private void handleInstantCloneCustomizationSettings(
      Desktop.CustomizationSettings customizationSettings) {
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_AD_CONTAINER_RDN,
         new ADContainerIdX(customizationSettings.adContainer).getInternalId());
      handlePoolFlags(customizationSettings.reusePreExistingAccounts);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_DOMAIN_ADMIN_ID,
         getInstantCloneEngineDomainAdministrator(customizationSettings));

      // These four fields are cleared first. Any value not supplied again below, including on the
      // early returns, ends up cleared.
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUSTOM_SPEC_NAME,
         null);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUST_POWEROFF_SCRIPT,
         null);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUST_POSTSYNC_SCRIPT,
         null);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.PRIMING_COMPUTER_ACCOUNT,
         null);

      // If no AD site given, clears
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.AD_DOMAIN_SITE, customizationSettings.adSiteName);
      // If field is not given, this should be null
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_ENABLE_SYSPREP_DOMAIN_JOIN, customizationSettings.enableSysprepDomainJoin);
      // If no Customization Script Settings are given, these fields will be cleared.
      Desktop.CustomizationScriptSettings scriptSettings =
         customizationSettings.customizationScriptSettings;
      // Top-level script settings are applied first. Cloneprep scripts below may overwrite them.
      if (scriptSettings != null) {
         setCustomizationScripts(
               scriptSettings.powerOffScriptName,
               scriptSettings.powerOffScriptParameters,
               scriptSettings.postSynchronizationScriptName,
               scriptSettings.postSynchronizationScriptParameters);
      }
      // Any customization type other than "SYS_PREP", null included, is handled as cloneprep.
      if("SYS_PREP".equals(customizationSettings.customizationType)) {
         Desktop.SysprepCustomizationSettings sysprepSettings =
            customizationSettings.sysprepCustomizationSettings;
         if (sysprepSettings == null) {
            // If no settings are given, no values will be stored.
            return;
         }
         CustomizationSpecIdX sysPrepSpecIdX =
            new CustomizationSpecIdX(sysprepSettings.customizationSpec);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUSTOM_SPEC_NAME,
            sysPrepSpecIdX.getInternalId());
      } else {
         Desktop.CloneprepCustomizationSettings cloneprepSettings =
            customizationSettings.cloneprepCustomizationSettings;
         if (cloneprepSettings == null) {
            // If no settings are given, no values will be stored.
            return;
         }
         // Only overwrite the existing customization scripts if the
         // update contains new customization scripts
         if ((scriptSettings == null) || isCloneprepCustomizationScriptUpdated()){
         setCustomizationScripts(
               cloneprepSettings.powerOffScriptName,
               cloneprepSettings.powerOffScriptParameters,
               cloneprepSettings.postSynchronizationScriptName,
               cloneprepSettings.postSynchronizationScriptParameters);
         }
         // A priming account is kept only when pre-existing accounts are reused. This nulls the
         // field on the request object itself.
         if (customizationSettings.reusePreExistingAccounts != true) {
            cloneprepSettings.primingComputerAccount = null;
         }
         // The account is stored only if it passes validation. Otherwise it stays cleared from the
         // reset above.
         if (Util.validatePrimingComputerAccount(cloneprepSettings.primingComputerAccount) == true) {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.PRIMING_COMPUTER_ACCOUNT,
               cloneprepSettings.primingComputerAccount);
         }
      }
   }
}
