/*
 * Checks clone-prep request specs before any work starts, and throws ClonePrepInvalidParamFault
 * with a message naming the first field that fails. Each public validate overload handles one
 * top-level request: it rejects a null root, then hands each sub-spec to a private overload, and
 * those use the small validateXxx primitives. Checks run in a fixed order and stop at the first
 * failure. The out-of-band AD flag in ClonePrepContext decides what is required: the AD connection
 * spec when the flag is off, and parent domain-join info and machine passwords when it is on. The
 * provisioning-limits path alone changes its input, repairing limits and thresholds instead of
 * rejecting them.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.vmware.daas.cloneprep.common.ClonePrepContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Static checks only, with no instance state; each check returns normally on acceptance or throws
 * ClonePrepInvalidParamFault, except validateLimits, which repairs values in place instead.
 */
public class ClonePrepInputValidator {

   /**
    * A null list is reported as "missing" by validateNotNull before isEmpty runs, so null and
    * empty inputs give different messages.
    */
   protected static void validateListNotEmpty(final List<?> objToValidate, final String fieldName)
         throws ClonePrepInvalidParamFault {
      validateNotNull(objToValidate, fieldName);
      if (objToValidate.isEmpty()) {
         String err = fieldName + " is an empty list.";
         throw new ClonePrepInvalidParamFault(err);
      }
   }

   protected static void validateNotNull(final Object objToValidate, final String fieldName)
         throws ClonePrepInvalidParamFault {
      validateNotNullIfRequired(objToValidate, fieldName, true);
   }

   /**
    * When required is false the object is not examined at all, so callers that go on to read its
    * fields must guard those reads with the same flag to avoid dereferencing null.
    */
   protected static void validateNotNullIfRequired(final Object objToValidate, final String fieldName,
         final boolean required) throws ClonePrepInvalidParamFault {
      // If object is not required, accept regardless of whether it's supplied.
      if (!required) {
         return;
      }

      if (objToValidate == null) {
         String err = fieldName + " is missing.";
         throw new ClonePrepInvalidParamFault(err);
      }
   }

   /**
    * Uses the remainder: toValidate 6 with base 4 leaves 2 and throws, while 8 leaves 0 and
    * passes. A base of zero would make % throw ArithmeticException, which is why the
    * ComputeOverrideSpec check calls this only when coresPerSocket > 0.
    */
   protected static void validateMultiple(final int toValidate, final int base, final String fieldName)
         throws ClonePrepInvalidParamFault {
      int remainder = toValidate % base;
      if (remainder != 0) {
         String err = fieldName + " has an invalid value: "
               + toValidate + ". It must be a multiple of " + base;
         throw new ClonePrepInvalidParamFault(err);
      }
   }

   /**
    * The bound is inclusive: a value equal to min passes. The int arguments used by callers widen
    * to long.
    */
   protected static void validateMin(final long toValidate, final long min, final String fieldName)
         throws ClonePrepInvalidParamFault {
      if (toValidate < min) {
         String err = fieldName + " has an invalid value: "
               + toValidate + ". Minimum value = " + min;
         throw new ClonePrepInvalidParamFault(err);
      }
   }

   /**
    * The bound is inclusive: a computer-name length of 15 against max 15 passes, and 16 throws.
    */
   protected static void validateMax(final long toValidate, final long max, final String fieldName)
         throws ClonePrepInvalidParamFault {
      if (toValidate > max) {
         String err = fieldName + " has an invalid value: "
               + toValidate + ". Maximum value = " + max;
         throw new ClonePrepInvalidParamFault(err);
      }
   }

   /**
    * StringUtils.isBlank is true for null, empty and whitespace-only strings, so this check also
    * rejects null, although the message then says "blank" rather than "missing".
    */
   protected static void validateNotBlank(final String toValidate, final String fieldName)
         throws ClonePrepInvalidParamFault {
      if (StringUtils.isBlank(toValidate)) {
         String err = fieldName + " is blank.";
         throw new ClonePrepInvalidParamFault(err);
      }
   }

   /**
    * The root is checked before clientUUID so that reading the field cannot throw
    * NullPointerException.
    */
   public static void validate(final ClonePrepServiceInitSpec initSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(initSpec, "ClonePrepServiceInitSpec");
      validateNotNull(initSpec.clientUUID, "clientUUID");
   }

   /**
    * isUnprime switches two checks: parent domain-join info is checked in full only when priming,
    * and the template spec only when unpriming. The guest customization spec goes to the
    * two-argument GuestCustomizationSpec overload with required false, so it is accepted whether
    * or not it is present.
    */
   public static void validate(final ResourcePrimingSpec primeSpec, final boolean isUnprime)
         throws ClonePrepInvalidParamFault {
      validateNotNull(primeSpec, "ResourcePrimingSpec");

      // Validate sub-specs.
      validate(primeSpec.vcConnSpec);

      validate(primeSpec.adConnSpec);

      if (!isUnprime) {
         // isUnprime is always false inside this branch, so passing it as onlyCheckFqdn asks for
         // the full join-info check, including computer name and machine password.
         validate(primeSpec.parentDjoinInfo, isUnprime);
      }

      validateNotNullIfRequired(primeSpec.guestCustSpec, false);

      validate(primeSpec.masterVmSpec);

      validate(primeSpec.storageSpec);

      validate(primeSpec.computeSpec);

      // The array overload accepts a null array and skips null elements; only non-null overrides
      // are range-checked.
      validate(primeSpec.computeOrideSpecs);

      // Unlike the overrides, the disk array must be non-null, and each element needs a diskType
      // and a delta-disk format.
      validate(primeSpec.cloneDiskSpecs);

      if (isUnprime) {
         // A null templateSpec passes; only an unprime with cleanup set must carry a folder name.
         validate(primeSpec.templateSpec);
      }
   }

   /**
    * Passes isFC false, so the source template must also identify a snapshot by id or by creation
    * time.
    */
   public static void validate(final CloneProvisioningSpec cloneSpec)
         throws ClonePrepInvalidParamFault {
      validate(cloneSpec, false);
   }

   /**
    * isFC true relaxes only the source template check by skipping the snapshot requirement. The
    * folder check runs last, after every sub-spec has passed.
    */
   public static void validate(final CloneProvisioningSpec cloneSpec, final boolean isFC)
         throws ClonePrepInvalidParamFault {
      validateNotNull(cloneSpec, "CloneProvisioningSpec");

      validate(cloneSpec.vcConnSpec);

      validate(cloneSpec.adConnSpec);

      // onlyCheckFqdn is true: a clone needs just the parent's domain FQDN, not its computer name
      // or machine password.
      validate(cloneSpec.parentDjoinInfo, true);

      validateNotNullIfRequired(cloneSpec.guestCustSpec, false);

      validate(cloneSpec.masterVmSpec, isFC);

      validate(cloneSpec.storageSpec);

      validate(cloneSpec.computeSpec);

      validate(cloneSpec.computeOrideSpec);

      // NICs can be null - use the template's.
      validate(cloneSpec.networkSpecs);

      validate(cloneSpec.cloneDiskSpecs);

      // Each single-clone spec needs a name, a UUID and a guest computer name of at most 15
      // characters, plus a machine password in out-of-band mode.
      validate(cloneSpec.singleCloneSpecs);

      // The folder check tests only for null, so a blank folderName with a null folderMoid still
      // passes.
      validateFolder(cloneSpec);
   }

   /**
    * Finalize skips storage, compute, network and disk checks; each single finalize spec needs
    * only a non-null cloneUUID.
    */
   public static void validate(final CloneFinalizeSpec finalizeSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(finalizeSpec, "CloneFinalizeSpec");

      validate(finalizeSpec.vcConnSpec);
      validate(finalizeSpec.adConnSpec);

      validateNotNullIfRequired(finalizeSpec.guestCustSpec, false);

      validate(finalizeSpec.masterVmSpec);

      validate(finalizeSpec.singleCloneSpecs);
   }

   /**
    * Mirrors clone provisioning, but newMasterVmSpec goes through the non-FC overload, so a
    * snapshot is always required, and there is no folder check.
    */
   public static void validate(final CloneResyncSpec resyncSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(resyncSpec, "CloneResyncSpec");

      validate(resyncSpec.vcConnSpec);
      validate(resyncSpec.adConnSpec);

      validate(resyncSpec.parentDjoinInfo, true);

      validateNotNullIfRequired(resyncSpec.guestCustSpec, false);

      validate(resyncSpec.newMasterVmSpec);

      validate(resyncSpec.storageSpec);

      validate(resyncSpec.computeSpec);

      validate(resyncSpec.computeOrideSpec);

      // NICs can be null - use the template's.
      validate(resyncSpec.networkSpecs);

      validate(resyncSpec.diskSpecs);

      validate(resyncSpec.singleCloneSpecs);
   }

   /**
    * Activation needs no AD spec. An empty cloneUUIDs list passes because the loop body never
    * runs; a null list is rejected first.
    */
   public static void validate(final CloneActivationSpec activateSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(activateSpec, "CloneActivationSpec");

      validate(activateSpec.vcConnSpec);

      validateNotNull(activateSpec.cloneUUIDs, "cloneUUIDs");
      for (String uuid : activateSpec.cloneUUIDs) {
         validateNotBlank(uuid, "CloneActivationSpec.cloneUUID");
      }
   }

   /**
    * Applies the same UUID rules as activation and also requires the AD spec unless the operation
    * is out-of-band.
    */
   public static void validate(final CloneDeleteSpec deleteSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(deleteSpec, "CloneDeleteSpec");

      validate(deleteSpec.vcConnSpec);

      validate(deleteSpec.adConnSpec);

      validateNotNull(deleteSpec.cloneUUIDs, "cloneUUIDs");
      for (String uuid : deleteSpec.cloneUUIDs) {
         validateNotBlank(uuid, "CloneDeleteSpec.cloneUUID");
      }

      validateNotNullIfRequired(deleteSpec.guestCustSpec, false);
   }

   public static void validate(final CloneInfoSpec cloneInfoSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(cloneInfoSpec, "CloneInfoSpec");

      validate(cloneInfoSpec.vcConnSpec);

      // templateId is only null-checked, so an empty or blank value passes.
      validateNotNull(cloneInfoSpec.templateId, "templateID");
   }

   /**
    * Validate an incoming ProvisioningLimitsSpec that, at minimum,
    * tells on which VC the API must be called, and normalize its limits
    * and thresholds.
    * @param requestSpec - the incoming ProvisioningLimitsSpec
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(final ProvisioningLimitsSpec requestSpec)
                                throws ClonePrepInvalidParamFault {
      validateNotNull(requestSpec, "ClonePrepProvisionLimitRequestSpec");

      validate(requestSpec.vcConnectionSpec);

      // Runs only after the VC connection check succeeds, so a rejected request is never changed.
      validateLimits(requestSpec);
   }

   /**
    * Repairs values instead of throwing. Example: maxVCProvLimit 0 becomes 20; minClusterProvLimit
    * 0 becomes 1; a minimum of 25 against a maximum of 20 is reset to 1, not clamped to 20.
    */
   private static void validateLimits(ProvisioningLimitsSpec requestSpec) {

      if (requestSpec.maxVCProvLimit < 1) {
         requestSpec.maxVCProvLimit = 20;
      }
      if (requestSpec.minClusterProvLimit < 1) {
         requestSpec.minClusterProvLimit = 1;
      }
      // Compares values already defaulted above: a maximum of 0 becomes 20 first, so a minimum of
      // 25 then exceeds it and drops to 1.
      if (requestSpec.minClusterProvLimit > requestSpec.maxVCProvLimit) {
         requestSpec.minClusterProvLimit = 1;
      }
      // The low threshold is capped at 99 so that low + 1 still fits within the high threshold's
      // ceiling of 100. For example, -1 or 101 hands CPU off to ignoreCPU.
      if (requestSpec.cpuThresholdLo < 0 || requestSpec.cpuThresholdLo > 99 ||
            requestSpec.cpuThresholdHi < 0 || requestSpec.cpuThresholdHi > 100) {
         // Impossible values: ignore CPU in the calculation.
         ProvisioningLimitsCalculator.ignoreCPU(requestSpec);
      } else if ((requestSpec.cpuThresholdHi - requestSpec.cpuThresholdLo) < 1) {
         // Keep the max CPU threshold at least 1 higher than min.
         requestSpec.cpuThresholdHi = requestSpec.cpuThresholdLo + 1;
      }

      // Same rules as for CPU: low 40 and high 40 set high to 41, while high 101 makes memory
      // ignored.
      if (requestSpec.memThresholdLo < 0 || requestSpec.memThresholdLo > 99 ||
            requestSpec.memThresholdHi < 0 || requestSpec.memThresholdHi > 100) {
         // Impossible values: ignore memory in the calculation.
         ProvisioningLimitsCalculator.ignoreMemory(requestSpec);
      } else if ((requestSpec.memThresholdHi - requestSpec.memThresholdLo) < 1) {
         // Keep the max Memory threshold at least 1 higher than min.
         requestSpec.memThresholdHi = requestSpec.memThresholdLo + 1;
      }
   }

   /**
    * Required unless the operation is out-of-band. When it is not required, nothing is examined,
    * so even a supplied spec with missing fields passes.
    */
   private static void validate(final AdConfig.AdConnectionSpec adSpec)
         throws ClonePrepInvalidParamFault {
      // Mandatory for all non-out of band requests.
      boolean required = !ClonePrepContext.get().isOutOfBandAdOperation();
      validateNotNullIfRequired(adSpec, "AdConnectionSpec", required);

      if (required) {
         // adConnId is null-checked first because its fqdn and userName are read next.
         validateNotNull(adSpec.adConnId, "AdConnectionSpec.adConnId");
         validateNotBlank(adSpec.adConnId.fqdn, "AdConnectionSpec.adConnId.fqdn");

         validateNotBlank(
               adSpec.adConnId.userName, "AdConnectionSpec.adConnId.userName");

         validateNotBlank(adSpec.containerPath, "AdConnectionSpec.containerPath");
         validateNotBlank(adSpec.password, "AdConnectionSpec.password");
      }
   }

   /**
    * Required for every request kind that calls it; vcConnId is null-checked before its
    * urlEndPoint and userName are read.
    */
   public static void validate(final VcConfig.VcConnectionSpec vcSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(vcSpec, "VcConnectionSpec");

      validateNotNull(vcSpec.vcConnId, "VcConnectionSpec.vcConnId");
      validateNotBlank(vcSpec.vcConnId.urlEndPoint, "VcConnectionSpec.vcConnId.urlEndPoint");
      validateNotBlank(vcSpec.vcConnId.userName, "VcConnectionSpec.vcConnId.userName");
      validateNotBlank(vcSpec.password, "VcConnectionSpec.password");
   }

   /**
    * Defaults to non-FC, so a snapshot is required.
    */
   private static void validate(final SourceTemplateSpec masterVmSpec)
         throws ClonePrepInvalidParamFault {
      validate(masterVmSpec, false);
   }

   /**
    * The VM identity needs vmMoId or vmInstanceUuid to be non-null; only presence is tested, so a
    * blank id passes.
    */
   private static void validate(final SourceTemplateSpec masterVmSpec, final boolean isFC)
         throws ClonePrepInvalidParamFault {
      validateNotNull(masterVmSpec, "SourceTemplateSpec");

      boolean isVmMoIdSupplied = (masterVmSpec.vmMoId != null);
      boolean isVmInstanceUuidSupplied = (masterVmSpec.vmInstanceUuid != null);

      if (!isVmMoIdSupplied && !isVmInstanceUuidSupplied) {
         String msg = "SourceTemplateSpec vmMoId or vmInstanceUuid must be supplied.";
         throw new ClonePrepInvalidParamFault(msg);
      }

      if (!isFC) {
         // At least one of the two must be supplied.
         boolean isSsSnapshotIdSupplied = (masterVmSpec.snapshotId != null);
         // A creation time of zero or less counts as not supplied.
         boolean isSsCreationTimeSupplied = (masterVmSpec.snapshotCreateTime > 0);

         if (!isSsSnapshotIdSupplied && !isSsCreationTimeSupplied) {
            String msg = "SourceTemplateSpec snapshotMoId or creation time must be supplied.";
            throw new ClonePrepInvalidParamFault(msg);
         }

         // Example: snapshotId " " with creation time 5 fails here, even though the creation time
         // alone would have been enough.
         if (isSsSnapshotIdSupplied) {
            validateNotBlank(masterVmSpec.snapshotId, "SourceTemplateSpec.snapshotId");
         }
      }

      // Calling equalsIgnoreCase on the literal treats a null customizationType as not sysprep,
      // without a NullPointerException.
      boolean isCustTypeSysprep = "sysprep".equalsIgnoreCase(masterVmSpec.customizationType);
      boolean isCustSpecSupplied = (masterVmSpec.customizationSpecName != null);

      // Required for sysprep.
      if (isCustTypeSysprep && !isCustSpecSupplied) {
         String msg = "SourceTemplateSpec CustomizationSpec must be supplied for sysprep.";
         throw new ClonePrepInvalidParamFault(msg);
      }
   }

   /**
    * The clone UUID list must be non-null and each entry non-blank; an empty list passes.
    */
   public static void validate(final TagResourcesSpec tagResourcesSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(tagResourcesSpec, "TagResourcesSpec");

      validate(tagResourcesSpec.vcSpec);

      validateNotNull(tagResourcesSpec.cloneUuids, "TagResourcesSpec.cloneUuids");
      for (String cloneUuid : tagResourcesSpec.cloneUuids) {
         validateNotBlank(cloneUuid, "TagResourcesSpec.cloneUuid");
      }

      validate(tagResourcesSpec.catSpec);

      validate(tagResourcesSpec.tagSpec);
   }

   private static void validate(final TaggingSpec.CategorySpec categorySpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(categorySpec, "CategorySpec");
      // The null check runs before the blank check so that null reads "is missing" and an empty
      // name reads "is blank".
      validateNotNull(categorySpec.categoryName, "CategorySpec.categoryName");
      validateNotBlank(categorySpec.categoryName, "CategorySpec.categoryName");
   }

   private static void validate(final TaggingSpec.TagSpec tagSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(tagSpec, "TagSpec");
      validateNotNull(tagSpec.tagName, "TagSpec.tagName");
      validateNotBlank(tagSpec.tagName, "TagSpec.tagName");
   }

   private static void validate(final ResourceInfo.ComputeSpec computeSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(computeSpec, "ComputeSpec");

      // isBlank also covers a null resourcePoolMoId.
      validateNotBlank(computeSpec.resourcePoolMoId, "ComputeSpec.resourcePoolMoId");
   }

   private static void validate(final ResourceInfo.StorageSpec storageSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(storageSpec, "StorageSpec");

      // The datastore list must be non-null, and each entry non-blank; an empty list passes.
      validateNotNull(storageSpec.cloneDatastoreMoIds, "StorageSpec.cloneDatastoreMoIds");
      for (String dsMoId : storageSpec.cloneDatastoreMoIds) {
         validateNotBlank(dsMoId, "StorageSpec.cloneDatastoreMoId");
      }
   }

   private static void validate(final ComputeOverrideSpec[] computeOrideSpecs)
         throws ClonePrepInvalidParamFault {
      if (computeOrideSpecs != null) {
         for (ComputeOverrideSpec computeOrideSpec : computeOrideSpecs) {
            validate(computeOrideSpec);
         }
      }
   }

   /**
    * A null override is skipped. Otherwise memory and CPU count must be at least 1, and a positive
    * coresPerSocket must divide numCPU: 6 CPUs with 4 cores per socket fails, 8 passes. A
    * coresPerSocket of zero or less skips the divisibility check.
    */
   private static void validate(final ComputeOverrideSpec computeOrideSpec)
         throws ClonePrepInvalidParamFault {
      if (computeOrideSpec != null) {
         validateMin(computeOrideSpec.memoryInMB, 1, "ComputeOverrideSpec.memoryInMB");
         validateMin(computeOrideSpec.numCPU, 1, "ComputeOverrideSpec.numCPU");
         if (computeOrideSpec.coresPerSocket > 0) {
            validateMultiple(computeOrideSpec.numCPU, computeOrideSpec.coresPerSocket,
               "ComputeOverrideSpec.numCPU");
         }
      }
   }

   private static void validate(final ProvisioningDiskSpec[] diskSpecs)
         throws ClonePrepInvalidParamFault {
      // The array must be non-null, and an empty array passes; each element is checked by the
      // single-disk overload.
      validateNotNull(diskSpecs, "ProvisioningDiskSpec array");
      for (ProvisioningDiskSpec diskSpec : diskSpecs) {
         validate(diskSpec);
      }
   }

   private static void validate(final ProvisioningDiskSpec diskSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(diskSpec, "ProvisioningDiskSpec");

      validateNotNull(diskSpec.diskType, "ProvisioningDiskSpec.diskType");

      // The delta-disk format object and its deltaDiskFormat field must both be non-null.
      validate(diskSpec.deltaDiskFormat);
   }

   private static void validate(final DiskInfo.DeltaDiskFormatInfo disFormat)
         throws ClonePrepInvalidParamFault {
      validateNotNull(disFormat, "DeltaDiskFormatInfo");

      validateNotNull(disFormat.deltaDiskFormat,
            "DeltaDiskFormatInfo.diskType.deltaDiskFormat");
   }

   private static void validate(final ResourceInfo.NetworkSpec[] networkSpecs)
         throws ClonePrepInvalidParamFault {
      // Can be null - use the template's NICs.
      if (networkSpecs != null) {
         for (ResourceInfo.NetworkSpec networkSpec : networkSpecs) {
            validate(networkSpec);
         }
      }
   }

   /**
    * Each non-null spec needs networkMoId or nic; whichever is supplied must be non-blank, and
    * both may be supplied.
    */
   private static void validate(final ResourceInfo.NetworkSpec networkSpec)
         throws ClonePrepInvalidParamFault {
      // Null allowed.
      if (networkSpec != null) {
         boolean isMoIdSupplied = (networkSpec.networkMoId != null);
         boolean isNicSupplied = (networkSpec.nic != null);

         // At least one of the two must be supplied.
         if (!isMoIdSupplied && !isNicSupplied) {
            String msg = "NetworkSpec networkMoId or nic time must be supplied.";
            throw new ClonePrepInvalidParamFault(msg);
         }

         if (isMoIdSupplied) {
            validateNotBlank(networkSpec.networkMoId, "NetworkSpec.networkMoId");
         }

         if (isNicSupplied) {
            validateNotBlank(networkSpec.nic, "NetworkSpec.nic");
         }
      }
   }

   /**
    * Required only for out-of-band requests, the opposite of the AD connection spec. When it is
    * not required, nothing is checked even if the info is supplied. onlyCheckFqdn limits the check
    * to the FQDN.
    */
   private static void validate(final ParentDomainJoinInfo djoinInfo, final boolean onlyCheckFqdn)
         throws ClonePrepInvalidParamFault {
      // The field is required only for out-of-band requests.
      boolean required = ClonePrepContext.get().isOutOfBandAdOperation();
      validateNotNullIfRequired(djoinInfo, "ParentDomainJoinInfo", required);

      if (required) {
         validateNotBlank(djoinInfo.fqdn, "ParentDomainJoinInfo.fqdn");

         if (!onlyCheckFqdn) {
            // The non-blank check comes first so that length() below never runs on a null name.
            validateNotBlank(djoinInfo.computerName, "ParentDomainJoinInfo.computerName");
             // Computer name may be at most 15 characters long
             validateMax(djoinInfo.computerName.length(), 15,
                 "ParentDomainJoinInfo.computerName length");

             validateNotBlank(djoinInfo.machinePassword, "ParentDomainJoinInfo.machinePassword");
         }
      }
   }

   public static void validate(final TemplateSpec templateSpec)
         throws ClonePrepInvalidParamFault {
      if (templateSpec != null) {
         // The folder name is needed only when unprimeCleanup is set; a blank name without cleanup
         // passes.
         if (templateSpec.unprimeCleanup && StringUtils.isBlank(templateSpec.folderName)) {
            String msg = "FolderName must be supplied for cleanup.";
            throw new ClonePrepInvalidParamFault(msg);
         }
      }
   }

   private static void validate(final SingleCloneCreationSpec[] singleCloneCreateSpecs)
         throws ClonePrepInvalidParamFault {
      // The array must be non-null and each element non-null; an empty array passes.
      validateNotNull(singleCloneCreateSpecs, "SingleCloneCreationSpec array");
      for (SingleCloneCreationSpec singleCloneSpec : singleCloneCreateSpecs) {
         validate(singleCloneSpec);
      }
   }

   private static void validate(final SingleCloneCreationSpec singleCloneCreateSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(singleCloneCreateSpec, "SingleCloneCreationSpec");

      validateNotBlank(singleCloneCreateSpec.cloneName, "SingleCloneCreationSpec.cloneName");

      validateNotBlank(singleCloneCreateSpec.cloneUUID, "SingleCloneCreationSpec.cloneUUID");

      // The non-blank check guards the length() call below; a 16-character name fails the limit of
      // 15.
      validateNotBlank(singleCloneCreateSpec.guestComputerName,
            "SingleCloneCreationSpec.guestComputerName");
      // Computer name may be at most 15 characters long
      validateMax(singleCloneCreateSpec.guestComputerName.length(), 15,
          "SingleCloneCreationSpec.guestComputerName length");

      // The field is required only for out-of-band requests.
      boolean passwordRequired = ClonePrepContext.get().isOutOfBandAdOperation();
      if (passwordRequired) {
         validateNotBlank(singleCloneCreateSpec.machinePassword,
               "SingleCloneCreationSpec.machinePassword");
      }
   }

   private static void validate(final SingleCloneFinalizeSpec[] singleCloneFinalizeSpecs)
         throws ClonePrepInvalidParamFault {
      // Elements need only a non-null cloneUUID, so a blank UUID passes here.
      validateNotNull(singleCloneFinalizeSpecs, "singleCloneFinalizeSpec array");
      for (SingleCloneFinalizeSpec singleCloneFinalizeSpec : singleCloneFinalizeSpecs) {
         validate(singleCloneFinalizeSpec);
      }
   }

   private static void validate(final SingleCloneFinalizeSpec singleCloneFinalizeSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(singleCloneFinalizeSpec, "singleCloneFinalizeSpec");

      validateNotNull(singleCloneFinalizeSpec.cloneUUID, "singleCloneFinalizeSpec.cloneUUID");
   }

   private static void validate(final SingleCloneResyncSpec[] singleCloneResyncSpecs)
         throws ClonePrepInvalidParamFault {
      validateNotNull(singleCloneResyncSpecs, "SingleCloneResyncSpec array");
      for (SingleCloneResyncSpec singleCloneResyncSpec : singleCloneResyncSpecs) {
         validate(singleCloneResyncSpec);
      }
   }

   private static void validate(final SingleCloneResyncSpec singleCloneResyncSpec)
         throws ClonePrepInvalidParamFault {
      validateNotNull(singleCloneResyncSpec, "SingleCloneResyncSpec");

      // Only presence is tested, so a blank cloneUUID passes; the machine password is checked only
      // in out-of-band mode.
      validateNotNull(singleCloneResyncSpec.cloneUUID, "SingleCloneResyncSpec.cloneUUID");

      // The field is required only for out-of-band requests.
      boolean passwordRequired = ClonePrepContext.get().isOutOfBandAdOperation();
      if (passwordRequired) {
         validateNotBlank(singleCloneResyncSpec.machinePassword,
               "SingleCloneResyncSpec.machinePassword");
      }
   }

   /**
    * Only the CloneSpec folder fields are read, and either one being non-null is enough.
    */
   private static void validateFolder(final CloneSpec cloneSpec)
         throws ClonePrepInvalidParamFault {
      if (cloneSpec.folderMoid == null && cloneSpec.folderName == null) {
         throw new ClonePrepInvalidParamFault("Must have folder Moid or folder Name");
      }
   }

   /**
    * Chosen over the generic three-argument check whenever the call passes two arguments with a
    * GuestCustomizationSpec. With required false it returns without looking at the spec; with true
    * it needs the spec, its custType and its joinType to be non-null.
    */
   private static void validateNotNullIfRequired(final GuestCustomizationSpec guestCustSpec,
         final boolean required) throws ClonePrepInvalidParamFault {
      if (!required) {
         return;
      }

      validateNotNull(guestCustSpec, "GuestCustomizationSpec");

      validateNotNull(guestCustSpec.custType, "CloneCustomizationType");
      validateNotNull(guestCustSpec.joinType, "DomainJoinType");
   }
}
