// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

import com.vmware.vdi.provider.api.model.spec.CloneSpec;

public class CloneVmRequest extends VmRequest {
   private CloneSpec cloneSpec;

   public void setCloneSpec(CloneSpec cloneSpec) {
      this.cloneSpec = cloneSpec;
   }
}
