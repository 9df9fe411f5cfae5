package com.vmware.daas.cloneprep.service;

/**
 * Each validate overload checks the spec itself for null first, since every later check reads its
 * fields. The connection spec is then checked through the overload matching its type. The name
 * strings appear in fault messages and differ from some field names, e.g. "vcDcMoids".
 */
public class InventoryInputValidator extends ClonePrepInputValidator {

   /**
    * Validates the input spec for inventory root service client operations.
    * @param rootSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryRootSpec rootSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(rootSpec, "InventoryRootSpec");
      validate(rootSpec.vcConnSpec);
   }

   /**
    * Validates the input spec for datacenter service client operations.
    * @param datacenterSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryDatacenterSpec datacenterSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(datacenterSpec, "InventoryDatacenterSpec");
      validate(datacenterSpec.vcConnSpec);
      // An empty or null datacenter list is rejected, so a lookup always names at least one
      // datacenter.
      validateListNotEmpty(datacenterSpec.vcDatacenterMoids, "vcDcMoids");
   }

   /**
    * Validates the input spec for VM folder service client operations.
    * @param vmFolderSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryVmFolderSpec vmFolderSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(vmFolderSpec, "InventoryVmFolderSpec");
      validate(vmFolderSpec.vcConnSpec);
      validateListNotEmpty(vmFolderSpec.vcFolderMoids, "vcFolderMoids");
   }

   /**
    * Validates the input spec for VM service client operations.
    * @param vmSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryVmSpec vmSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(vmSpec, "InventoryVmSpec");
      validate(vmSpec.vcConnSpec);
      validateListNotEmpty(vmSpec.vcVmMoids, "vcVmMoids");
   }

   /**
    * Validates the input spec for Datastore service client operations.
    * @param dsSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryDatastoreSpec dsSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(dsSpec, "InventoryDatastoreSpec");
      validate(dsSpec.vcConnSpec);
      validateListNotEmpty(dsSpec.vcDatastoreMoids, "vcDsMoids");
   }

   /**
    * Validates the input spec for Network service client operations 
    * @param nwSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryNetworkSpec nwSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(nwSpec, "InventoryNetworkSpec");
      validate(nwSpec.vcConnSpec);
      validateListNotEmpty(nwSpec.vcNetworkMoids, "vcNetworkMoids");
   }

   /**
    * Validates the input spec for ComputeResource service client operations 
    * @param crSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryComputeResourceSpec crSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(crSpec, "InventoryComputeResourceSpec");
      validate(crSpec.vcConnSpec);
      validateListNotEmpty(crSpec.vcComputeResourceMoids, "vcComputeResourceMoids");
   }

   /**
    * Validates the input spec for CreateFolder operation 
    * @param fCreateSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryVmFolderCreateSpec fCreateSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(fCreateSpec, "InventoryVmFolderCreateSpec");
      validate(fCreateSpec.vcConnSpec);
      // Both fields are only null-checked here, so an empty folderName gets past this method.
      validateNotNull(fCreateSpec.parentFolderMoid, "parentFolderMoid");
      validateNotNull(fCreateSpec.folderName, "folderName");
   }

   /**
    * Validates the input spec for DeleteFolder operation 
    * @param fDeleteSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryVmFolderDeleteSpec fDeleteSpec) throws ClonePrepInvalidParamFault {
      validateNotNull(fDeleteSpec, "InventoryVmFolderDeleteSpec");
      validate(fDeleteSpec.vcConnSpec);
      // Only the folder to delete is required. No parent or name is checked.
      validateNotNull(fDeleteSpec.folderMoid, "folderMoid");
   }
}
