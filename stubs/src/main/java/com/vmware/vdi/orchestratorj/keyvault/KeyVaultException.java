// Stand-in for the product's key vault (no registry serves it): certificate checks with the JDK PKIX validator, written from its callers.
package com.vmware.vdi.orchestratorj.keyvault;

public class KeyVaultException extends Exception {

   public KeyVaultException(String message, Throwable cause) {
      super(message, cause);
   }
}
