// Stand-in for a vapi standard error type (no registry serves it): written from its callers.
package com.vmware.vapi.std.errors;

public class Canceled extends Error {
   public Canceled(String message) {
      super(message);
   }
}
