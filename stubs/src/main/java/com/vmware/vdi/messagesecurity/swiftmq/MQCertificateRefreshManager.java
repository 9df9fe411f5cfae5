// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.messagesecurity.swiftmq;

public class MQCertificateRefreshManager {

   public static Object getRegisteredCertificateRefresher() { return null; }
}
