/*
 * Types the id of secondary credentials as an internal id under the fixed type
 * SecondaryCredentials, made from a string or copied from another SecondaryCredentialsId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId;

public class SecondaryCredentialsIdX extends LocalEntityIdX implements SecondaryCredentialsId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "SecondaryCredentials";
   }

   public SecondaryCredentialsIdX(String internalId) {
      super(internalId);
   }

   public SecondaryCredentialsIdX(SecondaryCredentialsId id) {
      super(id);
   }
}
