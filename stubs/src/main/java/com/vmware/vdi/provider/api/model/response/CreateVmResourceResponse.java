// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.response;

import java.util.List;

public class CreateVmResourceResponse extends BulkOutcome<String> {
   public CreateVmResourceResponse(OperationStatus status, List<ItemOutcome<String>> items, Throwable exception) {
      super(status, items, exception);
   }
}
