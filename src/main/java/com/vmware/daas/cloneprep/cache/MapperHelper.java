/*
 * Maps cache objects into the lighter view objects used by mapping code, keyed by the names given
 * in the MapStruct @Named annotations. Each helper reads cached state such as guest info, owners,
 * host lists or paths, and may look up related objects through the store's cache manager. A failed
 * lookup is logged and never thrown, so the mapped result carries null or partly filled fields
 * instead. Folder mapping recurses through child entities to build the whole subfolder tree.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.Named;

public interface MapperHelper {
    public static CPLogger logger = new CPLogger(MapperHelper.class);

    @Named("osType")
    public default String getOsType(CPVirtualMachine cpVm) {
        // A VM with no guest info yields null here rather than failing the whole mapping.
        GuestInfo gInfo = cpVm.getGuestInfo();
        String osType = null;
        if (gInfo == null) {
            logger.warn("Failed to get guest info for VM {}.", cpVm.getMoid());
        } else {
            osType = gInfo.getGuestFullName();
        }
        return osType;
    }

    @Named("computerHostName")
    public default String getComputerHostName(CPVirtualMachine cpVm) {
        GuestInfo gInfo = cpVm.getGuestInfo();
        String computerHostName = null;
        if (gInfo == null) {
            logger.warn("Failed to get guest info for VM {}.", cpVm.getMoid());
        } else {
            computerHostName = gInfo.getComputerHostName();
        }
        return computerHostName;
    }

    @Named("cluster")
    public default VcBasicInfo getClusterInfo(CPResourcePool cpRp) {
        // The moid is set before the lookup, so if the cluster cannot be fetched the result still
        // carries the owner moid, with a null name.
        VcBasicInfo clusterInfo = new VcBasicInfo();
        String clusterMoId = cpRp.getOwner();
        clusterInfo.moid = clusterMoId;
        try {
            // The resource pool's owner moid is resolved through the compute resource store
            // reached via the pool's own store and cache manager.
            CPComputeResource cluster = cpRp.store.cm.getCRStore().getComputeResource(clusterMoId);
            clusterInfo.name = cluster.getName();
        } catch (CPVcSubsystemException | CPVcException e) {
            logger.error("Failed to get cluster {},", clusterMoId, e);
        }
        return clusterInfo;
    }

    @Named("path")
    public default String processPath(CachedObject invObject) {
        String path = null;
        try {
            path = invObject.getPath();
        } catch (CPException e) {
            logger.warn("Failed to get path for the inventory object {}.", invObject.getMoid());
        }
        return path;
    }

    @Named("hostInfo")
    public default ArrayList<VcBasicInfo> getHostInfo(CPComputeResource cpResource) {
        // Only moids are filled in; host names are left null because no host lookup is made here.
        ArrayList<VcBasicInfo> hosts = new ArrayList<VcBasicInfo>();
        for (String host : cpResource.getHosts()) {
            VcBasicInfo hostInfo = new VcBasicInfo();
            hostInfo.moid = host;
            hosts.add(hostInfo);
        }
        return hosts;
    }

    @Named("localHost")
    public default VcBasicInfo getLocalHost(CPDatastore cpDs) {
        VcBasicInfo localHostInfo = null;
        // A local host is reported only for a datastore that is not shared and has a host array;
        // otherwise the method returns null. If the host lookup fails, the returned object has
        // null name and moid.
        if (!cpDs.isMultipleHostAccess() && cpDs.getHosts() != null) {
            localHostInfo = new VcBasicInfo();
            try {
                CPHost host = cpDs.store.cm.getHStore().getHost(cpDs.getHosts()[0]);
                localHostInfo.name = host.getName();
                localHostInfo.moid = host.getMoid();
            } catch (CPVcSubsystemException | CPVcException e) {
                logger.error("Failed to get host {},", cpDs.getHosts()[0], e);
            }
        }
        return localHostInfo;
    }

    @Named("vmSubfolders")
    public default List<VcVmFolder> processVmSubfolders(CPFolder cpFolder) {
        // The full tree is built, including this folder's own fields, but only the child list is
        // returned.
        return processVmFolder(cpFolder).subFolders;
    }

    @Named("processCustomizationState")
    public default String processCustomizationState(CPVirtualMachine cpVm) {
        String customizationState = null;
        try {
            // A fault from the VC call and any other CPException are logged with different
            // messages, and both leave the state null.
            customizationState = cpVm.getCustomizationState();
        } catch (CPVcSubsystemException e) {
            logger.warn("Fault occurred on the VC call. Failed to get " +
                    "customization state for the inventory object {}.", cpVm.getMoid());
        } catch (CPException e) {
            logger.warn("Failed to get customization state for the inventory object {}.", cpVm.getMoid());
        }
        return customizationState;
    }

    public default VcVmFolder processVmFolder(CPFolder cpFolder) {
        VcVmFolder ret = new VcVmFolder();
        CPFolderToVmFolder(ret, cpFolder);
        // The child list is always created, so a folder without child entities maps to an empty
        // list rather than null.
        ret.subFolders = new ArrayList<VcVmFolder>();
        MoType.MoTypeIdPair[] typeIdPairs = cpFolder.getChildEntity();
        if (typeIdPairs != null && typeIdPairs.length > 0) {
            for (MoType.MoTypeIdPair pair : typeIdPairs) {
                try {
                    // Ignore other child entities for VM folder, e.g. templates, VMs, etc.
                    if (pair.getMoType() == MoType.FOLDER) {
                        // Each folder child is fetched from the cache by type string and moid and
                        // then mapped recursively, so the depth of recursion equals the folder
                        // nesting depth.
                        CPFolder folder = (CPFolder) cpFolder.store.getObject(MoType.FOLDER.toString(), pair.getMoId());
                        ret.subFolders.add(processVmFolder(folder));
                    }
                } catch (CPVcSubsystemException | CPVcException e) {
                    // A subfolder that cannot be fetched is logged and skipped, and its siblings
                    // are still processed.
                    logger.error("Error getting the subfolder object from the cache " + pair.getMoId());
                }
            }
        }
        return ret;
    }

    public default void CPFolderToVmFolder(VcFolder folder, CPFolder cpFolder) {
        folder.moid = cpFolder.getMoid();
        folder.name = cpFolder.getName();
        try {
            folder.path = cpFolder.getPath();
        } catch (Exception e) {
            logger.warn("Failed to get path for folder {}.", folder.moid);
        }
    }
}
