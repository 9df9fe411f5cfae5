// Stand-in for the vapi standard error base type (no registry serves it): written from its callers.
package com.vmware.vapi.std.errors;

/**
 * Base of the standard errors that a vapi service call reports; unchecked, as callers catch it
 * without declaring it.
 */
public class Error extends RuntimeException {
   public Error(String message) {
      super(message);
   }
}
