// Stand-in for the product's message security library (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.messagesecurity.swiftmq;

/**
 * Renews the message bus certificates of the pod's machines and servers. The message bus is a
 * host that does not run beside this stand-in, so every renewal is refused.
 */
public class MQCertificateRefreshManager {
   private static final CertificateRefresher REFRESHER = new CertificateRefresher();

   public static class CertificateRefresher {

      public void refreshFarmCertificate(String farmDn) {
         throw refused(farmDn);
      }

      public void refreshMachineCertificate(String farmDn, String machineDn) {
         throw refused(machineDn);
      }

      public void refreshSecurityServerCertificate(String serverId) {
         throw refused(serverId);
      }

      public void createPendingConnectionBrokerCertificate(String serverId) {
         throw refused(serverId);
      }

      public void activatePendingConnectionBrokerCertificate(String serverId) {
         throw refused(serverId);
      }

      private static IllegalStateException refused(String target) {
         return new IllegalStateException("No message bus is reachable to renew the certificate of " + target);
      }
   }

   public static CertificateRefresher getRegisteredCertificateRefresher() {
      return REFRESHER;
   }
}
