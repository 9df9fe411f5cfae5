// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

import com.vmware.vdi.provider.api.model.spec.VmContainerSpec;
import java.util.List;

public class CreateContainerRequest extends ProviderRequest {
   private List<VmContainerSpec> vmContainerSpecs;

   public List<VmContainerSpec> getVmContainerSpecs() {
      return vmContainerSpecs;
   }

   public void setVmContainerSpecs(List<VmContainerSpec> vmContainerSpecs) {
      this.vmContainerSpecs = vmContainerSpecs;
   }
}
