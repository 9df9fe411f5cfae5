// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ViewComposerHealth extends ManagedObject {
   void get(VirtualCenterId id, Future<ViewComposerHealthInfo> f);

   void list(Future<ViewComposerHealthInfo[]> f);

   public static class ViewComposerHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }
}
