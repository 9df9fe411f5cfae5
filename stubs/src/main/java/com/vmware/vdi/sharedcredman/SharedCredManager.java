// Stand-in for the product's shared credential library (no registry serves it): real key agreement with the JDK, written from its callers.
package com.vmware.vdi.sharedcredman;

import com.vmware.vdi.orchestratorj.keyvault.KeyVaultException;

/**
 * Copies the pod's signing and encryption certificate ids to the global directory of the pod
 * federation, a host that does not run beside this stand-in.
 */
public class SharedCredManager {
   private static final SharedCredManager INSTANCE = new SharedCredManager();

   public static SharedCredManager getInstance() {
      return INSTANCE;
   }

   public void importCurrentSigningAndEncryptionCertIds() throws KeyVaultException, SharedCredException {
      throw new SharedCredException("No global directory is reachable to share the certificate ids");
   }
}
