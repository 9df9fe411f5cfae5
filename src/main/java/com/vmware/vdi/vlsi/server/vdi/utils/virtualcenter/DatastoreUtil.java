/*
 * Binds ServerUtil to Datastore.DatastoreRequirementSpec through one nested subclass whose
 * no-argument constructor passes that class literal to the superclass.
 */
package com.vmware.vdi.vlsi.server.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Datastore data objects onto the directory through their entity definitions.
 */
public class DatastoreUtil {
   public static class DatastoreRequirementSpecUtil extends ServerUtil<Datastore.DatastoreRequirementSpec> {
      public DatastoreRequirementSpecUtil() {
         super(Datastore.DatastoreRequirementSpec.class);
      }
   }
}
