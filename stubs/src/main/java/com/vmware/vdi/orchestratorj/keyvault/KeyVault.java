// Stand-in for the product's key vault (no registry serves it): certificate checks with the JDK PKIX validator, written from its callers.
package com.vmware.vdi.orchestratorj.keyvault;

import java.security.cert.X509Certificate;

public interface KeyVault {

   /**
    * Checks a certificate chain, end entity first, against the trusted roots.
    *
    * @param hostName the name the end entity must carry, or null for no name check
    */
   CertificateValidationResults validateCertificateChain(X509Certificate[] chain, String hostName)
         throws KeyVaultException;
}
