/*
 * A JNDI request control with no value that identifies itself by the tree delete OID and always
 * reports itself critical. It keeps no per-request state, so one instance can go with any number
 * of operations.
 */
package com.vmware.vdi.vlsi.server.users;

import javax.naming.ldap.Control;

/**
 * The directory's tree delete request control: an unbind that carries it removes the entry
 * together with everything beneath it.
 */
public class TreeDeleteControlRequest implements Control {
   private static final long serialVersionUID = 1L;

   /**
    * Object identifier of the tree delete control.
    */
   public static final String OID = "1.2.840.113556.1.4.805";

   @Override
   public String getID() {
      return OID;
   }

   @Override
   public boolean isCritical() {
      // Under the LDAP control rules, a critical control that the server does not support makes
      // the server reject the whole operation rather than ignore the control.
      return true;
   }

   @Override
   public byte[] getEncodedValue() {
      // The control carries no value.
      return null;
   }
}
