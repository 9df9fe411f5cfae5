// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Base of the managed objects: constructing one registers it on its adapter under the given id.
 */
public class ManagedObjectBase implements ManagedObject {
   private final ManagedObjectReference ref;

   public ManagedObjectBase(String moId, AdapterServer adapter) {
      this.ref = adapter.register(this, moId);
   }

   @Override
   public ManagedObjectReference _getRef() {
      return ref;
   }
}
