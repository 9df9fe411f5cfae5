// Stand-in for a vapi standard error type (no registry serves it): written from its callers.
package com.vmware.vapi.std.errors;

public class TimedOut extends Error {
   public TimedOut(String message) {
      super(message);
   }
}
