// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface StorageAccelerator extends ManagedObject {
   void isSupportedByServerDefinition(@name("server") Certificate.ServerDefinition server, Future<String> f);

   void isSupportedByVirtualCenter(@name("vcId") VirtualCenterId vcId, Future<String> f);
}
