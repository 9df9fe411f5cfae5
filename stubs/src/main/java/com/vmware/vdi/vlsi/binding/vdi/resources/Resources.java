// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Resources extends ManagedObject {
}
