// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.PodHealth;
import com.vmware.vdi.vlsi.cname.CName;

public class PodHealthCName {
   public static class EndpointInfoCName extends CName<PodHealth.EndpointInfo> {
      public final CName<String> id;

      public EndpointInfoCName() {
         this("");
      }

      public EndpointInfoCName(String prefix) {
         super(prefix);
         this.id = new CName<>(child("id"));
      }
   }

   public static class PodEndpointHealthDataCName extends CName<PodHealth.PodEndpointHealthData> {
      public final EndpointInfoCName endpointInfo;
      public final CName<String> lastUpdatedTimestamp;
      public final CName<Long> roundTripTime;
      public final CName<String> state;

      public PodEndpointHealthDataCName() {
         this("");
      }

      public PodEndpointHealthDataCName(String prefix) {
         super(prefix);
         this.endpointInfo = new EndpointInfoCName(child("endpointInfo"));
         this.lastUpdatedTimestamp = new CName<>(child("lastUpdatedTimestamp"));
         this.roundTripTime = new CName<>(child("roundTripTime"));
         this.state = new CName<>(child("state"));
      }
   }
}
