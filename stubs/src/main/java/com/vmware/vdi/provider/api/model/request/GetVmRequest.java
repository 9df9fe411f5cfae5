// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

import java.util.List;

public class GetVmRequest extends VmRequest {
   public enum VmInfoType {
      ALL_INFO
   }

   private List<VmInfoType> vmInfoType;

   public void setVmInfoType(List<VmInfoType> vmInfoType) {
      this.vmInfoType = vmInfoType;
   }
}
