/*
 * Checks clone-prep request specs before any provider work by walking each top-level spec down to
 * its nested specs and running ValidationUtil field checks on them. Java picks the overloaded
 * private validate helpers at compile time from each field's declared type, so one call such as
 * validate(cloneSpec.clusterSpec) lands on the ClusterSpec checks. Whether guest customization is
 * clone-prep, as InputSpecUtil.isClonePrepCustomization reports, decides whether Active Directory
 * and guest computer name fields are required. Checks run in source order, so a fault thrown by an
 * earlier check means later fields are never examined.
 */
package com.vmware.daas.cloneprep.providersubsystem.generic;

import com.vmware.daas.cloneprep.common.util.InputSpecUtil;
import com.vmware.daas.cloneprep.common.util.ValidationUtil;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.VmResourceInfo;
import com.vmware.daas.cloneprep.providersubsystem.IProviderValidator;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.RequestType;
import com.vmware.daas.cloneprep.service.ResourceInfo;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SingleCloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;

public class GenericProviderInputValidator implements IProviderValidator {

    @Override
    public void validate(ProviderConfig.ProviderConnectionSpec providerSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotBlank(providerSpec.providerConnId.uuid, "ProviderConnectionSpec.providerConnId.uuid");

    }

    @Override
    public void validate(ResourcePrimingSpec primeSpec, boolean isUnprime)
            throws ClonePrepInvalidParamFault {
        // Priming and unpriming need different fields, so the flag picks one of the two private
        // rule sets instead of merging them.
        if (isUnprime) {
            validateForUnprime(primeSpec);
        } else {
            validateForPrime(primeSpec);
        }

    }

    @Override
    public void validate(CloneProvisioningSpec cloneSpec) throws ClonePrepInvalidParamFault {
        // This is computed once up front because it controls both the per-clone guest computer
        // name check and the AD connection check below.
        boolean isClonePrep = InputSpecUtil.isClonePrepCustomization(cloneSpec.guestCustSpec);
        validate(cloneSpec.masterVmSpec, RequestType.PROVISION);
        validate(cloneSpec.clusterSpec);
        validate(cloneSpec.networkSpecs);
        validate(cloneSpec.computeOrideSpec);
        validate(cloneSpec.templateSpec);
        // When clone-prep customization is not used, each clone needs only a non-blank cloneName.
        validate(cloneSpec.singleCloneSpecs, isClonePrep);

        if (isClonePrep) {
            validate(cloneSpec.adConnSpec);
        }
    }

    @Override
    public void validate(ClonePowerSpec powerSpec) throws ClonePrepInvalidParamFault {
        validate(powerSpec.cloneNames);
        validate(powerSpec.templateSpec);
    }

    @Override
    public void validate(CloneFinalizeSpec finalizeSpec) throws ClonePrepInvalidParamFault {
        validate(finalizeSpec.templateSpec);
        // Passing false here means finalize never requires guestComputerName on its clones,
        // whatever customization was used.
        validate(finalizeSpec.singleCloneSpecs, false);
    }

    @Override
    public void validate(CloneDeleteSpec deleteSpec) throws ClonePrepInvalidParamFault {
        validate(deleteSpec.cloneNames);
        // The AD connection and guest computer names are needed only when the AD account is going
        // to be removed, so preserving the account skips both checks.
        if (!deleteSpec.preserveAdAccount) {
            validate(deleteSpec.adConnSpec);
            ValidationUtil.validateNotBlank(deleteSpec.guestComputerNames, "guestComputerNames");
        }
    }

    @Override
    public void validate(CloneRefreshSpec refreshSpec) throws ClonePrepInvalidParamFault {
        validate(refreshSpec.cloneNames);
        ValidationUtil.validateNotBlank(refreshSpec.cloneUUIDs, "cloneUUIDs");
        validate(refreshSpec.templateSpec);
        ValidationUtil.validateNotBlank(refreshSpec.snapshotId, "snapshotId");
        // Unlike provisioning and resync, refresh always validates its AD spec, with no clone-prep
        // condition.
        validate(refreshSpec.adSpec);
    }

    @Override
    public void validate(CloneResyncSpec resyncSpec) throws ClonePrepInvalidParamFault {
        boolean isClonePrep = InputSpecUtil.isClonePrepCustomization(resyncSpec.guestCustSpec);
        // RESYNC has the same master VM rules as PROVISION, so vmUUID is required here.
        validate(resyncSpec.newMasterVmSpec, RequestType.RESYNC);
        validate(resyncSpec.clusterSpec);
        validate(resyncSpec.networkSpecs);
        validate(resyncSpec.computeOrideSpec);
        validate(resyncSpec.templateSpec);
        validate(resyncSpec.singleCloneSpecs, isClonePrep);
        if (isClonePrep) {
            validate(resyncSpec.adConnSpec);
        }

    }

    /**
     * For clone-prep priming the AD connection is always required, and itComputerName is required
     * only when a pre-created computer account is reused.
     */
    private void validateForPrime(ResourcePrimingSpec primeSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotBlank(primeSpec.itMachineUUID, "itMachineUUID");
        validate(primeSpec.masterVmSpec, RequestType.PRIME);
        validate(primeSpec.clusterSpec);
        validate(primeSpec.networkSpecs);
        validate(primeSpec.computeOrideSpecs);
        validate(primeSpec.templateSpec);

        if (InputSpecUtil.isClonePrepCustomization(primeSpec.guestCustSpec)) {
            validate(primeSpec.adConnSpec);
            if (primeSpec.usePreCreatedItComputerAccount) {
                ValidationUtil.validateNotBlank(primeSpec.itComputerName, "itComputerName");
            }
        }
    }

    /**
     * This is the reverse of priming: under clone-prep, AD and itComputerName are checked only
     * when no pre-created account is in use. For example, unpriming with
     * usePreCreatedItComputerAccount true checks only itMachineUUID, itMachineName and the
     * template spec.
     */
    private void validateForUnprime(ResourcePrimingSpec primeSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotBlank(primeSpec.itMachineUUID, "itMachineUUID");
        ValidationUtil.validateNotBlank(primeSpec.itMachineName, "itMachineName");
        validate(primeSpec.templateSpec);

        if (InputSpecUtil.isClonePrepCustomization(primeSpec.guestCustSpec)) {
            if (!primeSpec.usePreCreatedItComputerAccount) {
                validate(primeSpec.adConnSpec);
                ValidationUtil.validateNotBlank(primeSpec.itComputerName, "itComputerName");
            }
        }
    }

    /**
     * Only id and name are checked for null; templateSpec itself gets no null check here.
     */
    private void validate(TemplateSpec templateSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(templateSpec.id, "templateSpec.id");
        ValidationUtil.validateNotNull(templateSpec.name, "templateSpec.name");
    }

    /**
     * The spec is null-checked before its clusterMoId is read.
     */
    private void validate(ResourceInfo.ClusterSpec clusterSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(clusterSpec, "ClusterSpec");
        ValidationUtil.validateNotBlank(clusterSpec.clusterMoId, "clusterSpec.clusterMoId");
    }

    /**
     * vmMoId is required for every request type, and the other fields depend on the type. For
     * example, a PRIME request with a blank vmUUID passes as long as versionId is set, while a
     * PROVISION request with a blank versionId passes as long as vmUUID is set.
     */
    private void validate(SourceTemplateSpec masterVmSpec, RequestType requestType) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(masterVmSpec, "MasterVmSpec");
        ValidationUtil.validateNotBlank(masterVmSpec.vmMoId, "masterVmSpec.vmMoId");
        if (requestType == RequestType.PROVISION || requestType == RequestType.RESYNC) {
            ValidationUtil.validateNotBlank(masterVmSpec.vmUUID, "masterVmSpec.vmUUID");
        }
        if (requestType == RequestType.PRIME) {
            ValidationUtil.validateNotBlank(masterVmSpec.versionId, "masterVmSpec.versionId");
        }
    }

    /**
     * A null array is rejected, but an empty array passes because the loop then checks nothing.
     */
    private void validate(ResourceInfo.NetworkSpec[] networkSpecs) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(networkSpecs, "networkSpecs");
        for (ResourceInfo.NetworkSpec networkSpec : networkSpecs) {
            validate(networkSpec);
        }
    }

    private void validate(ResourceInfo.NetworkSpec networkSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(networkSpec, "NetworkSpec");
        ValidationUtil.validateNotBlank(networkSpec.networkMoId, "networkSpec.networkMoId");
    }

    /**
     * As with the network specs, a null array fails and an empty array passes.
     */
    private void validate(ComputeOverrideSpec[] computeOrideSpecs) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(computeOrideSpecs, "computeOrideSpecs");
        for (ComputeOverrideSpec computeOrideSpec : computeOrideSpecs) {
            validate(computeOrideSpec);
        }
    }

    /**
     * Both numCPU and memoryInMB are given a lower bound of 1 through validateMin.
     */
    private void validate(ComputeOverrideSpec computeOrideSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(computeOrideSpec, "ComputerOrideSpec");
        ValidationUtil.validateMin(computeOrideSpec.numCPU, 1L, "computeOrideSpec.numCPU");
        ValidationUtil.validateMin(computeOrideSpec.memoryInMB, 1L, "computeOrideSpec.memoryInMB");
    }

    /**
     * The isClonePrep flag is passed unchanged to every element, so all clones in one request
     * follow the same name rules.
     */
    private void validate(SingleCloneSpec[] singleCloneSpecs, boolean isClonePrep) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(singleCloneSpecs, "SingleCloneSpec array");
        for (SingleCloneSpec singleCloneSpec : singleCloneSpecs) {
            validate(singleCloneSpec, isClonePrep);
        }
    }

    /**
     * guestComputerName is checked only under clone-prep customization.
     */
    private void validate(SingleCloneSpec singleCloneSpec, boolean isClonePrep) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(singleCloneSpec, "singleCloneSpec");
        ValidationUtil.validateNotBlank(singleCloneSpec.cloneName, "singleCloneSpec.cloneName");
        if (isClonePrep) {
            ValidationUtil.validateNotBlank(singleCloneSpec.guestComputerName, "singleCloneSpec.guestComputerName");
        }

    }

    private void validate(SingleCloneResyncSpec[] singleCloneResyncSpecs) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(singleCloneResyncSpecs, "SingleCloneResyncSpec array");
        for (SingleCloneResyncSpec singleCloneResyncSpec : singleCloneResyncSpecs) {
            validate(singleCloneResyncSpec);
        }
    }

    /**
     * Unlike the arrays above, networkSpecs goes through validateListNotEmpty before its entries
     * are walked, so each resync clone must carry at least one network entry.
     */
    private void validate(SingleCloneResyncSpec singleCloneResyncSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(singleCloneResyncSpec, "singleCloneResyncSpec");
        ValidationUtil.validateNotBlank(singleCloneResyncSpec.cloneName, "singleCloneResyncSpec.cloneName");
        ValidationUtil.validateListNotEmpty(singleCloneResyncSpec.networkSpecs, "singleCloneResyncSpec.networkSpecs");
        for (VmResourceInfo.VmNetworkSpec vmNetworkSpec : singleCloneResyncSpec.networkSpecs) {
            validate(vmNetworkSpec);
        }

    }

    /**
     * Each network entry needs both a network id (nwMoid) and a macAddress.
     */
    private void validate(VmResourceInfo.VmNetworkSpec vmNetworkSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(vmNetworkSpec, "vmNetworkSpec");
        ValidationUtil.validateNotBlank(vmNetworkSpec.nwMoid, "vmNetworkSpec.nwMoid");
        ValidationUtil.validateNotBlank(vmNetworkSpec.macAddress, "vmNetworkSpec.macAddress");
    }

    /**
     * adConnId is null-checked before its fqdn and userName are read. The remaining fields,
     * containerPath and password, are checked as not blank.
     */
    private void validate(AdConfig.AdConnectionSpec adSpec) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(adSpec, "AdConnectionSpec");
        ValidationUtil.validateNotNull(adSpec.adConnId, "AdConnectionSpec.adConnId");
        ValidationUtil.validateNotBlank(adSpec.adConnId.fqdn, "AdConnectionSpec.adConnId.fqdn");
        ValidationUtil.validateNotBlank(adSpec.adConnId.userName, "AdConnectionSpec.adConnId.userName");
        ValidationUtil.validateNotBlank(adSpec.containerPath, "AdConnectionSpec.containerPath");
        ValidationUtil.validateNotBlank(adSpec.password, "AdConnectionSpec.password");
    }

    /**
     * Each entry must be non-blank, and every failure reports the same label "cloneName", so the
     * message does not say which entry failed.
     */
    private void validate(String[] cloneNames) throws ClonePrepInvalidParamFault {
        ValidationUtil.validateNotNull(cloneNames, "cloneNames");
        for (String name : cloneNames) {
            ValidationUtil.validateNotBlank(name, "cloneName");
        }
    }
}
