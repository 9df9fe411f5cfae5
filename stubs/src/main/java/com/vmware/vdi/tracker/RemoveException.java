// Stand-in for the product's cluster tracker (no registry serves it): named in-memory objects of name/value attributes.
package com.vmware.vdi.tracker;

public class RemoveException extends Exception {

   public RemoveException(String message) {
      super(message);
   }
}
