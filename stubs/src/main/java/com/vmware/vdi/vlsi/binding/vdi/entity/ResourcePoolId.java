// Stand-in for the VLSI bindings' entity id type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.entity;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;

public interface ResourcePoolId extends EntityId {
}
