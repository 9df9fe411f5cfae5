// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ImageManagement extends ManagedObject {
   void getImageManagementAsset(Future<ManagedObjectReference> _result);

   void getImageManagementStream(Future<ManagedObjectReference> _result);

   void getImageManagementTag(Future<ManagedObjectReference> _result);

   void getImageManagementVersion(Future<ManagedObjectReference> _result);
}
