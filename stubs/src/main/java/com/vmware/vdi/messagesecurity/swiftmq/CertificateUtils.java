// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.messagesecurity.swiftmq;

public class CertificateUtils {

   public static String subjectToId(String arg0) { return null; }
}
