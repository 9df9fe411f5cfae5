// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.spec;

import com.vmware.vdi.provider.api.enums.ComputeContainerType;

public class ComputeContainerSpec {
   private ComputeContainerType type;
   private String pid;

   public void setType(ComputeContainerType type) {
      this.type = type;
   }

   public void setPid(String pid) {
      this.pid = pid;
   }
}
