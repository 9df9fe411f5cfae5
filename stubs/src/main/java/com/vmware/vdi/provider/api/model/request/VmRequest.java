// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

import com.vmware.vdi.provider.api.model.spec.VmSpec;
import java.util.List;

/**
 * A request on the VMs its specs name.
 */
public abstract class VmRequest extends ProviderRequest {
   private List<VmSpec> vmSpecs;

   public List<VmSpec> getVmSpecs() {
      return vmSpecs;
   }

   public void setVmSpecs(List<VmSpec> vmSpecs) {
      this.vmSpecs = vmSpecs;
   }
}
