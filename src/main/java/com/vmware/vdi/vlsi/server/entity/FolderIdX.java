package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;

/**
 * For folders whose ADAM id may differ from their VLSI id, e.g. the access-group root is "/".
 */
public interface FolderIdX extends EntityId {

   /**
    * Returns the id that refers to this folder in ADAM, which may differ from its VLSI id.
    */
   public String getAdamFolderId();
}
