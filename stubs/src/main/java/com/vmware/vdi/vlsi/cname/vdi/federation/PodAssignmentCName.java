// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.PodAssignment;
import com.vmware.vdi.vlsi.cname.CName;

public class PodAssignmentCName {
   public static class PodAssignmentDataCName extends CName<PodAssignment.PodAssignmentData> {
      public final CName<String> globalEntitlement;
      public final CName<String> pod;
      public final CName<String> user;

      public PodAssignmentDataCName() {
         this("");
      }

      public PodAssignmentDataCName(String prefix) {
         super(prefix);
         this.globalEntitlement = new CName<>(child("globalEntitlement"));
         this.pod = new CName<>(child("pod"));
         this.user = new CName<>(child("user"));
      }
   }

   public static class PodAssignmentInfoCName extends CName<PodAssignment.PodAssignmentInfo> {
      public final PodAssignmentDataCName data;
      public final CName<String> refId;

      public PodAssignmentInfoCName() {
         this("");
      }

      public PodAssignmentInfoCName(String prefix) {
         super(prefix);
         this.data = new PodAssignmentDataCName(child("data"));
         this.refId = new CName<>(child("refId"));
      }
   }
}
