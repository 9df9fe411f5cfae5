/*
 * Answers vCenter inventory and status queries by turning cached vCenter objects into
 * service-level value objects. Most public queries follow one path: validate the
 * InventoryRootSpec, obtain an IVcConnection through getVcConnection, fetch CP* objects from that
 * connection, map each one through the shared VcInventoryMapper, and wrap any exception in
 * InventoryServiceFault. Snapshot trees are flattened into path-labelled lists by
 * buildVcSnapshotWrapper and buildVcSnapshotList, which both the snapshot and golden image queries
 * use. getDatacentersView builds nested datacenter, cluster and folder views by calling
 * getClusterView and getVmFoldersInDatacenter for each datacenter. The health and certificate
 * checks never throw; they report failures as fields of the object they return.
 */
package com.vmware.daas.cloneprep.vcinventory;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.VcInventoryMapper;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.CPVcInvalidCertificateException;
import com.vmware.daas.cloneprep.common.FolderType;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.InventoryInputValidator;
import com.vmware.daas.cloneprep.service.InventoryRootSpec;
import com.vmware.daas.cloneprep.service.InventoryServiceFault;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.service.VcInventory;
import com.vmware.daas.cloneprep.service.vcobject.SystemHealth;
import com.vmware.daas.cloneprep.service.vcobject.VcCertificate;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResource;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResourceView;
import com.vmware.daas.cloneprep.service.vcobject.VcCustomizationSpec;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenter;
import com.vmware.daas.cloneprep.service.vcobject.VcDatacenterView;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastore;
import com.vmware.daas.cloneprep.service.vcobject.VcDesktop;
import com.vmware.daas.cloneprep.service.vcobject.VcGoldenImage;
import com.vmware.daas.cloneprep.service.vcobject.VcHealth;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.daas.cloneprep.service.vcobject.VcResourcePool;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.daas.cloneprep.service.vcobject.VcVm;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcVmInfoEx;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vim25hic.CustomizationSpecInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;

/**
 * API to get the vCenter Server inventory that includes clusters, datacenters,
 * hosts, datastores, networks, folders, infra vms, snapshots and customization specs
 */
public class VcInventoryImpl implements VcInventory {
    /**
     * Shared by all instances. Apart from this logger the class keeps no state, so every query
     * looks up its connection again from the spec it is given.
     */
    private static final CPLogger logger = new CPLogger(VcInventoryImpl.class);

    /**
     * Copies the connection spec's endpoint, credentials, certificate thumbprint settings, compute
     * policies and feature set into a VimClientConfig, then asks the singleton factory for a
     * connection. Boolean.TRUE.equals turns a null parentsDisabled into false.
     */
    private static IVcConnection getVcConnection(VcConfig.VcConnectionSpec vcSpec) throws CPException {
        VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName,
            vcSpec.password, true, vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies,
            vcSpec.featureSet, Boolean.TRUE.equals(vcSpec.parentsDisabled));
        IVcConnection vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        return vcConnection;
    }

    /**
     * Returns one VcComputeResource per cluster the connection reports. Output order follows the
     * iteration order of the returned Set.
     */
    public List<VcComputeResource> getAllClusters(InventoryRootSpec vcRootSpec) throws InventoryServiceFault {
        try {
            List<VcComputeResource> crList = new ArrayList<>();
            // Validation runs before the connection lookup, so a malformed spec fails without
            // reaching the factory.
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving clusters for VC {}", vcConnection.getServiceUrl());
            Set<CPComputeResource> clusters = vcConnection.getAllClusterComputeResources();
            for (CPComputeResource crCO : clusters) {
                crList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper()
                    .CPComputeResourceToVcComputeResource(crCO));
            }
            return crList;
        } catch (Exception e) {
            // Every exception, checked CPException or unchecked, reaches the caller as an
            // InventoryServiceFault wrapping the original. Most public queries below end with the
            // same catch.
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Lists the resource pools of the cluster named by clusterMoid. clusterMoid is passed to the
     * connection without being checked here.
     */
    public List<VcResourcePool> getResourcePoolsInCluster(InventoryRootSpec vcRootSpec, String clusterMoid)
        throws InventoryServiceFault {
        try {
            List<VcResourcePool> rpList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving resource pools for VC {}", vcConnection.getServiceUrl());
            Set<CPResourcePool> resourcePools = vcConnection.getAllResourcePoolsInCluster(clusterMoid);
            for (CPResourcePool rp : resourcePools) {
                rpList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper()
                    .CPResourcePoolToVcResourcePool(rp));
            }
            return rpList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Lists every datastore known to the connection. The order of the connection's List is kept.
     */
    public List<VcDatastore> getAllDatastores(InventoryRootSpec vcRootSpec) throws InventoryServiceFault {
        try {
            List<VcDatastore> dsList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving Datastores for VC {}", vcConnection.getServiceUrl());
            List<CPDatastore> datastores = vcConnection.getDatastores();
            for (CPDatastore ds : datastores) {
                dsList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPDatastoreToVcDatastore(ds));
            }
            return dsList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Same mapping as getAllDatastores, restricted to the datastores the connection associates
     * with clusterMoid.
     */
    public List<VcDatastore> getDatastoresInCluster(InventoryRootSpec vcRootSpec, String clusterMoid)
        throws InventoryServiceFault {
        try {
            List<VcDatastore> dsList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving Datastores for VC {} in cluster {}", vcConnection.getServiceUrl(), clusterMoid);
            List<CPDatastore> datastores = vcConnection.getDatastoresInCluster(clusterMoid);
            for (CPDatastore ds : datastores) {
                dsList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPDatastoreToVcDatastore(ds));
            }
            return dsList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Same mapping as getAllDatastores, restricted to the datastores in the datacenter dcMoid.
     */
    public List<VcDatastore> getDatastoresInDatacenter(InventoryRootSpec vcRootSpec, String dcMoid)
        throws InventoryServiceFault {
        try {
            List<VcDatastore> dsList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving Datastores for VC {} per datacenter {}", vcConnection.getServiceUrl(), dcMoid);
            List<CPDatastore> datastores = vcConnection.getDatastoresByDatacenter(dcMoid);
            for (CPDatastore ds : datastores) {
                dsList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPDatastoreToVcDatastore(ds));
            }
            return dsList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Returns every snapshot of the VM as a flat list, with each entry's path naming its chain of
     * ancestors.
     */
    public List<VcSnapshot> getSnapshotsForVM(InventoryRootSpec vcRootSpec, String vmMoid)
        throws InventoryServiceFault {
        try {
            List<VcSnapshot> snapshotList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving snapshots for VC {} from Virtual Machine {}", vcConnection.getServiceUrl(),
                vmMoid);
            List<SnapshotTree> snapshotTreeList = vcConnection.getSnapshotsByVmMoid(vmMoid);
            // Replaces the empty list created above. The wrapper never returns null, so a VM
            // without snapshots yields an empty list.
            snapshotList = buildVcSnapshotWrapper(snapshotTreeList);
            return snapshotList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Walks the snapshot forest depth-first and appends each node before its children. Example:
     * root A with child B, plus a second root C, gives the order A, B, C with paths "/A", "/A/B",
     * "/C". A null or empty child list ends the recursion, and the recursion depth equals the
     * depth of the tree.
     */
    private void buildVcSnapshotList(List<VcSnapshot> vcSnapList, List<SnapshotTree> snapshotTreeList, String path)
        throws CPException {
        if (snapshotTreeList == null || snapshotTreeList.isEmpty()) {
            return;
        }
        for (SnapshotTree snapTreeNode : snapshotTreeList) {
            VcSnapshot vcSnap = VcInventoryMapperFactory.getInstance()
                .getVcInventoryMapper()
                .SnapshotTreeToVcSnapshot(snapTreeNode);
            // Set after mapping because the path depends on the ancestors walked so far. It
            // replaces whatever path the mapper produced.
            vcSnap.path = path + "/" + snapTreeNode.getName();
            vcSnapList.add(vcSnap);
            // The child call receives this node's full path as its prefix, so names accumulate one
            // "/" segment per level.
            buildVcSnapshotList(vcSnapList, snapTreeNode.getChildren(), vcSnap.path);
        }
    }

    /**
     * Starts the walk with an empty prefix so top-level paths begin with "/". It always returns a
     * new list, empty for null or empty input.
     */
    private List<VcSnapshot> buildVcSnapshotWrapper(List<SnapshotTree> snapshotTree) throws CPException {
        List<VcSnapshot> snapshotList = new ArrayList<VcSnapshot>();
        if (snapshotTree != null && !snapshotTree.isEmpty()) {
            buildVcSnapshotList(snapshotList, snapshotTree, "");
        }
        return snapshotList;
    }

    /**
     * Collects the VMs inside every folder named folderName together with the VMs the connection
     * finds for tagNames, then attaches runtime data to each. Both filters are optional. If
     * neither is given, the result is an empty list.
     */
    public List<VcVmInfoEx> getInfraVms(InventoryRootSpec vcRootSpec, String folderName, Set<String> tagNames)
        throws InventoryServiceFault {
        try {
            List<VcVmInfoEx> vcVmInfoExList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            // A HashSet lets a VM found by both folder and tag appear once, as decided by
            // CPVirtualMachine's equals and hashCode.
            Set<CPVirtualMachine> vms = new HashSet<>();
            // isBlank treats a whitespace-only folder name as absent, so no folder lookup is made
            // for it.
            if (folderName != null && !folderName.isBlank()) {
                logger.debug("Retrieving vms in VC {} under folder {}", vcConnection.getServiceUrl(), folderName);
                // Several folders can share a name. The VMs of all matching folders are gathered.
                List<CPFolder> folders = vcConnection.getAllFoldersByName(folderName);
                vms.addAll(vcConnection.getAllVirtualMachinesForFolders(folders));
            }
            if (tagNames != null && !tagNames.isEmpty()) {
                logger.debug("Retrieving vms in VC {} with tags names: {}", vcConnection.getServiceUrl(), tagNames.toString());
                vms.addAll(vcConnection.getAllVirtualMachinesWithTags(tagNames));
            }

            // Get Vm RunTime Properties
            Set<String> vmMoids = vms.stream().map(vm -> vm.getMoid()).collect(Collectors.toSet());
            // Only power state and guest network data are requested. The mapper receives nothing
            // else about runtime.
            String[] properties = {"runtime.powerState", "guest.net"};
            Map<String, CPVirtualMachine.VmRuntimeProperties> runtimeProps =  vcConnection.getVmsRuntimePropertiesMap(vmMoids,
                    Arrays.asList(properties));

            for (CPVirtualMachine vm : vms) {
                // The lookup is by moid. When the map has no entry for a VM, null is handed to the
                // mapper as is.
                CPVirtualMachine.VmRuntimeProperties runtime = runtimeProps.get(vm.getMoid());
                vcVmInfoExList.add(VcInventoryMapperFactory.getInstance()
                    .getVcInventoryMapper()
                    .CPVirtualMachineToVcVmInfoEx(vm, runtime));

            }
            return vcVmInfoExList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Lists every network the connection reports, mapped one to one.
     */
    public List<VcNetwork> getAllNetworks(InventoryRootSpec vcRootSpec) throws InventoryServiceFault {
        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection,
                "Unable to retrieve IVcConnection for VC " + vcConnection.getServiceUrl() + " from factory.");
            logger.debug("Retrieving Networks for VC {}", vcConnection.getServiceUrl());
            List<VcNetwork> nwList = new ArrayList<>();
            for (CPNetwork network : vcConnection.getAllNetworks()) {
                nwList.add(
                    VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPNetworkToVcNetwork(network));
            }
            return nwList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Same as getAllNetworks, restricted to the networks of the cluster clusterMoid.
     */
    public List<VcNetwork> getNetworksInCluster(InventoryRootSpec vcRootSpec, String clusterMoid)
        throws InventoryServiceFault {
        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection,
                "Unable to retrieve IVcConnection for VC " + vcConnection.getServiceUrl() + " from factory.");
            logger.debug("Retrieving Networks for VC {} in cluster {}", vcConnection.getServiceUrl(), clusterMoid);
            List<VcNetwork> nwList = new ArrayList<>();
            for (CPNetwork network : vcConnection.getNetworksInCluster(clusterMoid)) {
                nwList.add(
                    VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPNetworkToVcNetwork(network));
            }
            return nwList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Same as getAllNetworks, restricted to the networks of the datacenter dcMoid.
     */
    public List<VcNetwork> getNetworksInDatacenter(InventoryRootSpec vcRootSpec, String dcMoid)
        throws InventoryServiceFault {
        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection,
                "Unable to retrieve IVcConnection for VC " + vcConnection.getServiceUrl() + " from factory.");
            logger.debug("Retrieving Networks for VC {} in datacenter {}", vcConnection.getServiceUrl(),
                dcMoid);
            List<VcNetwork> nwList = new ArrayList<>();
            for (CPNetwork network : vcConnection.getNetworksInDatacenter(dcMoid)) {
                nwList.add(
                    VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPNetworkToVcNetwork(network));
            }
            return nwList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Returns only the first folder of type VM_FOLDER among the datacenter's folders. Other folder
     * types, and any further VM folders, are ignored.
     */
    public VcVmFolder getVmFoldersInDatacenter(InventoryRootSpec vcRootSpec, String dcMoid)
        throws InventoryServiceFault {
        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection,
                "Unable to retrieve IVcConnection for VC " + vcConnection.getServiceUrl() + " from factory.");
            logger.debug("Retrieving Folders for VC {} in datacenter {}.",
                vcConnection.getServiceUrl(), dcMoid);
            VcVmFolder vmFolder = null;
            for (CPFolder folder : vcConnection.getFoldersInDatacenter(dcMoid)) {
                if (folder.getFolderType() == FolderType.VM_FOLDER) {
                    vmFolder =
                    VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPFolderToVcVmFolder(folder);
                    break;
                }
            }
            // Having no VM folder is an error rather than a null result, so callers such as
            // getDatacentersView always receive a folder or an exception.
            if (vmFolder == null) {
                throw new InventoryServiceFault("VM folder not found in datacenter");
            }
            return vmFolder;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Maps every customization spec stored on the vCenter into a VcCustomizationSpec.
     */
    public List<VcCustomizationSpec> getCustomizationSpec(InventoryRootSpec vcRootSpec) throws InventoryServiceFault {
        try {
            List<VcCustomizationSpec> specList = new ArrayList<VcCustomizationSpec>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving Customization specs from VC {}", vcConnection.getServiceUrl());
            List<CustomizationSpecInfo> custArrInfo = vcConnection.getCustomizationSpecInfo();
            for (CustomizationSpecInfo spec : custArrInfo) {
                specList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper()
                    .CustomizationSpecInfoToVcCustomizationSpec(spec));
            }
            return specList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Builds a summary for each datacenter, holding basic info for its clusters, datastores and
     * networks. Each datacenter costs three extra connection queries.
     */
    public List<VcDataCenter> getAllDatacenters(InventoryRootSpec vcRootSpec) throws InventoryServiceFault {
        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection,
                "Unable to retrieve IVcConnection for VC " + vcConnection.getServiceUrl() + " from factory.");
            logger.debug("Retrieving Datacenters for VC {}.", vcConnection.getServiceUrl());
            // Fetched once and reused for the whole loop, unlike most methods here, which ask the
            // factory on each item.
            VcInventoryMapper mapper = VcInventoryMapperFactory.getInstance().getVcInventoryMapper();
            List<VcDataCenter> datacenterList = new ArrayList<VcDataCenter>();
            for (CPDatacenter datacenter : vcConnection.getAllDatacenters()) {
                VcDataCenter vcDc = mapper.CPDatacenterToVcDataCenter(datacenter);
                // The lists are created before filling, so a datacenter with no clusters,
                // datastores or networks shows empty lists rather than null.
                vcDc.clusters = new ArrayList<>();
                // Uses the moid produced by the mapper to key the per-datacenter lookups.
                for (CPComputeResource crCO : vcConnection.getClustersInDatacenter(vcDc.moid)) {
                    vcDc.clusters.add(mapper.CPComputeResourceToVcBasicInfo(crCO));
                }
                vcDc.datastores = new ArrayList<>();
                for (CPDatastore datastore : vcConnection.getDatastoresByDatacenter(vcDc.moid)) {
                    vcDc.datastores.add(mapper.CPDatastoreToVcBasicInfo(datastore));
                }
                vcDc.networks = new ArrayList<>();
                for (CPNetwork network : vcConnection.getNetworksInDatacenter(vcDc.moid)) {
                    vcDc.networks.add(mapper.CPNetworkToVcBasicInfo(network));
                }
                datacenterList.add(vcDc);
            }
            return datacenterList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }


    /**
     * Returns the master VMs reported for tagNames. A null tagNames is passed through unchanged,
     * and the connection decides how to treat it.
     */
    public List<VcVm> getAllMasterVirtualMachines(InventoryRootSpec vcRootSpec, Set<String> tagNames)
            throws InventoryServiceFault {
        try {
            List<VcVm> vmList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving Master VMs from VC {}", vcConnection.getServiceUrl());
            Set<CPVirtualMachine> vms = vcConnection.getAllMasterVirtualMachines(tagNames);
            for (CPVirtualMachine vm : vms) {
                vmList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPVirtualMachineToVcVm(vm));
            }
            return vmList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Convenience overload that passes a null tag set.
     */
    public List<VcVm> getAllMasterVirtualMachines(InventoryRootSpec vcRootSpec) throws InventoryServiceFault {
        return getAllMasterVirtualMachines(vcRootSpec, null);
    }


    /**
     * Maps each master VM into a golden image and attaches its flattened snapshot list. This makes
     * one snapshot query per VM, on the same connection.
     */
    public List<VcGoldenImage> getGoldenImages(InventoryRootSpec vcRootSpec, Set<String> tagNames)
            throws InventoryServiceFault {
        try {
            List<VcGoldenImage> imageList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving Golden Images from VC {}", vcConnection.getServiceUrl());
            Set<CPVirtualMachine> vms = vcConnection.getAllMasterVirtualMachines(tagNames);
            for (CPVirtualMachine vm : vms) {
                VcGoldenImage image = VcInventoryMapperFactory.getInstance()
                    .getVcInventoryMapper()
                    .CPVirtualMachineToVcGoldenImage(vm);
                // Snapshot paths are built exactly as in getSnapshotsForVM, so both queries give
                // the same path strings for one VM.
                List<SnapshotTree> snapshotTreeList = vcConnection.getSnapshotsByVmMoid(vm.getMoid());
                image.snapshots = buildVcSnapshotWrapper(snapshotTreeList);
                imageList.add(image);
            }
            return imageList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Convenience overload that passes a null tag set.
     */
    public List<VcGoldenImage> getGoldenImages(InventoryRootSpec vcRootSpec) throws InventoryServiceFault {
        return getGoldenImages(vcRootSpec, null);
    }


    /**
     * Lists the clusters of the datacenter dcMoid as full VcComputeResource objects.
     * getAllDatacenters uses only basic info for the same clusters.
     */
    public List<VcComputeResource> getClustersInDatacenter(InventoryRootSpec vcRootSpec, String dcMoid)
            throws InventoryServiceFault {
        try {
            List<VcComputeResource> crList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving clusters for datacenter {} in VC {}", dcMoid,
                    vcConnection.getServiceUrl());
            for (CPComputeResource crCO : vcConnection.getClustersInDatacenter(dcMoid)) {
                crList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper()
                    .CPComputeResourceToVcComputeResource(crCO));
            }
            return crList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Returns, as desktops, the VMs the connection links to templateId.
     */
    public List<VcDesktop> getAllDesktopsForTemplate(InventoryRootSpec vcRootSpec, String templateId)
            throws InventoryServiceFault {
        try {
            List<VcDesktop> desktopList = new ArrayList<>();
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving VM(s) with template ID {} from VC {}", templateId,
                    vcConnection.getServiceUrl());
            Set<CPVirtualMachine> vms = vcConnection.getVirtualMachinesForTemplate(templateId);
            for (CPVirtualMachine vm : vms) {
                desktopList.add(
                    VcInventoryMapperFactory.getInstance().getVcInventoryMapper().CPVirtualMachineToVcDesktop(vm));
            }
            return desktopList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Builds the full view of one cluster: datastores and networks looked up from the moids the
     * cluster holds, resource pools by the cluster's moid, and hosts by the cluster itself. It
     * validates and fetches the connection again on every call, and getDatacentersView calls it
     * once per cluster.
     */
    private VcComputeResourceView getClusterView(InventoryRootSpec vcRootSpec, CPComputeResource cluster)
            throws InventoryServiceFault {
        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving cluster view from VC {}", vcConnection.getServiceUrl());
            VcInventoryMapper inventoryMapper = VcInventoryMapperFactory.getInstance().getVcInventoryMapper();
            // The cluster creates its own view object. Each nested list is then replaced with a
            // new list, so values the view held in those lists are discarded.
            VcComputeResourceView clusterView = cluster.transformView();
            clusterView.datastores = new ArrayList<>();
            for (CPDatastore ds : vcConnection.getDatastoresByMoids(cluster.getDatastores())) {
                clusterView.datastores.add(inventoryMapper.CPDatastoreToVcDatastore(ds));
            }
            clusterView.resourcePools = new ArrayList<>();
            for (CPResourcePool rp : vcConnection.getAllResourcePoolsInCluster(cluster.getMoid())) {
                clusterView.resourcePools.add(inventoryMapper.CPResourcePoolToVcResourcePool(rp));
            }
            clusterView.networks = new ArrayList<>();
            for (CPNetwork network : vcConnection.getNetworksByMoids(cluster.getNetworks())) {
                clusterView.networks.add(inventoryMapper.CPNetworkToVcNetwork(network));
            }
            clusterView.hosts = new ArrayList<>();
            for (CPHost host : vcConnection.getAllHostsInCluster(cluster)) {
                clusterView.hosts.add(inventoryMapper.CPHostToVcHost(host));
            }
            return clusterView;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Groups the clusters by datacenter using the connection's cache store. For each datacenter in
     * the resulting map it builds a view holding its cluster views and its VM folder. Any failure
     * in one datacenter, cluster or folder lookup fails the whole call.
     */
    public List<VcDatacenterView> getDatacentersView(InventoryRootSpec vcRootSpec) throws InventoryServiceFault {
        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
            logger.debug("Retrieving Infra Resources from VC {}", vcConnection.getServiceUrl());
            // Only the moids are needed to ask the cache store for the grouping.
            List<String> dcMoids = new ArrayList<>();
            for (CPDatacenter dc : vcConnection.getAllDatacenters()) {
                dcMoids.add(dc.getMoid());
            }
            Map<String, List<CPComputeResource>> map = vcConnection.getCacheManager()
                                                                                              .getCRStore()
                                                                               .mapClustersToDatacenters(dcMoids);
            List<VcDatacenterView> vcDatacenterViewList = new ArrayList<VcDatacenterView>();
            // The output covers exactly the map's keys, in the map's iteration order, and each key
            // is looked up again by moid to build the datacenter view.
            for (String dcMoid : map.keySet()) {
                VcDatacenterView dcView = vcConnection.getDatacenterByMoid(dcMoid).transformView();
                dcView.clusters = new ArrayList<VcComputeResourceView>();
                for (CPComputeResource cluster : map.get(dcMoid)) {
                    // Failures inside getClusterView arrive already wrapped as
                    // InventoryServiceFault and are wrapped again by the catch below.
                    VcComputeResourceView clusterView = getClusterView(vcRootSpec, cluster);
                    dcView.clusters.add(clusterView);
                }
                // Throws when the datacenter has no VM folder, which aborts the whole view list.
                dcView.vmFolder = getVmFoldersInDatacenter(vcRootSpec, dcMoid);
                vcDatacenterViewList.add(dcView);
            }
            return vcDatacenterViewList;
        } catch (Exception e) {
            throw new InventoryServiceFault(e);
        }
    }

    /**
     * Never throws. It reports HEALTHY plus the version string only when the version can be read
     * in real time and passes validateVersionSupport. Otherwise it reports UNHEALTHY with a
     * description.
     */
    public VcHealth getVcHealth(InventoryRootSpec vcRootSpec) {
        VcHealth vcHealth = new VcHealth();
        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection,
                "Unable to retrieve IVcConnection for VC " + vcConnection.getServiceUrl() + " from factory.");
            logger.debug("Retrieving health for VC {}.", vcConnection.getServiceUrl());
            VcVersion version = vcConnection.getVcVersionRealtime();
            // Status and version are set before validation. An unsupported version therefore ends
            // up UNHEALTHY but keeps its version string. Example: a readable but unsupported
            // version yields status UNHEALTHY, the version text, and the exception's message.
            vcHealth.status = SystemHealth.HealthStatus.HEALTHY;
            vcHealth.version = version.toString();
            version.validateVersionSupport();
        } catch (Exception e) {
            vcHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
            // Prefers the cause's message, because wrapped exceptions carry the specific text in
            // their cause.
            vcHealth.healthDescription = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            // An unsupported version is logged as the exception alone. Other failures are logged
            // with the description and the stack trace.
            if (e instanceof CPUnsupportedVcVersionException) {
                logger.error(e);
            } else {
                logger.error("Error while determining VC Health: {},", vcHealth.healthDescription, e);
            }
        }
        return vcHealth;
    }

    /**
     * Reports whether a connection could be obtained. When the failure's cause is a
     * CPVcInvalidCertificateException, it copies the rejected certificate's details into the
     * result so they can be inspected. Other failures return the certificate object without these
     * details.
     */
    public VcCertificate validateVcCertificate(InventoryRootSpec vcRootSpec) {
        VcCertificate cert = new VcCertificate();

        try {
            InventoryInputValidator.validate(vcRootSpec);
            IVcConnection vcConnection = getVcConnection(vcRootSpec.vcConnSpec);
            Assert.notNull(vcConnection,
                "Unable to retrieve IVcConnection for VC " + vcConnection.getServiceUrl() + " from factory.");

            // Reached only when both validation and the connection lookup succeed.
            cert.connectionSuccessful = true;
        } catch (Exception e) {
            // Only the direct cause is checked. A certificate exception nested deeper, or thrown
            // directly, is not recognised.
            if (e.getCause() instanceof CPVcInvalidCertificateException) {
                CPVcInvalidCertificateException ex = (CPVcInvalidCertificateException) e.getCause();

                cert.connectionSuccessful = false;
                cert.reason = ex.getInvalidCertificateReason().toString();
                cert.issuedBy = ex.getCertificate().getIssuerX500Principal().getName();
                cert.validUntil = ex.getCertificate().getNotAfter();
                cert.validAfter = ex.getCertificate().getNotBefore();
                cert.subject = ex.getCertificate().getSubjectX500Principal().toString();
                cert.issuer = ex.getCertificate().getIssuerDN().toString();
                // The serial number is rendered in hexadecimal. For example, serial 255 becomes
                // "ff".
                cert.serialNumber = ex.getCertificate().getSerialNumber().toString(16);
                cert.version = ex.getCertificate().getVersion();

                // These fields are best-effort. An exception here is logged at debug level, and
                // the fields already filled are kept.
                try {
                    cert.signatureAlgorithm = ex.getCertificate().getSigAlgName();
                    cert.publicKeyAlgorithm = ex.getCertificate().getPublicKey().getAlgorithm();
                    // The encoded public key bytes become a lowercase hex string, two characters
                    // per byte.
                    cert.publicKey = Hex.encodeHexString(ex.getCertificate().getPublicKey().getEncoded());
                    cert.thumbprintAlgorithm = ex.getThumbprintAlgorithm().toString();
                    cert.thumbprint = ex.getCertificateThumbprint();
                    cert.vcThumbprint = ex.getCertificateThumbprintFromServer();
                    cert.keyUsage = ex.getCertificate().getExtendedKeyUsage();

                    // Each subject alternative name entry is a list of an Integer type code and a
                    // value that is either a String or a DER byte array. Keeping only String
                    // elements drops the type codes and any byte-array values.
                    List<List<?>> ll = ex.getCertificate().getSubjectAlternativeNames().stream().collect(Collectors.toList());
                    cert.subjectAlternativeNames = new ArrayList<String>();
                    for (List<?> l : ll) {
                        for (Object o : l) {
                            if (o instanceof String) {
                                cert.subjectAlternativeNames.add((String) o);
                            }
                        }
                    }
                } catch (Exception exception) {
                    logger.debug("Error while populating the certificate for VC {} from factory.",
                            vcRootSpec.vcConnSpec.vcConnId.urlEndPoint);
                }
            }
            // Logged for every failure, whether or not it was certificate related.
            logger.debug("Error while validating a VC certificate for VC {} from factory.", vcRootSpec.vcConnSpec.vcConnId.urlEndPoint);
        }
        return cert;
    }
}
