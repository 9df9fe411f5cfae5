// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.response;

import java.util.List;

public class GetVmResponse extends BulkOutcome<VmInfo> {
   public GetVmResponse(OperationStatus status, List<ItemOutcome<VmInfo>> items, Throwable exception) {
      super(status, items, exception);
   }
}
