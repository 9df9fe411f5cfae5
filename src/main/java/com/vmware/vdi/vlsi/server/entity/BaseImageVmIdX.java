/*
 * Builds and parses a base image VM's id. The hierarchy is the VC id and the VM's inventory path,
 * and the internal id is the VM moid. The VC id and path are kept in fields, while getVmMoid reads
 * the moid back from the internal id.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;

import java.util.Arrays;
import java.util.List;

/**
 * Id of a base image VM: the VC's internal id and the VM's inventory path, then its moid.
 */
public class BaseImageVmIdX extends LocalEntityIdX implements BaseImageVmId {
   private static final long serialVersionUID = 1L;
   private VirtualCenterIdX virtualCenterId;
   private String vmPath;

   @Override
   protected String getEntityType() {
      return "BaseImageVm";
   }

   public BaseImageVmIdX(VirtualCenterId virtualCenterId, String vmPath, String vmMoid) {
      // toIdX converts the caller's VirtualCenterId before its internal id is read. The conversion
      // is repeated to fill the field, because Java allows no statement before the super call.
      super(Arrays.asList(VirtualCenterIdX.toIdX(virtualCenterId).getInternalId(), vmPath), vmMoid);
      this.virtualCenterId = VirtualCenterIdX.toIdX(virtualCenterId);
      this.vmPath = vmPath;
   }

   public BaseImageVmIdX(BaseImageVmId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 2) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      this.virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(0));
      this.vmPath = typeHierarchy.get(1);
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

   public String getVmPath() {
      return vmPath;
   }

   public String getVmMoid() {
      return getInternalId();
   }
}
