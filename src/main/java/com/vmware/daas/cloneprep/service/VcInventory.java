/*
 * Queries over one VC's inventory. Each query is scoped by an InventoryRootSpec and, where needed,
 * a cluster, datacenter, VM or template identifier. Most return lists of vcobject types and fail
 * with InventoryServiceFault. The health and certificate calls declare no fault, so any problem
 * has to come back inside their returned objects.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.service.vcobject.*;
import com.vmware.daas.cloneprep.service.vcobject.VcCertificate;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResource;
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

import java.util.List;
import java.util.Set;

public interface VcInventory {
   /**
    * Clusters come back as VcComputeResource records, each with host summaries and an inventory
    * path.
    */
   List<VcComputeResource> getAllClusters(InventoryRootSpec vcRootSpec) throws InventoryServiceFault;

   /**
    * clusterMoid narrows the result to the pools of a single cluster.
    */
   List<VcResourcePool> getResourcePoolsInCluster(InventoryRootSpec vcRootSpec, String clusterMoid) throws InventoryServiceFault;

   List<VcDatastore> getAllDatastores(InventoryRootSpec vcRootSpec) throws InventoryServiceFault;

   List<VcDatastore> getDatastoresInCluster(InventoryRootSpec vcRootSpec, String clusterMoid) throws InventoryServiceFault;

   List<VcDatastore> getDatastoresInDatacenter(InventoryRootSpec vcRootSpec, String dcMoid) throws InventoryServiceFault;

   List<VcSnapshot> getSnapshotsForVM(InventoryRootSpec vcRootSpec, String vmMoid) throws InventoryServiceFault;

   /**
    * Filters by a folder name and a set of tag names, and returns the extended VM info type.
    */
   List<VcVmInfoEx> getInfraVms(InventoryRootSpec vcRootSpec, String folderName, Set<String> tagNames) throws InventoryServiceFault;

   List<VcNetwork> getAllNetworks(InventoryRootSpec vcRootSpec) throws InventoryServiceFault;

   List<VcNetwork> getNetworksInCluster(InventoryRootSpec vcRootSpec, String clusterMoid) throws InventoryServiceFault;

   List<VcNetwork> getNetworksInDatacenter(InventoryRootSpec vcRootSpec, String dcMoid) throws InventoryServiceFault;

   /**
    * Returns a single VcVmFolder rather than a list, unlike the other datacenter-scoped queries.
    */
   VcVmFolder getVmFoldersInDatacenter(InventoryRootSpec vcRootSpec, String dcMoid) throws InventoryServiceFault;

   List<VcCustomizationSpec> getCustomizationSpec(InventoryRootSpec vcRootSpec) throws InventoryServiceFault;

   List<VcDataCenter> getAllDatacenters(InventoryRootSpec vcRootSpec) throws InventoryServiceFault;

   /**
    * The master VM query comes in two overloads, with and without a tag name set; getGoldenImages
    * follows the same pairing.
    */
   List<VcVm> getAllMasterVirtualMachines(InventoryRootSpec vcRootSpec, Set<String> tagNames) throws InventoryServiceFault;

   List<VcVm> getAllMasterVirtualMachines(InventoryRootSpec vcRootSpec) throws InventoryServiceFault;

   List<VcGoldenImage> getGoldenImages(InventoryRootSpec vcRootSpec, Set<String> tagNames) throws InventoryServiceFault;

   List<VcGoldenImage> getGoldenImages(InventoryRootSpec vcRootSpec) throws InventoryServiceFault;

   List<VcComputeResource> getClustersInDatacenter(InventoryRootSpec vcRootSpec, String dcMoid) throws InventoryServiceFault;

   /**
    * Looks desktops up by templateId, not by a VC moid.
    */
   List<VcDesktop> getAllDesktopsForTemplate(InventoryRootSpec vcRootSpec, String templateId) throws InventoryServiceFault;

   List<VcDatacenterView> getDatacentersView(InventoryRootSpec vcRootSpec) throws InventoryServiceFault;

   /**
    * Declares no fault, unlike every list query in this interface.
    */
   VcHealth getVcHealth(InventoryRootSpec vcRootSpec);

   /**
    * Declares no fault; the returned VcCertificate carries connectionSuccessful and a reason
    * field.
    */
   VcCertificate validateVcCertificate(InventoryRootSpec vcRootSpec);
}
