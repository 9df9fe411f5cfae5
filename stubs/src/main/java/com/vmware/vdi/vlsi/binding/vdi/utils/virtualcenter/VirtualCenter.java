// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualCenter extends ManagedObject {
   void getBaseImageSnapshot(Future<ManagedObjectReference> result);

   void getBaseImageVm(Future<ManagedObjectReference> result);

   void getCustomizationSpec(Future<ManagedObjectReference> result);

   void getDatacenter(Future<ManagedObjectReference> result);

   void getDatastore(Future<ManagedObjectReference> result);

   void getDatastorePath(Future<ManagedObjectReference> result);

   void getHostOrCluster(Future<ManagedObjectReference> result);

   void getNetworkInterfaceCard(Future<ManagedObjectReference> result);

   void getNetworkLabel(Future<ManagedObjectReference> result);

   void getResourcePool(Future<ManagedObjectReference> result);

   void getSpaceReclamation(Future<ManagedObjectReference> result);

   void getStorageAccelerator(Future<ManagedObjectReference> result);

   void getStorageAcceleratorHost(Future<ManagedObjectReference> result);

   void getVirtualDisk(Future<ManagedObjectReference> result);

   void getVirtualMachine(Future<ManagedObjectReference> result);

   void getVirtualSAN(Future<ManagedObjectReference> result);

   void getVmFolder(Future<ManagedObjectReference> result);

   void getVmTemplate(Future<ManagedObjectReference> result);
}
