// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface AdvancedSettings extends ManagedObject {
   void get(@name("entityId") EntityId entityId, @name("names") String[] names, Future<MapEntry[]> f);

   void perform(@name("entityId") EntityId entityId, @name("operationName") String operationName, @name("parameters") MapEntry[] parameters, Future<Object> f);

   void set(@name("entityId") EntityId entityId, @name("values") MapEntry[] values, Future<Void> f);
}
