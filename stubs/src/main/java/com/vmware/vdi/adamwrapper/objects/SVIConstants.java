// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

public class SVIConstants {
   public enum SviOperation {
      pushImage
   }
   public enum SviOperationPolicy {
      immediate, nextLogoff
   }
   public enum SviOperationStatus {
      undefined, create, scheduled, standby, progressing, holding, cancelling, completed, fault
   }
}
