// Stand-in for the VLSI bindings' entity id class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.impl.vdi.entity;

import com.vmware.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;

public class PodEndpointIdImpl extends EntityIdImpl implements PodEndpointId {
   private static final long serialVersionUID = 1L;
}
