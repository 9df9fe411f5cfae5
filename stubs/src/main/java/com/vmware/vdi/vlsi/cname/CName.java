// Stand-in for the VLSI bindings' property-name base class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname;

/**
 * The dotted name of a data object property, as used in update maps and query filters
 * (for example "base.name"). T is the type of the property.
 */
public class CName<T> {
   private final String cnamePath;

   public CName(String path) {
      this.cnamePath = path;
   }

   public String cname() {
      return cnamePath;
   }

   protected String child(String name) {
      return cnamePath.isEmpty() ? name : cnamePath + "." + name;
   }
}
