/*
 * Builds and parses the id of a path inside a datastore. The hierarchy holds the VC's internal id
 * and then the datastore moid, and the path itself is the internal id, which getDatastorePath
 * returns. Parsing restores both hierarchy parts into fields in the same order the constructor
 * wrote them.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatastorePathId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;

import java.util.Arrays;
import java.util.List;

/**
 * Id of a path in a datastore: the VC's internal id and the datastore's moid, then the path.
 */
public class DatastorePathIdX extends LocalEntityIdX implements DatastorePathId {
   private static final long serialVersionUID = 1L;
   private VirtualCenterIdX virtualCenterId;
   private String datastoreMoid;

   @Override
   protected String getEntityType() {
      return "DatastorePath";
   }

   public DatastorePathIdX(VirtualCenterId virtualCenterId, String datastoreMoid, String pathInDatastore) {
      // For VC "vc-1", moid "datastore-7" and path "[ds] folder/vm.vmx", the hierarchy is [vc-1,
      // datastore-7] and the internal id is the path.
      super(Arrays.asList(VirtualCenterIdX.toIdX(virtualCenterId).getInternalId(), datastoreMoid),
            pathInDatastore);
      this.virtualCenterId = VirtualCenterIdX.toIdX(virtualCenterId);
      this.datastoreMoid = datastoreMoid;
   }

   public DatastorePathIdX(DatastorePathId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 2) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      this.virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
      this.datastoreMoid = typeHierarchy.get(1);
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   public String getDatastorePath() {
      return getInternalId();
   }
}
