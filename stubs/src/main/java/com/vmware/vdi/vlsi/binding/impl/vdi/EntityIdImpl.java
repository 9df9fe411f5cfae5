// Stand-in for the VLSI bindings' entity id class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.impl.vdi;

public class EntityIdImpl {
   private static final long serialVersionUID = 1L;

}
