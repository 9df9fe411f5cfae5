/*
 * Checks Nutanix clone-prep request specs before they are acted on, one public entry point per
 * request kind (connection, prime or unprime, provision, power, finalize, delete, refresh,
 * resync). Each entry point runs its checks in a fixed order through private overloads of
 * validate. Those overloads cover one shared sub-spec each, such as template, cluster, network,
 * compute override, clone list or AD connection. The checks themselves go through ValidationUtil,
 * and every method declares ClonePrepInvalidParamFault. Guest-customization mode and flags on the
 * request decide which optional sub-specs are required. The class holds no state, so one instance
 * can serve any number of calls.
 */
package com.vmware.daas.cloneprep.providersubsystem.nutanix;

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
import com.vmware.horizon.sg.clouddriver.base.model.VmTemplate;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;

public class NutanixInputValidator implements IProviderValidator {

	/**
	 * Requires only the connection's user name and password; the URL endpoint and certificate
	 * thumbprint are not checked here.
	 */
	@Override
	public void validate(ProviderConfig.ProviderConnectionSpec providerSpec) throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotBlank(providerSpec.providerConnId.userName, "ProviderConnectionSpec.providerConnId.userName");
		ValidationUtil.validateNotBlank(providerSpec.password, "ProviderConnectionSpec.password");
	}

	@Override
	public void validate(
			ResourcePrimingSpec primeSpec,
			boolean isUnprime) throws ClonePrepInvalidParamFault {
		// Priming and unpriming need different fields, so the flag picks one helper rather than a
		// shared path.
		if (isUnprime)
			validateForUnprime(primeSpec);
		else
			validateForPrime(primeSpec);

	}

	@Override
	public void validate(CloneProvisioningSpec cloneSpec)
			throws ClonePrepInvalidParamFault {
		// Computed before any check because it decides two later steps: whether each clone needs a
		// guest computer name, and whether the AD connection is required at all.
		boolean isClonePrep = InputSpecUtil.isClonePrepCustomization(cloneSpec.guestCustSpec);
		// PROVISION makes the master VM check demand vmUUID as well as vmMoId.
		validate(cloneSpec.masterVmSpec, RequestType.PROVISION);
		validate(cloneSpec.clusterSpec);
		validate(cloneSpec.networkSpecs, cloneSpec.useNetworkFromParentImage);
		validate(cloneSpec.computeOrideSpec);
		validate(cloneSpec.templateSpec);
		validate(cloneSpec.singleCloneSpecs, isClonePrep);
		if(isClonePrep){
			validate(cloneSpec.adConnSpec);
		}
	}

	@Override
	public void validate(ClonePowerSpec powerSpec)
			throws ClonePrepInvalidParamFault {
		validate(powerSpec.cloneNames);
		validate(powerSpec.templateSpec);
	}

	@Override
	public void validate(CloneFinalizeSpec finalizeSpec)
			throws ClonePrepInvalidParamFault {
		// Passes false for clone-prep, so finalize needs only clone names, never guest computer
		// names.
		this.validate(finalizeSpec.templateSpec);
		this.validate(finalizeSpec.singleCloneSpecs, false);
	}

	@Override
	public void validate(CloneDeleteSpec deleteSpec)
			throws ClonePrepInvalidParamFault {
		validate(deleteSpec.cloneNames);
		// When the AD account is kept, neither the AD connection nor the guest computer names are
		// needed; otherwise both must be present.
		if(!deleteSpec.preserveAdAccount){
			validate(deleteSpec.adConnSpec);
			ValidationUtil.validateNotBlank(deleteSpec.guestComputerNames, "guestComputerNames");
		}
	}

	@Override
	public void validate(CloneRefreshSpec refreshSpec)
			throws ClonePrepInvalidParamFault {
		validate(refreshSpec.cloneNames);
		ValidationUtil.validateNotBlank(refreshSpec.cloneUUIDs, "cloneUUIDs");
		validate(refreshSpec.templateSpec);
		ValidationUtil.validateNotBlank(refreshSpec.snapshotId, "snapshotId");
		// Unlike provisioning and resync, refresh checks the AD spec whatever the guest
		// customization type is.
		this.validate(refreshSpec.adSpec);
	}
	
	@Override
	public void validate(CloneResyncSpec resyncSpec)
			throws ClonePrepInvalidParamFault {
		boolean isClonePrep = InputSpecUtil.isClonePrepCustomization(resyncSpec.guestCustSpec);
		// Same sequence as provisioning, but the new master VM is checked under RESYNC, which also
		// requires vmUUID.
		validate(resyncSpec.newMasterVmSpec, RequestType.RESYNC);
		validate(resyncSpec.clusterSpec);
		validate(resyncSpec.networkSpecs, resyncSpec.useNetworkFromParentImage);
		validate(resyncSpec.computeOrideSpec);
		validate(resyncSpec.templateSpec);
		validate(resyncSpec.singleCloneSpecs, isClonePrep);
		if(isClonePrep){
			validate(resyncSpec.adConnSpec);
		}
	}


	//
	// Internal Helper Methods
	//
	private void validateForPrime(ResourcePrimingSpec primeSpec)
			throws ClonePrepInvalidParamFault {
		// Priming takes a plural array of compute overrides, so it reaches the array overload, not
		// the single-spec one used by provision and resync.
		ValidationUtil.validateNotBlank(primeSpec.itMachineUUID, "itMachineUUID");
		validate(primeSpec.masterVmSpec, RequestType.PRIME);
		validate(primeSpec.clusterSpec);
		validate(primeSpec.networkSpecs, primeSpec.useNetworkFromParentImage);
		validate(primeSpec.computeOrideSpecs);
		validate(primeSpec.templateSpec);
		if(InputSpecUtil.isClonePrepCustomization(primeSpec.guestCustSpec)){
			validate(primeSpec.adConnSpec);
			// A pre-created IT computer account must be named up front; otherwise no name is
			// required when priming.
			if(primeSpec.usePreCreatedItComputerAccount){
				ValidationUtil.validateNotBlank(primeSpec.itComputerName, "itComputerName");
			}
		}
	}

	private void validateForUnprime(ResourcePrimingSpec primeSpec)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotBlank(primeSpec.itMachineUUID, "itMachineUUID");
		ValidationUtil.validateNotBlank(primeSpec.itMachineName, "itMachineName");
		validate(primeSpec.templateSpec);
		if(InputSpecUtil.isClonePrepCustomization(primeSpec.guestCustSpec)){
			// This is the reverse of priming: the AD connection and IT computer name are required
			// only when the account was not pre-created.
			if(!primeSpec.usePreCreatedItComputerAccount){
				validate(primeSpec.adConnSpec);
				ValidationUtil.validateNotBlank(primeSpec.itComputerName, "itComputerName");
			}
		}
	}

	private void validate(TemplateSpec templateSpec)
			throws ClonePrepInvalidParamFault {
		// The null check runs first, so the field reads below are never reached on a null spec.
		ValidationUtil.validateNotNull(templateSpec, "TemplateSpec");
		ValidationUtil.validateNotBlank(templateSpec.id, "templateSpec.id");
		ValidationUtil.validateNotBlank(templateSpec.name, "templateSpec.name");
	}


	private void validate(ResourceInfo.ClusterSpec clusterSpec)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(clusterSpec, "ClusterSpec");
		ValidationUtil.validateNotBlank(clusterSpec.clusterMoId, "clusterSpec.clusterMoId");
	}

	private void validate(SourceTemplateSpec masterVmSpec, RequestType requestType)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(masterVmSpec, "MasterVmSpec");
		ValidationUtil.validateNotBlank(masterVmSpec.vmMoId, "masterVmSpec.vmMoId");
		// Required fields depend on the request type. For example, PRIME needs vmMoId and
		// versionId but not vmUUID, while PROVISION and RESYNC need vmMoId and vmUUID but not
		// versionId.
		if (requestType == RequestType.PROVISION || requestType == RequestType.RESYNC) {
			ValidationUtil.validateNotBlank(masterVmSpec.vmUUID, "masterVmSpec.vmUUID");
		}

		if (requestType == RequestType.PRIME) {
			ValidationUtil.validateNotBlank(masterVmSpec.versionId, "masterVmSpec.versionId");
		}
	}

	private void validate(ResourceInfo.NetworkSpec[] networkSpecs, boolean useNetworkFromParentImage)
			throws ClonePrepInvalidParamFault {
		// When the clone reuses the parent image's networks, the whole array is skipped, even when
		// it is null. An empty array passes, because the loop then has nothing to check.
		if(!useNetworkFromParentImage){
			ValidationUtil.validateNotNull(networkSpecs, "networkSpecs");
			for (ResourceInfo.NetworkSpec spec:networkSpecs) {
				this.validate(spec);
			}
		}
	}

	private void validate(ResourceInfo.NetworkSpec networkSpec)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(networkSpec, "NetworkSpec");
		ValidationUtil.validateNotBlank(networkSpec.networkMoId, "networkSpec.networkMoId");
	}

	private void validate(ComputeOverrideSpec[] computeOrideSpecs)
			throws ClonePrepInvalidParamFault {
		// A null array is rejected, but an empty one passes with no entries checked.
		ValidationUtil.validateNotNull(computeOrideSpecs, "computeOrideSpecs");
		for (ComputeOverrideSpec spec : computeOrideSpecs) {
			validate(spec);
		}
	}

	private void validate(ComputeOverrideSpec computeOrideSpec)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(computeOrideSpec, "ComputerOrideSpec");
		// The lower bound of 1 applies to both CPU count and memory; coresPerSocket and
		// threadsPerCore are not checked.
		ValidationUtil.validateMin(computeOrideSpec.numCPU, 1L, "computeOrideSpec.numCPU");
		ValidationUtil.validateMin(computeOrideSpec.memoryInMB, 1L, "computeOrideSpec.memoryInMB");
	}

	private void validate(SingleCloneSpec[] singleCloneSpecs, boolean isClonePrep)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(singleCloneSpecs, "SingleCloneSpec array");
		for (SingleCloneSpec spec : singleCloneSpecs) {
			this.validate(spec, isClonePrep);
		}
	}

	private void validate(SingleCloneSpec singleCloneSpec, boolean isClonePrep)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(singleCloneSpec, "singleCloneSpec");
		ValidationUtil.validateNotBlank(singleCloneSpec.cloneName, "singleCloneSpec.cloneName");
		// A guest computer name is needed only under clone-prep customization; the clone name is
		// always needed.
		if(isClonePrep)
			ValidationUtil.validateNotBlank(singleCloneSpec.guestComputerName, "singleCloneSpec.guestComputerName");
	}

	private void validate(SingleCloneResyncSpec[] singleCloneResyncSpecs)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(singleCloneResyncSpecs, "SingleCloneResyncSpec array");
		for (SingleCloneResyncSpec spec : singleCloneResyncSpecs) {
			this.validate(spec);
		}
	}
	
	private void validate(SingleCloneResyncSpec singleCloneResyncSpec)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(singleCloneResyncSpec, "singleCloneResyncSpec");
		ValidationUtil.validateNotBlank(singleCloneResyncSpec.cloneName, "singleCloneResyncSpec.cloneName");
		// Each resync entry must carry at least one VM network, and each of those needs both a
		// network id and a MAC address.
		ValidationUtil.validateListNotEmpty(singleCloneResyncSpec.networkSpecs, "singleCloneResyncSpec.networkSpecs");
		for (VmResourceInfo.VmNetworkSpec spec : singleCloneResyncSpec.networkSpecs) {
			this.validate(spec);
		}
	}

	private void validate(VmResourceInfo.VmNetworkSpec vmNetworkSpec)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(vmNetworkSpec, "vmNetworkSpec");
		ValidationUtil.validateNotBlank(vmNetworkSpec.nwMoid, "vmNetworkSpec.nwMoid");
		ValidationUtil.validateNotBlank(vmNetworkSpec.macAddress, "vmNetworkSpec.macAddress");
	}

	private void validate(AdConfig.AdConnectionSpec adSpec)
			throws ClonePrepInvalidParamFault {
		ValidationUtil.validateNotNull(adSpec, "AdConnectionSpec");
		// adConnId is checked for null before its fqdn and userName are read below.
		ValidationUtil.validateNotNull(adSpec.adConnId, "AdConnectionSpec.adConnId");
		ValidationUtil.validateNotBlank(adSpec.adConnId.fqdn, "AdConnectionSpec.adConnId.fqdn");
		ValidationUtil.validateNotBlank(adSpec.adConnId.userName, "AdConnectionSpec.adConnId.userName");
		ValidationUtil.validateNotBlank(adSpec.containerPath, "AdConnectionSpec.containerPath");
		ValidationUtil.validateNotBlank(adSpec.password, "AdConnectionSpec.password");
	}

	private void validate(String[] cloneNames)
			throws ClonePrepInvalidParamFault {
		// A null array is rejected, but an empty array passes; each name that is present must be
		// non-blank.
		ValidationUtil.validateNotNull(cloneNames, "cloneNames");

		for (String name : cloneNames) {
			ValidationUtil.validateNotBlank(name, "cloneName");
		}
	}

	/**
	 * Static and public, unlike the other helpers, so callers can check a built template without
	 * an instance.
	 */
	public static void validate(VmTemplate vmTemplate)
			throws ClonePrepInvalidParamFault {
		// A template of any other runtime type fails here with ClassCastException; a null
		// reference casts without error and is then caught by the null check.
		VmTemplateNutanix vmTemplateNutanix = (VmTemplateNutanix) vmTemplate;
		ValidationUtil.validateNotNull(vmTemplateNutanix, "VmTemplateNutanix");
		// Id and name are checked only for null, so empty strings pass.
		ValidationUtil.validateNotNull(vmTemplateNutanix.getId(), "VmTemplateNutanix.getId()");
		ValidationUtil.validateNotNull(vmTemplateNutanix.getName(), "VmTemplateNutanix.getName()");
	}
}
