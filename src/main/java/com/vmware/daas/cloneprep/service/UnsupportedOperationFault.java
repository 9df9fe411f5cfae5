/*
 * Within this package the name refers to this class, not to
 * java.lang.UnsupportedOperationException.
 */
package com.vmware.daas.cloneprep.service;

public class UnsupportedOperationFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public UnsupportedOperationFault(final String message) {
      super(message);
   }
}
