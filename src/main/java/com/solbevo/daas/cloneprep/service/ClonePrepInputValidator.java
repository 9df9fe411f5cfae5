/*
 * Static checks for each request spec of the clone preparation service, each stopping at the first
 * bad field with a ClonePrepInvalidParamFault whose message names that field. Public entry points,
 * one per request type, hand nested specs to overloaded validators. Those in turn rest on a few
 * primitive helpers for null, blank, empty, min, max and multiple-of checks. Whether AD details,
 * domain-join info and machine passwords are demanded depends on the out-of-band AD flag read from
 * ClonePrepContext. The provisioning-limits entry point also rewrites out-of-range values in place
 * instead of rejecting them.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.solbevo.daas.cloneprep.common.ClonePrepContext;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state; every method is static, so the only inputs are the spec passed in and the flag
 * read from ClonePrepContext.
 */
public class ClonePrepInputValidator {

    /**
     * Runs the null check first, so a null list gets the "is missing" message and only a non-null
     * empty list gets "is an empty list".
     */
    protected static void validateListNotEmpty(List<?> objToValidate, String fieldName) throws ClonePrepInvalidParamFault {
        validateNotNull(objToValidate, fieldName);
        if (objToValidate.isEmpty()) {
            throw new ClonePrepInvalidParamFault(fieldName + " is an empty list.");
        }
    }

    protected static void validateNotNull(Object objToValidate, String fieldName) throws ClonePrepInvalidParamFault {
        validateNotNullIfRequired(objToValidate, fieldName, true);
    }

    /**
     * Returns at once when required is false, so an optional value passes whether or not it is
     * null; when required, only null fails.
     */
    protected static void validateNotNullIfRequired(Object objToValidate, String fieldName, boolean required) throws ClonePrepInvalidParamFault {
        if (!required) {
            return;
        }
        if (objToValidate == null) {
            throw new ClonePrepInvalidParamFault(fieldName + " is missing.");
        }
    }

    /**
     * Uses the remainder of integer division, so with base 4 a value of 8 passes and 6 fails (6 %
     * 4 = 2); a base of 0 would throw ArithmeticException, which is why callers guard it.
     */
    protected static void validateMultiple(int toValidate, int base, String fieldName) throws ClonePrepInvalidParamFault {
        final int remainder = toValidate % base;
        if (remainder != 0) {
            throw new ClonePrepInvalidParamFault(
                    fieldName + " has an invalid value: " + toValidate + ". It must be a multiple of " + base);
        }
    }

    /**
     * Takes longs so int fields widen without loss; the bound is inclusive, so a value equal to
     * min passes.
     */
    protected static void validateMin(long toValidate, long min, String fieldName) throws ClonePrepInvalidParamFault {
        if (toValidate < min) {
            throw new ClonePrepInvalidParamFault(
                    fieldName + " has an invalid value: " + toValidate + ". Minimum value = " + min);
        }
    }

    /**
     * Inclusive upper bound: with max 15, a length of 15 passes and 16 fails.
     */
    protected static void validateMax(long toValidate, long max, String fieldName) throws ClonePrepInvalidParamFault {
        if (toValidate > max) {
            throw new ClonePrepInvalidParamFault(
                    fieldName + " has an invalid value: " + toValidate + ". Maximum value = " + max);
        }
    }

    /**
     * StringUtils.isBlank treats null, empty and whitespace-only strings alike, so this also
     * rejects null with the "is blank" message.
     */
    protected static void validateNotBlank(String toValidate, String fieldName) throws ClonePrepInvalidParamFault {
        if (StringUtils.isBlank(toValidate)) {
            throw new ClonePrepInvalidParamFault(fieldName + " is blank.");
        }
    }

    public static void validate(ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(initSpec, "ClonePrepServiceInitSpec");
        validateNotNull(initSpec.clientUUID, "clientUUID");
    }

    /**
     * Chooses the prime or unprime rule set after its own null check; both branches repeat the
     * null check because they are also public.
     */
    public static void validate(ResourcePrimingSpec primeSpec, boolean isUnprime) throws ClonePrepInvalidParamFault {
        validateNotNull(primeSpec, "ResourcePrimingSpec");
        if (isUnprime) {
            validateForUnprime(primeSpec);
        } else {
            validateForPrime(primeSpec);
        }
    }

    /**
     * Prime checks the parent domain-join info with full checks (onlyCheckFqdn false) but does not
     * look at templateSpec; the order of calls sets which fault surfaces first when several fields
     * are bad.
     */
    public static void validateForPrime(ResourcePrimingSpec primeSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(primeSpec, "ResourcePrimingSpec");
        validate(primeSpec.vcConnSpec);
        validate(primeSpec.adConnSpec);
        validate(primeSpec.parentDjoinInfo, false);
        validateNotNullIfRequired(primeSpec.guestCustSpec, false);
        validate(primeSpec.storageSpec);
        validate(primeSpec.computeSpec);
        validate(primeSpec.cloneDiskSpecs);
        validate(primeSpec.masterVmSpec);
        validate(primeSpec.computeOrideSpecs);
    }

    /**
     * Unprime skips the parent domain-join info and adds the template spec check, which only
     * demands a folder name when cleanup is requested.
     */
    public static void validateForUnprime(ResourcePrimingSpec primeSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(primeSpec, "ResourcePrimingSpec");
        validate(primeSpec.vcConnSpec);
        validate(primeSpec.adConnSpec);
        validateNotNullIfRequired(primeSpec.guestCustSpec, false);
        validate(primeSpec.storageSpec);
        validate(primeSpec.computeSpec);
        validate(primeSpec.cloneDiskSpecs);
        validate(primeSpec.masterVmSpec);
        validate(primeSpec.computeOrideSpecs);
        validate(primeSpec.templateSpec);
    }

    /**
     * Treats the request as not FC, so the source template must name a snapshot.
     */
    public static void validate(CloneProvisioningSpec cloneSpec) throws ClonePrepInvalidParamFault {
        validate(cloneSpec, false);
    }

    /**
     * isFC is passed only to the source template check, where it drops the snapshot requirement;
     * the folder check runs last, after every nested spec has passed.
     */
    public static void validate(CloneProvisioningSpec cloneSpec, boolean isFC) throws ClonePrepInvalidParamFault {
        validateNotNull(cloneSpec, "CloneProvisioningSpec");
        validate(cloneSpec.vcConnSpec);
        validate(cloneSpec.adConnSpec);
        validate(cloneSpec.parentDjoinInfo, true);
        validateNotNullIfRequired(cloneSpec.guestCustSpec, false);
        validate(cloneSpec.storageSpec);
        validate(cloneSpec.cloneDiskSpecs);
        validate(cloneSpec.masterVmSpec, isFC);
        validate(cloneSpec.computeSpec);
        validate(cloneSpec.computeOrideSpec);
        validate(cloneSpec.networkSpecs);
        validate(cloneSpec.singleCloneSpecs);
        validateFolder(cloneSpec);
    }

    /**
     * Finalize needs no storage, compute or network specs, only connections, the source template
     * and one finalize entry per clone.
     */
    public static void validate(CloneFinalizeSpec finalizeSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(finalizeSpec, "CloneFinalizeSpec");
        validate(finalizeSpec.vcConnSpec);
        validateNotNullIfRequired(finalizeSpec.guestCustSpec, false);
        validate(finalizeSpec.masterVmSpec);
        validate(finalizeSpec.adConnSpec);
        validate(finalizeSpec.singleCloneSpecs);
    }

    /**
     * Validates newMasterVmSpec through the non-FC path, so a snapshot id or creation time is
     * required here too.
     */
    public static void validate(CloneResyncSpec resyncSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(resyncSpec, "CloneResyncSpec");
        validate(resyncSpec.vcConnSpec);
        validate(resyncSpec.adConnSpec);
        validate(resyncSpec.parentDjoinInfo, true);
        validateNotNullIfRequired(resyncSpec.guestCustSpec, false);
        validate(resyncSpec.newMasterVmSpec);
        validate(resyncSpec.storageSpec);
        validate(resyncSpec.computeSpec);
        validate(resyncSpec.computeOrideSpec);
        validate(resyncSpec.networkSpecs);
        validate(resyncSpec.diskSpecs);
        validate(resyncSpec.singleCloneSpecs);
    }

    /**
     * A null UUID array fails as missing, but an empty array passes since the loop then never
     * runs.
     */
    public static void validate(CloneActivationSpec activateSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(activateSpec, "CloneActivationSpec");
        validate(activateSpec.vcConnSpec);
        validateNotNull(activateSpec.cloneUUIDs, "cloneUUIDs");
        for (String uuid : activateSpec.cloneUUIDs) {
            validateNotBlank(uuid, "CloneActivationSpec.cloneUUID");
        }
    }

    /**
     * Same UUID rules as activation, plus the AD connection check.
     */
    public static void validate(CloneDeleteSpec deleteSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(deleteSpec, "CloneDeleteSpec");
        validate(deleteSpec.vcConnSpec);
        validate(deleteSpec.adConnSpec);
        validateNotNull(deleteSpec.cloneUUIDs, "cloneUUIDs");
        for (String uuid : deleteSpec.cloneUUIDs) {
            validateNotBlank(uuid, "CloneDeleteSpec.cloneUUID");
        }
        validateNotNullIfRequired(deleteSpec.guestCustSpec, false);
    }

    public static void validate(CloneInfoSpec cloneInfoSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(cloneInfoSpec, "CloneInfoSpec");
        validate(cloneInfoSpec.vcConnSpec);
        validateNotNull(cloneInfoSpec.templateId, "templateID");
    }

    /**
     * Besides checking, this normalizes the limits in place, so callers see the adjusted values in
     * the same spec object afterwards.
     */
    public static void validate(ProvisioningLimitsSpec requestSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(requestSpec, "ClonePrepProvisionLimitRequestSpec");
        validate(requestSpec.vcConnectionSpec);
        validateLimits(requestSpec);
    }

    /**
     * Repairs values instead of throwing, hence no checked exception. Example: maxVCProvLimit 0
     * becomes 20; then minClusterProvLimit 25 exceeds 20 and is reset to 1. The order matters: the
     * max default must be applied before the min is compared with it.
     */
    private static void validateLimits(ProvisioningLimitsSpec requestSpec) {
        if (requestSpec.maxVCProvLimit < 1) {
            requestSpec.maxVCProvLimit = 20;
        }
        if (requestSpec.minClusterProvLimit < 1) {
            requestSpec.minClusterProvLimit = 1;
        }
        if (requestSpec.minClusterProvLimit > requestSpec.maxVCProvLimit) {
            requestSpec.minClusterProvLimit = 1;
        }
        // Out-of-range thresholds disable the check; otherwise keep high at least 1 above low.
        if (requestSpec.cpuThresholdLo < 0 || requestSpec.cpuThresholdLo > 99 || requestSpec.cpuThresholdHi < 0 || requestSpec.cpuThresholdHi > 100) {
            // Either CPU threshold out of range hands the spec to
            // ProvisioningLimitsCalculator.ignoreCPU instead of adjusting it.
            ProvisioningLimitsCalculator.ignoreCPU(requestSpec);
        } else if (requestSpec.cpuThresholdHi - requestSpec.cpuThresholdLo < 1) {
            // Example: low 80 and high 80 give a difference of 0, so high becomes 81; low 99 and
            // high 100 are left as they are.
            requestSpec.cpuThresholdHi = requestSpec.cpuThresholdLo + 1;
        }
        if (requestSpec.memThresholdLo < 0 || requestSpec.memThresholdLo > 99 || requestSpec.memThresholdHi < 0 || requestSpec.memThresholdHi > 100) {
            // Same rule for memory as for CPU: low must lie in 0..99 and high in 0..100, else the
            // memory check is handed to ignoreMemory.
            ProvisioningLimitsCalculator.ignoreMemory(requestSpec);
        } else if (requestSpec.memThresholdHi - requestSpec.memThresholdLo < 1) {
            requestSpec.memThresholdHi = requestSpec.memThresholdLo + 1;
        }
    }

    /**
     * The AD connection is required only when the context does not mark the operation as
     * out-of-band AD; when not required, a null or incomplete spec passes untouched.
     */
    protected static void validate(AdConfig.AdConnectionSpec adSpec) throws ClonePrepInvalidParamFault {
        boolean required = !ClonePrepContext.get().isOutOfBandAdOperation();
        validateNotNullIfRequired(adSpec, "AdConnectionSpec", required);
        if (required) {
            // adConnId is checked for null before its fields are read, which keeps the blank
            // checks below from dereferencing null.
            validateNotNull(adSpec.adConnId, "AdConnectionSpec.adConnId");
            validateNotBlank(adSpec.adConnId.fqdn, "AdConnectionSpec.adConnId.fqdn");
            validateNotBlank(adSpec.adConnId.userName, "AdConnectionSpec.adConnId.userName");
            validateNotBlank(adSpec.containerPath, "AdConnectionSpec.containerPath");
            validateNotBlank(adSpec.password, "AdConnectionSpec.password");
        }
    }

    /**
     * Always required, unlike the AD connection; the id object is checked for null before its
     * endpoint and user name.
     */
    public static void validate(VcConfig.VcConnectionSpec vcSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(vcSpec, "VcConnectionSpec");
        validateNotNull(vcSpec.vcConnId, "VcConnectionSpec.vcConnId");
        validateNotBlank(vcSpec.vcConnId.urlEndPoint, "VcConnectionSpec.vcConnId.urlEndPoint");
        validateNotBlank(vcSpec.vcConnId.userName, "VcConnectionSpec.vcConnId.userName");
        validateNotBlank(vcSpec.password, "VcConnectionSpec.password");
    }

    /**
     * Both providerConnId and providerType must be non-null before the id's endpoint and user name
     * are checked for blanks.
     */
    public static void validate(ProviderConfig.ProviderConnectionSpec providerSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(providerSpec, "ProviderConnectionSpec");
        validateNotNull(providerSpec.providerConnId, "ProviderConnectionSpec.providerConnId");
        validateNotNull(providerSpec.providerType, "ProviderConnectionSpec.providerType");
        validateNotBlank(providerSpec.providerConnId.urlEndPoint, "ProviderConnectionSpec.providerConnId.urlEndPoint");
        validateNotBlank(providerSpec.providerConnId.userName, "ProviderConnectionSpec.providerConnId.userName");
        validateNotBlank(providerSpec.password, "ProviderConnectionSpec.password");
    }

    private static void validate(SourceTemplateSpec masterVmSpec) throws ClonePrepInvalidParamFault {
        validate(masterVmSpec, false);
    }

    /**
     * The VM may be identified by vmMoId or vmInstanceUuid; either alone is enough. Unless isFC, a
     * snapshot must also be identified, by snapshotId or a creation time above 0.
     */
    private static void validate(SourceTemplateSpec masterVmSpec, boolean isFC) throws ClonePrepInvalidParamFault {
        validateNotNull(masterVmSpec, "SourceTemplateSpec");

        boolean isVmMoIdSupplied = masterVmSpec.vmMoId != null;
        boolean isVmInstanceUuidSupplied = masterVmSpec.vmInstanceUuid != null;
        if (!isVmMoIdSupplied && !isVmInstanceUuidSupplied) {
            throw new ClonePrepInvalidParamFault("SourceTemplateSpec vmMoId or vmInstanceUuid must be supplied.");
        }

        if (!isFC) {
            boolean isSsSnapshotIdSupplied = masterVmSpec.snapshotId != null;
            // A creation time of 0 or less counts as absent, so a snapshotId of null with time 0
            // fails.
            boolean isSsCreationTimeSupplied = masterVmSpec.snapshotCreateTime > 0;
            if (!isSsSnapshotIdSupplied && !isSsCreationTimeSupplied) {
                throw new ClonePrepInvalidParamFault("SourceTemplateSpec snapshotMoId or creation time must be supplied.");
            }
            // A snapshotId that is present but blank still fails, even when a creation time was
            // given.
            if (isSsSnapshotIdSupplied) {
                validateNotBlank(masterVmSpec.snapshotId, "SourceTemplateSpec.snapshotId");
            }
        }

        // The comparison ignores case, so "SysPrep" counts; any other or null type needs no
        // customization spec name.
        boolean isCustTypeSysprep = "sysprep".equalsIgnoreCase(masterVmSpec.customizationType);
        boolean isCustSpecSupplied = (masterVmSpec.customizationSpecName != null);
        if (isCustTypeSysprep && !isCustSpecSupplied) {
            throw new ClonePrepInvalidParamFault("SourceTemplateSpec CustomizationSpec must be supplied for sysprep.");
        }
    }

    /**
     * Uses the VC connection and needs non-blank clone UUIDs, a category and a tag; an empty UUID
     * array passes.
     */
    public static void validate(TagResourcesSpec tagResourcesSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(tagResourcesSpec, "TagResourcesSpec");
        validate(tagResourcesSpec.vcSpec);
        validateNotNull(tagResourcesSpec.cloneUuids, "TagResourcesSpec.cloneUuids");
        for (String cloneUuid : tagResourcesSpec.cloneUuids) {
            validateNotBlank(cloneUuid, "TagResourcesSpec.cloneUuid");
        }
        validate(tagResourcesSpec.catSpec);
        validate(tagResourcesSpec.tagSpec);
    }

    private static void validate(TaggingSpec.CategorySpec categorySpec) throws ClonePrepInvalidParamFault {
        validateNotNull(categorySpec, "CategorySpec");
        // The null check comes first so a missing name reports "is missing" rather than "is
        // blank".
        validateNotNull(categorySpec.categoryName, "CategorySpec.categoryName");
        validateNotBlank(categorySpec.categoryName, "CategorySpec.categoryName");
    }

    private static void validate(TaggingSpec.TagSpec tagSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(tagSpec, "TagSpec");
        validateNotNull(tagSpec.tagName, "TagSpec.tagName");
        validateNotBlank(tagSpec.tagName, "TagSpec.tagName");
    }


    private static void validate(ResourceInfo.ComputeSpec computeSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(computeSpec, "ComputeSpec");
        validateNotBlank(computeSpec.resourcePoolMoId, "ComputeSpec.resourcePoolMoId");
    }

    /**
     * A null datastore array fails, but an empty array passes since the loop never runs.
     */
    private static void validate(ResourceInfo.StorageSpec storageSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(storageSpec, "StorageSpec");
        validateNotNull(storageSpec.cloneDatastoreMoIds, "StorageSpec.cloneDatastoreMoIds");
        for (String dsMoId : storageSpec.cloneDatastoreMoIds) {
            validateNotBlank(dsMoId, "StorageSpec.cloneDatastoreMoId");
        }
    }

    /**
     * A null override array is accepted, and so is each null element inside it.
     */
    private static void validate(ComputeOverrideSpec[] computeOrideSpecs) throws ClonePrepInvalidParamFault {
        if (computeOrideSpecs != null) {
            for (ComputeOverrideSpec computeOrideSpec : computeOrideSpecs) {
                validate(computeOrideSpec);
            }
        }
    }

    /**
     * Memory and CPU count must be at least 1; the multiple check runs only when coresPerSocket is
     * positive, which also avoids a modulo by zero. Example: 8 CPUs with 4 cores per socket
     * passes, 6 fails.
     */
    private static void validate(ComputeOverrideSpec computeOrideSpec) throws ClonePrepInvalidParamFault {
        if (computeOrideSpec != null) {
            validateMin(computeOrideSpec.memoryInMB, 1, "ComputeOverrideSpec.memoryInMB");
            validateMin(computeOrideSpec.numCPU, 1, "ComputeOverrideSpec.numCPU");
            if (computeOrideSpec.coresPerSocket > 0) {
                validateMultiple(computeOrideSpec.numCPU, computeOrideSpec.coresPerSocket, "ComputeOverrideSpec.numCPU");
            }
        }
    }

    /**
     * Unlike the override and network arrays, the disk array itself must be present, and every
     * element is checked.
     */
    private static void validate(ProvisioningDiskSpec[] diskSpecs) throws ClonePrepInvalidParamFault {
        validateNotNull(diskSpecs, "ProvisioningDiskSpec array");
        for (ProvisioningDiskSpec diskSpec : diskSpecs) {
            validate(diskSpec);
        }
    }

    /**
     * Each disk needs a type and a delta disk format object whose own format field is set.
     */
    private static void validate(ProvisioningDiskSpec diskSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(diskSpec, "ProvisioningDiskSpec");
        validateNotNull(diskSpec.diskType, "ProvisioningDiskSpec.diskType");
        validate(diskSpec.deltaDiskFormat);
    }

    private static void validate(DiskInfo.DeltaDiskFormatInfo disFormat) throws ClonePrepInvalidParamFault {
        validateNotNull(disFormat, "DeltaDiskFormatInfo");
        validateNotNull(disFormat.deltaDiskFormat, "DeltaDiskFormatInfo.diskType.deltaDiskFormat");
    }

    /**
     * A null network array is accepted, as is each null element.
     */
    private static void validate(ResourceInfo.NetworkSpec[] networkSpecs) throws ClonePrepInvalidParamFault {
        if (networkSpecs != null) {
            for (ResourceInfo.NetworkSpec networkSpec : networkSpecs) {
                validate(networkSpec);
            }
        }
    }

    /**
     * At least one of networkMoId and nic is needed; whichever is supplied must not be blank, so a
     * blank moId fails even when a nic is present.
     */
    private static void validate(ResourceInfo.NetworkSpec networkSpec) throws ClonePrepInvalidParamFault {
        if (networkSpec != null) {
            boolean isMoIdSupplied = networkSpec.networkMoId != null;
            boolean isNicSupplied = networkSpec.nic != null;
            if (!isMoIdSupplied && !isNicSupplied) {
                throw new ClonePrepInvalidParamFault("NetworkSpec networkMoId or nic time must be supplied.");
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
     * Required only when the operation is out-of-band AD, the opposite of the AD connection rule.
     * onlyCheckFqdn true checks just the fqdn; otherwise computer name and machine password are
     * checked too.
     */
    private static void validate(ParentDomainJoinInfo djoinInfo, boolean onlyCheckFqdn) throws ClonePrepInvalidParamFault {
        final boolean required = ClonePrepContext.get().isOutOfBandAdOperation();
        validateNotNullIfRequired(djoinInfo, "ParentDomainJoinInfo", required);
        if (required) {
            validateNotBlank(djoinInfo.fqdn, "ParentDomainJoinInfo.fqdn");
            if (!onlyCheckFqdn) {
                validateNotBlank(djoinInfo.computerName, "ParentDomainJoinInfo.computerName");
                // The blank check above guarantees computerName is non-null here; names longer
                // than 15 characters fail.
                validateMax(djoinInfo.computerName.length(), 15L, "ParentDomainJoinInfo.computerName length");
                validateNotBlank(djoinInfo.machinePassword, "ParentDomainJoinInfo.machinePassword");
            }
        }
    }

    /**
     * A null template spec or one without unprimeCleanup passes; cleanup requires a non-blank
     * folder name.
     */
    public static void validate(TemplateSpec templateSpec) throws ClonePrepInvalidParamFault {
        if (templateSpec != null && templateSpec.unprimeCleanup) {
            if (StringUtils.isBlank(templateSpec.folderName)) {
                throw new ClonePrepInvalidParamFault("FolderName must be supplied for cleanup.");
            }
        }
    }

    /**
     * The array must be present; each entry is then checked in order and the first bad one stops
     * the loop.
     */
    private static void validate(SingleCloneCreationSpec[] singleCloneCreateSpecs) throws ClonePrepInvalidParamFault {
        validateNotNull(singleCloneCreateSpecs, "SingleCloneCreationSpec array");
        for (SingleCloneCreationSpec singleCloneSpec : singleCloneCreateSpecs) {
            validate(singleCloneSpec);
        }
    }

    private static void validate(SingleCloneCreationSpec singleCloneCreateSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(singleCloneCreateSpec, "SingleCloneCreationSpec");
        validateNotBlank(singleCloneCreateSpec.cloneName, "SingleCloneCreationSpec.cloneName");
        validateNotBlank(singleCloneCreateSpec.cloneUUID, "SingleCloneCreationSpec.cloneUUID");
        // The blank check runs before the length check so length() is never called on null; more
        // than 15 characters fails.
        validateNotBlank(singleCloneCreateSpec.guestComputerName, "SingleCloneCreationSpec.guestComputerName");
        validateMax(singleCloneCreateSpec.guestComputerName.length(), 15L, "SingleCloneCreationSpec.guestComputerName length");
        // The machine password is only needed for out-of-band AD operations, matching the parent
        // domain-join rule.
        final boolean passwordRequired = ClonePrepContext.get().isOutOfBandAdOperation();
        if (passwordRequired) {
            validateNotBlank(singleCloneCreateSpec.machinePassword, "SingleCloneCreationSpec.machinePassword");
        }
    }

    private static void validate(SingleCloneFinalizeSpec[] singleCloneFinalizeSpecs) throws ClonePrepInvalidParamFault {
        validateNotNull(singleCloneFinalizeSpecs, "singleCloneFinalizeSpec array");
        for (SingleCloneFinalizeSpec singleCloneFinalizeSpec : singleCloneFinalizeSpecs) {
            validate(singleCloneFinalizeSpec);
        }
    }

    /**
     * Only the clone UUID is required, and it may be blank as long as it is not null.
     */
    private static void validate(SingleCloneFinalizeSpec singleCloneFinalizeSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(singleCloneFinalizeSpec, "singleCloneFinalizeSpec");
        validateNotNull(singleCloneFinalizeSpec.cloneUUID, "singleCloneFinalizeSpec.cloneUUID");
    }

    private static void validate(SingleCloneResyncSpec[] singleCloneResyncSpecs) throws ClonePrepInvalidParamFault {
        validateNotNull(singleCloneResyncSpecs, "SingleCloneResyncSpec array");
        for (SingleCloneResyncSpec singleCloneResyncSpec : singleCloneResyncSpecs) {
            validate(singleCloneResyncSpec);
        }
    }

    /**
     * The UUID must be non-null; the password rule follows the same out-of-band AD flag as clone
     * creation.
     */
    private static void validate(SingleCloneResyncSpec singleCloneResyncSpec) throws ClonePrepInvalidParamFault {
        validateNotNull(singleCloneResyncSpec, "SingleCloneResyncSpec");
        validateNotNull(singleCloneResyncSpec.cloneUUID, "SingleCloneResyncSpec.cloneUUID");
        final boolean passwordRequired = ClonePrepContext.get().isOutOfBandAdOperation();
        if (passwordRequired) {
            validateNotBlank(singleCloneResyncSpec.machinePassword, "SingleCloneResyncSpec.machinePassword");
        }
    }

    /**
     * Either folder moId or folder name is enough; only null counts as absent, so an empty name
     * passes.
     */
    private static void validateFolder(CloneSpec cloneSpec) throws ClonePrepInvalidParamFault {
        if (cloneSpec.folderMoid == null && cloneSpec.folderName == null) {
            throw new ClonePrepInvalidParamFault("Must have folder Moid or folder Name");
        }
    }

    /**
     * With required false this returns at once; otherwise the spec, its customization type and its
     * join type must all be non-null.
     */
    private static void validateNotNullIfRequired(GuestCustomizationSpec guestCustSpec, boolean required) throws ClonePrepInvalidParamFault {
        if (!required) {
            return;
        }
        validateNotNull(guestCustSpec, "GuestCustomizationSpec");
        validateNotNull(guestCustSpec.custType, "CloneCustomizationType");
        validateNotNull(guestCustSpec.joinType, "DomainJoinType");
    }
}
