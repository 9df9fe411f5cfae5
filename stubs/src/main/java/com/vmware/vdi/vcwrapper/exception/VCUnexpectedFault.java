// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper.exception;

public class VCUnexpectedFault extends Exception {

   public Object getErrorMessage() { return null; }
   public Object getCauseString() { return null; }
   public Object getCauseStackTrace() { return null; }
}
