/*
 * Turns cached inventory objects, vim25hic customization specs and snapshot trees into the flat
 * Vc* value objects by creating a fresh target and assigning its public fields. Most fields are
 * straight getter copies. Path, OS type, host name, cluster, hosts, subfolders and customization
 * state come instead from helper methods that receive the whole source object. Every method
 * returns null for a null source and the methods keep no state, so they can be called in any
 * order.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResource;
import com.vmware.daas.cloneprep.service.vcobject.VcCustomizationSpec;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenter;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastore;
import com.vmware.daas.cloneprep.service.vcobject.VcDesktop;
import com.vmware.daas.cloneprep.service.vcobject.VcGoldenImage;
import com.vmware.daas.cloneprep.service.vcobject.VcHost;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.daas.cloneprep.service.vcobject.VcResourcePool;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.daas.cloneprep.service.vcobject.VcVm;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcVmInfoEx;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.vim25hic.CustomizationSpecInfo;

public class VcInventoryMapperImpl implements VcInventoryMapper {
	
	/**
	 * Copies identity and placement fields of a cached VM; the field set matches
	 * CPVirtualMachineToVcGoldenImage, so the two stay field-for-field alike.
	 */
	public VcVm CPVirtualMachineToVcVm(CPVirtualMachine cpVm) {
        if (cpVm == null) {
            return null;
        }

        VcVm vcVm = new VcVm();

        // OS type and path are derived by helpers from the whole VM rather than read from a single
        // getter.
        vcVm.osType = getOsType(cpVm);
        vcVm.path = processPath(cpVm);
        vcVm.moid = cpVm.getMoid();
        vcVm.name = cpVm.getName();
        vcVm.parentType = cpVm.getParentType();
        vcVm.instanceUuid = cpVm.getInstanceUuid();
        vcVm.parentMoid = cpVm.getParent();

        return vcVm;
    }

    /**
     * Returns null only when both inputs are null, and either input alone still yields an object
     * with just its half filled; for example a null cpVm with a runtime gives only powerState and
     * nicInfoList, leaving moid, name and path unset.
     */
    public VcVmInfoEx CPVirtualMachineToVcVmInfoEx(CPVirtualMachine cpVm, CPVirtualMachine.VmRuntimeProperties runtime) {
        if (cpVm  == null && runtime == null) {
            return null;
        }

        VcVmInfoEx vcVmInfoEx = new VcVmInfoEx();

        if (cpVm != null) {
        	vcVmInfoEx.path = processPath(cpVm);
        	vcVmInfoEx.osType = getOsType(cpVm);
        	vcVmInfoEx.computerHostName  = getComputerHostName(cpVm);
        	vcVmInfoEx.moid = cpVm.getMoid();
            vcVmInfoEx.name = cpVm.getName();
            vcVmInfoEx.parentType = cpVm.getParentType();
            vcVmInfoEx.instanceUuid = cpVm.getInstanceUuid();
            vcVmInfoEx.cloneUuid = cpVm.getCloneUuid();
        }
        // name() is called on the power state, so a runtime without one is skipped here and
        // powerState keeps its initial value.
        if (runtime != null && runtime.getPowerState() != null) {
            vcVmInfoEx.powerState = runtime.getPowerState().name();
        }
        // Guarded by the same cpVm check as the block above, so placing it after the power state
        // has no effect on the result.
        if (cpVm != null) {
            vcVmInfoEx.parentMoid = cpVm.getParent();
        }
        if (runtime != null) {
            vcVmInfoEx.nicInfoList = runtime.getNicInfo();
        }

        return vcVmInfoEx;
    }

    /**
     * Maps a resource pool, attaching cluster information that getClusterInfo derives from the
     * pool itself.
     */
    public VcResourcePool CPResourcePoolToVcResourcePool(CPResourcePool cpRp) {
        if (cpRp == null) {
            return null;
        }

        VcResourcePool vcResourcePool = new VcResourcePool();

        vcResourcePool.cluster = getClusterInfo(cpRp);
        vcResourcePool.path = processPath(cpRp);
        vcResourcePool.moid = cpRp.getMoid();
        vcResourcePool.name = cpRp.getName();
        vcResourcePool.parentType = cpRp.getParentType();
        vcResourcePool.parentMoid = cpRp.getParent();

        return vcResourcePool;
    }

    /**
     * Maps a compute resource with its host list built by getHostInfo;
     * CPComputeResourceToVcBasicInfo is the lighter variant that keeps only moid and name.
     */
    public VcComputeResource CPComputeResourceToVcComputeResource(CPComputeResource cp) {
        if (cp == null) {
            return null;
        }

        VcComputeResource vcComputeResource = new VcComputeResource();

        vcComputeResource.hosts = getHostInfo(cp);
        vcComputeResource.path = processPath(cp);
        vcComputeResource.moid = cp.getMoid();
        vcComputeResource.name = cp.getName();
        vcComputeResource.parentType = cp.getParentType();
        vcComputeResource.parentMoid = cp.getParent();

        return vcComputeResource;
    }

    /**
     * Unlike the other mappers, the datastore path is read directly from getPath instead of going
     * through processPath, and the local host comes from getLocalHost.
     */
    public VcDatastore CPDatastoreToVcDatastore(CPDatastore cpDs) {
        if (cpDs == null) {
            return null;
        }

        VcDatastore vcDatastore = new VcDatastore();

        vcDatastore.localHost = getLocalHost(cpDs);
        vcDatastore.moid = cpDs.getMoid();
        vcDatastore.name = cpDs.getName();
        vcDatastore.parentType = cpDs.getParentType();
        vcDatastore.path = cpDs.getPath();
        vcDatastore.type = cpDs.getType();
        // Capacity and free space are assigned only when present, so a datastore without these
        // figures leaves the target fields at their initial values.
        if (cpDs.getCapacityInGB() != null) {
            vcDatastore.capacityInGB = cpDs.getCapacityInGB();
        }
        if (cpDs.getFreeSpaceInGB() != null) {
            vcDatastore.freeSpaceInGB = cpDs.getFreeSpaceInGB();
        }
        vcDatastore.parentMoid = cpDs.getParent();
        vcDatastore.isShared = cpDs.isMultipleHostAccess();

        return vcDatastore;
    }

    public VcNetwork CPNetworkToVcNetwork(CPNetwork cpNw) {
        if (cpNw == null) {
            return null;
        }

        VcNetwork vcNetwork = new VcNetwork();

        vcNetwork.path = processPath(cpNw);
        vcNetwork.moid = cpNw.getMoid();
        vcNetwork.name = cpNw.getName();
        vcNetwork.parentType = cpNw.getParentType();
        vcNetwork.capacity = cpNw.getCapacity();
        vcNetwork.parentMoid = cpNw.getParent();
        vcNetwork.networkType = cpNw.getNetworkType();

        return vcNetwork;
    }

    /**
     * Golden images are plain VMs here: the same fields as in CPVirtualMachineToVcVm are copied
     * into a VcGoldenImage.
     */
    public VcGoldenImage CPVirtualMachineToVcGoldenImage(CPVirtualMachine cpVm) {
        if (cpVm == null) {
            return null;
        }

        VcGoldenImage vcGoldenImage = new VcGoldenImage();

        vcGoldenImage.osType = getOsType(cpVm);
        vcGoldenImage.path = processPath(cpVm);
        vcGoldenImage.moid = cpVm.getMoid();
        vcGoldenImage.name = cpVm.getName();
        vcGoldenImage.parentType = cpVm.getParentType();
        vcGoldenImage.instanceUuid = cpVm.getInstanceUuid();
        vcGoldenImage.parentMoid = cpVm.getParent();

        return vcGoldenImage;
    }

    public VcDataCenter CPDatacenterToVcDataCenter(CPDatacenter cpDc) {
        if (cpDc == null) {
            return null;
        }

        VcDataCenter vcDataCenter = new VcDataCenter();

        vcDataCenter.path = processPath(cpDc);
        vcDataCenter.moid = cpDc.getMoid();
        vcDataCenter.name = cpDc.getName();
        vcDataCenter.parentType = cpDc.getParentType();
        vcDataCenter.parentMoid = cpDc.getParent();

        return vcDataCenter;
    }

    /**
     * Folders carry path, subfolders, moid and name only; parentType and parentMoid stay unset.
     */
    public VcVmFolder CPFolderToVcVmFolder(CPFolder cpFolder) {
        if (cpFolder == null) {
            return null;
        }

        VcVmFolder vcVmFolder = new VcVmFolder();

        vcVmFolder.path = processPath(cpFolder);
        vcVmFolder.subFolders = processVmSubfolders(cpFolder);
        vcVmFolder.moid = cpFolder.getMoid();
        vcVmFolder.name = cpFolder.getName();

        return vcVmFolder;
    }

    /**
     * Maps a vim25hic customization spec; the spec type is stored as guestOSType.
     */
    public VcCustomizationSpec CustomizationSpecInfoToVcCustomizationSpec(CustomizationSpecInfo custSpecInfo) {
        if (custSpecInfo == null) {
            return null;
        }

        VcCustomizationSpec vcCustomizationSpec = new VcCustomizationSpec();

        vcCustomizationSpec.name = custSpecInfo.getName();
        vcCustomizationSpec.description = custSpecInfo.getDescription();
        // Expects a non-null last update time, since toString() is called on it directly; the
        // timestamp reaches the target as text.
        vcCustomizationSpec.lastUpdateTime = custSpecInfo.getLastUpdateTime().toString();
        vcCustomizationSpec.guestOSType = custSpecInfo.getType();

        return vcCustomizationSpec;
    }

    /**
     * Copies only this node's own fields, storing the snapshot id under id.
     */
    public VcSnapshot SnapshotTreeToVcSnapshot(SnapshotTree ssTree) {
        if (ssTree == null) {
            return null;
        }

        VcSnapshot vcSnapshot = new VcSnapshot();

        vcSnapshot.moid = ssTree.getMoid();
        vcSnapshot.name = ssTree.getName();
        vcSnapshot.id = ssTree.getSnapshotId();
        vcSnapshot.description = ssTree.getDescription();
        vcSnapshot.createTime = ssTree.getCreateTime();

        return vcSnapshot;
    }

    /**
     * Keeps only moid and name, as do the datastore and network variants below.
     */
    public VcBasicInfo CPComputeResourceToVcBasicInfo(CPComputeResource cp) {
        if (cp == null) {
            return null;
        }

        VcBasicInfo vcBasicInfo = new VcBasicInfo();

        vcBasicInfo.moid = cp.getMoid();
        vcBasicInfo.name = cp.getName();

        return vcBasicInfo;
    }

    public VcHost CPHostToVcHost(CPHost cpHost) {
        if (cpHost == null) {
            return null;
        }

        VcHost vcHost = new VcHost();

        vcHost.path = processPath(cpHost);
        vcHost.moid = cpHost.getMoid();
        vcHost.name = cpHost.getName();
        vcHost.parentType = cpHost.getParentType();
        vcHost.parentMoid = cpHost.getParent();

        return vcHost;
    }

    public VcBasicInfo CPDatastoreToVcBasicInfo(CPDatastore cp) {
        if (cp == null) {
            return null;
        }

        VcBasicInfo vcBasicInfo = new VcBasicInfo();

        vcBasicInfo.moid = cp.getMoid();
        vcBasicInfo.name = cp.getName();

        return vcBasicInfo;
    }

    public VcBasicInfo CPNetworkToVcBasicInfo(CPNetwork cp) {
        if (cp == null) {
            return null;
        }

        VcBasicInfo vcBasicInfo = new VcBasicInfo();

        vcBasicInfo.moid = cp.getMoid();
        vcBasicInfo.name = cp.getName();

        return vcBasicInfo;
    }

    /**
     * Maps a VM as a desktop: no path or parent fields, but both instance and clone UUIDs plus a
     * customization state that processCustomizationState derives from the whole VM.
     */
    public VcDesktop CPVirtualMachineToVcDesktop(CPVirtualMachine cpVm) {
        if (cpVm == null) {
            return null;
        }

        VcDesktop vcDesktop = new VcDesktop();

        vcDesktop.customizationState = processCustomizationState(cpVm);
        vcDesktop.moid = cpVm.getMoid();
        vcDesktop.name = cpVm.getName();
        vcDesktop.instanceUUID = cpVm.getInstanceUuid();
        vcDesktop.cloneUUID = cpVm.getCloneUuid();

        return vcDesktop;
    }
}
