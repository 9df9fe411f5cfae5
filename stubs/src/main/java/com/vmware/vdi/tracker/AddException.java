// Stand-in for the product's cluster tracker (no registry serves it): named in-memory objects of name/value attributes.
package com.vmware.vdi.tracker;

public class AddException extends Exception {

   public AddException(String message) {
      super(message);
   }
}
