/*
 * Turns clone-prep service specs into the Nutanix cloud-driver model objects: provider access, VM
 * templates, image, cluster, network and sizing configs, VmInfo records, and an API version value.
 * Every method is static and builds a fresh object from its inputs, with no shared state. The
 * composite buildVmTemplateNutanix for provisioning chains the smaller builders into a single
 * template for one clone. The builders read spec fields without null checks, so they depend on
 * those specs having passed NutanixInputValidator first.
 */
package com.vmware.daas.cloneprep.providersubsystem.nutanix;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.CpeUtil;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.model.cpe.VmResourceInfo;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ResourceInfo;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.vmware.horizon.sg.clouddriver.base.model.VmCustomization;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NutanixParamBuilder {
	
	private static final CPLogger log = new CPLogger(NutanixParamBuilder.class);

	public static ProviderAccessNutanix buildProviderAccessNutanix(ProviderConfig.ProviderConnectionSpec connSpec) {
		ProviderAccessNutanix providerAccessNutanix = new ProviderAccessNutanix();
		providerAccessNutanix.setUrl(connSpec.providerConnId.urlEndPoint);
		providerAccessNutanix.setUsername(connSpec.providerConnId.userName);
		providerAccessNutanix.setPassword(connSpec.password);
		providerAccessNutanix.setThumbprint(connSpec.sslCertThumbprint);
		return providerAccessNutanix;
	}
	
	public static VmTemplateNutanix buildVmTemplateNutanix(TemplateSpec templateSpec) {
		VmTemplateNutanix vmTemplateNutanix = new VmTemplateNutanix();
		// The template id is the pool container name derived from the template's name and id, so
		// every template built from the same TemplateSpec gets the same id.
		String categoryName = CpeUtil.getCpePoolContainerName(templateSpec.name, templateSpec.id);
		vmTemplateNutanix.setId(categoryName);
		vmTemplateNutanix.setName(templateSpec.vmContainerName);
		return vmTemplateNutanix;
	}

	public static VmTemplateNutanix buildPoolVmTemplateNutanix(TemplateSpec templateSpec) {
		VmTemplateNutanix vmTemplateNutanix = new VmTemplateNutanix();
		String categoryName = CpeUtil.getCpePoolContainerName(templateSpec.name, templateSpec.id);
		vmTemplateNutanix.setId(categoryName);
		// Same id as buildVmTemplateNutanix, but the fixed name "PoolVMs" replaces the spec's
		// vmContainerName.
		vmTemplateNutanix.setName("PoolVMs");
		return vmTemplateNutanix;
	}

	public static ImageConfigNutanix buildImageConfigNutanix(SourceTemplateSpec sourceTemplateSpec, boolean isCloneFromTemplate) {
		ImageConfigNutanix imageConfigNutanix = new ImageConfigNutanix();
		imageConfigNutanix.setId(sourceTemplateSpec.vmMoId);
		//Only set version id in imageConfig when cloning from a template
		if (isCloneFromTemplate) {
			imageConfigNutanix.setVersionId(sourceTemplateSpec.versionId);
		}
		return imageConfigNutanix;
	}
	
	public static ResourceContainerConfigNutanix buildResourceContainerConfigNutanix(ResourceInfo.ClusterSpec clusterSpec) {
		ResourceContainerConfigNutanix resourceContainerConfigNutanix = new ResourceContainerConfigNutanix();
		resourceContainerConfigNutanix.setClusterReference(clusterSpec.clusterMoId);
		return resourceContainerConfigNutanix;
	}
	
	public static NetworkConfigNutanix buildNetworkConfigNutanix(ResourceInfo.NetworkSpec[] networkSpecs, List<VmResourceInfo.VmNetworkSpec> vmNetworkSpecs) {

		// A null MAC list becomes an empty iterator, so every subnet is then built without a MAC
		// address.
		Iterator<VmResourceInfo.VmNetworkSpec> iterNetworkSpecs = Collections.emptyIterator();
		if(vmNetworkSpecs != null) {
			iterNetworkSpecs = vmNetworkSpecs.iterator();
		}
		
		NetworkConfigNutanix networkConfigNutanix = new NetworkConfigNutanix();
		List<SubnetConfigNutanix> subnetConfigs = new ArrayList<>();
		// Pairs subnets with MACs by position; networkSpecs itself must be non-null. For example,
		// with two network specs and one VM network spec, the first subnet gets that MAC and the
		// second gets none; any extra VM network specs are ignored.
		for (ResourceInfo.NetworkSpec networkSpec : networkSpecs) {
			SubnetConfigNutanix subnetConfigNutanix = new SubnetConfigNutanix();
			subnetConfigNutanix.setIsConnected(true);
			subnetConfigNutanix.setUuid(networkSpec.networkMoId);
			if(iterNetworkSpecs.hasNext()) {
				VmResourceInfo.VmNetworkSpec vmNetworkSpec = iterNetworkSpecs.next();
				subnetConfigNutanix.setMacAddress(vmNetworkSpec.macAddress);
			}
			subnetConfigs.add(subnetConfigNutanix);
		}		
		networkConfigNutanix.setSubnets(subnetConfigs);
		return networkConfigNutanix;
	}
	
	public static VmCustomization buildVmCustomization(ComputeOverrideSpec overrideSpec) {
		VmCustomization vmSpec = new VmCustomization();
		// A coresPerSocket of zero or less counts as one core per socket.
		int numVcpuPerSocket = overrideSpec.coresPerSocket > 0 ? overrideSpec.coresPerSocket : 1; 
		vmSpec.setNumVcpusPerSocket(numVcpuPerSocket);
		// Sockets are the CPU count divided by cores per socket. For example, numCPU 8 with
		// coresPerSocket 2 gives 4 sockets, while coresPerSocket 0 gives 1 core per socket and 8
		// sockets.
		int numSockets = overrideSpec.numCPU / numVcpuPerSocket;
		vmSpec.setNumSockets(numSockets);
		vmSpec.setMemorySizeMib(Long.valueOf(overrideSpec.memoryInMB));
		// As with cores, a threadsPerCore of zero or less counts as one thread per core.
		int numThreadsPerCore = overrideSpec.threadsPerCore > 0 ? overrideSpec.threadsPerCore : 1;
		vmSpec.setNumThreadsPerCore(numThreadsPerCore);
		return vmSpec;
	}

	public static VmTemplateNutanix buildVmTemplateNutanix(CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec, boolean isCloneFromTemplate) {
		VmTemplateNutanix vmTemplateNutanix = buildVmTemplateNutanix(provSpec.templateSpec);
		vmTemplateNutanix.setImage(buildImageConfigNutanix(provSpec.masterVmSpec, isCloneFromTemplate));
		vmTemplateNutanix.setContainer(buildResourceContainerConfigNutanix(provSpec.clusterSpec));
		// No network config is set when the parent image's networks are reused; otherwise the
		// subnets come from the request and their MACs from this clone's own network specs.
		if(!provSpec.useNetworkFromParentImage) {
			vmTemplateNutanix.setNetwork(buildNetworkConfigNutanix(provSpec.networkSpecs, singleCloneCreationSpec.networkSpecs));
		}
		vmTemplateNutanix.setVmSpec(buildVmCustomization(provSpec.computeOrideSpec));

		return vmTemplateNutanix;
	}
	
	public static VmInfo buildVmInfo(String cloneName) {
		VmInfo vmInfo = new VmInfo();
		vmInfo.setComputerName(cloneName);
		return vmInfo;
	}
	
	public static VmInfo buildVmInfo(SingleCloneCreationSpec singleCloneSpec) {
		VmInfo vmInfo = new VmInfo();
		vmInfo.setComputerName(singleCloneSpec.cloneName);
		return vmInfo;
	}
	
	public static VmInfo buildVmInfo(ClonePowerSpec powerSpec, int cloneIndex) {
		VmInfo vmInfo = new VmInfo();
		// cloneIndex must be a valid index into cloneNames, or array access throws.
		vmInfo.setComputerName(powerSpec.cloneNames[cloneIndex]);
		return vmInfo;
	}
	
	public static VmInfo buildVmInfo(CloneDeleteSpec deleteSpec, int cloneIndex) {
		VmInfo vmInfo = new VmInfo();
		vmInfo.setComputerName(deleteSpec.cloneNames[cloneIndex]);
		return vmInfo;
	}
	
	public static VmInfo buildVmInfo(VmInfoSpec infoSpec, int cloneIndex) {
		VmInfo vmInfo = new VmInfo();
		vmInfo.setComputerName(infoSpec.vmNames[cloneIndex]);
		return vmInfo;
	}
	
	public static VmInfo buildVmInfoWithMoid(VmInfoSpec infoSpec,
			int cloneIndex) {
		VmInfo vmInfo = buildVmInfo(infoSpec, cloneIndex);
		// vmMOIDs is read at the same index as vmNames, so the two arrays must line up entry for
		// entry.
		vmInfo.setId(infoSpec.vmMOIDs[cloneIndex]);
		return vmInfo;
	}

	public static VmInfo buildVmInfoWithSnapshotId(VmInfoSpec infoSpec, int cloneIndex, String snapshotId) {
		VmInfo vmInfo = buildVmInfo(infoSpec, cloneIndex);
		vmInfo.setSnapshotId(snapshotId);
		return vmInfo;
	}
	
	public static NutanixApiVersion getNutanixApiVersion(String apiVersion) {
		if (apiVersion == null) {
			return null;
		}
		// Matching ignores case and surrounding spaces. For example, " V42 " gives V42, while "v4"
		// falls to the default, returns null and logs a warning. A null input also returns null,
		// but with no warning.
		NutanixApiVersion result = switch (apiVersion.trim().toLowerCase()) {
			case "v3" -> NutanixApiVersion.V3;
			case "v42" -> NutanixApiVersion.V42;
			default -> null;
		};
		if (result == null) {
			log.warn("Invalid Nutanix API version '{}' specified. Supported values are: v3, v42. Default API version will be used", apiVersion);
		}
		return result;
	}

	
}
