/*
 * Holds ServerUtil subclasses for the CertificateSSOConnector info and spec types. Each is bound
 * to one type by the class literal it passes up, so an info util cannot take a spec.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOConnector;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the CertificateSSOConnector data objects onto the directory through their entity definitions.
 */
public class CertificateSSOConnectorUtil {
   public static class CertificateSSOConnectorInfoUtil extends ServerUtil<CertificateSSOConnector.CertificateSSOConnectorInfo> {
      public CertificateSSOConnectorInfoUtil() {
         super(CertificateSSOConnector.CertificateSSOConnectorInfo.class);
      }
   }

   public static class CertificateSSOConnectorSpecUtil extends ServerUtil<CertificateSSOConnector.CertificateSSOConnectorSpec> {
      public CertificateSSOConnectorSpecUtil() {
         super(CertificateSSOConnector.CertificateSSOConnectorSpec.class);
      }
   }
}
