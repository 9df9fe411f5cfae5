// Stand-in for the product's certificate SSO library (no registry serves it): the enrollment servers are hosts; written from its callers.
package com.vmware.vdi.certssoutil;

public class CertSsoEnv {

   /** No enrollment server is connected to this stand-in, so no domain has an active connector. */
   public static boolean hasActiveConnector(String domainFqdn) {
      return false;
   }
}
