// Stand-in for the VLSI bindings' entity id type (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi;

/**
 * Identifies an entity of the API by its id string.
 */
public interface EntityId {
   String getId();

   void setId(String id);
}
