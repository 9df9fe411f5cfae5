/*
 * Static helpers that assemble the request specs for clone operations from specs the caller
 * already holds. Most builders copy references from their inputs into a fresh spec, and the
 * array-based ones also expand parallel UUID and name arrays into one per-clone entry per index.
 * Single-value overloads wrap their arguments in one-element arrays and delegate. Template specs
 * are rebuilt through getTemplateSpecForVmContainer so that the container name can differ by
 * operation: the internal-VM container for priming and the pool-VM container for resync.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;

import java.util.UUID;

public class CpeUtil {
   /**
    * Joins the fixed "Horizon-" prefix, the pool name and the pool id with hyphens, e.g. ("p",
    * "7") gives "Horizon-p-7".
    */
   public static String getCpePoolContainerName(String poolName, String poolId) {
      return "Horizon-" + poolName + "-" + poolId;
   }

   /**
    * Returns a new spec with the same id, name and container type but the given container name, so
    * the caller's spec is left unchanged.
    */
   public static TemplateSpec getTemplateSpecForVmContainer(TemplateSpec templateSpec, String vmContainerName) {
      TemplateSpec newTemplateSpec = new TemplateSpec();
      newTemplateSpec.id = templateSpec.id;
      newTemplateSpec.name = templateSpec.name;
      newTemplateSpec.vmContainerName = vmContainerName;
      newTemplateSpec.vmContainerType = templateSpec.vmContainerType;
      return newTemplateSpec;
   }

   /**
    * Utility function to generate computer account name for clones
    * 
    * @param poolName Name of the pool
    */
   public static String generateComputerAccountName(String poolName) {
      // Math.abs(Integer.MIN_VALUE) is still negative, so that hash is drawn again to keep a '-'
      // out of the name.
      int uuidHash = UUID.randomUUID().toString().hashCode();
      while (uuidHash == Integer.MIN_VALUE) {
         uuidHash = UUID.randomUUID().toString().hashCode();
      }

      String shortPoolName = poolName;
      // The pool name is cut to the prefix length before the prefix and hash digits are appended.
      if (shortPoolName.length() > CpeConstants.POOL_NAME_PREFIX_LEN) {
         shortPoolName = poolName.substring(0, CpeConstants.POOL_NAME_PREFIX_LEN);
      }

      String computerName = String.format("%s%s%s", CpeConstants.INTERNAL_TEMPLATE_COMPUTER_NAME_PREFIX, shortPoolName, Math.abs(uuidHash));
      // The final cut to the computer-name limit can remove hash digits. A 22-character result
      // keeps only its first 15 characters, so names are not guaranteed to be unique.
      if (computerName.length() > Constants.COMPUTER_NAME_MAX_LEN) {
         computerName = computerName.substring(0, Constants.COMPUTER_NAME_MAX_LEN);
      }

      return computerName;
   }

   /**
    * Unlike the power and delete builders, this stores the arrays without checking for null or
    * matching lengths.
    */
   public static VmInfoSpec buildVmInfoSpec(TemplateSpec templateSpec, String[] vmUUIDs, String[] vmNames) {
      VmInfoSpec infoSpec = new VmInfoSpec();
      infoSpec.templateSpec = templateSpec;
      infoSpec.vmUUIDs = vmUUIDs;
      infoSpec.vmNames = vmNames;
      return infoSpec;
   }

   public static VmInfoSpec buildVmInfoSpec(TemplateSpec templateSpec, String vmUUID, String vmName) {
      // Wraps the single UUID and name in one-element arrays and reuses the array version.
      return buildVmInfoSpec(templateSpec, new String[] { vmUUID }, new String[] { vmName });
   }

   public static ClonePowerSpec buildClonePowerSpec(TemplateSpec templateSpec, String[] vmUUIDs, String[] vmNames) {
      if (vmUUIDs == null || vmNames == null) {
         throw new IllegalArgumentException("vmUUIDs and vmNames cannot be null");
      }

      // UUIDs and names are paired by index below, so the two arrays must have the same length.
      if (vmUUIDs.length != vmNames.length) {
         throw new IllegalArgumentException("Length of vmUUIDs and vmNames must be the same");
      }

      ClonePowerSpec powerSpec = new ClonePowerSpec();
      powerSpec.templateSpec = templateSpec;
      powerSpec.cloneUUIDs = vmUUIDs;
      powerSpec.cloneNames = vmNames;

      // Creates one entry per index, e.g. UUIDs [u1,u2] and names [n1,n2] give entries (u1,n1) and
      // (u2,n2). The original arrays are also stored on the spec.
      powerSpec.singleCloneSpecs = new SingleCloneSpec[vmUUIDs.length];
      for (int i = 0; i < vmUUIDs.length; i++) {
         SingleCloneSpec singleCloneSpec = new SingleCloneSpec();
         singleCloneSpec.cloneUUID = vmUUIDs[i];
         singleCloneSpec.cloneName = vmNames[i];
         powerSpec.singleCloneSpecs[i] = singleCloneSpec;
      }

      return powerSpec;
   }

   public static ClonePowerSpec buildClonePowerSpec(TemplateSpec templateSpec, String vmUUID, String vmName) {
      return buildClonePowerSpec(templateSpec, new String[] { vmUUID }, new String[] { vmName });
   }

   public static CloneDeleteSpec buildCloneDeleteSpec(TemplateSpec templateSpec, String[] vmUUIDs, String[] vmNames) {
      if (vmUUIDs == null || vmNames == null) {
         throw new IllegalArgumentException("vmUUIDs and vmNames cannot be null");
      }

      // Applies the same null and length rules as buildClonePowerSpec for the same index pairing.
      if (vmUUIDs.length != vmNames.length) {
         throw new IllegalArgumentException("Length of vmUUIDs and vmNames must be the same");
      }

      CloneDeleteSpec deleteSpec = new CloneDeleteSpec();
      deleteSpec.templateSpec = templateSpec;
      deleteSpec.cloneUUIDs = vmUUIDs;
      deleteSpec.cloneNames = vmNames;

      deleteSpec.singleCloneSpecs = new SingleCloneSpec[vmUUIDs.length];
      for (int i = 0; i < vmUUIDs.length; i++) {
         SingleCloneSpec singleCloneSpec = new SingleCloneSpec();
         singleCloneSpec.cloneUUID = vmUUIDs[i];
         singleCloneSpec.cloneName = vmNames[i];
         deleteSpec.singleCloneSpecs[i] = singleCloneSpec;
      }

      return deleteSpec;
   }

   public static CloneDeleteSpec buildCloneDeleteSpec(TemplateSpec templateSpec, String vmUUID, String vmName) {
      return buildCloneDeleteSpec(templateSpec, new String[] { vmUUID }, new String[] { vmName });
   }

   /**
    * Builds a single-clone provisioning request for the internal machine of a resource being
    * primed, placed in the internal-VM container.
    */
   public static CloneProvisioningSpec buildCloneProvisioningSpec(ResourcePrimingSpec primingSpec, String machineName) {
      CloneProvisioningSpec provSpec = new CloneProvisioningSpec();

      provSpec.providerConnSpec = primingSpec.providerConnSpec;
      provSpec.masterVmSpec = primingSpec.masterVmSpec;
      provSpec.clusterSpec = primingSpec.clusterSpec;
      provSpec.templateSpec = getTemplateSpecForVmContainer(primingSpec.templateSpec, CpeConstants.CPE_CONTAINER_NAME_FOR_INTERNAL_VM);
      provSpec.networkSpecs = primingSpec.networkSpecs;
      provSpec.useNetworkFromParentImage = primingSpec.useNetworkFromParentImage;
      // Only the first compute override is used, so computeOrideSpecs must have at least one
      // element or indexing fails.
      provSpec.computeOrideSpec = primingSpec.computeOrideSpecs[0];

      // build single clone spec
      provSpec.singleCloneSpecs = new SingleCloneCreationSpec[1];
      SingleCloneCreationSpec singleCloneSpec = new SingleCloneCreationSpec();
      // A non-null machineName replaces the spec's itMachineName. The UUID always comes from
      // itMachineUUID.
      if (machineName != null) {
         singleCloneSpec.cloneName = machineName;
      } else {
         singleCloneSpec.cloneName = primingSpec.itMachineName;
      }
      singleCloneSpec.cloneUUID = primingSpec.itMachineUUID;
      provSpec.singleCloneSpecs[0] = singleCloneSpec;

      return provSpec;
   }

   /**
    * Builds a provisioning request that recreates one clone from a resync spec's new master VM in
    * the pool-VM container. Unlike the priming overload, it sets no provider connection or clone
    * UUID, and it takes its network specs from the single-clone resync entry.
    */
   public static CloneProvisioningSpec buildCloneProvisioningSpec(CloneResyncSpec resyncSpec, SingleCloneResyncSpec singleCloneResyncSpec) {
      CloneProvisioningSpec provSpec = new CloneProvisioningSpec();
      provSpec.masterVmSpec = resyncSpec.newMasterVmSpec;
      provSpec.clusterSpec = resyncSpec.clusterSpec;
      provSpec.templateSpec = getTemplateSpecForVmContainer(resyncSpec.templateSpec, CpeConstants.CPE_CONTAINER_NAME_FOR_POOL_VM);
      provSpec.networkSpecs = resyncSpec.networkSpecs;
      provSpec.useNetworkFromParentImage = resyncSpec.useNetworkFromParentImage;
      provSpec.computeOrideSpec = resyncSpec.computeOrideSpec;

      // build single clone spec
      SingleCloneCreationSpec singleCloneCreationSpec = new SingleCloneCreationSpec();
      singleCloneCreationSpec.cloneName = singleCloneResyncSpec.cloneName;
      singleCloneCreationSpec.networkSpecs = singleCloneResyncSpec.networkSpecs;
      provSpec.singleCloneSpecs = new SingleCloneCreationSpec[] { singleCloneCreationSpec };
      // The vTPM flag is copied only in this overload, so priming requests keep its default.
      provSpec.enableVtpm = resyncSpec.enableVtpm;
      return provSpec;
   }

   /**
    * Describes the internal machine as a template VM under the given container type, with one
    * entry holding its name and UUID.
    */
   public static TemplateVmSpec buildTemplateVmSpecForItVm(ResourcePrimingSpec resourceSpec, TemplateSpec.VmContainerType vmContainerType, boolean isPrime) {
      TemplateVmSpec templateVmSpec = new TemplateVmSpec();
      // if we prime a resource, we will populate the parent source template, if not, it will be null.
      if (isPrime) {
         SourceTemplateSpec parent = new SourceTemplateSpec();
         parent.vmMoId = resourceSpec.masterVmSpec.vmMoId;
         parent.snapshotId = resourceSpec.masterVmSpec.snapshotId;
         templateVmSpec.parent = parent;
      }

      // A fresh spec carries only the id, name and the passed container type, so vmContainerName
      // stays at its default.
      TemplateSpec templateSpec = new TemplateSpec();
      templateSpec.vmContainerType = vmContainerType;
      templateSpec.id = resourceSpec.templateSpec.id;
      templateSpec.name = resourceSpec.templateSpec.name;

      templateVmSpec.templateSpec = templateSpec;
      TemplateVmSpec.SingleTemplateVmSpec singleTemplateVmSpec = new TemplateVmSpec.SingleTemplateVmSpec();
      singleTemplateVmSpec.name = resourceSpec.itMachineName;
      singleTemplateVmSpec.uuid = resourceSpec.itMachineUUID;
      templateVmSpec.singleTemplateVmSpecs = new TemplateVmSpec.SingleTemplateVmSpec[] { singleTemplateVmSpec };

      return templateVmSpec;
   }
}
