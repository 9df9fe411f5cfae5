// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

import com.vmware.vdi.provider.api.model.spec.VmAttributesSpec;
import java.util.List;

public class UpdateVmRequest extends VmRequest {
   /** The attributes of the spec that the update applies. */
   public enum UpdateType {
      VTPM
   }

   private List<UpdateType> vmUpdateTypes;
   private VmAttributesSpec vmAttributesSpec;

   public List<UpdateType> getVmUpdateTypes() {
      return vmUpdateTypes;
   }

   public void setVmUpdateTypes(List<UpdateType> vmUpdateTypes) {
      this.vmUpdateTypes = vmUpdateTypes;
   }

   public VmAttributesSpec getVmAttributesSpec() {
      return vmAttributesSpec;
   }

   public void setVmAttributesSpec(VmAttributesSpec vmAttributesSpec) {
      this.vmAttributesSpec = vmAttributesSpec;
   }
}
