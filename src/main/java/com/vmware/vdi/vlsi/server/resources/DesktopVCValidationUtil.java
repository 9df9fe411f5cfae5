/*
 * Checks the settings of a desktop against the live inventory of one vCenter and throws a
 * FaultUtil fault at the first rule that fails. Covers provisioning sources, folders, hosts or
 * clusters, resource pools, datastores, networks, customization specs, Storage Accelerator, GRID
 * and managed machines. Most public methods open a VDIContext in try-with-resources, fetch lists
 * or trees through the *Manager helpers, find the requested entity by id and check its
 * incompatibleReasons flags. The changed-flags passed by callers decide which checks run. Bulk
 * variants record failures per machine in a BulkOperationTracker and return the machines that
 * passed.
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
import com.vmware.vdi.coreadmin.vccache.CachedHostSystem;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcsupport25.MoConstants;
import com.vmware.vdi.vcsupport25.VCUtils;
import com.vmware.vdi.vcwrapper.InventoryNetworkNode;
import com.vmware.vdi.vcwrapper.VCInventoryUtils;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vcwrapper.exception.VCInvalidRequest;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.NetworkInterfaceCardSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.NetworkLabelAssignmentSpec;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.ProvisioningStatusData;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.ViewComposerStorageSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterDatastoreSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterNetworkingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterProvisioningData;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterStorageSettings;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot.BaseImageSnapshotInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm.BaseImageVmInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec.CustomizationSpecInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreClusterInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore.DatastoreInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterTreeContainer;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterTreeNode;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard.NetworkInterfaceCardInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelData;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelIncompatibleReasons;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel.NetworkLabelInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool.ResourcePoolInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost.StorageAcceleratorHostInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine.VirtualMachineInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder.VmFolderInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate.VmTemplateInfo;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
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
import com.vmware.vdi.vlsi.server.utils.virtualcenter.StorageAcceleratorHostManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualMachineManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VmFolderManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VmTemplateManager;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each instance is bound to one vCenter through its id and a cache manager for it, and keeps a
 * machine-info map filled on first use, so one instance should serve validations against a single
 * vCenter.
 */
public class DesktopVCValidationUtil {

   /**
    * Used only to log a successful vGPU type match in validateCommonProvisioningData.
    */
   private static final Logger log = Logger.getLogger(DesktopVCValidationUtil.class);

   /**
    * Scopes the list-based lookups for base images, templates, customization specs, VMs and
    * Storage Accelerator hosts; the network helpers instead take the vCenter from the id they are
    * given, through local variables of the same name.
    */
   private VirtualCenterIdX vcIdX;
   /**
    * Used only by the per-machine Storage Accelerator check, to resolve a VM path to its runtime
    * host and that host's full path.
    */
   private VcCachingManager vcCacheMan;
   
   //Lazy-loaded map used to determine if {@link MachineIdX} is valid, and what type its VirtualMachine is.
   private Map<MachineIdX, VirtualMachine.VirtualMachineInfo> vcMachineInfoMap = null;

   /**
    * The cache manager is created here from the internal id, so a null vcIdX fails at construction
    * with a NullPointerException.
    */
   public DesktopVCValidationUtil(VirtualCenterIdX vcIdX) {
      this.vcIdX = vcIdX;
      this.vcCacheMan = new VcCachingManager(vcIdX.getInternalId());
   }

   /**
    * Checks the parent VM and snapshot of a linked or instant clone desktop, then hands the
    * folder, host or cluster and resource pool checks to validateCommonProvisioningData. The
    * snapshot step also runs when GRID is on and the host or cluster changed, because it supplies
    * the vGPU type the new host or cluster must support. When that step is skipped, vGPUType stays
    * null and the vGPU check on the host or cluster does not run.
    */
   public void validateLinkedCloneProvisioningData(final VirtualCenterProvisioningData provisioningData, boolean isInstantCloneDesktop, final boolean enableGRID,
                                        boolean parentVmChanged, boolean snapshotChanged,
                                        boolean vmFolderChanged, boolean hostOrClusterChanged,
                                        boolean resourcePoolChanged) {
      // Built once and used for three things: matching the base image's datacenter, and rooting
      // the folder tree and the host or cluster tree searched later.
      DatacenterIdX dcIdX = new DatacenterIdX(provisioningData.datacenter);

      // Only ADAMConnectionFailedException is translated here; faults thrown by the checks are
      // unchecked and pass to the caller unchanged, and the context is closed either way.
      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {

         if (parentVmChanged) {
            // Lists the base image VMs of this vCenter so the loop can find the one whose id
            // equals parentVm.
            List<BaseImageVmInfo> baseImageVmInfos = BaseImageVmManager.list(vdiCtx, vcIdX, null, false);
            boolean foundParent = false;

            for (BaseImageVmInfo baseImageVmInfo : baseImageVmInfos) {
               // Entries with other ids are skipped. On the matching entry the flags are tested in
               // a fixed order, so the first set flag picks the message: a VM that is both in use
               // by a desktop and without snapshots is reported as in use.
               if (!EntityIdX.equals(baseImageVmInfo.id, provisioningData.parentVm)) {
                  continue;
               } else if (baseImageVmInfo.incompatibleReasons.inUseByDesktop) {
                  throw FaultUtil.createInvalidRequest("BaseImageVm is in use by another desktop");
               } else if (baseImageVmInfo.incompatibleReasons.noSnapshots) {
                  throw FaultUtil.createInvalidRequest("BaseImageVm has no snapshots");
               } else if (baseImageVmInfo.incompatibleReasons.unsupportedOS) {
                  throw FaultUtil.createInvalidRequest("BaseImageVm has an unsupported OS");
               } else if (baseImageVmInfo.incompatibleReasons.inUseByLinkedCloneDesktop) {
                  throw FaultUtil.createInvalidRequest("BaseImageVm is a linked clone vm");
               } else if (baseImageVmInfo.incompatibleReasons.viewComposerReplica) {
                  throw FaultUtil.createInvalidRequest("BaseImageVm is a View Composer or Instant Clone Engine replica");
               } else if (!EntityIdX.equals(dcIdX, baseImageVmInfo.datacenter)) {
                  throw FaultUtil.createInvalidRequest("DatacenterId does not match the base image vm's datacenter");
               }

               foundParent = true;
               break;
            }

            // Reached when no listed base image has the requested id; the fault names the
            // requested id and this vCenter.
            if (!foundParent) {
               throw FaultUtil.createEntityNotFound(provisioningData.parentVm, "BaseImageVm does not exist on VC %s",
                        vcIdX.getId());
            }
         }

         // Stays null unless the snapshot of a non-instant clone is read below, and null turns off
         // the vGPU part of the host or cluster check.
         String vGPUType = null;

         // Example: snapshotChanged false, enableGRID true and hostOrClusterChanged true still
         // re-read the snapshot, so its vGPU type can be checked against the new host or cluster.
         if (snapshotChanged || (enableGRID && hostOrClusterChanged)) {
            // Snapshots are listed under provisioningData.parentVm, so the snapshot must belong to
            // that parent; when parentVmChanged is false the parent is not re-validated but is
            // still used for this listing.
            List<BaseImageSnapshotInfo> baseImageSnapshotInfos = BaseImageSnapshotManager.list(vdiCtx, new BaseImageVmIdX(provisioningData.parentVm));
            boolean foundSnapshot = false;

            for (BaseImageSnapshotInfo baseImageSnapshotInfo : baseImageSnapshotInfos) {
               if (!EntityIdX.equals(baseImageSnapshotInfo.id, provisioningData.snapshot)) {
                  continue;
               } else if (baseImageSnapshotInfo.incompatibleReasons.poweredOn) {
                  throw FaultUtil.createInvalidRequest("BaseImageSnapshot is powered on");
               } else if (isInstantCloneDesktop && baseImageSnapshotInfo.incompatibleReasons.incompatibleInstantCloneVmHwVersion) {
                  throw FaultUtil.createInvalidRequest("BaseImageSnapshot VM hardware version should be 11 or above");
               } else if(!isInstantCloneDesktop) {
                  vGPUType = baseImageSnapshotInfo.vGPUType;

                  if (enableGRID && (vGPUType == null)) {
                     throw FaultUtil.createInvalidRequest("BaseImageSnapshot does not support GRID");
                  } else if (!enableGRID && (vGPUType != null)) {
                     throw FaultUtil.createInvalidRequest("BaseImageSnapshot requires GRID, but the desktop is not enabled to support it");
                  }
               }

               foundSnapshot = true;
               break;
            }

            // The snapshot id was not among the snapshots of the given parent VM.
            if (!foundSnapshot) {
               throw FaultUtil.createEntityNotFound(provisioningData.snapshot,
                     "BaseImageSnapshotId does not exist on BaseImageVm %s", provisioningData.parentVm.getId());
            }
         }

         // Runs whether or not any flag above was set; each of its own blocks is gated by its
         // flag, and by vGPUType for the host or cluster block.
         validateCommonProvisioningData(
               vdiCtx,
               provisioningData,
               isInstantCloneDesktop,
               dcIdX,
               vGPUType,
               vmFolderChanged,
               hostOrClusterChanged,
               resourcePoolChanged);
      } catch (ADAMConnectionFailedException acfe) {
         // A failed directory connection is reported as an unexpected fault rather than as a bad
         // request.
         throw FaultUtil.createUnexpectedFault(acfe, "Could not connect to VC to validate ids");
      }
   }

   /**
    * Follows the linked-clone flow with a VM template as the source; GRID agreement is checked on
    * every matched template, and the common checks run with instant-clone rules off.
    */
   public void validateFullCloneProvisioningData(final VirtualCenterProvisioningData provisioningData,
                                                 final boolean enableGRID,
                                                 boolean templateChanged,
                                                 final boolean vmFolderChanged, final boolean hostOrClusterChanged,
                                                 final boolean resourcePoolChanged) {
      DatacenterIdX dcIdX = new DatacenterIdX(provisioningData.datacenter);

      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {

         String vGPUType = null;

         // The template is re-read when it changed, or when GRID is on and the host or cluster
         // changed, so that its vGPU type is available for the host or cluster check.
         if (templateChanged || (enableGRID && hostOrClusterChanged)) {
            List<VmTemplateInfo> templateInfos = VmTemplateManager.list(vdiCtx, vcIdX, null);
            boolean foundTemplate = false;

            for (VmTemplateInfo templateInfo : templateInfos) {
               if (!EntityIdX.equals(templateInfo.id, provisioningData.template)) {
                  continue;
               } else if (templateInfo.incompatibleReasons.unsupportedOS) {
                  throw FaultUtil.createInvalidRequest("VmTemplate has an unsupported OS");
               } else if (!EntityIdX.equals(dcIdX, templateInfo.datacenter)) {
                  throw FaultUtil.createInvalidRequest("DatacenterId does not match the template's datacenter");
               }

               // Captured before the GRID checks so a non-null type also drives the host or
               // cluster check in validateCommonProvisioningData.
               vGPUType = templateInfo.vGPUType;

               if (enableGRID && (vGPUType == null)) {
                  throw FaultUtil.createInvalidRequest("VmTemplate does not support GRID");
               } else if (!enableGRID && (vGPUType != null)) {
                  throw FaultUtil.createInvalidRequest("VmTemplate requires GRID, but the desktop is not enabled to support it");
               }

               foundTemplate = true;
               break;
            }

            // No template on this vCenter has the requested id.
            if (!foundTemplate) {
               throw FaultUtil.createEntityNotFound(provisioningData.template, "VmTemplate does not exist on VC %s",
                     vcIdX.getId());
            }
         }

         // Passing false for isInstantCloneDesktop skips the instant-clone host rule and lets the
         // vGPU rule apply.
         validateCommonProvisioningData(vdiCtx, provisioningData, false, dcIdX, vGPUType, vmFolderChanged, hostOrClusterChanged, resourcePoolChanged);

      } catch (ADAMConnectionFailedException acfe) {
         throw FaultUtil.createUnexpectedFault(acfe, "Could not connect to VC to validate ids");
      }
   }

   /**
    * Shared tail of both provisioning validations. Each block loads a tree and searches it by id:
    * the folder and host or cluster trees are rooted at the datacenter, and the resource pool tree
    * at the requested host or cluster. The host or cluster block also runs when vGPUType is
    * non-null, so a new template or snapshot with a vGPU type is checked against an unchanged host
    * or cluster.
    */
   private void validateCommonProvisioningData(VDIContext vdiCtx,
                                               final VirtualCenterProvisioningData provisioningData,
                                               boolean isInstantCloneDesktop,
                                               DatacenterIdX dcIdX,
                                               String vGPUType, final boolean vmFolderChanged,
                                               final boolean hostOrClusterChanged,
                                               final boolean resourcePoolChanged) {
      if (vmFolderChanged) {
         // The search below includes the root folder itself and descends depth-first through
         // children.
         VmFolderInfo vmFolderTreeRoot = VmFolderManager.getVmFolderTree(vdiCtx, dcIdX);
         VmFolderInfo vmFolderInfo = findVmFolderForId(vmFolderTreeRoot, provisioningData.vmFolder);

         if (vmFolderInfo == null) {
            throw FaultUtil.createEntityNotFound(provisioningData.vmFolder, "VmFolder does not exist on datacenter %s", dcIdX.getId());
         } else if (vmFolderInfo.folderData.incompatibleReasons.inUse) {
            throw FaultUtil.createInvalidRequest("VmFolder is already in use");
         } else if (vmFolderInfo.folderData.incompatibleReasons.viewComposerReplicaFolder) {
            throw FaultUtil.createInvalidRequest("VmFolder is a View Composer or Instant Clone Engine replica folder");
         }
      }

      // Runs on a host or cluster change, or whenever a vGPU type was found on the source, even if
      // the host or cluster is unchanged.
      if (hostOrClusterChanged || (vGPUType != null)) {
         HostOrClusterTreeNode hostOrClusterRoot = HostOrClusterManager.getHostOrClusterTree(vdiCtx, dcIdX);
         // Only leaf nodes of the tree are compared by id, so an id that names a container node is
         // not found.
         HostOrClusterInfo hostOrClusterInfo = findHostOrClusterForId(hostOrClusterRoot, provisioningData.hostOrCluster);

         if (hostOrClusterInfo == null) {
            throw FaultUtil.createEntityNotFound(provisioningData.hostOrCluster,
                  "HostOrCluster does not exist on datacenter %s", dcIdX.getId());
         } else if (hostOrClusterInfo.incompatibleReasons.allHostsDisconnected) {
            throw FaultUtil.createInvalidRequest("Cluster has all hosts disconnected");
         } else if (hostOrClusterInfo.incompatibleReasons.noHostsInCluster) {
            throw FaultUtil.createInvalidRequest("Cluster has no hosts");
         } else if (hostOrClusterInfo.incompatibleReasons.unsupportedESXVersion) {
            throw FaultUtil.createInvalidRequest("At least one host in cluster has an unsupported ESX version");
         } else if (isInstantCloneDesktop && hostOrClusterInfo.incompatibleReasons.incompatibleInstantCloneDesktops) {
            throw FaultUtil.createInvalidRequest("Instant clone desktops support only cluster (and not hosts) and all the hosts in that cluster should be of version 6.0 or above.");
         } else if (!isInstantCloneDesktop && vGPUType != null) {
            // ArrayUtils.contains returns false for a null array, so a host or cluster that lists
            // no vGPU types rejects any non-null type.
            if (!ArrayUtils.contains(hostOrClusterInfo.vGPUTypes, vGPUType)) {
               throw FaultUtil.createInvalidRequest("Host or cluster does not support the same GRID vGPU type as the template or snapshot: " + vGPUType);
            }

            log.debug("Successfully validated vGPU type " + vGPUType + " on HostOrCluster " + hostOrClusterInfo.name);
         }
      }

      if (resourcePoolChanged) {
         // The resource pool tree is rooted at the requested host or cluster, so the pool must lie
         // under it. A host or cluster change without resourcePoolChanged does not recheck the
         // pool.
         ResourcePoolInfo resourcePoolTree = ResourcePoolManager.getResourcePoolTree(vdiCtx, provisioningData.hostOrCluster);
         ResourcePoolInfo resourcePoolInfo = findResourcePoolForId(resourcePoolTree, provisioningData.resourcePool);

         if (resourcePoolInfo == null) {
            throw FaultUtil.createEntityNotFound(provisioningData.resourcePool,
                     "ResourcePool does not exist on HostOrCluster %s", provisioningData.hostOrCluster.getId());
         }
      }
   }

   /**
    * Asks SpaceReclamationManager whether this vCenter supports space reclamation. Any exception,
    * including a connection failure, becomes an unexpected fault. Any other result than
    * "SR_VALIDATION_OK", null included, becomes an invalid request that quotes the returned value.
    */
   public void validateSpaceReclamation() {
      String spaceReclamationSupportType;
      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
         spaceReclamationSupportType = SpaceReclamationManager.isSupportedByVirtualCenter(vdiCtx, vcIdX);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Could not validate Space Reclamation support against VC");
      }

      if (!"SR_VALIDATION_OK".equals(spaceReclamationSupportType)) {
         throw FaultUtil.createInvalidRequest("Space reclamation is not supported: %s", spaceReclamationSupportType);
      }
   }

   /**
    * First requires the vCenter-level Storage Accelerator flag, then requires the host or cluster
    * to be found under the given datacenter and not flagged as incompatible with the feature. A
    * host or cluster missing from the datacenter is reported as an invalid state, not as
    * entity-not-found.
    */
   public void validateStorageAcceleratorForHostOrCluster(DatacenterIdX datacenterIdX, HostOrClusterIdX hostOrClusterIdX) {
      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
         VC vc = VirtualCenterUtil.getAdamVC(vdiCtx, vcIdX);
         if (!vc.isCBRCEnable()) {
            throw FaultUtil.createInvalidRequest("Storage Accelerator is not enabled on VC");
         } else {
            HostOrClusterTreeNode hostOrClusterRoot = HostOrClusterManager.getHostOrClusterTree(vdiCtx, datacenterIdX);
            HostOrClusterInfo info = findHostOrClusterForId(hostOrClusterRoot, hostOrClusterIdX);
            if (info == null) {
               // The datacenter's internal id fills the datacenter path placeholder of the
               // message.
               throw FaultUtil.createInvalidState("The desktop's HostOrCluster with path %s is not associated with the desktop's Datacenter with path %s.", hostOrClusterIdX.getHostOrClusterPath(), datacenterIdX.getInternalId());
            } else if (info.incompatibleReasons.incompatibleStorageAccelerator) {
               throw FaultUtil.createInvalidRequest("HostOrCluster %s is not compatible with the Storage Accelerator feature.", new Object[]{hostOrClusterIdX.getId()});
            }
         }
      } catch (ADAMConnectionFailedException acfe) {
         throw FaultUtil.createUnexpectedFault(acfe, "Could not validate Space Reclamation support against VC");
      }
   }

   /**
    * Resolves the machine's VM path through the cache to its runtime host id, then to that host's
    * full path, and requires that path to be in storageAcceleratorHostPaths. Missing cache entries
    * raise unexpected faults; a host outside the set raises an invalid request.
    */
   private void validateStorageAcceleratorForManagedMachines(MachineIdX machineIdX, Set<String> storageAcceleratorHostPaths) {
      CachedVirtualMachine cachedVm = vcCacheMan.getVirtualMachineByPath(machineIdX.getVmPath());
      if (cachedVm == null) {
         throw FaultUtil.createUnexpectedFault("Could not find cached VM %s to validate Storage Accelerator against", machineIdX.getVmPath());
      } else {
         String hostMoid = cachedVm.getSummaryRuntimeHost();
         CachedHostSystem cachedHost = vcCacheMan.getHostSystem(hostMoid);
         if (cachedHost == null) {
            throw FaultUtil.createUnexpectedFault("Could not find cached Host %s to validate Storage Accelerator against", cachedVm.getSummaryRuntimeHost());
         } else if (!storageAcceleratorHostPaths.contains(cachedHost.getFullVcPath())) {
            throw FaultUtil.createInvalidRequest("Virtual machine %s with host %s does not support the Storage Accelerator feature", new Object[]{machineIdX.getVmPath(), cachedHost.getFullVcPath()});
         }
      }
   }

   /**
    * Collects the paths of this vCenter's Storage Accelerator hosts into a set for membership
    * tests. The inner try-with-resources closes the context before returning, and the outer catch
    * turns any exception, including one from closing, into an unexpected fault.
    */
   private Set<String> getStorageAcceleratorHostPaths() {
      Set<String> storageAcceleratorHostPaths = new HashSet<>();

      try {
         try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
            StorageAcceleratorHostInfo[] hosts = StorageAcceleratorHostManager.listByVirtualCenter(vdiCtx, vcIdX);

            for (StorageAcceleratorHostInfo host : hosts) {
               storageAcceleratorHostPaths.add(host.path);
            }
         }

         return storageAcceleratorHostPaths;
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Could not validate Space Reclamation support against VC");
      }
   }

   /**
    * Fail-fast variant: the host path set is loaded once, and the first machine that fails stops
    * the loop with its fault.
    */
   public void validateStorageAcceleratorForManagedMachines(Set<MachineIdX> machineIdXs) {
      Set<String> storageAcceleratorHostPaths = this.getStorageAcceleratorHostPaths();

      for (MachineIdX machineIdx : machineIdXs) {
         this.validateStorageAcceleratorForManagedMachines(machineIdx, storageAcceleratorHostPaths);
      }

   }

   /**
    * Bulk variant: a machine that passes calls opTracker.skip() and joins the result, while a
    * failure is recorded with addException and the machine is left out. The LinkedHashSet keeps
    * the input's iteration order. A failure to load the host paths is thrown before any machine is
    * tracked.
    */
   public LinkedHashSet<MachineIdX> validateStorageAcceleratorForManagedMachines(Set<MachineIdX> machineIdXs, BulkOperationTracker<Void> opTracker) {
      LinkedHashSet<MachineIdX> retVals = new LinkedHashSet<>();
      Set<String> storageAcceleratorHostPaths = this.getStorageAcceleratorHostPaths();

      for (MachineIdX machineIdX : machineIdXs) {
         try {
            this.validateStorageAcceleratorForManagedMachines(machineIdX, storageAcceleratorHostPaths);
            opTracker.skip();
            retVals.add(machineIdX);
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      // Called once, after every machine has been either skipped or recorded.
      opTracker.reset();
      return retVals;
   }

   /**
    * Checks datastore choices against the datastores visible from the desktop's host or cluster.
    * If sdrsClusterChanged is set, only the Storage DRS cluster ids are checked and the method
    * returns early, skipping every other rule. Otherwise each rule runs when its changed flag, and
    * for some also the enabled value, calls for it. The method can also set replicaDiskDatastore
    * to null on the caller's settings.
    */
   public void validateStorageSettings(VirtualCenterStorageSettings storageSettings,
                                       DatacenterIdX datacenterIdX, HostOrClusterIdX hostOrClusterIdX,
                                        boolean datastoresChanged, boolean persistentDiskDatastoresChanged,
                                        boolean useSeparateDatastoresReplicaAndOSDisksChanged,
                                        boolean replicaDatastoreChanged, boolean vsanChanged,
                                        boolean nativeSnapshotChanged, boolean reclaimDiskSpaceChanged,
                                        boolean sdrsClusterChanged) {
      // The View Composer values stay false when viewComposerStorageSettings is null, so the rules
      // that need them do not fire for settings without that section.
      boolean vsanEnabled = storageSettings.useVSan;
      boolean nativeSnapshotEnabled = false;
      boolean useSeparateDatastoresReplicaAndOSDisks = false;
      boolean reclaimDiskSpace = false;
      ViewComposerStorageSettings viewComposerStorageSettings = storageSettings.viewComposerStorageSettings;

      if (viewComposerStorageSettings != null) {
         nativeSnapshotEnabled = viewComposerStorageSettings.useNativeSnapshots;
         useSeparateDatastoresReplicaAndOSDisks = viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks;
         // Precondition: spaceReclamationSettings must be non-null whenever
         // viewComposerStorageSettings is, or this line throws a NullPointerException.
         reclaimDiskSpace = viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace;
      }

      // The context is closed on every exit, including the early return after the Storage DRS
      // check.
      try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
         if (sdrsClusterChanged) {
            List<DatastoreClusterInfo> datastoreClusterInfos  = DatastoreManager.listDatastoreClustersByHostOrCluster(ctx, hostOrClusterIdX);
            // Keys are DatastoreIdX values built from each cluster's id, so the lookups below
            // depend on DatastoreIdX equality between ids built from the settings and ids built
            // from the inventory.
            Map<DatastoreIdX, DatastoreClusterInfo> datastoreClusterMap = new HashMap<>();
            for (DatastoreClusterInfo datastoreClusterInfo : datastoreClusterInfos) {
               datastoreClusterMap.put(new DatastoreIdX(datastoreClusterInfo.getId()), datastoreClusterInfo);
            }

            // In this mode every entry of datastores is treated as a Storage DRS cluster id; an
            // empty array passes, and one unknown id fails the whole call.
            for (VirtualCenterDatastoreSettings datastoreSetting : storageSettings.datastores) {
               DatastoreIdX datastoreIdX = new DatastoreIdX(datastoreSetting.datastore);
               DatastoreClusterInfo datastoreClusterInfo = datastoreClusterMap.get(datastoreIdX);

               if (datastoreClusterInfo == null) {
                  throw FaultUtil.createEntityNotFound(datastoreIdX, "Storage DRS cluster not found in Desktop's HostOrCluster");
               }
            }

            return;
         }

         // This one map serves the standard, persistent-disk and replica-disk checks that follow.
         List<DatastoreInfo> datastoreInfos = DatastoreManager.listDatastoresByHostOrCluster(ctx, hostOrClusterIdX);
         Map<DatastoreIdX, DatastoreInfo> datastoreMap = new HashMap<>();
         for (DatastoreInfo datastoreInfo : datastoreInfos) {
            datastoreMap.put(new DatastoreIdX(datastoreInfo.getId()), datastoreInfo);
         }

         // A flag that is switched off does not trigger a recheck: nativeSnapshotChanged with
         // nativeSnapshotEnabled false skips this block unless another condition holds, since
         // turning the feature off adds no new constraint.
         if (datastoresChanged
            || vsanChanged
            || (nativeSnapshotChanged && nativeSnapshotEnabled)
            || (reclaimDiskSpaceChanged && reclaimDiskSpace)
            || (useSeparateDatastoresReplicaAndOSDisksChanged && useSeparateDatastoresReplicaAndOSDisks)) {
            VirtualCenterDatastoreSettings[] standardDatastores = storageSettings.datastores;

            for (VirtualCenterDatastoreSettings datastoreSetting : standardDatastores) {
               DatastoreIdX datastoreIdX = new DatastoreIdX(datastoreSetting.datastore);
               DatastoreInfo datastoreInfo = datastoreMap.get(datastoreIdX);

               if (datastoreInfo == null) {
                  throw FaultUtil.createEntityNotFound(datastoreIdX, "Datastore not found in Desktop's HostOrCluster");
               }

               // OS-disk datastores skip the host-count limits, which apply only to replica
               // datastores, but are checked for native snapshot support when it is enabled.
               checkDatastoreIncompatibleReasons(datastoreInfo, false, nativeSnapshotEnabled);

               // Example: with vSAN enabled and two datastores, the length test fails on the first
               // iteration; with one datastore it must report file system type VSAN. With vSAN
               // off, any VSAN datastore is rejected.
               if (vsanEnabled) {
                  if (standardDatastores.length != 1) {
                     throw FaultUtil.createInvalidRequest("VSAN requires only a single datastore be specified");
                  } else if (!"VSAN".equals(datastoreInfo.datastoreData.fileSystemType)) {
                     throw FaultUtil.createInvalidRequest("VSAN requires a datastore of filesystem type VSAN");
                  }
               } else {
                  if ("VSAN".equals(datastoreInfo.datastoreData.fileSystemType)) {
                     throw FaultUtil.createInvalidRequest("VSAN must be enabled to use datastores of file system type VSAN");
                  }
               }

               // VVOL datastores are rejected when separate replica and OS datastores or space
               // reclamation are in use.
               if ("VVOL".equals(datastoreInfo.datastoreData.fileSystemType)) {
                  if (useSeparateDatastoresReplicaAndOSDisks) {
                     throw FaultUtil.createInvalidRequest("Datastores cannot be of file system type VVOL when separate datastore is used for replica disk");
                  }
                  if (reclaimDiskSpace) {
                     throw FaultUtil.createInvalidRequest("Datastores cannot be of file system type VVOL when space reclamation is enabled");
                  }
               }
            }
         }

         if (persistentDiskDatastoresChanged) {
            // Precondition: viewComposerStorageSettings and its persistentDiskSettings must be
            // non-null when this flag is set; only a null datastore array is tolerated and
            // skipped.
            VirtualCenterDatastoreSettings[] persistentDiskDatastores = storageSettings.viewComposerStorageSettings.persistentDiskSettings.persistentDiskDatastores;

            if (persistentDiskDatastores != null) {
               for (VirtualCenterDatastoreSettings datastoreSetting : persistentDiskDatastores) {
                  DatastoreIdX datastoreIdX = new DatastoreIdX(datastoreSetting.datastore);
                  DatastoreInfo datastoreInfo = datastoreMap.get(datastoreIdX);

                  if (datastoreInfo == null) {
                     throw FaultUtil.createEntityNotFound(datastoreIdX, "Datastore not found in Desktop's HostOrCluster");
                  }

                  // Persistent disks are checked for neither host counts nor native snapshot
                  // support.
                  checkDatastoreIncompatibleReasons(datastoreInfo, false, false);

                  if ("VSAN".equals(datastoreInfo.datastoreData.fileSystemType)) {
                     throw FaultUtil.createInvalidRequest("Persistent disk datastores cannot be of file system type VSAN");
                  }
               }
            }
         }

         // The replica datastore is cleared before the replica check below, so a leftover value is
         // not validated, or later used, when separate replica and OS datastores are off.
         if (storageSettings.viewComposerStorageSettings != null
               && !storageSettings.viewComposerStorageSettings.isUseSeparateDatastoresReplicaAndOSDisks()) {
            storageSettings.viewComposerStorageSettings.replicaDiskDatastore = null;
         }

         // Also runs when native snapshots are turned on, so the replica datastore is checked for
         // that support. Precondition: viewComposerStorageSettings must be non-null whenever this
         // block is entered.
         if (replicaDatastoreChanged || (nativeSnapshotChanged && nativeSnapshotEnabled)) {
            DatastoreId replicaDiskDatastore = storageSettings.viewComposerStorageSettings.replicaDiskDatastore;

            if (replicaDiskDatastore != null) {
               DatastoreIdX datastoreIdX = new DatastoreIdX(replicaDiskDatastore);
               DatastoreInfo datastoreInfo = datastoreMap.get(datastoreIdX);

               if (datastoreInfo == null) {
                  throw FaultUtil.createEntityNotFound(datastoreIdX, "Datastore not found in Desktop's HostOrCluster");
               }

               // Only the replica datastore is passed true for the host-count limits, along with
               // the native snapshot check when enabled.
               checkDatastoreIncompatibleReasons(datastoreInfo, true, nativeSnapshotEnabled);

               if ("VSAN".equals(datastoreInfo.datastoreData.fileSystemType)) {
                  throw FaultUtil.createInvalidRequest("Replica disk datastores cannot be of file system type VSAN");
               } else if ("VVOL".equals(datastoreInfo.datastoreData.fileSystemType)) {
                  throw FaultUtil.createInvalidRequest("Replica disk datastores cannot be of file system type VVOL");
               }
            }
         }

         // Host or cluster feature support is checked only when vSAN or native snapshots are being
         // turned on.
         if ((vsanChanged && vsanEnabled) || (nativeSnapshotChanged && nativeSnapshotEnabled)) {
            HostOrClusterTreeNode hostOrClusterRoot = HostOrClusterManager.getHostOrClusterTree(ctx, datacenterIdX);
            HostOrClusterInfo info = findHostOrClusterForId(hostOrClusterRoot, hostOrClusterIdX);

            if (info == null) {
               throw FaultUtil.createInvalidState("The desktop's HostOrCluster with path %s is not associated with the desktop's Datacenter with path %s.",
                     hostOrClusterIdX.getHostOrClusterPath(), datacenterIdX.getInternalId());
            } else if (vsanEnabled && info.incompatibleReasons.incompatibleVSAN) {
               throw FaultUtil.createInvalidRequest("HostOrCluster %s is not compatible with the VSAN feature.", hostOrClusterIdX.getId());
            } else if (nativeSnapshotEnabled && info.incompatibleReasons.incompatibleNativeSnapshots) {
               throw FaultUtil.createInvalidRequest("HostOrCluster %s is not compatible with the Native Snapshot feature.", hostOrClusterIdX.getId());
            }
         }
      } catch (ADAMConnectionFailedException acfe) {
         throw FaultUtil.createUnexpectedFault(acfe, "Could not verify datastores in VC");
      }
   }


   /**
    * Checks each NIC's network label assignments against the NICs of the desktop's source VM and
    * the labels available on its host or cluster. The source is the template if set, else
    * parentVm, else the pending image parent from the instant clone provisioning status. NICs and
    * labels are matched by comparing inventory names with the internal ids of the requested ids.
    * Instant clone sources add rules on switch types, DVS port group types and mixing.
    */
   public void validateNetworkingSettings(VirtualCenterNetworkingSettings networkSettings,
                                           VirtualCenterProvisioningData vcProvisioningData,
                                           boolean isInstantCloneSource,
                                           ProvisioningStatusData provisioningStatusData) {
      List<NetworkInterfaceCardInfo> nics;
      List<NetworkLabelInfo> networkLabels;

      try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
         if (vcProvisioningData.template != null) {
            nics = NetworkInterfaceCardManager.listByTemplate(ctx, vcProvisioningData.template);
         } else if (vcProvisioningData.parentVm != null) {
            nics = NetworkInterfaceCardManager.listByBaseImageVm(ctx, vcProvisioningData.parentVm);
         } else {
            // Needs provisioningStatusData and its instant clone status to be non-null here; a
            // NullPointerException is caught below and reported as an unexpected fault.
            nics = NetworkInterfaceCardManager.listByBaseImageVm(ctx, provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVm);
         }

         networkLabels = NetworkLabelManager.listByHostOrCluster(ctx, vcProvisioningData.hostOrCluster);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Could not validate NIC settings");
      }

      // Every NIC of the source must be configured: for example, three source NICs and two NIC
      // settings fail here before any name is matched.
      if (nics.size() != networkSettings.nics.length) {
         throw FaultUtil.createUnexpectedFault("Template/BaseImageVm/PendingBaseImageVm nic size does not match with provided nic size.");
      }

      // Keyed by NIC name; if two NICs share a name, the later one replaces the earlier.
      Map<String, NetworkInterfaceCardInfo> nicsByName = new HashMap<>();

      for (NetworkInterfaceCardInfo nic : nics) {
         nicsByName.put(nic.getData().getName(), nic);
      }

      Map<String, NetworkLabelInfo> networkLabelsByName = new HashMap<>();

      for (NetworkLabelInfo networkLabel : networkLabels) {
         networkLabelsByName.put(networkLabel.getData().getName(), networkLabel);
      }

      // Declared outside the NIC loop, so it gathers switch types across all NICs. For an instant
      // clone, a DVS label on one NIC and a standard switch label on another give a size of 2 and
      // are rejected below.
      Set<String> networkLabelSet = new HashSet<>();

      for (NetworkInterfaceCardSettings nic : networkSettings.nics) {
         NetworkInterfaceCardIdX nicIdX = new NetworkInterfaceCardIdX(nic.getNic());
         NetworkInterfaceCardInfo nicInfo = nicsByName.get(nicIdX.getInternalId());

         if (nicInfo == null) {
            throw FaultUtil.createEntityNotFound(nicIdX, "Nic could not be found on this desktop's template or base image vm");
         }

         // A NIC with no assignment specs passes once the NIC itself is found.
         if (nic.getNetworkLabelAssignmentSpecs() != null) {
            // Reset for each NIC, so the earlyBinding and ephemeral rule forbids mixing within one
            // NIC only.
            boolean ephemeralNetwork = false;
            boolean earlyBindingNetwork = false;
            for (NetworkLabelAssignmentSpec labelSpec : nic.getNetworkLabelAssignmentSpecs()) {
               NetworkLabelIdX networkLabelIdX = new NetworkLabelIdX(labelSpec.getNetworkLabel());
               NetworkLabelInfo networkLabelInfo = networkLabelsByName.get(networkLabelIdX.getInternalId());

               if (networkLabelInfo == null) {
                  throw FaultUtil.createEntityNotFound(networkLabelIdX, "Network label could not be found on this desktop's host or cluster");
               }

               // The switch type is recorded before the checks; a label that fails any check
               // throws, so its entry does not matter.
               networkLabelSet.add(networkLabelInfo.data.switchType);

               // Incompatibility flags are tested in order, dvs uplink then not on all hosts then
               // VMC network, and the instant clone rules are reached only when none is set.
               if (networkLabelInfo.data.incompatibleReasons.dvsUplinkPort) {
                  throw FaultUtil.createInvalidRequest("Network label %s cannot be used because it's a DVS uplink port",
                        networkLabelIdX.getId());
               } else if (networkLabelInfo.data.incompatibleReasons.notConfiguredOnAllHosts) {
                  throw FaultUtil.createInvalidRequest("Network label %s cannot be used because it is not configured on all hosts",
                        networkLabelIdX.getId());
               } else if (networkLabelInfo.data.incompatibleReasons.vmcNetworks) {
                  throw FaultUtil.createInvalidRequest("Network label %s cannot be used because it is internal network used by VMC",
                        networkLabelIdX.getId());
               } else if (isInstantCloneSource) {
                  // Instant clones accept only three switch types; any other type, or a null one,
                  // is rejected.
                  if (!"DISTRIBUTED_VIRTUAL_SWITCH".equals(networkLabelInfo.data.switchType)
                     && !"NSX_NETWORK_SWITCH".equals(networkLabelInfo.data.switchType)
                     && !"STANDARD_SWITCH".equals(networkLabelInfo.data.switchType)) {
                     throw FaultUtil.createInvalidRequest("Instant clone pools only support Distributed Virtual Switch Networks, NSX-T and Standard Switch Networks");
                  } else if ("DISTRIBUTED_VIRTUAL_SWITCH".equals(networkLabelInfo.data.switchType)
                     && !"earlyBinding".equals(networkLabelInfo.data.labelType)
                     && !"ephemeral".equals(networkLabelInfo.data.labelType)) {
                     throw FaultUtil.createInvalidRequest("Instant clone pools only support earlyBinding and ephemeral types for Network labels/port groups for DVS networks");
                  } else {
                     // Example: on one NIC, a DVS earlyBinding label then a DVS ephemeral label
                     // sets both flags, and the second label is rejected.
                     if ("DISTRIBUTED_VIRTUAL_SWITCH".equals(networkLabelInfo.data.switchType)) {
                        if ("earlyBinding".equals(networkLabelInfo.data.labelType)) {
                           earlyBindingNetwork = true;
                        } else {
                           ephemeralNetwork = true;
                        }

                        if (ephemeralNetwork && earlyBindingNetwork) {
                           throw FaultUtil.createInvalidRequest("Instant clone pools do not support earlyBinging and ephemeral together for Network labels/port groups");
                        }
                     }

                     if ("STANDARD_SWITCH".equals(networkLabelInfo.data.switchType)) {
                        // Counts every spec on the NIC, not only standard-switch ones, so a
                        // standard switch label is rejected whenever the NIC has more than one
                        // label.
                        if (nic.getNetworkLabelAssignmentSpecs().length > 1) {
                           throw FaultUtil.createInvalidRequest("Instant clone pools do not support multiple standard switches");
                        }
                     }

                     // Because the set spans all NICs, a second distinct switch type anywhere in
                     // the desktop rejects the label that introduced it.
                     if (networkLabelSet.size() > 1) {
                        throw FaultUtil.createInvalidRequest("Instant clone pools do not support selection of different switch types");
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Checks that every network backing the parent VM's NICs exists on the host or cluster and is
    * configured on all its hosts. Both helpers key networks the same way, by network value, port
    * group key or opaque network id, so the sets can be compared directly. At the first failing
    * network the VM name is fetched and a cluster name is built for a fault with the
    * NOT_CONFIGURED_ON_ALL_HOSTS code.
    */
   public void validateNetworkingSettingsForGoldenImage(VirtualCenterProvisioningData vcProvisioningData, ViewAPIContext apiCtx) {
      Set<String> networkIds;
      Map<String, NetworkLabelData> networkLabelsById = new HashMap<>();
      // Filled only when a failing network is found, for the fault message.
      String baseImageVm ="";
      String hostOrCluster = "";
      try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
         networkIds = listByBaseImageVm(ctx, vcProvisioningData.parentVm);
         networkLabelsById = listByHostOrCluster(ctx, vcProvisioningData.hostOrCluster);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Could not validate NIC settings");
      }
      for (String networkId : networkIds) {
         // A network missing from the host or cluster map fails in the same way as one flagged as
         // not configured on all hosts.
         if (!networkLabelsById.containsKey(networkId) || networkLabelsById.get(networkId).getIncompatibleReasons().notConfiguredOnAllHosts) {
            // Built from apiCtx only to read the VM's name; an exception from this lookup is
            // thrown instead of the fault below.
            BaseImageVmManager baseImageVmManager = new BaseImageVmManager(apiCtx);
            baseImageVm = baseImageVmManager.get(vcProvisioningData.parentVm).getName();
            // The last '/'-separated token of the host or cluster id string is Base64-decoded and
            // used as the cluster name in the message.
            String[] tokens = vcProvisioningData.hostOrCluster.toString().split("/");
            hostOrCluster = Base64.decode(tokens[tokens.length - 1]);
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.NOT_CONFIGURED_ON_ALL_HOSTS.name(),
                    "The Network - %s configured in the Network Adapter of the base image vm - %s selected for this pool is not configured on all the host(s) in the selected cluster - %s. This will result in provisioning failures",
                    networkId, baseImageVm, hostOrCluster);
         }
      }
   }

   /**
    * Takes the vCenter from the base image id itself, loads its record through AdamVCManager,
    * reads the VM's NICs and turns them into network ids. An ADAMServerException and a null record
    * both become entity-not-found.
    */
   private Set<String> listByBaseImageVm(VDIContext ctx, BaseImageVmId baseImageVmId) {
      BaseImageVmIdX baseImageVmIdX = new BaseImageVmIdX(baseImageVmId);
      VirtualCenterIdX vcIdX = baseImageVmIdX.getVirtualCenterId();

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
      List<VirtualEthernetCard> nics;

      try {
         nics = virtualCenter.getNICsFromVM(vc, baseImageVmIdX.getVmPath());
      } catch (VCObjectNotFoundException vconfe) {
         // If the missing object's path is the VM path, the base image VM itself is gone and
         // entity-not-found is thrown; any other missing object is an unexpected fault.
         if (StringUtils.equals(vconfe.getPath(), baseImageVmIdX.getVmPath())) {
            throw FaultUtil.createEntityNotFound(baseImageVmIdX, "Could not find base image vm in VC");
         }

         throw FaultUtil.createUnexpectedFault(vconfe, "Could not read nics from base image vm");
      } catch (VCServerException vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Could not read nics from base image vm");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

      return getNetworkLabelsFromNics(vcIdX, nics, vc);
   }

   /**
    * Maps each NIC backing to a network id: standard network backings give the network reference
    * value, DVS port backings the port group key and opaque backings the opaque network id. Other
    * backing types add nothing. The set removes duplicates, and a null list gives an empty set.
    */
   private Set<String> getNetworkLabelsFromNics(VirtualCenterIdX vcIdX, List<VirtualEthernetCard> nics, VC vc) {
      if (nics == null) {
         return Collections.emptySet();
      }

      Set<String> retVals = new HashSet<>();

      for (VirtualEthernetCard nic : nics) {
         VirtualDeviceBackingInfo backingInfo = nic.getBacking();

         if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
            retVals.add(((VirtualEthernetCardNetworkBackingInfo) backingInfo).getNetwork().getValue());
         } else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            retVals.add(((VirtualEthernetCardDistributedVirtualPortBackingInfo)backingInfo).getPort().getPortgroupKey());
         } else if (backingInfo instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
            retVals.add(((VirtualEthernetCardOpaqueNetworkBackingInfo)backingInfo).getOpaqueNetworkId());
         }
      }

      return retVals;
   }

   /**
    * Builds a map from network id to label data holding the name and three incompatibility flags,
    * using the same id scheme as getNetworkLabelsFromNics so the two can be compared. The vCenter
    * comes from the host or cluster id, and inventory nodes of other types are skipped.
    */
   private Map<String, NetworkLabelData> listByHostOrCluster(VDIContext ctx, HostOrClusterId clusterId) {
      Map<String, NetworkLabelData> networkLabelsById = new HashMap<>();
      HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(clusterId);
      VirtualCenterIdX vcIdX = hostOrClusterIdX.getVirtualCenterId();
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

      // Any exception while converting nodes, such as a failed cast, becomes an unexpected fault.
      try{
         for (InventoryNetworkNode node : networkInventoryNodes) {
            String networkId = null;
            NetworkLabelData data = new NetworkLabelData();

            if (MoConstants.isNetworkType(node.getMor().getType())) {
               networkId = node.getSummary().getNetwork().getValue();
            } else if (MoConstants.isDVSNetworkType(node.getMor().getType())) {
               networkId = node.getNetworkKey();
            } else if (MoConstants.isOpaqueNetworkType(node.getMor().getType())) {
               // Opaque network nodes carry an OpaqueNetworkSummary, whose opaque network id is
               // the key.
               networkId = ((OpaqueNetworkSummary)node.getSummary()).getOpaqueNetworkId();
            } else {
               continue;
            }

            data.setName(node.getUnescapedName());

            NetworkLabelIncompatibleReasons reasons = new NetworkLabelIncompatibleReasons();
            reasons.dvsUplinkPort = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.DVS_UPLINK_PORT);
            reasons.notConfiguredOnAllHosts = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.NOT_CONFIGURED_ON_ALL_HOSTS);
            reasons.vmcNetworks = node.getIncompatibleReasons().contains(InventoryNetworkNode.IncompatibleReason.VMC_NETWORK);
            data.setIncompatibleReasons(reasons);

            // If two nodes yield the same network id, the later node's data replaces the earlier.
            networkLabelsById.put(networkId, data);
         }

         return networkLabelsById;
      } catch (Exception vcse) {
         throw FaultUtil.createUnexpectedFault(vcse, "Unable to connect to VC.");
      }
   }

   /**
    * The spec must belong to this vCenter. Its listed entry must not be flagged for missing DHCP
    * or an unsupported OS; each failure carries its own error code. The loop has no break, so
    * every entry with a matching id is checked.
    */
   public void validateCustomizationSpec(CustomizationSpecIdX idX) {
      VirtualCenterIdX specVcIdX = idX.getVirtualCenterId();

      if (!vcIdX.equals(specVcIdX)) {
         throw FaultUtil.createInvalidRequest("Customization spec must belong to the same VC as the desktop");
      }

      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
         CustomizationSpecInfo[] infos = CustomizationSpecManager.list(vdiCtx, vcIdX);
         boolean foundSpec = false;

         for (CustomizationSpecInfo info : infos) {
            if (EntityIdX.equals(idX, info.id)) {
               if (info.customizationSpecData.incompatibleReasons.dhcpNotConfigured) {
                  throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.DHCP_NOT_CONFIGURED.name(),
                        "CustomizationSpec %s cannot be used because DHCP is not configured on it", idX.getId());
               } else if (info.customizationSpecData.incompatibleReasons.unSupportedOS) {
                  throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.UNSUPPORTED_OPERATING_SYSTEM.name(),
                        "CustomizationSpec %s cannot be used because it is neither windows nor linux", idX.getId());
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
    * Checks run in order: the machine type must be UnassignedVirtualMachine, which is tested
    * before existence, so a wrong type is reported even for an unknown machine. Then existence,
    * local desktop use, OS, Composer base image, replica, Instant Clone internal VM and finally
    * GRID agreement. With GRID on, a null vGPU type or an incompatible host fails; with GRID off,
    * any non-null vGPU type fails.
    */
   private void validateManagedMachines(MachineIdX machineIdX, VirtualMachineInfo vmInfo, boolean enableGRID) {
      if (machineIdX.getMachineType() != MachineIdX.MachineType.UnassignedVirtualMachine) {
         throw FaultUtil.createInvalidArgument("machines", "Machine %s is not an unassigned VC type", machineIdX.getId());
      } else if (vmInfo == null) {
         throw FaultUtil.createEntityNotFound(machineIdX, "Could not find machine on VC %s", vcIdX.getId());
      } else if (vmInfo.incompatibleReasons.inUseByLocalDesktop) {
         throw FaultUtil.createInvalidArgument("machines", "Machine %s is already assigned to a local desktop", machineIdX.getId());
      }

      if (vmInfo.incompatibleReasons.inUseByNonLocalDesktop) {
         //allow non local desktops/machines to be in use
      }

      if (vmInfo.incompatibleReasons.unsupportedOS) {
         throw FaultUtil.createInvalidArgument("machines", "Machine %s has an unsupported operating system", machineIdX.getId());
      } else if (vmInfo.incompatibleReasons.viewComposerBaseImage) {
         throw FaultUtil.createInvalidArgument("machines", "Machine %s is already a View Composer parent base image",
                                               machineIdX.getId());
      } else if (vmInfo.incompatibleReasons.viewComposerReplica) {
         throw FaultUtil.createInvalidArgument("machines", "Machine %s is a View Composer replica", machineIdX.getId());
      } else if (vmInfo.incompatibleReasons.instantInternal) {
         throw FaultUtil.createInvalidArgument("machines", "Machine %s is an Instant Clone internal VM", machineIdX.getId());
      } else if (enableGRID) {
         if (vmInfo.vGPUType == null) {
            throw FaultUtil.createInvalidArgument("machines", "Machine %s does not support GRID, which is enabled on its desktop",
                  machineIdX.getId());

         } else if (vmInfo.incompatibleReasons.incompatableGRIDvGPUs) {
            throw FaultUtil.createInvalidArgument("machines", "The host of machine %s does not support GRID vGPU type %s, which is enabled on its desktop",
                  machineIdX.getId(), vmInfo.vGPUType);
         }
      } else if (vmInfo.vGPUType != null) {
         throw FaultUtil.createInvalidArgument("machines", "Machine %s requires GRID, but the desktop is not enabled to support it",
               machineIdX.getId());
      }
   }

   /**
    * Lists every VM on this vCenter on first call and keys each by a MachineIdX built from its id;
    * later calls return the same mutable map without listing again. Lookups therefore depend on
    * MachineIdX equality between caller ids and ids built from the inventory.
    */
   public Map<MachineIdX, VirtualMachine.VirtualMachineInfo> getMachineInfoMap() {
      if (vcMachineInfoMap == null) {

         vcMachineInfoMap = new HashMap<>();

         try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
            List<VirtualMachineInfo> vmInfos = VirtualMachineManager.list(vdiCtx, vcIdX);

            for (VirtualMachineInfo vmInfo : vmInfos) {
               vcMachineInfoMap.put(new MachineIdX(vmInfo.id), vmInfo);
            }
         } catch (ADAMConnectionFailedException e) {
            throw FaultUtil.createUnexpectedFault(e, "Cannot connect to VC to validate managed virtual machiens");
         }
      }

      return vcMachineInfoMap;
   }

   /**
    * Fail-fast: the first machine that fails throws, and machines after it are not checked.
    */
   public void validateManagedMachines(Set<MachineIdX> machines, boolean enableGRID) {
      for (MachineIdX machineIdX : machines) {
         validateManagedMachines(machineIdX, getMachineInfoMap().get(machineIdX), enableGRID);
      }
   }

   /**
    * Bulk variant with the same pattern as the Storage Accelerator one: passing machines are added
    * in input order and skipped on the tracker, failures are recorded. getMachineInfoMap is called
    * inside the try, so a connection failure while loading is recorded against the current machine
    * instead of being thrown.
    */
   public LinkedHashSet<MachineIdX> validateManagedMachines(Set<MachineIdX> machines, boolean enableGRID, BulkOperationTracker<Void> opTracker) {
      LinkedHashSet<MachineIdX> retVals = new LinkedHashSet<>();

      for (MachineIdX machineIdX : machines) {
         try {
            validateManagedMachines(machineIdX, getMachineInfoMap().get(machineIdX), enableGRID);
            retVals.add(machineIdX);
            opTracker.skip();
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }

      opTracker.reset();
      return retVals;
   }

   /**
    * Host-count limits are applied only when checkHostCounts is true, which only the replica
    * datastore check passes; any one of the four flags rejects it. Native snapshot support is
    * checked separately when requested.
    */
   private void checkDatastoreIncompatibleReasons(DatastoreInfo datastoreInfo, boolean checkHostCounts,
                                                  boolean checkNativeSnapshotSupport) {
      if (datastoreInfo.datastoreData.incompatibleReasons.inaccessibleToSomeHosts) {
         //datastores inaccessible to some hosts are not rejected
      }

      if (checkHostCounts && (datastoreInfo.datastoreData.incompatibleReasons.esx51AndMoreThan32Hosts
               || datastoreInfo.datastoreData.incompatibleReasons.notEsx51AndMoreThan8Hosts
               || datastoreInfo.datastoreData.incompatibleReasons.notVmfs5AndMoreThan8Hosts
               || datastoreInfo.datastoreData.incompatibleReasons.vmfs5AndMoreThan32Hosts)) {
         throw FaultUtil.createInvalidRequest("Replica disk datastore %s is in a cluster with too many hosts",
               datastoreInfo.datastoreData.path);
      }

      if (checkNativeSnapshotSupport && datastoreInfo.datastoreData.incompatibleReasons.incompatibleNativeSnapshots) {
         throw FaultUtil.createInvalidRequest("OS or replica disk datastore %s does not support native snapshots",
               datastoreInfo.datastoreData.path);
      }
   }

   /**
    * Depth-first search where only leaf nodes are compared by path; containers are recursed in
    * child order and the first match is returned. An empty container yields null.
    * StringUtils.equals treats two nulls as equal.
    */
   private HostOrClusterInfo findHostOrClusterForPath(HostOrClusterTreeNode node, String path) {
      if (node.isContainer()) {
         HostOrClusterTreeContainer container = node.getTreeContainer();

         if (ArrayUtils.isEmpty(container.getChildren())) {
            return null;
         } else {
            for (HostOrClusterTreeNode child : container.getChildren()) {
               HostOrClusterInfo info = findHostOrClusterForPath(child, path);

               if (info != null) {
                  return info;
               }
            }

            return null;
         }
      } else {
         HostOrClusterInfo info = node.getInfo();

         if (StringUtils.equals(info.getPath(), path)) {
            return info;
         }

         return null;
      }
   }

   /**
    * Pre-order search that compares the root first, then recurses through children in order,
    * returning the first folder whose path matches.
    */
   private VmFolderInfo findVmFolderForPath(VmFolderInfo node, String path) {
      if (StringUtils.equals(node.folderData.path, path)) {
         return node;
      } else if (ArrayUtils.isEmpty(node.children)) {
         return null;
      }

      for (VmFolderInfo child : node.children) {
         VmFolderInfo clusterNode = findVmFolderForPath(child, path);

         if (clusterNode != null) {
            return clusterNode;
         }
      }

      return null;
   }

   /**
    * Pre-order search over the resource pool tree: the node itself first, then children in order,
    * returning the first path match.
    */
   private ResourcePoolInfo findResourcePoolForPath(ResourcePoolInfo node, String path) {
      if (StringUtils.equals(node.resourcePoolData.path, path)) {
         return node;
      } else if (ArrayUtils.isEmpty(node.children)) {
         return null;
      }

      for (ResourcePoolInfo child : node.children) {
         ResourcePoolInfo info = findResourcePoolForPath(child, path);

         if (info != null) {
            return info;
         }
      }

      return null;
   }

   /**
    * Same traversal as the path search, but compares leaf ids with EntityIdX.equals; container
    * nodes never match.
    */
   private HostOrClusterInfo findHostOrClusterForId(HostOrClusterTreeNode node, HostOrClusterId id) {
      if (node.isContainer()) {
         HostOrClusterTreeContainer container = node.getTreeContainer();

         if (ArrayUtils.isEmpty(container.getChildren())) {
            return null;
         } else {
            for (HostOrClusterTreeNode child : container.getChildren()) {
               HostOrClusterInfo info = findHostOrClusterForId(child, id);

               if (info != null) {
                  return info;
               }
            }

            return null;
         }
      } else {
         HostOrClusterInfo info = node.getInfo();

         if (EntityIdX.equals(info.getId(), id)) {
            return info;
         }

         return null;
      }
   }

   /**
    * Pre-order search by id that includes the root folder, returning the first matching folder.
    */
   private VmFolderInfo findVmFolderForId(VmFolderInfo node, VmFolderId id) {
      if (EntityIdX.equals(node.id, id)) {
         return node;
      } else if (ArrayUtils.isEmpty(node.children)) {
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
    * Pre-order search by id that includes the root pool, returning the first match, or null when
    * none is found.
    */
   private ResourcePoolInfo findResourcePoolForId(ResourcePoolInfo node, ResourcePoolId id) {
      if (EntityIdX.equals(node.id, id)) {
         return node;
      } else if (ArrayUtils.isEmpty(node.children)) {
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

   /**
    * Validate the VC server version for instance clone desktops.
    *
    * @param vcIdx the VC identifier.
    * @param invalidParamName the client view parameter name that should be used for an invalid argument exception in case the
    *    validation fails.
    */
   public void validateVcVersionForInstanceCloneDesktops(VirtualCenterIdX vcIdx, CName<?> invalidParamName) {
      // The vCenter record is loaded with the default context; the id parameter is used, not this
      // instance's vcIdX.
      VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(vcIdx);
      String vcVersion = VCInventoryUtils.getVersion(vc);
      // A null or empty version fails before the comparison, because the short-circuit skips
      // compareVersions; otherwise a non-negative result against "6.0" is accepted.
      boolean isVcVerionOk = !StringUtils.isEmpty(vcVersion)
            && VCUtils.compareVersions(vcVersion, "6.0") >= 0;

      if (!isVcVerionOk) {
         throw FaultUtil.createInvalidArgument(
               invalidParamName,
               "Invalid Virtual Center server version %s. For Instant clone desktops the Virtual Center server should be %s or higher.",
               vcVersion, "6.0");
      }
   }

   /**
    * Same rule as the instant clone check, with "7.0" as the minimum for the vGPU suspend power
    * policy.
    */
   public void validateMinVcVersionForVGPUPowerPolicy(VirtualCenterIdX vcIdx) {
      VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(vcIdx);
      String vcVersion = VCInventoryUtils.getVersion(vc);
      boolean isVcVerionOk = !StringUtils.isEmpty(vcVersion)
            && VCUtils.compareVersions(vcVersion, "7.0") >= 0;
      if (!isVcVerionOk) {
         throw FaultUtil.createInvalidArgument("",
               "Invalid Virtual Center server version %s. For vGPU Suspend power policy Virtual Center server should be %s or higher.",
               vcVersion, "7.0");
      }
   }

   /**
    * The host or cluster must be found under the datacenter and must list the given profile among
    * its vGPU types. A missing host or cluster and an unsupported profile raise the same invalid
    * request, and a null vGPU type array counts as not supporting the profile.
    */
   public void validateVGPUGridProfile(String vGPUGridProfile, DatacenterId datacenter, HostOrClusterId hostOrCluster) {
      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
         DatacenterIdX dcIdX = new DatacenterIdX(datacenter);
         HostOrClusterTreeNode hostOrClusterRoot = HostOrClusterManager.getHostOrClusterTree(vdiCtx, dcIdX);
         HostOrClusterInfo hostOrClusterInfo = findHostOrClusterForId(hostOrClusterRoot, hostOrCluster);

         if (hostOrClusterInfo == null || !ArrayUtils.contains(hostOrClusterInfo.vGPUTypes, vGPUGridProfile)) {
            throw FaultUtil.createInvalidRequest("Cluster does not support the selected vGPU Grid profile: " + vGPUGridProfile);
         }

      } catch (ADAMConnectionFailedException e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected failure while validating VGPU Grid Profile.");
      }

   }
}
