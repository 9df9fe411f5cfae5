/*
 * Names the vCenter managed object types handled here and maps each type name, as vCenter reports
 * it, back to its constant.
 */
package com.vmware.vdi.vlsi.server.statistics.vc;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum VcManagedObjectType {
   HOSTSYSTEM("HostSystem"), DATASORE("Datastore");

   private String name;

   VcManagedObjectType(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * get returns null for a type name not listed here, and callers use that to skip the object.
    */
   static Map<String, VcManagedObjectType > nameMap =
         Arrays.stream(VcManagedObjectType.values()).collect(Collectors.toMap(type -> type.getName(), type -> type));

   public static VcManagedObjectType get(String name) {
      return nameMap.get(name);
   }
   @Override
   public String toString() {
      return this.name;
   }
}
