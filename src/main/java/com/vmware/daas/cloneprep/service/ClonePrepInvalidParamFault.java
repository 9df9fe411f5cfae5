/*
 * A ClonePrepFault subtype holding just a message; ClonePrepService methods list it in their
 * throws clauses.
 */
package com.vmware.daas.cloneprep.service;

public class ClonePrepInvalidParamFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public ClonePrepInvalidParamFault(final String message) {
      super(message);
   }
}
