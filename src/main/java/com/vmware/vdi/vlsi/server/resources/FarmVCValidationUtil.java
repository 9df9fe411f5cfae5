/*
 * Checks farm provisioning, storage, networking and customization settings against the live
 * inventory of a virtual center, throwing a FaultUtil fault at the first mismatch. Each public
 * validate method opens its own VDIContext in try-with-resources and lists candidate objects
 * through a manager class. It then finds the requested id in the returned list or tree and tests
 * the incompatibility flags reported for that object. Several methods take boolean "changed" flags
 * so that only the settings that changed are checked again. Private helpers walk host-or-cluster,
 * folder and resource pool trees, and build sets of network ids from VM NICs and from a cluster's
 * network inventory.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.ldap.VDIContextFactory;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.vcwrapper.InventoryNetworkNode;
import com.vmware.vdi.vcwrapper.MoConstants;
import com.vmware.vdi.vcwrapper.exception.VCInvalidRequest;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm.NetworkInterfaceCardSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm.NetworkLabelAssignmentSpec;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm.ProvisioningStatusData;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm.VirtualCenterDatastoreSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm.VirtualCenterNetworkingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm.VirtualCenterStorageSettings;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot.BaseImageSnapshotInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm.BaseImageVmInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec.CustomizationSpecInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterTreeContainer;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterTreeNode;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard.NetworkInterfaceCardInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelData;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelIncompatibleReasons;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool.ResourcePoolInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder.VmFolderInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.BaseImageSnapshotManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.BaseImageVmManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.CustomizationSpecManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.DatastoreManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.HostOrClusterManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.NetworkInterfaceCardManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.NetworkLabelManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.ResourcePoolManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.SpaceReclamationManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VmFolderManager;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vim25.OpaqueNetworkSummary;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An instance is tied to one virtual center. validateLinkedCloneProvisioningData,
 * validateSpaceReclamation, validateStorageAcceleratorForHostOrCluster and
 * validateCustomizationSpec query that center. validateStorageSettings and the networking checks
 * work only from the ids passed to them.
 */
public class FarmVCValidationUtil {

   /**
    * Virtual center the farm belongs to. It scopes the base image VM, customization spec, space
    * reclamation and storage accelerator queries, and validateCustomizationSpec requires a spec to
    * share it.
    */
   private VirtualCenterIdX                       vcIdX;

   public FarmVCValidationUtil(VirtualCenterIdX vcIdX) {
      this.vcIdX = vcIdX;
   }

   /**
    * Validates the parent VM and snapshot of a linked or instant clone farm, then hands the
    * folder, host-or-cluster and resource pool checks to validateCommonProvisioningData. Each
    * changed flag gates one check, so unchanged values are not looked up again. Faults thrown
    * inside the try pass through unaltered; only an ADAM connection failure is converted into an
    * unexpected fault.
    */
   public void validateLinkedCloneProvisioningData(
      Farm.VirtualCenterProvisioningData provisioningData,
      boolean isInstantCloneDesktop,
      boolean parentVmChanged,
      boolean snapshotChanged,
      boolean vmFolderChanged,
      boolean hostOrClusterChanged,
      boolean resourcePoolChanged) {
      // Built once up front because it is compared with the parent VM's datacenter and also used
      // to load the folder and host-or-cluster trees.
      DatacenterIdX dcIdX = new DatacenterIdX(provisioningData.datacenter);

      // The context is closed on every exit, including when a validation fault is thrown from
      // inside the block.
      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
         if (parentVmChanged) {
            // Lists every base image VM on the farm's virtual center and scans the list linearly
            // for the requested parent id.
            List<BaseImageVm.BaseImageVmInfo> baseImageVmInfos = BaseImageVmManager.list(vdiCtx, vcIdX, null, false);
            boolean foundParent = false;
            for (BaseImageVmInfo baseImageVmInfo : baseImageVmInfos) {
               if (EntityIdX.equals(baseImageVmInfo.id, provisioningData.parentVm)) {
                  // The flags are tested in a fixed order, so when several apply only the first
                  // message is reported. For example, a VM that is both in use by a desktop and
                  // without snapshots yields "in use by another desktop".
                  if (baseImageVmInfo.incompatibleReasons.inUseByDesktop) {
                     throw FaultUtil.createInvalidRequest("BaseImageVm is in use by another desktop");
                  }
                  if (baseImageVmInfo.incompatibleReasons.noSnapshots) {
                     throw FaultUtil.createInvalidRequest("BaseImageVm has no snapshots");
                  }
                  if (baseImageVmInfo.incompatibleReasons.unsupportedOSForLinkedCloneFarm) {
                     throw FaultUtil.createInvalidRequest("BaseImageVm has an unsupported OS");
                  }
                  if (baseImageVmInfo.incompatibleReasons.inUseByLinkedCloneDesktop) {
                     throw FaultUtil.createInvalidRequest("BaseImageVm is a linked clone vm");
                  }
                  if (baseImageVmInfo.incompatibleReasons.viewComposerReplica) {
                     throw FaultUtil.createInvalidRequest("BaseImageVm is a View Composer replica");
                  }
                  // The datacenter match is checked only after the VM has passed every
                  // compatibility flag.
                  if (!EntityIdX.equals(dcIdX, baseImageVmInfo.datacenter)) {
                     throw FaultUtil.createInvalidRequest("DatacenterId does not match the base image vm's datacenter");
                  }
                  // The scan stops at the first entry whose id matches.
                  foundParent = true;
                  break;
               }
            }
            // Reaching here without a match means the id names no base image VM on this virtual
            // center, which is reported as entity-not-found rather than as an invalid request.
            if (!foundParent) {
               throw FaultUtil.createEntityNotFound(provisioningData.parentVm,
                  "BaseImageVm does not exist on VC %s",
                  vcIdX.getId());
            }
         }
         // Snapshots are listed for provisioningData.parentVm even when parentVmChanged is false,
         // so a new snapshot is always checked against the VM the request names.
         if (snapshotChanged) {
            //validate the snapshot
            List<BaseImageSnapshotInfo> baseImageSnapshotInfos = BaseImageSnapshotManager.list(vdiCtx,
               new BaseImageVmIdX(provisioningData.parentVm));
            boolean foundSnapshot = false;
            for (BaseImageSnapshotInfo baseImageSnapshotInfo : baseImageSnapshotInfos) {
               if (EntityIdX.equals(baseImageSnapshotInfo.id, provisioningData.snapshot)) {
                  // The poweredOn flag rejects the snapshot for every farm type.
                  if (baseImageSnapshotInfo.incompatibleReasons.poweredOn) {
                     throw FaultUtil.createInvalidRequest("BaseImageSnapshot is powered on");
                  }
                  // The hardware version flag matters only for instant clone farms; a linked clone
                  // farm accepts such a snapshot.
                  if (isInstantCloneDesktop && baseImageSnapshotInfo.incompatibleReasons.incompatibleInstantCloneVmHwVersion) {
                     throw FaultUtil.createInvalidRequest("BaseImageSnapshot VM hardware version should be 11 or above");
                  }
                  foundSnapshot = true;
                  break;
               }
            }
            if (!foundSnapshot) {
               throw FaultUtil.createEntityNotFound(provisioningData.snapshot,
                  "BaseImageSnapshotId does not exist on BaseImageVm %s",
                  provisioningData.parentVm.getId());
            }
         }

         // Runs last, so parent VM and snapshot faults take precedence over folder,
         // host-or-cluster and resource pool faults. It reuses the already open context.
         validateCommonProvisioningData(vdiCtx,
            provisioningData,
            isInstantCloneDesktop,
            dcIdX,
            vmFolderChanged,
            hostOrClusterChanged, resourcePoolChanged);
      } catch (ADAMConnectionFailedException acfe) {
         throw FaultUtil.createUnexpectedFault(acfe, "Could not connect to VC to validate ids");
      }
   }

   /**
    * Checks the VM folder, host-or-cluster and resource pool, each only when its flag is set. The
    * folder and host-or-cluster trees are loaded for the datacenter, while the resource pool tree
    * is loaded for provisioningData.hostOrCluster. A resource pool is therefore accepted only if
    * it sits under the farm's current host or cluster.
    */
   private void validateCommonProvisioningData(VDIContext vdiCtx,
      Farm.VirtualCenterProvisioningData provisioningData,
      boolean isInstantCloneDesktop,
      DatacenterIdX dcIdX,
      boolean vmFolderChanged,
      boolean hostOrClusterChanged,
      boolean resourcePoolChanged) {

      if (vmFolderChanged) {
         // Fetches the whole folder tree of the datacenter, then searches it from the root for the
         // requested folder.
         VmFolderInfo vmFolderTreeRoot = VmFolderManager.getVmFolderTree(vdiCtx, dcIdX);
         VmFolderInfo vmFolderInfo = findVmFolderForId(vmFolderTreeRoot, provisioningData.vmFolder);
         if (vmFolderInfo == null) {
            throw FaultUtil.createEntityNotFound(provisioningData.vmFolder, "VmFolder does not exist on datacenter %s",
               dcIdX.getId());
         }
         // Existence is checked before the flags, so an unknown folder gives entity-not-found,
         // while a folder that exists but is already in use gives an invalid request.
         if (vmFolderInfo.folderData.incompatibleReasons.inUse) {
            throw FaultUtil.createInvalidRequest("VmFolder is already in use");
         }
         if (vmFolderInfo.folderData.incompatibleReasons.viewComposerReplicaFolder) {
            throw FaultUtil.createInvalidRequest("VmFolder is a View Composer replica folder");
         }
      }

      if (hostOrClusterChanged) {
         // findHostOrClusterForId returns null both when the id is absent and when the root has no
         // children, so both cases are reported as not found.
         HostOrClusterTreeNode hostOrClusterRoot = HostOrClusterManager.getHostOrClusterTree(vdiCtx, dcIdX);
         HostOrClusterInfo hostOrClusterInfo = findHostOrClusterForId(hostOrClusterRoot,
            provisioningData.hostOrCluster);
         if (hostOrClusterInfo == null) {
            throw FaultUtil.createEntityNotFound(provisioningData.hostOrCluster, "HostOrCluster does not exist on datacenter %s",
               dcIdX.getId());
         }
         if (hostOrClusterInfo.incompatibleReasons.allHostsDisconnected) {
            throw FaultUtil.createInvalidRequest("Cluster has all hosts disconnected");
         }
         if (hostOrClusterInfo.incompatibleReasons.noHostsInCluster) {
            throw FaultUtil.createInvalidRequest("Cluster has no hosts");
         }
         if (hostOrClusterInfo.incompatibleReasons.unsupportedESXVersion) {
            throw FaultUtil.createInvalidRequest("At least one host in cluster has an unsupported ESX version");
         }
         // Applies only when isInstantCloneDesktop is true; the three flags above reject a cluster
         // for every farm type.
         if (isInstantCloneDesktop && hostOrClusterInfo.incompatibleReasons.incompatibleInstantCloneDesktops) {
            throw FaultUtil.createInvalidRequest("Instant clone farms support only cluster (and not hosts) "
               + "and all the hosts in that cluster should be of version 6.0 or above.");
         }
      }

      if (resourcePoolChanged) {
         // The tree is rooted at the host or cluster named in provisioningData, whether or not
         // hostOrClusterChanged is set.
         ResourcePoolInfo resourcePoolTree = ResourcePoolManager.getResourcePoolTree(vdiCtx,
            provisioningData.hostOrCluster);
         ResourcePoolInfo resourcePoolInfo = findResourcePoolForId(resourcePoolTree, provisioningData.resourcePool);
         if (resourcePoolInfo == null) {
            throw FaultUtil.createEntityNotFound(provisioningData.resourcePool,
                               "ResourcePool does not exist on HostOrCluster %s",
                               provisioningData.hostOrCluster.getId());
         }
      }
   }

   /**
    * Asks the virtual center whether space reclamation is supported and accepts only the exact
    * status string SR_VALIDATION_OK. Any other returned string is echoed in the invalid-request
    * message.
    */
   public void validateSpaceReclamation() {
      String spaceReclamationSupportType;
      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
      spaceReclamationSupportType = SpaceReclamationManager.isSupportedByVirtualCenter(vdiCtx, vcIdX);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Could not validate Space Reclamation support against VC");
      }

      // The status check sits after the try, so its invalid-request fault is not caught and
      // rewrapped by the catch-all above.
      if (!"SR_VALIDATION_OK".equals(spaceReclamationSupportType)) {
         throw FaultUtil.createInvalidRequest("Space reclamation is not supported: %s", spaceReclamationSupportType);
      }
   }

   /**
    * Validates the farm's datastores, the optional replica disk datastore, and host-or-cluster
    * support for VSAN and native snapshots. Datastores are resolved only among those visible to
    * hostOrClusterIdX. Each group of checks runs only when a relevant setting changed, and a
    * feature that changed to disabled does not trigger its checks.
    */
   public void validateStorageSettings(
      VirtualCenterStorageSettings storageSettings,
      DatacenterIdX datacenterIdX,
      HostOrClusterIdX hostOrClusterIdX,
      boolean datastoresChanged,
      boolean useSeparateDatastoresReplicaAndOSDisksChanged,
      boolean replicaDatastoreChanged,
      boolean vsanChanged,
      boolean nativeSnapshotChanged,
      boolean reclaimDiskSpaceChanged) {

      // Native snapshot, separate replica datastore and space reclamation default to false when no
      // View Composer settings are present, which switches off every check that depends on them.
      boolean vsanEnabled = storageSettings.useVSan;
      boolean nativeSnapshotEnabled = false;
      boolean useSeparateDatastoresReplicaAndOSDisks = false;
      boolean reclaimDiskSpace = false;
      Farm.ViewComposerStorageSettings viewComposerStorageSettings = storageSettings.viewComposerStorageSettings;

      if (viewComposerStorageSettings != null) {
        nativeSnapshotEnabled = viewComposerStorageSettings.useNativeSnapshots;
        useSeparateDatastoresReplicaAndOSDisks = viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks;
        reclaimDiskSpace = viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace;
      }

      try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
         // Indexes all datastores reachable from the host or cluster by id once, so each later
         // lookup is a map get; a datastore outside this set is reported as not found.
         List<DatastoreInfo> datastoreInfos = DatastoreManager.listDatastoresByHostOrCluster(ctx, hostOrClusterIdX);
         Map<DatastoreIdX, DatastoreInfo> datastoreMap = new HashMap<>();

         for (DatastoreInfo datastoreInfo : datastoreInfos) {
            datastoreMap.put(new DatastoreIdX(datastoreInfo.getId()), datastoreInfo);
         }

         // Standard datastores are checked again if the list or VSAN changed, or if native
         // snapshots, space reclamation or separate replica datastores were turned on. For
         // example, if only nativeSnapshotChanged is true while nativeSnapshotEnabled is false,
         // the whole block is skipped.
         if (datastoresChanged ||
            vsanChanged ||
            (nativeSnapshotChanged && nativeSnapshotEnabled) ||
            (reclaimDiskSpaceChanged && reclaimDiskSpace) ||
            (useSeparateDatastoresReplicaAndOSDisksChanged && useSeparateDatastoresReplicaAndOSDisks)) {
            VirtualCenterDatastoreSettings[] standardDatastores = storageSettings.datastores;

            for (VirtualCenterDatastoreSettings datastoreSetting : standardDatastores) {
               DatastoreIdX datastoreIdX = new DatastoreIdX(datastoreSetting.datastore);
               DatastoreInfo datastoreInfo = datastoreMap.get(datastoreIdX);
               if (datastoreInfo == null) {
                  throw FaultUtil.createEntityNotFound(datastoreIdX, "Datastore not found in Desktop's HostOrCluster");
               }
               // Standard datastores skip the host count limits (false) but are checked for native
               // snapshot support when that feature is on.
               checkDatastoreIncompatibleReasons(datastoreInfo, false, nativeSnapshotEnabled);

               // With VSAN enabled, a list of two datastores fails here on the first one, after it
               // has passed the compatibility checks. Without VSAN, any datastore of type VSAN is
               // rejected instead.
               if (vsanEnabled) {
                  if (standardDatastores.length != 1) {
                     throw FaultUtil.createInvalidRequest("VSAN requires only a single datastore be specified");
                  }
                  if (!"VSAN".equals(datastoreInfo.datastoreData.fileSystemType)) {
                     throw FaultUtil.createInvalidRequest("VSAN requires a datastore of filesystem type VSAN");
                  }
               } else if ("VSAN".equals(datastoreInfo.datastoreData.fileSystemType)) {
                  throw FaultUtil.createInvalidRequest("VSAN must be enabled to use datastores of file system type VSAN");
               }
               // A VVOL datastore is rejected only when separate replica datastores or space
               // reclamation is in use; the separate datastore message wins when both are on.
               if ("VVOL".equals(datastoreInfo.datastoreData.fileSystemType)) {
                  if (useSeparateDatastoresReplicaAndOSDisks) {
                     throw FaultUtil.createInvalidRequest("Datastores cannot be of file system type VVOL when separate datastore is used for replica disk");
                  } else if (reclaimDiskSpace) {
                     throw FaultUtil.createInvalidRequest("Datastores cannot be of file system type VVOL when space reclamation is enabled");
                  }
               }
            }
         }

         // The replica datastore is checked again when it changed, or when native snapshots were
         // turned on, since the native snapshot requirement also applies to it.
         if (replicaDatastoreChanged || (nativeSnapshotChanged && nativeSnapshotEnabled)) {
            //<code>replicaDiskDatastore</code> will be null if not specified here

            DatastoreId replicaDiskDatastore = storageSettings.viewComposerStorageSettings.replicaDiskDatastore;

            // When no replica datastore is given, this check passes without any lookup.
            if (replicaDiskDatastore != null) {
              DatastoreIdX datastoreIdX = new DatastoreIdX(replicaDiskDatastore);
              DatastoreInfo datastoreInfo = datastoreMap.get(datastoreIdX);
              if (datastoreInfo == null) {
                 throw FaultUtil.createEntityNotFound(datastoreIdX, "Datastore not found in Desktop's HostOrCluster");
              }
              // Replica datastores are the only ones checked against the cluster host count
              // limits.
              checkDatastoreIncompatibleReasons(datastoreInfo, true, nativeSnapshotEnabled);

              // Unlike a standard datastore, a replica datastore may be neither VSAN nor VVOL,
              // whatever the other settings are.
              if ("VSAN".equals(datastoreInfo.datastoreData.fileSystemType)) {
                 throw FaultUtil.createInvalidRequest("Replica disk datastores cannot be of file system type VSAN");
              } else if ("VVOL".equals(datastoreInfo.datastoreData.fileSystemType)) {
                 throw FaultUtil.createInvalidRequest("Replica disk datastores cannot be of file system type VVOL");
              }
            }
         }

         // The host-or-cluster tree is loaded only when VSAN or native snapshots were newly
         // enabled, so turning a feature off never requires the cluster to support it.
         if ((vsanChanged && vsanEnabled) || (nativeSnapshotChanged && nativeSnapshotEnabled)) {
            HostOrClusterTreeNode hostOrClusterRoot = HostOrClusterManager.getHostOrClusterTree(ctx, datacenterIdX);
            HostOrClusterInfo info = findHostOrClusterForId(hostOrClusterRoot, hostOrClusterIdX);
            if (info == null) {
               // A host or cluster not found under the given datacenter is reported as an
               // inconsistent farm state, not as a bad request.
               throw FaultUtil.createInvalidState(
                  "The desktop's HostOrCluster with path %s is not associated with the desktop's Datacenter with path %s.",
                  hostOrClusterIdX.getHostOrClusterPath(), datacenterIdX.getInternalId());
            } else {
               // The two features are checked independently; when both are enabled and both are
               // incompatible, the VSAN message is reported.
               if (vsanEnabled && info.incompatibleReasons.incompatibleVSAN) {
                  throw FaultUtil
                     .createInvalidRequest("HostOrCluster %s is not compatible with the VSAN feature.", hostOrClusterIdX.getId());
               }
               if (nativeSnapshotEnabled && info.incompatibleReasons.incompatibleNativeSnapshots) {
                  throw FaultUtil
                     .createInvalidRequest("HostOrCluster %s is not compatible with the Native Snapshot feature.", hostOrClusterIdX.getId());
               }
            }
         }
      } catch (ADAMConnectionFailedException acfe) {
         throw FaultUtil.createUnexpectedFault(acfe, "Could not verify datastores in VC");
      }
   }

   /**
    * Checks that storage acceleration is usable for the farm's host or cluster on this instance's
    * virtual center.
    */
   public void validateStorageAcceleratorForHostOrCluster(DatacenterIdX datacenterIdX,
         HostOrClusterIdX hostOrClusterIdX) {
      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
         VC vc = VirtualCenterUtil.getAdamVC(vdiCtx, vcIdX);
         // The virtual center setting is checked first, so no tree is loaded when it is off.
         if (!vc.isCBRCEnable()) {
            throw FaultUtil.createInvalidRequest("Storage Accelerator is not enabled on VC.");
         }

         HostOrClusterTreeNode hostOrClusterRoot = HostOrClusterManager.getHostOrClusterTree(vdiCtx, datacenterIdX);

         HostOrClusterInfo info = findHostOrClusterForId(hostOrClusterRoot, hostOrClusterIdX);
         if (info == null) {
            throw FaultUtil.createInvalidState(
                  "The farm's HostOrCluster with path %s is not associated with the farm's Datacenter with path %s.",
                  hostOrClusterIdX.getHostOrClusterPath(), datacenterIdX.getInternalId());
         } else {
            if (info.incompatibleReasons.incompatibleStorageAccelerator) {
               throw FaultUtil
                     .createInvalidRequest("HostOrCluster %s is not compatible with the Storage Accelerator feature.",
                           hostOrClusterIdX.getId());
            }
         }
      } catch (ADAMConnectionFailedException acfe) {
         throw FaultUtil.createUnexpectedFault(acfe, "Could not validate Space Reclamation support against VC.");
      }
   }

   /**
    * Validates the per-NIC network label assignments against the NICs of the base image VM and the
    * network labels of the farm's host or cluster. Inventory is read inside the try, and the
    * checks run after it, so their faults are not rewrapped by the catch-all. For instant clone
    * sources it also restricts switch types, DVS port group binding types and the number of
    * standard switch labels.
    */
   public void validateNetworkingSettings(
	  VirtualCenterNetworkingSettings networkSettings,
	  Farm.VirtualCenterProvisioningData vcProvisioningData,
	  boolean isInstantCloneSource,
	  ProvisioningStatusData provisioningStatusData) {

	  List<NetworkInterfaceCardInfo> nics;
	  List<NetworkLabelInfo> networkLabels;
      try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
         // A non-null snapshot means the parent VM is the image in use; otherwise the NICs come
         // from the pending image parent VM in the provisioning status data.
         if (vcProvisioningData.snapshot != null) {             //Check whether it is a master image or pending base image
            nics = NetworkInterfaceCardManager.listByBaseImageVm(ctx, vcProvisioningData.parentVm);
         } else {
        	nics = NetworkInterfaceCardManager.listByBaseImageVm(ctx,
        			   provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVm);
         }
         networkLabels = NetworkLabelManager.listByHostOrCluster(ctx, vcProvisioningData.hostOrCluster);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Could not validate NIC settings");
      }

      // The NIC count must match exactly. For example, a VM with two NICs and a request naming one
      // NIC fails here before any names are compared.
      if (nics.size() != networkSettings.nics.length) {
         throw FaultUtil.createUnexpectedFault("BaseImageVm/PendingBaseImageVm nic size does not match with provided nic size.");
      }

      // NICs and labels are indexed by display name; a later entry with the same name replaces an
      // earlier one.
      Map<String, NetworkInterfaceCardInfo> nicsByName = new HashMap<>();
      for (NetworkInterfaceCardInfo nic : nics) {
         nicsByName.put(nic.getData().getName(), nic);
      }

      Map<String, NetworkLabelInfo> networkLabelsByName = new HashMap<>();
      for (NetworkLabelInfo networkLabel : networkLabels) {
         networkLabelsByName.put(networkLabel.getData().getName(), networkLabel);
      }
      // Collects switch types across all NICs of the request, not per NIC, so the
      // mixed-switch-type rule spans every NIC.
      Set<String> networkLabelSet = new HashSet<>();
      for (NetworkInterfaceCardSettings nic : networkSettings.nics) {
         NetworkInterfaceCardIdX nicIdX = new NetworkInterfaceCardIdX(nic.getNic());
         // The NIC id's internal id is used as the name key, so a setting matches only when that
         // internal id equals the card's name.
         NetworkInterfaceCardInfo nicInfo = nicsByName.get(nicIdX.getInternalId());
         if (nicInfo == null) {
            throw FaultUtil.createEntityNotFound(nicIdX, "Nic could not be found on this desktop's template or base image vm");
         }

         if (nic.getNetworkLabelAssignmentSpecs() != null) {
            //Validation for ephemeral vs. early binding cases.
            boolean ephemeralNetwork = false;
            // Both binding flags are reset for each NIC, so mixing early binding and ephemeral is
            // rejected only within one NIC's labels.
            boolean earlyBindingNetwork = false;
            for (NetworkLabelAssignmentSpec labelSpec : nic.getNetworkLabelAssignmentSpecs()) {
               NetworkLabelIdX networkLabelIdX = new NetworkLabelIdX(labelSpec.getNetworkLabel());
               NetworkLabelInfo networkLabelInfo = networkLabelsByName.get(networkLabelIdX.getInternalId());
               if (networkLabelInfo == null) {
                  throw FaultUtil.createEntityNotFound(networkLabelIdX, "Network label could not be found on this desktop's host or cluster");
               }
               // The switch type is recorded before the label's compatibility flags are checked.
               networkLabelSet.add(networkLabelInfo.data.switchType);
               if (networkLabelInfo.data.incompatibleReasons.dvsUplinkPort) {
                  throw FaultUtil.createInvalidRequest("Network label %s cannot be used because it's a DVS uplink port", networkLabelIdX.getId());
               }
               if (networkLabelInfo.data.incompatibleReasons.notConfiguredOnAllHosts) {
                  throw FaultUtil.createInvalidRequest("Network label %s cannot be used because it is not configured on all hosts", networkLabelIdX.getId());
               }
               if (networkLabelInfo.data.incompatibleReasons.vmcNetworks) {
            	   throw FaultUtil.createInvalidRequest("Network label %s cannot be used because it is internal network used by VMC", networkLabelIdX.getId());
               }
               // The switch-type rules below apply only to instant clone sources; other farms need
               // only that the label exists and passes the three flags above.
               if (isInstantCloneSource) {
            	   if (!"DISTRIBUTED_VIRTUAL_SWITCH".equals(networkLabelInfo.data.switchType) &&
            			!"NSX_NETWORK_SWITCH".equals(networkLabelInfo.data.switchType) &&
            			   !"STANDARD_SWITCH".equals(networkLabelInfo.data.switchType)) {
            		  throw FaultUtil.createInvalidRequest("Instant clone farms only support Distributed Virtual Switch Networks, NSX-T networks and Standard Switch Networks");
            	   } else if ("DISTRIBUTED_VIRTUAL_SWITCH".equals(networkLabelInfo.data.switchType)) {
            		   // For DVS labels, only the earlyBinding and ephemeral label types pass; any
            		   // other type is rejected before the binding mix is tracked.
            		   if (!"earlyBinding".equals(networkLabelInfo.data.labelType) && !"ephemeral".equals(networkLabelInfo.data.labelType)) {
                		  throw FaultUtil.createInvalidRequest("Instant clone farms only support earlyBinding and ephemeral types for Network labels/port groups for DVS networks");
            		   }
                       //DVS validation
                       if ("earlyBinding".equals(networkLabelInfo.data.labelType)) {
                          earlyBindingNetwork = true;
                       } else {
                          ephemeralNetwork = true;
                       }
                       // For example, a NIC with an earlyBinding DVS label followed by an
                       // ephemeral DVS label sets both flags on the second label and fails here.
                       if (earlyBindingNetwork && ephemeralNetwork) {
                          throw FaultUtil.createInvalidRequest("Instant clone farms do not support earlyBinging and ephemeral together for Network labels/port groups");
                       }
            	   } else if ("STANDARD_SWITCH".equals(networkLabelInfo.data.switchType)) {
            		   //Standard Switch validation
            		   if (nic.getNetworkLabelAssignmentSpecs().length > 1) {
                           // Several labels on one NIC are rejected as soon as a standard switch
                           // label is seen among them, whatever the other labels are.
                           throw FaultUtil.createInvalidRequest("Instant clone pools do not support multiple standard switches");
            		   }
            	   }
            	   // For example, one NIC on a DVS label and a later NIC on a standard switch
            	   // label leave two switch types in the set, which fails here.
            	   if (networkLabelSet.size() > 1) {
                      throw FaultUtil.createInvalidRequest("Instant clone pools do not support selection of different switch types");
                   }
               }
            }
         }
      }
   }

   /**
    * Checks that every network backing a NIC of the parent VM appears among the cluster's networks
    * and is configured on all of its hosts. Network ids, not names, are compared on both sides.
    * The first failing network in the set's iteration order produces a fault carrying the
    * NOT_CONFIGURED_ON_ALL_HOSTS error code.
    */
   public void validateNetworkingSettingsForGoldenImage(
   	  Farm.VirtualCenterProvisioningData vcProvisioningData,
   	  ViewAPIContext apiCtx) {
	  java.util.Map<String, NetworkLabelData> networkLabelsById = new HashMap<>();
	  String baseImageVm = "";
	  String hostOrCluster = "";

	  Set<String> networkIds;
	  try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
     	  networkIds = listByBaseImageVm(ctx, vcProvisioningData.parentVm);
      	  networkLabelsById = listByHostOrCluster(ctx, vcProvisioningData.hostOrCluster);
      } catch (Exception e) {
      	 throw FaultUtil.createUnexpectedFault(e, "Could not validate NIC settings");
      }
	  // A network fails if the cluster inventory has no entry for its id, or has one flagged as
	  // not configured on all hosts.
	  for (String networkId : networkIds) {
		  if (!(networkLabelsById.containsKey(networkId) &&
				!(networkLabelsById.get(networkId).getIncompatibleReasons().notConfiguredOnAllHosts))) {
			  // The VM name and cluster segment are resolved only on failure, for the message. The
			  // cluster segment is the Base64-decoded last slash-separated part of the
			  // host-or-cluster id string.
			  BaseImageVmManager baseImageVmManager = new BaseImageVmManager(apiCtx);
			  baseImageVm = baseImageVmManager.get(vcProvisioningData.parentVm).getName();
			  String[] tokens = vcProvisioningData.hostOrCluster.toString().split("/");
			  hostOrCluster = Base64.decode(tokens[tokens.length-1]);
			  throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.NOT_CONFIGURED_ON_ALL_HOSTS.name(), "The Network - %s configured in the Network Adapter of the base image vm - %s selected for this pool is " +
					  "not configured on all the host(s) in the selected cluster - %s. This will result in provisioning failures", networkId, baseImageVm, hostOrCluster);
		  }
	  }
   }

   /**
    * Resolves the virtual center from the base image VM id itself rather than from this instance's
    * field, then reads the VM's NICs and converts them into network ids.
    */
   private Set<String> listByBaseImageVm(VDIContext ctx, BaseImageVmId baseImageVmId) {
	  BaseImageVmIdX baseImageVmIdX = new BaseImageVmIdX(baseImageVmId);
      VirtualCenterIdX vcIdX = baseImageVmIdX.getVirtualCenterId();
      VC vc = null;

      try {
          // An ADAM server error and a missing record are both reported as the virtual center not
          // being found.
          vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (ADAMServerException ase) {
          throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      if (vc == null) {
          throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      IVirtualCenter virtualCenter = new VirtualCenter();
      List<VirtualEthernetCard> nics;

      try {
         nics = virtualCenter.getNICsFromVM(vc, baseImageVmIdX.getVmPath());
      } catch (VCObjectNotFoundException vconfe) {
         // Not-found is attributed to the base image VM only when the missing path is the VM's own
         // path; any other missing object becomes an unexpected fault.
         if (StringUtils.equals(vconfe.getPath(), baseImageVmIdX.getVmPath())) {
            throw FaultUtil.createEntityNotFound(baseImageVmIdX, "Could not find base image vm in VC");
         } else {
            throw FaultUtil.createUnexpectedFault(vconfe, "Could not read nics from base image vm");
         }
      } catch (VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Could not read nics from base image vm");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

      return getNetworkLabelsFromNics(nics);
   }

   /**
    * Maps each NIC backing to a network id: the network reference value for standard networks, the
    * port group key for distributed port backings, or the opaque network id. Backings of any other
    * kind add nothing, and NICs sharing a network collapse into one entry. A null list yields an
    * empty set.
    */
   private Set<String> getNetworkLabelsFromNics(List<VirtualEthernetCard> nics) {
      if (nics == null) {
         return Collections.emptySet();
      }

      Set<String> retVals = new HashSet<>();
      for (VirtualEthernetCard nic : nics) {
         VirtualDeviceBackingInfo backingInfo = nic.getBacking();
         if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
            retVals.add(((VirtualEthernetCardNetworkBackingInfo) backingInfo).getNetwork().getValue());
         } else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            retVals.add(((VirtualEthernetCardDistributedVirtualPortBackingInfo) backingInfo).getPort().getPortgroupKey());
         } else if (backingInfo instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
            retVals.add(((VirtualEthernetCardOpaqueNetworkBackingInfo) backingInfo).getOpaqueNetworkId());
         }
      }
      return retVals;
   }

   /**
    * Reads the network inventory of the host or cluster and builds NetworkLabelData keyed by the
    * same kinds of network id that getNetworkLabelsFromNics produces, so the two sides can be
    * matched directly. Only the name and three incompatibility flags are filled.
    */
   private Map<String, NetworkLabelData> listByHostOrCluster(VDIContext ctx, HostOrClusterId clusterId) {
      NetworkLabelData data = null;
      Map<String, NetworkLabelData> networkLabelsById = new HashMap();
      String networkId;
      NetworkLabelIncompatibleReasons reasons;
      
      HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(clusterId);
      VirtualCenterIdX vcIdX = hostOrClusterIdX.getVirtualCenterId();;
      VC vc = null;

      try {
          vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (ADAMServerException ase) {
          throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      if (vc == null) {
          throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      IVirtualCenter virtualCenter = new VirtualCenter();
      List<InventoryNetworkNode> networkInventoryNodes;

      try {
          // Each virtual center exception type maps to its own fault; a missing host or cluster
          // becomes entity-not-found.
          networkInventoryNodes = virtualCenter.getNetworkFromVC(vc, hostOrClusterIdX.getHostOrClusterPath());
      } catch (VCObjectNotFoundException vconfe) {
          throw FaultUtil.createEntityNotFound(hostOrClusterIdX, "Host or cluster not found");
      } catch (VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Could not read networks from VC");
      } catch (VCInvalidRequest e) {
          throw FaultUtil.createInvalidRequest(e);
      } catch (VCUnexpectedFault e) {
          throw FaultUtil.createUnexpectedFault(e);
      }

      try {
         for (InventoryNetworkNode node : networkInventoryNodes) {
            networkId = null;
            data = new NetworkLabelData();

            // The node's managed object type decides where its network id is read from.
            if (MoConstants.isNetworkType(node.getMor().getType())) {
                networkId = node.getSummary().getNetwork().getValue();
            } else if(MoConstants.isDVSNetworkType(node.getMor().getType())) {
                networkId = node.getNetworkKey();
            } else if(MoConstants.isOpaqueNetworkType(node.getMor().getType())) {
                networkId = ((OpaqueNetworkSummary)node.getSummary()).getOpaqueNetworkId();
            } else {
                // Nodes of any other managed object type are skipped and are left out of the map.
                continue;
            }
            data.setName(node.getUnescapedName());
            reasons = new NetworkLabelIncompatibleReasons();
            reasons.dvsUplinkPort = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.DVS_UPLINK_PORT);
            reasons.notConfiguredOnAllHosts = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.NOT_CONFIGURED_ON_ALL_HOSTS);
            reasons.vmcNetworks = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.VMC_NETWORK);;
            data.setIncompatibleReasons(reasons);
            // If two nodes yield the same network id, the later one replaces the earlier.
            networkLabelsById.put(networkId, data);
         }
      } catch (Exception vcse) {
        // Any exception while reading node data becomes an unexpected fault.
        throw FaultUtil.createUnexpectedFault(vcse, "Unable to connect to VC.");
      }
      return networkLabelsById;
   }

   /**
    * Requires the spec to belong to this instance's virtual center, then finds it among that
    * center's specs. It rejects the spec if DHCP is not configured or if it is not Windows,
    * checked in that order.
    */
   public void validateCustomizationSpec(CustomizationSpecIdX idX) {
      VirtualCenterIdX specVcIdX = idX.getVirtualCenterId();
      // Checked before any listing, so a spec from another virtual center is rejected without
      // querying.
      if (!vcIdX.equals(specVcIdX)) {
         throw FaultUtil.createInvalidRequest("Customization spec must belong to the same VC as the desktop");
      }

      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
         CustomizationSpec.CustomizationSpecInfo[] infos = CustomizationSpecManager.list(vdiCtx, vcIdX);
         boolean foundSpec = false;
         // The loop does not stop at a match, so every entry carrying the requested id is checked.
         for (CustomizationSpecInfo info : infos) {
            if (EntityIdX.equals(idX, info.id)) {
               if (info.customizationSpecData.incompatibleReasons.dhcpNotConfigured) {
                  throw FaultUtil.createInvalidRequest("CustomizationSpec %s cannot be used because DHCP is not configured on it", idX.getId());
               } else if (info.customizationSpecData.incompatibleReasons.notWindows) {
                  throw FaultUtil.createInvalidRequest("CustomizationSpec %s cannot be used because it is not Windows", idX.getId());
               }
               foundSpec = true;
            }
         }
         if (!foundSpec) {
            throw FaultUtil.createEntityNotFound(idX, "Customization spec not found in VC");
         }
      } catch (ADAMConnectionFailedException e) {
         throw FaultUtil.createUnexpectedFault(e, "Cannot connect to VC to validate sysprep customization spec");
      }
   }

   /**
    * Applies the datastore compatibility flags the caller selects: host count limits only when
    * checkHostCounts is true, and native snapshot support only when checkNativeSnapshotSupport is
    * true. For example, the standard datastore path passes false and nativeSnapshotEnabled, and
    * the replica path passes true and nativeSnapshotEnabled.
    */
   private void checkDatastoreIncompatibleReasons(
      DatastoreInfo datastoreInfo,
      boolean checkHostCounts,
      boolean checkNativeSnapshotSupport) {

      if (datastoreInfo.datastoreData.incompatibleReasons.inaccessibleToSomeHosts) {
      }
      if (checkHostCounts &&
         (datastoreInfo.datastoreData.incompatibleReasons.esx51AndMoreThan32Hosts ||
            datastoreInfo.datastoreData.incompatibleReasons.notEsx51AndMoreThan8Hosts ||
            datastoreInfo.datastoreData.incompatibleReasons.notVmfs5AndMoreThan8Hosts ||
            datastoreInfo.datastoreData.incompatibleReasons.vmfs5AndMoreThan32Hosts)) {
         throw FaultUtil.createInvalidRequest("Replica disk datastore %s is in a cluster with too many hosts",
            datastoreInfo.datastoreData.path);
      }
      if (checkNativeSnapshotSupport &&
         datastoreInfo.datastoreData.incompatibleReasons.incompatibleNativeSnapshots) {
         throw FaultUtil.createInvalidRequest("OS or replica disk datastore %s does not support native snapshots",
            datastoreInfo.datastoreData.path);
      }
   }

   /**
    * Searches the host-or-cluster tree depth first. Container nodes are never matched themselves;
    * only leaf nodes carry info and are compared by id. The first matching leaf in child order is
    * returned, or null when none match.
    */
   private HostOrClusterInfo findHostOrClusterForId(HostOrClusterTreeNode node, HostOrClusterId id) {
      if (node.isContainer()) {
         HostOrClusterTreeContainer container = node.getTreeContainer();
         if (ArrayUtils.isEmpty(container.getChildren())) {
            return null;
         }
         for (HostOrClusterTreeNode child : container.getChildren()) {
            HostOrClusterInfo info = findHostOrClusterForId(child, id);
            if (info != null) {
               return info;
            }
         }
         return null;
      } else {
         HostOrClusterInfo info = node.getInfo();
         if (EntityIdX.equals(info.getId(), id)) {
            return info;
         } else {
            return null;
         }
      }
   }

   /**
    * Searches the folder tree in pre-order, comparing the node itself before its children, so the
    * root folder can match; the first match found is returned.
    */
   private VmFolderInfo findVmFolderForId(
      VmFolderInfo node,
      VmFolderId id) {
      if (EntityIdX.equals(node.id, id)) {
         return node;
      }
      if (ArrayUtils.isEmpty(node.children)) {
         return null;
      }
      for (VmFolderInfo child : node.children) {
         VmFolderInfo clusterNode = findVmFolderForId(child, id);
         if (clusterNode != null) {
            return clusterNode;
         }
      }
      return null;
   }

   /**
    * Uses the same pre-order search as findVmFolderForId over the resource pool tree; the root
    * pool can match, and null means the id is not under this root.
    */
   private ResourcePoolInfo findResourcePoolForId(
                                     ResourcePoolInfo node,
                                     ResourcePoolId id) {
      if (EntityIdX.equals(node.id, id)) {
         return node;
      }
      if (ArrayUtils.isEmpty(node.children)) {
         return null;
      }
      for (ResourcePoolInfo child : node.children) {
         ResourcePoolInfo info = findResourcePoolForId(child, id);
         if (info != null) {
            return info;
         }
      }
      return null;
   }
}
