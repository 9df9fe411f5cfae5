// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils.vmnameparser;

public class VmNameTemplateException extends Exception {

   public VmNameTemplateException(String message) {
      super(message);
   }
}
