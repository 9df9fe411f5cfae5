/*
 * Types the id of a virtual disk with a three-part hierarchy of VC internal id, datacenter and
 * datastore moid, and the disk path as internal id. The constructor fills both the hierarchy and
 * the fields, and parseEntityTypeHierarchy refills the fields from a three-part list.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualDiskId;

import java.util.Arrays;
import java.util.List;

/**
 * Id of a virtual disk: the VC's internal id, the datacenter and the datastore's moid, then the
 * disk's path.
 */
public class VirtualDiskIdX extends LocalEntityIdX implements VirtualDiskId {
   /**
    * These fields have no initializer, so values assigned while the superclass constructor runs
    * survive it.
    */
   private static final long serialVersionUID = 1L;
   private VirtualCenterIdX virtualCenterId;
   private String datacenter;
   private String datastoreMoid;

   @Override
   protected String getEntityType() {
      return "VirtualDisk";
   }

   public VirtualDiskIdX(VirtualCenterId virtualCenterId, String datacenter, String datastoreMoid, String diskPath) {
      super(Arrays.asList(VirtualCenterIdX.toIdX(virtualCenterId).getInternalId(), datacenter, datastoreMoid),
            diskPath);
      // toIdX is called a second time here, so a passed VirtualCenterIdX is kept as the same
      // object.
      this.virtualCenterId = VirtualCenterIdX.toIdX(virtualCenterId);
      this.datacenter = datacenter;
      this.datastoreMoid = datastoreMoid;
   }

   public VirtualDiskIdX(VirtualDiskId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 3) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      // Builds a new VirtualCenterIdX from the stored string, so getVirtualCenterId returns a new
      // object holding that internal id, not a shared one.
      this.virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
      this.datacenter = typeHierarchy.get(1);
      this.datastoreMoid = typeHierarchy.get(2);
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

   public String getDatacenter() {
      return datacenter;
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }
}
