// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper.exception;

public class VCInvalidRequest extends Exception {

   public Object getErrorMessage() { return null; }
}
