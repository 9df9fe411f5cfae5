// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.model.VirtualMachine;

import com.vmware.horizon.sg.xpe.model.Metadata;
import com.vmware.horizon.sg.xpe.model.Status;

public class VirtualMachine {
   private Metadata metadata;
   private Status<?> status;

   public Metadata getMetadata() {
      return metadata;
   }

   public void setMetadata(Metadata metadata) {
      this.metadata = metadata;
   }

   public Status<?> getStatus() {
      return status;
   }

   public void setStatus(Status<?> status) {
      this.status = status;
   }
}
