// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.Pod;
import com.vmware.vdi.vlsi.cname.CName;

public class PodCName {
   public static class PodInfoCName extends CName<Pod.PodInfo> {
      public final CName<Boolean> cloudManaged;
      public final CName<String> description;
      public final CName<String> displayName;
      public final CName<String> refId;
      public final CName<String> site;

      public PodInfoCName() {
         this("");
      }

      public PodInfoCName(String prefix) {
         super(prefix);
         this.cloudManaged = new CName<>(child("cloudManaged"));
         this.description = new CName<>(child("description"));
         this.displayName = new CName<>(child("displayName"));
         this.refId = new CName<>(child("refId"));
         this.site = new CName<>(child("site"));
      }
   }
}
