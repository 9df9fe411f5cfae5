/*
 * A ClonePrepFault subtype that always wraps a cause together with its message.
 */
package com.vmware.daas.cloneprep.service;

public class EntityNotFound extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public EntityNotFound(final String message, final Throwable cause) {
      super(message, cause);
   }
}
