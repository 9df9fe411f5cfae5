// Stand-in for a vapi standard error type (no registry serves it): written from its callers.
package com.vmware.vapi.std.errors;

public class ResourceBusy extends Error {
   public ResourceBusy(String message) {
      super(message);
   }
}
