// Stand-in for the VLSI bindings' entity id class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.impl.vdi.entity;

import com.vmware.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodAssignmentId;

public class PodAssignmentIdImpl extends EntityIdImpl implements PodAssignmentId {
   private static final long serialVersionUID = 1L;
}
